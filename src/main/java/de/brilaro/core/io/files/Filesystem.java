package de.brilaro.core.io.files;

import de.brilaro.core.io.UtilFile;

import java.io.File;

/**
 * File operations of the local file system.
 */
public class Filesystem {
    private static final Filesystem sInstance = new Filesystem();

    public static Filesystem getInstance() {
        return sInstance;
    }

    /**
     * Deletes the file or directory tree, the directory itself included.
     */
    public boolean deleteRecursive(File file) {
        return UtilFile.deleteRecursive(file);
    }
}
