package de.brilaro.android.datasourceviewgetter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.core.concurrent.ListeningExecutorService;

import java.util.List;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

/**
 * A directory entry: a preview of its first image and its name with the number of files that
 * pass the mime type filter. The preview and the count are listed in the background.
 */
public class ViewDirectory extends LinearLayout {
	private final ViewImage2 mPreview;
	private final TextView mName;
	private final Handler mMain = new Handler(Looper.getMainLooper());
	private final int mBasePadding = UIProperties.dipToPix(4);
	private Id mDirectory;

	public ViewDirectory(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		mPreview = new ViewImage2(context);
		// the preview takes what the name leaves of the cell (a grid gives square cells)
		addView(mPreview, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		mName = new TextView(context);
		mName.setSingleLine(true);
		mName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		mName.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(mName, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setExtraPadding(0, 0, 0, 0);
	}

	/**
	 * Padding added to the view's own padding on each side.
	 */
	public void setExtraPadding(int left, int top, int right, int bottom) {
		setPadding(mBasePadding + left, mBasePadding + top, mBasePadding + right, mBasePadding + bottom);
	}

	public TextView getViewName() {
		return mName;
	}

	public ViewImage2 getViewPreview() {
		return mPreview;
	}

	/**
	 * Shows the directory; with an executor, its children are listed there to find the preview and
	 * the file count.
	 */
	public void setDirectory(DataSourcePool pool, DTO dto, DTMimeType.MimeType.Filter filter, ListeningExecutorService exec) {
		final Id id = dto.get(DTId.class, null);
		mDirectory = id;
		final String name = dto.get(DTDisplayName.class, "");
		mName.setText(name);
		mPreview.setImage((android.graphics.Bitmap) null);
		if (exec == null || id == null) {
			return;
		}
		final DTMimeType.MimeType wanted = filter != null ? filter.getMimeType() : null;
		exec.submit((Runnable) () -> {
			Result<List<DTO>, DSErr> children = DS.list(pool, id);
			if (children.hasErr()) {
				return;
			}
			Id first = null;
			int count = 0;
			for (DTO child : children.get()) {
				IDataSourceViewGetter.ViewType type = Utils.getItemViewTypeEnum(child);
				if (type == IDataSourceViewGetter.ViewType.Folder) {
					continue;
				}
				if (wanted != null && type != IDataSourceViewGetter.ViewType.Image) {
					continue;
				}
				count++;
				if (first == null && type == IDataSourceViewGetter.ViewType.Image) {
					first = child.get(DTId.class, null);
				}
			}
			final Id preview = first;
			final int files = count;
			mMain.post(() -> {
				if (!id.equals(mDirectory)) {
					return;
				}
				mName.setText(name + " (" + files + ")");
				if (preview != null) {
					mPreview.setImageAsync(pool, preview);
				}
			});
		});
	}
}
