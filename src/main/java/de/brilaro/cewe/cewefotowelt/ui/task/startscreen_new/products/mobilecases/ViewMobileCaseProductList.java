/*
 * Shows the phone-case categories for one device in a list with a price disclaimer below it, and
 * lets the user change the device or open category info. Construction inflates the layout on a
 * background thread through init and signals mLoaded. setDeviceMarketingName then builds an
 * AdapterCaseCategories on a worker thread and waits on mLoaded before attaching it on the main
 * thread. When no device name is given, getInitialModel picks one from device detection or falls
 * back to the first known device. Scroll state, the chosen name and a pending device-selection
 * fragment id survive new instances through a static bundle, and configuration changes through a
 * local one.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.mobilecases;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.applib_mobilecase.DeviceDetector;
import de.brilaro.applib_mobilecase.WCIFactory;
import de.brilaro.applib_mobilecase.device_selection.DeviceSelectionActivity;
import de.brilaro.applib_mobilecase.model.state.CaseStateCategory;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.applib.core.utils.ActivityLauncherFragment;
import de.brilaro.cewe.applib.core.utils.ViewThreads;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.BackbuttonListener;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.log.Log;
import de.brilaro.device_db.Device;
import de.brilaro.dsError.UtilDSError;
import de.brilaro.http_utils.SimpleHttp;
import de.brilaro.view_utils.ViewState;

import java.io.IOException;

import org.slf4j.LoggerFactory;

public class ViewMobileCaseProductList extends LoadingFrame implements AdapterCaseCategories.Listener, BackbuttonListener
{

    /**
     * Runs this view's background work: init uses its thread group, setDeviceMarketingName uses
     * switchThread, and its main method carries the steps that touch views.
     */
    ViewThreads mViewThreads = new ViewThreads(this);

    /**
     * Shared by all instances and guarded by the class lock. saveState writes it on detach, and
     * the next constructor takes it and clears it, so a recreated list restores the last device
     * and scroll position once.
     */
    static Bundle mLastState;

    /**
     * Signaled once init has inflated mLayout and found mList and mDisclaimer. onMeasure,
     * saveBundle and the adapter step check it or wait on it before touching those fields, and
     * onConfigurationChanged resets it before inflating again.
     */
    SimpleCondition mLoaded = new SimpleCondition();
    View mLayout;
    RecyclerView mList;
    HtmlTextView mDisclaimer;
    String mDeviceMarketingName;
    /**
     * Id of the launcher fragment of an open device selection, or null. It is saved in the bundle
     * so that the result can be linked again after recreation.
     */
    String mSelectionFragment;

    public ViewMobileCaseProductList(Context context)
    {
        this(context, null);
    }

    /**
     * A saved static state overrides the passed name, so a recreated view reopens the last device.
     * The state is taken and cleared under the class lock, so only one instance consumes it. A
     * null name makes getInitialModel choose the device.
     */
    public ViewMobileCaseProductList(Context context, String deviceMarketingName)
    {
        super(context);
        final Bundle state;
        synchronized ((ViewMobileCaseProductList.class))
        {
            if (mLastState != null)
            {
                state = mLastState;
                deviceMarketingName = state.getString("marketingName");
                mLastState = null;
            }
            else
            {
                state = null;
            }
        }

        mDeviceMarketingName = deviceMarketingName;
        init(deviceMarketingName, state);

    }

    /**
     * Inflates the layout off the UI thread, hands the disclaimer text to the main thread and
     * signals mLoaded, and only then starts loading the device. An InterruptedException ends the
     * task without loading.
     */
    protected void init(final String deviceMarketingName, final Bundle state)
    {
        UIController.asyncViewInitAtRuntime(mViewThreads.threadGroup, this, () -> {
            try
            {
                mLayout = LayoutInflater.from(getContext()).inflate(R.layout.view_mobilecase_product_list, this, false);
                mList = (RecyclerView) mLayout.findViewById(R.id.list);
                mDisclaimer = (HtmlTextView) mLayout.findViewById(R.id.disclaimer);
                mDisclaimer.setOnClickListener(v -> onClickedDisclaimer());
                mList.setHasFixedSize(true);
                String disclaimer = PriceDisclaimer.getPriceDisclaimer(getContext(),
                                                                       PriceDisclaimer.DisclaimerType.NORMAL, true);
                main.runNow(() -> mDisclaimer.setText(disclaimer));


                // Signaled before the device load starts, because the worker in
                // setDeviceMarketingName waits on it before it uses mList.
                mLoaded.signal();


                setDeviceMarketingName(deviceMarketingName, state);
            }
            catch (InterruptedException ignored)
            {
            }
        });
    }


    /**
     * Returns the device name to show and whether it came from detection. Tablets always get the
     * first known device with false. On phones the detected marketing name, if there is one, is
     * looked up, and the first match is used only if it has at least one case category. Example: a
     * detected phone whose first model has no categories falls back to the first known device and
     * reports false.
     */
    protected static Pair<String, Boolean> getInitialModel(Context context)
            throws InterruptedException, IOException, SimpleHttp.UnexpectedResponse
    {
        boolean isProduct = false;
        if (UIProperties.IsScreenTablet())
        {
            return new Pair<>(WCIFactory.createWCI(context).getDeviceNames(null)[0], false);
        }

        DeviceDetector detector = DeviceDetector.getInstance(context);
        Device dev = detector.detectDevice();


        String deviceMarketingName = null;
        if (dev != null)
        {
            deviceMarketingName = dev.getMarketingName();
            isProduct = true;
        }

        // isProduct stays false when detection found nothing, so the pair then reports a device
        // that was not detected, even if this lookup succeeds.
        String[] deviceModels = WCIFactory.createWCI(context).getDeviceNames(deviceMarketingName);
        if (deviceModels.length != 0 &&
                CaseStateCategory.getDeviceCategories(context, deviceModels[0]).size() != 0)
        {
            Pair<String, Boolean> pair = new Pair<>(deviceModels[0], isProduct);
            Log.d(ViewMobileCaseProductList.class, pair.toString());
            return pair;
        }

        // no usable detected device: fall back to the first known device
        return new Pair<>(WCIFactory.createWCI(context).getDeviceNames(null)[0], false);
    }

    public void setDeviceMarketingName(final String deviceMarketingName)
    {
        setDeviceMarketingName(deviceMarketingName, null);
    }

    /**
     * Synchronized so that overlapping calls set up their work one after another. Each call shows
     * the loading view and hands the load to switchThread. If the load fails, name still holds the
     * requested name, so the retry view reloads the same device. When getInitialModel itself
     * failed, that name is null and a retry runs detection again.
     */
    protected synchronized void setDeviceMarketingName(final String deviceMarketingName, final Bundle state)
    {
        switchToLoadingView();

        mViewThreads.switchThread(() -> {
            String name = deviceMarketingName;
            try
            {
                Pair<String, Boolean> initialModel = deviceMarketingName == null
                                                     ? getInitialModel(getContext())
                                                     : null;

                // An explicit name counts as a user choice, so the adapter gets true; only an
                // auto-chosen name carries the detection flag from getInitialModel.
                name = deviceMarketingName == null
                       ? initialModel.first
                       : deviceMarketingName;
                mDeviceMarketingName = name;
                AdapterCaseCategories adapter = new AdapterCaseCategories(
                        getContext(), name, deviceMarketingName == null
                        ? initialModel.second
                        : true,
                        this);

                // Blocks the worker until init has inflated the layout, because mList is used
                // next.
                mLoaded.await();

                mViewThreads.main(() -> {
                    mList.setAdapter(adapter);
                    switchToView(mLayout, null);
                    // Runs 100 ms after the adapter is attached, so restoring the saved scroll
                    // state and relinking a pending device selection happen after the list is
                    // shown.
                    main.runDelayed(100L, () -> {
                        if (state != null)
                        {
                            ViewState.restore(mList, state);

                            String selectionFragment = state.getString("selectionFragment");
                            // Attaches this view again as the listener of a selection started
                            // before recreation, so its result still reaches onDeviceSelection.
                            if (selectionFragment != null)
                                DeviceSelection.linkResult(getContext(), selectionFragment, this::onDeviceSelection);
                        }
                    });
                });
            }
            catch (Throwable throwable)
            {
                // Interrupts end the task quietly; only other failures show the retry view.
                if (Interrupt.traceContainsInterrupt(throwable))
                {
                    return;
                }

                onError(name, throwable);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Sets the list's bottom padding to the disclaimer's measured height. This is skipped
        // until mLoaded shows that both views exist.
        if (mLoaded.isSignaled())
        {
            mList.setPadding(mList.getPaddingLeft(), mList.getPaddingTop(),
                             mList.getPaddingRight(), mDisclaimer.getMeasuredHeight());
        }


    }

    /**
     * Opens the price list going forward, at the first article category of the mobile-case group,
     * with the standard side-menu categories.
     */
    protected void onClickedDisclaimer()
    {
        ProjectSpecifics.switchToUISPriceList(
                UIStates.UIDirection.Forward,
                UIController.getInstance(getContext()),
                "",
                UIController.getInstance(getContext()).getPriceListCategoriesForStandardSideMenu(),
                PriceListCategories.MOBILECASE.getArticleCategories()[0],
                null
                                             );
    }

    /**
     * Shows a tappable error layout, and tapping it retries the load for previousSelectedName. A
     * null name means detection runs again.
     */
    protected void onError(final String previousSelectedName, Throwable throwable)
    {
        Log.e(getClass(), throwable);

        View listView = LayoutInflater.from(getContext()).
                inflate(R.layout.view_mobilecase_product_list_no_internet, this, false);
        listView.setOnClickListener(v -> setDeviceMarketingName(previousSelectedName));

        switchToView(listView, null);
    }

    @Override
    public void onClickedChangeDevice()
    {
        // Runs behind a waiting dialog, because getInitialModel may detect the device and query
        // device names before the selection screen opens. Both the auto-chosen device and the
        // current name go to the selection activity. The returned fragment id is stored so that
        // saveBundle can keep it.
        WaitingDialog.forRunnable(getContext(), false, null, () -> {

            try
            {
                UtilDSError.handleErrors(getContext(), false,
                        () -> {
                            String deviceName = getInitialModel(getContext()).first;
                            mSelectionFragment = DeviceSelection.launch(UtilsAndroid.contextToActivity(getContext()),
                                                                        deviceName, mDeviceMarketingName,
                                                                        this::onDeviceSelection);
                        }
                                        );
            }
            catch (Exception e)
            {
                LoggerFactory.getLogger(ViewMobileCaseProductList.class).error("Got interrupted:\n" + e);
            }
        });

    }

    /**
     * Clears the pending fragment id first, since the selection has finished. A null intent keeps
     * the current device; otherwise the new device loads later through runLater.
     */
    protected void onDeviceSelection(Intent intent)
    {
        mSelectionFragment = null;
        if (intent != null)
        {
            main.runLater(() -> setDeviceMarketingName(
                    DeviceSelectionActivity.getDeviceFromActivityResult(intent)));
        }

    }

    @Override
    public void onClickedCategory(CaseStateCategory category)
    {

    }

    /**
     * Opens a dialog with the category's texts, its lowest price and its shipping time.
     */
    @Override
    public void onClickedInfo(CaseStateCategory category)
    {

        ViewProductInfo_CaseCategory viewProductInfo_CaseCategory = new ViewProductInfo_CaseCategory(getContext());
        viewProductInfo_CaseCategory.setCaseCategory(category);
        viewProductInfo_CaseCategory.showAsDialog();
    }

    /**
     * Returns null until the layout exists. Otherwise it returns the list's saved view state plus
     * the current name and the pending fragment id, under the keys that the constructor and
     * setDeviceMarketingName read.
     */
    Bundle saveBundle()
    {
        if (mLoaded.isSignaled())
        {
            Bundle bundle = new Bundle();
            bundle = ViewState.save(mList);
            bundle.putString("marketingName", mDeviceMarketingName);
            bundle.putString("selectionFragment", mSelectionFragment);
            return bundle;
        }
        return null;

    }

    /**
     * Stores the state for the next instance under the same class lock that the constructor uses.
     * A view that never finished loading clears any older state instead of leaving it in place.
     */
    void saveState()
    {
        synchronized ((ViewMobileCaseProductList.class))
        {
            if (mLoaded.isSignaled())
            {
                mLastState = saveBundle();
            }
            else
            {
                mLastState = null;
            }
        }
    }


    /**
     * State is saved before anything else, because after mLoaded.reset saveBundle returns null.
     * init then rebuilds the layout for the new configuration and reloads the same device with
     * that state.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        Bundle bundle = saveBundle();

        super.onConfigurationChanged(newConfig);
        switchToLoadingView();
        mLoaded.reset();
        init(mDeviceMarketingName, bundle);


    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        saveState();
    }

    /**
     * Drops any saved state, so the next instance starts from the passed name or from detection.
     */
    public static void clearState()
    {
        mLastState = null;
    }

    @Override
    public boolean onClickBackButton()
    {

        // Returns false, which leaves back handling to the caller.
        return false;
    }

    /**
     * Routes the device-selection result to an OnResult callback, both at launch and, through the
     * fragment id, after recreation. The result code is ignored and only the intent is passed on.
     */
    private static class DeviceSelection
    {

        /**
         * Returns the launcher fragment's id, which callers keep so they can link the result again
         * later.
         */
        public static String launch(Context ctx, String deviceName, String marketingName, OnResult onResult)
                throws InterruptedException
        {
            return ActivityLauncherFragment.launchIntent(ctx,
                                                         DeviceSelectionActivity.makeStartIntent(ctx, deviceName,
                                                                                                 marketingName),
                                                         (resultCode, intent) -> {
                                                             onResult.onResult(intent);
                                                             return null;
                                                         });
        }

        public static void linkResult(Context ctx, String fragmentId, OnResult onResult)
        {
            ActivityLauncherFragment
                    .setListenerOf(ctx, fragmentId, (resultCode, intent) -> {
                        onResult.onResult(intent);
                        return null;
                    });
        }

        public interface OnResult
        {

            void onResult(Intent intent);
        }
    }
}
