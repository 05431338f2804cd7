/*
 * Holds a group of items forming one scene, identified by a SceneId built from their media ids.
 */
package de.obberix.calvin.vision.similarity

import de.obberix.calvin.data.MediaId
import de.obberix.calvin.data.SceneId

data class Scene<T>(val id: SceneId, val values: List<T>) {

  companion object {
    internal fun <T : Any> from(ids: List<MediaId>, values: List<T>): Scene<T> {
      // An empty group fails here with IllegalArgumentException.
      require(values.isNotEmpty()) { "Can't create scene from an empty list of values." }
      val id = SceneId.from(ids)
      return Scene(id, values)
    }
  }
}
