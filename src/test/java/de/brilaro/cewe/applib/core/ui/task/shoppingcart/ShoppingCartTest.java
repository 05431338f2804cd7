/*
 * Checks the cart screen's pricing and removal of a project. posterInCart builds a poster project
 * with article 4001 off the main thread, saves it and adds its id to the cart; other checkout
 * tests reuse it. The test opens the cart and presses "+", expecting the subtotal to go from 12.99
 * to 25.98. It then deletes the project and expects an empty cart. The subtotal is read as every
 * text under ViewTotal joined with "|", with commas turned into dots, so one check fits either
 * decimal separator.
 */
package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.poster.CWProjectPoster;
import de.brilaro.cewe.poster.ProjectDocumentPoster;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.projectmanager.meta.DTProjectStatus;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ShoppingCartTest extends AppStart {

	/** As a product's overview puts its saved project in the cart: a poster (article 4001, 12.99 at XTCI). */
	static void posterInCart() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		RunningApp.offMain(() -> {
			CWProjectPoster prj = AbsApplicationCewe.getWorkspace(app).create(CWProjectPoster.class, "Poster", DTProjectStatus.ProjectStatus.Normal).get();
			ProjectDocumentPoster doc = new ProjectDocumentPoster();
			doc.setArticleId("4001");
			prj.setModel(doc);
			// assertOk fails the test if saving the project did not succeed.
			prj.save(CWProject.SafeKind.User).assertOk();
			// The id is read before destroy, and only the id is handed to the cart afterwards.
			String id = prj.getId();
			prj.destroy();
			CWMCart cart = AbsApplicationCewe.getMCart(app);
			cart.addProject(id);
			return null;
		});
	}

	/** The poster's "+" on the cart screen makes two copies, and the subtotal shown becomes 25.98; "Delete" removes it. */
	@Test
	public void changingTheCopiesRepricesTheSubtotalAndDeleteRemovesTheProject() throws Exception {
		UIController ui = ProductFlow.up();
		posterInCart();
		// as the side menu's cart entry
		ui.switchToUIStateShoppingCart(UIStates.UIDirection.Forward);
		// Waits for both the cart row and a subtotal containing 12.99. On failure the message
		// lists the current UI state and every text in the window.
		boolean shown = AppStart.runUntil(() -> AppStart.findView(ui, ViewProjectInCart.class) != null && subtotal(ui).contains("12.99"));
		assertTrue("cart shown with 12.99: " + ui.getCurrentUIS() + " " + texts(ui.getActivity().getWindow().getDecorView()), shown);

		// The "+" is searched only inside the project's row, not the whole screen.
		View plus = AppStart.findText(AppStart.findView(ui, ViewProjectInCart.class), "+");
		assertTrue(plus.isShown());
		plus.performClick();
		// Two copies at 12.99 make 25.98.
		assertTrue("subtotal " + subtotal(ui), AppStart.runUntil(() -> subtotal(ui).contains("25.98")));
		// its remove button takes it out of the cart
		AppStart.click(AppStart.findView(ui, ViewProjectInCart.class), ui.getActivity().getString(R.string.editor_contextmenu_delete));
		assertTrue("removed", AppStart.runUntil(() -> AppStart.findView(ui, ViewProjectInCart.class) == null));
		// Besides the row vanishing from the screen, the cart module itself must report empty.
		assertTrue(((CWMCart) ui.getCEWE().getModule(CWMCart.class)).isCartEmpty());
	}

	private static String subtotal(UIController ui) {
		ViewTotal total = AppStart.findView(ui, ViewTotal.class);
		// With no ViewTotal yet, "" makes contains return false, so runUntil keeps polling instead
		// of throwing. A text "12,99" becomes "12.99".
		return total == null ? "" : texts(total).replace(',', '.');
	}

	private static String texts(View v) {
		// Walks the tree depth first: a TextView adds its text and "|", then each child of a
		// ViewGroup is added. The loop condition stops at once for views that are not groups.
		StringBuilder s = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return s.toString();
	}
}
