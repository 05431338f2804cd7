/*
 * Shows whether the user has acknowledged payment data and offers a button that withdraws that
 * acknowledgement. The layout is inflated on a thread in mThreads and attached later through
 * main.runLater, and showProgress waits on mLoaded so the view fields are set before they are
 * touched. refresh reads the user, switches between progress and result, and chooses the text and
 * button visibility; a click sends the withdrawal and then refreshes. Detaching interrupts
 * mThreads so pending work there can stop.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.CodeException;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.dsError.UtilDSError;

public class ViewMyAccountDeletePaymentData extends FrameLayout {
    /**
     * Signalled once the inflated views are assigned to the fields below; showProgress awaits it.
     */
    SimpleCondition mLoaded=new SimpleCondition();
    CWModuleManager mCewe;
    ProgressBar mProgress;
    TextView mText;
    Button mButton;

    /**
     * A child of the creating thread's group, named after the class, so the init and refresh
     * threads can be interrupted together.
     */
    ThreadGroup mThreads=new ThreadGroup(Thread.currentThread().getThreadGroup(),getClass().getName());

    public ViewMyAccountDeletePaymentData(Context context) {
        super(context);

        mCewe=AbsApplicationCewe.getInstance(context).getCEWEModuleManager();

        UIController.asyncViewInit(mThreads, () -> {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.my_account_delete_payment_data, this, false);
            mProgress = (ProgressBar) view.findViewById(R.id.progress);
            mText = (TextView) view.findViewById(R.id.text);
            mButton = (Button) view.findViewById(R.id.button);

            // Attaching the view and wiring the button are posted through main.runLater, while the
            // fields are usable as soon as the signal below fires.
            main.runLater(() -> {
                addView(view);
                mButton.setOnClickListener(this::onClickDeletePaymentData);
                mButton.setText(R.string.my_account_delete_payment_data_delete_button_title);
            });

            mLoaded.signal();
        });

        // Starts the first status load at once; its thread waits in showProgress until the layout
        // fields are set.
        refresh();
    }

    void onClickDeletePaymentData(View anchor){
        // Runs through Forked.forkRun rather than in mThreads, so the detach interrupt is not
        // aimed at this thread.
        Forked.forkRun(() -> {
            try {
                showProgress(true);
                UtilDSError.handleErrors(getContext(), () -> {
                    CWMXTCIService xtciService = mCewe.getModule(CWMXTCIService.class);
                    // Passing false withdraws the stored acknowledgement of payment data.
                    xtciService.getXTCI().updateUserAcknowledgePaymentData(false);
                });
                refresh();
            }
            catch (InterruptedException e){}
            catch (CodeException ce){
                refresh();
            }
        });
    }

    protected void showProgress(boolean progress) throws InterruptedException{
        // Blocks until the fields are set, so the main-thread block never sees unassigned views;
        // an interrupt ends the wait with InterruptedException.
        mLoaded.await();
        main.run(() -> {
            if(progress){
                mProgress.setVisibility(VISIBLE);
                mText.setVisibility(GONE);
                mButton.setVisibility(GONE);
            } else {
                mProgress.setVisibility(GONE);
                mText.setVisibility(VISIBLE);
                mButton.setVisibility(VISIBLE);
            }
        });
    }

    protected void refresh(){
        Forked.forkInto(mThreads, () -> {
            try {
                showProgress(true);

                boolean hasAcknowledgedPaymentDatas = UtilDSError.handleErrorsOrInterrupt(getContext(), () -> {
                    CWMXTCIService xtciService = mCewe.getModule(CWMXTCIService.class);
                    return xtciService.getXTCI().getUser().getContent().hasAcknowledgedPaymentDatas();
                });
                // Hiding progress makes the button visible; the following block hides it again
                // when nothing is acknowledged.
                showProgress(false);
                main.run(() -> {
                    if (hasAcknowledgedPaymentDatas) {
                        mText.setText(R.string.my_account_delete_payment_data_info_text);
                        mButton.setVisibility(VISIBLE);
                    } else {
                        mText.setText(R.string.my_account_delete_payment_data_no_data_info_text);
                        mButton.setVisibility(GONE);
                    }
                });
            }catch (InterruptedException e){}
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Interrupts the threads in mThreads, so waits in showProgress or the user fetch can end
        // after the view is gone.
        mThreads.interrupt();
    }
}
