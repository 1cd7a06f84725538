package com.zenbenia.InStreamPlayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts VideoPlayerActivity as the host does and runs the main looper while the app's threads
 * work; serves a content-server folder on 127.0.0.1:8080 where a test needs it. After each test
 * the server is closed and the activity's update loop is ended and waited for, since the activity is never
 * stopped (its onStop exits the process).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestBase {
	/**
	 * The path is relative, so tests must run from the project root.
	 */
	protected static final File SERVER_FILES = new File("stubs/server");
	protected VideoPlayerActivity activity;
	private HttpServer server;

	protected VideoPlayerActivity startActivity() {
		// Stops the previous activity's update loop before a new app replaces the static one.
		if (activity != null)
			VideoPlayerActivity.app.isPlaying = false;
		ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class);
		activity = controller.setup().get();
		run(500);
		return activity;
	}

	/** Lets the app's threads work for about ms while the main looper runs the same app time. */
	protected void run(long ms) {
		// Works in 50 ms steps, so ms is rounded up (120 gives 150), and 0 or less does nothing.
		for (long t = 0; t < ms; t += 50) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Rethrown unchecked so that callers need not declare InterruptedException.
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Serves the files of dir at http://localhost:8080/ as the content server does. */
	protected void serve(File dir) throws Exception {
		// The port is fixed at 8080. A second serve in the same test fails to bind while the first
		// server is open.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		server.createContext("/", exchange -> {
			// The request path is resolved under dir. A missing file or a directory gives 404, and
			// -1 means no body.
			File f = new File(dir, exchange.getRequestURI().getPath());
			if (f.isFile()) {
				byte[] body = Files.readAllBytes(f.toPath());
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
	}

	/** Answers the usage-data question if it is asked, accepts the EULA and closes the intro with Done. */
	protected void passFirstRun(boolean optOut) {
		// The question is asked only while no choice is stored, so later starts go straight to the
		// EULA.
		if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
			AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
			question.getButton(optOut ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
			run(200);
		}
		DialogFragment eula = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
		eula.getDialog().findViewById(R.id.acceptEula).performClick();
		run(200);
		// Eight seconds of looper time enables Done even when the intro has no pages, as the
		// assert below requires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		IntroFragment intro = (IntroFragment) activity.getFragmentManager().findFragmentByTag("dialog");
		assertTrue(intro.skipButton.isEnabled());
		intro.skipButton.performClick();
		run(200);
	}

	@After
	public void tearDown() throws InterruptedException {
		if (server != null)
			server.stop(0);
		if (activity != null)
			VideoPlayerActivity.app.isPlaying = false;
		// The loop reads the flag through the static app, so it has to end before the next test's app replaces it.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Waits up to about 3 s for the AsyncTask pool to become idle.
		for (int i = 0; i < 30 && pool.getActiveCount() > 0; i++)
			Thread.sleep(100);
	}
}
