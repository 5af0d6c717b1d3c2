package com.eltelin.yunreader.data;

import android.os.AsyncTask;

import com.eltelin.yunreader.data.online.OnlineBook;
import com.eltelin.yunreader.util.Logger;

import java.util.List;

final class BookshelfSyncTask extends AsyncTask
{
	final BookshelfManager owner;

	/**
	 * Creates a new bookshelf sync task.
	 * 
	 * @param owner
	 *            The owner of this task.
	 */
	BookshelfSyncTask(BookshelfManager owner)
	{
		super();
		this.owner = owner;
	}

	/*
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected final Object doInBackground(Object... args)
	{
		// The return value goes unused; onPostExecute reads the fetched books from SyncManager
		// instead.
		return SyncManager.getInstance().fetchBooks();
	}

	/*
	 * @see android.os.AsyncTask#onPostExecute(Result)
	 */
	@Override
	protected final void onPostExecute(Object result)
	{
		Logger.log("bookshelf", "onPostExecute()");
		List<OnlineBook> books = SyncManager.getInstance().getBooks();
		if (books != null && !books.isEmpty())
		{
			for (int i = 0; i < books.size(); i++)
			{
				OnlineBook book = books.get(i);
				// Books already on the shelf are skipped by bid. Each new one goes to the top, so
				// the last fetched ends up first.
				if (!owner.containsBook(book.getBid()))
						owner.insertBook(book);
				// Saves after every book. Until the loader has initialized, save() only sets
				// pendingSave.
				owner.save(false);
				owner.setBookCount(owner.getBookCount());
			}

			if (owner.adapter != null)
				owner.adapter.notifyDataSetInvalidated();
			owner.save(false);
		}
		// 释放同步数据
		SyncManager.release();
	}

	/*
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected final void onPreExecute()
	{
	}

}
