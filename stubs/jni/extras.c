/*
 * Part of the stand-in for the native cores (see fb.h and README, "Stand-ins"): what each fruit
 * reads from its own ROM (Game Boy colour flag, SNES chip, N64 byte order and game code, a PSP
 * program's PARAM.SFO, a Neo Geo .neo header) and the calls outside NativeCore: discs, cards,
 * pads, axes and rumble, the memory stick, Neo Geo sets and machine, clocks, palette, region,
 * cheats, Zapper, touch and lid, paks.
 */
#include "fb.h"
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <stdio.h>
#include <sys/stat.h>

#define J(O, m) JNICALL Java_net_lanvovel_fruitbasket_core_##O##Native_##m

static uint32_t le32(const uint8_t *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }

static void text(char *out, size_t cap, const uint8_t *p, size_t n) {
    size_t k = 0;
    for (size_t i = 0; i < n && p[i] && k < cap - 1; i++) out[k++] = (char)p[i];
    while (k && out[k - 1] == ' ') k--;
    out[k] = 0;
}

static void snes_chip(fb_core *c) {
    static const char *co[16] = { "DSP", "SuperFX", "OBC1", "SA-1", "S-DD1", "S-RTC", "", "", "", "", "", "", "", "",
                                  "Super Game Boy", "Custom" };
    size_t base = c->romlen % 1024 == 512 ? 512 : 0;
    const size_t at[2] = { 0x7FC0, 0xFFC0 };
    for (int i = 0; i < 2; i++) {
        const uint8_t *h = c->rom + base + at[i];
        if (base + at[i] + 0x20 > c->romlen) continue;
        if ((h[0x1C] | h[0x1D] << 8) + (h[0x1E] | h[0x1F] << 8) != 0xFFFF) continue;
        uint8_t t = h[0x16];
        snprintf(c->chip, sizeof c->chip, "%s", (t & 0xF) >= 3 ? co[t >> 4] : "");
        return;
    }
}

static void n64_order(uint8_t *b, size_t n) {
    if (n < 4) return;
    if (b[0] == 0x37 && b[1] == 0x80)
        for (size_t i = 0; i + 1 < n; i += 2) { uint8_t t = b[i]; b[i] = b[i + 1]; b[i + 1] = t; }
    else if (b[0] == 0x40 && b[3] == 0x80)
        for (size_t i = 0; i + 3 < n; i += 4) {
            uint8_t t = b[i]; b[i] = b[i + 3]; b[i + 3] = t; t = b[i + 1]; b[i + 1] = b[i + 2]; b[i + 2] = t;
        }
}

/* A .neo file: "NEO" 1, sizes, then the NGH number at 40 and the name at 44. */
static void neo_header(fb_core *c, const uint8_t *b, size_t n) {
    if (n < 77 || memcmp(b, "NEO\1", 4) != 0) return;
    snprintf(c->id, sizeof c->id, "%03x", le32(b + 40));
    text(c->title, sizeof c->title, b + 44, 33);
}

/* A PBP: "\0PBP", a version, then offsets whose first is PARAM.SFO's. */
static void pbp_sfo(fb_core *c) {
    if (c->romlen < 16 || memcmp(c->rom, "\0PBP", 4) != 0) return;
    uint32_t a = le32(c->rom + 8), b = le32(c->rom + 12);
    if (a >= b || b > c->romlen) return;
    fb_sfo(c->rom + a, b - a, "DISC_ID", c->id, sizeof c->id);
    fb_sfo(c->rom + a, b - a, "TITLE", c->title, sizeof c->title);
}

void fb_setup(fb_core *c) {
    switch (c->sp->id) {
    case F_GB: c->color = c->romlen > 0x143 && (c->rom[0x143] == 0x80 || c->rom[0x143] == 0xC0); break;
    case F_SNES: snes_chip(c); break;
    case F_N64:
        n64_order(c->rom, c->romlen); n64_order(c->view, c->romlen);
        if (c->romlen >= 0x40) text(c->id, sizeof c->id, c->rom + 0x3B, 4);
        break;
    case F_PSP: pbp_sfo(c); break;
    case F_NEO: neo_header(c, c->rom, c->romlen); break;
    }
}

static jstring str(JNIEnv *e, const char *s) { return (*e)->NewStringUTF(e, s); }
static fb_files *FS(jlong h) { return (fb_files *)(intptr_t)h; }
jlong fb_create(JNIEnv *e, const fb_spec *sp, jbyteArray rom, jintArray status);

/* The first bytes of a set's data file, what the game reads. */
static uint8_t *files_data(fb_files *f, size_t *len) {
    uint8_t *b = malloc(FB_DATA_MAX);
    *len = fb_read_data(f, f->data, 0, b, FB_DATA_MAX);
    return b;
}

static void set_axes(JNIEnv *e, jlong h, jint port, jshortArray axes) {
    if (port < 0 || port >= FB_PORTS || !axes) return;
    int n = (*e)->GetArrayLength(e, axes);
    (*e)->GetShortArrayRegion(e, axes, 0, n < 4 ? n : 4, FB(h)->r.axes[port]);
}

/* Rumble: the game runs the small motor while A is held and the big one while B is. */
static void rumble(JNIEnv *e, fb_core *c, int port, int on, jintArray out) {
    jint v[2] = { 0, 0 };
    if (on && port >= 0 && port < FB_PORTS) {
        v[0] = c->r.input[port] & B_A ? 255 : 0;
        v[1] = c->r.input[port] & B_B ? 255 : 0;
    }
    if (out) (*e)->SetIntArrayRegion(e, out, 0, (*e)->GetArrayLength(e, out) < 2 ? 1 : 2, v);
}

static int slot_ok(fb_core *c, int slot) { return slot >= 0 && slot < c->sp->cards; }

static jint card_write(JNIEnv *e, fb_core *c, int slot, jbyteArray data) {
    if (!slot_ok(c, slot)) return ST_ARGUMENT;
    size_t n; uint8_t *b = fb_bytes(e, data, &n);
    int s = n == (size_t)c->sp->card ? ST_OK : ST_SAVE;
    if (s == ST_OK) { memcpy(c->card[slot], b, n); c->card_dirty[slot] = 0; }
    free(b);
    return s;
}

static jbyteArray card_read(JNIEnv *e, fb_core *c, int slot) {
    c->card_dirty[slot] = 0;
    return fb_array(e, c->card[slot], c->sp->card);
}

/* ---------- Cherry, Coconut ---------- */

JNIEXPORT jlong J(Cherry, createNamed)(JNIEnv *e, jobject o, jbyteArray rom, jstring name, jintArray st) {
    char n[512]; fb_cstr(e, name, n, sizeof n);
    size_t k = strlen(n);
    return fb_create(e, &fb_specs[k > 3 && strcasecmp(n + k - 3, ".gg") == 0 ? F_GG : F_SMS], rom, st);
}
JNIEXPORT void J(Coconut, setAxes)(JNIEnv *e, jobject o, jlong h, jint port, jshortArray a) { set_axes(e, h, port, a); }

/* ---------- Fig ---------- */

/* The disc's id from SYSTEM.CNF's BOOT line, e.g. cdrom:\SLUS_005.94;1 gives SLUS-00594. */
static void fig_id(fb_core *c, fb_files *f) {
    size_t n;
    c->id[0] = 0;
    uint8_t *cnf = fb_iso_file(f, "SYSTEM.CNF", &n);
    if (!cnf) return;
    char t[512]; text(t, sizeof t, cnf, n);
    free(cnf);
    char *b = strstr(t, "BOOT");
    if (!b) return;
    char *end = b + strcspn(b, ";\r\n"), *s = end;
    while (s > b && s[-1] != '\\' && s[-1] != ':' && s[-1] != '/') s--;
    size_t k = 0;
    for (; s < end && k < sizeof c->id - 1; s++) if (*s != '.') c->id[k++] = *s == '_' ? '-' : *s;
    c->id[k] = 0;
}

JNIEXPORT jlong J(Fig, openDisc)(JNIEnv *e, jobject o, jstring names, jintArray fds) {
    return (jlong)(intptr_t)fb_open_files(e, names, fds);
}
JNIEXPORT void J(Fig, freeDisc)(JNIEnv *e, jobject o, jlong d) { fb_close_files(FS(d)); }
JNIEXPORT jlong J(Fig, createDisc)(JNIEnv *e, jobject o, jlong d, jintArray st) {
    if (!d) { fb_status(e, st, ST_ARGUMENT); return 0; }
    size_t n; int s;
    uint8_t *data = files_data(FS(d), &n);
    fb_core *c = fb_new(&fb_specs[F_PS1], data, n, &s);
    free(data);
    if (c) fig_id(c, FS(d));
    fb_status(e, st, s);
    return H(c);
}
JNIEXPORT jint J(Fig, setDisc)(JNIEnv *e, jobject o, jlong h, jlong d) {
    size_t n = 0;
    uint8_t *data = d ? files_data(FS(d), &n) : NULL;
    fb_set_rom(FB(h), data, n);
    free(data);
    if (d) fig_id(FB(h), FS(d)); else FB(h)->id[0] = 0;
    return ST_OK;
}
JNIEXPORT jstring J(Fig, discId)(JNIEnv *e, jobject o, jlong h) { return FB(h)->id[0] ? str(e, FB(h)->id) : NULL; }
JNIEXPORT jint J(Fig, cardSize)(JNIEnv *e, jobject o, jlong h, jint s) { return slot_ok(FB(h), s) ? FB(h)->sp->card : 0; }
JNIEXPORT jbyteArray J(Fig, cardRead)(JNIEnv *e, jobject o, jlong h, jint s) {
    return slot_ok(FB(h), s) && FB(h)->r.inserted[s] ? card_read(e, FB(h), s) : NULL;
}
JNIEXPORT jint J(Fig, cardWrite)(JNIEnv *e, jobject o, jlong h, jint s, jbyteArray d) { return card_write(e, FB(h), s, d); }
JNIEXPORT jboolean J(Fig, cardDirty)(JNIEnv *e, jobject o, jlong h, jint s) { return slot_ok(FB(h), s) && FB(h)->card_dirty[s]; }
JNIEXPORT void J(Fig, cardInsert)(JNIEnv *e, jobject o, jlong h, jint s, jboolean in) {
    if (slot_ok(FB(h), s)) FB(h)->r.inserted[s] = in;
}
JNIEXPORT void J(Fig, setPad)(JNIEnv *e, jobject o, jlong h, jint port, jint kind) {
    if (port >= 0 && port < FB_PORTS) { FB(h)->r.pad[port] = kind; FB(h)->r.analog[port] = 0; }
}
JNIEXPORT void J(Fig, setAxes)(JNIEnv *e, jobject o, jlong h, jint port, jshortArray a) { set_axes(e, h, port, a); }
JNIEXPORT jboolean J(Fig, padAnalog)(JNIEnv *e, jobject o, jlong h, jint port) {
    return port >= 0 && port < FB_PORTS && FB(h)->r.pad[port] == 2 && FB(h)->r.analog[port];
}
JNIEXPORT void J(Fig, rumble)(JNIEnv *e, jobject o, jlong h, jint port, jintArray out) {
    rumble(e, FB(h), port, port >= 0 && port < FB_PORTS && FB(h)->r.pad[port] == 2, out);
}

/* ---------- Kumquat ---------- */

JNIEXPORT jlong J(Kumquat, openFiles)(JNIEnv *e, jobject o, jstring names, jintArray fds) {
    return (jlong)(intptr_t)fb_open_files(e, names, fds);
}
JNIEXPORT void J(Kumquat, freeFiles)(JNIEnv *e, jobject o, jlong f) { fb_close_files(FS(f)); }

/* What a PSP file carries, told by its content: an ISO 9660 image (plain or CSO) with
 * PSP_GAME/PARAM.SFO, its EBOOT.BIN encrypted when it starts "~PSP"; a PBP with its own PARAM.SFO
 * and DATA.PSP; an ELF, which carries neither id nor title. 0 for anything else. */
static int psp_image(fb_files *f, char *id, size_t idcap, char *title, size_t tcap, int *encrypted) {
    size_t n;
    uint8_t h[40], m[4];
    id[0] = title[0] = 0; *encrypted = 0;
    if (!f) return 0;
    if (f->sector) {
        uint8_t *sfo = fb_iso_file(f, "PSP_GAME/PARAM.SFO", &n);
        if (!sfo) return 0;
        int ok = fb_sfo(sfo, n, "DISC_ID", id, idcap);
        fb_sfo(sfo, n, "TITLE", title, tcap);
        free(sfo);
        uint8_t *boot = fb_iso_file(f, "PSP_GAME/SYSDIR/EBOOT.BIN", &n);
        *encrypted = boot && n >= 4 && memcmp(boot, "~PSP", 4) == 0;
        free(boot);
        return ok;
    }
    size_t got = fb_read_data(f, f->data, 0, h, sizeof h);
    if (got >= 4 && memcmp(h, "\177ELF", 4) == 0) return 1;
    if (got < sizeof h || memcmp(h, "\0PBP", 4) != 0) return 0;
    uint32_t a = le32(h + 8), b = le32(h + 12), d = le32(h + 32);
    if (b <= a || b - a > 65536) return 0;
    uint8_t *sfo = malloc(b - a);
    int ok = fb_read_data(f, f->data, a, sfo, b - a) == b - a && fb_sfo(sfo, b - a, "TITLE", title, tcap);
    if (ok) fb_sfo(sfo, b - a, "DISC_ID", id, idcap);
    free(sfo);
    *encrypted = ok && fb_read_data(f, f->data, d, m, 4) == 4 && memcmp(m, "~PSP", 4) == 0;
    return ok;
}

JNIEXPORT jstring J(Kumquat, probe)(JNIEnv *e, jobject o, jlong f, jintArray flags) {
    char id[64], title[128], out[200]; int enc = 0;
    int ok = psp_image(FS(f), id, sizeof id, title, sizeof title, &enc);
    jint v[2] = { ok ? ST_OK : ST_ROM, enc };
    if (flags) (*e)->SetIntArrayRegion(e, flags, 0, (*e)->GetArrayLength(e, flags) < 2 ? 1 : 2, v);
    if (!ok) return NULL;
    snprintf(out, sizeof out, "%s\n%s", id, title);
    return str(e, out);
}
JNIEXPORT jlong J(Kumquat, createDisc)(JNIEnv *e, jobject o, jlong f, jintArray st) {
    char id[64], title[128]; int enc, s = ST_ROM;
    fb_core *c = NULL;
    if (psp_image(FS(f), id, sizeof id, title, sizeof title, &enc)) {
        size_t n;
        uint8_t *data = fb_iso_file(FS(f), "PSP_GAME/SYSDIR/EBOOT.BIN", &n);
        if (!data) data = files_data(FS(f), &n);
        c = fb_new(&fb_specs[F_PSP], data, n, &s);
        free(data);
        if (c) { snprintf(c->id, sizeof c->id, "%s", id); snprintf(c->title, sizeof c->title, "%s", title); }
    }
    fb_status(e, st, f ? s : ST_ARGUMENT);
    return H(c);
}
JNIEXPORT jstring J(Kumquat, gameId)(JNIEnv *e, jobject o, jlong h) { return str(e, FB(h)->id); }
JNIEXPORT jstring J(Kumquat, title)(JNIEnv *e, jobject o, jlong h) { return str(e, FB(h)->title); }
JNIEXPORT void J(Kumquat, setAxes)(JNIEnv *e, jobject o, jlong h, jint port, jshortArray a) { set_axes(e, h, port, a); }
JNIEXPORT jint J(Kumquat, setMemstick)(JNIEnv *e, jobject o, jlong h, jstring dir) {
    char d[1024]; struct stat st;
    fb_cstr(e, dir, d, sizeof d);
    if (d[0]) { mkdir_p(d); if (stat(d, &st) != 0 || !S_ISDIR(st.st_mode)) return ST_SAVE; }
    snprintf(FB(h)->memstick, sizeof FB(h)->memstick, "%s", d);
    return ST_OK;
}
JNIEXPORT jlong J(Kumquat, memstickWrites)(JNIEnv *e, jobject o, jlong h) { return FB(h)->mswrites; }

/* ---------- Durian ---------- */

static void base_name(const char *name, char *out, size_t cap) {
    snprintf(out, cap, "%s", name);
    char *dot = strrchr(out, '.');
    if (dot && dot != out) *dot = 0;
}

/* A zip set that holds its program (a P-rom) but no graphics (C-roms) is a clone that borrows
 * them from its parent, named as the clone less its last letter. */
static void parent_of(fb_files *f, char *out, size_t cap) {
    out[0] = 0;
    const char *name = f->names[f->data];
    size_t k = strlen(name);
    char *names = malloc(65536);
    if (k < 4 || strcasecmp(name + k - 4, ".zip") != 0 || !fb_zip_names(f, f->data, names, 65536)) { free(names); return; }
    int prog = 0, gfx = 0;
    for (char *line = strtok(names, "\n"); line; line = strtok(NULL, "\n")) {
        for (char *p = line; *p; p++) if (*p >= 'A' && *p <= 'Z') *p += 32;
        prog |= strstr(line, ".p1") || strstr(line, "-p1.") || strstr(line, ".sp2") || strstr(line, ".ep1");
        gfx |= strstr(line, ".c1") || strstr(line, "-c1.");
    }
    free(names);
    if (prog && !gfx) {
        base_name(name, out, cap);
        size_t n = strlen(out);
        if (n > 1) out[n - 1] = 0; else out[0] = 0;
    }
}

JNIEXPORT jlong J(Durian, openFiles)(JNIEnv *e, jobject o, jstring names, jintArray fds) {
    return (jlong)(intptr_t)fb_open_files(e, names, fds);
}
JNIEXPORT void J(Durian, freeFiles)(JNIEnv *e, jobject o, jlong f) { fb_close_files(FS(f)); }
JNIEXPORT jstring J(Durian, setName)(JNIEnv *e, jobject o, jlong f) {
    char n[512]; base_name(FS(f)->names[FS(f)->data], n, sizeof n); return str(e, n);
}
JNIEXPORT jstring J(Durian, parentSet)(JNIEnv *e, jobject o, jlong f) {
    char p[512]; parent_of(FS(f), p, sizeof p); return str(e, p);
}
JNIEXPORT jlong J(Durian, createFiles)(JNIEnv *e, jobject o, jlong f, jintArray st) {
    fb_files *fs = FS(f);
    if (!fs) { fb_status(e, st, ST_ARGUMENT); return 0; }
    char parent[512], n[512];
    parent_of(fs, parent, sizeof parent);
    int found = !parent[0];
    for (int i = 0; i < fs->n && !found; i++) { base_name(fs->names[i], n, sizeof n); found = strcmp(n, parent) == 0; }
    if (!found) { fb_status(e, st, ST_ROM); return 0; }
    size_t len; int s;
    uint8_t *data = files_data(fs, &len);
    fb_core *c = fb_new(&fb_specs[F_NEO], data, len, &s);
    if (c) {
        neo_header(c, data, len);
        base_name(fs->names[fs->data], n, sizeof n);
        if (!c->id[0]) snprintf(c->id, sizeof c->id, "%s", n);
        if (!c->title[0]) snprintf(c->title, sizeof c->title, "%s", n);
    }
    free(data);
    fb_status(e, st, s);
    return H(c);
}
JNIEXPORT jstring J(Durian, title)(JNIEnv *e, jobject o, jlong h) { return str(e, FB(h)->title); }
JNIEXPORT jstring J(Durian, gameId)(JNIEnv *e, jobject o, jlong h) { return str(e, FB(h)->id); }
JNIEXPORT void J(Durian, setRtc)(JNIEnv *e, jobject o, jlong h, jlong t) { FB(h)->r.rtc = t; }
JNIEXPORT jint J(Durian, setMachine)(JNIEnv *e, jobject o, jlong h, jint system, jint region) {
    if (system < 0 || system > 1 || region < 0 || region > 2) return ST_ARGUMENT;
    FB(h)->r.aes = system; FB(h)->r.region = region;
    return ST_OK;
}
JNIEXPORT jint J(Durian, setCab)(JNIEnv *e, jobject o, jlong h, jintArray cab) {
    if (!cab || (*e)->GetArrayLength(e, cab) < 6) return ST_ARGUMENT;
    (*e)->GetIntArrayRegion(e, cab, 0, 6, FB(h)->r.cab);
    return ST_OK;
}

/* ---------- Gb, Gba, Kiwi ---------- */

JNIEXPORT jboolean J(Gb, isColor)(JNIEnv *e, jobject o, jlong h) { return (jboolean)FB(h)->color; }
JNIEXPORT jint J(Gb, setDmgPalette)(JNIEnv *e, jobject o, jlong h, jbyteArray rgb) {
    if (!rgb || (*e)->GetArrayLength(e, rgb) != 12) return ST_ARGUMENT;
    (*e)->GetByteArrayRegion(e, rgb, 0, 12, (jbyte *)FB(h)->r.palette);
    return ST_OK;
}
JNIEXPORT void J(Gb, setRtc)(JNIEnv *e, jobject o, jlong h, jlong t) { FB(h)->r.rtc = t; }
JNIEXPORT void J(Gba, setRtc)(JNIEnv *e, jobject o, jlong h, jlong t) { FB(h)->r.rtc = t; }
JNIEXPORT void J(Gba, setSunLevel)(JNIEnv *e, jobject o, jlong h, jint level) { FB(h)->r.sun = level; }
JNIEXPORT void J(Kiwi, setRegion)(JNIEnv *e, jobject o, jlong h, jboolean us) { FB(h)->r.us = us; }
JNIEXPORT void J(Kiwi, setSixButton)(JNIEnv *e, jobject o, jlong h, jboolean on) { FB(h)->r.six = on; }

/* ---------- Nes ---------- */

JNIEXPORT void J(Nes, setZapper)(JNIEnv *e, jobject o, jlong h, jboolean present, jint x, jint y, jboolean trigger) {
    fb_regs *r = &FB(h)->r;
    r->zapper = present; r->zx = x; r->zy = y; r->trigger = trigger;
}

/* Game Genie codes, six or eight letters, patch the program the game reads (an eight-letter code
 * only where the byte holds its compare value). Blank lines are skipped; others count as rejected. */
JNIEXPORT jint J(Nes, setCheats)(JNIEnv *e, jobject o, jlong h, jstring codes, jintArray rejected) {
    static const char *letters = "APZLGITYEOXUKSVN";
    fb_core *c = FB(h);
    memcpy(c->view, c->rom, c->romlen);
    int ines = c->romlen > 16 && memcmp(c->rom, "NES\x1a", 4) == 0;
    size_t base = ines ? 16 : 0, prg = ines ? (size_t)c->rom[4] * 16384 : c->romlen;
    if (prg == 0 || base + prg > c->romlen) prg = c->romlen - base;
    jint bad = 0;
    const char *all = (*e)->GetStringUTFChars(e, codes, NULL);
    for (const char *p = all; *p;) {
        size_t len = strcspn(p, "\n");
        int v[8], k = 0, ok = len == 6 || len == 8;
        for (size_t i = 0; ok && i < len; i++) {
            const char *q = strchr(letters, p[i] >= 'a' && p[i] <= 'z' ? p[i] - 32 : p[i]);
            if (!q || !p[i]) ok = 0; else v[k++] = (int)(q - letters);
        }
        if (ok && prg) {
            int addr = 0x8000 + (((v[3] & 7) << 12) | ((v[5] & 7) << 8) | ((v[4] & 8) << 8) |
                                 ((v[2] & 7) << 4) | ((v[1] & 8) << 4) | (v[4] & 7) | (v[3] & 8));
            int val = ((v[1] & 7) << 4) | ((v[0] & 8) << 4) | (v[0] & 7) | ((len == 8 ? v[7] : v[5]) & 8);
            size_t at = base + (size_t)(addr - 0x8000) % prg;
            if (len == 8) {
                int cmp = ((v[7] & 7) << 4) | ((v[6] & 8) << 4) | (v[6] & 7) | (v[5] & 8);
                if (c->view[at] == cmp) c->view[at] = (uint8_t)val;
            } else c->view[at] = (uint8_t)val;
        } else if (len) bad++;
        p += len + (p[len] ? 1 : 0);
    }
    (*e)->ReleaseStringUTFChars(e, codes, all);
    if (rejected && (*e)->GetArrayLength(e, rejected) > 0) (*e)->SetIntArrayRegion(e, rejected, 0, 1, &bad);
    return ST_OK;
}

/* ---------- Pear ---------- */

JNIEXPORT void J(Pear, setTouch)(JNIEnv *e, jobject o, jlong h, jboolean down, jint x, jint y) {
    fb_regs *r = &FB(h)->r;
    r->touch = down; r->tx = x; r->ty = y;
}
JNIEXPORT void J(Pear, setLid)(JNIEnv *e, jobject o, jlong h, jboolean closed) { FB(h)->r.lid = closed; }
/* Two 256x192 screens stacked; the lower one takes touch. */
JNIEXPORT void J(Pear, screens)(JNIEnv *e, jobject o, jlong h, jintArray out) {
    int w = FB(h)->sp->w, half = FB(h)->sp->h / 2;
    jint v[11] = { 2, 0, 0, w, half, 0, 0, half, w, half, 1 };
    if (out) (*e)->SetIntArrayRegion(e, out, 0, (*e)->GetArrayLength(e, out) < 11 ? (*e)->GetArrayLength(e, out) : 11, v);
}

/* ---------- Snes, Starfruit ---------- */

JNIEXPORT jstring J(Snes, cartChip)(JNIEnv *e, jobject o, jlong h) { return str(e, FB(h)->chip); }
JNIEXPORT jstring J(Starfruit, gameId)(JNIEnv *e, jobject o, jlong h) { return str(e, FB(h)->id); }
JNIEXPORT void J(Starfruit, setPak)(JNIEnv *e, jobject o, jlong h, jint port, jint kind) {
    if (port >= 0 && port < FB_PORTS) FB(h)->r.pak[port] = kind;
}
JNIEXPORT jint J(Starfruit, setExpansion)(JNIEnv *e, jobject o, jlong h, jboolean on) { FB(h)->r.expansion = on; return ST_OK; }
JNIEXPORT void J(Starfruit, setAxes)(JNIEnv *e, jobject o, jlong h, jint port, jshortArray a) { set_axes(e, h, port, a); }
JNIEXPORT void J(Starfruit, rumble)(JNIEnv *e, jobject o, jlong h, jint port, jintArray out) {
    rumble(e, FB(h), port, port >= 0 && port < FB_PORTS && FB(h)->r.pak[port] == 2, out);
}
JNIEXPORT jbyteArray J(Starfruit, cardRead)(JNIEnv *e, jobject o, jlong h, jint s) {
    return slot_ok(FB(h), s) ? card_read(e, FB(h), s) : fb_array(e, NULL, 0);
}
JNIEXPORT jint J(Starfruit, cardWrite)(JNIEnv *e, jobject o, jlong h, jint s, jbyteArray d) { return card_write(e, FB(h), s, d); }
JNIEXPORT jboolean J(Starfruit, cardDirty)(JNIEnv *e, jobject o, jlong h, jint s) { return slot_ok(FB(h), s) && FB(h)->card_dirty[s]; }
