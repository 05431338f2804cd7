/*
 * Walks a paged resource collection one DTO at a time, fetching further pages only when a move
 * reaches past those already held. Fetched pages pile up in one list, and the cursor is a flat
 * index across all of them. Coroutine page calls are run blocking.
 */
package de.brilaro.adobe.ds.dto

import de.brilaro.adobe.ds.util.toDSErrResultOrRethrowInterrupt

import kotlinx.coroutines.runBlocking

import std.Result
import std.datasource.DSErr
import std.datasource.DTO
import std.datasource.Iterator

class PagingDtoIterator<ResourceType, PageType : Collection<ResourceType>>(
    private val paging: PagingDto<ResourceType, PageType>
) : Iterator<DTO> {

    /**
     * -1 means before the first resource; getCurrent reports NoData there.
     */
    private var currentIndex: Int = -1

    // Lazy list of pages that are already fetched
    private val pages: MutableList<PageType> by lazy {
        runBlocking { mutableListOf(paging.initialPage()) }
    }

    // Total number of resources that are fetched
    private fun resourcesCount() = pages.fold(0) { sum, page -> sum + page.size }.toLong()

    override fun getSizeHint(): Result<Long, DSErr> {
        return try {
            // Adds one when another page exists, since its size is unknown until fetched; e.g. 20
            // fetched with more pending gives 21.
            Result.ok(if (paging.hasNextPage(pages.last())) {
                resourcesCount() +1
            } else {
                resourcesCount()
            })
        } catch (t: Throwable) {
            t.toDSErrResultOrRethrowInterrupt()
        }
    }

    override fun getCurrent(): Result<DTO, DSErr> {
        if (currentIndex == -1) return Result.err(DSErr(DSErr.DSErrType.NoData))
        return Result.ok(paging.getResourceDTO(pages.flatten()[currentIndex]))
    }

    override fun move(entries: Long): Result<Long, DSErr> {
        return try {
            val index = currentIndex + entries
            var lastIndex = resourcesCount() - 1
            // Fetch pages until the target index is covered or nextPage returns null.
            while (index > lastIndex) {
                val nextPage = runBlocking { paging.nextPage(pages.last()) }
                if (nextPage != null) {
                    pages.add(nextPage)
                    lastIndex += nextPage.size
                } else {
                    break
                }
            }
            // Clamps to the available range; e.g. at 5 with 10 items in all, move(20) lands on 9
            // and returns 4.
            val newIndex = index.coerceIn(-1, lastIndex)
            val delta = newIndex - currentIndex
            currentIndex = newIndex.toInt()
            Result.ok(delta)
        } catch (t: Throwable) {
            t.toDSErrResultOrRethrowInterrupt()
        }
    }

    /**
     * The new iterator fetches the initial page again on first use.
     */
    override fun revalidate(): Result<Iterator<DTO>, DSErr> {
        return Result.ok(PagingDtoIterator(paging))
    }
}
