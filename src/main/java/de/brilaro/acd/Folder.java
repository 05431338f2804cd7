/*
 * Lists a folder node's children as a paged NodeList.
 */
package de.brilaro.acd;

import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.URLBuilder;

import std.Result;

/**
 * Class representing Folder Nodes in Amazon Drive
 */
public class Folder extends Node
{
	Folder(Session session, JSONObject data)
	{
		super(session, data);
	}

	public Result<NodeList, ACDErr> getChildren()
	{
		// NodeList calls this lambda with an empty string for the first page and with the previous
		// page's next token after that. An empty token builds the plain children URL; any other
		// token is sent as startToken to continue the listing.
		return NodeList.create(this.getSession(), (s) ->
		{
			if (s.isEmpty())
			{
				HTTPRequestBuilder rb = this.getSession().http();
				URLBuilder url = new URLBuilder(this.getSession().getEndpoint().getMetadataUrl());
				url.addPath("nodes", this.getId(), "children");
				rb.setURL(url);
				rb.setMethod("GET");

				return rb.prepare();
			}
			else
			{
				HTTPRequestBuilder rb = this.getSession().http();
				URLBuilder url = new URLBuilder(this.getSession().getEndpoint().getMetadataUrl());
				url.addPath("nodes", this.getId(), "children");
				url.addQuery("startToken", s);
				rb.setURL(url);
				rb.setMethod("GET");

				return rb.prepare();
			}
		});
	}

	public String toString()
	{
		return "Folder{} " + super.toString();
	}
}
