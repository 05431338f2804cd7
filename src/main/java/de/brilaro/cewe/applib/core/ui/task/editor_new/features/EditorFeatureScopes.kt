package de.brilaro.cewe.applib.core.ui.task.editor_new.features

/**
 * Where the editor is: on the page with nothing selected, or on a selected area (zoomed in on it or
 * not). A feature registered for AREA is active in both area scopes, one registered for GLOBAL (the
 * whole project) in every scope.
 */
enum class EditorFeatureScopes(private val parent: EditorFeatureScopes?) {
    GLOBAL(null),
    PAGE(GLOBAL),
    AREA(GLOBAL),
    AREA_ZOOMED(AREA),
    AREA_NON_ZOOMED(AREA);

    /**
     * True when this scope is the given one or lies inside it.
     */
    fun within(scope: EditorFeatureScopes): Boolean {
        var current: EditorFeatureScopes? = this
        while (current != null) {
            if (current == scope) return true
            current = current.parent
        }
        return false
    }
}
