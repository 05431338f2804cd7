/*
 * Renders the postcard layout templates to PNG files for inspection. renderAllStyleTemplates takes
 * the context of the current UI controller, then on a forked thread loads the templates filtered
 * by the postcards article category and hands each one to render. render paints a white page of
 * fixed size, places every slot relative to the whole page, fills image slots and strokes all
 * other slots. The method returns before any file is written.
 */
package de.brilaro.cewe.applib.postcard.ui.task.style;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.core.concurrent.Forked;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * The styles of a postcard's image side: the layout templates of the postcards' collection.
 */
public class UIS_Style {
	/**
	 * Pixel size of every output bitmap; since slots are placed relative to this full page, all
	 * PNGs share one size whatever the template.
	 */
	private static final int WIDTH = 1480;
	private static final int HEIGHT = 1050;

	/**
	 * A developer check (see the management console): draws every postcard style template, photo
	 * slots filled grey and text slots framed, as postcard_styles/&lt;id&gt;.png in the app's files,
	 * off the main thread, for the app's current screen.
	 */
	public static void renderAllStyleTemplates() {
		// Without a screen there is no context for the files directory or the resources, so
		// nothing is rendered.
		UIController<?> controller = UIController.getInstance(null);
		if (controller == null) {
			LoggerFactory.getLogger(UIS_Style.class).warn("no screen to render the postcard styles for");
			return;
		}
		Context context = controller.getContext();
		Forked.forkRunIgnoreInterrupt(() -> {
			List<Template> templates = AbsApplicationCewe.getCeweResources(context).getLayoutProvider()
					.loadLayoutFilters(Collections.singleton(String.valueOf(ArticleCategory.Postcards.getId()))).getTemplates();
			File dir = new File(context.getFilesDir(), "postcard_styles");
			// An existing directory is reused, and a file with the same template id is
			// overwritten.
			dir.mkdirs();
			for (Template t : templates) {
				// A failed write is logged, and the loop goes on with the next template.
				try (OutputStream out = new FileOutputStream(new File(dir, t.getId() + ".png"))) {
					render(t).compress(Bitmap.CompressFormat.PNG, 100, out);
				} catch (IOException e) {
					LoggerFactory.getLogger(UIS_Style.class).error("failed to write style {}", t.getName(), e);
				}
			}
			LoggerFactory.getLogger(UIS_Style.class).info("rendered {} postcard styles into {}", templates.size(), dir);
		});
	}

	static Bitmap render(Template template) {
		Bitmap bmp = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.WHITE);
		Paint photo = new Paint(Paint.ANTI_ALIAS_FLAG);
		photo.setColor(Color.LTGRAY);
		Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
		text.setStyle(Paint.Style.STROKE);
		text.setStrokeWidth(4);
		text.setColor(Color.DKGRAY);
		com.brilaro.wdg.RectF page = new com.brilaro.wdg.RectF(0, 0, WIDTH, HEIGHT);
		for (Template.Slot slot : template.getSlots()) {
			com.brilaro.wdg.RectF r = slot.place(page);
			// Every slot that is not IMAGE, text or any other type, gets the grey stroked frame
			// instead of the fill.
			canvas.drawRect(r.left, r.top, r.right, r.bottom, slot.getType() == Template.SlotType.IMAGE ? photo : text);
		}
		return bmp;
	}
}
