/*
 * Sends a throwable to the Supportiety service without letting any error reach the caller.
 * logSilently reads the package name, version name and version code, passes them to createTicket,
 * appends the throwable's trace and then attaches a build.json blob that getBuildInfo builds from
 * the android.os.Build fields. A failure while reading package details leaves defaults in place,
 * and a failure while submitting falls back to printing both stack traces to standard error.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.os.Build;

import de.brilaro.cewe.applib.core.AppLibSpecificsFactory;
import de.brilaro.core.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class SupportietySilentLogger {

    public static void logSilently(Throwable throwable, Context context) {
        Supportiety supportiety = Supportiety.createDefault("YOUR_SUPPORTIETY_APP_ID", "YOUR_SUPPORTIETY_SECRET");

        // These defaults are sent when context is null; if a lookup below throws, assignments made
        // before the throw keep their values and the rest stay at these defaults.
        String packageName = "";
        String version = "";
        int versionCode = -1;

        if (context != null) {

            try {
                packageName = context.getPackageName();
                version = AppLibSpecificsFactory.getAppSpecifics().getVersionName();
                versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;

            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // Catching Throwable keeps logSilently from ever throwing to its caller, and the catch
        // prints the original throwable before the submit error so the crash itself still appears
        // in the log.
        try {
            Supportiety.ApplicationDetails appDetails = new Supportiety.ApplicationDetails(packageName, version, versionCode);
            Supportiety.Ticket ticket = supportiety.createTicket(appDetails);
            supportiety.appendTrace(ticket, throwable);
            InputStream in = null;

            // The finally block closes the stream whether appendBlob returns or throws; a throw
            // then goes on to the outer catch.
            try {
                byte[] buffer = getBuildInfo().getBytes();
                in = new ByteArrayInputStream(buffer);
                supportiety.appendBlob(ticket, "build.json", in);
            } finally {
                if (in != null) {
                    in.close();
                }
            }

        } catch (Throwable t) {
            System.err.println("Failed to submit to Supportiety, dumping stacktrace instead");
            throwable.printStackTrace();
            System.err.println("Could not submit because:");
            t.printStackTrace();
        }

    }

    /**
     * Serialises device and OS details into one JSON string; fields from later API levels are read
     * only behind SDK_INT checks, so on older devices those keys are absent from the output.
     */
    private static String getBuildInfo() {
        JSONObject json = new JSONObject();

        json.put("board", Build.BOARD);
        json.put("bootloader", Build.BOOTLOADER);
        json.put("brand", Build.BRAND);
        json.put("device", Build.DEVICE);
        json.put("display", Build.DISPLAY);
        json.put("fingerprint", Build.FINGERPRINT);
        json.put("hardware", Build.HARDWARE);
        json.put("host", Build.HOST);
        json.put("id", Build.ID);
        json.put("manufacturer", Build.MANUFACTURER);
        json.put("model", Build.MODEL);
        json.put("serial", Build.SERIAL);
        json.put("product", Build.PRODUCT);
        json.put("tags", Build.TAGS);
        json.put("time", Build.TIME);
        json.put("user", Build.USER);
        json.put("versionCodename", Build.VERSION.CODENAME);
        json.put("versionIncremental", Build.VERSION.INCREMENTAL);
        json.put("versionRelease", Build.VERSION.RELEASE);
        json.put("versionSdk", Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            json.put("radioVersion", Build.getRadioVersion());
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            json.put("supported32BitABIs", Build.SUPPORTED_32_BIT_ABIS);
            json.put("supported64BitABIs", Build.SUPPORTED_64_BIT_ABIS);
            json.put("supportedABIs", Build.SUPPORTED_ABIS);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            json.put("previewSDK", Build.VERSION.PREVIEW_SDK_INT);
            json.put("baseOS", Build.VERSION.BASE_OS);
            json.put("securityPatch", Build.VERSION.SECURITY_PATCH);
        }

        return json.toString();
    }

}
