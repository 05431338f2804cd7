/*
 * Checks NotificationSetup.setupNotificationChannels against channels that already exist. One of
 * them has an id that is not configured, and the other is the order status channel, created at low
 * importance. After setup the stale channel is gone and every configured channel exists. The order
 * status channel keeps the importance it had, while its name becomes the configured one.
 */
package de.brilaro.cewe.applib.core.utils.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationSetupTest {

	@Test
	public void setupCreatesTheConfiguredChannelsKeepsImportanceAndDropsStaleOnes() {
		Context ctx = RuntimeEnvironment.getApplication();
		NotificationManager nm = NotificationSetup.getNotificationManager(ctx);
		// NotificationConfiguration does not list this id, so setup is expected to delete the
		// channel.
		nm.createNotificationChannel(new NotificationChannel("old_channel", "old", NotificationManager.IMPORTANCE_HIGH));
		// the user turned the order status down; setup must keep that
		nm.createNotificationChannel(new NotificationChannel(NotificationConfiguration.ORDER_STATUS_CHANNEL_ID, "status", NotificationManager.IMPORTANCE_LOW));

		NotificationSetup.setupNotificationChannels(ctx);

		assertNull(nm.getNotificationChannel("old_channel"));
		// Each id is passed as the assertion message, so a failure names the missing channel.
		for (String id : NotificationConfiguration.getChannelNames()) {
			assertNotNull(id, nm.getNotificationChannel(id));
		}
		// IMPORTANCE_LOW survives setup, while the channel's name is replaced by the configured
		// one, as the next line checks.
		assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel(NotificationConfiguration.ORDER_STATUS_CHANNEL_ID).getImportance());
		assertEquals("Order status", nm.getNotificationChannel(NotificationConfiguration.ORDER_STATUS_CHANNEL_ID).getName().toString());
		assertEquals(NotificationConfiguration.ORDER_PROCESS_GROUP_ID, nm.getNotificationChannel(NotificationConfiguration.ORDER_PROCESS_INFO_CHANNEL_ID).getGroup());
		// THE_VOID must exist and must be set to IMPORTANCE_NONE.
		assertEquals(NotificationManager.IMPORTANCE_NONE, nm.getNotificationChannel(NotificationConfiguration.THE_VOID).getImportance());
	}
}
