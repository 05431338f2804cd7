/*
 * Holds the content data of one layout area and serves it through many area interfaces: the image,
 * SVG, drawing, background and id accessors all share one serialized file id, while the HTML
 * accessors use markup and address. Most references are kept twice, as a serialized string
 * attribute for the XML serializer and as a transient parsed cache that is filled lazily on first
 * read. Before marshalling, beforeMarshal turns the runtime filter and border settings into
 * serializable wrapper elements, and unmarshalComplete turns them back after reading. Most
 * accessors are synchronized on the instance, and the geometry setters and type checks go through
 * the parent area, which updateParent must set first.
 */
package de.brilaro.cewe.wdyppm.v1;

import com.brilaro.wdg.Color;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.OperationNotSupportedException;
import de.brilaro.core.text.UtilText;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.MarshalledObject;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.UnmarshalledObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import std.Optional;
import std.datasource.abstractions.dao.Id;

@Root(name = "data")
public class Data implements AreaDecoration,AreaHtml, AreaHtmlWithAddress,AreaImage, AreaSVG, AreaProductionBackground, AreaSVGCalendarium, Hashable, MarshalledObject, UnmarshalledObject, AreaDrawing, AreaBorder, Serializable, AreaSVGArtwork, AreaImageArtwork, AreaRefinement {

    /**
     * Owning area, not serialized. It is set only through updateParent and stays null until then,
     * so getArea and every method that uses it need it set first.
     */
    private transient Area parent;


    /**
     * Serialized id of the SVG, image, drawing or background
     */
    @Attribute
    private String file;

    /**
     * Transient cache of the parsed {@link #file}
     */
    private transient Id fileCache;

    /**
     * Serialized style sheet id, kept in step with styleSheetCache by setStyleSheet and parsed
     * lazily by getStyleSheet.
     */
    @Attribute
    private String styleSheet;

    /**
     * Parsed form of styleSheet, where null means not yet parsed or no style sheet. createCopy
     * does not carry it over, so a copy parses again on its first read.
     */
    private transient Id styleSheetCache;

    /**
     * Scaling method
     */
    @Attribute
    AreaImage.ScaleType scaleType = AreaImage.ScaleType.CROP;

    /**
     * Serialized mask id
     */
    @Attribute
    String mask;

    /**
     * Transient cache of the parsed {@link #mask}
     */
    private transient Id maskCache;


    /**
     * An optional structured address, from which the {@link #markup} is generated.
     * See {@link AreaHtmlWithAddress}.
     */
    @Element
    private Address address;

    /**
     * A HTML text, which may contain address content or footer print info
     */
    @Element
    private Markup markup;
    /**
     * Flag whether the {@link #markup} holds a placeholder address.
     */
    @Attribute
    private Boolean isPlaceHolderAddress;

    /**
     * The serialized 3x3 inner matrix, nine values each followed by ';'.
     */
    @Attribute
    private String innerImageMatrix;

    /**
     * Nine-element parsed form of innerImageMatrix. It is created on the first matrix read or
     * write and copied in and out by value, so callers never hold this array.
     */
    private transient float[] innerImageMatrixCache;

    /**
     * Stores BackgroundAlignment.name(), or null when unset, and is read back through
     * BackgroundAlignment.fromString.
     */
    @Attribute
    private String backgroundAlignment;

    /**
     * Stores BackgroundRotation.name() and is read back through BackgroundRotation.fromString.
     */
    @Attribute
    private String backgroundRotation;

    /**
     * Background color as a packed int. The value 0 is stored as null, so it is not serialized,
     * and getBackgroundColor maps null back to 0.
     */
    @Attribute
    private Integer backgroundColor;

    /**
     * Stores BackgroundFading.name(), or null when unset.
     */
    @Attribute
    private String backgroundFading;

    /**
     * Stores BackgroundHue.name(), or null when unset.
     */
    @Attribute
    private String backgroundHue;
    /**
     * Boxed so that an absent attribute stays null; isEmpty reads null as false for HTML areas.
     */
    @Attribute
    private Boolean empty;


    /**
     * Serializable wrapper list for mFilterSettings. beforeMarshal rebuilds it and
     * unmarshalComplete reads it back, so direct edits here are overwritten on the next marshal.
     */
    @ElementList(entry = "filter")
    private List<ImageEffect> imageEffects;

    /**
     * Runtime filter list, handed out and taken in by reference through getImageEffects and
     * setImageEffects.
     */
    private transient List<FilterSettings> mFilterSettings;

    /**
     * Scratch matrix reused by getDPI and created on first use from SkiaGraphics.
     */
    private transient IMatrix mTmpM;

    /**
     * Serializable wrapper for borderSettings, refreshed by beforeMarshal and read back by
     * unmarshalComplete.
     */
    @Element
    private DataBorder dataBorder;

    /**
     * Runtime border settings, the state that dataBorder mirrors for serialization.
     */
    private transient BorderSettings borderSettings;
    /**
     * CEWE specific ID for SVG templates
     */
    @Attribute
    private String ceweTag;

    /**
     * Serialized id of the clipart overlay
     */
    @Attribute
    private String clipartOverlay;

    /**
     * Relative position and size of the overlay
     */
    @Element
    private Rect overlayRelativeRect;

    /**
     * Relative position and size of the mask
     */
    @Element
    private Rect maskRelativeRect;

    /**
     * Ratio for {@link #maskRelativeRect}
     */
    @Attribute
    private Float maskRatio;

    /**
     * Ratio for {@link #overlayRelativeRect}
     */
    @Attribute
    private Float overlayRatio;

    /**
     * Relative origin rect
     */
    @Element
    private Rect originRelativeRect;



    /**
     * Indicates whether the content of this area will be refined.
     */
    @Attribute
    private Boolean willBeRefined;

    /**
     * During refinement process, the area is allowed to change the size of the text in the area.
     */
    @Attribute
    private boolean automaticallyManageTextSize;

    /**
     * (Optional) Apply lower limit of text size, if automatically managed.
     */
    @Attribute
    private Float minAutoSize;

    /**
     * (Optional) Apply upper limit of text size, if automatically managed.
     */
    @Attribute
    private Float maxAutoSize;

    /**
     * Null means unset, and getMargin then falls back to defaultMargin.
     */
    @Attribute private Float margin;

    /**
     * Margin used when none is stored. It is static, so all instances share it.
     */
    private static float defaultMargin = 6;

    /**
     * Global lock that equals takes first when two distinct objects have the same identity hash,
     * so even such a pair still gets one fixed lock order.
     */
    private static final Object EQUALS_TIE_LOCK = new Object();


    /**
     * Plain text stored as given; equals, hashCode and hash all include it.
     */
    @Attribute private String defaultText;

    /**
     * Defensive copy of a data object
     */
    static Data createCopy(Data obj) {
        // Locks the source so that no synchronized mutator can change it during the copy. The
        // parent is not copied, so the copy has no area until updateParent is called on it.
        synchronized (obj) {
            Data t = new Data();

            // Address, markup and rects are copied deeply, while strings, boxed values and the
            // enum are shared because they are immutable.
            if (obj.address != null) {
                t.address = Address.createCopy(obj.address);
            }
            t.backgroundAlignment = obj.backgroundAlignment;
            t.backgroundFading = obj.backgroundFading;
            t.backgroundHue = obj.backgroundHue;
            t.backgroundRotation = obj.backgroundRotation;
            t.backgroundColor = obj.backgroundColor;


            t.empty = obj.empty;
            t.scaleType = obj.scaleType;

            t.file = obj.file;

            t.styleSheet = obj.styleSheet;

            // Only the runtime filter and border settings are copied. imageEffects and dataBorder
            // stay null in the copy because beforeMarshal rebuilds them from these.
            if (obj.mFilterSettings != null) {
                t.mFilterSettings = new ArrayList<>(obj.mFilterSettings.size());
                for (int i = 0; i < obj.mFilterSettings.size(); i++) {
                    FilterSettings src = obj.mFilterSettings.get(i);

                    t.mFilterSettings.add(de.brilaro.property.Properties.mixedCopy(src));
                }
            }

            if (obj.borderSettings != null) {
                t.borderSettings = de.brilaro.property.Properties.mixedCopy(obj.borderSettings);
            }

            // The matrix string and its parsed cache are both carried over, the cache as a fresh
            // array so the two objects never share one.
            t.innerImageMatrix = obj.innerImageMatrix;
            if (obj.innerImageMatrixCache != null) {
                t.innerImageMatrixCache = Arrays.copyOf(obj.innerImageMatrixCache, obj.innerImageMatrixCache.length);
            }
            // fileCache is carried over, while styleSheetCache and maskCache stay null and are
            // parsed again from their strings on first read.
            t.fileCache = obj.fileCache;


            if (obj.markup != null) {
                t.markup = Markup.createCopy(obj.markup);
            }
            t.isPlaceHolderAddress = obj.isPlaceHolderAddress;

            t.mask = obj.mask;

            t.clipartOverlay = obj.clipartOverlay;


            if (obj.overlayRelativeRect != null) {
                t.overlayRelativeRect = new Rect(obj.overlayRelativeRect);
            }

            if (obj.maskRelativeRect != null) {
                t.maskRelativeRect = new Rect(obj.maskRelativeRect);
            }

            t.maskRatio = obj.maskRatio;
            t.overlayRatio = obj.overlayRatio;

            if (obj.originRelativeRect != null) {
                t.originRelativeRect = new Rect(obj.originRelativeRect);
            }

            t.willBeRefined = obj.willBeRefined;
            t.automaticallyManageTextSize = obj.automaticallyManageTextSize;

            t.minAutoSize = obj.minAutoSize;
            t.maxAutoSize = obj.maxAutoSize;
            t.margin = obj.margin;

            t.defaultText = obj.defaultText;
            t.ceweTag = obj.ceweTag;
            return t;
        }
    }

    @Override
    public synchronized Id getSVG() {
        // Parses file once and caches the result, and a null file simply returns null. An
        // unparsable string throws ValidationException and leaves the cache null, so each later
        // call parses and throws again.
        if (fileCache == null) {
            if (file != null) {
                Optional<Id> idOpt = Id.parse(file);
                if (!idOpt.isPresent()) {
                    throw new ProjectDocument.ValidationException("unparsable id: " + file);
                }

                fileCache = idOpt.get();
            }
        }
        return fileCache;
    }

    @Override
    public synchronized void setSVG(Id id) {
        // Writes the cache and the string together, so getSVG never has to parse a value set here;
        // null clears both.
        fileCache = id;
        if (id == null) {
            file = null;
        } else {
            file = id.toJson();
        }
    }

    /**
     * Returns the StyleSheet id or null if not. This uses lazy evaluation to provide
     * an {@link Id} instance.
     *
     * @return null or the id
     */
    @Override
    public synchronized Id getStyleSheet() {
        if (styleSheetCache == null) {
            if (styleSheet != null) {
                // Same lazy parse as getSVG: an unparsable value throws on every read until
                // setStyleSheet replaces it.
                Optional<Id> idOpt = Id.parse(styleSheet);
                if (!idOpt.isPresent()) {
                    throw new ProjectDocument.ValidationException("unparsable id: " + styleSheet);
                }

                styleSheetCache = idOpt.get();
            }
        }
        return styleSheetCache;
    }

    /**
     * Sets the style sheet id. This will directly write the id through to
     * the {@link #styleSheet} field and also caches the {@link #styleSheetCache}.
     *
     * @param id may be null
     */
    @Override
    public synchronized void setStyleSheet(Id id) {
        styleSheetCache = id;
        if (id == null) {
            styleSheet = null;
        } else {
            styleSheet = id.toJson();
        }
    }


    @Override
    public synchronized void setDrawing(Id id) {
        // Drawing, image, background and id all alias the single file field, so setting any one of
        // them replaces the others.
        setSVG(id);
    }

    @Override
    public synchronized Id getDrawing() {
        return getSVG();
    }


    @Override
    public synchronized Id getImage() {
        return getSVG();
    }

    @Override
    public synchronized void setImage(Id id) {
        setSVG(id);
    }

    @Override
    public synchronized Address getAddress() {

        return address;
    }

    @Override
    public synchronized void setAddress(Address address, AddressMarkupGenerator mg) {
        // The address is stored before the generator runs, because the generator receives this
        // whole object and builds the markup from its state.
        this.address = address;

        if (mg == null) {
            throw new IllegalArgumentException();
        }
        String markupText = mg.createMarkup(this);

        // A null result clears the markup. Otherwise the markup is replaced by a new Markup object
        // rather than edited in place.
        if (markupText == null) {
            markup = null;
        } else {
            markup = new Markup();
            markup.setMarkup(markupText);
        }
    }

    @Override
    public synchronized String getMarkup() {
        if (markup == null) {
            return null;
        }
        return markup.getMarkup();
    }

    @Override
    public synchronized void setMarkup(String markupText) {
        // Requires a parent area. For HtmlWithAddress areas the markup must come from setAddress,
        // so direct text is refused.
        if (getArea().getType() == AreaType.HtmlWithAddress) {
            throw new OperationNotSupportedException("use setAddress with a "
                    + "MarkupFormatter");
        }

        if (markupText == null) {
            markup = null;
        } else {
            markup = new Markup();
            markup.setMarkup(markupText);
        }
    }

    @Override
    public void setAutomaticallyManagedTextSize(boolean automaticallyManageTextSize) {
        this.automaticallyManageTextSize = automaticallyManageTextSize;
    }

    @Override
    public boolean isAutomaticallyManagedTextSize() {
        return automaticallyManageTextSize;
    }

    @Override
    public synchronized Id getBackground() {
        return getSVG();
    }

    @Override
    public synchronized void setBackground(Id id) {
        setSVG(id);
    }

    @Override
    public synchronized void setMulticolorHue(BackgroundHue hue) {
        // Stored as the enum name, with null clearing it; getMulticolorHue converts it back
        // through BackgroundHue.fromString.
        if (hue == null) {
            backgroundHue = null;
        } else {
            backgroundHue = hue.name();
        }
    }

    @Override
    public synchronized BackgroundHue getMulticolorHue() {
        return BackgroundHue.fromString(backgroundHue);
    }


    @Override
    public synchronized void setMulticolorFading(BackgroundFading fading) {
        if (fading == null) {
            backgroundFading = null;
        } else {
            backgroundFading = fading.name();
        }
    }


    @Override
    public synchronized BackgroundFading getMulticolorFading() {
        return BackgroundFading.fromString(backgroundFading);
    }


    @Override
    public synchronized BackgroundAlignment getAlignment() {
        return BackgroundAlignment.fromString(backgroundAlignment);
    }


    @Override
    public synchronized void setAlignment(BackgroundAlignment alignment) {
        if (alignment == null) {
            backgroundAlignment = null;
        } else {
            backgroundAlignment = alignment.name();
        }
    }


    @Override
    public synchronized BackgroundRotation getRotation() {
        return BackgroundRotation.fromString(backgroundRotation);
    }

    @Override
    public synchronized void setRotation(BackgroundRotation rotation) {
        // Unlike the other enum setters there is no null branch here, so rotation must be
        // non-null.
        backgroundRotation = rotation.name();
    }

    @Override
    public synchronized Area getArea() {
        return parent;
    }

    /**
     * Package-private link to the owning area. It must be called before the geometry setters,
     * setMarkup or isEmpty, which all dereference the parent.
     */
    synchronized void updateParent(Area area) {
        this.parent = area;
    }

    @Override
    public synchronized void setLeft(float dpi) {
        // The geometry setters only forward to the parent area; this object stores no position or
        // size of its own.
        getArea().setLeft(dpi);
    }

    @Override
    public synchronized void setTop(float dpi) {
        getArea().setTop(dpi);
    }

    @Override
    public synchronized void setWidth(float dpi) {
        getArea().setWidth(dpi);
    }

    @Override
    public synchronized void setHeight(float dpi) {
        getArea().setHeight(dpi);
    }

    @Override
    public synchronized void setRotation(int dpi) {
        getArea().setRotation(dpi);
    }

    @Override
    public synchronized void setZ(int dpi) {
        getArea().setZ(dpi);
    }

    @Override
    public synchronized void getImageMatrix(float[] result) {

        // Fills result with the nine matrix values, so result needs room for nine. With no cache
        // and no stored string the identity is stored first; with a stored string that string is
        // parsed. In both cases the recursive call then finds the cache and copies it out.
        if (innerImageMatrixCache == null) {
            if (innerImageMatrix == null) {
                setImageMatrix(matrixCreateIdentity());
                getImageMatrix(result);
            } else {
                // parseMatrix also calls setImageMatrix, which rewrites innerImageMatrix in
                // flatten's format, so a stored string is normalized on its first read.
                innerImageMatrixCache = parseMatrix(innerImageMatrix);
                getImageMatrix(result);
            }
        } else {
            System.arraycopy(innerImageMatrixCache, 0, result, 0, 9);
        }
    }

    @Override
    public synchronized void setImageMatrix(float[] m) {

        if (this.innerImageMatrixCache == null) {
            this.innerImageMatrixCache = new float[9];
        }
        // Copies by value, so later edits to m do not reach the cache; m needs at least nine
        // elements.
        System.arraycopy(m, 0, this.innerImageMatrixCache, 0, 9);

        // Rewrites the serialized string on every set, so the cache and the attribute always
        // match.
        innerImageMatrix = flatten(m);
    }

    private synchronized String flatten(float[] m) {
        // Each value is written with Java float formatting and followed by ';'. For example, the
        // identity becomes 1.0;0.0;0.0;0.0;1.0;0.0;0.0;0.0;1.0;
        StringBuilder sb = new StringBuilder(9 * 2);

        for (int i = 0; i < 9; i++) {
            sb.append(m[i]);
            sb.append(";");
        }

        return sb.toString();
    }

    private synchronized float[] parseMatrix(String flat) {
        float[] innerImageMatrix = matrixCreateIdentity();

        // Reads the first nine parts. A string with fewer parts, or a part that is not a float,
        // throws.
        String[] elem = UtilText.split(flat, ';');
        innerImageMatrix[0] = Float.parseFloat(elem[0]);
        innerImageMatrix[1] = Float.parseFloat(elem[1]);
        innerImageMatrix[2] = Float.parseFloat(elem[2]);
        innerImageMatrix[3] = Float.parseFloat(elem[3]);
        innerImageMatrix[4] = Float.parseFloat(elem[4]);
        innerImageMatrix[5] = Float.parseFloat(elem[5]);
        innerImageMatrix[6] = Float.parseFloat(elem[6]);
        innerImageMatrix[7] = Float.parseFloat(elem[7]);
        innerImageMatrix[8] = Float.parseFloat(elem[8]);
        // Storing the parsed values also fills innerImageMatrixCache and rewrites
        // innerImageMatrix. The returned array is a separate array holding the same values.
        setImageMatrix(innerImageMatrix);
        return innerImageMatrix;
    }

    /**
     * Creates a new identity matrix, which maps every point to itself or which has no effect
     * to a matrix multiplication.
     *
     * @return a newly allocated identity matrix.
     */
    public static final float[] matrixCreateIdentity() {
        return new float[]{1, 0, 0,
                0, 1, 0,
                0, 0, 1};
    }

    @Override
    public synchronized void beforeMarshal() {
        // An empty filter list is written as no element at all, so after reading back it becomes
        // null rather than an empty list.
        if (mFilterSettings == null || mFilterSettings.size() == 0) {
            imageEffects = null;
        } else {
            imageEffects = new ArrayList<>(mFilterSettings.size());

            for (int i = 0; i < mFilterSettings.size(); i++) {
                FilterSettings of = mFilterSettings.get(i);
                // Each wrapper is given the same FilterSettings object, not a copy.
                ImageEffect ne = new ImageEffect();
                ne.setFilterSettings(of);
                imageEffects.add(ne);
            }
        }

        // Border settings are mirrored the same way, and null removes the element.
        if (borderSettings == null) {
            dataBorder = null;
        } else {
            dataBorder = new DataBorder();
            dataBorder.setBorderSettings(borderSettings);
        }
    }


    @Override
    public synchronized void unmarshalComplete() {
        setScaleType(scaleType); //circumvent null

        // Rebuilds the runtime filter list from the deserialized wrappers in order; no wrappers
        // means a null list.
        if (imageEffects != null) {
            mFilterSettings = new ArrayList<>(imageEffects.size());
            for (int i = 0; i < imageEffects.size(); i++) {
                ImageEffect ie = imageEffects.get(i);
                mFilterSettings.add(ie.getFilterSettings());
            }
        } else {
            mFilterSettings = null;
        }

        if (dataBorder != null) {
            borderSettings = dataBorder.getBorderSettings();
        } else {
            borderSettings = null;
        }

    }

    @Override
    public synchronized List<FilterSettings> getImageEffects() {
        return mFilterSettings;
    }

    @Override
    public synchronized void setImageEffects(List<FilterSettings> filterSettings) {
        // Stored by reference, so callers that keep changing the list also change this object's
        // equals and hashCode.
        this.mFilterSettings = filterSettings;
    }

    @Override
    public synchronized float getDPI() {
        if (mTmpM == null) {
            mTmpM = SkiaGraphics.getInstance().createMatrix();
        }

        if (innerImageMatrixCache == null) {
            // The identity array is only an output buffer here. The call exists to fill
            // innerImageMatrixCache from the stored string or from the identity.
            getImageMatrix(matrixCreateIdentity());
        }

        // Worked example: the identity gives mapRadius(1) = 1, so 1 / 1 / 0.03937008 * 10 is about
        // 254.0. A uniform scale of 2 gives a radius of 2 and about 127.0, so a larger scale
        // yields a lower value.
        mTmpM.setValues(innerImageMatrixCache);

        // from scale -> size in inches -> + factor to get dpi-bookprint unit
        return (1.0f / mTmpM.mapRadius(1.0f)) / 0.03937008f * 10.0f;
    }


    @Override
    public synchronized void setEmpty(boolean empty) {
        this.empty = empty;

    }

    @Override
    public synchronized boolean isEmpty() {
        // Requires a parent. For Html areas an unset background color reads as 0 and so counts as
        // transparent, leaving only the empty flag to decide. Any color with a nonzero alpha makes
        // the area non-empty; for example, 0xFF112233 has alpha 255 and returns false.
        if (getArea().getType() == AreaType.Html) {
            boolean isEmpty = this.empty == null ? false : this.empty.booleanValue();


            if (Color.alpha(getBackgroundColor()) == 0) {
                //transparent background: the empty flag decides
                return isEmpty;
            }
            return false;
        }

        // Every other area type is empty when it has neither a file id nor an address; the empty
        // flag is not consulted.
        return file == null && address == null;
    }

    @Override
    public float getMargin() {
        // An unset margin reads as defaultMargin, which is 6.
        return margin == null ? defaultMargin : margin;
    }

    @Override
    public void setMargin(float margin) {
        this.margin = margin;
    }

    @Override
    public synchronized Object getMonth() {
        throw new NotYetImplementedException();
    }

    @Override
    public synchronized void setPlaceholderAddress(boolean isPlaceholder) {

        this.isPlaceHolderAddress = isPlaceholder;
    }

    @Override
    public synchronized boolean isPlaceholderAddress() {
        // An unset flag reads as false.
        return isPlaceHolderAddress == null ? false : isPlaceHolderAddress.booleanValue();
    }

    @Override
    public synchronized void hash(HashCalculator hc) {
        // Calling beforeMarshal first refreshes imageEffects and dataBorder from the runtime
        // settings, so the hash covers the current state. As a side effect it also replaces those
        // wrapper fields.
        beforeMarshal();
        hc.update(address);
        hc.update(backgroundAlignment);
        hc.update(backgroundFading);
        hc.update(backgroundHue);
        if (backgroundColor != null) {
            hc.update(backgroundColor.intValue());
        }

        hc.update(empty);

        // Ids are hashed in their serialized string form, so an id set through a setter and one
        // read from XML hash the same when their strings match.
        hc.update(file);
        hc.update(styleSheet);
        hc.update(defaultText);

        if (imageEffects != null) {
            for (ImageEffect ie : imageEffects) {
                ie.beforeMarshal();
                hc.update(ie);
            }
        }
        if (dataBorder != null) {
            dataBorder.beforeMarshal();
            hc.update(dataBorder);
        }


        hc.update(innerImageMatrix);

        hc.update(isPlaceHolderAddress);
        hc.update(markup);

        hc.update(willBeRefined);
        hc.update(automaticallyManageTextSize);
        // Unset auto sizes are fed in as 0, the same value the getters return.
        hc.update(minAutoSize == null ? 0 : minAutoSize.floatValue());
        hc.update(maxAutoSize == null ? 0 : maxAutoSize.floatValue());
        hc.update(margin);
    }

    boolean equalObject(Object o1, Object o2) {
        // Null-tolerant comparison: two nulls are equal, and null never equals a value.
        if (o1 == null) {
            return o2 == null;
        }
        if (o2 == null) {
            return false;
        }
        return o1.equals(o2);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // Locks both objects in a fixed order, lower identity hash first, so two threads comparing
        // a and b in opposite directions cannot deadlock. On a hash tie, the global
        // EQUALS_TIE_LOCK first serializes the pair. When the hashes differ, the outer lock is the
        // first object again, which works because Java monitors are reentrant.
        int thisHash = System.identityHashCode(this);
        int otherHash = System.identityHashCode(o);
        Object first = thisHash <= otherHash ? this : o;
        Object second = first == this ? o : this;
        synchronized (thisHash == otherHash ? EQUALS_TIE_LOCK : first) {
        synchronized (first) {
        synchronized (second) {


            Data other = (Data) o;

            // The file id is compared through fileCache, which setSVG fills directly and getSVG
            // fills on first read.
            if (fileCache != null ? !fileCache.equals(other.fileCache) : other.fileCache != null)
                return false;
            if (address != null ? !address.equals(other.address) : other.address != null)
                return false;
            if (markup != null ? !markup.equals(other.markup) : other.markup != null) return false;
            if (backgroundHue != null ? !backgroundHue.equals(other.backgroundHue) : other.backgroundHue != null)
                return false;
            if (backgroundColor != null ? !backgroundColor.equals(other.backgroundColor) : other.backgroundColor != null)
                return false;
            if (backgroundFading != null ? !backgroundFading.equals(other.backgroundFading) : other.backgroundFading != null)
                return false;
            if (backgroundAlignment != null ? !backgroundAlignment.equals(other.backgroundAlignment) : other.backgroundAlignment != null)
                return false;
            if (backgroundRotation != null ? !backgroundRotation.equals(other.backgroundRotation) : other.backgroundRotation != null)
                return false;
            if (empty != null ? !empty.equals(other.empty) : other.empty != null) return false;
            if (isPlaceHolderAddress != null ? !isPlaceHolderAddress.equals(other.isPlaceHolderAddress) : other.isPlaceHolderAddress != null)return false;

            // The matrix is compared through its parsed cache; Arrays.equals treats two null
            // caches as equal.
            if(!Arrays.equals(innerImageMatrixCache, other.innerImageMatrixCache)) return false;

            if (mFilterSettings != null) {
                if (!mFilterSettings.equals(other.mFilterSettings)) {
                    return false;
                }
            }
            else if (other.mFilterSettings != null){
                return false;
            }

            if (borderSettings != null){
                if (!borderSettings.equals(other.borderSettings)){
                    return false;
                }
            }
            else if (other.borderSettings != null){
                return false;
            }

            if (mask != null){
                if (!mask.equals(other.mask)){
                    return false;
                }
            }
            else if (other.mask != null){
                return false;
            }

            // scaleType is compared by identity, which is exact for enum constants.
            if (scaleType != other.scaleType) {
                return false;
            }

            if (willBeRefined != other.willBeRefined) {
                return false;
            }
            if (automaticallyManageTextSize != other.automaticallyManageTextSize) {
                return false;
            }

            // The boxed optional values go through equalObject.
            if (!equalObject(minAutoSize, other.minAutoSize)) {
                return false;
            }
            if (!equalObject(maxAutoSize, other.maxAutoSize)) {
                return false;
            }

            if (!equalObject(margin, other.margin)){
                return false;
            }

            if (!equalObject(styleSheet, other.styleSheet)){
                return false;
            }
            if (!equalObject(defaultText, other.defaultText)){
                return false;
            }

            return true;
        }
        }
        }
    }

    @Override
    public synchronized int hashCode() {
        // Covers the same fields as equals, chaining them with the usual multiply-by-31 step and
        // using 0 for null fields.
        int result = fileCache != null ? fileCache.hashCode() : 0;
        result = 31 * result + (address != null ? address.hashCode() : 0);
        result = 31 * result + (markup != null ? markup.hashCode() : 0);
        result = 31 * result + (backgroundHue != null ? backgroundHue.hashCode() : 0);
        result = 31 * result + (backgroundColor != null ? backgroundColor.hashCode() : 0);
        result = 31 * result + (backgroundFading != null ? backgroundFading.hashCode() : 0);
        result = 31 * result + (backgroundAlignment != null ? backgroundAlignment.hashCode() : 0);
        result = 31 * result + (backgroundRotation != null ? backgroundRotation.hashCode() : 0);
        result = 31 * result + (empty != null ? empty.hashCode() : 0);
        result = 31 * result + (isPlaceHolderAddress != null ? isPlaceHolderAddress.hashCode() : 0);
        result = 31 * result + (innerImageMatrixCache != null ? Arrays.hashCode(innerImageMatrixCache) : 0);
        result = 31 * result + (mFilterSettings != null ? mFilterSettings.hashCode() : 0);
        result = 31 * result + (borderSettings != null ? borderSettings.hashCode() : 0);
        result = 31 * result + (mask != null ? mask.hashCode() : 0);
        // Relies on scaleType being non-null, which setScaleType and unmarshalComplete ensure by
        // replacing null with CROP.
        result = 31 * result + scaleType.ordinal();

        result = 31 * result + (willBeRefined != null ? willBeRefined.hashCode() : 0);
        // The boolean adds one of two fixed constants.
        result = 31 * result + (automaticallyManageTextSize ? 1331 : 1234);
        result = 31 * result + (minAutoSize != null ? minAutoSize.hashCode() : 0);
        result = 31 * result + (maxAutoSize != null ? maxAutoSize.hashCode() : 0);
        result = 31 * result + (margin != null ? margin.hashCode() : 0);

        result = 31 * result + (styleSheet != null ? styleSheet.hashCode() : 0);
        result = 31 * result + (defaultText != null ? defaultText.hashCode() : 0);


        return result;
    }

    @Override
    public synchronized void getDrawingMatrix(float[] result) {
        // Same lazy fill as getImageMatrix over the same cache, so the drawing, inner and image
        // matrices are one shared matrix.
        if (innerImageMatrixCache == null) {
            if (innerImageMatrix == null) {
                setImageMatrix(matrixCreateIdentity());
                getImageMatrix(result);
            } else {
                innerImageMatrixCache = parseMatrix(innerImageMatrix);
                getImageMatrix(result);
            }
        } else {
            System.arraycopy(innerImageMatrixCache, 0, result, 0, 9);
        }
    }

    @Override
    public synchronized void setDrawingMatrix(float[] m) {
        // Writes the same cache and string as setImageMatrix.
        if (this.innerImageMatrixCache == null) {
            this.innerImageMatrixCache = new float[9];
        }
        System.arraycopy(m, 0, this.innerImageMatrixCache, 0, 9);

        innerImageMatrix = flatten(m);
    }

    @Override
    public synchronized void getInnerMatrix(float[] result) {
        // Also reads the shared matrix, so writing it through setInnerMatrix changes what
        // getImageMatrix and getDrawingMatrix return.
        if (innerImageMatrixCache == null) {
            if (innerImageMatrix == null) {
                setImageMatrix(matrixCreateIdentity());
                getImageMatrix(result);
            } else {
                innerImageMatrixCache = parseMatrix(innerImageMatrix);
                getImageMatrix(result);
            }
        } else {
            System.arraycopy(innerImageMatrixCache, 0, result, 0, 9);
        }
    }

    @Override
    public synchronized void setInnerMatrix(float[] m) {
        if (this.innerImageMatrixCache == null) {
            this.innerImageMatrixCache = new float[9];
        }
        System.arraycopy(m, 0, this.innerImageMatrixCache, 0, 9);

        innerImageMatrix = flatten(m);
    }



    @Override
    public synchronized BorderSettings getBorderSettings() {
        return borderSettings;
    }

    @Override
    public synchronized void setBorderSettings(BorderSettings borderSettings) {
        this.borderSettings = borderSettings;
    }

    @Override
    public synchronized void setBackgroundColor(int color) {
        if (color == 0) {
            backgroundColor = null;
        } else {
            backgroundColor = new Integer(color);
        }
    }

    @Override
    public synchronized int getBackgroundColor() {
        return backgroundColor == null ? 0 : backgroundColor.intValue();
    }

    @Override
    public synchronized void setId(Id id) {
        // The id is the image id, which in turn is the shared file field.
        setImage(id);

    }

    @Override
    public synchronized Id getId() {
        return getImage();
    }

    @Override
    public float getMaxAutoTextSize() {
        return maxAutoSize==null?0:maxAutoSize;
    }

    @Override
    public float getMinAutoTextSize() {
        return minAutoSize==null?0:minAutoSize;
    }

    @Override
    public void setMaxAutoTextSize(float max) {
        // Non-positive limits clear the value, so 0 from the getter means that no upper limit was
        // set.
        if (max>0){
            maxAutoSize = new Float(max);
        }
        else{
            maxAutoSize = null;
        }
    }

    @Override
    public void setMinAutoTextSize(float min) {
        // Non-positive values clear the lower limit, which then reads back as 0.
        if (min>0){
            minAutoSize = new Float(min);
        }else {
            minAutoSize = null;
        }
    }

    @Override
    public String getCeweTag() {
        return ceweTag;
    }

    @Override
    public void setCeweTag(String ceweTag) {
        this.ceweTag = ceweTag;
    }

    @Override
    public synchronized void setMask(Id mask) {
        // Sets the cache and the serialized string together; null clears both.
        this.maskCache = mask;
        if (mask == null) {
            this.mask = null;
        } else {
            this.mask = mask.toJson();
        }
    }

    @Override
    public synchronized Id getMask() {
        // Lazy parse like getSVG: an unparsable mask throws ValidationException on every read.
        if (maskCache == null) {
            if (mask != null) {
                Optional<Id> idOpt = Id.parse(mask);
                if (!idOpt.isPresent()) {
                    throw new ProjectDocument.ValidationException("unparsable id: " + mask);
                }

                maskCache = idOpt.get();
            }
        }
        return maskCache;
    }

    @Override
    public void setMaskRatio(float ratio) {
        // Only positive ratios are stored. Anything else clears the ratio, which then reads back
        // as 0.
        if (ratio > 0) {
            this.maskRatio = ratio;
        } else {
            this.maskRatio = null;
        }
    }

    @Override
    public float getMaskRatio() {
        return this.maskRatio == null ? 0 : this.maskRatio;
    }

    @Override
    public void setMaskRelativeRect(Rect maskRelativeRect) {
        // Stores the given Rect by reference; rects are only copied in createCopy.
        this.maskRelativeRect = maskRelativeRect;
    }

    @Override
    public Rect getMaskRelativeRect() {
        return this.maskRelativeRect;
    }

    @Override
    public void setOverlay(Id svg) {
        // The overlay id has no cache, so the string is its only stored form.
        if (svg != null) {
            this.clipartOverlay = svg.toJson();
        } else {
            this.clipartOverlay = null;
        }
    }

    @Override
    public Id getOverlay() {
        if (clipartOverlay != null) {
            // Parsed again on each call.
            return Id.parse(clipartOverlay).get();
        }

        return null;
    }

    @Override
    public void setOverlayRatio(float ratio) {
        // Same rule as the mask ratio: only positive values are kept, and unset reads as 0.
        if (ratio > 0) {
            overlayRatio = ratio;
        } else {
            overlayRatio = null;
        }
    }

    @Override
    public float getOverlayRatio() {
        return overlayRatio == null ? 0 : overlayRatio;
    }

    @Override
    public void setOverlayRelativeRect(Rect relativeRect) {
        this.overlayRelativeRect = relativeRect;
    }

    @Override
    public Rect getOverlayRelativeRect() {

        return overlayRelativeRect;
    }

    @Override
    public Rect getOriginRelativeRect() {
        return originRelativeRect;
    }

    @Override
    public void setOriginRelativeRect(Rect originRelativeRect) {
        this.originRelativeRect = originRelativeRect;
    }

    @Override
    public ScaleType getScaleType() {
        return scaleType;
    }

    @Override
    public void setScaleType(ScaleType type) {
        //provide a stable default value for null
        this.scaleType = type == null ? ScaleType.CROP : type;
    }

    @Override
    public void setWillBeRefined(boolean willBeRefined) {
        // Switching refinement off also clears the lower auto text size, while the upper limit and
        // automaticallyManageTextSize stay as they are.
        this.willBeRefined = willBeRefined;
        if (!willBeRefined) {
            setMinAutoTextSize(0);
        }
    }

    @Override
    public boolean willBeRefined() {
        // An unset value reads as false.
        return willBeRefined==null?false:willBeRefined.booleanValue();
    }

    @Override
    public String getDefaultText() {
        return defaultText;
    }

    @Override
    public void setDefaultText(String text) {
        defaultText = text;
    }
}
