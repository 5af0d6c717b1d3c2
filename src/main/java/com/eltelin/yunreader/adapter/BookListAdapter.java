/*
 * Adapts the bookshelf manager's books to a ListView. The count, the items and the row text are
 * read from the manager on every call, so the list shows whatever the shelf holds at its next
 * layout.
 */
package com.eltelin.yunreader.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eltelin.yunreader.data.BookshelfManager;

/** 书架列表: one text row a book, with the book's name. */
public final class BookListAdapter extends BaseAdapter {
    private final Context context;
    private final BookshelfManager manager;

    public BookListAdapter(final Context context, final BookshelfManager manager) {
        this.context = context;
        this.manager = manager;
    }

    @Override
    public final int getCount() {
        return this.manager.getBookCount();
    }

    @Override
    public final Object getItem(final int position) {
        return this.manager.getBook(position);
    }

    @Override
    public final long getItemId(final int position) {
        // The row id is just the position, so ids shift when books are reordered or removed.
        return position;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        // A recycled row is reused only when it is a TextView; any other view is replaced with a
        // new TextView.
        final TextView view = convertView instanceof TextView ? (TextView) convertView
                : new TextView(this.context);
        view.setText(this.manager.getBook(position).getName());
        return view;
    }
}
