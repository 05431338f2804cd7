// Stands in for the Places SDK's AutocompleteSupportFragment (places, not served here): a text
// field showing the chosen address; without the Places service it offers no suggestions.
package com.google.android.libraries.places.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.List;

public class AutocompleteSupportFragment extends Fragment
{
	private EditText mText;
	private CharSequence mPendingText;
	private List<Place.Field> mFields;
	private PlaceSelectionListener mListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mText = new EditText(inflater.getContext());
		mText.setSingleLine(true);
		if (mPendingText != null)
		{
			mText.setText(mPendingText);
		}
		return mText;
	}

	public AutocompleteSupportFragment setPlaceFields(List<Place.Field> fields)
	{
		mFields = fields;
		return this;
	}

	public void setOnPlaceSelectedListener(PlaceSelectionListener listener)
	{
		mListener = listener;
	}

	public void setText(CharSequence text)
	{
		mPendingText = text;
		if (mText != null)
		{
			mText.setText(text);
		}
	}
}
