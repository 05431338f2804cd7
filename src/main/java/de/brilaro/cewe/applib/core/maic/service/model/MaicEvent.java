/*
 * Wraps an analysed event as an evaluatable collection. The constructor walks every moment's media
 * items, caches a data-source DTO for each one and indexes a MaicMedia per item id. Cover
 * candidates are ranked on demand and cached per requested count. An evaluation result supplies
 * the smart selection behind getTopMedia and the recommended count, and setting a new one clears
 * the cover cache.
 */
package de.brilaro.cewe.applib.core.maic.service.model;

import de.obberix.calvin.data.Event;
import de.obberix.calvin.data.EventKt;
import de.obberix.calvin.data.MediaItem;
import de.obberix.calvin.data.Moment;
import de.obberix.calvin.selection.AnalysedValue;
import de.obberix.calvin.selection.SmartSelectionResult;
import de.obberix.calvin.selection.ranking.CoverRanking;
import de.obberix.calvin.selection.ranking.RankedValue;
import de.brilaro.cewe.applib.core.maic.service.datasource.DataSourceMaicEvents;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import std.Collections;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.DataSourceCache;

public class MaicEvent implements MaicEvaluatableCollection
{
	private Event mEvent;
	private Map<String, MaicMedia> mMediaMap;
	/**
	 * Cover rankings cached by requested count; the cache is cleared whenever a new smart
	 * selection result is set.
	 */
	private Map<Integer, List<RankedValue<MediaItem>>> mCoverRanking = new HashMap<>();
	private SmartSelectionResult mSmartSelectionResult = null;
	public static final int COUNT_POTENTIAL_COVER_PHOTOS = 11;

	public MaicEvent(Event event)
	{
		mEvent = event;
		Map<String, MaicMedia> map = new HashMap<>();
		for (Moment moment : event.getMoments())
		{
			MaicMoment maicMoment = new MaicMoment(moment);
			for (MediaItem mediaItem : moment.getMediaItems())
			{
				Id id = Id.parse(mediaItem.getId().getValue()).get();
				Result<DTO, DSErr> result = DataSourceMaicEvents.createMediaDTO(this, id);
				// A DTO that cannot be created is simply not cached; the MaicMedia is still added
				// below.
				if (result.isOk())
				{
					DataSourceCache.putDTO(VFS.getCache(), result.get(), false);
				}
				// Items are keyed by their raw id string, so items sharing an id keep only the
				// last one.
				map.put(mediaItem.getId().getValue(), new MaicMedia(mediaItem, maicMoment, id));
			}
		}
		mMediaMap = map;
	}

	public Event getEvent()
	{
		return mEvent;
	}

	@Override
	public boolean isScored()
	{
		// Too-small media count as done even when unscored, so an event with no media, or only
		// small ones, reports true.
		for (MaicMedia media : getMedia())
		{
			if (!media.isScored() && !media.isToSmall())
				return false;
		}
		return true;
	}

	public String getId()
	{
		return mEvent.getId().getValue();
	}

	public Date getStartDate()
	{
		return new Date(mEvent.getStartDate());
	}

	public Date getEndDate()
	{
		return new Date(mEvent.getEndDate());
	}

	public boolean isMeaningful()
	{
		return EventKt.isMeaningful(mEvent);
	}

	public synchronized List<Id> getPotentialCoverPhotos(int count)
	{
		List<RankedValue<MediaItem>> out = mCoverRanking.get(count);
		if (out == null)
		{
			CoverRanking coverRanking = new CoverRanking();
			// The ranker is asked for at most the number of media; for example, 11 requested from
			// 5 media asks for 5. The result is copied into a mutable list and sorted by ascending
			// rank.
			out = coverRanking.rank(Collections.map(getMedia(), MaicMedia::getMedia), Math.min(count, getMedia().size()));
			out = new ArrayList<>(out);
			java.util.Collections.sort(out, (o1, o2) ->
			{
				return Integer.compare(o1.getRank(), o2.getRank());
			});
			mCoverRanking.put(count, out);
		}
		// The cached ranked items are turned into a fresh list of Ids on each call.
		return Collections.<RankedValue<MediaItem>, Id>map(out, m -> Id.parse(m.getValue().getId().getValue()).get());
	}


	public List<Id> getPotentialCoverPhotos()
	{
		return getPotentialCoverPhotos(COUNT_POTENTIAL_COVER_PHOTOS);
	}

	public Id getRepresentativeImage()
	{
		// This uses the count-1 cache entry, which is separate from the count-11 entry; the result
		// is null when the event has no media.
		List<Id> list = getPotentialCoverPhotos(1);
		if (list.isEmpty())
		{
			return null;
		}
		else
		{
			return list.get(0);
		}
	}

	private synchronized void setSmartSelectionResult(SmartSelectionResult smartSelectionResult)
	{
		mSmartSelectionResult = smartSelectionResult;
		// invalidate potential cover photo cache
		mCoverRanking.clear();
	}

	@Override
	public int getRecommendImageCount()
	{
		// The field is read once into a local, so the null check and the call see the same result
		// even if another thread sets a new one.
		SmartSelectionResult smartSelectionResult = mSmartSelectionResult;
		return smartSelectionResult == null ? 0 : smartSelectionResult.getRecommendedCount();
	}

	@Override
	public synchronized List<MaicMedia> getMedia()
	{
		// A new list sorted by ascending timestamp is built on every call, so callers may change
		// it.
		List<MaicMedia> list = new ArrayList<>(mMediaMap.values());
		java.util.Collections.sort(list, (o1, o2) -> Long.compare(o1.getTimestamp(), o2.getTimestamp()));
		return list;
	}

	@Override
	public List<MaicMedia> getTopMedia(int count)
	{
		SmartSelectionResult smartSelectionResult = mSmartSelectionResult;
		if (smartSelectionResult != null && count > 0)
		{
			List<MaicMedia> list = new ArrayList<>();
			List<AnalysedValue> coll = smartSelectionResult.getValues();
			// This sorts the result's own value list by ascending rank, then takes media in that
			// order until count are collected. With no result, or with count 0 or below, an empty
			// list is returned.
			java.util.Collections.sort(coll, (o1, o2) -> Integer.compare(o1.getRank(), o2.getRank()));
			for (AnalysedValue av : coll)
			{
				list.add(mMediaMap.get(av.getValue().getId().getValue()));

				if (list.size() >= count)
				{
					break;
				}
			}

			return list;
		}

		return new ArrayList<>();
	}

	@Override
	public void setEvaluationResult(EvaluationResult result)
	{
		// A null result clears the selection, which makes the recommended count 0 and the top
		// media empty.
		setSmartSelectionResult(result == null ? null : result.getResult());
	}
}
