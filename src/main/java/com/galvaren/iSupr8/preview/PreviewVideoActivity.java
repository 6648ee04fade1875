/*
 * Builds its screen in code: a full-screen VideoView with a MediaController for pausing and
 * seeking, set to the extra's path and started at once. Registering itself as the completion
 * listener is what closes the screen at the video's end.
 */
package com.galvaren.iSupr8.preview;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.galvaren.iSupr8.activities.BaseActivity;

/**
 * Plays the file named by the "vid_name" extra full screen, and closes when it ends.
 */
public class PreviewVideoActivity extends BaseActivity implements MediaPlayer.OnCompletionListener {

	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; a window feature requested after content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		videoView = new VideoView(this);
		setContentView(videoView);
		videoView.setMediaController(new MediaController(this));
		videoView.setOnCompletionListener(this);
		String name = getIntent().getStringExtra("vid_name");
		logD("playing " + name);
		videoView.setVideoPath(name);
		videoView.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		finish();
	}
}
