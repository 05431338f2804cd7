package de.brilaro.acd;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.log.Log;
import de.brilaro.httpclient.HTTPRequest;

import java.util.ArrayList;
import java.util.List;

import std.Function;
import std.Result;

/**
 * Class representing a list of Nodes defined by paging/cursoring
 */
public class NodeList
{
	private static int MAX_LISTING_RETRIES = 3;
	private final Session mSession;
	private final int mCount;
	private final NodePage[] mPages;
	private final int mPageSize;
	private final Function<HTTPRequest, String> mPageCreator;

	private NodeList(Session session, JSONObject data, Function<HTTPRequest, String> pageCreator)
	{
		mSession = session;
		mCount = data.getInt("count");

		// Set the first page
		NodePage p = NodePage.create(this, data);
		// Example: count 250 with a first page of 100 nodes gives ceil(2.5) = 3 pages. An empty
		// first page gives no pages, so slot 0 stays unset.
		int pageCount = p.getNodes().size() == 0 ? 0 : (int) Math.ceil((float) mCount / p.getNodes().size());
		mPages = new NodePage[pageCount];
		mPageSize = p.getNodes().size();

		mPageCreator = pageCreator;

		if (mPages.length > 0)
		{
			mPages[0] = p;
		}
	}

	public static Result<NodeList, ACDErr> create(Session session, Function<HTTPRequest, String> pageCreator)
	{
		Result<JSONObject, ACDErr> r = session.getService().handleJSON(pageCreator.apply(""));

		return r.match(jo -> Result.ok(new NodeList(session, jo, pageCreator)));
	}

	public int getSize()
	{
		return mCount;
	}

	public Result<Node, ACDErr> get(int index)
	{
		// Assumes every page holds as many nodes as the first one. With page size 100, index 250
		// is page 2, offset 50.
		if (mPageSize == 0)
		{
			return Result.err(new ACDErr(ACDErrorType.Other, "Listing has no nodes"));
		}
		int pageIndex = index / mPageSize;
		int pageOffset = index % mPageSize;

		Result<NodePage, ACDErr> p = getPage(pageIndex);

		Log.d(NodeList.class,
				"Getting node: idx (" + index + "), pidx(" + pageIndex + "), poffset(" + pageOffset + ")");

		// a node of another kind (an empty slot of its page) is not found
		return p.match(np -> np.getNodes().get(pageOffset) == null ? Result.err(new ACDErr(ACDErrorType.ResourceNotFound, "Node of another kind"))
				: Result.ok(np.getNodes().get(pageOffset)));
	}

	private Result<NodePage, ACDErr> getPage(int pageIndex)
	{
		return getPage(pageIndex, 0);
	}

	/**
	 * Synchronized because pages are filled and reset in place. The retry call below re-enters on
	 * the same thread.
	 */
	private synchronized Result<NodePage, ACDErr> getPage(int pageIndex, int retry)
	{
		NodePage p;

		if ((p = mPages[pageIndex]) != null)
		{
			return Result.ok(p);
		}

		// Pages are fetched in order, because each request needs the previous page's next token.
		for (int i = 1; i <= pageIndex; ++i)
		{
			final int index = i;
			final NodePage np = mPages[i];
			NodePage pp = mPages[i - 1];
			if (np == null)
			{
				String token = pp.getNextToken();
				if (token == null)
				{
					// See NodeList.create(). If the count is greater than (pageIndex+1) * pageSize
					// a token should be returned
					throw new InternalError(
							"fix me: should have " + mCount + " which results in " + mPages.length + " pages but no page left at page " + i);
				}

				Result<JSONObject, ACDErr> r1 = mSession.getService().handleJSON(mPageCreator.apply(token));
				Log.d(this.getClass(), "Getting JSON: " + r1.match(jo -> jo.toString(), err -> "error"));
				Result<NodePage, ACDErr> r2 = r1.match(jo -> Result.ok(NodePage.create(this, jo)));

				Result<NodePage, ACDErr> r3 = r2.match(npn ->
				{
					if (npn.getNodes().size() == 0)
					{
						// if no results there is a probably wrong server response -> retry
						if (mPageSize * pageIndex < mCount)
						{
							if (retry < MAX_LISTING_RETRIES)
							{
								Result<JSONObject, ACDErr> r2b = mSession.getService()
									.handleJSON(mPageCreator.apply(""));
								return r2b.match(jo -> Result.ok(NodePage.create(this, jo))).match(npnNew ->
								{
									mPages[0] = npnNew;
									for (int j = 1; j < mPages.length; ++j)
									{
										mPages[j] = null;
									}
									return getPage(index, retry + 1);
								});
							}
							else
							{
								return Result.err(new ACDErr(ACDErrorType.Other, "Max retry count reached"));
							}
						}
					}

					// An empty page that matches the count is kept as is.
					return r2;
				});

				boolean shouldBreakAtI = r3.match(npn ->
				{
					// We set it always, because we drill hole up to requested page index
					mPages[index] = npn;
					return false;
				}, err ->
				{
					return true;
				});
				if (shouldBreakAtI)
				{
                    Log.d(this.getClass(), "Getting page failed! (index = " + i + ")");
					return r3;
				}
			}
		}

		// Now each page <= pageIndex is != null, so mPages[pageIndex] must
		// be != null too.
		NodePage np = mPages[pageIndex];
		if (np == null)
		{
			throw new InternalError("out of bound " + pageIndex);
		}
		return Result.ok(np);
	}

	static class NodePage
	{
		private final List<Node> mNodes;
		private final String mNext;

		private NodePage(NodeList parent, List<Node> nodes, String next)
		{
			mNodes = nodes;
			mNext = next;
		}

		String getNextToken()
		{
			return mNext;
		}

		static NodePage create(NodeList parent, JSONObject data)
		{
			ArrayList<Node> nodes = new ArrayList<>();
			// The page's own count is read but not used. getInt still throws if the field is
			// absent.
			data.getInt("count");
			JSONArray a = data.getJSONArray("data");

			for (int i = 0; i < a.length(); ++i)
			{
				JSONObject nodeData = a.getJSONObject(i);
				Node.NodeKind kind = Node.NodeKind.fromId(nodeData.getString("kind"));

				switch (kind)
				{
				case FOLDER:
					nodes.add(new Folder(parent.mSession, nodeData));
					break;
				case FILE:
					nodes.add(new File(parent.mSession, nodeData));
					break;
				case OTHER:
					// an empty slot, so that the pages match the count and get()'s index arithmetic
					nodes.add(null);
					break;
				}
			}

			// A missing nextToken becomes null, which getPage treats as a count that has no more
			// pages behind it.
			return new NodePage(parent, nodes, data.optString("nextToken", null));
		}

		List<Node> getNodes()
		{
			return mNodes;
		}
	}
}
