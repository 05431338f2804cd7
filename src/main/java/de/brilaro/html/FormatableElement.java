/*
 * Laid-out items that report type, vertical margins and bounds, draw to a canvas and move by
 * offsets.
 */
package de.brilaro.html;

import com.brilaro.wdg.ICanvas;

import de.brilaro.core.graphics.RectF;

public interface FormatableElement {

	public int getType();
	public float getMarginTop();
	public float getMarginBottom();
	

	public RectF getBounds();

	public void draw(ICanvas aCanvas);

	void move(float xoff, float yoff);
	
}
