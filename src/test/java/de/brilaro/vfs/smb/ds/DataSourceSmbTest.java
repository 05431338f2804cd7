/*
 * Runs smbd on loopback port 445 over a temporary share and checks DataSourceSmb through the
 * std.datasource API: signing in with no user name or password, listing a folder, reading a file's
 * bytes, the parent id of a share's entry, and denial before sign-in. setUp writes two small files
 * under Holiday, checks the port can be bound, writes an smb.conf that keeps every samba directory
 * in the temporary folder and exposes the same folder as the shares photos and pics, starts smbd
 * and polls until it accepts connections; tearDown stops it. setUp runs before each test, so each
 * one gets a new DataSourceSmb.
 */
package de.brilaro.vfs.smb.ds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSAuthenticationServer;

/**
 * Lists a share and reads a photo from a real Samba server (Debian's samba package), started on
 * loopback for the test; nothing is listed before sign-in. Fails where smbd is not installed or
 * port 445 can't be bound.
 */
public class DataSourceSmbTest {

	/**
	 * Fixed location of the smbd binary, checked for execute permission before anything else.
	 */
	private static final File SMBD = new File("/usr/sbin/smbd");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Started in setUp and stopped in tearDown.
	 */
	private Process smbd;
	private int port;
	private DataSourceSmb ds;

	@Before
	public void setUp () throws Exception {
		assertTrue("samba is not installed", SMBD.canExecute());
		File share = tmp.newFolder("photos");
		new File(share, "Holiday").mkdirs();
		Files.write(new File(share, "Holiday/beach.jpg").toPath(), "bytes of the beach".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(share, "Holiday/sea.jpg").toPath(), "bytes of the sea".getBytes(StandardCharsets.UTF_8));
		// The connector speaks to the standard port (its paths carry no port), which needs root.
		port = 445;
		// Binding and at once closing the socket; an IOException means the port is taken or can't
		// be bound by this user.
		try (ServerSocket s = new ServerSocket(port, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			// free and ours to bind
		} catch (java.io.IOException e) {
			throw new AssertionError("port 445 can't be bound here", e);
		}
		File state = tmp.newFolder("samba");
		File conf = new File(state, "smb.conf");
		String dirs = state.getAbsolutePath();
		Files.write(conf.toPath(), String.join("\n",
			"[global]",
			"smb ports = " + port,
			"interfaces = 127.0.0.1", "bind interfaces only = yes",
			"private dir = " + dirs, "lock directory = " + dirs, "state directory = " + dirs,
			"cache directory = " + dirs, "pid directory = " + dirs, "ncalrpc dir = " + dirs + "/ncalrpc",
			"log file = " + dirs + "/log", "disable netbios = yes", "load printers = no",
			"map to guest = Bad User", "guest account = root", "server role = standalone server",
			"passdb backend = tdbsam:" + dirs + "/passdb.tdb",
			"[photos]", "path = " + share.getAbsolutePath(), "guest ok = yes", "read only = yes", "force user = root",
			"[pics]", "path = " + share.getAbsolutePath(), "guest ok = yes", "read only = yes", "force user = root", ""
		).getBytes(StandardCharsets.UTF_8));
		// In a session of its own: smbd signals its whole process group when it stops.
		smbd = new ProcessBuilder("setsid", SMBD.getPath(), "--foreground", "--no-process-group", "--configfile=" + conf)
			.redirectErrorStream(true).redirectOutput(new File(state, "out")).start();
		// Twenty-second deadline; the loop also fails as soon as smbd has exited instead of
		// waiting the whole time.
		long until = System.currentTimeMillis() + 20_000;
		while (!listening()) {
			assertTrue("smbd did not start", smbd.isAlive() && System.currentTimeMillis() < until);
			Thread.sleep(100);
		}
		ds = new DataSourceSmb();
	}

	@After
	public void tearDown () throws Exception {
		if (smbd != null) {
			// Waits up to 10 seconds for smbd to end, so the next setUp can bind port 445 again.
			smbd.destroy();
			smbd.waitFor(10, TimeUnit.SECONDS);
		}
	}

	/**
	 * Opens and closes a TCP connection as a readiness probe; any exception counts as not
	 * listening yet.
	 */
	private boolean listening () {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void listsAFolderOfTheShareAndReadsAPhoto () {
		Result<None, DSErr> signedIn = auth().updateAuthentication("127.0.0.1", null, null, true);
		// The Result's string is the failure message, so a refused sign-in shows its error.
		assertEquals(String.valueOf(signedIn), true, signedIn.isOk());

		// The id's segments are the "cifs" root, the share and the folder.
		List<DTO> holiday = DS.list(ds, Id.create("cifs", "photos", "Holiday")).get();
		// in the server's order
		assertEquals(Set.of("beach.jpg", "sea.jpg"), new HashSet<>(names(holiday)));
		// Looked up by name, not position, since the server decides the order.
		Id sea = holiday.get(names(holiday).indexOf("sea.jpg")).get(DTId.class).get();
		// read hands the file's stream to the lambda, which takes all its bytes.
		byte[] bytes = DS.read(ds, sea, in -> Result.ok(in.readAllBytes())).get();
		assertArrayEquals("bytes of the sea".getBytes(StandardCharsets.UTF_8), bytes);
	}

	@Test
	public void anEntryOfAShareWithAShortNameHasTheShareAsParent () {
		Result<None, DSErr> signedIn = auth().updateAuthentication("127.0.0.1", null, null, true);
		assertEquals(String.valueOf(signedIn), true, signedIn.isOk());

		List<DTO> pics = DS.list(ds, Id.create("cifs", "pics")).get();
		assertEquals(List.of("Holiday"), names(pics));
		// Holiday's parent is the share's id itself, "cifs" then "pics".
		assertEquals(Id.create("cifs", "pics"), pics.get(0).get(DTParentId.class).get());
	}

	@Test
	public void aListingBeforeSignInIsDenied () {
		// No sign-in has happened on this data source, so even listing the "cifs" root is denied.
		assertEquals(DSErr.DSErrType.AuthenticationDenied, DS.list(ds, Id.create("cifs")).getErr().getType());
	}

	/**
	 * Fetches the DSAuthenticationServer abstraction inside a transaction with isolation None.
	 */
	private DSAuthenticationServer auth () {
		return ds.execute(DataSource.IsolationLevel.None, t -> t.getAbstraction(DSAuthenticationServer.class)).get();
	}

	private static List<String> names (List<DTO> dtos) {
		List<String> names = new ArrayList<>();
		// The last segment of an entry's id is its file or folder name.
		for (DTO dto : dtos) names.add(dto.get(DTId.class).get().getLastSegment());
		return names;
	}
}
