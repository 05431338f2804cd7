package de.brilaro.cewe.wdyppm.v1;

import com.brilaro.wdg.Dimension;

import java.io.IOException;

import std.datasource.abstractions.dao.Id;

/**
 * Tells the size of an image as it is shown, after its own rotation (e.g. EXIF).
 */
public interface ImgDimProvider {

	Dimension getRotImageSize(Id image) throws IOException;
}
