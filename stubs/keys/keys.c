/*
 * Stand-in for the native library "keys" (System.loadLibrary("keys") in MainService), which holds an API key
 * this project does not have: it holds no key, and MainService.getApiKey() returns an empty string.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_miverel_esafemepro_services_MainService_getApiKey(JNIEnv *env, jobject thiz)
{
    (void) thiz;
    return (*env)->NewStringUTF(env, "");
}
