package com.calberel.utils;

/**
 * Base of the per-request browser helpers that resources hand to their templates (as "browser").
 * It holds no state of its own.
 */
public class BaseBrowser {

    public BaseBrowser() {
        super();
    }
}
