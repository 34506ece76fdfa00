/*
 * Lays out the two-way video screen and hands its views to an AnyChatVideoHandler, which also
 * receives the switch-camera and end-call clicks. onCreate reads the call's parameters from the
 * intent extras that MainActivity's startDoubleVideo puts there, with 0 for a missing int, and
 * starts the handler; onDestroy finishes it. The getters give the handler the two surfaces and
 * buttons, and getMessageTextView appends a fresh text line to layout_messages on each call.
 */
package com.torvora.app.sjkh.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvora.app.sjkh.AppResources;

/**
 * 双向视频见证页面，由 AnyChatVideoHandler 驱动
 */
public class DoubleVideoActivity extends Activity {
	private SurfaceView remoteSurfaceView;
	private SurfaceView localSurfaceView;
	private Button switchCameraButton;
	private Button endCallButton;
	private LinearLayout messageLayout;
	private AnyChatVideoHandler videoHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.Layout.activity_double_video);
		remoteSurfaceView = (SurfaceView) findViewById(AppResources.Id.surfaceView_remote);
		localSurfaceView = (SurfaceView) findViewById(AppResources.Id.surfaceView_local);
		switchCameraButton = (Button) findViewById(AppResources.Id.button_switch_camera);
		endCallButton = (Button) findViewById(AppResources.Id.button_end_call);
		messageLayout = (LinearLayout) findViewById(AppResources.Id.layout_messages);

		videoHandler = new AnyChatVideoHandler(this, this);
		switchCameraButton.setOnClickListener(videoHandler);
		endCallButton.setOnClickListener(videoHandler);
		Intent intent = getIntent();
		videoHandler.start(intent.getStringExtra("authKey"), intent.getIntExtra("localUserId", 0),
				intent.getIntExtra("remoteUserId", 0), intent.getStringExtra("serverAddress"),
				intent.getIntExtra("serverPort", 0), intent.getIntExtra("roomId", 0));
	}

	@Override
	protected void onDestroy() {
		videoHandler.finish();
		super.onDestroy();
	}

	public SurfaceView getRemoteSurfaceView() {
		return remoteSurfaceView;
	}

	public SurfaceView getLocalSurfaceView() {
		return localSurfaceView;
	}

	public Button getSwitchCameraButton() {
		return switchCameraButton;
	}

	public Button getEndCallButton() {
		return endCallButton;
	}

	/** A new line under the agent's messages shown so far. */
	public TextView getMessageTextView() {
		TextView line = new TextView(this);
		// Each added line shows at most four lines of text; lines keep accumulating in
		// layout_messages and none are removed here.
		line.setMaxLines(4);
		messageLayout.addView(line);
		return line;
	}
}
