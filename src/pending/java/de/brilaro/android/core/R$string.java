/*
 * Holds string resource identifiers as int constants, one per name. As compile-time constants they
 * are inlined into the classes that use them, so a changed value only reaches callers that are
 * recompiled.
 */
package de.brilaro.android.core;

/**
 * R string
 */
public final class R$string {

    /**
     * General labels: the app name, the button texts and cancel.
     */
    public static final int app_name = 0x7f130063;
    public static final int button_close = 0x7f13010a;
    public static final int button_ok = 0x7f130112;
    public static final int button_okay = 0x7f130113;
    public static final int button_opensettings = 0x7f130114;
    public static final int cancel = 0x7f130168;
    /**
     * Error texts, grouped by prefix: file access, missing internet with its title and cause
     * variants, and denied permission.
     */
    public static final int error_file_access_failed = 0x7f130360;
    public static final int error_file_access_failed_title = 0x7f130361;
    public static final int error_nointernet = 0x7f130369;
    public static final int error_nointernet_generic = 0x7f13036c;
    public static final int error_nointernet_problem_is_airplane_mode = 0x7f13036f;
    public static final int error_nointernet_problem_is_determined = 0x7f130370;
    public static final int error_nointernet_problem_is_network = 0x7f130371;
    public static final int error_nointernet_problem_is_service = 0x7f130372;
    public static final int error_nointernet_title = 0x7f130375;
    public static final int error_nointernet_undetermined_service = 0x7f130376;
    public static final int error_permission_denied_generic = 0x7f13037e;
    /**
     * Texts under library prefixes as they stand, most of them for the CrashHandler screens, plus
     * buttons and a wait message.
     */
    public static final int libcewe_error_unkownhost = 0x7f1304e4;
    public static final int libwdy1_CrashHandler_exception_occured = 0x7f13050b;
    public static final int libwdy1_CrashHandler_hint_email = 0x7f13050c;
    public static final int libwdy1_CrashHandler_pleaseWait = 0x7f13050d;
    public static final int libwdy1_CrashHandler_sendProjectSuccess = 0x7f13050e;
    public static final int libwdy1_CrashHandler_sendSuccesful_trackingNumber = 0x7f130510;
    public static final int libwdy1_CrashHandler_sendUnsuccesful = 0x7f130511;
    public static final int libwdy1_CrashHandler_yourReport = 0x7f130513;
    public static final int libwdy1_btn_close = 0x7f13051e;
    public static final int libwdy1_btn_send = 0x7f13051f;
    public static final int libwdy_pleasewait = 0x7f130544;
    /**
     * The remaining plain texts: yes and no answers, the permission dialog text and ids, wait and
     * retry labels, and a general error.
     */
    public static final int no = 0x7f13066c;
    public static final int permission_denied_dialog_text = 0x7f1307c3;
    public static final int permission_id_camera = 0x7f1307c6;
    public static final int permission_id_contacts = 0x7f1307c7;
    public static final int permission_id_external_storage = 0x7f1307c8;
    public static final int permission_id_location = 0x7f1307c9;
    public static final int please_wait = 0x7f130934;
    public static final int retry = 0x7f1309eb;
    public static final int retry_button = 0x7f1309ec;
    public static final int say_error = 0x7f1309ee;
    public static final int yes = 0x7f130c61;
}
