/*
 * A selectable tile with an icon, headline, info text, action button, action note and optional
 * additional text, drawn grayed out when disabled. Its values come from XML attributes or from
 * setters. Every setter touches child views that exist only after init inflates the layout through
 * UIController.asyncViewInitAtRuntime, so each setter passes its work to mLoaded, which is
 * signalled once the child fields are set. The action note is derived from two stored texts and
 * the enabled state, and is refreshed whenever either text or the state changes.
 */
package de.brilaro.cewe.applib.print.ui.task.dfm_order.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.Runnables;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.core.concurrent.TriggerCondition;

public class ViewDfmChooseTile extends FrameLayout {
    /**
     * Created during field initialisation, before the constructor body runs, so the setters called
     * from the constructor can already queue on it.
     */
    TriggerCondition mLoaded = new TriggerCondition(main::runLater);
    private ImageView mIcon;
    private TextView mHeadlineText;
    private TextView mInfoText;
    private TextView mActionButton;
    private TextView mActionNote;
    private TextView mAdditionalText;
    /**
     * This note is shown while the tile is enabled; mActionNoteDisabledText is shown while it is
     * disabled.
     */
    private CharSequence mActionNoteText;
    private CharSequence mActionNoteDisabledText;

    /**
     * Layer paint used only while the tile is disabled. init gives it the gray color filter.
     */
    private final Paint grayscalePaint = new Paint();

    public ViewDfmChooseTile(Context context) {
        this(context, null);
    }

    public ViewDfmChooseTile(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewDfmChooseTile(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // An attribute not given in XML comes back null. The setter still runs and applies null,
        // which for an action note means the note is hidden.
        TypedArray attributes = getContext().obtainStyledAttributes(
                attrs, R.styleable.ViewDfmChooseTile, 0, 0);
        setIcon(attributes.getDrawable(R.styleable.ViewDfmChooseTile_headlineIcon));
        setHeadlineText(attributes.getText(R.styleable.ViewDfmChooseTile_headlineText));
        setInfoText(attributes.getText(R.styleable.ViewDfmChooseTile_infoText));
        setActionButtonText(attributes.getText(R.styleable.ViewDfmChooseTile_actionButtonText));
        setActionNoteText(attributes.getText(R.styleable.ViewDfmChooseTile_actionNoteText));
        setActionNoteDisabledText(attributes.getText(R.styleable.ViewDfmChooseTile_actionNoteDisabledText));
        // Every attribute value is read before recycle, because the TypedArray must not be used
        // afterwards.
        attributes.recycle();
        init();
    }

    private void init() {
        //init grayscale effect
        grayscalePaint.setColorFilter(new PorterDuffColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP));

        UIController.asyncViewInitAtRuntime(this, () -> {
            final ViewGroup contentLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.dfm_choose_tile, this, false);
            mIcon = (ImageView) contentLayout.findViewById(R.id.tile_headline_icon);
            mHeadlineText = (TextView) contentLayout.findViewById(R.id.tile_headline_text);
            mInfoText = (TextView) contentLayout.findViewById(R.id.tile_info_text);
            mActionButton = (TextView) contentLayout.findViewById(R.id.tile_action_button);
            mActionNote = (TextView) contentLayout.findViewById(R.id.tile_action_note);
            mAdditionalText = (TextView) contentLayout.findViewById(R.id.tile_additional_text);

            // The setters reach the children through these fields, not by lookups on this view, so
            // they do not depend on addView having run.
            mLoaded.signal();
            main.runNow(() -> {
                addView(contentLayout);
            });
        });
    }

    public void setIcon(final Drawable icon) {
        mLoaded.then(() -> {
            mIcon.setImageDrawable(icon);
        });
    }

    public void setHeadlineText(final CharSequence headlineText) {
        mLoaded.then(() -> {
            mHeadlineText.setText(headlineText);
        });
    }

    public void setInfoText(final CharSequence infoText) {
        mLoaded.then(() -> {
            mInfoText.setText(infoText);
        });
    }

    public void setActionButtonText(final CharSequence actionText) {
        mLoaded.then(() -> {
            mActionButton.setText(actionText);
        });
    }

    public void setAction(final Runnable action) {
        mLoaded.then(() -> {
            mActionButton.setOnClickListener(v -> Runnables.runIfNotNull(action));
        });
    }

    private void updateActionNoteTextInternal() {
        // The text is chosen by View.isEnabled, so it must run after super.setEnabled has stored
        // the new state, which setEnabled ensures.
        final CharSequence text = isEnabled() ? mActionNoteText : mActionNoteDisabledText;
        // A null or empty text hides the note. The text is still written, which clears any earlier
        // note.
        if (text == null || text.length() == 0) {
            mActionNote.setText(text);
            mActionNote.setVisibility(GONE);
        } else {
            mActionNote.setVisibility(VISIBLE);
            // A non-empty note is wrapped in parentheses, so "login needed" is shown as "(login
            // needed)".
            mActionNote.setText(String.format("(%s)", text));
        }
    }

    public void setActionNoteText(final CharSequence actionNoteText) {
        mLoaded.then(() -> {
            mActionNoteText = actionNoteText;
            updateActionNoteTextInternal();
        });
    }

    public void setActionNoteDisabledText(final CharSequence actionNoteDisabledText) {
        mLoaded.then(() -> {
            mActionNoteDisabledText = actionNoteDisabledText;
            updateActionNoteTextInternal();
        });
    }

    public void setAdditionalText(final CharSequence additionalText) {
        mLoaded.then(() -> {
            mAdditionalText.setText(additionalText);
            // Only null hides the view. An empty string leaves it visible with no text.
            mAdditionalText.setVisibility(additionalText != null ? VISIBLE : GONE);
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The enabled flag is stored at once, outside mLoaded, so isEnabled is already current
        // when the queued note update reads it.
        super.setEnabled(enabled);
        //paint with grayscale if not enabled
        if (enabled) {
            // An enabled tile draws without a layer. A disabled tile is rendered into a hardware
            // layer composited through grayscalePaint, which grays the tile and all its children.
            setLayerType(View.LAYER_TYPE_NONE, null);
        } else {
            setLayerType(View.LAYER_TYPE_HARDWARE, grayscalePaint);
        }

        mLoaded.then(() -> {
            // The button is disabled as well, so a grayed tile does not fire its action.
            mActionButton.setEnabled(enabled);
            updateActionNoteTextInternal();
        });
    }
}
