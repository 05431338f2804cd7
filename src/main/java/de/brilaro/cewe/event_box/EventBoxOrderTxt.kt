/*
 * Builds an order text model from the event box document, with one page for each group in the
 * document. Both methods set the article id, which is read as an integer, and the quantity. They
 * set pages and page count only when at least one group exists. convertDocument adds empty pages.
 * produceDocument fills each page through EventBoxPPM2OrderTxt and then attaches the project meta
 * file.
 */
package de.brilaro.cewe.event_box

import de.brilaro.cewe.cart.ProducerContext
import de.brilaro.cewe.ordertxt.OrderTxTModelGenerator
import de.brilaro.cewe.ordertxt.model.TxTDocument
import de.brilaro.cewe.ordertxt.model.TxTPage
import de.brilaro.cewe.ppm.WDYPPM2OrderTxT

class EventBoxOrderTxt(
    var mDocument: ProjectDocumentEventBox
) : OrderTxTModelGenerator {

    override fun convertDocument(quantity: Int): TxTDocument {
        val txTDocument = TxTDocument()
        txTDocument.setArticleId(mDocument.articleIdAsInt)
        txTDocument.setQuantity(quantity)
        val pages = mutableListOf<TxTPage>()
        val groups = mDocument.groups
        // These pages carry no content, so only their count reflects the groups: two groups give
        // two pages.
        for (groupData in groups) {
            val page = TxTPage()
            pages.add(page)
        }
        // With no groups, the pages and page count stay at TxTDocument's defaults.
        if (pages.isNotEmpty()) {
            txTDocument.setPages(pages)
            txTDocument.setPageCount(pages.size)
        }
        return txTDocument
    }

    override fun produceDocument(context: ProducerContext, quantity: Int): TxTDocument {
        val txTDocument = TxTDocument()
        txTDocument.setArticleId(mDocument.articleIdAsInt)
        txTDocument.setQuantity(quantity)
        val pages = mutableListOf<TxTPage>()
        val groups = mDocument.groups
        // Page numbers are 1-based, so the group at index 0 becomes page 1.
        groups.forEachIndexed { index, group ->

            pages.add(EventBoxPPM2OrderTxt().convertEventBoxPage(context,group,index + 1))
        }


        if (pages.isNotEmpty()) {
            txTDocument.setPages(pages)
            txTDocument.setPageCount(pages.size)
        }

        // The meta file is attached only after the pages are set.
        WDYPPM2OrderTxT.setProjectMetaFile(txTDocument, context)
        return txTDocument
    }
}
