/*
 * One test walks the start screen after setup through its tiles, the side menu and a push
 * notification. The private tiles collects every AbsViewSelStateTile from the window in tree
 * order, and that order is compared against the product list of the start screen's categories. The
 * side menu entry and the notification are checked by the intents the activity starts, read from
 * Robolectric's shadow; getNextStartedActivity pops each one, so the later checks see only intents
 * started after the earlier ones were read.
 */
package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.google.firebase.messaging.RemoteMessage;

import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.ui.task.order_status.OrderInfoQueryActivity;
import de.brilaro.cewe.applib.core.utils.push.MyFirebaseMessagingService;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.Product;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.ViewTile_PhotoFormat;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelStateTile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * After the setup the start screen shows a tile for each product the resources offer; a tile
 * opens its product's page, the side menu's order status entry and an order status notification open
 * the order status lookup.
 */
public class StartScreenTest extends AppStart {

	@Test
	public void tilesSideMenuAndLinkLeadToTheirScreens() throws Exception {
		RunningApp.setUp(AppStart.sXtci);
		UIController ui = AppStart.launch();
		List<AbsViewSelStateTile<?>> tiles = new ArrayList<>();
		// The list is emptied on each poll, since runUntil calls the condition again and again;
		// without it tiles would pile up in duplicate.
		assertTrue("no start screen", AppStart.runUntil(() -> {
			tiles.clear();
			return ui.getCurrentUIS() instanceof UIS_MainStart && !tiles(ui.getActivity().getWindow().getDecorView(), tiles).isEmpty();
		}));
		// each product tile's picture fills the page's width
		assertTrue("tiles do not fill the width", AppStart.runUntil(() -> tiles.stream().allMatch(t -> t.getWidth() > 0
				&& t.findViewById(R.id.product_image) != null && t.findViewById(R.id.product_image).getWidth() == t.getWidth())));
		// The products the start screen's categories hold, in their order; assertEquals below
		// compares the lists in order.
		List<Product> products = ((UIS_MainStart) ui.getCurrentUIS()).getViewContext().getCategories().getProducts();
		List<Product> shown = new ArrayList<>();
		for (AbsViewSelStateTile<?> tile : tiles) shown.add(tile.getState().getProduct());
		// the photobook has a tile of its own kind
		List<Product> expected = new ArrayList<>(products);
		// remove returns true only if the photobook was in the list; what remains must then match
		// the tiles exactly, one for one.
		assertTrue(expected.remove(Product.PHOTOBOOK));
		assertEquals(expected, shown);

		// the toolbar's three bars open the side menu
		Toolbar toolbar = AppStart.findView(ui, Toolbar.class);
		AppStart.findView(toolbar, ImageButton.class).performClick();
		AppStart.click(ui.getActivity().getWindow().getDecorView(), ui.getContext().getString(R.string.nav_order_status));
		// Pops the start that the side menu entry recorded, so that only later starts reach the
		// checks further down.
		assertEquals(OrderInfoQueryActivity.class.getName(), shadowOf(ui.getActivity()).getNextStartedActivity().getComponent().getClassName());

		// The tile that showed the photo product is found by its index in the shown list; without
		// one, indexOf gives -1 and get throws.
		tiles.get(shown.indexOf(Product.PHOTO)).performClick();
		assertTrue("no photo formats", AppStart.runUntil(() -> AppStart.findView(ui, ViewTile_PhotoFormat.class) != null));
		// a format tile's title stands above its subtitle, not over it
		assertTrue("no tile texts", AppStart.runUntil(() -> {
			View tile = AppStart.findView(ui, ViewTile_PhotoFormat.class);
			TextView title = tile.findViewById(R.id.product_title), subtitle = tile.findViewById(R.id.product_subtitle);
			// Waits until both texts are filled and the subtitle is laid out with a height, so the
			// positions compared below are real.
			return title != null && subtitle != null && title.length() > 0 && subtitle.length() > 0 && subtitle.getHeight() > 0;
		}));
		View tile = AppStart.findView(ui, ViewTile_PhotoFormat.class);
		int[] title = new int[2], subtitle = new int[2];
		tile.findViewById(R.id.product_title).getLocationInWindow(title);
		tile.findViewById(R.id.product_subtitle).getLocationInWindow(subtitle);
		// In window coordinates the title's bottom must not pass the subtitle's top; for example,
		// a title at y 100 with height 40 ends at 140, so the subtitle must start at 140 or lower.
		assertTrue("tile title over its subtitle", title[1] + tile.findViewById(R.id.product_title).getHeight() <= subtitle[1]);

		// an order status notification, tapped: its intent reaches the app's activity
		Context app = ui.getContext().getApplicationContext();
		// The messaging service is created by Robolectric and handed a message whose data asks to
		// open the order status for the value 4711; it posts the notification.
		Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage("shop",
				Map.of("action", "openOrderStatus", "value", "4711"), new RemoteMessage.Notification("Order", "Shipped", null, null, "order_status")));
		// The intent saved in the first posted notification's PendingIntent stands for the user's
		// tap.
		Intent tapped = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0).contentIntent).getSavedIntent();
		ResolveInfo target = app.getPackageManager().resolveActivity(tapped, PackageManager.MATCH_DEFAULT_ONLY);
		// With no resolving activity, null is compared, so the failure shows the expected
		// activity's name.
		assertEquals(ActivityCeweFotowelt.class.getName(), target == null ? null : target.activityInfo.name);
		// Delivered as a new intent to the activity already running, as a tap does while the app
		// is open.
		new Instrumentation().callActivityOnNewIntent(ui.getActivity(), tapped);
		assertTrue(AppStart.runUntil(() -> {
			// Each poll pops one started intent; ones without the order id are skipped until the
			// one carrying 4711 shows.
			Intent next = shadowOf(ui.getActivity()).getNextStartedActivity();
			return next != null && "4711".equals(next.getStringExtra(OrderInfoQueryActivity.INTENT_ORDER_ID_EXTRA));
		}));
		// the order status lookup opens once, not twice
		Intent again = shadowOf(ui.getActivity()).getNextStartedActivity();
		// Whatever the activity started next must not be a second lookup for the same order.
		assertTrue("order status opened twice", again == null || !"4711".equals(again.getStringExtra(OrderInfoQueryActivity.INTENT_ORDER_ID_EXTRA)));
	}

	/**
	 * Depth-first, so the tiles come in the order the view tree holds them, the order the product
	 * comparison above relies on.
	 */
	private static List<AbsViewSelStateTile<?>> tiles(View v, List<AbsViewSelStateTile<?>> out) {
		if (v instanceof AbsViewSelStateTile) out.add((AbsViewSelStateTile<?>) v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) tiles(((ViewGroup) v).getChildAt(i), out);
		return out;
	}
}
