package com.zenbenia.InStreamPlayer;

import android.view.View;
import android.widget.ListView;

/**
 * Callbacks for a row being dragged in DragNDropListView.
 */
public interface DragListener {

	public void onStartDrag(View itemView);

	/**
	 * x and y are in the list's own coordinates, taken from its touch events.
	 */
	public void onDrag(int x, int y, ListView listView);

	public void onStopDrag(View itemView);
}
