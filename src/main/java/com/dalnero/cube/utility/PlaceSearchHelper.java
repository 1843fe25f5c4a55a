/*
 * Wraps the Places SDK for place autocomplete. init must run before searchPlaces, because it sets
 * the static client that every search shares. Searches run asynchronously and report only through
 * the given callbacks.
 */
package com.dalnero.cube.utility;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.List;

public class PlaceSearchHelper {
    private static PlacesClient placesClient;
    private static final String TAG = "PlaceSearchHelper";


    /**
     * 初始化 Places SDK
     */
    public static void init(Context context, String apiKey) {
        if (!Places.isInitialized()) {
            // 注意，这里 application context 可避免 Activity 泄漏
            Places.initialize(context.getApplicationContext(), apiKey);
        }
        // A new client is created on every init call and replaces the previous one.
        // Places.initialize runs only the first time, so later calls do not change the API key.
        placesClient = Places.createClient(context);
    }

    /**
     * 地点搜索
     * @param query 用户输入的关键词
     * @param onSuccess 结果返回回调（可打印/展示结果）
     * @param onFailure 错误回调（可处理异常）
     */
    public static void searchPlaces(String query,
                                    OnSuccessListener<List<AutocompletePrediction>> onSuccess,
                                    OnFailureListener onFailure) {
        // Before init, the search only logs an error and returns, and neither callback is called.
        if (placesClient == null) {
            LogUtils.e(TAG, "PlacesClient not initialized! Call init() first.");
            return;
        }

        FindAutocompletePredictionsRequest request =
                FindAutocompletePredictionsRequest.builder()
                        .setQuery(query)
                        .build();

        // Only the prediction list from the response reaches onSuccess. Task listeners added
        // without an executor run on the main thread.
        placesClient.findAutocompletePredictions(request)
                .addOnSuccessListener(response -> onSuccess.onSuccess(response.getAutocompletePredictions()))
                .addOnFailureListener(onFailure);
    }
}
