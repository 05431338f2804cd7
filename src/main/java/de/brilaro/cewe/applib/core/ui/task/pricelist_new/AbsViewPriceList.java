/*
 * Shows the price list as a stepwise FrameLayout: a category list first, then format or type,
 * paper, cover or size, and finally prices. Each of these views is built by ViewCreatorPricelist
 * from the shared PriceListState. setup loads the article provider and helpers inside a waiting
 * dialog. It then builds the category list on the main thread and jumps to the next step when a
 * category is preselected or only one remains. switchToNextSubView and switchToPreviousSubView
 * move the state one step at a time and skip steps whose creator returns no view. Going back past
 * the first step hands control to a callback from the caller. The category limits and the
 * preselection are kept across restarts as enum ordinals in a Bundle.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.views.ViewContainerFragmentLike;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.TriggerCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbsViewPriceList extends FrameLayout {

	private ViewContainerFragmentLike mMainLayout;
	/**
	 * Signalled once the category list is in place; it is built with main::runLater as its
	 * dispatcher.
	 */
	private TriggerCondition mLoaded = new TriggerCondition(main::runLater);
	private ArticleCategory mPreselectedCategory;
	/**
	 * The categories as passed in, before filtering. onSaveInstanceState stores this list, and
	 * back navigation filters it again before showing it.
	 */
	private List<PriceListCategories> mCategories;
	private ArticleProvider mArticleProvider;
	/**
	 * Holds the current step and the chosen category. Forward and backward navigation both read it
	 * and move it along.
	 */
	private PriceListState mCurrentState;
	private StringProviderPriceList mStringProvider;
	private ViewCreatorPricelist mViewCreator;

	private CWProject mProject;

	public AbsViewPriceList(Context context) {
		this(context, null);
	}

	public AbsViewPriceList(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AbsViewPriceList(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setBackgroundColor(Color.WHITE);
	}

	/**
	 * Runs the full setup through the other constructor first and only then stores the project,
	 * which getProject and onSaveInstanceState read.
	 */
	public AbsViewPriceList(Context context, String projectId, List<PriceListCategories> limitToCategories, ArticleCategory preselectedCategory, CWProject project, View... optionalButtonBar) throws SwitchingException {
		this(context, projectId, limitToCategories, preselectedCategory, optionalButtonBar);
		mProject = project;
	}

	public AbsViewPriceList(Context context, String projectId, List<PriceListCategories> limitToCategories, ArticleCategory preselectedCategory, View... optionalButtonBar) throws SwitchingException {
		this(context);

		setup(limitToCategories, preselectedCategory);
	}

	protected abstract IPriceListSpecifics getPriceListSpecifics();

	public void setup(List<PriceListCategories> limitToCategories, ArticleCategory preselectedCategory) {
		// Helpers are created inside the waiting dialog's runnable. View work is passed to
		// main.ran, whose InterruptedException is caught below.
		WaitingDialog.forRunnable(getContext(), false, null, () -> {
			try {
				mArticleProvider = AbsApplicationCewe.getCeweResources(getContext()).getArticleProvider();


				mPreselectedCategory = preselectedCategory;
				mCurrentState = new PriceListState();
				mStringProvider = new StringProviderPriceList(getContext());
				mViewCreator = new ViewCreatorPricelist(getContext(), mStringProvider, mArticleProvider, getPriceListSpecifics());
				mCategories = limitToCategories;

				// Only categories that have a view creator and at least one supported article are
				// listed.
				List<PriceListCategories> priceListCategories = removeUnsupportedCategories(limitToCategories);


				main.ran(() -> {
					removeAllViews();

					// Picking a category resets the step to CATEGORIES, so the forward switch
					// starts again at format or type.
					ListView categoryList = mViewCreator.createCategoryView(priceListCategories, newCategory -> {
						mCurrentState.setCurrentState(PriceListState.CurrentState.CATEGORIES);
						mCurrentState.setPriceListCategory(newCategory);
						switchToNextSubView();
					});
					mMainLayout = new ViewContainerFragmentLike(getContext());

					mMainLayout.addMainView(categoryList);
					// Maps the preselected article category to its price list category; for
					// example, A4 gives PHOTOBOOK.
					PriceListCategories categoryToSelect = getCategoryToSelect(mPreselectedCategory);
					// check if we need to preselect a category. This also preselects categories if there is only one to choose from
					if (categoryToSelect == null && priceListCategories.size() == 1) {
						categoryToSelect = priceListCategories.get(0);
					}


					addView(mMainLayout);
					// Signalled only after mMainLayout has been added, because anything waiting on
					// it may use the layout.
					mLoaded.signal();
					configureActionBar(R.string.nav_prices);

					// Preselection jumps ahead without animation, then checks the matching row so
					// the list shows the choice.
					if(categoryToSelect != null) {
						mCurrentState.setCurrentState(PriceListState.CurrentState.CATEGORIES);
						mCurrentState.setPriceListCategory(categoryToSelect);
						switchToNextSubView(false);
						// preselect view
						categoryList.setItemChecked(priceListCategories.indexOf(categoryToSelect), true);
					}
				});
			} catch (InterruptedException e) {
				// interrupted while waiting for the main thread, setup is abandoned
			}
		});
	}

	/**
	 * Restores the values written by bundleViewSettings. The null check on "selected" is needed
	 * because getInt returns 0 for a missing key, and 0 is also a valid ordinal. Saved ordinals
	 * map back correctly only while the enum constants keep their order.
	 */
	public void setup(Bundle savedInstanceState) {
		setup(
				Collections.map(savedInstanceState.getIntegerArrayList("cats"), integer -> PriceListCategories.values()[integer]),
				savedInstanceState.get("selected") != null ? ArticleCategory.values()[savedInstanceState.getInt("selected")] : null);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The cast holds only for state made by onSaveInstanceState, which wraps the parent state
		// under "super". setup then rebuilds the views from the saved settings.
		Bundle bundle = (Bundle) state;
		Parcelable superState = bundle.getParcelable("super");
		super.onRestoreInstanceState(superState);
		setup(bundle);
	}

	/**
	 * Writes the category limits as ordinals under "cats" and the preselection ordinal under
	 * "selected". A null bundle is replaced by a new one. A null preselection leaves "selected"
	 * out, which setup(Bundle) reads as no preselection.
	 */
	public static Bundle bundleViewSettings(Bundle bundle, List<PriceListCategories> limitToCategories, ArticleCategory preselectedCategory) {
		if (bundle == null) {
			bundle = new Bundle();
		}
		bundle.putIntegerArrayList("cats", (ArrayList<Integer>) Collections.map(limitToCategories, PriceListCategories::ordinal));
		if (preselectedCategory != null) {
			bundle.putInt("selected", preselectedCategory.ordinal());
		}
		return bundle;
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle bundle = new Bundle();
		Parcelable superState = super.onSaveInstanceState();
		bundle.putParcelable("super", superState);
		bundleViewSettings(bundle, mCategories, mPreselectedCategory);
		if (mProject != null) {
			bundle.putString("project", mProject.getId());
		}
		return bundle;
	}

	private void configureActionBar(int resIndex) {
		String title = getContext().getResources().getString(resIndex);
		configureActionBar(title);
	}

	/**
	 * A null title leaves the bar unchanged. The context must resolve to an AppCompatActivity,
	 * otherwise the cast throws ClassCastException. An activity without a support action bar is
	 * skipped.
	 */
	private void configureActionBar(String title) {
		if (title == null) {
			return;
		}
		AppCompatActivity activity = (AppCompatActivity) UtilsAndroid.contextToActivity(getContext());
		ActionBar supportActionBar = activity.getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.setTitle(title);
		}
	}

	public interface IStringProviderPriceList {

		String getPriceString(int cassettes, boolean cost);

		String getStringForArticle(int articleId);

		String getPriceString(ArticleCategory... articleCategories);

		String getStringResource(final int resId);

		String getStringForProductCEWE(PriceListCategories priceListCategory);

		String getStringForProductCEWE(ArticleCategory articleCategory);
	}

	/**
	 * Returns the first constant, in declaration order, whose article categories include the given
	 * one, or null if none does.
	 */
	private PriceListCategories getCategoryToSelect(ArticleCategory articleCategory) {
		for (PriceListCategories priceListCategory : PriceListCategories.values()) {
			if (Arrays.toList(priceListCategory.getArticleCategories()).contains(articleCategory)) {
				return priceListCategory;
			}

		}
		return null;
	}

	private void switchToNextSubView() {
		switchToNextSubView(true);
	}

	/**
	 * Animations are turned off only around this one addSubView and turned on again afterwards, so
	 * later transitions still animate.
	 */
	private void showView(boolean animated, View view, UIStates.UIDirection direction, String title) {
		main.run(() -> {
			if (!animated) {
				mMainLayout.disableAnimations();
			}
			mMainLayout.addSubView(view, direction);
			configureActionBar(title);
			mMainLayout.enableAnimations();
		});
	}

	/**
	 * Builds and shows the view for the step after the current one, through
	 * UIController.asyncViewInit. The flag is shared by the callbacks of the view built in this
	 * call, so only its first selection moves forward; each call gets a fresh flag. The state is
	 * set before the creator runs, so the creator builds for the step being entered.
	 */
	private void switchToNextSubView(boolean animated) {
		AtomicBoolean btnPressed = new AtomicBoolean(false);
		UIStates.UIDirection direction = UIStates.UIDirection.Forward;
		UIController.asyncViewInit(() -> {
			View nextView;
			String titleForWeiter;

			// each step falls through to the next one if it has no view to show
			switch (mCurrentState.getCurrentState()) {
				case CATEGORIES:
					mCurrentState.setCurrentState(PriceListState.CurrentState.FORMAT_OR_TYPE);

					nextView = mViewCreator.createFormatOrTypeView(mCurrentState, newNumberOfCassettes -> {
						if (!btnPressed.compareAndSet(false, true)) {
							return;
						}
						switchToNextSubView();
					});
					// A null view leaves the state moved on and falls into the next case. For
					// example, with no format view the state moves to PAPER and the paper view
					// appears.
					if (nextView != null) {
						titleForWeiter = mViewCreator.getTitleForState(mCurrentState);
						showView(animated, nextView, direction, getTitleResId(titleForWeiter));
						break;
					}
				case FORMAT_OR_TYPE:
					mCurrentState.setCurrentState(PriceListState.CurrentState.PAPER);

					nextView = mViewCreator.createPaperView(mCurrentState, newPaperData -> {
						if (!btnPressed.compareAndSet(false, true)) {
							return;
						}
						switchToNextSubView();
					});
					if (nextView != null) {
						titleForWeiter = mViewCreator.getTitleForState(mCurrentState);
						showView(animated, nextView, direction, getTitleResId(titleForWeiter));
						break;
					}
				case PAPER:
					mCurrentState.setCurrentState(PriceListState.CurrentState.COVER_OR_SIZE);

					nextView = mViewCreator.createCoverOrSizeView(mCurrentState, newCoverData -> {
						if (!btnPressed.compareAndSet(false, true)) {
							return;
						}
						switchToNextSubView();
					});

					if (nextView != null) {
						titleForWeiter = mViewCreator.getTitleForState(mCurrentState);

						showView(animated, nextView, direction, getTitleResId(titleForWeiter));

						break;
					}
				case COVER_OR_SIZE:
					// This is the last step. A null price view shows nothing and leaves the state
					// at PRICELIST, where a further forward call matches no case.
					mCurrentState.setCurrentState(PriceListState.CurrentState.PRICELIST);

					nextView = mViewCreator.createPriceListView(mCurrentState, newNumberOfCassettes2 -> {
						if (!btnPressed.compareAndSet(false, true)) {
							return;
						}
						switchToNextSubView();
					});

					if (nextView != null) {
						titleForWeiter = mViewCreator.getTitleForState(mCurrentState);

						showView(animated, nextView, direction, getTitleResId(titleForWeiter));
					}
			}
		});
	}


	/**
	 * Mirrors the forward switch in reverse. Each case moves the state back one step and shows
	 * that view in the Backward direction through main.runNow, and it falls further back when the
	 * creator returns null. Unlike forward navigation, these callbacks have no one-shot guard.
	 */
	public void switchToPreviousSubView(Runnable previousViewNotAvailableCallback) {
		UIStates.UIDirection direction = UIStates.UIDirection.Backward;
		UIController.asyncViewInit(() -> {
			View nextView;
			String titleForWeiter;
			switch (mCurrentState.getCurrentState()) {
				case PRICELIST:
					mCurrentState.setCurrentState(PriceListState.CurrentState.COVER_OR_SIZE);
					nextView = mViewCreator.createCoverOrSizeView(mCurrentState, newViewState -> {
						switchToNextSubView();
					});
					if (nextView != null) {
						titleForWeiter = getTitleResId(mViewCreator.getTitleForState(mCurrentState));
						String finalTitleForWeiter = titleForWeiter;
						View finalNextView = nextView;
						main.runNow(() -> {
							mMainLayout.addSubView(finalNextView, direction);
							configureActionBar(finalTitleForWeiter);
						});
						return;
					}
				case COVER_OR_SIZE:
					mCurrentState.setCurrentState(PriceListState.CurrentState.PAPER);
					nextView = mViewCreator.createPaperView(mCurrentState, newViewState -> {
						switchToNextSubView();
					});
					if (nextView != null) {
						titleForWeiter = getTitleResId(mViewCreator.getTitleForState(mCurrentState));
						String finalTitleForWeiter = titleForWeiter;
						View finalNextView = nextView;
						main.runNow(() -> {
							mMainLayout.addSubView(finalNextView, direction);
							configureActionBar(finalTitleForWeiter);
						});
						return;
					}
				case PAPER:
					mCurrentState.setCurrentState(PriceListState.CurrentState.FORMAT_OR_TYPE);
					nextView = mViewCreator.createFormatOrTypeView(mCurrentState, newViewState -> {
						switchToNextSubView();
					});
					if (nextView != null) {
						titleForWeiter = getTitleResId(mViewCreator.getTitleForState(mCurrentState));
						String finalTitleForWeiter = titleForWeiter;
						View finalNextView = nextView;
						main.runNow(() -> {
							mMainLayout.addSubView(finalNextView, direction);
							configureActionBar(finalTitleForWeiter);
						});
						return;
					}
				case FORMAT_OR_TYPE:
					// The category list is offered again only on non-tablet layouts and only when
					// no category came from the article preselection. Otherwise, and also from
					// CATEGORIES, the code reaches the callback below.
					if (!mMainLayout.isTabletView() && getCategoryToSelect(mPreselectedCategory) == null) {
						mCurrentState.setCurrentState(PriceListState.CurrentState.CATEGORIES);
						titleForWeiter = getTitleResId(mViewCreator.getTitleForState(mCurrentState));
						nextView = mViewCreator.createCategoryView(removeUnsupportedCategories(mCategories), newViewState -> {
							mCurrentState.setPriceListCategory(newViewState);
							switchToNextSubView();
						});

						String finalTitleForWeiter = titleForWeiter;
						View finalNextView = nextView;
						main.runNow(() -> {
							mMainLayout.addSubView(finalNextView, direction);
							configureActionBar(finalTitleForWeiter);
						});
						return;
					}
			}
			// Reached when there is no earlier step to show, so the caller's callback decides what
			// back does.
			main.runNow(previousViewNotAvailableCallback);
		});

	}

	protected boolean isCloseButtonVisible() {
		return true;
	}

	/**
	 * Keeps the input order and any duplicates. A category stays when getPriceListSpecifics
	 * reports a view creator for it and any of its article categories has at least one supported
	 * article. The labelled continue stops checking further article categories once one qualifies.
	 */
	private List<PriceListCategories> removeUnsupportedCategories(List<PriceListCategories> categories) {
		List<PriceListCategories> out = new ArrayList<>();
		outer_for:
		for (PriceListCategories category : categories) {
			// skip categories without a view creator
			if (!getPriceListSpecifics().isViewCreatorAvailable(category)) {
				continue;
			}

			for (ArticleCategory articleCategory : category.getArticleCategories()) {
				if (ProjectSpecifics.getSupportedArticles(getContext(), articleCategory).size() > 0) {
					out.add(category);
					continue outer_for;
				}
			}
		}
		return out;
	}

	/**
	 * A hook for subclasses to map the title from the view creator. By default the title passes
	 * through unchanged.
	 */
	protected String getTitleResId(String defaultTitle) {
		return defaultTitle;
	}

	/**
	 * Passes backbutton event to the view and returns true if the backbutton is consumed.
	 *
	 * @return always true
	 */
	public boolean dispatchBackButtonClick(Runnable fallback) {
		switchToPreviousSubView(fallback);
		return true;
	}

	public CWProject getProject() {
		return mProject;
	}
}
