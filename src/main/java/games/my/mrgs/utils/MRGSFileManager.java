/*
 * Static helpers for file storage. They resolve a writable base path inside the app's data
 * directory, using a Documents subfolder when it can be created, plus named subfolders of that
 * path. They also read, write, copy, move, list and delete files and directory trees. Most
 * failures come back as false or null, often with a log line, rather than as exceptions;
 * fileToString is the exception, because it declares IOException. The only shared inputs are the
 * DOCUMENTS constant and the app context from MRGService.
 */
package games.my.mrgs.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

@SuppressWarnings("ALL")
public class MRGSFileManager {

    private final static String DOCUMENTS = "Documents";

    public static boolean availableSDCard() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    public static String getWritableAppPath() {
        return getWritableAppPath(MRGService.getAppContext());
    }

    /**
     * Returns "" for a null context. For example, with a dataDir of "/data/user/0/app", it returns
     * "/data/user/0/app/Documents/" when that folder exists or can be made, and
     * "/data/user/0/app/" otherwise.
     */
    public static String getWritableAppPath(Context context)
    {
        if (context == null) {
            MRGSLog.printStackTrace("MRGSFileManager.getWritableAppPath");
            return "";
        }

        String path = "";
        ApplicationInfo ai = context.getApplicationInfo();

        if (ai != null) {
            path = ai.dataDir + File.separator;

            String tmpPath = path + DOCUMENTS + File.separator;
            // Falls back to the bare data directory when Documents cannot be created, so any
            // non-empty result ends with a separator.
            if (MRGSFileManager.createDirs(tmpPath)) {
                path = tmpPath;
            }
        }
        return path;
    }

    public static String getPastboardPath()
    {
        String path = getWritableAppPath();
        // Appended with no separator because the base path already ends in one.
        path += "mrgservice/";
        if (!existFile(path)) {
            createDirs(path);
        }
        return path;
    }

    public static String getAuthPath()
    {
        String path = getWritableAppPath();
        path += "mrgsauth/";
        if (!existFile(path)) {
            createDirs(path);
        }
        return path;
    }

    public static boolean existFile(String pathname) {
        File file = new File(pathname);
        return file.exists();
    }

    public static boolean createDirs(String pathname) {
        File file;
        // The leading separator makes the path absolute. For an already absolute path, File
        // collapses the doubled slash, so "/data/x/" and "data/x/" both resolve to "/data/x".
        file = new File(File.separator + pathname);
        // True if anything already exists at the path, or if mkdirs creates it together with any
        // missing parents.
        return file.exists() || file.mkdirs();
    }

    public static boolean writeFile(byte[] content, String pathname) {
        return writeFile(content, new File(pathname));
    }

    /**
     * Opening the stream in its own try means a missing parent directory or a directory target
     * logs through MRGSLog and returns false. An existing file is truncated and overwritten.
     */
    public static boolean writeFile(byte[] content, File to) {
        FileOutputStream fos;

        try {
            fos = new FileOutputStream(to);
        } catch (FileNotFoundException e) {
            MRGSLog.error("MRGService", e);
            return false;
        }

        // Try-with-resources closes the stream even when write throws.
        try (FileOutputStream out = fos) {
            out.write(content);
        } catch (IOException e) {
            Log.e("MRGService", e.getMessage(), e);
            return false;
        }
        return true;
    }

    public static byte[] readFile(String path) {
        return readFile(new File(path));
    }
    /**
     * Returns null for a null file, a missing file or a read error. Otherwise it returns an array
     * sized to the file length.
     */
    public static byte[] readFile(File file) {
        byte[] content = null;

        if (file == null) {
            return content;
        }

        if (file.exists()) {
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                content = new byte[(int) raf.length()];
                raf.read(content);
            } catch (IOException e) {
                Log.e("MRGService", e.getMessage(), e);
                return null;
            }
        }
        return content;
    }

    /**
     * A missing file counts as success, so the result is false only when an existing file fails to
     * delete.
     */
    public static boolean deleteFile(String pathname) {
        if (existFile(pathname)) {
            File f = new File(pathname);
            return f.delete();
        }
        return true;
    }

    /**
     * Returns false for a null file, and also for any exception from delete, which is swallowed.
     */
    public static boolean deleteFileSilently(File file)
    {
        try {
            return file != null && file.delete();
        } catch (Exception ignore) {
            // nothing
        }
        return false;
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory. Failures on
     * children are ignored, and the final delete of the directory decides the result.
     */
    public static boolean deleteDirectory(File directory) {
        // Returns false for a missing path or a plain file, without touching either.
        if (!directory.exists() || !directory.isDirectory())
            return false;
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file != null && file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    deleteFileSilently(file);
                }
            }
        }

        try {
            return directory.delete();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null prefix or extension matches every name. The extension is given without its dot:
     * prefix "app" with extension "log" keeps "app_1.log" but not "app_1.log.bak". Results are
     * full paths, and a path that cannot be listed gives an empty list.
     */
    public static MRGSList getListFilesOfDirectory(String pathname, final String beginWithFile, final String ext)
    {
        File[] files = (new File(pathname)).listFiles(new FilenameFilter() {

            @SuppressLint("DefaultLocale")
            @Override
            public boolean accept(File dir, String filename) {
                boolean filter = beginWithFile == null || filename.startsWith(beginWithFile);

                filter = filter && (ext == null || filename.endsWith("." + ext));

                return filter;
            }

        });

        MRGSList result = new MRGSList();
        // listFiles returns null when the path is not a readable directory
        if (files != null) {
            for (File file : files) {
                result.add(file.getPath());
            }
        }

        return result;
    }

    public static MRGSList getListFilesOfDirectory(String pathname) {
        return getListFilesOfDirectory(pathname, null, null);
    }

    public static boolean removeContentOfDirectory(String dir)
    {
        return removeContentOfDirectory(new File(dir));
    }
    /**
     * Deletes the directory itself as well as its contents. Unlike deleteDirectory, it stops at
     * the first file that fails to delete and returns false. Results from nested directories are
     * not checked.
     */
    public static boolean removeContentOfDirectory(File dir) {
        // When listing gives null, as for a plain file, the method goes straight to deleting the
        // path itself.
        File[] files = dir.listFiles();
        if (files != null) {
            for(File file : files) {
                if (file.isDirectory()) {
                    removeContentOfDirectory(file);
                } else {
                    if (!file.delete()) {
                        MRGSLog.error(String.format("Fail to delete file '%s'", file.getAbsolutePath()));
                        return false;
                    }
                }
            }
        }
        return dir.delete();
    }

    /**
     * Each directory level is made with mkdir, so the parent of dst must already exist. The first
     * failure aborts the copy and leaves whatever was already copied in place. Existing target
     * files are overwritten.
     */
    public static boolean copyFileOrDirectory(File src, File dst) {
        // recursively copy all the files
        // into the target folder
        if (src.isDirectory()) {
            // if directory not exists, create it
            if (!dst.exists() && !dst.mkdir()) {
                MRGSLog.error(String.format("Fail to create target directory while copying '%s' to '%s'",
                        src.getAbsolutePath(), dst.getAbsolutePath()));
                return false;
            }

            // list all the directory contents
            String files[] = src.list();
            // Returns null when src cannot be listed, and the copy then reports failure.
            if (files == null) {
                return false;
            }

            for (String file : files) {
                // construct the src and dest file structure
                File srcFile = new File(src, file);
                File destFile = new File(dst, file);
                // recursive copy
                if (!copyFileOrDirectory(srcFile, destFile)) {
                    return false;
                }
            }
        } else {
            // if file, then copy it
            // Use bytestream to support all file types
            try (InputStream in = new FileInputStream(src);
                 OutputStream out = new FileOutputStream(dst)) {
                // Copies in 1 KB chunks until read returns -1.
                byte[] buffer = new byte[1024];

                int length;
                // copy the file content in bytes
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } catch (IOException e) {
                MRGSLog.error(String.format("Fail to copy '%s' to '%s'",
                        src.getAbsolutePath(), dst.getAbsolutePath()));
                return false;
            }
        }
        return true;
    }

    public static String fileToString(@NonNull File file) throws IOException {
        return MRGSStreamUtils.streamToString(new FileInputStream(file));
    }

    /**
     * Moves file to other directory.
     * @param sourceFile File to move.
     * @param dstDirectory Directory to move file to.
     * @return New file if success.
     *         null in other case.
     */
    @Nullable
    public static File moveFile(@NonNull File sourceFile, @NonNull File dstDirectory) {
        // Declared outside the try so the finally block can close whichever streams were opened,
        // on success and on failure alike.
        InputStream in = null;
        OutputStream out = null;

        try {
            if (!dstDirectory.exists()) {
                dstDirectory.mkdirs();
            }

            // Checked again because the result of mkdirs is not used.
            if (dstDirectory.exists()) {
                File dstFile = new File(dstDirectory, sourceFile.getName());
                // An existing file of the same name in the target directory is overwritten by the
                // copy.
                if (!dstFile.exists()) {
                    dstFile.createNewFile();
                }

                if (dstFile.exists()) {
                    // File file exists then move file
                    in = new FileInputStream(sourceFile);
                    out = new FileOutputStream(dstFile);

                    // The move is a copy followed by deleting the source, so it also works across
                    // file systems.
                    MRGSStreamUtils.copy(in, out, 8192);
                    sourceFile.delete();

                    return dstFile;
                }
            }
        } catch (Exception e) {
            Log.e("MRGService", "Couldn't move a file, cause: " + e);
        } finally {
            MRGSStreamUtils.closeSilently(in);
            MRGSStreamUtils.closeSilently(out);
        }

        // Reached when the target directory or file could not be created, or when any exception
        // occurred.
        return null;
    }

    @Nullable
    public static String getFileExtension(@NonNull String path) {
        String extension = null;
        // Takes the text after the last dot. For example, "b.tar.gz" gives "gz", "name." gives "",
        // and a path with no dot gives null.
        int i = path.lastIndexOf(".");
        if (i >= 0) {
            extension = path.substring(i+1);
        }

        return extension;
    }

    /**
     * False both for no dot and for a trailing dot, since either gives a null or empty extension.
     */
    public static boolean hasFileExtension(@NonNull String path) {
        return MRGSStringUtils.isNotEmpty(getFileExtension(path));
    }
}
