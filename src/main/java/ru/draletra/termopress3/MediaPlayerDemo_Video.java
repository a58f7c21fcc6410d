/*
 * Creates the player in onCreate, but starts it only once the SurfaceView's surface exists, since
 * the player needs a display to draw on. Losing the surface pauses playback, and a new surface
 * resumes it with start. The end of playback finishes the activity, and onDestroy releases the
 * player.
 */
package ru.draletra.termopress3;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Plays the instruction video (raw/shaiba10) on the layout's SurfaceView and closes when it ends.
 */
public class MediaPlayerDemo_Video extends Activity implements SurfaceHolder.Callback,
		MediaPlayer.OnCompletionListener {
	private MediaPlayer player;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mediaplayer_2);
		player = MediaPlayer.create(this, R.raw.shaiba10);
		if (player == null) {	// видео не открылось
			finish();
			return;
		}
		player.setOnCompletionListener(this);
		SurfaceView surface = (SurfaceView) findViewById(R.id.surface);
		surface.getHolder().addCallback(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (player != null) {
			// Once released, the player cannot be used again, so the field is cleared for the
			// surface callbacks.
			player.release();
			player = null;
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (player != null) {
			player.setDisplay(holder);
			player.start();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (player != null) {	// свернули - пауза, surfaceCreated продолжит
			player.pause();
		}
	}

	public void onCompletion(MediaPlayer mp) {
		finish();
	}
}
