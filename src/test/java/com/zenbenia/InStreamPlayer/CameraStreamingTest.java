package com.zenbenia.InStreamPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Camera streaming: the panel opened from the action bar starts and stops the relay, and the
 * relay sends what the recorder writes to its local port as datagrams. Under Robolectric the
 * recorder writes nothing (ParcelFileDescriptor.fromSocket returns null), so the transmitter only
 * connects and ends in its error toast; the relay is fed by the test as the recorder would.
 */
public class CameraStreamingTest extends PlayerTestBase {

	@Test
	public void panelStartsAndStopsTheRelay() throws Exception {
		serve(SERVER_FILES);
		startActivity();
		passFirstRun(true);
		((ViewGroup) activity.findViewById(R.id.channelUrlLayout)).getChildAt(0).performClick();
		View panel = activity.findViewById(R.id.videoRecorderLayout);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// The host makes no surfaces: tell the registered callbacks, as the system does.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((android.view.SurfaceView) activity.findViewById(R.id.surfaceViewVideoRecorder)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : holder.getCallbacks())
			c.surfaceCreated(holder);
		Camera camera = VideoPlayerActivity.app.getCamera();
		// Surface creation must give the camera this same holder and start its preview.
		assertSame(holder, shadowOf(camera).getPreviewDisplay());
		assertTrue(shadowOf(camera).isPreviewing());

		((EditText) activity.findViewById(R.id.serverAddress)).setText("127.0.0.1");
		((EditText) activity.findViewById(R.id.serverPort)).setText("5004");
		activity.findViewById(R.id.cameraPlayPause).performClick();
		// Gives the relay and the transmitter time to connect and end.
		run(300);
		VideoServerThread server = activity.videoServerThread;
		// The relay aims at the typed server; it accepted the transmitter, whose error here closes
		// the connection, so the relay ends by itself and frees its port.
		assertEquals("127.0.0.1:5004", server.serverAddress + ":" + server.serverPort);
		assertEquals(AsyncTask.Status.FINISHED, server.getStatus());
		assertTrue(server.svsock.isClosed());

		activity.findViewById(R.id.cameraDone).performClick();
		run(200);
		// Done leaves the finished relay finished; it also clears recording, hides the panel and
		// releases the camera.
		assertEquals(AsyncTask.Status.FINISHED, server.getStatus());
		assertFalse(activity.isVideoRecording);
		assertEquals(View.GONE, panel.getVisibility());
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void relaySendsEachReadAsDatagramAndReadRequestStopsOnShortRead() throws Exception {
		byte[] data = new byte[5000];
		// A fixed seed makes a failing run repeat with the same bytes.
		new Random(6).nextBytes(data);
		// Port 0 takes a free port; the timeout makes a lost datagram fail the test rather than
		// hang it.
		try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			udp.setSoTimeout(5000);
			// The recorder-side port is read back from svsock, because the relay chooses it.
			VideoServerThread server = new VideoServerThread(null, "127.0.0.1", 0, "127.0.0.1", udp.getLocalPort());
			server.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			// svsock is set on the relay's thread, so this waits until it exists.
			while (server.svsock == null)
				Thread.sleep(10);
			try (Socket recorder = new Socket("127.0.0.1", server.svsock.getLocalPort())) {
				recorder.getOutputStream().write(data);
				ByteArrayOutputStream got = new ByteArrayOutputStream();
				// The 5000 bytes may be split into datagrams any way; only the joined bytes and
				// the size limit of each are checked.
				while (got.size() < data.length) {
					DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
					udp.receive(p);
					assertTrue(p.getLength() <= VideoServerThread.BUFFER_LENGTH);
					got.write(p.getData(), 0, p.getLength());
				}
				assertArrayEquals(data, got.toByteArray());
			}
			// The recorder closed its side: the relay ends and closes its sockets.
			run(200);
			assertEquals(AsyncTask.Status.FINISHED, server.getStatus());
			assertTrue(server.svsock.isClosed());

			// Stopped before the recorder connects, the relay ends once it has connected.
			server = new VideoServerThread(null, "127.0.0.1", 0, "127.0.0.1", udp.getLocalPort());
			server.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			// stop comes before svsock exists, so the relay must keep the request until it reaches
			// its loop.
			server.stop();
			while (server.svsock == null)
				Thread.sleep(10);
			try (Socket recorder = new Socket("127.0.0.1", server.svsock.getLocalPort())) {
				recorder.getOutputStream().write(data);
				run(200);
				assertEquals(AsyncTask.Status.FINISHED, server.getStatus());
			}

			// Reads go on while they fill the buffer: 1316, then 200 stops and the rest is left;
			// the bytes read before an error are returned.
			InputStream rest = new ByteArrayInputStream(data, 1516, 500);
			InputStream in = new SequenceInputStream(new SequenceInputStream(new ByteArrayInputStream(data, 0, 1316), new ByteArrayInputStream(data, 1316, 200)), rest);
			// 1316 + 200 = 1516 bytes come back.
			assertArrayEquals(Arrays.copyOf(data, 1516), server.readRequest(in));
			// None of the 500 bytes of rest were read.
			assertEquals(500, rest.available());
			InputStream failing = new InputStream() {
				@Override
				public int read() throws IOException {
					throw new IOException("reset");
				}
			};
			// The IOException is not passed on; the 1316 bytes read before it come back.
			assertArrayEquals(Arrays.copyOf(data, 1316), server.readRequest(new SequenceInputStream(new ByteArrayInputStream(data, 0, 1316), failing)));
		}
	}
}
