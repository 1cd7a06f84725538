package com.zenbenia.InStreamPlayer;

/**
 * Callback invoked to remove the item at the given position
 *
 */
public interface RemoveListener {
	
    /**
     * which is the position of the item to remove.
     */
    public void onRemove(int which);
}
