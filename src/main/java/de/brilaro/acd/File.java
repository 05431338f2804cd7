package de.brilaro.acd;

import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.URLBuilder;

import java.io.IOException;
import java.io.InputStream;

import std.ExceptionalFunction;
import std.Result;

/**
 * Class representing File Nodes in Amazon Drive
 */
public class File extends Node
{
	private MetaData mMetaData;

	public File(Session session, JSONObject data)
	{
		super(session, data);
	}

	/**
	 * Transfers a specifically scaled thumbnail of the node.
	 *
	 * @param viewBox
	 *            The view box scaling method.
	 * @param size
	 *            The size of one scaled dimension.
	 * @param f
	 *            The function to call on the file data.
	 */
	public <T> Result<T, ACDErr> transferThumbnail(ViewBox viewBox, ViewBoxSize size,
												   ExceptionalFunction<T, InputStream, IOException> f)
	{
		return download(viewBox, size, f);
	}

	/**
	 * Downloads the binary data of the node using the provided function.
	 *
	 * @param f
	 *            The function to call on the file data.
	 */
	public <T> Result<T, ACDErr> transfer(ExceptionalFunction<T, InputStream, IOException> f)
	{
		if (getSession().isOptionSimulateImagePreRotate())
		{
			// With simulated pre-rotation, images are fetched through the scaled viewBox endpoint
			// at FULL size rather than as raw content. A metadata failure is returned without
			// downloading anything.
			return getMetaData().match(metaData ->
			{
				if (metaData.isImage())
				{
					return transferThumbnail(ViewBox.SCALE, ViewBoxSize.FULL, f);
				}
				else
				{
					return download(null, ViewBoxSize.FULL, f);
				}
			});
		}

		return download(null, ViewBoxSize.FULL, f);
	}

	/**
	 * Returns the MetaData of the AmazonDrive.File.
	 */
	public Result<MetaData, ACDErr> getMetaData()
	{
		// Metadata is cached after the first successful fetch. Failed fetches are not cached, so
		// the next call asks the server again.
		if (mMetaData != null)
		{
			return Result.ok(mMetaData);
		}

		final Service s = this.getSession().getService();

		HTTPRequestBuilder rb = this.getSession().http();
		URLBuilder url = new URLBuilder(this.getSession().getEndpoint().getMetadataUrl());
		url.addPath("nodes", this.getId());
		url.addQuery("asset" , "ALL");
		url.addQuery("tempLink", "false");
		rb.setURL(url);
		rb.setMethod("GET");

		return s.handleJSON(rb.prepare()).match(jo -> Result.ok((mMetaData = new MetaData(this.getSession(), jo))));
	}

	void setMetaData(MetaData md)
	{
		mMetaData = md;
	}

	public String toString()
	{
		return "File{} " + super.toString();
	}

	/**
	 * Downloads binary file data using the provided function.
	 *
	 * @param f
	 *            The function which could use InputStream.
	 * @param <Res>
	 *            The response
	 * @return The mapped result.
	 */
	public <Res> Result<Res, ACDErr> download(ViewBox viewBox, ViewBoxSize size,
											  ExceptionalFunction<Res, InputStream, IOException> f)
	{

		URLBuilder url;

		// Without a viewBox the size argument is ignored and the raw content URL is used.
		if (viewBox == null)
		{
			url = new URLBuilder(this.getSession().getEndpoint().getContentUrl());
			url.addPath("nodes", this.getId());
			url.append("content");
		}
		else
		{
			// The viewbox version query looks like that:
			// /nodes/Id/content?viewBox=<size>&fit=<fit>

			url = new URLBuilder(this.getSession().getEndpoint().getContentUrl());
			url.addPath("nodes", this.getId());
			url.append("content");
			// The size is sent in pixels, e.g. W1024 gives viewBox=1024.
			url.addQuery("viewBox", size.getSize());
			switch (viewBox)
			{
				case CLIP:
					url.addQuery("fit", "clip");
					break;
				// SCALE adds no fit parameter; only CLIP sends fit=clip.
				case SCALE:
					break;
				default:
					// Unreachable for the current constants. A new ViewBox constant needs its own
					// case here.
					throw new InternalError();
			}
		}

		HTTPRequestBuilder rb = this.getSession().http();

		rb.setURL(url);
		rb.setMethod("GET");

		Result<HTTPResponse<Res>, HTTPErr> r = HTTPRequestBuilder.asInputStream(rb.prepare(), (response, ins) ->
		{
			// A non-200 response throws before f runs, so f never reads an error body.
			if (response.getCode() != 200)
			{
				throw new IOException("HTTP Error " + response.getCode());
			}

			return f.apply(ins);
		});

		if (r.isOk())
		{
			final HTTPResponse<Res> httpResponse = r.get();
			if (httpResponse.getCode() != 200)
			{
				return Result.err(new ACDErr(ACDErrorType.Http));
			}
			return Result.ok(httpResponse.getResponseContent().get());
		}
		else
		{
			return Service.handleIOErr(r.getErr());
		}

	}

	/**
	 * Describes how to apply scaling (of a ViewBoxSize).
	 */
	public enum ViewBox
	{
		SCALE, CLIP
	}

	/**
	 * The size to apply ViewBox.
	 */
	public enum ViewBoxSize
	{
		W256(256),
		W512(512),
		W1024(1024),
		W1920(1920),
		W2048(2048),
		W3072(3072),
		W4096(4096),
		W5120(5120),
		W6144(6144),
		W8192(8192),
		FULL(100000);

		private final int mSize;

		ViewBoxSize(int size)
		{
			mSize = size;
		}

		public int getSize()
		{
			return mSize;
		}
	}
}
