package com.ixrobex.tray.pos;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
