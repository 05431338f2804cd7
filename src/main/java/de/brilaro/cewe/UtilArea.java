package de.brilaro.cewe;

import com.brilaro.wdg.IMatrix;

import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.Rect;
import de.brilaro.core.math.UtilMath;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry and relations of the areas of a project document.
 */
public final class UtilArea {

	private UtilArea() {
	}

	/**
	 * The four corners (x0,y0,..,x3,y3, clockwise from the top left) of the area as rotated
	 * around its center, written into dst (8 values); the matrix is used as a scratch buffer.
	 */
	public static float[] getAreaConverted(Area area, float[] dst, IMatrix tmp) {
		float l = area.getLeft();
		float t = area.getTop();
		float r = l + area.getWidth();
		float b = t + area.getHeight();
		float[] src = {l, t, r, t, r, b, l, b};
		double rad = Math.toRadians(area.getRotation());
		float cos = (float) Math.cos(rad);
		float sin = (float) Math.sin(rad);
		float cx = (l + r) / 2;
		float cy = (t + b) / 2;
		tmp.setValues(new float[]{cos, -sin, cx - cos * cx + sin * cy, sin, cos, cy - sin * cx - cos * cy, 0, 0, 1});
		tmp.mapPoints(src, dst);
		return dst;
	}

	/**
	 * Whether the area (as rotated) overlaps the plane.
	 */
	public static boolean areaCollidesWithPlane(Area area, Plane plane) {
		float[] corners = new float[8];
		float l = area.getLeft();
		float t = area.getTop();
		float r = l + area.getWidth();
		float b = t + area.getHeight();
		double rad = Math.toRadians(area.getRotation());
		double cos = Math.cos(rad);
		double sin = Math.sin(rad);
		double cx = (l + r) / 2.0;
		double cy = (t + b) / 2.0;
		float[] src = {l, t, r, t, r, b, l, b};
		for (int i = 0; i < 4; i++) {
			double dx = src[2 * i] - cx;
			double dy = src[2 * i + 1] - cy;
			corners[2 * i] = (float) (cx + dx * cos - dy * sin);
			corners[2 * i + 1] = (float) (cy + dx * sin + dy * cos);
		}
		Rect p = plane.getInset();
		float[] planeCorners = {p.getLeft(), p.getTop(), p.getRight(), p.getTop(), p.getRight(), p.getBottom(), p.getLeft(), p.getBottom()};
		return UtilMath.areRectsColliding(corners, planeCorners);
	}

	public static boolean isEmptyIncludingEntangledAreas(Area area) {
		return area.isEmptyIncludingEntangledAreas();
	}

	/**
	 * The other areas of the document that the area's content is entangled with.
	 */
	public static List<Area> getAllEntangledAreas(Area area) {
		List<Area> res = new ArrayList<>();
		ProjectDocument doc = area.getParentDocument();
		if (doc == null) {
			return res;
		}
		for (String other : area.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED)) {
			if (!other.equals(area.getId()) && doc.hasArea(other)) {
				res.add(doc.getArea(other));
			}
		}
		return res;
	}
}
