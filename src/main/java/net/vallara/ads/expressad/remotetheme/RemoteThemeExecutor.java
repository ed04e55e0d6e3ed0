/*
 * Adapts RemoteZipDownloader to the AcbTaskExecutor life cycle. onStart creates and starts a
 * downloader for the stored URL and path, and that downloader's callbacks report back through the
 * executor's onSuccess and onFailed. cancel stops the base executor and, once a download has
 * started, the download too.
 */
package net.vallara.ads.expressad.remotetheme;

import net.vallara.ads.common.Task.AcbTaskExecutor;
import net.vallara.ads.common.utils.AcbError;

public class RemoteThemeExecutor extends AcbTaskExecutor {

    private String remoteUrl;
    private String localPath;
    private RemoteZipDownloader downloader;

    public RemoteThemeExecutor(String remoteUrl, String localPath) {
        this.remoteUrl = remoteUrl;
        this.localPath = localPath;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    @Override
    protected void cancel() {
        super.cancel();
        // The downloader exists only after onStart, so cancelling a task that has not started only
        // cancels the base executor.
        if (downloader != null){
            downloader.cancel();
        }
    }

    @Override
    protected void onStart() {
        downloader = new RemoteZipDownloader(remoteUrl, localPath);
        downloader.setCallback(new RemoteZipDownloader.DownloadListener() {
            @Override
            public void onSuccess(RemoteZipDownloader downloader, String localPath) {
                RemoteThemeExecutor.this.onSuccess();
            }

            @Override
            public void onFailed(RemoteZipDownloader downloader, AcbError error) {
                RemoteThemeExecutor.this.onFailed(error);
            }
        });

        downloader.start();
    }
}
