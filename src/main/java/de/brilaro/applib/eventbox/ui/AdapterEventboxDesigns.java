/*
 * Turns a list of design elements into two kinds of list rows: a selection tile for each design,
 * and a "load more" row for the shared LOAD_MORE_VIEW entry. The current choice lives in a
 * MutableLiveData shared with the caller. Clicking a tile writes its design into it, and each
 * attached tile observes it to redraw its selected state. Clicking the load-more row invalidates
 * the data set. UIS_EventBoxAssistDesign answers that by rebuilding the list with a new adapter.
 */
package de.brilaro.applib.eventbox.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import de.brilaro.cewe.applib.eventbox.R;
import de.brilaro.cewe.event_box.downloader.EventBoxStyleDownloader;
import de.brilaro.core.lang.Objects;

import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * List adapter for the eventbox designs
 */
public class AdapterEventboxDesigns extends BaseAdapter {

    /**
     * Sentinel entry matched by reference, so only this instance, not an equal-looking element,
     * gives the load-more row.
     */
    public final static EventBoxStyleDownloader.DesignElement LOAD_MORE_VIEW = new EventBoxStyleDownloader.DesignElement();

    private int                                         mArticleId;
    private List<EventBoxStyleDownloader.DesignElement> mDesigns;
    private MutableLiveData<EventBoxStyleDownloader.DesignElement> mChosen;
    /**
     * Cover photo id handed to every tile's setup call.
     */
    private Id     mCoverImage;

    /**
     * When null, no tile shows a warning. Otherwise a design whose designElementId is missing from
     * the list is flagged, so an empty list flags every non-null design.
     */
    private List<String> mWhitelist;

    /**
     * Failure callback passed through to each tile's setup.
     */
    private Runnable mOnFail;

    public AdapterEventboxDesigns(
            int articleId,
            List<EventBoxStyleDownloader.DesignElement> designs,
            Id coverImage,
            MutableLiveData<EventBoxStyleDownloader.DesignElement> chosen,
            List<String> whitelist,
            Runnable onFail) {
        mDesigns = designs;
        mArticleId = articleId;
        mChosen = chosen;
        mCoverImage = coverImage;
        mOnFail = onFail;
        mWhitelist = whitelist;
    }

    @Override
    public int getItemViewType(int position) {
        final EventBoxStyleDownloader.DesignElement designElement = getItem(position);
        // Returns 1 for the load-more sentinel and 0 for everything else, a null entry included;
        // every value must stay below getViewTypeCount.
        return LOAD_MORE_VIEW == designElement ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getCount() {
        return mDesigns.size();
    }

    @Override
    public EventBoxStyleDownloader.DesignElement getItem(int position) {
        return mDesigns.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item keeps its id only while the list order stays the same.
        return position;
    }

    /**
     * Binds a selection tile, creating one when none can be reused. The observer and attach
     * listener are added only when a tile is created, so a recycled tile keeps a single
     * registration. Everything after the if block runs on every bind.
     */
    View getSelectionView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = new ViewDesignSelectionTile(parent.getContext());

            View newConvertView = convertView;
            // The observer is registered while the tile is attached to a window. It compares against the
            // tile's tag, which each bind overwrites, so a recycled tile follows its current
            // design.
            final Observer<EventBoxStyleDownloader.DesignElement> observer = choosenDesignElement -> {
                newConvertView.setSelected(Objects.equals(mChosen.getValue(), newConvertView.getTag()));
            };
            convertView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    mChosen.observeForever(observer);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    mChosen.removeObserver(observer);
                }
            });
        }

        ViewDesignSelectionTile child = (ViewDesignSelectionTile) convertView;
        // Sets the selected state at bind time, because the tile may not be attached yet and its
        // observer may not be registered.
        child.setSelected(Objects.equals(mDesigns.get(position), mChosen.getValue()));
        child.setup(mArticleId, mDesigns.get(position), mCoverImage, mOnFail);
        // The listener captures this bind's position and is replaced on every bind, so a recycled
        // tile writes its new design.
        child.setOnClickListener((v) -> mChosen.setValue(mDesigns.get(position)));
        // The tag must hold the bound design, because the observer compares the current choice
        // against it.
        child.setTag(mDesigns.get(position));

        boolean isTestDesign = false;
        boolean noWhitelistedDesign = false;

        // Index 0 of the list the screen builds is null, so this check keeps that row free of
        // warning and test flags.
        EventBoxStyleDownloader.DesignElement designElement = mDesigns.get(position);
        if(designElement != null) {
            if(mWhitelist != null) {
                noWhitelistedDesign = !mWhitelist.contains(designElement.designElementId);
            }
            isTestDesign = designElement.isTestDesign();
        }

        child.setWarning(noWhitelistedDesign);
        child.setTest(isTestDesign);

        return child;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any type other than 1 falls through to the selection view.
        switch(getItemViewType(position)) {
            case 0:
            default:
                return getSelectionView(position, convertView, parent);
            case 1:
               // The load-more row is inflated fresh on every call; convertView is not reused
               // here.
               View moreView = LayoutInflater.from(parent.getContext())
                       .inflate(R.layout.eventbox_more_designs_online, parent, false);
               moreView.setOnClickListener((v) -> {
                    // Invalidation reaches the DataSetObserver the screen registers, which reloads
                    // the designs.
                    notifyDataSetInvalidated();
               });

               return moreView;
        }
    }
}
