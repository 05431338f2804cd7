/*
 * Saves artwork files to a data source under random names in an artwork folder, either from a raw
 * stream or from an SVG. For SVGs, the parsed document loses the paths that are not tied to a
 * front, back or flat side and is written; a clone is then edited into an outline-only drawing and
 * written as a second file. All writes go through the private helper, which yields the new
 * relative path or null.
 */
package de.brilaro.cewe.applib.core.utils

import de.brilaro.core.concurrent.Interrupt
import io.Streams
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.w3c.dom.Document
import org.xml.sax.SAXException
import std.None
import std.Result
import std.datasource.DS
import std.datasource.DSErr
import std.datasource.DataSource
import std.datasource.abstractions.dao.Id

private fun DataSource.addArtworkResource(
    suffix: String,
    exceptionalWriter: (OutputStream) -> Unit
): Id? {
    // The name is a fresh UUID plus the suffix, so suffix "svg" gives a file such as <uuid>.svg
    // and calls do not reuse a name.
    val relPath = Id.create(id, "artwork", UUID.randomUUID().toString() + "." + suffix)
    val ret = DS.write<None, IOException>(this, relPath) {
        // Any throwable from the writer becomes an error result instead of escaping, so callers
        // see a failed write only as a null return.
        try {
            exceptionalWriter(it); Result.none()
        } catch (t: Throwable) {
            Interrupt.rethrow(t)
            Result.err(DSErr.auto(t))
        }
    }.logErr()
    return if (ret.isOk) {
        relPath
    } else {
        null
    }
}


fun DataSource.addArtworkResource(
    inputStream: InputStream,
    suffix: String,
): Id? {
    return addArtworkResource(
        suffix,
    ) { Streams.transfer(inputStream, it) }
}

/**
 * Extracts the SVG path arcs for the front or back side of artwork and additionally generating an edited outline SVG
 * @return <mainSVG,cutSVG>
 */
@Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
fun DataSource.addArtworkResourceExtractSVGPath(inputStream: InputStream): Pair<Id?, Id?> {
    val factory = DocumentBuilderFactory.newInstance()
    // keep the parser from resolving external entities and DTDs where the implementation supports it
    runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
    runCatching { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
    runCatching { factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
    val dBuilder: DocumentBuilder = factory.newDocumentBuilder()
    val doc: Document = dBuilder.parse(inputStream)

    //here we extract the correct path arcs only for front and back side.
    val svg = doc.getElementsByTagName("path")
    for (node in svg) {
        val nodeId = node.attributes.getNamedItem("id")?.nodeValue

        // A path is kept when its id contains "_flat", "_back" or "_front", or when it has no id;
        // "cover_back" stays, "cover_spine" is removed.
        val hasFront = nodeId
            ?.let {
                listOf("_flat", "_back", "_front").any { name ->
                    it.contains(
                        name
                    )
                }
            }
            ?: true
        if (!hasFront) {
            node.parentNode.removeChild(node)
        }
    }

    val outFile = addArtworkResource("svg") {
        doc.writeToOutputStream(it)
    }

    // The outline copy is cloned after filtering, so it holds the same paths as the main file.
    val cutdoc = doc.clone()
    val cutSvg = cutdoc.getElementsByTagName("path")
    for (node in cutSvg) {

        val fill = node.attributes.getNamedItem("fill")
        if (fill != null) {
            node.attributes.removeNamedItem("fill")
        }

        val style = node.attributes.getNamedItem("style")
        if (style != null) {
            node.attributes.removeNamedItem("style")
        }

        // Fill and style are dropped before a white stroke and zero fill opacity are added, so
        // each path renders only as its outline.
        val stroke = cutdoc.createAttribute("stroke")
        stroke.value = "#ffffff"
        node.attributes.setNamedItem(stroke)

        val fillopa = cutdoc.createAttribute("fill-opacity")
        fillopa.value = "0.0"
        node.attributes.setNamedItem(fillopa)
    }

    val outFileCut = addArtworkResource("svg") {
        cutdoc.writeToOutputStream(it)
    }

    // Either id can be null on its own when that write fails, while parse errors throw instead.
    return Pair(outFile, outFileCut)
}
