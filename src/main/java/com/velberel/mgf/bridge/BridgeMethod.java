/*
 * String names for bridge methods, grouped as calls, requests, receives, reports and invokes, plus
 * int codes for permission requests and for which side performs a download.
 */
package com.velberel.mgf.bridge;

public class BridgeMethod {
    public static final String CALL_TOAST = "toast";
    /**
     * The name here is "dialog" with no prefix, unlike most of the request names below.
     */
    public static final String REQUEST_DIALOG = "dialog";

    public static final String CALL_REBOOT = "reboot";
    public static final String CALL_LOGOUT = "logout";
    public static final String CALL_ALERT = "alert";

    public static final String START_LOGIN = "startLogin";
    public static final String CALL_LOAD_VIDEO = "loadvideo";
    public static final String CALL_SHOW_VIDEO = "showvideo";
    public static final String CALL_POSTEVENT = "postevent";
    /**
     * This call name and REQUEST_DOWNLOAD_PROGRESS differ only in their "call" and "request"
     * prefixes, so a value matches just one of them.
     */
    public static final String CALL_DOWNLOAD_PROGRESS = "callAppDownloadProcess";

    public static final String REQUEST_START = "requestStart";
    public static final String REQUEST_DOWNLOAD_PROGRESS = "requestAppDownloadProcess";
    public static final String REQUEST_PERMISSION = "requestPermission";
    public static final String REQUEST_LOGIN = "requestLogin";
    public static final String REQUEST_LOGIN_TYPES = "requestLoginTypes";
    public static final String REQUEST_CHARGE = "requestCharge";
    public static final String REQUEST_INSTALL = "requestInstaller";

    /**
     * Caller_Logout writes this into the method field of the reply it sends to Unity after a
     * logout attempt, whether it succeeds or fails.
     */
    public static final String RECV_LOGOUT = "recvLogout";
    public static final String REPORT_LOGIN_ENTER = "reportEnterGame";
    public static final String REPORT_CREATE_ROLE = "reportCreateRole";
    public static final String REPORT_LEVELUP = "reportLevelUp";
    public static final String REPORT_HTTP_RESULT = "reportHttpResult";


    public static final String INVOKE_NETWORK_STATUS = "getNetStatus";
    public static final String INVOKE_GET_BUILD_CONFIG = "getBuildConfig";

    // 权限相关
    public static final int CODE_REQUEST_UNITY_PERMISSION = 0;
    /**
     * These two request codes are distinct ints, 0 and 1.
     */
    public static final int CODE_REQUEST_INSTALL_PERMISSION = 1;

    /**
     * Two int values naming which side, Unity or Android, performs a download.
     */
    public static final int DOWNLOAD_BY_UNITY = 0;
    public static final int DOWNLOAD_BY_ANDROID = 1;
}
