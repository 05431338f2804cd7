/*
 * Records views as Nodes and restores them: each Node holds a view's class name and a Bundle with
 * its saved state and id. saveState and restoreState move the whole node list through a Bundle
 * under the key "nodes". recreateView builds a new view with the class's Context-only constructor,
 * then sets its navigation, id and saved state.
 */
package de.brilaro.view_navigation.detail

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import de.brilaro.view_navigation.INavigatingContent
import de.brilaro.view_navigation.INavigation
import de.brilaro.view_navigation.IViewBackstack
import de.brilaro.view_utils.ViewState
import java.lang.reflect.Constructor

/**
 * use internal
 */
class ViewBackstackImpl : IViewBackstack {

	/**
	 * A var so that restoreState can swap in the unparcelled list.
	 */
	private var nodes: ArrayList<Node> = arrayListOf()

	/**
	 * Returns the live list, so changes made by callers are what saveState writes.
	 */
	override fun nodes(): MutableList<Node> = nodes

	fun saveState(): Bundle {
		val bundle = Bundle()
		bundle.putParcelableArrayList("nodes", nodes)
		return bundle
	}

	fun restoreState(bundle: Bundle?) {
		// Throws if the bundle is null or has no "nodes" entry, so it expects a Bundle made by
		// saveState.
		nodes = bundle!!.getParcelableArrayList("nodes")!!
	}

	/**
	 * Use internal
	 */
	@SuppressLint("ParcelCreator")
	class Node(
			private val classname: String,
			private val state: Bundle
	) : Parcelable {

		constructor(ofView: View) : this(ofView.javaClass.name, hierarchyState(ofView))

		fun recreateView(context: Context, navigation: INavigation): View {
			@Suppress("UNCHECKED_CAST")
			val c = Class.forName(classname) as Class<in View>
			val constructor = viewConstructor(c)
			val view = constructor.newInstance(context)
			if (view is INavigatingContent) {
				view.navigation = navigation
			}

			// Set before any read, so Parcelable values nested in the state load through this
			// library's class loader.
			state.classLoader = Node::class.java.classLoader!!
			// Reads the id that hierarchyState stored; a missing key gives 0.
			view.id = state.getInt("viewId")
			ViewState.restore(view, state)
			return view
		}

		override fun writeToParcel(parcel: Parcel, flags: Int) {
			parcel.writeString(classname)
			// createFromParcel reads in this same order, string first and then bundle.
			parcel.writeBundle(state)
		}

		override fun describeContents(): Int {
			return 0
		}

		override fun equals(other: Any?): Boolean {
			if (this === other) return true
			if (other !is Node) return false

			if (classname != other.classname) return false
			if (state != other.state) return false

			return true
		}

		override fun hashCode(): Int {
			var result = classname.hashCode()
			result = 31 * result + state.hashCode()
			return result
		}

		override fun toString(): String {
			return "Node(classname=$classname, state=$state)"
		}

		class Creator : Parcelable.Creator<Node> {
			override fun createFromParcel(parcel: Parcel): Node {
				return Node(parcel.readString()!!, parcel.readBundle()!!)
			}

			override fun newArray(size: Int): Array<Node?> {
				return arrayOfNulls(size)
			}
		}

		/**
		 * Use internal
		 */
		@Suppress("unused")
		companion object {
			@JvmField
			val CREATOR: Parcelable.Creator<Node> = Creator()

			protected fun hierarchyState(view: View): Bundle {
				val bundle = ViewState.save(view)
				bundle.putInt("viewId", view.id)
				return bundle
			}

			// Finds the declared constructor taking a single Context argument
			@Suppress("UNCHECKED_CAST")
			protected fun viewConstructor(viewClass: Class<in View>): Constructor<out View> {
				// first throws if no constructor takes exactly one Context, as with a view that
				// has only (Context, AttributeSet).
				return viewClass.declaredConstructors.first {
					it
							.parameterTypes
							.contentEquals(arrayOf<Class<*>>(Context::class.java))
				} as Constructor<out View>
			}
		}
	}
}
