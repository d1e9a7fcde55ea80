/* Stand-in for the native "qxinput" library behind com.sysato.remote.sdk.global.NativeMethods
 * (key injection into the system input queue). Injecting keys needs system rights, which an app on
 * an ordinary device does not have: like such a device, every injection is refused (false). */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_com_sysato_remote_sdk_global_NativeMethods_keyDown(JNIEnv *env, jclass clazz, jint keyCode) {
    (void) env; (void) clazz; (void) keyCode;
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_sysato_remote_sdk_global_NativeMethods_keyUp(JNIEnv *env, jclass clazz, jint keyCode) {
    (void) env; (void) clazz; (void) keyCode;
    return JNI_FALSE;
}
