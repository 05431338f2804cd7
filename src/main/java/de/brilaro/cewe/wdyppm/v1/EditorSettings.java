/*
 * Keeps per-project editor state as XML attributes: the active group and the file picker's source,
 * directory and first visible file. Directory and file ids are stored as their JSON text and
 * parsed again on each read. Every accessor is synchronized, so reads and writes of a single field
 * do not interleave.
 */
package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

import std.Optional;
import std.datasource.abstractions.dao.Id;

/**
 * What the editor keeps with a project: the group last edited and where the file picker stood.
 */
@Root(name = "editorsettings")
public class EditorSettings implements Serializable {

	@Attribute
	private GroupId activeGroup;

	@Attribute
	private String filePickerSourceId;

	@Attribute
	private String filePickerDirectory;

	@Attribute
	private String filePickerFirstVisibleFile;

	/**
	 * Static and takes no lock on e; it copies the field references, and the id strings are
	 * immutable.
	 */
	static EditorSettings createCopy(EditorSettings e) {
		EditorSettings t = new EditorSettings();
		t.activeGroup = e.activeGroup;
		t.filePickerSourceId = e.filePickerSourceId;
		t.filePickerDirectory = e.filePickerDirectory;
		t.filePickerFirstVisibleFile = e.filePickerFirstVisibleFile;
		return t;
	}

	/**
	 * The group last edited, null if none was.
	 */
	public synchronized GroupId getActiveGroup() {
		return activeGroup;
	}

	public synchronized void setActiveGroup(GroupId activeGroup) {
		this.activeGroup = activeGroup;
	}

	public synchronized String getFilePickerSourceId() {
		return filePickerSourceId;
	}

	public synchronized void setFilePickerSourceId(String sourceId) {
		this.filePickerSourceId = sourceId;
	}

	public synchronized Id getFilePickerDirectory() {
		return parse(filePickerDirectory);
	}

	public synchronized void setFilePickerDirectory(Id directory) {
		// A null directory clears the attribute, and getFilePickerDirectory then reads it as null.
		this.filePickerDirectory = directory == null ? null : directory.toJson();
	}

	public synchronized Id getFilePickerFirstVisibleFile() {
		return parse(filePickerFirstVisibleFile);
	}

	public synchronized void setFilePickerFirstVisibleFile(Id file) {
		this.filePickerFirstVisibleFile = file == null ? null : file.toJson();
	}

	private static Id parse(String s) {
		if (s == null) {
			return null;
		}
		// Text that fails to parse gives null instead of an error, so a damaged attribute reads
		// like an unset one.
		Optional<Id> id = Id.parse(s);
		return id.isPresent() ? id.get() : null;
	}
}
