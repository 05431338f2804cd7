/*
 * Decides once, at class load, whether the VM is Android or JavaSE and resolves a cache directory
 * for that platform. On Android the Application comes from a reflective call on ActivityThread,
 * which must run on the main thread. Off that thread, the call is posted there as a task and the
 * calling thread waits for it. JavaSE uses the java.io.tmpdir directory.
 */
package std;

import android.app.Application;

import java.io.File;

import std.concurrent.Exec;
import std.concurrent.Task;

@SuppressWarnings("unused")
public class Environment {
    public enum JavaPlatform {
        /**
         * Google Android specific vm implementation (is not JavaSE or JME)
         */
        Android,
        /**
         * JavaSE vm, e.g. a desktop JDK
         */
        JavaSE
    }

    public enum JDK {
        /**
         * OpenJDK based class library
         */
        OPEN_JDK,
        /**
         * Harmony based class library of older Android versions
         */
        HARMONY
    }


    private static JavaPlatform sJavaPlatform;
    private static File sCacheDir;

    static {
        final String prop = System.getProperty("java.vm.name");
        // Only the VM name "Dalvik", compared ignoring case, selects Android; any other VM name
        // counts as JavaSE.
        if (prop.equalsIgnoreCase("Dalvik")) {
            sJavaPlatform = JavaPlatform.Android;
            try {
                // Whether java.util.Optional can be loaded tells an OpenJDK-based class library
                // apart from the older Harmony-based one.
                Class.forName("java.util.Optional");
                JDK opensrc = JDK.OPEN_JDK;
            } catch (final ClassNotFoundException e) {
                // does not yet support optional
                JDK harmony = JDK.HARMONY;
            }
        } else {
            sJavaPlatform = JavaPlatform.JavaSE;
            JDK primary = JDK.OPEN_JDK;
        }
    }


    public static File getCacheDir() {
        if (sCacheDir != null)
            return sCacheDir;

        switch (getJavaPlatform()) {
            case Android:
                final Application application;

                // On a background thread, Task.create runs the lookup on the main thread and
                // await() blocks until its Result is ready; get() then unwraps the Application.
                if (Exec.isMainThread()) application = getApplicationUsingReflection();
                else {
                    application =
                            Task.create(Exec.inMain(), () -> Result.ok(getApplicationUsingReflection()))
                                    .await()
                                    .get();
                }

                // prefer the cache dir with more free space
                final File cacheDir = application.getCacheDir();
                // The external cache dir can be null, for example when shared storage is
                // unavailable. In that case the internal cache dir is returned without any space
                // comparison.
                final File filesDir = application.getExternalCacheDir();
                if (filesDir == null)
                    return cacheDir;
                else {
                    // On equal free space the internal cache dir wins.
                    if (cacheDir.getFreeSpace() < filesDir.getFreeSpace())
                        return filesDir;
                    else return cacheDir;
                }
            case JavaSE:
                return new File(System.getProperty("java.io.tmpdir"));
            default:
                throw new InternalError("not implemented " + getJavaPlatform());
        }
    }

    /**
     * Any reflection failure, such as a missing class or method, is rethrown wrapped in Panic, so
     * callers see no checked exception.
     */
    private static Application getApplicationUsingReflection() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null, (Object[]) null);
        } catch (Exception e) {
            throw new Panic(e);
        }
    }


    public static JavaPlatform getJavaPlatform() {
        return sJavaPlatform;
    }
}
