/*
 * Link-styled text bar that toggles between a select-all and a deselect-all state. Each state
 * shows its text and installs a click listener that runs the matching callback; with automatic
 * change on, the bar then switches itself to the opposite state.
 */
package de.brilaro.cewe.applib.core.maic.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

public class ViewSelectAllBar extends AppCompatTextView
{

    private CharSequence mSelectText;
    private CharSequence mDeselectText;
    private Runnable mOnSelectAll;
    private Runnable mOnDeselectAll;
    /**
     * When true, a click whose callback ran flips the bar to the other state.
     */
    private boolean mAutomaticChange;


    public ViewSelectAllBar(Context context)
    {
        super(context);
        init();
    }

    public ViewSelectAllBar(Context context, CharSequence selectText, CharSequence deselectText)
    {
        this(context);
        mSelectText = selectText;
        mDeselectText = deselectText;
    }

    private void init()
    {
        setTextColor(getResources().getColor(R.color.href));
        setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        int padding = UIProperties.dipToPix(8);
        // The left padding is twice the 8 dp used on the other sides.
        setPadding(2 * padding, padding, padding, padding);
        setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        setGravity(Gravity.CENTER_VERTICAL);

        // Full parent width and a fixed height of 50 dp.
        LinearLayoutCompat.LayoutParams lp = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, UIProperties.dipToPix(50));
        setLayoutParams(lp);
    }

    public void setSelectText(CharSequence selectText)
    {
        mSelectText = selectText;
    }

    public void setDeselectText(CharSequence deselectText)
    {
        mDeselectText = deselectText;
    }

    public void setOnSelectAll(Runnable onSelectAll)
    {
        mOnSelectAll = onSelectAll;
    }

    public void setOnDeselectAll(Runnable onDeselectAll) {
        mOnDeselectAll = onDeselectAll;
    }

    public void setSelectAllState()
    {
        // Without select text the call does nothing, leaving the previous text and listener in
        // place.
        if (mSelectText != null)
        {
            // The text is set through main.runNow, while the listener is replaced directly on the
            // calling thread.
            main.runNow(() -> setText(mSelectText));
            setOnClickListener(v ->
            {
                // The callback is read at click time, so a later setOnSelectAll takes effect. With
                // no callback, the click neither runs anything nor switches state.
                Runnable onSelectAll = mOnSelectAll;
                if (onSelectAll != null)
                {
                    onSelectAll.run();
                    if (mAutomaticChange) setDeselectAllState();
                }
            });
        }
    }

    public void setDeselectAllState()
    {
        if (mDeselectText != null)
        {
            main.runNow(() -> setText(mDeselectText));
            setOnClickListener(v ->
            {
                Runnable onDeselectAll = mOnDeselectAll;
                if (onDeselectAll != null)
                {
                    onDeselectAll.run();
                    if (mAutomaticChange) setSelectAllState();
                }
            });
        }
    }

    public void setChangeAutomatically(boolean autoChange)
    {
        mAutomaticChange = autoChange;
    }
}
