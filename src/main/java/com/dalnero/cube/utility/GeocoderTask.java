/*
 * Reverse-geocodes one coordinate pair on its own thread while the caller waits up to a time
 * limit, then writes the text into both the address and sub-address of the AddrHolder. The worker
 * reports through an atomic status, an atomic address and a latch. Only the calling thread writes
 * the holder, so a worker result that arrives late is never copied in. The return value is 0 for
 * success, -1 for a lookup error or an interrupted wait, and -2 for a timeout; each non-zero
 * result stores the coordinate fallback text.
 */
package com.dalnero.cube.utility;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.dalnero.cube.domain.AddrHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class GeocoderTask {
    private final double latitude;
    private final double longitude;
    private final Context context;
    private final AddrHolder addrHolder;

    /**
     * Latitude and longitude are unboxed here, so a null argument throws NullPointerException.
     */
    public GeocoderTask(Context context, Double latitude, Double longitude, AddrHolder addrHolder) {
        this.context = context;
        this.latitude = latitude;
        this.longitude = longitude;
        this.addrHolder = addrHolder;
    }

    public int executeWithTimeout(long timeoutMs) {
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicInteger result = new AtomicInteger(0);
        final AtomicReference<String> addressRef = new AtomicReference<>("");

        // Both catch blocks set status -1 and the fallback text. The finally block releases the
        // latch in every case, so the wait below ends as soon as the worker does.
        Thread geocoderThread = new Thread(() -> {
            try {
                String address = getAddressSafely();
                addressRef.set(address);
                result.set(0); // 成功
            } catch (IOException e) {
                LogUtils.i("GeocoderTask", "Geocoder IO error" + e);
                result.set(-1);
                addressRef.set(getFallbackAddress());
            } catch (Exception e){
                LogUtils.i("GeocoderTask", "Geocoder IO error" + e);
                result.set(-1);
                addressRef.set(getFallbackAddress());
            } finally {
                latch.countDown();
            }
        });

        geocoderThread.start();

        try {
            // await returns false once timeoutMs passes without the countdown, for example a 3000
            // ms limit against a lookup that is still blocked at that point.
            boolean completed = latch.await(timeoutMs, TimeUnit.MILLISECONDS);

            if (!completed) {
                LogUtils.i("GeocoderTask", "Geocoder timeout");
                // The interrupt may not stop a blocking geocoder call; anything the worker sets
                // afterwards goes into atomics that are never read again.
                geocoderThread.interrupt();

                addrHolder.setAddr(getFallbackAddress());
                addrHolder.setSubAddr(getFallbackAddress());
                return -2;
            }

            addrHolder.setAddr(addressRef.get());
            addrHolder.setSubAddr(addressRef.get());
            return result.get();

        } catch (InterruptedException e) {
            // Restores the caller's interrupt flag, which await cleared when it threw.
            Thread.currentThread().interrupt();
            addrHolder.setAddr(getFallbackAddress());
            addrHolder.setSubAddr(getFallbackAddress());
            return -1;
        }
    }

    private String getAddressSafely() throws IOException {
        // With no geocoder backend, the fallback text is returned and still counts as success,
        // status 0.
        if (!Geocoder.isPresent()) {
            return getFallbackAddress();
        }

        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);

        if (addresses == null || addresses.isEmpty()) {
            return getFallbackAddress();
        }

        Address address = addresses.get(0);
        return formatAddress(address);
    }

    /**
     * Joins the fields present, from most to least specific, with single spaces; for example, a
     * street, a city and a country give three parts. If fewer than two fields are present, all
     * address lines are appended. The postal code always goes last, and repeated values are not
     * removed.
     */
    private String formatAddress(Address address) {
        List<String> parts = new ArrayList<>();

        addIfNotEmpty(parts, address.getFeatureName());
        addIfNotEmpty(parts, address.getThoroughfare());
        addIfNotEmpty(parts, address.getSubLocality());
        addIfNotEmpty(parts, address.getLocality());
        addIfNotEmpty(parts, address.getAdminArea());
        addIfNotEmpty(parts, address.getCountryName());

        if (parts.size() < 2) {
            // getMaxAddressLineIndex is -1 when there are no lines, and the loop then adds
            // nothing.
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                addIfNotEmpty(parts, address.getAddressLine(i));
            }
        }

        addIfNotEmpty(parts, address.getPostalCode());

        return TextUtils.join(" ", parts);
    }

    private void addIfNotEmpty(List<String> list, String item) {
        // TextUtils.isEmpty rejects null and the empty string, but a whitespace-only item passes
        // and is added as an empty string after trim.
        if (!TextUtils.isEmpty(item)) {
            list.add(item.trim());
        }
    }

    private String getFallbackAddress() {
        // Formats both coordinates with six decimals in the default locale. For example, 25.033
        // and 121.5654 become "25.033000, 121.565400" after the prefix, with commas as decimal
        // marks in locales that use them.
        return String.format(Locale.getDefault(),
                "位置: %.6f, %.6f", latitude, longitude);
    }
}
