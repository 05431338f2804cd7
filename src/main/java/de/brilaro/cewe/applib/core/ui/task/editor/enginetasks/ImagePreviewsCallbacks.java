package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks;

import com.brilaro.wdg.Dimension;

import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.ImgDimProvider;

import java.io.IOException;

import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

/**
 * What the edit engines need from the project's image previews: a new or changed photo gets its
 * preview made, and an image's or image area's photo size is read (from its preview where the
 * photo itself is slow to reach).
 */
public interface ImagePreviewsCallbacks extends ImgDimProvider {

	void queueUpdate(DataSourcePool dsp, Id image);

	/**
	 * The size of the area's photo as shown (after its rotation).
	 */
	Dimension getImageSizeOf(Area area) throws IOException;
}
