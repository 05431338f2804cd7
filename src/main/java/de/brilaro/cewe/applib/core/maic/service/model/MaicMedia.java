/*
 * Wraps one media item with its moment and data-source id. Each setMedia call caches the item's
 * detected face boxes, and the other accessors read the item's metadata and vision attributes.
 */
package de.brilaro.cewe.applib.core.maic.service.model;

import com.brilaro.wdg.ds.DTFaces;

import de.obberix.calvin.data.MediaItem;
import de.obberix.calvin.data.Rect;
import de.brilaro.cewe.applib.core.maic.service.datasource.DataSourceMaicEvents;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.collections.Collections;

import std.datasource.abstractions.dao.Id;

public class MaicMedia
{
	private MediaItem mMedia;
	private MaicMoment mMoment;
	private Id mId;
	/**
	 * Cover index used for debugging; -1 means not set, so isDebugEventCover is true for any index
	 * of 0 or more.
	 */
	private int debugEventCover = -1;
	/**
	 * Minimum edge length in pixels; a 300 by 200 image is too small because its height is below
	 * 224.
	 */
	static final int MIN_SIZE = 224;

	public MaicMedia(MediaItem media, MaicMoment moment, Id id)
	{
		setMedia(media, moment, id);
	}

	public MaicMedia(MediaItem media, Id id)
	{
		this(media, null, id);
	}

	public void setMedia(MediaItem media, MaicMoment moment, Id id)
	{
		mMedia = media;
		mMoment = moment;
		mId = id;
		if (mMedia.getVisionAttributes() != null && !mMedia.getVisionAttributes().getFaces().isEmpty())
		{
			// Converts each face bounding box into a DTFaces.Face built from left, top, right and
			// bottom.
			Arrays.ArrayListMutator<DTFaces.Face> mutator = l ->
			{
				l.addAll(Collections.map(mMedia.getVisionAttributes().getFaces(), f ->
				{
					Rect bb = f.getBoundingBox();
					return new DTFaces.Face(bb.getLeft(),
							bb.getTop(),
							bb.getRight(),
							bb.getBottom());
				}));
			};
			// Faces are cached only when vision attributes exist and list at least one face. They
			// are cached twice, under the plain id and under the id wrapped by
			// DataSourceMaicEvents, each with its own array.
			DTFaces.putIntoCache(mId, new DTFaces.Faces(Arrays.cow(new DTFaces.Face[]{}, mutator)));
			DTFaces.putIntoCache(DataSourceMaicEvents.wrap(mId), new DTFaces.Faces(Arrays.cow(new DTFaces.Face[]{}, mutator)));
		}
	}

	public Id getId()
	{
		return mId;
	}

	public boolean isScored()
	{
		return mMedia.getVisionAttributes() != null && mMedia.getVisionAttributes().getAestheticsAttributes() != null;
	}

	public long getTimestamp()
	{
		return mMedia.getMetadata().getTimestamp();
	}

	public MediaItem getMedia()
	{
		return mMedia;
	}

	public MaicMoment getMoment()
	{
		return mMoment;
	}

	public boolean isDebugEventCover()
	{
		return debugEventCover > -1;
	}

	public void setDebugEventCoverIndex(int debugEventCover)
	{
		this.debugEventCover = debugEventCover;
	}

	public int getDebugEventCoverIndex()
	{
		return this.debugEventCover;
	}

	public boolean hasGeoLocation()
	{
		return mMedia.getMetadata().getCoordinate() != null;
	}

	public boolean isToSmall()
	{
		return mMedia.getMetadata().getWidth() < MIN_SIZE || mMedia.getMetadata().getHeight() < MIN_SIZE;
	}
}
