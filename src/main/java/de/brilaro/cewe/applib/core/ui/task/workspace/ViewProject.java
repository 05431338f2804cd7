package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.project.PhotoworldProjectType;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.projectmanager.meta.DTProjectType;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.Id;

/**
 * A tile of the project list: teaser image, name, type and last save, and a menu button whose popup
 * menu the subclasses fill with the actions of a local or a remote project.
 */
public abstract class ViewProject extends LinearLayout {
	private final AbsAnalyticsCewe mAnalytics;
	private final ServiceProjects mServiceProjects;
	private final ProjectsDataSet mDataSet;

	protected final int mImagePreviewSize;
	protected final SimpleDateFormat mSdf;

	private final ImageView mImagePreview;
	private final TextView mTextTitle;
	private final TextView mTextDescription;
	private final TextView mTextLastSaved;
	private final TextView mButtonMenu;

	private ViewModel mModel;

	public ViewProject(Context context, AbsAnalyticsCewe analytics, ServiceProjects serviceProjects, ProjectsDataSet dataSet) {
		super(context);
		mAnalytics = analytics;
		mServiceProjects = serviceProjects;
		mDataSet = dataSet;
		mImagePreviewSize = UIProperties.dipToPix(96);
		mSdf = createDateFormat(context);

		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int pad = UIProperties.dipToPix(8);
		setPadding(pad, pad, pad, pad);

		mImagePreview = new ImageView(context);
		mImagePreview.setScaleType(ImageView.ScaleType.CENTER);
		addView(mImagePreview, new LayoutParams(mImagePreviewSize, mImagePreviewSize));

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		texts.setPadding(pad, 0, pad, 0);
		mTextTitle = new TextView(context);
		mTextTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		mTextDescription = new TextView(context);
		mTextLastSaved = new TextView(context);
		texts.addView(mTextTitle);
		texts.addView(mTextDescription);
		texts.addView(mTextLastSaved);
		addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		// the icon with its word below
		mButtonMenu = new TextView(context);
		mButtonMenu.setText(R.string.pm_tile_menu);
		mButtonMenu.setGravity(Gravity.CENTER);
		mButtonMenu.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.global_icon_menu_project, 0, 0);
		mButtonMenu.setOnClickListener(v -> openMenu());
		addView(mButtonMenu, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * The resource's date pattern; an invalid pattern falls back to the default format.
	 */
	private static SimpleDateFormat createDateFormat(Context context) {
		try {
			return new SimpleDateFormat(context.getString(R.string.pm_tile_lastsavedat_datepattern));
		} catch (IllegalArgumentException e) {
			LoggerFactory.getLogger(ViewProject.class).error("the date pattern is wrong", e);
			return new SimpleDateFormat();
		}
	}

	public void setModel(ViewModel model) {
		mModel = model;
		populateView();
	}

	public ViewModel getModel() {
		return mModel;
	}

	protected DTO getModelDTO() {
		return mModel == null ? null : mModel.getDTO();
	}

	/**
	 * Fills the tile from the model; an unnamed project shows the "unnamed" title.
	 */
	protected void populateView() {
		DTO dto = getModelDTO();
		if (dto == null) {
			return;
		}
		String title = dto.get(DTDisplayName.class, "");
		populateView(title.isEmpty() ? getContext().getString(R.string.as_title_project_unnamed) : title);
	}

	/**
	 * Fills the tile from the model with the given title.
	 */
	protected void populateView(String title) {
		DTO dto = getModelDTO();
		mTextTitle.setText(title);
		if (dto == null) {
			return;
		}
		mTextDescription.setText(getProjectDescription(getContext(), dto));
		long lastMod = dto.get(DTLastMod.class, 0L);
		mTextLastSaved.setText(lastMod > 0 ? formatTimestamp(mSdf, new Date(lastMod)) : "");
	}

	/**
	 * The local project id: the last segment of the row's id, null while no model is bound.
	 */
	protected String getProjectId() {
		DTO dto = getModelDTO();
		if (dto == null) {
			return null;
		}
		Id id = dto.get(DTId.class, null);
		return id == null ? null : id.getLastSegment();
	}

	/**
	 * The id the service jobs of this tile work on.
	 */
	protected abstract String getPrimaryProjectId();

	protected List<String> getProjectIds() {
		return Collections.singletonList(getPrimaryProjectId());
	}

	protected ProjectType getProjectType() {
		DTO dto = getModelDTO();
		if (dto == null) {
			return null;
		}
		return ProjectType.fromId(dto.get(DTProjectType.class, ""));
	}

	protected ServiceProjects getServiceProjects() {
		return mServiceProjects;
	}

	protected AbsAnalyticsCewe getAnalytics() {
		return mAnalytics;
	}

	protected ProjectsDataSet getDataSet() {
		return mDataSet;
	}

	protected ImageView getImagePreview() {
		return mImagePreview;
	}

	protected int getImageMissingRes() {
		return R.drawable.global_project_no_image;
	}

	private void openMenu() {
		PopupMenu menu = new PopupMenu(getContext(), mButtonMenu);
		onOpenMenu(menu);
		menu.show();
	}

	/**
	 * Subclasses add their actions to the tile's popup menu.
	 */
	protected void onOpenMenu(PopupMenu menu) {
	}

	/**
	 * Asks before deleting, naming the cloud for a remote project; as the details view, only the
	 * device copy of a local project goes (an id no local project has is deleted in the cloud).
	 */
	protected void onDelete(boolean remote) {
		DTO dto = getModelDTO();
		String title = dto == null ? "" : dto.get(DTDisplayName.class, "");
		String statement = remote
				? getContext().getString(R.string.pm_msg_reallydelete_on_cewe_myphotos, title)
				: getContext().getString(R.string.pm_msg_reallydelete, title);
		final String projectId = getPrimaryProjectId();
		DialogBuilderFactory.showNoYesDialog(getContext(), null, TextRes.from(statement), Dialog::dismiss_2, dialog -> {
			dialog.dismiss_2();
			mServiceProjects.delete(projectId, true);
			mDataSet.delete(projectId, true);
		});
	}

	public static String formatTimestamp(SimpleDateFormat sdf, Date date) {
		synchronized (sdf) {
			return sdf.format(date);
		}
	}

	/**
	 * The project's type as the user reads it; empty for an unknown type.
	 */
	public static String getProjectDescription(Context context, DTO dto) {
		ProjectType type = ProjectType.fromId(dto.get(DTProjectType.class, ""));
		if (type == null || type == ProjectType.DAMAGED) {
			return "";
		}
		return ViewWorkspace.getProjectTypeName(context, type);
	}

	public static String getLocalizedProjectType(Context context, PhotoworldProjectType type) {
		return ViewWorkspace.getProjectTypeName(context, ProjectType.fromId(type.getId()));
	}

	/**
	 * Replays the project's failed job; the failure it ended with is logged.
	 */
	public static void onRetry(Context context, ServiceProjects serviceProjects, String projectId, Throwable failReason) {
		if (failReason != null) {
			LoggerFactory.getLogger(ViewProject.class).info("retrying " + projectId + " after: " + failReason);
		}
		serviceProjects.retry(projectId);
	}
}
