/*
 * Drives the first-run sequence through the UI and checks what each step stores: the usage-data
 * AlertDialog, then the EULA fragment, then the intro pager. The EULA and the intro are both held
 * under the fragment tag "dialog". Each startActivity builds a fresh activity over the preferences
 * the earlier one wrote, so a second start within a test shows which steps are remembered and
 * skipped. The helpers click a control and then let app time pass, because the next screen appears
 * only after the main looper runs.
 */
package com.zenbenia.InStreamPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class FirstRunTest extends PlayerTestBase {

	/**
	 * Both the EULA and the intro fragment are added under this tag, so the result tells which
	 * screen is up, or null once the intro is closed.
	 */
	private Object dialogFragment() {
		return activity.getFragmentManager().findFragmentByTag("dialog");
	}

	/**
	 * Clicks a button of whichever AlertDialog was shown last, so it only works while the usage
	 * question is the newest dialog.
	 */
	private void answerQuestion(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		run(200);
	}

	/**
	 * The cast throws if anything other than the intro replaced the EULA; the 800 ms gives the
	 * swap time to happen.
	 */
	private IntroFragment acceptEula() {
		((EulaFragment) dialogFragment()).acceptEulaButton.performClick();
		run(800);
		return (IntroFragment) dialogFragment();
	}

	@Test
	public void usageQuestionStoresTheChoiceAndIsAskedOnce() {
		startActivity();
		answerQuestion(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.getPrefs().getBoolean(VideoPlayerActivity.PREFERENCE_NAME_DATACOLLECTIONOPTOUT, false));
		assertTrue(GoogleAnalytics.getInstance(activity).getAppOptOut());
		assertTrue(dialogFragment() instanceof EulaFragment);

		// Clearing the flag before the restart shows that the stored choice turns opt-out back on
		// at start.
		GoogleAnalytics.getInstance(activity).setAppOptOut(false);
		startActivity();
		// The question is not asked again, yet the EULA is, since it was never accepted.
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertTrue(dialogFragment() instanceof EulaFragment);
		assertTrue(GoogleAnalytics.getInstance(activity).getAppOptOut());
	}

	@Test
	public void eulaShowsTheConfigPageAndIsAcceptedOnce() {
		startActivity();
		answerQuestion(DialogInterface.BUTTON_POSITIVE);
		assertFalse(GoogleAnalytics.getInstance(activity).getAppOptOut());
		WebView page = (WebView) ((EulaFragment) dialogFragment()).getDialog().findViewById(R.id.eulaWebView);
		assertEquals("file:///android_asset/eula.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(acceptEula() != null);
		assertTrue(activity.getPrefs().getBoolean(VideoPlayerActivity.PREFERENCE_NAME_EULA_VIEWED, false));

		// Restarting after acceptance goes straight to the intro, because the intro has not been
		// marked viewed yet.
		startActivity();
		assertTrue(dialogFragment() instanceof IntroFragment);
	}

	@Test
	public void introHasOnePagePerFeedItemAndDoneOnTheLastPage() throws Exception {
		// The stub server's feed gives the three intro pages.
		serve(SERVER_FILES);
		startActivity();
		answerQuestion(DialogInterface.BUTTON_POSITIVE);
		IntroFragment intro = acceptEula();
		assertEquals(3, intro.scroller.getPageCount());
		TextView title = (TextView) intro.scroller.getView(0).findViewById(R.id.marcomTextView);
		assertEquals("Welcome", title.getText().toString());
		assertEquals(0xFFFFFFFF, title.getCurrentTextColor());
		// Done stays disabled until the last page is reached.
		assertFalse(intro.skipButton.isEnabled());
		// The pages show once all three have loaded.
		WebView page = (WebView) intro.scroller.getView(0).findViewById(R.id.marcomWebView);
		// Every finished load is reported through page 0's client; after two of the three calls
		// the page is still hidden.
		for (int i = 0; i < 2; i++)
			shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
		assertEquals(View.GONE, page.getVisibility());
		shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
		assertEquals(View.VISIBLE, page.getVisibility());

		// Scrolling to the third page's left edge counts as reaching the last page and enables
		// Done.
		intro.scroller.scrollTo(intro.scroller.getView(2).getLeft(), 0);
		assertTrue(intro.skipButton.isEnabled());
		intro.skipButton.performClick();
		run(200);
		assertTrue(activity.getPrefs().getBoolean(VideoPlayerActivity.PREFERENCE_NAME_MARCOM_VIEWED, false));
		assertNull(dialogFragment());
	}

	@Test
	public void introWithoutServerHasNoPagesAndDoneAfterEightSeconds() {
		// Without serve() nothing answers on port 8080, so no feed loads and the pager stays
		// empty.
		startActivity();
		answerQuestion(DialogInterface.BUTTON_POSITIVE);
		IntroFragment intro = acceptEula();
		assertEquals(0, intro.scroller.getPageCount());
		// Counting the 800 ms run inside acceptEula, 7000 ms puts the clock about 7.8 s past the
		// EULA click, which is still too early; 300 ms more passes 8 s and enables Done.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
		assertFalse(intro.skipButton.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(intro.skipButton.isEnabled());
	}

	@Test
	public void newerFeedItemShowsTheIntroAgain() throws Exception {
		// Feed dates are English whatever the device's language.
		Locale.setDefault(Locale.GERMANY);
		// A copy is served so the feed can be edited without touching the shared stub files.
		File dir = Files.createTempDirectory("server").toFile();
		for (File f : SERVER_FILES.listFiles())
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		serve(dir);
		startActivity();
		// With false, the usage question gets the positive button, and the intro is closed, which
		// marks the current feed as seen.
		passFirstRun(false);
		startActivity();
		assertNull(dialogFragment());

		Path feed = new File(dir, "marcom.xml").toPath();
		// Appending an item with a newer pubDate makes the next start show the intro again.
		Files.writeString(feed, Files.readString(feed).replace("</channel>",
				"<item><title>New</title><description>x</description><pubDate>Thu, 10 Dec 2026 10:00:00 +0000</pubDate></item></channel>"));
		startActivity();
		assertTrue(dialogFragment() instanceof IntroFragment);
	}
}
