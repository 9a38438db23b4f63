package com.zoho.livechat.android.models;

/**
 * A department the visitor may pick, with whether an operator of it is online.
 */
public class Department {
    private String name;
    private boolean available;

    public Department(String name, boolean available) {
        this.name = name;
        this.available = available;
    }

    public String getName() {
        return name;
    }

    public boolean isAvailable() {
        return available;
    }
}
