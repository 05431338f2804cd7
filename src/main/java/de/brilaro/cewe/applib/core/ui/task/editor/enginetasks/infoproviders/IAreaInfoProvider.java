package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders;

import de.brilaro.cewe.wdyppm.v1.Area;

import std.Optional;
import std.concurrent.Task;
import std.datasource.DTO;

/**
 * Looks at an area and tells whether the editor should put an info icon on it (a low resolution,
 * a missing or undecodable image, an emoji that cannot be printed ...).
 */
public interface IAreaInfoProvider {

	/**
	 * The info for the area, none when it has nothing to tell.
	 */
	Task<Optional<IAreaInfo>> getInfo(Area area);

	/**
	 * An info shown as an icon on an area.
	 */
	interface IAreaInfo {
		int getIcoResId();

		/**
		 * Run when the icon is tapped; gives the DTO of a replacement the user picked, if any.
		 */
		Task<Optional<DTO>> onClickInfo();

		/**
		 * True when the icon shows whether or not the area is selected.
		 */
		boolean isAlwaysVisible();

		boolean isWarning();
	}
}
