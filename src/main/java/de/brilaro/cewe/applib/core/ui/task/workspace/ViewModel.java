package de.brilaro.cewe.applib.core.ui.task.workspace;

import std.datasource.DTO;

/**
 * One row of the project list: the project's DTO (or a synthetic row's) and the mode the list is in.
 */
public class ViewModel {

	public enum ViewModelMode {
		NORMAL, MULTISELECT
	}

	private final DTO mDTO;
	private ViewModelMode mViewMode;

	public ViewModel(DTO dto, ViewModelMode mode) {
		mDTO = dto;
		mViewMode = mode;
	}

	public DTO getDTO() {
		return mDTO;
	}

	public ViewModelMode getViewMode() {
		return mViewMode;
	}

	public void setViewMode(ViewModelMode viewMode) {
		mViewMode = viewMode;
	}
}
