/*
 * Declares how a set of selected files, addressed by Id, is changed, queried and observed.
 * Selecting and deselecting run as Tasks that yield the affected DTOContainer lists, while
 * membership checks and counts answer directly. Registered FileSelectionListener instances receive
 * select, deselect, deselect-all and prediction events. The selection type, the further-selection
 * prediction and a mime type filter configure its behaviour.
 */
package de.brilaro.android.fileselection;

import de.brilaro.android.filepicker.DTOContainer;

import java.util.List;
import java.util.Set;

import std.concurrent.Task;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

/**
 * Over an IFileSelection you can select different types of datatransfer objects depending on what is needed.
 */
public interface IFileSelection {

	enum SelectionType {
		Single, Mutliple
	}

	interface FileSelectionListener {

		void onFilesSelected(IFileSelection selection, List<DTOContainer> nsel);

		void onFilesDeselected(IFileSelection selection, List<DTOContainer> dsel);

		/**
		 * Unlike the other two callbacks, this one receives the removed Ids rather than
		 * DTOContainer objects.
		 */
		void onAllFilesDeselected(IFileSelection selection, List<Id> dsel);

		void onPredictionChanged(IFileSelection selection);
	}

	Task<List<DTOContainer>> select(Id id);

	Task<List<DTOContainer>> deselect(Id id);

	Task<List<DTOContainer>> select(List<Id> id);

	void setSelectionType(IFileSelection.SelectionType selectionType);

	/**
	 * Returns all selected files.
	 */
	Set<Id> getSelectedFiles();
	/**
	 * Returns the selected files for the given requestor.
	 */
	Task<List<Id>> getSelectedFiles(Id requestorFileId);

	boolean has(Id id);

	void deselectAll();

	/**
	 * The flag is a prediction, and a change to it is reported through onPredictionChanged.
	 */
	void allowFurtherSelection(boolean predictFurtherSelectionAllowed);

	boolean isFurtherSelectionAllowed();

	void destroy();

	boolean isEmpty();

	int getCountSelectedFiles();

	SelectionType getSelectionType();



	FileSelectionListener registerListener(FileSelectionListener l);

	void unregisterListener(FileSelectionListener l);

	void setFilterMimeType(DTMimeType.MimeType.Filter filterMimeType);
}
