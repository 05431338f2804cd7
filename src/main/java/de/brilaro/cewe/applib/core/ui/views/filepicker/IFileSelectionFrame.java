/*
 * Describes a host for file selection: its selection, how many files are allowed, whether several
 * may be picked, an InfoAssistent and a title setter.
 */
package de.brilaro.cewe.applib.core.ui.views.filepicker;

import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;

public interface IFileSelectionFrame {

    IFileSelection getFileSelection();

    int getMaxFilesAllowed();

    boolean isMultiselectionAllowed();

    InfoAssistent getInfoAssistent();

    void setRequestedTitle(String title,boolean changeWithSelectionSize);
}
