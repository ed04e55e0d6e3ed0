/*
 * Downloads a zip from remoteUrl into "<localPath>.tmp.zip", unpacks it into "<localPath>.tmp" and
 * renames that folder to localPath, so localPath appears only when it is complete. Failures report
 * code 1 for an unsuccessful connection, 2 for a failed unzip or rename, 3 when the zip file
 * cannot be prepared and 4 when localPath already exists. Codes 3 and 4 are posted through a
 * Handler; the others are delivered from the connection callback.
 */
package net.vallara.ads.expressad.remotetheme;

import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.vallara.ads.common.ImageLoader.AcbFileUtils;
import net.vallara.ads.common.connection.AcbHttpConnection;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

public class RemoteZipDownloader {

    private String remoteUrl;
    private String localPath;
    private DownloadListener callback;
    private AcbHttpConnection connection;
    private String logTag = "RemoteUI";

    public RemoteZipDownloader(String remoteUrl, String localPath){
        this.remoteUrl = remoteUrl;
        this.localPath = localPath;
    }

    /**
     * new Handler() binds to the Looper of the thread calling start, so the listener is called on
     * a later loop turn rather than from inside start.
     */
    private void postError(final int errorCode, final DownloadListener listener){
        if (listener != null) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyError(errorCode, listener);
                }
            });
        }
    }

    private void notifySuccess(final String localPath, final DownloadListener listener){
        if (listener != null) {
            listener.onSuccess(this, localPath);
        }
    }

    /**
     * Clears and recreates destDirectory with mkdir, so its parent must already exist. An entry
     * whose canonical path does not begin with the destination's canonical path plus a separator
     * stops the unzip: for example "../x" resolves outside it and returns false. On false the
     * caller deletes the partial folder.
     */
    private boolean unzip(File zipFile, File destDirectory){

        FileInputStream inStream;
        AcbFileUtils.deleteDirectory(destDirectory);
        if (!destDirectory.mkdir()){
            AcbLog.d("", String.format("mkdir %s for unzip fail", destDirectory.getPath()));
            return false;
        }
        try {
            inStream = new FileInputStream(zipFile);
        } catch (FileNotFoundException e) {
            if (AcbLog.isDebugging()) {
                AcbLog.d(e.toString());
            }
            return false;
        }
        ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(inStream));
        ZipEntry zipEntry = null;
        byte data[] = new byte[8192];
        int read = 0;
        try {
            String destPath = destDirectory.getCanonicalPath() + File.separator;
            while ((zipEntry = zipStream.getNextEntry()) != null) {
                File unpackedFile = new File(destDirectory, zipEntry.getName());
                // The trailing separator added to destPath keeps a sibling such as "<dest>.tmp2"
                // from passing this prefix test.
                if (!unpackedFile.getCanonicalPath().startsWith(destPath)) {
                    AcbLog.d(logTag, String.format("zip entry %s is outside of %s", zipEntry.getName(), destDirectory.getPath()));
                    return false;
                }
                if (zipEntry.isDirectory()) {
                    // Parents are made too, and a folder that a file entry already made is kept,
                    // so entries may come in any order.
                    if (!unpackedFile.mkdirs() && !unpackedFile.isDirectory()){
                        AcbLog.d(logTag, String.format("mkdir %s for unzipped dir fail", unpackedFile.getPath()));
                        return false;
                    }
                } else {
                    // A zip need not list a file's folders before it.
                    unpackedFile.getParentFile().mkdirs();
                    FileOutputStream fout = new FileOutputStream(unpackedFile);

                    try {
                        // Transfer bytes from the zip file to the output file
                        while ((read = zipStream.read(data)) != -1) {
                            fout.write(data, 0, read);
                        }
                    } finally {
                        fout.close();
                    }

                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                zipStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    private void notifyError(int errorCode, DownloadListener listener){
        if (listener != null) {
            listener.onFailed(this, new AcbError(errorCode, "RemoteZipDownloader"));
        }
    }

    public interface DownloadListener{
        void onSuccess(RemoteZipDownloader downloader, String localPath);
        void onFailed(RemoteZipDownloader downloader, AcbError error);
    }

    /**
     * Returns at once if a connection was already made, so each downloader runs at most once,
     * including after a failed start.
     */
    public void start(){

        if (connection != null){
            return;
        }

        AcbLog.d(logTag, String.format("start download RemoteUI(%s) to localPath(%s)", remoteUrl, localPath));

        File downloadDir = new File(localPath);
        // An existing target would make the final rename fail, so the download is refused up
        // front.
        if (downloadDir.exists()){
            AcbLog.d(logTag, "Download path is already exists");
            postError(4, callback);
            return;
        }

        final File tmpPath = new File(localPath + ".tmp");

        // Assigned before the zip file is prepared, so even a start that fails below blocks a
        // second start.
        connection = new AcbHttpConnection(remoteUrl);
        final File zipFile = new File(localPath + ".tmp.zip");
        // A zip left by an earlier attempt is removed so that createNewFile can succeed.
        if (zipFile.exists()){
            if (!zipFile.delete()){
                AcbLog.d(logTag, String.format("Remove exiting downloadZipFile(%s) fail", zipFile.getPath()));
                postError(3, callback);
                return;
            }
        }
        boolean created = false;
        try {
            created = zipFile.createNewFile();
        } catch (IOException e) {
            if (AcbLog.isDebugging()) {
                AcbLog.d(logTag, e.toString());
            }
            created = false;
        }
        if (!created){
            AcbLog.d(logTag, String.format("Create downloadZipFile(%s) fail", zipFile.getPath()));
            postError(3, callback);
            return;
        }
        connection.setDownloadFile(zipFile);
        connection.setConnectionFinishedListener(new AcbHttpConnection.OnConnectionFinishedListener() {
            @Override
            public void onConnectionFailed(AcbHttpConnection httpConnection, AcbError error) {
                if (AcbLog.isEnabled()) {
                    AcbLog.d(logTag, String.format("Download remoteUI(%s) fail : %s", remoteUrl, error.toString()));
                }
                // The error from the connection is passed on as is, not wrapped with one of this
                // class's codes.
                if (callback != null) {
                    callback.onFailed(RemoteZipDownloader.this, error);
                }
                zipFile.delete();
            }

            @Override
            public void onConnectionFinished(AcbHttpConnection httpConnection) {
                if (httpConnection.isSucceeded()) {
                    // The unzip goes to the temporary folder and is renamed afterwards, so a
                    // half-written theme is never visible at localPath.
                    if (unzip(zipFile, tmpPath)){
                       if (tmpPath.renameTo(downloadDir)){
                           notifySuccess(localPath, callback);
                       } else {
                           AcbFileUtils.deleteDirectory(tmpPath);
                           notifyError(2, callback);
                       }
                    } else {
                        AcbFileUtils.deleteDirectory(tmpPath);
                        notifyError(2, callback);
                    }
                } else {
                    AcbLog.d(logTag, String.format("Download remoteUI(%s) fail", remoteUrl));
                    notifyError(1, callback);
                }

                // The downloaded zip is removed whatever the outcome, once it has been unpacked or
                // rejected.
                zipFile.delete();
            }
        });
        connection.startAsync();
    }

    public void setCallback(DownloadListener callback) {
        this.callback = callback;
    }

    /**
     * Clearing the callback means a connection result that still arrives after cancelling is not
     * reported.
     */
    void cancel(){
        if (connection != null){
            connection.cancel();
        }
        callback = null;
    }
}
