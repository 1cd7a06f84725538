/*
 * Robolectric test of the settings panel. It opens the panel by clicking its button, reads the
 * version text, flips the usage switch and closes the panel with a touch outside it, then checks
 * the stored opt-out preference. It then opens two help pages and checks their titles and URLs,
 * and checks the feedback mail chooser. Every click or touch is followed by run(200) before its
 * result is read.
 */
package com.zenbenia.InStreamPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;

public class SettingsTest extends PlayerTestBase {

	private View openSettings() {
		activity.findViewById(R.id.settingsfragment).performClick();
		run(200);
		// The panel is looked up by the "Settings" tag, so calling getView throws if the panel did
		// not open.
		return activity.getFragmentManager().findFragmentByTag("Settings").getView();
	}

	private void openPage(int row, String url, int title) {
		openSettings().findViewById(row).performClick();
		run(200);
		// The opened page is expected to be the top of the activity's fragmentStack and to be a
		// WebViewFragment.
		View page = ((WebViewFragment) activity.fragmentStack.peek()).getView();
		assertEquals(activity.getString(title), ((TextView) page.findViewById(R.id.webviewtitle)).getText().toString());
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	private boolean tapOutside() {
		long now = SystemClock.uptimeMillis();
		// A lone ACTION_DOWN at x 1000, y 400 is expected to land outside the panel or page and
		// close it.
		boolean handled = activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1000, 400, 0));
		run(200);
		return handled;
	}

	@Test
	public void settingsPanelShowsVersionStoresOptOutAndOpensPages() {
		startActivity();
		passFirstRun(false);
		View settings = openSettings();
		assertEquals("1.0 (1)", ((TextView) settings.findViewById(R.id.versiontext)).getText().toString());
		MySwitch usage = (MySwitch) settings.findViewById(R.id.optoutswitch);
		// The switch starts checked, and one click must leave the opt-out preference true once the
		// panel is closed.
		assertTrue(usage.isChecked());
		usage.performClick();
		assertTrue(tapOutside());
		assertNull(activity.getFragmentManager().findFragmentByTag("Settings"));
		assertTrue(activity.getPrefs().getBoolean(VideoPlayerActivity.PREFERENCE_NAME_DATACOLLECTIONOPTOUT, false));

		// Each page is opened from a freshly opened panel, and the page is closed before the next
		// one opens.
		openPage(R.id.quickstart, "file:///android_asset/quickstart.html", R.string.quickstart);
		assertTrue(tapOutside());
		openPage(R.id.abouthaivision, "file:///android_asset/about.html", R.string.about);
		assertTrue(tapOutside());

		openSettings().findViewById(R.id.feedback).performClick();
		run(200);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Feedback starts a chooser whose wrapped mail intent carries the single feedback address.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "feedback@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}
}
