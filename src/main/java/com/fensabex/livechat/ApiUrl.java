package com.fensabex.livechat;

public class ApiUrl {
    public static final String CallMethodPhpApi = "http://api-host.example/api/api.php";
    public static final String urlUpload = "http://upload-host.example/apana/Api/UploadImages";
    public static final String CallFetchSingleUserData ="http://api-host.example/androidapi/schatapplicationapi.php";
    public static final String Callapi ="http://api-host.example/api/api.php";
    public static final String shareUserDetail="UserDetail";
    public static final String sharedevicetoken="devicetoken";
    public static final String root="http://api-host.example/androidapi/";
    public static final String firebaseuri = "https://YOUR_FIREBASE_PROJECT_ID.firebaseio.com/";
     }
