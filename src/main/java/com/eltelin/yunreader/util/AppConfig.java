/*
 * Global mutable switches. Both start false, and the tests set them before building a shelf.
 */
package com.eltelin.yunreader.util;

/** 版本配置: the full version by default. */
public final class AppConfig {
    /** 精简模式: the first group of preset books, no shelf sync */
    public static boolean isLite = false;

    /** 精简模式下是否显示本地图书入口 */
    public static boolean showLocalEntry = false;

    private AppConfig() {
    }
}
