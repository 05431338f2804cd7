/*
 * Checks how UtilFirebaseRemoteConfig picks a setting's value when a fetch activates nothing: a
 * readable value stored in the default shared preferences wins, an unreadable one gives the
 * setting's default, and removeStoredDefaults deletes the stored values. A second test checks that
 * the 2019 postcard campaign, once the postcard page shows, persists "openEditor".
 */
package de.brilaro.cewe.applib.core.analytics.firebaseremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import de.brilaro.cewe.applib.core.analytics.campaigns.impls.CampaignPostcard2019;
import de.brilaro.cewe.applib.core.ui.task.startscreen.model.PageType;

@RunWith(RobolectricTestRunner.class)
public class UtilFirebaseRemoteConfigTest {

	@Test
	public void settingsFallBackToTheStoredValueThenToTheDefault() {
		Context ctx = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// commit writes synchronously, so both values are in place before the fetch and the reads.
		prefs.edit()
				.putString("default_photobook_default", "mini")
				.putString("order_success_graphic_default", "no such value")
				.commit();

		// without a backend the fetch activates nothing: the stored values stay in force
		UtilFirebaseRemoteConfig.fetchRemoteConfig(ctx);
		// Runs the tasks the fetch posted to the main looper, so any completion handling is done
		// before the asserts.
		ShadowLooper.idleMainLooper();

		// The stored string "mini" is read as PHOTOBOOK_QUAD and stays stored after the read.
		assertTrue(UtilFirebaseRemoteConfig.isSetting(ctx, RemoteSetting.DEFAULT_PHOTOBOOK, RemoteValue.PHOTOBOOK_QUAD));
		assertEquals("mini", prefs.getString("default_photobook_default", null));
		// an unreadable stored value gives the setting's default and is dropped
		assertFalse(UtilFirebaseRemoteConfig.isSetting(ctx, RemoteSetting.RATING_GRAPHIC, RemoteValue.TRUE));
		// RATING_PLACEMENT has no stored value, so its default PLACEMENT_INPAGE comes back.
		assertEquals(RemoteValue.PLACEMENT_INPAGE, UtilFirebaseRemoteConfig.getValue(ctx, RemoteSetting.RATING_PLACEMENT));
		// a value the setting cannot take is a misuse
		assertThrows(RuntimeException.class, () -> UtilFirebaseRemoteConfig.isSetting(ctx, RemoteSetting.RATING_GRAPHIC, RemoteValue.PLACEMENT_INPAGE));

		UtilFirebaseRemoteConfig.removeStoredDefaults(ctx);
		// After removal the key is absent, so getString returns the null fallback.
		assertNull(prefs.getString("default_photobook_default", null));
	}

	@Test
	public void postcardCampaignMovesOnWhenThePostcardPageShows() {
		CampaignPostcard2019 campaign = new CampaignPostcard2019(RuntimeEnvironment.getApplication());
		// showProducts returns true for the postcard page, and persist then reports the campaign's
		// next step as "openEditor".
		assertTrue(campaign.showProducts(PageType.POSTCARD));
		assertEquals("openEditor", campaign.persist());
	}
}
