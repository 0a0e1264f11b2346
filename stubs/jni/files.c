/*
 * Part of the stand-in for the native cores (see fb.h and README, "Stand-ins"): the file sets the
 * app opens from detached fds (Fig's discs, Kumquat's images, Durian's sets), read with pread,
 * and the few formats the stand-in looks into: a cue sheet's first track, ISO 9660 (2048-byte
 * or raw 2352-byte sectors, plain or in a CSO, inflated with zlib), PARAM.SFO and a zip's central
 * directory.
 */
#define _GNU_SOURCE
#include "fb.h"
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>
#include <sys/stat.h>
#include <zlib.h>

static uint32_t le32(const uint8_t *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }
static uint16_t le16(const uint8_t *p) { return (uint16_t)(p[0] | p[1] << 8); }

static int has_ext(const char *s, const char *ext) {
    size_t n = strlen(s), m = strlen(ext);
    return n > m && s[n - m - 1] == '.' && strcasecmp(s + n - m, ext) == 0;
}

void mkdir_p(const char *dir) { mkdir(dir, 0777); }

size_t fb_read_data(fb_files *f, int file, uint64_t off, uint8_t *buf, size_t len) {
    size_t done = 0;
    while (done < len) {
        ssize_t n = pread(f->fds[file], buf + done, len - done, (off_t)(off + done));
        if (n <= 0) break;
        done += (size_t)n;
    }
    return done;
}

void fb_close_files(fb_files *f) {
    if (!f) return;
    free(f->cso_index); free(f->cso_buf);
    for (int i = 0; i < f->n; i++) { close(f->fds[i]); free(f->names[i]); }
    free(f->names); free(f->fds); free(f);
}

/* The track a cue sheet names first, as an index into the set; -1 when it names none there. */
static int cue_track(fb_files *f, int cue) {
    char text[8192];
    size_t n = fb_read_data(f, cue, 0, (uint8_t *)text, sizeof text - 1);
    text[n] = 0;
    char *p = strcasestr(text, "FILE");
    if (!p) return -1;
    p += 4;
    while (*p == ' ' || *p == '\t') p++;
    char name[512]; size_t k = 0;
    char end = *p == '"' ? '"' : ' ';
    if (*p == '"') p++;
    while (*p && *p != end && *p != '\n' && *p != '\r' && k < sizeof name - 1) name[k++] = *p++;
    name[k] = 0;
    for (int i = 0; i < f->n; i++) if (strcasecmp(f->names[i], name) == 0) return i;
    return -1;
}

/* A CSO: "CISO", header size, image size (64-bit), block size, version, index shift, then one
 * offset per block (top bit: stored uncompressed) and one past the last. */
static void cso_open(fb_files *f) {
    uint8_t h[24];
    if (fb_read_data(f, f->data, 0, h, 24) != 24 || memcmp(h, "CISO", 4) != 0) return;
    uint64_t total = le32(h + 8) | (uint64_t)le32(h + 12) << 32;
    uint32_t block = le32(h + 16);
    if (block == 0 || block > (1 << 20) || total / block >= (1u << 24)) return;
    f->cso_n = (uint32_t)((total + block - 1) / block);
    f->cso_index = malloc(4 * ((size_t)f->cso_n + 1));
    if (fb_read_data(f, f->data, 24, (uint8_t *)f->cso_index, 4 * ((size_t)f->cso_n + 1)) != 4 * ((size_t)f->cso_n + 1)) {
        free(f->cso_index); f->cso_index = NULL; return;
    }
    f->cso_block = block; f->cso_align = h[21]; f->cso_cached = -1;
    f->cso_buf = malloc(block);
}

static int cso_load(fb_files *f, uint32_t b) {
    if (f->cso_cached == b) return 1;
    uint32_t i0 = le32((uint8_t *)&f->cso_index[b]), i1 = le32((uint8_t *)&f->cso_index[b + 1]);
    uint64_t start = (uint64_t)(i0 & 0x7FFFFFFF) << f->cso_align, end = (uint64_t)(i1 & 0x7FFFFFFF) << f->cso_align;
    if (end < start || end - start > 2 * (uint64_t)f->cso_block + 64) return 0;
    uint8_t *in = malloc(end - start + 1);
    size_t n = fb_read_data(f, f->data, start, in, end - start);
    int ok;
    if (i0 & 0x80000000u) {
        ok = n >= f->cso_block;
        if (ok) memcpy(f->cso_buf, in, f->cso_block);
    } else {
        z_stream z = { 0 };
        ok = inflateInit2(&z, -15) == Z_OK;
        if (ok) {
            z.next_in = in; z.avail_in = (uInt)n; z.next_out = f->cso_buf; z.avail_out = f->cso_block;
            int r = inflate(&z, Z_FINISH);
            ok = (r == Z_STREAM_END || r == Z_OK || r == Z_BUF_ERROR) && z.avail_out == 0;
            inflateEnd(&z);
        }
    }
    free(in);
    f->cso_cached = ok ? (int64_t)b : -1;
    return ok;
}

/* Bytes of the image itself: the data file, or the blocks of a CSO inflated. */
size_t fb_read_image(fb_files *f, uint64_t off, uint8_t *buf, size_t len) {
    if (!f->cso_index) return fb_read_data(f, f->data, off, buf, len);
    size_t done = 0;
    while (done < len) {
        uint64_t b = (off + done) / f->cso_block, at = (off + done) % f->cso_block;
        if (b >= f->cso_n || !cso_load(f, (uint32_t)b)) break;
        size_t k = f->cso_block - at < len - done ? f->cso_block - at : len - done;
        memcpy(buf + done, f->cso_buf + at, k);
        done += k;
    }
    return done;
}

static void iso_layout(fb_files *f) {
    static const int layouts[3][2] = { { 2048, 0 }, { 2352, 24 }, { 2352, 16 } };
    for (int i = 0; i < 3; i++) {
        uint8_t id[6];
        if (fb_read_image(f, 16ull * layouts[i][0] + layouts[i][1], id, 6) == 6 &&
            memcmp(id, "\1CD001", 6) == 0) {
            f->sector = layouts[i][0]; f->offset = layouts[i][1];
            return;
        }
    }
}

fb_files *fb_open_files(JNIEnv *e, jstring names, jintArray fds) {
    int n = fds ? (*e)->GetArrayLength(e, fds) : 0;
    if (n <= 0) return NULL;
    fb_files *f = calloc(1, sizeof *f);
    f->n = n;
    f->fds = malloc(sizeof(int) * n);
    f->names = calloc(n, sizeof(char *));
    (*e)->GetIntArrayRegion(e, fds, 0, n, (jint *)f->fds);
    const char *all = (*e)->GetStringUTFChars(e, names, NULL);
    const char *p = all;
    int ok = 1;
    for (int i = 0; i < n; i++) {
        const char *nl = strchr(p, '\n');
        size_t len = nl ? (size_t)(nl - p) : strlen(p);
        f->names[i] = strndup(p, len);
        if ((i < n - 1) != (nl != NULL)) ok = 0; /* as many names as fds */
        p = nl ? nl + 1 : p + len;
    }
    (*e)->ReleaseStringUTFChars(e, names, all);
    /* A cue sheet picks the track it names first; without one the first file is read. */
    int cue = -1;
    for (int i = n - 1; i >= 0; i--) if (has_ext(f->names[i], "cue")) cue = i;
    f->data = cue >= 0 ? cue_track(f, cue) : 0;
    struct stat st;
    if (!ok || f->data < 0 || fstat(f->fds[f->data], &st) != 0 || st.st_size == 0) {
        fb_close_files(f);
        return NULL;
    }
    cso_open(f);
    iso_layout(f);
    return f;
}

static int iso_sector(fb_files *f, uint32_t lba, uint8_t *out) {
    return fb_read_image(f, (uint64_t)lba * f->sector + f->offset, out, 2048) == 2048;
}

uint8_t *fb_iso_file(fb_files *f, const char *path, size_t *len) {
    uint8_t s[2048];
    if (!f->sector || !iso_sector(f, 16, s)) return NULL;
    uint32_t lba = le32(s + 158), size = le32(s + 166);
    int dir = 1;
    while (*path) {
        const char *slash = strchr(path, '/');
        size_t want = slash ? (size_t)(slash - path) : strlen(path);
        if (!dir) return NULL;
        int found = 0;
        for (uint32_t k = 0; !found && k < (size + 2047) / 2048; k++) {
            if (!iso_sector(f, lba + k, s)) return NULL;
            for (int off = 0; off < 2048 - 33 && s[off];) {
                const uint8_t *d = s + off;
                size_t nl = d[32];
                const char *semi = memchr(d + 33, ';', nl);
                size_t bare = semi ? (size_t)(semi - (const char *)d - 33) : nl;
                if (bare == want && strncasecmp((const char *)d + 33, path, want) == 0) {
                    lba = le32(d + 2); size = le32(d + 10); dir = d[25] & 2; found = 1;
                    break;
                }
                off += d[0];
            }
        }
        if (!found) return NULL;
        path += want + (slash ? 1 : 0);
    }
    if (dir) return NULL;
    if (size > FB_DATA_MAX) size = FB_DATA_MAX;
    uint8_t *out = malloc(size ? size : 1);
    for (uint32_t k = 0; k * 2048 < size; k++) {
        if (!iso_sector(f, lba + k, s)) { free(out); return NULL; }
        memcpy(out + k * 2048, s, size - k * 2048 < 2048 ? size - k * 2048 : 2048);
    }
    *len = size;
    return out;
}

int fb_sfo(const uint8_t *sfo, size_t len, const char *key, char *out, size_t cap) {
    out[0] = 0;
    if (len < 20 || memcmp(sfo, "\0PSF", 4) != 0) return 0;
    uint32_t keys = le32(sfo + 8), data = le32(sfo + 12), count = le32(sfo + 16);
    for (uint32_t i = 0; i < count && 20 + 16 * (i + 1) <= len; i++) {
        const uint8_t *x = sfo + 20 + 16 * i;
        size_t k = keys + le16(x), d = data + le32(x + 12), dl = le32(x + 4);
        if (k >= len || d + dl > len || strncmp((const char *)sfo + k, key, len - k) != 0) continue;
        size_t n = strnlen((const char *)sfo + d, dl);
        if (n >= cap) n = cap - 1;
        memcpy(out, sfo + d, n); out[n] = 0;
        return 1;
    }
    return 0;
}

int fb_zip_names(fb_files *f, int file, char *out, size_t cap) {
    struct stat st;
    out[0] = 0;
    if (fstat(f->fds[file], &st) != 0 || st.st_size < 22) return 0;
    size_t tail = st.st_size < 65557 ? (size_t)st.st_size : 65557;
    uint8_t *t = malloc(tail);
    fb_read_data(f, file, (uint64_t)st.st_size - tail, t, tail);
    long eocd = -1;
    for (long i = (long)tail - 22; i >= 0 && eocd < 0; i--) if (le32(t + i) == 0x06054b50u) eocd = i;
    if (eocd < 0) { free(t); return 0; }
    uint32_t cds = le32(t + eocd + 12), cdo = le32(t + eocd + 16);
    free(t);
    if (cds > FB_DATA_MAX) return 0;
    uint8_t *cd = malloc(cds ? cds : 1);
    size_t got = fb_read_data(f, file, cdo, cd, cds), used = 0;
    for (size_t p = 0; p + 46 <= got && le32(cd + p) == 0x02014b50u;) {
        size_t nl = le16(cd + p + 28);
        if (p + 46 + nl > got || used + nl + 2 > cap) break;
        if (used) out[used++] = '\n';
        memcpy(out + used, cd + p + 46, nl); used += nl; out[used] = 0;
        p += 46 + nl + le16(cd + p + 30) + le16(cd + p + 32);
    }
    free(cd);
    return 1;
}
