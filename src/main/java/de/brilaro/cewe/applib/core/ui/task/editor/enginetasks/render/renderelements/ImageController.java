package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.DecErr;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import std.Result;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

/**
 * The editor's access to the images of a project: reads them through the project's data sources
 * and keeps what it learned about them (their size as shown, i.e. after the EXIF rotation) until
 * cleared.
 */
public class ImageController {
	private final IGraphics mGraphics;
	private final DataSourcePool mDsp;
	private final Map<Id, Dimension> mRotImageSizes = new HashMap<>();

	protected ImageController(IGraphics graphics, DataSourcePool dsp) {
		mGraphics = graphics;
		mDsp = dsp;
	}

	public static ImageController create(IGraphics graphics, DataSourcePool dsp) {
		return new ImageController(graphics, dsp);
	}

	/**
	 * The image's size as it is shown (width and height swapped for a 90° rotation).
	 *
	 * @throws IOException when the image cannot be read
	 */
	public Dimension getRotImageSize(Id id) throws IOException {
		synchronized (mRotImageSizes) {
			Dimension known = mRotImageSizes.get(id);
			if (known != null) {
				return known;
			}
		}
		Result<Dimension, DecErr> size = UtilBitmap.getRotatedDimension(mGraphics, mDsp, id, VFS.getCache(), false);
		if (size.hasErr()) {
			throw new IOException("image " + id + " cannot be read: " + size.getErr());
		}
		synchronized (mRotImageSizes) {
			mRotImageSizes.put(id, size.get());
		}
		return size.get();
	}

	/**
	 * The data sources the images are read from.
	 */
	public DataSourcePool getDSPool() {
		return mDsp;
	}

	/**
	 * Forgets everything learned about the images, e.g. when the editor is left.
	 */
	public void clear() {
		synchronized (mRotImageSizes) {
			mRotImageSizes.clear();
		}
	}
}
