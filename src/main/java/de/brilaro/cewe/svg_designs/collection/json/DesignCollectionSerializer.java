/*
 * Writes a DesignCollection as one JSON object with the keys meta, stylesheets, parts and
 * potentiallyUsedFonts, the layout DesignCollectionDeserializer reads back. Paths are stored via
 * toString and parsed again on load. Alternatives are written in list order, so the default at
 * index 0 is still first after reloading.
 */
package de.brilaro.cewe.svg_designs.collection.json;

import de.brilaro.cewe.svg_designs.collection.DesignCollection;
import de.brilaro.cewe.svg_designs.collection.DesignCollectionMeta;
import de.brilaro.cewe.svg_designs.collection.DesignCollectionPart;
import de.brilaro.cewe.svg_designs.collection.Stylesheet;
import de.brilaro.cewe.svg_designs.elements.DesignDocument;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DesignCollectionSerializer {

    public static void serialize(DesignCollection collection, OutputStream os) throws IOException {

        JSONObject obj = new JSONObject();

        obj.put("meta", serializeDesignMeta(collection.getMeta()));
        obj.put("stylesheets", serializeStylesheets(collection.getStylesheets()));
        obj.put("parts", serializeDesignCollectionParts(collection.getParts()));
        // The font list is passed as is; the deserializer reads it back with getString for each
        // entry.
        obj.put("potentiallyUsedFonts",collection.getPotentiallyUsedFonts());

        obj.write(os);
    }

    private static JSONObject serializeDesignMeta(DesignCollectionMeta meta) {
        JSONObject obj = new JSONObject();
        obj.put("designId", meta.getDesignId());
        obj.put("designElementId", meta.getDesignElementId());
        // Stored as text, which the deserializer turns back into a Path with Path.parse.
        obj.put("designPath", meta.getDesignPath().toString());

        return obj;
    }

    private static List<JSONObject> serializeDesignCollectionParts(List<DesignCollectionPart> parts) {
        List<JSONObject> objs = new ArrayList<>();
        for (DesignCollectionPart e : parts)
            objs.add(serializeDesignCollectionPart(e));
        return objs;
    }


    private static JSONObject serializeDesignCollectionPart(DesignCollectionPart part) {
        JSONObject obj = new JSONObject();
        // The deserializer expects this value as a string that DesignVariant.valueOf accepts.
        obj.put("variant", part.getVariant());
        obj.put("documents", serializeDesignDocuments(part.getAlternatives()));
        return obj;
    }

    private static JSONArray serializeDesignDocuments(List<DesignDocument> documents) {
        JSONArray arr = new JSONArray();
        for (DesignDocument document : documents) {
            JSONObject obj = new JSONObject();
            obj.put("filePath", document.getFilePath().toString());
            // This key spelling must stay equal to the one the deserializer reads. The counts are
            // taken from the document as they are and restored verbatim on load.
            obj.put("imagePlaceholderCount", document.getImagePlaceholderCount());
            obj.put("textAreaCount", document.getTextAreaCount());
            arr.put(obj);
        }
        return arr;
    }

    private static List<JSONObject> serializeStylesheets(List<Stylesheet> stylesheets) {
        List<JSONObject> objs = new ArrayList<>();
        for (Stylesheet e : stylesheets)
            objs.add(serializeStyleSheet(e));
        return objs;
    }

    private static JSONObject serializeStyleSheet(Stylesheet sheet) {
        JSONObject obj = new JSONObject();
        obj.put("fileName", sheet.getFileName());
        obj.put("alternate", sheet.isAlternate());
        obj.put("title", sheet.getTitle());
        return obj;
    }


}
