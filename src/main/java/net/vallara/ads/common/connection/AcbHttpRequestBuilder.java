package net.vallara.ads.common.connection;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.connection.httplib.HttpRequest;

/**
 * The settings of one AcbHttpConnection, read by it field by field when the request runs.
 */
class AcbHttpRequestBuilder {
    /**
     * Request headers; one name may hold several values.
     */
    static class Headers {
        /**
         * LinkedHashMap keeps header names in the order they were first added.
         */
        private final Map<String, ArrayList<String>> headerMap = new LinkedHashMap<String, ArrayList<String>>();

        Map<String, ArrayList<String>> getHeaderMap() {
            return headerMap;
        }

        void addHeader(String name, String value) {
            ArrayList<String> values = headerMap.get(name);
            if (values == null) {
                values = new ArrayList<String>();
                headerMap.put(name, values);
            }
            // A repeated name gains another value; earlier values are never replaced.
            values.add(value);
        }

        /**
         * Replaces all headers with the given ones, one value each.
         */
        void setHeaders(Map<String, String> headers) {
            // A null map only clears every header.
            headerMap.clear();
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    addHeader(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    String url;
    /**
     * GET unless setMethod changes it.
     */
    HttpRequest.Method method = HttpRequest.Method.GET;
    Map<String, String> params;
    File file;
    InputStream inputStream;
    File outputFile;
    OutputStream outputStream;
    /**
     * Milliseconds; also the whole-request watchdog of an async connection.
     */
    int readTimeout = 30000;
    /**
     * Milliseconds.
     */
    int connectTimeout = 15000;
    /**
     * Follow redirects.
     */
    boolean followRedirects = true;
    /**
     * Use caches.
     */
    boolean useCaches = false;
    String userAgent;
    /**
     * Bytes.
     */
    int writeBufferSize = 8192;
    int readBufferSize = 8192;
    /**
     * Starts empty. After setMultiParts the caller's list is used, and later add calls change it,
     * so it must not be null then.
     */
    List<AcbHttpMultiPart> multiParts = new ArrayList<AcbHttpMultiPart>();
    final Headers headers = new Headers();

    /**
     * The URL is stored as given, not checked here.
     */
    AcbHttpRequestBuilder(String url) {
        this.url = url;
    }

    void setMethod(HttpRequest.Method method) {
        this.method = method;
    }

    void addFilePart(String name, String filename, String contentType, File file) {
        multiParts.add(new AcbHttpMultiPart(name, filename, contentType, file));
    }

    void addTextPart(String name, String value) {
        multiParts.add(new AcbHttpMultiPart(name, value));
    }

    void addHeader(String name, String value) {
        headers.addHeader(name, value);
    }

    void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    void setMultiParts(List<AcbHttpMultiPart> multiParts) {
        this.multiParts = multiParts;
    }

    void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * The body is sent as the request stream of a PUT or POST.
     */
    void setBody(byte[] body) {
        // Replaces any earlier request stream. A null body throws NullPointerException.
        this.inputStream = new ByteArrayInputStream(body);
    }

    void setParams(Map<String, String> params) {
        this.params = params;
    }

    void setFile(File file) {
        this.file = file;
    }

    void setUseCaches(boolean useCaches) {
        this.useCaches = useCaches;
    }

    void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
