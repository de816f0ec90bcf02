/* Stand-in for the licence library "auth" (License.stringFromJNI). The real library is not to be
 * had; this one decodes no key and always refuses: every key gives an empty licence text. */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL
Java_pl_draterel_parcellogger_model_License_stringFromJNI(JNIEnv *env, jobject self, jstring encoded) {
    return (*env)->NewByteArray(env, 0);
}
