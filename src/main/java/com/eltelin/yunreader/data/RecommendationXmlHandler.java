/*
 * SAX handler that rebuilds recommendations. Characters between tags collect in one buffer, each
 * start tag clears it, and each end tag reads it as that element's value. A recommendation start
 * tag opens a new image object, and its id, type and content children fill it. Its closing tag
 * loads the stored image and appends the object to the manager's list. update_time is written onto
 * the manager directly.
 */
package com.eltelin.yunreader.data;

import com.eltelin.yunreader.util.DateFormatter;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads image_recommendation.xml as RecommendationManager.saveToLocal writes it back into the
 * manager. Tags are matched by qName, which is set whether or not the parser is namespace-aware.
 */
final class RecommendationXmlHandler extends DefaultHandler {
    final RecommendationManager manager;

    private final StringBuilder text = new StringBuilder();

    private RecommendationImage current;

    RecommendationXmlHandler(final RecommendationManager manager) {
        this.manager = manager;
    }

    @Override
    public final void startElement(final String uri, final String localName,
            final String qName, final Attributes attributes) {
        // Because the buffer is cleared at every start tag, a parent's end tag sees only the text
        // after its last child, not its whole content.
        this.text.setLength(0);
        if (qName.equals("recommendation")) {
            this.current = new RecommendationImage();
        }
    }

    @Override
    public final void characters(final char[] ch, final int start, final int length) {
        this.text.append(ch, start, length);
    }

    @Override
    public final void endElement(final String uri, final String localName, final String qName) {
        final String value = this.text.toString();
        if (qName.equals("update_time")) {
            // The same pattern as saveToLocal writes.
            this.manager.updateTime = DateFormatter.parse("yyyy-MM-dd kk:mm:ss", value);
        } else if (qName.equals("id")) {
            // Integer.parseInt throws NumberFormatException on a non-numeric value, which ends the
            // parse.
            this.current.setRecommendationId(Integer.parseInt(value));
        } else if (qName.equals("type")) {
            this.current.setType(Integer.parseInt(value));
        } else if (qName.equals("content")) {
            this.current.setContent(value);
        } else if (qName.equals("recommendation")) {
            // The image is loaded only here, once every child field of this recommendation has
            // been set.
            this.current.loadImageFromLocal();
            this.manager.recommendations.add(this.current);
        }
    }
}
