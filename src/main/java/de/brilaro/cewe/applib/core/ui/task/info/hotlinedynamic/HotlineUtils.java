package de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic;

import android.content.Context;

import de.brilaro.cewe.applib.core.utils.Supportiety;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The hotline log: the support tickets made for crash reports, one line each (time and ticket
 * id), so the customer service page can show them to quote to the hotline.
 */
public final class HotlineUtils {
	static final String LOG_FILE = "hotline.log";

	private HotlineUtils() {
	}

	static File getLogFile(Context context) {
		return new File(context.getFilesDir(), LOG_FILE);
	}

	public static synchronized void appendTicketCodeToLogFile(Supportiety.Ticket ticket, Context context) throws IOException {
		final String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date());
		try (Writer w = new FileWriter(getLogFile(context), true)) {
			w.write(time + " " + ticket.getId() + "\n");
		}
	}

	/** The lines of the log, the newest last; empty without a log. */
	public static synchronized List<String> readTicketCodes(Context context) throws IOException {
		final List<String> lines = new ArrayList<>();
		final File f = getLogFile(context);
		if (!f.exists()) {
			return lines;
		}
		try (BufferedReader r = new BufferedReader(new FileReader(f))) {
			String line;
			while ((line = r.readLine()) != null) {
				if (!line.trim().isEmpty()) {
					lines.add(line.trim());
				}
			}
		}
		return lines;
	}
}
