/*
 * Turns each server call into a one-shot form POST to the server URL resource followed by a path,
 * and returns the reply body as a single string that callers parse themselves. get_access_token
 * only returns the token. Callers must store it in Common.m_AccessToken before post will send it
 * on later calls.
 */
package net.jaldanix.Gtracker_Wizard_SDH125;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the maker's NB-IoT cloud server at the string resource szServerURL. Every call is a
 * POST with a form body; once Common.m_AccessToken holds a token, each call carries it.
 */
public class NbIot {
    /** Returns a new access token. */
    public String get_access_token() throws IOException {
        return post("token");
    }

    /** Returns the account's devices as the JSON array text [{"device_id","sid"}]. */
    public String get_user_device(String user_id, String user_pwd) throws IOException {
        return post("user_device", "user_id", user_id, "user_pwd", user_pwd);
    }

    /** Returns the device's JSON array text [{"name","type"}], or "" for an unknown device. */
    public String GetDeviceInfo(String device_id) throws IOException {
        return post("device_info", "device_id", device_id);
    }

    /** Registers that the phone gets the device's warnings. */
    public void set_warns(String name, String phone_mac, String device_mac, String extra) throws IOException {
        post("warns", "name", name, "phone_mac", phone_mac, "device_mac", device_mac, "extra", extra);
    }

    private String post(String szPath, String... params) throws IOException {
        StringBuilder body = new StringBuilder();
        // params are key/value pairs in order. Keys go in as they are and values are URL-encoded,
        // so ("user_id", "a b", "user_pwd", "x&y") becomes user_id=a+b&user_pwd=x%26y. An odd
        // count throws ArrayIndexOutOfBoundsException, and a null value makes encode throw.
        for (int i = 0; i < params.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        // szPath is appended directly to the resource text, with no separator added.
        HttpURLConnection conn = (HttpURLConnection) new URL(Common.m_context.getString(R.string.szServerURL) + szPath).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (!Common.m_AccessToken.equals("")) conn.setRequestProperty("Authorization", "Bearer " + Common.m_AccessToken);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // Any status other than 200 becomes an IOException naming the path and code, for example
        // "user_device: HTTP 403". A rejected login therefore surfaces as an exception, not as a
        // reply string.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(szPath + ": HTTP " + conn.getResponseCode());
        }
        StringBuilder reply = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
            // readLine drops line breaks, so a multi-line reply comes back as one joined line. An
            // empty body gives "".
            for (String line; (line = in.readLine()) != null; ) reply.append(line);
        }
        return reply.toString();
    }
}
