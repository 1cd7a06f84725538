package com.zenbenia.InStreamPlayer;

/**
 * Callback invoked when a dragged row is dropped.
 */
public interface DropListener {

	/**
	 * from is the dragged row's position, to the position of the row it was dropped on.
	 */
	public void onDrop(int from, int to);
}
