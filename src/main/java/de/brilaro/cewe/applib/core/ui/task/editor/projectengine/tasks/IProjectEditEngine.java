package de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks;

import com.brilaro.wdg.RectF;

import de.brilaro.android.core.concurrent.RunnableOnce;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.IAreaInfoProvider;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.core.math.Vec2f;

import std.Optional;
import std.datasource.abstractions.dao.Id;

/**
 * Edits the objects (areas) of the group shown: selection and marks, content set by drag and
 * drop, swap, z order, removal; and draws the edit overlay (selection, tools, help lines) on a
 * canvas of type C. Ctx is the context the objects live in (the group).
 */
public interface IProjectEditEngine<C, Ctx>
{
	boolean draw(C canvas);

	void clearSelection();

	void select(String id);

	void remSelect(String id);

	void mark(String id);

	void remMark(String id);

	void swapAreas(String areaId1, String areaId2);

	void swapContent(String areaId1, String areaId2);

	/**
	 * A new area made from the area with the id (e.g. a copy placed at pos); returns its id.
	 */
	String createAreaFrom(String id, Vec2f pos, RunnableOnce done);

	/**
	 * Sets a dropped item into an object the filter accepts; false when it was refused.
	 */
	boolean setContent(Object o, ISelectionFilter filter, OnSetContentListener done);

	/**
	 * Sets a dropped item at the position (world units); false when it was refused.
	 */
	boolean setContent(Object o, Vec2f pos, OnSetContentListener done);

	/**
	 * Empties the selected area; returns its id.
	 */
	String removeContent();

	void removeContent(String id);

	/**
	 * Deletes the selected area; returns its id.
	 */
	String delete();

	/**
	 * The bounds of the selected area in view pixels.
	 */
	RectF getBoundsWnd();

	boolean changeZUp();

	boolean changeZDown();

	boolean canChangeZUp();

	boolean canChangeZDown();

	void hideEditTools();

	void showEditTools();

	boolean isEditToolsVisible();

	void hideSelection();

	void showSelection();

	void setListenerOnDirtyObjects(ListenerOnDirtyObjects<Ctx> listener);

	void setContentSection(ViewDragTargets.DropSection section);

	void addAreaInfo(Area area, IAreaInfoProvider.IAreaInfo info);

	void remAreaInfo(String id);

	void clearAreaInfos();

	/**
	 * An item dropped into the editor that names its data (an image, a video) by id and content type.
	 */
	interface VirtualDataObjectWithType
	{
		Id getId();

		/**
		 * The DnD flavor of the data, e.g. DnDTransferableImage.PICTURE_FLAVOR.
		 */
		String getContentType();

		/**
		 * For a video: where its preview frame is taken, as a fraction (0..1) of its length.
		 */
		float getFrameToShow();
	}

	/**
	 * Told when a content was set: the id of the area it went to (none when refused) and what
	 * the undo history is to call it.
	 */
	interface OnSetContentListener
	{
		void onSetContent(Optional<String> areaId, HistoryAction action);
	}

	/**
	 * Told when objects changed and must be drawn again.
	 */
	interface ListenerOnDirtyObjects<Ctx>
	{
		/**
		 * Every object may have changed (render caches are dropped).
		 */
		void onDirtyObjectsAll();

		/**
		 * The preview of the context changed.
		 */
		void onPreviewInvalidated(Ctx context);

		/**
		 * Only a redraw is needed.
		 */
		void onRedraw();
	}
}
