/*
 * Fetches text from a URL on a background thread and hands it to a delegate on the UI thread.
 * doInBackground builds a new client for each call, reads the response body as UTF-8 through
 * DataHelper.readData, and returns null on any failure. onPostExecute then passes that result,
 * which may be null, to delegate.processFinish. The delegate must be set before execute is called,
 * or the result is dropped.
 */
package com.zenbenia.InStreamPlayer;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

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
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public class ReadAsyncTask extends AsyncTask<String, Void, String> {

    /**
     * While this stays null, onPostExecute discards the fetched text.
     */
    public AsyncResponse delegate = null;

    @SuppressWarnings("deprecation")
    private static HttpClient createHttpClient(int timeout) {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only the http scheme is registered, on port 80.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        HttpParams http_params = new BasicHttpParams();
        http_params.setParameter("http.conn-manager.max-total", 30);
        http_params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(30));
        http_params.setParameter("http.protocol.expect-continue", false);
        HttpProtocolParams.setVersion(http_params, HttpVersion.HTTP_1_1);

        ClientConnectionManager cm = new SingleClientConnManager(http_params, schemeRegistry);
        HttpClient client = new DefaultHttpClient(cm, http_params);
        // The timeout argument is in seconds, so the 4 passed below becomes 4000 ms for both
        // connecting and waiting on the socket.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), timeout * 1000);
        HttpConnectionParams.setSoTimeout(client.getParams(), timeout * 1000);
        return client;
    }

    // Read data from URL
    @Override
    protected String doInBackground(String... theURL) {
        String retStr = null;

        // Only the first URL is read; a null URL returns null without touching the network.
        if (theURL[0] != null) {
            HttpClient httpClient = createHttpClient(4);
            HttpGet httpGet = new HttpGet(theURL[0]);
            try {
                HttpResponse response = httpClient.execute(httpGet);
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),
                        "UTF-8"));
                retStr = DataHelper.readData(reader);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                // Any failure, including a missing response entity, leaves retStr null, and that
                // null is what the delegate receives.
                e.printStackTrace();
            } finally {
                // Runs on success and on failure, so each call's connection manager is released;
                // no client outlives the call.
                httpClient.getConnectionManager().shutdown();
            }
        }

        return retStr;
    }

    @Override
    protected void onPostExecute(String result) {
        if (delegate != null) {
            // AsyncTask calls this on the UI thread, so the delegate may update views and adapters
            // directly.
            delegate.processFinish(result);
        }
    }
}
