/*
 * hutao_crypto: the native side of security/NativeBridge.kt (JNI, OpenSSL libcrypto).
 *
 * Wire formats shared with the server:
 *  - b: RSA-2048 OAEP (SHA-256, MGF1-SHA-256) with the server public key below.
 *  - c: AES-256-GCM, random 12-byte iv, result iv | ciphertext | tag (16 bytes).
 *  - k/l: UTF-8 bytes XOR the repeating key OBF_KEY, then standard Base64 without line breaks.
 * Every function returns Java null on failure and frees what it allocated.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <time.h>
#include <unistd.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>

#define AES_KEY_LEN 32
#define GCM_IV_LEN 12
#define GCM_TAG_LEN 16
#define X25519_LEN 32

static const char SERVER_PUBLIC_KEY[] =
    "-----BEGIN PUBLIC KEY-----\n"
    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA50mvcGbeyH0mhF5+UITU\n"
    "i+Ma6k/S6TH/mA7EgrQFAxg6XNnc4nX9RaACfp/QANHGy0MGgzUophYL4BuAC5Mc\n"
    "6fH4B3rKNTQu9/PPsqG7IRlH06cj63QjkDyEEhNpL1EICJOz1OXWw+qBVu3jA2qH\n"
    "JuKxx+6lODQ4BwWNH4zg5Leur6HcwCl6SjuiT5Jv1DQn6YGI3hiXDX+cWHGSrk/g\n"
    "QEZKKBmE3MLsVPz59q03u5jArKnXvk9wLCh7AQWUfSo7Sea6/JRr5XPdicQsQLpn\n"
    "VxqHlJ5cnmMsnklYh1e7e/gYXYylPoDdEsUVaGKdlFBPN/j2Vdv8uBbuOVpJIOTr\n"
    "yQIDAQAB\n"
    "-----END PUBLIC KEY-----\n"
    ;

/* k/l: a fixed repeating XOR key; the envelope obfuscation is a wire format, not a secret. */
static const unsigned char OBF_KEY[] = "hutao.wire.v1";
#define OBF_KEY_LEN (sizeof(OBF_KEY) - 1)

/* Where su is usually found on a rooted device. */
static const char *SU_PATHS[] = {
    "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
    "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su",
    "/data/local/xbin/su", "/su/bin/su", "/system/app/Superuser.apk", NULL
};

/* Build values that only emulators carry. */
static const char *EMULATOR_MARKERS[] = {
    "generic", "emulator", "goldfish", "ranchu", "sdk_gphone", NULL
};

/* Clears a pending Java exception; returns 1 when there was one. */
static int clear_exception(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionClear(env);
    return 1;
}

/* A copy of a Java byte[] (one spare byte, so an empty array still gives a buffer), or NULL. */
static unsigned char *get_bytes(JNIEnv *env, jbyteArray array, jsize *len)
{
    unsigned char *buf;
    *len = 0;
    if (array == NULL) return NULL;
    *len = (*env)->GetArrayLength(env, array);
    buf = malloc((size_t) *len + 1);
    if (buf != NULL) (*env)->GetByteArrayRegion(env, array, 0, *len, (jbyte *) buf);
    return buf;
}

/* Zeroes and frees a buffer that held key material. */
static void free_secret(unsigned char *buf, jsize len)
{
    if (buf == NULL) return;
    OPENSSL_cleanse(buf, (size_t) len);
    free(buf);
}

static jbyteArray new_bytes(JNIEnv *env, const unsigned char *buf, jsize len)
{
    jbyteArray array = (*env)->NewByteArray(env, len);
    if (array == NULL) {
        clear_exception(env);
        return NULL;
    }
    if (len > 0) (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) buf);
    return array;
}

/* The UTF-8 bytes of a Java string (JNI's own UTF is modified UTF-8, so String.getBytes is used). */
static unsigned char *utf8_bytes(JNIEnv *env, jstring s, jsize *len)
{
    jclass cls;
    jmethodID get_bytes_id;
    jstring charset;
    jbyteArray array;

    *len = 0;
    if (s == NULL) return NULL;
    cls = (*env)->GetObjectClass(env, s);
    get_bytes_id = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    if (clear_exception(env) || get_bytes_id == NULL) return NULL;
    charset = (*env)->NewStringUTF(env, "UTF-8");
    if (clear_exception(env) || charset == NULL) return NULL;
    array = (*env)->CallObjectMethod(env, s, get_bytes_id, charset);
    if (clear_exception(env) || array == NULL) return NULL;
    return get_bytes(env, array, len);
}

static void to_hex(const unsigned char *in, size_t len, char *out)
{
    static const char digits[] = "0123456789abcdef";
    size_t i;
    for (i = 0; i < len; i++) {
        out[2 * i] = digits[in[i] >> 4];
        out[2 * i + 1] = digits[in[i] & 0x0f];
    }
    out[2 * len] = '\0';
}

static jbyteArray random_bytes(JNIEnv *env, jint len)
{
    unsigned char *buf;
    jbyteArray result = NULL;
    if (len <= 0) return NULL;
    buf = malloc((size_t) len);
    if (buf == NULL) return NULL;
    if (RAND_bytes(buf, len) == 1) result = new_bytes(env, buf, len);
    free_secret(buf, len);
    return result;
}

/* a(): a new AES-256 key. */
JNIEXPORT jbyteArray JNICALL
Java_com_example_hutaoappv1_security_NativeBridge_a(JNIEnv *env, jobject thiz)
{
    return random_bytes(env, AES_KEY_LEN);
}

/* n(length): length random bytes, null for length <= 0. */
JNIEXPORT jbyteArray JNICALL
Java_com_example_hutaoappv1_security_NativeBridge_n(JNIEnv *env, jobject thiz, jint length)
{
    return random_bytes(env, length);
}

/* o(): an X25519 key pair, private (32) || public (32). */
JNIEXPORT jbyteArray JNICALL
Java_com_example_hutaoappv1_security_NativeBridge_o(JNIEnv *env, jobject thiz)
{
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_id(EVP_PKEY_X25519, NULL);
    EVP_PKEY *pkey = NULL;
    unsigned char out[2 * X25519_LEN];
    size_t priv_len = X25519_LEN, pub_len = X25519_LEN;
    jbyteArray result = NULL;

    if (ctx != NULL && EVP_PKEY_keygen_init(ctx) > 0 && EVP_PKEY_keygen(ctx, &pkey) > 0
            && EVP_PKEY_get_raw_private_key(pkey, out, &priv_len) == 1 && priv_len == X25519_LEN
            && EVP_PKEY_get_raw_public_key(pkey, out + X25519_LEN, &pub_len) == 1
            && pub_len == X25519_LEN)
        result = new_bytes(env, out, sizeof(out));
    OPENSSL_cleanse(out, sizeof(out));
    EVP_PKEY_free(pkey);
    EVP_PKEY_CTX_free(ctx);
    if (result == NULL) ERR_clear_error();
    return result;
}

/* p(privateKey, peerPublicKey): the X25519 shared secret (32 bytes). */
JNIEXPORT jbyteArray JNICALL
Java_com_example_hutaoappv1_security_NativeBridge_p(JNIEnv *env, jobject thiz,
        jbyteArray private_key, jbyteArray peer_public_key)
{
    jsize priv_len, peer_len;
    unsigned char *priv = get_bytes(env, private_key, &priv_len);
    unsigned char *peer = get_bytes(env, peer_public_key, &peer_len);
    EVP_PKEY *own = NULL, *other = NULL;
    EVP_PKEY_CTX *ctx = NULL;
    unsigned char secret[X25519_LEN];
    size_t secret_len = X25519_LEN;
    jbyteArray result = NULL;

    if (priv != NULL && peer != NULL && priv_len == X25519_LEN && peer_len == X25519_LEN
            && (own = EVP_PKEY_new_raw_private_key(EVP_PKEY_X25519, NULL, priv, X25519_LEN)) != NULL
            && (other = EVP_PKEY_new_raw_public_key(EVP_PKEY_X25519, NULL, peer, X25519_LEN)) != NULL
            && (ctx = EVP_PKEY_CTX_new(own, NULL)) != NULL
            && EVP_PKEY_derive_init(ctx) > 0
            && EVP_PKEY_derive_set_peer(ctx, other) > 0
            && EVP_PKEY_derive(ctx, secret, &secret_len) > 0 && secret_len == X25519_LEN)
        result = new_bytes(env, secret, X25519_LEN);
    OPENSSL_cleanse(secret, sizeof(secret));
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(other);
    EVP_PKEY_free(own);
    free_secret(priv, priv_len);
    free(peer);
    if (result == NULL) ERR_clear_error();
    return result;
}

/* b(data): RSA-OAEP (SHA-256, MGF1-SHA-256) with the server's public key. */
JNIEXPORT jbyteArray JNICALL
Java_com_example_hutaoappv1_security_NativeBridge_b(JNIEnv *env, jobject thiz, jbyteArray data)
{
    jsize in_len;
    unsigned char *in = get_bytes(env, data, &in_len);
    BIO *bio = NULL;
    EVP_PKEY *pkey = NULL;
    EVP_PKEY_CTX *ctx = NULL;
    unsigned char *out = NULL;
    size_t out_len = 0;
    jbyteArray result = NULL;

    if (in != NULL
            && (bio = BIO_new_mem_buf(SERVER_PUBLIC_KEY, -1)) != NULL
            && (pkey = PEM_read_bio_PUBKEY(bio, NULL, NULL, NULL)) != NULL
            && (ctx = EVP_PKEY_CTX_new(pkey, NULL)) != NULL
            && EVP_PKEY_encrypt_init(ctx) > 0
            && EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_OAEP_PADDING) > 0
            && EVP_PKEY_CTX_set_rsa_oaep_md(ctx, EVP_sha256()) > 0
            && EVP_PKEY_CTX_set_rsa_mgf1_md(ctx, EVP_sha256()) > 0
            && EVP_PKEY_encrypt(ctx, NULL, &out_len, in, (size_t) in_len) > 0
            && (out = malloc(out_len)) != NULL
            && EVP_PKEY_encrypt(ctx, out, &out_len, in, (size_t) in_len) > 0)
        result = new_bytes(env, out, (jsize) out_len);
    free(out);
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(pkey);
    BIO_free(bio);
    free_secret(in, in_len);
    if (result == NULL) ERR_clear_error();
    return result;
}

/* c(plaintext, key, aad): AES-256-GCM, returns iv (12) | ciphertext | tag (16). Empty aad = none. */
JNIEXPORT jbyteArray JNICALL
Java_com_example_hutaoappv1_security_NativeBridge_c(JNIEnv *env, jobject thiz,
        jbyteArray plaintext, jbyteArray key, jbyteArray aad)
{
    jsize pt_len, key_len, aad_len;
    unsigned char *pt = get_bytes(env, plaintext, &pt_len);
    unsigned char *k = get_bytes(env, key, &key_len);
    unsigned char *a = get_bytes(env, aad, &aad_len);
    unsigned char *out = NULL;
    EVP_CIPHER_CTX *ctx = NULL;
    int len = 0, ct_len = 0;
    jbyteArray result = NULL;

    if (pt == NULL || k == NULL || key_len != AES_KEY_LEN) goto done;
    out = malloc((size_t) pt_len + GCM_IV_LEN + GCM_TAG_LEN);
    if (out == NULL || RAND_bytes(out, GCM_IV_LEN) != 1) goto done;
    ctx = EVP_CIPHER_CTX_new();
    if (ctx == NULL
            || EVP_EncryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, NULL, NULL) != 1
            || EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_IVLEN, GCM_IV_LEN, NULL) != 1
            || EVP_EncryptInit_ex(ctx, NULL, NULL, k, out) != 1)
        goto done;
    if (aad_len > 0 && EVP_EncryptUpdate(ctx, NULL, &len, a, aad_len) != 1) goto done;
    if (EVP_EncryptUpdate(ctx, out + GCM_IV_LEN, &len, pt, pt_len) != 1) goto done;
    ct_len = len;
    if (EVP_EncryptFinal_ex(ctx, out + GCM_IV_LEN + ct_len, &len) != 1) goto done;
    ct_len += len;
    if (EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, GCM_TAG_LEN, out + GCM_IV_LEN + ct_len) != 1)
        goto done;
    result = new_bytes(env, out, GCM_IV_LEN + ct_len + GCM_TAG_LEN);
done:
    EVP_CIPHER_CTX_free(ctx);
    free(out);
    free_secret(pt, pt_len);
    free_secret(k, key_len);
    free(a);
    if (result == NULL) ERR_clear_error();
    return result;
}

/* d(ciphertext, key, iv, tag, aad): AES-256-GCM decryption, null when the tag does not match. */
JNIEXPORT jbyteArray JNICALL
Java_com_example_hutaoappv1_security_NativeBridge_d(JNIEnv *env, jobject thiz,
        jbyteArray ciphertext, jbyteArray key, jbyteArray iv, jbyteArray tag, jbyteArray aad)
{
    jsize ct_len, key_len, iv_len, tag_len, aad_len;
    unsigned char *ct = get_bytes(env, ciphertext, &ct_len);
    unsigned char *k = get_bytes(env, key, &key_len);
    unsigned char *v = get_bytes(env, iv, &iv_len);
    unsigned char *t = get_bytes(env, tag, &tag_len);
    unsigned char *a = get_bytes(env, aad, &aad_len);
    unsigned char *out = NULL;
    EVP_CIPHER_CTX *ctx = NULL;
    int len = 0, pt_len = 0;
    jbyteArray result = NULL;

    if (ct == NULL || k == NULL || v == NULL || t == NULL
            || key_len != AES_KEY_LEN || iv_len <= 0 || tag_len != GCM_TAG_LEN)
        goto done;
    out = malloc((size_t) ct_len + 1);
    ctx = EVP_CIPHER_CTX_new();
    if (out == NULL || ctx == NULL
            || EVP_DecryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, NULL, NULL) != 1
            || EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_IVLEN, iv_len, NULL) != 1
            || EVP_DecryptInit_ex(ctx, NULL, NULL, k, v) != 1)
        goto done;
    if (aad_len > 0 && EVP_DecryptUpdate(ctx, NULL, &len, a, aad_len) != 1) goto done;
    if (EVP_DecryptUpdate(ctx, out, &len, ct, ct_len) != 1) goto done;
    pt_len = len;
    if (EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, GCM_TAG_LEN, t) != 1
            || EVP_DecryptFinal_ex(ctx, out + pt_len, &len) != 1)
        goto done;
    pt_len += len;
    result = new_bytes(env, out, pt_len);
done:
    EVP_CIPHER_CTX_free(ctx);
    free_secret(out, ct_len);
    free(ct);
    free_secret(k, key_len);
    free(v);
    free(t);
    free(a);
    if (result == NULL) ERR_clear_error();
    return result;
}

/* e(input): SHA-256 of the UTF-8 string, lowercase hex. */
JNIEXPORT jstring JNICALL
Java_com_example_hutaoappv1_security_NativeBridge_e(JNIEnv *env, jobject thiz, jstring input)
{
    jsize in_len;
    unsigned char *in = utf8_bytes(env, input, &in_len);
    unsigned char md[EVP_MAX_MD_SIZE];
    unsigned int md_len = 0;
    char hex[2 * EVP_MAX_MD_SIZE + 1];
    jstring result = NULL;

    if (in != NULL && EVP_Digest(in, (size_t) in_len, md, &md_len, EVP_sha256(), NULL) == 1) {
        to_hex(md, md_len, hex);
        result = (*env)->NewStringUTF(env, hex);
        clear_exception(env);
    }
    free(in);
    return result;
}

/* k(json): UTF-8 bytes XOR OBF_KEY, then standard Base64 without line breaks. */
JNIEXPORT jstring JNICALL
Java_com_example_hutaoappv1_security_NativeBridge_k(JNIEnv *env, jobject thiz, jstring json)
{
    jsize len, i;
    unsigned char *in = utf8_bytes(env, json, &len);
    unsigned char *out = NULL;
    jstring result = NULL;

    if (in == NULL) return NULL;
    out = malloc(4 * (((size_t) len + 2) / 3) + 1);
    if (out != NULL) {
        for (i = 0; i < len; i++) in[i] ^= OBF_KEY[i % OBF_KEY_LEN];
        EVP_EncodeBlock(out, in, len);
        result = (*env)->NewStringUTF(env, (const char *) out);
        clear_exception(env);
    }
    free(out);
    free(in);
    return result;
}

/* l(encoded): the reverse of k, the UTF-8 bytes; null when not valid Base64. Whitespace is ignored. */
JNIEXPORT jbyteArray JNICALL
Java_com_example_hutaoappv1_security_NativeBridge_l(JNIEnv *env, jobject thiz, jstring encoded)
{
    const char *chars;
    unsigned char *clean = NULL, *out = NULL;
    size_t n = 0, i;
    int len, pad = 0;
    jbyteArray result = NULL;

    if (encoded == NULL) return NULL;
    chars = (*env)->GetStringUTFChars(env, encoded, NULL);
    if (chars == NULL) {
        clear_exception(env);
        return NULL;
    }
    clean = malloc(strlen(chars) + 1);
    if (clean != NULL) {
        for (i = 0; chars[i] != '\0'; i++)
            if (!isspace((unsigned char) chars[i])) clean[n++] = (unsigned char) chars[i];
        clean[n] = '\0';
    }
    (*env)->ReleaseStringUTFChars(env, encoded, chars);
    if (clean == NULL || n % 4 != 0) goto done;
    if (n > 0 && clean[n - 1] == '=') pad++;
    if (n > 1 && clean[n - 2] == '=') pad++;
    out = malloc(n / 4 * 3 + 1);
    if (out == NULL) goto done;
    len = n > 0 ? EVP_DecodeBlock(out, clean, (int) n) : 0;
    if (len < 0) goto done;
    len -= pad;
    for (i = 0; i < (size_t) len; i++) out[i] ^= OBF_KEY[i % OBF_KEY_LEN];
    result = new_bytes(env, out, len);
done:
    free(out);
    free(clean);
    return result;
}

/* m(keyTimeMs, expireAtMs, refreshIntervalMs): true when the key must be renewed. */
JNIEXPORT jboolean JNICALL
Java_com_example_hutaoappv1_security_NativeBridge_m(JNIEnv *env, jobject thiz,
        jlong key_time_ms, jlong expire_at_ms, jlong refresh_interval_ms)
{
    struct timespec ts;
    jlong now;

    if (key_time_ms <= 0) return JNI_TRUE;
    clock_gettime(CLOCK_REALTIME, &ts);
    now = (jlong) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
    if (expire_at_ms > 0 && now >= expire_at_ms) return JNI_TRUE;
    return now - key_time_ms >= refresh_interval_ms ? JNI_TRUE : JNI_FALSE;
}

/* Settings.Secure.ANDROID_ID through the context's ContentResolver, or NULL. */
static jstring android_id(JNIEnv *env, jobject context)
{
    jclass context_class, secure;
    jmethodID get_resolver, get_string;
    jobject resolver;
    jstring name, id;

    if (context == NULL) return NULL;
    context_class = (*env)->GetObjectClass(env, context);
    get_resolver = (*env)->GetMethodID(env, context_class, "getContentResolver",
            "()Landroid/content/ContentResolver;");
    if (clear_exception(env) || get_resolver == NULL) return NULL;
    resolver = (*env)->CallObjectMethod(env, context, get_resolver);
    if (clear_exception(env) || resolver == NULL) return NULL;
    secure = (*env)->FindClass(env, "android/provider/Settings$Secure");
    if (clear_exception(env) || secure == NULL) return NULL;
    get_string = (*env)->GetStaticMethodID(env, secure, "getString",
            "(Landroid/content/ContentResolver;Ljava/lang/String;)Ljava/lang/String;");
    if (clear_exception(env) || get_string == NULL) return NULL;
    name = (*env)->NewStringUTF(env, "android_id");
    if (clear_exception(env) || name == NULL) return NULL;
    id = (*env)->CallStaticObjectMethod(env, secure, get_string, resolver, name);
    if (clear_exception(env)) return NULL;
    return id;
}

/* f(context): 32 lowercase hex chars, from SHA-256 of ANDROID_ID, else from random bytes. */
JNIEXPORT jstring JNICALL
Java_com_example_hutaoappv1_security_NativeBridge_f(JNIEnv *env, jobject thiz, jobject context)
{
    jsize id_len;
    unsigned char *id = utf8_bytes(env, android_id(env, context), &id_len);
    unsigned char md[EVP_MAX_MD_SIZE];
    unsigned int md_len = 0;
    char hex[33];
    int ok;
    jstring result = NULL;

    if (id != NULL && id_len > 0)
        ok = EVP_Digest(id, (size_t) id_len, md, &md_len, EVP_sha256(), NULL) == 1;
    else
        ok = RAND_bytes(md, 16) == 1;
    free(id);
    if (ok) {
        to_hex(md, 16, hex);
        result = (*env)->NewStringUTF(env, hex);
        clear_exception(env);
    }
    return result;
}

/* A static String field of android.os.Build as a malloc'd C string, or NULL. */
static char *build_field(JNIEnv *env, const char *name)
{
    jclass build;
    jfieldID field;
    jstring value;
    const char *chars;
    char *copy;

    build = (*env)->FindClass(env, "android/os/Build");
    if (clear_exception(env) || build == NULL) return NULL;
    field = (*env)->GetStaticFieldID(env, build, name, "Ljava/lang/String;");
    if (clear_exception(env) || field == NULL) return NULL;
    value = (*env)->GetStaticObjectField(env, build, field);
    if (clear_exception(env) || value == NULL) return NULL;
    chars = (*env)->GetStringUTFChars(env, value, NULL);
    if (chars == NULL) {
        clear_exception(env);
        return NULL;
    }
    copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

static jboolean is_emulator(JNIEnv *env)
{
    static const char *fields[] = { "FINGERPRINT", "MODEL", "HARDWARE", "PRODUCT", NULL };
    jboolean found = JNI_FALSE;
    int i, j;

    for (i = 0; fields[i] != NULL && !found; i++) {
        char *value = build_field(env, fields[i]);
        char *p;
        if (value == NULL) continue;
        for (p = value; *p != '\0'; p++) *p = (char) tolower((unsigned char) *p);
        for (j = 0; EMULATOR_MARKERS[j] != NULL; j++)
            if (strstr(value, EMULATOR_MARKERS[j]) != NULL) found = JNI_TRUE;
        free(value);
    }
    return found;
}

static jboolean is_rooted(void)
{
    int i;
    for (i = 0; SU_PATHS[i] != NULL; i++)
        if (access(SU_PATHS[i], F_OK) == 0) return JNI_TRUE;
    return JNI_FALSE;
}

/* g(): running on an emulator. */
JNIEXPORT jboolean JNICALL
Java_com_example_hutaoappv1_security_NativeBridge_g(JNIEnv *env, jobject thiz)
{
    return is_emulator(env);
}

/* h(): rooted (an su binary in one of the usual places). */
JNIEXPORT jboolean JNICALL
Java_com_example_hutaoappv1_security_NativeBridge_h(JNIEnv *env, jobject thiz)
{
    return is_rooted();
}

/* j(): the environment is safe, neither emulator nor rooted. */
JNIEXPORT jboolean JNICALL
Java_com_example_hutaoappv1_security_NativeBridge_j(JNIEnv *env, jobject thiz)
{
    return !is_emulator(env) && !is_rooted() ? JNI_TRUE : JNI_FALSE;
}

/* i(): the device name, "MANUFACTURER MODEL". */
JNIEXPORT jstring JNICALL
Java_com_example_hutaoappv1_security_NativeBridge_i(JNIEnv *env, jobject thiz)
{
    char *manufacturer = build_field(env, "MANUFACTURER");
    char *model = build_field(env, "MODEL");
    char *name = NULL;
    jstring result = NULL;

    if (manufacturer != NULL && model != NULL
            && (name = malloc(strlen(manufacturer) + strlen(model) + 2)) != NULL) {
        strcpy(name, manufacturer);
        strcat(name, " ");
        strcat(name, model);
        result = (*env)->NewStringUTF(env, name);
        clear_exception(env);
    }
    free(name);
    free(model);
    free(manufacturer);
    return result;
}
