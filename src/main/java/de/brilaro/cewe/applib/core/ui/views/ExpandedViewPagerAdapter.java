/*
 * Supplies the pager's pages from a list of ids; each page stacks a full image, loaded
 * asynchronously through the source manager, over a 300x300 preview loaded in a background task.
 * When the first preview of the current list succeeds, the adapter raises that page's full-image
 * priority and reports the list's string form to the listener, which ExpandedViewPager uses to
 * start its zoom. For each position it also records where the preview ends, so the owner can place
 * the page indicator under the image.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.brilaro.wdg.IBitmap;

import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.abstractions.dao.Id;

public class ExpandedViewPagerAdapter extends PagerAdapter
{
    /**
     * Replaced as a whole by setIdList; loadOrReloadImages compares it by reference to detect a
     * swap.
     */
    private List<Id> mIdList = new ArrayList<>();
    private UIController mController;
    private OnLoadedListener mOnLoaded;
    private int mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom;
    /**
     * Holds only the most recently started preview load, because each new page overwrites it, so
     * interrupt reaches only that load.
     */
    private Task previewTask = null;

    /**
     * Maps a position to its preview's bottom in pixels, less the bottom padding; an entry is
     * written each time that page is laid out.
     */
    private Map<Integer, Integer> mBottomMap;
    /**
     * Keeps the load listener to at most one call per list.
     */
    private boolean mLoaded = false;


    public ExpandedViewPagerAdapter(UIController controller)
    {
        this.mController = controller;
        this.mBottomMap = new HashMap<>();

    }

    public void setIdList(List<Id> ids)
    {
        // Reset so that the first preview of the new list triggers the listener again.
        mLoaded = false;
        this.mIdList = ids;
    }

    public void setOnLoadedListener(OnLoadedListener loadedListener)
    {
        this.mOnLoaded = loadedListener;
    }


    @Override
    public int getCount()
    {
        return mIdList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        final ViewImage2 imageView = new ViewImage2(mController.getContext());
        final Id id = mIdList.get(position);
        imageView.setErrorColor(Color.TRANSPARENT);
        imageView.setLoadingColor(Color.TRANSPARENT);
        imageView.setScaleTypeFitInside();
        imageView.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);

        // The preview sits under the full image in the same centred layout, so it shows until the
        // full image draws over it.
        final ViewImage2 previewView = new ViewImage2(mController.getContext());
        previewView.setErrorColor(0xff0000ff);
        previewView.setLoadingColor(0xff0000ff);
        previewView.setScaleTypeFitInside();
        previewView.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);

        loadOrReloadImages(imageView, id, previewView);

        final RelativeLayout layout = new RelativeLayout(mController.getContext())
        {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b)
            {
                super.onLayout(changed, l, t, r, b);
                // Written after the children are placed, so it reflects the laid-out preview;
                // subtracting the padding gives the image edge rather than the view edge.
                mBottomMap.put(position, previewView.getBottom() - ExpandedViewPagerAdapter.this.mPaddingBottom);
            }
        };

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams
                .WRAP_CONTENT);
        p.addRule(RelativeLayout.CENTER_IN_PARENT);

        layout.addView(previewView, p);

        RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams
                .WRAP_CONTENT);
        p2.addRule(RelativeLayout.CENTER_IN_PARENT);

        layout.addView(imageView, p2);





        container.addView(layout);
        return layout;
    }

    /**
     * Returns 0 for a position that has not been laid out yet.
     */
    public int getBottomOfView(int position)
    {
        Integer bottom = mBottomMap.get(position);
        return bottom == null ? 0 : bottom;
    }

    private void loadOrReloadImages(final ViewImage2 imageView, final Id id, final ViewImage2 previewView)
    {

        imageView.setImage((Bitmap) null);
        previewView.setImage((Bitmap) null);

        imageView.setImageAsync(SourceManager.getDSP(), id);
        // Captures the list this load belongs to; if setIdList swaps in another list before the
        // preview arrives, the reference check fails and the result is not reported.
        final List<Id> idsAtLoad = mIdList;
        previewTask = getPreviewBitmap(id).whenDone(Exec.inMain(), result ->
        {
            // Failed or interrupted loads leave the preview empty and never fire the listener.
            if (result.isOk())
            {
                previewView.setImage(result.get());
                if (!mLoaded && idsAtLoad == mIdList){
                    mLoaded = true;
                    if (mOnLoaded != null){
                        // Only the page whose preview arrives first is raised, and only when a
                        // listener is set; mLoaded is set even without one.
                        imageView.setHighPriority();
                        mOnLoaded.onLoaded(mIdList.toString());
                    }

                }

            }
            return Result.none();
        });


    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object)
    {
        // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged,
        // which is what reloads the images after setIdList.
        return POSITION_NONE;
    }


    private Task<IBitmap> getPreviewBitmap(final Id id)
    {
        return Task.create(Exec.inBackground(), () ->
        {
            try
            {
                IBitmap bitmap = AndroidGraphics.getInstance().meetImage(
                        AbsApplicationCewe.getDatasourcePool(mController.getContext()), id, 300, 300);
                return Result.ok(bitmap);
            }
            catch (InterruptedException inter)
            {
                // Interruption, such as from interrupt(), and every other failure become error
                // results instead of escaping the background task.
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
            }
            catch (Throwable thr)
            {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, thr));
            }
        });
    }

    public void interrupt()
    {
        if (previewTask != null)
        {
            previewTask.interrupt();

        }
    }

    public void setImagePadding(int left, int top, int right, int bottom)
    {
        this.mPaddingLeft = left;
        this.mPaddingTop = top;
        this.mPaddingRight = right;
        this.mPaddingBottom = bottom;
    }


    interface OnLoadedListener
    {
        void onLoaded(String id);
    }
}
