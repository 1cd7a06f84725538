package com.zenbenia.InStreamPlayer;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of the GL surface and the activity's entry into the native player. The native player
 * reads the activity from the "activity" field and runs its own thread from nativePlayerSdlInit.
 */
class DemoRenderer implements GLSurfaceView.Renderer {

	/**
	 * The native player reads this through the field name "activity", so the name must stay.
	 */
	private VideoPlayerActivity activity;

	public DemoRenderer(VideoPlayerActivity activity) {
		this.activity = activity;
	}

	/**
	 * The GL callbacks stay empty because the native player does its work on the thread started by
	 * nativePlayerSdlInit.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	public void onDrawFrame(GL10 gl) {
	}

	public native void nativePlayerSdlInit();

	public native void nativeSetDefaultLanguage(String lang);

	public native int nativePlayerGetVideoWidth();

	public native int nativePlayerGetVideoHeight();

	// -1 returns the number of audio tracks; n >= 0 selects track n.
	public native int nativePlayerAudioTrackNumber(int track);

	public native String nativePlayerAudioTrackCode(int track);

	public native int nativePlayerGetCurrentAudioTrackNumber();

	// 0 bitrate, 1 fps, 2 buffer, 3 lost, 4 restored
	public native double nativeGetStatisticsParameter(int index);

	public native double nativePlayerGetDiff();

	public native void nativePlayerExit();
}
