package de.brilaro.cewe;

import com.brilaro.wdg.IMatrix;

import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.cewe.wdyppm.v1.Rect;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.math.UtilMath;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry and relations of the areas of a project document.
 */
public final class UtilArea {

	/**
	 * The side of a new video storage QR code, in 1/10 mm.
	 */
	private static final float QR_CODE_SIZE = 250f;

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

	/**
	 * Stores the video with the storage add-on of the category that goes with the document's
	 * article (see {@link #setVideoStorageWithId}); no category removes its storage from the group.
	 *
	 * @throws EntityNotFoundException if no add-on of the category goes with the article
	 */
	public static Area setVideoStorage(CWResourcesFactory resources, Group group, PropertiesVideo video,
									   AddonCategory addon) throws EntityNotFoundException {
		String addonId = null;
		if (addon != null) {
			List<Integer> ids = resources.getArticleProvider()
					.getAddons(group.getParentDocument().getArticleIdAsInt(), addon);
			if (ids.isEmpty()) {
				throw new EntityNotFoundException("no add-on " + addon + " for article " + group.getParentDocument().getArticleId());
			}
			addonId = Integer.toString(ids.get(0));
		}
		return setVideoStorageWithId(resources, group, video, addonId);
	}

	/**
	 * Gives the video a storage QR code area in the group, in the video's area set and marked with
	 * the add-on id, and returns it; a new one sits in the bottom right corner of the (right) page.
	 * A null add-on id removes the video's QR code areas from the group and returns null.
	 *
	 * @throws EntityNotFoundException if there is no add-on of the id
	 */
	public static Area setVideoStorageWithId(CWResourcesFactory resources, Group group, PropertiesVideo video,
											 String addonId) throws EntityNotFoundException {
		ProjectDocument doc = group.getParentDocument();
		Area qr = null;
		for (Area a : group.collectAreasByMarker(Markers.Namespace.AREA_SET_META, video.getAreaSetMeta())) {
			if (a.getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class).has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE)) {
				if (addonId == null || qr != null) {
					doc.removeArea(a.getId());
				} else {
					qr = a;
				}
			}
		}
		if (addonId == null) {
			return null;
		}
		if (!resources.getArticleProvider().hasAddon(Integer.parseInt(addonId))) {
			throw new EntityNotFoundException("no add-on " + addonId);
		}
		if (qr == null) {
			qr = doc.addArea(group.getId(), SubGroupId.USER(), AreaType.Image);
			Rect page = group.getPlane(group.hasPlane(PlaneType.RightPageSafe) ? PlaneType.RightPageSafe : PlaneType.SinglePageSafe).getInset();
			float size = Math.min(QR_CODE_SIZE, Math.min(page.getWidth(), page.getHeight()));
			qr.setLeft(page.getRight() - size);
			qr.setTop(page.getBottom() - size);
			qr.setWidth(size);
			qr.setHeight(size);
			qr.getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class).put(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE);
			qr.getMarkers().get(Markers.Namespace.AREA_SET_META).put(video.getAreaSetMeta());
		}
		Markers.MarkerSet<String> addons = qr.getMarkers().get(Markers.Namespace.ADDONS);
		addons.removeAll();
		addons.put(addonId);
		return qr;
	}
}
