package de.brilaro.android.core.ui.model;

import android.view.View;
import android.view.ViewGroup;

/**
 * An adapter that gives, besides its views, a view of the size an item takes (to measure it).
 */
public interface IAdapterViewSize {
	View getSize(int position, View convertView, ViewGroup parent);
}
