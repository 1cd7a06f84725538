/*
 * Runs the app once and reports what a user would see after start-up: the topmost dialog's title
 * and visible buttons, each channel row, and a PNG of the screen. The dialog lives in its own
 * window, so it is drawn onto the activity's bitmap separately.
 */
package com.zenbenia.InStreamPlayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app the way the host does (`mvn -q test -Dtest=Launch`): Robolectric creates
 * PlayerApplication and VideoPlayerActivity, the main looper runs for a few seconds of app time
 * while the app's own threads work, then the dialog on top and the channel rows are printed and
 * target/screen.png is written.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class).setup().get();
		// Each of the 30 rounds gives 100 ms of real sleep and 100 ms of looper time, so the app's
		// threads and its main-thread work each get about three seconds.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}

		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			// Only an AlertDialog has a title to read; other dialogs print just their buttons.
			if (dialog instanceof AlertDialog)
				System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle());
			printButtons(dialog.getWindow().getDecorView());
		}
		ListAdapter rows = activity.list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			Channel ch = (Channel) rows.getItem(i);
			if (ch != null)
				System.out.println("Channel: " + ch.name + "  " + ch.getPath() + (ch.useHW ? "  HW" : "  SW"));
		}

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		// The dialog's picture is centred over the activity's, as a dialog window appears on a
		// device.
		if (dialog != null && dialog.isShowing()) {
			View top = dialog.getWindow().getDecorView();
			canvas.save();
			canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
			canvas.restore();
		}
		// The target folder must already exist, or opening the stream throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/screen.png");
	}

	/**
	 * Walks the view tree depth first and prints visible buttons in layout order; hidden ones are
	 * left out.
	 */
	private void printButtons(View v) {
		if (v instanceof Button && v.getVisibility() == View.VISIBLE)
			System.out.println("Button: " + ((Button) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printButtons(((ViewGroup) v).getChildAt(i));
	}
}
