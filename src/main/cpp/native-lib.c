/* native-lib: the protocol's encryption for Common.JNIEncrypt/JNIDecrypt (AES/CBC/PKCS5, Base64), done by Common.Encrypt/Decrypt. */
#include <jni.h>

static jstring call(JNIEnv *env, jclass cls, const char *name, jstring text) {
    jmethodID m = (*env)->GetStaticMethodID(env, cls, name, "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, cls, m, text);
}

JNIEXPORT jstring JNICALL Java_com_welvalix_smarthome_core_classes_Common_JNIEncrypt(JNIEnv *env, jclass cls, jstring text) {
    return call(env, cls, "Encrypt", text);
}

JNIEXPORT jstring JNICALL Java_com_welvalix_smarthome_core_classes_Common_JNIDecrypt(JNIEnv *env, jclass cls, jstring text) {
    return call(env, cls, "Decrypt", text);
}
