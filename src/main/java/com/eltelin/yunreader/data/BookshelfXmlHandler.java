/*
 * Rebuilds the manager's book list from bookshelf.xml during restore(). A localbook or cmbook
 * element creates a new LocalBook or OnlineBook, and its nested id element supplies the id. When
 * the element ends, the book loads its own data by that id and is appended to owner.books; a
 * cmbook is appended only if that load succeeds. Online books with a non-zero cache state are also
 * registered with OnlineBookCache.
 */
package com.eltelin.yunreader.data;

import com.eltelin.yunreader.data.online.OnlineBook;
import com.eltelin.yunreader.data.online.OnlineBookCache;
import com.eltelin.yunreader.util.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

final class BookshelfXmlHandler extends DefaultHandler
{
	/** 保存书架管理器对象的引用 */
	final BookshelfManager owner;

	/**
	 * 当前图书ID
	 */
	private String bookId;

	/** 保存当前的文本的 */
	private String text;

	/** 保存当前的Book */
	private Book currentBook;

	/**
	 * 构造函数
	 */
	public BookshelfXmlHandler(BookshelfManager bm)
	{
		owner = bm;
	}

	/**
	 * 处理标签内的文本 - 这个函数只是负责把文本内容链接起来
	 */
	@Override
	public final void characters(char[] ch, int start, int length)
	{
		// SAX may deliver one text node in several chunks, so the chunks are concatenated;
		// startElement resets text.
		text = text + new String(ch, start, length);
	}

	/**
	 * 文档解析结束
	 */
	@Override
	public final void endDocument()
	{
		// 不需要做任何工作
	}

	/**
	 * 处理标签的结束
	 */
	@Override
	public final void endElement(String uri, String localName, String qName)
	{
		if (localName.equals("localbook"))
		{
			// Local books are added whether or not loadFromLocal succeeds; online ones are added
			// only when it does.
			currentBook.loadFromLocal(bookId);
			owner.books.add(currentBook);
		}
		else if (localName.equals("cmbook"))
		{
			if (!currentBook.loadFromLocal(bookId))
			{
				Logger.log("BookshelfXmlHandler", "loadFromLocal() failed");
			}
			else
			{
				owner.books.add(currentBook);
				if (((OnlineBook) currentBook).getCacheState() != 0)
				{
					OnlineBookCache.getInstance().add((OnlineBook) currentBook);
				}
			}
		}
		else if (localName.equals("id"))
		{
			// Relies on the id element closing before its book element, as save() writes it.
			bookId = text;
		}
	}

	/**
	 * 文档开始进行解析
	 */
	@Override
	public final void startDocument()
	{
		owner.books.removeAllElements();
	}

	/**
	 * 处理标签 - 主要用来处理标签的开始
	 */
	@Override
	public final void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		text = "";
		if (localName.equals("localbook"))
		{
			currentBook = new LocalBook();
		}
		else if (localName.equals("cmbook"))
		{
			currentBook = new OnlineBook();
		}
		else if (localName.equals("tempbook"))
		{
			// A tempbook element creates an OnlineBook, but endElement has no tempbook branch, so
			// that book is never added.
			currentBook = new OnlineBook();
		}
	}
}
