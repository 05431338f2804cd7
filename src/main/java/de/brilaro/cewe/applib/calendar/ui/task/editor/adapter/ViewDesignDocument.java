/*
 * Renders a calendar design document into a bitmap off the main thread and shows it inside a
 * loading frame, also exposing that bitmap for drag-and-drop drawing. Each public set call waits
 * until the view has been laid out, then builds a Data key from the view's size and render
 * options. If the key differs from the current one, the frame shows its loading view and submits
 * the key to an LRU executor shared by all instances. The executor's bindings instantiate the SVG
 * template into a cache data source, resolve referenced files, apply the stylesheet, rasterize,
 * and store PNGs under a path built from the key. Results return through the dispatch callback and
 * are shown only if their key still equals the current one.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.bellerophonjni.api.ImageOutputContext;
import de.brilaro.cewe.applib.calendar.ui.task.editor.UtilCalenderDependencies;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.RE_Svg;
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame;
import de.brilaro.cewe.calendar.CalendarEditor;
import de.brilaro.cewe.calendar.CalendariumSettings;
import de.brilaro.cewe.calendar.DesignCollectionUtils;
import de.brilaro.cewe.calendar.ProjectDocumentCalendar;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.svg_designs.collection.DesignCollection;
import de.brilaro.cewe.svg_designs.collection.DesignCollectionPart;
import de.brilaro.cewe.svg_designs.collection.DesignVariant;
import de.brilaro.cewe.svg_designs.collection.Stylesheet;
import de.brilaro.cewe.svg_designs.elements.DesignDocument;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.core.concurrent.TriggerCondition;
import de.brilaro.core.log.Log;
import de.brilaro.image_decoder.DecoderOptions;
import de.brilaro.image_decoder.ImageDecoder;
import de.brilaro.io_binding.NativeInput;
import de.brilaro.io_binding.NativeOutput;
import de.brilaro.lru_executor.LRUCache;
import de.brilaro.lru_executor.LRUExecutor;
import de.brilaro.svg.OutputContext;
import de.brilaro.svg.SVGDocument;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.TreeMap;

import org.slf4j.LoggerFactory;

import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSHandleLocal;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathSubSet;

/**
 * A loading frame which renders a calendar design document in the background and shows the resulting bitmap.
 */
public class ViewDesignDocument extends LoadingFrame implements DnDAbleView {
    /**
     * Executor shared by every instance; held weakly, so it stays alive only while something else
     * references it (such as a Data's mExecutor after render), and getExecutor rebuilds it once
     * cleared.
     */
    static WeakReference<LRUExecutor<Data, Bitmap>> sExec = new WeakReference<>(null);
    /**
     * Cache data source, weakly held like sExec; getDataSource recreates it when the reference has
     * been cleared.
     */
    static WeakReference<DataSource> sDataSource = new WeakReference<>(null);
    /**
     * Key of the most recently accepted request; accessed through the synchronized getCurrent and
     * setCurrent, and compared against incoming results to drop stale ones.
     */
    Data mCurrent;
    /**
     * Null while a render is pending, which makes the drag-and-drop width and height 0 and drawDnD
     * draw nothing.
     */
    private ImageView mCurrentImage;
    /**
     * Signaled from onLayout; set calls defer their work through it so Data captures the laid-out
     * width and height, with actions run via main::runLater.
     */
    private TriggerCondition mLaidOut = new TriggerCondition(main::runLater);
    /**
     * The executor receives this callback only through a WeakReference, so this field's strong
     * reference is what keeps it reachable for as long as the view is.
     */
    private LRUExecutor.Dispatch<Data, Bitmap> dispatch = new LRUExecutor.Dispatch<Data, Bitmap>() {
        @Override
        public void onValue(Data data, Bitmap bitmap) {
            // The executor may call back from a worker thread, so all view work is moved to the
            // main thread.
            main.runLater(() -> {
                Log.d(getClass(), "Recv " + this.toString() + " is " + data.settings.getDesignElementId() + "   cur=" + getCurrent().settings.getDesignElementId());
                // A later set replaced the request, so this bitmap belongs to an outdated key and
                // is discarded.
                if (!(data.equals(getCurrent()))) {
                    return;
                }
                // The image view is reused across renders unless set has cleared it to null.
                if (mCurrentImage == null) {
                    mCurrentImage = new ImageView(getContext());
                }
                mCurrentImage.setImageBitmap(bitmap);
                switchToView(mCurrentImage, null);
            });
        }

        @Override
        public void onError(Data data, Throwable throwable) {
            main.runLater(() -> {
                Log.e(getClass(),throwable);
                if (!(data.equals(getCurrent()))) {
                    return;
                }

                // Errors always get a fresh view with a red background, replacing any image view,
                // so drag-and-drop then draws the red placeholder.
                mCurrentImage = new ImageView(getContext());
                mCurrentImage.setBackgroundColor(Color.RED);
                // TODO show real error
                switchToView(mCurrentImage, null);
            });
        }
    };
    public ViewDesignDocument(Context context) {
        this(context, null);
    }

    public ViewDesignDocument(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewDesignDocument(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only when both maxima are positive is the size forced to exactly those values, which
        // then become the width and height that Data renders at; otherwise the parent's specs pass
        // through unchanged.
        if (getMaxWidth() > 0 && getMaxHeight() > 0) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(getMaxWidth(), MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(getMaxHeight(), MeasureSpec.EXACTLY);
        }


        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Fires on every layout pass and releases set requests waiting on mLaidOut.
        mLaidOut.signal();
    }

    /**
     * An equal key is a no-op, so repeating set with the same arguments neither shows the loading
     * view nor renders again.
     */
    private void set(Data data) {
        if (setCurrent(data)) {
            mCurrentImage = null;
            switchToLoadingView();
            data.render(getContext(), dispatch);
        }
    }

    public void set(CalendariumSettings settings, DesignDocument designDocument, int year, CalendariumSettings.Month month, String stylesheet, boolean showPlaceHolders) {
        // Width and height are read inside the deferred lambda, so they reflect the laid-out size;
        // a null month selects the cover.
        mLaidOut.then(() -> set(new Data(designDocument, getWidth(), getHeight(), stylesheet, settings, year, month, showPlaceHolders)));
    }

    public void set(ProjectDocumentCalendar project, GroupId groupId, DesignDocument document, String stylesheet,boolean showPlaceHolders) {
        // Year, month and, when stylesheet is null, the stylesheet are derived from the project
        // and group in the Data constructor.
        mLaidOut.then(() -> set(new Data(project, groupId, document, getWidth(), getHeight(), stylesheet, showPlaceHolders)));
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Shares the view's monitor with setCurrent, so the comparison and replacement in setCurrent
     * happen as one step.
     */
    synchronized Data getCurrent() {
        return mCurrent;
    }

    /**
     * Returns true only when the new key differs by Objects.equals; two nulls count as equal.
     */
    synchronized boolean setCurrent(Data mCurrent) {
        if (Objects.equals(this.mCurrent, mCurrent)) {
            return false;
        }
        this.mCurrent = mCurrent;
        return true;
    }

    /*
     * A Design to render
     * Placeholders
     * stylesheet
     * result width and height
     */
    public static class Data implements AutoCloseable {
        /**
         * Must be non-null, since equals calls settings.equals and getBitmapPath calls
         * getDesignElementId.
         */
        CalendariumSettings settings;
        DesignDocument document;
        int width;
        int height;
        String stylesheet;

        int year;
        /**
         * Null means the cover: getBitmapPath then uses a cover name, and the renderer picks the
         * COVER variant when no document is given.
         */
        CalendariumSettings.Month month;

        /**
         * Set by render; this strong reference keeps the weakly held shared executor alive while
         * this key is reachable.
         */
        LRUExecutor<Data, Bitmap> mExecutor;
        boolean showPlaceHolders;

        /**
         * Year and month come from the group; a null stylesheet is replaced by the group's
         * stylesheet from CalendarEditor.
         */
        public Data(ProjectDocumentCalendar context, GroupId groupId, DesignDocument designDocument, int width, int height, String stylesheet, boolean showPlaceHolders) {
            settings = context.getSettings();
            this.document = designDocument;
            this.width = width;
            this.height = height;
            this.stylesheet = stylesheet;
            year = CalendarEditor.getYearForGroup(settings, groupId);
            month = CalendarEditor.getMonthForGroup(settings, groupId);
            if (stylesheet == null) {
                this.stylesheet = CalendarEditor.getStylesheet(context, groupId);
            }
            this.showPlaceHolders = showPlaceHolders;
        }

        public Data(DesignDocument designDocument, int width, int height, String stylesheet, CalendariumSettings settings, int year, CalendariumSettings.Month month, boolean showPlaceHolders) {
            this.document = designDocument;
            this.width = width;
            this.height = height;
            this.stylesheet = stylesheet;
            this.settings = settings;
            this.year = year;
            this.month = month;
            this.showPlaceHolders = showPlaceHolders;
        }

        /**
         * The dispatch is wrapped in a WeakReference, so a pending request does not keep the view
         * alive.
         */
        void render(Context context, LRUExecutor.Dispatch<Data, Bitmap> displatch) {
            mExecutor = getExecutor(context);
            mExecutor.request(this, new WeakReference<>(displatch));
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Data)) {
                return false;
            }
            Data other = (Data) obj;
            // Documents are matched by file path, not identity; two null documents match, while a
            // null and a non-null one differ.
            if (!Objects.equals(document != null ? document.getFilePath() : null, other.document != null ? other.document.getFilePath() : null)) {
                return false;
            }
            return settings.equals(other.settings) && year == other.year && month == other.month && other.width == width && other.height == height && Objects.equals(other.stylesheet, stylesheet) && showPlaceHolders == other.showPlaceHolders;
        }

        /**
         * Holds nothing to release, so close is empty.
         */
        @Override
        public void close() {
        }
    }


    /**
     * Has no effect; visibility during dragging is not changed.
     */
    public void setDraggingVisible(boolean visible) {
    }

    @Override
    public boolean isDragable() {
        return true;
    }

    /**
     * Draws the current image view onto the drag canvas; a null view draws nothing.
     */
    @Override
    public void drawDnD(Canvas canvas) {
        if (mCurrentImage != null) {
            mCurrentImage.draw(canvas);
        }
    }

    @Override
    public int getDnDWidth() {
        if (mCurrentImage != null) {
            return mCurrentImage.getWidth();
        }
        return 0;
    }

    @Override
    public int getDnDHeight() {
        if (mCurrentImage != null) {
            return mCurrentImage.getHeight();
        }
        return 0;
    }

    /**
     * Static synchronized, so concurrent first calls create only one executor. It receives 2 and
     * an LRUCache limited to 2 * 1024 * 1024 = 2,097,152, the same bindings object serving both.
     * The bindings' valueSize counts 4 per pixel, so one 512x512 bitmap counts 1,048,576 against
     * that limit.
     */
    public synchronized static LRUExecutor<Data, Bitmap> getExecutor(Context context) {
        LRUExecutor<Data, Bitmap> ret = sExec.get();
        if (ret == null) {
            DataSource dataSource = getDataSource(context, null);
            DesignDocumentRendererBindings bindings = new DesignDocumentRendererBindings(context, dataSource);
            ret = new LRUExecutor<Data, Bitmap>(bindings, 2, new LRUCache<Data, Bitmap>(bindings, 2 * 1024 * 1024));
            sExec = new WeakReference<>(ret);
        }
        return ret;
    }

    /**
     * outPath, when non-null, is a one-element array that receives the cache directory. The data
     * source is a path subset, named after that directory, built inside a transaction on the
     * default VFS.
     */
    synchronized static DataSource getDataSource(Context context, File[] outPath) {
        DataSource ret = sDataSource.get();
        if (ret != null) {
            return ret;
        }
        ret = DS.executeTransaction(VFS.getDefault(), DataSource.IsolationLevel.Default, (txn0) -> {
            // The directory lives under the app's cache directory.
            File f = new File(context.getCacheDir(), "cal-design-instances");
            f.mkdirs();
            if (outPath != null) {
                outPath[0] = f;
            }
            f.delete();
            return Result.ok(txn0.getAbstraction(DSPathSubSet.class).get().subset(f.getName(), Path.parse(f.getAbsolutePath()).get()).get());
        }).get();
        sDataSource = new WeakReference<>(ret);
        return ret;
    }

    /**
     * compute renders a bitmap; exists, read, write and remove keep PNG copies in the data source
     * at getBitmapPath, letting the executor reuse earlier results.
     */
    static class DesignDocumentRendererBindings implements LRUExecutor.Bindings<Data, Bitmap> {
        DSHandleLocal datasource;
        Context context;
        /**
         * Passed to template instantiation as the text area's file reference; getFile maps it to
         * the text box drawable when placeholders are shown.
         */
        private static final String TEXT_AREA_URI = "__TEXT_AREA__";

        public DesignDocumentRendererBindings(Context context, DSHandleLocal datasource) {
            this.context = context;
            this.datasource = datasource;
        }

        /**
         * A January start gives the single-year cover name; any other start month gives the
         * two-year cover name.
         */
        private static String coverNameFromSettings(CalendariumSettings settings) {
            CalendariumSettings.Month m = settings.getStartMonth();
            if (m == CalendariumSettings.Month.JANUARY) {
                return "SingleYear-Cover";
            }
            return "TwoYear-Cover";

        }

        /**
         * Example: element id "42", month MARCH, document "page.svg", 800x600, null stylesheet and
         * placeholders on give 42/<year>/MARCH/page.svg/800/600/default/withPlaceholder. Only the
         * document's file name is used, not its full path.
         */
        public static Path getBitmapPath(Data data) {
            Path docPath = data.document != null ? data.document.getFilePath() : Path.create("default");
            String month = data.month != null ? data.month.name() : coverNameFromSettings(data.settings);
            return Path.create(data.settings.getDesignElementId(), "" + data.year, month, docPath.getName(), "" + data.width, "" + data.height, data.stylesheet != null ? data.stylesheet : "default", data.showPlaceHolders ? "withPlaceholder" : "withoutPlaceholder");
        }

        /**
         * @param stylesheet   may be null to use default
         */
        private static Bitmap renderDesignDocument(final Context context, DSHandleLocal dataSource, CalendariumSettings settings, int year, CalendariumSettings.Month month, DesignDocument designDocument, int width, int height, String stylesheet, boolean showPlaceHolders) throws InterruptedException {
            // Without a document, the default one is loaded from the design collection (COVER part
            // when month is null, NORMAL otherwise), the default stylesheet fills a null one, and
            // the calendar dependencies are downloaded first. Any failure there becomes a
            // RuntimeException.
            CWResourcesFactory resources = AbsApplicationCewe.getCeweResources(context);

            if (designDocument == null) {
                // get default design from designCollection
                try {
                    // The design element id is parsed as an integer; a non-numeric id throws
                    // NumberFormatException, which the catch below wraps.
                    DesignCollection dc = DesignCollectionUtils.loadOrBuildDesignCollection(resources, Integer.parseInt(settings.getDesignElementId())).getOrThrow((err) -> new RuntimeException("failed to get design collection for " + settings.getDesignElementId(), err.asException()));
                    designDocument = month == null ? dc.getPartByVariant(DesignVariant.COVER).get().getDefault().get() : dc.getPartByVariant(DesignVariant.NORMAL).get().getDefault().get();
                    if (stylesheet == null) {
                        stylesheet = dc.getDefaultStylesheet().get().getFileName();
                    }
                    UtilCalenderDependencies.downloadCalendarDependencies(context, designDocument.getDesign().getDesignElementId(),designDocument.getDesign().getDesignId());
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            }
            // Writes the filled-in template into the data source and returns its path, which is
            // then read back as an SVG document.
            Path slot = CalendarEditor.instantiateSVGTemplate(resources.getResources(), dataSource, settings, year, month,
                    new ProjectDocumentCalendar.DesignEntry(designDocument.getDesign().getDesignElementId(), designDocument.getFilePath().toString()), TEXT_AREA_URI);

            // Effectively final copy so the anonymous bindings class can read the possibly
            // replaced document.
            final DesignDocument fDoc = designDocument;
            try (SVGDocument svg = DS.read(dataSource, slot, (inp) -> Result.ok(new SVGDocument(inp))).get()) {

                // resolves the files referenced by the svg
                DataSourcePool pool = DataSourcePool.create((DataSource) dataSource, resources.getResources());
                // getFile tries, in order: the text area drawable, the pool lookup, the URI
                // resolved against the design's base path, and the placeholder image. Exceptions
                // from the two lookups are ignored so the next step runs; without placeholders an
                // unresolved URI yields null.
                RE_Svg.SVGInputBindings bindings = new RE_Svg.SVGInputBindings(pool, new TreeMap<>()) {
                    @Override
                    public NativeInput getFile(String uri) {
                        if (uri.equals(TEXT_AREA_URI) && showPlaceHolders) {
                            // the text area
                            return new NativeInput(context.getResources().openRawResource(R.drawable.uis_editor_textbox));
                        }
                        try {
                            NativeInput ret = super.getFile(uri);
                            if (ret != null) {
                                return ret;
                            }
                        } catch (Exception e) {

                        }
                        try {
                            Path parent = fDoc.getDesign().getDesignsBasePath();
                            Optional<Path> optPath = Path.parse(uri);
                            if (optPath.isPresent()) {
                                Path path = parent.concate(optPath.get());
                                return DS.read(resources.getResources(), path, (in) -> Result.ok(RE_Svg.SVGInputBindings.copyToNativeInput(in))).get();
                            }
                        } catch (Throwable e) {

                        }
                        if (showPlaceHolders) {
                            LoggerFactory.getLogger(ViewDesignDocument.class).debug("rendering doc with {}", showPlaceHolders);
                            return new NativeInput(context.getResources().openRawResource(R.drawable.placedholder_image));
                        }
                        return null;
                    }
                };
                // The stylesheet name, possibly null, is mapped to an id by CalendarEditor before
                // being applied.
                svg.applyStylesheets(bindings, CalendarEditor.getStyleSheetId(resources, settings, stylesheet).toString());

                // Scale is the target width over the document width, e.g. a 1000-wide document for
                // a 500px view gives 0.5; the height argument does not enter the scale.
                try (ImageOutputContext ctx = new ImageOutputContext(svg.documentSize()[0], svg.documentSize()[1], width * 1.0 / svg.documentSize()[0], ImageOutputContext.ColorFormat.RGBA)) {

                    svg.render(new OutputContext(ctx, bindings));
                    LoggerFactory.getLogger(ViewDesignDocument.class).debug("rendered {}", slot);
                    return ctx.createBitmap();
                }

            }

        }

        /**
         * The checked InterruptedException is rethrown unchecked because compute declares no
         * exceptions.
         */
        @Override
        public Bitmap compute(Data data) {
            try {
                return renderDesignDocument(context, datasource, data.settings, data.year, data.month, data.document, data.width, data.height, data.stylesheet, data.showPlaceHolders);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean exists(Data key) {
            // Checks whether a PNG for this key is already stored at its bitmap path.
            return DS.exists(datasource, getBitmapPath(key)).get();
        }

        @Override
        public Bitmap read(Data key) {
            // Decodes the stored PNG back into a bitmap with default decoder options.
            return DS.read(datasource, getBitmapPath(key), in -> {
                return Result.ok(ImageDecoder.decode(in, new DecoderOptions()).bitmap);
            }).get();
        }

        @Override
        public void write(Data key, Bitmap value) {
            // Encodes as PNG with quality 100; failures go to logErr rather than being thrown, so
            // the computed bitmap is still returned.
            DS.write(datasource, getBitmapPath(key), out -> {
                ImageDecoder.encode(value, new NativeOutput(out, false), ImageDecoder.ImageType.PNG, 100);
                return Result.none();
            }).logErr();
        }

        @Override
        public void remove(Data key) {
            // The delete's result is ignored.
            DS.delete(datasource, getBitmapPath(key));
        }

        @Override
        public long valueSize(Bitmap bitmap) {
            // Four bytes per pixel for RGBA, e.g. 800x600 gives 1,920,000; the product is computed
            // in int before widening to long.
            return bitmap.getWidth() * bitmap.getHeight() * 4;
        }
    }

}
