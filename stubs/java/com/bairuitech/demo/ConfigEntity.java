// Stand-in for the video SDK demo's settings holder (outside code, written from its callers).
package com.bairuitech.demo;

public class ConfigEntity {
	public int mConfigMode;
	public int mVideoBitrate;
	public int mVideoQuality;
	public int mVideoFps;
	public int mVideoPreset;
	public int mEnableP2P;
	public int mVideoOverlay;
	public int mEnableAEC;
	public int mUseHWCodec;
	public int mVideoRotateMode;
	public int mFixColorDeviation;
	public int mVideoShowGPURender;
	public int mVideoAutoRotation;
}
