package ym.bankcard.ocr;

import android.os.Handler;

/**
 * 银行卡识别引擎 BcEngine 的本地接口。
 */
public class NativeBcOcr {

	static {
		// Failing to load "BcEngine" throws UnsatisfiedLinkError, an Error, so this catch never
		// handles it and class loading still fails.
		try {
			System.loadLibrary("BcEngine");
		} catch (Exception e) {

		}
	}

	private static Handler handler = null;

	/**
	 * Leaves any handler set by an earlier instance in place.
	 */
	public NativeBcOcr() {
	}

	public NativeBcOcr(Handler handler) {
		// The handler field is static, so each construction with a handler replaces it for every
		// instance.
		NativeBcOcr.handler = handler;
	}

	/**
	 * 获取银行卡号
	 *
	 * @param Y        Y数据
	 * @param PreWidth 图片宽度
	 */
	public native long GetCardNum(byte[] Y, int PreWidth);

	public native long GetTrnImageThread();

	/**
	 * @param rect 矩形坐标数组
	 */
	public native int GetCardNumRectThread(int[] rect);

	/**
	 * 解析YUV图
	 *
	 * @param Y   Y数据
	 * @param bTR
	 * @param rect
	 * @param result
	 * @param mTrnImg
	 */
	public native int RecYuvImg(byte[] Y, int bTR, int PreWidth, int[] rect, int[] result, byte[] mTrnImg);

	public native int GetCharInfoThread(int[] FirType, int bTR);

	public native long SaveImageJpg(long trnImg, byte[] trnImageData);

	public native int GetCardBinInfo(long trnImg, byte[] bufUnion, int bTR);

	public native int closeOCR(long[] node);

}
