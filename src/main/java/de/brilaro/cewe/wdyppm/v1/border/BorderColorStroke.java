package de.brilaro.cewe.wdyppm.v1.border;

import de.brilaro.property.Property;

/**
 * A border drawn as a coloured stroke around the area.
 */
public class BorderColorStroke {

	public interface BorderSettingsColorStroke extends BorderSettings {

		/**
		 * Where the stroke runs relative to the area's edge.
		 */
		enum StrokePosition {
			INSIDE,
			CENTER,
			OUTSIDE
		}

		/**
		 * Red, 0 to 1.
		 */
		Property<Float> colorRed();

		/**
		 * Green, 0 to 1.
		 */
		Property<Float> colorGreen();

		/**
		 * Blue, 0 to 1.
		 */
		Property<Float> colorBlue();

		/**
		 * The stroke width in mm.
		 */
		Property<Float> width();

		Property<StrokePosition> position();
	}
}
