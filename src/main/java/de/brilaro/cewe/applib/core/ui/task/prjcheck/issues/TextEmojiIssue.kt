package de.brilaro.cewe.applib.core.ui.task.prjcheck.issues

import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.AreaIssueBase
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.CriticalIssue
import de.brilaro.cewe.ppm.validation.ProductionEmojiEmbeddingFailedException
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.Plane

/**
 * Critical issue for a text area whose emojis could not be embedded for production.
 */
class TextEmojiIssue(
    area: Area,
    areaPlanes: List<Plane>,
    val cause: ProductionEmojiEmbeddingFailedException
) : AreaIssueBase(area, areaPlanes), CriticalIssue
