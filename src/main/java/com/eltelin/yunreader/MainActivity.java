/*
 * Builds the start screen around the shared bookshelf manager. It gives the manager a list adapter
 * over its books and shows that adapter in a ListView that fills the window. It opens the
 * scheduler gate last, once the list is in place.
 */
package com.eltelin.yunreader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.eltelin.yunreader.adapter.BookListAdapter;
import com.eltelin.yunreader.data.BookshelfManager;
import com.eltelin.yunreader.data.TaskScheduler;

/** 启动界面: loads the bookshelf and shows it as a list. */
public final class MainActivity extends Activity {
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final BookshelfManager manager = BookshelfManager.getInstance(this, getAssets());
        final BookListAdapter adapter = new BookListAdapter(this, manager);
        manager.setAdapter(adapter);
        final ListView list = new ListView(this);
        list.setAdapter(adapter);
        // The ListView becomes the only child of android.R.id.content, which is where the shelf
        // test looks for it.
        setContentView(list);
        // The loader waits for this before it reads the shelf.
        TaskScheduler.getInstance().setReady();
    }
}
