/*
 * Describes one selection bar entry with a mutable title resource, enabled state, visibility and
 * listener. Equality depends only on id.
 */
package de.brilaro.cewe.applib.core.states.photoselection.selectionbar

import android.view.View

class SelectionBarAction(
    val id: Int,
    var title: Int,
    var isEnabled: Boolean = false,
    var visibility: Int = View.VISIBLE,
    var onClickListener: OnClickListener? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SelectionBarAction

        if (id != other.id) return false

        return true
    }

    /**
     * The hash matches equals, so one id always maps to the same bar row.
     */
    override fun hashCode(): Int = id


    interface OnClickListener {
        fun onClick(action: SelectionBarAction, v: View)
    }
}
