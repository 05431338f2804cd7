/*
 * Shows a thumbnail of a media item with a film-strip progress view laid over it. setVideoBitmap
 * decodes the item as a still or, failing that, as a video frame, and shows it. After the next
 * layout pass it redraws the image at the thumbnail's measured size with a film-strip filter and
 * stacks a ViewFilmStripProgress of that same size on top. setProgress forwards to that overlay
 * and has no effect until it exists.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.content.Context;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Gravity;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.VideoCreatorQueue;
import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.FilterStack;
import com.brilaro.wdg.filter.ImageFilterFactory;
import com.brilaro.wdg.filter.effects.FilmStrip;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImage;
import de.brilaro.wdg.android.AndroidBitmap;

import java.util.Arrays;
import java.util.EnumSet;

import std.Result;
import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

public class ViewVideoProgress extends RelativeLayout
{
    /**
     * Graphics backend used to decode the item and to create the paint for scaling.
     */
    private IGraphics            mGraphics;
    public  ViewImage            mVideoThumb;
    private ViewFilmStripProgress mProgress;

    public ViewVideoProgress(final Context context, IGraphics graphics) {
        super(context);
        mGraphics = graphics;
        mVideoThumb = new ViewImage(context);
        // The thumbnail is capped at this size in both width and height.
        int size = UIProperties.dipToPix(380.0F, 260.0F, 140.0F);
        mVideoThumb.setMaxSize(size, size);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mVideoThumb, params);
    }

    /**
     * A null pool leaves the view as it was; otherwise the method touches views, so it belongs on
     * the main thread.
     */
    public void setVideoBitmap(final DataSourcePool dsp, Id itemId) {

        if(dsp == null){
            return;
        }

        // fall back to a frame from the middle of the video if the item cannot be decoded as a bitmap
        Result<IBitmap, DecErr> res = UtilBitmap.decodeBitmap(mGraphics, dsp, itemId, Scale.none());
        if (res.hasErr()) {
            // Video decoding takes the item's DTO rather than its id, so the record is fetched
            // from the pool first.
            DTO dto = DS.get(dsp, itemId).get();
            res = VideoCreatorQueue.decodeVDO(mGraphics, dsp, dto, VideoCreatorQueue.VideoFrameIndex.fromFraction(0.5), Scale.none());
        }
        if (res.hasErr()) {
            // If both decodes fail, the error is printed and the thumbnail keeps whatever it
            // showed before.
            res.getErr().print();
            return;
        }
        mVideoThumb.invalidate();
        // The cast assumes mGraphics produces AndroidBitmap instances.
        final AndroidBitmap origBitmap = (AndroidBitmap) res.get();
        // The thumbnail takes its size from the still.
        mVideoThumb.setBitmap(origBitmap.unwrap());
        // The listener waits for the layout triggered by setBitmap, because only then does the
        // measured size reflect the still.
        mVideoThumb.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout() {
                // An overlay left from an earlier call is removed first, so repeated calls leave
                // only one.
                if (mProgress != null) {
                    removeView(mProgress);
                    mProgress = null;
                }
                // Unregistering right away makes this run once per setVideoBitmap call.
                mVideoThumb.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Clamped to at least 1 so a zero measurement still yields a valid bitmap, for
                // example 0x240 becomes 1x240.
                final int measuredWidth = Math.max(1, mVideoThumb.getMeasuredWidth());
                final int measuredHeight = Math.max(1, mVideoThumb.getMeasuredHeight());
                AndroidBitmap bm = AndroidBitmap.create(measuredWidth, measuredHeight);
                Scale scale = Scale.scaleToFitOutside(bm.getWidth(), bm.getHeight());
                // The still is drawn centered on both axes into bm at bm's size.
                UtilBitmap.scaleBitmap(origBitmap, EnumSet.of(Gravity.CENTER_HORIZONTAL, Gravity.CENTER_VERTICAL), scale, bm, EnumSet.of(Gravity.CENTER_HORIZONTAL, Gravity.CENTER_VERTICAL), mGraphics.createPaint());
                // add a film strip filter
                FilmStrip.StripOrientation orientation = FilmStrip.StripOrientation.TopBottom;
                FilmStrip.SettingsFilmStrip s = ImageFilterFactory.modifiableTemplate(FilmStrip.SettingsFilmStrip.class);
                s.orientation().set(orientation);
                s.stripWidth().set(20.0F);

                // origBitmap must not be used after this point, as it has already been scaled into
                // bm; the thumbnail shows bm instead.
                mVideoThumb.setBitmap(bm.unwrap());
                origBitmap.destroy();
                try {
                    // The strip filter is applied to bm, whose pixels the thumbnail and the
                    // overlay then both display.
                    FilterStack.createWithOriginDimension(bm.getDimension()).run(Arrays.<FilterSettings>asList(s), bm);
                } catch (InterruptedException e) {
                    // An interrupt is not expected on the main thread, so it is rethrown unchecked
                    // instead of being handled.
                    throw new RuntimeException("forbidden interrupt in main", e);
                }

                // The overlay gets the thumbnail's measured size and is centered the same way, so
                // the two line up.
                mProgress = new ViewFilmStripProgress(getContext(), measuredWidth, measuredHeight);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                addView(mProgress, params);

                android.graphics.Bitmap bitmap = bm.unwrap();
                mProgress.setFilmStripBitmap(bitmap);
            }
        });

    }

    /**
     * Calls made before the layout callback has created the overlay are dropped, not stored for
     * later.
     */
    public void setProgress(float progress) {
        if (mProgress != null) {
            mProgress.setProgress(progress);
        }
    }
}
