package de.brilaro.cewe.adventcalendar;

import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * The document of an advent calendar: its cover with the stencil of the doors.
 */
@Root(name = "document")
public class ProjectDocumentAdventCalendar extends ProjectDocument {

	/**
	 * Brings a loaded document up to what the editor expects: every group has all its sub groups
	 * (they are never added lazily).
	 */
	public synchronized void scanDocument() {
		for (Group group : getGroups()) {
			for (SubGroupId id : SubGroupId.values()) {
				if (!group.getSubGroupIds().contains(id)) {
					addSubGroup(group.getId(), id);
				}
			}
		}
	}

	/** A deep copy, as the single-page editor looks it up for the document's own class. */
	public static ProjectDocumentAdventCalendar createCopy(ProjectDocumentAdventCalendar doc) {
		return ProjectDocument.createCopy(doc);
	}
}
