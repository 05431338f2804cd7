/*
 * Spinner that shows a hint in place of the selected item until a selection is accepted, and keeps
 * the first selection event from reaching the caller's listener. While mUserCanMakeSelection is
 * false, getView blanks the text and shows the hint, and the wrapped listener swallows selection
 * events. The first event with a view while the spinner is enabled sets the flag, after which
 * items show and later selections are forwarded.
 */
package de.brilaro.cewe.applib.core.ui.form;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

public class HintSpinner<E> extends Spinner {

	/**
	 * False at first and changed by the setter or the wrapped listener; both getView and the
	 * listener read it.
	 */
	private boolean mUserCanMakeSelection;

	public HintSpinner(Context context) {
		super(context);
	}

	public void setUserCanMakeSelection(boolean userCanMakeSelection) {
		mUserCanMakeSelection = userCanMakeSelection;
	}


	public ArrayAdapter<String> createArrayAdapter(List<String> objects, final String hint) {

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
			android.R.layout.simple_spinner_item, objects) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);

				// Only the collapsed view is blanked; the dropdown uses getDropDownView, which is
				// not overridden, so the list still shows every item.
				if (!mUserCanMakeSelection) {
					((TextView) view.findViewById(android.R.id.text1)).setText("");
					((TextView) view.findViewById(android.R.id.text1)).setHint(hint);
				}
				return view;
			}
		};

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	@Override
	public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
		// A null listener is passed straight through and clears it.
		if (listener == null) {
			super.setOnItemSelectedListener(listener);
		} else {
			super.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
					// An event arriving while the flag is false is not forwarded; if it has a view
					// and the spinner is enabled, it sets the flag so the next selection reaches
					// the listener.
					if (mUserCanMakeSelection) {
						listener.onItemSelected(parent, view, position, id);
					} else if (view != null && isEnabled()) {
						mUserCanMakeSelection = true;
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// onNothingSelected is always forwarded, whatever the flag.
					listener.onNothingSelected(parent);
				}
			});
		}
	}
}
