package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;

import std.Result;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;

/**
 * The stored small copy of one image of a project, to draw while the image itself is not (yet)
 * decoded.
 */
public class ImagePreview {
	private final DataSource mSource;
	private final Id mImageId;
	private final Id mPreviewId;

	ImagePreview(DataSource source, Id imageId, Id previewId) {
		mSource = source;
		mImageId = imageId;
		mPreviewId = previewId;
	}

	/**
	 * The image this is the preview of.
	 */
	public Id getImageId() {
		return mImageId;
	}

	public Id getPreviewId() {
		return mPreviewId;
	}

	public Result<IBitmap, DecErr> decode(IGraphics graphics, Scale scale) {
		return UtilBitmap.decodeBitmap(graphics, mSource, mPreviewId, scale);
	}
}
