package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.function.Supplier;

import de.brilaro.android.sourcemanager.SM;
import de.brilaro.core.collections.Collections;
import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.cewefotowelt.ui.UIController;

/** The product flows' tests walk the running app from its start screen as the user taps. */
final class ProductFlow {

	private ProductFlow() {
	}

	/** The app as after its setup, launched past its wait screen. */
	static UIController up() throws Exception {
		RunningApp.setUp(AppStart.sXtci, AppStart.sPortal);
		UIController ui = AppStart.launch();
		until(ui, "a screen after the wait screen", () -> ui.getCurrentUIS() != null && !screen(ui).equals("UIS_Wait") ? true : null);
		return ui;
	}

	/** Runs the app until the screen shows. */
	static void screen(UIController ui, String screen) throws Exception {
		until(ui, screen, () -> screen(ui).equals(screen) ? true : null);
	}

	static String screen(UIController ui) {
		return ui.getCurrentUIS() == null ? "" : ui.getCurrentUIS().getClass().getSimpleName();
	}

	/** Runs the app until the supplier gives a value, failing with the step and what shows. */
	static <T> T until(UIController ui, String step, Supplier<T> found) throws Exception {
		if (!AppStart.runUntil(() -> found.get() != null)) {
			StringBuilder shown = new StringBuilder();
			texts(ui.getActivity().getWindow().getDecorView(), shown);
			if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), shown.append(" and in a dialog"));
			throw new AssertionError("no " + step + " on " + screen(ui) + " showing" + shown);
		}
		return found.get();
	}

	/** Taps what shows the text, as the user's finger does: the tapped row or clickable view around it. */
	static void tap(UIController ui, String text) throws Exception {
		View v = until(ui, "'" + text + "'", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			View found = d != null && d.isShowing() ? shown(d.getWindow().getDecorView(), text) : null;
			return found != null ? found : shown(ui.getActivity().getWindow().getDecorView(), text);
		});
		while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView) && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		if (v.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int pos = list.getPositionForView(v);
			list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
		} else {
			v.performClick();
		}
	}

	/** Taps the enabled next button of the screen's bottom bar once that screen shows. */
	static void next(UIController ui, String screen) throws Exception {
		until(ui, "next button on " + screen, () -> screen(ui).equals(screen) ? nextButton(ui.getActivity().getWindow().getDecorView()) : null).performClick();
	}

	private static View nextButton(View v) {
		if ((v.getId() == de.brilaro.cewe.applib.core.R.id.next_button || v.getId() == de.brilaro.cewe.applib.core.R.id.next_button_icon) && v.isShown() && v.isEnabled()) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = nextButton(((ViewGroup) v).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	static View shown(View v, String text) {
		if (v.isShown() && (v instanceof TextView && text.contentEquals(((TextView) v).getText()) || text.contentEquals(v.getContentDescription()))) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = shown(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	private static void texts(View v, StringBuilder into) {
		if (v instanceof TextView && v.isShown()) into.append(" '").append(((TextView) v).getText()).append("'");
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), into);
	}

	/** Puts n photos (800x600, each its own colour) into the device gallery; their ids as the camera roll lists them. */
	static List<Id> photos(File folder, int n) throws Exception {
		folder.mkdirs();
		for (int i = 0; i < n; i++) {
			File file = new File(folder, "IMG_" + (1000 + i) + ".jpg");
			Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
			new Canvas(bitmap).drawColor(Color.HSVToColor(new float[]{i * 360f / n, .6f, .9f}));
			try (OutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			ContentValues values = new ContentValues();
			values.put(Media.DATA, file.getAbsolutePath());
			values.put(Media.DATE_TAKEN, 1_600_000_000_000L + i * 60_000L);
			RuntimeEnvironment.getApplication().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
		}
		return RunningApp.offMain(() -> {
			List<DTO> buckets = DS.list(SM.getDSP(), Id.create("mediastore")).get();
			return Collections.map(DS.list(SM.getDSP(), buckets.get(0).get(DTId.class).get()).get(), dto -> dto.get(DTId.class).get());
		});
	}
}
