/*
 * Stand-in for ML Kit's Barcode: one barcode found in an image, with its text (raw and display
 * value, the same here) and what kind of value it holds: TYPE_URL for an http(s) URL (then getUrl
 * gives it as a UrlBookmark, without title), TYPE_TEXT for anything else.
 */
package com.google.mlkit.vision.barcode.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

public final class Barcode {

    public static final int TYPE_TEXT = 7;
    public static final int TYPE_URL = 8;

    /** A URL a barcode holds, with its title if the barcode gives one. */
    public static final class UrlBookmark {
        @Nullable
        private final String title;
        @Nullable
        private final String url;

        UrlBookmark(@Nullable String title, @Nullable String url) {
            this.title = title;
            this.url = url;
        }

        @Nullable
        public String getTitle() {
            return title;
        }

        @Nullable
        public String getUrl() {
            return url;
        }
    }

    @Nullable
    private final String rawValue;
    private final int valueType;
    @Nullable
    private final UrlBookmark url;

    /** Made by the BarcodeScanner stand-in from a decoded text. */
    public Barcode(@Nullable String rawValue) {
        this.rawValue = rawValue;
        String lower = rawValue == null ? "" : rawValue.toLowerCase(Locale.ROOT);
        boolean isUrl = lower.startsWith("http://") || lower.startsWith("https://");
        this.valueType = isUrl ? TYPE_URL : TYPE_TEXT;
        this.url = isUrl ? new UrlBookmark(null, rawValue) : null;
    }

    public int getValueType() {
        return valueType;
    }

    @Nullable
    public String getRawValue() {
        return rawValue;
    }

    @Nullable
    public String getDisplayValue() {
        return rawValue;
    }

    @Nullable
    public UrlBookmark getUrl() {
        return url;
    }
}
