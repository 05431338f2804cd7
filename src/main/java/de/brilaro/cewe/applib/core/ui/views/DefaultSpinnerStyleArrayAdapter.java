/*
 * An ArrayAdapter base that builds its spinner rows as plain TextViews in code, with each item's
 * text supplied by the subclass through getStringForItem. getView and getDropDownView share one
 * builder. The drop-down version also sets the minimum height from UIProperties and centres the
 * text vertically.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

import java.util.List;

public abstract class DefaultSpinnerStyleArrayAdapter<T> extends ArrayAdapter<T> {

    public DefaultSpinnerStyleArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
        super(context, textViewResourceId, objects);
    }

    public DefaultSpinnerStyleArrayAdapter(Context context, int textViewResourceId, T[] objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getTextView(position, convertView);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView v = getTextView(position, convertView);
        v.setMinimumHeight(UIProperties.GetMinSize());
        v.setGravity(Gravity.CENTER_VERTICAL);
        return v;
    }

    @Override
    public T getItem(int position) {
        return super.getItem(position);
    }

    /**
     * A recycled convertView is cast straight to TextView, so it must come from this adapter. Only
     * freshly created views get the padding and text colour; recycled ones keep whatever was set
     * on them before.
     */
    private TextView getTextView(int position, View convertView) {
        TextView v;
        if (convertView == null) {
            v = new TextView(getContext());
            v.setPadding(UIProperties.GetPadding(), 0, 0, 0);
            v.setTextColor(getContext().getResources().getColor(R.color.textBlack));
        } else {
            v = (TextView) convertView;
        }
        T item = getItem(position);
        v.setText(getStringForItem(item));
        return v;
    }

    protected abstract String getStringForItem(T item);

}
