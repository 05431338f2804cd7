// Builds src/main/assets/cwresources.zip (the H2 resource database) from resources.sql, with the
// files of tools/resourcesdb/cw (construction manuals) under cw/, and prints the values of
// de.brilaro.cewe.resources.Version.
// Run from the project root: java -cp ~/.m2/repository/com/h2database/h2/1.4.200/h2-1.4.200.jar tools/resourcesdb/MakeResourcesDb.java
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.zip.ZipEntry;
import java.util.stream.Stream;
import java.util.zip.ZipOutputStream;

public class MakeResourcesDb {
	public static void main(String[] args) throws Exception {
		File dir = Files.createTempDirectory("cwres").toFile();
		File base = new File(dir, "cwresources");
		try (Connection c = DriverManager.getConnection("jdbc:h2:" + base.getAbsolutePath(), "sa", "");
			 Statement st = c.createStatement()) {
			// The script path is relative, so the program must run from the project root.
			st.execute("RUNSCRIPT FROM 'tools/resourcesdb/resources.sql'");
			// SHUTDOWN COMPACT closes the database and rewrites its file compactly, so the bytes
			// read next are complete.
			st.execute("SHUTDOWN COMPACT");
		}
		File db = new File(dir, "cwresources.mv.db");
		byte[] data = Files.readAllBytes(db.toPath());
		File zip = new File("src/main/assets/cwresources.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry(db.getName()));
			out.write(data);
			out.closeEntry();
			Path cw = Paths.get("tools/resourcesdb/cw");
			try (Stream<Path> files = Files.walk(cw)) {
				// Sorting keeps the entry order the same on every run, and the cast lets the
				// for-each loop consume the stream.
				for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
					// Entry names always use forward slashes, whatever the platform separator.
					ZipEntry e = new ZipEntry("cw/" + cw.relativize(f).toString().replace(File.separatorChar, '/'));
					// A zero timestamp keeps the entries independent of file modification times.
					e.setTime(0);
					out.putNextEntry(e);
					out.write(Files.readAllBytes(f));
					out.closeEntry();
				}
			}
		}
		// The hash covers the database bytes, not the zip. Signum 1 reads the digest as unsigned,
		// and %032x pads leading zeros to 32 hex digits.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		System.out.println("zip " + zip.getName() + ", database " + db.getName() + ", md5 " + md5 + ", size " + data.length + ", zip size " + zip.length());
		// The file goes first because File.delete removes only an empty directory.
		db.delete();
		dir.delete();
	}
}
