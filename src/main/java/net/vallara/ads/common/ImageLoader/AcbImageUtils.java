/*
 * Static bitmap and Uri helpers. The rounding methods paint an opaque shape and then draw the
 * source with SRC_IN, so only pixels inside the shape are kept; the selective-corner variant
 * stitches quadrants of a fully rounded copy and the original. getFilePathFromUri resolves
 * document, content and file Uris to a path, querying the MediaStore data column through
 * queryDataColumn. getImageThumbnail makes sampled, centre-cropped thumbnails and mergeBitmap
 * centres one bitmap over another.
 */
package net.vallara.ads.common.ImageLoader;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class AcbImageUtils {

    /**
     * Returns the data column of the first matching row, or null when the query gives no cursor or
     * no rows; the cursor is closed even when getColumnIndexOrThrow throws because the column is
     * absent.
     */
    private static String queryDataColumn(Context context, Uri uri, String whereClause, String[] selectionArgs) {
        String dataColumn = MediaStore.Images.Media.DATA;
        String cursorItem = null;

        String[] projection = {
                dataColumn
        };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, whereClause, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(dataColumn);
                cursorItem = cursor.getString(column_index);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return cursorItem;
    }


    /**
     * Copies one rectangle from either the rounded or the original bitmap to the same position,
     * which works because both have the output's size.
     */
    private static void drawQuadrant(Canvas canvas, Bitmap roundBitmap, Bitmap originBitmap,
                                     boolean isRounded, Rect rect) {
        if (isRounded) {
            canvas.drawBitmap(roundBitmap, rect, rect, null);
        } else {
            canvas.drawBitmap(originBitmap, rect, rect, null);
        }
    }

    /**
     * Each of these three checks matches the Uri's authority against one platform documents
     * provider.
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Crops the centred square on the shorter side and turns it into a circle. Example: 300x500
     * gives a radius of 150 and a clip of 100, so source rows 100 to 400 fill a 300x300 output.
     */
    public static Bitmap createRoundBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float roundPx;
        float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
        if (width <= height) {
            roundPx = width / 2;
            float clip = (height - width) / 2;
            top = clip;
            bottom = clip + width;
            left = 0;
            right = width;
            height = width;
            dst_left = 0;
            dst_top = 0;
            dst_right = width;
            dst_bottom = width;
        } else {
            roundPx = height / 2;
            float clip = (width - height) / 2;
            left = clip;
            right = width - clip;
            top = 0;
            bottom = height;
            width = height;
            dst_left = 0;
            dst_top = 0;
            dst_right = height;
            dst_bottom = height;
        }

        // By now width and height both equal the shorter side.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
        final Rect dst = new Rect((int) dst_left, (int) dst_top, (int) dst_right, (int) dst_bottom);
        final RectF rectF = new RectF(dst);

        paint.setAntiAlias(true);
        // Starts fully transparent so everything outside the circle stays clear.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // The circle's colour does not matter: under SRC_IN only its alpha is used, and the
        // bitmap's own colours fill it.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, dst, paint);
        return output;
    }

    /**
     * Same paint-then-SRC_IN technique over the full size with no crop; the null source rect draws
     * the whole bitmap into the output.
     */
    public static Bitmap createRoundCornerBitmap(Bitmap bitmap, int roundCornerSize) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        Bitmap roundBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundBitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        Rect rect = new Rect(0, 0, bitmapWidth, bitmapHeight);
        RectF rectF = new RectF(rect);
        canvas.drawRoundRect(rectF, roundCornerSize, roundCornerSize, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, null, rect, paint);
        return roundBitmap;
    }

    /**
     * When all four flags are true the fully rounded bitmap is returned without a second copy;
     * otherwise each quadrant is taken from the rounded or the original bitmap. The rounded copy
     * is built even when no flag is set.
     */
    public static Bitmap createRoundCornerBitmap(Bitmap bitmap, int roundCornerSize,
                                                 boolean topLeftCorner, boolean topRightCorner,
                                                 boolean bottomRightCorner, boolean bottomLeftCorner) {

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        Bitmap radiusBitmap = createRoundCornerBitmap(bitmap, roundCornerSize);

        if (topLeftCorner && topRightCorner && bottomRightCorner && bottomLeftCorner) {
            return radiusBitmap;
        }

        Bitmap roundBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundBitmap);

        // The right and bottom quadrants run to the full size, so odd sizes lose no pixels: a
        // 101-wide bitmap splits into columns 0 to 50 and 50 to 101.
        int quadrantHeight = bitmapHeight / 2;
        int quadrantWidth = bitmapWidth / 2;

        Rect topLeftRect = new Rect(0, 0, quadrantWidth, quadrantHeight);
        drawQuadrant(canvas, radiusBitmap, bitmap, topLeftCorner, topLeftRect);

        Rect topRightRect = new Rect(quadrantWidth, 0, bitmapWidth, quadrantHeight);
        drawQuadrant(canvas, radiusBitmap, bitmap, topRightCorner, topRightRect);

        Rect bottomRightRect = new Rect(quadrantWidth, quadrantHeight, bitmapWidth, bitmapHeight);
        drawQuadrant(canvas, radiusBitmap, bitmap, bottomRightCorner, bottomRightRect);

        Rect bottomLeftRect = new Rect(0, quadrantHeight, quadrantWidth, bitmapHeight);
        drawQuadrant(canvas, radiusBitmap, bitmap, bottomLeftCorner, bottomLeftRect);

        return roundBitmap;
    }

    /**
     * Returns null for anything it cannot map: document Uris from other providers, non-primary
     * storage volumes, unknown media types, and schemes other than content and file.
     */
    public static String getFilePathFromUri(Context context, Uri contentUri) {
        String filePath = null;
        // Document Uris are only checked from KitKat on; below that, or for a non-document Uri,
        // the scheme decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, contentUri)) {
            if (isExternalStorageDocument(contentUri)) {
                String docId = DocumentsContract.getDocumentId(contentUri);
                // The id is split at the colon into a volume and a relative path; only the primary
                // volume is mapped, to the external storage directory.
                String[] split = docId.split(":");
                String type = split[0];

                if ("primary".equalsIgnoreCase(type)) {
                    filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(contentUri)) {
                String id = DocumentsContract.getDocumentId(contentUri);
                // Newer platforms also give ids that are not a plain number (e.g. "raw:/..."); those
                // are not matched.
                try {
                    Uri downContentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    filePath = queryDataColumn(context, downContentUri, null, null);
                } catch (NumberFormatException e) {
                    filePath = null;
                }
            } else if (isMediaDocument(contentUri)) {
                String docId = DocumentsContract.getDocumentId(contentUri);
                String[] split = docId.split(":");
                String type = split[0];

                Uri mediaContentUri = null;
                // The prefix before the colon picks the MediaStore table, and the part after it is
                // used as the row id.
                if ("image".equals(type)) {
                    mediaContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    mediaContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    mediaContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                // _ID is the shared base column name, so this selection also fits the video and
                // audio tables.
                String selection = MediaStore.Images.Media._ID + "=?";
                String[] selectionArgs = new String[]{split[1]};

                // Any other media type is not matched.
                if (mediaContentUri != null) {
                    filePath = queryDataColumn(context, mediaContentUri, selection, selectionArgs);
                }
            }
        } else if ("content".equalsIgnoreCase(contentUri.getScheme())) {
            filePath = queryDataColumn(context, contentUri, null, null);
        } else if ("file".equalsIgnoreCase(contentUri.getScheme())) {
            filePath = contentUri.getPath();
        }

        return filePath;
    }

    /**
     * Samples by the smaller integer ratio so the decoded image still covers the requested size,
     * then centre-crops to exactly width x height and recycles the intermediate. Example:
     * 4000x3000 to 200x200 gives ratios 20 and 15, so sample 15, and the result is cropped to
     * 200x200. width and height must be nonzero, since they are divisors.
     */
    public static Bitmap getImageThumbnail(String filePath, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only pass: it returns null and fills only outWidth and outHeight.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        options.inJustDecodeBounds = false;
        int w = options.outWidth;
        int h = options.outHeight;
        int widthRatio = w / width;
        int heightRatio = h / height;
        int sampleSize;
        if (widthRatio < heightRatio) {
            sampleSize = widthRatio;
        } else {
            sampleSize = heightRatio;
        }
        // A requested size larger than the image gives a ratio of 0, which is raised to 1.
        if (sampleSize <= 0) {
            sampleSize = 1;
        }
        options.inSampleSize = sampleSize;
        bitmap = BitmapFactory.decodeFile(filePath, options);
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return bitmap;
    }


    /**
     * The output has the bottom bitmap's size with the top one centred; a 100x50 top on a 200x200
     * bottom lands at (50, 75). A top larger than the bottom gets negative offsets and is clipped.
     */
    public static Bitmap mergeBitmap(Bitmap bottomBitmap, Bitmap topBitmap) {
        Bitmap combined = Bitmap.createBitmap(bottomBitmap.getWidth(), bottomBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combined);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Paint paint = new Paint();
        canvas.drawBitmap(bottomBitmap, 0, 0, paint);
        canvas.drawBitmap(topBitmap, (bottomBitmap.getWidth() - topBitmap.getWidth()) / 2,
                (bottomBitmap.getHeight() - topBitmap.getHeight()) / 2, paint);
        return combined;
    }

}
