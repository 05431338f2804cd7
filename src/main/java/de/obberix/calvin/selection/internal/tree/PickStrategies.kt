package de.obberix.calvin.selection.internal.tree

/** Which child node of a tree level gives the next pick. */
enum class PickStrategy {
    PICK_BY_ROUND_ROBIN,
    PICK_BY_EQUAL_DISTRIBUTION,
}

/** Which media of a scene is picked next. */
enum class PickStrategyLeaf {
    PICK_BY_MEDIA_SCORE,
}
