/*
 * Holds a keyboard reference; the keyboard's backspace long press passes one to each
 * BackspaceRepeater it starts.
 */
package cn.landania.passguard;

final class KeyboardHolder {
	PassGuardKeyBoard board = null;

	KeyboardHolder(PassGuardKeyBoard kb) {
		board = kb;
	}
}
