package net.vallara.ads.common.connection.httplib;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * A small HTTP client over HttpURLConnection. The connection is opened (not connected) when the
 * request is created; headers and timeouts must be set before the body is opened, and the body is
 * closed by the first call that reads the response.
 */
public class HttpRequest {
    /**
     * Multipart header lines and boundaries end in CRLF, as form-data requires.
     */
    private static final String CRLF = "\r\n";
    private static final int BUFFER_SIZE = 8192;

    public enum Method {
        GET, POST, PUT, DELETE, HEAD
    }

    /**
     * Kept for the deprecated AcbHttpConnection.setHttpEngine; HttpURLConnection is the only engine.
     */
    public enum HttpEngineType {
        URL_CONNECTION
    }

    public interface ProgressCallback {
        /**
         * sentBytes counts the bytes of the current part written so far; totalBytes is -1 because
         * the length of a part's stream is not known in advance.
         */
        void onProgress(long sentBytes, long totalBytes);
    }

    public static class RequestOutputStream extends BufferedOutputStream {
        RequestOutputStream(OutputStream stream, int bufferSize) {
            super(stream, bufferSize);
        }
    }

    private final HttpURLConnection connection;
    /**
     * Null until openOutput and again after closeOutput.
     */
    private RequestOutputStream output;
    /**
     * Null until the first part is written; non-null means the body is multipart.
     */
    private String boundary;
    private ProgressCallback progressCallback;

    public HttpRequest(String url, Method method) throws IOException {
        // openConnection does not connect, so method, headers and timeouts can be set until the
        // body or response is touched.
        connection = (HttpURLConnection) getValidURL(url).openConnection();
        connection.setRequestMethod(method.name());
    }

    /**
     * Throws when the string is not an absolute http or https URL.
     */
    public static URL getValidURL(String url) throws MalformedURLException {
        if (url == null) {
            throw new MalformedURLException("url is null");
        }
        URL result = new URL(url);
        String protocol = result.getProtocol();
        // Other schemes such as file or ftp give a connection that is not an HttpURLConnection, so
        // the cast in the constructor would fail.
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            throw new MalformedURLException("unsupported protocol: " + protocol);
        }
        if (result.getHost() == null || result.getHost().length() == 0) {
            throw new MalformedURLException("no host: " + url);
        }
        return result;
    }

    /**
     * Appends the params to the URL's query, for example ("http://h/p", {a=1}) gives
     * "http://h/p?a=1". With encode, names and values are URL-encoded as UTF-8.
     */
    private static String appendParams(String url, Map<String, String> params, boolean encode) throws UnsupportedEncodingException {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        // A URL that already has a query gets '&' before the first param.
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        if (url.endsWith("?") || url.endsWith("&")) {
            separator = 0;
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (separator != 0) {
                sb.append(separator);
            }
            // Every param after the first is joined with '&'.
            separator = '&';
            String name = entry.getKey();
            // A null value is sent empty, as "a=".
            String value = entry.getValue() == null ? "" : entry.getValue();
            if (encode) {
                // URLEncoder uses form encoding, so a space becomes '+'.
                name = URLEncoder.encode(name, "UTF-8");
                value = URLEncoder.encode(value, "UTF-8");
            }
            sb.append(name).append('=').append(value);
        }
        return sb.toString();
    }

    public static HttpRequest get(String url, Map<String, String> params, boolean encode) throws IOException {
        return new HttpRequest(appendParams(url, params, encode), Method.GET);
    }

    public static HttpRequest post(String url, Map<String, String> params, boolean encode) throws IOException {
        return new HttpRequest(appendParams(url, params, encode), Method.POST);
    }

    public static HttpRequest put(String url, Map<String, String> params, boolean encode) throws IOException {
        return new HttpRequest(appendParams(url, params, encode), Method.PUT);
    }

    public static HttpRequest delete(String url, Map<String, String> params, boolean encode) throws IOException {
        return new HttpRequest(appendParams(url, params, encode), Method.DELETE);
    }

    public static HttpRequest head(String url, Map<String, String> params, boolean encode) throws IOException {
        return new HttpRequest(appendParams(url, params, encode), Method.HEAD);
    }

    public HttpRequest followRedirects(boolean followRedirects) {
        connection.setInstanceFollowRedirects(followRedirects);
        return this;
    }

    public HttpRequest connectTimeout(int msec) {
        connection.setConnectTimeout(msec);
        return this;
    }

    public HttpRequest readTimeout(int msec) {
        connection.setReadTimeout(msec);
        return this;
    }

    public HttpRequest useCaches(boolean useCaches) {
        connection.setUseCaches(useCaches);
        return this;
    }

    /**
     * A null user agent leaves HttpURLConnection's own.
     */
    public HttpRequest userAgent(String userAgent) {
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return this;
    }

    public HttpRequest header(String name, String value) {
        connection.setRequestProperty(name, value);
        return this;
    }

    /**
     * Opens the request body once; later calls keep the same stream.
     */
    public HttpRequest openOutput() throws IOException {
        if (output == null) {
            // setDoOutput must come before getOutputStream. getOutputStream connects, so header
            // calls after this throw IllegalStateException.
            connection.setDoOutput(true);
            output = new RequestOutputStream(connection.getOutputStream(), BUFFER_SIZE);
        }
        return this;
    }

    public RequestOutputStream getRequestOutputStream() {
        return output;
    }

    public HttpRequest setProgressCallback(ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
        return this;
    }

    /**
     * The first part sets the multipart/form-data content type and opens the body, so all headers
     * must be set before it.
     */
    private void startPart() throws IOException {
        if (boundary == null) {
            // The boundary is the nano clock in hex; part content must not contain it.
            boundary = "----AcbBoundary" + Long.toHexString(System.nanoTime());
            // Set before openOutput because the connection is made when the body opens.
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            openOutput();
            // Only the first boundary has no leading CRLF; each later one starts with CRLF to end
            // the previous part's data.
            writeString("--" + boundary + CRLF);
        } else {
            writeString(CRLF + "--" + boundary + CRLF);
        }
    }

    private void writeString(String s) throws IOException {
        output.write(s.getBytes("UTF-8"));
    }

    /**
     * Writes a file part from the stream and closes the stream afterwards.
     */
    public HttpRequest part(String name, String filename, String contentType, InputStream part) throws IOException {
        try {
            startPart();
            StringBuilder disposition = new StringBuilder("Content-Disposition: form-data; name=\"").append(name).append('"');
            if (filename != null) {
                disposition.append("; filename=\"").append(filename).append('"');
            }
            writeString(disposition.append(CRLF).toString());
            if (contentType != null) {
                writeString("Content-Type: " + contentType + CRLF);
            }
            writeString(CRLF);

            byte[] buffer = new byte[BUFFER_SIZE];
            long sent = 0;
            int count;
            while ((count = part.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                sent += count;
                if (progressCallback != null) {
                    progressCallback.onProgress(sent, -1);
                }
            }
        } finally {
            // The stream is closed on success and on failure, also when startPart throws.
            part.close();
        }
        return this;
    }

    /**
     * Writes a text part with no content type.
     */
    public HttpRequest part(String name, String value) throws IOException {
        startPart();
        writeString("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF + CRLF);
        // A null value is written as empty.
        writeString(value == null ? "" : value);
        return this;
    }

    /**
     * Finishes the multipart body if parts were written, then flushes and closes the body.
     */
    private void closeOutput() throws IOException {
        if (output == null) {
            return;
        }
        if (boundary != null) {
            // The closing boundary ends in "--". Without it the multipart body is unfinished.
            writeString(CRLF + "--" + boundary + "--" + CRLF);
        }
        // Closing the buffered stream flushes it and closes the connection's output stream.
        output.close();
        // Nulled so later response calls return at once and the closing boundary is never written
        // twice.
        output = null;
    }

    public int code() throws IOException {
        // The body must be closed before the response is read; once closed, this does nothing.
        closeOutput();
        return connection.getResponseCode();
    }

    public String message() throws IOException {
        closeOutput();
        return connection.getResponseMessage();
    }

    /**
     * The response headers; the status line is under the null key.
     */
    public Map<String, List<String>> headers() throws IOException {
        closeOutput();
        return connection.getHeaderFields();
    }

    /**
     * The response body; for a 4xx or 5xx response this is the error body, or an empty stream
     * when there is none.
     */
    public InputStream stream() throws IOException {
        // code() also closes the body. Codes of 400 and up read the error stream, because
        // getInputStream throws for them.
        if (code() < HttpURLConnection.HTTP_BAD_REQUEST) {
            return connection.getInputStream();
        }
        InputStream error = connection.getErrorStream();
        // getErrorStream is null when the server sent no error body.
        return error != null ? error : new ByteArrayInputStream(new byte[0]);
    }

    public void disconnect() {
        connection.disconnect();
    }
}
