package de.brilaro.cewe.applib.core.maic.views.eventselection;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.RecyclerView;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.databinding.ViewHomeSelectionPromptBinding;

/**
 * The header row of the event list asking for the home address, so that trips can be told from
 * events at home.
 */
public class HomeSelectionPromptViewHolder extends RecyclerView.ViewHolder {

	public HomeSelectionPromptViewHolder(Context context) {
		this(ViewHomeSelectionPromptBinding.inflate(LayoutInflater.from(context)));
	}

	private HomeSelectionPromptViewHolder(ViewHomeSelectionPromptBinding binding) {
		super(binding.getRoot());
		binding.promptHomeAddress.setText(R.string.maic_home_selection_prompt);
	}
}
