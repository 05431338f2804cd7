/*
 * Builds, caches, saves and reloads DesignCollection objects for a design group id, stored as
 * collections/<id>/collection.json in the resources data source. loadOrBuild is the entry point:
 * when isCached finds both the design element directory and the JSON file, it delegates to load.
 * Otherwise it takes a Design from the supplier, groups its SVG documents into parts by the
 * variant digit in each file name (build), and writes the result (save). load keeps deserialized
 * collections in a static in-memory map shared by all callers. Errors travel as Result values
 * carrying DSErr, except that build throws RuntimeException, which loadOrBuild catches.
 */
package de.brilaro.cewe.svg_designs.collection;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.svg_designs.Design;
import de.brilaro.cewe.svg_designs.FileResolver;
import de.brilaro.cewe.svg_designs.collection.json.DesignCollectionDeserializer;
import de.brilaro.cewe.svg_designs.collection.json.DesignCollectionSerializer;
import de.brilaro.cewe.svg_designs.elements.DesignDocument;
import de.brilaro.core.log.Log;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

import std.Err;
import std.ExceptionalSupplier;
import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Path;

public class DesignCollectionFactory {

    private static final String JSON_DIR = "collections";
    private static final String JSON_FILE = "collection.json";

    /**
     * Deserialized collections keyed by design group id, and every access synchronizes on the map
     * itself. Only load adds entries, and nothing in this class removes them.
     */
    private static Map<Integer, DesignCollection> sCache = new TreeMap<>();

    /**
     * Reports true only when three paths exist: designs/elements/<id>, collections/<id>, and
     * collections/<id>/collection.json. They are checked in that order, stopping at the first
     * false or error. A DSErr from any check is returned as is, so a failed check is distinct from
     * a plain false.
     */
    public static Result<Boolean, DSErr> isCached(CWResources resources, int designGroupId) {
        // first check resources/designs/elements/<designGroupId>
        Result<Boolean, DSErr> existRes = DS.exists(resources.getResources(),
                Path.create("designs", "elements", String.valueOf(designGroupId)));
        if (existRes.hasErr())
            return Result.err(existRes.getErr());
        if (!existRes.get())
            return Result.ok(false);

        // second check resources/collections/<designGroupId>
        Path collectionFileParentPath = Path.create(JSON_DIR, String.valueOf(designGroupId));
        Result<Boolean, DSErr> res = DS.exists(resources.getResources(), collectionFileParentPath);
        if (res.hasErr())
            return Result.err(res.getErr());
        if (!res.get())
            return Result.ok(false);

        // third check resources/collections/<designGroupId>/collection.json
        Path collectionFilePath = Path.createChild(collectionFileParentPath, JSON_FILE);
        return DS.exists(resources.getResources(), collectionFilePath);
    }

    public static Result<DesignCollection, DSErr> loadOrBuild(CWResources resources,
                                                              int designGroupId, ExceptionalSupplier<Design, Throwable> designSupplier) {
        // The resolver is only used on the build branch, where build reads each SVG and CSS file
        // through the data source it resolves for that path.
        FileResolver.DefaultFileResolver fileResolver = new FileResolver.DefaultFileResolver(resources.getResources());

        Result<Boolean, DSErr> is_cached_res = isCached(resources, designGroupId);
        if (is_cached_res.hasErr())
            return Result.err(is_cached_res.getErr());

        if (is_cached_res.get())
            return load(resources, designGroupId);
        else {
            // Throwable is caught so that supplier failures and the RuntimeExceptions build throws
            // for bad file names or stylesheets come back as a DSErr instead of propagating. The
            // built collection is returned directly without entering sCache, and a later load
            // reads it back from the saved file.
            try {
                Design design = designSupplier.supply();
                DesignCollection collection = build(fileResolver, design, designGroupId);
                Result<None, DSErr> save_res = save(resources, collection);
                if (save_res.hasErr())
                    return Result.err(save_res.getErr());
                return Result.ok(collection);
            } catch (Throwable err) {
                return Result.err(DSErr.auto(err));
            }
        }

    }


    public static Result<DesignCollection, DSErr> load(CWResources resources, int designGroupId) {

        // The lock is held only for this lookup, not during the file read below. Two threads
        // loading the same id can therefore both deserialize, and the later put replaces the
        // earlier entry.
        synchronized (sCache) {
            DesignCollection collection = sCache.get(designGroupId);
            if (collection != null)
                return Result.ok(collection);
        }

        Result<Boolean, DSErr> is_cached_res = isCached(resources, designGroupId);
        if (is_cached_res.hasErr())
            return Result.err(is_cached_res.getErr());
        // Missing files are an error here rather than a reason to build; only loadOrBuild builds.
        if (!is_cached_res.get())
            return Result.err(
                    DSErr.auto(
                            new IllegalStateException(
                                    "Collection is not cached")));

        DataSource dataSource = resources.getResources();
        // The callback's Result becomes the Result of load. A deserialization failure is wrapped
        // in a DSErr and leaves the cache unchanged.
        return DS.read(dataSource, Path.create(JSON_DIR, String.valueOf(designGroupId), JSON_FILE),
                designCollectionFileStream -> {

                    DesignCollection collection;
                    try {
                        collection = DesignCollectionDeserializer.deserialize(dataSource, designCollectionFileStream);
                    } catch (DesignCollectionDeserializer.DeserializationException e) {
                        return Result.err(DSErr.auto(e));
                    }

                    synchronized (sCache) {
                        sCache.put(designGroupId, collection);
                    }

                    return Result.ok(collection);
                });

    }

    public static Result<None, DSErr> save(CWResources resources, DesignCollection collection) {
        DataSource dataSource = resources.getResources();

        // create parent dir if not exists
        Path collectionFileParentPath = Path.create(JSON_DIR, collection.getMeta().getDesignElementId());
        Result<Boolean, DSErr> parentExistsRes = DS.exists(dataSource, collectionFileParentPath);
        if (parentExistsRes.hasErr())
            return Result.err(parentExistsRes.getErr());
        if (!parentExistsRes.get()) {
            Result<None, DSErr> dir_create_res = DS.mkdirs(dataSource, collectionFileParentPath);
            if (dir_create_res.hasErr())
                return Result.err(dir_create_res.getErr());
        }

        // delete existing collection file
        Path collectionFilePath = Path.createChild(collectionFileParentPath, JSON_FILE);
        Result<Boolean, DSErr> collectionFileExistsRes = DS.exists(dataSource, collectionFilePath);
        if (collectionFileExistsRes.hasErr())
            return Result.err(collectionFileExistsRes.getErr());
        // The old file is deleted before the write. If the write then fails, no collection.json
        // remains and isCached reports false for this id.
        if (collectionFileExistsRes.get()) {
            Result<None, DSErr> delete_res = DS.delete(dataSource, collectionFilePath);
            if (delete_res.hasErr())
                return Result.err(delete_res.getErr());
        }

        // save new collection file
        return DS.write(dataSource, collectionFilePath, cwDesignJsonStream -> {
            try {
                DesignCollectionSerializer.serialize(collection, cwDesignJsonStream);
            } catch (IOException err) {
                return Result.err(DSErr.auto(err));
            }
            return Result.none();
        });
    }

    private static DesignCollection build(FileResolver fileResolver, Design design, int designGroupId) {
        // Matches a single variant digit, optionally followed by '-' or '_' and a lowercase letter
        // with digits, then any one character and svg. Example: with design id D, file D2_b1.svg
        // becomes 2_b1.svg, group 1 is 2, and the document goes to the part for
        // DesignVariant.getByRepresentation(2). find() searches the whole name, so the first
        // position that fits wins.
        Pattern pattern = Pattern.compile("([0-9])(?:[-_]([a-z][0-9]*))?.svg");
        List<DesignDocument> docs = Arrays.asList(design.getDesignDocs());
        DesignCollectionMeta meta = new DesignCollectionMeta(String.valueOf(designGroupId), design.getDesignId(), design.getDesignPath());
        DesignCollection collection = new DesignCollection(meta);
        // sort them alphabetically
        Collections.sort(docs, (o1, o2) -> o1.getFilePath().getName().compareTo(o2.getFilePath().getName()));

        // The TreeSet drops duplicate font names and keeps them sorted for the stored list.
        Set<String> fontSet = new TreeSet<>();

        // Only Err.ErrException from stylesheet parsing is rewrapped here. The font lookups do not
        // throw, because getFontsOfCss logs failures and returns an empty array.
        try {
            // it is assumed that all documents have the same stylesheet sources, therefore just the stylesheets of the first one is serialized
            collection.setStylesheets(parseStylesheetInformation(fileResolver, docs.get(0)));
            // adding all potentially used fonts for all stylesheets
            for (Stylesheet s : collection.getStylesheets()) {
                fontSet.addAll(Arrays.asList(getFontsOfCss(fileResolver, design, s)));
            }
        } catch (Err.ErrException err) {
            throw new RuntimeException("failed to parse stylesheet infos", err);
        }

        for (DesignDocument doc : docs) {
            Path p = doc.getFilePath();

            fontSet.addAll(Arrays.asList(getFontsOfSvg(fileResolver, doc))); // getting fonts of from svg content


            String designFileName = p.getName();
            // replace removes every occurrence of the design id, so the pattern sees only the
            // variant suffix.
            designFileName = designFileName.replace(design.getDesignId(), "");
            Matcher matcher = pattern.matcher(designFileName);
            if (!matcher.find())
                throw new RuntimeException("invalid naming scheme " + p.getName());
            String variantRep = matcher.group(1);
            if (variantRep == null)
                throw new RuntimeException("Invalid naming of design " + p.getName());
            DesignVariant variant;
            try {
                // Any failure of the parse or the variant lookup is rethrown as a RuntimeException
                // naming the stripped file name.
                variant = DesignVariant.getByRepresentation(Integer.parseInt(variantRep));
            } catch (Throwable err) {
                throw new RuntimeException("failed to get design variant from " + designFileName, err);
            }
            // Documents are appended in the sorted name order, so each part's list follows the
            // sort above.
            DesignCollectionPart part = collection.getPartByVariant(variant).get();
            part.getAlternatives().add(doc);
        }

        collection.setPotentiallyUsedFonts(new ArrayList<>(fontSet));

        // This runs only after all documents are added. A part that received no alternatives makes
        // setDefaultFirst throw, because it reads index size()-1.
        for (DesignCollectionPart e : collection.getParts()) {
            e.setDefaultFirst();
        }
        return collection;
    }

    /**
     * Resolves the stylesheet's file name against the design's base path and asks SvgParser for
     * the fonts it may use. Any Throwable raised here is logged and yields an empty array, so one
     * unreadable stylesheet only drops its own fonts.
     */
    private static String[] getFontsOfCss(FileResolver fileResolver, Design design, Stylesheet stylesheet) {
        try {
            Path path = design.getDesignsBasePath().concate(Path.create(stylesheet.getFileName()));
            return DS.read(fileResolver.getDataSourceBehindPath(path), path, (stream) -> Result.ok(SvgParser.get().getPotentiallyUsedFontsOfCss(stream))).get();
        }catch (Throwable t){
            Log.e(DesignCollectionFactory.class,"Error paring stylesheet "+stylesheet.getFileName(),t);

        }
        return new String[0];
    }

    /**
     * Follows the same pattern as getFontsOfCss, but for the SVG content itself: failures are
     * logged and contribute no fonts.
     */
    private static String[] getFontsOfSvg(FileResolver fileResolver, DesignDocument doc){
        try{
        return DS.read(fileResolver.getDataSourceBehindPath(doc.getFilePath()), doc.getFilePath(), (stream) -> Result.ok(SvgParser.get().getPotentiallyUsedFontsOfSvg(stream))).get();
    }catch (Throwable t) {
        Log.e(DesignCollectionFactory.class,"Error paring design "+doc.getFilePath(),t);
    }
        return new String[0];
    }

    // tries parsing all stylesheet infos, throwing if it fails
    private static List<Stylesheet> parseStylesheetInformation(FileResolver fileResolver, DesignDocument doc) throws Err.ErrException {
        // A parser Throwable is turned into a DSErr inside the callback. getOrThrow then converts
        // any error Result into Err.ErrException, which build catches.
        return DS.read(
                fileResolver.getDataSourceBehindPath(doc.getFilePath()),
                doc.getFilePath(),
                stream -> {
                    try {
                        return Result.ok(SvgParser.get().getStylesheets(stream));
                    } catch (Throwable err) {
                        return Result.err(DSErr.auto(err));
                    }
                }).getOrThrow(Err::asException);
    }
    /**
     * Scans only the processing instructions that are direct children of the document node, the
     * parent of the root element. Top-level xml-stylesheet instructions are therefore found and
     * nested ones are not. Each match yields one Stylesheet, in document order.
     */
    public static List<Stylesheet> parseStylesheetInformation(InputStream stream) {
        Document doc;
        try {
            // Any XML load failure becomes an unchecked RuntimeException.
            doc = XMLHelper.load(stream);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        List<Stylesheet> stylesheets = new ArrayList<>();
        NodeList topLevel = doc.getDocumentElement().getParentNode().getChildNodes();
        for (int a = 0, n = topLevel.getLength(); a < n; a++) {
            Node node = topLevel.item(a);
            if (node.getNodeType() != Node.PROCESSING_INSTRUCTION_NODE)
                continue;
            if (!((ProcessingInstruction) node).getTarget().equals("xml-stylesheet"))
                continue;

            // Splitting on single spaces means attribute values keep their quotes and cannot
            // contain spaces. Example: data href="a.css" title="Main" yields fileName "a.css" with
            // the quote characters included.
            String[] dataEntries = ((ProcessingInstruction) node).getData().split(" ");
            String title = getAttributeFromDataEntries(dataEntries, "title");
            // Example: alternate="yes" gives true, alternate="no" or alternate='no' gives false,
            // and no alternate entry gives false.
            boolean alternate = dataEntriesHasAttribute(dataEntries, "alternate")
                    && !Arrays.asList(dataEntries).contains("alternate=\"no\"")
                    && !Arrays.asList(dataEntries).contains("alternate='no'");
            // title and href must be present or the lookup throws; alternate counts when present
            // unless its value is no.
            String fileName = getAttributeFromDataEntries(dataEntries, "href");

            stylesheets.add(new Stylesheet(fileName, alternate, title));
        }
        return stylesheets;
    }

    /**
     * Compares the text before the first '=' with the name, so a bare entry such as alternate with
     * no value also counts.
     */
    private static boolean dataEntriesHasAttribute(String[] dataEntries, String attrName) {
        for (String entry : dataEntries) {
            String[] parts = entry.split("=");
            if (parts[0].equals(attrName))
                return true;
        }
        return false;
    }

    /**
     * Returns the text between the first and second '=' of the first entry whose key matches,
     * quotes included. A matching entry with nothing after its key, such as title or title=,
     * splits to one part, and reading parts[1] throws ArrayIndexOutOfBoundsException.
     */
    private static String getAttributeFromDataEntries(String[] dataEntries, String attrName) {

        for (String entry : dataEntries) {
            String[] parts = entry.split("=");
            if (parts[0].equals(attrName))
                return parts[1];
        }
        throw new RuntimeException("dataEntries do not include given key " + attrName);
    }
}
