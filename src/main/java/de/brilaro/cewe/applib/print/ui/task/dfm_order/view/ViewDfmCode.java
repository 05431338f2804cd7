/*
 * Shows a DFM order's collection code as text and as a QR image, together with the store address
 * and a close link. The layout id comes from the constructor. After inflation mLoaded is
 * signalled, and setData's queued step fills in the texts and switches the LoadingFrame to the
 * content. The QR bitmap is built on a separate thread, which waits for mLoaded before posting the
 * image to the main thread. Detaching the view interrupts that thread. fromOrder picks the variant
 * from the order's transfer mode.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.DfmOrderManager;
import de.brilaro.cewe.applib.print.ui.task.dfm_order.model.DfmOrder;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.TriggerCondition;

import net.glxn.qrgen.android.QRCode;

public class ViewDfmCode extends LoadingFrame {
    protected TriggerCondition mLoaded = new TriggerCondition(main::runNow);
    /**
     * The current QR generator thread. setData replaces it and onDetachedFromWindow clears it.
     */
    protected Thread mQrGenerator;
    private View mContent;
    private TextView mCollectionCode;
    private TextView mFilialAddress;
    private ImageView mQrCode;
    private TextView mCloseLink;


    public ViewDfmCode(Context context, AttributeSet attrs, int defStyleAttr, int layout) {
        super(context, attrs, defStyleAttr);
        initView(layout);
    }

    private void initView(final int layout) {
        UIController.asyncViewInitAtRuntime(this, () -> {
            mContent = LayoutInflater.from(getContext()).inflate(layout, this, false);
            mCollectionCode = (TextView) mContent.findViewById(R.id.collectionCode);
            mQrCode = (ImageView) mContent.findViewById(R.id.qrCode);
            mFilialAddress = (TextView) mContent.findViewById(R.id.filial);
            mCloseLink = (TextView) mContent.findViewById(R.id.close_link);
            mLoaded.signal();
        });
    }

    /**
     * Synchronized so that two setData calls cannot race while swapping mQrGenerator.
     */
    public synchronized void setData(final String collectionCode, final String filialAddress) {

        mQrGenerator = ThreadUtils.switchThread(mQrGenerator, new Runnable() {
            @Override
            public void run() {
                try {
                    final QRCode qr = QRCode.from(collectionCode);
                    // The QR image is 120 dip square, converted to pixels for the current display.
                    qr.withSize(UIProperties.dipToPix(120), UIProperties.dipToPix(120));
                    Bitmap bitmap = qr.bitmap();
                    // The bitmap is built before this wait, so generation overlaps with inflation,
                    // and mQrCode is read only after mLoaded is signalled.
                    mLoaded.await();
                    main.ran(() -> mQrCode.setImageBitmap(bitmap));
                } catch (InterruptedException e) {
                }
            }
        });

        mLoaded.then(() -> {
            mCollectionCode.setText(collectionCode);
            mFilialAddress.setText(filialAddress);
            // The content is switched in only here, after both texts are set.
            switchToView(mContent, null);
        });
    }

    public void setCloseLinkListener(final OnClickListener listener) {
        mLoaded.then(() -> {
            mCloseLink.setOnClickListener(listener);
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The field is read into a local once, so the null check and the interrupt act on the same
        // thread even if setData swaps it meanwhile.
        Thread qrGenerator = mQrGenerator;
        if (qrGenerator != null) {
            qrGenerator.interrupt();
            mQrGenerator = null;
        }
    }

    public static ViewDfmCode fromOrder(final Context context, final DfmOrder order) {
        ViewDfmCode printCode;
        // An online-transfer order gets the internet variant; any other order gets the cable
        // variant.
        if (order.isTransferOnline()) {
            printCode = new ViewDfmCodeInternet(context);
        } else {
            printCode = new ViewDfmCodeCable(context);
        }
        printCode.setData(order.getAccessCode(), order.getStoreAddress());

        printCode.setCloseLinkListener((v) -> {
            // Closing buries the order through DfmOrderManager and goes backward to the start
            // screen.
            DfmOrderManager.buryOrder(context, order);
            ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Backward, UIController.getInstance(context));
        });
        return printCode;
    }
}
