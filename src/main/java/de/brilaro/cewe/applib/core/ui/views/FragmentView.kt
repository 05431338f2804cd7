/*
 * Hosts one fragment inside this view. The fragment is added to the activity's support
 * FragmentManager under this view's id and a random tag. On the first layout pass the fragment is
 * built with fragmentFactory and stored in a TriggerValue, which is where withFragment passes its
 * jobs. Saved state holds the tag and, when allowed, the fragment's own saved state. Restoring
 * waits until the view is attached, then finds the fragment by tag or rebuilds it from that saved
 * state. On detach the fragment is removed and the trigger is replaced, so the next layout creates
 * a fresh fragment.
 */
package de.brilaro.cewe.applib.core.ui.views

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import de.brilaro.android.core.concurrent.main
import de.brilaro.android.core.utils.UtilBundle
import de.brilaro.android.core.utils.UtilsAndroid
import de.brilaro.core.concurrent.TriggerValue
import java.util.UUID

open class FragmentView<FragmentClass : Fragment> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * A var because onDetachedFromWindow replaces it. Jobs already given to the old instance stay
     * with that old instance.
     */
    private var fragmentTrigger = TriggerValue<FragmentClass>()
    private var restoreOnAttach: Bundle? = null
    /**
     * Set when the fragment is created or restored, and cleared to null on detach.
     */
    private var fragmentTag: String? = null

    /**
     * Must be assigned before the first layout or restore that needs a new fragment. Otherwise
     * lateinit access throws.
     */
    lateinit var fragmentFactory: () -> FragmentClass

    /**
     * Gives this overload its own JVM name, so Java callers choose between the two overloads by
     * name.
     */
    @JvmName("withFragmentFunction")
    fun withFragment(fn: (FragmentClass) -> Unit) {
        fragmentTrigger.then(TriggerValue.Job<FragmentClass> { fn(it) })
    }

    fun withFragment(fn: TriggerValue.Job<FragmentClass>) {
        fragmentTrigger.then(fn)
    }

    /**
     * Throws if the context does not resolve to an AppCompatActivity.
     */
    fun getActivity(): AppCompatActivity {
        return UtilsAndroid.contextToActivity(context) as AppCompatActivity
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // The trigger is unset only before the first creation or after a detach reset it.
        if (!fragmentTrigger.isSet){
            val activity = getActivity()
            // set up our fragment after this view is laid out
            if (id == View.NO_ID) {
                throw RuntimeException("this view MUST have a valid and restoreable id")
            }
            // findViewById returns the first view with this id. If that is another view, the
            // fragment would land in the wrong container, so this fails early instead.
            if (activity.findViewById<View>(id) !== this) {
                throw RuntimeException("the id of this view is ambiguous. This will not work.")
            }

            val f = fragmentFactory()
            // A fresh random tag for each creation, which handleRestore later uses to find the
            // fragment again.
            fragmentTag = UUID.randomUUID().toString()
            val fragmentTransaction = activity.supportFragmentManager.beginTransaction()
            fragmentTransaction.add(id, f, fragmentTag!!)
            // commitNow runs the add synchronously, so the fragment is attached before it is
            // published to the trigger.
            fragmentTransaction.commitNow()

            // when the view is detached from window, we's remove the fragment again manually
            fragmentTrigger.set(f)

            // request another layout pass on the main thread
            main.runLater {
                requestLayout()
            }
        }


    }

    /**
     * The bundle uses the keys "super", "tag" and "fragment". "tag" may be null when no fragment
     * was created.
     */
    override fun onSaveInstanceState(): Parcelable? {
        val bundle = UtilBundle.BundleBuilder(null)
            .putParcelable("super", super.onSaveInstanceState())
            .putString("tag", fragmentTag)
            .bundle
        synchronized(fragmentTrigger) {
            if (fragmentTrigger.isSet) {
                val f = fragmentTrigger.get()
                // The fragment's state is saved only if the manager has not already saved its
                // state. Otherwise only the tag is kept.
                if (!f!!.isStateSaved) {
                    val activity = getActivity()

                    bundle.putParcelable(
                        "fragment",
                        activity.supportFragmentManager.saveFragmentInstanceState(f!!)
                    )
                }
            }
        }
        return bundle
    }

    // restoring is delayed until the view is attached to a window
    override fun onRestoreInstanceState(state: Parcelable) {
        val bundle = state as Bundle
        super.onRestoreInstanceState(bundle.getParcelable("super"))

        // When the view is not yet attached, the bundle is kept until onAttachedToWindow runs.
        if (isAttachedToWindow) {
            handleRestore(bundle)
        } else {
            restoreOnAttach = bundle
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val r = restoreOnAttach
        if (r != null) {
            handleRestore(r)
        }
    }

    private fun handleRestore(bundle: Bundle) {
        fragmentTag = bundle.getString("tag")

        if (fragmentTag != null) {
            val activity = getActivity()
            val fm = activity.supportFragmentManager
            // Finds a fragment that the FragmentManager still holds or has restored under the same
            // tag.
            var f: Fragment? = fm.findFragmentByTag(fragmentTag) as? Fragment

            if (f == null) {
                // doh, where's the fragment?
                val saved = bundle.getParcelable<Fragment.SavedState>("fragment")
                // Builds a new fragment and seeds it with the saved state. Having neither a live
                // fragment nor saved state is treated as fatal.
                if (saved != null) {
                    f = fragmentFactory()
                    f.setInitialSavedState(saved)
                } else {
                    throw RuntimeException("Where is my fragment?")
                }

                val fragmentTransaction = activity.supportFragmentManager.beginTransaction()
                fragmentTransaction.add(id, f, fragmentTag!!)
                // State loss is allowed because this can run after the activity has saved its
                // state.
                fragmentTransaction.commitNowAllowingStateLoss()
            }
            val ff = f!!
            // when the view is detached from window, we's remove the fragment again manually
            fragmentTrigger.set(ff as FragmentClass)

            // The fragment may already have a view that has no parent. Re-adding it makes that
            // view show inside this container.
            val v = ff.view
            if (v != null && v.parent == null) {
                addView(v)
            }

        }
    }

    /**
     * Removes the hosted fragment before detaching and resets the tag and trigger. The next layout
     * pass then creates a new fragment.
     */
    override fun onDetachedFromWindow() {
        if (fragmentTrigger.isSet) {
            val activity = getActivity()
            val fm = activity.supportFragmentManager
            val fragmentTransaction = fm.beginTransaction()
            fragmentTransaction.remove(fragmentTrigger.get()!!)
            fragmentTransaction.commitNowAllowingStateLoss()
            fragmentTag = null
            fragmentTrigger = TriggerValue<FragmentClass>()
        }
        super.onDetachedFromWindow()

    }

}
