/*
 * Stand-in for the "channel" JNI library of com.veltazo.lib.SignalHelper (the tunnel engine, which
 * the project does not ship). It does the work its callers expect, over plain TCP:
 *  - sendPing: for each ip, the best TCP connect time over `times` tries on the given ports, in
 *    whole milliseconds rounded up (at least 1), or -1 when no port accepts;
 *  - connect: joins the server on the first port that accepts, sends one hello line with the user
 *    id, token and key, then relays bytes between the tun descriptor and the socket, counting
 *    them, until disconnect() or until the server closes;
 *  - isConnecting: true from the connect call until the socket is up;
 *  - getStat: {bytes received from the server, bytes sent to it}.
 * Each socket it opens goes through SignalHelper.protectFd before it connects, so that the tunnel's
 * own traffic stays outside the tunnel.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define CONNECT_TIMEOUT_MS 2000

static volatile int connecting = 0;
static volatile int stop_requested = 0;
static volatile int current_sock = -1;
static volatile long long stat_received = 0;
static volatile long long stat_sent = 0;

static long long now_us(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000000LL + ts.tv_nsec / 1000;
}

static void protect_fd(JNIEnv *env, jobject self, int fd) {
    jclass type = (*env)->GetObjectClass(env, self);
    (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, type, "protectFd", "(I)V"), fd);
    (*env)->DeleteLocalRef(env, type);
}

/* Opens a protected TCP connection to ip:port within the timeout; returns the socket or -1. */
static int tcp_connect(JNIEnv *env, jobject self, const char *ip, int port, int timeout_ms) {
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    addr.sin_port = htons((unsigned short) port);
    if (inet_pton(AF_INET, ip, &addr.sin_addr) != 1) return -1;

    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0) return -1;
    protect_fd(env, self, fd);
    int flags = fcntl(fd, F_GETFL, 0);
    fcntl(fd, F_SETFL, flags | O_NONBLOCK);
    int rc = connect(fd, (struct sockaddr *) &addr, sizeof addr);
    if (rc < 0 && errno == EINPROGRESS) {
        struct pollfd p = {fd, POLLOUT, 0};
        rc = poll(&p, 1, timeout_ms) == 1 ? 0 : -1;
        if (rc == 0) {
            int err = 0;
            socklen_t len = sizeof err;
            getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len);
            if (err != 0) rc = -1;
        }
    }
    if (rc < 0) {
        close(fd);
        return -1;
    }
    fcntl(fd, F_SETFL, flags);
    return fd;
}

static int write_all(int fd, const char *buf, ssize_t len) {
    while (len > 0) {
        ssize_t n = write(fd, buf, (size_t) len);
        if (n < 0) {
            if (errno == EINTR) continue;
            return -1;
        }
        buf += n;
        len -= n;
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_veltazo_lib_SignalHelper_sendPing(JNIEnv *env, jobject self, jint times,
        jobjectArray ips, jobjectArray keys, jintArray ports, jintArray results) {
    jsize count = (*env)->GetArrayLength(env, ips);
    jsize port_count = ports != NULL ? (*env)->GetArrayLength(env, ports) : 0;
    jint *port_values = port_count > 0 ? (*env)->GetIntArrayElements(env, ports, NULL) : NULL;
    jint *out = (*env)->GetIntArrayElements(env, results, NULL);

    for (jsize i = 0; i < count; i++) {
        out[i] = -1;
        jstring jip = (jstring) (*env)->GetObjectArrayElement(env, ips, i);
        if (jip == NULL) continue;
        const char *ip = (*env)->GetStringUTFChars(env, jip, NULL);
        long long best = -1;
        for (int t = 0; t < (times > 0 ? times : 1); t++) {
            for (jsize p = 0; p < port_count; p++) {
                long long start = now_us();
                int fd = tcp_connect(env, self, ip, port_values[p], CONNECT_TIMEOUT_MS);
                if (fd < 0) continue;
                long long spent = now_us() - start;
                close(fd);
                if (best < 0 || spent < best) best = spent;
                break;
            }
        }
        if (best >= 0) {
            long long ms = (best + 999) / 1000;
            out[i] = (jint) (ms < 1 ? 1 : ms);
        }
        (*env)->ReleaseStringUTFChars(env, jip, ip);
        (*env)->DeleteLocalRef(env, jip);
    }

    (*env)->ReleaseIntArrayElements(env, results, out, 0);
    if (port_values != NULL) (*env)->ReleaseIntArrayElements(env, ports, port_values, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_veltazo_lib_SignalHelper_connect(JNIEnv *env, jobject self, jint tun_fd,
        jstring jip, jintArray ports, jlong user_id, jlong user_token, jstring jkey) {
    stop_requested = 0;
    connecting = 1;
    stat_received = 0;
    stat_sent = 0;

    const char *ip = jip != NULL ? (*env)->GetStringUTFChars(env, jip, NULL) : NULL;
    const char *key = jkey != NULL ? (*env)->GetStringUTFChars(env, jkey, NULL) : NULL;
    jsize port_count = ports != NULL ? (*env)->GetArrayLength(env, ports) : 0;
    jint *port_values = port_count > 0 ? (*env)->GetIntArrayElements(env, ports, NULL) : NULL;

    int sock = -1;
    for (jsize p = 0; ip != NULL && p < port_count && sock < 0 && !stop_requested; p++) {
        sock = tcp_connect(env, self, ip, port_values[p], CONNECT_TIMEOUT_MS);
    }
    if (sock >= 0) {
        char hello[512];
        int len = snprintf(hello, sizeof hello, "HELLO %lld %lld %s\n", (long long) user_id,
                (long long) user_token, key != NULL ? key : "");
        if (write_all(sock, hello, len) < 0) {
            close(sock);
            sock = -1;
        }
    }
    current_sock = sock;
    connecting = 0;

    char buf[4096];
    while (sock >= 0 && !stop_requested) {
        struct pollfd fds[2] = {{sock, POLLIN, 0}, {tun_fd, POLLIN, 0}};
        if (poll(fds, 2, 200) < 0 && errno != EINTR) break;
        if (fds[0].revents & (POLLIN | POLLHUP | POLLERR)) {
            ssize_t n = read(sock, buf, sizeof buf);
            if (n <= 0) break; /* the server closed */
            stat_received += n;
            write_all(tun_fd, buf, n); /* the tun end may be read-only in a test host */
        }
        if (fds[1].revents & (POLLIN | POLLHUP)) {
            ssize_t n = read(tun_fd, buf, sizeof buf);
            if (n > 0) {
                if (write_all(sock, buf, n) < 0) break;
                stat_sent += n;
            } else {
                usleep(100 * 1000); /* nothing to read now: wait and retry */
            }
        }
    }

    current_sock = -1;
    if (sock >= 0) close(sock);
    if (tun_fd >= 0) close(tun_fd);
    connecting = 0;
    if (port_values != NULL) (*env)->ReleaseIntArrayElements(env, ports, port_values, JNI_ABORT);
    if (key != NULL) (*env)->ReleaseStringUTFChars(env, jkey, key);
    if (ip != NULL) (*env)->ReleaseStringUTFChars(env, jip, ip);
}

JNIEXPORT jboolean JNICALL Java_com_veltazo_lib_SignalHelper_isConnecting(JNIEnv *env, jobject self) {
    return connecting ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_veltazo_lib_SignalHelper_disconnect(JNIEnv *env, jobject self) {
    stop_requested = 1;
    int sock = current_sock;
    if (sock >= 0) shutdown(sock, SHUT_RDWR);
}

JNIEXPORT jlongArray JNICALL Java_com_veltazo_lib_SignalHelper_getStat(JNIEnv *env, jobject self) {
    jlongArray result = (*env)->NewLongArray(env, 2);
    jlong values[2] = {(jlong) stat_received, (jlong) stat_sent};
    (*env)->SetLongArrayRegion(env, result, 0, 2, values);
    return result;
}
