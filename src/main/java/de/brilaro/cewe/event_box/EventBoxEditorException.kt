package de.brilaro.cewe.event_box

/**
 * An event box document cannot be set up or lacks an area the editor needs.
 */
class EventBoxEditorException(message: String? = null, cause: Throwable? = null) : RuntimeException(message, cause)
