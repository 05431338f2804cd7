package io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides common file system methods. This is basically an extension of the java.io.File class, which is not using
 * Exceptions to signal problems.
 */
public final class Files {
  public static class AccessDeniedException extends IOException {
    public AccessDeniedException() {
    }

    public AccessDeniedException(String s) {
      super(s);
    }

    public AccessDeniedException(String s, Throwable throwable) {
      super(s, throwable);
    }
  }

  /**
   * See POSIX fsync: Request reliable writing to backend. Opens the file read only, so it may be called on read only
   * files as well.
   *
   * @return true if the sync succeeded, false on an IOException
   * @see FileChannel#force(boolean)
   */
  public static boolean fsync(File path) {
    try {
      // A read-only stream is enough for force, so files without write permission can still be
      // synced. force(true) also flushes file metadata.
      FileInputStream in = new FileInputStream(path);
      try {
        FileChannel ch = in.getChannel();
        ch.force(true);
      } finally {
        in.close();
      }
    } catch (IOException ex) {
      return false;
    }
    return true;
  }

  /**
   * File.listFiles() returns null on errors, which is turned into an empty result here.
   *
   * @return a list of files and subfiles within the given path or file. An invalid directory or file does produce an
   * empty result.
   */
  public static List<File> listRecursive(File path) {
    List<File> files = new ArrayList<File>();
    listRecursive(path, files);
    return files;
  }

  /**
   * See {@link #listRecursive(File)}. An invalid directory or file does produce an empty result.
   */
  public static void listRecursive(File path, List<File> result) {
    File[] files = path.listFiles();
    // Null means path is not a directory or cannot be read. Unreadable subdirectories are skipped
    // silently, and each directory is added before its contents.
    if (files == null) return;
    for (File f : files) {
      result.add(f);
      if (f.isDirectory()) {
        listRecursive(f, result);
      }
    }

  }

  /**
   * File.listFiles() returns null on errors, which is turned into an exception here.
   *
   * @return a list of files within the given path.
   * @throws IOException if path points to a file
   * @throws AccessDeniedException if the children cannot be listed otherwise
   */
  public static List<File> listChildren(final File path) throws IOException, AccessDeniedException {
    final File[] files = path.listFiles();
    if (files == null) {
      // listFiles gives null both for a file and for a directory that cannot be read. isFile tells
      // these two cases apart.
      if (path.isFile()) {
        throw new IOException("listing children on a file is not allowed: " + path);
      }
      throw new AccessDeniedException("cannot list children " + path);
    }

    // This read-only view wraps the array taken above. add and set throw, and later changes on
    // disk are not reflected.
    return new AbstractList<File>() {
      @Override
      public File get(int index) {
        return files[index];
      }

      @Override
      public int size() {
        return files.length;
      }
    };
  }

  public static void mkdirs(File path) throws AccessDeniedException {
    // mkdirs returns false when the directory already exists, which is not treated as an error.
    if (path.mkdirs()) return;
    if (path.isDirectory()) return;
    throw new AccessDeniedException("not possible to create " + path);
  }

  /**
   * Deletes all files and subfolder within the given file or directory.
   * If file is not existing, this is ignored.
   *
   * @throws AccessDeniedException if a file cannot be deleted. A partial or invalid deletion may take place anyway.
   */
  public static void delete(File path) throws AccessDeniedException {

    // For a file or a missing path only the final delete runs. A missing path passes because
    // exists() is false.
    if (path.isDirectory()) {
      File[] files = path.listFiles();

      if (files == null) throw new AccessDeniedException("no access to " + path);
      for (File f : files) {
        // Recursing first empties the subdirectory so that f.delete() can succeed on it.
        if (f.isDirectory()) delete(f);
        // A false result counts as success if the file is gone anyway.
        if (!f.delete() && f.exists())
          throw new AccessDeniedException("cannot delete " + f);

      }
    }
    if (!path.delete() && path.exists()) {
      throw new AccessDeniedException("cannot delete " + path);
    }
  }

  /**
   * Copy a file, do not copy files recursively.
   */
  public static void copyFile(File src, File dst) throws IOException {
    InputStream in = new FileInputStream(src);
    try {
      // out is opened inside in's try block, so in is still closed if dst cannot be opened.
      OutputStream out = new FileOutputStream(dst);
      try {
        Streams.transfer(in, out);
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
  }

  public enum MoveOption {
    /**
     * If target exists, it is deleted, otherwise just move or copy and delete
     */
    MoveOrReplace,
    /**
     * If target exists, nothing is done and no error is reported
     */
    MoveOrIgnore,
    /**
     * If the move fails and the target exists, the source is deleted, files are not copied
     */
    MoveOrDiscard

  }

  /**
   * Moves src to dst according to the given option. The move is not guaranteed to be atomic, because src and dst
   * might not be within the same file system.
   */
  public static void move(File src, File dst, MoveOption opt) throws IOException {
    switch (opt) {
      case MoveOrReplace:
        moveOrReplace(src, dst);
        break;
      case MoveOrDiscard:
        moveOrDiscard(src, dst);
        break;
      case MoveOrIgnore:
        // The copy fallback runs only when dst does not exist. Otherwise an existing target is
        // left as it is, and any IOException is rethrown as AccessDeniedException.
        if (!src.renameTo(dst)) {
          if (!dst.exists()) {

            try {
              copyFile(src, dst);
              delete(src);
            } catch (IOException ex) {
              throw new AccessDeniedException("renaming not allowed: " + src + "->" + dst, ex);
            }
          }
        }

        break;
    }
  }

  /**
   * Moves the src into dst. If that fails and dst exists, src is just deleted
   */
  private static void moveOrDiscard(File src, File dst) throws IOException {
    if (src.renameTo(dst)) return;
    // The second rename is tried after creating the parent directories, since a rename fails when
    // they are missing.
    mkdirs(dst.getParentFile());
    if (!src.renameTo(dst)) {
      if (!dst.exists()) {
        throw new IOException("unable to move " + src + "->" + dst);
      } else {
        // dst already exists, so src is discarded without being copied.
        if (!src.delete()) {
          if (src.exists()) {
            throw new IOException("unable to delete " + src);
          }
        }
      }
    }
  }

  private static void moveOrReplace(File src, File dst) throws IOException {
    if (src.renameTo(dst)) return;
    // rename may not work for different file systems, also dst may exist
    delete(dst);

    mkdirs(dst.getParentFile());
    if (!src.renameTo(dst)) {
      try {
        // copyFile is not recursive, so this fallback only moves a single file across file
        // systems.
        copyFile(src, dst);
        delete(src);
      } catch (IOException ex) {
        throw new IOException("unable to move " + src + "->" + dst, ex);
      }
    }
  }

}
