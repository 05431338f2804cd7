/*
 * Frame layout that hosts one inflated event view and forwards the event to it.
 */
package de.brilaro.cewe.applib.core.maic.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.maic.service.model.MaicEvent;

public class ViewMaicEventPreview extends FrameLayout
{
	private ViewMaicEvent mEvent;

	public ViewMaicEventPreview(Context context)
	{
		this(context, null);
	}

	public ViewMaicEventPreview(Context context, @Nullable AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ViewMaicEventPreview(Context context, @Nullable AttributeSet attrs,
			int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init()
	{
		// The layout is inflated without attaching it to this frame and is then added explicitly;
		// its root must be a ViewMaicEvent or the cast fails.
		mEvent = (ViewMaicEvent) LayoutInflater.from(getContext()).inflate(R.layout.maicevent_preview, this, false);
		addView(mEvent);
	}

	public void setEvent(MaicEvent event, int eventNumber)
	{
		// Replaces the event shown by the inner view.
		mEvent.setEvent(event);
	}
}
