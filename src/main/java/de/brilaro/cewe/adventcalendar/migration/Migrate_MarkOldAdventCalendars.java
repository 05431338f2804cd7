package de.brilaro.cewe.adventcalendar.migration;

import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.ProjectProcessor;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

/**
 * Marks an advent calendar made before the stencil calendars (the migration runs only on projects
 * older than it): CWProjectAdventCalendar.isOldProject() finds the marker, and such projects are
 * only offered for deletion.
 */
public class Migrate_MarkOldAdventCalendars implements ProjectProcessor<None> {

	public static final Path MARKER_PATH = Path.create("old_advent_calendar");

	@Override
	public Result<None, DSErr> apply(DataSourceTransaction transaction) {
		return DS.writeUTF8(transaction, MARKER_PATH, "old");
	}

	@Override
	public JSONObject describe() {
		JSONObject o = new JSONObject();
		o.put("migration", "mark old advent calendar");
		return o;
	}
}
