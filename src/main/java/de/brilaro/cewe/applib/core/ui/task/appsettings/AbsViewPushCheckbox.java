/*
 * Shows one settings row with a label and a checkbox that reflects and toggles push activation for
 * a single notification channel. Subclasses supply the actual read and write.
 * setNotificationChannel must be called before the checkbox appears. It sets the label and locks
 * or unlocks the box depending on whether the system channel is enabled. It then reads the stored
 * state on a background thread and swaps the loading view for the checkbox on the main thread.
 * User toggles go through a debounce lock and a waiting dialog, and refresh reruns the same setup
 * for the stored channel.
 */
package de.brilaro.cewe.applib.core.ui.task.appsettings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.applib.core.utils.DebounceLock;
import de.brilaro.cewe.applib.core.utils.ViewThreads;
import de.brilaro.cewe.applib.core.utils.push.NotificationConfiguration;
import de.brilaro.cewe.applib.core.utils.push.NotificationUtil;

import kotlin.collections.CollectionsKt;

public abstract class AbsViewPushCheckbox extends LinearLayoutCompat implements CompoundButton.OnCheckedChangeListener
{
    AppCompatCheckBox  mCheckbox;
    LoadingFrame       mLoadingView;
    AppCompatTextView  mNameText;
    AppCompatTextView  mDeactivatedNote;
    String             mChannelId;
    /**
     * Runs blocking work off the main thread and posts UI updates back to it for this view.
     */
    ViewThreads        mThreads = new ViewThreads(this);
    DebounceLock mLock = new DebounceLock();

    public AbsViewPushCheckbox(Context context)
    {
        super(context);
        init(context);

    }
    public AbsViewPushCheckbox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }


    public AbsViewPushCheckbox(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_push_setting, this);
        mLoadingView = (LoadingFrame) findViewById(R.id.settings_checkbox_loading);
        mDeactivatedNote = (AppCompatTextView) findViewById(R.id.settings_deactivated_note);
        // The row starts in the loading state until switchToCheckbox puts the checkbox in its
        // place.
        mLoadingView.switchToLoadingView();
        // The checkbox is created in code rather than inflated, and it is only attached when
        // switchToView runs.
        mCheckbox = new AppCompatCheckBox(getContext());
        mNameText = (AppCompatTextView) findViewById(R.id.settings_name);
    }

    public abstract boolean isPushActivated() throws InterruptedException;

    public abstract void setPushActivated(boolean activated) throws InterruptedException;

    public void setNotificationChannel(String notificationChannel){
        mChannelId = notificationChannel;

        // The id must belong to one of the configured channels, because Kotlin's first throws
        // NoSuchElementException when nothing matches.
        NotificationConfiguration.Channel channel = CollectionsKt.first(NotificationConfiguration.getChannels(), it->it.getId().equals(notificationChannel));
        mNameText.setText(getContext().getString(channel.getName()));

        // While the system channel is disabled the box is locked, and a tap anywhere on the row
        // opens the system notification settings instead.
        if (!NotificationUtil.isChannelEnabled(getContext(), notificationChannel))
        {
            mCheckbox.setClickable(false);
            mCheckbox.setEnabled(false);
            mDeactivatedNote.setVisibility(VISIBLE);
            setOnClickListener(it -> NotificationUtil.openEditableAndroidChannelOrAppNotificationSettings(getContext(), mChannelId));
        }
        else
        {
            mCheckbox.setClickable(true);
            mCheckbox.setEnabled(true);
            mDeactivatedNote.setVisibility(INVISIBLE);
            // Clears the row-level listener from the disabled branch, so a refresh after the user
            // re-enables the channel removes it.
            setOnClickListener(null);
        }

        // isPushActivated may block, so it runs in the background, and an interrupt simply skips
        // the update.
        mThreads.forkIgnoreInterrupt(() -> switchToCheckbox(isPushActivated()));

    }

    private void switchToCheckbox(boolean checked){
        mThreads.main(() -> {
            mCheckbox.setOnCheckedChangeListener(null);

            if (mCheckbox.isChecked() != checked) {
                mCheckbox.setChecked(checked);
            }
            // In case the ViewPushCheckbox will change the switch state asynchronous, we don't want to get the
            // "onCheckedChanged" callback.
            mCheckbox.setOnCheckedChangeListener(this);
            // Replaces the loading indicator with the checkbox, sized to fill the frame.
            mLoadingView.switchToView(mCheckbox, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Toggles pass through the debounce lock with a 500 ms window, and the write runs inside a
        // waiting dialog. If interrupted, the setting is not written, but the checkbox keeps its
        // toggled state.
        mLock.tryDebounced(500L, () -> WaitingDialog.forRunnable(getContext(), false, "", () -> {
            try {
                setPushActivated(isChecked);
            } catch (InterruptedException e) {
                // nop
            }
        }));
    }

    /**
     * Lets callers on any thread request a refresh by posting it to the main thread.
     */
    public void postRefresh() {
        mThreads.main(this::refresh);
    }
    /**
     * Does nothing until a channel has been set.
     */
    public void refresh() {
        if (mChannelId != null)
            setNotificationChannel(mChannelId);
    }
}
