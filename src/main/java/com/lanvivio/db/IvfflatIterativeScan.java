/*
 * Each constant stores the literal setting string handed to its constructor and returns it
 * unchanged from gucValue.
 */
package com.lanvivio.db;

/**
 * Corresponds to pgvector's ivfflat.iterative_scan setting.
 */
public enum IvfflatIterativeScan {

    OFF("off"),

    RELAXED_ORDER("relaxed_order");


    private final String gucValue;

    IvfflatIterativeScan(String dbValue) {
        this.gucValue = dbValue;
    }

    public String gucValue() {
        return gucValue;
    }

}
