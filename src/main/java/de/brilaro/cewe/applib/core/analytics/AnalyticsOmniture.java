package de.brilaro.cewe.applib.core.analytics;

import android.content.Context;

import de.brilaro.cewe.applib.core.modules.CWMCustomization;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

/**
 * The Omniture (Adobe Analytics) side of the app's tracking.
 */
public final class AnalyticsOmniture {

	private AnalyticsOmniture() {
	}

	/**
	 * The filter rule file the Omniture tracking reads: it names the customer and key account group
	 * whose hits are reported, so a partner's app does not report into CEWE's own report suite.
	 */
	public static final class FilterRuleFile {

		static final String FILE_NAME = "omniture_filter_rules.json";

		private FilterRuleFile() {
		}

		static File getFile(Context context) {
			return new File(context.getFilesDir(), FILE_NAME);
		}

		/**
		 * Writes the rules of the customization when the file holds others (or none).
		 */
		public static void manageOmnitureRules(Context context, CWMCustomization.CWCCustomization customization) {
			File file = getFile(context);
			try {
				JSONObject rules = new JSONObject();
				rules.put("customer", customization.getCustomer());
				rules.put("keyaccountGroup", customization.getKeyaccountGroup());
				String content = rules.toString();
				if (file.isFile() && content.equals(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))) {
					return;
				}
				File tmp = new File(file.getPath() + ".tmp");
				try (OutputStream out = new FileOutputStream(tmp)) {
					out.write(content.getBytes(StandardCharsets.UTF_8));
				}
				if (!tmp.renameTo(file)) {
					throw new IOException("cannot replace " + file);
				}
			} catch (IOException | JSONException e) {
				LoggerFactory.getLogger(AnalyticsOmniture.class).error("omniture filter rules not written", e);
			}
		}
	}
}
