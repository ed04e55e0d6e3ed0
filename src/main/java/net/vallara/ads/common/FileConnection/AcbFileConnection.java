/*
 * Task that downloads a URL into a file, with an AcbFileCoreConn as its executor.
 * getDownloadToCacheConnection is the disk-cache entry point: it derives the cache path from the
 * URL and creates a task only when that file does not exist yet. Success and failure reach an
 * optional AcbFileConnectionListener after the base class has handled them. cancel drops the
 * listener so it gets no later callback. Two tasks are equal when both URL and target path match.
 */
package net.vallara.ads.common.FileConnection;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import net.vallara.ads.common.ImageLoader.AcbFileUtils;
import net.vallara.ads.common.Task.AcbTask;
import net.vallara.ads.common.utils.AcbError;

public class AcbFileConnection extends AcbURLConnection {
    /**
     * Error code the core connection reports when the downloaded body cannot be written to the
     * file.
     */
    public static final int SAVE_EXCEPTION = -1000;
    private AcbFileConnectionListener fileConnectionListener;

    public AcbFileConnection(Context context, String url, String filePath) {
        super(new AcbFileCoreConn(context, url, filePath));
    }

    // Returns null when the url is empty or the file is already cached
    public static AcbFileConnection getDownloadToCacheConnection(Context context, String url, AcbFileConnectionListener listener) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        // Same path AcbFileCoreConn computes for an empty filePath, so this check looks at the
        // file it would write.
        String filePath = AcbFileUtils.getDiskCachePath(context, url);
        File file = new File(filePath);
        if (file.exists()) {
            // A cached file yields null rather than a task, so the listener is never called in
            // that case.
            return null;
        }

        AcbFileConnection fileConnection = new AcbFileConnection(context, url, filePath);
        fileConnection.setFileConnectionListener(listener);
        return fileConnection;
    }

    @Override
    public void cancel() {
        super.cancel();
        fileConnectionListener = null;
    }

    @Override
    protected void executeFailed(AcbError error) {
        super.executeFailed(error);
        if (fileConnectionListener != null) {
            fileConnectionListener.onConnectionFailed(error);
        }
    }

    @Override
    protected void executeSuccess() {
        super.executeSuccess();
        if (fileConnectionListener != null) {
            fileConnectionListener.onConnectionSuccess();
        }
    }

    @Override
    public boolean isEqualToTask(AcbTask task) {
        boolean ret = false;
        // Exact class match means task is an AcbFileConnection, and each constructor wraps an
        // AcbFileCoreConn, so both casts hold; task must not be null.
        if (getClass() == task.getClass()) {
            AcbFileCoreConn currentExecutor = (AcbFileCoreConn) this.executor;
            AcbFileCoreConn taskExecutor = (AcbFileCoreConn) (((AcbFileConnection)task).executor);
            // Same URL with different target paths gives false, so downloading one URL to two
            // files makes two separate tasks.
            if (TextUtils.equals(currentExecutor.url, taskExecutor.url)) {
                ret = TextUtils.equals(currentExecutor.filePath, taskExecutor.filePath);
            }
        }
        return ret;
    }

    public interface AcbFileConnectionListener {
        void onConnectionSuccess();
        void onConnectionFailed(AcbError error);
    }

    public void setFileConnectionListener(AcbFileConnectionListener fileConnectionListener) {
        this.fileConnectionListener = fileConnectionListener;
    }
}
