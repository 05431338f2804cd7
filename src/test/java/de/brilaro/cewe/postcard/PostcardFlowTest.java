package de.brilaro.cewe.postcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.function.Supplier;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.ui.form.model.FieldName;
import de.brilaro.cewe.applib.postcard.ui.task.editor.UIS_EditorPostcard;
import de.brilaro.cewe.applib.postcard.ui.task.editor.menubars.ViewAddressPostcard;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.UID;

public class PostcardFlowTest extends AppStart {

	/**
	 * The start screen's postcard tile opens the postcard editor; its cart action asks for the
	 * address the postcard lacks, the address typed into the form is checked at XTCI, refused once
	 * with its suggestions; the suggestion taken goes onto the postcard's address side.
	 */
	@Test
	public void theOrderAsksForAnAddressThatIsCheckedOntoThePostcard() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		RunningApp.setUp(AppStart.sXtci, AppStart.sPortal);
		UIController ui = AppStart.launch();
		// the start screen's postcard tile
		String tile = app.getString(de.brilaro.cewe.cewefotowelt.R.string.startscreen_product_postcard);
		until(ui, "postcard tile", () -> ui.getCurrentUIS() instanceof UIS_MainStart ? AppStart.findText(ui.getActivity().getWindow().getDecorView(), tile) : null);
		AppStart.click(ui.getActivity().getWindow().getDecorView(), tile);
		UIS_EditorPostcard<?> editor = until(ui, "postcard editor", () -> ui.getCurrentUIS() instanceof UIS_EditorPostcard ? (UIS_EditorPostcard<?>) ui.getCurrentUIS() : null);
		Toolbar toolbar = AppStart.findView(ui, Toolbar.class);
		until(ui, "cart action", () -> toolbar.getMenu().findItem(R.id.action_cart));
		// a photo dropped onto the front (a postcard without one is held back by the check)
		AbsPrjEngineCtrl<?> ctrl = editor.getPrjEngineCtrl();
		RectF front = ctrl.getData().getGroup(GroupId.ImageSide).filterPlanes(t -> t.is(PlaneCategory.CUT)).get(0).getInset().asRectF();
		assertTrue("drop taken", ProductFlow.dropPhoto(ctrl, front, new File("target/postcard-photo.jpg")));
		toolbar.getMenu().performIdentifierAction(R.id.action_cart, 0);

		String enter = app.getString(R.string.adr_postcard_enter_address);
		View ask = until(ui, "address request", () -> shown(ui, v -> AppStart.findText(v, enter)));
		AppStart.click(ask.getRootView(), enter);
		ViewAddressPostcard form = until(ui, "address form", () -> shown(ui, v -> {
			ViewAddressPostcard f = AppStart.findView(v, ViewAddressPostcard.class);
			return f != null && f.isLoaded() ? f : null;
		}));
		// typed as the user does, with a zip of another city: the check refuses it once and suggests the city's place
		String[] typed = {"Lena", "Müller", "Königstraße", "5", "10115", "München"};
		FieldName[] fields = {FieldName.FIRSTNAME, FieldName.LASTNAME, FieldName.STREET, FieldName.HOUSE_NO, FieldName.ZIP, FieldName.CITY};
		for (int i = 0; i < typed.length; i++) form.setFieldValue(fields[i], typed[i]);
		String use = app.getString(R.string.libcewe1_formtrustme_use_address);
		AppStart.click(form.getRootView(), use);
		String suggested = "Königstraße 5\n80331 München";
		View suggestion = until(ui, "suggestion", () -> shown(ui, v -> AppStart.findText(v, suggested)));
		AppStart.click(suggestion.getRootView(), suggested);
		AppStart.click(suggestion.getRootView(), use);

		AreaHtmlWithAddress address = until(ui, "checked address", () -> {
			AreaHtmlWithAddress a = ((ProjectDocumentPostcard) editor.getProject().getModel().get()).getArea(UID.ARTWORK_ADDRESS).getAbstraction(AreaHtmlWithAddress.class);
			return a.isPlaceholderAddress() ? null : a;
		});
		assertFalse(form.isShown());
		assertEquals("München", address.getAddress().getCity());
		assertEquals("80331", address.getAddress().getZip());
		// the address side draws the address taken, not the example
		assertTrue(address.getMarkup(), address.getMarkup().contains("Lena Müller") && address.getMarkup().contains("80331 München"));
		// no stamp picture yet: the standard stamp, then the order again
		toolbar.getMenu().performIdentifierAction(R.id.action_cart, 0);
		ProductFlow.tap(ui, app.getString(R.string.pb_check_stamp_image_btn_std));
		ProductFlow.toCart(ui);
		ProductFlow.inCart(editor.getProject().getId());
	}

	/** The first view the finder finds in the activity or a dialog shown over it. */
	private static <V> V shown(UIController ui, java.util.function.Function<View, V> finder) {
		V found = finder.apply(ui.getActivity().getWindow().getDecorView());
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (found == null && d.isShowing()) found = finder.apply(d.getWindow().getDecorView());
		}
		return found;
	}

	private static <T> T until(UIController ui, String step, Supplier<T> found) throws Exception {
		if (AppStart.runUntil(() -> found.get() != null)) return found.get();
		AppStart.writeScreenshot(ui, new File("target/" + step + ".png"));
		throw new AssertionError("no " + step + " on " + ui.getCurrentUIS());
	}
}
