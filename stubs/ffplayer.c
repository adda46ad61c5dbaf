/*
 * Plain stand-in for the player SDK's native renderer (libffplayer), which can't be had here. It
 * decodes and draws nothing; it plays by the clock, answering from what the Java side passes:
 * - A local file plays for one millisecond per byte. A file that can't be read fails to open (-1),
 *   and so does a missing surface. A file whose first line is "KEY:<key>" is encrypted: it opens
 *   only when <key> is among the keys given (Open2, Open3, _nativePlayNext), else it fails (-2).
 * - A file named *.txt is a cloud playback's list of nodes, one file a line (relative to the list's
 *   folder), played one after another; any other file is a list of one node.
 * - The position (ms) comes from the start position, Seek, Pause/Resume and the speed by the
 *   clock. A speed is accepted only when positive.
 * - Events to nativeCallback(type, result): 1 when Play starts (0, or the failed open's code);
 *   when _getPosition finds the end of a node: 3 if the list has a next node, else 2; 4 when
 *   StopRecord ends a recording.
 * - StartRecord/StopRecord copy the bytes played between them to the given file; SnapShot writes a
 *   line naming the node and the position to the given file.
 * - Close forgets the stream: nothing plays next until an Open.
 * One player at a time.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_NODES 64
#define MAX_KEYS 16
#define PATH_LEN 1024
#define KEY_LEN 256

static struct {
    jobject callback;
    char nodes[MAX_NODES][PATH_LEN];
    int node_count, node, pending;      /* pending: the node that plays next */
    char keys[MAX_KEYS][KEY_LEN];
    int key_count;
    int opened, open_error, playing, paused, ended, muted;
    long long header, duration, base, since, cloud_start, record_from;
    double speed;
    FILE *record;
} p = {.speed = 1};

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

static long long position(void) {
    if (!p.opened) return 0;
    long long pos = p.base;
    if (p.playing && !p.paused) pos += (long long) ((now_ms() - p.since) * p.speed);
    return pos > p.duration ? p.duration : pos;
}

static void rebase(void) {
    p.base = position();
    p.since = now_ms();
}

static void event(JNIEnv *env, int type, int result) {
    if (!p.callback) return;
    jclass cls = (*env)->GetObjectClass(env, p.callback);
    jmethodID method = (*env)->GetMethodID(env, cls, "nativeCallback", "(II)V");
    if (method) (*env)->CallVoidMethod(env, p.callback, method, type, result);
}

static void copy_string(JNIEnv *env, jstring s, char *out, size_t size) {
    out[0] = 0;
    if (!s) return;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static void add_key(JNIEnv *env, jstring key) {
    if (key && p.key_count < MAX_KEYS) copy_string(env, key, p.keys[p.key_count++], KEY_LEN);
}

static int has_key(const char *key) {
    for (int i = 0; i < p.key_count; i++)
        if (strcmp(p.keys[i], key) == 0) return 1;
    return 0;
}

/* Opens a node: its header, key check and duration. */
static int open_node(const char *path) {
    char line[KEY_LEN + 8];
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    p.header = 0;
    if (fgets(line, sizeof line, f) && strncmp(line, "KEY:", 4) == 0) {
        p.header = (long long) strlen(line);
        line[strcspn(line, "\r\n")] = 0;
        if (!has_key(line + 4)) {
            fclose(f);
            return -2;
        }
    }
    fseek(f, 0, SEEK_END);
    p.duration = ftell(f) - p.header;
    fclose(f);
    p.opened = 1;
    p.playing = p.paused = p.ended = 0;
    p.base = 0;
    return 0;
}

static void finish_record(JNIEnv *env, int raise) {
    if (!p.record) return;
    long long to = position();
    FILE *in = fopen(p.nodes[p.node], "rb");
    if (in) {
        char buffer[4096];
        fseek(in, p.header + p.record_from, SEEK_SET);
        for (long long left = to - p.record_from; left > 0;) {
            size_t n = fread(buffer, 1, left < (long long) sizeof buffer ? (size_t) left : sizeof buffer, in);
            if (n == 0) break;
            fwrite(buffer, 1, n, p.record);
            left -= (long long) n;
        }
        fclose(in);
    }
    fclose(p.record);
    p.record = NULL;
    if (raise) event(env, 4, 0);
}

/* Loads the url as a list of nodes and opens the first. */
static int load(JNIEnv *env, jstring url, jobject surface) {
    char path[PATH_LEN];
    finish_record(env, 0);
    p.opened = p.playing = 0;
    p.node_count = p.node = 0;
    p.pending = 1;
    copy_string(env, url, path, sizeof path);
    size_t length = strlen(path);
    if (length > 4 && strcmp(path + length - 4, ".txt") == 0) {
        FILE *list = fopen(path, "r");
        if (!list) return p.open_error = -1;
        const char *slash = strrchr(path, '/');
        int folder = slash ? (int) (slash - path + 1) : 0;
        char line[PATH_LEN];
        while (p.node_count < MAX_NODES && fgets(line, sizeof line, list)) {
            line[strcspn(line, "\r\n")] = 0;
            if (!line[0]) continue;
            if (line[0] == '/') snprintf(p.nodes[p.node_count++], PATH_LEN, "%s", line);
            else snprintf(p.nodes[p.node_count++], PATH_LEN, "%.*s%s", folder, path, line);
        }
        fclose(list);
        if (p.node_count == 0) return p.open_error = -1;
    } else {
        snprintf(p.nodes[p.node_count++], PATH_LEN, "%s", path);
    }
    if (!surface) return p.open_error = -1;
    return p.open_error = open_node(p.nodes[0]);
}

static void start_at(long long ms) {
    p.base = ms < 0 ? 0 : ms > p.duration ? p.duration : ms;
    p.since = now_ms();
}

#define PLAYER(name) Java_com_fenrofen_ffplayer_ffplayer_##name

JNIEXPORT jint JNICALL PLAYER(nativeSetCallback)(JNIEnv *env, jobject self, jobject cb) {
    if (p.callback) (*env)->DeleteGlobalRef(env, p.callback);
    p.callback = cb ? (*env)->NewGlobalRef(env, cb) : NULL;
    return 0;
}

JNIEXPORT void JNICALL PLAYER(setHwPlayer)(JNIEnv *env, jobject self, jobject codec, jobject buffer) {
}

JNIEXPORT jint JNICALL PLAYER(Open)(JNIEnv *env, jobject self, jstring url, jobject surface, jint reinit) {
    p.key_count = 0;
    return load(env, url, surface);
}

JNIEXPORT jint JNICALL PLAYER(Open1)(JNIEnv *env, jobject self, jstring url, jobject surface, jint reinit, jlong start) {
    p.key_count = 0;
    int ret = load(env, url, surface);
    if (ret == 0) start_at(start);
    return ret;
}

JNIEXPORT jint JNICALL PLAYER(Open2)(JNIEnv *env, jobject self, jstring url, jobject surface, jint reinit,
                                     jstring startTime, jobjectArray keys) {
    char time[32];
    p.key_count = 0;
    for (jsize i = 0; keys && i < (*env)->GetArrayLength(env, keys); i++)
        add_key(env, (jstring) (*env)->GetObjectArrayElement(env, keys, i));
    copy_string(env, startTime, time, sizeof time);
    p.cloud_start = atoll(time);
    return load(env, url, surface);
}

JNIEXPORT jint JNICALL PLAYER(Open3)(JNIEnv *env, jobject self, jstring url, jobject surface, jint reinit,
                                     jlong start, jstring key) {
    p.key_count = 0;
    add_key(env, key);
    int ret = load(env, url, surface);
    if (ret == 0) start_at(start);
    return ret;
}

JNIEXPORT void JNICALL PLAYER(Play)(JNIEnv *env, jobject self) {
    if (!p.opened) {
        event(env, 1, p.open_error ? p.open_error : -1);
        return;
    }
    p.playing = 1;
    p.paused = 0;
    p.since = now_ms();
    event(env, 1, 0);
}

JNIEXPORT jint JNICALL PLAYER(_1nativePlayNext)(JNIEnv *env, jobject self, jstring key) {
    add_key(env, key);
    if (p.pending >= p.node_count) return -1;
    int ret = open_node(p.nodes[p.pending]);
    if (ret != 0) return ret;
    p.node = p.pending++;
    PLAYER(Play)(env, self);
    return 0;
}

JNIEXPORT void JNICALL PLAYER(Close)(JNIEnv *env, jobject self) {
    finish_record(env, 0);
    p.opened = p.playing = 0;
    p.node_count = 0;
}

JNIEXPORT void JNICALL PLAYER(Pause)(JNIEnv *env, jobject self) {
    if (p.paused) return;
    rebase();
    p.paused = 1;
}

JNIEXPORT void JNICALL PLAYER(Resume)(JNIEnv *env, jobject self) {
    if (!p.paused) return;
    p.since = now_ms();
    p.paused = 0;
}

JNIEXPORT void JNICALL PLAYER(Seek)(JNIEnv *env, jobject self, jlong ms) {
    start_at(ms);
    p.ended = 0;
}

JNIEXPORT jint JNICALL PLAYER(SetSpeed)(JNIEnv *env, jobject self, jdouble speed) {
    if (!(speed > 0)) return -1;
    rebase();
    p.speed = speed;
    return 0;
}

JNIEXPORT jint JNICALL PLAYER(_1audioMute)(JNIEnv *env, jobject self, jboolean mute) {
    if (!p.opened) return -1;
    p.muted = mute;
    return 0;
}

JNIEXPORT jlong JNICALL PLAYER(_1getDuration)(JNIEnv *env, jobject self) {
    return p.opened ? p.duration : 0;
}

JNIEXPORT jlong JNICALL PLAYER(_1getPosition)(JNIEnv *env, jobject self) {
    long long pos = position();
    if (p.opened && p.playing && !p.ended && pos >= p.duration) {
        p.ended = 1;
        event(env, p.pending < p.node_count ? 3 : 2, 0);
    }
    return pos;
}

JNIEXPORT jlong JNICALL PLAYER(_1getFenrofenCloudTimeByPosition)(JNIEnv *env, jobject self, jlong seconds) {
    return p.cloud_start + seconds;
}

JNIEXPORT jint JNICALL PLAYER(StartRecord)(JNIEnv *env, jobject self, jstring filename) {
    char path[PATH_LEN];
    if (!p.opened || p.record) return -1;
    copy_string(env, filename, path, sizeof path);
    p.record = fopen(path, "wb");
    if (!p.record) return -1;
    p.record_from = position();
    return 0;
}

JNIEXPORT jint JNICALL PLAYER(StopRecord)(JNIEnv *env, jobject self) {
    if (!p.record) return -1;
    finish_record(env, 1);
    return 0;
}

JNIEXPORT void JNICALL PLAYER(SnapShot)(JNIEnv *env, jobject self, jstring filename) {
    char path[PATH_LEN];
    if (!p.opened) return;
    copy_string(env, filename, path, sizeof path);
    FILE *f = fopen(path, "w");
    if (!f) return;
    fprintf(f, "%s %lld ms\n", p.nodes[p.node], position());
    fclose(f);
}
