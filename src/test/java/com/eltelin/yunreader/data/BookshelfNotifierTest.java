/*
 * Tests the shelf notifier's request and reply handling, with the expected HMAC computed in the
 * test itself. The first test checks what the request sends before and after a member signs in.
 * The second feeds a reply with one current type-6 item, one expired item and one current item of
 * another type. It then checks the toast, the notify.json cache, and the update time kept across a
 * release.
 */
package com.eltelin.yunreader.data;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.eltelin.yunreader.R;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public final class BookshelfNotifierTest extends JobTestBase {
    /**
     * The notifier's reply cache, kept beside the shelf files.
     */
    private static final Path CACHE = YUNREADER.resolve("notify.json");

    /**
     * fromNow and toNow are millisecond offsets from now, written in local time with NotifyItem's
     * pattern. Each array entry wraps its fields under notifications.
     */
    private static String item(final String title, final int type, final long fromNow, final long toNow) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        final long now = System.currentTimeMillis();
        return "{\"notifications\":{\"id\":\"1\",\"title\":\"" + title + "\",\"type\":" + type
                + ",\"begin_date\":\"" + format.format(new Date(now + fromNow)) + "\",\"end_date\":\""
                + format.format(new Date(now + toNow)) + "\"}}";
    }

    private JSONObject request() throws Exception {
        return new JSONObject(BookshelfNotifier.getInstance(context).getRequestParams());
    }

    @After
    public void releaseNotifier() {
        BookshelfNotifier.release();
    }

    @Test
    public void requestCarriesMemberHashAndChannel() throws Exception {
        JSONObject request = request();
        // With nobody signed in, member_id goes out as 0 rather than a hash, and update_time is 0
        // before any reply.
        assertEquals("0", request.getString("member_id"));
        assertEquals("15", request.getString("channel"));
        assertEquals("0", request.getString("update_time"));

        // Signing in is simulated by writing member_id into the default preferences, where
        // ChannelUtil reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("member_id", "m42").commit();
        final Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec("YOUR_MEMBER_KEY".getBytes(StandardCharsets.UTF_8), "HmacMD5"));
        final StringBuilder hash = new StringBuilder();
        for (final byte b : mac.doFinal("m42".getBytes(StandardCharsets.UTF_8))) {
            hash.append(String.format("%02x", b));
        }
        // member_id is then sent as the lower-case hex HMAC-MD5 of the id under the member key,
        // not as the id itself.
        assertEquals(hash.toString(), request().getString("member_id"));
    }

    @Test
    public void replyShowsActiveItemsAndIsCachedForTheNextStart() throws Exception {
        final long day = 24 * 3600 * 1000L;
        // server_time is the current epoch seconds, so the server and local clocks agree.
        final String reply = "{\"server_time\":" + System.currentTimeMillis() / 1000 + ",\"updatetime\":\"20261214\","
                + "\"notification\":[" + item("新书上架", 6, -day, day) + "," + item("旧活动", 6, -2 * day, -day) + ","
                + item("别的类型", 3, -day, day) + "]}";
        BookshelfNotifier.getInstance(context).onResult(reply);

        // One toast: only the current type-6 item shows, its title followed by the notify_updated
        // string.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("新书上架" + context.getString(R.string.notify_updated), ShadowToast.getTextOfLatestToast());
        // The raw reply text is cached verbatim.
        assertEquals(reply, new String(Files.readAllBytes(CACHE), StandardCharsets.UTF_8));
        // The reply's updatetime becomes update_time in the next request.
        assertEquals("20261214", request().getString("update_time"));

        // No notification array: the list, its time and the cache stay.
        BookshelfNotifier.getInstance(context).onResult(
                "{\"server_time\":" + System.currentTimeMillis() / 1000 + ",\"updatetime\":\"20270101\"}");
        // Still one toast, so the second reply added none.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(reply, new String(Files.readAllBytes(CACHE), StandardCharsets.UTF_8));
        assertEquals("20261214", request().getString("update_time"));

        BookshelfNotifier.release();
        // A new notifier after release still sends the stored update time, so that value outlives
        // the instance.
        assertEquals("20261214", request().getString("update_time"));
    }
}
