/*
 * Rebuilds a DesignCollection from the JSON that DesignCollectionSerializer writes. First the JSON
 * is read into meta, stylesheet and font lists, and plain part DTOs. Next, CalendarDesignFactory
 * loads the Design from every listed document path. Only then are the DTOs turned into Document
 * objects attached to that design. JSONException and Design.LoadException are wrapped in
 * DeserializationException, and part and alternative order follow the arrays in the file, so the
 * default alternative written first stays first.
 */
package de.brilaro.cewe.svg_designs.collection.json;

import de.brilaro.cewe.svg_designs.CalendarDesignFactory;
import de.brilaro.cewe.svg_designs.Design;
import de.brilaro.cewe.svg_designs.collection.DesignCollection;
import de.brilaro.cewe.svg_designs.collection.DesignCollectionMeta;
import de.brilaro.cewe.svg_designs.collection.DesignCollectionPart;
import de.brilaro.cewe.svg_designs.collection.DesignVariant;
import de.brilaro.cewe.svg_designs.collection.Stylesheet;
import de.brilaro.cewe.svg_designs.elements.DesignDocument;
import de.brilaro.cewe.svg_designs.elements.impl.Document;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.json.JSONTokener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import std.datasource.DataSource;
import std.datasource.abstractions.dao.Path;

public class DesignCollectionDeserializer {
    public static DesignCollection deserialize(DataSource parentDataSource, InputStream is) throws DeserializationException {
        try {
            JSONObject obj = new JSONObject(new JSONTokener(is));

            DesignCollectionMeta meta = deserializeDesignMeta(obj.getJSONObject("meta"));
            List<Stylesheet> stylesheets = deserializeStyleSheets(obj.getJSONArray("stylesheets"));
            List<String> potentiallyUsedFonts = deserializePotentiallyUsedFonts(obj.getJSONArray("potentiallyUsedFonts"));
            // The parts stay as DTOs here because each Document needs the Design and its file
            // resolver, and the Design is created from the flat list of their paths below.
            List<DesignCollectionPartDTO> partsDtos = deserializeDesignCollectionParts(obj.getJSONArray("parts"));

            //load via factory the original design
            Design design = CalendarDesignFactory.createCalendarDesign(
                    parentDataSource,
                    meta.getDesignElementId(),
                    meta.getDesignId(),
                    reduceDesignPartPaths(partsDtos));

            //... now link it to the hierarchy
            List<DesignCollectionPart> parts = getDesignCollectionPartsFromDTOs(meta, design, partsDtos);

            return new DesignCollection(meta, parts, stylesheets, potentiallyUsedFonts);
        } catch (JSONException | Design.LoadException e) {
            throw new DeserializationException(e);
        }
    }

    /**
     * Creates one Document per DTO entry with the design's resolver and path. It copies the stored
     * counts instead of recomputing them and stamps the meta's design element id. addAlternative
     * appends, so file order is kept.
     */
    private static List<DesignCollectionPart> getDesignCollectionPartsFromDTOs(DesignCollectionMeta meta, Design design, List<DesignCollectionPartDTO> partDtos) {
        List<DesignCollectionPart> parts = new ArrayList<>();
        for (DesignCollectionPartDTO dto : partDtos) {
            DesignCollectionPart part = new DesignCollectionPart(dto.variant);
            for (DesignDocumentDTO docDto : dto.documents) {
                DesignDocument document = new Document(design, design.getFileResolver(), design.getDesignPath(), docDto.filePath);
                document.setImagePlaceHolderCount(docDto.imagePlaceHolderCount);
                document.setTextAreaCount(docDto.textAreaCount);
                document.setDesignElementId(meta.getDesignElementId());
                part.addAlternative(document);
            }
            parts.add(part);
        }
        return parts;
    }

    /**
     * Flattens the document paths part by part in file order; a path listed in two parts appears
     * twice.
     */
    private static List<Path> reduceDesignPartPaths(List<DesignCollectionPartDTO> partDtos) {
        List<Path> paths = new ArrayList<>();
        for (DesignCollectionPartDTO dto : partDtos) {
            for (DesignDocumentDTO doc : dto.documents) {
                paths.add(doc.filePath);
            }
        }
        return paths;
    }

    private static List<DesignCollectionPartDTO> deserializeDesignCollectionParts(JSONArray arr) throws DeserializationException {
        List<DesignCollectionPartDTO> parts = new ArrayList<>();
        int n = arr.length();
        for (int i = 0; i < n; i++) {
            parts.add(deserializeDesignCollectionPart(arr.getJSONObject(i)));
        }
        return parts;
    }

    private static DesignCollectionPartDTO deserializeDesignCollectionPart(JSONObject partObj) throws DeserializationException {
        DesignCollectionPartDTO part = new DesignCollectionPartDTO();
        try {
            // Variants are read by enum constant name, and any failure here, such as an unknown
            // name, reports the key parts.variant.
            part.variant = DesignVariant.valueOf(partObj.getString("variant"));
        } catch (Throwable e) {
            throw new DeserializationException("parts.variant", e);
        }
        JSONArray documentsObj = partObj.getJSONArray("documents");
        int n = documentsObj.length();
        for (int i = 0; i < n; i++) {
            part.documents.add(deserializeDesignDocument(documentsObj.getJSONObject(i)));
        }
        return part;
    }

    private static DesignDocumentDTO deserializeDesignDocument(JSONObject obj) throws DeserializationException {
        DesignDocumentDTO document = new DesignDocumentDTO();

        // An unparsable path reports parts.documents.filePath. The key imagePlaceholderCount must
        // match the one the serializer writes.
        document.filePath = Path.parse(obj.getString("filePath")).getOrThrow(() -> new DeserializationException("parts.documents.filePath"));
        document.imagePlaceHolderCount = obj.getInt("imagePlaceholderCount");
        document.textAreaCount = obj.getInt("textAreaCount");

        return document;
    }

    private static List<String> deserializePotentiallyUsedFonts(JSONArray arr) {
        int n = arr.length();
        List<String> tmp = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            tmp.add(arr.getString(i));
        }
        return tmp;
    }

    private static List<Stylesheet> deserializeStyleSheets(JSONArray arr) {
        int n = arr.length();
        List<Stylesheet> tmp = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            tmp.add(deserializeStylesheet(arr.getJSONObject(i)));
        }
        return tmp;
    }

    private static Stylesheet deserializeStylesheet(JSONObject obj) {
        String fileName = obj.getString("fileName");
        boolean isAlternate = obj.getBoolean("alternate");
        String title = obj.getString("title");
        return new Stylesheet(fileName, isAlternate, title);
    }

    private static DesignCollectionMeta deserializeDesignMeta(JSONObject metaObj) throws DeserializationException {
        String designId = metaObj.getString("designId");
        String designElementId = metaObj.getString("designElementId");
        // An unparsable designPath reports meta.designPath, while missing or mistyped keys surface
        // as JSONException for deserialize to wrap.
        Path path = Path.parse(metaObj.getString("designPath")).getOrThrow(() -> new DeserializationException("meta.designPath"));
        return new DesignCollectionMeta(designElementId, designId, path);
    }

    /**
     * Intermediate holder between the JSON and DesignCollectionPart, needed because Documents
     * cannot be built until the Design exists.
     */
    static class DesignCollectionPartDTO {
        DesignVariant variant;
        List<DesignDocumentDTO> documents = new ArrayList<>();
    }

    static class DesignDocumentDTO {
        Path filePath;
        int imagePlaceHolderCount;
        int textAreaCount;
    }


    /**
     * The constructors differ only in their message; the ones taking objectPath name where in the
     * JSON the failure occurred, e.g. parts.variant.
     */
    public static class DeserializationException extends Design.DesignException {
        public DeserializationException() {
            super("failed to deserialize DesignCollection because of invalid JSON");
        }

        public DeserializationException(Throwable t) {
            super("failed to deserialize DesignCollection because of invalid JSON", t);
        }

        public DeserializationException(String objectPath, Throwable t) {
            super(String.format("failed to deserialize DesignCollection because of invalid JSON at key '%s'", objectPath), t);
        }

        public DeserializationException(String objectPath) {
            super(String.format("failed to deserialize DesignCollection because of invalid JSON at key '%s'", objectPath));
        }
    }
}
