/*
 * Builds a list of up to nine book suggestions from bundled asset files. getRecommendedBooks asks
 * BookshelfManager for the top two online categories and maps each Chinese category name to a file
 * code. It reads that category's id list from assets and drops books already on the shelf. If the
 * pooled list has more than nine books it is shuffled and cut; if it has fewer, it is filled from
 * the general group_id list, minus shelf books and books already chosen. The class is a lazily
 * created singleton that keeps the first Context and AssetManager passed in.
 */
package com.eltelin.yunreader.data;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BookRecommender {
    private Context context;
    private AssetManager assets;

    private BookRecommender(final AssetManager assets, final Context context) {
        this.context = context;
        this.assets = assets;
    }

    private static BookRecommender instance = null;

    /**
     * Once the instance exists, the arguments of later calls are ignored.
     */
    public static BookRecommender getInstance(final Context context,
            final AssetManager assets) {
        if (BookRecommender.instance == null) {
            BookRecommender.instance = new BookRecommender(assets, context);
        }

        return BookRecommender.instance;
    }

    /**
     * Maps eleven known category names to asset file codes. Any other name, or null, yields null,
     * which readBookIds turns into a null list.
     */
    private static String categoryCode(final String category) {
        // chuanyue 穿越 dushi 都市 guanchang 官场 huanyan 幻言 junshi 军事 lishi 历史 xianyan
        // 现言 xuanhuanqihuan 玄幻奇幻
        // yuanchuanglingyi 原创灵异 xianxia 仙侠 kehuan 科幻
        String code = null;

        if (category != null) {
            if (category.equals("穿越")) {
                code = "chuanyue";
            } else if (category.equals("都市")) {
                code = "dushi";
            } else if (category.equals("官场")) {
                code = "guanchang";
            } else if (category.equals("幻言")) {
                code = "huanyan";
            } else if (category.equals("军事")) {
                code = "junshi";
            } else if (category.equals("历史")) {
                code = "lishi";
            } else if (category.equals("现言")) {
                code = "xianyan";
            } else if (category.equals("玄幻奇幻")) {
                code = "xuanhuanqihuan";
            } else if (category.equals("原创灵异")) {
                code = "yuanchuanglingyi";
            } else if (category.equals("仙侠")) {
                code = "xianxia";
            } else if (category.equals("科幻")) {
                code = "kehuan";
            }
        }

        return code;
    }

    /**
     * Reads only the first line of books/ids/<category>.txt. Entries are separated by '~' and each
     * entry is 'id#title', so '101#A~102#B' gives two BookInfo objects. A null category returns
     * null without opening anything.
     */
    private static List<BookInfo> readBookIds(final AssetManager assets,
            final String category) throws IOException {
        if (category != null) {
            final String fileName = "books" + File.separator + "ids"
                    + File.separator + category + ".txt";
            final InputStream in = assets.open(fileName);
            final InputStreamReader ir = new InputStreamReader(in, "UTF-8");
            final BufferedReader br = new BufferedReader(ir);
            final String content = br.readLine();
            br.close();
            ir.close();
            in.close();

            final List<BookInfo> books = new ArrayList<BookInfo>();
            for (final String entry : content.split("~")) {
                final BookInfo bookInfo = new BookInfo();
                final String[] info = entry.split("#");
                bookInfo.id = info[0];
                bookInfo.title = info[1];
                books.add(bookInfo);
            }
            return books;
        } else {
            return null;
        }
    }

    /** 随机选取一定数现有书籍 */
    private static void shuffleAndTrim(final List<BookInfo> books, final int num) {
        // Shuffles in place, then removes from the tail until at most num remain; a list no longer
        // than num is only shuffled.
        Collections.shuffle(books);
        while (books.size() > num) {
            books.remove(books.size() - 1);
        }
    }

    /**
     * Removes from list1 each entry whose id equals an id in list2, comparing ids with equals
     * rather than object identity. Matches are collected first so list1 is not changed while it is
     * being iterated. A null list1 is left alone.
     */
    private static void removeBooksIn(final List<BookInfo> list1,
            final List<BookInfo> list2) {
        if (list1 != null) {
            final List<BookInfo> toBeRemoved = new ArrayList<BookInfo>();
            for (final BookInfo info1 : list1) {
                for (final BookInfo info2 : list2) {
                    if (info1.id.equals(info2.id)) {
                        toBeRemoved.add(info1);
                    }
                }
            }
            for (final BookInfo info : toBeRemoved) {
                list1.remove(info);
            }
        }
    }

    /**
     * 计算推荐书籍列表
     * 
     * @return 推荐书籍列表
     */
    public final List<BookInfo> getRecommendedBooks() {
        final String[] cates = BookshelfManager.getInstance(this.context)
                .getTopOnlineCategories();
        final List<BookInfo> reco = new ArrayList<BookInfo>();
        List<BookInfo> books1 = null;
        List<BookInfo> books2 = null;
        try {
            // A category with no code gives books1 null rather than an exception.
            books1 = readBookIds(this.assets, categoryCode(cates[0]));
            // The second category is read only when both names are present and differ, so the same
            // id list is not added twice.
            if (cates[0] != null && cates[1] != null
                    && !cates[0].equals(cates[1])) {
                books2 = readBookIds(this.assets, categoryCode(cates[1]));
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
        final List<BookInfo> shelfBooks = BookshelfManager.getInstance(
                this.context).getOnlineBookInfos();
        removeBooksIn(books1, shelfBooks);
        removeBooksIn(books2, shelfBooks);

        if (books1 != null) {
            reco.addAll(books1);
        }
        if (books2 != null) {
            reco.addAll(books2);
        }
        // For example, 6 books from the categories leave room for 3, so the group_id list is
        // filtered and trimmed to 3. Exactly nine books are kept in file order, without shuffling.
        if (reco.size() > 9) {
            shuffleAndTrim(reco, 9);
        } else if (reco.size() < 9) {
            List<BookInfo> bookList = null;
            try {
                bookList = readBookIds(this.assets, "group_id");
            } catch (final IOException e) {
                e.printStackTrace();
            }
            if (bookList != null) {
                removeBooksIn(bookList, shelfBooks);
                // Removing entries already in reco keeps the filler from repeating a chosen book.
                removeBooksIn(bookList, reco);
                shuffleAndTrim(bookList, 9 - reco.size());
                reco.addAll(bookList);
            }
        }

        return reco;
    }
}
