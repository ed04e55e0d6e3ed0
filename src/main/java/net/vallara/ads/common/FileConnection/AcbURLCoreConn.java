/*
 * Executor that runs one asynchronous HTTP request through AcbHttpConnection and maps its
 * callbacks onto onProgress, onSuccess and onFailed. The URL is taken from the connection. An
 * empty URL fails at start with code 404 and sends no request. A failure reports either the HTTP
 * response code or the connection's own error.
 */
package net.vallara.ads.common.FileConnection;

import android.text.TextUtils;

import net.vallara.ads.common.Task.AcbTaskExecutor;
import net.vallara.ads.common.connection.AcbHttpConnection;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

public class AcbURLCoreConn extends AcbTaskExecutor {
    protected final String url;
    protected final AcbHttpConnection httpConnection;

    /**
     * Package-private, so only this package can create one from a bare URL.
     */
    AcbURLCoreConn(String url) {
        this(new AcbHttpConnection(url));
    }

    protected AcbURLCoreConn(AcbHttpConnection httpConnection) {
        this.url = httpConnection.getURL();
        this.httpConnection = httpConnection;
        httpConnection.setDataReceivedListener(new AcbHttpConnection.OnDataReceivedListener() {
            @Override
            public void onDataReceived(AcbHttpConnection connection, byte[] data, long size, long totalSize) {
                // Progress in [0, 1]; unknown total size counts as 0
                float progress;
                // For example, 512 of 2048 bytes gives 0.25, a size past the total is clamped to
                // 1, and a zero or negative total reports 0 throughout.
                if (totalSize <= 0)
                    progress = 0;
                else if (size >= totalSize) {
                    progress = 1;
                } else {
                    progress = size * 1.0f / totalSize;
                }
                onProgress(progress);
            }
        });

        httpConnection.setConnectionFinishedListener(new AcbHttpConnection.OnConnectionFinishedListener() {
            @Override
            public void onConnectionFinished(AcbHttpConnection connection) {
                // finished is inherited state; it is set before the success or failure callback,
                // so it is already true when they run.
                finished = true;
                int responseCode = connection.getResponseCode();

                if (connection.isSucceeded()) {
                    onSuccess();
                } else {
                    // An unsuccessful response fails with the response code as the error code and
                    // an empty message.
                    onFailed(new AcbError(responseCode, ""));
                }
            }

            @Override
            public void onConnectionFailed(AcbHttpConnection connection, AcbError e) {
                onFailed(e);
            }
        });
    }

    @Override
    protected void cancel() {
        super.cancel();
        // The base cancel runs first, then the request itself is stopped.
        httpConnection.cancel();
    }

    @Override
    protected void onStart() {
        AcbLog.d(url);
        if (TextUtils.isEmpty(url)) {
            // 404 is reported for an empty URL although no request was made.
            onFailed(new AcbError(404, "url empty"));
            return;
        }
        httpConnection.startAsync();
    }
}
