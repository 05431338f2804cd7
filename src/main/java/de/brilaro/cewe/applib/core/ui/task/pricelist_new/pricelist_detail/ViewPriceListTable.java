/*
 * Shows a two-column price table under a title row: the left column stretches for HTML-formatted
 * descriptions and the right holds right-aligned prices. The title and subtitle setters post their
 * work through main.run and hide blank parts. setContent builds rows inside a task given to
 * UIController.asyncViewInit and hands each finished row to main.run, which fades it in. An
 * AtomicInteger stamps every update so rows from a superseded call are not added, and cleanTable
 * removes everything below the title row at index 0.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new.pricelist_detail;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.FittingTextView;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.WDYHtml;
import de.brilaro.core.text.UtilText;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ViewPriceListTable  this class provides a tabular custom layout for the price list .
 */
public class ViewPriceListTable extends TableLayout {

    /**
     * Incremented once per setContent call; queued UI steps compare their captured value with the
     * current one. Example: calls 1 and 2 in quick succession leave the counter at 2, so rows
     * still queued for call 1 return without being added.
     */
    AtomicInteger mUpdateCounter = new AtomicInteger();
    private FittingTextView mTitle;
    private FittingTextView mSubTitle;
    private TableRow mTitleRow;
    /**
     * Holds the constructing Context, used to create the title views.
     */
    private Context mController;
    private int mPad;

    public ViewPriceListTable(Context context) {
        super(context);
        mController = context;
        setBackgroundColor( Color.WHITE);
        // Column 0 stretches, so the price column keeps its wrap width at the right edge.
        setColumnStretchable(0, true);
        setGravity(Gravity.CENTER_HORIZONTAL);
        mPad = UIProperties.dipToPix(10);

        mTitleRow = new TableRow(mController);
        mTitleRow.setBackgroundColor(Color.WHITE);
        mTitleRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.VERTICAL);

        mTitle = new FittingTextView(mController);
        mTitle.setPadding(mPad, mPad, mPad, 0);
        mTitle.setTextSize(20);
        mTitle.setFontSize(14, 20, 20);
        mTitle.setTextColor(getContext().getResources().getColor(R.color.text_color_pricelist_light));

        ll.addView(mTitle);

        mSubTitle = new FittingTextView(getContext());
        mSubTitle.setPadding(mPad, mPad, mPad, 0);
        mSubTitle.setTextColor(getContext().getResources().getColor(R.color.text_color_pricelist_light));
        // Stays hidden until setSubTitleTable receives non-blank text.
        mSubTitle.setVisibility(GONE);
        ll.addView(mSubTitle);

        TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        // A span of 2 lets the title block cover both columns.
        rowParams.span = 2;
        mTitleRow.addView(ll, rowParams);
        // Added first so the title row is child 0, which cleanTable relies on.
        this.addView(mTitleRow, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }


    /**
     * Hiding mTitleRow for a blank title also hides the subtitle, since both sit in the same row.
     */
    public void setTitleTable(final String title) {
        main.run(() -> {
            mTitle.setText(title);
            if(UtilText.isBlank(title))
            {
                mTitleRow.setVisibility(GONE);
                mTitle.setVisibility(GONE);
            }else {
                mTitleRow.setVisibility(VISIBLE);
                mTitle.setVisibility(VISIBLE);
            }
            invalidate();
        });
    }
    /**
     * Only the subtitle view is toggled; while the title is blank the row stays hidden even when
     * the subtitle has text.
     */
    public void setSubTitleTable(final String subTitle)
    {
        main.run(() -> {
           mSubTitle.setText(subTitle);
            if(UtilText.isBlank(subTitle))
            {
                mSubTitle.setVisibility(GONE);
            }else {
                mSubTitle.setVisibility(VISIBLE);
            }

            invalidate();
        });
    }

    /**
     * strings and secondStrings pair by index; secondStrings needs at least strings.size()
     * entries, or get(i) throws IndexOutOfBoundsException.
     */
    public void setContent(List<String> strings, List<String> secondStrings) {
        // rows of an outdated update are dropped once a newer update has started
        int updateTag = mUpdateCounter.incrementAndGet();
        UIController.asyncViewInit(() ->
        {
            // Clearing is not gated by updateTag, so every call removes the previously shown rows.
            cleanTable();

            Context c = getContext();

            main.run(() -> {
                if (updateTag != mUpdateCounter.get()) {
                    return;
                }
                setColumnShrinkable(0, true);
                setColumnStretchable(0, true);
            });

            int padding = UIProperties.dipToPix(3);
            // Rows alternate by index: row 0 white, row 1 light grey, row 2 white.
            for (int i = 0; i < strings.size(); i++) {

                TableRow tableRow = new TableRow(c);
                if (i % 2 == 0) {
                    tableRow.setBackgroundColor(Color.WHITE);
                } else {
                    tableRow.setBackgroundColor(Color.LTGRAY);
                }

                TextView textView = new TextView(c);
                textView.setText(WDYHtml.fromHtml(strings.get(i), Html.FROM_HTML_MODE_COMPACT, null, new CustomTagHandler()));
                textView.setTextColor(getContext().getResources().getColor(R.color.text_color_pricelist_light));
                textView.setPadding(mPad, padding, padding, padding);
                textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                textView.setSingleLine(false);
                tableRow.addView(textView, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                TextView priceView = new TextView(c);
                priceView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                priceView.setTextColor(getContext().getResources().getColor(R.color.text_color_pricelist_very_light));
                priceView.setText(WDYHtml.fromHtml(secondStrings.get(i),Html.FROM_HTML_MODE_COMPACT,null,new CustomTagHandler()));
                priceView.setPadding(padding, padding, mPad, padding);
                priceView.setSingleLine(false);
                tableRow.addView(priceView, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                // Fills the row's width inside the table.
                final TableRow.LayoutParams lp14 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                main.run(() -> {
                    // Checked again just before adding, because a newer setContent may have
                    // started while this row was queued.
                    if (updateTag != mUpdateCounter.get()) {
                        return;
                    }

                    ObjectAnimator anim = ObjectAnimator.ofFloat(tableRow, "alpha", 0, 1);
                    // Three times the standard animation duration.
                    anim.setDuration(UIProperties.GetAnimationDuration() * 3L);
                    // Attached before the animation starts, so the fade from 0 to 1 plays on the
                    // row already in the table.
                    addView(tableRow, lp14);
                    anim.start();

                });


            }
        });


    }

    private void cleanTable()
    {
        // keeps the title row at index 0
        main.run(() -> {
            int rowCount = getChildCount();
            // With only the title row present nothing is removed.
            if(rowCount > 1) {
                removeViews(1, rowCount - 1);
            }
        });

    }

}
