/*
 * Byte-level file helpers that copy a stream to a path, read a file from the app's internal files
 * directory or a raw resource, and write a string to a file. Both readers share the readAll loop
 * and can pass the bytes through AcbEncrypt.decode. Errors are printed and turned into false or
 * null returns rather than thrown, except in readRawFile.
 */
package net.vallara.ads.common.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    /**
     * Reads until the stream reports 0 or -1 bytes; on a read error it stops and returns what was
     * collected so far, so the result may be partial but is never null.
     */
    private static byte[] readAll(InputStream is) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];

        int count = -1;
        do {
            try {
                if ((count = is.read(buf)) > 0) {
                    baos.write(buf, 0, count);
                }
            } catch (Exception e) {
                e.printStackTrace();
                count = -1;
            }
        } while (count > 0);

        return baos.toByteArray();
    }

    /**
     * Overwrites dst after creating any missing parent directories and the file; returns true only
     * after every byte has been written.
     */
    public static boolean copy(InputStream is, String dst) {
        if (is == null) {
            return false;
        }

        File dstFile = new File(dst);
        if (!dstFile.exists()) {
            dstFile.getParentFile().mkdirs();
            try {
                dstFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(dst);
            byte buffer[] = new byte[1444];
            int count = 0;
            while ((count = is.read(buffer)) != -1) {
                fos.write(buffer, 0, count);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                // The caller's stream is closed on both success and failure, so it must not be
                // reused after copy.
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static byte[] readFile(Context context, String fileName, boolean needDecrypt) {
        byte[] data = null;
        try {
            File file = new File(context.getFilesDir(), fileName);

            // A directory or a missing name returns null without reading.
            if (file.isFile() && file.exists()) {
                FileInputStream in = new FileInputStream(file);
                try {
                    data = FileUtils.readAll(in);
                } finally {
                    in.close();
                }
                // With decoding requested, the decoded bytes are returned; otherwise the raw bytes
                // are. If the file cannot be opened, data stays null.
                if (needDecrypt) {
                    return AcbEncrypt.decode(data);
                }
            } else {
                AcbLog.d("找不到指定的文件");
                return null;
            }
        } catch (Exception e) {
            AcbLog.d("读取文件内容出错");
            e.printStackTrace();
        }
        return data;
    }

    public static byte[] readRawFile(Context context, int resId, boolean needDecrypt) {
        if (context == null) {
            return null;
        }
        byte[] data = null;
        InputStream inputStream = null;
        try {
            // openRawResource throws for an unknown id, and this method does not catch it, so the
            // exception reaches the caller.
            inputStream = context.getResources().openRawResource(resId);
            if (inputStream != null) {
                data = readAll(inputStream);
                // readAll never returns null, so decoding runs whenever needDecrypt is set, even
                // for empty data.
                if (data != null && needDecrypt) {
                    data = AcbEncrypt.decode(data);
                }
            }

        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return data;
    }

    /**
     * 写文件
     */
    public static boolean writeToFile(File file, String content) {
        // Missing parent directories and the file are created first; an existing file is
        // truncated, not appended to.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);

            // String.getBytes() uses the platform default charset, which is UTF-8 on Android.
            fos.write(content.getBytes());
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

}
