package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.EncErr;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.wdg.android.AndroidGraphics;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Small copies (at most PREVIEW_SIZE pixels on the shorter side) of the images a project uses,
 * kept as JPEG files in a folder of the project's data, one per image, named after the image's id.
 * Updates and removals can be queued; they run one after the other off the calling thread.
 */
public class ImagePreviews {
	public static final int PREVIEW_SIZE = 512;
	private static final int JPEG_QUALITY = 85;

	private final DataSource mData;
	private final Path mFolder;
	private final ExecutorService mQueue = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "image-previews");
		t.setDaemon(true);
		return t;
	});

	private ImagePreviews(DataSource data, Path folder) {
		mData = data;
		mFolder = folder;
	}

	public static ImagePreviews create(DataSource projectData, Path folder) {
		return new ImagePreviews(projectData, folder);
	}

	/**
	 * The data source the previews are stored in; write them within its transactions.
	 */
	public DataSource getPreviewSource() {
		return mData;
	}

	private Path previewPath(Id image) {
		String name = UUID.nameUUIDFromBytes(image.toString().getBytes(StandardCharsets.UTF_8)) + ".jpg";
		return mFolder.concate(Path.create(name));
	}

	/**
	 * Decodes the image from the pool at preview size and stores (or replaces) its preview.
	 */
	public Result<None, DSErr> addOrUpdatePreviewOf(DataSourceTransaction tr, DataSourcePool dsp, Id image) {
		IGraphics graphics = AndroidGraphics.getInstance();
		Result<IBitmap, DecErr> bitmap = UtilBitmap.decodeBitmap(graphics, dsp, image, Scale.scaleToFitOutside(PREVIEW_SIZE, PREVIEW_SIZE));
		if (bitmap.hasErr()) {
			bitmap.logErr();
			return Result.err(new DSErr(DSErr.DSErrType.NoData, bitmap.getErr()));
		}
		Result<None, DSErr> dirs = DS.mkdirs(tr, mFolder);
		if (dirs.hasErr()) {
			return dirs;
		}
		Result<None, DSErr> written = DS.write(tr, previewPath(image), out -> {
			Result<None, EncErr> encoded = UtilBitmap.encodeBitmap(bitmap.get(), out, IGraphics.IImageFormat.JPEG, JPEG_QUALITY);
			if (encoded.hasErr()) {
				encoded.logErr();
				return Result.err(new DSErr(DSErr.DSErrType.NoData, encoded.getErr()));
			}
			return Result.none();
		});
		if (written.hasErr()) {
			// A file data source keeps what was written before the failure; a truncated file must
			// not pass for a preview.
			DS.delete(tr, previewPath(image));
		}
		return written;
	}

	/**
	 * The stored preview of the image, null while there is none.
	 */
	public ImagePreview getPreviewOf(Id image) {
		Result<Boolean, DSErr> exists = DS.exists(mData, previewPath(image));
		if (exists.hasErr() || !exists.get()) {
			return null;
		}
		return new ImagePreview(mData, image, previewPath(image).toId(mData.getId()));
	}

	public void queuePreviewUpdate(DataSourcePool dsp, Id image) {
		mQueue.execute(() -> mData.execute(DataSource.IsolationLevel.Default, tr -> addOrUpdatePreviewOf(tr, dsp, image)).logErr());
	}

	public void queuePreviewRemoval(Id image) {
		mQueue.execute(() -> mData.execute(DataSource.IsolationLevel.Default, tr -> DS.delete(tr, previewPath(image))).logErr());
	}
}
