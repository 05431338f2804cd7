package de.brilaro.cewe.wdyppm.v1;

import com.brilaro.wdg.filter.FilterSettings;

import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * An area showing an image, placed by its inner 3x3 matrix. The image is a resource of the project.
 */
public interface AreaImage extends AreaBase, ProjectResourceAccess.ResourceHolder {

	/**
	 * How the image fills the area.
	 */
	enum ScaleType {
		/**
		 * The image covers the whole area, cut at its sides.
		 */
		CROP,
		/**
		 * The whole image is shown inside the area.
		 */
		FIT
	}

	Id getImage();

	void setImage(Id id);

	@Override
	Id getId();

	@Override
	void setId(Id id);

	void getImageMatrix(float[] result);

	void setImageMatrix(float[] m);

	List<FilterSettings> getImageEffects();

	void setImageEffects(List<FilterSettings> filterSettings);

	/**
	 * The resolution of the image as placed, in dots per inch.
	 */
	float getDPI();

	ScaleType getScaleType();

	void setScaleType(ScaleType type);
}
