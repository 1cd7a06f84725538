/*
 * Runs the relay on the AsyncTask background thread: accept waits for one client, then each read
 * of up to BUFFER_LENGTH bytes becomes a datagram on a UDP socket connected to the streaming
 * server. stop() clears the volatile mIsRunning flag. The flag is checked only between reads, so a
 * blocked read ends the loop only once data arrives or the connection closes. mIsStarting becomes
 * true after the sockets are closed.
 */
package com.zenbenia.InStreamPlayer;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Accepts one local TCP connection and relays each chunk it reads as a UDP datagram to the
 * streaming server until stop() is called or the connection ends.
 */
public class VideoServerThread extends AsyncTask<Void, Void, Void> {

	public static final String STREAM_ENCODING = "UTF8";
	public static final int BUFFER_LENGTH = 1316;
	byte buffer[] = new byte[BUFFER_LENGTH];
	ServerSocket svsock;
	String serverAddress;
	int serverPort;
	MediaRecorder mr;
	String _localIp;
	int _localPort;
	volatile boolean mIsRunning;
	boolean mIsStarting;	
	
	public VideoServerThread(Context context, String localIpStr, int localPort, String streamingServer, int streamingPort) {
		serverAddress = streamingServer;
		serverPort = streamingPort;
		_localIp = localIpStr;
		_localPort = localPort;
		mIsStarting = false;
		mIsRunning = true;
	}

	public synchronized void stop() {
		mIsRunning = false;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		Socket sock = null;
		DatagramSocket udpSocket = null;

		try {
			svsock = new ServerSocket(_localPort);
			sock = svsock.accept();

			udpSocket = new DatagramSocket();
			// Connecting fixes the destination, so each packet below needs only its data and
			// length.
			udpSocket.connect(InetAddress.getByName(serverAddress), serverPort);
			InputStream is = new DataInputStream(sock.getInputStream());
			int size;
			byte[] byteBuffer = new byte[BUFFER_LENGTH];

			while (mIsRunning) {
				if (sock.isConnected()) {
					size = is.read(byteBuffer);
					// The recorder closed its side.
					if ( size < 0 )
						break;
					// If we don't have any data, then sleep
					if ( size <= 0 ) {
						SystemClock.sleep(10);
						continue;
					}
					// Sends exactly the bytes read, so one datagram never exceeds BUFFER_LENGTH.
					DatagramPacket p = new DatagramPacket(byteBuffer, size);
					udpSocket.send(p);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (sock != null)
					sock.close();
				if (svsock != null)
					svsock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Closed outside the TCP try block, so a failed TCP close still closes it.
			if (udpSocket != null)
				udpSocket.close();
		}
		mIsStarting = true;
		
		return null;
	}

	/**
	 * Reads into the shared buffer field and loops while each read fills it completely; returns
	 * whatever was gathered, including partial data after an error.
	 */
	public byte[] readRequest(InputStream inputStream) {
		int len;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			do {
				len = inputStream.read(buffer, 0, BUFFER_LENGTH);
				if ( len <= 0 )
					break;
				baos.write(buffer, 0, len);
			} while (len >= buffer.length);
			baos.flush();
			return baos.toByteArray();
		} catch (SocketException e) {
			e.printStackTrace();
			return baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return baos.toByteArray();
		}
	}
}
