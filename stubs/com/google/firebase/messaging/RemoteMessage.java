// Stands in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging, not served here):
// sender, data payload and optional notification payload.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Map;

public final class RemoteMessage
{
	private final String mFrom;
	private final Map<String, String> mData;
	private final Notification mNotification;

	/**
	 * Built here from sender, data and notification, unlike the library's RemoteMessage, which is
	 * built from a Bundle.
	 */
	public RemoteMessage(String from, Map<String, String> data, Notification notification)
	{
		mFrom = from;
		mData = data != null ? data : Collections.emptyMap();
		mNotification = notification;
	}

	public String getFrom()
	{
		return mFrom;
	}

	public Map<String, String> getData()
	{
		return mData;
	}

	public Notification getNotification()
	{
		return mNotification;
	}

	public static final class Notification
	{
		private final String mTitle;
		private final String mBody;
		private final String mIcon;
		private final String mTag;
		private final String mChannelId;

		public Notification(String title, String body, String icon, String tag, String channelId)
		{
			mTitle = title;
			mBody = body;
			mIcon = icon;
			mTag = tag;
			mChannelId = channelId;
		}

		public String getTitle()
		{
			return mTitle;
		}

		public String getBody()
		{
			return mBody;
		}

		public String getIcon()
		{
			return mIcon;
		}

		public String getTag()
		{
			return mTag;
		}

		public String getChannelId()
		{
			return mChannelId;
		}
	}
}
