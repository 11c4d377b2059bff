/*
 * Static file utilities: copying files, URI content and directory trees, moving and deleting
 * files, checking, sizing, packing and unpacking zip archives, handling names and extensions, and
 * testing whether a file lies under the app cache. Every copy ends in StreamHelper.copyStream,
 * which receives an optional progress listener and an expected total size. The copy methods create
 * missing parent directories and overwrite the destination. move and copyDirectoryWithContent
 * build on copy, and justDeleteItProperly builds on deleteDirectoryWithContent.
 */
package pl.com.norveno.android.libs.commons.io;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class FileHelper {

    public static void copy(File src, File dst) throws IOException {
        copyWithProgress(src, dst, null);
    }

    /**
     * A missing source, or a destination that exists but can't be written, throws
     * IllegalArgumentException before anything is opened. The source length is passed as the
     * expected total for progress.
     */
    public static void copyWithProgress(File src, File dst, StreamHelper.CopyProgress copyProgress) throws IOException {
        if (!src.exists()) {
            throw new IllegalArgumentException("Source file does not exist. (" + src.getAbsolutePath() + ")");
        }

        if (dst.exists() && !dst.canWrite()) {
            throw new IllegalArgumentException("Destination file cannot be written. (" + dst.getAbsolutePath() + ")");
        }

        InputStream in;
        try {
            in = new FileInputStream(src);
        } catch (FileNotFoundException e) {
            // A source that exists but can't be opened for reading is reported as an
            // IllegalStateException, not as an IOException.
            throw new IllegalStateException("copy() - FileNotFoundException: " + e.getMessage(), e);
        }
        try {
            if (!dst.getParentFile().exists()) {
                dst.getParentFile().mkdirs();
            }

            // With append set to false, an existing destination is truncated and then overwritten.
            OutputStream out = new FileOutputStream(dst, false);
            try {
                // The nested finally blocks close the output before the input, and each stream is
                // closed even when the copy throws.
                StreamHelper.copyStream(in, out, copyProgress, src.length());
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Only the destination is checked here. The source stream comes from the resolver, and
     * estimateSize, which may be null, is passed on as a Long total or as null.
     */
    public static void copyWithProgress(ContentResolver resolver, Uri uri, File dst, Integer estimateSize, StreamHelper.CopyProgress copyProgress) throws IOException {
        // True when the destination doesn't exist yet or is writable.
        boolean flags = !(dst.exists() && !dst.canWrite());
        if (!flags) {
            throw new IllegalArgumentException("Destination file cannot be written. (" + dst.getAbsolutePath() + ")");
        } else {
            BufferedInputStream in = new BufferedInputStream(resolver.openInputStream(uri));

            try {
                if (!dst.getParentFile().exists()) {
                    dst.getParentFile().mkdirs();
                }

                OutputStream out = new FileOutputStream(dst, false);

                try {
                    StreamHelper.copyStream(in, out, copyProgress, estimateSize == null ? null : Long.valueOf((long) estimateSize.intValue()));
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

        }
    }

    public static void move(File src, File dst) throws IOException {
        // Copying a file onto itself would truncate it before it is read, so the same absolute
        // path returns early.
        if (src.getAbsolutePath().equals(dst.getAbsolutePath())) {
            return;
        }

        copy(src, dst);
        // The source is deleted only after copy returns. If copy throws, the source stays in
        // place.
        src.delete();
    }

    public static boolean isValidZipFile(File file) {
        try {
            ZipFile zipFile;
            // Opening and closing is the whole check.
            zipFile = new ZipFile(file);
            zipFile.close();
        } catch (ZipException e) {
            e.printStackTrace();
            // an empty archive still counts as a valid zip
            return e.getMessage().equalsIgnoreCase("No entries");
        } catch (IOException e) {
            // Any other I/O failure, a missing file for example, counts as not a valid zip.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Deletes depth first: files and subdirectories go before the directory itself. The return
     * value reflects only the final deletion of path, so a path that doesn't exist gives false.
     */
    public static boolean deleteDirectoryWithContent(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteDirectoryWithContent(files[i]);
                    }
                    else {
                        files[i].delete();
                    }
                }
            }
        }
        return (path.delete());
    }



    public static void copyDirectoryWithContent(File sourceLocation , File targetLocation)
            throws IOException {

        // Directories are mirrored one level at a time with mkdir. Each file goes through copy,
        // which creates parents and overwrites.
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }

            String[] children = sourceLocation.list();
            for (String aChildren : children) {
                copyDirectoryWithContent(new File(sourceLocation, aChildren),new File(targetLocation, aChildren));
            }
        } else {
            copy(sourceLocation, targetLocation);
        }
    }

    /**
     * returns file in the same directory
     * with the same name without extension
     *
     * @param file file object with extension
     * @return file path without extension
     */
    public static File getFileWithoutExtension(File file) {
        if (file == null) {
            throw new IllegalArgumentException("Can not process null pointer");
        } else {
            File fileWithoutExtension;

            // Only a dot of the file's name counts, and a name with only a leading dot stays
            // unchanged. Example: "/maps/a.tif" gives "/maps/a".
            int dotPos = file.getPath().lastIndexOf(".");
            // The dot must also come after the first character of the name.
            if (dotPos > file.getPath().lastIndexOf(File.separator) + 1) {
                fileWithoutExtension = new File(file.getPath().substring(0, dotPos));
            }
            else fileWithoutExtension = file;

            return fileWithoutExtension;
        }
    }

    public static String getFileWithoutExtension(String path) {
        if (path == null) {
            throw new IllegalArgumentException("Can not process null pointer");
        }

        String fileWithoutExtension;

        int dotPos = path.lastIndexOf(".");
        // Same rule as the File variant: "dir/a.b.c" gives "dir/a.b", and "dir/.hidden" stays
        // unchanged because its dot directly follows the separator.
        if (dotPos > path.lastIndexOf(File.separator) + 1) {
            fileWithoutExtension = path.substring(0, dotPos);
        }
        else fileWithoutExtension = path;

        return fileWithoutExtension;
    }

    public static String getExtensionOfFile(File file) {
        if (file == null) {
            throw new IllegalArgumentException("Can not process null pointer");
        }

        String extension;

        // Returns the text after the last dot of the name, so "x.tar.gz" gives "gz". A trailing
        // dot or none gives "".
        int dotPos = file.getName().lastIndexOf(".");

        if (dotPos == -1 || dotPos == file.getName().length() - 1) {
            extension = "";
        }
        else {
            extension = file.getName().substring(dotPos + 1);
        }

        return extension;
    }

    public static Long getUncompressedSize(File zip) {
        if (zip == null) {
            throw new IllegalArgumentException("Can not process null pointer");
        }

        Long size = null;

        ZipFile zipFile = null;
        try {
            // Sums each entry's declared uncompressed size.
            zipFile = new ZipFile(zip);
            long uncompressedSize = 0;
            Enumeration zipEntryEnum = zipFile.entries();
            while (zipEntryEnum.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) zipEntryEnum.nextElement();
                uncompressedSize += zipEntry.getSize();
            }
            size = uncompressedSize;
        } catch (IOException e) {
            // A failure to open or read the archive leaves the size null.
            e.printStackTrace();
        } finally {
            try {
                if (zipFile != null)
                    zipFile.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A failure to close also discards a size that was already computed.
                size = null;
            }
        }

        return size;
    }

    public static String removeIllegalCharsFromFileName(String fileName) {
        return replaceIllegalCharsFromFileName(fileName, "");
    }

    /**
     * Trims the name, drops one trailing dot, replaces each of the nine listed characters with
     * replace, trims again, drops one more trailing dot, and returns "" for a reserved device
     * name. Example with an empty replacement: " a:b?.. " becomes "a:b?..", then "a:b?.", then
     * "ab.", then "ab", and "nul." ends as "nul", which matches NUL and so gives "".
     */
    public static String replaceIllegalCharsFromFileName(String fileName, String replace) {
        String trimmed = fileName.trim();
        if (trimmed.endsWith(".")) {
            //We cannot create files that end with "."
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }

        List<Character> list = Arrays.asList('<', '>', ':', '"', '/', '\\', '|', '?', '*');
        StringBuilder sb = new StringBuilder();
        for (char c : trimmed.toCharArray()) {
            if (list.contains(c)) {
                sb.append(replace);
            }
            else {
                sb.append(c);
            }
        }

        String[] array = {"CON", "PRN", "AUX", "NUL", "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8",
                "COM9", "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"};

        String s = sb.toString().trim();

        if (s.endsWith(".")) {
            //We cannot create files that end with "."
            s = s.substring(0, s.length() - 1);
        }

        for (String e : array) {
            // The match ignores case and covers only the whole name, so "con.txt" is kept.
            if (e.equalsIgnoreCase(s)) {
                return "";
            }
        }

        return s;
    }

    /**
     * A null or missing path does nothing. A file is deleted directly and a directory with its
     * whole content.
     */
    public static void justDeleteItProperly(File tempFile) {
        if (tempFile == null) return;
        if (tempFile.exists()) {
            if (tempFile.isFile()) {
                tempFile.delete();
            }
            else if (tempFile.isDirectory()) {
                deleteDirectoryWithContent(tempFile);
            }
            else {
                // Reached only for an existing path that is neither a plain file nor a directory.
                throw new IllegalStateException("i dont know what is this: " + tempFile.getAbsolutePath());
            }
        }
    }

    public static boolean isThisFileInCache(Context context, File file) {
        String path = null;
        try {
            // When an external cache directory exists, only it is checked. The internal cache is
            // checked only when getExternalCacheDir returns null.
            if(context.getExternalCacheDir()!=null){
                path =context.getExternalCacheDir().getCanonicalPath();
                // Canonical paths resolve "." and ".." and links before the prefix test.
                if (file.getCanonicalPath().startsWith(path)) {
                    return true;
                }
            }
            else if (context.getCacheDir() != null) {
                path = context.getCacheDir().getCanonicalPath();
                if (file.getCanonicalPath().startsWith(path)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // An error while resolving paths counts as not in the cache.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Zips the folder's files, its subfolders' under their paths, leaving out SQLite journals.
     */
    public static void zipDirectory(File dir, File zip) throws IOException {
        // try-with-resources finishes and closes the archive, even when adding an entry throws.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            addToZip(out, dir, "");
        }
    }

    private static void addToZip(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        // listFiles returns null for an unreadable path or a non-directory, which is reported as
        // an IOException.
        if (files == null) {
            throw new IOException("Cannot list " + dir);
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // The prefix grows by one "name/" for each level, so dir/sub/a.db is stored as
                // "sub/a.db". Empty subdirectories get no entry.
                addToZip(out, file, prefix + file.getName() + "/");
            } else if (!file.getName().endsWith("-journal")) {
                out.putNextEntry(new ZipEntry(prefix + file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    StreamHelper.copyStream(in, out, null, file.length());
                }
                out.closeEntry();
            }
        }
    }

    /**
     * Extracts the zip into the folder.
     */
    public static void unzip(File zip, File dir) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Each entry's name is resolved against dir. Directory entries only create
                // folders, and file entries create their parents and then overwrite the target.
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    StreamHelper.copyStream(in, out, null, entry.getSize());
                }
            }
        }
    }
}
