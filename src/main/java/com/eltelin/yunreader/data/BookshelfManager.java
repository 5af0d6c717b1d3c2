/*
 * Keeps the single in-memory bookshelf, an ordered Vector of Book objects, and persists it as an
 * XML list of ids in bookshelf.xml on external storage. The constructor starts a BookshelfLoader
 * thread that restores that file and, when the file did not exist, copies a preset group of books
 * out of assets. Until the loader sets initialized, save() only records pendingSave, and the
 * loader performs the write afterwards. On a first run outside lite mode a BookshelfSyncTask also
 * merges server-side books into the front of the list. Each book's files live in a folder
 * yunreader/<id>, which copying and removal both address.
 */
package com.eltelin.yunreader.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Xml;

import com.eltelin.yunreader.adapter.BookListAdapter;
import com.eltelin.yunreader.data.online.OnlineBook;
import com.eltelin.yunreader.util.AppConfig;
import com.eltelin.yunreader.util.Logger;
import com.eltelin.yunreader.util.PrefsStore;
import com.eltelin.yunreader.util.UrlQuery;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xmlpull.v1.XmlSerializer;

/**
 * 书架管理器
 * 
 */
public final class BookshelfManager
{
	/**
	 * 书架文件路经
	 */
	public static final String bookshelfPath = Environment.getExternalStorageDirectory().getPath()
			+ File.separator + "yunreader" + File.separator + "bookshelf.xml";

	/**
	 * BookshlfManager实例
	 */
	private static BookshelfManager instance = null;

	/**
	 * 书的列表
	 */
	Vector<Book> books;

	/**
	 * 当前书索引
	 */
	private int currentIndex;

	/**
	 * Context.
	 */
	Context context;

	/**
	 * AssetManager.
	 */
	private AssetManager assets;

	/**
	 * 列表适配器
	 */
	BookListAdapter adapter = null;

	/**
	 * 是否从xml中读取进来
	 */
	private boolean restored = false;

	/**
	 * 是否已经初始化
	 */
	boolean initialized = false;

	/**
	 * pending时是否save
	 */
	boolean pendingSave = false;

	/**
	 * 当前在线图书.
	 */
	private OnlineBook currentOnlineBook = null;

	/**
	 * 创建一个新的书架管理对象.
	 * 
	 * @param ctx
	 *            Context.
	 */
	private BookshelfManager(AssetManager aAssets, Context ctx)
	{
		context = ctx;
		assets = aAssets;
		books = new Vector<Book>();
		// Computed before the loader starts, because a later save creates bookshelf.xml and the
		// check would then report false.
		boolean first = isFirstRun();
		BookshelfLoader loader = new BookshelfLoader(this, first, aAssets);
		// The loader thread runs alongside the caller. Any save the sync task makes before the
		// loader finishes is deferred through pendingSave.
		loader.start();
		// 首次使用且非精简模式时同步书架
		if (!AppConfig.isLite && first)
		{
			BookshelfSyncTask task = new BookshelfSyncTask(this);
			task.execute(true);
		}
	}

	/**
	 * Get the singleton instance of this <code>BookshelfManager</code>.
	 * 
	 * @param ctx
	 *            Context.
	 * @return The singleton instance of this <code>BookshelfManager</code>.
	 */
	public static BookshelfManager getInstance(Context ctx)
	{
		// Only the first call constructs the manager; later calls return it and ignore ctx. This
		// overload leaves the AssetManager null.
		if (instance == null)
		{
			instance = new BookshelfManager(null, ctx);
		}
		return instance;
	}

	/**
	 * Get the singleton instance of this <code>BookshelfManager</code>.
	 * 
	 * @param ctx
	 *            Context.
	 * @return The singleton instance of this <code>BookshelfManager</code>.
	 */
	public static BookshelfManager getInstance(Context ctx, AssetManager aAssets)
	{
		// Same lazy creation, but it supplies the AssetManager that the loader and loadBookData
		// copy preset books from. It takes effect only if it is the first call.
		if (instance == null)
		{
			instance = new BookshelfManager(aAssets, ctx);
		}
		return instance;
	}

	/**
	 * 释放本管理器资源.
	 */
	public static void release()
	{
		if (instance != null)
		{
			// Dropping the reference makes the next getInstance build a new manager, which starts
			// a fresh loader and rereads bookshelf.xml.
			instance = null;
		}
	}

	/**
	 * 将预置的书依次加到书架的底部.
	 * 
	 * @param bookIds
	 *            图书的id列表.
	 * @throws IOException
	 *             如果无法找到。
	 */
	private void loadBooks(AssetManager aAssets, String[] bookIds) throws IOException
	{
		// Each id names a folder under books/data in assets. Null or empty ids, such as those from
		// two '~' in a row, are skipped. A book that fails loadFromLocal is copied but not added.
		for (String bookId : bookIds)
		{
			if (bookId == null || bookId.length() == 0)
			{
				continue;
			}
			String path = "books" + File.separator + "data" + File.separator + bookId;
			// The copy comes before loadFromLocal(bookId), so the book's files are already in
			// yunreader/<bookId> when it is loaded.
			copyAssetDir(aAssets, path, bookId);

			OnlineBook book = new OnlineBook();
			if (book.loadFromLocal(bookId))
			{
				// In lite mode, preset books are marked not syncable.
				if (AppConfig.isLite)
					book.setSyncable(false);
				books.add(book);
			}
		}
	}

	/**
	 * 把assets中的预置图书复制到SD卡.
	 * 
	 * @param assetDir
	 *            assets中的目录.
	 * @param bookId
	 *            图书的id.
	 * @throws IOException
	 *             如果无法找到。
	 */
	private static boolean copyAssetDir(AssetManager aAssets, String assetDir, String bookId) throws IOException
	{
		// Copies flat into yunreader/<bookId>. Only the direct entries of assetDir are copied, and
		// each is opened as a file.
		String strOut = Environment.getExternalStorageDirectory().getPath() + File.separator + "yunreader"
				+ File.separator + bookId;

		File file = new File(strOut);
		if (!file.exists())
			file.mkdirs();
		String[] fileNames = aAssets.list(assetDir);

		byte[] bufTmp = new byte[8 * 1024];
		int nRead = 0;
		for (String fileName : fileNames)
		{
			String strTmp = strOut + File.separator + fileName;
			// A file of the same name is overwritten. Try-with-resources closes both streams even
			// if a read or write throws; the exception then leaves this method.
			try (InputStream tsIn = aAssets.open(assetDir + "/" + fileName);
					OutputStream tsOut = new BufferedOutputStream(new FileOutputStream(strTmp)))
			{
				// Copies in 8 KiB chunks until read returns -1 at end of stream. Writing only
				// nRead bytes keeps a short last chunk from also writing leftover buffer bytes.
				for (;;)
				{
					nRead = tsIn.read(bufTmp);
					if (nRead == -1)
						break;
					tsOut.write(bufTmp, 0, nRead);
				}
			}
		}
		// Returns true whenever no exception was thrown; failure is reported only through
		// IOException.
		return true;
	}

	/*
	 * 删除文件夹及下面的文件
	 */
	private boolean deleteRecursively(File file)
	{
		// Returns false for a missing path or a plain file, so only directories are removed.
		// Nested folders are emptied depth-first before their parent is deleted, since File.delete
		// fails on a non-empty directory.
		if (file == null || !file.exists() || file.isFile())
			return false;

		File files[] = file.listFiles();
		for (File f : files)
			if (f.isFile())
				f.delete();
			else if (f.isDirectory())
				deleteRecursively(f);
		file.delete();
		return true;
	}

	/**
	 * 判断是不是第一次使用客户端
	 * 
	 * @return 书架文件不存在时返回true
	 */
	private static boolean isFirstRun()
	{
		boolean isFirst = false;
		String dirPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "yunreader";
		File f = new File(dirPath);
		if (!f.exists())
		{
			try
			{
				f.mkdir();
			}
			catch (Exception ex)
			{
				Logger.log("bookshelf", "save mkdir exception");
				// When mkdir throws, isFirst is still false, so the run does not count as first.
				return isFirst;
			}
		}
		String filePath = dirPath + File.separator + "bookshelf.xml";
		f = new File(filePath);
		// A first run means only that bookshelf.xml is absent. Deleting that file alone makes the
		// next start load preset books again and, outside lite mode, sync again.
		if (!f.exists())
			isFirst = true;
		return isFirst;
	}

	/**
	 * 由Book获得index
	 */
	public final int indexOf(Book book)
	{
		int index = -1;
		if (books != null)
		{
			// Vector.indexOf compares with equals and returns the first matching position, or -1.
			index = books.indexOf(book);
		}
		return index;
	}

	/**
	 * 设置当前阅读图书.
	 * 
	 * @param index
	 *            图书的索引.
	 */
	public final void setCurrentIndex(int index)
	{
		// No range check here; getCurrentBook returns null for an index past the end.
		currentIndex = index;
	}

	/**
	 * 上传书架
	 */
	public final void uploadBookshelf(int beforeCount, int afterCount)
	{
		BookshelfUploadTask task = new BookshelfUploadTask(this);
		// The counts are passed as strings because the upload task reads them as its first two
		// String arguments.
		task.execute(new String[] { String.valueOf(beforeCount), String.valueOf(afterCount) });
	}

	/**
	 * 设置书架的adapter.
	 * 
	 * @param bookListAdapter
	 *            书架的adapter.
	 */
	public final void setAdapter(BookListAdapter bookListAdapter)
	{
		adapter = bookListAdapter;
	}

	/**
	 * 设置当前阅读的在线图书.
	 * 
	 * @param book
	 *            当前阅读的在线图书.
	 */
	public final void setCurrentOnlineBook(OnlineBook book)
	{
		currentOnlineBook = book;
	}

	/**
	 * 从assets/books目录中读取预定义的图书
	 * 
	 * @return 读取成功返回true, 其它情况返回false.
	 * @throws IOException
	 *             如果无法找到。
	 */
	public final boolean loadBooksFromAssets(AssetManager aAssets) throws IOException
	{
		Logger.log("bookshelf", "loadBooksFromAssets()");
		// 获取group.txt分组信息
		String path = "books" + File.separator + "group.txt";
		List<String> linesList = new LinkedList<String>();
		// 从assets获取分组信息
		InputStream is = aAssets.open(path);
		// 读出文件内容
		InputStreamReader isr = new InputStreamReader(is, "UTF-8");
		BufferedReader br = new BufferedReader(isr);
		String line = null;
		while ((line = br.readLine()) != null)
		{
			linesList.add(line);
		}
		br.close();
		isr.close();
		is.close();

		// 随机获取一条分组信息
		int lineIndex = AppConfig.isLite ? 0 : (int) ((linesList.size() - 1) * Math.random() + 1);
		// 依此为依据以“~”为分隔符将图书ID存入数组
		String[] bookIds = linesList.get(lineIndex).split("~");
		if (bookIds != null)
		{
			// Preset books are appended after anything restore() has already put in the list.
			loadBooks(aAssets, bookIds);
			// When called from the loader, initialized is still false, so save() only sets
			// pendingSave and the loader writes the file afterwards.
			save(false);
		}

		return true;
	}

	public final boolean containsBook(String bid)
	{
		// Linear scan by getId(). bid must be non-null, since equals is called on it.
		for (int i = 0; i < books.size(); i++)
		{
			if (bid.equals(books.get(i).getId()))
					return true;
		}

		return false;
	}


	/**
	 * 序列化书架.
	 * 
	 * @return 保存成功返回true, 其它情况返回false.
	 */
	public final synchronized boolean save(boolean isDelBook)
	{
		// An empty shelf is written only when isDelBook is true, so deleting the last book can
		// still clear the file, while other empty saves keep the old file.
		if (getBookCount() == 0 && !isDelBook)
		{
			Logger.log("bookshelf", "save count==0 && not del book");
			return false;
		}
		else if (!initialized)
		{
			Logger.log("bookshelf", "save initing return");
			pendingSave = true;
			return false;
		}

		String dirPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "yunreader";
		File f = new File(dirPath);
		if (!f.exists())
		{
			try
			{
				f.mkdir();
			}
			catch (Exception ex)
			{
				Logger.log("bookshelf", "save mkdir exception");
				return false;
			}
		}

		boolean ret = false;
		Logger.log("Bookshelf", "save()");
		// The XML is built fully in memory before the file is opened, so a serializer error
		// returns false and leaves the existing bookshelf.xml untouched.
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try
		{
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true); // 生成xml头
			serializer.startTag(null, "bookshelf"); // 生成root标签

			// Each book becomes a cmbook or localbook element that holds only an id element; the
			// XML handler rebuilds the rest through loadFromLocal(id). Example: an OnlineBook with
			// id 42 yields <cmbook><id>42</id></cmbook>.
			for (int i = 0; i < getBookCount(); ++i)
			{
				Book book = getBook(i);

				// 判断是否为 网络书籍
				serializer.startTag(null, book instanceof OnlineBook ? "cmbook" : "localbook");
				{
					serializer.startTag(null, "id");
					{
						serializer.text(book.getId());
					}
					serializer.endTag(null, "id");

				}
				serializer.endTag(null, book instanceof LocalBook ? "localbook" : "cmbook");
			}

			serializer.endTag(null, "bookshelf");
			serializer.endDocument();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			Logger.log("bookshelf", "save() serializer exception" + ex.toString());
			return false;
		}

		// Opening the file truncates it before the new XML is written. Both streams close when the
		// block ends.
		try (OutputStream os = new FileOutputStream(BookshelfManager.bookshelfPath);
				OutputStreamWriter osw = new OutputStreamWriter(os))
		{
			osw.write(writer.toString());
			ret = true;
		}
		catch (FileNotFoundException e)
		{
			Logger.log("Bookshelf", "save 7");
			return false;
		}
		catch (IOException e)
		{
			Logger.log("Bookshelf", "save 8");
			return false;
		}

		Logger.log("Bookshelf", "save 9");
		return ret;
	}

	/**
	 * 查找书所在书架中的位置.
	 * 
	 * @param bookUrl
	 *            图书的URL.
	 * @return 书所在书架中的位置, 0为开始位置，-1表示没找到.
	 */
	public final int findBookIndex(String bookUrl)
	{
		String strID = null;
		boolean bIsWap = false;
		// Only URLs with this exact wap prefix are matched by their bid query parameter among
		// OnlineBooks. Every other URL is matched by exact getUrl() among books that are not
		// OnlineBooks. Example: a prefixed URL with bid=7 returns the index of the first
		// OnlineBook whose getBid() is "7".
		if (bookUrl.startsWith("http://wap.cmread.com"))
		{
			UrlQuery query = new UrlQuery(bookUrl);
			strID = query.getParameter("bid");
			bIsWap = true;
		}
		for (int i = 0; i < books.size(); i++)
		{
			Book book = books.get(i);

			boolean bcm = book instanceof OnlineBook;
			// Skips books of the other kind, so a wap URL never matches a local book and a plain
			// URL never matches an OnlineBook.
			if (bcm != bIsWap)
					continue;
			if (bIsWap)
			{
				OnlineBook cmBook = (OnlineBook) book;
				if (cmBook.getBid().equals(strID))
						return i;
			}
			else
			{
				String itemUrl = book.getUrl();
				if (!TextUtils.isEmpty(itemUrl) && itemUrl.equals(bookUrl))
						return i;
			}
		}
		return -1;
	}

	/**
	 * 获取当前图书.
	 * 
	 * @return 当前图书.
	 */
	public final Book getCurrentBook()
	{
		Book book = null;
		// Guards only the upper bound; an index at or past the end yields null instead of
		// throwing.
		if (books != null && currentIndex < books.size())
		{
			book = books.get(currentIndex);
		}
		return book;
	}

	/**
	 * 保存图书数量.
	 * 
	 * @param count
	 *            图书数量.
	 */
	public final void setBookCount(int count)
	{
		// Only stores the count in preferences; the list itself is not changed.
		PrefsStore.getInstance(context).putInt("bookCount", count);
	}

	/**
	 * 新增加图书到 books的底部.
	 * 
	 * @param book
	 *            书的实例.
	 */
	public final void addBook(Book book)
	{
		// No duplicate check; callers such as the sync task use containsBook first.
		books.add(book);
	}

	/**
	 * 获取当前图书index.
	 * 
	 * @return 当前图书索引.
	 */
	public final int getCurrentIndex()
	{
		return currentIndex;
	}

	/**
	 * 通过图书id获取Book
	 */
	public final Book findBookById(String id)
	{
		Book book = null;
		for (int i = 0; i < books.size(); i++)
		{
			book = books.get(i);

			// Returns the first match. id must be non-null.
			if (id.equals(book.getId()))
			{
				return book;
			}
		}
		return null;
	}

	/**
	 * 添加一本书到 books的顶部.
	 * 
	 * @param book
	 *            书的实例.
	 */
	public final void insertBook(Book book)
	{
		// The sync task uses this for server books, so they appear before restored and preset
		// ones.
		books.add(0, book);
	}

	/**
	 * 返回书的个数.
	 * 
	 * @return 书的个数.
	 */
	public final int getBookCount()
	{
		// Reports 0 when books is null; save() relies on this count for its empty check.
		return books == null ? 0 : books.size();
	}

	/**
	 * 获取指定数据的图书实例.
	 * 
	 * @param index
	 *            图书的索引.
	 * @return 书的实例.
	 */
	public final Book getBook(int index)
	{
		return books.get(index);
	}

	/**
	 * 将一本预置的书加到书架最后一本书之前.
	 * 
	 * @param bid
	 *            图书的id.
	 * @return 加入的图书, 失败时返回null.
	 */
	public final OnlineBook loadBookData(String bid)
	{
		OnlineBook book = null;
		try
		{
			if (bid == null || bid.length() == 0)
			{
				return null;
			}
			String path = "books" + File.separator + "data" + File.separator + bid;
			copyAssetDir(assets, path, bid);

			book = new OnlineBook();
			if (book.loadFromLocal(bid))
			{
				if (AppConfig.isLite)
					book.setSyncable(false);
				// Inserts at size()-1, just before the current last book, which after loading is
				// the LocalBook with the fixed marker id. Example: with 5 books the new one takes
				// index 4 and the marker moves to 5.
				books.add(books.size() - 1, book);
			}
			else
			{
				book = null;
			}

		}
		catch (IOException e)
		{
			e.printStackTrace();
			book = null;
		}
		// Saves even when loading failed, persisting whatever the list holds. Before
		// initialization this only sets pendingSave.
		save(false);

		return book;
	}

	/**
	 * 删除一本书
	 * 
	 * @param book
	 *            要删除的图书
	 */
	public final void removeBook(Book book)
	{
		Logger.log("bookshelf", "removeBook(): " + book.getId());

		String bid = book.getId();

		String bookPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "yunreader"
				+ File.separator + bid;
		File bookDir = new File(bookPath);
		// Deletes the book's folder yunreader/<id> but does not save. Call save(true) afterwards
		// so that an emptied shelf is still written.
		if (bookDir.exists())
				deleteRecursively(bookDir);

		// Vector.remove(Object) removes the first equal element. currentIndex is not adjusted, so
		// it may now point at a different book.
		books.remove(book);
	}

	/**
	 * 将书移到顶部.
	 * 
	 */
	public final void moveBookToTop(Book book)
	{
		// A book that was not in the list is still inserted at the top.
		books.remove(book);
		books.add(0, book);
	}

	/**
	 * 使用xml反序列化书架.
	 * 
	 * @return 加载成功返回true, 其它情况返回false.
	 */
	public final boolean restore()
	{
		// Without mounted storage it returns false and leaves restored unset, so a later call can
		// try again.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			return false;
		}
		Logger.log("Bookshelf", "restore():" + restored);
		if (restored)
			return true;
		// restored is set before parsing. Once a parse has been attempted, later calls return true
		// without parsing again, even if that parse failed.
		restored = true;
		// The handler's startDocument clears the list again. Clearing here also covers a parse
		// that fails before the document starts, such as a missing file.
		books.removeAllElements();
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser sp;
		try
		{
			sp = spf.newSAXParser();
			// The handler appends books to this manager's list in file order, so the restored
			// order matches the last save.
			sp.parse(new File(bookshelfPath), new BookshelfXmlHandler(this));
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * 取得当前在线图书.
	 * 
	 * @return 当前在线图书.
	 */
	public final OnlineBook getCurrentOnlineBook()
	{
		return currentOnlineBook;
	}

	/**
	 * 是否已经完成载入
	 * 
	 * @return 是否已经完成载入
	 */
	public final boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * 取得本地图书列表。
	 * 
	 * @return 本地图书列表。
	 */
	public final Vector<LocalBook> getLocalBooks()
	{
		Vector<LocalBook> ret = new Vector<LocalBook>();
		for (int i = 0; i < books.size(); i++)
		{
			Book book = books.get(i);
			// The LocalBook with the fixed marker id, which the loader appends, is excluded.
			if ((book instanceof LocalBook) && !book.getId().equals("-1234567890"))
				ret.add((LocalBook) book);
		}
		return ret;
	}

	/**
	 * 取得网络图书列表。
	 * 
	 * @return 网络图书列表。
	 */
	public final List<BookInfo> getOnlineBookInfos()
	{
		List<BookInfo> ret = new ArrayList<BookInfo>();
		for (int i = 0; i < books.size(); i++)
		{
			Book book = books.get(i);
			// Only id and name are copied into each BookInfo.
			if (book instanceof OnlineBook)
			{
				BookInfo bi = new BookInfo();
				bi.id = book.getId();
				bi.name = book.getName();
				ret.add(bi);
			}
		}
		return ret;
	}

	/**
	 * 取得最前两本网络图书的分类。
	 * 
	 * @return 网络图书的分类。
	 */
	public final String[] getTopOnlineCategories()
	{
		// The array always has length 2; slots stay null when there are fewer than two
		// OnlineBooks. Example: a shelf of Local, Online A, Online B, Online C gives the
		// categories of A and B.
		String ret[] = new String[2];
		int index = 0;
		for (int i = 0; i < books.size(); i++)
		{
			Book book = books.get(i);
			if (book instanceof OnlineBook)
			{
				ret[index] = ((OnlineBook) book).getCategory();

				index++;
				if (index == 2)
					break;
			}
		}
		return ret;
	}
}
