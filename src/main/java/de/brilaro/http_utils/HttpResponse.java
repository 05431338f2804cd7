package de.brilaro.http_utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A received response: status code, headers and the whole body.
 */
public class HttpResponse {
	public int code;
	public byte[] content = new byte[0];
	public Header[] headers = new Header[0];

	/**
	 * Reads what {@link #write(DataOutputStream)} wrote.
	 */
	public void read(DataInputStream in) throws IOException {
		code = in.readInt();
		int n = in.readInt();
		headers = new Header[n];
		for (int i = 0; i < n; i++) {
			headers[i] = new Header(in.readUTF(), in.readUTF());
		}
		content = new byte[in.readInt()];
		in.readFully(content);
	}

	/**
	 * Writes code, header count, each header's name and value, then the body length and bytes.
	 */
	public void write(DataOutputStream out) throws IOException {
		out.writeInt(code);
		out.writeInt(headers.length);
		for (Header h : headers) {
			out.writeUTF(h.key == null ? "" : h.key);
			out.writeUTF(h.value == null ? "" : h.value);
		}
		out.writeInt(content.length);
		out.write(content);
	}
}
