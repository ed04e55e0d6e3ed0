/*
 * Executor that fetches a URL and saves the response body to a file, reporting success only after
 * the write succeeds. It installs its own finished listener after the base constructor, in place
 * of the one AcbURLCoreConn set, while the base progress listener stays. onStart skips the network
 * entirely when the target file already exists.
 */
package net.vallara.ads.common.FileConnection;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import net.vallara.ads.common.ImageLoader.AcbFileUtils;
import net.vallara.ads.common.connection.AcbHttpConnection;
import net.vallara.ads.common.utils.AcbError;

public class AcbFileCoreConn extends AcbURLCoreConn {
    protected final String filePath;
    public AcbFileCoreConn(Context context, String url, String filePath) {
        super(url);
        // An empty path falls back to the URL's disk cache path.
        if (TextUtils.isEmpty(filePath)) {
            this.filePath = AcbFileUtils.getDiskCachePath(context, url);
        } else {
            this.filePath = filePath;
        }

        // Installed after super(url), so it takes the place of the base finished listener.
        this.httpConnection.setConnectionFinishedListener(new AcbHttpConnection.OnConnectionFinishedListener() {
            @Override
            public void onConnectionFinished(AcbHttpConnection connection) {
                if (connection.isSucceeded()) {
                    byte[] body = connection.getBody();
                    if (AcbFileUtils.writeToFile(AcbFileCoreConn.this.filePath, body)) {
                        onSuccess();
                    } else {
                        // A failed write reports SAVE_EXCEPTION with an empty message even though
                        // the HTTP request succeeded.
                        onFailed(new AcbError(AcbFileConnection.SAVE_EXCEPTION, ""));
                    }
                } else {
                    onFailed(connection.getError());
                }
            }

            @Override
            public void onConnectionFailed(AcbHttpConnection connection, AcbError e) {
                onFailed(e);
            }
        });
    }

    @Override
    protected void onStart() {
        // Already cached on disk, no download needed
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                // Succeeds without starting the HTTP request, so no progress callbacks are sent.
                onSuccess();
                return;
            }
        }
        super.onStart();
    }
}
