/*
 * Persists one boolean override flag as text in a file under the app's files directory. The flag
 * is read once, when the singleton is built, and rewritten on each set. getInstance builds the
 * singleton with double-checked locking on a volatile field, and init parses the first line of the
 * file. setOverride creates the directory if needed, writes the value, then updates the in-memory
 * flag. Both calls assert they run off the main thread.
 */
package de.brilaro.cewe.applib.core.maic.config;

import android.content.Context;

import de.brilaro.android.core.concurrent.main;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class MaicOverrideConfig {
    private static final String CONFIG_FILE_NAME = "override";
    private static final String CONFIG_DIR_NAME = "MAIC_OVERRIDE_CONFIG";
    private final File mConfigDir;

    private boolean isOverrideEnabled;

    private static volatile MaicOverrideConfig sInstance;
    private static final Object sInstanceLock = new Object();

    public static MaicOverrideConfig getInstance(Context context) {
        main.assertNotInMain();

        if (sInstance != null) {
            return sInstance;
        }

        // The second check under the lock stops two threads that both saw null from each building
        // an instance.
        synchronized (sInstanceLock) {
            if (sInstance != null) {
                return sInstance;
            }

            init(context);

            return sInstance;
        }
    }

    private static void init(Context context) {
        main.assertNotInMain();

        MaicOverrideConfig instance = new MaicOverrideConfig(context);
        try {
            if (!instance.mConfigDir.isDirectory()) {
                instance.isOverrideEnabled = false;
            }

            File configFile = new File(instance.mConfigDir, CONFIG_FILE_NAME);
            // With no file, the instance is published with the flag at its default false.
            if (!configFile.isFile()) {
                sInstance = instance;
                return;
            }
            try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
                String line = reader.readLine();
                // parseBoolean gives true only for "true" in any case; an empty file yields a null
                // line and so false.
                instance.isOverrideEnabled = Boolean.parseBoolean(line);
            }
            sInstance = instance;
        } catch (IOException e) {
            // sInstance stays null on failure, so a later getInstance call tries init again.
            throw new RuntimeException("Failed to initalize MaicOverrideConfig", e);
        }
    }

    private MaicOverrideConfig(Context context) {
        mConfigDir = new File(context.getFilesDir(), CONFIG_DIR_NAME);
    }

    /**
     * Static, so writes from any instance are serialized.
     */
    private static final Object sConfigLock = new Object();

    public boolean getOverride() {
        return this.isOverrideEnabled;
    }

    public void setOverride(boolean override) throws IOException {
        main.assertNotInMain();

        synchronized (sConfigLock) {
            if (!mConfigDir.isDirectory()) {
                if (!mConfigDir.mkdirs()) {
                    throw new IOException("Maic override Dir could not be created");
                }
            }
            File configFile = new File(mConfigDir, CONFIG_FILE_NAME);
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(configFile))) {
                writer.write(String.valueOf(override));
                writer.newLine();
            }
            // The in-memory flag changes only after the write succeeds; an IOException leaves it
            // as it was.
            this.isOverrideEnabled = override;
        }
    }
}
