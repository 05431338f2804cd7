/*
 * Shows a single line of white text on translucent black giving a moved or resized area's
 * position, size and rotation. setInfoArea and setInfoAreaImage build the text, setWarningResState
 * picks its colour, and update applies both at once.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;

import java.util.Locale;

/**
 * The line over the page while an area is moved or resized: its position, size and rotation (and
 * for photos the print resolution, red when too low).
 */
public class ViewInfoBar extends TextView {
	private String mInfo = "";
	private AreaHelper.ResQuality mResQuality = AreaHelper.ResQuality.UNKNOWN;

	public ViewInfoBar(Context context) {
		super(context);
		setBackgroundColor(0xCC000000);
		setTextColor(Color.WHITE);
		final int padding = UIProperties.GetPadding();
		setPadding(padding, padding / 2, padding, padding / 2);
		setSingleLine(true);
	}

	public void setInfoArea(float left, float top, float width, float height, float rotation, boolean snapping) {
		mInfo = format(left, top, width, height, rotation, snapping);
		// Plain areas reset the quality, so the text turns white again; setInfoAreaImage keeps
		// whatever quality setWarningResState last set.
		mResQuality = AreaHelper.ResQuality.UNKNOWN;
		update();
	}

	public void setInfoAreaImage(float left, float top, float width, float height, float rotation, int dpi, boolean snapping) {
		mInfo = format(left, top, width, height, rotation, snapping) + "   " + getContext().getString(R.string.editor_info_dpi, dpi);
		update();
	}

	public void setWarningResState(AreaHelper.ResQuality quality) {
		mResQuality = quality;
		update();
	}

	private String format(float left, float top, float width, float height, float rotation, boolean snapping) {
		// Values are rounded to whole numbers in the default locale, e.g. left 12.6 and rotation
		// 89.5 give "x 13" and "90°".
		String s = String.format(Locale.getDefault(), "x %.0f  y %.0f   %.0f × %.0f   %.0f°", left, top, width, height, rotation);
		if (snapping) {
			s += "   " + getContext().getString(R.string.editor_info_snapping);
		}
		return s;
	}

	private void update() {
		setText(mInfo);
		// LOW shows red, MEDIUM yellow, any other quality white.
		setTextColor(mResQuality == AreaHelper.ResQuality.LOW ? Color.RED
				: mResQuality == AreaHelper.ResQuality.MEDIUM ? Color.YELLOW : Color.WHITE);
	}
}
