package de.brilaro.core.io;

import java.io.File;

public final class UtilFile {
    private UtilFile() {
    }

    /**
     * Deletes the file, or the directory with everything in it. Symbolic links are deleted, not
     * followed.
     *
     * @return true if nothing is left at the path
     */
    public static boolean deleteRecursive(File file) {
        if (file == null) {
            return true;
        }
        if (file.isDirectory() && !java.nio.file.Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File c : children) {
                    deleteRecursive(c);
                }
            }
        }
        return file.delete() || !file.exists();
    }
}
