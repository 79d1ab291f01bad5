package com.fensabex.livechat;

public class UserDetails {
    public static String chatWith = "";
    public static String chatWithGender = "";
}
