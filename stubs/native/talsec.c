/* Stand-in for the security library's native library (not to be had): it loads; its checks are in Natives.java. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
