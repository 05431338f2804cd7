/*
 * Builds a vertical block that shows the selected partner: an optional caption, the partner's
 * square logo on a borderless image button, and a hidden text view for the partner name. The logo
 * is loaded and decoded on a worker thread. If a bitmap larger than 1x1 results, it is set on the
 * button on the main thread; otherwise the button is hidden and the name is shown instead. The
 * view left visible gets a gesture detector, so a double tap or long press opens the partner
 * change dialog behind a waiting dialog.
 */
package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCustomization;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.appsetup.UtilPartnerSelection;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.ServiceProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import org.slf4j.LoggerFactory;

import std.Result;

public class ViewPartner extends LinearLayout {


    private boolean mDialogOpened = false;

    /**
     * The caption is added only when mayChmodeDefaultPartner is true and the customization check
     * below returns false; the logo and name views are always added.
     */
    public ViewPartner(final Context context, boolean mayChmodeDefaultPartner) {

        super(context);
        final UIController ctrl = UIController.getInstance(context);

        int margin = UIProperties.GetMargin();
        LinearLayout.LayoutParams layoutParams;

        this.setOrientation(LinearLayout.VERTICAL);

        if(mayChmodeDefaultPartner&&!ctrl.getCEWE().getModule(CWMCustomization.class).isCustPixum()) {
            TextView title = new TextView(context);
            title.setText(R.string.view_partner_chosen);
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.bottomMargin = margin;
            addView(title, layoutParams);
        }



        final ImageButton imgButton = new AppCompatImageButton(context);

        imgButton.setBackgroundColor(Color.TRANSPARENT);

        // Together with CENTER_INSIDE, this keeps the logo's aspect ratio and shrinks a large logo
        // to fit without cropping, while wrap_content sizes the button to the result.
        imgButton.setAdjustViewBounds(true);
        imgButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imgButton.setPadding(0, 0, 0, 0);
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(imgButton, layoutParams);


        // Starts GONE so it takes no space unless the logo path fails and showPartnerName reveals
        // it.
        final TextView PartnerName = new AppCompatTextView(getContext());
        PartnerName.setVisibility(View.GONE);

        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(PartnerName, layoutParams);

        // The worker runs in its own thread group, named after this class and created as a child
        // of the caller's group.
        final ThreadGroup workingGroup = new ThreadGroup(Thread.currentThread().getThreadGroup(), getClass().getName());
        Forked.forkInto(workingGroup, () -> {

            try {
                final CWResources cewe = ctrl.getCEWE().getModule(CWMResources.class).getFactory();



                // Decoding returns a Result instead of throwing, so a bad or missing logo is
                // handled by the else branch below rather than by the catch.
                Result<IBitmap, DecErr> selectedPartnerResult = UtilBitmap.decodeBitmap(AndroidGraphics.getInstance(), cewe.getResources(), cewe.getServiceProvider().getKeyaccountLogo(ServiceProvider.LogoType.Square, true), Scale.none());

                if (selectedPartnerResult.isOk()) {
                    final Bitmap bitmap = AndroidBitmap.createAndroidBitmap(selectedPartnerResult.get()).unwrap();
                    // A degenerate bitmap is treated as no logo: a 1x1 image, or a 200x1 one,
                    // fails this test and falls back to the partner name.
                    if ((bitmap.getWidth() > 1 && bitmap.getHeight() > 1)) {
                        // The bitmap is decoded off the main thread, but the button may only be
                        // updated on the main thread.
                        main.run(() -> {

                            imgButton.setImageBitmap(bitmap);
                            setGestureDetector(context, imgButton);

                        });
                    } else {
                        showPartnerName(context, imgButton, PartnerName, cewe);
                    }
                } else {
                    LoggerFactory.getLogger(getClass()).warn("failed to load menubar bitmap");
                    showPartnerName(context, imgButton, PartnerName, cewe);
                }

                return;
            } catch (Exception e) {
                // Any failure, including an EntityNotFoundException from showPartnerName, is
                // rethrown unchecked on the worker thread and never reaches the constructor's
                // caller.
                throw new RuntimeException("Failed to get the logo partner", e);
            }
        });


    }

    /**
     * Same as passing true, so the caption depends only on the customization check.
     */
    public ViewPartner(final Context context) {
        this(context, true);
    }

    /**
     * Reads the name on the calling worker thread, then hides the button and shows the name on the
     * main thread. A failed lookup throws before any view changes.
     */
    private void showPartnerName(final Context context, final ImageButton imageButton, final TextView partnerNameTextView, final CWResources cewe) throws EntityNotFoundException {
        final String keyaccountName = cewe.getServiceProvider().getKeyaccountName();

        main.run(() -> {
            imageButton.setVisibility(View.GONE);
            partnerNameTextView.setText(keyaccountName);
            partnerNameTextView.setVisibility(View.VISIBLE);
            setGestureDetector(context, partnerNameTextView);
        });

    }

    /**
     * Each call creates a new detector and replaces any touch listener already set on the view.
     */
    private void setGestureDetector(final Context context, View view) {
        final GestureDetector gestureDetector = new GestureDetector(context, new GestureListener());
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private void onAction() {
            // Opening the partner dialog runs inside a waiting dialog; a failed lookup there is
            // rethrown unchecked.
            WaitingDialog.forRunnable(getContext(), false, null, () -> {
                try {
                    UtilPartnerSelection.openChangePartnerDialog(getContext());
                } catch (EntityNotFoundException e) {
                    throw new RuntimeException("Cannot open dialog to change partner", e);
                }
            });
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            onAction();
            return true;
        }


        @Override
        public void onLongPress(MotionEvent e) {
            onAction();
        }

        /**
         * Returning true for the down event makes the touch listener claim the gesture. Without it
         * the view gets no later events, and neither double tap nor long press would fire.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

}
