/*
 * Detects faces in a project image with android.media.FaceDetector and moves the image inside its
 * layout area so the detected faces fill the area. The face search works on a downscaled decode
 * and scales the merged face box back to full image pixels. The centring step then widens that box
 * to the area's aspect ratio and maps its corners onto the area through the image matrix. The
 * batch entry point runs one centring task per area of a group on a private thread pool and joins
 * them into one cancelable task shown in a progress dialog. Each step checks the thread's
 * interrupt flag so cancellation stops the work early.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.FaceDetector;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.bitmap.BitmapLookAndFeelFactory;
import com.brilaro.wdg.bitmap.StandardBitmapLoader;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.log.Log;
import de.brilaro.dsError.UtilDSError;
import de.brilaro.wdg.android.AndroidBitmap;

import java.util.ArrayList;

import std.Err;
import std.Function;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.ExecutorService;
import std.concurrent.Task;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

public class UtilFaceDetection {
    //wdg face detection is removed, use android.media.FaceDetector
    public static boolean USE_ANDROID_FACE_DETECTION = true;

    public static RectF getFacesRectWithAndroidFaceDetector(DataSourcePool dataSourcePool, Id imageId) throws Exception {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        IBitmap bitmap = null;
        IGraphics graphics = SkiaGraphics.getInstance();
        // The full-size info supplies the aspect ratio for the downscaled decode and, at the end,
        // the scale factor back to full-image coordinates.
        Result<ImageInfo, DecErr> imageInfoDecErrResult = UtilBitmap.getImageInfo(graphics, dataSourcePool, imageId, false);
        if (imageInfoDecErrResult.hasErr()) {
            throw imageInfoDecErrResult.getErr().asException();
        }
        int w = imageInfoDecErrResult.get().getRotatedSize().getWidth();
        int h = imageInfoDecErrResult.get().getRotatedSize().getHeight();
        float aspectRation = 1f;
        if (h != 0) {
            aspectRation = 1f * w / h;
        }
        // The decode is fitted into a box 500 pixels high and as wide as the aspect ratio demands;
        // for a 4000×3000 image, that box is 666×500.
        final BitmapLookAndFeelFactory bitmapLookAndFeelFactory = BitmapLookAndFeelFactory.fitInside(SkiaGraphics.getInstance(), (int) (500 * aspectRation), 500);
        BitmapLookAndFeel.AdvancedBitmapResult advancedBitmapResult = bitmapLookAndFeelFactory.execute(dataSourcePool, imageId, StandardBitmapLoader.EXACT);
        bitmap = advancedBitmapResult.getBitmap().asNullable();
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }

        if (bitmap == null) {
            // A missing bitmap is reported through the first decoder error, as an exception.
            throw advancedBitmapResult.getDecoderError().get(0).asException();
        }

        if ((bitmap.getWidth() & 1) != 0) {//Face detector operates on even images only. Must be an android bug.
            IBitmap tmp_bmp = bitmap.getGraphics().createBitmap(bitmap.getWidth() + 1, bitmap.getHeight());
            ICanvas cav = tmp_bmp.getGraphics().createCanvas(tmp_bmp);
            cav.drawBitmap(bitmap, 0, 0, cav.getGraphics().createPaint());
            bitmap = tmp_bmp;
        }

        // An RGB_565 copy is made because android.media.FaceDetector only accepts that bitmap
        // format.
        Bitmap finalBm = AndroidBitmap.createAndroidBitmap(bitmap).getDelegate().copy(Bitmap.Config.RGB_565, true);
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        // Up to five faces are searched for; the detector is sized to the padded bitmap.
        final FaceDetector fd = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), 5);
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        final FaceDetector.Face[] faces = new FaceDetector.Face[5];
        int facesFound = fd.findFaces(finalBm, faces);
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        if(facesFound <= 0){
            return null;
        }
        // The box starts inverted so the first accepted face sets every edge; if every face is
        // skipped, left stays greater than right.
        RectF facesRect = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
        for (int i = 0; i < facesFound; i++) {
            final FaceDetector.Face face = faces[i];
            // Faces with a confidence below 0.3 are ignored.
            if(face.confidence() < 0.3f){
                continue;
            }
            PointF translation = new PointF();
            face.getMidPoint(translation);
            // Each face starts as a square around the eye midpoint, with half-side equal to the
            // eye distance. It is then widened by half its width on each side, raised by one
            // height and extended down by two heights, then clamped to the bitmap. For example,
            // midpoint (100,100) with eye distance 20 gives 80..120, which grows to left 60, right
            // 140, top 40, bottom 200.
            RectF currentFaceRect = new RectF(translation.x - face.eyesDistance(),
                    translation.y - face.eyesDistance(),
                    translation.x + face.eyesDistance(),
                    translation.y + face.eyesDistance());

            float w2 = currentFaceRect.width();
            float h2 = currentFaceRect.height();
            currentFaceRect.left = Math.max(currentFaceRect.left - w2 / 2f, 0);
            currentFaceRect.top = Math.max(currentFaceRect.top - h2, 0);
            currentFaceRect.right = Math.min(currentFaceRect.right + w2 / 2f, bitmap.getWidth());
            currentFaceRect.bottom = Math.min(currentFaceRect.bottom + 2f * h2, bitmap.getHeight());

            facesRect.left = Math.min(facesRect.left, currentFaceRect.left);
            facesRect.top = Math.min(facesRect.top, currentFaceRect.top);
            facesRect.right = Math.max(facesRect.right, currentFaceRect.right);
            facesRect.bottom = Math.max(facesRect.bottom, currentFaceRect.bottom);
        }

        // No face above the confidence threshold also means no crop.
        if (facesRect.left > facesRect.right) {
            return null;
        }
        // A single factor from the widths scales all four edges. This assumes the decode kept the
        // aspect ratio; the one-pixel padding adds a small error.
        float factor = 1f * imageInfoDecErrResult.get().getRotatedSize().getWidth() / bitmap.getWidth();
        facesRect.left = facesRect.left * factor;
        facesRect.right = facesRect.right * factor;
        facesRect.top = facesRect.top * factor;
        facesRect.bottom = facesRect.bottom * factor;

        return facesRect;
    }

    //use getFacesRectWithAndroidFaceDetector
    @Deprecated
    public static RectF getFacesRect(final DataSourcePool dataSourcePool, final Id imageId) throws Exception {
        if (!USE_ANDROID_FACE_DETECTION) {
            throw new NotYetImplementedException("wdg Facedetection is removed! use Android FaceDetector");
        } else {
            return getFacesRectWithAndroidFaceDetector(dataSourcePool, imageId);
        }
    }

    public static RectF getVisibleAARect(AreaImage aa) throws Exception {
        // The image matrix maps image pixels to area coordinates; inverting it maps the area's
        // corners back into image pixels.
        Matrix m = new Matrix();
        float[] matValues = new float[9];
        aa.getImageMatrix(matValues);

        m.setValues(matValues);
        m.invert(m);

        RectF rect = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
        float[] xy = new float[8];
        xy[0] = 0;
        xy[1] = 0;
        xy[2] = 0;
        xy[3] = aa.getArea().getHeight();
        xy[4] = aa.getArea().getWidth();
        xy[5] = aa.getArea().getHeight();
        xy[6] = aa.getArea().getWidth();
        xy[7] = 0;
        m.mapPoints(xy);
        // The bounding box of the four mapped corners is taken, with each coordinate truncated to
        // an integer.
        for (int i = 0; i < 8; i = i + 2) {
            rect.left = Math.min(rect.left, (int) xy[i]);
            rect.right = Math.max(rect.right, (int) xy[i]);
            rect.top = Math.min(rect.top, (int) xy[i + 1]);
            rect.bottom = Math.max(rect.bottom, (int) xy[i + 1]);
        }
        return rect;
    }

    /**
     * Reports true only when all four corners of the image-space rectangle, mapped into the area,
     * lie within 0..width and 0..height of the area.
     */
    public static boolean rectIsVisibleIn(final RectF faceRect, final AreaImage aa) {
        Matrix m = new Matrix();
        float[] matValues = new float[9];
        aa.getImageMatrix(matValues);
        m.setValues(matValues);

        float[] point = new float[8];
        point[0] = faceRect.left;
        point[1] = faceRect.top;
        point[2] = faceRect.right;
        point[3] = faceRect.top;
        point[4] = faceRect.right;
        point[5] = faceRect.bottom;
        point[6] = faceRect.left;
        point[7] = faceRect.bottom;
        m.mapPoints(point);

        for (int i = 0; i < 8; i = i + 2) {
            if (point[i] < 0 || point[i] > aa.getArea().getWidth()) {
                return false;
            } else if (point[i + 1] < 0 || point[i + 1] > aa.getArea().getHeight()) {
                return false;
            }
        }
        return true;
    }

    public static void normalizeRectAspect(RectF faceRect, Dimension areaSize, Dimension imageSize) {
        // The rectangle is widened on the short side, symmetrically, until its aspect matches the
        // area's. For example, an area of 300×200 (ratio 1.5) and a 100×100 face give x = (150 -
        // 100) / 2 = 25, so the face becomes 150 wide.
        float areaRatio = 1f * areaSize.getWidth() / areaSize.getHeight();
        float faceRatio = 1f * faceRect.width() / faceRect.height();

        if (faceRatio < areaRatio) {
            //T = faceUnionRatio (calcNewheight * areaRatio = calcNewWidth | height times ratio = width)
            //equations: T * h = w , w - width = 2x , h - height = y
            //2x = areaRatio * h - w
            float x = (areaRatio * faceRect.height() - faceRect.width()) / 2f;

            faceRect.left = faceRect.left - x;
            faceRect.right = faceRect.right + x;
            // An overflow is fixed by shifting the box, never by shrinking it. A box wider than
            // the image can therefore still end outside it, and centerOnFaces then rejects it.
            if (faceRect.left < 0) {
                faceRect.right -= faceRect.left;
                faceRect.left = 0;
            }
            if (faceRect.right > imageSize.getWidth()) {
                faceRect.left -= (faceRect.right - imageSize.getWidth());
                faceRect.right = imageSize.getWidth();
            }

        } else {
            //T = faceUnionRatio (calcNewWidth / areaRatio = calcNewHeight | width : ratio = height)
            //T / h = w , w - width = 2x , h - height = y
            //2y = w / areaRatio - h
            float y = (faceRect.width() / areaRatio - faceRect.height()) / 2f;

            faceRect.top = faceRect.top - y;
            faceRect.bottom = faceRect.bottom + y;
            if (faceRect.top < 0) {
                faceRect.bottom -= faceRect.top;
                faceRect.top = 0;
            }
            if (faceRect.bottom > imageSize.getHeight()) {
                faceRect.top -= (faceRect.bottom - imageSize.getHeight());
                faceRect.bottom = imageSize.getHeight();
            }
        }
    }

    public static void centerOnFaces(DataSourcePool dataSourcePool, Area area) throws Exception {
        // The lock on the area keeps concurrent detection runs from interleaving their reads and
        // writes of the same image matrix.
        synchronized (area) {
            if (!area.hasAbstraction(AreaImage.class)) {
                return;
            }
            AreaImage aa = area.getAbstraction(AreaImage.class);
            if (aa.isEmpty()) {
                return;
            }

            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }

            RectF faceRect = null;
            if (USE_ANDROID_FACE_DETECTION) {
                faceRect = getFacesRectWithAndroidFaceDetector(dataSourcePool, aa.getImage());
            } else {
                faceRect = getFacesRect(dataSourcePool, aa.getImage());
            }
            if (faceRect == null) {
                return;
            }
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            // Unless face cropping is enabled in the developer console, an image whose faces are
            // already fully visible is left as it is. Otherwise the currently visible part is
            // merged into the box, so nothing visible is lost.
            if (!ViewManagementConsole.facecropEnabled() && rectIsVisibleIn(faceRect, aa)) { //do not recenter if faces are visible anyways
                return;
            }
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            if (!ViewManagementConsole.facecropEnabled()) {
                faceRect.union(getVisibleAARect(aa)); //also fit the visible part into the face
            }
            Result<ImageInfo, DecErr> imageInfoDecErrResult = UtilBitmap.getImageInfo(SkiaGraphics.getInstance(), dataSourcePool, aa.getImage(), false);

            normalizeRectAspect(faceRect, new Dimension((int) area.getWidth(), (int) area.getHeight()), imageInfoDecErrResult.get().getRotatedSize());

            RectF availRect = new RectF(0, 0, imageInfoDecErrResult.get().getRotatedSize().getWidth(), imageInfoDecErrResult.get().getRotatedSize().getHeight());
            // The image matrix is not changed if the adjusted box reaches outside the image.
            if (!availRect.contains(faceRect)) { //only recenter if the faces rect lies fully inside the image
                return;
            }

            Matrix m = new Matrix();
            float[] targetPoints = new float[8];
            targetPoints[0] = faceRect.left;
            targetPoints[1] = faceRect.top;
            targetPoints[2] = faceRect.right;
            targetPoints[3] = faceRect.top;
            targetPoints[4] = faceRect.right;
            targetPoints[5] = faceRect.bottom;
            targetPoints[6] = faceRect.left;
            targetPoints[7] = faceRect.bottom;
            // The four box corners are mapped onto the four area corners, so the new image matrix
            // scales and translates the box to exactly fill the area. The earlier aspect fit keeps
            // this free of distortion.
            m.setPolyToPoly(targetPoints, 0, new float[]{
                    0, 0,
                    area.getWidth(), 0,
                    area.getWidth(), area.getHeight(),
                    0, area.getHeight()
            }, 0, targetPoints.length / 2);    //center the described facescorner points on the area plane

            float[] matValues = new float[9];
            m.getValues(matValues);
            aa.setImageMatrix(matValues);
        }
    }

    public static Task runFaceDetection(final Context c, final DataSourcePool dsp, final ProjectDocument doc, final GroupId groupId) {

        // A fresh pool with one thread per processor serves this run only, and is shut down when
        // the joined task finishes.
        final ExecutorService ex = Exec.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), "fd", 5);
        final ArrayList<Task> taskList = new ArrayList<>(8);
        for (Area a : doc.getGroup(groupId).getSortedAreas()) {
            taskList.add(Task.create(ex, () -> {
                try {
                    centerOnFaces(dsp, a);
                } catch (InterruptedException inte) {
                    // Interruption and other failures are kept apart so the join can tell a cancel
                    // from an error; only real failures are logged.
                    return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, inte));
                } catch (Exception e) {
                    Log.e(UtilFaceDetection.class,e);
                    return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e));
                }
                return Result.none();
            }));
        }
        // The joined result is the first error among the results, in area order, or none if every
        // area succeeded.
        final Task join = Task.withAll(ex, results -> {
            for (Result<Void, AsyncErr> r : results) {
                if (r.hasErr()) {
                    return Result.err(r.getErr());
                }
            }
            return Result.none();
        }, taskList.toArray(new Task[taskList.size()]));

        join.whenDone(Exec.inBackground(), (Function<Result, Result>) result -> {
            // When the run was interrupted, for example by cancelling the progress dialog, every
            // area task is interrupted. The pool is shut down in all cases.
            if(result.hasErr() && UtilDSError.isInterrupt((Err) result.getErr())){
               for(Task t : taskList){
                   t.interrupt();
               }
            }
            ex.shutdown();
            return Result.none();
        });
        Dlg.showTask(c, Optional.none(), ViewProgressTaskList.TaskType.CANCELABLE, join);
        return join;
    }

}
