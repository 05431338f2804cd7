/*
 * Shows a product's details (title, subtitle, price, sub-product rows, texts and price disclaimer)
 * in a full-screen dialog, and keeps enough state to reopen that dialog later. The constructor
 * inflates the layout through UIController.asyncViewInit, stores the child views in fields and
 * then signals mLoaded. Each setter first waits on mLoaded and then posts its change through the
 * overridden post, which uses a Handler on the main looper. showAsDialog opens at most one dialog
 * at a time by way of a static flag, and a dismissal that counts as auto-closing stores the view's
 * class name and state in sSavedDialog. reopenDialog rebuilds the view by reflection, and
 * onRestoreInstanceState runs the reconstruction callback and shows the dialog again.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialog;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.android.views.scrollviews.FixedScrollView;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct.SubProductInfo;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewChoicePageLayout;
import de.brilaro.core.concurrent.TriggerCondition;

/**
 * Subclasses need a public constructor that takes only a Context, because restoreInstance creates
 * them through that constructor by reflection.
 */
public abstract class ViewProductInfo extends FrameLayout
{
    /**
     * Callback that rebuilds a restored view's content from the app's ViewContext and the enum
     * value saved in onSaveInstanceState; reconstructFrom rethrows any exception it throws as a
     * RuntimeException.
     */
    public interface ReconstructionMethod<EnumType>
    {
        void reconstruct(ViewContext viewContext, EnumType args) throws Exception;
    }

    /**
     * Bundle from the last dialog that closed by auto-closing, shared by all instances;
     * reopenDialog uses it and then clears it, and a normal dismissal sets it to null.
     */
    public static Bundle sSavedDialog;
    /**
     * True while any instance's dialog is showing; showAsDialog returns without opening a second
     * dialog while it is set, and the dismiss listener resets it.
     */
    private static boolean sInstanceIsOpen;

    /**
     * Created lazily by postDelayed on the main looper and used for every post of this view.
     */
    Handler mMainHandler;

    protected FullscreenDialog mDialog;

    protected ViewGroup mMainLayout;

    protected FixedScrollView mContentScrollView;
    protected TextView mTitle;
    protected TextView mSubtitle;
    protected TextView mPrice;
    protected ViewGroup mSubProductInfos;
    protected TextView mTeaser;
    protected TextView mMainText;
    protected ViewGroup mMainTextFrame;
    protected ViewGroup mTeaserFrame;
    protected TextView mPriceDisclaimer;
    protected TextView mDeliveryText;
    protected TextView mCategoriesText;
    protected ViewGroup mCategoriesTextFrame;
    protected ViewGroup mDeliveryTextFrame;

    protected ViewGroup mFooterFrame;


    /**
     * Signaled once the async init has filled all view fields. Setters and getFooterFrame block on
     * it so they never read null fields, and showAsDialog defers the dialog until it fires. The
     * condition is given this view's post method.
     */
    protected TriggerCondition mLoaded = new TriggerCondition(this::post);


    //Classes used for instance restoration:
    Enum mReconstructionArgs;
    /**
     * Not written to the bundle, since only the enum is saved; an instance built by
     * restoreInstance has a method here only if its subclass constructor sets one.
     */
    ReconstructionMethod mReconstructionMethod;

    public ViewProductInfo(Context context)
    {
        this(context, null);
    }

    public ViewProductInfo(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ViewProductInfo(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Inflation and the view lookups run in the async init; the inflated tree is attached to
        // this view later, on the main looper, through post.
        UIController.asyncViewInit(() ->
        {
            mMainLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.view_product_info, null);

            mContentScrollView = mMainLayout.findViewById(R.id.content_scrollview);
            mTitle = mMainLayout.findViewById(R.id.title);
            mSubtitle = mMainLayout.findViewById(R.id.subtitle);
            mPrice = mMainLayout.findViewById(R.id.price);
            mSubProductInfos = mMainLayout.findViewById(R.id.subproduct_infos);
            mTeaser = mMainLayout.findViewById(R.id.teaser);
            mMainText = mMainLayout.findViewById(R.id.main_text);
            mMainTextFrame = mMainLayout.findViewById(R.id.main_text_frame);
            mTeaserFrame = mMainLayout.findViewById(R.id.teaser_frame);
            mPriceDisclaimer = mMainLayout.findViewById(R.id.price_disclaimer);

            mDeliveryText = mMainLayout.findViewById(R.id.delivery_text);
            mDeliveryTextFrame = mMainLayout.findViewById(R.id.delivery_text_frame);

            mCategoriesText = mMainLayout.findViewById(R.id.categories_text);
            mCategoriesTextFrame = mMainLayout.findViewById(R.id.categories_text_frame);

            mFooterFrame = mMainLayout.findViewById(R.id.footer_frame);

            // With clipping turned off, content can scroll into the bottom padding that
            // updatePadding reserves for the disclaimer, instead of being cut off at the padding
            // edge.
            mContentScrollView.setClipToPadding(false);

            LinearLayout contentLayout = mMainLayout.findViewById(R.id.content_layout);
            // The bottom padding is three times the disclaimer's vertical padding; for example, a
            // dimension of 8 px gives 24 px of room below the last item.
            contentLayout.setPadding(contentLayout.getPaddingLeft(),
                                     contentLayout.getPaddingTop(),
                                     contentLayout.getPaddingRight(),
                                     context.getResources().getDimensionPixelSize(R.dimen.disclaimer_padding_vertical) * 3);

            // Setting the colours and calling addView change the view tree, so they are posted to
            // the main looper instead of running in the init block.
            post(() ->
                 {
                     //noinspection deprecation
                     mPriceDisclaimer.setBackgroundColor(context.getResources().getColor(R.color.disclaimer_background_light));
                     mPriceDisclaimer.setTextColor(Color.BLACK);

                     this.addView(mMainLayout);
                 });

            // Setters that wait on this signal post their updates after the addView above, and
            // posts with the same delay on the main looper run in order.
            mLoaded.signal();

        });


    }


    /**
     * Blocks the caller until the layout is loaded, then returns the footer container for
     * subclasses to fill. Nothing here is posted, so callers change the returned group themselves.
     */
    public ViewGroup getFooterFrame() throws InterruptedException
    {
        mLoaded.await();
        return mFooterFrame;
    }

    public void addToSubProductInfos(View view, LinearLayout.LayoutParams params) throws InterruptedException
    {
        mLoaded.await();

        // Posted so the view tree is changed on the main looper; the add happens after this method
        // returns.
        post(() -> mSubProductInfos.addView(view, params));
    }

    /**
     * Adds a row for spi and, when asked, a full-width spacer whose height is the separator
     * dimension cut to an int (1.5 px becomes 1 px). Both adds go through the same handler, so the
     * spacer follows its row.
     */
    public void addSubProductInfo(SubProductInfo spi, boolean addSeparator) throws InterruptedException
    {
        ViewSubProductInfo item = new ViewSubProductInfo(getContext());
        LinearLayout.LayoutParams params;

        // setSubProductInfo blocks until the row's own layout has loaded, so this call can wait
        // before the row is even added.
        item.setSubProductInfo(spi);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addToSubProductInfos(item, params);
        if(addSeparator)
        {
            View separator = new View(getContext());

            int height = (int) (getContext().getResources().getDimension(R.dimen.subproduct_info_separator_height));
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            addToSubProductInfos(separator, params);
        }
    }

    public void setTitle(String title) throws InterruptedException
    {
        mLoaded.await();
        post(() -> mTitle.setText(title));
    }

    public void setSubtitle(String subtitle) throws InterruptedException
    {
        mLoaded.await();
        post(() -> mSubtitle.setText(subtitle));
    }

    public void setPrice(String price) throws InterruptedException
    {
        mLoaded.await();
        post(() -> mPrice.setText(price));
    }

    /**
     * A null text hides the whole frame, and a later non-null text shows it again, so callers can
     * toggle the section. The categories, teaser and delivery setters follow the same rule.
     */
    public void setMainText(String text) throws InterruptedException
    {
        mLoaded.await();
        post(() ->
             {
                 if(text == null)
                     mMainTextFrame.setVisibility(View.GONE);
                 else
                 {
                     mMainTextFrame.setVisibility(View.VISIBLE);
                     mMainText.setText(text);
                 }
             });
    }

    public void setCategoriesText(String text) throws InterruptedException
    {
        mLoaded.await();
        post(() ->
             {
                 if(text == null)
                     mCategoriesTextFrame.setVisibility(View.GONE);
                 else
                 {
                     mCategoriesTextFrame.setVisibility(View.VISIBLE);
                     mCategoriesText.setText(text);
                 }
             });
    }

    public void setTeaserText(String teaser) throws InterruptedException
    {
        mLoaded.await();
        post(() ->
             {
                 if(teaser == null)
                     mTeaserFrame.setVisibility(View.GONE);
                 else
                 {
                     mTeaserFrame.setVisibility(View.VISIBLE);
                     mTeaser.setText(teaser);
                 }
             });
    }

    public void setDeliveryText(String delivery) throws InterruptedException
    {
        mLoaded.await();
        post(() ->
             {
                 if(delivery == null)
                     mDeliveryTextFrame.setVisibility(View.GONE);
                 else
                 {
                     mDeliveryTextFrame.setVisibility(View.VISIBLE);
                     mDeliveryText.setText(delivery);
                 }
             });
    }

    /**
     * The config is posted to the main looper, like the other setters. Padding is recomputed 100 ms later
     * so that it picks up the disclaimer's new measured height; onMeasure recomputes it as well.
     */
    public void setDisclaimerConfig(DisclaimerConfig config) throws InterruptedException
    {
        mLoaded.await();
        post(() -> ViewChoicePageLayout.setDisclaimerConfig(mPriceDisclaimer, config));
        main.runDelayed(() -> updatePadding(), 100L);
    }

    /**
     * Routing post through postDelayed with no delay sends both calls to mMainHandler.
     */
    @Override
    public boolean post(Runnable action)
    {
        return postDelayed(action, 0);
    }

    /**
     * Posts to a handler on the main looper instead of the view's own queue, so runnables
     * also run while the view is not attached to a window.
     */
    @Override
    public boolean postDelayed(Runnable action, long delayMillis)
    {
        if(mMainHandler == null)
            mMainHandler = new Handler(Looper.getMainLooper());

        return mMainHandler.postDelayed(action, delayMillis);
    }


    /**
     * Stores the concrete class name under "__class" and the view's own state under "__state";
     * restoreInstance reads both back.
     */
    public static Bundle saveInstanceBundle(ViewProductInfo v)
    {
        Bundle bundle = new Bundle();
        bundle.putString("__class", v.getClass().getName());
        bundle.putParcelable("__state", v.onSaveInstanceState());
        return bundle;
    }

    /**
     * Creates the saved class through its public Context constructor and restores its state, which
     * also shows the dialog again. A missing class or a failed reflective call is rethrown as a
     * RuntimeException.
     */
    public static View restoreInstance(Bundle bundle, Context context)
    {
        try
        {
            ViewProductInfo view = ((ViewProductInfo) Class.forName(bundle.getString("__class")).getConstructor(Context.class).newInstance(context));
            view.onRestoreInstanceState(bundle.getParcelable("__state"));
            return view;
        }
        catch(Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }


    /**
     * Stores an enum as its class name under key + "_class" and its ordinal under key + "_ord"; a
     * null enum writes nothing. For example, key "enum" with ordinal 2 writes "enum_class" and
     * "enum_ord" = 2.
     */
    public static void putEnum(Bundle bundle, String key, Enum e)
    {
        if(e==null)
            return;
        bundle.putString(key + "_class", e.getClass().getName());
        bundle.putInt(key + "_ord", e.ordinal());
    }

    /**
     * Reverses putEnum by calling the class's static values() and indexing it with the stored
     * ordinal, so ordinal 2 returns values()[2]. It returns null when no class name was stored.
     */
    public static Enum getEnum(Bundle bundle, String key)
    {
        try
        {
            final String clazzName = bundle.getString(key + "_class");
            if(clazzName == null)
                return null;
            final Class<?> clazz = Class.forName(clazzName);
            final Object[] objects = (Object[]) clazz.getMethod("values").invoke(clazz);
            return (Enum) objects[bundle.getInt(key + "_ord")];
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Nests the FrameLayout state under "super" so that onRestoreInstanceState can hand it back
     * unchanged.
     */
    @Override
    protected Bundle onSaveInstanceState()
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable("super", super.onSaveInstanceState());
        putEnum(bundle, "enum", mReconstructionArgs);
        return bundle;
    }

    /**
     * Records the callback and the enum used when the view is rebuilt; only the enum goes into the
     * saved state.
     */
    public <X> void setReconstructionMethod(ReconstructionMethod<X> m, Enum enumValue)
    {
        mReconstructionArgs = enumValue;
        mReconstructionMethod = m;
    }

    /**
     * Runs the reconstruction method only when UIS_MainStart has a live instance and a method is
     * set. Otherwise nothing is rebuilt, but onRestoreInstanceState still shows the dialog.
     */
    protected void reconstructFrom(Bundle bundle)
    {
        try
        {
            final UIS_MainStart inst = UIS_MainStart.getInstance();
            if(inst != null)
            {
                if(mReconstructionMethod != null)
                    mReconstructionMethod.reconstruct(inst.getViewContext(), getEnum(bundle, "enum"));
            }
        }
        catch(Exception ex)
        {
            //called from onRestoreInstanceState
            throw new RuntimeException(ex);
        }

    }

    /**
     * Expects the Bundle produced by onSaveInstanceState; any other Parcelable fails the cast.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        reconstructFrom(bundle);
        showAsDialog();
    }

    public void showAsDialog()
    {
        // Waits for mLoaded before building the dialog, so the content is already inflated; the
        // next button only dismisses.
        mLoaded.then(() ->
                     {
                         if(sInstanceIsOpen)
                             return; //Nothing to do

                         sInstanceIsOpen = true;

                         final FullscreenDialogBuilder builder = UtilDialog.createFullscreen(getContext(), this, getContext().getString(R.string.st_tile_title_pip));
                         builder.setNextButtonListener(Dialog::dismiss);
                         mDialog = builder.create();
                         mDialog.setOnDismissListener((dialog, resultOk) ->
                                                      {

                                                          // Only an auto-closing dismissal keeps the state for
                                                          // reopenDialog; any other dismissal drops the saved
                                                          // bundle.
                                                          if(FullscreenDialog.isAutoClosing(mDialog))
                                                          {
                                                              sSavedDialog = saveInstanceBundle(ViewProductInfo.this);
                                                          }
                                                          else
                                                              sSavedDialog = null;

                                                          sInstanceIsOpen = false;


                                                      });
                         mDialog.show();
                     });
    }

    /**
     * The restored view is not kept here, because restoreInstance already shows it as a dialog;
     * clearing the bundle afterwards means it is reopened only once.
     */
    public static void reopenDialog(Context context)
    {
        if(sSavedDialog != null)
        {
            //restoring the instance shows the dialog again
            restoreInstance(sSavedDialog, context);
            sSavedDialog = null;
        }
    }

    /**
     * Each measure pass brings the scroll view's bottom padding back in line with the disclaimer's
     * measured height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updatePadding();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);


    }


    /**
     * Returns early when the padding already matches, so calling it from onMeasure does not change
     * the padding and request another layout on every pass. For example, a 48 px disclaimer gives
     * the scroll view 48 px of bottom padding.
     */
    private void updatePadding()
    {
        int disclaimerHeight = mPriceDisclaimer.getMeasuredHeight();

        if(mContentScrollView.getPaddingBottom() == disclaimerHeight)
            return;

        mContentScrollView.setPadding(mContentScrollView.getPaddingLeft(),
                                      mContentScrollView.getPaddingTop(),
                                      mContentScrollView.getPaddingRight(),
                                      disclaimerHeight);
    }


}
