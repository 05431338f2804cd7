package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.ui.task.appsetup.ViewPartnerChooseByList;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.UIS_CheckoutExpress;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart.ViewTotalNTerms;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ViewExpressOverview;
import de.brilaro.cewe.applib.core.ui.task.my_account.MyAccountTest;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.adventcalendar.AdventCalendarFlowTest;
import de.brilaro.cewe.xtci.enums.DeliveryType;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StorePickupTest extends AppStart {

	/**
	 * With the partner whose stores hand out orders: an advent calendar in the cart, checkout, a new customer registers and
	 * enters the address; the checkout asks for the payment (at the store), then for the store to pick it up at. The overview names the
	 * store; buying ends on the success screen, the order placed.
	 */
	@Test
	public void pickingUpAtAStoreNamesTheStoreAndEndsOnTheSuccessScreen() throws Exception {
		AppStart.deviceAt(52.52, 13.40);
		UIController ui = drugstore();
		AdventCalendarFlowTest.inCart(ui, new File("target/advent-photos"));
		// the project check gives hints only: the customer orders on
		ProductFlow.tap(ui, ui.getActivity().getString(R.string.button_next), "Continue");
		ProductFlow.until(ui, "checkout", () -> ui.getCurrentUIS() instanceof UIS_CheckoutExpress);
		MyAccountTest.register(ui);
		CheckoutTest.address();
		CheckoutTest.pay("Payment at the store");
		ProductFlow.tap(ui, "Photo shop Mitte", ui.getActivity().getString(R.string.locfinder_select_shop));
		ProductFlow.untilFound(ui, "store-pickup-overview", () -> CheckoutTest.inDialog(RecyclerView.class) == null && AppStart.findView(ui, ViewTotalNTerms.class) != null
				&& names(AppStart.findView(ui, ViewExpressOverview.class), "\nPhoto shop Mitte") ? ui : null);
		AppStart.writeScreenshot(ui, new File("target/store-pickup-overview.png"));
		CheckoutTest.placed(CheckoutTest.buy(ui));
	}

	/** Whether a text under the view ends with the words (the overview's delivery row: its type, then the store). */
	private static boolean names(View v, String words) {
		if (v instanceof TextView && ((TextView) v).getText().toString().endsWith(words)) return true;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) if (names(((ViewGroup) v).getChildAt(i), words)) return true;
		return false;
	}

	/** The app on its first start, the user choosing the partner whose stores hand out orders; once its prices (store pickup) are in. */
	public static UIController drugstore() throws Exception {
		UIController ui = AppStart.launch();
		assertTrue(AppStart.runUntil(() -> AppStart.findView(ui, ViewPartnerChooseByList.class) != null));
		AppStart.click(AppStart.findView(ui, ViewPartnerChooseByList.class), "Drugstore photo service");
		AppStart.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ui.getContext().getString(R.string.yes));
		assertTrue("no start screen", AppStart.runUntil(() -> ui.getCurrentUIS() instanceof UIS_MainStart));
		assertTrue("store pickup", AppStart.runUntil(() -> {
			try {
				return RunningApp.offMain(() -> AbsApplicationCewe.getCeweResources(ui.getContext()).getArticleProvider().getDeliveryTypes()).contains(DeliveryType.POINT_OF_SALES);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}));
		return ui;
	}
}
