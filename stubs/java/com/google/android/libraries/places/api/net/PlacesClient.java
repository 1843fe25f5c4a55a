/*
 * Stand-in for the Places SDK's PlacesClient, answered from Android's own Geocoder:
 * findAutocompletePredictions looks the typed text up with Geocoder.getFromLocationName, each
 * address found becomes a prediction whose place id encodes its latitude/longitude, and
 * fetchPlace turns such an id back into a Place with that LatLng. Results reach the listeners on
 * the main thread. On API 33+ the Geocoder's listener form is used (the one Robolectric's geocoder
 * shadow feeds). No geocoder, a failed lookup or an unknown id fail the Task.
 */
package com.google.android.libraries.places.api.net;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An abstract class with a package-private constructor here, whereas the Places SDK declares
 * PlacesClient as an interface.
 */
public abstract class PlacesClient {
    private static final int MAX_RESULTS = 5;

    private final Geocoder geocoder;

    PlacesClient(Geocoder geocoder) {
        this.geocoder = geocoder;
    }

    /** Not in the library: the Android Geocoder this client asks (tests feed it through Robolectric's shadow). */
    @NonNull
    public Geocoder getGeocoder() {
        return geocoder;
    }

    @NonNull
    public abstract Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(
            @NonNull FindAutocompletePredictionsRequest request);

    @NonNull
    public abstract Task<FetchPlaceResponse> fetchPlace(@NonNull FetchPlaceRequest request);

    /** Used by Places.createClient. */
    @NonNull
    public static PlacesClient forGeocoder(@NonNull Context context) {
        return new PlacesClient(new Geocoder(context)) {
            @NonNull
            @Override
            public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(
                    @NonNull FindAutocompletePredictionsRequest request) {
                final TaskCompletionSource<FindAutocompletePredictionsResponse> source = new TaskCompletionSource<>();
                final String query = request.getQuery();
                if (query == null || query.trim().isEmpty()) {
                    source.setResult(new FindAutocompletePredictionsResponse(new ArrayList<AutocompletePrediction>()));
                    return source.getTask();
                }
                if (!Geocoder.isPresent()) {
                    source.setException(new ApiException(new Status(CommonStatusCodes.ERROR, "no geocoder on this device", null)));
                    return source.getTask();
                }
                Geocoder geocoder = getGeocoder();
                if (Build.VERSION.SDK_INT >= 33) {
                    geocoder.getFromLocationName(query, MAX_RESULTS, new Geocoder.GeocodeListener() {
                        @Override
                        public void onGeocode(@NonNull List<Address> found) {
                            source.setResult(new FindAutocompletePredictionsResponse(predictions(found, query)));
                        }

                        @Override
                        public void onError(String errorMessage) {
                            source.setException(new ApiException(new Status(CommonStatusCodes.ERROR, errorMessage, null)));
                        }
                    });
                } else {
                    try {
                        // Below API 33 the blocking Geocoder lookup runs on the caller's thread,
                        // and the task is already complete on return, unlike the SDK, which
                        // answers later.
                        List<Address> found = geocoder.getFromLocationName(query, MAX_RESULTS);
                        source.setResult(new FindAutocompletePredictionsResponse(predictions(found, query)));
                    } catch (IOException | IllegalArgumentException e) {
                        source.setException(new ApiException(new Status(CommonStatusCodes.ERROR, e.getMessage(), null)));
                    }
                }
                return source.getTask();
            }

            @NonNull
            @Override
            public Task<FetchPlaceResponse> fetchPlace(@NonNull FetchPlaceRequest request) {
                TaskCompletionSource<FetchPlaceResponse> source = new TaskCompletionSource<>();
                // The requested fields are ignored: a Place found here always carries the id and
                // the LatLng decoded from it, unlike the SDK, which fills only the fields asked
                // for.
                Place place = Place.fromId(request.getPlaceId());
                if (place == null) {
                    source.setException(new ApiException(new Status(CommonStatusCodes.ERROR,
                            "NOT_FOUND: unknown place id " + request.getPlaceId(), null)));
                } else {
                    source.setResult(new FetchPlaceResponse(place));
                }
                return source.getTask();
            }
        };
    }

    /** Each address with coordinates becomes a prediction whose place id encodes them. */
    private static List<AutocompletePrediction> predictions(List<Address> found, String query) {
        List<AutocompletePrediction> out = new ArrayList<>();
        if (found != null) {
            for (Address a : found) {
                if (!a.hasLatitude() || !a.hasLongitude()) {
                    continue;
                }
                String text = describe(a, query);
                out.add(new AutocompletePrediction(Place.idFor(a.getLatitude(), a.getLongitude(), text), text));
            }
        }
        return out;
    }

    /**
     * Builds the prediction text from the address lines joined with ", ". Failing that, it uses
     * feature name, locality, admin area and country, skipping any part already in the text, and
     * then the typed text. The SDK gives the place's description instead.
     */
    private static String describe(Address a, String query) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
            String line = a.getAddressLine(i);
            if (line == null || line.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(line);
        }
        if (sb.length() == 0) {
            for (String part : new String[]{a.getFeatureName(), a.getLocality(), a.getAdminArea(), a.getCountryName()}) {
                if (part != null && !part.isEmpty() && sb.indexOf(part) < 0) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(part);
                }
            }
        }
        return sb.length() > 0 ? sb.toString() : query;
    }
}
