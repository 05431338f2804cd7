package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

/**
 * A token file in the app's data directory naming the orders of a purchase that was started but not
 * yet confirmed: first line the state, then one order id per line. It is removed when the purchase
 * ends (success or cancel).
 */
public class UnconfirmedOrdersToken {

	private static final Logger logger = LoggerFactory.getLogger(UnconfirmedOrdersToken.class);
	private static final String FILE_NAME = "unconfirmed_orders";
	private static File sDataDirectory;

	public static synchronized void setDataDirectory(File dir) {
		sDataDirectory = dir;
	}

	private static File tokenFile() {
		if (sDataDirectory == null) {
			throw new IllegalStateException("data directory not set");
		}
		return new File(sDataDirectory, FILE_NAME);
	}

	public static synchronized void putUnconfirmed(String state, Collection<String> orderIds) {
		try (Writer w = new OutputStreamWriter(new FileOutputStream(tokenFile()), StandardCharsets.UTF_8)) {
			w.write(state);
			w.write('\n');
			for (String id : orderIds) {
				w.write(id);
				w.write('\n');
			}
		} catch (IOException e) {
			logger.error("could not write unconfirmed orders token", e);
		}
	}

	public static synchronized void removeUnconfirmed() {
		File f = tokenFile();
		if (f.exists() && !f.delete()) {
			logger.error("could not delete unconfirmed orders token {}", f);
		}
	}
}
