/*
 * Stand-in for the Places SDK's AutocompletePrediction: one place found for the typed text. In the
 * stand-in it comes from Android's Geocoder; the place id encodes the found latitude/longitude
 * (see Place.idFor), and the full text is the address lines joined with ", ".
 */
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class AutocompletePrediction {
    private final String placeId;
    private final String fullText;

    public AutocompletePrediction(@NonNull String placeId, @NonNull String fullText) {
        this.placeId = placeId;
        this.fullText = fullText;
    }

    @NonNull
    public String getPlaceId() {
        return placeId;
    }

    /** The whole text; the style, when given, marks all of it (the stand-in knows no matched part). */
    @NonNull
    public SpannableString getFullText(@Nullable CharacterStyle matchStyle) {
        SpannableString s = new SpannableString(fullText);
        if (matchStyle != null && fullText.length() > 0) {
            s.setSpan(CharacterStyle.wrap(matchStyle), 0, fullText.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    @Override
    public String toString() {
        return "AutocompletePrediction{" + placeId + " " + fullText + "}";
    }
}
