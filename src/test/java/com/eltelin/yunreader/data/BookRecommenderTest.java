/*
 * Checks the recommendations against the id lists in the assets. Every recommended id must be
 * distinct, not on the shelf, and from the lists of the shelf's leading categories, and there must
 * be nine. Shelf order decides which categories lead. The tests reorder and remove books so that
 * the picks move from two category lists, to one category list plus the group list, and then to
 * the group list alone.
 */
package com.eltelin.yunreader.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eltelin.yunreader.util.AppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public final class BookRecommenderTest extends JobTestBase {
    /**
     * Only the first line of books/ids/<code>.txt is read.
     */
    private Set<String> listed(final String code) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("books/ids/" + code + ".txt"), StandardCharsets.UTF_8));
        final Set<String> ids = new HashSet<String>();
        // The line holds entries joined by ~, each with its id before any #.
        for (final String entry : reader.readLine().split("~")) {
            ids.add(entry.split("#")[0]);
        }
        reader.close();
        return ids;
    }

    /** The recommended ids, checked to be distinct, off the shelf and from the given lists. */
    private Set<String> recommended(final BookshelfManager manager, final String... codes) throws IOException {
        final Set<String> allowed = new HashSet<String>();
        for (final String code : codes) {
            allowed.addAll(listed(code));
        }
        final List<BookInfo> books = BookRecommender.getInstance(context, context.getAssets()).getRecommendedBooks();
        final Set<String> ids = new HashSet<String>();
        for (final BookInfo book : books) {
            // Set.add returns false for a repeat, which fails the assertion with that id as its
            // message.
            assertTrue(book.id, ids.add(book.id));
            assertFalse(book.id, manager.containsBook(book.id));
            assertTrue(book.id, allowed.contains(book.id));
        }
        // Exactly nine distinct ids, whatever the lists allowed.
        assertEquals(9, ids.size());
        return ids;
    }

    @Test
    public void recommendsNineFromTheTopTwoCategories() throws Exception {
        // Lite mode shelves 穿越 1101, 都市 1201, 官场 1301: ten candidates left in the two lists.
        AppConfig.isLite = true;
        recommended(startShelf(), "chuanyue", "dushi");
    }

    @Test
    public void topsUpFromTheGroupList() throws Exception {
        AppConfig.isLite = true;
        final BookshelfManager manager = startShelf();
        // 官场 first: its one book is on the shelf, so 穿越 gives six and group_id the rest.
        manager.moveBookToTop(manager.findBookById("1301"));
        // Removing 都市 1201 leaves the shelf as 1301 then 1101, so 官场 and 穿越 lead.
        manager.removeBook(manager.findBookById("1201"));
        final Set<String> chuanyue = listed("chuanyue");
        chuanyue.remove("1101");
        // Six from 穿越 plus three from the group list make the nine.
        assertTrue(recommended(manager, "chuanyue", "group_id").containsAll(chuanyue));

        // No online book left: group_id alone.
        manager.removeBook(manager.findBookById("1101"));
        manager.removeBook(manager.findBookById("1301"));
        // With no online book left on the shelf, all nine come from the group list.
        recommended(manager, "group_id");
    }
}
