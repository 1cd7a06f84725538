/*
 * Robolectric tests that drive the channel list as a user would: through the new-channel form, the
 * row icons, raw touch events on the list and the Settings panel. Each result is checked three
 * ways: the rows shown, the channels table, and the list rebuilt after the activity is started
 * again. Every test first serves a directory through PlayerTestBase, starts the activity and calls
 * passFirstRun before it touches the list.
 */
package com.zenbenia.InStreamPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

/** The channel list: add, edit, delete, reorder, default and remote channels. */
public class ChannelListTest extends PlayerTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The rows that the two default channels give, in the format of rows(), when SERVER_FILES is
	 * served; most expected strings start with these.
	 */
	private static final String DEFAULTS = "Default One|udp://239.1.1.2:5000|SW;Default Two|udp://239.1.1.4:5000|SW;";

	private void start(File server) throws Exception {
		serve(server);
		startActivity();
		passFirstRun(false);
	}

	/**
	 * Returns null once the Channel fragment is gone, which is how the tests see that a save
	 * closed the form.
	 */
	private View form() {
		ChannelFragment f = (ChannelFragment) activity.getFragmentManager().findFragmentByTag("Channel");
		return f == null ? null : f.getView();
	}

	private void open() {
		activity.findViewById(R.id.newChannel).performClick();
		run(100);
	}

	private void set(int id, String text) {
		((EditText) form().findViewById(id)).setText(text);
	}

	private void click(int id) {
		form().findViewById(id).performClick();
	}

	private String text(int id) {
		return ((TextView) form().findViewById(id)).getText().toString();
	}

	private void add(String name, String url, String port) {
		open();
		fill(name, url, port);
	}

	/**
	 * fill is also used on its own while the form is already open, as after the edit icon or after
	 * a refused save, which leaves the form open.
	 */
	private void fill(String name, String url, String port) {
		set(R.id.streamName, name);
		set(R.id.streamURL, url);
		set(R.id.streamPort, port);
		save();
	}

	private void save() {
		click(R.id.saveChannel);
		run(100);
	}

	/** The rows the list shows: name|path|codec, with a - for each of the edit and delete icons not shown. */
	private String rows() {
		String s = "";
		// The list's last child is skipped, so only the rows before it are read into the string.
		for (int i = 0; i < activity.list.getChildCount() - 1; i++) {
			View row = activity.list.getChildAt(i);
			s += ((TextView) row.findViewById(R.id.channelName)).getText() + "|" + ((TextView) row.findViewById(R.id.channelPath)).getText()
					+ "|" + ((TextView) row.findViewById(R.id.channelCodecType)).getText()
					+ (row.findViewById(R.id.editButton).getVisibility() == View.VISIBLE ? "" : "-")
					+ (row.findViewById(R.id.deleteButton).getVisibility() == View.VISIBLE ? "" : "-") + ";";
		}
		return s;
	}

	/** The channels table: number name path port isRemote isUnicast, in stored order. */
	private String db() {
		String s = "";
		// isRemote = 1 is 0 for local rows (stored 0) and for default rows (stored 2), so only
		// remote rows sort after the others; within each group, number gives the stored order.
		Cursor c = VideoPlayerActivity.app.db.rawQuery("SELECT number, name, path, port, isRemote, isUnicast FROM channels ORDER BY isRemote = 1, number", null);
		while (c.moveToNext())
			s += c.getInt(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3) + " " + c.getInt(4) + " " + c.getInt(5) + ";";
		c.close();
		return s;
	}

	/**
	 * Builds one touch event at list coordinates, dispatches it to the list the way a real touch
	 * arrives, and then recycles it.
	 */
	private void touch(long down, long time, int action, int x, int y) {
		MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
		activity.list.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Taps the given icon of a row through the list's touch handling. */
	private void tapIcon(int row, int icon) {
		View r = activity.list.getChildAt(row), v = r.findViewById(icon);
		// y is the middle of the row in list coordinates; x is the middle of the icon as its own
		// parent measures it.
		int x = v.getLeft() + v.getWidth() / 2, y = r.getTop() + r.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		touch(t, t, MotionEvent.ACTION_DOWN, x, y);
		// With no move between down and up, no drag can start, so the up clicks the icon that was
		// found under the down point.
		touch(t, t + 50, MotionEvent.ACTION_UP, x, y);
		run(100);
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast().toString();
	}

	@Test
	public void addShowsTheRowAndKeepsItAfterARestart() throws Exception {
		start(SERVER_FILES);
		open();
		assertEquals(activity.getString(R.string.newChannel), text(R.id.channeltitle));
		set(R.id.streamName, "Mine");
		set(R.id.streamURL, "udp://239.0.0.9");
		set(R.id.streamPort, "1234");
		// The hardware switch makes the codec column read HW and stores 2 in the isUnicast column,
		// as the table check below shows.
		click(R.id.hwswSwitch);
		save();
		assertNull(form());
		// The row joins path and port for display, while the table keeps them in separate columns;
		// Mine gets number 2, after the two defaults.
		assertEquals(DEFAULTS + "Mine|udp://239.0.0.9:1234|HW;", rows());
		assertTrue(db().endsWith("2 Mine udp://239.0.0.9 1234 0 2;"));
		// Starting again rebuilds the list from the table, so the new row must still be there.
		startActivity();
		assertEquals(DEFAULTS + "Mine|udp://239.0.0.9:1234|HW;", rows());
	}

	@Test
	public void badInputToastsAndSavesNothingAndAnEmptyNameSavesAsDefault() throws Exception {
		start(SERVER_FILES);
		String before = db();
		// An address with an empty host is refused with invalid_stream.
		add("X", "udp://", "");
		assertEquals(activity.getString(R.string.invalid_stream), toast());
		// The form stays open with what was typed, to be put right.
		assertEquals("X", text(R.id.streamName));
		set(R.id.talkbackURL, "udp:/");
		fill("X", "udp://239.0.0.5", "5");
		// Talkback "udp:/" is refused even though the stream address is now valid.
		assertEquals(activity.getString(R.string.invalid_talkback), toast());
		set(R.id.talkbackURL, "");
		click(R.id.debugSwitch);
		set(R.id.debugURL, "udp://10.0.0.1");
		save();
		assertEquals(activity.getString(R.string.invalid_statistics), toast());
		// The debug switch is turned off again, so the statistics address cannot hold up the tries
		// that follow.
		click(R.id.debugSwitch);
		click(R.id.srtButton);
		click(R.id.encryptionSwitch);
		set(R.id.passphrase, "short");
		fill("X", "srt://10.0.0.1", "5");
		// With encryption on, a 5-character passphrase is refused with badPassphrase; the
		// 10-character one below is accepted.
		assertEquals(activity.getString(R.string.badPassphrase), toast());
		// None of the four refusals wrote to the table or changed the rows.
		assertEquals(before, db());
		assertEquals(DEFAULTS, rows());
		set(R.id.passphrase, "0123456789");
		fill("", "srt://10.0.0.1", "5");
		assertNull(form());
		// An empty name is saved as "Default".
		assertEquals(DEFAULTS + "Default|srt://10.0.0.1:5|SW;", rows());
	}

	/** The rows of the form that are shown, and the URL with + when it can be edited. */
	private String formState() {
		// Starts with the URL text, plus a + when the field is enabled, then adds the short name
		// of each option row that is visible, always in the same order.
		String s = text(R.id.streamURL) + (form().findViewById(R.id.streamURL).isEnabled() ? "+" : "");
		int[] ids = { R.id.cast, R.id.fec, R.id.srtEncryption, R.id.srtPassphrase, R.id.channelPortLayout, R.id.channelTalkbackLayout };
		String[] names = { "cast", "fec", "srt", "pass", "port", "talk" };
		for (int i = 0; i < ids.length; i++)
			if (form().findViewById(ids[i]).getVisibility() == View.VISIBLE)
				s += " " + names[i];
		return s;
	}

	@Test
	public void formSwitchesShowTheirRowsAndRewriteTheUrl() throws Exception {
		start(SERVER_FILES);
		open();
		set(R.id.streamURL, "udp://239.0.0.1");
		click(R.id.fecSwitch);
		assertEquals("vftp://239.0.0.1+ cast fec port talk", formState());
		click(R.id.fecSwitch);
		click(R.id.unicastButton);
		// Unicast puts this device's address in place of the host and disables the field.
		assertEquals("udp://" + activity.getLocalIpAddress() + " cast fec port talk", formState());
		click(R.id.fecSwitch);
		assertEquals("vftp://" + activity.getLocalIpAddress() + " cast fec port talk", formState());
		click(R.id.fecSwitch);
		click(R.id.multicastButton);
		assertEquals("udp://239.0.0.1+ cast fec port talk", formState());
		click(R.id.srtButton);
		assertEquals("srt://239.0.0.1+ cast srt pass port talk", formState());
		click(R.id.hlsButton);
		// HLS hides every option row and turns the scheme into http.
		assertEquals("http://239.0.0.1+", formState());
		click(R.id.tsButton);
		// TS after HLS returns to srt, the kind chosen before HLS, and shows its rows again.
		assertEquals("srt://239.0.0.1+ cast srt pass port talk", formState());
	}

	@Test
	public void editIconOpensTheFilledFormAndSaveChangesTheRowInPlace() throws Exception {
		start(SERVER_FILES);
		add("A", "udp://239.0.0.1", "1");
		// Row 2 is A, since the two default rows come before it.
		tapIcon(2, R.id.editButton);
		assertEquals(activity.getString(R.string.editChannel), text(R.id.channeltitle));
		assertEquals("A", text(R.id.streamName));
		assertEquals("udp://239.0.0.1", text(R.id.streamURL));
		// Refused entries leave the listed channel as it was.
		fill("A2", "udp://", "");
		assertEquals(activity.getString(R.string.invalid_stream), toast());
		assertEquals("A udp://239.0.0.1", activity.channelsAdapter.getChannel(2).name + " " + activity.channelsAdapter.getChannel(2).path);
		set(R.id.streamPort, "1");
		set(R.id.streamName, "A2");
		set(R.id.streamURL, "udp://239.0.0.3");
		save();
		assertEquals(DEFAULTS + "A2|udp://239.0.0.3:1|SW;", rows());
		// The edit rewrites the same entry, number 2 with isUnicast 0, rather than adding one.
		assertTrue(db().endsWith("2 A2 udp://239.0.0.3 1 0 0;"));
		// split drops the empty piece after the trailing ;, so three pieces means three stored
		// channels.
		assertEquals(3, db().split(";").length);
	}

	@Test
	public void deleteIconRemovesTheRowAndTheSelectionFollowsItsChannel() throws Exception {
		start(SERVER_FILES);
		add("A", "udp://239.0.0.1", "1");
		// Selects A, at position 2, before a row above it is deleted.
		activity.channelsAdapter.setSelectedItem(2);
		tapIcon(0, R.id.deleteButton);
		assertEquals("Default Two|udp://239.1.1.4:5000|SW;A|udp://239.0.0.1:1|SW;", rows());
		// After the delete the numbers run from 0 again; the default row keeps isRemote 2 and its
		// empty port.
		assertEquals("0 Default Two udp://239.1.1.4:5000  2 0;1 A udp://239.0.0.1 1 0 0;", db());
		// The selected index now points at A, which moved from position 2 to 1.
		assertEquals("A", activity.channelsAdapter.getItem(activity.channelsAdapter.selectedItem).name);
	}

	@Test
	public void holdingAndDraggingARowMovesItAndTheOrderSurvivesARestart() throws Exception {
		start(SERVER_FILES);
		add("A", "udp://239.0.0.1", "1");
		int h = activity.list.getChildAt(0).getHeight();
		// held is exactly the long-press timeout after the down time, the earliest moment
		// onTouchEvent picks the row up.
		long t = SystemClock.uptimeMillis(), held = t + ViewConfiguration.getLongPressTimeout();
		// x 50 must not fall on a row icon, or the list would treat the press as an icon tap and
		// never start a drag.
		touch(t, t, MotionEvent.ACTION_DOWN, 50, h / 2);
		touch(t, held, MotionEvent.ACTION_MOVE, 50, h);
		// The second move and the up land in the middle of row 2, so the drop goes from 0 to 2 and
		// Default One ends up last.
		touch(t, held + 100, MotionEvent.ACTION_MOVE, 50, 2 * h + h / 2);
		touch(t, held + 200, MotionEvent.ACTION_UP, 50, 2 * h + h / 2);
		run(100);
		String moved = "Default Two|udp://239.1.1.4:5000|SW;A|udp://239.0.0.1:1|SW;Default One|udp://239.1.1.2:5000|SW;";
		assertEquals(moved, rows());
		assertTrue(db().matches("0 Default Two .*;1 A .*;2 Default One .*;"));
		startActivity();
		assertEquals(moved, rows());
	}

	@Test
	public void defaultChannelsAreLockedAndOnlyAChangedFeedReplacesThem() throws Exception {
		// The server files are copied to a temporary folder, so the test can rewrite the
		// default-channel feed without touching SERVER_FILES.
		File dir = tmp.getRoot();
		for (File f : SERVER_FILES.listFiles())
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		start(dir);
		ImageView lock = (ImageView) activity.list.getChildAt(0).findViewById(R.id.editButton);
		// Default rows show the lock image in place of the edit icon; tapping it toasts cannotEdit
		// and opens no form.
		assertEquals(R.drawable.channel_lock, shadowOf(lock.getDrawable()).getCreatedFromResId());
		tapIcon(0, R.id.editButton);
		assertEquals(activity.getString(R.string.cannotEdit), toast());
		assertNull(form());
		add("A", "udp://239.0.0.1", "1");
		// A restart with an unchanged feed keeps the defaults first and A after them.
		startActivity();
		assertEquals(DEFAULTS + "A|udp://239.0.0.1:1|SW;", rows());
		File feed = new File(dir, "defaultchannels.xml");
		// Renaming one channel changes the feed: on restart the defaults are replaced, the old
		// name is gone from the table, and the rows now show A first.
		Files.writeString(feed.toPath(), Files.readString(feed.toPath()).replace("Default One", "Default Three"));
		startActivity();
		assertEquals("A|udp://239.0.0.1:1|SW;Default Three|udp://239.1.1.2:5000|SW;Default Two|udp://239.1.1.4:5000|SW;", rows());
		assertFalse(db().contains("Default One"));
		// A feed that does not parse keeps them; one without a channel element has none.
		Files.writeString(feed.toPath(), "<rss><channel>");
		startActivity();
		assertEquals("A|udp://239.0.0.1:1|SW;Default Three|udp://239.1.1.2:5000|SW;Default Two|udp://239.1.1.4:5000|SW;", rows());
		Files.writeString(feed.toPath(), "<rss></rss>");
		startActivity();
		assertEquals("A|udp://239.0.0.1:1|SW;", rows());
	}

	/** Opens Settings, sets the remote configuration and closes Settings by a tap outside it. */
	private void remoteList(boolean on, String url) {
		activity.findViewById(R.id.settingsfragment).performClick();
		run(100);
		View settings = activity.getFragmentManager().findFragmentByTag("Settings").getView();
		((MySwitch) settings.findViewById(R.id.ccswitch)).setChecked(on);
		((EditText) settings.findViewById(R.id.ccurl)).setText(url);
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1200, 700, 0);
		activity.dispatchTouchEvent(e);
		e.recycle();
		// Polls in 50 ms steps, up to 60 times (about 3 s), until a toast appears or the first row
		// stops starting with Default; a last run(100) follows.
		for (int i = 0; i < 60 && ShadowToast.shownToastCount() == 0 && rows().startsWith("Default"); i++)
			run(50);
		run(100);
	}

	@Test
	public void settingsRemoteListReplacesTheLocalListUntilTurnedOff() throws Exception {
		start(SERVER_FILES);
		// Clearing earlier toasts keeps the wait in remoteList from ending on an old one.
		ShadowToast.reset();
		remoteList(true, "localhost:8080/channels.txt");
		// Remote rows show neither the edit nor the delete icon, hence the two dashes; the unicast
		// channel shows its port in a phrase in place of an address.
		assertEquals("Remote One|udp://239.2.2.1:5000|HW--;Remote Two|udp://239.2.2.2:5000|SW--;Remote Unicast|Unicast on port 5002|SW--;", rows());
		// The add icon is hidden while the remote list is in use.
		assertEquals(View.INVISIBLE, activity.addChannelIcon.getVisibility());
		// The remote channels are stored with isRemote 1, after the local ones; the isUnicast
		// value 2 of Remote One is its HW flag.
		assertTrue(db().endsWith("0 Remote One udp://239.2.2.1:5000 5000 1 2;1 Remote Two udp://239.2.2.2:5000 5000 1 0;2 Remote Unicast udp://:5002 5002 1 1;"));
		remoteList(false, "localhost:8080/channels.txt");
		assertEquals(DEFAULTS, rows());
		// Turning the remote list off brings back the local rows and the add icon.
		assertEquals(View.VISIBLE, activity.addChannelIcon.getVisibility());
	}

	@Test
	public void aRemoteListThatFailsToastsAndTheLocalListComesBack() throws Exception {
		start(SERVER_FILES);
		ShadowToast.reset();
		remoteList(true, "localhost:8081/channels.txt");
		// The failed load is reported by a toast, and the local rows stay in place.
		assertTrue(toast().startsWith("Cannot load configuration file"));
		assertEquals(DEFAULTS, rows());
		// An address the request cannot even be made for fails the same way.
		ShadowToast.reset();
		remoteList(true, "localhost:8080/my channels.txt");
		assertTrue(toast().startsWith("Cannot load configuration file"));
		assertEquals(DEFAULTS, rows());
		assertEquals(View.VISIBLE, activity.addChannelIcon.getVisibility());
		// After the failure the default row is still locked.
		tapIcon(0, R.id.editButton);
		assertEquals(activity.getString(R.string.cannotEdit), toast());
	}

	@Test
	public void theDbPacksUnicastWithHardwareAndRemoteWithDefault() throws Exception {
		start(SERVER_FILES);
		List<Channel> list = new ArrayList<Channel>();
		for (int i = 0; i < 4; i++) {
			Channel c = new Channel();
			c.name = "c" + i;
			c.isUnicast = i % 2 == 1;
			c.useHW = i > 1;
			c.isDefaultChannel = i == 2;
			c.isRemote = i == 3;
			list.add(c);
		}
		// The stored flags are packed: isUnicast holds 1 for unicast plus 2 for hardware, and
		// isRemote holds 1 for remote and 2 for default. For example, c3, a remote unicast channel
		// on hardware, stores isRemote 1 and isUnicast 3.
		activity.updateChannelsDB(list, false);
		assertEquals("0 c0 udp://  0 0;1 c1 udp://  0 1;2 c2 udp://  2 2;3 c3 udp://  1 3;", db());
		activity.readChannels();
		// The remote setting decides which channels getItems returns, so both sets are read back
		// from the table and added to the list.
		activity.channelsAdapter.setRemoteConfig(true);
		list.addAll(activity.channelsAdapter.getItems());
		activity.channelsAdapter.setRemoteConfig(false);
		list.addAll(0, activity.channelsAdapter.getItems());
		String s = "";
		for (Channel c : list.subList(0, 4))
			s += c.name + (c.isUnicast ? " unicast" : "") + (c.useHW ? " HW" : "") + (c.isDefaultChannel ? " default" : "") + (c.isRemote ? " remote" : "") + ";";
		assertEquals("c0;c1 unicast;c2 HW default;c3 unicast HW remote;", s);
	}
}
