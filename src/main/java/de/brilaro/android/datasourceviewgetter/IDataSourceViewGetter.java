package de.brilaro.android.datasourceviewgetter;

import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.filepicker.DTOContainer;
import de.brilaro.core.concurrent.ListeningExecutorService;

import std.Optional;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTMimeType;

/**
 * Makes the views that show the entries of a data source listing: regular files, directories, the
 * loading row of a page not loaded yet, images and videos. Images and videos can be prepared in
 * the background (PI, PV) before their views are bound. A view asked for with sizeOnly is only
 * measured and is not bound to the entry.
 */
public interface IDataSourceViewGetter<R extends View, D extends View, L extends View, I extends View, V extends View, PI, PV> {

	/**
	 * The kind of view an entry gets; LoadingPage for a slot whose page has not arrived yet.
	 */
	enum ViewType {
		Regular, Folder, Image, Video, LoadingPage
	}

	/**
	 * Told about each view the getter creates (or reuses, for images); isWrapOnly is true for a
	 * view made only to be measured.
	 */
	interface OnViewCreatedListener<R extends View, D extends View, L extends View, I extends View, V extends View> {
		void onCreatedViewRegular(R view, int pos, DTO dto, boolean isWrapOnly);

		void onCreatedViewDirectory(D view, int pos, DTO dto, boolean isWrapOnly);

		void onCreatedViewImage(I view, int pos, Optional<DTO> dto, boolean isWrapOnly);

		void onReusingViewImage(I view, int pos, Optional<DTO> dto, boolean isWrapOnly);

		void onCreatedViewVideo(V view, int pos, DTO dto, boolean isWrapOnly);

		void onCreatedViewLoadingPage(L view, boolean isWrapOnly);
	}

	R getViewRegular(int pos, DTO dto, View convertView, ViewGroup parent, boolean sizeOnly);

	D getViewDirectory(int pos, DTO dto, View convertView, ViewGroup parent, boolean sizeOnly, ListeningExecutorService exec);

	I getViewImage(int pos, DTOContainer dto, View convertView, ViewGroup parent, boolean sizeOnly, PI prepared);

	V getViewVideo(int pos, DTO dto, View convertView, ViewGroup parent, boolean sizeOnly, ListeningExecutorService exec, PV prepared);

	L getViewLoadingPage(View convertView, ViewGroup parent, boolean sizeOnly);

	/**
	 * Work done in the background before an image view is bound; null when there is none.
	 */
	PI prepareImageObject(int pos, DTO dto);

	PV prepareVideoObject(int pos, DTO dto);

	/**
	 * The files a directory view counts and previews.
	 */
	void setViewDirectoryMimeTypeFilter(DTMimeType.MimeType.Filter filter);

	void registerListener(OnViewCreatedListener<R, D, L, I, V> listener);

	void clearListener();
}
