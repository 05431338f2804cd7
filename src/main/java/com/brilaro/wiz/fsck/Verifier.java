package com.brilaro.wiz.fsck;

import com.brilaro.wiz.root.Commit;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Verifies a pack: every blob in it can be read and has the hash it is named by. Findings go to
 * the print-out ("{}" in a message stands for the next argument).
 */
public class Verifier {

	public interface PrintOut {
		void verbose(Object message, Object... args);

		void warn(Object message, Object... args);

		void err(Object message, Object... args);
	}

	private final PrintOut mOut;

	public Verifier(PrintOut out) {
		mOut = out;
	}

	/**
	 * The number of damaged blobs in the pack (1 for a pack that cannot be read at all).
	 */
	public int verifyPack(File pack) {
		int damaged = 0;
		int blobs = 0;
		try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(pack)))) {
			ZipEntry e;
			byte[] buf = new byte[64 * 1024];
			while ((e = in.getNextEntry()) != null) {
				MessageDigest md = Commit.sha1();
				int n;
				while ((n = in.read(buf)) > 0) {
					md.update(buf, 0, n);
				}
				blobs++;
				String hash = Commit.hex(md.digest());
				if (!hash.equals(e.getName())) {
					damaged++;
					mOut.err("pack {}: blob {} has the hash {}", pack.getName(), e.getName(), hash);
				} else {
					mOut.verbose("pack {}: blob {} ok", pack.getName(), hash);
				}
			}
		} catch (IOException e) {
			mOut.err("pack {} cannot be read: {}", pack.getName(), e);
			return damaged + 1;
		}
		mOut.verbose("pack {}: {} blobs, {} damaged", pack.getName(), blobs, damaged);
		return damaged;
	}
}
