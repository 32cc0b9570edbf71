// Stand-in for the media server and the phone's player: serves a clip to Robolectric's MediaPlayer
// and reports its frame size and buffering to the listeners that the app set.
package edu.princeton.serval.videodemo;

import android.media.MediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class MediaServer {
	private final MediaInfo clip;

	/** Serves the clip at the URL; its frame size is reported just after playback starts. */
	public MediaServer(String url, int durationMs, int width, int height) {
		clip = new MediaInfo(durationMs, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), clip);
		clip.scheduleEventAtOffset(1, (mp, shadow) -> {
			// Started from onPrepared, Robolectric's player queues each event twice: drop the twin.
			shadow.getHandler().removeMessages(ShadowMediaPlayer.MEDIA_EVENT);
			ReflectionHelpers.<MediaPlayer.OnVideoSizeChangedListener>getField(mp, "mOnVideoSizeChangedListener")
					.onVideoSizeChanged(mp, width, height);
		});
	}

	/** Reports the buffered percentage when playback reaches the offset. */
	public MediaServer bufferedAt(int offsetMs, int percent) {
		clip.scheduleEventAtOffset(offsetMs, (mp, shadow) -> ReflectionHelpers
				.<MediaPlayer.OnBufferingUpdateListener>getField(mp, "mOnBufferingUpdateListener")
				.onBufferingUpdate(mp, percent));
		return this;
	}
}
