/*
 * Stand-in for the native "site" library behind com.bravovio.script.ScriptUtils (the site
 * script runner, which is not available). It knows one kind of script: a list of http(s) URLs,
 * one a line (blank lines are skipped). Such a script resolves to those URLs, in order; any other
 * script fails and leaves a message for nativeGetErrorMessage. Durations are unknown ("0"), there
 * are no backup URLs, headers or byte flags, and the suffix is the first URL's file extension.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

#define MAX_STATES 256

typedef struct {
    int count;
    char **urls;
    char *suffix;
} State;

static State *states[MAX_STATES + 1];
static char error_message[256] = "";
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void set_error(const char *msg) {
    strncpy(error_message, msg, sizeof(error_message) - 1);
    error_message[sizeof(error_message) - 1] = 0;
}

static void free_state(State *s) {
    int i;
    if (s == NULL) return;
    for (i = 0; i < s->count; i++) free(s->urls[i]);
    free(s->urls);
    free(s->suffix);
    free(s);
}

static int is_url(const char *line, size_t len) {
    return (len > 7 && strncmp(line, "http://", 7) == 0) || (len > 8 && strncmp(line, "https://", 8) == 0);
}

/* Lower-case extension of the URL's path (query and fragment left out), or NULL. */
static char *url_suffix(const char *url) {
    const char *path = strstr(url, "://");
    const char *end, *slash, *dot;
    char *out;
    size_t i, n;
    path = path ? strchr(path + 3, '/') : NULL;
    if (path == NULL) return NULL;
    end = path + strcspn(path, "?#");
    slash = path;
    dot = NULL;
    for (; path < end; path++) {
        if (*path == '/') { slash = path; dot = NULL; }
        else if (*path == '.') dot = path;
    }
    if (dot == NULL || dot < slash || dot + 1 >= end) return NULL;
    n = (size_t) (end - dot - 1);
    out = malloc(n + 1);
    for (i = 0; i < n; i++) out[i] = (char) tolower((unsigned char) dot[1 + i]);
    out[n] = 0;
    return out;
}

/* Parses the script; NULL when it is not a list of URLs. */
static State *parse(const char *script) {
    State *s = calloc(1, sizeof(State));
    const char *p = script;
    while (*p) {
        const char *start, *stop;
        size_t len;
        while (*p == '\n' || *p == '\r' || *p == ' ' || *p == '\t') p++;
        if (!*p) break;
        start = p;
        while (*p && *p != '\n' && *p != '\r') p++;
        stop = p;
        while (stop > start && isspace((unsigned char) stop[-1])) stop--;
        len = (size_t) (stop - start);
        if (!is_url(start, len)) {
            free_state(s);
            return NULL;
        }
        s->urls = realloc(s->urls, sizeof(char *) * (s->count + 1));
        s->urls[s->count] = malloc(len + 1);
        memcpy(s->urls[s->count], start, len);
        s->urls[s->count][len] = 0;
        s->count++;
    }
    if (s->count == 0) {
        free_state(s);
        return NULL;
    }
    s->suffix = url_suffix(s->urls[0]);
    return s;
}

static State *get_state(jint handle) {
    if (handle <= 0 || handle > MAX_STATES) return NULL;
    return states[handle];
}

static jobjectArray string_array(JNIEnv *env, int n) {
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    return (*env)->NewObjectArray(env, n, cls, NULL);
}

JNIEXPORT jint JNICALL Java_com_bravovio_script_ScriptUtils_nativeDoString(JNIEnv *env, jclass cls, jstring script, jboolean preferBackup) {
    const char *text;
    State *s;
    int h = 0, i;
    if (script == NULL) return 0;
    text = (*env)->GetStringUTFChars(env, script, NULL);
    s = parse(text);
    (*env)->ReleaseStringUTFChars(env, script, text);
    pthread_mutex_lock(&lock);
    if (s == NULL) {
        set_error("script is not a list of URLs");
    } else {
        for (i = 1; i <= MAX_STATES; i++) {
            if (states[i] == NULL) { states[i] = s; h = i; break; }
        }
        if (h == 0) {
            set_error("too many open scripts");
            free_state(s);
        } else {
            set_error("");
        }
    }
    pthread_mutex_unlock(&lock);
    return h;
}

/* The URLs followed by as many durations in seconds. */
JNIEXPORT jobjectArray JNICALL Java_com_bravovio_script_ScriptUtils_nativeGetUrls(JNIEnv *env, jclass cls, jint handle, jboolean isHls, jboolean allowFallback, jboolean preferBackup) {
    jobjectArray out = NULL;
    State *s;
    int i;
    pthread_mutex_lock(&lock);
    s = get_state(handle);
    if (s != NULL) {
        out = string_array(env, s->count * 2);
        for (i = 0; i < s->count; i++) {
            jstring u = (*env)->NewStringUTF(env, s->urls[i]);
            jstring d = (*env)->NewStringUTF(env, "0");
            (*env)->SetObjectArrayElement(env, out, i, u);
            (*env)->SetObjectArrayElement(env, out, i + s->count, d);
            (*env)->DeleteLocalRef(env, u);
            (*env)->DeleteLocalRef(env, d);
        }
    }
    pthread_mutex_unlock(&lock);
    return out;
}

JNIEXPORT jobjectArray JNICALL Java_com_bravovio_script_ScriptUtils_nativeGetBackupUrls(JNIEnv *env, jclass cls, jint handle) {
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_bravovio_script_ScriptUtils_nativeGetSuffix(JNIEnv *env, jclass cls, jint handle) {
    jstring out = NULL;
    State *s;
    pthread_mutex_lock(&lock);
    s = get_state(handle);
    if (s != NULL && s->suffix != NULL) out = (*env)->NewStringUTF(env, s->suffix);
    pthread_mutex_unlock(&lock);
    return out;
}

JNIEXPORT jobjectArray JNICALL Java_com_bravovio_script_ScriptUtils_nativeGetHeaders(JNIEnv *env, jclass cls, jint handle) {
    return NULL;
}

JNIEXPORT jintArray JNICALL Java_com_bravovio_script_ScriptUtils_nativeGetBytes(JNIEnv *env, jclass cls, jint handle) {
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_bravovio_script_ScriptUtils_nativeGetSegmentUrl(JNIEnv *env, jclass cls, jint handle, jint segment) {
    jstring out = NULL;
    State *s;
    pthread_mutex_lock(&lock);
    s = get_state(handle);
    if (s != NULL && segment >= 0 && segment < s->count) out = (*env)->NewStringUTF(env, s->urls[segment]);
    pthread_mutex_unlock(&lock);
    return out;
}

JNIEXPORT void JNICALL Java_com_bravovio_script_ScriptUtils_nativeCloseState(JNIEnv *env, jclass cls, jint handle) {
    pthread_mutex_lock(&lock);
    if (get_state(handle) != NULL) {
        free_state(states[handle]);
        states[handle] = NULL;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_bravovio_script_ScriptUtils_nativeGetErrorMessage(JNIEnv *env, jclass cls) {
    jstring out;
    pthread_mutex_lock(&lock);
    out = (*env)->NewStringUTF(env, error_message);
    pthread_mutex_unlock(&lock);
    return out;
}
