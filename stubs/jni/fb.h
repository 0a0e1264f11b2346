/*
 * Stand-in for the thirteen native emulation cores of libfbandroid (see README, "Stand-ins").
 * It emulates no console: one small generic core serves every fruit with that fruit's screen
 * geometry, frame rate and save sizes. Its "game" draws each frame from the ROM bytes and the
 * current input, makes stereo audio from the frames, keeps battery RAM, cards and a whole-core
 * state. This header is shared by the files in stubs/jni.
 */
#ifndef FB_H
#define FB_H

#include <jni.h>
#include <stdint.h>
#include <stddef.h>

/* Status codes, as CoreError reads them. */
enum { ST_OK = 0, ST_ARGUMENT = 1, ST_ROM = 2, ST_BIOS = 3, ST_STATE = 4, ST_SAVE = 5, ST_PANIC = 6 };

#define FB_ABI 1
#define FB_ABI_MINOR 0
#define FB_PORTS 4
#define FB_CARDS 4
#define FB_DATA_MAX (1 << 20) /* bytes of a disc or set the game draws from */

/* InputMask bits used by the stand-in's game. */
enum { B_A = 1, B_B = 2, B_SELECT = 4, B_START = 8, B_RIGHT = 16, B_LEFT = 32, B_UP = 64, B_DOWN = 128,
       B_R = 256, B_L = 512, B_X = 1024, B_Y = 2048, B_ANALOG = 1 << 16 };

/* One fruit's fixed facts. flags: CoreDisplay FLAG_VARIABLE_SIZE (1), FLAG_ASPECT_4_3 (2). */
typedef struct {
    int id;
    int w, h, maxw, maxh;
    int fps_num, fps_den, rate, ports, par_num, par_den, flags;
    int sram;          /* battery RAM bytes, 0 for none */
    int cards, card;   /* memory card / controller pak slots and their size */
} fb_spec;

enum { F_GBA, F_NES, F_GB, F_SNES, F_NDS, F_PS1, F_A26, F_PCE, F_SMS, F_GG, F_NEO, F_MD, F_PSP, F_N64, F_COUNT };
extern const fb_spec fb_specs[F_COUNT];

/* Files opened from detached fds (a disc, a Neo Geo set or a PSP image); the set owns the fds. */
typedef struct {
    int n;
    char **names;
    int *fds;
    int data;          /* index of the file the game reads (a cue's first track, else the first) */
    int sector, offset; /* ISO 9660 layout of that file: 2048/0, 2352/16 or 2352/24; sector 0: none */
    uint32_t cso_block, cso_n, *cso_index; /* a CSO image: block size, block count, block offsets */
    int cso_align; int64_t cso_cached; uint8_t *cso_buf;
} fb_files;

/* Everything a state holds, saved and loaded as one block. */
typedef struct {
    uint64_t frame;
    uint32_t input[FB_PORTS], held[FB_PORTS], latch[FB_PORTS]; /* latch: bits set since the last frame */
    uint32_t switches;      /* console switches (Coconut), flipped by each press of their bit */
    int16_t axes[FB_PORTS][4];
    int32_t x, y;           /* the game's cursor, moved by the d-pad */
    uint32_t saves;         /* save events so far */
    int64_t rtc;            /* clock base, local Unix seconds */
    int32_t sun;
    uint8_t palette[12];
    int32_t us, six, lid, touch, tx, ty;
    int32_t zapper, zx, zy, trigger;
    int32_t pak[FB_PORTS], expansion, pad[FB_PORTS], analog[FB_PORTS], inserted[FB_CARDS];
    int32_t aes, region, cab[6];
    double audio_frac;
    uint32_t phase;
} fb_regs;

typedef struct {
    const fb_spec *sp;
    uint8_t *rom; size_t romlen;   /* the program the game draws from (owned copy) */
    uint8_t *view;                 /* rom with cheats applied */
    fb_files *disc;                /* a disc the core reads but does not own; 0 when none */
    fb_regs r;
    int w, h;
    uint8_t *fb;
    int16_t audio[8192 * 2]; int alen;
    uint8_t *sram; int dirty;
    uint8_t *card[FB_CARDS]; int card_dirty[FB_CARDS];
    int color, blank;
    char id[64], title[128], chip[32], setname[64], parent[64];
    char memstick[1024]; int64_t mswrites;
} fb_core;

fb_core *fb_new(const fb_spec *sp, const uint8_t *rom, size_t len, int *status);
void fb_free(fb_core *c);
#define FB(h) ((fb_core *)(intptr_t)(h))
#define H(c) ((jlong)(intptr_t)(c))

/* JNI helpers. */
uint8_t *fb_bytes(JNIEnv *e, jbyteArray a, size_t *len);
jbyteArray fb_array(JNIEnv *e, const uint8_t *b, size_t len);
void fb_status(JNIEnv *e, jintArray a, int s);
void fb_cstr(JNIEnv *e, jstring s, char *out, size_t cap);

/* Files. */
fb_files *fb_open_files(JNIEnv *e, jstring names, jintArray fds);
void fb_close_files(fb_files *f);
size_t fb_read_data(fb_files *f, int file, uint64_t off, uint8_t *buf, size_t len);
size_t fb_read_image(fb_files *f, uint64_t off, uint8_t *buf, size_t len);
uint8_t *fb_iso_file(fb_files *f, const char *path, size_t *len);
int fb_sfo(const uint8_t *sfo, size_t len, const char *key, char *out, size_t cap);
void fb_save_event(fb_core *c);
void fb_set_rom(fb_core *c, const uint8_t *rom, size_t len);
void mkdir_p(const char *dir);
int fb_zip_names(fb_files *f, int file, char *out, size_t cap);

#endif
