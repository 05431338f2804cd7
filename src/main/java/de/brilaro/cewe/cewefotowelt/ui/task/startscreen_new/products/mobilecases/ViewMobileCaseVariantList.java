/*
 * Shows the case variants of one case category as a list with a price disclaimer, and goes back to
 * the previous category choice on back. init inflates the layout in the background and signals
 * mLoaded. setCaseData then waits for it on a worker thread, builds an AdapterCaseVariants and
 * attaches it on the main thread. A generation counter keeps errors from stale data sets from
 * being reported. mErrorLock keeps to one error dialog at a time; its retry reloads the same data
 * and its cancel goes back.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.mobilecases;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.applib_mobilecase.model.state.CaseStateCategory;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.applib.core.utils.ViewThreads;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilActionbar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilSelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.BackbuttonListener;
import de.brilaro.core.concurrent.TriggerCondition;

import org.slf4j.LoggerFactory;

import std.concurrent.FlatLock;

public class ViewMobileCaseVariantList extends LoadingFrame implements BackbuttonListener
{
    ViewContext mViewContext;
    ViewThreads mViewThreads = new ViewThreads(this);

    /**
     * Signaled after init has found mList and mDisclaimer, and reset on a configuration change
     * before inflating again.
     */
    TriggerCondition mLoaded = new TriggerCondition();

    CaseStateCategory mCaseData;

    RecyclerView mList;
    TextView mDisclaimer;
    /**
     * Raised by each setCaseData call. Each adapter captures the value it was created with and
     * reports errors only while the two still match. Example: an adapter from generation 3 stays
     * silent once a newer call has made mGeneration 4.
     */
    int mGeneration;
    View mLayout;
    /**
     * Held while an error dialog is open, and released by either of its buttons.
     */
    FlatLock mErrorLock = new FlatLock();

    public ViewMobileCaseVariantList(ViewContext viewContext)
    {
        super(viewContext.getContext());
        mViewContext = viewContext;
        init();
    }


    protected void init()
    {
        final Context context = getContext();

        // The up action is set on every init, including after configuration changes.
        mViewContext.getActionbarConfigurator().setHierarchyUpAction((item) -> onClickBackButton());

        UIController.asyncViewInitAtRuntime(mViewThreads.threadGroup, this, () -> {
            try
            {
                mLayout = LayoutInflater.from(getContext()).inflate(R.layout.view_mobilecase_variant_list, this, false);
                mList = (RecyclerView) mLayout.findViewById(R.id.list);
                mDisclaimer = (TextView) mLayout.findViewById(R.id.disclaimer);
                String disclaimer = PriceDisclaimer
                        .getPriceDisclaimer(context, PriceDisclaimer.DisclaimerType.NORMAL, true);
                main.runNow(() -> mDisclaimer.setText(disclaimer));
                mLoaded.signal();
            }
            catch (InterruptedException ignored)
            {
            }
        });
    }

    /**
     * Synchronized so that generation numbers follow the order of the calls.
     */
    public synchronized void setCaseData(final CaseStateCategory data)
    {
        mCaseData = data;
        final int generation = ++mGeneration;
        switchToLoadingView();

        String title = getContext().getString(R.string.mc_product_variant);

        try
        {
            // A NullPointerException while configuring the action bar is only logged, and the load
            // goes on.
            UtilActionbar.configureWithTitle(mViewContext, true, title, null, this::onClickBackButton);
        }
        catch (NullPointerException e)
        {
            LoggerFactory.getLogger(getClass()).error("Could not configure actionbar!", e);
        }
        mViewThreads.switchThreadIgnoreInterrupt(() -> {

            mLoaded.await();
            AdapterCaseVariants adapter = new AdapterCaseVariants(getContext(), data)
            {
                @Override
                protected void onError(Throwable throwable)
                {
                    // only report errors of the most recent data set
                    if (generation == ViewMobileCaseVariantList.this.mGeneration)
                        ViewMobileCaseVariantList.this.onError(throwable);
                }
            };

            mViewThreads.main(() -> {
                mList.setAdapter(adapter);
            });

            switchToView(mLayout, null);
        });

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Skipped until init has found both views, since it reads the disclaimer height and pads
        // the list with it.
        if (mLoaded.isSignaled())
        {
            mList.setPadding(mList.getPaddingLeft(), mList.getPaddingTop(),
                             mList.getPaddingRight(), mDisclaimer.getMeasuredHeight());
            // the list measured with that padding: measured before it, it lays out no rows
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onClickBackButton()
    {
        // Builds the previous selection state from the current category and switches to it, so a
        // back press here is always reported as handled.
        SelectionStateDeinDesignCases choice = new SelectionStateDeinDesignCases(mCaseData);
        UtilSelectionState.switchToPrevChoice(mViewContext, choice);
        return true;
    }

    protected synchronized void onError(Throwable throwable)
    {

        // tryLock fails while a dialog is open, so further errors are dropped until a button
        // releases the lock.
        if (mErrorLock.tryLock())
        {
            Dlg.fixShowError(getContext(), true, throwable,
                             () -> {
                                 setCaseData(mCaseData);
                                 mErrorLock.unlock();


                             },
                             () -> {
                                 onClickBackButton();
                                 mErrorLock.unlock();
                             });
        }

    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        // Inflates again for the new configuration and reloads mCaseData. This raises the
        // generation, so errors from the old adapter are ignored.
        super.onConfigurationChanged(newConfig);
        mLoaded.reset();
        switchToLoadingView();
        init();
        setCaseData(mCaseData);

    }


}
