package de.brilaro.cewe.applib.card.ui.task.prjcheck.collector

import de.brilaro.cewe.card.CWProjectCard
import de.brilaro.cewe.wdyppm.v1.AreaSVG

/**
 * True when no page of the card carries a design: a design puts its SVG on the page as an SVG
 * area (see svg_designs.Design.applyToPPM), and a blank card has none.
 */
fun checkEmptyCardDesign(project: CWProjectCard): Boolean =
    project.model.get().groups.none { group ->
        group.sortedAreas.any { it.hasAbstraction(AreaSVG::class.java) }
    }
