/*
 * Keeps an in-memory list of element ids and persists it as JSON at the path "bucketlist" in a
 * project's data source. loadFromFile replaces the list with the stored one if the file exists and
 * parses. writeToFile serializes the whole current list back to that path. add, remove and
 * getIdList edit or read the list. Every access to the list locks on the list itself, so file
 * reads and writes cannot interleave with edits from other threads. The two file methods also
 * assert that they are not running on the main thread.
 */
package de.brilaro.cewe.applib.core.ui.views.filepicker;

import com.google.gson.Gson;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.project.CWProject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class PhotoBucket {

    /**
     * Package-visible, and also the lock object for every method that reads or changes the list.
     * Duplicates are possible because add does not check for them.
     */
    final ArrayList<PhotoBucketElement> mElementList = new ArrayList<>();
    private Path mPhotobucketPath = Path.create("bucketlist");
    /**
     * Replaced by setProject. The path stays the same, so after a switch, load and write target
     * the same relative path in the new project's data source.
     */
    private DataSource mDataSource;

    public PhotoBucket(CWProject<?> project) {
        mDataSource = project.getData();
    }

    /**
     * Does not touch mElementList, so a later writeToFile writes the current elements into the new
     * project's data source.
     */
    public void setProject(CWProject<?> project) {
        mDataSource = project.getData();
    }

    public void loadFromFile() {
        main.assertNotInMain();
        synchronized (mElementList) {
            // A missing file leaves the current in-memory list unchanged.
            boolean exists = DS.exists(mDataSource, mPhotobucketPath).get();
            if (!exists) {
                //There is no earlier Photobucket
                return;
            }

            // The reader turns any parse or IO failure into an error Result instead of throwing,
            // so a corrupt file shows up as rList being an error.
            Result<ArrayList<PhotoBucketElement>, DSErr> rList = DS.read(mDataSource, mPhotobucketPath, inputStream -> {
                try {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    Gson gson = new Gson();
                    PhotoBucketElementList list = gson.fromJson(bufferedReader, PhotoBucketElementList.class);
                    // If the JSON is empty, list is null; if the field is absent, list.mElements
                    // is null. Either way the resulting exception is caught below and returned as
                    // an error.
                    ArrayList<PhotoBucketElement> tempList = new ArrayList<>(list.mElements);
                    bufferedReader.close();
                    inputStreamReader.close();
                    return Result.ok(tempList);
                } catch (Throwable e) {
                    return Result.err(DSErr.auto(e));
                }

            });

            // On error the in-memory list is kept. On success it is replaced, not merged: memory
            // [a] and file [b, c] gives [b, c].
            if(rList.isOk()){
                mElementList.clear();
                mElementList.addAll(rList.get());
            }
            return;

        }

    }

    public Result<None, DSErr> writeToFile() {
        main.assertNotInMain();
        synchronized (mElementList) {
            // Holding the lock while serializing keeps the list from changing in the middle of a
            // write.
            Result<None, DSErr> re = DS.write(mDataSource, mPhotobucketPath, outputStream -> {
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
                BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);
                Gson gson = new Gson();
                // Wraps the list in PhotoBucketElementList so the JSON has the same shape that
                // loadFromFile parses back.
                gson.toJson(new PhotoBucketElementList(mElementList), bufferedWriter);
                // Flushes the buffered writer so all the JSON reaches the stream. The stream
                // itself is not closed here.
                bufferedWriter.flush();
                return Result.ok(None.NIL);
            });
            return re;
        }

    }

    /**
     * Appends without checking for an existing entry, so the same id can be added twice.
     */
    public void add(Id wannabeId) {
        synchronized (mElementList) {
            mElementList.add(new PhotoBucketElement(wannabeId));
        }
    }


    /**
     * Removes every element whose id equals the candidate, not just the first one: [a, b, a] minus
     * a leaves [b]. Returns false when nothing matched.
     */
    public boolean remove(Id candidateToRemove) {
        synchronized (mElementList) {

            //Wo ist das Element in der Liste?
            List<PhotoBucketElement> toDelete = new ArrayList<>();
            for (PhotoBucketElement i : mElementList) {
                if (i.mElementId.equals(candidateToRemove)) {
                    toDelete.add(i);
                }
            }

            return mElementList.removeAll(toDelete);
        }
    }

    /**
     * Returns a fresh copy in insertion order, so callers can iterate it without holding the lock.
     */
    public List<Id> getIdList() {
        synchronized (mElementList) {
            ArrayList<Id> result = new ArrayList<>();
            for (PhotoBucketElement i : mElementList) {
                result.add(i.mElementId);
            }
            return result;
        }
    }

    /**
     * Checks only whether the file exists, not whether the list has elements, and takes no lock.
     */
    public Result<Boolean, DSErr> exists() {
        return DS.exists(mDataSource, mPhotobucketPath);
    }
}
