/*
 * Stand-in for the native core libvz_mobile (the real one is not to be had): the Native members
 * that the app calls, over plain TCP to the desktop host stand-in (stubs/DesktopHost.java).
 * No relay, no encryption, no device identity: `relay` is the host's own "host:port".
 *
 * Protocol: the viewer sends "HELLO <code>\n"; the host answers "OK <w> <h> <direct 0|1> <title>\n"
 * or closes. Then the host sends frames as a 4-byte big-endian length and that many bytes (tag byte,
 * payload), and the viewer sends input as short lines; coordinates and scroll steps in 1/10000.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

typedef struct {
    int fd, w, h, direct, closed, polling;
    char title[256];
    pthread_mutex_t mu;
} Session;

/* A session is never freed, so a call on a closed handle only finds closed set. */
static Session *get(jlong handle) { return (Session *)(intptr_t)handle; }

static int read_full(int fd, void *buf, size_t n) {
    char *p = buf;
    while (n > 0) {
        ssize_t r = recv(fd, p, n, 0);
        if (r <= 0) return -1;
        p += r; n -= (size_t)r;
    }
    return 0;
}

static void send_line(jlong handle, const char *line) {
    Session *s = get(handle);
    if (!s) return;
    pthread_mutex_lock(&s->mu);
    if (!s->closed) send(s->fd, line, strlen(line), MSG_NOSIGNAL);
    pthread_mutex_unlock(&s->mu);
}

static long scaled(jfloat v) { return (long)(v * 10000.0f + (v < 0 ? -0.5f : 0.5f)); }

JNIEXPORT jlong JNICALL Java_ru_pelronex_viewer_Native_sessionConnect(JNIEnv *env, jobject self,
        jstring jrelay, jstring jcode, jstring jidentity) {
    const char *relay = (*env)->GetStringUTFChars(env, jrelay, NULL);
    const char *code = (*env)->GetStringUTFChars(env, jcode, NULL);
    char host[256], hello[320], reply[512];
    int fd = -1, ok = 0;
    const char *colon = strrchr(relay, ':');
    struct addrinfo hints = {0}, *res = NULL, *ai;
    if (colon && colon != relay && (size_t)(colon - relay) < sizeof host) {
        memcpy(host, relay, (size_t)(colon - relay));
        host[colon - relay] = 0;
        hints.ai_socktype = SOCK_STREAM;
        if (getaddrinfo(host, colon + 1, &hints, &res) == 0) {
            for (ai = res; ai && fd < 0; ai = ai->ai_next) {
                fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
                if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) { close(fd); fd = -1; }
            }
            freeaddrinfo(res);
        }
    }
    Session *s = NULL;
    if (fd >= 0) {
        struct timeval tv = {10, 0}, none = {0, 0};
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
        snprintf(hello, sizeof hello, "HELLO %s\n", code);
        size_t n = 0;
        if (send(fd, hello, strlen(hello), MSG_NOSIGNAL) == (ssize_t)strlen(hello)) {
            while (n < sizeof reply - 1 && recv(fd, reply + n, 1, 0) == 1 && reply[n] != '\n') n++;
        }
        reply[n] = 0;
        s = calloc(1, sizeof *s);
        int title_at = 0;
        if (s && sscanf(reply, "OK %d %d %d %n", &s->w, &s->h, &s->direct, &title_at) == 3 && title_at > 0) {
            snprintf(s->title, sizeof s->title, "%s", reply + title_at);
            setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &none, sizeof none);
            s->fd = fd;
            pthread_mutex_init(&s->mu, NULL);
            ok = 1;
        } else {
            free(s);
            close(fd);
        }
    }
    (*env)->ReleaseStringUTFChars(env, jrelay, relay);
    (*env)->ReleaseStringUTFChars(env, jcode, code);
    return ok ? (jlong)(intptr_t)s : 0;
}

JNIEXPORT jint JNICALL Java_ru_pelronex_viewer_Native_sessionWidth(JNIEnv *env, jobject self, jlong h) {
    return get(h) ? get(h)->w : 0;
}

JNIEXPORT jint JNICALL Java_ru_pelronex_viewer_Native_sessionHeight(JNIEnv *env, jobject self, jlong h) {
    return get(h) ? get(h)->h : 0;
}

JNIEXPORT jstring JNICALL Java_ru_pelronex_viewer_Native_sessionTitle(JNIEnv *env, jobject self, jlong h) {
    return (*env)->NewStringUTF(env, get(h) ? get(h)->title : "");
}

JNIEXPORT jboolean JNICALL Java_ru_pelronex_viewer_Native_sessionDirect(JNIEnv *env, jobject self, jlong h) {
    return get(h) && get(h)->direct ? JNI_TRUE : JNI_FALSE;
}

/* Blocks until the next frame; null once the host or sessionClose ends the connection. */
JNIEXPORT jbyteArray JNICALL Java_ru_pelronex_viewer_Native_sessionPollFrame(JNIEnv *env, jobject self, jlong h) {
    Session *s = get(h);
    if (!s) return NULL;
    pthread_mutex_lock(&s->mu);
    int closed = s->closed;
    if (!closed) s->polling = 1;
    pthread_mutex_unlock(&s->mu);
    if (closed) return NULL;

    unsigned char len[4];
    char *frame = NULL;
    uint32_t n = 0;
    int ok = read_full(s->fd, len, 4) == 0;
    if (ok) {
        n = (uint32_t)len[0] << 24 | (uint32_t)len[1] << 16 | (uint32_t)len[2] << 8 | len[3];
        ok = n <= (64u << 20) && (frame = malloc(n ? n : 1)) != NULL && read_full(s->fd, frame, n) == 0;
    }
    pthread_mutex_lock(&s->mu);
    s->polling = 0;
    if (s->closed) { close(s->fd); ok = 0; }   /* sessionClose left the descriptor to this poll */
    pthread_mutex_unlock(&s->mu);

    jbyteArray out = NULL;
    if (ok) {
        out = (*env)->NewByteArray(env, (jsize)n);
        if (out) (*env)->SetByteArrayRegion(env, out, 0, (jsize)n, (const jbyte *)frame);
    }
    free(frame);
    return out;
}

JNIEXPORT void JNICALL Java_ru_pelronex_viewer_Native_sessionPointerMove(JNIEnv *env, jobject self,
        jlong h, jfloat x, jfloat y, jboolean pressed) {
    char line[80];
    snprintf(line, sizeof line, "move %ld %ld %d\n", scaled(x), scaled(y), pressed ? 1 : 0);
    send_line(h, line);
}

static void point(jlong h, const char *what, jfloat x, jfloat y) {
    char line[80];
    snprintf(line, sizeof line, "%s %ld %ld\n", what, scaled(x), scaled(y));
    send_line(h, line);
}

JNIEXPORT void JNICALL Java_ru_pelronex_viewer_Native_sessionPointerDown(JNIEnv *env, jobject self,
        jlong h, jfloat x, jfloat y) { point(h, "down", x, y); }

JNIEXPORT void JNICALL Java_ru_pelronex_viewer_Native_sessionPointerUp(JNIEnv *env, jobject self,
        jlong h, jfloat x, jfloat y) { point(h, "up", x, y); }

JNIEXPORT void JNICALL Java_ru_pelronex_viewer_Native_sessionRightClick(JNIEnv *env, jobject self,
        jlong h, jfloat x, jfloat y) { point(h, "right", x, y); }

JNIEXPORT void JNICALL Java_ru_pelronex_viewer_Native_sessionScroll(JNIEnv *env, jobject self,
        jlong h, jfloat x, jfloat y, jfloat dy) {
    char line[96];
    snprintf(line, sizeof line, "scroll %ld %ld %ld\n", scaled(x), scaled(y), scaled(dy));
    send_line(h, line);
}

JNIEXPORT void JNICALL Java_ru_pelronex_viewer_Native_sessionText(JNIEnv *env, jobject self, jlong h, jstring jtext) {
    const char *text = (*env)->GetStringUTFChars(env, jtext, NULL);
    size_t n = strlen(text);
    char *line = malloc(n + 7);
    if (line) {
        snprintf(line, n + 7, "text %s\n", text);
        for (char *p = line + 5; p < line + 5 + n; p++) if (*p == '\n' || *p == '\r') *p = ' ';
        send_line(h, line);
        free(line);
    }
    (*env)->ReleaseStringUTFChars(env, jtext, text);
}

JNIEXPORT void JNICALL Java_ru_pelronex_viewer_Native_sessionKeyTap(JNIEnv *env, jobject self, jlong h, jint code) {
    char line[32];
    snprintf(line, sizeof line, "key %d\n", (int)code);
    send_line(h, line);
}

/* Ends the connection; a poll blocked on it returns null and closes the descriptor itself. */
JNIEXPORT void JNICALL Java_ru_pelronex_viewer_Native_sessionClose(JNIEnv *env, jobject self, jlong h) {
    Session *s = get(h);
    if (!s) return;
    pthread_mutex_lock(&s->mu);
    if (!s->closed) {
        s->closed = 1;
        shutdown(s->fd, SHUT_RDWR);
        if (!s->polling) close(s->fd);
    }
    pthread_mutex_unlock(&s->mu);
}
