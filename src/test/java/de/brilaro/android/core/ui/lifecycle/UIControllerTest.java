/*
 * Tests drive a UIController inside a Robolectric AppCompat activity through several cases:
 * forward and back between screens, saving and restoring its whole state, going backward to a new
 * screen, the toolbar menu, and crash forwarding. Screens record lifecycle events in the static
 * sEvents list, and tests clear it before they read it. Switches take effect only once the main
 * looper is idled, so each setGoingForward or goBackward is followed by idle() before the asserts.
 * Back-stack entries carry a saved bundle, from which a returning screen is rebuilt.
 */
package de.brilaro.android.core.ui.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import de.brilaro.android.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UIControllerTest {
	/**
	 * Static so that screens, which hold no reference to the test, can record into it; it outlives
	 * each test, so any test that reads it clears it first.
	 */
	static final List<String> sEvents = new ArrayList<>();

	public static class TestActivity extends AppCompatActivity {
		Controller controller;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// AppCompat needs an AppCompat theme set before super.onCreate; the controller is made
			// after, once the activity is initialised.
			setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
			super.onCreate(savedInstanceState);
			controller = new Controller(this);
		}
	}

	static class Controller extends UIController<TestActivity> {
		Controller(TestActivity activity) {
			super(activity);
		}
	}

	/** A screen with one view that keeps a counter in its saved state. */
	public static class Screen extends AbsUserInterfaceState<Controller> {
		final View view;
		final int count;

		/**
		 * The view is added so that it is attached to the controller's view group while this
		 * screen is current.
		 */
		public Screen(Controller controller, int count) throws SwitchingException {
			super(controller, "screen " + count);
			this.count = count;
			view = new View(mContext);
			addView(view);
		}

		/**
		 * Used when the back stack rebuilds a screen: it runs the ordinary constructor with the
		 * saved count, then records "restored n".
		 */
		public Screen(Controller controller, Bundle saved) throws SwitchingException {
			this(controller, saved.getInt("count"));
			sEvents.add("restored " + count);
		}

		@Override
		public Bundle onSaveInstanceState() {
			// The count is added on top of the base bundle, so whatever the base class saves is
			// kept.
			Bundle b = super.onSaveInstanceState();
			b.putInt("count", count);
			return b;
		}

		@Override
		protected void onAppear() {
			sEvents.add("appear " + count);
		}

		@Override
		protected void release() {
			sEvents.add("release " + count);
		}
	}

	/** A screen built from its arguments, which arrive through onRestoreInstanceState. */
	public static class ArgsScreen extends AbsUserInterfaceState<Controller> {
		String arg;

		/**
		 * There is no Bundle constructor, so on the way back this one is used and the saved bundle
		 * arrives through onRestoreInstanceState.
		 */
		public ArgsScreen(Controller controller) throws SwitchingException {
			super(controller, "args");
		}

		@Override
		protected void onRestoreInstanceState(Bundle savedInstanceState) {
			arg = savedInstanceState.getString("arg");
		}

		@Override
		public Bundle onSaveInstanceState() {
			Bundle b = super.onSaveInstanceState();
			b.putString("arg", arg);
			return b;
		}

		@Override
		public void onCrash(Thread thread, Throwable throwable) {
			sEvents.add("crash " + arg);
		}

		@Override
		protected void release() {
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void forwardAndBackThroughTheBackStack() {
		sEvents.clear();
		ActivityController<TestActivity> ac = Robolectric.buildActivity(TestActivity.class).setup();
		Controller c = ac.get().controller;

		c.setGoingForward(() -> new Screen(c, 1));
		idle();
		Screen first = (Screen) c.getCurrentUIS();
		assertSame(c.getViewGroup(), first.view.getParent());
		// The first screen has nothing below it on the stack.
		assertTrue(c.getBackStack().empty());

		c.setGoingForward(() -> new Screen(c, 2));
		idle();
		assertEquals(2, ((Screen) c.getCurrentUIS()).count);
		// Once the second screen shows, the first screen's view is detached and its class becomes
		// the last history entry.
		assertEquals(null, first.view.getParent());
		assertEquals(Screen.class, c.getLastStateFromHistory());

		// the back button goes back to the first screen, recreated from its bundle
		ac.get().getOnBackPressedDispatcher().onBackPressed();
		idle();
		Screen back = (Screen) c.getCurrentUIS();
		assertEquals(1, back.count);
		assertSame(c.getViewGroup(), back.view.getParent());
		assertTrue(c.getBackStack().empty());
		assertFalse(c.isGoingForward());
		// Trace: 1 appears; going to 2 releases 1 before 2 appears; going back rebuilds 1 from its
		// bundle ("restored 1"), releases 2, and then the new 1 appears.
		assertEquals(List.of("appear 1", "release 1", "appear 2", "restored 1", "release 2", "appear 1"), sEvents);

		// nothing left: back finishes the activity
		assertFalse(c.goBackward());
		ac.get().getOnBackPressedDispatcher().onBackPressed();
		assertTrue(ac.get().isFinishing());
	}

	@Test
	public void savedStatesComeBackAndBackwardToAKnownStateTakesTheStackDown() {
		ActivityController<TestActivity> ac = Robolectric.buildActivity(TestActivity.class).setup();
		Controller c = ac.get().controller;
		c.setGoingForward(() -> new Screen(c, 1));
		c.setGoingForward(() -> new Screen(c, 2));
		c.setGoingForward(() -> new Screen(c, 3));
		idle();
		// Three switches followed by one idle leave screen 3 current, with 1 and 2 on the stack.
		Parcelable saved = c.saveInstanceState();

		Controller other = Robolectric.buildActivity(TestActivity.class).setup().get().controller;
		// A second activity's controller rebuilds the saved current screen and both stack entries
		// below it.
		other.restoreInstanceState(saved);
		idle();
		assertEquals(3, ((Screen) other.getCurrentUIS()).count);
		assertEquals(2, other.getBackStack().size());

		// going backward to a new state of a class on the stack takes the stack down to its last entry
		other.setGoingBackward(() -> new Screen(other, 0));
		idle();
		// Before the switch the stack held 1 and 2 with 3 current; the entry for 2 is taken off, 3
		// is not pushed, and only 1 remains beneath the new screen 0.
		assertEquals(1, other.getBackStack().size());
		assertEquals(1, other.getBackStack().peek().getState().getInt("count"));
		assertEquals(0, ((Screen) other.getCurrentUIS()).count);
	}

	@Test
	public void theToolbarShowsTheMenuOfTheStateAndRunsItsAction() {
		Controller c = Robolectric.buildActivity(TestActivity.class).setup().get().controller;
		List<String> clicked = new ArrayList<>();
		// Clearing first removes earlier settings; the calls chain, and apply() makes them take
		// effect.
		c.getActionbarConfigurator().clear().setTitle("Title")
				.setActionbarMenu(R.menu.main_activity_actions_next)
				.addAction(R.id.action_next, item -> clicked.add("next"))
				.apply();
		// Idling for 100 ms lets delayed menu work run before the menu is rebuilt.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// the activity makes its menu anew (as when a fragment adds its own): the state's stays
		c.getActivity().invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		assertEquals("Title", c.getToolBar().getTitle().toString());
		// performIdentifierAction returns true when the item was handled, and the recorded "next"
		// shows that the configured action ran.
		assertTrue(c.getToolBar().getMenu().performIdentifierAction(R.id.action_next, 0));
		assertEquals(List.of("next"), clicked);
	}

	@Test
	public void aScreenWithoutBundleConstructorComesBackFromItsArgumentsAndHearsOfCrashes() {
		sEvents.clear();
		ActivityController<TestActivity> ac = Robolectric.buildActivity(TestActivity.class).setup();
		Controller c = ac.get().controller;
		// The arguments go in through onRestoreInstanceState before the screen shows, so arg
		// becomes part of its saved bundle and comes back with it.
		c.setGoingForward(() -> {
			ArgsScreen s = new ArgsScreen(c);
			Bundle args = new Bundle();
			args.putString("arg", "book");
			s.onRestoreInstanceState(args);
			return s;
		});
		c.setGoingForward(() -> new Screen(c, 2));
		idle();

		// True, because the ArgsScreen entry lies below the current screen.
		assertTrue(c.goBackward());
		idle();
		assertEquals("book", ((ArgsScreen) c.getCurrentUIS()).arg);

		// The controller passes the crash on to the current screen, which records it together with
		// its restored arg.
		c.onCrash(Thread.currentThread(), new IllegalStateException("boom"));
		assertEquals("crash book", sEvents.get(sEvents.size() - 1));
	}
}
