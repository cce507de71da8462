/*
 * Runs one HTTP request per task on an AsyncTask background thread and hands a WebServiceRespond
 * back on the UI thread. A subclass supplies the URL, the method and the listener, and callers
 * fill the id, query and body maps, pick one authentication mode and optionally a file before
 * calling execute(), since doInBackground only reads those fields. doInBackground rewrites the
 * URL, turns PUT and DELETE into POST with a _method field, sets headers, connects, writes a
 * form-encoded or multipart body, then reads the response. Cookies live in one static
 * CookieManager shared by every task: they are loaded into each request and saved from each
 * response.
 */
package com.brisaro.client.Webservices;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.brisaro.client.MyApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The three type parameters are the unused String params, the upload percentage passed to
 * onProgressUpdate, and the WebServiceRespond result handed to onPostExecute.
 */
public abstract class BaseTask extends AsyncTask<String, Integer, BaseTask.WebServiceRespond> {

    enum MethodType { Post, Get, Put, Delete }
    enum AuthenticationType { Basic, Bearer, XSRF }
    /**
     * Static, so cookies received by any task are sent by every later task in the process.
     */
    public static CookieManager msCookieManager = new CookieManager();

    HttpURLConnection connection;
    Map<String, String> postParamsMap, getParamsMap, idParamsMap;
    /**
     * Only one mode is applied per request, and the last of the three setters called wins; token
     * is shared by the Bearer and XSRF modes.
     */
    AuthenticationType authenticationType;

    String username, password;
    String token;

    String filePath, fileName;
    String uploadFileName;
    /**
     * Set only by setUploadFile and never cleared, so once a file is set every run of this task
     * sends a multipart body.
     */
    boolean hasUploadFile;

    abstract String getURL();
    abstract MethodType getMethodType();
    abstract OnTaskCompleteListener getOnTaskCompleteListener();

    public BaseTask() {}

    public void setPostParamsMap(Map<String, String> postParamsMap) {
        this.postParamsMap = postParamsMap;
    }
    public void addPostParam(String key, String value) {
        // Creates the map lazily, so a task with no body params keeps postParamsMap null and sends
        // no body unless it uploads a file.
        if (postParamsMap == null) postParamsMap = new HashMap<>();
        postParamsMap.put(key, value);
    }

    public void setGetParamsMap(Map<String, String> getParamsMap) {
        this.getParamsMap = getParamsMap;
    }
    public void addGetParam(String key, String value) {
        if (getParamsMap == null) getParamsMap = new HashMap<>();
        getParamsMap.put(key, value);
    }

    public void setIdParamsMap(Map<String, String> idParamsMap) {
        this.idParamsMap = idParamsMap;
    }
    public void addIdParam(String key, String value) {
        if (idParamsMap == null) idParamsMap = new HashMap<>();
        idParamsMap.put(key, value);
    }

    public void setUploadFile(String uploadFileName, String filePath, String fileName) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.uploadFileName = uploadFileName;
        hasUploadFile = true;
    }

    public void setBasicAuthentication(String username, String password) {
        this.authenticationType = AuthenticationType.Basic;
        this.username = username;
        this.password = password;
    }

    public void setBearerAuthentication(String token) {
        this.authenticationType = AuthenticationType.Bearer;
        this.token = token;
    }

    public void setXSRFAuthentication(String token) {
        this.authenticationType = AuthenticationType.XSRF;
        this.token = token;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Values come from publishProgress in writeFileOnOutputStream, and only the first one is
        // forwarded.
        getOnTaskCompleteListener().onTaskProgress(values[0]);
    }

    protected interface OnTaskCompleteListener {
        void onTaskComplete(WebServiceRespond result);
        void onTaskProgress(int percentage);
    }

    @Override
    protected WebServiceRespond doInBackground(String... params) {
        String url = getURL();
        MethodType methodType = getMethodType();

        // Ids are substituted before the query string is appended, so placeholders are replaced in
        // the bare path rather than in encoded query values.
        if (idParamsMap != null)
            url = getURLWithId(url, idParamsMap);

        if (getParamsMap != null)
            url = addParams(url, getParamsMap);

        // The server is sent a POST carrying _method=PUT or _method=DELETE, because
        // makeHttpURLConnection only configures GET and POST.
        if (getMethodType() == MethodType.Put){
            if (postParamsMap == null) postParamsMap = new HashMap<>();
            postParamsMap.put("_method","PUT");
            methodType = MethodType.Post;
        }

        if (getMethodType() == MethodType.Delete){
            if (postParamsMap == null) postParamsMap = new HashMap<>();
            postParamsMap.put("_method","DELETE");
            methodType = MethodType.Post;
        }

        try {
            connection = makeHttpURLConnection(methodType, url);

            // User-Agent

            int versionCode = -1;
            // If the package lookup fails, the connection keeps its default User-Agent and the
            // request still goes ahead.
            PackageInfo pInfo = null;
            try {
                pInfo = MyApplication.applicationContext.getPackageManager().getPackageInfo(MyApplication.applicationContext.getPackageName(), 0);
                versionCode = pInfo.versionCode;
                connection.setRequestProperty("User-Agent", "SurveyApp/" + versionCode);
            } catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }

            // Authorized

            if (authenticationType != null) {
                // Headers have to be set here, before connect() below, or setRequestProperty
                // throws.
                if (authenticationType == AuthenticationType.Basic)
                    connection = setBasicAuthorization(connection,username, password);
                if (authenticationType == AuthenticationType.Bearer)
                    connection = setBearerAuthorization(connection,token);
                if (authenticationType == AuthenticationType.XSRF)
                    connection = setXSRFAuthentication(connection, token);
            }

            if (hasUploadFile)
                setPropertiesForUpload(connection, uploadFileName, fileName);

            // Connect Zone

            connection.connect(); // must set properties and paramaters before this line

            // A body is written only for params or a file. getOutputStream is requested after
            // connect(), so all headers are already fixed.
            if (postParamsMap != null || hasUploadFile) {

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                if (postParamsMap != null && hasUploadFile) {
                    // beside a file, each param is a part of the multipart body
                    for (Map.Entry<String, String> entry : postParamsMap.entrySet())
                        writer.write("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n" + entry.getValue() + "\r\n");
                    writer.flush();
                } else if (postParamsMap != null) {
                    // The body is a form-encoded string, for example key=a+b&id=7, built by
                    // getParamsInString.
                    writer.write(getParamsInString(postParamsMap));
                    writer.flush();
                }

                // The writer was flushed above, so its text parts reach os before the raw file
                // bytes written through a separate DataOutputStream.
                if (hasUploadFile)
                    uploadFileOnConnection(os);
                // the writer flushes as it closes, so it closes before the stream
                writer.close();
                os.close();
            }

        } catch (IOException e) {
            // Any failure while building or sending the request, including a missing upload file,
            // becomes a failed respond carrying the message, and the connection is dropped.
            e.printStackTrace();
            Log.v("BaseTask", "URL : "+url + " - Error : "+e.getMessage());
            if (connection != null) connection.disconnect();
            return new WebServiceRespond(false, null, "Error : "+e.getMessage());
        }catch (Exception e) {
            e.printStackTrace();
            Log.v("BaseTask", "URL : "+url + " - Error : "+e.getMessage());
            if (connection != null) connection.disconnect();
            return new WebServiceRespond(false, null, "Error : "+e.getMessage());
        }

        // Reached only when sending succeeded; the response is read and the connection closed
        // there.
        return getHttpUrlConnectionRespond(connection);
    }

    @Override
    protected void onPostExecute(final WebServiceRespond result) {
        super.onPostExecute(result);

        // checkloginstauts
        if (result.error != null) {
            // A body of exactly "Unauthorized." arrives here as error, because non-200 responses
            // carry their body in error; in that case the listener is never called.
            if (result.error.equals("Unauthorized.")) {
                return;
            }
        }

        getOnTaskCompleteListener().onTaskComplete(result);
    }

    public static String getURLWithId(String url, Map<String, String> idParamsMap) {
        for (Map.Entry<String, String> entry : idParamsMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            url = url.replace(key, "/" + value);
        }
        return url;
    }

    /**
     * Always appends "?", so an empty map yields "url?". A pair whose encoding fails is skipped
     * after its "&" is written. For example, {q: "a b"} gives "url?q=a+b".
     */
    public static String addParams(String url, Map<String, String> getParamsMap) {
        boolean first = true;
        StringBuilder result = new StringBuilder();
        result.append(url + "?");

        for (Map.Entry<String, String> entry : getParamsMap.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            try {
                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return result.toString();
    }

    public static String encodeStringWithUTF8(String s) throws UnsupportedEncodingException {

        byte[] utf8Bytes = s.getBytes(Charset.forName("UTF-8"));
        String str = new String(utf8Bytes, Charset.forName("UTF-8"));
        str = new String(str.getBytes(), "ISO-8859-1");
        return str;
    }

    /**
     * Unlike addParams, this lets an encoding failure propagate to the caller, and doInBackground
     * turns it into a failed respond.
     */
    public static String getParamsInString(Map<String, String> postParamsMap) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : postParamsMap.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * NO_WRAP keeps the Base64 text on one line, so no line break ends up inside the header value.
     */
    public static HttpURLConnection setBasicAuthorization(HttpURLConnection connection, String username, String password) {
        String authorization = username+":"+password;
        connection.setRequestProperty("Authorization", "Basic "+Base64.encodeToString(authorization.getBytes(), Base64.NO_WRAP));
        return connection;
    }

    public static HttpURLConnection setBearerAuthorization(HttpURLConnection connection, String token) {
        connection.setRequestProperty("Authorization", "bearer "+token);
        return connection;
    }

    public static HttpURLConnection setXSRFAuthentication(HttpURLConnection connection, String token) {
        connection.setRequestProperty("X-CSRF-TOKEN", token);
        return connection;
    }

    /**
     * Adds a header whose name is the upload field name and whose value is the file name passed in
     * by doInBackground. Chunked streaming means no Content-Length has to be known before the body
     * is written.
     */
    public static HttpURLConnection setPropertiesForUpload(HttpURLConnection connection, String uploadFileName, String filePath) {
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("ENCTYPE", "multipart/form-data");
        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
        connection.setRequestProperty(uploadFileName, filePath);
        connection.setChunkedStreamingMode(MAX_BUFFER_SIZE);
        return connection;
    }

    /**
     * readLine drops line breaks, so a multi-line body comes back joined into one line; a null
     * stream gives an empty string.
     */
    public static String convertInputStreamToString(InputStream inputStream) throws IOException {

        String result = "";
        if (inputStream == null) return result;

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String inputLine;
        StringBuffer response = new StringBuffer();

        while ((inputLine = bufferedReader.readLine()) != null)
            response.append(inputLine);

        result = result + response.toString();

        inputStream.close();
        bufferedReader.close();

        return result;
    }

    /**
     * getInputStream throws for error statuses, so the error stream is used instead. It may be
     * null, which convertInputStreamToString turns into "".
     */
    public static InputStream getHttpURLConnectionInputStream(HttpURLConnection connection) {
        InputStream inputStream;
        try {
            inputStream = connection.getInputStream();
        } catch (Exception e) {
            inputStream = connection.getErrorStream(); // get error data
        }
        return inputStream;
    }

    public HttpURLConnection makeHttpURLConnection(MethodType methodType, String webserviceUrl) throws IOException {
        URL url;
        HttpURLConnection tempCon;


        url = new URL(webserviceUrl);
        tempCon = (HttpURLConnection) url.openConnection();
        // Cookies must be attached here, before any other header is set and before connect.
        loadCoockieHeader(tempCon);

        tempCon.setInstanceFollowRedirects(true);

        // No branch handles Put or Delete because doInBackground has already turned them into
        // Post.
        if (methodType == MethodType.Get)
            tempCon.setRequestMethod("GET");

        if (methodType == MethodType.Post) {
            tempCon.setRequestMethod("POST");
            tempCon.setDoOutput(true);
        }

        return tempCon;
    }

    /**
     * Used both as the largest read/write chunk and as the chunk length for chunked streaming.
     */
    static final int MAX_BUFFER_SIZE = 1 * 65536;
    static final String BOUNDARY = "*****";

    /**
     * A path that is not a regular file throws, and doInBackground reports that as a failed
     * respond before any file bytes are sent.
     */
    public void uploadFileOnConnection(OutputStream os) throws Exception {

        File srcFile = new File(filePath, fileName);
        if (!srcFile.isFile()) {
            throw new Exception("Source File not exist");
        }

        FileInputStream fStream = new FileInputStream(srcFile);

        DataOutputStream dos = new DataOutputStream(os);
        try {
            writeFileOnOutputStream(dos, fStream, fileName);
        } finally {
            fStream.close();
        }
        // On cancellation the connection is dropped after the partial body has been flushed.
        dos.flush();

        // if task was canceled by user
        if (isCancelled())
            connection.disconnect();
    }

    /**
     * Writes the file part with the fixed field name "clip", then the closing boundary that ends
     * the whole multipart body.
     */
    public void writeFileOnOutputStream(DataOutputStream dos, FileInputStream fStream, String fileName) throws IOException {

        dos.writeBytes("--" + BOUNDARY + "\r\n");
        dos.writeBytes("Content-Disposition: form-data; name=\"clip\";filename=\"" + fileName + "\"\r\n");
        dos.writeBytes("\r\n");

        // available() on a file stream gives the remaining bytes, so the first call serves as the
        // total. For a 150,000-byte file the chunks are 65,536, 65,536 and 18,928 bytes, and
        // progress goes 0, 43, 87, 100, 100.
        int byteTotal = fStream.available();
        int bytesAvailable = fStream.available();
        int bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE);
        byte[] buffer = new byte[bufferSize];
        int bytesRead = fStream.read(buffer, 0, bufferSize);
        int byteSend = 0;
        int byteSendInPercent = 0;
        boolean disconnect = false;

        publishProgress(byteSendInPercent);

        // An empty file reads 0 bytes, so the loop is skipped, the division below never runs with
        // a zero total, and progress goes straight from 0 to 100.
        while (bytesRead > 0) {

            if (isCancelled()) {
                disconnect = true;
                break;
            }

            dos.write(buffer, 0, bytesRead);
            byteSend = byteSend + bytesRead;
            // The long cast keeps byteSend*100 from overflowing int once more than about 21 MB has
            // been sent.
            byteSendInPercent = (int) ((long) byteSend * 100 / byteTotal);
            publishProgress(byteSendInPercent);
            bytesAvailable = fStream.available();
            bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE);
            bytesRead = fStream.read(buffer, 0, bufferSize);
        }

        // A cancelled upload returns without the closing boundary, leaving the multipart body
        // unterminated.
        if (disconnect)
            return;

        publishProgress(100);

        dos.writeBytes("\r\n");
        dos.writeBytes("--" + BOUNDARY + "--" + "\r\n");
    }

    /**
     * Only status 200 counts as success. Any other status, 201 included, puts the response body
     * into error and leaves result null.
     */
    public WebServiceRespond getHttpUrlConnectionRespond(HttpURLConnection connection) {
        WebServiceRespond webServiceRespond = null;

        try {
            InputStream inputStream = getHttpURLConnectionInputStream(connection);
            String postResultStr = convertInputStreamToString(inputStream);
            int resultCode = connection.getResponseCode();

            // Cookies are saved after the body is read, so any Set-Cookie from an error response
            // is kept as well.
            saveCoockieHeader(connection);

            if (resultCode == HttpURLConnection.HTTP_OK)
                webServiceRespond = new WebServiceRespond(true, postResultStr,null);
            else
                webServiceRespond = new WebServiceRespond(false, null, postResultStr);

        } catch (Exception e) {
            Log.v("BaseTask", "URL : "+connection.getURL() + " - Error : "+e.getMessage());
            webServiceRespond = new WebServiceRespond(false, null, "Error : "+ e.getLocalizedMessage());
        }

        connection.disconnect();


        return webServiceRespond;
    }

    /**
     * Inner (non-static) class, so instances can only be made from a BaseTask instance, as
     * subclasses do.
     */
    public class WebServiceRespond {
        public boolean ok;
        public String result;
        public String error;

        public WebServiceRespond() {
        }

        public WebServiceRespond(boolean ok, String result, String error) {
            this.ok = ok;
            this.result = result;
            this.error = error;
        }
    }

    /**
     * Only the first cookie parsed from each Set-Cookie header is kept, and it is stored under a
     * null URI, so it is sent to every host.
     */
    public static void saveCoockieHeader(HttpURLConnection con) {
        // Get the cookie from Server and Set in application.
        List<String> cookies = con.getHeaderFields().get("Set-Cookie");
        if (cookies != null) {
            for (String cookie : cookies) {
                msCookieManager.getCookieStore().add(null,HttpCookie.parse(cookie).get(0));
            }
        }
    }

    /**
     * Every stored cookie is sent on every request, whatever the host or path.
     */
    public static void loadCoockieHeader(HttpURLConnection con) {
        // Check if there is any cookie in applications which can be set to Request Header.
        if (msCookieManager.getCookieStore().getCookies().size() > 0) {
            // Cookies are joined with ';'
            con.setRequestProperty("Cookie", TextUtils.join(";",  msCookieManager.getCookieStore().getCookies()));
        }
    }

    /**
     * Returns false when there is no active network at all.
     */
    public static boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) MyApplication.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    public void execute() {

        // The thread pool lets several tasks run at the same time instead of queuing behind one
        // another.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) // from API level 11
        {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); //not AsyncTask.execute
        } else
            super.execute();
    }
}
