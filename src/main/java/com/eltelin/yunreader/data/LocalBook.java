package com.eltelin.yunreader.data;

/** 本地图书. The loader's marker, id -1234567890, is one with no folder. */
public final class LocalBook extends Book {
}
