package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.design_chooser

import android.content.Context
import de.brilaro.cewe.applib.core.ui.task.styleselection.StyleSelectionPreviewView
import de.brilaro.core.concurrent.ListenableFuture
import de.brilaro.core.concurrent.SettableFuture
import std.datasource.DTO
import std.datasource.abstractions.dao.DTId
import std.datasource.abstractions.dao.Id

/**
 * The previews of a card design: the design element itself, whose preview the online assets serve
 * under its id.
 */
class DefaultPreviewLoader : StyleSelectionPreviewView.PreviewLoader {
    override fun loadPreviews(context: Context, style: DTO): ListenableFuture<List<Id>> {
        val future = SettableFuture.create<List<Id>>()
        val id = style.get(DTId::class.java)
        if (id.isOk) {
            future.set(listOf(id.get()))
        } else {
            future.setException(id.asException())
        }
        return future
    }
}
