/*
 * Task around an AcbURLCoreConn that passes results to two optional listeners: one gets the
 * response body on success or the error on failure, and the other gets progress. Each override
 * runs the base task handling first, then the listener. cancel clears both listeners so they
 * receive nothing after it.
 */
package net.vallara.ads.common.FileConnection;

import net.vallara.ads.common.Task.AcbTask;
import net.vallara.ads.common.Task.AcbTaskExecutor;
import net.vallara.ads.common.utils.AcbError;

public class AcbURLConnection extends AcbTask {
    private ImageURLConnectionListener urlConnectionListener;
    private ImageConnectionProgressListener progressListener;

    public AcbURLConnection(String url) {
        super(new AcbURLCoreConn(url));
    }

    /**
     * Lets a subclass supply another executor; executeSuccess casts it to AcbURLCoreConn, so it
     * must be one.
     */
    protected AcbURLConnection(AcbTaskExecutor executor) {
        super(executor);
    }

    @Override
    protected void executeSuccess() {
        super.executeSuccess();
        if (urlConnectionListener != null) {
            AcbURLCoreConn currentExecutor = (AcbURLCoreConn) executor;
            // The body is read from the executor's HTTP connection at the moment the task
            // succeeds.
            byte[] body = currentExecutor.httpConnection.getBody();
            urlConnectionListener.onConnectionSuccess(body);
        }
    }

    @Override
    protected void executeFailed(AcbError error) {
        super.executeFailed(error);
        if (urlConnectionListener != null) {
            urlConnectionListener.onConnectionFailed(error);
        }
    }

    @Override
    protected void executeProgress(float progress) {
        super.executeProgress(progress);
        if (progressListener != null) {
            progressListener.onConnectionProgressChanged(progress);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // Cleared after the base cancel so late results from the connection reach no listener.
        urlConnectionListener = null;
        progressListener = null;
    }

    public interface ImageURLConnectionListener {
        void onConnectionSuccess(byte[] body);
        void onConnectionFailed(AcbError error);
    }

    public void setURLConnectionListener(ImageURLConnectionListener urlConnectionListener) {
        this.urlConnectionListener = urlConnectionListener;
    }

    public interface ImageConnectionProgressListener {
        void onConnectionProgressChanged(float progress);
    }

    public void setProgressListener(ImageConnectionProgressListener progressListener) {
        this.progressListener = progressListener;
    }
}
