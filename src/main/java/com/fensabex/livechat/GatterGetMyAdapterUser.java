package com.fensabex.livechat;

public class GatterGetMyAdapterUser {
    public String name;
    public String gender;

    public GatterGetMyAdapterUser(String name, String gender) {
        this.name = name;
        this.gender = gender;
    }
}
