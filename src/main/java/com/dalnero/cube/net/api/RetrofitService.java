/*
 * Declares the Retrofit HTTP endpoints the app uses to reach its backend: account signup and
 * login, device binding and lost/found status, app and device reports, file transfer, geofences,
 * device sharing, messages, and Stripe-backed subscription calls. Each method only builds a
 * retrofit2 Call, and nothing is sent until the caller runs execute or enqueue on it. Methods
 * taking an @Url parameter send to the address the caller passes, which replaces the base URL.
 * Methods with a path in their annotation resolve that relative path against the base URL of the
 * Retrofit instance. Calls typed ResponseBody hand back raw bytes for the caller to parse and
 * close, while bean-typed calls are decoded by the Retrofit instance's converter.
 */
package com.dalnero.cube.net.api;

import com.dalnero.cube.utility.bean.AccountBean;
import com.dalnero.cube.utility.bean.BoundDevice;
import com.dalnero.cube.utility.bean.DbgObject;
import com.dalnero.cube.utility.bean.DeviceInfoBean;
import com.dalnero.cube.utility.bean.DevicesBatchBean;
import com.dalnero.cube.utility.bean.EmailInfo;
import com.dalnero.cube.utility.bean.FoundLostDeviceInfo;
import com.dalnero.cube.utility.bean.PhoneInfo;
import com.dalnero.cube.utility.bean.Positions;
import com.dalnero.cube.utility.bean.ResultBooleanBean;
import com.dalnero.cube.utility.bean.ResultMessageBean;
import com.dalnero.cube.utility.bean.ThrowableBody;
import com.dalnero.cube.utility.bean.UploadFile;
import com.dalnero.cube.utility.bean.UploadUserImg;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.model.DeviceFenceBean;
import com.dalnero.nbiot.model.PermissionsBean;
import com.dalnero.nbiot.model.SharedDeviceBean;
import com.dalnero.nbiot.model.StripeComBean;
import com.dalnero.nbiot.model.event.DeviceScannState;
import com.dalnero.nbiot.model.event.MobileLocationBean;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

/**
 * Retrofit.create builds the implementation at runtime from these annotations, so a malformed
 * annotation surfaces as an exception when a method is first called, not at compile time.
 */
public interface RetrofitService {


    /**
     * The BoundDevice body is serialized as JSON and the reply is decoded straight into
     * DeviceInfoBean, so a reply of another shape fails during conversion rather than reaching the
     * caller.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8",
            "Connection:keep-alive",
    })
    @POST
    Call<DeviceInfoBean> command03_BoundDevice(@Url String url, @Body BoundDevice userName);


    /**
     * Sends the same request shape as command03_BoundDevice but returns the raw body, leaving the
     * caller to interpret whatever the server replies.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8",
            "Connection:keep-alive",
    })
    @POST
    Call<ResponseBody> command03_BLEBoundDevice(@Url String url, @Body BoundDevice userName);


    /**
     * Marking lost and marking found (the next method) send the identical BoundDevice body, so
     * which action happens depends only on the URL the caller supplies.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8",
            "Connection:keep-alive",
    })
    @POST
    Call<ResponseBody> command05_UpdateMarkDeviceLost(@Url String url, @Body BoundDevice userName);

    @Headers({
            "Content-type:application/json;charset=UTF-8",
            "Connection:keep-alive",
    })
    @POST
    Call<ResponseBody> command06_UpdateMarkDeviceFound(@Url String url, @Body BoundDevice userName);

    /**
     * A GET has no body, so only Accept is declared; the list comes back raw and the caller must
     * parse it.
     */
    @Headers("Accept:application/json,text/plain,*/*")
    @GET
    Call<ResponseBody> command07_GetDeviceList(@Url String url);


//  上报设备位置

    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST
    Call<ResponseBody> command08_ReportLocationAddress(@Url String url, @Body Positions userName);

    /**
     * The reply is decoded into ResultMessageBean, so the caller reads the binding state from that
     * bean instead of raw text.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST
    Call<ResultMessageBean> command09_QueryDeviceBinding(@Url String url, @Body BoundDevice userName);

    /**
     * Java picks between this and the next overload by parameter list: this one posts to the fixed
     * relative path and returns raw bytes. The relative path resolves correctly only if the base
     * URL ends with a slash.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST("api/status/unbind")
    Call<ResponseBody> command10_UnboundDevice(@Body BoundDevice userName);

    /**
     * This overload lets the caller choose the full URL and decodes the reply into
     * ResultMessageBean instead of returning raw bytes.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST
    Call<ResultMessageBean> command10_UnboundDevice(@Url String url, @Body BoundDevice userName);




    /**
     * Overloaded like command10_UnboundDevice: fixed path with a raw reply here, caller-supplied
     * URL with a ResultBooleanBean reply below.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8"
    })
    @POST("api/status/isLost")
    Call<ResponseBody> command11_QueryDeviceIsLost(@Body BoundDevice userName);

    @Headers({
            "Content-type:application/json;charset=UTF-8"
    })
    @POST
    Call<ResultBooleanBean> command11_QueryDeviceIsLost(@Url String url, @Body BoundDevice userName);

    //  上报谷歌Token
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST("api/googleDeviceToken")
    Call<ResponseBody> command12_ReportGoogleFCMToken(@Body AccountBean userName );

//      通知server 找到了丢失的设备
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST("api/status/claimLocation")
    Call<ResponseBody> command13_ReportLostDevice(@Body FoundLostDeviceInfo userName);

//      更新用户密码
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST("api/users/password")
    Call<ResponseBody> command14_UpdateNewPassword(@Body AccountBean userName);

//      创建用户账户
    @Headers({
            "Content-type:application/json;charset=UTF-8",
            "Accept:application/json,text/plain,*/*"
    })
    @POST("api/auth/signup")
    Call<ResponseBody> command01_EmailSignup(@Body AccountBean userName);

//      登入用户账户
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST
    Call<ResponseBody> command02_EmailLogin(@Url String url, @Body AccountBean userName);


    /**
     * Renames a device; the new name travels inside the BoundDevice body, and the target comes
     * from the caller's URL.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST
    Call<ResponseBody> command16_UpdateDeviceNewName(@Url String url, @Body BoundDevice userName);


    /**
     * Shares the command16 number with the rename call but posts a DbgObject to whatever URL the
     * caller passes.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8"
    })
    @POST
    Call<ResponseBody> command16_DBG(@Url String url, @Body DbgObject dbgObject);

    
    /**
     * No headers are declared and there is no body, so the logout request carries only the
     * caller's URL.
     */
    @GET
    Call<ResponseBody> command17_EmailLogOut(@Url String url);


    /**
     * With no Content-type header declared, the request's media type comes from whatever the
     * converter attaches to the serialized AccountBean.
     */
    @POST("api/users")
    Call<ResponseBody> command18_UpdateEmailNewName(@Body AccountBean userName);

    /**
     * Posts to the same api/users path as command18_UpdateEmailNewName, differing only in carrying
     * a DbgObject body.
     */
    @POST("api/users")
    Call<ResponseBody> command18_DBG(@Body DbgObject dbgObject);



    /**
     * Device status and firmware updates (below) both send a DeviceInfoBean, so the caller's URL
     * alone selects which one the server applies.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST
    Call<ResponseBody> command19_UpdateDeviceStatus(@Url String url, @Body DeviceInfoBean userName);

    //  更新设备 固件版本信息
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST
    Call<ResponseBody> command19_UpdateDeviceFirmware(@Url String url, @Body DeviceInfoBean userName);

//   获取单个设备 信息
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @GET
    Call<DeviceInfoBean> command20_GetOneDeviceInfo(@Url String url);

    
    /**
     * Sends the AccountBean to the fixed forgot-password path; the reply is raw and left to the
     * caller.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST("api/auth/forgot")
    Call<ResponseBody> command21_ForgotPassword(@Body AccountBean userName);

    //  重新发送验证邮件
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST("api/users/sendverificationemail")
    Call<ResponseBody> command23_ReSendVerifyLinks();


    /**
     * A GET with a Content-type header but no body; the verification state must be parsed from the
     * raw reply.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @GET("api/users/me")
    Call<ResponseBody> command24_CheckEmailVerified();

    
    //  上报后台的旧设备删除原始的备案信息
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST("api/users/oldDeviceNumber")
    Call<ResponseBody> command25_upReportNotNetOrbitNumber(@Body AccountBean userName);


    /**
     * The reply must be a JSON array, since the converter decodes it into a List of
     * DeviceInfoBean, one element per device.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST("api/devices/addByBatch")
    Call<List<DeviceInfoBean>> command26_addByBatch(@Body DevicesBatchBean userName);

    
    //  更新设备的类型
    @Headers({
            "Content-type:application/json;charset=UTF-8",
        })
    @POST
    Call<ResponseBody> command27_ChangeDeviceNewType(@Url String url, @Body BoundDevice userName);


    
    //  APP端上报 dfu 扫描设备錯誤
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST
    Call<ResponseBody> command28_ReportDFUError(@Url String url);

    //  APP端上报 点击 scanView 的 上报时间
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST
    Call<ResponseBody> command29_ReportScanBLE(@Url String url);

    //  APP端 捕获了 throwable 对象 进行 服务器 上报
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST
    Call<ResponseBody> command30_ReportThrow(@Url String url, @Body ThrowableBody body);

    //  APP端上报 COUNT 数量
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST
    Call<ResponseBody> command31_ReportServiceKillCount(@Url String url, @Body AccountBean body);


    //  APP端上报 设备类别
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST
    Call<ResponseBody> command32_ReportDeviceCategory(@Url String url, @Body BoundDevice body);

    //  上报 app 端 Phone Properties
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST
    Call<ResponseBody> command33_ReportPhoneInfo(@Url String url, @Body PhoneInfo userName);



    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST
    Call<ResponseBody> command34_ReportFindCubeInfo(@Url String url);


    /**
     * Carries a BoundDevice body to the caller's URL.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST
    Call<ResponseBody> command35_ReportDeviceSettings(@Url String url, @Body BoundDevice body);

    /**
     * Same posting pattern as command35 but with an EmailInfo body, so the two cannot be swapped
     * by changing the URL alone.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST
    Call<ResponseBody> command36_ReportDeviceSettings(@Url String url, @Body EmailInfo body);


    /**
     * The declared octet-stream Content-type overrides the media type of the RequestBody the
     * caller builds, so the body bytes are sent as binary whatever type the caller gave it.
     */
    @Headers({
            "Content-type:application/octet-stream",
    })
    @POST
    Call<ResponseBody> command37_uploadImage(@Url String url, @Body RequestBody body);

    @GET
    Call<ResponseBody> downloadFile(@Url String url);


    /**
     * A MultipartBody.Part parameter carries its own form-field name, so the caller must build the
     * part with that name; the reply is decoded into UploadFile.
     */
    @Multipart
    @POST
    Call<UploadFile> upload(@Url String url, @Part MultipartBody.Part part);

    /**
     * Same single-part upload as upload, but the reply is decoded into UploadUserImg.
     */
    @Multipart
    @POST
    Call<UploadUserImg> uploadUserImg(@Url String url, @Part MultipartBody.Part part);

    /**
     * Same single-part upload, returning the raw reply for the caller to parse.
     */
    @Multipart
    @POST
    Call<ResponseBody> uploadFile(@Url String url, @Part MultipartBody.Part part);

    /**
     * Creating, updating and listing fences all post a DeviceFenceBean to fixed paths and return
     * raw replies.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8"
    })
    @POST("nb/api/device/createFense")
    Call<ResponseBody> createFense(@Body DeviceFenceBean deviceFenceBean);

    /**
     * Sends the edited fence as a DeviceFenceBean to the fixed update path; the raw reply is left
     * to the caller.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8"
    })
    @POST("nb/api/device/updateFenseById")
    Call<ResponseBody> updateFenseById(@Body DeviceFenceBean deviceFenceBean);

    /**
     * Posts a DeviceFenceBean to the fixed list path; the caller must parse the fence list out of
     * the raw reply.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8"
    })
    @POST("nb/api/device/getFenseListByImei")
    Call<ResponseBody> getFenseListByImei(@Body DeviceFenceBean deviceFenceBean);

    /**
     * Unlike the other fence calls, the reply here is decoded into DeviceFenceBean.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8"
    })
    @POST("nb/api/device/removeFenseById")
    Call<DeviceFenceBean> removeFenseById(@Body DeviceFenceBean deviceFenceBean);


    /**
     * Posts a SharedDeviceBean and decodes the reply back into a SharedDeviceBean.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8"
    })
    @POST("nb/api/share/joinDevice")
    Call<SharedDeviceBean> joinDevice(@Body SharedDeviceBean deviceShareBean);

    /**
     * Posts a SharedDeviceBean to the caller's URL and decodes the reply into a SharedDeviceBean.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8"
    })
    @POST
    Call<SharedDeviceBean> createShare(@Url String url, @Body SharedDeviceBean deviceShareBean);


    /**
     * Sends a SharedDeviceBean to the caller's URL and returns the raw reply.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8"
    })
    @POST
    Call<ResponseBody> updateDeviceInfo(@Url String url, @Body SharedDeviceBean deviceShareBean);

    /**
     * Shares its path with removeNBShareDeviceById, which sends a DeviceScannState body and
     * decodes the reply into ResultMessageBean instead.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8"
    })
    @POST("nb/api/share/removeShareDeviceById")
    Call<ResponseBody> removeShareDeviceById(@Body SharedDeviceBean deviceShareBean);

    /**
     * Posts a PermissionsBean to the caller's URL and returns the raw reply.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8"
    })
    @POST
    Call<ResponseBody> updateNBLog(@Url String url, @Body PermissionsBean permissionsBean);

    /**
     * This overload has no body and so posts an empty one; the next overload sends a
     * PermissionsBean to the same caller-chosen URL.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8"
    })
    @POST
    Call<ResponseBody> updateNBHistoryLog(@Url String url);

    @Headers({
            "Content-type:application/json;charset=UTF-8"
    })
    @POST
    Call<ResponseBody> updateNBHistoryLog(@Url String url, @Body PermissionsBean permissionsBean);


    /**
     * Posts a MobileLocationBean to the caller's URL.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8"
    })
    @POST
    Call<ResponseBody> updateNBDeviceLocation(@Url String url, @Body MobileLocationBean locationBean);

    /**
     * Sends a SharedDeviceBean to the caller's URL; the history must be parsed from the raw reply.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8"
    })
    @POST
    Call<ResponseBody> getDeviceLocationHistory(@Url String url, @Body SharedDeviceBean deviceShareBean);

    /**
     * Sends a SharedDeviceBean to the caller's URL; the device info must be parsed from the raw
     * reply.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8"
    })
    @POST
    Call<ResponseBody> getDeviceInfoByImeiAPI(@Url String url, @Body SharedDeviceBean deviceShareBean);

    /**
     * Posts to the sendWriteCmd path and decodes the reply into a SharedDeviceBean.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8"
    })
    @POST("nb/api/device/sendWriteCmd")
    Call<SharedDeviceBean> sendLiveModeCmd(@Body SharedDeviceBean deviceShareBean);

    /**
     * Adding and deleting safe places both send a SharedDeviceBean, and only the path differs.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8"
    })
    @POST("nb/api/device/addSafePlace")
    Call<ResponseBody> addSafePlace(@Body SharedDeviceBean deviceShareBean);

    @Headers({
            "Content-type:application/json;charset=UTF-8"
    })
    @POST("nb/api/device/deleteSafePlace")
    Call<ResponseBody> deleteSafePlace(@Body SharedDeviceBean deviceShareBean);

    /**
     * The message list arrives raw, and the caller must parse it.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8"
    })
    @POST("nb/api/message/getByUser")
    Call<ResponseBody> getDeviceMessageList(@Body SharedDeviceBean deviceShareBean);


    /**
     * Sends a SharedDeviceBean to the read-flag path and returns the raw reply.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8"
    })
    @POST("nb/api/message/updateReadFlag")
    Call<ResponseBody> updateReadFlag(@Body SharedDeviceBean deviceShareBean);


    /**
     * Posts a PermissionsBean to a fixed path.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST("api/devices/updatePermissions")
    Call<ResponseBody> updatePermissions(@Body PermissionsBean userName);

    /**
     * Targets the same api/status/unbind path as command10_UnboundDevice but sends a
     * DeviceScannState body and decodes a ResultMessageBean.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST("api/status/unbind")
    Call<ResultMessageBean> removeNBDevice(@Body DeviceScannState userName);


    /**
     * Same share-removal path as removeShareDeviceById, sending a DeviceScannState and decoding a
     * ResultMessageBean.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST("nb/api/share/removeShareDeviceById")
    Call<ResultMessageBean> removeNBShareDeviceById(@Body DeviceScannState userName);

    /**
     * The status payload is sent as a StripeComBean to the caller's URL.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST
    Call<ResponseBody> reportNBFOTAStatus(@Url String url, @Body StripeComBean data);

    /**
     * This and addDeviceToUser send the same path, headers and body type, so both produce
     * identical requests.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST("nb/api/device/bindUser")
    Call<ResponseBody> addDeviceToUserFromBarcode(@Body DeviceScannState data);

    /**
     * Produces the same request as addDeviceToUserFromBarcode.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST("nb/api/device/bindUser")
    Call<ResponseBody> addDeviceToUser(@Body DeviceScannState data);


    /**
     * The reply is decoded into DeviceModel, not StripeComBean.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST("nb/api/stripe/createSubscription")
    Call<DeviceModel> createSubscription(@Body StripeComBean data);

    //获取当前用户的支付方式
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @GET("nb/api/stripe/getPaymentMethodsByCustomer")
    Call<ResponseBody> getStripePaymentMethodsByCustomer( );

    /**
     * Posts a StripeComBean and decodes the reply into a StripeComBean.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST("nb/api/device/triggerPaymentByImei")
    Call<StripeComBean> triggerPaymentByImei(@Body StripeComBean model);

    /**
     * Posts a StripeComBean to the cancel path and decodes the reply into a StripeComBean.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST("nb/api/stripe/cancelSubscription")
    Call<StripeComBean> cancelStripeSubscription(@Body StripeComBean model);


    /**
     * Posts a StripeComBean and returns the raw reply.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST("nb/api/stripe/updateCustomerDefaultPaymentmethod")
    Call<ResponseBody> updateStripeCustomerDefaultPaymentmethod(@Body StripeComBean model);


    /**
     * Posts a StripeComBean to the resume path and returns the raw reply.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST("nb/api/stripe/resumeSubscription")
    Call<ResponseBody> resumeStripeSubscription(@Body StripeComBean model);


    /**
     * Posts a StripeComBean to the detach path and returns the raw reply.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST("nb/api/stripe/detachPaymentmethod")
    Call<ResponseBody> detachStripePaymentmethod(@Body StripeComBean model);


    /**
     * Posts a StripeComBean; the session details must be parsed from the raw reply.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST("nb/api/stripe/createSetupSession")
    Call<ResponseBody> createStripeSetupSession(@Body StripeComBean model);


    /**
     * Posts a StripeComBean to the scheduling path and returns the raw reply.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST("nb/api/stripe/createScheduleSubscription")
    Call<ResponseBody> createStripeScheduleSubscription(@Body StripeComBean model);

    /**
     * Decodes the cancellation reply into a StripeComBean.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST("nb/api/stripe/cancelScheduleSubscription")
    Call<StripeComBean> cancelStripeScheduleSubscription(@Body StripeComBean model);

    /**
     * Posts a StripeComBean; the key data comes back raw.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST("nb/api/stripe/createEphemeralKeys")
    Call<ResponseBody> createStripeEphemeralKeys(@Body StripeComBean model);

    /**
     * Posts a StripeComBean to the transfer path and decodes the reply into a StripeComBean.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST("nb/api/stripe/transferSubscription")
    Call<StripeComBean> transferStripeSubscription(@Body StripeComBean model);

    /**
     * Posts a StripeComBean to the checkout path and decodes the reply into a StripeComBean.
     */
    @Headers({
            "Content-type:application/json;charset=UTF-8",
    })
    @POST("nb/api/stripe/createCheckoutSession")
    Call<StripeComBean> createStripeCheckoutSession(@Body StripeComBean model);

}
