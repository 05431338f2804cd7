/*
 * Lists photo origins for analytics and maps a data-source id onto one of them.
 */
package de.brilaro.cewe.applib.core.analytics.actions;

import std.datasource.abstractions.dao.Id;

public enum PhotoSource {
    GALLERY, CAMERAROLL, FILE, SHARED, CMP, DROPBOX, SMB, AMAZON, GOOGLE_PHOTOS, SYNOLOGY;

    /**
     * Returns null for a null or zero-segment id and for any data source not listed; CAMERAROLL
     * and SHARED are never returned here. Example: an id whose data source is "dropbox" yields
     * DROPBOX.
     */
    public static PhotoSource getById(Id id) {
        if (id == null || id.getSegmentCount() == 0) {
            return null;
        }
        switch (id.getDataSourceId()) {
            case "mediastore":
                return GALLERY;

            case "local-fs":
                return FILE;

            case "picasa":
                return GOOGLE_PHOTOS;

            case "cifs":
                return SMB;

            case "dropbox":
                return DROPBOX;

            case "synology":
                return SYNOLOGY;

            case "acd":
                return AMAZON;

            case "cwcloud":
                return CMP;
        }
        return null;
    }
}
