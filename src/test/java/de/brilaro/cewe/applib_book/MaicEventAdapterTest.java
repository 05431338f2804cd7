package de.brilaro.cewe.applib_book;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.List;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import de.brilaro.cewe.applib.core.maic.service.model.MaicEvent;
import de.brilaro.cewe.applib.core.maic.views.eventselection.MaicEventAdapter;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.obberix.calvin.data.Event;
import de.obberix.calvin.data.EventId;

/** The event list's adapter, in a process of its own as the MAIC service is one per process. */
public class MaicEventAdapterTest extends AppStart {

	/** A row bound before the home prompt's header is counted still reports its own event when tapped. */
	@Test
	public void aRowBoundBeforeTheHeaderReportsItsEvent() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		MaicEvent event = new MaicEvent(new Event(EventId.Companion.from(List.of()), List.of()));
		MaicEventAdapter adapter = new MaicEventAdapter(new MaicEvent[]{event}, false, app);
		RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(app), adapter.getItemViewType(0));
		adapter.onBindViewHolder(row, 0);
		assertTrue(AppStart.runUntil(() -> adapter.getItemCount() == 2));
		MaicEvent[] tapped = new MaicEvent[1];
		adapter.setEventSelectionListener(e -> tapped[0] = e);
		row.itemView.performClick();
		assertSame(event, tapped[0]);
	}
}
