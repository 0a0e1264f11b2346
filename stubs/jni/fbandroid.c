/*
 * Stand-in for the thirteen native emulation cores of libfbandroid (see README, "Stand-ins").
 * It emulates no console. One generic core serves every fruit with that fruit's geometry, frame
 * rate and save sizes: a frame is drawn from the ROM bytes and the current input (the d-pad moves
 * a cursor, held buttons colour it), each frame makes its stereo audio at 48,000 Hz (the rate the
 * app plays every core at: AudioOutput.SAMPLE_RATE, with no resampling), a newly pressed button is
 * the game saving (battery RAM, a card or the memory stick), and a state is the whole core. A
 * program that is all 0xFF bytes (an erased chip) holds no code: running it stops with PANIC.
 * This file holds the generic core, the JNI calls every *Native object shares and NativeBuild.
 */
#include "fb.h"
#include <stdlib.h>
#include <string.h>
#include <stdio.h>

/*                 id     w    h  maxw maxh  fps_num  fps_den  rate ports par  flags sram cards card */
const fb_spec fb_specs[F_COUNT] = {
    [F_GBA]  = { F_GBA,  240, 160, 240, 160, 16777216, 280896, 48000, 1, 1, 1, 0, 32768, 0, 0 },
    [F_NES]  = { F_NES,  256, 240, 256, 240, 39375000, 655171, 48000, 2, 8, 7, 0, 8192, 0, 0 },
    [F_GB]   = { F_GB,   160, 144, 160, 144, 4194304, 70224, 48000, 1, 1, 1, 0, 8192, 0, 0 },
    [F_SNES] = { F_SNES, 256, 224, 512, 478, 21477272, 357366, 48000, 2, 8, 7, 1, 8192, 0, 0 },
    [F_NDS]  = { F_NDS,  256, 384, 256, 384, 33513982, 560190, 48000, 1, 1, 1, 0, 8192, 0, 0 },
    [F_PS1]  = { F_PS1,  320, 240, 640, 480, 60000, 1001, 48000, 2, 1, 1, 3, 0, 2, 131072 },
    [F_A26]  = { F_A26,  160, 210, 160, 210, 3579545, 59736, 48000, 2, 12, 7, 0, 0, 0, 0 },
    [F_PCE]  = { F_PCE,  256, 232, 512, 242, 7159090, 119318, 48000, 1, 8, 7, 1, 2048, 0, 0 },
    [F_SMS]  = { F_SMS,  256, 192, 256, 240, 3579545, 59736, 48000, 2, 8, 7, 0, 8192, 0, 0 },
    [F_GG]   = { F_GG,   160, 144, 160, 144, 3579545, 59736, 48000, 1, 6, 5, 0, 8192, 0, 0 },
    [F_NEO]  = { F_NEO,  320, 224, 320, 224, 6000000, 101376, 48000, 2, 1, 1, 0, 8192, 0, 0 },
    [F_MD]   = { F_MD,   320, 224, 320, 480, 53693175, 896040, 48000, 2, 1, 1, 1, 8192, 0, 0 },
    [F_PSP]  = { F_PSP,  480, 272, 480, 272, 60000, 1001, 48000, 1, 1, 1, 0, 0, 0, 0 },
    [F_N64]  = { F_N64,  320, 240, 320, 240, 60000, 1001, 48000, 4, 1, 1, 2, 2048, 4, 32768 },
};

/* ---------- JNI helpers ---------- */

uint8_t *fb_bytes(JNIEnv *e, jbyteArray a, size_t *len) {
    *len = a ? (size_t)(*e)->GetArrayLength(e, a) : 0;
    uint8_t *b = malloc(*len ? *len : 1);
    if (*len) (*e)->GetByteArrayRegion(e, a, 0, (jsize)*len, (jbyte *)b);
    return b;
}

jbyteArray fb_array(JNIEnv *e, const uint8_t *b, size_t len) {
    jbyteArray a = (*e)->NewByteArray(e, (jsize)len);
    if (a && len) (*e)->SetByteArrayRegion(e, a, 0, (jsize)len, (const jbyte *)b);
    return a;
}

void fb_status(JNIEnv *e, jintArray a, int s) {
    jint v = s;
    if (a && (*e)->GetArrayLength(e, a) > 0) (*e)->SetIntArrayRegion(e, a, 0, 1, &v);
}

void fb_cstr(JNIEnv *e, jstring s, char *out, size_t cap) {
    out[0] = 0;
    if (!s) return;
    const char *u = (*e)->GetStringUTFChars(e, s, NULL);
    snprintf(out, cap, "%s", u);
    (*e)->ReleaseStringUTFChars(e, s, u);
}

static void put_ints(JNIEnv *e, jintArray a, const jint *v, int n) {
    if (!a) return;
    int len = (*e)->GetArrayLength(e, a);
    (*e)->SetIntArrayRegion(e, a, 0, n < len ? n : len, v);
}

/* ---------- the generic core ---------- */

static int erased(const uint8_t *b, size_t n) {
    for (size_t i = 0; i < n; i++) if (b[i] != 0xFF) return 0;
    return n > 0;
}

fb_core *fb_new(const fb_spec *sp, const uint8_t *rom, size_t len, int *status) {
    if (!rom || len == 0) { *status = ST_ROM; return NULL; }
    fb_core *c = calloc(1, sizeof *c);
    c->sp = sp;
    c->rom = malloc(len); memcpy(c->rom, rom, len); c->romlen = len;
    c->view = malloc(len); memcpy(c->view, rom, len);
    c->blank = erased(rom, len);
    c->w = sp->w; c->h = sp->h;
    c->fb = calloc((size_t)sp->maxw * sp->maxh, 4);
    if (sp->sram) c->sram = calloc(1, sp->sram);
    for (int i = 0; i < sp->cards; i++) { c->card[i] = calloc(1, sp->card); c->r.inserted[i] = 1; }
    static const uint8_t grey[12] = { 0xFF, 0xFF, 0xFF, 0xAA, 0xAA, 0xAA, 0x55, 0x55, 0x55, 0, 0, 0 };
    memcpy(c->r.palette, grey, 12);
    c->r.us = 1;
    c->r.region = 1;
    *status = ST_OK;
    return c;
}

void fb_free(fb_core *c) {
    if (!c) return;
    free(c->rom); free(c->view); free(c->fb); free(c->sram);
    for (int i = 0; i < FB_CARDS; i++) free(c->card[i]);
    free(c);
}

/* Swaps in new program bytes (a disc swap); NULL leaves the core with no disc. */
void fb_set_rom(fb_core *c, const uint8_t *rom, size_t len) {
    free(c->rom); free(c->view);
    c->rom = len ? malloc(len) : NULL; c->view = len ? malloc(len) : NULL; c->romlen = len;
    if (len) { memcpy(c->rom, rom, len); memcpy(c->view, rom, len); }
    c->blank = erased(rom, len);
}

/* The game saves: a 16-byte record (the clock's seconds, the input, the save count) goes to
 * battery RAM, and to the card or memory stick where the fruit has one. */
void fb_save_event(fb_core *c) {
    fb_regs *r = &c->r;
    uint8_t rec[16];
    int64_t clock = r->rtc + (int64_t)(r->frame * c->sp->fps_den / c->sp->fps_num);
    memcpy(rec, &clock, 8); memcpy(rec + 8, &r->input[0], 4); memcpy(rec + 12, &r->saves, 4);
    if (c->sram) {
        memcpy(c->sram + (r->saves * 16) % c->sp->sram, rec, 16);
        c->dirty = 1;
    }
    int slot = -1;
    if (c->sp->id == F_PS1 && r->inserted[0]) slot = 0;
    if (c->sp->id == F_N64 && r->pak[0] == 1) slot = 0;
    if (slot >= 0) {
        memcpy(c->card[slot] + (r->saves * 16) % c->sp->card, rec, 16);
        c->card_dirty[slot] = 1;
    }
    if (c->sp->id == F_PSP && c->memstick[0]) {
        char path[1200];
        snprintf(path, sizeof path, "%s/PSP/SAVEDATA/%s", c->memstick, c->id[0] ? c->id : "UNKNOWN");
        for (char *p = path + strlen(c->memstick) + 1; *p; p++)
            if (*p == '/') { *p = 0; mkdir_p(path); *p = '/'; }
        mkdir_p(path);
        strcat(path, "/DATA.BIN");
        FILE *f = fopen(path, "ab");
        if (f) { fwrite(rec, 1, 16, f); fclose(f); c->mswrites++; }
    }
    r->saves++;
}

static uint32_t colour(fb_core *c, uint8_t b) {
    const uint8_t *p;
    if (c->sp->id == F_GB && !c->color) {
        p = c->r.palette + 3 * (b >> 6);
        return p[0] | p[1] << 8 | (uint32_t)p[2] << 16 | 0xFF000000u;
    }
    uint32_t r = b & 0xE0, g = (b << 3) & 0xE0, bl = (b << 6) & 0xC0;
    if (!c->r.us) { uint32_t t = r; r = bl; bl = t; }
    if (c->r.switches & B_X) r = g = bl = (r * 3 + g * 6 + bl) / 10; /* the TV type switch: black and white */
    return r | g << 8 | bl << 16 | 0xFF000000u;
}

static void box(fb_core *c, int x0, int y0, int size, uint32_t rgba) {
    for (int y = y0; y < y0 + size; y++)
        for (int x = x0; x < x0 + size; x++)
            if (x >= 0 && y >= 0 && x < c->w && y < c->h) memcpy(c->fb + 4 * ((size_t)y * c->w + x), &rgba, 4);
}

static int wrap(int v, int m) { v %= m; return v < 0 ? v + m : v; }

int fb_run(fb_core *c) {
    fb_regs *r = &c->r;
    if (c->blank) return ST_PANIC;
    uint32_t in = r->input[0];
    if (c->sp->id == F_PCE && !r->six) in &= 0xFF;  /* a two-button pad has no III-VI */
    uint32_t pressed = (in | r->latch[0]) & ~r->held[0];
    for (int p = 0; p < FB_PORTS; p++) { r->held[p] = r->input[p]; r->latch[p] = 0; }
    if (c->sp->id == F_A26) { r->switches ^= pressed & (B_L | B_R | B_X); pressed &= ~(uint32_t)(B_L | B_R | B_X); }
    if (pressed & B_ANALOG && r->pad[0] == 2) r->analog[0] = !r->analog[0];
    if (pressed & ~0xF0u & ~(uint32_t)B_ANALOG) fb_save_event(c);
    int dx = (in & B_RIGHT ? 2 : 0) - (in & B_LEFT ? 2 : 0) + r->axes[0][0] / 8192;
    int dy = (in & B_DOWN ? 2 : 0) - (in & B_UP ? 2 : 0) + r->axes[0][1] / 8192;
    r->x = wrap(r->x + dx, c->w); r->y = wrap(r->y + dy, c->h);

    /* The picture: the program's bytes scrolling a row a frame, the cursor over them. */
    size_t n = (size_t)c->w * c->h;
    if (c->romlen && !r->lid) {
        size_t off = (size_t)(r->frame * c->w);
        for (size_t i = 0; i < n; i++) {
            uint32_t px = colour(c, c->view[(off + i) % c->romlen]);
            memcpy(c->fb + 4 * i, &px, 4);
        }
    } else {
        for (size_t i = 0; i < n; i++) memcpy(c->fb + 4 * i, &(uint32_t){ 0xFF000000u }, 4);
    }
    if (!r->lid) {
        uint32_t tint = (in & B_A ? 0xFF : 0x40) | (in & B_B ? 0xFF : 0x40) << 8 |
            (uint32_t)(in & ~0xF3u ? 0xFF : 0x40) << 16 | 0xFF000000u;
        box(c, r->x - 8, r->y - 8, 16, tint);
        for (int p = 1; p < c->sp->ports; p++)
            if (r->input[p]) box(c, 8 * p, 0, 8, 0xFFFFFFFFu);
        if (r->touch) box(c, r->tx - 2, c->sp->h / 2 + r->ty - 2, 5, 0xFFFFFFFFu);
        if (r->zapper && r->trigger) box(c, r->zx - 1, r->zy - 1, 3, 0xFF0000FFu);
    }

    /* The sound: a square wave whose pitch follows the input and the bytes on screen. */
    double want = (double)c->sp->rate * c->sp->fps_den / c->sp->fps_num + r->audio_frac;
    int frames = (int)want;
    r->audio_frac = want - frames;
    uint32_t freq = 110 + 55 * (uint32_t)__builtin_popcount(in) + (c->romlen ? c->view[r->frame % c->romlen] & 0x3F : 0);
    int16_t amp = r->lid ? 0 : (in ? 3000 : 1000);
    int cap = (int)(sizeof c->audio / sizeof c->audio[0] / 2);
    if (frames > cap) frames = cap;
    if (c->alen + frames > cap) {
        int drop = c->alen + frames - cap;
        memmove(c->audio, c->audio + 2 * drop, (size_t)(c->alen - drop) * 4);
        c->alen -= drop;
    }
    for (int i = 0; i < frames; i++) {
        r->phase += (uint32_t)(((uint64_t)freq << 32) / c->sp->rate);
        int16_t v = r->phase & 0x80000000u ? amp : (int16_t)-amp;
        c->audio[2 * c->alen] = v;
        c->audio[2 * c->alen + 1] = (int16_t)(v / 2);
        c->alen++;
    }
    r->frame++;
    return ST_OK;
}

/* A state: magic, fruit, sizes, then the registers, battery RAM and cards. */
#define STATE_MAGIC 0x54534246u /* "FBST" */
static size_t state_size(fb_core *c) {
    return 16 + sizeof(fb_regs) + (size_t)c->sp->sram + (size_t)c->sp->cards * c->sp->card;
}

jbyteArray fb_state_save(JNIEnv *e, fb_core *c, jintArray status) {
    size_t n = state_size(c);
    uint8_t *b = malloc(n), *p = b + 16;
    uint32_t head[4] = { STATE_MAGIC, (uint32_t)c->sp->id, (uint32_t)sizeof(fb_regs), (uint32_t)n };
    memcpy(b, head, 16);
    memcpy(p, &c->r, sizeof c->r); p += sizeof c->r;
    if (c->sram) { memcpy(p, c->sram, c->sp->sram); p += c->sp->sram; }
    for (int i = 0; i < c->sp->cards; i++) { memcpy(p, c->card[i], c->sp->card); p += c->sp->card; }
    jbyteArray a = fb_array(e, b, n);
    free(b);
    fb_status(e, status, ST_OK);
    return a;
}

int fb_state_load(JNIEnv *e, fb_core *c, jbyteArray data) {
    size_t n;
    uint8_t *b = fb_bytes(e, data, &n), *p = b + 16;
    uint32_t head[4] = { 0 };
    if (n >= 16) memcpy(head, b, 16);
    if (n != state_size(c) || head[0] != STATE_MAGIC || head[1] != (uint32_t)c->sp->id ||
        head[2] != sizeof(fb_regs) || head[3] != n) { free(b); return ST_STATE; }
    memcpy(&c->r, p, sizeof c->r); p += sizeof c->r;
    if (c->sram) { memcpy(c->sram, p, c->sp->sram); p += c->sp->sram; }
    for (int i = 0; i < c->sp->cards; i++) { memcpy(c->card[i], p, c->sp->card); p += c->sp->card; }
    free(b);
    return ST_OK;
}

/* ---------- the calls every *Native object shares ---------- */

jlong fb_create(JNIEnv *e, const fb_spec *sp, jbyteArray rom, jintArray status);

jlong fb_create(JNIEnv *e, const fb_spec *sp, jbyteArray rom, jintArray status) {
    size_t len;
    int s;
    uint8_t *b = fb_bytes(e, rom, &len);
    fb_core *c = fb_new(sp, b, len, &s);
    free(b);
    fb_status(e, status, s);
    return H(c);
}

void fb_setup(fb_core *c); /* the fruit's own reading of its ROM (extras.c) */

#define PFX(O, m) Java_net_lanvovel_fruitbasket_core_##O##Native_##m
#define CORE_JNI(O, SPEC) \
JNIEXPORT jint JNICALL PFX(O, abiVersion)(JNIEnv *e, jobject o) { return FB_ABI; } \
JNIEXPORT jint JNICALL PFX(O, abiMinor)(JNIEnv *e, jobject o) { return FB_ABI_MINOR; } \
JNIEXPORT jlong JNICALL PFX(O, create)(JNIEnv *e, jobject o, jbyteArray rom, jbyteArray bios, jintArray st) { \
    jlong h = fb_create(e, &fb_specs[SPEC], rom, st); if (h) fb_setup(FB(h)); return h; } \
JNIEXPORT void JNICALL PFX(O, destroy)(JNIEnv *e, jobject o, jlong h) { fb_free(FB(h)); } \
JNIEXPORT jint JNICALL PFX(O, reset)(JNIEnv *e, jobject o, jlong h) { \
    fb_core *c = FB(h); fb_regs *r = &c->r; r->frame = 0; r->x = r->y = 0; r->phase = 0; r->audio_frac = 0; \
    memset(r->held, 0, sizeof r->held); memset(r->latch, 0, sizeof r->latch); c->alen = 0; return ST_OK; } \
JNIEXPORT jint JNICALL PFX(O, runFrame)(JNIEnv *e, jobject o, jlong h) { return fb_run(FB(h)); } \
JNIEXPORT void JNICALL PFX(O, setInput)(JNIEnv *e, jobject o, jlong h, jint port, jint mask) { \
    if (port >= 0 && port < FB_PORTS) { FB(h)->r.input[port] = (uint32_t)mask; FB(h)->r.latch[port] |= (uint32_t)mask; } } \
JNIEXPORT jint JNICALL PFX(O, copyFramebuffer)(JNIEnv *e, jobject o, jlong h, jobject dst) { \
    fb_core *c = FB(h); size_t n = (size_t)c->w * c->h * 4; void *p = (*e)->GetDirectBufferAddress(e, dst); \
    if (!p || (size_t)(*e)->GetDirectBufferCapacity(e, dst) < n) return -1; memcpy(p, c->fb, n); return (jint)n; } \
JNIEXPORT void JNICALL PFX(O, display)(JNIEnv *e, jobject o, jlong h, jintArray out) { \
    const fb_spec *s = FB(h)->sp; jint v[7] = { s->w, s->h, s->maxw, s->maxh, s->par_num, s->par_den, s->flags }; \
    put_ints(e, out, v, 7); } \
JNIEXPORT void JNICALL PFX(O, frameSize)(JNIEnv *e, jobject o, jlong h, jintArray out) { \
    jint v[2] = { FB(h)->w, FB(h)->h }; put_ints(e, out, v, 2); } \
JNIEXPORT void JNICALL PFX(O, info)(JNIEnv *e, jobject o, jlong h, jintArray out) { \
    const fb_spec *s = FB(h)->sp; jint v[6] = { s->w, s->h, s->fps_num, s->fps_den, s->rate, s->ports }; \
    put_ints(e, out, v, 6); } \
JNIEXPORT jbyteArray JNICALL PFX(O, stateSave)(JNIEnv *e, jobject o, jlong h, jintArray st) { \
    return fb_state_save(e, FB(h), st); } \
JNIEXPORT jint JNICALL PFX(O, stateLoad)(JNIEnv *e, jobject o, jlong h, jbyteArray d) { \
    return fb_state_load(e, FB(h), d); } \
JNIEXPORT jint JNICALL PFX(O, sramSize)(JNIEnv *e, jobject o, jlong h) { return FB(h)->sp->sram; } \
JNIEXPORT jbyteArray JNICALL PFX(O, sramRead)(JNIEnv *e, jobject o, jlong h) { \
    fb_core *c = FB(h); if (!c->sram) return NULL; c->dirty = 0; return fb_array(e, c->sram, c->sp->sram); } \
JNIEXPORT jint JNICALL PFX(O, sramWrite)(JNIEnv *e, jobject o, jlong h, jbyteArray d) { \
    fb_core *c = FB(h); if (!c->sram) return ST_SAVE; size_t n; uint8_t *b = fb_bytes(e, d, &n); \
    memset(c->sram, 0, c->sp->sram); memcpy(c->sram, b, n < (size_t)c->sp->sram ? n : (size_t)c->sp->sram); \
    free(b); c->dirty = 0; return ST_OK; } \
JNIEXPORT jboolean JNICALL PFX(O, sramDirty)(JNIEnv *e, jobject o, jlong h) { return (jboolean)FB(h)->dirty; } \
JNIEXPORT jint JNICALL PFX(O, audioRead)(JNIEnv *e, jobject o, jlong h, jshortArray out, jint max) { \
    fb_core *c = FB(h); int n = c->alen, room = out ? (*e)->GetArrayLength(e, out) / 2 : 0; \
    if (n > max) n = max; if (n > room) n = room; if (n <= 0) return 0; \
    (*e)->SetShortArrayRegion(e, out, 0, 2 * n, c->audio); \
    memmove(c->audio, c->audio + 2 * n, (size_t)(c->alen - n) * 4); c->alen -= n; return n; }

CORE_JNI(Gba, F_GBA)
CORE_JNI(Nes, F_NES)
CORE_JNI(Gb, F_GB)
CORE_JNI(Snes, F_SNES)
CORE_JNI(Pear, F_NDS)
CORE_JNI(Fig, F_PS1)
CORE_JNI(Coconut, F_A26)
CORE_JNI(Kiwi, F_PCE)
CORE_JNI(Cherry, F_SMS)
CORE_JNI(Durian, F_NEO)
CORE_JNI(Plum, F_MD)
CORE_JNI(Kumquat, F_PSP)
CORE_JNI(Starfruit, F_N64)

/* ---------- NativeBuild ---------- */

#define VERSION(m, s) JNIEXPORT jstring JNICALL Java_net_lanvovel_fruitbasket_core_NativeBuild_##m(JNIEnv *e, jclass k) { \
    return (*e)->NewStringUTF(e, s " (stand-in)"); }
VERSION(kiwiVersion, "kiwi 1.0")
VERSION(gbaVersion, "strawberry 1.0")
VERSION(gbVersion, "olive 1.0")
VERSION(durianVersion, "durian 1.0")
VERSION(snesVersion, "mulberry 1.0")
VERSION(nesVersion, "crabapple 1.0")
VERSION(figVersion, "fig 1.0")
VERSION(kumquatVersion, "kumquat 1.0")
VERSION(starfruitVersion, "starfruit 1.0")
VERSION(plumVersion, "plum 1.0")
VERSION(pearVersion, "pear 1.0")
VERSION(coconutVersion, "coconut 1.0")
VERSION(cherryVersion, "cherry 1.0")
JNIEXPORT jint JNICALL Java_net_lanvovel_fruitbasket_core_NativeBuild_abiVersion(JNIEnv *e, jclass k) { return FB_ABI; }
