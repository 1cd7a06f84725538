/*
 * Runs the player UI end to end. start serves the stub content server, so rows 0 and 1 are its two
 * channels, and channels added with addChannel land at rows 2 and 3 in the order added. Taps,
 * double taps, swipes and pinches are built as MotionEvents and dispatched straight to the list,
 * the video surfaces or the controls; run or waitUntil then lets app time pass before the checks.
 * Results are read from fields of the activity and of the static app object, and video rectangles
 * are compared through both surfaces' layout params. Some tests open local UDP sockets to receive
 * what the app sends.
 */
package com.zenbenia.InStreamPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import vf.protobuf.Vfbenchmark;

/**
 * Playback as a user runs it: rows tapped in the channel list, the player stand-in opening the
 * channel, the controls and gestures over the video, statistics, language, volume and talkback.
 * The content server gives the two default channels; other channels are added through the form.
 */
public class PlaybackTest extends PlayerTestBase {
	/**
	 * Typed into the form as the passphrase, then expected back unchanged from the app.
	 */
	private static final String SRT_KEY = "0123456789ab";

	/**
	 * passFirstRun(true) opts out of usage data; after it, no first-run dialog covers the list.
	 */
	private void start() throws Exception {
		serve(SERVER_FILES);
		startActivity();
		passFirstRun(true);
	}

	/** + icon, then the given form fields typed (String) or clicked (null), then Save. */
	private void addChannel(Object... idValue) {
		activity.findViewById(R.id.newChannel).performClick();
		run(100);
		// idValue holds id, value pairs: a String is typed into the EditText with that id, while
		// null clicks the view instead, which is how switches and the SRT button are set. An odd
		// count fails on the missing value.
		for (int i = 0; i < idValue.length; i += 2) {
			View v = activity.findViewById((Integer) idValue[i]);
			if (idValue[i + 1] == null)
				v.performClick();
			else
				((EditText) v).setText((String) idValue[i + 1]);
		}
		// The saved channel becomes the next row after the existing ones; the tests play it at row
		// 2 or 3.
		activity.findViewById(R.id.saveChannel).performClick();
		run(100);
	}

	private void touch(View v, int action, long down, long at, float x, float y) {
		// A single-pointer event with no meta state; recycling returns it to the pool once it has
		// been dispatched.
		MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private void tap(View v, float x, float y) {
		// Down and up come 50 ms apart at one point; two of these in a row make a double tap.
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, t, t, x, y);
		touch(v, MotionEvent.ACTION_UP, t, t + 50, x, y);
	}

	/** Taps the row and waits until the player has reported its picture and the UI took it. */
	private void play(int row) {
		// getChildAt counts only the rows on screen, so the index is shifted by the first visible
		// position; the tap lands at x 100, half way down the row.
		View r = activity.list.getChildAt(row - activity.list.getFirstVisiblePosition());
		tap(activity.list, 100, r.getTop() + r.getHeight() / 2f);
		// Playback counts as started once showProgress is false and a video width has arrived.
		waitUntil(() -> !activity.showProgress && activity.mVideoWidth > 0);
		run(300);
	}

	private void waitUntil(BooleanSupplier done) {
		// Polls in 50 ms steps for at most 60 rounds, about 3 s, and fails if the condition never
		// held.
		for (int i = 0; i < 60 && !done.getAsBoolean(); i++)
			run(50);
		assertTrue(done.getAsBoolean());
	}

	/** A quick finger stroke by (dx, dy) over the software video surface. */
	private void swipe(float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		// Five points from (400, 250) to (400 + dx, 250 + dy), 10 ms apart, then the lift at 50
		// ms; for example, dx -300 moves x from 400 to 100 in steps of 75.
		for (int i = 0; i <= 4; i++)
			touch(activity.surfaceView, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, t, t + 10 * i, 400 + dx * i / 4, 250 + dy * i / 4);
		touch(activity.surfaceView, MotionEvent.ACTION_UP, t, t + 50, 400 + dx, 250 + dy);
		run(300);
	}

	/** Two fingers moving apart (from < to) or together, 'from' and 'to' pixels apart. */
	private void pinch(float from, float to) {
		long t = SystemClock.uptimeMillis();
		// The first finger goes down at the left point, the second joins 'from' pixels apart and
		// lifts 'to' pixels apart, so the gesture scales by to / from, for example 3 for
		// pinch(100, 300).
		touch(activity.surfaceView, MotionEvent.ACTION_DOWN, t, t, 400 - from / 2, 250);
		activity.surfaceView.dispatchTouchEvent(twoFingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN, from));
		activity.surfaceView.dispatchTouchEvent(twoFingers(t, t + 200, MotionEvent.ACTION_POINTER_UP, to));
		touch(activity.surfaceView, MotionEvent.ACTION_UP, t, t + 210, 400 - to / 2, 250);
		run(600);
	}

	/**
	 * Builds a two-pointer event centred on (400, 250) with the fingers 'distance' apart along x;
	 * pointer index 1 in the action marks the second finger as the one going down or up.
	 */
	private MotionEvent twoFingers(long down, long at, int action, float distance) {
		MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			p[i].id = i;
			c[i].x = 400 + (i == 0 ? -distance : distance) / 2;
			c[i].y = 250;
		}
		// The arguments after the coordinates are meta and button state 0, precision 1 in x and y,
		// then device id, edge flags, source and flags, all 0.
		return MotionEvent.obtain(down, at, action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private void assertVideoRect(int w, int h, int left, int top) {
		// The software and hardware surfaces are laid out alike, so each must have the same size
		// and margins.
		for (View v : new View[] { activity.surfaceView, activity.surfaceViewHW }) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
			assertEquals(Arrays.asList(w, h, left, top), Arrays.asList(lp.width, lp.height, lp.leftMargin, lp.topMargin));
		}
	}

	private int playIcon() {
		// Reads back which drawable resource the play button shows, to tell play from pause.
		return shadowOf(activity.playButton.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void tapOnHardwareSrtRowPlaysItAndFitsVideoBesideList() throws Exception {
		start();
		// The SRT button, encryption switch and hw/sw switch are clicked; the other fields are
		// typed.
		addChannel(R.id.streamName, "Mine", R.id.srtButton, null, R.id.streamURL, "srt://10.0.0.5", R.id.streamPort, "7001",
				R.id.encryptionSwitch, null, R.id.passphrase, SRT_KEY, R.id.hwswSwitch, null);
		play(2);
		PlayerApplication app = VideoPlayerActivity.app;
		assertEquals("srt://10.0.0.5:7001", app.getFileName());
		assertEquals(1, app.decoderType);
		assertTrue(app.isSRT && app.isSRTEncrypted);
		assertEquals(SRT_KEY, app.getPassphrase());
		assertTrue(activity.insideNativePlayer);
		assertEquals(View.VISIBLE, activity.surfaceViewHW.getVisibility());
		assertEquals(View.INVISIBLE, activity.surfaceView.getVisibility());
		// 1280x720 in the 880x752 area right of the 400 px list
		assertVideoRect(880, 495, 400, 128);
		assertEquals(R.drawable.av_pause, playIcon());
		assertEquals("Mine", activity.channelName.getText().toString());
		assertFalse(activity.languageImage.isEnabled());
	}

	@Test
	public void playPauseStopsAndReplaysAndStopClearsSelection() throws Exception {
		start();
		play(0);
		// The first click stops playback and clears the file name; the second click plays the same
		// channel again.
		activity.playButton.performClick();
		run(300);
		assertFalse(activity.insideNativePlayer);
		assertEquals("", VideoPlayerActivity.app.getFileName());
		assertEquals(R.drawable.av_play, playIcon());
		activity.playButton.performClick();
		waitUntil(() -> activity.insideNativePlayer);
		assertEquals("udp://239.1.1.2:5000", VideoPlayerActivity.app.getFileName());
		// Clicking imageView5 stops playback and also clears the list selection and the shown
		// channel name.
		activity.findViewById(R.id.imageView5).performClick();
		run(300);
		assertFalse(activity.insideNativePlayer);
		assertEquals(-1, activity.channelsAdapter.selectedItem);
		assertEquals("", activity.channelName.getText().toString());
	}

	@Test
	public void doubleTapFullScreenAndPinchResizeTheVideo() throws Exception {
		start();
		play(0);
		tap(activity.surfaceView, 400, 250);
		tap(activity.surfaceView, 400, 250);
		run(300);
		// A double tap fills the same 880x752 area: the height is 752 and the width 752 * 1280 /
		// 720 = 1337 rounded, so the left margin is about 400 + (880 - 1337) / 2 = 172; a second
		// double tap goes back to fitting.
		assertVideoRect(1337, 752, 172, 0);
		tap(activity.surfaceView, 400, 250);
		tap(activity.surfaceView, 400, 250);
		run(300);
		assertVideoRect(880, 495, 400, 128);
		View fullScreen = activity.findViewById(R.id.fs_shadow);
		// Tapping fs_shadow hides the list, and the 600 ms covers the layout change; the video
		// then fits the whole screen as 1280x720 with a 40 px top margin.
		tap(fullScreen, 10, 10);
		run(600);
		assertEquals(View.GONE, activity.list.getVisibility());
		assertVideoRect(1280, 720, 0, 40);
		tap(fullScreen, 10, 10);
		run(600);
		assertEquals(View.VISIBLE, activity.list.getVisibility());
		// Spreading the fingers to three times their distance hides the list like the full-screen
		// tap, and closing them again restores the list and the fitted rectangle.
		pinch(100, 300);
		assertEquals(View.GONE, activity.list.getVisibility());
		pinch(300, 100);
		assertEquals(View.VISIBLE, activity.list.getVisibility());
		assertVideoRect(880, 495, 400, 128);
	}

	@Test
	public void swipesLeftAndRightStepThroughChannelsWrappingAtTheEnds() throws Exception {
		start();
		play(0);
		// The channel expected after each of the four swipes; only the two server channels exist,
		// so 0 and 1 alternate.
		int[] channels = { 1, 0, 1, 0 };
		for (int i = 0; i < 4; i++) {
			// left, left (past the last: wraps to 0), right (before 0: wraps to the last), right
			swipe(i < 2 ? -300 : 300, 0);
			assertEquals(channels[i], activity.currentlyPlayingChannel);
		}
		// The last swipe lands on channel 0, whose URL and name are checked once its playback has
		// started.
		waitUntil(() -> activity.insideNativePlayer);
		assertEquals("udp://239.1.1.2:5000", VideoPlayerActivity.app.getFileName());
		assertEquals("Default One", activity.channelName.getText().toString());
	}

	@Test
	public void swipeUpShowsStatisticsAndSwipeDownHidesThem() throws Exception {
		start();
		play(0);
		// A dy of -200 is an upward stroke.
		swipe(0, -200);
		waitUntil(() -> activity.statisticsLayout.getVisibility() == View.VISIBLE);
		assertEquals("udp://239.1.1.2:5000", activity.statisticsUrl.getText().toString());
		assertEquals("1280 x 720", activity.statisticsSourceResolution.getText().toString());
		// The displayed size matches the fitted rectangle beside the list.
		assertEquals("880 x 495", activity.statisticsDisplayedResolution.getText().toString());
		// CPU and memory vary by host, so only their format is checked.
		assertTrue(activity.statisticsCpu.getText().toString().matches("\\d+%"));
		assertTrue(activity.statisticsMemory.getText().toString().matches("[\\d.]+% \\d+ Mb"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		swipe(0, 200);
		// The 1500 ms leaves time for the panel to finish hiding.
		run(1500);
		assertEquals(View.GONE, activity.statisticsLayout.getVisibility());
	}

	@Test
	public void statisticsChannelSendsBenchmarkDatagramsEverySecond() throws Exception {
		start();
		// Port 0 lets the system pick a free port, which is then typed into the channel's debug
		// port field.
		try (DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			server.setSoTimeout(3000);
			addChannel(R.id.streamName, "Stats", R.id.streamURL, "udp://10.0.0.5", R.id.streamPort, "7001", R.id.debugSwitch, null,
					R.id.debugURL, "127.0.0.1", R.id.debugPort, String.valueOf(server.getLocalPort()));
			// Makes the app see this JVM's real pid, so the pid in the datagram can be compared
			// with ProcessHandle's.
			ShadowProcess.setPid((int) ProcessHandle.current().pid());
			play(2);
			DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
			// The first datagram starts the clock; the average of the next three gaps must lie
			// between 500 and 2500 ms, for example 3000 ms over three gaps gives 1000.
			server.receive(p);
			long first = System.currentTimeMillis();
			// This JVM's open descriptors, counted through /proc before three more datagrams
			// arrive; fewer than three new ones means the per-datagram sockets do not pile up.
			int fds = new File("/proc/self/fd").list().length;
			for (int i = 0; i < 3; i++)
				server.receive(p);
			long interval = (System.currentTimeMillis() - first) / 3;
			assertTrue("interval " + interval, interval > 500 && interval < 2500);
			// Each datagram's socket is closed again.
			assertTrue(new File("/proc/self/fd").list().length < fds + 3);
			// Only the received length is parsed, not the whole 2048-byte buffer.
			Vfbenchmark.Benchmark b = Vfbenchmark.Benchmark.parseFrom(Arrays.copyOf(p.getData(), p.getLength()));
			assertEquals(1280, b.getStream(0).getVideoWidth());
			assertEquals(720, b.getStream(0).getVideoHeight());
			Vfbenchmark.ClientMetric client = b.getClient(0);
			assertEquals(ProcessHandle.current().pid(), client.getProcessPid());
			assertTrue(client.getCpuPercentage() >= 0 && client.getCpuPercentage() <= 100);
			assertTrue(client.getMemoryUsed() > 0);
		}
		// A port out of range gives the toast, and the update loop goes on.
		addChannel(R.id.streamName, "Bad", R.id.streamURL, "udp://10.0.0.6", R.id.streamPort, "7002", R.id.debugSwitch, null,
				R.id.debugURL, "127.0.0.1", R.id.debugPort, "70000");
		// Row 3 is this second added channel.
		play(3);
		run(1500);
		assertEquals("unable to connect to statistics server", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void languagePickerListsTracksAndSelectsTheChosenOne() throws Exception {
		start();
		play(0);
		// The picker becomes enabled only once the track list has arrived.
		waitUntil(() -> activity.languageImage.isEnabled());
		activity.languageImage.performClick();
		run(100);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView rows = (ListView) dialog.findViewById(R.id.language_list);
		assertEquals("English", rows.getAdapter().getItem(0));
		assertEquals("French", rows.getAdapter().getItem(1));
		// The icon marks the track now playing, which is row 0 at first.
		assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.icon).getVisibility());
		assertEquals(View.INVISIBLE, rows.getChildAt(1).findViewById(R.id.icon).getVisibility());
		// Position and id 1 pick the second track; the choice takes effect on the positive button.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(100);
		assertEquals(1, VideoPlayerActivity.demoRenderer.nativePlayerGetCurrentAudioTrackNumber());
	}

	@Test
	public void volumeBarSetsMusicVolumeAndFollowsOutsideChanges() throws Exception {
		start();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		SeekBar bar = activity.volumeSeekBar;
		long t = SystemClock.uptimeMillis();
		float y = bar.getHeight() / 2f;
		// Drags from the middle of the bar to a quarter of its width, which must leave the
		// progress between 10 and 40.
		touch(bar, MotionEvent.ACTION_DOWN, t, t, bar.getWidth() / 2f, y);
		touch(bar, MotionEvent.ACTION_MOVE, t, t + 50, bar.getWidth() / 4f, y);
		touch(bar, MotionEvent.ACTION_UP, t, t + 100, bar.getWidth() / 4f, y);
		// Progress runs 0 to 100 and maps to the stream volume by rounding progress * max / 100;
		// for example, 25 with a max of 15 gives 4.
		assertEquals(Math.round(bar.getProgress() * max / 100f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(bar.getProgress() > 10 && bar.getProgress() < 40);
		// A change made outside the bar, four fifths of max, must show as 80 once the bar follows
		// it within 600 ms.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, max * 4 / 5, 0);
		run(600);
		assertEquals(80, bar.getProgress());
	}

	@Test
	public void holdingTalkbackSendsMicrophoneDatagramsUntilReleased() throws Exception {
		start();
		View talkback = activity.talkbackImage;
		long t = SystemClock.uptimeMillis();
		touch(talkback, MotionEvent.ACTION_DOWN, t, t, 10, 10);
		// With no channel playing, the press is refused with a toast.
		assertEquals("Select channel with valid talkback settings first", ShadowToast.getTextOfLatestToast());
		touch(talkback, MotionEvent.ACTION_UP, t, t + 100, 10, 10);
		addChannel(R.id.streamName, "Talk", R.id.streamURL, "udp://10.0.0.5", R.id.streamPort, "7001", R.id.talkbackURL, "udp://127.0.0.1");
		play(2);
		assertEquals(View.VISIBLE, talkback.getVisibility());
		try (DatagramSocket server = new DatagramSocket(9177, InetAddress.getByName("127.0.0.1"))) {
			server.setSoTimeout(2000);
			t = SystemClock.uptimeMillis();
			touch(talkback, MotionEvent.ACTION_DOWN, t, t, 10, 10);
			run(300);
			DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
			server.receive(p);
			// Each datagram is expected to carry exactly 880 bytes.
			assertEquals(880, p.getLength());
			touch(talkback, MotionEvent.ACTION_UP, t, t + 300, 10, 10);
			run(300);
			assertTrue(activity.talkbackSocket.isClosed());
			// Packets already in flight are drained until 300 ms pass with none; the loop bound
			// only keeps the loop finite.
			server.setSoTimeout(300);
			try {
				for (int i = 0; i < 100000; i++)
					server.receive(p);
			} catch (SocketTimeoutException drained) {
			}
			// After draining, 500 ms of silence is required, and any datagram now fails the test.
			server.setSoTimeout(500);
			try {
				server.receive(p);
				throw new AssertionError("still sending after release");
			} catch (SocketTimeoutException expected) {
			}
		}
	}

	@Test
	public void fitAndFillMarginsCentreA4To3PictureOnTheFullScreen() {
		startActivity();
		// A 4:3 picture is set by hand and the list is hidden, so the area is the full screen:
		// fitting gives height 800, width 800 * 4 / 3 = 1067 and left margin (1280 - 1067) / 2 =
		// 106.
		activity.mVideoWidth = 960;
		activity.mVideoHeight = 720;
		activity.list.setVisibility(View.GONE);
		activity.changeSurfaceSize(false);
		assertVideoRect(1067, 800, 106, 0);
		// Filling gives width 1280, height 1280 * 3 / 4 = 960 and top margin (800 - 960) / 2 =
		// -80, cropping 80 px above and below.
		activity.changeSurfaceSize(true);
		assertVideoRect(1280, 960, 0, -80);
	}

	@Test
	public void readUsageGivesBusyShareOfRealProcStat() throws Exception {
		// Keeps a core busy for 400 ms while readUsage reads the real /proc/stat, so some load is
		// present to measure.
		Thread busy = new Thread(() -> {
			long end = System.currentTimeMillis() + 400;
			while (System.currentTimeMillis() < end)
				Math.sqrt(end);
		});
		busy.start();
		float cpu = VideoPlayerActivity.readUsage();
		busy.join();
		assertTrue("cpu " + cpu, cpu > 0 && cpu <= 100);
	}
}
