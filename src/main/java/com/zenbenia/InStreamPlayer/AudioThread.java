package com.zenbenia.InStreamPlayer;

/**
 * Audio output of the native player; nativeAudioInitJavaCallbacks hands this object to the
 * native side.
 */
class AudioThread {

	/**
	 * Not read here; it is kept on the object that nativeAudioInitJavaCallbacks hands to the
	 * native side.
	 */
	private VideoPlayerActivity activity;

	public AudioThread(VideoPlayerActivity activity) {
		this.activity = activity;
	}

	public native int nativeAudioInitJavaCallbacks();
}
