/*
 * Runs one HTTP request per instance and collects the response code, message, headers and body,
 * holding the body in memory or streaming it to a file. Callers set up the request through the
 * chained setters, which mostly write into an AcbHttpRequestBuilder, then call startSync or
 * startAsync; both go through execute into performRequest, which builds the request, uploads any
 * body, reads the response and reports progress. In async mode performRequest runs on a new thread
 * and every listener call is posted to the given Handler, while a delayed timeout task on the same
 * Handler can end the request. cancel and the timeout share the volatile canceled flag, which the
 * worker checks between steps and postCallback checks before and after posting.
 */
package net.vallara.ads.common.connection;

import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.connection.httplib.HttpRequest;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AcbHttpConnection
{
    /**
     * Connection error codes are negative, so they cannot be confused with HTTP status codes
     * stored in responseCode.
     */
    public static final int ACB_CONNECTION_ERROR_UNKNOWN = -1;
    public static final int ACB_CONNECTION_ERROR_ALREADY_RUN = -101;
    public static final int ACB_CONNECTION_ERROR_FILE_NOT_FOUND = -102;
    public static final int ACB_CONNECTION_ERROR_URL_INVALID = -103;
    public static final int ACB_CONNECTION_ERROR_CANCELED = -104;
    public static final int ACB_CONNECTION_ERROR_IO_EXCEPTION = -105;

    public static final int ACB_CONNECTION_ERROR_HASH_KEY_INVALID = -106;

    public static final int ACB_CONNECTION_ERROR_TIMEOUT = -107;

    /**
     * Moves from Init to Running in execute, then to Finished or Failed inside posted callbacks,
     * or to Canceled through cancel.
     */
    public enum HSConnectionStatus{
        Init, Running, Finished, Failed, Canceled
    };

    public interface OnHeaderReceivedListener{
        void onHeaderReceived(AcbHttpConnection connection);
    };
    public interface OnConnectionFinishedListener{
        void onConnectionFinished(AcbHttpConnection connection);
        void onConnectionFailed(AcbHttpConnection connection, AcbError error);
    };
    public interface OnDataSentListener{
        void onDataSent(AcbHttpConnection connection, long byteWritten);
    };
    public interface OnDataReceivedListener{
        void onDataReceived(AcbHttpConnection connection, byte[] buffer, long received, long total);
    };

    protected OnConnectionFinishedListener connectionFinishedListener;
    protected OnHeaderReceivedListener headerReceivedListener;
    protected OnDataReceivedListener dataReceivedListener;
    protected OnDataSentListener dataSentListener;

    private boolean synchronous = false;
    /**
     * Volatile because cancel and onTimeout set it on the caller or Handler thread while the
     * worker thread polls it in its loops.
     */
    private volatile boolean canceled = false;

    protected AcbHttpRequestBuilder settings;

    protected AcbError error = null;
    protected HSConnectionStatus status = HSConnectionStatus.Init;
    protected String tag;
    /**
     * Stays -1 until the server's status line has been read, so a failure before that point leaves
     * it at -1.
     */
    private int responseCode = -1;				//The response code
    private String responseMessage = "";			//The response message
    private Map<String, String> flatHeaderFields = new HashMap<String, String>();   //key是http头字段，value是逗号分隔的字段值
    private byte[] body = new byte[0];		//The raw response body
    private JSONObject bodyJSON = null;

    private Handler handler;
    private HttpRequest request;
    private Runnable timeoutTask;

    public AcbHttpConnection(String url){
        this(url, HttpRequest.Method.GET);
    }
    public AcbHttpConnection(String url, HttpRequest.Method httpMethod) {
        status = HSConnectionStatus.Init;
        settings = new AcbHttpRequestBuilder(url);
        settings.setMethod(httpMethod);
    }

    /**
     * Delivers a listener call the way the mode needs: inline on the worker or caller thread when
     * synchronous, otherwise posted to the Handler. Canceled is checked both before posting and
     * inside the task, so a cancel or timeout that lands between post and run still drops the
     * call.
     */
    private void postCallback(final Runnable callback) {
        if (canceled) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (canceled) {
                    return;
                }
                callback.run();
            }
        };
        if (synchronous) {
            task.run();
        } else {
            if (handler != null) {
                handler.post(task);
            }
        }
    }

    /**
     * Used by both cancel and the timeout; once it runs, no later callback reaches a listener
     * because the flag is set and every listener is null. In sync mode timeoutTask is never
     * created, so the Handler is not touched.
     */
    private void release() {
        canceled = true;
        clearListeners();

        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
    }

    /**
     * Runs on the Handler thread when readTimeout milliseconds pass after execute. The listener is
     * called directly here, before release sets canceled, since a call made through postCallback
     * after release would be dropped. The worker thread is not interrupted; it stops at its next
     * canceled check and its own callbacks are then dropped.
     */
    private void onTimeout() {
        status = HSConnectionStatus.Failed;
        if (connectionFinishedListener != null){
            connectionFinishedListener.onConnectionFailed(this, new AcbError(ACB_CONNECTION_ERROR_TIMEOUT, "Connect timeout"));
        }
        release();
    }

    /**
     * An instance runs only once: any status other than Init, Canceled included, fails with
     * ALREADY_RUN. In async mode this returns null at once and results arrive only through the
     * listeners.
     */
    private AcbError execute() {
        error = null;
        if (status != HSConnectionStatus.Init)
        {
            error = new AcbError(ACB_CONNECTION_ERROR_ALREADY_RUN, "Connection has run!");
            notifyFailed(error);
            return error;
        }

        status = HSConnectionStatus.Running;

        if (synchronous) {
            return performRequest();
        } else {
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    onTimeout();
                }
            };
            // readTimeout serves both as the per-read timeout on the request and as a deadline for
            // the whole async request. For example, with 15000 the timeout fires 15 s after start
            // even if data is still arriving.
            handler.postDelayed(timeoutTask, settings.readTimeout);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    performRequest();

                    // Removes the deadline once the worker finishes, whatever the outcome, so
                    // onTimeout cannot report a failure after a result.
                    handler.removeCallbacks(timeoutTask);
                }
            }).start();
        }
        return null;
    }

    private void clearListeners()
    {
        AcbLog.d("SharpLog", "cleanListener");
        connectionFinishedListener = null;
        dataSentListener = null;
        headerReceivedListener = null;
        dataReceivedListener = null;
    }

    /**
     * Does all the network work on the calling thread and returns the error it hit, or null. Each
     * failure path stores error and reports it through notifyFailed. A cancel, though, returns an
     * error without notifying, since postCallback would drop the call anyway.
     */
    protected AcbError performRequest()
    {
        if (canceled) {
            error = new AcbError(ACB_CONNECTION_ERROR_CANCELED, "connection is canceled");
            return error;
        }

        // check url validate
        try
        {
            // Only checks that the URL parses; the result is discarded, and a failure here stops
            // the request before any connection.
            HttpRequest.getValidURL(settings.url);
        }
        catch(Exception ex)
        {
            error = new AcbError(ACB_CONNECTION_ERROR_URL_INVALID, "URL is invalid:" + ex.getMessage());
            notifyFailed(error);
            return error;
        }
        // if has file, just send file.
        if(settings.file != null)
        {
            try
            {
                // A configured upload file overrides any inputStream already in the settings; it
                // is sent as the body further down, but only for POST and PUT.
                settings.inputStream = new BufferedInputStream(new FileInputStream(settings.file));
            }
            catch (FileNotFoundException e)
            {
                error = new AcbError(ACB_CONNECTION_ERROR_FILE_NOT_FOUND, "upload file not found");
                notifyFailed(error);
                return error;
            }
        }

        try
        {
            //setup request
            if(settings.params != null && settings.params.size() > 0){
                // With a non-empty params map the request comes from HttpRequest's static
                // factories with encoding turned on; without params the URL is used as given.
                switch (settings.method){
                    case GET:
                        request = HttpRequest.get(settings.url, settings.params, true);
                        break;
                    case POST:
                        request = HttpRequest.post(settings.url, settings.params, true);
                        break;
                    case PUT:
                        request = HttpRequest.put(settings.url, settings.params, true);
                        break;
                    case DELETE:
                        request = HttpRequest.delete(settings.url, settings.params, true);
                        break;
                    case HEAD:
                        request = HttpRequest.head(settings.url, settings.params, true);
                        break;
                    default:
                        break;
                }
            }else{
                request = new HttpRequest(settings.url, settings.method);
            }

            // The builder's settings are applied on every path, whichever way the request was
            // created.
            request.followRedirects(settings.followRedirects)
                    .connectTimeout(settings.connectTimeout)
                    .readTimeout(settings.readTimeout)
                    .useCaches(settings.useCaches);

            //设置user agent
            request.userAgent(settings.userAgent);

            //set headers
            Map<String, ArrayList<String>> headerMap = settings.headers.getHeaderMap();
            if(headerMap != null && !headerMap.isEmpty())
            {
                for(Map.Entry<String, ArrayList<String>> item : headerMap.entrySet())
                {
                    List<String> value = item.getValue();

                    if(value != null && value.size() > 0)
                    {
                        String name = item.getKey();

                        // User-Agent is skipped here because it was already set from
                        // settings.userAgent, so a header-map entry cannot override it.
                        if (name.equalsIgnoreCase("User-Agent")) {
                            continue;
                        }

                        // Several values under one name go out as one header joined by semicolons:
                        // values ["a", "b"] become "a;b".
                        StringBuilder sb = new StringBuilder(value.get(0));
                        for (int i = 1; i < value.size(); i++)
                        {
                            sb.append(";").append(value.get(i));
                        }

                        request.header(name, sb.toString());
                    }
                }
            }

            //如果为PUT or POST，设置body
            if(settings.method == HttpRequest.Method.POST || settings.method == HttpRequest.Method.PUT){
                if(settings.inputStream != null)
                {
                    // Streams the body in writeBufferSize chunks and reports each chunk's size,
                    // not a running total, to dataSentListener. If canceled, the loop stops and
                    // the check after the upload block returns CANCELED.
                    BufferedInputStream bis = new BufferedInputStream(settings.inputStream, settings.writeBufferSize);
                    try{
                        request.openOutput();
                        HttpRequest.RequestOutputStream rs = request.getRequestOutputStream();

                        int count = 0;
                        byte[] buffer = new byte[settings.writeBufferSize];
                        while ((count = bis.read(buffer)) != -1)
                        {
                            if (canceled) {
                                break;
                            }

                            rs.write(buffer, 0, count);
                            final int finalCount = count;
                            postCallback(new Runnable() {
                                @Override
                                public void run() {
                                    if (dataSentListener != null){
                                        dataSentListener.onDataSent(AcbHttpConnection.this, finalCount);
                                    }
                                }
                            });
                        }
                    }catch (IOException e) {
                        error = new AcbError(ACB_CONNECTION_ERROR_IO_EXCEPTION, "Upload File Exception:" + e.getMessage());
                        notifyFailed(error);
                        return error;
                    }
                    finally {
                        try {
                            bis.close();
                            // Both the buffer wrapper and the builder's stream are closed, so the
                            // same settings cannot send that stream again.
                            settings.inputStream.close();
                        } catch (IOException e) {
                        }

                    }

                }else if(settings.method == HttpRequest.Method.POST && settings.multiParts != null && settings.multiParts.size() > 0){
                    try {
                        //组建multiParts
                        for(AcbHttpMultiPart part : settings.multiParts){
                            if(part.isFilePart()){
                                // File parts report progress through the library callback, whose
                                // sentBytes is forwarded to dataSentListener as given.
                                request.setProgressCallback(new HttpRequest.ProgressCallback() {
                                    @Override
                                    public void onProgress(final long sentBytes, long totalBytes) {
                                        postCallback(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (dataSentListener != null) {
                                                    dataSentListener.onDataSent(AcbHttpConnection.this, sentBytes);
                                                }
                                            }
                                        });
                                    }
                                });
                                // A part's own stream is used when it has one; otherwise its
                                // upload file is opened, and a missing file fails the whole
                                // request.
                                InputStream partInputStream = part.getInputStream();	//先判断是否是流式
                                if(partInputStream == null){
                                    try	{
                                        partInputStream = new BufferedInputStream(new FileInputStream(part.getUploadFile()));
                                    }catch (FileNotFoundException e){
                                        error = new AcbError(ACB_CONNECTION_ERROR_FILE_NOT_FOUND, "upload file not found");
                                        notifyFailed(error);
                                        return error;
                                    }
                                }
                                request.part(part.getName(), part.getFilename(), part.getContentType(), partInputStream);
                            }else {
                                request.part(part.getName(), part.getValue()); //post请求Body体中没有mime type
                            }
                        }
                    }catch (IOException e) {
                        error = new AcbError(ACB_CONNECTION_ERROR_IO_EXCEPTION, "Upload Multi Parts IO Exception:" + e.getMessage());
                        notifyFailed(error);
                        return error;
                    }
                }
            }

            // Last cancel check before request.code(), which waits for the server's answer.
            if (canceled) {
                error = new AcbError(ACB_CONNECTION_ERROR_CANCELED, "connection is canceled");
                return error;
            }

            // get response
            responseCode = request.code();		//获取服务器响应代码
            responseMessage = request.message();	//获取服务器响应消息

            //get headers
            Map<String, List<String>> fields = request.headers();
            // Replaced with a new map rather than cleared. Repeated response headers are joined
            // with commas, unlike the semicolons used for request headers.
            flatHeaderFields = new HashMap<String, String>();
            for (Map.Entry<String, List<String>> entry : fields.entrySet()) {
                String key = entry.getKey();
                List<String> values = entry.getValue();
                String value = TextUtils.join(",", values);
                flatHeaderFields.put(key, value);
            }
            postCallback(new Runnable() {
                @Override
                public void run() {
                    if (headerReceivedListener != null){
                        headerReceivedListener.onHeaderReceived(AcbHttpConnection.this);
                    }
                }
            });
            if (settings.outputFile != null) {
                //把文件保存到本地
                try
                {
                    boolean isAppend = true;
                    // A 206 Partial Content reply is appended to the existing file so a ranged
                    // download can resume. Any other code deletes the file and writes it from the
                    // start.
                    if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
                        settings.outputFile.delete();
                        isAppend = false;
                    }
                    FileOutputStream fos = new FileOutputStream(settings.outputFile, isAppend);
                    settings.outputStream = new BufferedOutputStream(fos);
                } catch (Exception e) {
                    error = new AcbError(ACB_CONNECTION_ERROR_FILE_NOT_FOUND, "download file can't access");
                    notifyFailed(error);
                    return error;
                }
            }

            InputStream responseStream = new BufferedInputStream(request.stream(), settings.readBufferSize);
            byte[] buffer = new byte[settings.readBufferSize];

            long received = 0;
            // Taken from the Content-Length header just read; it is 0 when the header is absent or
            // not a number, and listeners then get total 0.
            final long total = getContentLength();

            ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
            //下载回应数据
            try{
                do
                {
                    int readCount = responseStream.read(buffer);
                    // End of stream and cancel both land here. In memory mode, body then holds
                    // whatever arrived, which is only part of the data after a cancel.
                    if (readCount == -1 || canceled)
                    {
                        // 获取需要的数据
                        if (settings.outputStream == null) {
                            //保存到内存
                            body = bodyStream.toByteArray();
                        }

                        break;
                    }

                    // 返回包含实际下载数据的数据
                    final byte[] chunk = new byte[readCount];
                    System.arraycopy(buffer, 0, chunk, 0, readCount);
                    received += readCount;

                    // With a download target the data goes only to the file, so body stays the
                    // empty array it started as.
                    if (settings.outputStream != null) {
                        settings.outputStream.write(chunk);
                    } else {
                        bodyStream.write(chunk);
                    }

                    final long finalReceived = received;
                    postCallback(new Runnable() {
                        @Override
                        public void run() {
                            if (dataReceivedListener != null){
                                dataReceivedListener.onDataReceived(AcbHttpConnection.this, chunk, finalReceived, total);
                            }
                        }
                    });
                } while (true);

            } catch (IOException e) {
                error = new AcbError(ACB_CONNECTION_ERROR_IO_EXCEPTION, "Get Response Data Bytes, Exception:" + e.getMessage());
                notifyFailed(error);
                return error;
            } finally {
                try {
                    // The streams are closed and the file flushed on success and on error alike;
                    // close errors are ignored so they do not hide the read result.
                    responseStream.close();
                    bodyStream.close();

                    if (settings.outputStream != null) {
                        settings.outputStream.flush();
                        settings.outputStream.close();
                    }
                } catch (IOException e) {
                }

            }

            // The Finished status is set inside the posted task, so in async mode getStatus
            // reports Running until the Handler runs it, and a cancel first leaves it at Canceled.
            postCallback(new Runnable() {
                @Override
                public void run() {
                    status = HSConnectionStatus.Finished;
                    if (connectionFinishedListener != null){
                        connectionFinishedListener.onConnectionFinished(AcbHttpConnection.this);
                    }

                }
            });
        }
        catch(Exception ex)
        {
            // Any exception not handled earlier, from connecting or from the library, ends up here
            // as UNKNOWN, with the exception message included.
            error = new AcbError(ACB_CONNECTION_ERROR_UNKNOWN, "Exception:" + ex.getMessage());
            notifyFailed(error);
            return error;
        }
        finally
        {
            try
            {
                if (request != null)
                {
                    // Runs after every return inside the try, so the connection is closed on
                    // success, on failure and on cancel.
                    request.disconnect();}
            }
            catch(Exception ex)
            {
            }
        }

        return null;
    }

    /**
     * Decodes with the platform default charset and returns null instead of throwing when the
     * bytes are not a JSON object.
     */
    protected JSONObject parseJson(byte[] data)
    {
        JSONObject json;
        try{
            json = new JSONObject(new String(data));
        }catch(JSONException e){
            json = null;
            if (AcbLog.isEnabled()) {
                AcbLog.d(e.toString());
            }
        }
        return json;
    }

    /**
     * Status turns Failed only when the posted task runs, so a failure after cancel leaves the
     * status Canceled and the listener uncalled.
     */
    protected void notifyFailed(final AcbError error) {
        postCallback(new Runnable() {
            @Override
            public void run() {
                status = HSConnectionStatus.Failed;
                if (connectionFinishedListener != null){
                    connectionFinishedListener.onConnectionFailed(AcbHttpConnection.this, error);
                }
            }
        });
    }

    public AcbHttpConnection addFilePart(String name, String filename, String contentType, File file) {
        settings.addFilePart(name, filename, contentType, file);
        return this;
    }

    public AcbHttpConnection addHeader(String key, String value) {
        settings.headers.addHeader(key, value);
        return this;
    }

    public AcbHttpConnection addParamPart(String name, String value) {
        settings.addTextPart(name, value);
        return this;
    }

    /**
     * Does not stop blocking I/O already under way; the worker notices at its next canceled check,
     * and listeners are detached at once.
     */
    public void cancel() {
        AcbLog.d("SharpLog", "cancel has been invoked");
        status = HSConnectionStatus.Canceled;
        release();
    }

    public byte[] getBody()
    {
        return body;
    }

    public JSONObject getBodyJSON() {
        // The parse result is cached, but a failed parse stays null, so each later call parses the
        // body again.
        if (bodyJSON == null && body != null) {
            bodyJSON = parseJson(body);
        }
        return bodyJSON;
    }

    public String getBodyString() {
        return new String(body);
    }

    /**
     * getHeaderField looks the key up with exact case, and a missing header makes parseLong throw,
     * giving 0. "Content-Length: 1024" yields 1024.
     */
    public long getContentLength() {
        long len = 0;
        try{
            len = Long.parseLong(getHeaderField("Content-Length"));
        }
        catch (Exception ex)
        {

        }
        return len;
    }

    public AcbError getError() {
        return error;
    }

    public Map<String, String> getFlatHeaderFields() {
        return flatHeaderFields;
    }

    public String getHeaderField(String key) {
        return flatHeaderFields.get(key);
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public HSConnectionStatus getStatus() {
        return status;
    }

    public String getTag() {
        return tag;
    }

    public String getURL() {
        return settings.url;
    }

    public boolean isSucceeded()
    {
        // Needs Finished status, no stored error and a code from 200 to 399: a 304 counts as
        // success, a 404 does not.
        return (status == HSConnectionStatus.Finished) & (error == null) & (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_BAD_REQUEST);
    }

    public AcbHttpConnection putRequestParam(String key, String value) {
        // Writes through settings.addHeader, so the pair is sent as a header and not with the map
        // given to setRequestParams.
        settings.addHeader(key, value);
        return this;
    }

    /**
     * Set the connection timeout value in milliseconds
     */
    public AcbHttpConnection setConnectTimeout(int msec)
    {
        settings.setConnectTimeout(msec);
        return this;
    }

    public AcbHttpConnection setConnectionFinishedListener(OnConnectionFinishedListener connectionFinishedListener) {
        this.connectionFinishedListener = connectionFinishedListener;
        return this;
    }

    public AcbHttpConnection setDataReceivedListener(OnDataReceivedListener dataReceivedListener) {
        this.dataReceivedListener = dataReceivedListener;
        return this;
    }

    public AcbHttpConnection setDataSentListener(OnDataSentListener dataSentListener) {
        this.dataSentListener = dataSentListener;
        return this;
    }

    public AcbHttpConnection setDownloadFile(File outputFile) {
        settings.setOutputFile(outputFile);
        return this;
    }

    public AcbHttpConnection setHeaderReceivedListener(OnHeaderReceivedListener headerReceivedListener) {
        this.headerReceivedListener = headerReceivedListener;
        return this;
    }

    public AcbHttpConnection setHeaders(Map<String, String> headers) {
        settings.headers.setHeaders(headers);
        return this;
    }

    @Deprecated
    public AcbHttpConnection setHttpEngine(HttpRequest.HttpEngineType httpEngine) {
        return this;
    }

    //是否支持重定向
    public AcbHttpConnection setInstanceFollowRedirects(boolean instanceFollowRedirects) {
        settings.setFollowRedirects(instanceFollowRedirects);
        return this;
    }

    public AcbHttpConnection setMethod(HttpRequest.Method method) {
        settings.setMethod(method);
        return this;
    }

    public AcbHttpConnection setMultiParts(List<AcbHttpMultiPart> multiParts) {
        settings.setMultiParts(multiParts);
        return this;
    }

    public AcbHttpConnection setReadTimeout(int msec) {
        settings.setReadTimeout(msec);
        return this;
    }

    public AcbHttpConnection setRequestBody(String body) {
        // The string is encoded with the platform default charset.
        settings.setBody(body.getBytes());
        return this;
    }

    public AcbHttpConnection setRequestParams(Map<String, String> params) {
        settings.setParams(params);
        return this;
    }

    public AcbHttpConnection setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public AcbHttpConnection setUploadFile(File uploadFile) {
        settings.setFile(uploadFile);
        return this;
    }

    public AcbHttpConnection setUseCaches(boolean useCaches) {
        settings.setUseCaches(useCaches);
        return this;
    }

    public AcbHttpConnection setUserAgent(String userAgent) {
        settings.setUserAgent(userAgent);
        return this;
    }

    public void startAsync() {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, and callbacks and the timeout then run on that thread.
        startAsync(new Handler());
    }

    public void startAsync(Handler handler){
        synchronous = false;
        this.handler = handler;

        execute();
    }

    /**
     * Runs on the calling thread with no overall timeout; the returned error is discarded, so read
     * the outcome afterwards through getError, getStatus or isSucceeded.
     */
    public void startSync() {
        synchronous = true;

        execute();
    }
}
