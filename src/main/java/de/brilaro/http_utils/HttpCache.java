/*
 * Stores HTTP responses on disk, one file per request under a directory, each holding a write
 * timestamp followed by the serialized response. A process-wide instance is set with init and
 * reached through the static get and put. Until init runs, get and put log an error and act as a
 * cache miss or a no-op. Reads and writes lock the instance so a file is not read while it is
 * being rewritten. A file that fails to read or write is deleted before the exception is passed
 * on.
 */
package de.brilaro.http_utils;

import de.brilaro.core.log.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class HttpCache {
	/**
	 * Disk Structure
	 * ROOT
	 * |_XYZ 	=> Timestamp/HttpResponse (XYZ is the hash code of the HttpRequest)
	 *  
	 */
	
	File cacheDir;

	public HttpCache(File dir) {
		this.cacheDir = dir;
		cacheDir.mkdirs();
	}
	
	/**
	 * The file name is the decimal hash code, so requests with equal url and headers map to the
	 * same entry.
	 */
	protected File getResFile(HttpRequest req) {
		return new File(cacheDir, "" + req.hashCode());
	}
	
	/** Determines if a cache entry is available, regardless of its age */
	public boolean hasResponse(HttpRequest req) {
		return getResFile(req).exists();
	}
	
	public void remove(HttpRequest req) {
		synchronized (this) {
			getResFile(req).delete();
		}
	}
	
	public HttpResponse getResponse(HttpRequest req, long minTS) throws IOException{
		File f = getResFile(req);
		Entry e = new Entry();
		synchronized (this) {
			if(!f.exists())
				return null;
			
			try(DataInputStream din = new DataInputStream(new FileInputStream(f))){
				e.read(din);
			}catch (IOException ex) {
				f.delete();
				throw ex;
			}

		}
		// minTS acts as a maximum age in milliseconds: an entry written at 1000 with minTS 500 is
		// returned up to 1500 and null from 1501 on, though the file itself stays on disk.
		if(e.timestamp+minTS < System.currentTimeMillis())
			return null;
		return e.response;
	}

	public void putResponse(HttpRequest req, HttpResponse res, long ts)  throws IOException{
		// Recreates the directory in case it was removed after construction.
		cacheDir.mkdirs();
		File f = getResFile(req);
		Entry e = new Entry(ts, res);
		synchronized (this) {
			try(DataOutputStream out = new DataOutputStream(new FileOutputStream(f))){
				e.write(out);
			}catch (IOException ex) {
				f.delete();
				throw ex;
			}
		}
	}
	
	
	public static synchronized void init(File dir) {
		sGlobalCache = new HttpCache(dir);
	}
	
	
	static HttpCache sGlobalCache;
	
	public static HttpCache getGlobalCache() {
		if(sGlobalCache==null)
			Log.e(HttpCache.class, "HTTPCache not initialized. Use HttpCache.init() !!!");
		return sGlobalCache;
	}
	
	public static HttpResponse get(HttpRequest req, long minTS) throws IOException{
		HttpCache c = getGlobalCache();
		if(c==null)return null;
		return c.getResponse(req, minTS);
	}
	
	public static void put(HttpRequest req, HttpResponse res) throws IOException{
		HttpCache c = getGlobalCache();
		if(c==null)return;
		c.putResponse(req, res, System.currentTimeMillis());
	}
	
	

	private static class Entry {
		public Entry() {
		}

		public Entry(long ts, HttpResponse r) {
			timestamp = ts;
			response = r;
		}

		long timestamp;
		HttpResponse response;
		
		public void read(DataInputStream din)  throws IOException{
			timestamp = din.readLong();
			
			response = new HttpResponse();
			response.read(din);
		}
		/**
		 * The layout is an 8-byte timestamp followed by the response's own format, and read must
		 * consume it in the same order.
		 */
		public void write(DataOutputStream out)  throws IOException{
			out.writeLong(timestamp);
			response.write(out);
		}
	}

}
