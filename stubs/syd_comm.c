/*
 * Stand-in for the device vendor's libsyd_comm, which can't be had here.
 * It gives the four natives that pelvobex.jni.CommcenterDc declares:
 * CalcCrc16 (CRC-16/CCITT, polynomial 0x1021, initial 0xFFFF, high byte first),
 * XORCRC (one byte, the XOR of the bytes), and Encrypt/Decrypt, a plain
 * reversible cipher that is not the vendor's.
 */
#include <jni.h>

static jbyteArray bytes(JNIEnv *env, const jbyte *b, jsize n)
{
    jbyteArray out = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, out, 0, n, b);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_pelvobex_jni_CommcenterDc_CalcCrc16(JNIEnv *env, jclass cls, jbyteArray s, jchar uiLen)
{
    jbyte *p = (*env)->GetByteArrayElements(env, s, NULL);
    unsigned short crc = 0xFFFF;
    for (int i = 0; i < uiLen; i++) {
        crc ^= (unsigned short)((unsigned char)p[i] << 8);
        for (int k = 0; k < 8; k++)
            crc = (crc & 0x8000) ? (unsigned short)((crc << 1) ^ 0x1021) : (unsigned short)(crc << 1);
    }
    (*env)->ReleaseByteArrayElements(env, s, p, JNI_ABORT);
    jbyte out[2] = { (jbyte)(crc >> 8), (jbyte)crc };
    return bytes(env, out, 2);
}

JNIEXPORT jbyteArray JNICALL Java_pelvobex_jni_CommcenterDc_XORCRC(JNIEnv *env, jclass cls, jbyteArray s, jchar uiLen)
{
    jbyte *p = (*env)->GetByteArrayElements(env, s, NULL);
    jbyte x = 0;
    for (int i = 0; i < uiLen; i++)
        x ^= p[i];
    (*env)->ReleaseByteArrayElements(env, s, p, JNI_ABORT);
    return bytes(env, &x, 1);
}

static jbyteArray crypt(JNIEnv *env, jbyteArray s)
{
    jsize n = (*env)->GetArrayLength(env, s);
    jbyteArray out = (*env)->NewByteArray(env, n);
    jbyte *p = (*env)->GetByteArrayElements(env, s, NULL);
    jbyte *q = (*env)->GetByteArrayElements(env, out, NULL);
    for (jsize i = 0; i < n; i++)
        q[i] = (jbyte)(p[i] ^ 0xA5);
    (*env)->ReleaseByteArrayElements(env, out, q, 0);
    (*env)->ReleaseByteArrayElements(env, s, p, JNI_ABORT);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_pelvobex_jni_CommcenterDc_Encrypt(JNIEnv *env, jclass cls, jbyteArray s)
{
    return crypt(env, s);
}

JNIEXPORT jbyteArray JNICALL Java_pelvobex_jni_CommcenterDc_Decrypt(JNIEnv *env, jclass cls, jbyteArray s)
{
    return crypt(env, s);
}
