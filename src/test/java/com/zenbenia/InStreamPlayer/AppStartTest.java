/*
 * Checks that starting the activity shows the usage-data question: the latest dialog must be
 * showing, and its title must match the usagedatatitle string.
 */
package com.zenbenia.InStreamPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AppStartTest extends PlayerTestBase {

	@Test
	public void startAsksTheUsageDataQuestion() {
		startActivity();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.usagedatatitle), shadowOf(dialog).getTitle().toString());
	}
}
