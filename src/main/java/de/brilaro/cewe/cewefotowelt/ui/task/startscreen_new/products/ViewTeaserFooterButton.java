/*
 * Shows a teaser text above a row of buttons, each addressed by a string key, and inflates its
 * layout through UIController.asyncViewInitAtRuntime rather than in the constructor. The inflation
 * task fills the view fields and signals mLoaded. setText blocks until that signal, while the
 * button methods queue their work with mLoaded.then, so callers may configure buttons before
 * inflation ends. Buttons are stored in mButtonMap under a caller-chosen key, and the setters look
 * them up there. After each layout pass the text is hidden and the button frame stretched if the
 * text's last visible line is cut off.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.IAsyncLoader;
import de.brilaro.core.concurrent.TriggerCondition;

import java.util.HashMap;
import java.util.Map;

/**
 * This class displays a teaser text and a button
 */
public class ViewTeaserFooterButton extends FrameLayout implements IAsyncLoader {
    AppCompatTextView        mHtmlText;
    ViewGroup                mMainLayout;
    LinearLayout mButtonLayout;
    ViewGroup mButtonLayoutFrame;
    /**
     * Maps each key to its button view; a repeated key replaces the map entry, but the earlier
     * view stays in mButtonLayout.
     */
    Map<String, TextView> mButtonMap = new HashMap<>();
    /**
     * Signalled once the inflation task has found every view field; isLoaded and the then
     * callbacks both wait on it.
     */
    TriggerCondition mLoaded = new TriggerCondition(main::runNow);


    public ViewTeaserFooterButton(Context context) {
        this(context, null);
    }


    public ViewTeaserFooterButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public ViewTeaserFooterButton(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
        // The view fields stay null until this task signals, and signal comes before addView, so
        // waiting callers may touch the views before they are attached.
        UIController.asyncViewInitAtRuntime(this, () -> {
            mMainLayout = (ViewGroup) LayoutInflater.from(getContext())
                    .inflate(R.layout.view_teaser_footer_button, this, false);
            mHtmlText = (AppCompatTextView) mMainLayout.findViewById(R.id.footer_description);
            mButtonLayout = mMainLayout.findViewById(R.id.footer_button_layout);
            mButtonLayoutFrame = mMainLayout.findViewById(R.id.footer_button_layoutframe);
            mLoaded.signal();
            main.runNow(() -> addView(mMainLayout));
        });
    }


    @Override
    public void isLoaded() {
        // Blocks the calling thread, ignoring interrupts, until the inflation task has signalled.
        mLoaded.awaitUninterruptibly();
    }


    public void setText(String html) {
        // Waits for inflation so that mHtmlText is set; null or empty text collapses the view to
        // GONE instead of leaving an empty gap.
        isLoaded();
        if (html != null && !html.isEmpty()) {
            mHtmlText.setVisibility(VISIBLE);
        } else {
            mHtmlText.setVisibility(GONE);
        }
        mHtmlText.setText(html);
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Rechecked after every layout because the text's line layout and height are only known
        // once it has been measured.
        checkTextVisibility();
    }


    /**
     * Hides the text and lets the buttons fill the frame if the text does not fit completely.
     */
    private void checkTextVisibility() {
        if (mMainLayout != null && mHtmlText != null) {
            Layout layout = mHtmlText.getLayout();
            if (layout != null) {
                // Finds the line at the lower visible edge and that line's bottom pixel; for a
                // height of 100 and a line spanning 90 to 120, 100 < 120, so the line is clipped
                // and the text is hidden.
                int bottomLine = layout.getLineForVertical(mHtmlText.getHeight() + mHtmlText
                        .getScrollY());
                int bottomLineEdge = layout.getLineBottom(bottomLine);
                if (mHtmlText.getHeight() < bottomLineEdge) {
                    mHtmlText.setVisibility(GONE);
                    ((RelativeLayout.LayoutParams) mButtonLayoutFrame.getLayoutParams()).height = RelativeLayout.LayoutParams
                            .MATCH_PARENT;
                    // Posted rather than called directly because this runs inside onLayout; the
                    // cast above requires the frame's parent to be a RelativeLayout.
                    main.runLater(() -> mButtonLayoutFrame.requestLayout());
                } else {
                    mHtmlText.setVisibility(VISIBLE);
                }
            }
        }
    }


    public void addRaisedButton(String key) {
        // Deferred until loaded so that mButtonLayout exists; weight 30 shares the row's spare
        // width among the raised buttons.
        mLoaded.then(() -> {
            Button button = (Button) LayoutInflater.from(getContext())
                    .inflate(R.layout.raised_navigation_button, mButtonLayout, false);
            LinearLayout.LayoutParams params = new LinearLayout
                    .LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 30;
            mButtonLayout.addView(button, params);
            mButtonMap.put(key, button);
        });
    }


    public void addButton(String key) {
        mLoaded.then(() -> {
            // Converts 18 dp to pixels for the side padding; the minimum height keeps the tap
            // target at least R.dimen.minClickSize tall.
            int sidePadding = UIProperties.dipToPix(18);
            TextView textView = new TextView(getContext());
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(getResources().getColor(R.color.href));
            textView.setTextSize(18);
            textView.setPadding(sidePadding, 0, sidePadding, 0);
            textView.setMinimumHeight(getContext().getResources().getDimensionPixelSize(R.dimen.minClickSize));
            mButtonLayout.addView(textView);
            mButtonMap.put(key, textView);
        });
    }


    public void setButtonText(String key, String text) {
        mLoaded.then(() -> {
            // An unknown key is ignored silently; the lookup is deferred through mLoaded the same
            // way as the add methods.
            TextView button = mButtonMap.get(key);
            if (button != null) {
                button.setText(text);
            }
        });
    }


    public void setButtonEnabled(String key, boolean enabled) {
        mLoaded.then(() -> {
            TextView button = mButtonMap.get(key);
            if (button != null) {
                button.setEnabled(enabled);
            }
        });
    }


    public void setButtonClickListener(String key, View.OnClickListener listener) {
        mLoaded.then(() -> {
            TextView button = mButtonMap.get(key);
            if (button != null) {
                button.setOnClickListener(listener);
            }
        });
    }

}
