/*
 * Connects a TCP socket to _localIp:_localPort and makes its file descriptor the MediaRecorder
 * output, so camera video and microphone audio are encoded as an MPEG-2 transport stream straight
 * into that connection. The camera is unlocked for the recorder and locked again after start. On
 * any failure, the UI thread shows a toast, clears the activity's recording flags and releases the
 * recorder, while this thread closes the socket and descriptor.
 */
package com.zenbenia.InStreamPlayer;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class VideoTransmitterThread extends AsyncTask<Void, Void, Void> {

	ServerSocket svsock;
	MediaRecorder mr;
	String _localIp;
	int _localPort;
	
	private Context mContext;
	private Socket localSocket;
	
	public VideoTransmitterThread(Context context, String localIpStr, int localPort) {
		mContext = context;
		_localIp = localIpStr;
		_localPort = localPort;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		ParcelFileDescriptor pfd = null;
	
		try {
			localSocket = new Socket(_localIp, _localPort);
			pfd = ParcelFileDescriptor.fromSocket(localSocket);

			// mContext must be a VideoPlayerActivity whose application is a PlayerApplication.
			PlayerApplication app = (PlayerApplication)((VideoPlayerActivity) mContext).getApplication();
			app.getCamera().unlock();
			mr = new MediaRecorder();

			mr.setOutputFile(pfd.getFileDescriptor());
			mr.setCamera(app.getCamera());
			mr.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mr.setAudioSource(MediaRecorder.AudioSource.MIC);
			mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_2_TS);

			mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mr.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			// Zero removes the duration and size limits, so recording runs until it is stopped.
			mr.setMaxDuration(0);
			mr.setMaxFileSize(0);

			// Video is H.264 at 3,000,000 bit/s; audio is mono AAC at 8000 Hz and 12000 bit/s.
			mr.setVideoEncodingBitRate(3000000);
			mr.setAudioEncodingBitRate(12000);
			mr.setAudioSamplingRate(8000);
			mr.setAudioChannels(1);

			mr.prepare();
			mr.start();
			
			app.getCamera().lock(); // lock camera for later use

		} catch (final Exception e) {
			e.printStackTrace();

			((VideoPlayerActivity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext.getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
					((VideoPlayerActivity) mContext).isVideoRecording = false;
					((VideoPlayerActivity) mContext).recordingPaused = false;
					e.printStackTrace();

					releaseRecorder();
				}
			});
			
			if (localSocket != null) {
				try {
					localSocket.close();
					if (pfd != null)
						pfd.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				releaseRecorder();
				return null;
			}
		}
		return null;
	}

	/** Called from the UI thread, this task's thread and stopVideoRecording; the lock releases the recorder once. */
	synchronized void releaseRecorder() {
		if (mr != null) {
			mr.reset();
			mr.release();
			mr = null;
		}
	}
}
