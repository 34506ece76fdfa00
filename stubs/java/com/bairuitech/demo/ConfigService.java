// Stand-in for the video SDK demo's settings store (outside code): reads the saved settings, with defaults.
package com.bairuitech.demo;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigService {
	public static ConfigEntity LoadConfig(Context context) {
		SharedPreferences sp = context.getSharedPreferences("video_config", Context.MODE_PRIVATE);
		ConfigEntity c = new ConfigEntity();
		c.mConfigMode = sp.getInt("ConfigMode", 0);
		c.mVideoBitrate = sp.getInt("VideoBitrate", 150000);
		c.mVideoQuality = sp.getInt("VideoQuality", 3);
		c.mVideoFps = sp.getInt("VideoFps", 10);
		c.mVideoPreset = sp.getInt("VideoPreset", 3);
		c.mEnableP2P = sp.getInt("EnableP2P", 1);
		c.mVideoOverlay = sp.getInt("VideoOverlay", 1);
		c.mEnableAEC = sp.getInt("EnableAEC", 1);
		c.mUseHWCodec = sp.getInt("UseHWCodec", 0);
		c.mVideoRotateMode = sp.getInt("VideoRotateMode", 0);
		c.mFixColorDeviation = sp.getInt("FixColorDeviation", 0);
		c.mVideoShowGPURender = sp.getInt("VideoShowGPURender", 0);
		c.mVideoAutoRotation = sp.getInt("VideoAutoRotation", 1);
		return c;
	}
}
