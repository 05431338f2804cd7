package de.brilaro.cewe.card;

import static de.brilaro.cewe.card.GreetingCardFlowTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.applib.card.ui.task.editor.UIS_EditorCard;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.ui.task.PhotoselectionStepTest;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.ViewMenuFontSettings;
import de.brilaro.cewe.applib.core.ui.task.workspace.ViewProjectLocal;
import de.brilaro.cewe.applib.core.ui.task.styleselection.StyleSelectionPreviewView;
import de.brilaro.cewe.applib.core.ui.views.raisedbuttonbottombar.ViewButtonNavigationBottomBar;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.EditorPhotobookTest;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.EditorTextBarTest;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import com.brilaro.wdg.FontFamily;

import de.brilaro.wdg.android.AndroidGraphics;
import std.datasource.abstractions.dao.DTId;

public class GreetingCardDesignTest extends AppStart {

	/**
	 * The square card's event (the portal's design category for the card article) opens the
	 * design chooser with the category's designs; the chosen design, fetched from the portal, makes
	 * the card the editor opens: its sides carry the design's SVG, photo and text areas; Home from the
	 * editor shows the start screen's tiles; the card opened again from My projects (its details' Open) shows in its editor, the details closed.
	 */
	@Test
	public void aCardMadeFromAChosenDesignOpensInTheEditor() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		RunningApp.setUp(AppStart.sXtci, AppStart.sPortal);
		UIController ui = AppStart.launch();
		tap(ui, app.getString(de.brilaro.cewe.cewefotowelt.R.string.startscreen_tile_cards));
		tap(ui, app.getString(de.brilaro.cewe.cewefotowelt.R.string.startscreen_card_square));
		tap(ui, "Birthday");

		// the category's design (after the list's explanation of design features), its picture filling its
		// cell (the small preview scaled up)
		StyleSelectionPreviewView design = ProductFlow.designCell(ui);
		assertEquals("5011", design.getCurrentStyle().get(DTId.class).get().getLastSegment());
		// the first design comes marked, not the explanation above it
		assertTrue(PhotoselectionStepTest.marked((View) design.getParent()));
		design.performClick();
		AppStart.findView(ui, ViewButtonNavigationBottomBar.class).findViewById(R.id.next_button).performClick();

		UIS_EditorCard<?> editor = ProductFlow.untilFound(ui, "card editor", () -> ui.getCurrentUIS() instanceof UIS_EditorCard ? (UIS_EditorCard<?>) ui.getCurrentUIS() : null);
		RunningApp.offMain(() -> {
			ProjectDocumentCard doc = editor.getCardEditor().getDocument();
			assertEquals("5001", doc.getArticleId());
			assertEquals("5011", doc.getDesignElementId());
			assertEquals(AreaType.SVG, doc.getGroup(GroupId.Page0).getSubGroup(SubGroupId.NOUSER_1).getSortedAreas().get(0).getType());
			assertEquals(AreaType.Image, doc.getGroup(GroupId.Page0).getSubGroup(SubGroupId.USER_5).getSortedAreas().get(0).getType());
			assertEquals(AreaType.Html, doc.getGroup(GroupId.Page2).getSubGroup(SubGroupId.USER_6).getSortedAreas().get(0).getType());
			return null;
		});
		// the front's text is set in the font the design's style sheet names
		AbsPrjEngineCtrl<?> ctrl = editor.getPrjEngineCtrl();
		Area text = ctrl.getData().getGroup(ctrl.getCurrentPrjGrpId()).getSubGroup(SubGroupId.USER_6).getSortedAreas().get(0);
		assertEquals(Collections.singletonList("Open Sans"), HtmlTextEditorPPM.editHTML(text.getAbstraction(AreaHtml.class)).getFontFamilies());
		// a (red) photo dropped on the front's photo area fills the whole area in the card's preview
		Area photo = ctrl.getData().getGroup(GroupId.Page0).getSubGroup(SubGroupId.USER_5).getSortedAreas().get(0);
		RectF r = new RectF();
		photo.get(r);
		assertTrue(ProductFlow.dropPhoto(ctrl, r, new File("target/design-card-photo.jpg")));
		ProductFlow.until(ui, "photo", () -> photo.getAbstraction(AreaImage.class).getImage() != null && !photo.getMarkerHelper().hasAreaFlag(Markers.AreaFlag.LOADING));
		int corner = EditorPhotobookTest.previewPixel(ctrl, r.right - 5, r.bottom - 5);
		assertTrue(Integer.toHexString(corner), Color.red(corner) > 240 && Color.green(corner) < 16);
		// a tap (after one that closes the design list the editor opened) shows the text bar; another font picked in its list sets the text's
		EditorTextBarTest.tap(ctrl, text);
		if (ctrl.getSelArea() == null) EditorTextBarTest.tap(ctrl, text);
		ViewMenuFontSettings bar = ProductFlow.untilFound(ui, "text bar", () -> { ViewMenuFontSettings b = AppStart.findView(ui, ViewMenuFontSettings.class); return b != null && b.isMenuBarShown() ? b : null; });
		List<FontFamily> families = AndroidGraphics.getInstance().getFontManager().getFontFamilies();
		int other = families.get(0).getName().equals("Open Sans") ? 1 : 0;
		EditorTextBarTest.views(bar, Spinner.class, new ArrayList<>()).get(0).setSelection(other);
		ProductFlow.until(ui, "picked font", () -> Collections.singletonList(families.get(other).getName()).equals(HtmlTextEditorPPM.editHTML(text.getAbstraction(AreaHtml.class)).getFontFamilies()));
		// a second tap on the selected text (beside the handle at its thin area's top middle) opens its input; the text typed there is the card's
		EditorTextBarTest.tap(ctrl, text, 0.25f);
		EditText input = ProductFlow.untilFound(ui, "text input", () -> ShadowDialog.getLatestDialog() == null ? null
				: EditorTextBarTest.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, new ArrayList<>()).stream().findFirst().orElse(null));
		input.setText("Happy day, Anna");
		ProductFlow.tap(ui, app.getString(de.brilaro.android.core.R.string.button_ok));
		ProductFlow.until(ui, "typed text", () -> "Happy day, Anna".equals(HtmlTextEditorPPM.editHTML(text.getAbstraction(AreaHtml.class)).getText()));
		// Home (the side menu) shows the start screen's tiles, not the cards page visited last
		ProductFlow.home(ui);
		// the side menu's My projects, the card's tile, its details: Open shows the card in its editor and closes the details
		AppStart.findView(AppStart.findView(ui, androidx.appcompat.widget.Toolbar.class), android.widget.ImageButton.class).performClick();
		ProductFlow.tap(ui, app.getString(R.string.nav_open));
		ProductFlow.untilFound(ui, "the card's tile", () -> AppStart.findView(ui, ViewProjectLocal.class)).performClick();
		android.app.Dialog details = ShadowDialog.getLatestDialog();
		ProductFlow.tap(ui, app.getString(R.string.open));
		ProductFlow.until(ui, "the card's editor, the details closed", () -> ui.getCurrentUIS() instanceof UIS_EditorCard && !details.isShowing());
	}
}
