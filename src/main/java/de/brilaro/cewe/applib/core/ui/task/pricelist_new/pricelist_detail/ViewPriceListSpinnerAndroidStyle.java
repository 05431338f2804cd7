/*
 * Builds a vertical stack of rows, each holding an optional label and an Android Spinner bound to
 * one AdapterArray, and reports selection changes to a single OnItemChangedListener. Every row and
 * its spinner are tagged with the adapter's class. getSelectedPositionByAdapter and selectChildBy
 * find spinners again by walking the rows and matching that tag. The index-based methods
 * getSpinner and setBackgroundForSpinner address rows in the order setMultipleAdapters appended
 * them.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new.pricelist_detail;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.model.AdapterArray;
import de.brilaro.android.views.MVW_Wheelspinner;
import de.brilaro.cewe.applib.core.R;

public class ViewPriceListSpinnerAndroidStyle extends LinearLayout
{

    /**
     * Each row built in setMultipleAdapters overwrites this, so it ends up holding the background
     * of the last spinner created; it is null until a row is added.
     */
    Drawable mStandardBackground;
    /**
     * Shared by every spinner and read at each selection event, so it can be set or replaced after
     * the spinners exist; while null, events are dropped.
     */
    MVW_Wheelspinner.OnItemChangedListener mListener;
    int mPadding;
    Context mContext;


    public ViewPriceListSpinnerAndroidStyle(Context context) {
        super(context);

        this.setOrientation(LinearLayout.VERTICAL);

        mPadding = UIProperties.dipToPix(10);
        mContext = context;
    }

    /**
     * Appends one horizontal row per adapter in array order; a second call adds more rows instead
     * of replacing them. textViewStrings may be null, shorter than ins or hold nulls, and the row
     * then has no label. With hideSingle, a row whose adapter has zero or one item is hidden, and
     * the observer shows it again when a data change raises the count: count 1 gives GONE, a later
     * count of 3 gives VISIBLE.
     */
    public void setMultipleAdapters(final AdapterArray[] ins, String[] textViewStrings,boolean hideSingle) {
        for (int i = 0; i < ins.length; i++) {
            final AdapterArray adapter = ins[i];

            final LinearLayout ll = new LinearLayout(getContext());
            ll.setOrientation(LinearLayout.HORIZONTAL);
            // Lookups go by class, so two adapters of the same class cannot be told apart by tag.
            // getSelectedPositionByAdapter prefers the spinner holding the same adapter, while
            // selectChildBy sets every match.
            ll.setTag(adapter.getClass());

            Spinner spinner = new Spinner(mContext);

            // Android Spinners usually report an initial selection once laid out, so the listener
            // can receive position 0 without any user action.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (mListener != null) {
                        // Passes the adapter captured for this row, so the listener gets the
                        // AdapterArray instance rather than the AdapterView.
                        mListener.onItemChanged(adapter, position, true);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            spinner.setAdapter(adapter);



            // The spinner carries the same class tag as its row; the lookups test both levels, so
            // the untagged label is skipped.
            spinner.setTag(adapter.getClass());

            if(hideSingle)
            {
                if(adapter.getCount() <= 1) {
                    ll.setVisibility(GONE);
                }else {
                    ll.setVisibility(VISIBLE);
                }
                // keep the row hidden while the adapter offers no real choice
                spinner.getAdapter().registerDataSetObserver(new DataSetObserver() {
                    void refresh()
                    {
                        if(adapter.getCount() > 1) {
                            ll.setVisibility(VISIBLE);
                        }else {
                            ll.setVisibility(GONE);
                        }
                    }
                    @Override
                    public void onInvalidated() {
                        super.onInvalidated();
                        refresh();
                    }

                    @Override
                    public void onChanged() {
                        super.onChanged();
                        refresh();
                    }
                });
            }


            mStandardBackground = spinner.getBackground();




            // A label is added only when an entry exists for this index.
            if (textViewStrings != null && i < textViewStrings.length && textViewStrings[i] != null) {
                TextView spinnerTextView = new TextView(getContext());
                spinnerTextView.setText(textViewStrings[i]);
                spinnerTextView.setPadding(mPadding, 0, mPadding, 0);
                spinnerTextView.setMinWidth(UIProperties.dipToPix(100));
                spinnerTextView.setTextColor(getContext().getResources().getColor(R.color.text_color_pricelist_very_light));
                spinnerTextView.setTextSize(ViewPriceListDetails.PRICE_LIST_TEXT_SIZE_SMALL);
                ll.addView(spinnerTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }

            // Added after the label, so the spinner sits to its right and takes the remaining
            // width.
            ll.addView(spinner,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            this.addView(ll);
        }
    }

    public Drawable getStandardBackground()
    {
        // newDrawable gives a separate Drawable from the shared constant state, so a caller can
        // put it on another view without reusing this Drawable instance.
        return mStandardBackground == null ? null : mStandardBackground.getConstantState().newDrawable();
    }


    public void setOnItemChangedListener(MVW_Wheelspinner.OnItemChangedListener l)
    {
        mListener = l;
    }

    /**
     * Gets the selected position of the spinner that uses the given adapter
     * @return the selected position if a matching spinner is found, otherwise 0
     */
    public int getSelectedPositionByAdapter(AdapterArray in)
    {
        // Stays 0 when no spinner matches, which a caller cannot tell apart from a real selection
        // at position 0.
        int selectedPosition = 0;
        boolean found = false;
        // Example: rows hold A1 and A2 of the same class and A2 is asked for; A1's position is
        // kept as a fallback, then A2's own position is returned.
        for (int i = 0; i < this.getChildCount(); i++) {
            if (this.getChildAt(i).getTag() != null) {
                if (this.getChildAt(i).getTag().equals(in.getClass())) {
                    ViewGroup tmpView = (ViewGroup) this.getChildAt(i);
                    for (int j = 0; j < tmpView.getChildCount(); j++) {
                        if(tmpView.getChildAt(j).getTag() != null) {
                            if (tmpView.getChildAt(j).getTag().equals(in.getClass())) {
                                Spinner s = (Spinner) tmpView.getChildAt(j);
                                // Identity comparison picks out the spinner holding exactly this
                                // adapter instance.
                                if (s.getAdapter() == in) {
                                    return s.getSelectedItemPosition();
                                }
                                // The fallback is the first spinner of the matching class.
                                if (!found) {
                                    selectedPosition = s.getSelectedItemPosition();
                                    found = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return selectedPosition;
    }

    /**
     * Change the selected child of given adapter
     * @param adapter the adapter where the child has to be selected
     * @param pos the position of the item to be selected
     */
    public void selectChildBy(AdapterArray adapter,int pos)
    {
        // Sets the position on every spinner whose adapter has the same class, not only the one
        // holding this instance; a resulting selection change goes through the
        // OnItemSelectedListener and so can reach mListener.
        for (int i = 0; i < this.getChildCount(); i++) {
            if (this.getChildAt(i).getTag() != null) {
                if (this.getChildAt(i).getTag().equals(adapter.getClass())) {
                    ViewGroup tmpView = (ViewGroup) this.getChildAt(i);
                    for (int j = 0; j < tmpView.getChildCount(); j++) {
                        if(tmpView.getChildAt(j).getTag() != null) {
                            if (tmpView.getChildAt(j).getTag().equals(adapter.getClass())) {
                                ((Spinner)tmpView.getChildAt(j)).setSelection(pos);
                            }
                        }
                    }
                }
            }
        }
    }



    /**
     * index is the row's position among this layout's children; the row and its spinner get the
     * colour, while the label shows the row's colour behind it.
     */
    public void setBackgroundForSpinner(int index, int color)
    {
        this.getChildAt(index).setBackgroundColor(color);
        ViewGroup v = (ViewGroup) this.getChildAt(index);
        for (int i = 0; i < v.getChildCount(); i++) {
            if(v.getChildAt(i) instanceof  Spinner)
            {
                v.getChildAt(i).setBackgroundColor(color);
            }

        }
    }

    /**
     * Returns the first Spinner in the row at index, or null if that row has none.
     */
    public Spinner getSpinner(int index)
    {
        ViewGroup v = (ViewGroup) this.getChildAt(index);
        for (int i = 0; i < v.getChildCount(); i++) {
            if(v.getChildAt(i) instanceof  Spinner)
            {
                return (Spinner) v.getChildAt(i);
            }

        }
        return null;
    }


}
