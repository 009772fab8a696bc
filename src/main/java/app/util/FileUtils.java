/*
 * Handles the app's file work around coloring works, each kept in its own folder under the app's
 * external Documents/works directory with work.png, an optional work_watermark.png, task and
 * output paths, plus a zip beside the folder. unzipStream unpacks zip archives from a path or
 * stream. getSavedImagePath picks the plain or watermarked PNG, building the watermark once on
 * demand through createWatermarkedImage. saveArtwork hands that file to saveImage, which copies it
 * into the shared Pictures folder through MediaStore on Android 10 and later, or by a direct file
 * copy plus a media scan before that. The other helpers read, write, copy and delete files and
 * folders.
 */
package app.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.syrovio.paint.coloring.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {
    /**
     * Empty callback passed to scanFile; the outcome of the scan is ignored.
     */
    public static class ScanListener implements MediaScannerConnection.OnScanCompletedListener {
        @Override
        public void onScanCompleted(String path, Uri uri) {
        }
    }


    /**
     * Overwrites the file with txt in the platform default charset; closing the writer flushes the
     * text before the stream closes.
     */
    public static void writeText(File file, String txt) throws IOException {
        try (FileOutputStream os = new FileOutputStream(file.toString());
             OutputStreamWriter writer = new OutputStreamWriter(os)) {
            writer.write(txt);
        }
    }

    /**
     * Opens the zip at the given path and delegates; unzipStream closes this file stream through
     * its ZipInputStream.
     */
    public static void unzipFile(String zipFile, String location) throws IOException {
        unzipStream(new FileInputStream(zipFile), location);
    }

    /**
     * Extracts every entry of the stream under location, creating that folder first, in archive
     * order, overwriting files of the same name; the stream is closed when done, even on error.
     */
    public static void unzipStream(InputStream zipStream, String location) throws IOException {
        File locationDir = new File(location);

        if (!locationDir.exists()) {
            locationDir.mkdirs();
        }

        // Resolved once so each file entry's canonical path, with ".." and links resolved, can be
        // compared against it.
        String canonicalPath = locationDir.getCanonicalPath();

        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(zipStream))) {
            byte[] buff = new byte[4096];

            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Directory entries only create folders; file entries make their own parent
                // folders below, so archives with or without directory entries unpack alike.
                if (entry.isDirectory()) {
                    File dir = new File(locationDir, entry.getName());
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                } else {
                    File dest = new File(location, entry.getName());
                    // Throws SecurityException before writing if an entry's canonical path falls
                    // outside the destination folder, as it would for "../x.png".
                    if (!dest.getCanonicalPath().startsWith(canonicalPath + File.separator))
                        throw new SecurityException();
                    // An archive need not list the folders of its files.
                    dest.getParentFile().mkdirs();

                    try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dest))) {
                        int c;
                        // read returns -1 at the end of the current entry, not the whole archive,
                        // so this loop copies exactly one entry.
                        while ((c = in.read(buff)) > 0) {
                            out.write(buff, 0, c);
                        }
                    }
                    in.closeEntry();
                }
            }
        }
    }


    /**
     * Copies 8 KB at a time until read reports end of stream; neither stream is flushed or closed
     * here, so the caller owns both.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        while ((len = is.read(buf)) > 0) {
            os.write(buf, 0, len);
        }
    }

    /**
     * Publishes a work's image to the gallery; returns false when no source path is available,
     * such as when the watermark can't be built. The file is named by local time to the second
     * plus ".png" and placed in the ArtColor picture folder.
     */
    public static boolean saveArtwork(Context context, String name, boolean watermark) {
        String path = getSavedImagePath(context, name, watermark);
        if (TextUtils.isEmpty(path))
            return false;

        String fileName = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()) + ".png";
        return saveImage(context, path, fileName, "ArtColor");
    }

    /**
     * Copies path into Pictures/<dir> on external storage, then asks the media scanner to index it
     * as a PNG so galleries list it; any exception is printed and yields false.
     */
    public static boolean saveImageLegacy(Context context,
                                          String path,
                                          String fileName,
                                          String dir) {
        boolean result = false;
        try {
            String hiddenDirPath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).toString() + File.separator + dir;
            File hiddenDir = new File(hiddenDirPath);
            if (!hiddenDir.exists()) {
                // mkdir creates only the last folder, so the Pictures folder itself must already
                // exist for the copy to succeed.
                hiddenDir.mkdir();
            }

            String outputPath = hiddenDirPath + File.separator + fileName;
            if (copyFile(path, outputPath)) {
                MediaScannerConnection.scanFile(context, new String[]{outputPath},
                        new String[]{"image/png"},
                        new ScanListener());
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Inserts a MediaStore image row under Pictures/<dir>/, streams the file into it and then
     * publishes it; any exception along the way is printed and gives false.
     */
    public static boolean saveImageMediaStore(Context context,
                                              String path,
                                              String fileName,
                                              String dir) {
        Uri uri = null;
        OutputStream out = null;
        ContentValues values = null;
        InputStream in = null;

        try {
            in = new FileInputStream(new File(path));
            ContentResolver resolver = context.getContentResolver();
            values = new ContentValues();

            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // While IS_PENDING is 1, other apps don't see the half-written image.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);

            values.put(MediaStore.Images.Media.RELATIVE_PATH,
                    String.format("%s/%s/", Environment.DIRECTORY_PICTURES, dir));

            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            out = resolver.openOutputStream(uri);

            copyStream(in, out);

            // Reusing values with IS_PENDING set to 0 publishes the finished image; the other
            // columns are rewritten with the same values.
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * RELATIVE_PATH and IS_PENDING exist only from Android 10 (Q), so older versions take the
     * file-copy path.
     */
    public static boolean saveImage(Context context, String path, String fileName, String dir) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return saveImageMediaStore(context, path, fileName, dir);
        else
            return saveImageLegacy(context, path, fileName, dir);
    }

    /**
     * Returns false without touching dest when source is missing or is a directory; otherwise
     * copies srcChannel.size() bytes from offset 0 through FileChannel.transferTo, overwriting
     * dest, and closes both streams.
     */
    public static boolean copyFile(String source, String dest) {
        File src = new File(source);
        if (!src.exists() || !src.isFile())
            return false;

        File dst = new File(dest);

        FileInputStream in = null;
        try {
            in = new FileInputStream(src);
        } catch (Throwable ignored) {
        }

        FileOutputStream out = null;
        if (in != null) {
            try {
                out = new FileOutputStream(dst);
            } catch (Throwable ignored) {
            }
        }


        try {
            FileChannel srcChannel = in.getChannel();
            srcChannel.transferTo(0, srcChannel.size(), out.getChannel());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            if (out != null)
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

        return false;
    }

    /**
     * Resolves the app-specific external folder Documents/works, creating it on first use, and
     * ends it with a slash so an id can be appended directly; workId "42" gives
     * .../works/42/work.png through getWorkPath.
     */
    public static String getWorksDirectory(Context context) {
        File dir = new File(context.getExternalFilesDir("Documents"), "works");
        if (!dir.exists())
            dir.mkdirs();

        return dir.getAbsolutePath() + "/";
    }


    /**
     * Folder of one work with no trailing slash, so the helpers below add their own separator and
     * file name.
     */
    public static String getWorkRootPath(Context context, String workId) {
        return getWorksDirectory(context) + workId;
    }

    public static String getWorkPath(Context context, String workId) {
        return getWorkRootPath(context, workId) + "/work.png";
    }

    public static String getWatermarkPath(Context context, String workId) {
        return getWorkRootPath(context, workId) + "/work_watermark.png";
    }

    public static String getTaskPath(Context context, String workId) {
        return getWorkRootPath(context, workId) + "/task";
    }

    public static String getOutputPath(Context context, String workId) {
        return getWorkRootPath(context, workId) + "/output";
    }

    public static String getWorkZipPath(Context context, String workId) {
        return String.format("%s/%s.zip", getWorksDirectory(context), workId);
    }

    /**
     * Does nothing for an empty path or a missing file, and ignores whether the delete succeeded.
     */
    public static void deleteFile(String filePath) {
        if (TextUtils.isEmpty(filePath))
            return;

        File file = new File(filePath);
        if (!file.exists())
            return;

        try {
            file.delete();
        } catch (Exception ignored) {
        }
    }

    public static void deleteDirectory(String path) {
        File dir = new File(path);
        deleteRecursively(dir);
    }

    /**
     * Does nothing for null, missing or non-directory arguments, so a plain file path is left in
     * place; children go first because File.delete removes only empty folders.
     */
    public static void deleteRecursively(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;

        File[] files = dir.listFiles();
        for (File file : files) {
            if (file.isFile())
                file.delete();
            else if (file.isDirectory())
                deleteRecursively(file);
        }

        dir.delete();
    }


    /**
     * Reads the whole file as text through readStreamText and closes the stream afterwards.
     */
    public static String readFileText(File file) throws IOException {
        Thread.currentThread().getName();

        FileInputStream in = new FileInputStream(file);
        final String s = readStreamText(in);
        in.close();
        return s;
    }

    /**
     * Joins lines with "\n" and drops the final line break; readLine strips "\r\n" and "\r" too,
     * so "a\r\nb\n" becomes "a\nb", and an empty stream gives "". Closing the reader also closes
     * the stream.
     */
    public static String readStreamText(InputStream in) throws IOException {
        BufferedReader bufReader = new BufferedReader(new InputStreamReader(in));
        StringBuilder builder = new StringBuilder();

        String line;
        int len = 0;
        while ((line = bufReader.readLine()) != null) {
            // len counts lines read, so a separator goes before every line except the first.
            if (len++ >= 1)
                builder.append("\n");

            builder.append(line);
        }

        bufReader.close();

        return builder.toString();
    }

    /**
     * Draws work.png into a new ARGB_8888 bitmap of the same size, pins the logo resource near the
     * bottom-right corner and writes the result to work_watermark.png; any failure, such as an
     * unreadable work.png, is printed and returns false.
     */
    public static boolean createWatermarkedImage(Context context, String workId) {
        try {
            Bitmap originBitmap = BitmapFactory.decodeFile(getWorkPath(context, workId));
            Bitmap watermark = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ic_logo_watermark);

            final Bitmap mergedBitmap = Bitmap.createBitmap(originBitmap.getWidth(),
                    originBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mergedBitmap);
            canvas.drawBitmap(originBitmap, 0, 0, null);
            // Example: a 1000x800 work and a 200x100 logo put the logo's top-left at (770, 670),
            // leaving 30 px to the right and below.
            canvas.drawBitmap(watermark,
                    originBitmap.getWidth() - (watermark.getWidth() + 30),
                    originBitmap.getHeight() - (watermark.getHeight() + 30),
                    null);

            FileOutputStream fos = new FileOutputStream(new File(getWatermarkPath(context, workId)));
            // PNG is lossless, so the quality value 100 has no effect on the output.
            mergedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns false for null arguments or an empty name list rather than treating nothing to check
     * as success; otherwise stops at the first name missing from dir.
     */
    public static boolean allFilesExist(File dir, String[] names) {
        if (dir == null || names == null || names.length == 0)
            return false;

        for (String name : names) {
            if (!new File(dir, name).exists()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Names the same folder as getWorkRootPath, built with String.format instead of concatenation.
     */
    public static String getWorkFolder(Context context, String workId) {
        return String.format("%s/%s", getWorksDirectory(context), workId);
    }

    /**
     * Plain requests return work.png's path without checking that it exists. Watermarked requests
     * build work_watermark.png only when it is missing, reuse it afterwards, and give null if
     * building fails.
     */
    public static String getSavedImagePath(Context context,
                                           String workId,
                                           boolean isWatermark) {
        if (!isWatermark)
            return getWorkPath(context, workId);

        final String watermarkPath = getWatermarkPath(context, workId);
        File file = new File(watermarkPath);
        if (!file.exists() || !file.isFile()) {
            if (!FileUtils.createWatermarkedImage(context, workId))
                return null;
        }

        return watermarkPath;
    }

}
