/*
 * Builds a request body in one of three forms: raw bytes, a JSON string, or a form. A form is
 * either URL-encoded into bytes or multipart, with parts streamed at write time. The form builders
 * fill a private HTTPBody and hand it out from finish, which also sets the content type. The
 * client asks getLength for a Content-Length and calls write: byte bodies are copied out, and
 * multipart bodies are generated part by part. calculateSize predicts the same byte count without
 * reading any part.
 */
package de.brilaro.httpclient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import std.Panic;

public class HTTPBody {

	/**
	 * Called while the body is written; the bytes it writes take the place of the part's content.
	 */
	public interface MultipartStreamProducer<R> {
		void onWrite(OutputStream stream) throws IOException;
	}

	/**
	 * One multipart part; its content comes from mIs when that is set, otherwise from
	 * mStreamProducer.
	 */
	private static class MPartFile {
		private InputStream mIs;

		private String mMimeType;
		private String mField;
		private String mFname;
		private long mSize;
		private MultipartStreamProducer mStreamProducer;

		/**
		 * Field "a" without a file name gives form-data; name="a"; and a file name "f.txt" adds
		 * filename="f.txt"; after it. calculateSize measures this same string.
		 */
		public String getContentDisposition() {
			if (mFname == null) {
				return "form-data; name=\"" + mField + "\";";
			}

			return "form-data; name=\"" + mField + "\"; filename=\"" + mFname + "\";";
		}
	}

	public static class HTTPMultipartBuilder {

		private HTTPBody mBody;

		private static final byte[] token__ = "--".getBytes();
		private static final byte[] crlf = "\r\n".getBytes();
		/**
		 * The same boundary text appears in the Content-Type set by finish; the two must stay
		 * equal or the parts cannot be split apart.
		 */
		private static final byte[] boundary = "----BrilaroFormBoundaryfoBXGrlqRDrYMtwV".getBytes();
		private static final byte[] contentDisposition = "Content-Disposition: ".getBytes();
		private static final byte[] contentType = "Content-Type: ".getBytes();

		private List<MPartFile> mFiles = new ArrayList<>();

		private HTTPMultipartBuilder(HTTPBody body) {
			mBody = body;
		}

		/**
		 * Only field and stream are checked; a negative size is accepted and makes calculateSize
		 * report -1. The stream is read only when the body is written.
		 */
		public HTTPMultipartBuilder addPart(String field, InputStream is, long size, String mimeType, String fieldName) {
			if (field == null || is == null) {
				throw new IllegalArgumentException();
			}

			MPartFile mFile = new MPartFile();
			mFile.mField = field;
			mFile.mFname = fieldName;
			mFile.mIs = is;
			mFile.mSize = size;
			mFile.mMimeType = mimeType;

			mFiles.add(mFile);

			return this;
		}

		public HTTPMultipartBuilder addText(String field, String text) {
			addPart(field, text, null);

			return this;
		}

		/**
		 * The size is the UTF-8 byte count, so "ü" counts as 2 bytes. A null mimeType leaves out
		 * the Content-Type line, as addText does.
		 */
		public HTTPMultipartBuilder addPart(String field, String text, String mimeType) {
			try {
				byte[] textBytes = text.getBytes("UTF-8");
				ByteArrayInputStream bais = new ByteArrayInputStream(
						textBytes);
				addPart(field, bais, textBytes.length, mimeType, null);

				return this;
			} catch (UnsupportedEncodingException e) {
				throw new Panic(e);
			}
		}

		public <E> HTTPMultipartBuilder addFileStreamProducer(String field, MultipartStreamProducer<E> streamProducer, long contentLength, String fname,
		                                                               String mimeType) {

			// calculateSize counts contentLength for this part, so the producer must write exactly
			// that many bytes for the body to match its announced length.
			if (field == null || streamProducer == null || contentLength < 0L) {
				throw new IllegalArgumentException();
			}

			MPartFile mFile = new MPartFile();
			mFile.mField = field;
			mFile.mFname = fname;
			mFile.mIs = null;
			mFile.mSize = contentLength;
			mFile.mMimeType = mimeType;

			mFile.mStreamProducer = streamProducer;
			mFiles.add(mFile);

			return this;
		}

		public HTTPBody finish() {
			// Assigning mMultipart makes getLength and write use the part list instead of mData.
			mBody.mContentType = "multipart/form-data; boundary=----BrilaroFormBoundaryfoBXGrlqRDrYMtwV";
			mBody.mMultipart = this;

			return mBody;
		}

		/**
		 * Each part is "--" boundary CRLF, the disposition line, an optional Content-Type line, an
		 * empty line, the content and CRLF. The body ends with "--" boundary "--" CRLF.
		 * calculateSize adds the same pieces in the same order, so any change here has to be
		 * mirrored there.
		 */
		void write(OutputStream os) throws IOException {
			for (MPartFile part : mFiles) {
				os.write(token__);
				os.write(boundary);
				os.write(crlf);
				os.write(contentDisposition);
				os.write(part.getContentDisposition().getBytes());

				if (part.mMimeType != null) {
					os.write(crlf);
					os.write(contentType);
					os.write(part.mMimeType.getBytes());
				}

				os.write(crlf);
				os.write(crlf);

				if (part.mIs != null) {
					InternalUtil.transfer(part.mIs, os);
				} else {
					part.mStreamProducer.onWrite(os);
				}

				os.write(crlf);
			}

			os.write(token__);
			os.write(boundary);
			os.write(token__);
			os.write(crlf);
		}

		long calculateSize() {
			long size = 0L;

			for (MPartFile part : mFiles) {

				// A part of unknown size makes the total unknown, signalled by -1 rather than a
				// partial sum.
				if (part.mSize < 0L) {
					return -1;
				}

				size += token__.length;
				size += boundary.length;
				size += crlf.length;
				size += contentDisposition.length;
				// Measured as bytes of the default-charset encoding, matching what write sends.
				size += part.getContentDisposition().getBytes().length;

				if (part.mMimeType != null) {
					size += crlf.length;
					size += contentType.length;
					size += part.mMimeType.getBytes().length;
				}

				size += crlf.length;
				size += crlf.length;
				size += part.mSize;
				size += crlf.length;
			}

			size += token__.length;
			size += boundary.length;
			size += token__.length;
			size += crlf.length;

			return size;
		}
	}

	public static class HTTPFormURLEncodeBuilder {
		private HTTPBody mBody;
		private StringBuilder mBuffer;

		private HTTPFormURLEncodeBuilder(HTTPBody body) {
			mBody = body;
			mBuffer = new StringBuilder();
		}

		/**
		 * Each pair ends with '&', so addParam("a","1") followed by addParam("b","x y") yields
		 * a=1&b=x+y& with a trailing ampersand.
		 */
		public HTTPFormURLEncodeBuilder addParam(String name, String value) {
			try {
				mBuffer.append(URLEncoder.encode(name, "UTF-8"));
				mBuffer.append('=');
				mBuffer.append(URLEncoder.encode(value, "UTF-8"));
				mBuffer.append('&');
			} catch (UnsupportedEncodingException e) {
				throw new Panic(e);
			}

			return this;
		}

		public HTTPBody finish() {
			mBody.mContentType = "application/x-www-form-urlencoded";
			try {
				mBody.mData = mBuffer.toString().getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new Panic(e);
			}
			return mBody;
		}
	}

	private String mContentType;
	private byte[] mData;
	private HTTPMultipartBuilder mMultipart;

	private HTTPBody() {
	}

    @Override
    public String toString() {
		// Only content types starting with "application/json;" print the decoded data, which
		// includes bodies from createFromJSON; other bodies print just the byte count.
		if (mContentType != null && mContentType.startsWith("application/json;")) {
			try {
				String data = new String(mData, "UTF-8");
				return "HTTPBody{" +
						"contentType='" + mContentType + '\'' +
						", data=" + data +
						", multipart=" + mMultipart +
						'}';
			} catch (UnsupportedEncodingException e) {
				throw new Panic(e);
			}

		} else {
			return "HTTPBody{" +
					"contentType='" + mContentType + '\'' +
					", data=" + (mData != null ? mData.length : "null") +
					", multipart=" + mMultipart +
					'}';
		}
	}

	public static HTTPBody createRaw(String contentType, byte[] data) {
		HTTPBody body = new HTTPBody();
		body.mData = data;
		body.mContentType = contentType;

		return body;
	}

	public static HTTPBody createFromJSON(String json) {
		HTTPBody body = new HTTPBody();
		body.mContentType = "application/json; charset=UTF-8";

		try {
			body.mData = json.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new Panic(e);
		}

		return body;

	}

	public static HTTPMultipartBuilder createFormMultiPart() {
		return new HTTPMultipartBuilder(new HTTPBody());
	}

	public static HTTPFormURLEncodeBuilder createFormURLEncoded() {
		return new HTTPFormURLEncodeBuilder(new HTTPBody());
	}

	public String getContentType() {
		return mContentType;
	}

	/**
	 * For multipart bodies mData stays null, so the length is computed and may be -1 when a part
	 * size is unknown.
	 */
	public long getLength() {
		if (mData != null) {
			return mData.length;
		} else {
			return mMultipart.calculateSize();
		}
	}

	void write(OutputStream os) throws IOException {
		if (mMultipart == null) {
			InternalUtil.transfer(new ByteArrayInputStream(mData), os);
		} else {
			mMultipart.write(os);
		}
	}
}
