/*
 * Wraps the my_account_change_newsletter layout, giving typed references to a save button with a
 * loading indicator, three checkboxes with info buttons, their linear container, a description
 * text and a switch. inflate builds the view tree from the layout resource and hands it to bind,
 * which callers may also use on a tree they inflated themselves. bind looks up all seven children
 * by id in field order and stores them in final fields that never change afterwards. A missing
 * child makes bind throw with that child's id name, so a returned binding is always complete.
 */
package de.brilaro.cewe.applib.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.form.ButtonWithLoadingIndicator;
import de.brilaro.cewe.applib.core.ui.form.CheckboxWithInfoButton;

/**
 * A {@link ViewBinding} for {@code layout/my_account_change_newsletter.xml}
 */
public final class MyAccountChangeNewsletterBinding implements ViewBinding {
    /**
     * Returned by getRoot, narrowed to LinearLayout so callers need no cast.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ButtonWithLoadingIndicator btnSave;

    @NonNull
    public final CheckboxWithInfoButton cbNewsletter;

    @NonNull
    public final CheckboxWithInfoButton cbOrderRelatedStatusUpdates;

    @NonNull
    public final CheckboxWithInfoButton cbSurvey;

    /**
     * A separate reference from the three checkboxes; whether they sit inside this container is
     * set by the layout, not checked here.
     */
    @NonNull
    public final LinearLayout checkboxContainer;

    @NonNull
    public final TextView descriptionAdvertisingLock;

    @NonNull
    public final SwitchCompat switchAdvertisingLock;

    /**
     * Private: bind is the only caller and passes views already checked for null.
     */
    private MyAccountChangeNewsletterBinding(@NonNull LinearLayout rootView,
                                             @NonNull ButtonWithLoadingIndicator btnSave,
                                             @NonNull CheckboxWithInfoButton cbNewsletter,
                                             @NonNull CheckboxWithInfoButton cbOrderRelatedStatusUpdates,
                                             @NonNull CheckboxWithInfoButton cbSurvey,
                                             @NonNull LinearLayout checkboxContainer,
                                             @NonNull TextView descriptionAdvertisingLock,
                                             @NonNull SwitchCompat switchAdvertisingLock) {
        this.rootView = rootView;
        this.btnSave = btnSave;
        this.cbNewsletter = cbNewsletter;
        this.cbOrderRelatedStatusUpdates = cbOrderRelatedStatusUpdates;
        this.cbSurvey = cbSurvey;
        this.checkboxContainer = checkboxContainer;
        this.descriptionAdvertisingLock = descriptionAdvertisingLock;
        this.switchAdvertisingLock = switchAdvertisingLock;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MyAccountChangeNewsletterBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent the inflater cannot build layout params, so the root's layout_ attributes
        // have no effect until the caller adds it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MyAccountChangeNewsletterBinding inflate(@NonNull LayoutInflater inflater,
                                                           @Nullable ViewGroup parent,
                                                           boolean attachToParent) {
        // attachToRoot is false so the parent only supplies layout params; the add below happens
        // only when attachToParent is true, and then parent must not be null.
        View root = inflater.inflate(R.layout.my_account_change_newsletter, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MyAccountChangeNewsletterBinding bind(@NonNull View rootView) {
        // Holds the id of the lookup in progress; a break leaves it on the failing view for the
        // message after the block.
        int id;
        missingId: {
            // btn_save is an id shared with other layouts; the search covers only rootView's tree,
            // so it finds this layout's button and no other.
            id = R.id.btn_save;
            ButtonWithLoadingIndicator btnSave = rootView.findViewById(id);
            if (btnSave == null) {
                break missingId;
            }

            id = R.id.cb_newsletter;
            CheckboxWithInfoButton cbNewsletter = rootView.findViewById(id);
            if (cbNewsletter == null) {
                break missingId;
            }

            id = R.id.cb_order_related_status_updates;
            CheckboxWithInfoButton cbOrderRelatedStatusUpdates = rootView.findViewById(id);
            if (cbOrderRelatedStatusUpdates == null) {
                break missingId;
            }

            id = R.id.cb_survey;
            CheckboxWithInfoButton cbSurvey = rootView.findViewById(id);
            if (cbSurvey == null) {
                break missingId;
            }

            // Example: if checkbox_container is absent, the button and three checkbox lookups
            // succeed, id stays at checkbox_container, and the description and switch are never
            // searched before the exception names it.
            id = R.id.checkbox_container;
            LinearLayout checkboxContainer = rootView.findViewById(id);
            if (checkboxContainer == null) {
                break missingId;
            }

            id = R.id.description_advertising_lock;
            TextView descriptionAdvertisingLock = rootView.findViewById(id);
            if (descriptionAdvertisingLock == null) {
                break missingId;
            }

            id = R.id.switch_advertising_lock;
            SwitchCompat switchAdvertisingLock = rootView.findViewById(id);
            if (switchAdvertisingLock == null) {
                break missingId;
            }

            // Reached only when all seven views were found; the root must be a LinearLayout or
            // this cast throws ClassCastException.
            return new MyAccountChangeNewsletterBinding((LinearLayout) rootView, btnSave, cbNewsletter,
                    cbOrderRelatedStatusUpdates, cbSurvey, checkboxContainer, descriptionAdvertisingLock,
                    switchAdvertisingLock);
        }
        // Converts the failing id to its package:type/entry name so the message identifies the
        // missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
