/*
 * Card for the events source that shows its name, icon and description at once. It then loads
 * events in a forked task and, if that finishes within half a second, adds up to three event
 * previews in a weighted row.
 */
package de.brilaro.cewe.applib.core.maic.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.maic.service.MaicService;
import de.brilaro.cewe.applib.core.maic.service.model.MaicEvent;
import de.brilaro.core.concurrent.Forked;

import java.util.LinkedList;

public class ViewMaicEventsSourceWithPreviews extends CardView
{
	public ViewMaicEventsSourceWithPreviews(@NonNull Context context)
	{
		this(context, null);
	}

	public ViewMaicEventsSourceWithPreviews(@NonNull Context context, @Nullable AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ViewMaicEventsSourceWithPreviews(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init()
	{
		inflate(getContext(), R.layout.viewsourceitem_maicevents, this);


		TextView description = findViewById(R.id.source_description);
		description.setText(R.string.vfs_topevents_description);

		ImageView sourceIcon = findViewById(R.id.source_icon);
		sourceIcon.setImageResource(R.drawable.ico_events);

		TextView sourceName = findViewById(R.id.source_name);
		sourceName.setText(R.string.vfs_topevents);

		final long startTime = System.currentTimeMillis();
		Forked.forkRunIgnoreInterrupt(() ->
		{
			MaicService service = MaicService.getInstance(getContext());
			MaicEvent[] events = service.getEvents();
			LinkedList<MaicEvent> list = new LinkedList<>();
			int count = 0;
			// Only meaningful events are kept, in service order, and the loop stops after
			// numberOfPreviews of them, that is, the first three meaningful events.
			for (MaicEvent event : events)
			{
				if (event.isMeaningful())
				{
					list.add(event);
					count++;
					if (count >= numberOfPreviews())
					{
						break;
					}
				}
			}

			int previews = count;
			// Time is measured from before the fork, so the 500 ms limit includes any delay in
			// starting the task. Past that limit no previews are added and the row stays as
			// inflated.
			if (System.currentTimeMillis() - startTime > 500)
			{
				// loading took too long, leave the previews out
				return;
			}

			int numberOfPreviews = numberOfPreviews();
			LinearLayout mPreviews = findViewById(R.id.previews);
			// View changes go through main.runNow, because the loading ran in the forked task.
			main.runNow(() ->
			{
				int shown = Math.min(numberOfPreviews, list.size());
				for (int i = 0; i < shown; i++)
				{
					ViewMaicEventPreview viet = new ViewMaicEventPreview(getContext());
					viet.setEvent(list.get(i), i);
					// A width of 1 with weight 1 splits the row evenly between previews. Only the
					// first gets a left margin and only the last a right margin, so a single
					// preview gets both.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.weight = 1;
					int defaultPadding = getContext().getResources().getDimensionPixelSize(R.dimen.defaultPadding);
					if (i == 0)
					{
						lp.leftMargin = defaultPadding;
					}
					if (i == shown - 1)
					{
						lp.rightMargin = defaultPadding;
					}
					mPreviews.addView(viet, lp);
				}
				// The row is hidden when no meaningful event was found.
				mPreviews.setVisibility(previews > 0 ? VISIBLE : GONE);
				requestLayout();
			});
		});
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
	}

	private int numberOfPreviews()
	{
		return 3;
	}
}
