/*
 * A plain mutable record whose public id, name and title are filled and read directly.
 */
package com.eltelin.yunreader.data;

/** 图书简介: an entry of the shelf lists and of the recommendations. */
public final class BookInfo {
    public String id;
    public String name;
    public String title;
}
