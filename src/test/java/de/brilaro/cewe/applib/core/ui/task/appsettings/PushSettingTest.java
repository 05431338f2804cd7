package de.brilaro.cewe.applib.core.ui.task.appsettings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.RunningApp;
import de.brilaro.cewe.cewefotowelt.AppStart;
import de.brilaro.cewe.applib.core.utils.push.FirebasePushManager;
import de.brilaro.cewe.applib.core.utils.push.NotificationSetup;
import de.brilaro.cewe.applib.core.utils.push.TradingPartnerPushConfig;

public class PushSettingTest extends AppStart {

	/** Ticking the order status push stores it for the device at XTCI; a new settings row reads it back ticked. */
	@Test
	public void theOrderStatusPushIsStoredAndReadBack() throws Exception {
		RunningApp.setUp(AppStart.sXtci);
		RunningApp.offMain(() -> {
			// brings the modules up to the XTCI one, as the start screen does
			AbsApplicationCewe.getMXtciService(RuntimeEnvironment.getApplication());
			return AbsApplicationCewe.getXtciService(RuntimeEnvironment.getApplication());
		});
		AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		a.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
		// the push set-up the app runs at its start: channels, the device's token if the partner sends pushes
		NotificationSetup.setupNotificationChannels(a);
		TradingPartnerPushConfig.initPush(a);
		ViewPushCheckboxOrderStatus row = new ViewPushCheckboxOrderStatus(a);
		a.setContentView(row);
		assertTrue(AppStart.runUntil(() -> row.mCheckbox.getParent() != null));
		assertFalse(row.mCheckbox.isChecked());

		row.mCheckbox.performClick();
		assertTrue(AppStart.runUntil(() -> {
			try {
				return FirebasePushManager.isOrderPushEnabled(a);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}));
		ViewPushCheckboxOrderStatus again = new ViewPushCheckboxOrderStatus(a);
		a.setContentView(again);
		assertTrue(AppStart.runUntil(() -> again.mCheckbox.getParent() != null));
		assertTrue(again.mCheckbox.isChecked());
	}
}
