/*
 * Extension helpers for W3C DOM: a deep copy of a document, for-in iteration over a NodeList, and
 * writing a document to a stream.
 */
package de.brilaro.cewe.applib.core.utils

import java.io.OutputStream

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

import org.w3c.dom.Document
import org.w3c.dom.Node
import org.w3c.dom.NodeList

fun Document.clone(): Document {
    val acc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
    // Only the root element subtree is imported, with deep set to true. Nodes outside the root,
    // such as a doctype or top-level comments, are not copied.
    acc.appendChild(acc.importNode(this.documentElement, true))
    return acc
}

operator fun NodeList.iterator(): Iterator<Node> {
    val source = this
    return object : Iterator<Node> {
        private var index = 0
        override fun hasNext(): Boolean = index < source.length
        override fun next(): Node {
            if (!hasNext()) throw NoSuchElementException()
            // The item is read before index advances, so the first call returns item 0.
            return source.item(index++)!!
        }

    }
}

fun Document.writeToOutputStream(outputStream: OutputStream) {
    val source = DOMSource(this)
    val target = StreamResult(outputStream)
    // A transformer with no stylesheet copies the tree as is, using default output settings.
    val transformer = TransformerFactory.newInstance().newTransformer()
    transformer.transform(source, target)
}
