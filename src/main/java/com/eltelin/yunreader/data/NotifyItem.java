/*
 * One notification with a time window, able to say whether it is current. isActive parses both
 * dates on every call. It compares them in whole seconds against the local clock shifted by the
 * owner's timeDiff.
 */
package com.eltelin.yunreader.data;

import com.eltelin.yunreader.util.DateFormatter;

import java.util.Date;

/** 一条书架通知: only its title, type and dates are read here. */
public final class NotifyItem {
    /**
     * A 24-hour pattern with seconds precision, parsed in the local time zone.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private final BookshelfNotifier owner;
    private final String title;
    private final int type;
    private final String beginDate;
    private final String endDate;

    public NotifyItem(final BookshelfNotifier owner, final String id, final String title,
            final String content, final int type, final String beginDate, final String endDate,
            final String identification, final String subjectInduction) {
        this.owner = owner;
        this.title = title;
        this.type = type;
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    public final int getType() {
        return this.type;
    }

    public final String getTitle() {
        return this.title;
    }

    /**
     * True while the server's time (local seconds plus the owner's timeDiff) lies from begin_date
     * up to end_date. An unreadable date makes the item inactive.
     */
    public final boolean isActive() {
        final Date begin = DateFormatter.parse(DATE_PATTERN, this.beginDate);
        final Date end = DateFormatter.parse(DATE_PATTERN, this.endDate);
        if (begin == null || end == null) {
            return false;
        }
        // Example: a local clock at 1000 s with timeDiff 30 gives now = 1030. A window from 1000
        // to 1030 still counts, because both ends are inclusive.
        final long now = System.currentTimeMillis() / 1000 + this.owner.timeDiff;
        return now >= begin.getTime() / 1000 && now <= end.getTime() / 1000;
    }
}
