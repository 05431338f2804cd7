/*
 * Loads an optional SVG document from the Android asset custom_copyright.svg, read through the
 * data source that the project's pool holds under the key "andr". Any Throwable raised while
 * parsing the stream becomes an error result, and any read or parse error yields an empty Optional
 * instead of an exception.
 */
package de.brilaro.cewe.applib.core.utils;

import com.brilaro.datasource.androidresource.DataSourceAndroidRes;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import org.w3c.dom.Document;

import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;

public class UtilCustomCopyright {

    public static Optional<Document> tryGetCustomCopyright(CWProject<?> project) {
        Result<Document, DSErr> readSVGResult = DS.read(project.getDSPool().get("andr").get(),
                DataSourceAndroidRes.createAssetId("custom_copyright.svg"), stream -> {
                    try {
                        return Result.ok(XMLHelper.load(stream));
                    } catch (Throwable e) {
                        return Result.err(DSErr.auto(e));
                    }
                });

        if (readSVGResult.hasErr()) {
            return Optional.none();
        } else {
            return Optional.some(readSVGResult.get());
        }
    }

}
