/*
 * Builds a vertical panel with a message line above one check box per data source id, each box
 * labelled with the name of the source guessed from that id or, failing that, with the raw id. The
 * copied id list and the box list are filled in the same loop, so box i always belongs to id i;
 * setSelection and getSelection depend on that pairing.
 */
package de.brilaro.android.sourcemanager.dslinker;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;

import std.Optional;

/**
 * Asks where to search for missing files: a message and one check box per data source.
 */
public class ViewStartScan extends LinearLayout {
	private final TextView mMessage;
	private final List<String> mDataSourceIds;
	private final List<CheckBox> mBoxes = new ArrayList<>();

	public ViewStartScan(Context context, List<String> dataSourceIds) {
		super(context);
		setOrientation(VERTICAL);
		int pad = UIProperties.GetPadding() * 2;
		setPadding(pad, pad, pad, pad);
		// A copy, so later changes to the caller's list cannot shift the id-to-box pairing.
		mDataSourceIds = new ArrayList<>(dataSourceIds);
		mMessage = new TextView(context);
		addView(mMessage);
		for (String id : mDataSourceIds) {
			CheckBox box = new CheckBox(context);
			Optional<ISourceManager.ISource> source = SourceManager.get().guessSourceByDataSourceId(id);
			// A source resolved from the id gives a readable name resource; an unknown id is shown
			// as it is.
			box.setText(source.isPresent() ? context.getText(source.get().getResIdName()) : id);
			mBoxes.add(box);
			addView(box);
		}
	}

	public void setMessage(String message) {
		mMessage.setText(message);
	}

	/** Checks the given data sources, unchecks the others. */
	public void setSelection(List<String> dataSourceIds) {
		for (int i = 0; i < mDataSourceIds.size(); i++) {
			// Ids given here that have no box are ignored, and every box whose id is absent is
			// unchecked.
			mBoxes.get(i).setChecked(dataSourceIds.contains(mDataSourceIds.get(i)));
		}
	}

	public List<String> getSelection() {
		List<String> sel = new ArrayList<>();
		// The result keeps the constructor's order and is empty when no box is checked.
		for (int i = 0; i < mDataSourceIds.size(); i++) {
			if (mBoxes.get(i).isChecked()) {
				sel.add(mDataSourceIds.get(i));
			}
		}
		return sel;
	}
}
