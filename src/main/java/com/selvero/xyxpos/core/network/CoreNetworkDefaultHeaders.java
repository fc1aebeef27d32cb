package com.selvero.xyxpos.core.network;

import java.util.Locale;

/** Default header values of the DMS requests. */
public final class CoreNetworkDefaultHeaders {
    private CoreNetworkDefaultHeaders() {
    }

    /**
     * The Accept-Language value for a language tag (the default locale's when blank), never null;
     * with englishFallback it also accepts English at a lower weight.
     */
    public static String acceptLanguage(String languageTag, boolean englishFallback) {
        String tag = languageTag == null || languageTag.trim().isEmpty()
                ? Locale.getDefault().toLanguageTag() : languageTag.trim();
        return englishFallback && !tag.startsWith("en") ? tag + ",en;q=0.8" : tag;
    }
}
