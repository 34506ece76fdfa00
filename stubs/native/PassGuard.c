/* Stand-in for the PassGuard native library: the keyboard's work is done in Java
 * (cn.landania.passguard); this library only lets PasswordPopup's static block load it. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	return JNI_VERSION_1_6;
}
