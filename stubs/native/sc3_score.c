/*
 * Stand-in for "sc3_score", the native crypto engine that com.prireto.sc3.crypto.sCore loads: the
 * 21 JNI functions sCore declares, doing real cryptography with Debian's libsodium
 * (tools/prepare.sh builds it into target/native/libsc3_score.so). Every call answers a
 * CoreReturnEnum code, 0 on success. A one-element length array carries the capacity in and the
 * written length out; a capacity never counts past the array's own end.
 *
 * - doInitEngine starts the engine (it keeps no configuration, so the path is not read); until
 *   then the other calls answer SCORE_ERROR_NOT_INITIALISED. doTerminateEngine stops it.
 * - Generator: a 32-byte key, mixed (BLAKE2b) with system randomness and each seed the app hands
 *   in, drawn through ChaCha20 and moved on after each draw. doExportPRNG hands out 32 drawn
 *   bytes for a later doImportPRNG, never the key itself.
 * - doKeyGen, option EC: the private key is an Ed25519 secret key and an X25519 secret key (96
 *   bytes); the public key is the Base64 text of both public keys (88 bytes), since a public key
 *   travels as message text. Option SYM1 writes a 112-byte random file key to the second buffer;
 *   PW_ENC wraps the first buffer under a key derived (Argon2id) from the password in the seed
 *   slot, adding an 8-byte tag, and PW_DEC unwraps it. For the other options the first buffer is
 *   the input and the second the output.
 * - doECSignEncrypt signs (Ed25519) the recipient's X25519 key and the text with the sender's
 *   private key, then seals both to the recipient's public key from a one-time X25519 key.
 *   doECDecryptVerify takes the recipient's private key and the sender's public key in the same
 *   two slots: a message that doesn't open answers SCORE_ERROR_DECRYPT, a signature that doesn't
 *   match the sender SCORE_ERROR_VERIFY.
 * - doGetIdent: 16 hex digits of a BLAKE2b hash of the key, NUL-terminated (17 bytes).
 * - Sessions are file-data sessions only (the call stack's sessions and their key exchange aren't
 *   rebuilt, so KxPut, KxGet and IsSecured answer SCORE_ERROR_BAD_PARAM). The imported key,
 *   hashed to 32 bytes, keys an XChaCha20-Poly1305 secret stream: the first encrypted chunk begins
 *   with the stream header, and each chunk is a 4-byte big-endian length and its sealed bytes, so
 *   decryption takes the bytes in any split. Each chunk carries its own tag, so sign ends the
 *   stream with an empty signature, and verify checks that the stream ended on a whole chunk.
 */
#include <jni.h>
#include <pthread.h>
#include <sodium.h>
#include <stdlib.h>
#include <string.h>

enum { OK = 0, E_MEMORY = 1, E_NOT_INITIALISED = 6, E_INITIALISED = 7, E_NEED_MORE_SEEDS = 8,
       E_MAX_STREAMS = 10, E_INVALID_HANDLE = 11, E_BAD_PARAM = 12, E_BUFFER_SIZE = 13,
       E_DECRYPT = 15, E_VERIFY = 32, E_NO_SEED = 33, E_BAD_LEN = 34, E_GENERAL = 99 };
enum { KEY_EC = 0, KEY_SYM1 = 2, KEY_PW_ENC = 3, KEY_PW_DEC = 4, SESSION_FILE_DATA = 4 };

#define SIGN_SK crypto_sign_SECRETKEYBYTES
#define BOX_PK crypto_box_PUBLICKEYBYTES
#define PRIVATE_LEN ((jint) (SIGN_SK + crypto_box_SECRETKEYBYTES))
#define PUBLIC_RAW ((jint) (crypto_sign_PUBLICKEYBYTES + BOX_PK))
#define PUBLIC_LEN 88
#define SEALED_EXTRA ((jint) (BOX_PK + crypto_box_MACBYTES + crypto_sign_BYTES))
#define SYM1_LEN 112
#define WRAP_TAG 8
#define IDENT_LEN 17
#define SEED_LEN 32
#define HEADER ((jint) crypto_secretstream_xchacha20poly1305_HEADERBYTES)
#define ABYTES ((jint) crypto_secretstream_xchacha20poly1305_ABYTES)
#define CHUNK_MAX (1 << 24)
#define SESSIONS 64
#define PASS_MAX 128

enum { NEW, PUSH, PULL, ENDED, BROKEN };
typedef struct {
    int used, state;
    jint pass_len;
    unsigned char pass[PASS_MAX], key[32];
    crypto_secretstream_xchacha20poly1305_state stream;
    unsigned char *held; /* decryption: bytes not yet a whole chunk */
    size_t held_len;
} session_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int started;
static unsigned char pool[32];
static session_t sessions[SESSIONS];

/* A copy of the first n bytes of a, or NULL when a holds fewer. Freed with drop(). */
static unsigned char *take(JNIEnv *env, jbyteArray a, jint n) {
    unsigned char *p;
    if (!a || n < 0 || n > (*env)->GetArrayLength(env, a) || !(p = malloc(n ? n : 1))) return NULL;
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) p);
    return p;
}

static void drop(unsigned char *p, size_t n) {
    if (p) sodium_memzero(p, n);
    free(p);
}

/* The capacity a length array gives for buf, or -1 without one. */
static jint capacity(JNIEnv *env, jintArray len, jbyteArray buf) {
    jint c;
    if (!len || !buf || (*env)->GetArrayLength(env, len) < 1) return -1;
    (*env)->GetIntArrayRegion(env, len, 0, 1, &c);
    return c > (*env)->GetArrayLength(env, buf) ? (*env)->GetArrayLength(env, buf) : c;
}

static void put(JNIEnv *env, jbyteArray buf, jintArray len, const unsigned char *src, jint n) {
    if (n) (*env)->SetByteArrayRegion(env, buf, 0, n, (const jbyte *) src);
    if (len) (*env)->SetIntArrayRegion(env, len, 0, 1, &n);
}

static void mix(const unsigned char *seed, size_t n) {
    unsigned char fresh[32];
    crypto_generichash_state h;
    randombytes_buf(fresh, sizeof fresh);
    crypto_generichash_init(&h, NULL, 0, sizeof pool);
    crypto_generichash_update(&h, pool, sizeof pool);
    crypto_generichash_update(&h, fresh, sizeof fresh);
    if (n) crypto_generichash_update(&h, seed, n);
    crypto_generichash_final(&h, pool, sizeof pool);
}

static void draw(unsigned char *out, size_t n) { /* n <= SYM1_LEN */
    unsigned char all[SYM1_LEN + sizeof pool];
    randombytes_buf_deterministic(all, n + sizeof pool, pool);
    memcpy(out, all, n);
    memcpy(pool, all + n, sizeof pool);
    sodium_memzero(all, sizeof all);
}

static int read_public(const unsigned char *text, jint n, unsigned char raw[PUBLIC_RAW]) {
    size_t got;
    return text && sodium_base642bin(raw, PUBLIC_RAW, (const char *) text, n, NULL, &got, NULL,
                                     sodium_base64_VARIANT_ORIGINAL) == 0 && got == PUBLIC_RAW;
}

static void seal_nonce(unsigned char nonce[crypto_box_NONCEBYTES], const unsigned char *one_time_pk,
                       const unsigned char *recipient_pk) {
    crypto_generichash_state h;
    crypto_generichash_init(&h, NULL, 0, crypto_box_NONCEBYTES);
    crypto_generichash_update(&h, one_time_pk, BOX_PK);
    crypto_generichash_update(&h, recipient_pk, BOX_PK);
    crypto_generichash_final(&h, nonce, crypto_box_NONCEBYTES);
}

/* Ed25519 over the recipient's X25519 key and the text: starts sign or verify. */
static void signed_part(crypto_sign_state *st, const unsigned char *recipient_pk,
                        const unsigned char *text, size_t n) {
    crypto_sign_init(st);
    crypto_sign_update(st, recipient_pk, BOX_PK);
    crypto_sign_update(st, text, n);
}

static int kek_of(unsigned char kek[32], const unsigned char *password, size_t n) {
    static const unsigned char salt[crypto_pwhash_SALTBYTES] = "sc3_score wraps";
    return crypto_pwhash(kek, 32, (const char *) password, n, salt, crypto_pwhash_OPSLIMIT_INTERACTIVE,
                         crypto_pwhash_MEMLIMIT_INTERACTIVE, crypto_pwhash_ALG_ARGON2ID13);
}

/* The wrap's tag is a keyed hash of the clear bytes, and the cipher stream's nonce comes from it. */
static void wrap_tag(unsigned char tag[WRAP_TAG], const unsigned char *clear, size_t n,
                     const unsigned char kek[32]) {
    unsigned char full[crypto_generichash_BYTES_MIN];
    crypto_generichash(full, sizeof full, clear, n, kek, 32);
    memcpy(tag, full, WRAP_TAG);
}

static void wrap_stream(unsigned char *out, const unsigned char *in, size_t n,
                        const unsigned char tag[WRAP_TAG], const unsigned char kek[32]) {
    unsigned char nonce[crypto_stream_xchacha20_NONCEBYTES];
    crypto_generichash(nonce, sizeof nonce, tag, WRAP_TAG, kek, 32);
    crypto_stream_xchacha20_xor(out, in, n, nonce, kek);
}

static session_t *find(jint id) {
    return id >= 1 && id <= SESSIONS && sessions[id - 1].used ? &sessions[id - 1] : NULL;
}

static void wipe(session_t *s) {
    drop(s->held, s->held_len);
    sodium_memzero(s, sizeof *s);
}

JNIEXPORT jint JNICALL Java_com_prireto_sc3_crypto_sCore_doInitEngine(JNIEnv *env, jclass c, jstring configPath) {
    int code = E_INITIALISED;
    pthread_mutex_lock(&lock);
    if (!started) {
        code = sodium_init() < 0 ? E_GENERAL : OK;
        if (code == OK) mix(NULL, 0), started = 1;
    }
    pthread_mutex_unlock(&lock);
    return code;
}

JNIEXPORT jint JNICALL Java_com_prireto_sc3_crypto_sCore_doTerminateEngine(JNIEnv *env, jclass c) {
    int code;
    pthread_mutex_lock(&lock);
    code = started ? OK : E_NOT_INITIALISED;
    for (int i = 0; i < SESSIONS; i++) wipe(&sessions[i]);
    sodium_memzero(pool, sizeof pool);
    started = 0;
    pthread_mutex_unlock(&lock);
    return code;
}

JNIEXPORT jstring JNICALL Java_com_prireto_sc3_crypto_sCore_doGetVersion(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, "1.0.0");
}

static jint seed_with(JNIEnv *env, jbyteArray seed, jint n, jint least) {
    unsigned char *s;
    int code = E_NOT_INITIALISED;
    if (n < least) return least > 1 ? E_NEED_MORE_SEEDS : E_NO_SEED;
    pthread_mutex_lock(&lock);
    if (started) {
        code = (s = take(env, seed, n)) ? OK : E_BAD_PARAM;
        if (s) mix(s, n);
        drop(s, n);
    }
    pthread_mutex_unlock(&lock);
    return code;
}

JNIEXPORT jint JNICALL Java_com_prireto_sc3_crypto_sCore_doSeedPrng(JNIEnv *env, jclass c, jbyteArray seed, jint n) {
    return seed_with(env, seed, n, 1);
}

JNIEXPORT jint JNICALL Java_com_prireto_sc3_crypto_sCore_doImportPRNG(JNIEnv *env, jclass c, jbyteArray seed, jint n) {
    return seed_with(env, seed, n, SEED_LEN);
}

JNIEXPORT jint JNICALL Java_com_prireto_sc3_crypto_sCore_doExportPRNG(JNIEnv *env, jclass c, jbyteArray out, jintArray len) {
    unsigned char seed[SEED_LEN];
    int code = E_NOT_INITIALISED;
    pthread_mutex_lock(&lock);
    if (started) code = capacity(env, len, out) < SEED_LEN ? E_BUFFER_SIZE : OK;
    if (code == OK) draw(seed, SEED_LEN), put(env, out, len, seed, SEED_LEN);
    pthread_mutex_unlock(&lock);
    sodium_memzero(seed, sizeof seed);
    return code;
}

static jint key_pair(JNIEnv *env, jbyteArray priv, jintArray privLen, jbyteArray pub, jintArray pubLen) {
    unsigned char seeds[2 * SEED_LEN], secret[PRIVATE_LEN], raw[PUBLIC_RAW];
    char text[PUBLIC_LEN + 1];
    if (capacity(env, privLen, priv) < PRIVATE_LEN || capacity(env, pubLen, pub) < PUBLIC_LEN) return E_BUFFER_SIZE;
    draw(seeds, sizeof seeds);
    crypto_sign_seed_keypair(raw, secret, seeds);
    crypto_box_seed_keypair(raw + crypto_sign_PUBLICKEYBYTES, secret + SIGN_SK, seeds + SEED_LEN);
    sodium_bin2base64(text, sizeof text, raw, PUBLIC_RAW, sodium_base64_VARIANT_ORIGINAL);
    put(env, priv, privLen, secret, PRIVATE_LEN);
    put(env, pub, pubLen, (unsigned char *) text, PUBLIC_LEN);
    sodium_memzero(seeds, sizeof seeds);
    sodium_memzero(secret, sizeof secret);
    return OK;
}

/* PW_ENC and PW_DEC: data (n bytes) wrapped into or out of out under the password. */
static jint password_wrap(JNIEnv *env, const unsigned char *data, jint n, jbyteArray out, jintArray outLen,
                          const unsigned char *password, jint password_len, int wrap) {
    unsigned char kek[32], tag[WRAP_TAG], *result;
    jint size = wrap ? n + WRAP_TAG : n - WRAP_TAG;
    int code = OK;
    if (size < 0) return E_DECRYPT;
    if (capacity(env, outLen, out) < size) return E_BUFFER_SIZE;
    if (!(result = malloc(size + 1))) return E_MEMORY;
    if (kek_of(kek, password, password_len) != 0) code = E_MEMORY;
    else if (wrap) {
        wrap_tag(result, data, n, kek);
        wrap_stream(result + WRAP_TAG, data, n, result, kek);
    } else {
        wrap_stream(result, data + WRAP_TAG, size, data, kek);
        wrap_tag(tag, result, size, kek);
        if (sodium_memcmp(tag, data, WRAP_TAG) != 0) code = E_DECRYPT;
    }
    if (code == OK) put(env, out, outLen, result, size);
    drop(result, size + 1);
    sodium_memzero(kek, sizeof kek);
    return code;
}

JNIEXPORT jint JNICALL Java_com_prireto_sc3_crypto_sCore_doKeyGen(JNIEnv *env, jclass c, jbyteArray first,
        jintArray firstLen, jbyteArray second, jintArray secondLen, jbyteArray seed, jint seedLen, jint options) {
    unsigned char key[SYM1_LEN], *s = take(env, seed, seedLen), *in = NULL;
    jint n = -1;
    int code = E_NOT_INITIALISED;
    if (firstLen && (*env)->GetArrayLength(env, firstLen) > 0) (*env)->GetIntArrayRegion(env, firstLen, 0, 1, &n);
    pthread_mutex_lock(&lock);
    if (!started) code = E_NOT_INITIALISED;
    else if (!s) code = E_BAD_PARAM;
    else if (options == KEY_EC) mix(s, seedLen), code = key_pair(env, first, firstLen, second, secondLen);
    else if (options == KEY_SYM1) {
        code = capacity(env, secondLen, second) < SYM1_LEN ? E_BUFFER_SIZE : OK;
        if (code == OK) mix(s, seedLen), draw(key, SYM1_LEN), put(env, second, secondLen, key, SYM1_LEN), put(env, first, firstLen, key, 0);
    } else if (options == KEY_PW_ENC || options == KEY_PW_DEC)
        code = (in = take(env, first, n)) ? password_wrap(env, in, n, second, secondLen, s, seedLen, options == KEY_PW_ENC) : E_BAD_PARAM;
    else code = E_BAD_PARAM;
    pthread_mutex_unlock(&lock);
    sodium_memzero(key, sizeof key);
    drop(s, seedLen);
    drop(in, n);
    return code;
}

JNIEXPORT jint JNICALL Java_com_prireto_sc3_crypto_sCore_doECSignEncrypt(JNIEnv *env, jclass c,
        jbyteArray cipher, jintArray cipherLen, jbyteArray plain, jint plainLen, jbyteArray recipient,
        jint recipientLen, jbyteArray sender, jint senderLen, jbyteArray seed, jint seedLen) {
    unsigned char *text = take(env, plain, plainLen), *rec = take(env, recipient, recipientLen);
    unsigned char *snd = take(env, sender, senderLen), *s = take(env, seed, seedLen), *inner = NULL, *out = NULL;
    unsigned char raw[PUBLIC_RAW], one_time_seed[SEED_LEN], one_time_pk[BOX_PK], one_time_sk[crypto_box_SECRETKEYBYTES];
    unsigned char nonce[crypto_box_NONCEBYTES];
    const unsigned char *recipient_box = raw + crypto_sign_PUBLICKEYBYTES;
    size_t size = (size_t) plainLen + SEALED_EXTRA;
    crypto_sign_state st;
    int code = E_NOT_INITIALISED;
    pthread_mutex_lock(&lock);
    if (!started) code = E_NOT_INITIALISED;
    else if (!text || !s || !read_public(rec, recipientLen, raw) || !snd || senderLen != PRIVATE_LEN) code = E_BAD_PARAM;
    else if (capacity(env, cipherLen, cipher) < (jint) size) code = E_BUFFER_SIZE;
    else if (!(inner = malloc(size)) || !(out = malloc(size))) code = E_MEMORY;
    else {
        mix(s, seedLen);
        signed_part(&st, recipient_box, text, plainLen);
        crypto_sign_final_create(&st, inner, NULL, snd);
        memcpy(inner + crypto_sign_BYTES, text, plainLen);
        draw(one_time_seed, SEED_LEN);
        crypto_box_seed_keypair(one_time_pk, one_time_sk, one_time_seed);
        seal_nonce(nonce, one_time_pk, recipient_box);
        memcpy(out, one_time_pk, BOX_PK);
        /* A recipient key that is no usable X25519 point can't be sealed to. */
        code = crypto_box_easy(out + BOX_PK, inner, crypto_sign_BYTES + plainLen, nonce, recipient_box, one_time_sk) == 0
            ? OK : E_BAD_PARAM;
        if (code == OK) put(env, cipher, cipherLen, out, size);
    }
    pthread_mutex_unlock(&lock);
    sodium_memzero(one_time_sk, sizeof one_time_sk);
    sodium_memzero(one_time_seed, sizeof one_time_seed);
    drop(inner, inner ? size : 0);
    free(out);
    drop(text, plainLen);
    drop(snd, senderLen);
    drop(s, seedLen);
    free(rec);
    return code;
}

JNIEXPORT jint JNICALL Java_com_prireto_sc3_crypto_sCore_doECDecryptVerify(JNIEnv *env, jclass c,
        jbyteArray plain, jintArray plainLen, jbyteArray cipher, jint cipherLen, jbyteArray recipient,
        jint recipientLen, jbyteArray sender, jint senderLen) {
    unsigned char *in = take(env, cipher, cipherLen), *own = take(env, recipient, recipientLen);
    unsigned char *snd = take(env, sender, senderLen), *inner = NULL;
    unsigned char raw[PUBLIC_RAW], own_pk[BOX_PK], nonce[crypto_box_NONCEBYTES];
    jint n = cipherLen - SEALED_EXTRA;
    crypto_sign_state st;
    int code = E_NOT_INITIALISED;
    pthread_mutex_lock(&lock);
    if (!started) code = E_NOT_INITIALISED;
    else if (!in || !own || recipientLen != PRIVATE_LEN || !read_public(snd, senderLen, raw)) code = E_BAD_PARAM;
    else if (n < 0) code = E_DECRYPT;
    else if (!(inner = malloc(crypto_sign_BYTES + n + 1))) code = E_MEMORY;
    else {
        crypto_scalarmult_base(own_pk, own + SIGN_SK);
        seal_nonce(nonce, in, own_pk);
        if (crypto_box_open_easy(inner, in + BOX_PK, cipherLen - BOX_PK, nonce, in, own + SIGN_SK) != 0) code = E_DECRYPT;
        else if (capacity(env, plainLen, plain) < n) code = E_BUFFER_SIZE;
        else {
            signed_part(&st, own_pk, inner + crypto_sign_BYTES, n);
            code = crypto_sign_final_verify(&st, inner, raw) == 0 ? OK : E_VERIFY;
            if (code == OK) put(env, plain, plainLen, inner + crypto_sign_BYTES, n);
        }
    }
    pthread_mutex_unlock(&lock);
    drop(inner, inner ? crypto_sign_BYTES + n + 1 : 0);
    drop(own, recipientLen);
    free(in);
    free(snd);
    return code;
}

JNIEXPORT jint JNICALL Java_com_prireto_sc3_crypto_sCore_doGetIdent(JNIEnv *env, jclass c, jbyteArray key,
        jint keyLen, jbyteArray ident, jint identLen) {
    unsigned char *k = take(env, key, keyLen), hash[crypto_generichash_BYTES_MIN];
    char hex[IDENT_LEN];
    int code = E_NOT_INITIALISED;
    if (ident && identLen > (*env)->GetArrayLength(env, ident)) identLen = (*env)->GetArrayLength(env, ident);
    pthread_mutex_lock(&lock);
    if (!started) code = E_NOT_INITIALISED;
    else if (!k || keyLen < 1 || !ident) code = E_BAD_PARAM;
    else if (identLen < IDENT_LEN) code = E_BUFFER_SIZE;
    else {
        crypto_generichash(hash, sizeof hash, k, keyLen, NULL, 0);
        sodium_bin2hex(hex, sizeof hex, hash, (IDENT_LEN - 1) / 2);
        put(env, ident, NULL, (unsigned char *) hex, IDENT_LEN);
        code = OK;
    }
    pthread_mutex_unlock(&lock);
    free(k);
    return code;
}

JNIEXPORT jint JNICALL Java_com_prireto_sc3_crypto_sCore_doSessionNew(JNIEnv *env, jclass c, jintArray ssid,
        jbyteArray ecipf, jint ecipfLen, jbyteArray hsf, jint hsfLen, jbyteArray bsc, jint bscLen, jint flags,
        jint sessionFlags) {
    int code = E_NOT_INITIALISED;
    pthread_mutex_lock(&lock);
    if (!started) code = E_NOT_INITIALISED;
    else if (flags != SESSION_FILE_DATA || !ssid || (*env)->GetArrayLength(env, ssid) < 1) code = E_BAD_PARAM;
    else {
        code = E_MAX_STREAMS;
        for (jint i = 0; i < SESSIONS && code != OK; i++) {
            if (sessions[i].used) continue;
            sessions[i].used = 1;
            jint id = i + 1;
            (*env)->SetIntArrayRegion(env, ssid, 0, 1, &id);
            code = OK;
        }
    }
    pthread_mutex_unlock(&lock);
    return code;
}

/* The session for id under the lock, or NULL with *code set; a session is released by leave(). */
static session_t *enter(jint id, int *code) {
    session_t *s;
    pthread_mutex_lock(&lock);
    s = started ? find(id) : NULL;
    *code = !started ? E_NOT_INITIALISED : s ? OK : E_INVALID_HANDLE;
    if (!s) pthread_mutex_unlock(&lock);
    return s;
}

static int leave(int code) {
    pthread_mutex_unlock(&lock);
    return code;
}

JNIEXPORT jint JNICALL Java_com_prireto_sc3_crypto_sCore_doSessionKxPut(JNIEnv *env, jclass c, jint ssid,
        jbyteArray kx, jint kxLen) {
    int code;
    return enter(ssid, &code) ? leave(E_BAD_PARAM) : code;
}

JNIEXPORT jint JNICALL Java_com_prireto_sc3_crypto_sCore_doSessionKxGet(JNIEnv *env, jclass c, jint ssid,
        jbyteArray kx, jintArray kxLen) {
    int code;
    return enter(ssid, &code) ? leave(E_BAD_PARAM) : code;
}

JNIEXPORT jint JNICALL Java_com_prireto_sc3_crypto_sCore_doSessionIsSecured(JNIEnv *env, jclass c, jint ssid,
        jbyteArray ecipf, jintArray ecipfLen, jbyteArray flags) {
    int code;
    if (ecipfLen && (*env)->GetArrayLength(env, ecipfLen) > 0) put(env, ecipf, ecipfLen, NULL, 0);
    return enter(ssid, &code) ? leave(E_BAD_PARAM) : code;
}

JNIEXPORT jint JNICALL Java_com_prireto_sc3_crypto_sCore_doSessionKeyImport(JNIEnv *env, jclass c, jint ssid,
        jbyteArray pass, jint passLen, jint keyId) {
    int code;
    session_t *s = enter(ssid, &code);
    if (!s) return code;
    if (keyId != KEY_SYM1 || s->state != NEW) return leave(E_BAD_PARAM);
    if (passLen < 1 || passLen > PASS_MAX || !pass || passLen > (*env)->GetArrayLength(env, pass)) return leave(E_BAD_LEN);
    (*env)->GetByteArrayRegion(env, pass, 0, passLen, (jbyte *) s->pass);
    s->pass_len = passLen;
    crypto_generichash(s->key, sizeof s->key, s->pass, passLen, NULL, 0);
    return leave(OK);
}

JNIEXPORT jint JNICALL Java_com_prireto_sc3_crypto_sCore_doSessionKeyExport(JNIEnv *env, jclass c, jint ssid,
        jbyteArray pass, jintArray passLen, jint flags) {
    int code;
    session_t *s = enter(ssid, &code);
    if (!s) return code;
    if (flags != KEY_SYM1 || !s->pass_len) return leave(E_BAD_PARAM);
    if (capacity(env, passLen, pass) < s->pass_len) return leave(E_BUFFER_SIZE);
    put(env, pass, passLen, s->pass, s->pass_len);
    return leave(OK);
}

static void put_be32(unsigned char *p, size_t v) {
    p[0] = v >> 24, p[1] = v >> 16, p[2] = v >> 8, p[3] = v;
}

JNIEXPORT jint JNICALL Java_com_prireto_sc3_crypto_sCore_doSessionEncrypt(JNIEnv *env, jclass c, jint ssid,
        jbyteArray plain, jintArray plainLen, jint flags, jbyteArray cipher, jintArray cipherLen) {
    int code;
    jint n = -1;
    unsigned char *in, *out;
    session_t *s = enter(ssid, &code);
    if (!s) return code;
    if (plainLen && (*env)->GetArrayLength(env, plainLen) > 0) (*env)->GetIntArrayRegion(env, plainLen, 0, 1, &n);
    size_t start = s->state == NEW ? HEADER : 0, size = start + 4 + (size_t) n + ABYTES;
    if ((s->state != NEW && s->state != PUSH) || !s->pass_len || n > CHUNK_MAX - ABYTES) return leave(E_BAD_PARAM);
    if (!(in = take(env, plain, n))) return leave(E_BAD_PARAM);
    if (capacity(env, cipherLen, cipher) < (jint) size) code = E_BUFFER_SIZE;
    else if (!(out = malloc(size))) code = E_MEMORY;
    else {
        if (s->state == NEW) crypto_secretstream_xchacha20poly1305_init_push(&s->stream, out, s->key), s->state = PUSH;
        put_be32(out + start, n + ABYTES);
        crypto_secretstream_xchacha20poly1305_push(&s->stream, out + start + 4, NULL, in, n, NULL, 0,
                                                   crypto_secretstream_xchacha20poly1305_TAG_MESSAGE);
        put(env, cipher, cipherLen, out, size);
        free(out);
    }
    drop(in, n);
    return leave(code);
}

JNIEXPORT jint JNICALL Java_com_prireto_sc3_crypto_sCore_doSessionDecrypt(JNIEnv *env, jclass c, jint ssid,
        jbyteArray cipher, jintArray cipherLen, jint flags, jbyteArray plain, jintArray plainLen) {
    int code;
    jint n = -1, cap;
    size_t pos = 0, done = 0;
    unsigned char *grown, *out;
    session_t *s = enter(ssid, &code);
    if (!s) return code;
    if (cipherLen && (*env)->GetArrayLength(env, cipherLen) > 0) (*env)->GetIntArrayRegion(env, cipherLen, 0, 1, &n);
    if ((s->state != NEW && s->state != PULL) || !s->pass_len || n < 0 || !cipher || n > (*env)->GetArrayLength(env, cipher))
        return leave(s->state == BROKEN ? E_DECRYPT : E_BAD_PARAM);
    cap = capacity(env, plainLen, plain);
    /* What one call writes is never more than the bytes it holds. */
    if (cap < 0 || (size_t) cap < s->held_len + n) return leave(E_BUFFER_SIZE);
    if (!(grown = realloc(s->held, s->held_len + n + 1)) || !(out = malloc(cap + 1))) {
        if (grown) s->held = grown;
        return leave(E_MEMORY);
    }
    s->held = grown;
    (*env)->GetByteArrayRegion(env, cipher, 0, n, (jbyte *) s->held + s->held_len);
    s->held_len += n;
    if (s->state == NEW && s->held_len >= HEADER) {
        code = crypto_secretstream_xchacha20poly1305_init_pull(&s->stream, s->held, s->key) == 0 ? OK : E_DECRYPT;
        s->state = code == OK ? PULL : BROKEN;
        pos = HEADER;
    }
    while (s->state == PULL && s->held_len - pos >= 4) {
        const unsigned char *p = s->held + pos;
        size_t size = (size_t) p[0] << 24 | (size_t) p[1] << 16 | (size_t) p[2] << 8 | p[3];
        unsigned char tag;
        if (size < ABYTES || size > CHUNK_MAX) code = E_DECRYPT;
        else if (s->held_len - pos - 4 < size) break;
        else if (crypto_secretstream_xchacha20poly1305_pull(&s->stream, out + done, NULL, &tag, p + 4, size, NULL, 0) != 0)
            code = E_DECRYPT;
        if (code != OK) {
            s->state = BROKEN;
            break;
        }
        done += size - ABYTES;
        pos += 4 + size;
    }
    memmove(s->held, s->held + pos, s->held_len - pos);
    s->held_len -= pos;
    if (code == OK) put(env, plain, plainLen, out, done);
    drop(out, cap + 1);
    return leave(code);
}

JNIEXPORT jint JNICALL Java_com_prireto_sc3_crypto_sCore_doSessionSign(JNIEnv *env, jclass c, jint ssid,
        jbyteArray signature, jintArray signatureLen, jint flags) {
    int code;
    session_t *s = enter(ssid, &code);
    if (!s) return code;
    if (flags != KEY_SYM1 || (s->state != NEW && s->state != PUSH) || capacity(env, signatureLen, signature) < 0)
        return leave(E_BAD_PARAM);
    s->state = ENDED;
    put(env, signature, signatureLen, NULL, 0);
    return leave(OK);
}

JNIEXPORT jint JNICALL Java_com_prireto_sc3_crypto_sCore_doSessionVerify(JNIEnv *env, jclass c, jint ssid,
        jbyteArray signature, jint signatureLen, jint flags) {
    int code;
    session_t *s = enter(ssid, &code);
    if (!s) return code;
    if (flags != KEY_SYM1 || s->state == PUSH || s->state == ENDED) return leave(E_BAD_PARAM);
    return leave(signatureLen != 0 || s->state == BROKEN || s->held_len ? E_VERIFY : OK);
}

JNIEXPORT void JNICALL Java_com_prireto_sc3_crypto_sCore_doSessionFree(JNIEnv *env, jclass c, jint ssid) {
    pthread_mutex_lock(&lock);
    if (find(ssid)) wipe(find(ssid));
    pthread_mutex_unlock(&lock);
}
