/*
 * Builds a white bottom-sheet panel that shows the selected store's name, address and distance, an
 * action button and, when the subclass asks for one, an extra view loaded off the main thread. The
 * constructor builds the whole layout once and uses the device orientation to stack the parts or
 * place them side by side. The constructor calls the subclass hooks hasExtraView, getButtonText
 * and showCloseButton, so under Java's initialisation order they cannot rely on subclass fields.
 * onStoreSelected records the store, refreshes the address and starts the extra-view load, and its
 * result is applied only if that store is still the latest one. openView and closeView drive a
 * parent BottomSheetBehavior, which must be set first.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.android.core.utils.UtilOrientation;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.Compat;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.concurrent.ThreadUtils;

import java.util.Locale;

public abstract class AbsExtraBottomView extends LinearLayout {

    /**
     * Stays null until setParentBottomSheetBehavior is called; until then openView, closeView and
     * setBottomSheetCallback do nothing.
     */
    private BottomSheetBehavior mParentBehavior;
    private View mExtraView;
    /**
     * Only openView and closeView change this, so it does not follow sheet state changes made any
     * other way, such as dragging.
     */
    private boolean mIsOpen = false;
    /**
     * The latest store passed to onStoreSelected. It is given to the button listener, and
     * background results are compared against it by reference to drop stale ones.
     */
    private StoreLocation mLastLocation = null;
    /**
     * This and mViewPleaseWait are created only when hasExtraView() is true during construction,
     * which is why onStoreSelected returns before touching them otherwise.
     */
    private FrameLayout mExtraViewContainer;
    /**
     * Thread of the pending extra-view load, handed back to
     * ThreadUtils.switchThreadIgnoreInterrupt each time a new store is selected.
     */
    private Thread mCurrentViewThread;
    private ViewPleaseWait mViewPleaseWait;
    private Runnable mOnOpen;
    private Runnable mOnClose;
    private Button mActionButton;
    private ViewAddress mViewAddress;
    private UIController mController;

    public AbsExtraBottomView(Context context) {
        super(context);
        mController = UIController.getInstance(context);
        setBackgroundColor(Color.WHITE);

        // Orientation is read only here, and no later method in this class rebuilds the layout.
        boolean isInLandscape = UtilOrientation.isDeviceInLandscapeMode(context);

        LinearLayout llContent = new LinearLayout(getContext());
        llContent.setGravity(Gravity.CENTER);
        if (isInLandscape) {
            llContent.setOrientation(HORIZONTAL);
        } else {
            llContent.setOrientation(VERTICAL);
        }
        setOrientation(VERTICAL);
        setOnClickListener((v) -> {
            //Just stop event propagation to parent view
        });
        setGravity(Gravity.CENTER);
        mViewAddress = new ViewAddress(getContext());
        mViewAddress.setId(Compat.generateViewId());
        mViewAddress.setPadding(UIProperties.dipToPix(20), UIProperties.GetPadding() * 3, UIProperties.dipToPix(20), UIProperties.GetPadding());
        mViewAddress.setGravity(Gravity.LEFT);

        // Example: a 1080 px wide controller in landscape with an extra view gives the address
        // 1080 / 2 = 540 px. In portrait without an extra view the height is fixed at controller
        // height / 2.4, so 1920 gives 800 px; every other case wraps its content.
        RelativeLayout.LayoutParams paramsToSAddress = new RelativeLayout.LayoutParams(isInLandscape && hasExtraView() ? mController.getWidth() / 2 : ViewGroup.LayoutParams.MATCH_PARENT,
                hasExtraView() || isInLandscape ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (mController.getHeight() / 2.4));

        // In portrait the address goes first, above the divider and the extra view. In landscape
        // it is added after the extra container, so it ends up on the right.
        if (!isInLandscape) {
            llContent.addView(mViewAddress, paramsToSAddress);
        }

        if (hasExtraView()) {

            if (!isInLandscape) {
                View v = new View(getContext());
                v.setBackgroundColor(Color.LTGRAY);
                llContent.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIProperties.dipToPix(2)));
            }

            mExtraViewContainer = new FrameLayout(getContext());
            // Landscape gives the extra area half the controller width; portrait fixes its height
            // at a quarter, e.g. 1920 / 4 = 480 px.
            llContent.addView(mExtraViewContainer, new ViewGroup.LayoutParams(isInLandscape ? mController.getWidth() / 2 : ViewGroup.LayoutParams.MATCH_PARENT, !isInLandscape ? mController.getHeight() / 4 :ViewGroup.LayoutParams.WRAP_CONTENT));

            // The wait indicator lives inside the same container as the extra view, so
            // onStoreSelected can swap one for the other in the same space.
            mViewPleaseWait = new ViewPleaseWait(getContext());
            mExtraViewContainer.addView(mViewPleaseWait, new ViewGroup.LayoutParams(isInLandscape ? mController.getWidth() / 2 : ViewGroup.LayoutParams.MATCH_PARENT, !isInLandscape ? mController.getHeight() / 4 : ViewGroup.LayoutParams.WRAP_CONTENT));

        }

        if (isInLandscape) {
            llContent.addView(mViewAddress, paramsToSAddress);
        }

        addView(llContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));



        // Inflated against this layout without attaching, so the XML attributes resolve for a
        // LinearLayout parent while the explicit params below decide size and margin.
        mActionButton =  (Button) LayoutInflater.from(getContext()).inflate(R.layout.raised_navigation_button, this, false);
        mActionButton.setOnClickListener(v -> {
            // The listener is fetched on every click rather than cached. It receives
            // mLastLocation, which is still null if no store has been selected yet.
            ExtraViewButtonClickListener listener = getButtonClickListener();
            if(listener != null) {
                listener.onClick(v, mLastLocation);
            }
        });
        mActionButton.setText(getButtonText());

        // Button width is the controller width divided by 1.8, e.g. 1080 / 1.8 = 600 px.
        LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams((int) (mController.getWidth()/1.8f), ViewGroup.LayoutParams.WRAP_CONTENT);
        btnLayoutParams.setMargins(0,0,0,UIProperties.dipToPix(16));
        addView(mActionButton, btnLayoutParams);



    }

//<editor-fold desc="open/close stuff">
    public boolean isOpen() {
        return mIsOpen;
    }

    public void setParentBottomSheetBehavior(BottomSheetBehavior behavior) {
        mParentBehavior = behavior;
    }

    public BottomSheetBehavior getParentBottomSheetBehavior() {
        return mParentBehavior;
    }

    public boolean openView() {
        // Acts only when a behavior is set and the sheet is not already expanded. Repeated calls
        // therefore return false and do not fire the open callback again.
        if (mParentBehavior != null && mParentBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            mParentBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            mIsOpen = true;
            if (mOnOpen != null) {
                mOnOpen.run();
            }
            return true;
        }
        return false;
    }

    public boolean closeView() {
        // Like openView: returns true and fires the close callback only when the sheet actually
        // changes to collapsed.
        if (mParentBehavior != null && mParentBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            mParentBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            mIsOpen = false;
            if (mOnClose != null) {
                mOnClose.run();
            }
            return true;
        }
        return false;
    }

    public void setOnOpenListener(Runnable run) {
        mOnOpen = run;
    }

    public void setOnCloseListener(Runnable run) {
        mOnClose = run;
    }

    public void setBottomSheetCallback(BottomSheetBehavior.BottomSheetCallback callback) {
        // If no behavior has been set yet, the callback is dropped without notice, so call this
        // after setParentBottomSheetBehavior.
        if (mParentBehavior != null) {
            mParentBehavior.setBottomSheetCallback(callback);
        }
    }
//</editor-fold>

    public void onStoreSelected(StoreLocation storeLocation) {
        // The address is updated synchronously for every selection, even when the subclass has no
        // extra view.
        mLastLocation = storeLocation;
        mViewAddress.setModel(new de.brilaro.cewe.applib.core.ui.task.locfinder.ViewAddress.ViewAddressModel(storeLocation));

        if (!hasExtraView()) {
            return;
        }

        // The spinner is shown and the old extra view removed at once, so the previous store's
        // content is not visible while the new one loads.
        mViewPleaseWait.setVisibility(View.VISIBLE);
        if (mExtraView != null) {
            mExtraViewContainer.removeView(mExtraView);
        }
        // The subclass loader receives the store and the application's service, and its result is
        // posted back through main.ran before any view is touched.
        mCurrentViewThread = ThreadUtils.switchThreadIgnoreInterrupt(mCurrentViewThread, () -> {
            final View foreigner = getExtraStoreView(storeLocation, AbsApplicationCewe.getXtciService(getContext()));
            main.ran(() -> {
                // Reference check against the newest selection. If store A is selected and then
                // store B, a result for A that arrives later is discarded and the spinner stays
                // until B's result arrives.
                if (storeLocation != mLastLocation) {
                    return;
                }
                // Removes whatever is already in place, so if the same store object was selected
                // twice and both loads finish, only one extra view remains.
                if (mExtraView != null) {
                    mExtraViewContainer.removeView(mExtraView);
                }

                mViewPleaseWait.setVisibility(View.GONE);
                mExtraView = foreigner;
                // A null result leaves only the hidden spinner in the container, so the extra area
                // shows nothing.
                if (foreigner != null) {
                    mExtraViewContainer.addView(mExtraView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

            });
        });
    }

    public void setActionButtonEnabled(boolean enabled) {
        mActionButton.setEnabled(enabled);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is always forced to exactly the controller width, whatever the parent offers;
        // the height spec passes through unchanged.
        super.onMeasure(MeasureSpec.makeMeasureSpec(mController.getWidth(), MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    /**
     * Called from the background loader in onStoreSelected. Returning null leaves the extra area
     * empty.
     */
    protected abstract View getExtraStoreView(StoreLocation storeLocation, XTCIService xtci) throws InterruptedException;

    /**
     * Read several times while the constructor runs, so it must return the same value each time
     * for the layout to be consistent.
     */
    protected abstract boolean hasExtraView();

    public abstract String getButtonText();

    public abstract ExtraViewButtonClickListener getButtonClickListener();

    /**
     * Read by ViewAddress during construction; false hides both the close icon and the close word.
     */
    public abstract boolean showCloseButton();

    public interface ExtraViewButtonClickListener {
        void onClick(View v, StoreLocation lastLocation);
    }


    /**
     * This inner class is not static so it can call the outer closeView and showCloseButton. It
     * shadows the package-level ViewAddress name, which is why setModel spells out the model type
     * in full.
     */
    private class ViewAddress extends LinearLayout {

        private static final int DIP_PADDING = 8;

        private TextView mTitle;
        private TextView mName;
        private TextView mAddress;
        private TextView mDistance;

        public ViewAddress(Context context) {
            super(context);

            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            final int padding = UIProperties.dipToPix(DIP_PADDING);
            setPadding(padding, padding, padding, padding);

            LinearLayout llText = new LinearLayout(context);
            llText.setId(Compat.generateViewId());
            llText.setOrientation(VERTICAL);

            LinearLayout llTitle = new LinearLayout(context);
            llTitle.setId(Compat.generateViewId());
            llTitle.setOrientation(HORIZONTAL);
            LinearLayout.LayoutParams paramsToTitle = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Weight 1 lets the title take the spare width, pushing the close word and icon to the
            // right edge.
            paramsToTitle.weight = 1;
            mTitle = new TextView(context);
            mTitle.setText(R.string.st_tile_instantprint_store);
            mTitle.setTextAppearance(getContext(), R.style.TextAppearance_Small);
            llTitle.addView(mTitle, paramsToTitle);

            LinearLayout.LayoutParams paramsToImage = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            paramsToImage.weight = 0;
            ImageView ivClose = new ImageView(context);
            ivClose.setImageResource(R.drawable.icon_close);
            ivClose.setContentDescription(context.getString(R.string.button_close));
            ivClose.setAdjustViewBounds(true);
            ivClose.setOnClickListener((v) -> {
                closeView();
            });

            // the close icon's word beside it
            TextView closeWord = new TextView(context);
            closeWord.setText(R.string.button_close);
            closeWord.setPadding(0, 0, UIProperties.GetPadding(), 0);
            closeWord.setOnClickListener((v) -> closeView());
            llTitle.addView(closeWord, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            llTitle.addView(ivClose, paramsToImage);

            if (!showCloseButton()) {
                ivClose.setVisibility(GONE);
                closeWord.setVisibility(GONE);
            }


            // The title row is added directly to this layout, and the name and address block is
            // added below it.
            addView(llTitle);

            mName = new TextView(getContext());
            mName.setTextAppearance(getContext(), R.style.TextAppearance_SmallerMedium);
            mName.setTypeface(null, Typeface.BOLD);
            llText.addView(mName);

            LinearLayout llAddress = new LinearLayout(getContext());
            llAddress.setGravity(Gravity.CENTER_VERTICAL);
            ImageView ivMapMarker = new ImageView(getContext());
            ivMapMarker.setImageResource(R.drawable.ic_map_marker_active);
            ivMapMarker.setAdjustViewBounds(true);
            llAddress.addView(ivMapMarker);
            mAddress = new TextView(context);
            mAddress.setPadding(UIProperties.GetPadding(),0,0,0);
            mAddress.setTextAppearance(getContext(), R.style.TextAppearance_Small);
            llAddress.addView(mAddress);
            llText.addView(llAddress);
            addView(llText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            mDistance = new TextView(getContext());
            mDistance.setTextAppearance(getContext(), R.style.TextAppearance_Small);
            mDistance.setTypeface(null, Typeface.BOLD);
            mDistance.setGravity(Gravity.RIGHT);
            addView(mDistance, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            setBackgroundResource(R.drawable.maps_location_tile);
        }

        public void setModel(de.brilaro.cewe.applib.core.ui.task.locfinder.ViewAddress.ViewAddressModel model) {
            String name = UtilStoreLocation.getNameFromStore(model.getStoreLocation());
            mName.setText(name);
            String address = UtilStoreLocation.getFlatAddressFromStore(model.getStoreLocation());
            mAddress.setText(address);

            // Formats with the default locale to one decimal, e.g. 3.456 becomes "3.5" in an
            // English locale or "3,5" in a German one, and the second format appends " km" to give
            // "3.5 km".
            String sDistance = String.format(Locale.getDefault(), "%.1f", model.getStoreLocation().getDistance().getValue());
            sDistance = String.format("%s km", sDistance);
            mDistance.setText(sDistance);
        }
    }

}
