package de.brilaro.cewe.cewefotowelt.ui.task.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;

import com.brilaro.wdg.RectF;

import de.brilaro.android.views.colorpicker.ViewColorPicker;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.AbsPrjEngineCtrl;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.ViewBarDnD;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.ViewMenuFontSettings;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.applib.core.modules.CWMWorkspace;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.cewefotowelt.ProductFlow;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPhotobook;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.html.Unit;
import de.brilaro.wdg.android.AndroidGraphics;
import std.datasource.abstractions.dao.Id;

/** The photobook editor as the program opens a new book: a layout chosen from the layouts bar, a background from its bar, a text typed into its
 * text area and styled through the text bar (alignment, font, bold and italic, size, colour), a photo over it sent to the back; the
 * book left and opened again holds all of it. */
public class EditorTextBarTest extends AppStart {
	@Rule public TemporaryFolder mTmp = new TemporaryFolder();



	public static <T extends View> List<T> views(View v, Class<T> type, List<T> found) {
		if (type.isInstance(v)) found.add(type.cast(v));
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, found);
		return found;
	}

	/** A finger taps the engine view at the area's centre. */
	public static void tap(AbsPrjEngineCtrl<?> ctrl, Area a) {
		tap(ctrl, a, 0.5f);
	}

	/** ... at the fraction of its width (away from the selected area's handles), half its height down. */
	public static void tap(AbsPrjEngineCtrl<?> ctrl, Area a, float x) {
		float[] p = {a.getLeft() + a.getWidth() * x, a.getTop() + a.getHeight() / 2};
		ctrl.getEngineTouch().getViewMatrix().mapPoints(p, p);
		ctrl.getView(null).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		ctrl.getView(null).dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, p[0], p[1], 0));
	}

	/** The first item of the tool's bar (opened by its button, laid out) dragged by a finger onto the world point (null:
	 * the page's centre) and let go there; the item. */
	public static Object dropFromBar(UIController ui, AbsPrjEngineCtrl<?> ctrl, Class<?> tool, int title, float[] p) throws Exception {
		AppStart.click(AppStart.findView(ui, ViewBarTools.class), ui.getContext().getString(title));
		ViewBarDnD bar = ProductFlow.untilFound(ui, tool.getSimpleName(), () -> views(ui.getActivity().getWindow().getDecorView(), ViewBarDnD.class, new ArrayList<>()).stream()
				.filter(b -> b.getBarType() == tool && b.getAdapter() != null && b.getAdapter().getCount() > 0 && !b.isLayoutRequested()).findFirst().orElse(null));
		RectF page = ctrl.getData().getGroup(ctrl.getCurrentPrjGrpId()).filterPlanes(t -> t.is(PlaneCategory.CUT)).get(0).getInset().asRectF();
		p = p != null ? p.clone() : new float[] {page.centerX(), page.centerY()};
		ctrl.getEngineTouch().getViewMatrix().mapPoints(p, p);
		int[] loc = new int[2], from = new int[2];
		ctrl.getView(null).getLocationOnScreen(loc);
		View tile = ((ViewGroup) bar.getDraggableView()).getChildAt(0);
		tile.getLocationOnScreen(from);
		float[][] path = {{from[0] + tile.getWidth() / 2f, from[1] + tile.getHeight() / 2f}, {from[0] + tile.getWidth() / 2f, from[1] - 30}, {loc[0] + p[0], loc[1] + p[1]}, {loc[0] + p[0], loc[1] + p[1]}};
		View window = ui.getActivity().getWindow().getDecorView();
		for (int i = 0; i < path.length; i++) {
			window.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, i == 0 ? MotionEvent.ACTION_DOWN : i == path.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, path[i][0], path[i][1], 0));
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		if (bar.isShown()) AppStart.click(AppStart.findView(ui, ViewBarTools.class), ui.getContext().getString(title)); // the bar closes again
		return bar.getAdapter().getItem(0);
	}

	private static List<Area> areas(PrjEngineCtrlPhotobook ctrl) {
		return ctrl.getData().getGroup(ctrl.getCurrentPrjGrpId()).getSortedAreas();
	}

	private static UIS_EditorPhotobook editor(UIController ui) throws Exception {
		ProductFlow.until(ui, "editor", () -> ui.getCurrentUIS() instanceof UIS_EditorPhotobook && ((UIS_EditorPhotobook) ui.getCurrentUIS()).getPrjEngineCtrl() != null);
		return (UIS_EditorPhotobook) ui.getCurrentUIS();
	}

	@Test
	public void layoutTextBarZOrderAndReopen() throws Exception {
		UIController ui = ProductFlow.up();
		// a book with the portal's design style
		UtilProject.goToEditor(CWProjectBook.class, ui.getContext(), "Book", p -> p.initEmpty(1001, "Title", "Book", 26,
				ui.getCEWE().getModule(CWMResources.class).getFactory().getDlcManager().getDesignStyle("125105")));
		PrjEngineCtrlPhotobook ctrl = editor(ui).getPrjEngineCtrl();
		int before = areas(ctrl).size();
		dropFromBar(ui, ctrl, AbsBarController.TT_Layouts.class, R.string.editor_tool_layouts, null);
		ProductFlow.until(ui, "layout's areas", () -> areas(ctrl).size() > before);
		int withLayout = areas(ctrl).size();
		Id bg = ((AbsAdapterBackgrounds.IBackground) dropFromBar(ui, ctrl, AbsBarController.TT_Backgrounds.class, R.string.editor_tool_backgrounds, null)).getUri();
		ProductFlow.until(ui, "background", () -> areas(ctrl).stream().anyMatch(a -> a.hasAbstraction(AreaProductionBackground.class)
				&& bg.equals(a.getAbstraction(AreaProductionBackground.class).getBackground())));
		// a one-colour background: the page preview shows its colour (at the page's corner, outside the layout's areas)
		int color = ui.getCEWE().getModule(CWMResources.class).getFactory().getBackgroundProvider().getMultiColorBackground(bg.getLastSegment()).getColor();
		RectF page = ctrl.getData().getGroup(ctrl.getCurrentPrjGrpId()).filterPlanes(t -> t.is(PlaneCategory.CUT)).get(0).getInset().asRectF();
		assertEquals(color, EditorPhotobookTest.previewPixel(ctrl, page.left + 10, page.top + 10));
		dropFromBar(ui, ctrl, AbsBarController.TT_Texts.class, R.string.pb_button_text_boxes, null);
		Area text = ProductFlow.untilFound(ui, "text area", () -> areas(ctrl).size() > withLayout ? areas(ctrl).stream().filter(a -> a.hasAbstraction(AreaHtml.class)).reduce((a, b) -> b).orElse(null) : null);
		// a tap selects it and shows the text bar, a second tap types its text
		tap(ctrl, text);
		ViewMenuFontSettings bar = ProductFlow.untilFound(ui, "text bar", () -> { ViewMenuFontSettings b = AppStart.findView(ui, ViewMenuFontSettings.class); return b != null && b.isMenuBarShown() ? b : null; });
		tap(ctrl, text);
		EditText input = ProductFlow.untilFound(ui, "text input", () -> ShadowDialog.getLatestDialog() == null ? null
				: views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, new ArrayList<>()).stream().findFirst().orElse(null));
		input.setText("Herzlichen Glückwunsch, Jonas! Schöne Grüße");
		ProductFlow.tap(ui, ui.getContext().getString(de.brilaro.android.core.R.string.button_ok));
		// each alignment button, bold and italic show their words
		for (String word : new String[] {"Left", "Centre", "Right", "Top", "Middle", "Bottom", "Bold", "Italic"}) {
			android.widget.TextView shown = (android.widget.TextView) AppStart.findText(bar, word);
			assertTrue(word, shown.isShown() && shown.getLineCount() == 1);
		}
		// right alignment, the portal's Open Sans, 30 pt and red through the text bar
		((ViewGroup) views(bar, HorizontalScrollView.class, new ArrayList<>()).get(0).getChildAt(0)).getChildAt(2).performClick();
		List<Spinner> spinners = views(bar, Spinner.class, new ArrayList<>());
		spinners.get(0).setSelection(AndroidGraphics.getInstance().getFontManager().getFontFamilies().stream().map(f -> f.getName()).collect(Collectors.toList()).indexOf("Open Sans"));
		spinners.get(1).setSelection(30 - 5);
		views(bar, RelativeLayout.class, new ArrayList<>()).get(0).getChildAt(0).performClick();
		ViewColorPicker picker = ProductFlow.untilFound(ui, "colour picker", () -> views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ViewColorPicker.class, new ArrayList<>()).stream().findFirst().orElse(null));
		picker.setColor(Color.RED);
		ProductFlow.tap(ui, ui.getContext().getString(de.brilaro.android.core.R.string.button_ok));
		AreaHtml area = text.getAbstraction(AreaHtml.class);
		ProductFlow.until(ui, "styled text", () -> HtmlTextEditorPPM.editHTML(area).getFirstColor() == Color.RED && HtmlTextEditorPPM.editHTML(area).getTextSize(Unit.POINT) == 30f);
		// the font has bold and italic faces: both buttons are offered, and the text set bold and italic is drawn otherwise
		Bitmap plain = HtmlTextEditorPPM.editHTML(area).createBitmap(text.getWidth(), text.getHeight(), 0.5f);
		for (int flag : new int[] {R.string.dlg_edit_font_bold, R.string.dlg_edit_font_italic})
			views(bar, ImageView.class, new ArrayList<>()).stream().filter(v -> ui.getContext().getString(flag).contentEquals(v.getContentDescription())).findFirst().get().performClick();
		ProductFlow.until(ui, "bold italic", () -> HtmlTextEditorPPM.editHTML(area).getTextStyles().get(0).containsAll(EnumSet.of(HtmlTextEditorPPM.StyleFlags.BOLD, HtmlTextEditorPPM.StyleFlags.ITALIC)));
		HtmlTextEditorPPM html = HtmlTextEditorPPM.editHTML(area);
		assertFalse(plain.sameAs(html.createBitmap(text.getWidth(), text.getHeight(), 0.5f)));
		assertEquals("Herzlichen Glückwunsch, Jonas! Schöne Grüße", html.getText());
		assertTrue(html.getAlignments().get(0).getMode().name().endsWith("RIGHT"));
		assertEquals("Open Sans", html.getFontFamilies().get(0));
		// a photo dropped onto the text lies over it until it is sent back
		RectF r = new RectF();
		text.get(r);
		int count = areas(ctrl).size();
		assertTrue("photo taken", ProductFlow.dropPhoto(ctrl, r, mTmp.newFile("red.jpg")));
		ProductFlow.until(ui, "photo area", () -> areas(ctrl).size() > count);
		String id = text.getId(), photo = areas(ctrl).get(count).getId();
		ctrl.select(photo);
		assertTrue(ctrl.getEngineEdit().changeZDown());
		assertTrue(areas(ctrl).indexOf(ctrl.getData().getArea(photo)) < areas(ctrl).indexOf(ctrl.getData().getArea(id)));
		// left (the back key twice) and opened again: the book holds the text as styled and the photo behind it
		String project = ctrl.getProject().getId();
		ui.getCurrentUIS().dispatchBackButtonClick();
		ui.getCurrentUIS().dispatchBackButtonClick();
		ProductFlow.until(ui, "editor left", () -> !(ui.getCurrentUIS() instanceof UIS_EditorPhotobook));
		CWProjectBook book = RunningApp.offMain(() -> ui.getCEWE().getModule(CWMWorkspace.class).getWorkspace().load(CWProjectBook.class, project).get());
		ProjectSpecifics.switchToUISEditor(UIStates.UIDirection.Forward, ui, "test", book, true);
		PrjEngineCtrlPhotobook again = editor(ui).getPrjEngineCtrl();
		HtmlTextEditorPPM saved = HtmlTextEditorPPM.editHTML(again.getData().getArea(id).getAbstraction(AreaHtml.class));
		assertEquals(html.getMarkup(), saved.getMarkup());
		List<Area> order = again.getData().getArea(id).getParentGroup().getSortedAreas();
		assertTrue(order.indexOf(again.getData().getArea(photo)) < order.indexOf(again.getData().getArea(id)));
		assertEquals(color, EditorPhotobookTest.previewPixel(again, page.left + 10, page.top + 10));
	}
}
