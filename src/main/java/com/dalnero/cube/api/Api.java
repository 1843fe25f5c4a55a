/*
 * Static helpers that build each backend HTTP request with OkGo and send it asynchronously. Most
 * join API_BASE_URL with a fixed or caller-given path, often append the stored session token as a
 * query parameter, and put their fields into a JSON body. Each request is tagged with the caller's
 * Context. Nothing is returned: responses reach the caller's StringCallback or FileCallback, and
 * some overloads log or discard them. There is no instance state; the shared inputs are the
 * constants at the top, the token and user id read from SharedPreferencesHelper on each call, and
 * values from DateUtil, DeviceUtils and Firebase. Where a try block wraps the request, an
 * exception raised while building it is printed and the callback is never invoked.
 */
package com.dalnero.cube.api;

import android.content.Context;
import android.util.Log;

import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.utils.SharedPreferencesHelper;
import com.belveria.baselibrary.util.DateUtil;
import com.belveria.baselibrary.util.DeviceUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class works as a namespace. Because each request is tagged with
 * the Context it was given, callers can cancel a screen's pending requests through OkGo's
 * tag-based cancel.
 */
public class Api {
    public static final boolean CAN_LOG = true;
     /**
      * Uses the JVM system property cube.api.base when it is set, otherwise the default. The
      * default ends in a slash, so every path appended below is written without a leading slash.
      */
     public static final String CUBE_RELEASE_USHOST = System.getProperty("cube.api.base", "https://api.service.example/");
    public static final String CUBE_DBG_USHOST = "https://api-test.service.example/";
    /**
     * Built from CUBE_RELEASE_USHOST directly, not from CUBE_USHOST, so isDGB does not change it.
     * Callers append the checkout session id right after "sessionId=".
     */
    public static final String CUBE_STRIPE_URL=CUBE_RELEASE_USHOST+"cb/stripe/redirctToCheckoutPage?sessionId=";
    public static final String CUB_STRIPE_INVOICES_TEST_URL="https://billing.stripe.com/p/login/test_YOUR_PORTAL_ID";
    public static final String CUB_STRIPE_INVOICES_RELEAS_URL="https://billing.stripe.com/p/login/YOUR_PORTAL_ID";
    public static final String CUB_PRO_SHOP_URL="https://shop.service.example/products/pro";
    public static final boolean isDGB=true;
    public static final String CUB_TEST=CUBE_RELEASE_USHOST;
    /**
     * With isDGB true this picks CUB_TEST, which is itself CUBE_RELEASE_USHOST, so either branch
     * gives the same base host.
     */
    public static final String CUBE_USHOST = (isDGB?CUB_TEST:CUBE_RELEASE_USHOST);
    /**
     * All backend calls here prefix their path with this value, so changing it moves all of them.
     * getAddressInfo and getImageFile use complete URLs and are unaffected.
     */
    public static final String API_BASE_URL = CUBE_USHOST;
    public static final boolean CATCH_NBLOG = false;
    public static final boolean HistorySeekBar =  false;

    /**
     * The caller supplies both the path and the whole JSON body. No token is added, and with no
     * try block, any exception thrown while building the request reaches the caller.
     */
    public static void login(Context context, String path, String body, StringCallback stringCallback) {
        OkGo.<String>post(API_BASE_URL + path).tag(context).upJson(body).execute(stringCallback);
    }

    /**
     * Same request shape as login: caller-given path and body, no token, exceptions not caught
     * here.
     */
    public static void register(Context context, String path, String body, StringCallback stringCallback) {
        OkGo.<String>post(API_BASE_URL + path).tag(context).upJson(body).execute(stringCallback);
    }

    /**
     * The imei and the time zone offset are sent twice, in the query string and in the JSON body.
     * The imei is concatenated without URL encoding, so it must not contain reserved URL
     * characters.
     */
    public static void getDeviceInfoByImei(Context context, String imei, StringCallback stringCallback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("imei", imei);
            jsonObject.put("timeZone",DateUtil.getCurrentTimeZoneSecOffset());
            OkGo.<String>post(API_BASE_URL + "nb/api/device/getDeviceInfoByImei?imei="+imei+"&tz="+DateUtil.getCurrentTimeZoneSecOffset()).tag(context).upJson(jsonObject.toString()).execute(stringCallback);
        } catch (Exception ex) {
            // Reached when JSONObject.put or request building throws; no request goes out and
            // stringCallback gets neither success nor error.
            ex.printStackTrace();
        }
    }

    /**
     * Start and end times are passed through as the caller's strings; no format is checked here.
     * The token comes from the no-argument getInstance, unlike several methods below that pass the
     * Context.
     */
    public static void getDeviceLocationHistoryAPI(Context context, String imei, String createDateStart, String createDateEnd, StringCallback stringCallback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("imei", imei);
            jsonObject.put("startTime", createDateStart);
            jsonObject.put("endTime", createDateEnd);
            OkGo.<String>post(
                    API_BASE_URL + "nb/api/device/getLocationHistory?token=" + SharedPreferencesHelper.getInstance().getToken()).
                    tag(context).upJson(jsonObject.toString()).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks for the last known location at or before the given time string. Only imei and time go
     * in the body; the token rides in the query.
     */
    public static void getSelectTimeLastLocation(Context context, String imei, String startDate, StringCallback stringCallback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("imei", imei);
            jsonObject.put("time", startDate);
            OkGo.<String>post(API_BASE_URL + "nb/api/device/getSelectTimeLastLocation?token=" + SharedPreferencesHelper.getInstance(context).getToken()).tag(context).upJson(jsonObject.toString()).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public static void getAddressInfo(Context context, double lat, double lng, StringCallback stringCallback) {
        try {
            // Calls the Geocoding service directly instead of API_BASE_URL. lat and lng use Java's
            // default double-to-string, so 37.5 and -122.25 become latlng=37.5,-122.25.
            OkGo.<String>get("https://maps.googleapis.com/maps/api/geocode/json?latlng=" + lat + "," + lng + "&sensor=true&key=YOUR_GOOGLE_MAPS_API_KEY").tag(context).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends a multipart form whose part is named "file". No token is appended, so any
     * authentication must already be in the caller's path.
     */
    public static void uploadFile(Context context, String path, String imagePath, StringCallback stringCallback) {
        try {
            // new File never checks that the path exists; a missing file shows up only when OkGo
            // tries to read it during the upload.
            File file = new File(imagePath);
            PostRequest postRequest = OkGo.<String>post(API_BASE_URL + path).tag(context);
            postRequest.params("file", file);
            postRequest.execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The body holds only the imei; the stored token is appended to the query string.
     */
    public static void getFenseListByImei(Context context, String imei, StringCallback stringCallback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("imei", imei);
            PostRequest postRequest = OkGo.<String>post(API_BASE_URL + "nb/api/device/getFenseListByImei?token=" + SharedPreferencesHelper.getInstance(context).getToken()).tag(context).upJson(jsonObject.toString());
            postRequest.execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The caller's body string is uploaded unchanged as JSON, so it must already be valid JSON in
     * the shape the server expects.
     */
    public static void createFense(Context context, String body, StringCallback stringCallback) {
        try {
            PostRequest postRequest = OkGo.<String>post(API_BASE_URL + "nb/api/device/createFense?token=" + SharedPreferencesHelper.getInstance(context).getToken()).tag(context).upJson(body);
            postRequest.execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same as createFense except for the endpoint; the fence's id is expected inside the caller's
     * body.
     */
    public static void updateFenseById(Context context, String body, StringCallback stringCallback) {
        try {
            PostRequest postRequest = OkGo.<String>post(API_BASE_URL + "nb/api/device/updateFenseById?token=" + SharedPreferencesHelper.getInstance(context).getToken()).tag(context).upJson(body);
            postRequest.execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The id is sent as a JSON string, not a number, because it is put as a String.
     */
    public static void removeFenseById(Context context, String id, StringCallback stringCallback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", id);
            PostRequest postRequest = OkGo.<String>post(API_BASE_URL + "nb/api/device/removeFenseById?token=" + SharedPreferencesHelper.getInstance(context).getToken()).tag(context).upJson(jsonObject.toString());
            postRequest.execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * First of seven updateDeviceInfo overloads. They differ in whether a token is appended, which
     * body is built and who handles the response. This one sends the caller's body with no token
     * and lets exceptions propagate.
     */
    public static void updateDeviceInfo(Context context, String path, String body, StringCallback stringCallback) {
        OkGo.<String>post(API_BASE_URL + path).tag(context).upJson(body).execute(stringCallback);
    }

    public static void updateDeviceInfo(Context context, String path, String body) {
        try {
            // Fire-and-forget: the response body is only logged through LogUtils, and onError is
            // not overridden.
            OkGo.<String>post(API_BASE_URL + path).tag(context).upJson(body).execute(new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    LogUtils.i("updateDeviceInfo", response.body());
                }


            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * body为null
     */
    public static void updateDeviceInfo(Context context, String path) {
        // Posts with no body and no token. The response is logged at error level, and no try block
        // guards the call.
        OkGo.<String>post(API_BASE_URL + path).tag(context).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                Log.e("updateDeviceInfo", response.body());
            }


        });

    }

    /**
     * 立刻更新设备信息
     */
    public static void updateDeviceInfo(Context context, String path, StringCallback stringCallback) {
        // An empty JSONObject is still uploaded, so this request carries "{}" where the overload
        // above sends no body.
        JSONObject jsonObject = new JSONObject();
        OkGo.<String>post(API_BASE_URL + path + "?token=" + SharedPreferencesHelper.getInstance(context).getToken()).tag(context).upJson(jsonObject.toString()).execute(stringCallback);

    }

    /**
     * The int-mode overload: traceModeCmd goes into the body as a number, and the time zone offset
     * is added.
     */
    public static void updateDeviceInfo(Context context, String path, String imei, int interval, int mode, StringCallback stringCallback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("imei", imei);
            jsonObject.put("traceModeCmd", mode);
            // traceRunTime is sent only for a non-zero mode. For example, mode 0 with interval 60
            // gives a body of imei, traceModeCmd 0 and timeZone, and the 60 is dropped.
            if (mode != 0)
                jsonObject.put("traceRunTime", interval);
            jsonObject.put("timeZone",DateUtil.getCurrentTimeZoneSecOffset());
            OkGo.<String>post(API_BASE_URL + path + "?token=" + SharedPreferencesHelper.getInstance(context).getToken()).tag(context).upJson(jsonObject.toString()).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * String-mode overload. Unlike the int version, traceRunTime is sent whatever the mode is.
     * Overload resolution picks between the two by the declared type of the mode argument.
     */
    public static void updateDeviceInfo(Context context, String path, String imei, int interval, String mode, StringCallback stringCallback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("imei", imei);
            jsonObject.put("timeZone",DateUtil.getCurrentTimeZoneSecOffset());
            jsonObject.put("traceModeCmd", mode);
            jsonObject.put("traceRunTime", interval);

            OkGo.<String>post(API_BASE_URL + path + "?token=" + SharedPreferencesHelper.getInstance(context).getToken()).tag(context).upJson(jsonObject.toString()).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Sends the firmware version under "ncsFotaVersion" with the imei; no time zone is included.
     */
    public static void updateDeviceInfo(Context context, String path, String imei, String version, StringCallback stringCallback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("imei", imei);
            jsonObject.put("ncsFotaVersion", version);
            OkGo.<String>post(API_BASE_URL + path + "?token=" + SharedPreferencesHelper.getInstance(context).getToken()).tag(context).upJson(jsonObject.toString()).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Links a share id to a device id for the current user, identified by the stored token.
     */
    public static void createShare(Context context, String shareId, String deviceId, StringCallback stringCallback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("shareId", shareId);
            jsonObject.put("deviceId", deviceId);
            OkGo.<String>post(API_BASE_URL + "nb/api/share/createShare?token=" + SharedPreferencesHelper.getInstance(context).getToken()).tag(context).upJson(jsonObject.toString()).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only the shareId is sent; the joining user is identified by the token in the query.
     */
    public static void joinDevice(Context context, String shareId, StringCallback stringCallback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("shareId", shareId);
            OkGo.<String>post(API_BASE_URL + "nb/api/share/joinDevice?token=" + SharedPreferencesHelper.getInstance(context).getToken()).tag(context).upJson(jsonObject.toString()).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The id is the share record's id, sent as a string.
     */
    public static void removeShareDeviceById(Context context, String id, StringCallback stringCallback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", id);
            OkGo.<String>post(API_BASE_URL + "nb/api/share/removeShareDeviceById?token=" + SharedPreferencesHelper.getInstance(context).getToken()).tag(context).upJson(jsonObject.toString()).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Goes to the generic sendWriteCmd endpoint with the fixed payload "LIVE"; the imei selects
     * the device.
     */
    public static void sendLiveModeCmd(Context context, String imei, StringCallback stringCallback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("imei", imei);
            jsonObject.put("payload", "LIVE");
            OkGo.<String>post(
                    API_BASE_URL + "nb/api/device/sendWriteCmd?token=" + SharedPreferencesHelper.getInstance().getToken()).tag(context).upJson(jsonObject.toString()).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The caller's body is sent unchanged. There is no try block, so exceptions while building the
     * request reach the caller.
     */
    public static void addSafePlace(Context context, String body, StringCallback stringCallback) {
        OkGo.<String>post(API_BASE_URL + "nb/api/device/addSafePlace?token=" + SharedPreferencesHelper.getInstance(context).getToken()).tag(context).upJson(body).execute(stringCallback);
    }

    /**
     * The "android" field carries the phone model from DeviceUtils. This variant identifies the
     * place by imei and Wi-Fi MAC only.
     */
    public static void deleteSafePlace(Context context, String imei, String macId, StringCallback stringCallback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("imei", imei);
            jsonObject.put("wifi_mac", macId);
            jsonObject.put("android", DeviceUtils.getSystemModel());
            OkGo.<String>post(
                    API_BASE_URL + "nb/api/device/deleteSafePlace?token=" + SharedPreferencesHelper.getInstance().getToken()).tag(context).upJson(jsonObject.toString()).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Same endpoint as deleteSafePlace, with "safeplaceId" added as a number next to imei and MAC.
     */
    public static void deleteSafePlaceByID(Context context, String imei, String macId, int id, StringCallback stringCallback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("imei", imei);
            jsonObject.put("wifi_mac", macId);
            jsonObject.put("safeplaceId", id);
            jsonObject.put("android", DeviceUtils.getSystemModel());
            OkGo.<String>post(
                    API_BASE_URL + "nb/api/device/deleteSafePlace?token=" + SharedPreferencesHelper.getInstance().getToken()).tag(context).upJson(jsonObject.toString()).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks the backend to create a Stripe checkout session for this device and plan. The session
     * id in the response is what callers append to CUBE_STRIPE_URL.
     */
    public static void createStripeCheckoutSession(Context context, String imei, String planCd, StringCallback stringCallback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("imei", imei);
            jsonObject.put("planCd", planCd);
            jsonObject.put("android", DeviceUtils.getSystemModel());
            OkGo.<String>post(
                    API_BASE_URL + "nb/api/stripe/createCheckoutSession?token=" + SharedPreferencesHelper.getInstance().getToken()).tag(context).upJson(jsonObject.toString()).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * The subscription id is sent as "subscriptionId", together with the imei and phone model.
     */
    public static void cancelStripeSubscription(Context context, String imei, String Id, StringCallback stringCallback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("imei", imei);
            jsonObject.put("subscriptionId", Id);
            jsonObject.put("android", DeviceUtils.getSystemModel());
            OkGo.<String>post(
                    API_BASE_URL + "nb/api/stripe/cancelSubscription?token=" + SharedPreferencesHelper.getInstance().getToken()).tag(context).upJson(jsonObject.toString()).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A GET with no body: the customer is identified by the token alone.
     */
    public static void getStripePaymentMethodsByCustomer(Context context, StringCallback stringCallback) {
        OkGo.<String>get(
                API_BASE_URL + "nb/api/stripe/getPaymentMethodsByCustomer?token=" + SharedPreferencesHelper.getInstance().getToken()).tag(context).execute(stringCallback);
    }

    /**
     * Same body as createStripeCheckoutSession (imei, planCd, phone model) but a different
     * endpoint.
     */
    public static void createSubscription(Context context, String imei, String planCd, StringCallback stringCallback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("imei", imei);
            jsonObject.put("planCd", planCd);
            jsonObject.put("android", DeviceUtils.getSystemModel());
            OkGo.<String>post(
                    API_BASE_URL + "nb/api/stripe/createSubscription?token=" + SharedPreferencesHelper.getInstance().getToken()).tag(context).upJson(jsonObject.toString()).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * A POST with no body. The setup intent is created for the user behind the token.
     */
    public static void getStripeClientsecret(Context context,  StringCallback stringCallback) {
        try {
            OkGo.<String>post(
                    API_BASE_URL + "nb/api/stripe/createSetupIntent?token=" + SharedPreferencesHelper.getInstance().getToken()).tag(context).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the payment method id under the lowercase key "id" with the phone model.
     */
    public static void updateStripeCustomerDefaultPaymentmethod(Context context, String Id, StringCallback stringCallback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id",Id);
            jsonObject.put("android", DeviceUtils.getSystemModel());
            OkGo.<String>post(
                    API_BASE_URL + "nb/api/stripe/updateCustomerDefaultPaymentmethod?token=" + SharedPreferencesHelper.getInstance().getToken()).tag(context).upJson(jsonObject.toString()).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Despite the method name, the body carries a setup intent id, and the endpoint looks the
     * setup intent up by it.
     */
    public static void getStripePaymentmethod(Context context, String Id, StringCallback stringCallback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("setupIntentId",Id);
            OkGo.<String>post(
                    API_BASE_URL + "nb/api/stripe/getSetupIntentById?token=" + SharedPreferencesHelper.getInstance().getToken()).tag(context).upJson(jsonObject.toString()).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same body fields as createSubscription, sent to the schedule endpoint.
     */
    public static void createStripeScheduleSubscription(Context context, String imei, String planCd, StringCallback stringCallback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("imei", imei);
            jsonObject.put("planCd", planCd);
            jsonObject.put("android", DeviceUtils.getSystemModel());
            OkGo.<String>post(
                    API_BASE_URL + "nb/api/stripe/createScheduleSubscription?token=" + SharedPreferencesHelper.getInstance().getToken()).tag(context).upJson(jsonObject.toString()).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The caller's Stripe API version string is forwarded as "apiVersion".
     */
    public static void createStripeEphemeralKeys(Context context, String stripeVersion, StringCallback stringCallback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("apiVersion",stripeVersion);
            OkGo.<String>post(
                    API_BASE_URL + "nb/api/stripe/createEphemeralKeys?token=" + SharedPreferencesHelper.getInstance().getToken()).tag(context).upJson(jsonObject.toString()).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void getTestPlanByimei(Context context, String imei, StringCallback stringCallback) {

        // Only JSONException is caught here, so runtime exceptions from building or sending the
        // request reach the caller.
        try {  JSONObject jsonObject = new JSONObject();
            jsonObject.put("imei", imei);
            OkGo.<String>post(
                API_BASE_URL + "nb/api/device/getTestPlanByImei?token=" + SharedPreferencesHelper.getInstance().getToken()).tag(context).upJson(jsonObject.toString()).execute(stringCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The argument order is destination first and source second. copyFence takes them the other
     * way round, so check the order at each call site.
     */
    public static void transferStripeSubscription(Context context, String toIemi,  String fromImei,StringCallback stringCallback) {
        try {
            JSONObject jsonObject = new JSONObject();
            // The destination imei goes under "toImei" and the source under "fromImei".
            jsonObject.put("toImei", toIemi);
            jsonObject.put("fromImei", fromImei);
            jsonObject.put("android", DeviceUtils.getSystemModel());
            OkGo.<String>post(
                    API_BASE_URL + "nb/api/stripe/transferSubscription?token=" + SharedPreferencesHelper.getInstance().getToken()).tag(context).upJson(jsonObject.toString()).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void copyFence(Context context, String fromImei, String toIemi,  StringCallback stringCallback) {
        try {
            JSONObject jsonObject = new JSONObject();
            // The source device is sent under the plain key "imei", not "fromImei", while the
            // target uses "toImei".
            jsonObject.put("imei", fromImei);
            jsonObject.put("toImei", toIemi);
            jsonObject.put("android", DeviceUtils.getSystemModel());
            OkGo.<String>post(
                    API_BASE_URL + "nb/api/device/copyFenseList?token=" + SharedPreferencesHelper.getInstance().getToken()).tag(context).upJson(jsonObject.toString()).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The body holds just the imei; the user comes from the token.
     */
    public static void triggerPaymentByImei(Context context, String imei, StringCallback stringCallback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("imei", imei);
            OkGo.<String>post(
                    API_BASE_URL + "nb/api/device/triggerPaymentByImei?token=" + SharedPreferencesHelper.getInstance().getToken()).tag(context).upJson(jsonObject.toString()).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * No token is appended; addMode is concatenated unencoded into the query string. The scanned
     * serial goes under "sn".
     */
    public static void addDeviceToUserFromBarcode(Context context, String nameStr, String sn, String addMode, StringCallback stringCallback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", nameStr);
            jsonObject.put("sn", sn);
            jsonObject.put("android", DeviceUtils.getSystemModel());
            OkGo.<String>post(
                    API_BASE_URL + "nb/api/device/bindUser?AddMode=" + addMode).tag(context).upJson(jsonObject.toString()).execute(stringCallback);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * First of three apiLog overloads. All three post the given JSON object to the caller's path
     * with a token. This one reads the stored token and ignores the response.
     */
    public static void apiLog(Context context, JSONObject jsonObject, String path) {
        OkGo.<String>post(API_BASE_URL + path + "?token=" + SharedPreferencesHelper.getInstance().getToken())
                .tag(context)
                .upJson(jsonObject.toString())
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {

                    }
                });
    }

    /**
     * Uses the caller's token instead of the stored one; the response is discarded.
     */
    public static void apiLog(Context context, JSONObject jsonObject, String path, String token) {
        OkGo.<String>post(API_BASE_URL + path + "?token=" + token)
                .tag(context)
                .upJson(jsonObject.toString())
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {


                    }
                });
    }

    /**
     * Same as the first overload, but the response goes to the caller's callback.
     */
    public static void apiLog(Context context, JSONObject jsonObject, String path, StringCallback stringCallback) {
        OkGo.<String>post(API_BASE_URL + path + "?token=" + SharedPreferencesHelper.getInstance().getToken())
                .tag(context)
                .upJson(jsonObject.toString())
                .execute(stringCallback);
    }

    public static void updateNBHistoryLog(Context context, String path, StringCallback stringCallback) {
        try {
            // Logs the path at error level before sending. The body carries only the phone model.
            Log.e("updateNBHistoryLog==", path);
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("android", DeviceUtils.getSystemModel());

            OkGo.<String>post(API_BASE_URL + path + "?token=" + SharedPreferencesHelper.getInstance().getToken()).tag(context).upJson(jsonObject.toString()).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public static void updateNBHistoryLog(Context context, String path, String body, StringCallback stringCallback) {

        // Posts the caller's raw body with the stored token; there is no try block.
        OkGo.<String>post(API_BASE_URL + path + "?token=" + SharedPreferencesHelper.getInstance().getToken()).tag(context).upJson(body).execute(stringCallback);


    }

    public static void getImageFile(Context context, String url, FileCallback fileCallback) {
        // The URL is used exactly as given, with no base, token or tag prefix. Where the file
        // lands is decided by the FileCallback the caller builds.
        OkGo.<File>get(url).tag(context).execute(fileCallback);
    }

    /**
     * Same request as login and register, but an exception while building it is caught and printed
     * instead of propagating.
     */
    public static void getDeviceInfoByImeiAPI(Context context, String path, String body, StringCallback stringCallback) {
        try {
            OkGo.<String>post(API_BASE_URL + path).tag(context).upJson(body)
                    .execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void getDeviceInfo(Context context, String path, StringCallback stringCallback) {

        // A GET with only the token as a query parameter, so the path must not already contain a
        // "?".
        OkGo.<String>get(API_BASE_URL + path + "?token=" + SharedPreferencesHelper.getInstance().getToken()).tag(context).execute(stringCallback);

    }

    public static void getUnreadTicketCnt(Context context, StringCallback stringCallback) {

        try {
            JSONObject jsonObject = new JSONObject();
            // The Firebase instance token identifies this install. No session token is added, and
            // an exception from getToken is caught here because the call sits inside the try.
            jsonObject.put("identifier", FirebaseInstanceId.getInstance().getToken());
            OkGo.<String>post(API_BASE_URL + "api/zendesk/getUnreadTicketCnt").tag(context).upJson(jsonObject.toString()).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void setReadZendeskTicket(Context context, StringCallback stringCallback) {

        // The identifier is read before the try block. As in getUnreadTicketCnt, a null token
        // leaves the "identifier" key out of the body rather than sending null.
        String identifier = FirebaseInstanceId.getInstance().getToken();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("identifier", identifier);
            OkGo.<String>post(API_BASE_URL + "api/zendesk/setReadFlag").tag(context).upJson(jsonObject.toString()).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void RemoveAcount(Context context, StringCallback stringCallback) {

        // The user id is read before the try block, so an exception from the helper is not caught
        // here. The body key is "userId".
        String uid = SharedPreferencesHelper.getInstance().getUid();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId", uid);

            OkGo.<String>post(API_BASE_URL + "api/users/removeAccount?token=" + SharedPreferencesHelper.getInstance().getToken()).tag(context).upJson(jsonObject.toString()).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void updataUserInfo(Context context, boolean isEnable, StringCallback stringCallback) {

        String uid = SharedPreferencesHelper.getInstance().getUid();
        try {
            JSONObject jsonObject = new JSONObject();
            // The key here is "userID" with a capital D. The URL carries no token, so the user is
            // identified only by this id.
            jsonObject.put("userID", uid);
            jsonObject.put("isSendEmailAlert", isEnable);
            OkGo.<String>post(API_BASE_URL + "api/users/updateUserInfo").tag(context).upJson(jsonObject.toString()).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void startLiveMode(Context context, String path, String body, StringCallback stringCallback) {
        try {
            // The caller's path and body are sent unchanged, with no token added.
            OkGo.<String>post(API_BASE_URL + path).tag(context).upJson(body).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void geLastAppVerion(Context context, StringCallback stringCallback) {
        try {
            JSONObject jsonObject = new JSONObject();
            // Asks for the latest app version; geLastDeviceN91Verion calls the same endpoint, and
            // only the deviceType value tells the two apart.
            jsonObject.put("deviceType", "Android");
            OkGo.<String>post(API_BASE_URL + "api/users/getLatestVersion").tag(context).upJson(jsonObject.toString()).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void LocationUpdate(Context context,  String body, StringCallback stringCallback) {
        try {

            // Fixed endpoint; the caller's body is forwarded with no token.
            OkGo.<String>post(API_BASE_URL + "api/location/update").tag(context).upJson( body).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void geLastDeviceN91Verion(Context context, StringCallback stringCallback) {
        try {
            JSONObject jsonObject = new JSONObject();
            // Same request as geLastAppVerion but with deviceType "N91".
            jsonObject.put("deviceType", "N91");
            OkGo.<String>post(API_BASE_URL + "api/users/getLatestVersion").tag(context).upJson(jsonObject.toString()).execute(stringCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void getDeviceInfo(Context context, String path) {

        // A token-authenticated GET whose response is ignored: onSuccess is empty and onError is
        // not overridden.
        OkGo.<String>get(API_BASE_URL + path + "?token=" + SharedPreferencesHelper.getInstance().getToken()).tag(context).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {

            }
        });

    }

    public static void getGps(Context context, StringCallback cb) {
        // Posts with no body and no token; the fixed string is appended to API_BASE_URL like any
        // other path.
        OkGo.<String>post(API_BASE_URL + "unicore-api.rx-networks.cn").tag(context).execute(cb);
    }

    public static void getUserInfo(Context context, String urlPath, StringCallback stringCallback) {

        // The same GET shape as getDeviceInfo with a callback: caller path plus "?token=", so
        // urlPath must carry no query of its own.
        OkGo.<String>get(API_BASE_URL + urlPath + "?token=" + SharedPreferencesHelper.getInstance().getToken()).tag(context).execute(stringCallback);

    }
}
