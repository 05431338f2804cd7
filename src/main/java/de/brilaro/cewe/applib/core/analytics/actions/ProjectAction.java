package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * Actions on projects in the workspace and the cloud.
 */
public enum ProjectAction {
    COPY, EXPORT, RESTORE, REORDER, UPLOAD, UPLOAD_MPS_ONLY, UPLOAD_HPS_ADDITIONAL, DOWNLOAD, UPDATE_UP, UPDATE_DOWN,
}
