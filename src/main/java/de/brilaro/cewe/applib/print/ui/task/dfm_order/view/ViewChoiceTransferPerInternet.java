/*
 * Shows the online-transfer choice screen. The layout is inflated through
 * UIController.asyncViewInit, its text views are kept in fields and the content is switched into
 * the LoadingFrame. The public setters hand their work to mLoaded, which is signalled only after
 * those fields are set, so callers may use them right after construction.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.applib.core.utils.Runnables;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.core.concurrent.TriggerCondition;

public class ViewChoiceTransferPerInternet extends LoadingFrame {
    TextView mInfo;
    TriggerCondition mLoaded = new TriggerCondition(main::runNow);
    TextView mTransferButton;
    TextView mRegistrationNeededView;

    public ViewChoiceTransferPerInternet(Context context) {
        this(context, null);
    }

    public ViewChoiceTransferPerInternet(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewChoiceTransferPerInternet(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadContent();
    }

    void loadContent() {
        UIController.asyncViewInit(() -> {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.dfm_assistant_choice_transfer_per_internet, this, false);
            mInfo = (TextView) v.findViewById(R.id.info);
            mTransferButton = (TextView) v.findViewById(R.id.transfer_button);
            mRegistrationNeededView = (TextView) v.findViewById(R.id.registration_needed);
            // The login hint is wrapped in parentheses, so a string "login required" is shown as
            // "(login required)".
            mRegistrationNeededView.setText(String.format("(%s)", getContext().getString(R.string.dfm_online_transfer_login_needed)));
            switchToView(v, null);
            // This runs last, after switchToView, so every action handed to mLoaded.then can rely
            // on mInfo, mTransferButton and mRegistrationNeededView.
            mLoaded.signal();
        });
    }

    public void switchToPayPerInternet() {
        mLoaded.then(() -> {
            // Replaces the info text from the layout with the in-app payment wording.
            mInfo.setText(R.string.dfm_online_transfer_with_in_app_payment_text);
        });
    }

    public void setLinkAction(final Runnable linkAction) {
        mLoaded.then(() -> {
            // Each call installs a new click listener, which replaces the previous one.
            mTransferButton.setOnClickListener(v -> Runnables.runIfNotNull(linkAction));
        });
    }
}
