/* Stand-in for the BcEngine bank-card recognition library (ym.bankcard.ocr.NativeBcOcr):
 * every call answers as an engine that recognises nothing. */
#include <jni.h>

JNIEXPORT jlong JNICALL Java_ym_bankcard_ocr_NativeBcOcr_GetCardNum(JNIEnv *env, jobject self, jbyteArray y, jint width)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_ym_bankcard_ocr_NativeBcOcr_GetTrnImageThread(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_ym_bankcard_ocr_NativeBcOcr_GetCardNumRectThread(JNIEnv *env, jobject self, jintArray rect)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_ym_bankcard_ocr_NativeBcOcr_RecYuvImg(JNIEnv *env, jobject self, jbyteArray y, jint bTR,
		jint width, jintArray rect, jintArray result, jbyteArray trnImg)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_ym_bankcard_ocr_NativeBcOcr_GetCharInfoThread(JNIEnv *env, jobject self, jintArray firType, jint bTR)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_ym_bankcard_ocr_NativeBcOcr_SaveImageJpg(JNIEnv *env, jobject self, jlong trnImg, jbyteArray data)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_ym_bankcard_ocr_NativeBcOcr_GetCardBinInfo(JNIEnv *env, jobject self, jlong trnImg, jbyteArray buf, jint bTR)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_ym_bankcard_ocr_NativeBcOcr_closeOCR(JNIEnv *env, jobject self, jlongArray node)
{
	return 0;
}
