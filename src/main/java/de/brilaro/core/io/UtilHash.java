package de.brilaro.core.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * <p>
 * Library providing functions to compute common hashsums for arbitrary objects.
 * </p>
 */
public class UtilHash{
	private static ThreadLocal<MessageDigest> mLocalSHA = new ThreadLocal<>();
	private static ThreadLocal<MessageDigest> mLocalMD5 = new ThreadLocal<>();

	/**
	 * Lowercase hex, two characters per byte; a SHA-1 digest of 20 bytes gives 40 characters.
	 */
	private static String getHashSumFromDigest(byte[] buffer){
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < buffer.length; ++i) {
			// The mask stops sign extension: byte -1 becomes "ff", not "ffffffff". 0x0a yields "a"
			// and is padded to "0a".
			String hex = Integer.toHexString(buffer[i] & 0xFF);
			if (hex.length() == 1) {
				sb.append('0');
			}
			sb.append(hex);
		}

		return sb.toString();
	}
	/**
	 * Opens and always closes the file. Any failure, including an unknown algorithm name, surfaces
	 * as RuntimeException.
	 */
	public static String getHashSum(File data, String hashSum){
		try{
			FileInputStream fis = new FileInputStream(data);
			try{
				return getHashSum(fis, hashSum);
			}
			finally{
				fis.close();
			}
		}
		catch(Exception e){
			throw new RuntimeException(e);
		}

	}

	/**
	 * Returns the Hashsum by the given hashMethod and the stream content
	 * 
	 * @param data
	 * @param hashMethod
	 *            example is SHA
	 * @return
	 */
	public static String getHashSum(InputStream data, String hashMethod){
		try{
			MessageDigest mdigest = MessageDigest.getInstance(hashMethod);
			byte[] buf = new byte[8 * 1024];
			int r = 0;
			while((r = data.read(buf)) > 0){
				mdigest.update(buf, 0, r);
			}

			return getHashSumFromDigest(mdigest.digest());
		}
		catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the Hashsum by the given hashMethod and the byte array
	 * 
	 * @param data
	 * @param hashMethod
	 * @return
	 */
	public static String getHashSum(byte[] data, String hashMethod){
		try{
			MessageDigest mdigest = MessageDigest.getInstance(hashMethod);
			mdigest.update(data, 0, data.length);

			return getHashSumFromDigest(mdigest.digest());
		}
		catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	/**
	 * Returns the Hashsum by the given hashMethod and the String value
	 * <p>
	 * Unlike the other hash methods, this one will return 0, if the given string is null
	 * 
	 * @param data
	 * @param hashMethod
	 * @return
	 */
	public static String getHashSum(String data, String hashMethod){
		// Null yields the literal "0", which is not a hex digest.
		if(data == null){
			return "0";
		}
		else{
			// Bytes come from the platform default charset, so non-ASCII text hashes identically
			// only where that charset is the same.
			return getHashSum(data.getBytes(), hashMethod);
		}
	}



	/**
	 * Returns the SHA1 Hashsum for the string
	 * 
	 * @param data
	 * @return
	 */
	public static String getSHA1(String data){
		// "SHA" is the standard algorithm name for SHA-1.
		return getHashSum(data, "SHA");
	}

	public static String getSHA1(byte[] data){
		return getHashSum(data, "SHA");
	}


	public static String getMD5(File file){
		return getHashSum(file, "MD5");
	}

	public static String getMD5(String data){
		return getHashSum(data, "MD5");

	}

	/**
	 * Returns a combined hash code for the given objects
	 */
	public static int hashCode(Object... objects){
		int hash = 1;
		for(Object obj: objects){
			hash = hash * 31 + (obj == null ? 0 : obj.hashCode());
		}

		return hash;
	}

}
