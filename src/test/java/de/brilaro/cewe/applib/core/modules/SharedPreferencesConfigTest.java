/*
 * Checks that SharedPreferencesConfig.init takes over an XML file cewe.cfg in the files dir: it
 * deletes the file and makes its typed entries readable through getEntry. The test then registers
 * a field with a default. Before a commit the field reads as that default. After setting false and
 * committing, it reads false, while getDefaultValue still gives the registered string.
 */
package de.brilaro.cewe.applib.core.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.brilaro.cewe.app.AbsCWConfigAbstraction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesConfigTest {

	@Test
	public void anOldConfigFileIsTakenOverAndEntriesSurviveACommit() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		File old = new File(ctx.getFilesDir(), "cewe.cfg");
		try (FileOutputStream out = new FileOutputStream(old)) {
			// Each entry has a name, a value string and a type that tells how the value is read:
			// "true" as boolean, "7" as int.
			out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><entries>"
					+ "<entry name=\"DEVELOPMENT_MODE\" value=\"true\" type=\"boolean\"/>"
					+ "<entry name=\"VFS_SMB_POLL_INTERVAL\" value=\"7\" type=\"int\"/>"
					+ "</entries>").getBytes(StandardCharsets.UTF_8));
		}

		SharedPreferencesConfig.init(ctx);
		SharedPreferencesConfig config = SharedPreferencesConfig.getInstance();

		// With the file deleted, a later init finds nothing to import again.
		assertFalse(old.exists());
		// read back from the stored preferences, not from memory
		assertTrue(config.getEntry("DEVELOPMENT_MODE").getBoolean());
		assertEquals(Integer.valueOf(7), config.getEntry("VFS_SMB_POLL_INTERVAL").getInteger());

		// a registered field gives its default until a value is committed
		config.registerFields(new AbsCWConfigAbstraction.Field[]{
				new AbsCWConfigAbstraction.Field("TRACKING_ENABLED", "true", boolean.class, "tracking")});
		// No value is stored yet, so the registered default "true" is read as a boolean.
		assertTrue(config.getEntry("TRACKING_ENABLED").getBoolean());
		config.getEntry("TRACKING_ENABLED").setBoolean(false);
		config.commit();
		assertFalse(config.getEntry("TRACKING_ENABLED").getBoolean());
		// The default stays in its registered string form, unchanged by the committed value.
		assertEquals("true", config.getEntry("TRACKING_ENABLED").getDefaultValue());
	}
}
