@file:JvmName("TouchedElementKt")

package de.brilaro.cewe.grendelppm.touch

/**
 * Generic Helper function to get all TouchedElements of a given type from a group of TouchedElements
 * @param T defines the type of [TouchedElement] to filter for
 * @return List of [T] elements
 */
inline fun <reified T : TouchedElement> Iterable<TouchedElement>.getAll(): List<T> = mapNotNull { it as? T }

/**
 * Checks if a TouchedElement with a  [TouchedElement.element] == element exists
 * Use this function only to avoid doing the same filtering twice - e.g. first filter for a specific type of TouchedElements,
 * then check if a TouchedElement with a specific element is existing.
 *
 * Example:
 * if(touchedElements.containsElement(foo)) {
 *     //TouchedElements containing a Foo
 *     val foos = touchedElements.getAll<TouchedFoo>()
 *     if(foos.containsElement(foo)) {
 *          //Foo was touched
 *     }
 * }
 *
 * @return true if a TouchedElement with a specific element exists
 */
fun Iterable<TouchedElement>.containsElement(element: Any) = any { it.element == element }

/**
 * @return the first found TouchedElement or null
 */
fun Iterable<TouchedElement>.get(element: Any) = firstOrNull { it.element == element }
