/*
 * Stand-in for the drone link library (liblink.so) that Telemetry, SendControlData and AEElink
 * call. It speaks a small UDP text protocol with the drone: one ASCII datagram per message, words
 * separated by spaces. App to drone: PROBE, INIT <rc>, DEINIT, FILL p1 .. p11, INFO <infoId>,
 * CALIB <n>, HEARTBEAT <seq>, MSGENABLE <id> <on>, TOF <x>, CALREQ <type> <arg>, MODE <mode>.
 * Drone to app: "<msgid> name=value ...": each value is written to the Telemetry field of that
 * name, or else to the field of its FlightStatus, and the message id is returned.
 * The drone's address is the app's setting CameraClient.cameraIp and linkPort, read for each datagram.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <pthread.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <netinet/in.h>
#include <arpa/inet.h>

#define DRONE_PORT 8895
#define RECV_TIMEOUT_MS 300

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int sock = -1;
static struct sockaddr_in drone;

/* Reads CameraClient.cameraIp into buf; 0 on success. */
static int camera_ip(JNIEnv *env, char *buf, size_t len) {
    jclass cls = (*env)->FindClass(env, "com/dalrorio/camera/CameraClient");
    if (cls == NULL) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    jfieldID id = (*env)->GetStaticFieldID(env, cls, "cameraIp", "Ljava/lang/String;");
    if (id == NULL) {
        (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, cls);
        return -1;
    }
    jstring ip = (jstring) (*env)->GetStaticObjectField(env, cls, id);
    (*env)->DeleteLocalRef(env, cls);
    if (ip == NULL) {
        return -1;
    }
    const char *chars = (*env)->GetStringUTFChars(env, ip, NULL);
    if (chars == NULL) {
        (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, ip);
        return -1;
    }
    snprintf(buf, len, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, ip, chars);
    (*env)->DeleteLocalRef(env, ip);
    return 0;
}

/* Reads the drone's address from the app's settings CameraClient.cameraIp and linkPort into drone. */
static int drone_address(JNIEnv *env) {
    char host[64];
    jint port = DRONE_PORT;
    if (camera_ip(env, host, sizeof(host)) != 0) {
        return -1;
    }
    jclass cls = (*env)->FindClass(env, "com/dalrorio/camera/CameraClient");
    jfieldID id = cls == NULL ? NULL : (*env)->GetStaticFieldID(env, cls, "linkPort", "I");
    if (id != NULL) {
        port = (*env)->GetStaticIntField(env, cls, id);
    } else {
        (*env)->ExceptionClear(env);
    }
    if (cls != NULL) {
        (*env)->DeleteLocalRef(env, cls);
    }
    memset(&drone, 0, sizeof(drone));
    drone.sin_family = AF_INET;
    drone.sin_port = htons((unsigned short) port);
    return inet_pton(AF_INET, host, &drone.sin_addr) == 1 ? 0 : -1;
}

/* Makes the socket if there is none; call with the lock held. Returns the socket or -1. */
static int open_socket(JNIEnv *env) {
    struct sockaddr_in local;
    struct timeval tv = { 0, RECV_TIMEOUT_MS * 1000 };

    if (sock >= 0) {
        return sock;
    }
    if (drone_address(env) != 0) {
        return -1;
    }
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (fd < 0) {
        return -1;
    }
    memset(&local, 0, sizeof(local));
    local.sin_family = AF_INET;
    local.sin_addr.s_addr = htonl(INADDR_ANY);
    local.sin_port = 0;
    if (bind(fd, (struct sockaddr *) &local, sizeof(local)) != 0
            || setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv)) != 0) {
        close(fd);
        return -1;
    }
    sock = fd;
    return sock;
}

/* Sends one datagram to the drone; bytes sent or -1. */
static int send_text(JNIEnv *env, const char *text) {
    int n = -1;
    pthread_mutex_lock(&lock);
    if (open_socket(env) >= 0 && drone_address(env) == 0) {
        n = (int) sendto(sock, text, strlen(text), 0, (struct sockaddr *) &drone, sizeof(drone));
    }
    pthread_mutex_unlock(&lock);
    return n < 0 ? -1 : n;
}

static jfieldID field(JNIEnv *env, jclass cls, const char *name, const char *sig) {
    jfieldID id = (*env)->GetFieldID(env, cls, name, sig);
    if (id == NULL) {
        (*env)->ExceptionClear(env);
    }
    return id;
}

/* Sets obj's field "name" from text, as int, long, float or String; 1 if a field was set. */
static int set_field(JNIEnv *env, jobject obj, const char *name, const char *value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID id;
    int done = 1;

    if (cls == NULL) {
        return 0;
    }
    if ((id = field(env, cls, name, "I")) != NULL) {
        (*env)->SetIntField(env, obj, id, (jint) strtol(value, NULL, 10));
    } else if ((id = field(env, cls, name, "J")) != NULL) {
        (*env)->SetLongField(env, obj, id, (jlong) strtoll(value, NULL, 10));
    } else if ((id = field(env, cls, name, "F")) != NULL) {
        (*env)->SetFloatField(env, obj, id, strtof(value, NULL));
    } else if ((id = field(env, cls, name, "Ljava/lang/String;")) != NULL) {
        jstring s = (*env)->NewStringUTF(env, value);
        if (s == NULL) {
            (*env)->ExceptionClear(env);
            done = 0;
        } else {
            (*env)->SetObjectField(env, obj, id, s);
            (*env)->DeleteLocalRef(env, s);
        }
    } else {
        done = 0;
    }
    (*env)->DeleteLocalRef(env, cls);
    return done;
}

/* Sets the field on Telemetry, or else on its mFlightStatus; unknown names are ignored. */
static void set_telemetry(JNIEnv *env, jobject self, const char *name, const char *value) {
    if (set_field(env, self, name, value)) {
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, self);
    if (cls == NULL) {
        return;
    }
    jfieldID id = field(env, cls, "mFlightStatus", "Lcom/dalrorio/network/FlightStatus;");
    (*env)->DeleteLocalRef(env, cls);
    if (id == NULL) {
        return;
    }
    jobject status = (*env)->GetObjectField(env, self, id);
    if (status != NULL) {
        set_field(env, status, name, value);
        (*env)->DeleteLocalRef(env, status);
    }
}

/* ---- com.dalrorio.network.Telemetry ---- */

JNIEXPORT jboolean JNICALL Java_com_dalrorio_network_Telemetry_isBindDeviceSuppeorted(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_dalrorio_network_Telemetry_udp_1receive(JNIEnv *env, jobject self) {
    char buf[1500];
    char *save = NULL, *word, *end;

    pthread_mutex_lock(&lock);
    int fd = open_socket(env);
    pthread_mutex_unlock(&lock);
    if (fd < 0) {
        usleep(RECV_TIMEOUT_MS * 1000); /* no link yet: wait as a receive would */
        return -1;
    }
    ssize_t n = recv(fd, buf, sizeof(buf) - 1, 0);
    if (n <= 0) {
        return -1;
    }
    buf[n] = '\0';
    word = strtok_r(buf, " \r\n", &save);
    if (word == NULL) {
        return -1;
    }
    long msgid = strtol(word, &end, 10);
    if (end == word || *end != '\0' || msgid < 0) {
        return -1;
    }
    while ((word = strtok_r(NULL, " \r\n", &save)) != NULL) {
        char *eq = strchr(word, '=');
        if (eq != NULL && eq != word) {
            *eq = '\0';
            set_telemetry(env, self, word, eq + 1);
        }
    }
    return (jint) msgid;
}

JNIEXPORT jint JNICALL Java_com_dalrorio_network_Telemetry_udp_1probe_1cmd(JNIEnv *env, jobject self) {
    return send_text(env, "PROBE");
}

JNIEXPORT jint JNICALL Java_com_dalrorio_network_Telemetry_udp_1deinit(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    if (sock >= 0) {
        close(sock);
        sock = -1;
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

/* ---- com.dalrorio.remote.SendControlData ---- */

JNIEXPORT jint JNICALL Java_com_dalrorio_remote_SendControlData_native_1init(JNIEnv *env, jobject self, jstring rc) {
    char text[256] = "INIT";
    if (rc != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, rc, NULL);
        if (chars == NULL) {
            (*env)->ExceptionClear(env);
            return -1;
        }
        snprintf(text, sizeof(text), "INIT %s", chars);
        (*env)->ReleaseStringUTFChars(env, rc, chars);
    }
    return send_text(env, text);
}

JNIEXPORT jint JNICALL Java_com_dalrorio_remote_SendControlData_native_1fillData(JNIEnv *env, jobject self,
        jint p1, jint p2, jint p3, jint p4, jint p5, jint p6, jint p7, jint p8, jint p9, jint p10, jint p11) {
    char text[160];
    snprintf(text, sizeof(text), "FILL %d %d %d %d %d %d %d %d %d %d %d",
             (int) p1, (int) p2, (int) p3, (int) p4, (int) p5, (int) p6,
             (int) p7, (int) p8, (int) p9, (int) p10, (int) p11);
    return send_text(env, text);
}

JNIEXPORT jint JNICALL Java_com_dalrorio_remote_SendControlData_native_1deinit(JNIEnv *env, jobject self) {
    return send_text(env, "DEINIT");
}

JNIEXPORT jint JNICALL Java_com_dalrorio_remote_SendControlData_GetMainInfo(JNIEnv *env, jobject self, jint infoId) {
    char text[32];
    snprintf(text, sizeof(text), "INFO %d", (int) infoId);
    return send_text(env, text);
}

/* ---- com.dalrorio.network.AEElink ---- */

JNIEXPORT void JNICALL Java_com_dalrorio_network_AEElink_SetCalibationRequest(JNIEnv *env, jobject self, jint n) {
    char text[32];
    snprintf(text, sizeof(text), "CALIB %d", (int) n);
    send_text(env, text);
}

JNIEXPORT void JNICALL Java_com_dalrorio_network_AEElink_GetHeartMsg(JNIEnv *env, jobject self, jint seq) {
    char text[32];
    snprintf(text, sizeof(text), "HEARTBEAT %d", (int) seq);
    send_text(env, text);
}

JNIEXPORT void JNICALL Java_com_dalrorio_network_AEElink_SetMsgEnable(JNIEnv *env, jobject self, jint id, jint on) {
    char text[48];
    snprintf(text, sizeof(text), "MSGENABLE %d %d", (int) id, (int) on);
    send_text(env, text);
}

JNIEXPORT void JNICALL Java_com_dalrorio_network_AEElink_enableTOF(JNIEnv *env, jobject self, jint tof) {
    char text[32];
    snprintf(text, sizeof(text), "TOF %d", (int) tof);
    send_text(env, text);
}

JNIEXPORT void JNICALL Java_com_dalrorio_network_AEElink_calibationRequest(JNIEnv *env, jobject self, jint type, jint arg) {
    char text[48];
    snprintf(text, sizeof(text), "CALREQ %d %d", (int) type, (int) arg);
    send_text(env, text);
}

JNIEXPORT jint JNICALL Java_com_dalrorio_network_AEElink_setControlMode(JNIEnv *env, jobject self, jint mode) {
    char text[32];
    snprintf(text, sizeof(text), "MODE %d", (int) mode);
    return send_text(env, text);
}
