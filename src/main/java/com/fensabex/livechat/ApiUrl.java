/*
 * Collects server endpoint addresses and shared-preference key names as constants. Callapi and
 * CallMethodPhpApi hold the same address: the chat screens read messages through the first and
 * send them through the second.
 */
package com.fensabex.livechat;

public class ApiUrl {
    public static final String CallMethodPhpApi = "https://api-host.example/api/api.php";
    public static final String urlUpload = "https://upload-host.example/apana/Api/UploadImages";
    public static final String CallFetchSingleUserData ="https://api-host.example/androidapi/schatapplicationapi.php";
    public static final String Callapi ="https://api-host.example/api/api.php";
    public static final String shareUserDetail="UserDetail";
    public static final String sharedevicetoken="devicetoken";
    public static final String root="https://api-host.example/androidapi/";
    public static final String firebaseuri = "https://YOUR_FIREBASE_PROJECT_ID.firebaseio.com/";
     }
