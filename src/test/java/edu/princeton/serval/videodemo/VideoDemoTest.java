/*
 * Robolectric tests of VideoDemo's playback, layout and lifecycle. Each test registers the clip,
 * or an exception for its URL, before launching, because the player looks it up when the data
 * source is set. launch records the shadow player and advances the looper. The tests then check
 * the wake lock, the player state, the surface's layout params and the percentage texts.
 */
package edu.princeton.serval.videodemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoDemoTest {
	private static final String URL = "http://media-server.example/bbb2.m4v";
	private ActivityController<VideoDemo> controller;
	/**
	 * Set by the create listener in launch, so it holds the shadow of the player the activity made
	 * most recently.
	 */
	private ShadowMediaPlayer player;

	private MediaServer serve() {
		return new MediaServer(URL, 120000, 1280, 720);
	}

	private VideoDemo launch(int playMs) {
		// With ASSERT, a player call made in an invalid state throws, so a wrong call order fails
		// the test.
		ShadowMediaPlayer.setCreateListener(
				(mp, shadow) -> (player = shadow).setInvalidStateBehavior(InvalidStateBehavior.ASSERT));
		controller = Robolectric.buildActivity(VideoDemo.class).setup();
		idle(playMs);
		return controller.get();
	}

	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private View view(int id) {
		return controller.get().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void assertSurface(int width, int height) {
		assertEquals(width, view(R.id.surface_view).getLayoutParams().width);
		assertEquals(height, view(R.id.surface_view).getLayoutParams().height);
	}

	@Test
	public void launchHoldsWakeLockAndPlaysTheUrl() {
		serve();
		// With a 5000 ms preparation delay, launch(0) still sees PREPARING, and only after 5000
		// more ms does the player reach STARTED.
		ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(URL)).setPreparationDelay(5000);
		launch(0);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(DataSource.toDataSource(URL), player.getDataSource());
		assertEquals(State.PREPARING, player.getState());
		idle(5000);
		assertEquals(State.STARTED, player.getState());
	}

	@Test
	public void sizeReportSizesSurfaceToThreeQuartersOfScreenWithClipAspect() {
		serve();
		launch(10);
		// The clip's aspect ratio gives the height: 625 * 720 / 1280 = 351.6, which becomes 352.
		assertSurface(625, 352);
	}

	@Test
	public void bufferingReportShowsPlayedShareAndBufferAheadFlooredAtZero() {
		// At 30 s of 120 s, 25% has been played and 60 - 25 = 35% is buffered ahead. At 60 s, 20 -
		// 50 is negative, so the text shows 0%.
		serve().bufferedAt(30000, 60).bufferedAt(60000, 20);
		launch(30000);
		assertEquals("Played: 25%", text(R.id.played_pct));
		assertEquals("Buffered: 35%", text(R.id.buffered_pct));
		idle(30000);
		assertEquals("Buffered: 0%", text(R.id.buffered_pct));
	}

	@Test
	public void tapOnSurfaceTogglesFullScreenAndOtherViewsChangeNothing() {
		serve();
		// Handing toggleFull the metrics view must leave the layout as it was; only the surface
		// toggles it.
		launch(10).toggleFull(view(R.id.metrics));
		assertSurface(625, 352);
		view(R.id.surface_view).performClick();
		// The full size keeps the aspect ratio: 835 * 720 / 1280 = 469.7, which becomes 470.
		assertSurface(835, 470);
		assertEquals(View.GONE, view(R.id.metrics).getVisibility());
		view(R.id.surface_view).performClick();
		assertSurface(625, 352);
		assertEquals(View.VISIBLE, view(R.id.metrics).getVisibility());
	}

	@Test
	public void urlThatFailsToOpenLeavesActivityRunningAndReleasesPlayer() {
		// Makes setting this URL as the data source throw, so the failure path runs during launch.
		ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("unreachable"));
		assertFalse(launch(0).isFinishing());
		assertEquals(State.END, player.getState());
		controller.destroy();
	}

	@Test
	public void errorDuringPlaybackIsHandledAndReleasesPlayer() {
		serve();
		launch(1000);
		player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		// Unhandled, the player would call onCompletion and stay in ERROR.
		assertEquals(State.END, player.getState());
		// Called after the player was released, this must not throw, even with a null holder and
		// zero sizes.
		controller.get().surfaceChanged(null, 0, 0, 0);
		controller.destroy();
	}

	@Test
	public void pauseReleasesWakeLockUntilResumeAndDestroyReleasesPlayer() {
		serve();
		launch(1000);
		controller.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.pause().stop().destroy();
		assertEquals(State.END, player.getState());
	}
}
