package com.midelia.android.prometheus.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioRecordTest {

	/** a dated .amr clip recorded from the microphone on the SD card; its length; play, and play again to stop. */
	@Test
	public void recordsAClipAndPlaysItAsAToggle() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String path = AudioRecord.startRecording();
		File clip = new File(path);
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Prometheus/chat/audio"), clip.getParentFile());
		// "20" plus 12 more digits gives 14 digits of date and time, then .amr.
		assertTrue(clip.getName().matches("20\\d{12}\\.amr"));
		assertTrue(clip.exists());
		// The recorder is held only in a private static field, so it is reached by reflection.
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getStaticField(AudioRecord.class, "mRecorder"));
		assertEquals(path, recorder.getOutputPath());
		assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		AudioRecord.stopRecording();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());

		// the device's player reads the clip as 3.2 s long
		clipLasts(path, 3200);
		// 3200 ms is cut to whole seconds: 3.
		assertEquals(3, AudioRecord.getDuration(path));
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Records every MediaPlayer created, so the second call below can be shown to create none.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		AudioRecord.startPlaying(path);
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());
		// A second call while the clip is playing stops and releases that player instead of
		// starting another.
		AudioRecord.startPlaying(path);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertEquals(1, players.size());
	}

	/** Under a second counts as one, longer clips are cut to whole seconds, an unreadable clip is 0. */
	@Test
	public void durationRounding() {
		// The shadow player takes its duration from registered info, so the files need not exist.
		// "missing.amr" has none and reads as 0.
		clipLasts("/sdcard/a.amr", 400);
		clipLasts("/sdcard/b.amr", 2900);
		// 400 ms is raised to the minimum of 1; 2900 ms is cut to 2, not rounded to 3.
		assertEquals(1, AudioRecord.getDuration("/sdcard/a.amr"));
		assertEquals(2, AudioRecord.getDuration("/sdcard/b.amr"));
		assertEquals(0, AudioRecord.getDuration("/sdcard/missing.amr"));
	}

	/** The clip has ended by the time its timer fires: the player is released all the same. */
	@Test
	public void playerOfAnEndedClipIsReleased() throws Exception {
		clipLasts("/sdcard/c.amr", 3200);
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		AudioRecord.startPlaying("/sdcard/c.amr");
		// 3300 ms is past the clip's 3200 ms, so the clip has ended before its timer fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3300));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
	}

	/** Stopped at once, the device refuses to stop the recording: the recorder is released all the same. */
	@Test
	@Config(shadows = NoAudioRecorder.class)
	public void recorderIsReleasedWhenStopFails() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AudioRecord.startRecording();
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getStaticField(AudioRecord.class, "mRecorder"));
		AudioRecord.stopRecording();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
	}

	/** MediaRecorder.stop throws when no audio was received yet */
	@Implements(MediaRecorder.class)
	public static class NoAudioRecorder extends ShadowMediaRecorder {
		@Implementation
		protected void stop() {
			throw new RuntimeException("stop failed.");
		}
	}

	private static void clipLasts(String path, int millis) {
		// The duration is in ms, with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(millis, 0));
	}
}
