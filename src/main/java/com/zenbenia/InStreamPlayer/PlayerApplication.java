package com.zenbenia.InStreamPlayer;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;

/**
 * Application state shared by the activity and the native player: the channel database, the
 * stream the player is to open and its decoder and SRT settings, and the camera.
 */
public class PlayerApplication extends Application {

	static {
		// This runs when the class loads, and the Application is created before any activity, so
		// the library is loaded before their native calls.
		System.loadLibrary("player");
	}

	public SQLiteDatabase db;
	public int decoderType = 0; // 0 software, 1 hardware
	public boolean isPlaying = true;
	public boolean isSRT = false;
	public boolean isSRTEncrypted = false;

	/**
	 * This starts empty, not null.
	 */
	private String fileName = "";
	private String passphrase = "";
	private Camera camera;

	// The native player's thread reads the file name under synchronized (app).
	public synchronized void setFileName(String name) {
		fileName = name;
	}

	public synchronized String getFileName() {
		return fileName;
	}

	public synchronized void setPassphrase(String phrase) {
		passphrase = phrase;
	}

	public synchronized String getPassphrase() {
		return passphrase;
	}

	public String getBuildLabelText() {
		try {
			// Gives versionName and then versionCode, for example "1.2 (12)"; it gives "" if the
			// package is not found.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			return info.versionName + " (" + info.versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public Camera getCamera() {
		// Camera.open fails while the camera is held, so one instance is kept and shared until
		// stopCamera.
		if (camera == null) {
			camera = Camera.open();
		}
		return camera;
	}

	public void stopCamera() {
		if (camera != null) {
			// Preview stops before release, and the field is cleared so that the next getCamera
			// opens the camera anew.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
