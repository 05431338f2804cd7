package de.obberix.calvin.selection.internal.tree

/** How the child nodes of a tree level are ordered before picking. */
enum class SortStrategyNode {
    COMPARE_BY_INTEREST_CONTANT_DESC,
    COMPARE_BY_PRIMARY_SIZE_DESC,
    COMPARE_BY_NEAR_DUPLICATES_AND_INTEREST_CONTENT_DESC,
    COMPARE_BY_MAX_MEDIA_SCORE,
}

/** How the media of a scene are ordered. */
enum class SortStrategyLeaf {
    COMPARE_BY_MEDIA_SCORE_DESC,
}
