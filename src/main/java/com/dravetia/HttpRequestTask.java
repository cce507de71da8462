/*
 * Sends one HTTP POST on an AsyncTask worker thread and returns the response body as a string.
 * With a body from the first constructor it sends a URL-encoded form; otherwise it streams the
 * file or byte array from the other constructors as a multipart upload, publishing the running
 * byte count as progress after each chunk. Any exception yields its message instead of a body.
 */
package com.dravetia;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpRequestTask extends AsyncTask<Void, Object, Object> {
    private String url;
    /**
     * Never reassigned, so sendRequest always takes the POST branch.
     */
    private String method = "POST";

    /**
     * A non-null body selects the URL-encoded branch; when it is null, file or data is uploaded as
     * multipart.
     */
    private String body;
    private String cookie;
    private File file;
    private byte[] data;

    HttpRequestTask(String url, String cookie, String body) {
        this.url = url;
        this.cookie = cookie;
        this.body = body;
    }

    HttpRequestTask(String url, String cookie, File file) {
        this.url = url;
        this.cookie = cookie;
        this.file = file;
    }

    HttpRequestTask(String url, String cookie, byte[] data) {
        this.url = url;
        this.cookie = cookie;
        this.data = data;
    }

    protected String sendRequest(Void... voids) {
        // This setter is static, so it turns off redirect following for every HttpURLConnection in
        // the process.
        HttpURLConnection.setFollowRedirects(false);
        HttpURLConnection urlConnection = null;

        // Stays empty if the response has no stream.
        String res = "";

        try {

            urlConnection = (HttpURLConnection) new URL(this.url).openConnection();
            urlConnection.setRequestMethod(method);

            if (this.cookie != null) {
                urlConnection.setRequestProperty("Cookie", this.cookie);
            }

            if (this.method.equals("POST")) {
                urlConnection.setDoOutput(true);

                if(this.body == null) {

                    // The second part's delimiter is spelled out literally and must stay equal to
                    // two dashes plus this boundary.
                    String boundary = "---------------------------boundary";
                    String tail = "\r\n--" + boundary + "--\r\n";

                    urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                    String extraDataText = "--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"c\"\r\n"
                            + "\r\ns\r\n";
                    // The part's file name is the URL's last segment, e.g. .../files/a.bin gives
                    // a.bin; a URL ending in a slash gives an empty name.
                    extraDataText += "-----------------------------boundary\r\n"
                            + "Content-Disposition: form-data; name=\"f\"; filename=\""
                            + this.url.substring(this.url.lastIndexOf('/') + 1, this.url.length()) + "\"\r\n"
                            + "Content-Type: application/octet-stream\r\n";

                    InputStream in;
                    long totalSize;
                    // File is checked before data, though each constructor sets only one of them.
                    if(this.file != null) {
                        in = new FileInputStream(this.file);
                        totalSize = this.file.length();
                    }
                    else if(this.data != null) {
                        in = new ByteArrayInputStream(this.data);
                        totalSize = this.data.length;
                    }
                    else {
                        // Caught below, so this message becomes the result string.
                        throw new Exception("data is not specified");
                    }

                    // writeBytes sends one byte per char, so string lengths are byte counts. With
                    // 100 payload bytes, tail length T and header text length H, the part's
                    // Content-length reads 100+T and the request total is 100+T+H.
                    totalSize += tail.length();
                    extraDataText += "Content-length: " + totalSize + "\r\n";
                    extraDataText += "\r\n";

                    totalSize += extraDataText.length();

                    urlConnection.setRequestProperty("Content-Length", "" + totalSize);
                    // The connection then requires exactly totalSize bytes; the cast needs the
                    // total to fit in an int.
                    urlConnection.setFixedLengthStreamingMode((int) totalSize);
                    urlConnection.connect();
                    DataOutputStream request = new DataOutputStream(urlConnection.getOutputStream());

                    request.writeBytes(extraDataText);
                    request.flush();

                    int bytesRead;
                    long totalSent = 0;

                    byte[] buf = new byte[1024];

                    BufferedInputStream bufInput = new BufferedInputStream(in);
                    while ((bytesRead = bufInput.read(buf)) != -1) {
                        // write output
                        request.write(buf, 0, bytesRead);
                        request.flush();
                        totalSent += bytesRead;
                        // Reports the cumulative payload byte count, excluding header and tail
                        // text.
                        publishProgress(new Integer[]{(int) totalSent});
                    }
                    bufInput.close();

                    if(tail != null) {
                        request.writeBytes(tail);
                        request.flush();
                    }
                    request.close();
                }
                else {
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Char count equals bytes sent only while body is single-byte text, because
                    // writeBytes drops each char's high byte.
                    urlConnection.setRequestProperty("Content-Length", "" + body.length());

                    DataOutputStream request = new DataOutputStream(urlConnection.getOutputStream());
                    request.writeBytes(body);
                    request.close();
                }

                InputStream responseStream;
                // Non-2xx responses still produce a result: their error body is read the same way.
                if(urlConnection.getResponseCode() >= 200 && urlConnection.getResponseCode() < 300) {
                    responseStream = urlConnection.getInputStream();
                }
                else {
                    responseStream = urlConnection.getErrorStream();
                }

                // A response without a body has no error stream.
                if (responseStream != null) {
                    BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));
                    String line = "";
                    while ((line = responseStreamReader.readLine()) != null) {
                        // Lines are joined without separators, so line breaks in the response are
                        // lost.
                        res += line;
                    }
                    responseStreamReader.close();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns the exception's message, which can be null.
            res = e.getMessage();
        } finally {
            // Runs after success or failure, releasing the connection.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

        }

        return res;
    }

    @Override
    protected String doInBackground(Void... voids) {
        // Runs on a worker thread; AsyncTask delivers publishProgress values to the main thread.
        return sendRequest(voids);
    }
}
