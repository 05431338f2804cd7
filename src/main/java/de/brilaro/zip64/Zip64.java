package de.brilaro.zip64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionMethod;

/**
 * A zip archive (zip64 where it grows beyond 4 GB) addressed by entry names: "a/b.txt" for a file,
 * "a/" for a folder. A missing file becomes a new archive with the first entry written.
 */
public class Zip64 {

  private final ZipFile zip;



  public Zip64(File file) throws ZipException {
    zip = new ZipFile(file);
    if (file.exists() && file.length() > 0 && !zip.isValidZipFile()) {
      throw new ZipException("not a zip archive: " + file);
    }
  }



  public synchronized List<FileHeader> getEntries() throws ZipException {
    if (!zip.getFile().exists()) return new ArrayList<>();
    return new ArrayList<>(zip.getFileHeaders());
  }



  public synchronized FileHeader getEntry(String name) throws ZipException {
    if (!zip.getFile().exists()) return null;
    return zip.getFileHeader(name);
  }



  public synchronized InputStream read(FileHeader entry) throws IOException {
    return zip.getInputStream(entry);
  }



  /**
   * Adds or replaces the entry with the file's bytes, deflated unless stored is asked for.
   */
  public synchronized void write(String name, File content, boolean deflate) throws ZipException {
    if (getEntry(name) != null) zip.removeFile(name);
    ZipParameters p = new ZipParameters();
    p.setFileNameInZip(name);
    p.setCompressionMethod(deflate ? CompressionMethod.DEFLATE : CompressionMethod.STORE);
    zip.addFile(content, p);
  }



  public synchronized void mkdir(String name) throws ZipException {
    if (getEntry(name) != null) return;
    ZipParameters p = new ZipParameters();
    p.setFileNameInZip(name);
    zip.addStream(new ByteArrayInputStream(new byte[0]), p);
  }



  public synchronized void remove(String name) throws ZipException {
    zip.removeFile(name);
  }



  public synchronized void rename(String from, String to) throws ZipException {
    zip.renameFile(from, to);
  }
}
