/*
 * Unpacks archives into a destination directory. uncompressGzip writes a single gzip stream to one
 * file whose name replaces the last three characters of the source name with ".tar". uncompressZip
 * walks the zip entries in order and writes each as a file or directory, after isInsideDirectory
 * confirms it resolves under the destination. Errors are printed instead of thrown: the gzip
 * method still returns its target File, and the zip method returns false.
 */
package tv.solvinia.mytvonline.common.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.utils.IOUtils;

public class FileUncompress {

    public final String EXTENSION_GZIP = "gz";
    public final String EXTENSION_TAR = "tar";

    public FileUncompress() {
    }

    public File uncompressGzip(final File sourceFile, final File destinationDirectory) {
        GZIPInputStream in = null;
        FileOutputStream out = null;

        // Drops the dot plus the extension length, so "data.gz" (length 7) gives end 4 and the
        // output "data.tar". A name shorter than three characters makes end negative, and
        // substring then throws here, outside the try, so the caller receives the exception.
        int end = sourceFile.getName().length() - EXTENSION_GZIP.length() - 1;
        File gunzippedFile = new File(destinationDirectory, sourceFile.getName().substring(0, end) + "." + EXTENSION_TAR);

        gunzippedFile.getParentFile().mkdirs();

        try {
            in = new GZIPInputStream(new FileInputStream(sourceFile));
            out = new FileOutputStream(gunzippedFile);

            IOUtils.copy(in, out);

            in.close();
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
        // Returned even when decompression failed, so the file may be partial or absent.
        return gunzippedFile;
    }

    public boolean uncompressZip(final File zipFileName, final File destinationDirectory) {
        FileInputStream fis = null;
        ZipInputStream zis = null;
        OutputStream out = null;

        try {
            fis = new FileInputStream(zipFileName);
            zis = new ZipInputStream(fis);

            ZipEntry entry;

            // getNextEntry positions the stream at this entry's data, and the copy below stops at
            // that entry's end.
            while ((entry = zis.getNextEntry()) != null) {
                String name = entry.getName();
                File uncompressFile = new File(destinationDirectory, name);
                // An entry such as "../x" resolves outside the destination and throws; the catch
                // returns false, and entries written before it stay on disk.
                if (!isInsideDirectory(destinationDirectory, uncompressFile)) {
                    throw new IOException("Zip entry outside of destination directory: " + name);
                }
                if (uncompressFile.exists()) {
                    uncompressFile.delete();
                }

                if (entry.isDirectory()) {
                    uncompressFile.mkdirs();
                } else {
                    File parent = uncompressFile.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    out = new FileOutputStream(uncompressFile);

                    IOUtils.copy(zis, out);
                    out.close();
                }

                // ownerOnly is false, so read, write and execute are granted to every user, for
                // directories and files alike.
                uncompressFile.setExecutable(true, false);
                uncompressFile.setReadable(true, false);
                uncompressFile.setWritable(true, false);
            }
            zis.close();
            fis.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(zis);
            IOUtils.closeQuietly(out);
        }

        return false;
    }

    /**
     * A null directory means the working directory. Canonical paths resolve ".." and symbolic
     * links. The appended separator keeps "/data/apple" from counting as inside "/data/app".
     */
    private static boolean isInsideDirectory(File directory, File target) throws IOException {
        String basePath = (directory == null ? new File("") : directory).getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

}
