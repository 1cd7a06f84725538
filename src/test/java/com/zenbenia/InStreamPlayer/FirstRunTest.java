package com.zenbenia.InStreamPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class FirstRunTest extends PlayerTestBase {

	@Test
	public void acceptStoresOptInAndLaterStartsSkipTheSequence() throws Exception {
		serve(SERVER_FILES);
		startActivity();
		passFirstRun(false);
		assertFalse(activity.getPrefs().getBoolean(VideoPlayerActivity.PREFERENCE_NAME_DATACOLLECTIONOPTOUT, true));
		assertTrue(activity.getPrefs().getBoolean(VideoPlayerActivity.PREFERENCE_NAME_EULA_VIEWED, false));
		assertTrue(activity.getPrefs().getBoolean(VideoPlayerActivity.PREFERENCE_NAME_MARCOM_VIEWED, false));
		assertEquals(null, activity.getFragmentManager().findFragmentByTag("dialog"));
	}
}
