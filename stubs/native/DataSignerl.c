/*
 * Stand-in for the native card library behind it.soltaria.crypt.DataSignerl (GetATR); no registry
 * serves it. No reader is read: the card's ATR is the text of the environment variable
 * DATASIGNERL_ATR. Without it GetATR returns the PC/SC "no smart card" code and leaves ATR unset.
 * Built by the Maven build into target/libDataSignerl.so.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define SCARD_E_NO_SMARTCARD ((jint) 0x8010000C)

JNIEXPORT jint JNICALL Java_it_soltaria_crypt_DataSignerl_GetATR(JNIEnv *env, jobject self)
{
    const char *atr = getenv("DATASIGNERL_ATR");
    if (atr == NULL || *atr == '\0')
        return SCARD_E_NO_SMARTCARD;
    jsize len = (jsize) strlen(atr);
    jbyteArray bytes = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) atr);
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "ATR", "[B");
    (*env)->SetObjectField(env, self, field, bytes);
    return 0;
}
