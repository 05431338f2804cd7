package de.brilaro.cewe.applib.core.utils.googlePhotosMigration;

import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.log.Log;
import de.brilaro.core.text.UtilText;
import de.brilaro.google.GoogleClient;

import java.io.File;
import java.io.IOException;

/**
 * Marks the state of the current Migration in a file.
 */
public class MigrationStateMarker
{
    File markerFile;

    State currentState = new State();

    protected static class State
    {
        boolean migrationNotNeeded = false;
        boolean cartWasCleared = false;
    }

    public MigrationStateMarker(File markerFile)
    {
        this.markerFile = markerFile;
        readState();
    }

    protected void readState()
    {
        // The lock is class-wide, so reads and writes from every instance are serialized.
        synchronized (getClass()) {
            try {
                currentState = GoogleClient.gson().fromJson(UtilText.readUTF(markerFile), State.class);
            } catch (Throwable t) {
                // An interrupted read keeps the previous state and the file. This leaves
                // the defaults if it happens in the constructor. Other failures, such as a
                // missing or malformed file, reset to defaults and delete the file.
                if (Interrupt.traceContainsInterrupt(t)) {
                    return;
                }
                currentState = new State();
                markerFile.delete();
            }
        }
    }
    protected void writeState()
    {
        synchronized (getClass()) {
            try {
                UtilText.writeUTF(markerFile, GoogleClient.gson().toJson(currentState));
            } catch (IOException e) {
                // A failed write is only logged. The in-memory value remains set until the next
                // read replaces it.
                Log.e(getClass(), e);
            }
        }
    }

    /**
     * Returns true, if we do not need to migrate anything
     */
    public boolean migrationNotNeeded()
    {
        // Getters re-read the file, so changes written by other instances are seen.
        readState();
        return currentState.migrationNotNeeded;
    }
    /**
     * Marks that we do not need to migrate anything
     */
    public void setMigrationNotNeeded(boolean mark)
    {
        synchronized (getClass()) {
            readState();
            currentState.migrationNotNeeded = mark;
            writeState();
        }
    }

    public boolean getCartWasCleared()
    {
        readState();
        return currentState.cartWasCleared;
    }

    public void setCartWasCleared(boolean b)
    {
        synchronized (getClass()) {
            readState();
            currentState.cartWasCleared = b;
            writeState();
        }
    }
}
