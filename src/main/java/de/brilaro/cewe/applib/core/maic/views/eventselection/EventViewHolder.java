/*
 * Builds its own ViewMaicEvent in code as the item view, sized to the list's full width and its
 * content's height; setEvent passes each bound event on to it.
 */
package de.brilaro.cewe.applib.core.maic.views.eventselection;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.brilaro.cewe.applib.core.maic.service.model.MaicEvent;
import de.brilaro.cewe.applib.core.maic.views.ViewMaicEvent;

/**
 * A row of the event list: one event shown by a ViewMaicEvent.
 */
public class EventViewHolder extends RecyclerView.ViewHolder {

	public EventViewHolder(Context context) {
		super(new ViewMaicEvent(context));
		itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * The cast holds because the constructor always supplies a ViewMaicEvent as the item view.
	 */
	public void setEvent(MaicEvent event) {
		((ViewMaicEvent) itemView).setEvent(event);
	}
}
