package de.brilaro.cewe.applib.core.ui.task.order_status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.model.OrderPosition;

public class OrderStatusTest extends AppStart {

	private static OrderInfoActivity query(String orderId) throws Exception {
		OrderInfoQueryActivity query = Robolectric.buildActivity(OrderInfoQueryActivity.class).setup().get();
		assertTrue(AppStart.runUntil(() -> query.findViewById(R.id.edit_order_id) != null));
		// the field says what to type, its label above it
		assertEquals(query.getString(R.string.uis_information_insert_ordernumber), ((TextView) query.findViewById(R.id.textView5)).getText().toString());
		assertEquals(query.getString(R.string.order_status_order_number), ((EditText) query.findViewById(R.id.edit_order_id)).getHint().toString());
		((EditText) query.findViewById(R.id.edit_order_id)).setText(orderId);
		query.findViewById(R.id.select).performClick();
		Intent next = shadowOf(query).getNextStartedActivity();
		return Robolectric.buildActivity(OrderInfoActivity.class, next).setup().get();
	}

	private static int top(Activity a, int id) {
		int[] at = new int[2];
		a.findViewById(id).getLocationInWindow(at);
		return at[1];
	}

	/**
	 * The number of an order the shop holds shows its status, and once shipped its tracking page; an unknown number is
	 * said to be unknown.
	 */
	@Test
	public void anOrderNumberShowsTheOrdersStatus() throws Exception {
		RunningApp.setUp(AppStart.sXtci);
		XTCIService xtci = RunningApp.offMain(() -> {
			// brings the modules up to the XTCI one, as the start screen does
			AbsApplicationCewe.getMXtciService(RuntimeEnvironment.getApplication());
			return AbsApplicationCewe.getXtciService(RuntimeEnvironment.getApplication());
		});
		String orderId = RunningApp.offMain(() -> {
			xtci.login("customer@example.com", "secret-123");
			OrderPosition p = new OrderPosition();
			p.setArtId(1001);
			p.setQuantity(1);
			return xtci.placeOrder(List.of(p), DeliveryType.MAIL_ORDER, InputSource.INTERNET, List.of(), PaymentMethod.BILL).getOrderId();
		});

		OrderInfoActivity info = query(orderId);
		assertTrue(AppStart.runUntil(() -> info.findViewById(R.id.xos_header_title) != null
				&& ((TextView) info.findViewById(R.id.xos_header_title)).getText().length() > 0));
		assertEquals(info.getString(R.string.order_status_received), ((TextView) info.findViewById(R.id.xos_header_title)).getText().toString());
		assertTrue(((TextView) info.findViewById(R.id.xos_body_subtitle)).getText().toString().endsWith(orderId));
		assertEquals(View.GONE, info.findViewById(R.id.xos_action_button).getVisibility());
		// the status heads the screen, the order's date below it; the tool bar names the screen and leads back
		assertTrue(AppStart.runUntil(() -> top(info, R.id.xos_header_title) < top(info, R.id.xos_body_title)));
		Toolbar bar = info.findViewById(R.id.toolbar);
		assertEquals(info.getString(R.string.nav_order_status), bar.getTitle().toString());
		assertTrue(bar.getNavigationIcon() != null);

		// once shipped, its track button opens the parcel's tracking page at XTCI
		AppStart.sXtci.passTime(6 * 60_000);
		OrderInfoActivity shipped = query(orderId);
		assertTrue(AppStart.runUntil(() -> shipped.findViewById(R.id.xos_action_button) != null && shipped.findViewById(R.id.xos_action_button).isShown()));
		// it looks like a button, not like the texts around it
		assertTrue(shipped.findViewById(R.id.xos_action_button).getBackground() != null);
		shipped.findViewById(R.id.xos_action_button).performClick();
		URL link = new URL(shadowOf(shipped).getNextStartedActivity().getData().toString());
		assertEquals(200, (int) RunningApp.offMain(() -> ((HttpURLConnection) link.openConnection()).getResponseCode()));

		query("999999-999999");
		assertTrue(AppStart.runUntil(() -> ShadowDialog.getLatestDialog() != null));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
