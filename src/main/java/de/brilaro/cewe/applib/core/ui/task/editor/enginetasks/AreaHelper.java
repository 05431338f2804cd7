/*
 * Manages the editor areas of a project document: it rates an area's issues and print quality from
 * its markers and from the image DPI against article density limits, and records load failures as
 * an area state plus flags. It keeps drawing areas entangled with a lead image or html area in
 * line by chaining matrices: each area's outer matrix (position and rotation about its centre) and
 * inner matrix (image or html content transform). It also swaps content, borders, decorations,
 * meta tags and drawings between areas, and does plane geometry such as rotated-rectangle
 * intersection and snapping to safe or bleed planes. Instance methods that reach getData or mPrj
 * need a project from CreateWithProject or setProject; only checkResQuality checks for a missing
 * one. Static methods work from the area's parent document instead.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.brilaro.wdg.DecodingException;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.ds.DTFaces;

import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.UtilArea;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.RefinementSnapper.RefinementSnapper;
import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.cewe.ppm.UtilEditor;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.ConstructionManualsProvider;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaBorder;
import de.brilaro.cewe.wdyppm.v1.AreaDecoration;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaRefinement;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ImgDimProvider;
import de.brilaro.cewe.wdyppm.v1.MarkerHelper;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesRefinement;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.cewe.wdyppm.v1.Rect;
import de.brilaro.cewe.wdyppm.v1.RefinementType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.lang.Assert;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.Vec2f;
import de.brilaro.wacom.model.Drawing;
import de.brilaro.wdg.android.AndroidGraphics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.slf4j.LoggerFactory;

import std.Lang;
import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.DataSourceCache;

public class AreaHelper
{
	/**
	 * Unit square corners (0,0), (1,0), (1,1), (0,1) as interleaved x,y pairs;
	 * boundingBoxScaleByRotation copies it before mapping, so this shared array keeps its values.
	 */
	private static float[] sRectCorners = new float[] {0, 0, 1f, 0, 1f, 1f, 0, 1f};


	/**
	 * Result of checkResQuality; UNKNOWN covers a missing project, a failed zoom lookup and a
	 * missing density entry.
	 */
	public enum ResQuality
	{
		GOOD, MEDIUM, LOW, UNKNOWN
	}

	/**
	 * Null when built through CreateWithoutProject; setProject can replace it at any time.
	 */
	private CWProject<? extends ProjectDocument> mPrj;

	private AreaHelper(CWProject<? extends ProjectDocument> prj)
	{
		mPrj = prj;
	}

	public static AreaHelper CreateWithProject(CWProject<? extends ProjectDocument> prj)
	{
		return new AreaHelper(prj);
	}

	/**
	 * Only checkResQuality copes with the null project; getData, transformDrawing, findIMatrix and
	 * the other document or pool users dereference mPrj directly.
	 */
	public static AreaHelper CreateWithoutProject()
	{
		return new AreaHelper(null);
	}

	public void setProject(CWProject<? extends ProjectDocument> prj)
	{
		mPrj = prj;
	}


	/**
	 * The prj argument is not read; the helper's own project drives the resolution check inside
	 * hasIssuesAreaImage, and the LOADING flag is not consulted here.
	 */
	public boolean hasIssues(AreaImage image, CWProject<? extends ProjectDocument> prj)
	{
		return hasIssuesAreaImage(image);
	}

	/**
	 * An area still flagged LOADING reports no errors, so a half-loaded area is not shown as
	 * failed; otherwise only the ERROR flag category counts.
	 */
	public boolean hasErrors(Area area)
	{
		if (area.getMarkerHelper().hasAreaFlag(Markers.AreaFlag.LOADING))
		{
			return false;
		}

		return hasErrorsArea(area);
	}



	/**
	 * Image areas add a low-resolution check on top of the WARNING and ERROR flag categories;
	 * every other area type is judged by flags alone.
	 */
	public boolean hasIssues(Area area)
	{
		if (area.getMarkerHelper().hasAreaFlag(Markers.AreaFlag.LOADING))
		{
			return false;
		}

		if (area.hasAbstraction(AreaImage.class))
		{
			return hasIssuesAreaImage(area.getAbstraction(AreaImage.class));
		}

		return hasIssuesArea(area);
	}


	/**
	 * Dereferences mPrj with no null check, so every caller needs a project set.
	 */
	ProjectDocument getData()
	{
		return mPrj.getModel().get();
	}

	/**
	 * Effective DPI is img.getDPI() divided by the digital zoom factor and is compared first with
	 * the article's yellow density, then with its green density. Example with limits yellow 100
	 * and green 200: DPI 300 at zoom 2 gives 150, not below 100 but below 200, so MEDIUM; at zoom
	 * 4 it gives 75, so LOW.
	 */
	public ResQuality checkResQuality(AreaImage img)
	{
		if (mPrj == null)
		{
			return ResQuality.UNKNOWN;
		}

		// An area carrying alternative production content is rated GOOD without any density
		// lookup.
		if (img.getArea().getMarkers().get(Markers.Namespace.AREA_ALTERNATIVE_PRODUCTION_CONTENT).getSize() > 0)
		{
			return ResQuality.GOOD;
		}

		ResQuality res = ResQuality.GOOD;
		// An empty image has nothing to print, so it counts as GOOD.
		if (img.isEmpty())
		{
			return res;
		}
		float zoomFactor;
		// The pool combines the global pools with the project's own data source and the VFS cache,
		// so the image id can be resolved from either source.
		DataSourcePool poolForPrint = DataSourcePool.merge(SM.getDSP());
		poolForPrint.add(
				mPrj.getData());
		poolForPrint.setCache(VFS.getCache());
		try
		{
			zoomFactor = UtilBitmap.getDigitalZoomFactor(poolForPrint, img.getId());
		}
		catch (Exception e)
		{
			// Any failure while deriving the zoom factor is logged and yields UNKNOWN rather than
			// a quality guess.
			Log.e(AreaHelper.class, e);
			return ResQuality.UNKNOWN;
		}

		try
		{
			ConstructionManualsProvider manualsProvider = mPrj.getCWResources().getConstructionManualsProvider();

			Scalar<Scalar.UnitDensity> yellow = manualsProvider
					.getYellowDensity(getData().getArticleIdAsInt());

			// The green limit is only read when the yellow test passes, so LOW always wins over
			// MEDIUM.
			if (img.getDPI() / zoomFactor < yellow.getAs(Scalar.UnitDensity.DotsPerInch).getValue())
			{
				res = ResQuality.LOW;
			}
			else
			{
				Scalar<Scalar.UnitDensity> green = manualsProvider
						.getGreenDensity(getData().getArticleIdAsInt());

				if (img.getDPI() / zoomFactor < green.getAs(Scalar.UnitDensity.DotsPerInch).getValue())
				{
					res = ResQuality.MEDIUM;
				}
			}


		}
		catch (EntityNotFoundException e)
		{
			// A missing construction manual entry for the article ends in UNKNOWN, discarding any
			// earlier result.
			org.slf4j.LoggerFactory.getLogger(AreaHelper.class).error("failed to detect density", e);

			res = ResQuality.UNKNOWN;
		}
		return res;
	}


	/**
	 * Only LOW counts as an issue; MEDIUM and UNKNOWN fall through to the plain flag check.
	 */
	private boolean hasIssuesAreaImage(AreaImage img)
	{
		if (checkResQuality(img) == ResQuality.LOW)
		{
			return true;
		}
		return hasIssuesArea(img.getArea());
	}

	/**
	 * Either a WARNING or an ERROR category flag makes the area count as having issues.
	 */
	private boolean hasIssuesArea(Area area)
	{
		MarkerHelper markerHelper = area.getMarkerHelper();
		final boolean hasIssues = markerHelper.hasAreaFlagCategory(Markers.AreaFlagCategory.WARNING);
		return hasIssues || markerHelper.hasAreaFlagCategory(Markers.AreaFlagCategory.ERROR);
	}

	private boolean hasErrorsArea(Area area)
	{
		return area.getMarkerHelper().hasAreaFlagCategory(Markers.AreaFlagCategory.ERROR);
	}

	/**
	 * Delegates to the marker helper's clearAreaFlags; the state set by changeStateTo is not
	 * touched here.
	 */
	public void clearAllIssueFlags(Area area)
	{
		area.getMarkerHelper().clearAreaFlags();
	}

	/**
	 * Yields at most one message, only for ENTRY_NOT_FOUND, using the plural resource with
	 * quantity 1.
	 */
	private List<String> getIssueMessagesArea(Context context, Area area)
	{
		List<String> list = new ArrayList<>();

		if (area.getMarkerHelper().hasAreaFlag(
				Markers.AreaFlag.ENTRY_NOT_FOUND))
		{
			list.add(context.getResources().getQuantityString(R.plurals.pb_check_files_not_found, 1));
		}

		return list;
	}

	public static void setIssueResMissing(AreaImage areaImage, Throwable throwable)
	{
		setIssueResMissing(areaImage.getArea(), throwable);
	}

	/**
	 * The state is changed before setFlags stores the throwable and derives flags, so both
	 * describe the same failure.
	 */
	public static void setIssueResMissing(Area area, Throwable throwable)
	{
		area.getMarkerHelper().changeStateTo(Markers.AreaState.ERR_RES_MISSING);
		setFlags(area, throwable);
	}

	/**
	 * Same flow as setIssueResMissing but with the state for a resource found only in the cache.
	 */
	public static void setIssueResOnlyCache(Area area, Throwable throwable)
	{
		area.getMarkerHelper().changeStateTo(Markers.AreaState.ERR_RES_ONLY_IN_CACHE);
		setFlags(area, throwable);
	}

	/**
	 * Returns None.NIL so the call can be the value of the match lambdas in setFlags.
	 */
	private static None flag(Area area, Markers.AreaFlag flag)
	{
		final MarkerHelper markerHelper = area.getMarkerHelper();
		markerHelper.putAreaFlag(flag);
		return None.NIL;
	}

	/**
	 * The throwable is stored on the parent document under the area id, then mapped to one flag:
	 * authentication or permission denial to ACCESS_DENIED, not found to ENTRY_NOT_FOUND, locked
	 * or channel errors to CHANNEL_ERROR, unavailable or protocol errors to SERVICE_ERROR,
	 * DecodingException to NOT_DECODABLE, anything unmatched to UNKNOWN_ERROR.
	 */
	private static void setFlags(Area area, Throwable throwable)
	{
		area.getParentDocument().putException(area.getId(), throwable);
		Lang.matchTrace(throwable,
				Lang.unmatched(err -> flag(area, Markers.AreaFlag.UNKNOWN_ERROR)),

				Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied,
						err -> flag(area, Markers.AreaFlag.ACCESS_DENIED)),

				Lang.is(DSErr.class, DSErr.DSErrType.PermissionDenied,
						err -> flag(area, Markers.AreaFlag.ACCESS_DENIED)),

				Lang.is(DSErr.class, DSErr.DSErrType.ResourceNotFound,
						err -> flag(area, Markers.AreaFlag.ENTRY_NOT_FOUND)),

				Lang.is(DSErr.class, DSErr.DSErrType.ResourceLocked,
						err -> flag(area, Markers.AreaFlag.CHANNEL_ERROR)),

				Lang.is(DSErr.class, DSErr.DSErrType.ChannelError,
						err -> flag(area, Markers.AreaFlag.CHANNEL_ERROR)),

				Lang.is(DSErr.class, DSErr.DSErrType.ServiceUnavailable,
						err -> flag(area, Markers.AreaFlag.SERVICE_ERROR)),

				Lang.is(DSErr.class, DSErr.DSErrType.ProtocolError,
						err -> flag(area, Markers.AreaFlag.SERVICE_ERROR)),

				Lang.is(DSErr.class, DSErr.DSErrType.ProtocolError,
						err -> flag(area, Markers.AreaFlag.SERVICE_ERROR)),

				Lang.is(DecodingException.class,
						err -> flag(area, Markers.AreaFlag.NOT_DECODABLE))
		);
	}

	/**
	 * Joins flag names, each followed by a comma; for LOADING and ENTRY_NOT_FOUND it gives
	 * "LOADING,ENTRY_NOT_FOUND," and an empty set gives "".
	 */
	public static String toDebug(Markers.MarkerSet<Markers.AreaFlag> flags)
	{
		StringBuilder b = new StringBuilder();
		for (Markers.AreaFlag areaFlag : flags)
		{
			b.append(areaFlag.name());
			b.append(",");
		}

		return b.toString();
	}

	/**
	 * The entangled list is taken before any removal, so deleting areas does not disturb the loop;
	 * returns true when at least one area was removed.
	 */
	public boolean deleteAllEntangledAreas(Area area)
	{
		List<Area> areas = getAllEntangledAreas(area);
		boolean anyChange = false;
		for (Area entangledArea : areas)
		{
			getData().removeArea(entangledArea.getId());
			anyChange = true;
		}
		return anyChange;

	}

	/**
	 * An area detached from any document yields an empty list. The lookup runs while holding the
	 * document's monitor, so it does not interleave with other code synchronized on the same
	 * document.
	 */
	public static List<Area> getAllEntangledAreas(Area area)
	{
		ProjectDocument data = area.getParentDocument();
		if (data == null)
		{
			return new ArrayList<>();
		}

		synchronized (data)
		{
			return UtilArea.getAllEntangledAreas(area);
		}
	}

	/**
	 * Takes the first area in the order UtilArea returns; null when nothing is entangled.
	 */
	public Area getFirstEntangledArea(Area area)
	{
		List<Area> list = getAllEntangledAreas(area);
		if (list.isEmpty())
		{
			return null;
		}
		return list.get(0);
	}

	/**
	 * Returns a additional matrix which has to be applied so that geometric operations with the area in the plane are
	 * correctly rotated in relation to the content.
	 *
	 * @param a Takes a valid area for retrieving the image matrix in relation to the area.
	 */
	public static Matrix getOuterMatrix(Area a)
	{
		if (a == null)
		{
			return new Matrix();
		}

		final Matrix m = new Matrix();
		// Math.round on a float returns an int, so the halving is integer division. Example: left
		// 10.4, top 0, width 5, height 4 gives a centre translate of (12, 2); after the rotation,
		// the final translate of (-2, -2) puts the origin back at (10, 0).
		m.preTranslate(Math.round(a.getLeft()) + Math.round(a.getWidth()) / 2,
				Math.round(a.getTop()) + Math.round(a.getHeight()) / 2);
		m.preRotate(a.getRotation());


		// move the origin back from the area center to its top left corner
		m.preTranslate(-(Math.round(a.getWidth())) / 2,
				-(Math.round(a.getHeight()) / 2));
		return m;
	}

	/**
	 * Values are in the 3x3 layout of android.graphics.Matrix.getValues; image areas are checked
	 * before html ones, and any other type gets the identity.
	 */
	public static float[] getInnerMatrix(Area area)
	{
		if (area.hasAbstraction(AreaImage.class))
		{
			float[] m = new float[9];
			area.getAbstraction(AreaImage.class).getImageMatrix(m);
			return m;
		}
		if (area.hasAbstraction(AreaHtml.class))
		{
			float[] m = new float[9];
			area.getAbstraction(AreaHtml.class).getInnerMatrix(m);
			return m;
		}

		return new float[] {1f, 0, 0, 0, 1f, 0, 0, 0, 1f};

	}

	/**
	 * Only image and html areas own an inner matrix; any other type ends in Assert.fail.
	 */
	public static void setInnerMatrix(Area area, float[] m)
	{
		if (area.hasAbstraction(AreaImage.class))
		{
			area.getAbstraction(AreaImage.class).setImageMatrix(m);
			return;
		}
		if (area.hasAbstraction(AreaHtml.class))
		{
			area.getAbstraction(AreaHtml.class).setInnerMatrix(m);
			return;
		}
		Assert.fail();
	}

	/**
	 * Converts a Matrix from within the coordinate system of another area to our current system. This can be used
	 * to adjust e.g. the drawings entangled with a lead area.
	 * <p>The result is the inverse of the given matrix, concatenated with the outer matrix of this area and its
	 * inner (image or html) matrix.
	 *
	 * @param toActiveMatrix the matrix of the other coordinate system, it is inverted before being applied.
	 * @return the converted matrix.
	 */
	public static Matrix convertTransform(@NonNull Area thisArea, Matrix toActiveMatrix)
	{
		final Matrix outM = getOuterMatrix(thisArea);
		// Stays the identity when the area has neither an image nor an html inner matrix.
		final Matrix m = new Matrix();

		if (thisArea.hasAbstraction(AreaImage.class))
		{
			float[] innerM = new float[9];
			thisArea.getAbstraction(AreaImage.class).getImageMatrix(innerM);
			m.setValues(innerM);
		}
		else
		{
			if (thisArea.hasAbstraction(AreaHtml.class))
			{
				float[] innerM = new float[9];
				thisArea.getAbstraction(AreaHtml.class).getInnerMatrix(innerM);
				m.setValues(innerM);

			}
		}


		Matrix toActiveMatrixI = new Matrix();
		// If toActiveMatrix cannot be inverted, Android's invert returns false and leaves
		// toActiveMatrixI as the identity.
		toActiveMatrix.invert(toActiveMatrixI);

		Matrix full = new Matrix();
		// Because every step is a preConcat, a point is mapped by the inner matrix first, then the
		// outer matrix, and last the inverted matrix.
		full.preConcat(toActiveMatrixI);
		full.preConcat(outM); //this translates and rotates the incoming coords as we found it in format
		full.preConcat(m); //this applies the inner image transformation

		return full;
	}

	/**
	 * Converts the coordinate system of thatArea (given by its outer matrix) into the one of thisArea.
	 */
	public static Matrix convertTransform(@NonNull Area thisArea, @NonNull Area thatArea)
	{
		// Maps thisArea's content coordinates through its outer matrix onto the page and then into
		// thatArea's local coordinates.
		return convertTransform(thisArea, getOuterMatrix(thatArea));
	}


	/**
	 * @param area                 the drawing area whose drawing matrix is updated
	 * @param drawingFromWhichArea use this argument to reference the reference location with which the direction
     *                          transformation (the current drawing) should be transformed into the current area.
     */
	public static void updateDrawingMatrix(Area area,

			Area drawingFromWhichArea)
	{
		// Non-drawing areas are skipped, so callers can pass every entangled area.
		if (!area.hasAbstraction(AreaDrawing.class))
		{
			return;
		}

		AreaDrawing areaDrawing = area.getAbstraction(AreaDrawing.class);
		// The drawing matrix maps the lead's content coordinates into the drawing area's local
		// space, so strokes follow the lead's position, rotation and inner transform.
		Matrix m = convertTransform(drawingFromWhichArea, area);
		float[] f = new float[9];
		m.getValues(f);

		areaDrawing.setDrawingMatrix(f);
	}

	/**
	 * Only image or html leads own an inner matrix to follow; for other leads the stored drawing
	 * matrices stay as they are.
	 */
	public static void updateEntangledDrawingMatrices(Area leadArea)
	{
		if (leadArea.hasAbstraction(AreaImage.class) || leadArea.hasAbstraction(AreaHtml.class))
		{
			List<Area> entangled = getAllEntangledAreas(leadArea);
			for (Area area : entangled)
			{
				updateDrawingMatrix(area, leadArea);
			}
		}
	}

	/**
	 * The TreeMap compares area ids, so AreaDrawing keys need no equals or hashCode, and two
	 * wrappers for the same area id share one entry. Each value is a fresh array, so the snapshot
	 * survives later matrix changes; preserveEntangledDrawingMatrices consumes it.
	 */
	public Map<AreaDrawing, float[]> getEntangledDrawingMatrices(Area area)
	{
		Map<AreaDrawing, float[]> m = new TreeMap<>((a, b) -> a.getArea().getId().compareTo(b.getArea().getId()));
		List<Area> allEntangledAreas = getAllEntangledAreas(area);
		for (Area a1 : allEntangledAreas)
		{
			if (a1.hasAbstraction(AreaDrawing.class))
			{
				float[] t = new float[9];
				AreaDrawing ad = a1.getAbstraction(AreaDrawing.class);
				ad.getDrawingMatrix(t);
				m.put(ad, t);
			}
		}

		return m;
	}

	/**
	 * actArea is read as an image area. Each drawing's matrix is first recomputed from that area,
	 * then the difference diff = inverse(current) × snapshot is baked into the stroke data, so
	 * current × diff equals the snapshot and the strokes keep their earlier placement.
	 */
	public void preserveEntangledDrawingMatrices(Area actArea, Map<AreaDrawing, float[]> map)
	{
		AreaImage areaImage = actArea.getAbstraction(AreaImage.class);
		for (Map.Entry<AreaDrawing, float[]> ent : map.entrySet())
		{
			AreaDrawing areaDrawing = ent.getKey();

			updateDrawingMatrix(areaDrawing.getArea(), areaImage.getArea());

			float[] curValues = new float[9];
			areaDrawing.getDrawingMatrix(curValues);
			Matrix curER = new Matrix();
			Matrix targetER = new Matrix();
			targetER.setValues(ent.getValue());
			curER.setValues(curValues);

			Matrix diffM = new Matrix();
			// A non-invertible current matrix leaves diffM as the identity before the snapshot is
			// concatenated.
			curER.invert(diffM);
			diffM.preConcat(targetER);

			// The difference is copied by value into an engine IMatrix because Drawing.applyMatrix
			// works on that type.
			IMatrix iMatrix = AndroidGraphics.getInstance().createMatrix();
			float[] diffMV = new float[9];
			diffM.getValues(diffMV);
			iMatrix.setValues(diffMV);

			transformDrawing(areaDrawing, iMatrix);

		}
	}

    /**
     * This operation should be executed outside of the edt, will take longer
     */
    void transformDrawing(AreaDrawing areaDrawing, IMatrix iMatrix)
    {
        // Reads the vector drawing from the project pool, applies the matrix to its data, writes
        // it to a new file and points the area at the new id. The lock is the drawing's id object,
        // so only code locking that same instance is serialized. Any failure is rethrown as a
        // RuntimeException.
        Drawing drawing = new Drawing();

        synchronized (areaDrawing.getDrawing())
        {
            try
            {
                Result<None, DSErr> readRes = DS.read(mPrj.getDSPool(), areaDrawing.getDrawing(), inputStream ->
                {
                    try
                    {
                        drawing.readFromStream(inputStream);
                        return Result.none();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        return Result.err(DSErr.auto(e));
                    }
                });

                // A failed read aborts before anything is written.
                if (readRes.hasErr()) throw new Exception(readRes.getErr().asException());

                drawing.applyMatrix(iMatrix);

                Result<Id, DSErr> saveRes = mPrj.getData().execute(DataSource.IsolationLevel.Best, tx ->
                {
                    // A random UUID name gives the rewritten drawing its own path instead of
                    // overwriting the file it was read from.
                    Path path = Path.create("drawings", UUID.randomUUID().toString() + ".vec");


                    return DS.write(tx, path, out ->
                    {
                        try
                        {
                            drawing.writeToStream(out);
                        }
                        catch (Throwable e)
                        {
                            return Result.err(DSErr.auto(e));
                        }

                        // The write yields the path's id; ifOk then looks up the DTId of the
                        // written entry inside the same transaction, and that id becomes the
                        // result.
                        return Result.ok(path.toId(mPrj.getData().getId()));
                    }).ifOk(p -> Result.ok(DS.get(tx, path).get().get(DTId.class).get()))
                            .ifErr(err -> Result.err(err));

                });

                if (saveRes.hasErr()) throw new Exception(saveRes.getErr().asException());
                // The area switches to the new id only after the save reported success.
                areaDrawing.setDrawing(saveRes.get());

            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }

        }
    }

	/**
	 * Moves the entanglement from oldArea to newArea. A lead keeps its own id in its entangled
	 * set, while its drawings hold the lead's id. Each member drops oldArea's id and takes
	 * newArea's, the old set is cleared, and the drawing matrices are recomputed against the new
	 * lead.
	 */
	public void moveEntangledAreas(Area oldArea, Area newArea)
	{
		// An old area with an empty entangled set has nothing to move.
		if (oldArea.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).getSize() == 0)
		{
			return;
		}

		if (!newArea.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).has(newArea.getId()))
		{
			newArea.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).put(newArea.getId());
		}

		// The members are gathered before the old set is cleared, while the links still resolve.
		for (Area a : getAllEntangledAreas(oldArea))
		{
			a.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).remove(oldArea.getId());
			a.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).put(newArea.getId());
		}
		oldArea.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).removeAll();

		updateEntangledDrawingMatrices(newArea);
	}

	/**
	 * Scans every group's sorted areas and skips oldArea by identity. The break adds each area at
	 * most once even if the tag repeats; a null tag gives an empty list.
	 */
	public List<Area> findAreasWithSameMeta(Area oldArea, String tag)
	{
		ArrayList<Area> ret = new ArrayList<Area>(8);
		if (tag == null)
		{
			return ret;
		}

		List<Area> workingSet = new ArrayList<Area>(128);
		List<Group> groups = getData().getGroups();
		for (Group g : groups)
		{
			workingSet.addAll(g.getSortedAreas());
		}

		for (Area a : workingSet)
		{
			if (a == oldArea)
			{
				continue;
			}

			for (String s : a.getMarkers().get(Markers.Namespace.AREA_SET_META))
			{
				if (tag.equals(s))
				{
					ret.add(a);
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * a's tags are cached and a is cleared before b's tags go in, so a ends with only b's former
	 * tags and b only a's.
	 */
	public void swapMetaTags(Area a, Area b)
	{
		List<String> tmpMetaTags = new ArrayList<String>();

		if (a.getMarkers().get(Markers.Namespace.AREA_SET_META).getSize() > 0)
		{
			for (String s : a.getMarkers().get(Markers.Namespace.AREA_SET_META))
			{
				tmpMetaTags.add(s);
			}
			a.getMarkers().get(Markers.Namespace.AREA_SET_META).removeAll();
		}

		if (b.getMarkers().get(Markers.Namespace.AREA_SET_META).getSize() > 0)
		{
			for (String s : b.getMarkers().get(Markers.Namespace.AREA_SET_META))
			{
				a.getMarkers().get(Markers.Namespace.AREA_SET_META).put(s);
			}
			b.getMarkers().get(Markers.Namespace.AREA_SET_META).removeAll();
		}

		for (String s : tmpMetaTags)
		{
			b.getMarkers().get(Markers.Namespace.AREA_SET_META).put(s);
		}

	}

	/**
	 * Handles leads that are html or empty image areas. For each entangled drawing it records the
	 * lead's centre plus points one unit right and one unit down, mapped through the inverse of
	 * getLeadAreaMatrix, together with the lead size. Example: a 200x100 lead starts from
	 * (100,50), (101,50) and (100,51). restoreDrawingAreaCenters uses this capture.
	 */
	public DrawingAreasCenterInfos gatherDrawingAreaCenterInfos(Group group)
	{
		List<Area> areas = group.getSortedAreas();
		DrawingAreasCenterInfos centerInfos = new DrawingAreasCenterInfos();

		for (Area a : areas)
		{
			if (a.hasAbstraction(AreaHtml.class) ||
					(a.hasAbstraction(AreaImage.class) &&
							a.getAbstraction(AreaImage.class).isEmpty()))
			{
				for (Area da : getAllEntangledAreas(a))
				{
					if (!da.hasAbstraction(AreaDrawing.class))
					{
						continue;
					}

					Matrix m = getLeadAreaMatrix(da.getAbstraction(AreaDrawing.class), a);

					m.invert(m);

					DrawingAreaCenterInfo currentCenterInfo = new DrawingAreaCenterInfo();
					currentCenterInfo.centerPixel[0] = a.getWidth() / 2f;
					currentCenterInfo.centerPixel[1] = a.getHeight() / 2f;
					currentCenterInfo.centerPixel[2] = a.getWidth() / 2f + 1; // one pixel right of the center
					currentCenterInfo.centerPixel[3] = a.getHeight() / 2f + 0;

					currentCenterInfo.centerPixel[4] = a.getWidth() / 2f + 0;
					currentCenterInfo.centerPixel[5] = a.getHeight() / 2f + 1;

					currentCenterInfo.sizex = a.getWidth();
					currentCenterInfo.sizey = a.getHeight();

					// map the center points into the drawing coordinates
					m.mapPoints(currentCenterInfo.centerPixel);

					centerInfos.put(da, currentCenterInfo);
				}
			}
		}

		return centerInfos;
	}

	/**
	 * centerPixel holds three x,y points: centre, centre plus one in x, centre plus one in y.
	 * sizex and sizey are the lead size at capture; fullInside is only ever set to true in this
	 * file.
	 */
	public class DrawingAreaCenterInfo
	{
		public float[] centerPixel = new float[6];
		public float sizex;
		public float sizey;
		public boolean fullInside = true;
	}

	/**
	 * Keyed by area id, so distinct Area objects with the same id share one entry.
	 */
	public static class DrawingAreasCenterInfos extends TreeMap<Area, DrawingAreaCenterInfo>
	{

		public DrawingAreasCenterInfos()
		{
			super((o1, o2) -> o1.getId().compareTo(o2.getId()));
		}
	}

	/**
	 * Processes every captured drawing even if one fails and rethrows only the last exception at
	 * the end. When fullInside is set, the drawing is left as it is unless the lead's aspect ratio
	 * changed. Otherwise it builds a three-point mapping from the captured points to the lead's
	 * new centre frame and bakes that into the drawing.
	 */
	public void restoreDrawingAreaCenters(DrawingAreasCenterInfos centerInfos) throws Exception
	{
		float[] from = new float[6];
		float[] to = new float[6];


		Exception lastException = null;
		for (Map.Entry<Area, DrawingAreaCenterInfo> ent : centerInfos.entrySet())
		{
			Area a = ent.getKey();
			DrawingAreaCenterInfo dai = ent.getValue();

			// The lead is the first id in the drawing's entangled set; an empty set makes the
			// iterator throw NoSuchElementException.
			Area lead = a.getParentDocument()
					.getArea(a.getMarkers()
							.get(Markers.Namespace.AREA_SET_ENTANGLED)
							.iterator()
							.next());

			updateEntangledDrawingMatrices(lead);

			if (dai.fullInside)
			{
				// Example: captured 200x100 gives ratio 2; a lead now 210x100 gives 2.1, so
				// diffRatio is about 0.952 and the deviation of 0.048 exceeds the 1% tolerance,
				// which resets the matrices.
				float diffRatio = (dai.sizex / dai.sizey) / (lead.getWidth() / lead.getHeight());
				boolean sizeChanged = Math.abs(1 - diffRatio) > 0.01;
				if (sizeChanged)
				{
					// the aspect ratio changed, reset the matrices
					resetAttachedDrawingMatrices(lead);
				}
				// nothing to do
				continue;
			}
			// The smaller factor keeps the whole drawing inside the lead. Example: captured
			// 200x100 and a lead now 100x100 give 0.5 and 1.0, so scale is 0.5.
			float scalex = lead.getWidth() / dai.sizex;
			float scaley = lead.getHeight() / dai.sizey;

			float scale = Math.min(scalex, scaley);

			float midX = 0f;
			float midY = 0f;

			// Length of the captured one-unit x step after mapping, reused for y; the translation
			// terms below are divided by its square.
			float diffX = new PointF(dai.centerPixel[2] - dai.centerPixel[0], dai.centerPixel[3] - dai.centerPixel[1])
					.length();
			float diffY = diffX;

			// Target frame in lead coordinates: the centre plus points scale units right and down.
			// midX and midY are zero, so the centre stays the centre.
			from[0] = lead.getWidth() / 2f + midX;
			from[1] = lead.getHeight() / 2f + midY;
			from[2] = lead.getWidth() / 2f + scale * 1; // one scaled pixel right of the center
			from[3] = lead.getHeight() / 2f + midY;

			from[4] = lead.getWidth() / 2f + midX;
			from[5] = lead.getHeight() / 2f + scale * 1;

			Matrix invTransform = getLeadAreaMatrix(a.getAbstraction(AreaDrawing.class), lead);

			invTransform.invert(invTransform);
			invTransform.mapPoints(to, from);

			Matrix m = new Matrix();
			// Three point pairs fully determine an affine matrix from the captured frame to the
			// new one.
			m.setPolyToPoly(dai.centerPixel, 0, to, 0, 3);
			float[] mVals = new float[9];
			m.getValues(mVals);
			mVals[Matrix.MTRANS_X] /= (diffX * diffX);
			mVals[Matrix.MTRANS_Y] /= (diffY * diffY);
			m.setValues(mVals);

			try
			{
				rewriteDrawingWithMatrixApplied(a.getAbstraction(AreaDrawing.class), m);
			}
			catch (Exception e)
			{
				lastException = e;
			}
		}

		if (lastException != null)
		{
			throw lastException;
		}
	}

    /**
     * Converts the Android matrix to the engine type; a failure inside transformDrawing surfaces
     * as a RuntimeException.
     */
    private void rewriteDrawingWithMatrixApplied(AreaDrawing areaDrawing, Matrix matrix) throws Exception
    {
        transformDrawing(areaDrawing, AndroidGraphics.getInstance().convertMatrix(matrix));

    }

    /**
     * Composes inverse(drawing matrix) × inverse(outer matrix of the drawing area) × outer matrix
     * of the lead. A point goes from lead-local coordinates onto the page, into the drawing area's
     * local space, and then through the inverted drawing matrix.
     */
    static Matrix getLeadAreaMatrix(AreaDrawing ad, Area lead)
	{
		float[] mVals = new float[9];
		ad.getDrawingMatrix(mVals);
		// matrix of the drawing
		Matrix drawingM = new Matrix();
		drawingM.setValues(mVals);

		// outer matrix of the drawing area
		Matrix imageM = getOuterMatrix(ad.getArea());
		// outer matrix of the lead area
		Matrix targetM = getOuterMatrix(lead);

		Matrix checkM = new Matrix();
		// Inverted in place; a non-invertible matrix keeps its values, since Android's invert
		// returns false without touching the target.
		drawingM.invert(drawingM);
		imageM.invert(imageM);
		checkM.preConcat(drawingM);
		checkM.preConcat(imageM);
		checkM.preConcat(targetM);

		float[] mVals2 = new float[9];
		checkM.getValues(mVals2);
		Matrix leadAreaMatrix = new Matrix();
		leadAreaMatrix.setValues(mVals2);
		return leadAreaMatrix;
	}

	/**
	 * Builds a fit-and-centre matrix: shift the drawing's bounding box to the origin, add a
	 * centring offset in drawing units, then scale uniformly. Example: bounds (10,20) to (110,70)
	 * give 100x50; a 200x200 area gives scales 2 and 4, so 2. midY is 200 − 100 = 100, and
	 * 100/(2·2) = 25 drawing units becomes 50 area units, which centres the height of 100.
	 */
	private static Matrix findIMatrix(Drawing drawing, Area toArea)
	{
		de.brilaro.wacom.model.PointF tl = new de.brilaro.wacom.model.PointF(0, 0);
		de.brilaro.wacom.model.PointF br = new de.brilaro.wacom.model.PointF(0, 0);
		drawing.findBoundaries(tl, br);

		// move the drawing so that its boundaries start at 0/0

		Matrix m = new Matrix();
		m.preTranslate(-tl.x, -tl.y);

		br.x -= tl.x;
		br.y -= tl.y;

		// A zero-width or zero-height drawing gives an infinite or NaN scale, because float
		// division does not throw.
		float scalex = toArea.getWidth() / br.x;
		float scaley = toArea.getHeight() / br.y;

		// scale the drawing to fit into the area and center it
		float scale = Math.min(scalex, scaley);
		float oscalex = br.x * scale;
		float oscaley = br.y * scale;
		float midX = toArea.getWidth() - oscalex;
		float midY = toArea.getHeight() - oscaley;

		m.preTranslate(midX / (scale * 2), midY / (scale * 2));
		m.postScale(scale, scale);

		return m;
	}

	/**
	 * Reads the drawing through the project pool and returns the nine matrix values, or null after
	 * printing any failure.
	 */
	public float[] findIMatrix(AreaDrawing areaDrawing, Area toArea)
	{
		Drawing drawing = new Drawing();
		try
		{
			Result<None, DSErr> readRes = DS.read(mPrj.getDSPool(), areaDrawing.getDrawing(), inputStream ->
			{
				try
				{
					drawing.readFromStream(inputStream);
					return Result.none();
				}
				catch (Exception e)
				{
					return Result.err(DSErr.auto(e));
				}
			});

			if (readRes.hasErr()) throw new Exception(readRes.getErr().asException());

			Matrix m = findIMatrix(drawing, toArea);
			float mVals[] = new float[9];
			m.getValues(mVals);
			return mVals;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Only empty image leads and html leads are reset; image leads with content and other types
	 * return at once. The lead's inner matrix becomes the identity, then each entangled drawing
	 * gets a fit matrix that is also written to the lead, so with several drawings the lead keeps
	 * the last one's. A failing drawing is printed and skipped.
	 */
	public void resetAttachedDrawingMatrices(Area lead)
	{

		float[] mVals = new float[]{1f, 0, 0,
				0f, 1f, 0,
				0f, 0f, 1f};

		if (lead.hasAbstraction(AreaImage.class))
		{
			if (!lead.getAbstraction(AreaImage.class).isEmpty())
			{
				return;
			}
			// Setting the identity first leaves the lead with a defined matrix even when it has no
			// drawings.
			lead.getAbstraction(AreaImage.class).setImageMatrix(mVals);
		}
		else if (lead.hasAbstraction(AreaHtml.class))
		{
			lead.getAbstraction(AreaHtml.class).setInnerMatrix(mVals);
		}
		else
		{
			return;
		}


		List<Area> allAreas = getAllEntangledAreas(lead);
		for (Area a : allAreas)
		{
			if (a.hasAbstraction(AreaDrawing.class))
			{
				AreaDrawing drawingAreaTo = a.getAbstraction(AreaDrawing.class);
				Drawing drawingTo = new Drawing();
				try
				{
					Result<None, DSErr> readRes = DS.read(mPrj.getDSPool(), drawingAreaTo.getDrawing(), inputStream ->
					{
						try
						{
							drawingTo.readFromStream(inputStream);
							return Result.none();
						}
						catch (Exception e)
						{
							return Result.err(DSErr.auto(e));
						}
					});

					if (readRes.hasErr()) throw new Exception(readRes.getErr().asException());

					Matrix m = findIMatrix(drawingTo, lead);
					float mVals2[] = new float[9];
					m.getValues(mVals2);
					drawingAreaTo.setDrawingMatrix(mVals2);
					if (lead.hasAbstraction(AreaImage.class))
					{
						lead.getAbstraction(AreaImage.class).setImageMatrix(mVals2);
					}
					else if (lead.hasAbstraction(AreaHtml.class))
					{
						lead.getAbstraction(AreaHtml.class).setInnerMatrix(mVals2);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Adds a drawing area to the given group and subgroup and sizes it to the inset of the first
	 * plane the BLEED/FULL filter returns; get(0) throws if there is none.
	 */
	private AreaDrawing createAreaDrawing(GroupId groupIdTo, SubGroupId subGroupId)
	{
		ProjectDocument doc = getData();
		Area drawingArea = doc.addArea(groupIdTo, subGroupId,
				AreaType.Drawing);

		Rect bleedChunk = ((Plane) doc.getGroup(groupIdTo)
				.filterPlanes(new AbsBarController.CategoryAndCond(PlaneCategory.BLEED, PlaneCategory.FULL))
				.get(0))
				.getInset();
		RectF bleedRectF = bleedChunk.asRectF();

		drawingArea.setLeft(bleedRectF.left);
		drawingArea.setTop(bleedRectF.top);
		drawingArea.setWidth(bleedRectF.width());
		drawingArea.setHeight(bleedRectF.height());

		return drawingArea.getAbstraction(AreaDrawing.class);
	}

	/**
	 * Returns the first drawing among the entangled areas, or null when there is none.
	 */
	private AreaDrawing getEntangledDrawingArea(Area area)
	{
		List<Area> areas = getAllEntangledAreas(area);

		for (Area a : areas)
		{
			if (a.hasAbstraction(AreaDrawing.class))
			{
				return a.getAbstraction(AreaDrawing.class);
			}
		}
		return null;
	}

	/**
	 * Both areas then reference the same drawing id, and the matrix values are copied.
	 */
	private static void copyDrawingSettings(AreaDrawing from, AreaDrawing to)
	{
		to.setDrawing(from.getDrawing());
		float[] m = new float[9];
		from.getDrawingMatrix(m);
		to.setDrawingMatrix(m);
	}

	/**
	 * Each side's drawing is looked up before anything changes, so the drawing newly attached to b
	 * is not taken for b's own. A drawing moves by recreating it in the partner's group,
	 * entangling it with the partner, marking the partner as a lead and removing the old drawing
	 * area. A side with no drawing makes the partner drop its own lead marker.
	 */
	public void swapDrawingAreas(Area a, Area b)
	{
		AreaDrawing aDraw = getEntangledDrawingArea(a);
		AreaDrawing bDraw = getEntangledDrawingArea(b);

		if (aDraw != null)
		{
			AreaDrawing newA = createAreaDrawing(b.getParentGroup().getId(),
					b.getParentSubGroup().getId());
			copyDrawingSettings(aDraw, newA);
			newA.getArea().getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).put(b.getId());
			if (!b.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).has(b.getId()))
			{
				b.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).put(b.getId());
			}
			getData().removeArea(aDraw.getArea().getId());
		}
		else
		{
			b.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).remove(b.getId());
		}
		if (bDraw != null)
		{
			AreaDrawing newA = createAreaDrawing(a.getParentGroup().getId(),
					a.getParentSubGroup().getId());
			copyDrawingSettings(bDraw, newA);
			newA.getArea().getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).put(a.getId());
			if (!a.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).has(a.getId()))
			{
				a.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).put(a.getId());
			}
			getData().removeArea(bDraw.getArea().getId());
		}
		else
		{
			a.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).remove(a.getId());
		}
	}

	/**
	 * If only one area has a border, that one receives null settings from the other side.
	 */
	public static void swapBorders(Area a, Area b)
	{
		AreaBorder borderA = a.hasAbstraction(AreaBorder.class) ? a.getAbstraction(AreaBorder.class) : null;
		AreaBorder borderB = b.hasAbstraction(AreaBorder.class) ? b.getAbstraction(AreaBorder.class) : null;

		BorderSettings bsA = borderA != null ? borderA.getBorderSettings() : null;
		BorderSettings bsB = borderB != null ? borderB.getBorderSettings() : null;

		if (borderA != null)
		{
			borderA.setBorderSettings(bsB);
		}
		if (borderB != null)
		{
			borderB.setBorderSettings(bsA);
		}
	}

	/**
	 * Each drawing area is resized to its group's single-page bleed inset and re-linked to the
	 * lead named first in its entangled set. Only ValidationException and IllegalArgumentException
	 * during that step remove the drawing. Each other area that marks itself as a lead loses its
	 * own id when no other area in the same group points to it; errors there are ignored.
	 */
	public static void fixDrawingAreas(ProjectDocument data)
	{
		List<Group> groups = data.getGroups();
		for (Group group : groups)
		{
			List<Area> areas = group.getSortedAreas();
			for (Area area : areas)
			{
				if (area.hasAbstraction(AreaDrawing.class))
				{

					try
					{
						Area to = data.getArea(area.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED)
								.iterator().next());

						Rect bleedChunk = group.getPlane(PlaneType.SinglePageBleed).getInset();

						area.setLeft(bleedChunk.getLeft());
						area.setTop(bleedChunk.getTop());
						area.setWidth(bleedChunk.getWidth());
						area.setHeight(bleedChunk.getHeight());
						updateDrawingMatrix(area, to);

					}
					catch (ProjectDocument.ValidationException | IllegalArgumentException e)
					{
						LoggerFactory.getLogger(AreaHelper.class).info("Removed drawing area without lead-area!");
						data.removeArea(area.getId());
					}
				}
				else
				{
					// check for hanging entangled marker:
					try
					{
						if (area.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).getSize() > 0)
						{
							boolean found = false;
							for (Area o : areas)
							{
								if (o == area)
								{
									continue;
								}

								if (o.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).has(area.getId()))
								{
									found = true;
									break;
								}
							}
							if (!found)
							{
								area.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).remove(area.getId());
							}
						}
					}
					catch (Exception ignored)
					{

					}
				}
			}
		}
	}

	/**
	 * Needs the QR code subtype and exactly one meta tag, which must equal a PropertiesVideo's
	 * areaSetMeta; otherwise null.
	 */
	public static PropertiesVideo getVideoPropertiesForQRCode(Area a)
	{
		if (!a.getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class)
				.has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE))
		{
			return null;
		}
		ProjectDocument d = a.getParentDocument();
		if (a.getMarkers().get(Markers.Namespace.AREA_SET_META).getSize() != 1)
		{
			return null;
		}
		String s = a.getMarkers().get(Markers.Namespace.AREA_SET_META).iterator().next();
		for (PropertiesVideo v : d.getProperties(PropertiesVideo.class))
		{
			if (v.getAreaSetMeta().equals(s))
			{
				return v;
			}
		}
		return null;

	}

	/**
	 * Replaces all meta tags with the single tag of pv while holding the area's monitor, the same
	 * lock getVideoProperties takes.
	 */
	public static void setVideoProperties(Area area, PropertiesVideo pv)
	{
		synchronized (area)
		{
			area.getMarkers().get(Markers.Namespace.AREA_SET_META).removeAll();
			area.getMarkers().get(Markers.Namespace.AREA_SET_META).put(pv.getAreaSetMeta());
		}
	}

	/**
	 * Tries the meta tags in set order and returns the first PropertiesVideo whose areaSetMeta
	 * matches, or null.
	 */
	public static PropertiesVideo getVideoProperties(Area area)
	{
		synchronized (area)
		{
			if (area.getMarkers().get(Markers.Namespace.AREA_SET_META).getSize() < 1)
			{
				return null;
			}
			ProjectDocument d = area.getParentDocument();
			for (String s : area.getMarkers().get(Markers.Namespace.AREA_SET_META))
			{

				for (PropertiesVideo v : d.getProperties(PropertiesVideo.class))
				{
					if (v.getAreaSetMeta().equals(s))
					{
						return v;
					}
				}
			}
			return null;
		}
	}

	public static UtilEditor.MatrixOperations createMatrixOperations(@NonNull AreaHelper helper,
			@NonNull ImgDimProvider imgDimProvider)
	{
		return new DefaultMatrixOperations(helper, imgDimProvider);
	}

	public UtilEditor.MatrixOperations createMatrixOperations(
			@NonNull ImgDimProvider imgDimProvider)
	{
		return createMatrixOperations(this, imgDimProvider);
	}

	/**
	 * resetMatrix gives an image with content a crop matrix, computed from the cached image data
	 * and the area size, that keeps faces in frame. Empty image areas and html areas only get
	 * their entangled drawings updated, and other types are left alone.
	 */
	public static class DefaultMatrixOperations implements UtilEditor.MatrixOperations
	{

		private AreaHelper mHelper;
		private ImgDimProvider mImageDimProvider;

		public DefaultMatrixOperations(
				@NonNull AreaHelper helper, @NonNull ImgDimProvider imageDimProvider)
		{
			mHelper = helper;
			mImageDimProvider = imageDimProvider;
		}

		@Override
		public void resetMatrix(Area area)
		{
			if (area.hasAbstraction(AreaImage.class))
			{
				AreaImage areaImage = area.getAbstraction(AreaImage.class);
				if (areaImage.isEmpty())
				{
					AreaHelper.updateEntangledDrawingMatrices(area);
				}
				else
				{

					IMatrix matrix = DTFaces.faceRectPreservingCropMatrix(AndroidGraphics.getInstance(), SM.getDSP(),
							DataSourceCache.getDTO(VFS.getCache(),
									areaImage.getImage())
									.get(),
							new float[] {areaImage.getArea().getWidth(),
									areaImage.getArea().getHeight()});

					float[] values = new float[9];
					matrix.getValues(values);
					areaImage.setImageMatrix(values);
					AreaHelper.updateEntangledDrawingMatrices(area);
				}
			}
			else if (area.hasAbstraction(AreaHtml.class))
			{
				AreaHelper.updateEntangledDrawingMatrices(area);
			}
		}
	}

	/**
	 * Get the four corners in 2D plane in the following order: top left, top right, bottom right, bottom left
	 */
	public static float[] areaCorners(Area a, float[] output)
	{
		if (output == null)
		{
			output = new float[8];
		}
		output[0] = a.getLeft();
		output[1] = a.getTop();
		output[2] = output[0] + a.getWidth();
		output[3] = output[1];
		output[4] = output[2];
		output[5] = output[3] + a.getHeight();
		output[6] = output[0];
		output[7] = output[5];
		return output;
	}

	/**
	 * Writes the array indices of the x values of an edge's two vertices. The mask keeps edge
	 * within 0..3, so -1 acts as 3. Example: start 8, edge 1 gives {10, 12}; edge 3 wraps to {14,
	 * 8}.
	 */
	private static void edgePoints(int pointsStartIndex, int edge, int[] out)
	{
		edge = edge & 0x3;
		out[0] = pointsStartIndex + edge * 2;
		if (edge < 3)
		{
			out[1] = pointsStartIndex + (edge + 1) * 2;
		}
		else
		{
			out[1] = pointsStartIndex; // to first
		}
	}

	static class MathExt
	{
		static float sgn(float a)
		{
			return (a < 0) ? -1f : (a > 0) ? 1 : 0;
		}
	}

	/**
	 * Works on x,y pairs at offsets inside flat arrays, so the intersection test needs no
	 * temporary point objects.
	 */
	static class Vector2f
	{

		static void sub(float[] out, int outOffset, float[] a, int aOffset, float[] b, int bOffset)
		{
			out[outOffset] = a[aOffset] - b[bOffset];
			out[1 + outOffset] = a[1 + aOffset] - b[1 + bOffset];
		}

		static void mul(float[] out, int outOffset, float[] a, int aOffset, float[] b, int bOffset)
		{
			out[outOffset] = a[aOffset] * b[bOffset];
			out[1 + outOffset] = a[1 + aOffset] * b[1 + bOffset];
		}

		static float dot(float[] a, int aOffset, float[] b, int bOffset)
		{
			return a[aOffset] * b[bOffset] + a[1 + aOffset] * b[1 + bOffset];
		}

	}

	/**
	 * Checks whether the two vertices of edgeB lie on different sides relative to edgeA.
	 *
	 * @param edgeA   holds the vertex indices of the reference edge
	 * @param edgeB   holds the vertex indices of the tested edge
	 * @param workMem holds [dir0,dir1,dot0,dot1,tmp0,tmp1] starting at workOffset
	 */
	private static boolean edgeDivision(float[] ref, int[] edgeA, float[] test, int[] edgeB, float[] workMem, int workOffset)
	{
		final int edgeA0 = edgeA[0];
		final int edgeA1 = edgeA[1];

		// determine direction
		// get next vertex in ref base
		Vector2f.sub(workMem, workOffset + 0,
				ref, (edgeA1 & ~7) | ((edgeA1 + 2) & 7), // next vertex
				ref, edgeA1);

		for (int i = 0; i < 2; ++i)
		{
			Vector2f.sub(workMem, workOffset + 4,
					test, edgeB[i],
					ref, edgeA0); // vector from a-vertex0 to the tested vertex

			workMem[workOffset + 2 + i] = Vector2f.dot(workMem, workOffset + 4,
					workMem, workOffset + 0);
		}

		// A vertex exactly on the line has sign zero, so it differs from both sides and counts as
		// a split.
		return MathExt.sgn(workMem[workOffset + 2]) != MathExt.sgn(workMem[workOffset + 3]);
	}

	/**
	 * For each edge the vector from its start vertex to the point must not project negatively onto
	 * the edge direction. For a rectangle the four tests bound the point between opposite edges,
	 * and boundary points count as inside. wStart..wStart+3 in p is scratch space.
	 */
	private static boolean pointInside(float[] p, int polystart, int ref, int wStart)
	{
		int subWStart = wStart + 2;
		for (int ii = 0; ii < 8; ii += 2)
		{
			int j = polystart + ii;
			Vector2f.sub(p, wStart, p, polystart + (((ii + 2) >= 8) ? 0 : (ii + 2)), p, j); // edge direction

			Vector2f.sub(p, subWStart, p, ref, p, j); // vector center to starting vertex

			float dp = Vector2f.dot(p, subWStart, p, wStart); // points into closed area?
			if (dp < 0)
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks whether two rectangles, each rotated around its center, intersect.
	 *
	 * @param ra  the first rectangle
	 * @param ria the rotation of the first rectangle
	 * @param rb  the second rectangle
	 * @param rib the rotation of the second rectangle
	 */
	public static boolean rectsIntersect(RectF ra, float ria, RectF rb, float rib)
	{
		// Layout: floats 0..7 hold rectangle a, 8..15 rectangle b, 16..21 scratch for the helpers.
		// Corners start at the origin so the rotation pivot is the rectangle centre before
		// translation.
		float[] wBuf = new float[]{
				0, 0,
				ra.width(), 0,
				ra.width(), ra.height(),
				0, ra.height(),

				0, 0,
				rb.width(), 0,
				rb.width(), rb.height(),
				0, rb.height(),

				0, 0, 0, 0, 0, 0
		};

		Matrix m = new Matrix();
		m.preTranslate(ra.left, ra.top);
		m.preRotate(ria, ra.width() / 2, ra.height() / 2);
		m.mapPoints(wBuf, 0, wBuf, 0, 4);

		m.reset();
		m.preTranslate(rb.left, rb.top);
		m.preRotate(rib, rb.width() / 2, rb.height() / 2);
		m.mapPoints(wBuf, 8, wBuf, 8, 4);

		// Any corner of one rectangle inside the other means they overlap. Example: two 10x10
		// squares at (0,0) and (5,5) with no rotation; b's corner (5,5) lies inside a.
		for (int i = 0; i < 8; i += 2)
		{
			if (pointInside(wBuf, 0, 8 + i, 16))
			{
				return true;
			}
			if (pointInside(wBuf, 8, i, 16))
			{
				return true;
			}
		}


		int[] A = new int[2];
		int[] B = new int[2];


		// crossing vertexes?
		for (int a = 0; a < 4; ++a)
		{
			edgePoints(0, a, A);
			for (int b = 0; b < 4; ++b)
			{
				edgePoints(8, b, B);

				// Edges cross only when each edge's endpoints lie on opposite sides of the other
				// edge's line, so both directions are tested.
				if (edgeDivision(wBuf, A, wBuf, B, wBuf, 16) && edgeDivision(wBuf, B, wBuf, A, wBuf, 16))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Rotations are passed in degrees, as Android's preRotate expects.
	 */
	public static boolean areasIntersect(Area a, Area b)
	{
		RectF ra = new RectF(a.getLeft(), a.getTop(), a.getLeft() + a.getWidth(), a.getTop() + a.getHeight());
		RectF rb = new RectF(b.getLeft(), b.getTop(), b.getLeft() + b.getWidth(), b.getTop() + b.getHeight());
		return rectsIntersect(ra, a.getRotation(), rb, b.getRotation());
	}

	public static void swapAreaDecorations(Area a1, Area a2)
	{
		if (a1.hasAbstraction(AreaDecoration.class) && a2.hasAbstraction(AreaDecoration.class))
		{
			AreaDecoration ad1 = a1.getAbstraction(AreaDecoration.class);
			AreaDecoration ad2 = a2.getAbstraction(AreaDecoration.class);

			// ad1 is copied into a detached object before ad2's values overwrite it, so ad2
			// receives ad1's original values.
			AreaDecoration ad1Copy = copyAreaDecoration(ad1);
			copyAreaDecorations(ad2, ad1);
			copyAreaDecorations(ad1Copy, ad2);
		}
		else
		{
			throw new UnsupportedOperationException("unsupported area types");
		}
	}

	/**
	 * Returns an in-memory AreaDecoration holding the seven copied properties; ids and rects are
	 * assigned as the getters return them, with no cloning here.
	 */
	public static AreaDecoration copyAreaDecoration(AreaDecoration ad)
	{
		AreaDecoration ret = new AreaDecoration() {

			Id mask;
			float mask_ratio;
			Rect maskRect;
			Id overlay;
			float overlayRatio;
			Rect overlayRect;
			Rect originRect;

			@Override
			public Id getMask()
			{
				return mask;
			}

			@Override
			public void setMask(Id value)
			{
				mask = value;
			}

			@Override
			public void setMaskRatio(float ratio)
			{
				mask_ratio = ratio;
			}

			@Override
			public float getMaskRatio()
			{
				return mask_ratio;
			}

			@Override
			public void setMaskRelativeRect(Rect r)
			{
				maskRect = r;
			}

			@Override
			public Rect getMaskRelativeRect()
			{
				return maskRect;
			}

			@Override
			public void setOverlay(Id value)
			{
				overlay = value;
			}

			@Override
			public Id getOverlay()
			{
				return overlay;
			}

			@Override
			public void setOverlayRatio(float ratio)
			{
				overlayRatio = ratio;
			}

			@Override
			public float getOverlayRatio()
			{
				return overlayRatio;
			}

			@Override
			public void setOverlayRelativeRect(Rect r)
			{
				overlayRect = r;
			}

			@Override
			public Rect getOverlayRelativeRect()
			{
				return overlayRect;
			}

			@Override
			public Rect getOriginRelativeRect()
			{
				return originRect;
			}

			@Override
			public void setOriginRelativeRect(Rect value)
			{
				originRect = value;
			}
		};

		copyAreaDecorations(ad, ret);
		return ret;
	}

	public static void copyAreaDecorations(AreaDecoration from, AreaDecoration to)
	{
		to.setOverlay(from.getOverlay());
		to.setMask(from.getMask());
		to.setMaskRatio(from.getMaskRatio());
		to.setMaskRelativeRect(from.getMaskRelativeRect());
		to.setOriginRelativeRect(from.getOriginRelativeRect());
		to.setOverlayRelativeRect(from.getOverlayRelativeRect());
		to.setOverlayRatio(from.getOverlayRatio());
	}

	/**
	 * ratio is width over height, and the centre stays fixed while one side shrinks. Example:
	 * 100x100 with ratio 2 has ar 1, so the height becomes 50 and top and bottom each move in by
	 * 25. When ar is at least ratio, height·ratio never exceeds the width, so the rectangle never
	 * grows.
	 */
	public static void shrinkToRatio(RectF r, float ratio)
	{
		float h;
		float ar = (r.width() / r.height());
		if (ar < ratio)
		{
			h = r.width() / ratio;
			h = r.height() - h;
			r.top += h / 2;
			r.bottom -= h / 2;
		}
		else
		{
			h = r.height() * ratio;
			h = r.width() - h;
			r.left += h / 2;
			r.right -= h / 2;
		}
	}

	public static void makeRatio(Area a, float ratio)
	{
		RectF r = new RectF();
		a.get(r);
		shrinkToRatio(r, ratio);
		a.set(r);
	}

	/**
	 * Swaps SVG content including inner matrix and aspect ratio.
	 */
	public static void swapSVGs(AreaSVG a1, AreaSVG a2)
	{
		Id svg1 = a1.getSVG();
		a1.setSVG(a2.getSVG());
		a2.setSVG(svg1);

		float[] m1 = new float[9];
		float[] m2 = new float[9];
		a1.getInnerMatrix(m1);
		a2.getInnerMatrix(m2);
		a1.setInnerMatrix(m2);
		a2.setInnerMatrix(m1);

		boolean f1 = a1.getArea().getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO);
		boolean f2 = a2.getArea().getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO);

		float ar1 = a1.getArea().getWidth() / a1.getArea().getHeight();
		float ar2 = a2.getArea().getWidth() / a2.getArea().getHeight();

		if (f1)
		{
			a2.getArea().getMarkerHelper().getRestrictions().put(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO);
			makeRatio(a2.getArea(), ar1);
		}
		else
		{
			a2.getArea().getMarkerHelper().getRestrictions().remove(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO);
		}

		if (f2)
		{
			a1.getArea().getMarkerHelper().getRestrictions().put(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO);
			makeRatio(a1.getArea(), ar2);
		}
		else
		{
			a1.getArea().getMarkerHelper().getRestrictions().remove(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO);
		}
	}

	/**
	 * Returns true for areas on the cover which are not located on the spine.
	 */
	public static boolean canBeRefined(Area a)
	{
		return a.getParentGroup().getId().equals(GroupId.Cover) && !isOnSpine(a);
	}

	/**
	 * Groups without a spine cut plane report false.
	 */
	public static boolean isOnSpine(Area a)
	{
		Group coverGroup = a.getParentGroup();
		if (!coverGroup.hasPlane(PlaneType.CoverSpineCut))
		{
			return false;
		}

		Rect r1 = a.getParentGroup().getPlane(PlaneType.CoverSpineCut).getInset();
		RectF r2 = new RectF();
		a.get(r2);
		return r1.asRectF().intersect(r2);
	}


	/**
	 * On a spread, the area's horizontal centre left of the left safe plane's right edge picks the
	 * left page. Example: right edge 500, area left 450 and width 200 give a centre of 550, so the
	 * right page. Groups with neither spread nor single-page safe planes throw.
	 */
	public static PlaneType getAreaSafePlane(Area a)
	{
		PlaneType ret;
		Group coverGroup = a.getParentGroup();
		float centerX = a.getLeft() + a.getWidth() / 2f;
		if (coverGroup.hasPlane(PlaneType.LeftPageSafe))
		{
			Rect r1 = coverGroup.getPlane(PlaneType.LeftPageSafe).getInset();
			ret = (centerX < r1.asRectF().right) ?
					PlaneType.LeftPageSafe : PlaneType.RightPageSafe;
		}
		else
		{
			if (coverGroup.hasPlane(PlaneType.SinglePageSafe))
			{
				ret = PlaneType.SinglePageSafe;
			}
			else
			{
				throw new NotYetImplementedException("implement this plane type");
			}
		}
		return ret;
	}

	/**
	 * Same centre rule as getAreaSafePlane, applied to the bleed planes.
	 */
	public static PlaneType getAreaBleedPlane(Area a)
	{
		PlaneType ret;
		Group coverGroup = a.getParentGroup();
		float centerX = a.getLeft() + a.getWidth() / 2f;
		if (coverGroup.hasPlane(PlaneType.LeftPageBleed))
		{
			Rect r1 = coverGroup.getPlane(PlaneType.LeftPageBleed).getInset();
			ret = (centerX < r1.asRectF().right) ?
					PlaneType.LeftPageBleed : PlaneType.RightPageBleed;
		}
		else
		{
			if (coverGroup.hasPlane(PlaneType.SinglePageBleed))
			{
				ret = PlaneType.SinglePageBleed;
			}
			else
			{
				throw new NotYetImplementedException("implement this plane type");
			}
		}
		return ret;
	}

	/**
	 * On a tie snap2 wins, since the comparison is strict.
	 */
	public static float snapToNearest(float value, float snap1, float snap2)
	{
		return Math.abs(value - snap1) < Math.abs(value - snap2) ? snap1 : snap2;
	}

	/**
	 * Only areas rotated by a multiple of 90 degrees are handled.
	 * Corner coordinates lying between the safe and the bleed plane are snapped to the nearer of both planes,
	 * all other coordinates stay unchanged.
	 *
	 * @return true if the area has been changed
	 */
	public static boolean snapToSafeOrBleedPlane(Area a)
	{
		if (a.getRotation() % 90 != 0)
		{
			return false;
		}

		RectF safeRect = a.getParentGroup().getPlane(getAreaSafePlane(a)).getInset().asRectF();
		RectF bleedRect = a.getParentGroup().getPlane(getAreaBleedPlane(a)).getInset().asRectF();
		// Holds the top-left (0,0) and bottom-right (w,h) in local coordinates, mapped onto the
		// page by the outer matrix; for 90 or 270 degrees these are still opposite corners.
		float[] corners = new float[4];
		corners[0] = 0;
		corners[1] = 0;
		corners[2] = a.getWidth();
		corners[3] = a.getHeight();
		Matrix m = getOuterMatrix(a);
		m.mapPoints(corners);
		boolean snapped = false;
		for (int i = 0; i < 4; i += 2)
		{
			float x = corners[i];
			float y = corners[i + 1];

			// Only coordinates strictly between the safe and bleed edges move. Example: safe left
			// 20 and bleed left 0 send x = 8 to 0 and x = 12 to 20.
			if (x < safeRect.left && x > bleedRect.left)
			{
				corners[i] = snapToNearest(x, safeRect.left, bleedRect.left);
				snapped = true;
			}
			else if (x > safeRect.right && x < bleedRect.right)
			{
				corners[i] = snapToNearest(x, safeRect.right, bleedRect.right);
				snapped = true;
			}

			if (y < safeRect.top && y > bleedRect.top)
			{
				corners[i + 1] = snapToNearest(y, safeRect.top, bleedRect.top);
				snapped = true;
			}
			else if (y > safeRect.bottom && y < bleedRect.bottom)
			{
				corners[i + 1] = snapToNearest(y, safeRect.bottom, bleedRect.bottom);
				snapped = true;
			}
		}

		if (!snapped)
		{
			return false;
		}

		// Undoing the rotation about the midpoint of the snapped corners turns them back into an
		// unrotated top-left and bottom-right, from which position and size are read.
		m = new Matrix();
		// use rotation from original area to get the rays right:
		m.preRotate(a.getRotation(), (corners[2] + corners[0]) * 0.5f, (corners[3] + corners[1]) * 0.5f);
		m.invert(m);
		m.mapPoints(corners);
		float w = corners[2] - corners[0];
		float h = corners[3] - corners[1];

		// A snap that would make the area smaller than the minimum size, or turn it inside out, is
		// dropped and the area stays unchanged.
		if (w < AbsEngineTask.getAreaMinSize() || h < AbsEngineTask.getAreaMinSize())
		{
			return false;
		}

		a.setLeft(corners[0]);
		a.setTop(corners[1]);
		a.setWidth(w);
		a.setHeight(h);

		return true;

	}

	/**
	 * Constrains the area with the refinement snapper and updates the entangled drawings if the area was changed.
	 */
	public static void fixRefinedArea(Area a, Vec2f refinementOffset, RefinementSnapper uispareRefinementSnapper) {
		// Without a passed snapper a new one is built for the document on each call; drawings are
		// updated only when constrainArea reports a change.
		if (!(uispareRefinementSnapper != null ? uispareRefinementSnapper :
				RefinementSnapper.createForDocument(a.getParentDocument()))
				.constrainArea(a)) {
			return;
		}

		//update entangled drawings
		updateEntangledDrawingMatrices(a);
	}



	public static void fixRefinedAreas(ProjectDocument d, GroupId gid)
	{
		// One snapper serves every area of the group instead of one per area.
		RefinementSnapper uispareRefinementSnapper = RefinementSnapper.createForDocument(d);
		for(Area a:d.getGroup(gid).getSortedAreas())
		{
			fixRefinedArea(a, null, uispareRefinementSnapper);
		}
	}

	/**
	 * Uses only the document's first PropertiesRefinement. Returns null for areas with no
	 * refinement or one that will not be refined, for documents without refinement properties, and
	 * for type NONE.
	 */
	public static RefinementType getRefinementType(Area a)
	{
		if(!a.hasAbstraction(AreaRefinement.class)||!a.getAbstraction(AreaRefinement.class).willBeRefined())
		{
			return null;
		}
		List<PropertiesRefinement> p = a.getParentDocument()
				.getProperties(PropertiesRefinement.class);

		if (p.isEmpty())
			return null;

		RefinementType t = p.get(0).getRefinementType();
		if(t!= RefinementType.NONE)
		{
			return t;
		}
		return null;
	}

	/**
	 * count is the exclusive end index, not a number of elements. Example: offset 1, count 8, step
	 * 2 visits indices 1, 3, 5, 7, the y values of four corners.
	 */
	public static float minElement(float[] corners, int offset, int count, int step)
	{
		float ret = corners[offset];
		for (int i = offset + step; i < count; i += step)
		{
			ret = Math.min(ret, corners[i]);
		}

		return ret;
	}

	public static float maxElement(float[] corners, int offset, int count, int step)
	{
		float ret = corners[offset];
		for (int i = offset + step; i < count; i += step)
		{
			ret = Math.max(ret, corners[i]);
		}
		return ret;
	}

	/**
	 * Rotates the unit square about the origin by each angle and returns the target bounding box
	 * size divided by the source one. Example: 0 and 45 degrees give 1x1 and about 1.414x1.414, so
	 * (1.414, 1.414).
	 */
	public static Pair<Float, Float> boundingBoxScaleByRotation(float rotOfSmaller, float scaledRot)
	{
		float corners[] = Arrays.copyOf(sRectCorners, sRectCorners.length);
		float targetCorners[] = Arrays.copyOf(sRectCorners, sRectCorners.length);
		Matrix m = new Matrix();
		m.setRotate(rotOfSmaller);
		m.mapPoints(corners);
		m.setRotate(scaledRot);
		m.mapPoints(targetCorners);
		float w1 = maxElement(corners, 0, corners.length, 2) - minElement(corners, 0, corners.length, 2);
		float h1 = maxElement(corners, 1, corners.length, 2) - minElement(corners, 1, corners.length, 2);
		float w2 = maxElement(targetCorners, 0, targetCorners.length, 2) - minElement(targetCorners, 0, targetCorners.length, 2);
		float h2 = maxElement(targetCorners, 1, targetCorners.length, 2) - minElement(targetCorners, 1, targetCorners.length, 2);

		return new Pair<Float, Float>(w2 / w1, h2 / h1);
	}
}
