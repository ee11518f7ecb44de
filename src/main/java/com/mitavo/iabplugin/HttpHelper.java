package com.mitavo.iabplugin;

import android.os.Handler;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Posts form bodies to the game's server off the main thread.
 */
public class HttpHelper {
    /**
     * POSTs body, as given, to url and hands the reply's body to handler on the main thread, or
     * null on any error (no connection, an HTTP error status).
     */
    public static void postAsync(String url, String body, ResponseHandler handler) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String result = post(url, body);
            mainHandler.post(() -> handler.onResult(result));
        }).start();
    }

    static String post(String url, String body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // getInputStream throws for an HTTP error status
            Scanner reply = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
            String result = reply.hasNext() ? reply.next() : "";
            reply.close();
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
