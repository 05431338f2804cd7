/*
 * Provides one pager page per tab, each showing the workspace projects of that tab's project
 * types. A ViewPager calls getCount and getPageTitle to read the tab list, and calls
 * instantiateItem and destroyItem as pages come and go. Each page is a scroll view from the
 * factory, bound to its own AdapterProjects over the shared data set. Weak references to the
 * created scroll views let clearAllSelections reach every live page without keeping removed pages
 * in memory.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import de.brilaro.android.core.ui.mvw.modstate.DefaultStateSetter;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AdapterPageWorkspace extends PagerAdapter {

    /**
     * One tab of the pager: its name becomes the page title and its type array is the filter
     * handed to that page's AdapterProjects.
     */
    public static final class ViewModelTab {

        private final String mName;
        private final ProjectType[] mTypes;
        private int mEntries;

        ViewModelTab(final String name, final ProjectType... types) {
            this.mName = name;
            this.mTypes = types;
        }

        /**
         * Takes the type array from the category; for ProjectCategory.DAMAGED that array is empty,
         * so a page built from it matches no project type.
         */
        ViewModelTab(final String name, final ProjectCategory category) {
            this.mName = name;
            this.mTypes = category.getTypes();
        }

        ProjectType[] getTypes() {
            return this.mTypes;
        }

        String getName() {
            return this.mName;
        }

        public void setEntries(final int entries) {
            this.mEntries = entries;
        }

        public int getEntries() {
            return this.mEntries;
        }
    }

    private final ProjectsDataSet mProjectsDataSet;
    private final AbsAnalyticsCewe mAnalyticsCewe;
    private final List<AdapterPageWorkspace.ViewModelTab> mTabs;

    private final ProjectScrollViewFactory mScrollViewFactory;
    /**
     * Weak references to every scroll view this adapter has created, so a page the pager has
     * dropped can be garbage-collected; cleared entries are pruned in instantiateItem and
     * clearAllSelections.
     */
    private final Collection<WeakReference<ProjectScrollViewFactory.AbsProjectScrollView>> mProjectScrollViews;

    public AdapterPageWorkspace(final ProjectScrollViewFactory scrollViewFactory, final ProjectsDataSet dataset, final AbsAnalyticsCewe analyticsCewe,
                                final List<AdapterPageWorkspace.ViewModelTab> tabs) {
        this.mProjectsDataSet = dataset;
        this.mTabs = tabs;
        this.mAnalyticsCewe = analyticsCewe;
        this.mScrollViewFactory = scrollViewFactory;
        this.mProjectScrollViews = new LinkedList<>();
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return view == object;
    }

    @Override
    public MVW_BasicScrollList instantiateItem(final ViewGroup container, final int position) {
        AdapterPageWorkspace.ViewModelTab tab = this.mTabs.get(position);

        // Every call builds a new scroll view and a new AdapterProjects restricted to the tab's
        // types; null is passed as the empty-list listener, so showing the empty row triggers no
        // callback here.
        ProjectScrollViewFactory.AbsProjectScrollView projectScrollView = this.mScrollViewFactory.create();
        AdapterProjects listAdapter = new AdapterProjects(this.mProjectsDataSet, this.mAnalyticsCewe, null, tab.getTypes());

        projectScrollView.setAdapter(listAdapter);

        int wc = ViewGroup.LayoutParams.MATCH_PARENT;
        container.addView(projectScrollView.getThis(), new ViewGroup.LayoutParams(wc, wc));
        // The state handler only resets a view to unselected on restore, never consumes touch
        // events and always allows clearing, so selection is the only state it touches.
        projectScrollView.getModview().setDefaultStateHandler(new DefaultStateSetter() {
            @Override
            public void clearAllStates() {
                // nothing to do atm.
            }

            @Override
            public void restoreState(final View v) {
                v.setSelected(false);


            }

            @Override
            public boolean onTouchEvent(final MotionEvent me) {
                return false;
            }

            @Override
            public boolean isAllowedToClearAllStates() {
                return true;
            }

            public void destroy() {
                // nothing to do atm.
            }


        });

        // Drops references whose scroll view has already been collected before adding the new one,
        // so the list does not grow with dead entries as pages are created and discarded.
        Iterator<WeakReference<ProjectScrollViewFactory.AbsProjectScrollView>> iter = this.mProjectScrollViews.iterator();
        while (iter.hasNext()) {
            ProjectScrollViewFactory.AbsProjectScrollView newLs = iter.next().get();
            if (newLs == null) {
                iter.remove();
            }
        }
        this.mProjectScrollViews.add(new WeakReference<>(projectScrollView));

        // The cast requires the factory's scroll view to be an MVW_BasicScrollList; any other type
        // fails here with a ClassCastException.
        return (MVW_BasicScrollList) projectScrollView;
    }


    /**
     * Walks the same weak list, pruning collected views and clearing the selection on each live
     * one, so only pages still in memory are affected.
     */
    public void clearAllSelections() {
        Iterator<WeakReference<ProjectScrollViewFactory.AbsProjectScrollView>> iter = this.mProjectScrollViews.iterator();
        while (iter.hasNext()) {
            ProjectScrollViewFactory.AbsProjectScrollView newLs = iter.next().get();
            if (newLs == null) {
                iter.remove();
            } else {
                newLs.clearSelection();
            }

        }
    }


    public void scrollToPosition(int pos, int offset) {
       
    }

    public void enableActionButtons() {
       
    }

    public void disableActionButtons() {
       
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        // Removes the page view from the container; the object is the one instantiateItem
        // returned, so it must also be a View.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return this.mTabs.size();
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        return this.mTabs.get(position).getName();
    }
}
