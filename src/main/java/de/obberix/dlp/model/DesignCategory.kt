package de.obberix.dlp.model

import kotlinx.serialization.Serializable

/**
 * A category of designs; [numberOfElements] counts the designs directly in it, [children] are its
 * sub-categories.
 */
@Serializable
class DesignCategory(
    val id: Int,
    val name: String,
    val numberOfElements: Int = 0,
    val children: List<DesignCategory> = emptyList(),
)

/** The categories and all their sub-categories, each parent before its children. */
fun List<DesignCategory>.flatten(): List<DesignCategory> = flatMap { listOf(it) + it.children.flatten() }
