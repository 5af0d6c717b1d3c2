package com.eltelin.yunreader.data;

import android.os.Environment;

import java.io.File;

/** 存储路径 */
public final class AppPaths {
    /** The yunreader folder on external storage. */
    public static final String basePath = Environment.getExternalStorageDirectory().getPath()
            + File.separator + "yunreader";
}
