package de.brilaro.cewe.ppm;

import de.brilaro.cewe.wdyppm.v1.Area;

/**
 * Editing steps on project documents shared by the editors.
 */
public final class UtilEditor {

	private UtilEditor() {
	}

	/**
	 * Recomputes an area's content placement after the area was moved or resized (e.g. by a new
	 * layout): the image inside an image area, the drawings entangled with it.
	 */
	public interface MatrixOperations {
		void resetMatrix(Area area);
	}
}
