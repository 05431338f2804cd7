/*
 * Article tile that inflates its content layout on a background thread, attaches it on the main
 * thread, and opens mLoaded once the child references are assigned. The setters first block on
 * mLoaded, so callers wait until inflation is done, then hand the actual view changes to the main
 * thread. Subtitle and price share one lock and are shown together as a single HTML-parsed line.
 * Each image setter clears the image frame before adding its view, so only the last call's image
 * remains.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewFixedAspectRatio;
import de.brilaro.cewe.applib.core.ui.views.MaskedFrameLayout;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.UtilAnimation;
import de.brilaro.cewe.applib.core.utils.UtilOrientation;
import de.brilaro.cewe.applib.core.utils.ViewThreads;
import de.brilaro.cewe.applib.core.utils.WDYHtml;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.IAsyncLoader;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.text.UtilText;
import de.brilaro.uni_image.BaseUniImage;
import de.brilaro.uni_image.UniImage;

import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

public class ViewTileArticle extends MaskedFrameLayout implements IAsyncLoader {
    /**
     * Opened by the background inflation after mContent, mTitle, mInfoButton, mImageFrame and
     * mJoinedSubtitle are assigned; every method touching those fields waits here first, because
     * they are null until then.
     */
    private final SimpleCondition mLoaded = new SimpleCondition();
    private TextView mJoinedSubtitle;
    private String mPrice = "";
    private String mSubtitle = "";
    /**
     * Guards the pair mSubtitle and mPrice, so when setSubtitle and setPrice run at once, the
     * later one builds the joined line from both latest values.
     */
    private Object mJoinedSubtitleLock = new Object();
    private TextView mTitle;
    private ViewFixedAspectRatio mContent;
    private ViewGroup mImageFrame;
    private FrameLayout mInfoButton;
    /**
     * Kept only so getInfoAction can return it; the click listener captures the runnable directly.
     */
    protected Runnable mInfoAction;
    private ViewThreads mViewThreads = new ViewThreads(this);

    public ViewTileArticle(final Context context) {
        this(context, null);
    }

    public ViewTileArticle(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewTileArticle(final Context context, final AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        // Taken on the constructing thread, so the background inflation runs at the same priority
        // as the code that created the tile.
        final int originalThreadPriority = Thread.currentThread().getPriority();
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ViewTileArticle, defStyle, 0);
        // Index 0 is the first attribute of the styleable; -1 means unset, and any value not above
        // 0 leaves the layout's own aspect ratio untouched.
        float aspectRatio = a.getFloat(0, -1f);
        a.recycle();
        if (UtilOrientation.isDeviceInLandscapeMode(context)) {
            setUseChildBackgroundAsMask(true);
        }

        // heavy inflation in bg
        UIController.asyncViewInit(() -> {
            Thread.currentThread().setPriority(originalThreadPriority);
            // Inflated without a parent so it can be built off the main thread; layout params are
            // supplied when it is added below.
            mContent = (ViewFixedAspectRatio) LayoutInflater.from(context).inflate(R.layout.tile_article, null);
            mContent.setDrawingCacheEnabled(true);
            mTitle = mContent.findViewById(R.id.product_title);
            mInfoButton = mContent.findViewById(R.id.info_button);
            mImageFrame = mContent.findViewById(R.id.image_frame);
            mJoinedSubtitle = mContent.findViewById(R.id.product_subtitle);
            if (aspectRatio > 0) {
                mContent.setAspectRatio(aspectRatio);
            }

            // Adding to the view tree is handed to the main thread, while the child lookups above
            // already ran on the background thread.
            main.run(() -> {
                addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            });
            // Signalled only after all child fields are set, so no waiter can see them null.
            mLoaded.signal();
        });
        // ViewGroups skip their own drawing by default; this turns drawing back on for the layout.
        setWillNotDraw(false);
    }

    public void setTitle(final String title) {
        mLoaded.awaitUninterruptibly();
        // HTML is parsed on the calling thread; only setText is passed to the main thread.
        final CharSequence processedText = WDYHtml.fromHtml(title, Html.FROM_HTML_MODE_COMPACT, null,
                new CustomTagHandler());
        main.run(() -> {
            mTitle.setText(processedText);
        });
    }

    public void setSubtitle(final String s) {
        synchronized (mJoinedSubtitleLock) {
            mSubtitle = s;
            setJoinedSubtitle();
        }
    }

    /**
     * Joins the non-blank strings, with the delimiter only between kept ones: (" | ", "Mug", " ",
     * "9.99") gives "Mug | 9.99", and all-blank input gives "".
     */
    private String joinNonBlankStrings(String delimiter, String... strings) {
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        for (String s : strings) {
            if (UtilText.isNotBlank(s)) {
                if (!first) {
                    sb.append(delimiter);
                }
                sb.append(s);
                first = false;
            }
        }
        return sb.toString();
    }

    /**
     * Callers hold mJoinedSubtitleLock, so mSubtitle and mPrice are read as a consistent pair; the
     * text view is hidden when the joined line is empty and shown otherwise.
     */
    private void setJoinedSubtitle() {
        mLoaded.awaitUninterruptibly();
        String joined = joinNonBlankStrings(" | ", mSubtitle, mPrice);
        final CharSequence processedText = WDYHtml.fromHtml(joined, Html.FROM_HTML_MODE_COMPACT, null,
                new CustomTagHandler());
        main.run(() -> {
            mJoinedSubtitle.setText(processedText);
            if (UtilText.isNotEmpty(joined)) {
                mJoinedSubtitle.setVisibility(View.VISIBLE);
            } else {
                mJoinedSubtitle.setVisibility(View.GONE);
            }
        });

    }

    public void setPrice(String s) {
        synchronized (mJoinedSubtitleLock) {
            mPrice = s;
            setJoinedSubtitle();
        }
    }

    /**
     * Makes the tile visible with an appearance animation, then loads the data-source image
     * asynchronously into a new image view; loading and error colors of 0 leave both states
     * transparent.
     */
    public void setImage(final DataSourcePool ds, final Id id) {
        mLoaded.awaitUninterruptibly();

        main.run(() -> {
            ViewTileArticle.this.setVisibility(View.VISIBLE);
            UtilAnimation.animateAppearance(ViewTileArticle.this);

            final ViewImage2 v = new ViewImage2(getContext());

            v.setLoadingColor(0);
            v.setErrorColor(0);
            v.setScaleTypeFitInside();
            v.setInfoButtonEnabled(true);
            v.setImageAsync(ds, id);
            // Clearing first makes repeated calls replace the image rather than stack views.
            mImageFrame.removeAllViews();
            mImageFrame.addView(v, LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
        });
    }

    /**
     * Unlike the data-source overload, this neither changes the tile's visibility nor animates it.
     */
    public void setImage(int resourceId) {
        mLoaded.awaitUninterruptibly();
        main.run(() -> {
            final ViewResourceImage image = new ViewResourceImage(getContext());
            image.setImageScaleType(ViewResourceImage.ScaleType.CENTER_CROP);
            image.setImageResource(resourceId);
            mImageFrame.removeAllViews();
            mImageFrame.addView(image, LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
        });
    }

    public void setImage(final String url) {
        setImage(url, null);
    }

    /**
     * The one-argument overload passes a null listener here.
     */
    public void setImage(final String url, final BaseUniImage.OnErrorListener listener) {
        mLoaded.awaitUninterruptibly();

        main.run(() -> {
            final UniImage image = new UniImage(getContext()); // ImageView
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setOnErrorListener(listener);
            image.setImageURI(url);
            mImageFrame.removeAllViews();
            mImageFrame.addView(image, LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
        });
    }

    public void setImagePadding(int left, int top, int right, int bottom) {
        mLoaded.awaitUninterruptibly();
        main.run(() -> mImageFrame.setPadding(left, top, right, bottom));
    }

    /**
     * The runnable is stored before waiting, so getInfoAction returns it even while inflation is
     * still running; the info button becomes visible only once a handler is set.
     */
    public void setInfoAction(final Runnable r) {
        mInfoAction = r;
        mLoaded.awaitUninterruptibly();
        main.run(() -> {
            mInfoButton.setVisibility(View.VISIBLE);
            mInfoButton.setOnClickListener(v -> r.run());

        });
    }

    public Runnable getInfoAction() {
        return mInfoAction;
    }


    @Override
    public void isLoaded() {
        mLoaded.awaitUninterruptibly();
    }

    /**
     * Synchronized on this view, so jobs are handed to mViewThreads one call at a time.
     */
    public synchronized void set(final Forked.Job job) {
        mViewThreads.switchThreadIgnoreInterrupt(job);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public ViewThreads getThreads() {
        return mViewThreads;
    }
}
