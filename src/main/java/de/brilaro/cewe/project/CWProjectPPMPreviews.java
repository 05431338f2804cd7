package de.brilaro.cewe.project;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.previews.PreviewElement;
import de.brilaro.core.lang.DefaultHashCalculator;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Preview images of the planes of a wdyppm project, rendered by the registered renderers and kept
 * in the project's tmp data source under the hash of the group they show, so an unchanged group
 * is rendered once.
 */
public final class CWProjectPPMPreviews {

	public interface PreviewRenderer {
		<Type extends ProjectDocument> IBitmap renderPreview(CWProjectPPM<Type> project, Group group, PlaneType plane, float boundingBox) throws Exception;

		<Type extends ProjectDocument> boolean supported(CWProjectPPM<Type> project);
	}

	/**
	 * A plane of a group, fitted into a square of boundingBox pixels.
	 */
	public static final class PreviewRequest {
		public static final float DEFAULT_BOUNDING_BOX = 1024f;

		private final PreviewElement mElement;
		private final float mBoundingBox;

		public PreviewRequest(PreviewElement element) {
			this(element, DEFAULT_BOUNDING_BOX);
		}

		public PreviewRequest(PreviewElement element, float boundingBox) {
			mElement = element;
			mBoundingBox = boundingBox;
		}

		public PreviewElement getElement() {
			return mElement;
		}

		public float getBoundingBox() {
			return mBoundingBox;
		}
	}

	private static final Path FOLDER = Path.create("previews");
	private static final List<PreviewRenderer> sRenderers = new CopyOnWriteArrayList<>();

	private CWProjectPPMPreviews() {
	}

	public static void registerRenderer(PreviewRenderer renderer) {
		sRenderers.add(renderer);
	}

	/**
	 * The kept preview of the request, or the one the first renderer supporting the project
	 * renders (then kept).
	 */
	public static <Type extends ProjectDocument> IBitmap getOrRenderPreview(CWProjectPPM<Type> project, PreviewRequest request) throws Exception {
		Group group = project.getModel().get().getGroup(request.getElement().getGroup());
		if (group == null) {
			throw new IllegalArgumentException("no group " + request.getElement().getGroup() + " in " + project);
		}
		HashCalculator hc = new DefaultHashCalculator("SHA-1");
		hc.update(group);
		hc.update(request.getElement().getPlane().name());
		hc.update(request.getBoundingBox());
		Path path = Path.createChild(FOLDER, hc.getHash() + ".png");
		DataSource tmp = project.getProject().getTmp();

		if (DS.exists(tmp, path).getOrDefault(false)) {
			Result<IBitmap, ?> kept = UtilBitmap.decodeBitmap(AndroidGraphics.getInstance(), tmp, Id.create(tmp.getId(), path), Scale.none());
			if (kept.isOk()) {
				return kept.get();
			}
		}

		for (PreviewRenderer renderer : sRenderers) {
			if (renderer.supported(project)) {
				IBitmap bitmap = renderer.renderPreview(project, group, request.getElement().getPlane(), request.getBoundingBox());
				Result<?, DSErr> res = DS.mkdirs(tmp, FOLDER);
				if (res.isOk()) {
					UtilBitmap.encodeBitmap(bitmap, tmp, path, IGraphics.IImageFormat.PNG, 100).logErr();
				}
				return bitmap;
			}
		}
		throw new IllegalStateException("no preview renderer supports " + project);
	}
}
