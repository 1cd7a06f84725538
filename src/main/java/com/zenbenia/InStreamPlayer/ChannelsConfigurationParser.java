/*
 * Loads channel definitions from a local file or, when no file exists at the address, from an
 * HTTP(S) GET of it, and turns lines into remote Channel objects. Each line is a run of
 * space-separated key=value pairs, and lines starting with "#" are skipped. A line becomes a
 * channel only if every key in it is recognised. loadChannels returns "" on success or an
 * exception message, and getChannels returns the list built by the last loadChannels call, or null
 * before any call.
 */
package com.zenbenia.InStreamPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class ChannelsConfigurationParser {

	/**
	 * Seconds; multiplied by 1000 for both the connect and the read timeout.
	 */
	private static final int TIME_OUT = 10;
	private String address;
	private List<Channel> channels;

	public ChannelsConfigurationParser(String _address) {
		address = _address;
	}

	public String loadChannels() {

		// Each load starts a new list, so results from earlier calls are dropped.
		channels = new ArrayList<Channel>();

		String error = "";
		BufferedReader reader = null;
		File fileObj = new File(address);

		if (fileObj.exists()) {
			try {
				reader = new BufferedReader(new FileReader(fileObj));
				String line;
				while ((line = reader.readLine()) != null) {
					// Removes the U+FEFF byte order mark, so the first key is not prefixed by it.
					line = line.replace("\uFEFF", "");
					parseLine(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
				error = e.getMessage();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
						error = e.getMessage();
					}
				}
			}
		} else {

			// Any address that is not an existing file is treated as a URL.
			HttpClient httpclient = createHttpClientWithHttpsSupport();

			HttpGet request = new HttpGet(address);

			HttpResponse response = null;
			try {
				response = httpclient.execute(request);
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
				httpclient.getConnectionManager().shutdown();
				// If the request fails, the message is returned at once and channels stays empty.
				return e1.getMessage();
			} catch (IOException e2) {
				e2.printStackTrace();
				httpclient.getConnectionManager().shutdown();
				return e2.getMessage();
			}

			try {
				reader = new BufferedReader(new InputStreamReader(response
						.getEntity().getContent()));
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.replace("\uFEFF", "");
					parseLine(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A read error keeps the channels parsed so far and reports the message.
				error = e.getMessage();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
						error = e.getMessage();
					}
				}
				httpclient.getConnectionManager().shutdown();
			}
		}

		// "" means success; an exception whose message is null also ends up returning null here.
		return error;
	}

	public List<Channel> getChannels() {
		return channels;
	}

	private boolean setChannelProperty(String key, String value, Channel ch) {
		boolean result = false;

		if ((key == null) || (value == null))
			return result;
		if (key.equals("name")) {

			ch.name = value;
			result = true;
		} else if (key.equals("stream")) {

			ch.path = value;
			ch.port = Channel.pathGetPort(value);
			ch.isFecEnabled = value.startsWith("vftp://");

			ch.isSRT = value.startsWith("srt://");
			if (!ch.isSRT) {
				ch.isTs = !value.startsWith("http://");
				ch.isUnicast = ch.getAddress().length() == 0;
			} else {
				ch.isTs = true;
				ch.isUnicast = false;
			}

			result = true;
		} else if (key.equals("talkback")) {
			ch.isTalkbackEnabled = true;
			ch.talkbackPath = value;
			result = true;
		} else if (key.equals("hardware")) {
			ch.useHW = true;
			result = true;
		}

		return result;
	}

	private void parseLine(String text) {

		boolean isValidChannel = false;
		int position;

		Channel ch = new Channel();
		// A 1-based number: one more than the channels accepted so far.
		ch.number = channels.size() + 1;
		ch.isRemote = true;

		String value = "";

		if (text.startsWith("#"))
			return;

		// Each pass halves runs of spaces, so runs of up to eight spaces become one (8 → 4 → 2 →
		// 1).
		text = text.replaceAll("  ", " ");
		text = text.replaceAll("  ", " ");
		text = text.replaceAll("  ", " ");

		if (text.length() > 0) {
			do {
				position = text.indexOf("=");
				// An "=" at index 0, or none at all, ends the loop; the first case leaves the line
				// unaccepted.
				if (position > 0) {

					String key = text.substring(0, position);

					text = text.substring(position + 1);

					// The next key's "=" is the first one after a space, so a value may hold "=".
					int space = text.indexOf(" ");
					position = space < 0 ? -1 : text.indexOf("=", space);

					if (position > 0) {

						String valkey = text.substring(0, position);
						int pos = valkey.lastIndexOf(" ");
						if (pos > 0) {
							value = valkey.substring(0, pos);
							value = value.replaceAll("\"", "");

							text = text.substring(pos + 1);
						}
					} else {
						value = text;
					}

					if (setChannelProperty(key, value, ch))
						isValidChannel = true;
					else {
						isValidChannel = false;
						break;
					}
				}
			} while (position > 0);
		}

		if (isValidChannel) {
			channels.add(ch);
		}
	}

	/**
	 * Each load builds its own client; loadChannels shuts its connection manager down on every
	 * path after the request.
	 */
	private HttpClient createHttpClientWithHttpsSupport() {
		// Creates connection (allows a maximum of 30 connections)
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));

		// sets up parameters
		HttpParams http_params = new BasicHttpParams();
		http_params.setParameter("http.conn-manager.max-total", 30);
		http_params.setParameter("http.conn-manager.max-per-route",
				new ConnPerRouteBean(30));
		http_params.setParameter("http.protocol.expect-continue", false);
		HttpProtocolParams.setVersion(http_params, HttpVersion.HTTP_1_1);

		ClientConnectionManager cm = new SingleClientConnManager(http_params,
				schemeRegistry);
		DefaultHttpClient client = new DefaultHttpClient(cm, http_params);

		// Sets timeouts, Connection will close if either timeout is exceeded
		HttpConnectionParams.setConnectionTimeout(client.getParams(),
				TIME_OUT * 1000);
		HttpConnectionParams.setSoTimeout(client.getParams(), TIME_OUT * 1000);
		// Returns the instance of the HttpClient
		return client;
	}
}
