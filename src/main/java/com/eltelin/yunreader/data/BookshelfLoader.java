package com.eltelin.yunreader.data;

import android.content.res.AssetManager;

import com.eltelin.yunreader.util.AppConfig;

import java.io.IOException;

/**
 * 在后台载入书架的线程.
 * 
 */
final class BookshelfLoader extends Thread
{
	final BookshelfManager owner;

	/**
	 * Assets.
	 */
	private final AssetManager assets;

	/**
	 * 是否是首次使用 false 否 true 是
	 */
	private final boolean fromAssets;

	/**
	 * Creates a new bookshelf loader.
	 * 
	 * @param owner
	 *            The owner of this loader.
	 */
	BookshelfLoader(BookshelfManager owner, boolean aFromAsset, AssetManager aAssets)
	{
		super();
		this.owner = owner;
		fromAssets = aFromAsset;
		assets = aAssets;
	}

	/*
	 * @see java.lang.Thread#run()
	 */
	@Override
	public final void run()
	{
		// Blocks this thread until TaskScheduler is ready; restore and asset loading only start
		// after that.
		TaskScheduler.getInstance().waitUntilReady();

		owner.restore();
		if (fromAssets)
		{
			try
			{
				// IOException is swallowed, so a missing asset still lets initialization finish.
				owner.loadBooksFromAssets(assets);
			}
			catch (IOException e)
			{
			}
		}
		// Must be set before the pending save, or save() would defer again.
		owner.initialized = true;
		if (owner.pendingSave)
		{
			owner.save(false);
			owner.pendingSave = false;
		}
		// 处理最后一本图书的信息
		if (!AppConfig.isLite || AppConfig.showLocalEntry)
		{
			if (owner.books.size() > 0)
			{
				Book book = owner.getBook(owner.books.size() - 1);
				// The marker LocalBook is appended only to a non-empty shelf that does not already
				// end with it, so it stays last.
				boolean exist = (book instanceof LocalBook && book.getId().equals("-1234567890"));
				if (!exist)
				{
					LocalBook lb = new LocalBook();
					lb.setId("-1234567890");
					owner.addBook(lb);
				}
			}
		}
	}
}
