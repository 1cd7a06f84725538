package com.zenbenia.InStreamPlayer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * The GL surface the native player's software decoder draws into; declared in the layout as
 * R.id.glsurfaceview.
 */
public class GLSurfaceView_SDL extends GLSurfaceView {

	public GLSurfaceView_SDL(Context context) {
		super(context);
	}

	/**
	 * Layout inflation uses this constructor.
	 */
	public GLSurfaceView_SDL(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
