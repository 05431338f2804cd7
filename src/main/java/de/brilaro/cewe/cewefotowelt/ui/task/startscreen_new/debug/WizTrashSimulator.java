package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.debug;

import com.brilaro.wiz.connector.datasource.WIZDataSource;

import java.util.Random;

import std.Result;
import std.datasource.DS;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathWrite;

/**
 * Developer tool: writes into the resources repository the way the DLC manager does (downloads
 * written, then replaced by newer versions), so the repository fills with superseded data and its
 * compaction can be tried out.
 */
public class WizTrashSimulator {

    static final int FILES = 50;
    static final int VERSIONS = 5;
    static final int FILE_SIZE = 64 * 1024;

    private final WIZDataSource mResources;

    public WizTrashSimulator(WIZDataSource resources) {
        mResources = resources;
    }

    /**
     * Writes each of the files in several versions, each version in its own transaction.
     */
    public void simulateDLCManager() {
        Random random = new Random();
        byte[] data = new byte[FILE_SIZE];
        for (int version = 0; version < VERSIONS; version++) {
            for (int i = 0; i < FILES; i++) {
                random.nextBytes(data);
                Path path = Path.create("dlc", "trash", "file" + i);
                DS.executeTransaction(mResources, DataSource.IsolationLevel.Default, t -> t.getAbstraction(DSPathWrite.class)
                        .flatMap(write -> write.write(path, out -> {
                            out.write(data);
                            return Result.none();
                        }))).assertOk();
            }
        }
    }
}
