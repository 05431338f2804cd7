/*
 * Shows one project list that the user switches between local and online mode with two tab-like
 * labels. The constructor creates the adapter on the main thread, wires logout, installs a
 * selection state handler, inflates the layout, and hides the mode options when no cloud source
 * exists. It then selects the initial mode and refreshes the data set for it. Online mode shows
 * the list directly when logged in. Otherwise it shows a spinner while the cloud source reports
 * whether it is online, then shows the list or a login view, and falls back to local when that
 * result is an error. Subclasses are told about mode changes and an empty list.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.mvw.modstate.DefaultStateSetter;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.cewe.applib.core.ui.views.LinedTextView;
import de.brilaro.core.log.Log;

import java.util.Arrays;

import std.Result;
import std.concurrent.Exec;

public abstract class ViewProjectsWithoutTabs extends FrameLayout {
	private final ProjectsDataSet mProjectsDataSet;
	private final ProjectScrollViewFactory.AbsProjectScrollView mScrollView;
	private final LinedTextView mvLocalProjects;
	private final LinedTextView mvOnlineProjects;
	private final ViewGroup mListFrame;
	private final ViewGroup mOptionsFrame;
	private final ViewGroup mOuterFrame;
	private final AbsAnalyticsCewe mAnalyticsCewe;
	/**
	 * Current mode. It is read when an asynchronous online check returns, so a late result cannot
	 * override a switch to local.
	 */
	private boolean mLocalMode;
	/**
	 * True until the first online refresh. Every local selection resets it, so the next online
	 * visit refreshes once more.
	 */
	private boolean mFirstOnlineRefresh = true;
	private AdapterProjects mAdapter;
	private boolean mBusy;
	/**
	 * Created the first time busy is set, then reused.
	 */
	private ProgressBar mProgress;

	public ViewProjectsWithoutTabs(Context context,
								   ProjectScrollViewFactory projectScrollViewFactory,
								   ProjectsDataSet projectsDataSet,
								   AbsAnalyticsCewe analytics,
								   ProjectType[] visibleProjectTypes,
								   boolean initialLocalMode) {
		super(context);

		mProjectsDataSet = projectsDataSet;
		mScrollView = projectScrollViewFactory.create();
		try {
			// The adapter is created inside main.ran. If that call is interrupted, the exception
			// is only printed and construction continues.
			main.ran(() -> {
				mScrollView.setAdapter(mAdapter = new AdapterProjects(projectsDataSet, analytics, this::onEmptyProjectsViewShown, visibleProjectTypes));
				// On logout, both sides are refreshed and the view switches to local via main.run.
				// The cloud source is then logged out, and asNullable's result is used without a
				// null check.
				mAdapter.setOnClickLogout(() -> {
					main.run(() -> {
						mProjectsDataSet.refresh(true, true);
						setLocalMode(true);
					});
					ISourceManager.ISource source = SM.get().getSourceBySourceId("SourceCWCloud").asNullable();
					source.logout(UIController.getInstance(getContext()));
				});
			});


		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Restoring a view's state only deselects it. The other hooks do nothing, and onTouchEvent
		// returns false so touches are left unconsumed.
		mScrollView.getModview().setDefaultStateHandler(new DefaultStateSetter() {
			@Override
			public boolean isAllowedToClearAllStates() {
				return true;
			}

			@Override
			public void clearAllStates() {

			}

			@Override
			public void restoreState(View v) {
				v.setSelected(false);
			}

			@Override
			public boolean onTouchEvent(MotionEvent ev) {
				return false;
			}

			public void destroy() {
			}
		});

		mAnalyticsCewe = analytics;

		// Inflated without a parent, so its layout params come from the addView call below.
		mOuterFrame = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.project_list, null);
		mOptionsFrame = (ViewGroup) mOuterFrame.findViewById(R.id.options_frame);
		mvLocalProjects = (LinedTextView) mOuterFrame.findViewById(R.id.local_projects);
		mvOnlineProjects = (LinedTextView) mOuterFrame.findViewById(R.id.online_projects);

		mListFrame = (ViewGroup) mOuterFrame.findViewById(R.id.list_frame);

		addView(mOuterFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mvLocalProjects.setOnClickListener(vh -> selectLocalProjects(vh));
		mvOnlineProjects.setOnClickListener(view -> selectOnlineProjects(view));

		if (!SM.get().getSourceBySourceId("SourceCWCloud").isPresent()) {
			// no cloud source so we can not get remote projects
			mOptionsFrame.setVisibility(View.GONE);
		}

		if (initialLocalMode) {

			selectLocalProjects(mvLocalProjects);
		} else {
			selectOnlineProjects(mvOnlineProjects);
		}
		// The two flags are the mode and its negation, so only one of them is true here. The
		// logout path passes true for both.
		mProjectsDataSet.refresh(initialLocalMode, !initialLocalMode);

		Log.d(getClass(), "Constructed");
	}

	/**
	 * Arrays.equals compares contents, so an equal array returns early. Otherwise the types are
	 * pushed, busy is cleared, and the view mode for the current mode is applied again.
	 */
	public void setVisibleTypes(ProjectType... visibleProjectTypes) {
		if (Arrays.equals(visibleProjectTypes, ((AdapterProjects) mScrollView.getAdapter()).getVisibleTypes())) {
			// nothing has changed
			return;
		}
		((AdapterProjects) mScrollView.getAdapter()).setVisibleTypes(visibleProjectTypes);
		setBusy(false);

		if (mLocalMode) {
			((AdapterProjects) mScrollView.getAdapter()).setViewMode(AdapterProjects.ViewMode.LOCAL);
		} else {
			((AdapterProjects) mScrollView.getAdapter()).setViewMode(AdapterProjects.ViewMode.ONLINE);
		}
	}


	/**
	 * Clears busy, then reselects the requested mode with the same steps as a click on its label.
	 */
	public void setLocalMode(boolean initialLocalMode) {
		setBusy(false);

		if (initialLocalMode) {
			selectLocalProjects(mvLocalProjects);
		} else {
			selectOnlineProjects(mvOnlineProjects);
		}
	}

	private void selectLocalProjects(View view) {
		mLocalMode = true;
		mFirstOnlineRefresh = true;

		setBusy(false);

		mAdapter.setViewMode(AdapterProjects.ViewMode.LOCAL);
		onChangeViewMode(true);
		// Drops any login view or spinner left by online mode before the scroll view is added
		// again.
		mListFrame.removeAllViews();
		mListFrame.setBackgroundColor(0xFFFFFFFF);
		mListFrame.addView(mScrollView.getThis());

		mvLocalProjects.setUnderLineColor(getContext().getResources().getColor(R.color.cd_main));
		mvLocalProjects.setTextColor(getContext().getResources().getColor(R.color.cd_main));
		mvOnlineProjects.setTextColor(Color.DKGRAY);

		mvLocalProjects.showUnderline(true);
		mvOnlineProjects.showUnderline(false);
		mvLocalProjects.invalidate();
		mvOnlineProjects.invalidate();
	}

	private void selectOnlineProjects(View view) {
		mLocalMode = false;

		setBusy(false);

		onChangeViewMode(false);
		// The frame stays empty here; setupRemote adds the scroll view or login view once the
		// online status is known.
		mListFrame.removeAllViews();
		mListFrame.setBackgroundColor(getContext().getResources().getColor(R.color.background_section));

		mvOnlineProjects.setUnderLineColor(getContext().getResources().getColor(R.color.cd_main));
		mvOnlineProjects.setTextColor(getContext().getResources().getColor(R.color.cd_main));
		mvLocalProjects.setTextColor(Color.DKGRAY);

		mvLocalProjects.showUnderline(false);
		mvOnlineProjects.showUnderline(true);
		mvLocalProjects.invalidate();
		mvOnlineProjects.invalidate();

		// Null means no cloud source is registered, in which case local mode is selected instead.
		SourceCWCloud cwCloudSource = (SourceCWCloud) SM.get().getSourceBySourceId("SourceCWCloud").asNullable();
		if (cwCloudSource == null) {
			//not possible to switch to this mode
			this.selectLocalProjects(null);
		} else {
			// A logged-in data set is treated as online without asking the source.
			if (mProjectsDataSet.getRemoteState() == ProjectsDataSet.RemoteState.LOGGED_IN) {
				setupRemote(Boolean.TRUE);
			} else {
				setBusy(true);
				// The online result arrives on the main thread. An error becomes null, which makes
				// setupRemote fall back to local.
				cwCloudSource.isOnline(UIController.getInstance(getContext()), true).whenDone(Exec.inMain(), task -> {
					if (mLocalMode) {
						// state has changed in the meanwhile
						return Result.none();
					}
					setupRemote(task.hasErr() ? null : task.get());
					return Result.none();
				}).whenDone(Exec.inMain(), ah -> {
					return ah;
				});
			}

		}
	}

	public boolean isLocalMode() {
		return mLocalMode;
	}

	/**
	 * null falls back to local. true shows the list, refreshing only on the first online visit
	 * since the last local selection. false shows a login view. Example: entering online twice
	 * without visiting local refreshes only the first time.
	 */
	protected void setupRemote(Boolean isOnline) {
		if (isOnline == null) {
			//not possible to switch to this mode
			this.selectLocalProjects(null);
		} else {
			setBusy(false);
			mLocalMode = false;
			if (isOnline) {
				// setup list of remote projects
				if (mFirstOnlineRefresh) {
					mAdapter.refresh(false, true);
					mFirstOnlineRefresh = false;
				}
				onChangeViewMode(false);
				mAdapter.setViewMode(AdapterProjects.ViewMode.ONLINE);
				// The frame was emptied in selectOnlineProjects, and the spinner was removed by
				// setBusy(false) above, so only the list is shown.
				mListFrame.addView(mScrollView.getThis());
			} else {
				// show login option
				ViewCmpLogin loginView = new ViewCmpLogin(getContext()) {
					@Override
					protected void onLogin() {
						onChangeViewMode(false);
						mAdapter.refresh(false, true);
						// Clearing the flag after this refresh stops a second refresh if the
						// reselection below reaches setupRemote with true.
						mFirstOnlineRefresh = false;
						selectOnlineProjects(null);
					}
				};
				mListFrame.addView(loginView);
				onChangeViewMode(false);
			}
		}
	}

	public void exitActionMode() {
		if (mScrollView != null) {
			mScrollView.clearSelection();
		}
	}


	protected abstract void onChangeViewMode(boolean localMode);

	protected abstract void onEmptyProjectsViewShown();

	/**
	 * Busy hides the scroll view and centres a 48dp indeterminate spinner in the list frame. The
	 * spinner is first detached from any old parent, because adding a view that already has a
	 * parent throws. Not busy shows the scroll view again and removes the spinner.
	 */
	public void setBusy(boolean busy) {
		mBusy = busy;
		if (mBusy) {
			mScrollView.getThis().setVisibility(View.GONE);
			if (mProgress == null) {
				mProgress = new ProgressBar(getContext());
				mProgress.setIndeterminate(true);
			}
			LayoutParams lp = new LayoutParams(UIProperties.dipToPix(48), UIProperties.dipToPix(48));
			lp.gravity = Gravity.CENTER;
			if (mProgress != null && mProgress.getParent() != null) {
				((ViewGroup) mProgress.getParent()).removeView(mProgress);
			}
			mListFrame.addView(mProgress, lp);
		} else {
			mScrollView.getThis().setVisibility(View.VISIBLE);
			mListFrame.removeView(mProgress);
		}
	}

	/**
	 * A one-method callback with the same signature as the abstract onEmptyProjectsViewShown.
	 */
	interface ListenerOnEmptyProjectsShown {
		void onEmptyProjectsViewShown();
	}

}
