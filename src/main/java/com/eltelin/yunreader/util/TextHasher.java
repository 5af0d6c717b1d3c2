/*
 * Computes a keyed HMAC-MD5 signature over UTF-8 input and renders the 16-byte result as 32
 * lower-case hex characters.
 */
package com.eltelin.yunreader.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** 签名 */
public final class TextHasher {
    private TextHasher() {
    }

    /** HMAC-MD5 of text under key, in lower-case hex. */
    public static String hash(final String text, final String key) {
        try {
            final Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            final StringBuilder hex = new StringBuilder();
            for (final byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                // b & 0xff turns a signed byte into 0–255, so a byte of -1 prints as ff rather
                // than as a sign-extended value.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (final GeneralSecurityException e) {
            // A missing algorithm or an unusable key becomes an unchecked exception rather than a
            // return value.
            throw new IllegalStateException(e);
        }
    }
}
