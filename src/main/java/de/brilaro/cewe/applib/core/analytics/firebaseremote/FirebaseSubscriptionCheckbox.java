/*
 * A checkbox bound to one newsletter topic. setTopic shows the stored subscription state and only
 * then installs the change listener, so setting up the box does not start a request. A user toggle
 * disables clicks, notifies an optional extra listener and runs subscribe or unsubscribe under a
 * WaitingDialog. On failure the check state is reverted, and clicks are enabled again through
 * mThreads.
 */
package de.brilaro.cewe.applib.core.analytics.firebaseremote;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;

import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.cewe.applib.core.utils.ViewThreads;

public class FirebaseSubscriptionCheckbox extends AppCompatCheckBox {

    private CompoundButton.OnCheckedChangeListener mAdditionalListener;
    private FirebaseNewsletterTopic mTopic;
    private ViewThreads mThreads;

    public FirebaseSubscriptionCheckbox(Context context) {
        super(context);
        init();
    }

    public FirebaseSubscriptionCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FirebaseSubscriptionCheckbox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // All three constructors call this, so mThreads exists before any toggle can use it.
        mThreads = new ViewThreads(this);
    }

    public void setTopic(FirebaseNewsletterTopic topic) {
        mTopic = topic;

        // The listener is cleared while the initial state is set, so setChecked does not reach
        // onCheckedChanged and send a request. No listener exists until setTopic runs, so the box
        // starts no request before a topic is set.
        setOnCheckedChangeListener(null);
        setChecked(FirebaseNewsletterUtil.isSubscribed(getContext(), topic));
        setOnCheckedChangeListener(this::onCheckedChanged);
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean newSubscriptionValue) {
        // blocks clicks on subscription until request finished
        setClickable(false);

        if (mAdditionalListener != null) {
            mAdditionalListener.onCheckedChanged(buttonView, newSubscriptionValue);
        }


        // start request, then set clickable again
        WaitingDialog.forRunnable(getContext(), false, null,
                () -> {
                    if (!(newSubscriptionValue ? FirebaseNewsletterUtil.subscribe(getContext(), mTopic) : FirebaseNewsletterUtil.unsubscribe(getContext(), mTopic))) {
                        // error: change the state back and show a toast
                        mThreads.main(() -> {
                            // swap the listener while reverting, so this listener is not triggered again
                            setOnCheckedChangeListener(mAdditionalListener);
                            setChecked(!newSubscriptionValue);
                            setOnCheckedChangeListener(this::onCheckedChanged);

                            Toast.makeText(getContext(), "TODO: Failed request", Toast.LENGTH_SHORT).show();
                        });
                    }

                    // Runs after either outcome, so the box becomes clickable again even when the
                    // request failed.
                    mThreads.main(() -> setClickable(true));
                }
                );
    }

    public void setChangeListener(OnCheckedChangeListener listener) {
        mAdditionalListener = listener;
    }
}
