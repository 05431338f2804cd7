/*
 * Feeds a list view with project rows built from a shared ProjectsDataSet: locally stored and
 * cloud projects, filtered to the visible project types. The constructor registers a listener on
 * the data set, and every local or remote update stores the new list and calls updateModel.
 * updateModel combines the stored lists according to the view mode, adds a login teaser row and an
 * empty-list row where needed, and notifies the list. getItemViewType maps each row's data source
 * id to one of four view types, and getView creates or reuses the matching view and binds the
 * model. destroy must be called to remove the listener the constructor added.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.brilaro.android.core.ui.model.IAdapterViewSize;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;
import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.core.collections.Collections;
import de.brilaro.projectmanager.meta.DTProjectHealthStatus;
import de.brilaro.projectmanager.meta.DTProjectType;

import java.util.ArrayList;
import java.util.List;

import std.Destroyable;
import std.Lang;
import std.Panic;
import std.concurrent.Exec;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.abstractions.dao.DTCount;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.Id;

public class AdapterProjects extends BaseAdapter implements IAdapterViewSize, Destroyable {

    /**
     * Row view types; getViewTypeCount returns the highest value plus one, so all four must stay
     * consecutive from zero.
     */
    private static final int VT_TEASER = 0;
    protected static final int VT_PROJECT_ONLINE = 1;
    protected static final int VT_PROJECT_OFFLINE = 2;
    protected static final int VT_PROJECTS_EMPTY = 3;

    public static final String CMP_DTO_ID_VIEW_LOGIN = "cmp-login";
    public static final String DTO_ID_VIEW_EMPTY = "no-projects";
    private final ProjectsDataSet mProjectsDataSet;
    private final AbsAnalyticsCewe mAnalytics;
    private final CWWorkspace mWorkspace;
    private final ServiceProjects mServiceProjects;
    /**
     * Decides which of the stored lists updateModel includes; it starts at LOCAL, so remote
     * projects show only after setViewMode switches to ALL or ONLINE.
     */
    private ViewMode mViewMode = ViewMode.LOCAL;
    private List<ViewModel> mProjects;

    /**
     * Remote state shown by the teaser row; it is reset to UNKOWN by refresh and replaced when
     * onUpdatedRemote reports a new state.
     */
    private ProjectsDataSet.RemoteState mHeadlineState;

    //Store all local and remote projects, because we may swap between both states.
    private List<DTO> mAllProjectsLocal = Collections.emptyList();
    private List<DTO> mAllProjectsRemote = Collections.emptyList();
    private final ViewProjectsWithoutTabs.ListenerOnEmptyProjectsShown mListenerOnEmptyProjectsShown;
    private ViewModel.ViewModelMode mProjectViewModelMode;
    private final ProjectsDataSet.ProjectDataSetSourceListener mDataSetListener;
    /**
     * Filter for filterViewModels; replacing it via setVisibleTypes takes effect only at the next
     * updateModel.
     */
    private ProjectType[] mVisibleTypes;
    private Runnable mOnClickLogout;

    public AdapterProjects(final ProjectsDataSet dataSet, final AbsAnalyticsCewe analytics, final ViewProjectsWithoutTabs.ListenerOnEmptyProjectsShown
            listenerOnEmptyProjectsShown, final ProjectType... visibleTypes) {
        this.mVisibleTypes = visibleTypes;
        this.mProjects = new ArrayList<>();
        this.mProjectsDataSet = dataSet;
        this.mProjectViewModelMode = ViewModel.ViewModelMode.NORMAL;
        this.mAnalytics = analytics;
        this.mHeadlineState = ProjectsDataSet.RemoteState.UNKOWN;
        this.mListenerOnEmptyProjectsShown = listenerOnEmptyProjectsShown;
        this.mWorkspace = dataSet.getServiceProjects().getWorkspace();
        this.mServiceProjects = dataSet.getServiceProjects();
        this.mDataSetListener = new ProjectsDataSet.ProjectDataSetSourceListener() {
            @Override
            public void onUpdatedLocal(final List<DTO> list) {
                // Stores the new local list and rebuilds the rows at once; the remote list stays
                // as last received, so either update alone refreshes the whole model.
                AdapterProjects.this.mAllProjectsLocal = Collections.newList(list);
                AdapterProjects.this.updateModel();
            }

            @Override
            public void onUpdatedRemote(final List<DTO> list, final ProjectsDataSet.RemoteState remoteState) {
                AdapterProjects.this.mAllProjectsRemote = Collections.newList(list);
                // The remote state arrives with the remote list and feeds the teaser's headline at
                // the next rebuild.
                AdapterProjects.this.mHeadlineState = remoteState;
                AdapterProjects.this.updateModel();
            }

            @Override
            public void onUpdateStart() {
                // nothing to do atm.
            }

            @Override
            public void onUpdateStop() {
                // nothing to do atm.
            }
        };
        this.mProjectsDataSet.addListener(this.mDataSetListener);

        // After registering, reads the current remote state and builds the model once, so the list
        // holds rows before any update arrives. With both stored lists still empty, this first
        // build yields only the empty row.
        this.mHeadlineState = this.mProjectsDataSet.getRemoteState();
        updateModel();
    }

    public void refresh() {
        // Marks the headline as unknown until the data set reports back; the teaser shows that
        // state only at the next updateModel, since refresh itself does not rebuild the rows.
        this.mHeadlineState = ProjectsDataSet.RemoteState.UNKOWN;
        this.mProjectsDataSet.refresh();
    }

    public void refresh(boolean local, boolean online) {
        this.mHeadlineState = ProjectsDataSet.RemoteState.UNKOWN;
        this.mProjectsDataSet.refresh(local, online);
    }

    /**
     * Builds rows for DTOs whose type id matches a visible type and which are not damaged, newest
     * first. Damaged DTOs are left out of that pass and appended afterwards, unsorted, only when
     * ProjectType.DAMAGED is among the visible types. A DTO without a type id reads as the empty
     * string and matches no type.
     */
    private List<ViewModel> filterViewModels(List<DTO> source) {
        List<ViewModel> ret = new ArrayList<>(source.size());
        for (DTO dto : source) {
            String type = dto.get(DTProjectType.class, "");
            DTProjectHealthStatus.ProjectHealthStatus healthStatus = dto.get(DTProjectHealthStatus.class, null);
            for (ProjectType projectType : this.mVisibleTypes) {
                if (type.equals(projectType.getId())) {
                    if (healthStatus != DTProjectHealthStatus.ProjectHealthStatus.DAMAGED) {
                        ret.add(new ViewModel(dto, this.mProjectViewModelMode));

                    }
                }
            }
        }

        // Sorts by last modification in descending order, reading a missing value as 0, so
        // timestamps 100, 300, 200 end up as 300, 200, 100 and undated projects end up last.
        java.util.Collections.sort(ret, (o1, o2) -> Lang.compare(o2.getDTO().
                get(DTLastMod.class, 0L), o1.getDTO()
                .get(DTLastMod.class, 0L)));

        for (ProjectType projectType : this.mVisibleTypes) {
            if (projectType == ProjectType.DAMAGED) {
                for (DTO dto : source) {
                    DTProjectHealthStatus.ProjectHealthStatus healthStatus = dto.get(DTProjectHealthStatus.class, null);
                    if (healthStatus == DTProjectHealthStatus.ProjectHealthStatus.DAMAGED) {
                        ret.add(new ViewModel(dto, this.mProjectViewModelMode));

                    }
                }
            }
        }
        return ret;
    }

    public void setOnClickLogout(Runnable onClickLogout) {
        this.mOnClickLogout = onClickLogout;
    }

    /**
     * Updates the model from the current data sets (local, remote) and which fits to the current mode
     */
    public void updateModel() {
        // Must run on the main thread, since it replaces the row list and notifies the list view.
        Exec.assertMainThread();
        List<ViewModel> updatedList = new ArrayList<>();

        if (this.mViewMode == ViewMode.ALL || this.mViewMode == ViewMode.LOCAL) {
            updatedList.addAll(filterViewModels(this.mAllProjectsLocal));
        }

        boolean showLoginCMP = false;
        /*
		 * Add headline after the remote projects but only if we are in the given viewMode
		 */
        if (SM.get().getSourceBySourceId("SourceCWCloud").isPresent()) {
            // filter types
            List<ViewModel> remoteProjectCollection = filterViewModels(this.mAllProjectsRemote);

            DTOBuilder b = DTOBuilder.define(CMP_DTO_ID_VIEW_LOGIN);
            b.put(DTId.class, new DTId(Id.createEmpty(CMP_DTO_ID_VIEW_LOGIN)));
            b.put(ViewCMP.DTHeadlineState.class, new ViewCMP.DTHeadlineState(this.mHeadlineState));
            // The teaser carries the number of filtered remote projects even in LOCAL mode, where
            // it is built but not added.
            b.put(DTCount.class, new DTCount((long) remoteProjectCollection.size()));
            DTO ui = b.create();
            if (this.mViewMode == ViewMode.ALL || this.mViewMode == ViewMode.ONLINE) {
                updatedList.addAll(remoteProjectCollection);
                updatedList.add(new ViewModel(ui, this.mProjectViewModelMode));
                showLoginCMP = true;
            }
        }

        /*
         * If there are no projects, add an "no projects available" dto
         */
        if (updatedList.isEmpty() || (updatedList.size() == 1 && showLoginCMP)) {
            DTOBuilder b = DTOBuilder.define(DTO_ID_VIEW_EMPTY);
            b.put(DTId.class, new DTId(Id.createEmpty(DTO_ID_VIEW_EMPTY)));
            DTO ui = b.create();
            updatedList.add(0, new ViewModel(ui, this.mProjectViewModelMode));
        }

        this.mProjects = updatedList;
        // Rows created before a mode change still carry the old mode, so every row is set to the
        // current one before the list is notified.
        for (ViewModel vm : updatedList) {
            vm.setViewMode(this.mProjectViewModelMode);
        }
        notifyDataSetChanged();
    }

    private ServiceProjects getServiceProjects() {
        return this.mServiceProjects;
    }

    private CWWorkspace getWorkspace() {
        return this.mWorkspace;
    }

    public AbsAnalyticsCewe getAnalytics() {
        return this.mAnalytics;
    }

    @Override
    public void destroy() {
        // Undoes the addListener call of the constructor; after this, data set updates no longer
        // rebuild the rows.
        this.mProjectsDataSet.removeListener(this.mDataSetListener);
    }


    @Override
    public int getCount() {
        return this.mProjects.size();
    }

    @Override
    public ViewModel getItem(final int position) {
        return this.mProjects.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The row id is the hash of the DTO's DTId, so rows keep their ids across rebuilds as long
        // as their DTIds are equal.
        return getItem(position).getDTO().get(DTId.class, null).hashCode();
    }

    /**
     * The type comes only from the DTO's data source id: the teaser and the empty row use their
     * own ids, "cmp-only-project" means a cloud-only project, and any other id is treated as a
     * local project.
     */
    @Override
    public int getItemViewType(final int position) {
        ViewModel viewModel = this.mProjects.get(position);
        String dataSource = viewModel.getDTO().getDataSourceId();
        if (dataSource.equals(CMP_DTO_ID_VIEW_LOGIN)) {
            return VT_TEASER;
        }
        if (dataSource.equals("cmp-only-project")) {
            return VT_PROJECT_ONLINE;
        }
        if (dataSource.equals(DTO_ID_VIEW_EMPTY)) {
            return VT_PROJECTS_EMPTY;
        }
        return VT_PROJECT_OFFLINE;
    }

    @Override
    public View getSize(final int position, final View convertView, final ViewGroup parent) {
        switch (getItemViewType(position)) {
            case VT_PROJECT_ONLINE: {
                ViewProjectRemote cmp = (ViewProjectRemote) convertView;
                if (cmp == null) {
                    cmp = new ViewProjectRemote(parent.getContext(), this.mAnalytics, getServiceProjects(), this.mProjectsDataSet);
                }
                return cmp;
            }
            case VT_PROJECT_OFFLINE: {
                ViewProjectLocal cmp = (ViewProjectLocal) convertView;
                if (cmp == null) {
                    cmp = new ViewProjectLocal(parent.getContext(), this.mAnalytics, getServiceProjects(), this.mProjectsDataSet);
                }
                return cmp;
            }
            case VT_TEASER: {
                ViewCMP cmp = (ViewCMP) convertView;
                if (cmp == null) {
                    cmp = new ViewCMP(this.mProjectsDataSet.getContextProvider(), this);
                }
                cmp.setModel(getItem(position));
                return cmp;
            }
            case VT_PROJECTS_EMPTY: {
                ViewProjectsEmpty cmp = (ViewProjectsEmpty) convertView;
                if (cmp == null || cmp.getTag() != this.mViewMode) {
                    cmp = new ViewProjectsEmpty(parent.getContext(), this.mViewMode);
                    cmp.setTag(this.mViewMode);
                }
                return cmp;
            }
            default:
                throw new Panic();
        }
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        ViewModel viewModel = getItem(position);
        switch (getItemViewType(position)) {
            case VT_PROJECT_ONLINE: {
                ViewProjectRemote cmp = (ViewProjectRemote) convertView;
                if (cmp == null) {
                    cmp = new ViewProjectRemote(parent.getContext(), this.mAnalytics, getServiceProjects(), this.mProjectsDataSet);
                }
                cmp.setModel(viewModel);
                return cmp;
            }
            case VT_PROJECT_OFFLINE: {
                ViewProjectLocal cmp = (ViewProjectLocal) convertView;
                if (cmp == null) {
                    cmp = new ViewProjectLocal(parent.getContext(), this.mAnalytics, getServiceProjects(), this.mProjectsDataSet);
                }
                cmp.setModel(viewModel);
                // Tags the local project view with its bound model, so code holding the view can
                // read the model back.
                cmp.setTag(viewModel);
                return cmp;
            }
            case VT_TEASER: {
                ViewCMP cmp = (ViewCMP) convertView;
                if (cmp == null) {
                    cmp = new ViewCMP(this.mProjectsDataSet.getContextProvider(), this);
                }
                cmp.setModel(viewModel);
                // The lambda reads mOnClickLogout when clicked, so a handler set after binding
                // still applies, and a missing handler makes the click do nothing.
                cmp.setOnClickLogout(() -> {
                    if (this.mOnClickLogout != null) {
                        this.mOnClickLogout.run();
                    }
                });
                return cmp;
            }
            case VT_PROJECTS_EMPTY: {
                ViewProjectsEmpty cmp = (ViewProjectsEmpty) convertView;
                if (cmp == null || cmp.getTag() != this.mViewMode) {
                    // An empty view is only reused when it was created for the current view mode.
                    cmp = new ViewProjectsEmpty(parent.getContext(), this.mViewMode);
                    cmp.setTag(this.mViewMode);
                }
                cmp.setModel(viewModel);
                // The listener fires on every bind of the empty row, not only the first, so it may
                // run repeatedly while scrolling or after each rebuild.
                if (this.mListenerOnEmptyProjectsShown != null) {
                    this.mListenerOnEmptyProjectsShown.onEmptyProjectsViewShown();
                }
                return cmp;
            }
            default:
                throw new Panic();
        }
    }

    @Override
    public int getViewTypeCount() {
        return VT_PROJECTS_EMPTY + 1;
    }

    public ViewModel.ViewModelMode getProjectViewModelMode() {
        return this.mProjectViewModelMode;
    }

    /**
     * Changing the mode rebuilds the rows, so every ViewModel is recreated with the new mode.
     */
    public void setProjectViewModelMode(final ViewModel.ViewModelMode projectViewModelMode) {
        Exec.assertMainThread();
        this.mProjectViewModelMode = projectViewModelMode;
        updateModel();
    }

    /**
     * Has no thread check of its own, but updateModel asserts the main thread.
     */
    public void setViewMode(final ViewMode viewMode) {
        this.mViewMode = viewMode;
        updateModel();
    }

    /**
     * A project can be online, local, online and local
     */
    public enum ViewMode {
        ALL, // all viewModels, local and remote
        LOCAL, // only local
        ONLINE // only remote
    }

    public void setVisibleTypes(ProjectType[] visibleTypes) {
        this.mVisibleTypes = visibleTypes;
    }

    public ProjectType[] getVisibleTypes() {
        return this.mVisibleTypes;
    }
}
