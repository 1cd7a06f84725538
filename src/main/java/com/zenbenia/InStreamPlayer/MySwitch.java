package com.zenbenia.InStreamPlayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * The app's switch widget, used in the layouts.
 */
public class MySwitch extends Switch {

	/**
	 * Only the constructor used by layout inflation is declared.
	 */
	public MySwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
