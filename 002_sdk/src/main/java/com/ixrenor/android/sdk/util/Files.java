package com.ixrenor.android.sdk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Files {

    /**
     * Deletes a file, or a directory with everything below it. A missing file is not an error.
     */
    public static void delete(File aFile) {
        if (aFile == null || !aFile.exists()) {
            return;
        }
        File[] children = aFile.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        aFile.delete();
    }

    /**
     * Creates the directory with its parents when missing and returns it.
     */
    public static File createDir(File aDir) throws IOException {
        if (!aDir.isDirectory() && !aDir.mkdirs()) {
            throw new IOException("Can't create dir " + aDir.getAbsolutePath());
        }
        return aDir;
    }

    public static void copyFile(File aSource, File aTarget) throws IOException {
        InputStream in = new FileInputStream(aSource);
        try {
            OutputStream out = new FileOutputStream(aTarget);
            try {
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) >= 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
