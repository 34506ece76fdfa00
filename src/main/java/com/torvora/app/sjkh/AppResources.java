/*
 * Gathers the app's generated resource ids as int constants, grouped by resource type in nested
 * classes (Layout, Id, Color, Style, DrawableIds, Strings), so the rest of the SDK imports this
 * class instead of the app module's R.
 */
package com.torvora.app.sjkh;

import com.torvora.khapp.aijian.R;

/**
 * The SDK's own names for the app's resources, each pointing at the R that aapt makes.
 */
public final class AppResources {

	/**
	 * Private, so the class can't be instantiated; only its static nested constants are used.
	 */
	private AppResources() {
	}

	/**
	 * Layout ids for setContentView or inflate; MainActivity inflates activity_main, and
	 * DoubleVideoActivity sets activity_double_video.
	 */
	public static final class Layout {
		/**
		 * Each field copies the R field of the same name. Adding, renaming or removing a resource
		 * needs the matching line here changed too, or this class no longer compiles.
		 */
		public static final int activity_bank_orc_camera = R.layout.activity_bank_orc_camera;
		public static final int activity_double_video = R.layout.activity_double_video;
		public static final int activity_main = R.layout.activity_main;
		public static final int activity_single_video_preivew = R.layout.activity_single_video_preivew;
		public static final int activity_singlevieo2 = R.layout.activity_singlevieo2;
		public static final int pass_guard_window = R.layout.pass_guard_window;
		public static final int svideo_activity_anychat = R.layout.svideo_activity_anychat;
		public static final int svideo_activity_main = R.layout.svideo_activity_main;
	}

	/**
	 * View ids for findViewById. webView is used by MainActivity. surfaceView_remote,
	 * surfaceView_local, button_switch_camera, button_end_call and layout_messages are used by
	 * DoubleVideoActivity.
	 */
	public static final class Id {
		public static final int bt_cancel = R.id.bt_cancel;
		public static final int bt_flash = R.id.bt_flash;
		public static final int button_end_call = R.id.button_end_call;
		public static final int button_switch_camera = R.id.button_switch_camera;
		public static final int cameraSurfaceView1 = R.id.cameraSurfaceView1;
		public static final int camera_finderView = R.id.camera_finderView;
		public static final int camera_sv = R.id.camera_sv;
		public static final int chronometer1 = R.id.chronometer1;
		public static final int green_frame_textView = R.id.green_frame_textView;
		public static final int green_frame_view = R.id.green_frame_view;
		public static final int imageView_back = R.id.imageView_back;
		public static final int imageView_overturn = R.id.imageView_overturn;
		public static final int imageView_start = R.id.imageView_start;
		public static final int imageView_timebg = R.id.imageView_timebg;
		public static final int imageView_use = R.id.imageView_use;
		public static final int imageView_video_prompt = R.id.imageView_video_prompt;
		public static final int imageView_video_prompt2 = R.id.imageView_video_prompt2;
		public static final int imgbtn_back = R.id.imgbtn_back;
		public static final int iv_start_txt = R.id.iv_start_txt;
		public static final int layout_preview = R.id.layout_preview;
		public static final int layout_preview_ = R.id.layout_preview_;
		public static final int layout_record = R.id.layout_record;
		public static final int layout_messages = R.id.layout_messages;
		public static final int layout_submit = R.id.layout_submit;
		public static final int linearLayoutText = R.id.linearLayoutText;
		public static final int passCancel = R.id.passCancel;
		public static final int passEdit = R.id.passEdit;
		public static final int passSure = R.id.passSure;
		public static final int start_record = R.id.start_record;
		public static final int stop_record = R.id.stop_record;
		public static final int surfaceView1 = R.id.surfaceView1;
		public static final int surfaceView_anychat = R.id.surfaceView_anychat;
		public static final int surfaceView_local = R.id.surfaceView_local;
		public static final int surfaceView_remote = R.id.surfaceView_remote;
		public static final int textView_link = R.id.textView_link;
		public static final int textView_reRecord = R.id.textView_reRecord;
		public static final int timer_txt = R.id.timer_txt;
		public static final int tip_text_begin = R.id.tip_text_begin;
		public static final int tv_alert_txt = R.id.tv_alert_txt;
		public static final int videoView_preview = R.id.videoView_preview;
		public static final int video_one_textView1 = R.id.video_one_textView1;
		public static final int webView = R.id.webView;
	}

	/**
	 * Reached as AppResources.Color, which keeps it apart from android.graphics.Color in code that
	 * imports that class.
	 */
	public static final class Color {
		public static final int theme_color = R.color.theme_color;
	}

	public static final class Style {
		public static final int PopupAnimation = R.style.PopupAnimation;
	}

	/**
	 * Named DrawableIds, so it doesn't clash with android.graphics.drawable.Drawable in files that
	 * import both.
	 */
	public static final class DrawableIds {
		public static final int bg = R.drawable.bg;
		public static final int crh_end = R.drawable.crh_end;
		public static final int crh_upload = R.drawable.crh_upload;
		public static final int crh_video_play = R.drawable.crh_video_play;
		public static final int ic_pause = R.drawable.ic_pause;
		public static final int ic_satrt_record_txt = R.drawable.ic_satrt_record_txt;
		public static final int ic_start = R.drawable.ic_start;
		public static final int ic_stop_txt = R.drawable.ic_stop_txt;
	}

	/**
	 * String resource ids, to be read with getString; the texts themselves live in the app's
	 * string resources.
	 */
	public static final class Strings {
		public static final int anychat_login_name = R.string.anychat_login_name;
		public static final int anychat_login_password = R.string.anychat_login_password;
		public static final int anychat_room_password = R.string.anychat_room_password;
		public static final int crh_server_domain = R.string.crh_server_domain;
	}
}
