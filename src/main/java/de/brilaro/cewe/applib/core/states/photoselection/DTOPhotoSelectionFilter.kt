/*
 * Decides whether a DTO may appear in photo selection. Directories always pass, regular files pass
 * only with an Image MIME type, and other or unreadable entry types are rejected. mimeType uses a
 * stored MIME type when present and otherwise guesses one from a name.
 */
package de.brilaro.cewe.applib.core.states.photoselection

import std.datasource.DTO
import std.datasource.abstractions.dao.DTDisplayName
import std.datasource.abstractions.dao.DTEntryType
import std.datasource.abstractions.dao.DTId
import std.datasource.abstractions.dao.DTMimeType

class DTOPhotoSelectionFilter {
    companion object {
        fun allowed(dto: DTO): Boolean {
            val isRegular = dto[DTEntryType::class.java]
            if (isRegular.hasErr() || isRegular.get() != DTEntryType.EntryType.Regular) {
                // always allow dirs
                return !isRegular.hasErr() && isRegular.get() == DTEntryType.EntryType.Directory
            }
            val mimeType = mimeType(dto)
            return mimeType == DTMimeType.MimeType.Image
        }

        private fun mimeType(dto: DTO): DTMimeType.MimeType  {
            val dtMimeType = dto[DTMimeType::class.java]
            if (dtMimeType.isOk) return dtMimeType.get()
            // Falls back to the id's last segment when no display name is set.
            val name = dto[DTDisplayName::class.java].getOrDefault(dto[DTId::class.java].get().lastSegment)
            return DTMimeType.MimeType.guess(name)
        }
    }
}
