/*
 * Checks NavigableFrame's back stack under Robolectric: forward and back moves with their
 * transition callbacks, saving and restoring the stack through a Parcel, and frames with no id or
 * with saving turned off. Page is an EditText that takes the INavigation it is shown in, so the
 * tests can check that a page coming back keeps its text and is given its frame again. The
 * listener records each finished transition as old class > new class with the direction; a missing
 * view shows as "null".
 */
package de.brilaro.view_navigation

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.SparseArray
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class NavigableFrameTest {

    /** A page that is given the navigation showing it. */
    class Page(context: Context) : EditText(context), INavigatingContent {
        override var navigation: INavigation? = null
    }

    private val moves = ArrayList<String>()
    private val listener = object : INavigation.INavigationTransitionListener {
        override fun onStartTransition(oldView: View?, newView: View?, forward: Boolean) {}

        override fun onEndTransition(oldView: View?, newView: View?, forward: Boolean) {
            moves += "${oldView?.javaClass?.simpleName}>${newView?.javaClass?.simpleName} $forward"
        }
    }

    @Test
    fun aPageLeftForwardComesBackWithItsState() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val frame = NavigableFrame(activity).apply { id = View.generateViewId() }
        activity.setContentView(frame)
        // Only a weak reference is handed over; the `listener` field keeps the listener reachable
        // through the test.
        frame.addNavigationTransitionListener(WeakReference(listener))

        val first = Page(activity).apply { setText("Holidays") }
        frame.forwardTo(first)
        // the page forwards to the next one through its navigation
        first.navigation!!.forwardTo(TextView(activity))
        // While the TextView is shown, the stack holds one node: the first page.
        assertEquals(1, frame.backstack().nodes().size)

        assertTrue(frame.backToLast())
        // The page coming back is a Page again, with its text and its navigation.
        val back = frame.currentView() as Page
        assertEquals("Holidays", back.text.toString())
        assertSame(frame, back.navigation)
        // On the last page back returns false, yet the listener still records a move from Page to
        // null.
        assertFalse(frame.backToLast())
        // Forward moves are true and back moves false; the final "Page>null false" comes from the
        // failed back above.
        assertEquals(listOf("null>Page true", "Page>TextView true", "TextView>Page false", "Page>null false"), moves)
    }

    @Test
    fun theFrameIsRestoredWithItsBackstackFromAParcel() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val frame = NavigableFrame(activity).apply { id = View.generateViewId() }
        frame.forwardTo(Page(activity).apply { setText("Holidays") })
        frame.forwardTo(TextView(activity).apply { text = "next" })
        val states = SparseArray<Parcelable>()
        frame.saveHierarchyState(states)

        // as an activity's saved state: through a parcel
        val parcel = Parcel.obtain()
        // Writing the bundle into a Parcel and reading it back makes every saved Parcelable go
        // through its real serialization.
        Bundle().apply { putSparseParcelableArray("s", states) }.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // The class loader lets the bundle rebuild the frame's own Parcelable classes when it is
        // read.
        val restored = Bundle.CREATOR.createFromParcel(parcel).apply { classLoader = javaClass.classLoader }
        // Same id as the saved frame, since hierarchy state is looked up by view id.
        val again = NavigableFrame(activity).apply { id = frame.id }
        again.restoreHierarchyState(restored.getSparseParcelableArray("s"))

        // The restored frame shows the TextView, and one back brings the Page with its text and
        // the new frame as its navigation.
        assertTrue(again.currentView() is TextView)
        assertTrue(again.backToLast())
        assertEquals("Holidays", (again.currentView() as Page).text.toString())
        assertSame(again, (again.currentView() as Page).navigation)
    }

    @Test
    fun framesWithoutAnIdOrWithSavingOffKeepTheirPagesThroughARestore() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val plain = NavigableFrame(activity)
        val other = NavigableFrame(activity)
        // `plain` and `other` have no id; `unsaved` has one but saving turned off.
        val unsaved = NavigableFrame(activity).apply { id = View.generateViewId(); isSaveEnabled = false }
        val root = FrameLayout(activity).apply { addView(plain); addView(other); addView(unsaved) }
        plain.forwardTo(Page(activity).apply { setText("Holidays") })
        other.forwardTo(Page(activity).apply { setText("Beach") })
        unsaved.forwardTo(TextView(activity).apply { text = "next" })
        val states = SparseArray<Parcelable>()
        // Saves and restores the same views in place under one root.
        root.saveHierarchyState(states)
        root.restoreHierarchyState(states)

        // Each frame keeps its own page: the two frames without ids don't swap or lose theirs.
        assertEquals("Holidays", (plain.currentView() as Page).text.toString())
        assertEquals("Beach", (other.currentView() as Page).text.toString())
        assertEquals("next", (unsaved.currentView() as TextView).text.toString())
    }
}
