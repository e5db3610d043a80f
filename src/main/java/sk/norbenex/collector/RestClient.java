/*
 * Builds request URLs with UTF-8 encoded query parameters and opens GET or POST connections with
 * fixed connect and read timeouts. Each open method sends the request through connect, which
 * accepts only status 200 and turns any other response into an exception built from the error
 * body. A returned connection has already passed that check, so callers read the body with
 * getResultString or getJsonReader and then release it with closeSafe.
 */
package sk.norbenex.collector;

import android.util.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Class for REST requests
 *
 */
public final class RestClient {

    /**
     * Connect timeout of 10 seconds, in milliseconds.
     */
    private static final int CONNECTION_TIMEOUT = 10 * 1000; // milisec.
    /**
     * Read timeout of 5 minutes (300000 ms), so a long server response does not cut the read
     * short.
     */
    private static final int READ_TIMEOUT = 5 * 60 * 1000; // milisec.
    /**
     * An error body that starts with this prefix is rethrown as ExceptionWarning, with the prefix
     * removed from the message.
     */
    private static final String EXCEPTION_WARNING_PREFIX = "tangram.services.ExceptionWarning: ";


    /**
     * The path is "/" plus actionName, with each parameter appended in the map's iteration order;
     * for example, action "items" with {q: "a b"} gives "/items?q=a+b", since URLEncoder turns a
     * space into '+'. paramsMap must not be null.
     */
    public static URL createUrl(String protocol, String host, int port, String actionName, Map<String,String> paramsMap) 
    throws Exception {
        StringBuilder urlString = new StringBuilder();
        urlString.append('/');
        urlString.append(actionName);
        if(paramsMap.isEmpty()) {
            // URL does not support empty query string
            return new URL(protocol, host, port, urlString.toString());
        } else {
            urlString.append('?');
        }
        for(Map.Entry<String,String> params : paramsMap.entrySet()) {
            addParameterToString(urlString, params.getKey(), params.getValue());
        }
        return new URL(protocol, host, port, urlString.toString());
    }

    /**
     * An '&' is added only when the last character is not '?', so the first parameter follows the
     * '?' directly. A null value adds just the encoded name, with no '='.
     */
    private static void addParameterToString(StringBuilder builder, String name, String value) throws Exception {
        if(builder.length() != 0) {
            if(builder.charAt(builder.length() -1) != '?') {
                builder.append('&');
            }
        }
        builder.append(urlStringEncode(name));
        if(value != null) {
            builder.append('=');
            builder.append(urlStringEncode(value));
        }
    }

    private static String urlStringEncode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * On return, the GET request has been sent and answered with 200, and the caller must
     * disconnect the connection.
     */
    public static HttpURLConnection openMethodGet(URL url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setRequestMethod("GET");
        connection.setUseCaches(false);
        connection.setDoOutput(false);
        connection.setConnectTimeout(CONNECTION_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        // If connect throws, the connection is disconnected before the exception is passed on, so
        // a failed call leaves nothing open.
        try {
            connect(connection);
        } catch (Exception e) {
            closeSafe(connection);
            throw e;
        }
        return connection;
    }

    public static HttpURLConnection openMethodPost(URL url, byte[] data) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setRequestProperty("Content-Type", "application/xml");
        connection.setRequestMethod("POST");;
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setConnectTimeout(CONNECTION_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        try {
            // The body must be written and its stream closed before connect reads the response
            // code, which completes the request.
            OutputStream os = connection.getOutputStream();
            try {
                os.write(data);
                os.flush();
            } finally {
                os.close();
            }
            connect(connection);
        } catch (Exception e) {
            closeSafe(connection);
            throw e;
        }
        return connection;
    }

    /**
     * Any code other than 200 throws, including other 2xx codes. With no error body or an empty
     * one, the message is "HTTP error <code>", for example "HTTP error 404". Otherwise the UTF-8
     * body becomes the message.
     */
    private static void connect(HttpURLConnection connection) throws Exception {
        int code = connection.getResponseCode();
        if(code == HttpURLConnection.HTTP_OK) {
            return;
        }
        String error;
        InputStream errorStream = connection.getErrorStream();
        if(errorStream != null) {
            error = Utils.readString(errorStream, "UTF-8");
        } else {
            error = "";
        }
        if(error.length() == 0) {
            throw new Exception("HTTP error " + code);
        } else {
            if(error.startsWith(EXCEPTION_WARNING_PREFIX)) {
                throw new ExceptionWarning(error.substring(EXCEPTION_WARNING_PREFIX.length()));
            }
            throw new Exception(error);
        }
    }

    /**
     * Ignores null and swallows any Throwable from disconnect, so it can run in cleanup paths
     * without hiding the original exception.
     */
    public static void closeSafe(HttpURLConnection connection) {
        if(connection == null) {
            return;
        }
        try {
            connection.disconnect();
        } catch (Throwable ignored) {
        }
    }

    public static String getResultString(HttpURLConnection connection) throws Exception {
        return Utils.readString(connection.getInputStream(), "UTF-8");
    }

	/**
	 * The reader decodes the success body as UTF-8, and the caller is responsible for closing it.
	 */
	public static JsonReader getJsonReader(HttpURLConnection connection) throws Exception {
		InputStream stream = connection.getInputStream();
		return new JsonReader(new InputStreamReader(stream, "UTF-8"));
	}

}
