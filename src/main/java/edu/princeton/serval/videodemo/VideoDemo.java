/*
 * Streams a remote video into a SurfaceView and shows how much has been played and buffered.
 * onCreate registers the surface callbacks, takes a screen-bright wake lock, records the display
 * height, and starts asynchronous preparation. The MediaPlayer callbacks then drive everything:
 * onVideoSizeChanged derives widths from the video aspect ratio, onPrepared sizes the surface and
 * starts playback, and onBufferingUpdate refreshes two text views. The player, holder and size
 * fields are shared across these callbacks, and toggleFull switches between the normal and
 * full-height sizes. The wake lock is held while resumed and released on pause and destroy.
 */
package edu.princeton.serval.videodemo;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class VideoDemo extends Activity implements MediaPlayer.OnErrorListener,
			MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
			MediaPlayer.OnPreparedListener, SurfaceHolder.Callback,
			MediaPlayer.OnVideoSizeChangedListener {

	private static final String TAG = "ServalDemo";
	/**
	 * Fraction of the display height the video gets in normal mode.
	 */
	private static final double HEIGHT_PCT = 0.75;
	
	private MediaPlayer mp;
	/**
	 * The heights are set in onCreate, but the widths stay 0 until onVideoSizeChanged runs.
	 */
	private int vWidth, vHeight, fWidth, fHeight;
	private SurfaceView mPreview;
	private SurfaceHolder holder;
	private PowerManager.WakeLock wakeLock;
	/**
	 * True while toggleFull has the view at full-screen size.
	 */
	private boolean full = false;
	private double aspect;
	
	private static final String URL = "http://media-server.example/bbb2.m4v";
	
	private static void log(String msg) {
		Log.i(TAG, msg);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.main);

		// Set up the preview surface and listen for its changes
		mPreview = findViewById(R.id.surface_view);
		holder = mPreview.getHolder();
		holder.addCallback(this);
		
		// Acquire wakelock
		PowerManager pm = (PowerManager) 
				getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, 
				"SVD wakelock");
		wakeLock.acquire();
		
		// We need to measure height for later
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		fHeight = dm.heightPixels;
		// For example, a 1920 px display height gives a normal-mode height of 1440.
		vHeight = (int) (dm.heightPixels * HEIGHT_PCT);
		
		// Runs after the heights are stored, so the size callbacks can rely on them.
		playVideo();
	}

	@Override
	public void onResume() {
		super.onResume();
		// onCreate already acquired the lock, so this guard keeps the first resume from acquiring
		// it a second time.
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	@Override
	public void onPause() {
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		super.onPause();
	}

	/** When the activity is destroyed, release our MediaPlayer and
	 * WakeLock **/
	@Override
	public void onDestroy() {
		if (mp != null) {
			// mp is null here if setup or playback failed earlier.
			if (mp.isPlaying()) {
				mp.stop();
			}
			mp.release();
		}

		// The lock is released only while held, since onPause may have released it.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}		
		
		super.onDestroy();		
	}
	

	private void playVideo() {
		try {
			mp = new MediaPlayer();
			mp.setOnVideoSizeChangedListener(this);
			mp.setOnInfoListener(this);
			mp.setOnErrorListener(this);
			mp.setOnBufferingUpdateListener(this);
			mp.setOnCompletionListener(this);
			mp.setOnPreparedListener(this);
			
			log("Setting data source: " + URL);
			mp.setDataSource(URL);
			log("Data source set.");
			
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setDisplay(mPreview.getHolder());
			
			log("Preparing...");
			// Returns at once; playback begins later in onPrepared.
			mp.prepareAsync();
			log("Prepare started.");
		} catch (Exception e) {
			// On any setup failure the player is discarded and mp set to null, so later null
			// checks skip it.
			Log.e(TAG, "error!: " + e.getMessage(), e);
			if (mp != null) {
				mp.reset();
				mp.release();
				mp = null;
			}
		}
	}
	
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e(TAG, "onError--->   what:" + what + "    extra:" + extra);
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            // Clearing the field keeps onDestroy and surfaceChanged from touching the released
            // player.
            mp = null;
        }
        // Returning true marks the error as handled, so the completion listener is not invoked for
        // it.
        return true;
    }

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Integer percent of the video played, e.g. 30000 ms of 120000 gives 25.
		int elapsed = mp.getCurrentPosition() * 100 / mp.getDuration();
		// Buffered share ahead of the play head, clamped at zero: 40 buffered with 25 played gives
		// 15.
		int remaining = (percent - elapsed) > 0 ? (percent - elapsed) : 0;
		log("Played: " + elapsed + ", Total: " + percent + ", Paused: " + 
				!mp.isPlaying());
		
		TextView tv = findViewById(R.id.played_pct);
		tv.setText("Played: " + elapsed + "%");
		
		tv = findViewById(R.id.buffered_pct);
		tv.setText("Buffered: " + remaining + "%");
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		log("onCompletion called");
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		Log.d(TAG, "onPrepared called");
		Log.i(TAG, "Duration: " + mp.getDuration());
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Uses the width and height computed in onVideoSizeChanged.
		holder.setFixedSize(vWidth, vHeight);
		mp.setDisplay(holder);
		
		if (!mp.isPlaying()) {
			mp.start();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) {
		Log.d(TAG, "surfaceCreated called");
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
		Log.d(TAG, "surfaceChanged called " + width + "|" + height);
		if (mp != null) {
			// Reattaches the output to the changed surface, but only while a player exists.
			mp.setDisplay(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log.d(TAG, "surfaceDestroyed called");
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// From the video aspect ratio and the precomputed heights, we can
		// calculate the view widths for normal and full-screen mode
		aspect = (double) width / height;
		// For example, 1280x720 gives aspect 1.78, so a height of 1440 yields a width of 2560, and
		// a height of 1920 yields a full-screen width of 3413.
		vWidth = (int) (aspect * vHeight);
		fWidth = (int) (aspect * fHeight);

		mPreview.setLayoutParams(new LinearLayout.LayoutParams(vWidth, vHeight));
		holder = mPreview.getHolder();
		holder.setFixedSize(vWidth, vHeight);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.d(TAG, "==> INFO: " + what + " | " + extra);
		return false;
	}
	
	public void toggleFull(View view) {
		// Only taps on the video surface switch the mode.
		if (view.getId() != R.id.surface_view) {
			return;
		}
		
		// Leaving full screen restores the normal size and shows the metrics panel. Entering it
		// fills the display height and hides the panel.
		if (full) {
			mPreview.setLayoutParams(new LinearLayout.LayoutParams(vWidth, vHeight));
			holder = mPreview.getHolder();
			holder.setFixedSize(vWidth, vHeight);
			findViewById(R.id.metrics).setVisibility(View.VISIBLE);
		} else {
			mPreview.setLayoutParams(new LinearLayout.LayoutParams(fWidth, fHeight));
			holder = mPreview.getHolder();
			holder.setFixedSize(fWidth, fHeight);
			findViewById(R.id.metrics).setVisibility(View.GONE);
		}

		// Flipped only after the resize, so it records the mode now shown.
		full = !full;
	}
}
