/*
 * Part of the stand-in for libfbandroid (see README, "Stand-ins"): NativeUpdate.verify checks a
 * minisign signature with libsodium. The key ids must match; the signature is Ed25519 over the
 * data ("Ed") or over its BLAKE2b-512 hash ("ED"); the global signature covers the signature and
 * the trusted comment. A null key stands for the release key, which is not here: it refuses.
 */
#include <jni.h>
#include <sodium.h>
#include <stdlib.h>
#include <string.h>

/* The idx-th line that is neither empty nor an untrusted comment, trimmed; -1 when missing.
 * idx -1 takes the last such line. */
static int line(const char *s, int idx, char *out, size_t cap) {
    int found = -1;
    while (*s) {
        size_t n = strcspn(s, "\r\n");
        if (n && n < cap && strncmp(s, "untrusted comment:", 18) != 0) {
            memcpy(out, s, n); out[n] = 0;
            if (++found == idx) return 0;
        }
        s += n;
        while (*s == '\r' || *s == '\n') s++;
    }
    return idx < 0 && found >= 0 ? 0 : -1;
}

static int b64(const char *in, unsigned char *out, size_t want) {
    size_t n;
    return sodium_base642bin(out, want, in, strlen(in), " \t", &n, NULL, sodium_base64_VARIANT_ORIGINAL) == 0 && n == want;
}

static int verify(const unsigned char *data, size_t len, const char *sig, const char *key) {
    char l[8192];
    unsigned char pk[42], sg[74], global[64];
    if (line(key, -1, l, sizeof l) || !b64(l, pk, 42) || memcmp(pk, "Ed", 2) != 0) return 0;
    if (line(sig, 0, l, sizeof l) || !b64(l, sg, 74) || memcmp(sg + 2, pk + 2, 8) != 0) return 0;
    unsigned char hash[crypto_generichash_BYTES_MAX];
    const unsigned char *msg = data;
    size_t mlen = len;
    if (memcmp(sg, "ED", 2) == 0) {
        crypto_generichash(hash, sizeof hash, data, len, NULL, 0);
        msg = hash; mlen = sizeof hash;
    } else if (memcmp(sg, "Ed", 2) != 0) return 0;
    if (crypto_sign_verify_detached(sg + 10, msg, mlen, pk + 10) != 0) return 0;
    if (line(sig, 1, l, sizeof l) || strncmp(l, "trusted comment: ", 17) != 0) return 0;
    size_t tc = strlen(l + 17);
    unsigned char *both = malloc(64 + tc);
    memcpy(both, sg + 10, 64); memcpy(both + 64, l + 17, tc);
    char g[256];
    int ok = line(sig, 2, g, sizeof g) == 0 && b64(g, global, 64) &&
        crypto_sign_verify_detached(global, both, 64 + tc, pk + 10) == 0;
    free(both);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_net_lanvovel_fruitbasket_update_NativeUpdate_verify(
    JNIEnv *e, jobject o, jbyteArray data, jstring signature, jstring publicKey) {
    if (!publicKey || !signature || !data || sodium_init() < 0) return JNI_FALSE;
    jsize n = (*e)->GetArrayLength(e, data);
    jbyte *d = (*e)->GetByteArrayElements(e, data, NULL);
    const char *s = (*e)->GetStringUTFChars(e, signature, NULL), *k = (*e)->GetStringUTFChars(e, publicKey, NULL);
    int ok = verify((const unsigned char *)d, (size_t)n, s, k);
    (*e)->ReleaseStringUTFChars(e, publicKey, k);
    (*e)->ReleaseStringUTFChars(e, signature, s);
    (*e)->ReleaseByteArrayElements(e, data, d, JNI_ABORT);
    return ok ? JNI_TRUE : JNI_FALSE;
}
