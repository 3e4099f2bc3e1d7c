// Stand-in for the native vital-signs engine and licence client binahhrv (not served): the JNI
// methods of NativeAdapter, CoreDataDriver, CryptlexLicenseDriver and VitalSignsSdkDriver. It keeps
// the metadata and settings it is given, does the plain image work, and its licence part always
// refuses, so no measurement runs. The licence server is the URL in VELTEREN_LICENSE_URL, by
// default a closed port on this machine.
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define PKG(name) Java_ai_velteren_hrv_##name

/* ---- metadata kept for the session (CoreDataDriver) ---- */
static struct {
    int sdkType, osType, sessionMode, cameraLocation, fpsMin, fpsMax, frameWidth, frameHeight;
    long long appStartMs, movieStartMs;
    double diffFromNist;
    char sdkVersion[64];
} metadata;

static int ordinalOf(JNIEnv *env, jobject value) {
    if (value == NULL) return -1;
    jclass cls = (*env)->GetObjectClass(env, value);
    return (*env)->CallIntMethod(env, value, (*env)->GetMethodID(env, cls, "ordinal", "()I"));
}

static void copyString(JNIEnv *env, jstring value, char *out, size_t size) {
    out[0] = 0;
    if (value == NULL) return;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

JNIEXPORT void JNICALL PKG(driver_data_CoreDataDriver_common_1metadata_1application_1start_1in_1millisecs_1since_1epoch)(JNIEnv *env, jclass c, jlong ms) { metadata.appStartMs = ms; }
JNIEXPORT void JNICALL PKG(driver_data_CoreDataDriver_common_1metadata_1camera_1fps_1min_1max)(JNIEnv *env, jclass c, jint min, jint max) { metadata.fpsMin = min; metadata.fpsMax = max; }
JNIEXPORT void JNICALL PKG(driver_data_CoreDataDriver_common_1metadata_1camera_1location)(JNIEnv *env, jclass c, jobject mode) { metadata.cameraLocation = ordinalOf(env, mode); }
JNIEXPORT void JNICALL PKG(driver_data_CoreDataDriver_common_1metadata_1diff_1from_1nist_1in_1seconds)(JNIEnv *env, jclass c, jdouble diff) { metadata.diffFromNist = diff; }
JNIEXPORT void JNICALL PKG(driver_data_CoreDataDriver_common_1metadata_1frame_1size)(JNIEnv *env, jclass c, jint w, jint h) { metadata.frameWidth = w; metadata.frameHeight = h; }
JNIEXPORT void JNICALL PKG(driver_data_CoreDataDriver_common_1metadata_1movie_1start_1in_1millisecs_1since_1epoch)(JNIEnv *env, jclass c, jlong ms) { metadata.movieStartMs = ms; }
JNIEXPORT void JNICALL PKG(driver_data_CoreDataDriver_common_1metadata_1os_1type)(JNIEnv *env, jclass c) { metadata.osType = 1; }
JNIEXPORT void JNICALL PKG(driver_data_CoreDataDriver_common_1metadata_1sdk_1type)(JNIEnv *env, jclass c) { metadata.sdkType = 1; }
JNIEXPORT void JNICALL PKG(driver_data_CoreDataDriver_common_1metadata_1session_1mode)(JNIEnv *env, jclass c, jobject mode) { metadata.sessionMode = ordinalOf(env, mode); }

JNIEXPORT void JNICALL PKG(driver_data_CoreDataDriver_common_1metadata_1sdk_1version)(JNIEnv *env, jclass c, jstring major, jstring minor, jstring patch, jstring build) {
    char parts[4][16];
    copyString(env, major, parts[0], 16);
    copyString(env, minor, parts[1], 16);
    copyString(env, patch, parts[2], 16);
    copyString(env, build, parts[3], 16);
    snprintf(metadata.sdkVersion, sizeof metadata.sdkVersion, "%s.%s.%s.%s", parts[0], parts[1], parts[2], parts[3]);
}

/* ---- settings and device evaluation results (NativeAdapter) ---- */
static char configurationFolder[1024];
#define HARDWARE_VERSIONS 4
static long long hardwareEnabled[HARDWARE_VERSIONS];
static int hardwareSet[HARDWARE_VERSIONS];

static jobject newObject(JNIEnv *env, const char *className, const char *signature, ...) {
    jclass cls = (*env)->FindClass(env, className);
    if (cls == NULL) return NULL;
    va_list args;
    va_start(args, signature);
    jobject object = (*env)->NewObjectV(env, cls, (*env)->GetMethodID(env, cls, "<init>", signature), args);
    va_end(args);
    return object;
}

JNIEXPORT void JNICALL PKG(NativeAdapter_set_1configuration_1folder)(JNIEnv *env, jclass c, jstring path) {
    copyString(env, path, configurationFolder, sizeof configurationFolder);
}

JNIEXPORT jobject JNICALL PKG(NativeAdapter_resolve_1session_1runtime_1configurations)(JNIEnv *env, jclass c) {
    return newObject(env, "ai/velteren/hrv/session/SessionRuntimeConfigurations", "()V");
}

JNIEXPORT jobject JNICALL PKG(NativeAdapter_resolve_1session_1configurations)(JNIEnv *env, jclass c) {
    return newObject(env, "ai/velteren/hrv/session/SessionConfigurations", "()V");
}

/* Both presets ask for a fixed 30 fps and leave every other camera setting to the camera. */
JNIEXPORT jobject JNICALL PKG(NativeAdapter_resolve_1camera_1presets)(JNIEnv *env, jclass c, jint preset) {
    return newObject(env, "ai/velteren/hrv/camera/CameraPresetsSettings",
            "(ILandroid/hardware/camera2/params/RggbChannelVector;Ljava/lang/Integer;Ljava/lang/Integer;Ljava/lang/Long;Ljava/lang/Integer;Ljava/lang/Double;Ljava/lang/Double;)V",
            (jint) 30, NULL, NULL, NULL, NULL, NULL, NULL, NULL);
}

/* Mean of each colour channel over all pixels, read through Bitmap.getPixels. */
static jintArray meanRgb(JNIEnv *env, jobject bitmap) {
    if (bitmap == NULL) return NULL;
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jint width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    jint height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    jint count = width * height;
    if (count <= 0) return NULL;
    jintArray pixels = (*env)->NewIntArray(env, count);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"), pixels, 0, width, 0, 0, width, height);
    jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
    long long sum[3] = {0, 0, 0};
    for (jint i = 0; i < count; i++) {
        sum[0] += (p[i] >> 16) & 0xff;
        sum[1] += (p[i] >> 8) & 0xff;
        sum[2] += p[i] & 0xff;
    }
    (*env)->ReleaseIntArrayElements(env, pixels, p, JNI_ABORT);
    jint mean[3] = {(jint) (sum[0] / count), (jint) (sum[1] / count), (jint) (sum[2] / count)};
    jintArray result = (*env)->NewIntArray(env, 3);
    (*env)->SetIntArrayRegion(env, result, 0, 3, mean);
    return result;
}

JNIEXPORT jintArray JNICALL PKG(NativeAdapter_mean_1rgb)(JNIEnv *env, jclass c, jobject bitmap) {
    return meanRgb(env, bitmap);
}

JNIEXPORT jint JNICALL PKG(NativeAdapter_set_1hardware_1enabled_1vital_1signs)(JNIEnv *env, jclass c, jint version, jobject signs) {
    if (version < 0 || version >= HARDWARE_VERSIONS || signs == NULL) return 1;
    jclass cls = (*env)->GetObjectClass(env, signs);
    hardwareEnabled[version] = (*env)->CallLongMethod(env, signs, (*env)->GetMethodID(env, cls, "getEnabledVitalsSigns", "()J"));
    hardwareSet[version] = 1;
    return 0;
}

JNIEXPORT jobject JNICALL PKG(NativeAdapter_get_1hardware_1enabled_1vital_1signs)(JNIEnv *env, jclass c, jint version) {
    if (version < 0 || version >= HARDWARE_VERSIONS || !hardwareSet[version]) return NULL;
    return newObject(env, "ai/velteren/hrv/api/HealthMonitorEnabledVitalSigns", "(J)V", (jlong) hardwareEnabled[version]);
}

JNIEXPORT jint JNICALL PKG(NativeAdapter_clear_1hardware_1enabled_1vital_1signs)(JNIEnv *env, jclass c, jint version) {
    if (version < 0 || version >= HARDWARE_VERSIONS) return 1;
    hardwareSet[version] = 0;
    hardwareEnabled[version] = 0;
    return 0;
}

/* ---- licence client (CryptlexLicenseDriver): a licence server's stand-in, always refuses ---- */
#define STATUS_LICENSE_EXPIRED 2017
#define STATUS_SERVER_RESPONSE_FAILED_AUTHENTICATION 2016
static char licenseRequest[4096];
static int licenseDataSet;
static int licenseStatus = STATUS_LICENSE_EXPIRED;

static void appendJson(char *out, size_t size, const char *name, JNIEnv *env, jstring value) {
    char text[512], escaped[1024];
    size_t j = 0;
    copyString(env, value, text, sizeof text);
    for (size_t i = 0; text[i] && j < sizeof escaped - 2; i++) {
        if (text[i] == '"' || text[i] == '\\') escaped[j++] = '\\';
        escaped[j++] = text[i] < 0x20 && text[i] > 0 ? ' ' : text[i];
    }
    escaped[j] = 0;
    size_t used = strlen(out);
    snprintf(out + used, size - used, "%s\"%s\":\"%s\"", used > 1 ? "," : "", name, escaped);
}

static jobject token(JNIEnv *env, int status, int goToServer) {
    jobject none = newObject(env, "ai/velteren/hrv/api/HealthMonitorEnabledVitalSigns", "(J)V", (jlong) 0);
    jstring url = NULL, request = NULL;
    if (goToServer) {
        const char *server = getenv("VELTEREN_LICENSE_URL");
        url = (*env)->NewStringUTF(env, server != NULL ? server : "https://localhost:9/v3/activations");
        request = (*env)->NewStringUTF(env, licenseRequest);
    }
    /* a server's error reply may name NO_ERROR (0); this stand-in still refuses */
    if (status == 0) status = STATUS_LICENSE_EXPIRED;
    licenseStatus = status;
    return newObject(env, "ai/velteren/hrv/license/CryptlexTokenData",
            "(IZLai/velteren/hrv/api/HealthMonitorEnabledVitalSigns;ZLjava/lang/String;ZLjava/lang/String;JJJ)V",
            (jint) status, JNI_FALSE, none, goToServer ? JNI_TRUE : JNI_FALSE, url, JNI_FALSE, request,
            (jlong) 0, (jlong) 0, (jlong) 0);
}

JNIEXPORT jint JNICALL PKG(driver_license_CryptlexLicenseDriver_set_1license_1server_1data)(JNIEnv *env, jclass c, jobject context,
        jstring licenseKey, jstring productId, jstring fingerprint, jstring os, jstring osVersion, jstring hostname, jstring sdkVersion, jstring user) {
    if (licenseKey == NULL || (*env)->GetStringUTFLength(env, licenseKey) == 0) return 2007;
    if (productId == NULL || (*env)->GetStringUTFLength(env, productId) == 0) return 2006;
    strcpy(licenseRequest, "{");
    appendJson(licenseRequest, sizeof licenseRequest, "key", env, licenseKey);
    appendJson(licenseRequest, sizeof licenseRequest, "productId", env, productId);
    appendJson(licenseRequest, sizeof licenseRequest, "fingerprint", env, fingerprint);
    appendJson(licenseRequest, sizeof licenseRequest, "os", env, os);
    appendJson(licenseRequest, sizeof licenseRequest, "osVersion", env, osVersion);
    appendJson(licenseRequest, sizeof licenseRequest, "hostname", env, hostname);
    appendJson(licenseRequest, sizeof licenseRequest, "appVersion", env, sdkVersion);
    appendJson(licenseRequest, sizeof licenseRequest, "user", env, user);
    strcat(licenseRequest, "}");
    licenseDataSet = 1;
    return 0;
}

/* No activation is stored, so every check needs a trip to the licence server. */
JNIEXPORT jobject JNICALL PKG(driver_license_CryptlexLicenseDriver_init_1license)(JNIEnv *env, jclass c) {
    return token(env, STATUS_LICENSE_EXPIRED, licenseDataSet);
}

JNIEXPORT jobject JNICALL PKG(driver_license_CryptlexLicenseDriver_update_1license)(JNIEnv *env, jclass c) {
    return token(env, STATUS_LICENSE_EXPIRED, licenseDataSet);
}

JNIEXPORT jobject JNICALL PKG(driver_license_CryptlexLicenseDriver_on_1license_1server_1error)(JNIEnv *env, jclass c, jint statusCode) {
    return token(env, statusCode, 0);
}

/* This stand-in holds no key to verify a token with, so a token is never accepted. */
JNIEXPORT jobject JNICALL PKG(driver_license_CryptlexLicenseDriver_on_1license_1server_1token)(JNIEnv *env, jclass c, jstring tokenText) {
    return token(env, STATUS_SERVER_RESPONSE_FAILED_AUTHENTICATION, 0);
}

/* ---- vital-signs engine (VitalSignsSdkDriver) ---- */
typedef struct {
    int mode, fps, algoType, resize;
    int fingerRedMin, fingerRedToBlue, faceBrightnessMin;
    char modelsPath[1024], outputFolder[1024], currentFolder[1100];
} Engine;

static Engine *engineOf(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    return (Engine *) (intptr_t) (*env)->GetLongField(env, self, (*env)->GetFieldID(env, cls, "handle", "J"));
}

JNIEXPORT jlong JNICALL PKG(driver_vitalsigns_VitalSignsSdkDriver_init_1with_1path_1and_1fps)(JNIEnv *env, jobject self, jobject context,
        jstring path, jint mode, jint fps, jint algoType, jstring outputFolder, jboolean resize, jstring tags) {
    char file[1100];
    if (path == NULL || fps <= 0) return 0;
    Engine *engine = calloc(1, sizeof(Engine));
    copyString(env, path, engine->modelsPath, sizeof engine->modelsPath);
    /* the models folder copied from the app's assets holds the detection thresholds */
    snprintf(file, sizeof file, "%s/roi_thresholds", engine->modelsPath);
    FILE *models = fopen(file, "r");
    int read = models == NULL ? 0 : fscanf(models, "%d %d %d", &engine->fingerRedMin, &engine->fingerRedToBlue, &engine->faceBrightnessMin);
    if (models != NULL) fclose(models);
    if (read != 3) {
        free(engine);
        return 0;
    }
    engine->mode = mode;
    engine->fps = fps;
    engine->algoType = algoType;
    engine->resize = resize;
    copyString(env, outputFolder, engine->outputFolder, sizeof engine->outputFolder);
    return (jlong) (intptr_t) engine;
}

JNIEXPORT jboolean JNICALL PKG(driver_vitalsigns_VitalSignsSdkDriver_create_1outputs_1sub_1folder)(JNIEnv *env, jobject self, jstring date) {
    Engine *engine = engineOf(env, self);
    char name[64];
    if (engine == NULL || engine->outputFolder[0] == 0) return JNI_FALSE;
    copyString(env, date, name, sizeof name);
    snprintf(engine->currentFolder, sizeof engine->currentFolder, "%s/%s", engine->outputFolder, name);
    return mkdir(engine->currentFolder, 0775) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL PKG(driver_vitalsigns_VitalSignsSdkDriver_get_1current_1output_1folder)(JNIEnv *env, jobject self) {
    Engine *engine = engineOf(env, self);
    return engine == NULL || engine->currentFolder[0] == 0 ? NULL : (*env)->NewStringUTF(env, engine->currentFolder);
}

/* Measuring needs a valid licence, which this stand-in never grants: the licence status comes back. */
JNIEXPORT jint JNICALL PKG(driver_vitalsigns_VitalSignsSdkDriver_start_1hrv)(JNIEnv *env, jobject self, jlong handle, jint enabled) {
    return licenseStatus;
}

/* Nothing is measured, so the queue stays empty; the wait keeps the poller from spinning. */
JNIEXPORT jobject JNICALL PKG(driver_vitalsigns_VitalSignsSdkDriver_poll_1result_1message_1queue)(JNIEnv *env, jobject self, jlong handle) {
    usleep(20000);
    return NULL;
}

JNIEXPORT jobject JNICALL PKG(driver_vitalsigns_VitalSignsSdkDriver_finish_1measuring)(JNIEnv *env, jobject self, jlong handle, jint reportTypes, jboolean quality) {
    return newObject(env, "ai/velteren/hrv/api/v4/vitals/VitalSignsResults", "()V");
}

/*
 * A frame's region of interest, by the thresholds of the models folder: for a finger (PPG) the
 * whole frame once it is red enough to be covered by a lit finger, for a face (RPPG) the centre
 * half of a frame bright enough to show one. The mean colour is always given; no head angles are estimated.
 */
JNIEXPORT jobject JNICALL PKG(driver_vitalsigns_VitalSignsSdkDriver_process)(JNIEnv *env, jobject self, jlong handle, jobject bitmap, jdouble timestamp, jstring stamp) {
    Engine *engine = (Engine *) (intptr_t) handle;
    jintArray rgb = meanRgb(env, bitmap);
    jintArray roi = NULL;
    if (rgb != NULL) {
        jint mean[3];
        (*env)->GetIntArrayRegion(env, rgb, 0, 3, mean);
        jclass cls = (*env)->GetObjectClass(env, bitmap);
        jint w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
        jint h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
        jint box[4] = {0, 0, 0, 0};
        if (engine->algoType == 0 && mean[0] > engine->fingerRedToBlue * mean[2] && mean[0] > engine->fingerRedMin) {
            box[2] = w; box[3] = h;
        } else if (engine->algoType == 1 && (mean[0] + mean[1] + mean[2]) / 3 > engine->faceBrightnessMin) {
            box[0] = w / 4; box[1] = h / 4; box[2] = w * 3 / 4; box[3] = h * 3 / 4;
        }
        if (box[2] > 0) {
            roi = (*env)->NewIntArray(env, 4);
            (*env)->SetIntArrayRegion(env, roi, 0, 4, box);
        }
    }
    return newObject(env, "ai/velteren/hrv/processor/ProcessResult", "([I[F[I)V", roi, NULL, rgb);
}
