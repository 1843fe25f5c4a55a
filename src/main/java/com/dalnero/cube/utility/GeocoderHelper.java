/*
 * Runs Android Geocoder lookups off the main thread as AsyncTasks on the shared thread pool, and
 * reports back through OnResult on the main thread. A coordinate lookup asks for one address and
 * delivers it as a decoded string; a text lookup asks for up to 20 and delivers the list. The
 * helper keeps each task it starts so removeTasks can cancel them together. Each task holds its
 * context weakly, so once that context is collected the caller gets no callback at all.
 */
package com.dalnero.cube.utility;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeocoderHelper {
  private Context context;
  private List<GeocoderTask> geocoderTasks;

  public GeocoderHelper(Context mContext) {
    this.context = mContext;
    this.geocoderTasks = new ArrayList<>();
  }

  /**
   * A class with empty bodies, so callers override only the overloads they need: the String form
   * for coordinate lookups, the List form for text lookups.
   */
  public static class OnResult {

    public void onSuccess(String decodedAddr) {
    }

    public void onSuccess(List<Address> decodedAddr) {
    }

    public void onFailed(String errorMsg) {
    }
  }

  public void addGeocoderTasks(double lat, double lon, OnResult mOnResult) {
    GeocoderTask mGeocoderTask = new GeocoderTask(context, mOnResult, false);
    mGeocoderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(lat), String.valueOf(lon));
    // Tasks stay in the list after they finish; only removeTasks empties it.
    geocoderTasks.add(mGeocoderTask);
  }

  public void addGeocoderTasks(String textAddr, OnResult mOnResult) {
    GeocoderTask mGeocoderTask = new GeocoderTask(context, mOnResult, true);
    mGeocoderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, textAddr);
    geocoderTasks.add(mGeocoderTask);
  }

  public void removeTasks() {
    for (GeocoderTask mGeocoderTask : geocoderTasks) {
      if (!mGeocoderTask.isCancelled()) {
        // cancel(true) may interrupt the background lookup. A cancelled task gets onCancelled
        // instead of onPostExecute, so no OnResult method is called.
        mGeocoderTask.cancel(true);
      }
    }
    geocoderTasks.clear();
  }

  static class GeocoderTask extends AsyncTask<String, Void, List<Address>> {
    private OnResult onResult;
    private boolean isReturnList;
    private WeakReference<Context> weakAty;

    public GeocoderTask(Context aty, OnResult mOnResult, boolean isText) {
      this.onResult = mOnResult;
      this.isReturnList = isText;
      this.weakAty = new WeakReference<Context>(aty);
    }

    @Override
    protected List<Address> doInBackground(String... params) {
      String errorMessage = "";
      if (isCancelled() || weakAty.get() == null) {
        return null;
      }
      Geocoder geocoder = new Geocoder(weakAty.get(), Locale.US);
      List<Address> addresses = null;
      try {
        // The coordinates arrive as strings. A parse error would be a NumberFormatException, which
        // is a subclass of IllegalArgumentException and so lands in the second catch.
        if (!isReturnList) {
          addresses = geocoder.getFromLocation(
              Double.valueOf(params[0]),
              Double.valueOf(params[1]),
              // get just a single address.
              1);
        } else {
          addresses = geocoder.getFromLocationName(
              params[0], 20);
        }
        Log.e("addresses++", "" + (addresses != null ? addresses.size() : 0));
      } catch (IOException ioException) {
        //送回常見網路或其他I / O問題的服務未到
        errorMessage = " Catch network or other I/O problems";

      } catch (IllegalArgumentException illegalArgumentException) {
        //送回無效緯度或經度值
        errorMessage = "Catch invalid latitude or longitude values";
      }
      // 手機沒回傳地址
      if (addresses == null || addresses.size() == 0) {
        // Failures and empty results both return null. The error text only reaches the log; the
        // caller later receives onFailed with an empty string.
        Log.e("GeocoderTask-error", errorMessage.isEmpty() ?
            " Handle case where no address was found" : errorMessage);
        return null;
      }

      return addresses;
    }

    @Override
    protected void onPostExecute(List<Address> addresses) {
      super.onPostExecute(addresses);
      if (weakAty.get() == null)
        return;
      if (addresses != null) {
        if (isReturnList) {
          onResult.onSuccess(addresses);
        } else {
          // get(0) is safe here because doInBackground never returns an empty list.
          String decodeResult = StringUtils.decodeAddress(addresses.get(0));
          onResult.onSuccess(decodeResult);
        }
      } else {
        onResult.onFailed("");
      }
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();

    }

  }
}
