/*
 * Launches VideoDemo under Robolectric with a 120 s, 1280x720 clip that reports 30, 60 and 100
 * percent buffered at 10, 30 and 60 s. It then advances the main looper in steps, taps the surface
 * twice and prints what the screen shows after each step before tearing the activity down.
 */
package edu.princeton.serval.videodemo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start: VideoDemo launched in its host, its URL served by the stand-in; prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class VideoDemoRun {
	@Test
	public void run() {
		new MediaServer("http://media-server.example/bbb2.m4v", 120000, 1280, 720)
				.bufferedAt(10000, 30).bufferedAt(30000, 60).bufferedAt(60000, 100);
		ActivityController<VideoDemo> controller = Robolectric.buildActivity(VideoDemo.class).setup();
		VideoDemo app = controller.get();
		int at = 0;
		// Idle steps add up, so the labels read 1, 11, 31, 61 and 121 s, the last one past the
		// clip's 120 s length.
		for (int step : new int[] {1, 10, 20, 30, 60}) {
			show(app, step * 1000, "at " + (at += step) + " s");
		}
		app.findViewById(R.id.surface_view).performClick();
		show(app, 10, "after a tap");
		app.findViewById(R.id.surface_view).performClick();
		show(app, 10, "after a second tap");
		// Runs the lifecycle in order so the activity's own cleanup runs before the test ends.
		controller.pause().stop().destroy();
	}

	/**
	 * Advancing the main looper lets queued media events and posted updates run before the views
	 * are read.
	 */
	private static void show(VideoDemo app, int idleMs, String when) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(idleMs));
		View surface = app.findViewById(R.id.surface_view);
		System.out.println("Screen " + when + ": " + ((TextView) app.findViewById(R.id.played_pct)).getText()
				+ ", " + ((TextView) app.findViewById(R.id.buffered_pct)).getText() + ", surface "
				+ surface.getWidth() + "x" + surface.getHeight() + ", metrics "
				+ (app.findViewById(R.id.metrics).isShown() ? "shown" : "hidden"));
	}
}
