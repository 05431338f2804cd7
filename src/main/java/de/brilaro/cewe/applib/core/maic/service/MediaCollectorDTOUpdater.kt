package de.brilaro.cewe.applib.core.maic.service

import de.brilaro.android.core.app2.intent.ds.DataSourceIntentContent
import std.datasource.DTO

/**
 * Gives the images shared into the app the metadata the event detection needs (size, time taken,
 * location), as the media collector does for the gallery; an image whose size cannot be read
 * stays as it is.
 */
object MediaCollectorDTOUpdater : DataSourceIntentContent.DTOUpdater {
    override fun update(dto: DTO): DTO = MediaCollector.updateDTO(dto) ?: dto
}
