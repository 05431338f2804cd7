/*
 * Rewrites the article id in a project's stored document when it is one of the replaced ids, and
 * leaves every other project as it is. The document is read, unmarshalled, changed and written
 * back within the same transaction. Read, parse and write failures come back as error results, not
 * as thrown exceptions.
 */
package de.brilaro.cewe.adventcalendar.migration;

import de.brilaro.cewe.adventcalendar.ProjectDocumentAdventCalendar;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.ProjectProcessor;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.util.HashMap;
import java.util.Map;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

/**
 * Moves the small advent calendars of before 2017 (ADV10, ADV12) to the articles that replaced
 * them (ADV13, ADV14) in the project's document.
 */
public class Migrate_ChangeSmallAdventCalendarIds implements ProjectProcessor<None> {

	/**
	 * Maps an old article id to its replacement; no replacement is itself a key, so a second run
	 * finds nothing to change.
	 */
	private static final Map<Integer, Integer> REPLACED = new HashMap<>();

	static {
		REPLACED.put(7564, 7723);
		REPLACED.put(7576, 7724);
	}

	@Override
	public Result<None, DSErr> apply(DataSourceTransaction transaction) {
		return DS.exists(transaction, CWProjectPPM.PROJECT_PPM).ifOk(exists -> {
			if (!exists) {
				// A project without the document file has nothing to migrate, and this counts as
				// success.
				return Result.none();
			}
			Result<ProjectDocumentAdventCalendar, DSErr> read = DS.read(transaction, CWProjectPPM.PROJECT_PPM, in -> {
				try {
					return Result.ok(new XMLUnmarshaller().unmarshal(XMLHelper.load(in).getDocumentElement(), ProjectDocumentAdventCalendar.class));
				} catch (Exception e) {
					return Result.err(DSErr.auto(e));
				}
			});
			if (read.hasErr()) {
				return Result.castErr(read);
			}
			ProjectDocumentAdventCalendar doc = read.get();
			Integer to = REPLACED.get(doc.getArticleIdAsInt());
			// An id that is not in the map ends the run here, so the file is not rewritten.
			if (to == null) {
				return Result.none();
			}
			doc.setArticleId(Integer.toString(to));
			try {
				return DS.writeUTF8(transaction, CWProjectPPM.PROJECT_PPM, XMLHelper.transform(new XMLMarshaller().marshal(doc)));
			} catch (Exception e) {
				return Result.err(DSErr.auto(e));
			}
		});
	}

	@Override
	public JSONObject describe() {
		JSONObject o = new JSONObject();
		o.put("migration", "small advent calendar ids");
		return o;
	}
}
