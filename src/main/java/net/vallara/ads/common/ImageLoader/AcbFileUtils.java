/*
 * Static file helpers for an image loader: they choose and remember a disk cache folder, map URLs
 * to MD5-named cache files, prune old cached images and videos, copy, delete, measure and unzip
 * files, read text, and write bitmaps to disk. getDiskCacheFolder chooses external cache storage
 * when it is mounted, writable and has at least 10 MB free, else the internal cache, and keeps
 * that choice in a static field until resetCacheFolder clears it. getDiskCachePath and
 * getDiskCachePathForVideo build paths in that folder, naming video files "video." plus the hash,
 * and the two clear methods sweep both possible cache folders, split by that prefix. Many methods
 * catch their errors and report them as false, null, -1 or an empty string rather than throwing.
 */
package net.vallara.ads.common.ImageLoader;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.vallara.ads.common.utils.AcbLog;

/**
 * 文件操作集合
 */

public class AcbFileUtils {
    public static final String IM_NO_SPACE_LEFT_ON_DEVICE = "IM_NO_SPACE_LEFT_ON_DEVICE";

    /**
     * Remembered folder paths, each ending in a separator and shared by all callers; fileFolder is
     * reused while its folder still exists, diskCacheFolder until resetCacheFolder sets it back to
     * null.
     */
    private static String fileFolder;
    private static String diskCacheFolder;

    /**
     * 在缓存目录中删除符合给定条件的文件
     * @param context
     * @param filter
     */
    private static void deleteFilteredCacheFiles(Context context, FileFilter filter) {
        // Both the external and the internal cache folders are scanned, since getDiskCacheFolder
        // may have put files in either; a folder that cannot be listed makes the loop throw inside
        // its try, so only that folder is skipped.
        String sdCacheFolder = getSDCacheFolder(context);
        if (!TextUtils.isEmpty(sdCacheFolder)) {
            try {
                File[] files = new File(sdCacheFolder).listFiles(filter);
                for (File file : files) {
                    file.delete();
                }
            } catch (Exception e) {
            }
        }

        String nativeCacheFolder = getNativeCacheFolder(context);
        if (!TextUtils.isEmpty(nativeCacheFolder)) {
            try {
                File[] files = new File(nativeCacheFolder).listFiles(filter);
                for (File file : files) {
                    file.delete();
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * 清除所有不以video.开头且修改时间早于timeMills之前的文件
     * @param context
     * @param timeMillis
     */
    public static void clearPhotosBeforeTime(Context context, final long timeMillis) {
        // Cutoff is now minus timeMillis, so a timeMillis of 0 matches every non-video file older
        // than this moment.
        deleteFilteredCacheFiles(context, new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // The cutoff is recomputed for each file; e.g. a timeMillis of 3,600,000 deletes
                // non-video files last modified more than an hour before the check.
                final long cutoffTime = System.currentTimeMillis() - timeMillis;
                if (!pathname.isDirectory() && pathname.lastModified() < cutoffTime && !pathname.getName().startsWith("video.")) {
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * 清除所有以video.开头且修改时间早于timeMills之前的文件
     * @param context
     * @param timeMillis
     */
    public static void clearVideosBeforeTime(Context context, final long timeMillis) {
        deleteFilteredCacheFiles(context, new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                final long cutoffTime = System.currentTimeMillis() - timeMillis;
                // Only names starting with "video.", as built by getDiskCachePathForVideo, match
                // here; that method also touches a video's time when its path is asked for, so
                // videos in use survive this sweep.
                if (!pathname.isDirectory() && pathname.lastModified() < cutoffTime && pathname.getName().startsWith("video.")) {
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Copies asset fileName to path/fileName and returns true only when the whole copy finished;
     * any failure, including a missing target folder, yields false.
     */
    public static boolean copyAssetsFile(Context context, String fileName, String path) {
        AssetManager assets = context.getAssets();
        boolean result = false;
        try {
            InputStream ins = assets.open(fileName);
            if (null != ins) {
                // The asset name is joined to path as given, so an asset in a subfolder such as
                // "img/a.png" needs that subfolder to exist under path.
                File targetFile = new File(path + File.separator + fileName);
                OutputStream os = new FileOutputStream(targetFile);
                byte[] buffer = new byte[1024];
                int len = -1;
                while ((len = ins.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
                os.close();
                ins.close();
                result = true;
            }
        } catch (Exception e) {

        }
        return result;
    }

    // 文件拷贝
    public static void copyFile(File sourceFile, File targetFile) {
        // Failures are only printed, so callers cannot tell a failed or partial copy from a full
        // one; an existing target file is overwritten.
        try {
            // 新建文件输入流并对它进行缓冲
            FileInputStream input = new FileInputStream(sourceFile);
            BufferedInputStream inBuff = new BufferedInputStream(input);

            // 新建文件输出流并对它进行缓冲
            FileOutputStream output = new FileOutputStream(targetFile);
            BufferedOutputStream outBuff = new BufferedOutputStream(output);

            // 缓冲数组
            byte[] buffer = new byte[5 * 1024];
            int len;
            while ((len = inBuff.read(buffer)) != -1) {
                outBuff.write(buffer, 0, len);
            }

            // 刷新此缓冲的输出流
            outBuff.flush();

            // 关闭流
            inBuff.close();
            outBuff.close();
            output.close();
            input.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 文件拷贝
    public static void copyFile(String sourceFileStr, String targetFileStr) {
        File sourceFile = new File(sourceFileStr);
        File targetFile = new File(targetFileStr);
        copyFile(sourceFile, targetFile);
    }

    // 文件拷贝
    public static void copyFile(String sourceFileStr, String fileName, int fileMode, Context context) {
        // Writes into the app's private files folder through openFileOutput, so fileName is a bare
        // name and fileMode is a Context mode such as MODE_PRIVATE or MODE_APPEND; failures,
        // including a missing source, are only printed.
        try {
            // 新建文件输入流并对它进行缓冲
            FileInputStream input = new FileInputStream(new File(sourceFileStr));
            BufferedInputStream inBuff = new BufferedInputStream(input);

            // 新建文件输出流并对它进行缓冲
            FileOutputStream output = context.openFileOutput(fileName, fileMode);
            BufferedOutputStream outBuff = new BufferedOutputStream(output);

            // 缓冲数组
            byte[] buffer = new byte[5 * 1024];
            int len;
            while ((len = inBuff.read(buffer)) != -1) {
                outBuff.write(buffer, 0, len);
            }

            // 刷新此缓冲的输出流
            outBuff.flush();

            // 关闭流
            inBuff.close();
            outBuff.close();
            output.close();
            input.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Crops the largest centred square from the decoded image, scales it to size by size and saves
     * it as JPEG at quality 70; returns false when decoding or saving fails.
     */
    public static boolean createCenterSquareBitmap(String src, String dst, int size) {
        Bitmap bitmap = BitmapFactory.decodeFile(src);

        if (bitmap == null)
            return false;

        final int srcW = bitmap.getWidth();
        final int srcH = bitmap.getHeight();

        if (srcW <= 0 || srcH <= 0) {
            return false;
        }

        Rect srcRect = null;
        // For a 400x300 image startX is 50 and the crop spans 50..350 by 0..300, a 300x300 square;
        // with an odd difference such as 401x300 integer division leaves the crop one pixel wider
        // than tall before the final scaling.
        if (srcW >= srcH) {
            final int startX = (srcW - srcH) / 2;
            srcRect = new Rect(startX, 0, srcW - startX, srcH);
        } else {
            final int startY = (srcH - srcW) / 2;
            srcRect = new Rect(0, startY, srcW, srcH - startY);
        }

        Paint paint = new Paint();
        // The crop is drawn into its own bitmap first so that createScaledBitmap scales only that
        // region.
        Bitmap clip = Bitmap.createBitmap(srcRect.width(), srcRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(clip);
        canvas.drawBitmap(bitmap, srcRect, new Rect(0, 0, srcRect.width(), srcRect.height()), paint);
        Bitmap dstBitmap = Bitmap.createScaledBitmap(clip, size, size, true);
        return saveBitmap(dstBitmap, Bitmap.CompressFormat.JPEG, 70, dst);
    }

    /**
     * 删除整个文件夹
     * 
     * @param dir
     *            将要删除的文件目录
     * @return boolean 返回true则表示该文件删除成功，返回false则表示该文件删除失败。
     */
    public static boolean deleteDirectory(File dir) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
        // The result covers only the deletion of dir itself, which fails if any child could not be
        // removed; a dir that does not exist returns false.
        return (dir.delete());
    }

    /**
     * Takes a path and returns nothing; it empties folders recursively and then removes folderPath
     * itself, and a plain file path is simply deleted.
     */
    public static void deleteFolderFiles(String folderPath) {
        File file = new File(folderPath);
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {
                        files[i].delete();
                    } else {
                        deleteFolderFiles(files[i].getAbsolutePath());
                    }
                }
            }
            file.delete();
        }
    }

    /**
     * Returns the remembered cache folder with a trailing separator, choosing it on first use;
     * null when no cache folder is available.
     */
    public static String getDiskCacheFolder(Context context) {
        try {
            if (diskCacheFolder == null) {
                File cacheDir = null;
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    cacheDir = context.getExternalCacheDir();
                    if (cacheDir != null && !cacheDir.canWrite())
                        cacheDir = null;
                }
                // getSDCardAvailMB returns -1 when external storage is unavailable, which is also
                // below 10 and so selects the internal cache.
                if (cacheDir == null) {
                    cacheDir = context.getCacheDir();
                    if (cacheDir == null)
                        return null;
                } else if (getSDCardAvailMB() < 10) { // MB
                                                      // 10M 为SD卡可用容量的下限
                    cacheDir = context.getCacheDir();
                    if (cacheDir == null)
                        return null;
                }

                // The trailing separator lets callers append a file name directly, as
                // getDiskCachePath does.
                diskCacheFolder = cacheDir.getPath() + File.separator;
            }

            File file = new File(diskCacheFolder);
            // mkdirs runs on every call, so the folder is recreated if it was deleted, for example
            // by removeTempFiles.
            file.mkdirs();

            return diskCacheFolder;
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * The file name is the 32-character MD5 hex of the URL, so the same URL always maps to the
     * same file; an empty URL or no cache folder gives an empty string.
     */
    public static String getDiskCachePath(Context context, String url) {
        if (TextUtils.isEmpty(url))
            return "";

        String cachePath = getDiskCacheFolder(context);
        if (TextUtils.isEmpty(cachePath))
            return "";

        return cachePath + getMD5(url);
    }

    public static String getDiskCachePathForVideo(Context context, String url) {
        if (TextUtils.isEmpty(url))
            return "";

        String cachePath = getDiskCacheFolder(context);
        if (TextUtils.isEmpty(cachePath))
            return "";

        // The "video." prefix keeps these files apart from images for clearPhotosBeforeTime and
        // clearVideosBeforeTime.
        String md5 = getMD5(url);
        // 更新“最近使用时间”
        File file = new File(cachePath + File.separator + "video." + md5);
        // Touching the time marks the video as recently used so clearVideosBeforeTime keeps it;
        // for a file that does not exist yet this has no effect.
        file.setLastModified(System.currentTimeMillis());

        return file.toString();
    }

    /**
     * Returns the app files folder with a trailing separator, reusing the remembered path while it
     * exists; external files storage is preferred when mounted, else internal, and null when
     * neither is available.
     */
    public static String getFileFolder(Context context) {
        if (fileFolder != null && new File(fileFolder).exists()) {
            return fileFolder;
        }

        File filesDir = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            filesDir = context.getExternalFilesDir(null);
        }
        if (filesDir == null) {
            filesDir = context.getFilesDir();
            if (filesDir == null)
                return null;
        }
        if (!filesDir.exists()) {
            filesDir.mkdir();
        }
        fileFolder = filesDir.getPath() + File.separator;
        return fileFolder;
    }

    // 返回字节数
    public static float getFolderSize(File dir) {
        float size = 0;
        File[] files = dir.listFiles();
        // A path that is missing or not a folder has size 0.
        if (files == null) {
            return size;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                size += getFolderSize(file);
            } else {
                size += file.length();
            }
        }
        return size;
    }

    // 返回MB
    public static float getFolderSize(String cachePath) {
        if (TextUtils.isEmpty(cachePath))
            return 0;

        File dir = new File(cachePath);
        // Bytes become MB by dividing by 1024 twice, e.g. 3,145,728 bytes gives 3.0; an empty path
        // gives 0.
        return getFolderSize(dir) / 1024F / 1024F;
    }

    /**
     * Returns the lowercase hex MD5 of the string's default-charset bytes, always 32 characters; a
     * null source lands in the catch and returns null.
     */
    public static String getMD5(String source) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(source.getBytes());
            byte[] bytes = messageDigest.digest();

            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Each byte gives two hex digits, high nibble first; masking with 15 undoes the
                // sign extension of >>, so byte -91 (0xA5) gives -6 & 15 = 10, "a", then 5, "5".
                sb.append(Integer.toHexString((b >> 4) & 15));
                sb.append(Integer.toHexString(b & 15));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Internal cache folder with a trailing separator, one of the two folders the clear methods
     * sweep.
     */
    public static String getNativeCacheFolder(Context context) {
        final File cacheDir = context.getCacheDir();
        if (cacheDir == null)
            return null;

        return cacheDir.getPath() + File.separator;
    }

    /**
     * External cache folder with a trailing separator, or null when media is not mounted or the
     * folder is unavailable.
     */
    public static String getSDCacheFolder(Context context) {
        File cacheDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cacheDir = context.getExternalCacheDir();
        }

        if (cacheDir == null)
            return null;

        return cacheDir.getPath() + File.separator;
    }

    /**
     * Free bytes on external storage, or -1 when it is not mounted; blocks times block size is
     * computed in long so large cards do not overflow int.
     */
    public static long getSDCardAvailBytes() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSize();
            long availBlocks = sf.getAvailableBlocks();
            return availBlocks * blockSize;
        } else { // 没有SD卡
            return -1;
        }
    }

    /**
     * Same as getSDCardAvailBytes but in whole MB, with -1 also on any StatFs failure; e.g. 2,000
     * free blocks of 4,096 bytes is 8,192,000 bytes, which integer division turns into 7.
     * getDiskCacheFolder compares this with 10.
     */
    public static long getSDCardAvailMB() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                File sdcardDir = Environment.getExternalStorageDirectory();
                StatFs sf = new StatFs(sdcardDir.getPath());
                long blockSize = sf.getBlockSize();
                long availBlocks = sf.getAvailableBlocks();
                return availBlocks * blockSize / 1024 / 1024;
            } catch (Exception e) {
                return -1;
            }
        } else { // 没有SD卡
            return -1;
        }
    }

    /**
     * Total bytes of external storage, or -1 when it is not mounted.
     */
    public static long getSDCardTotalBytes() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSize();
            long allBlocks = sf.getBlockCount();
            return allBlocks * blockSize;
        } else { // 没有SD卡
            return -1;
        }
    }

    /**
     * Free bytes on the partition holding the system root directory; unlike the external variants
     * there is no -1 case.
     */
    public static long getSystemAvailBytes() {
        StatFs sf = new StatFs(Environment.getRootDirectory().getPath());
        long blockSize = sf.getBlockSize();
        long availBlocks = sf.getAvailableBlocks();
        return availBlocks * blockSize;
    }

    public static long getSystemTotalBytes() {
        StatFs sf = new StatFs(Environment.getRootDirectory().getPath());
        long blockSize = sf.getBlockSize();
        long blockCount = sf.getBlockCount();
        return blockCount * blockSize;
    }

    /**
     * Reads the asset as text through readFromInputStream; null when the asset cannot be opened.
     */
    public static String readFromAssets(Context context, String fileName) {
        try {
            InputStream is = context.getAssets().open(fileName);
            return readFromInputStream(is);
        } catch (IOException e) {
            if (AcbLog.isEnabled())
                AcbLog.d(AcbFileUtils.class.getName(), e.toString());
            return null;
        }
    }

    public static String readFromFile(File file) {
        try {
            return readFromInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            if (AcbLog.isEnabled())
                AcbLog.d(AcbFileUtils.class.getName(), e.toString());
            return null;
        }
    }

    /**
     * Each line is appended with "\n", so line endings become "\n" and a final newline is always
     * added, e.g. "a\r\nb" becomes "a\nb\n"; an empty stream gives an empty string. Bytes are
     * decoded with the platform default charset, and the finally block closes the stream on every
     * path.
     */
    public static String readFromInputStream(InputStream is) {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            br.close();

            return sb.toString();
        } catch (IOException e) {
            if (AcbLog.isEnabled())
                AcbLog.d(AcbFileUtils.class.getName(), e.toString());
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Deletes the internal and then the external cache folder with all their contents; separate
     * try blocks keep a failure in one, such as a null external folder, from stopping the other.
     */
    public static void removeTempFiles(Context context) {
        try {
            deleteFolderFiles(context.getCacheDir().getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            deleteFolderFiles(context.getExternalCacheDir().getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when src does not exist, else the result of File.renameTo.
     */
    public static boolean renameFileOrDirectory(String src, String dst) {
        File srcFile = new File(src);
        if (srcFile.exists()) {
            return srcFile.renameTo(new File(dst));
        }
        return false;
    }

    /**
     * Forgets the remembered cache folder and chooses again, so a change in storage state takes
     * effect.
     */
    public static void resetCacheFolder(Context context) {
        diskCacheFolder = null;
        getDiskCacheFolder(context);
    }

    /**
     * Writes the bitmap to path, replacing any file there; returns the result of compress, false
     * on an exception, and closes the stream in both cases.
     */
    public static boolean saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality, String path) {
        FileOutputStream fos = null;
        boolean ret = false;
        try {
            fos = new FileOutputStream(path);
            ret = bitmap.compress(format, quality, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        return ret;
    }

    /**
     * Reports the result of compress. A null bitmap from a failed decode is caught as an exception.
     */
    public static boolean saveResDrawableToFile(Context context, int resId, String path) {
        InputStream is = context.getResources().openRawResource(resId);
        if (is == null)
            return false;

        Bitmap bitmap = BitmapFactory.decodeStream(is);
        FileOutputStream fos = null;

        boolean ret = false;

        try {
            fos = new FileOutputStream(path);
            ret = bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both streams are closed after the attempt whether or not compress succeeded.
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ret;

    }

    /**
     * Extracts each entry under destPath; every entry name goes through resolveZipEntry before
     * anything is created, so one name that leaves destPath ends the extraction with an
     * IOException.
     */
    public static void unzip(InputStream zipInputStream, String destPath) throws IOException {
        (new File(destPath)).mkdirs();

        ZipInputStream zipIs = new ZipInputStream(zipInputStream);
        ZipEntry zipEntry;
        while ((zipEntry = zipIs.getNextEntry()) != null) {
            String fileName = zipEntry.getName();

            if (zipEntry.isDirectory()) {
                // Directory entry names end in "/", which is stripped before the folder is
                // created.
                String dirName = fileName.substring(0, fileName.length() - 1);
                resolveZipEntry(destPath, dirName).mkdirs();
            } else {
                File file = resolveZipEntry(destPath, fileName);
                // createNewFile throws if the parent folder is missing, so a file's folder must
                // already exist or come from an earlier directory entry.
                file.createNewFile();
                FileOutputStream fout = new FileOutputStream(file);
                int len;
                byte[] buff = new byte[1024];
                // read returns -1 at the end of the current entry, not of the whole archive, so
                // this loop copies exactly one entry.
                while ((len = zipIs.read(buff)) != -1) {
                    fout.write(buff, 0, len);
                    fout.flush();
                }
                fout.close();
            }
        }
        // Closing the ZipInputStream also closes the stream passed in.
        zipIs.close();
    }

    /**
     * Canonical paths resolve ".." and links, so "../x" under /data/d resolves to /data/x and is
     * rejected; the separator-ended prefix also rejects a sibling such as /data/dd, while the base
     * folder itself is accepted.
     */
    private static File resolveZipEntry(String destPath, String entryName) throws IOException {
        File target = new File(destPath + File.separator + entryName);
        String basePath = new File(destPath + File.separator).getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Invalid zip entry: " + entryName);
        }
        return target;
    }

    public static void unzip(String zipFilePath, String destPath) throws IOException {
        FileInputStream zipInputStream = new FileInputStream(zipFilePath);
        // unzip closes this stream once extraction completes.
        unzip(zipInputStream, destPath);
    }

    public static void unzipAsset(Context context, String archiveName, String destPath) throws IOException {
        InputStream zipInputStream = context.getAssets().open(archiveName);
        unzip(zipInputStream, destPath);
    }

    /**
     * Replaces the file's content after creating missing parent folders; a path with no parent
     * such as "name" gives false, and on an IOException the partial file is deleted and false
     * returned.
     */
    public static boolean writeToFile(String path, byte[] data) {
        FileOutputStream fos = null;
        try {
            File file = new File(path);
            File dir = file.getParentFile();
            if (null == dir) {
                return false;
            }

            dir.mkdirs();

            fos = new FileOutputStream(path, false);
            fos.write(data);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            new File(path).delete();
            return false;
        }
        return true;
    }
}
