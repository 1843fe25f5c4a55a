/*
 * Shares a device by link and manages the list of users it is already shared with. On each onStart
 * the screen sets a flag and starts a Branch session; the next pre-draw of the list consumes the
 * flag and reloads the share list by imei. Tapping share needs a network connection. The tap then
 * registers a random ten-character share id with the server, builds a Branch short link carrying
 * that id, and hands a message with the link to the system share chooser. Link failures are
 * reported to a log endpoint and shown in a dialog through MyHandler. Deleting an entry asks the
 * server first and removes the entry only on a 200 reply.
 */
package com.dalnero.nbiot.ui.newDevice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.activity.BaseActivity;
import com.dalnero.cube.adapter.ShareListAdapter;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.application.MyApplication;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.nbiot.db.DeviceModel;
import com.dalnero.nbiot.model.SharedDeviceBean;
import com.dalnero.nbiot.utils.NetworkUtil;
import com.belveria.baselibrary.util.DateUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewDeviceShareActivity extends BaseActivity {

    private Context mContext;
    private TextView sharedWith;
    private ListView lvShare;
    private ShareListAdapter shareListAdapter;
    /**
     * The same list object is handed to the adapter; refreshList and the delete callback change it
     * in place and then call notifyData.
     */
    private List<DeviceModel.ShareBean> sharedList = new ArrayList<>();
    private String deviceId;
    private String deviceName;
    /**
     * Set anew on each share tap; showBranchDialog puts it into the link metadata, so the link
     * carries the id the server accepted.
     */
    private String shareid;
    SelfNoTitleSingleButtonDialog selfNoTitleSingleButtonDialog;
    /**
     * Holds the dialog that shows link-generation errors; a new one replaces any showing instance.
     */
    SelfNoTitleSingleButtonDialog selfNoLocationDialog;
    private String imei;

    private static String TAG = "DeviceShareActivityABC";

    /**
     * Created with no Looper argument in onCreate, so it runs on the main thread. Branch error
     * callbacks post to it, and the error dialog then opens from the main queue.
     */
    private MyHandler myHandler;

    private BranchUniversalObject branchUniversalObject;
    /**
     * Text plus link last handed to the share chooser; empty until a link is created.
     */
    private String shareMessage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_share_new);
        mContext = NewDeviceShareActivity.this;
        applyInsets(findViewById(R.id.root));

        // initView must run first because initData attaches the adapter and the pre-draw listener
        // to lvShare.
        initView();
        initData();
        myHandler = new MyHandler();

    }

    private void initView() {
        sharedWith = findViewById(R.id.shared_with);
        lvShare = findViewById(R.id.lv_share);
        findViewById(R.id.ll_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtils.i(TAG, "DeviceShareActivity click");
                // Without a connection only a message dialog appears and no request or wait dialog
                // is started.
                if (NetworkUtil.hasNetWorkConnection(mContext)) {
                    createShareUrl();
                    // The wait dialog opens as the request leaves. Every createShare and
                    // link-generation outcome in this class closes it, through cancelWaitDialog or
                    // showShareSheetFragment.
                    showWaitDialog();
                } else {
                    showNoTitleDialogInfo(getString(R.string.share_network_fail));
                }
            }
        });
    }

    private void initData() {
        imei = getIntent().getStringExtra("imei");
        deviceId = getIntent().getStringExtra("deviceId");
        deviceName = getIntent().getStringExtra("deviceName");

        shareListAdapter = new ShareListAdapter(activity, sharedList);
        lvShare.setAdapter(shareListAdapter);

        shareListAdapter.setOnDeviceDelListener(new ShareListAdapter.onDeviceDelListener() {
            @Override
            public void onDeviceDelete(int position) {
                // The entry is captured when delete is tapped and removed by reference, so a
                // refresh before the reply arrives cannot drop a different entry.
                final DeviceModel.ShareBean removedBean = sharedList.get(position);
                Api.removeShareDeviceById(mContext, removedBean.id, new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // On a failed delete the entry stays in the list, so the view still
                        // matches the server.
                        if (response.code() == 200 && response.isSuccessful()) {
                            sharedList.remove(removedBean);
                            shareListAdapter.notifyData(sharedList);
                            // INVISIBLE keeps the label's space in the layout, so the list does
                            // not shift when the last share is removed.
                            if (sharedList.size() == 0) {
                                sharedWith.setVisibility(View.INVISIBLE);
                            } else {
                                sharedWith.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        });

        // 首次绘制前刷新共享列表
        ViewTreeObserver vto = lvShare.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The flag makes the refresh run once per onStart, on the first pre-draw after it,
                // not on every frame; returning true lets each draw proceed.
                if (isRefreshList) {
                    isRefreshList = false;
                    refreshList();
                }
                return true;
            }
        });
    }

    /**
     * Raised in onStart and cleared by the pre-draw listener, so returning to this screen reloads
     * the share list.
     */
    private boolean isRefreshList;

    @Override
    protected void onStart() {
        super.onStart();
        // Branch session setup passes the intent's data URI. An init error is logged and its
        // message sent to the SDK-initialization log endpoint; success only logs the received link
        // details.
        isRefreshList = true;
        // Branch init
        Branch.sessionBuilder(this).withCallback(new Branch.BranchUniversalReferralInitListener() {
            @Override
            public void onInitFinished(BranchUniversalObject branchUniversalObject, LinkProperties linkProperties, BranchError error) {
                if (error != null) {
                    Log.e("BranchSDK_Tester", "branch init failed. Caused by -" + error.getMessage());
                    reportShareSdkInitalization(error.getMessage());
                } else {
                    Log.i("BranchSDK_Tester", "branch init complete!");
                    if (branchUniversalObject != null) {
                        Log.i("BranchSDK_Tester", "title " + branchUniversalObject.getTitle());
                        Log.i("BranchSDK_Tester", "CanonicalIdentifier " + branchUniversalObject.getCanonicalIdentifier());
                        Log.i("BranchSDK_Tester", "metadata " + branchUniversalObject.getContentMetadata().convertToJson());
                    }
                    if (linkProperties != null) {
                        Log.i("BranchSDK_Tester", "Channel " + linkProperties.getChannel());
                        Log.i("BranchSDK_Tester", "control params " + linkProperties.getControlParams());
                    }
                }
            }
        }).withData(this.getIntent().getData()).init();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Requests device info by imei, sending imei and time-zone offset both in the URL and in a
     * JSON body, and rebuilds sharedList from the reply's shareWith array via Gson. If shareWith
     * is missing, getJSONArray throws before the clear, so the old entries stay shown.
     */
    private void refreshList() {
        LogUtils.i(TAG, " shareWith: refreshList");

        String url = "nb/api/device/getDeviceInfoByImei?imei=" + imei + "&tz=" + DateUtil.getCurrentTimeZoneSecOffset();
        String param = "";
        try {
            // 创建一个 JSONObject 对象
            JSONObject jsonObject = new JSONObject();
            // 向JSON对象中添加数据
            jsonObject.put("imei", imei);
            jsonObject.put("timeZone", DateUtil.getCurrentTimeZoneSecOffset());
            // 将JSON对象转换为字符串
            param = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Api.getDeviceInfoByImeiAPI(mContext, url,param, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                LogUtils.i(TAG, " shareWith: " + response.body().toString());
                if (response.code() == 200 && response.isSuccessful()) {
                    try {
                        String result = response.body();
                        JSONObject content = new JSONObject(result);
                        JSONArray shareWith = content.getJSONArray("shareWith");

                        sharedList.clear();

                        for (int i = 0; i < shareWith.length(); i++) {
                            JSONObject shareBean = shareWith.getJSONObject(i);
                            // Each array element is turned back into text and mapped onto
                            // DeviceModel.ShareBean, so field names must match the server's JSON
                            // keys.
                            DeviceModel.ShareBean data = new Gson().fromJson(shareBean.toString(), DeviceModel.ShareBean.class);
                            LogUtils.i(TAG, " shareWith: " + shareBean.toString());
                            LogUtils.i(TAG, " shareWith: " + data.email);
                            LogUtils.i(TAG, " shareWith: " + data.id);
                            sharedList.add(data);

                        }

                        shareListAdapter.notifyData(sharedList);
                        if (sharedList.size() == 0) {
                            sharedWith.setVisibility(View.INVISIBLE);
                        } else {
                            sharedWith.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        // Parse failures are only logged; the list and the label keep whatever
                        // state they had reached.
                        LogUtils.i(TAG, " shareWith: parse error: " + e.getMessage());
                    }
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                LogUtils.i(TAG, " shareWith: onFailure: " + response.message());
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // 发生 activity 重新创建，请务必使用 intent 参数获取 Branch 参数
        setIntent(intent);

        LogUtils.i("BranchSDK", "onNewIntent");

        // 检查是否要求强制新会话，如有则重新初始化 Branch
        if (intent != null &&
                intent.hasExtra("branch_force_new_session") &&
                intent.getBooleanExtra("branch_force_new_session", false)) {
            Branch.sessionBuilder(this).withCallback(new Branch.BranchReferralInitListener() {
                @Override
                public void onInitFinished(JSONObject referringParams, BranchError error) {
                    if (error != null) {
                        Log.e("BranchSDK_Tester", error.getMessage());
                    } else if (referringParams != null) {
                        Log.i("BranchSDK_Tester", referringParams.toString());
                    }
                }
            }).reInit();
        }
    }

    /**
     * Builds a Branch short link from fixed content and tags, then logs either the URL or the
     * error message; no state of this screen changes.
     */
    public void createURL() {
        Branch.getAutoInstance(this);
        // 创建唯一标识符
        BranchUniversalObject buo = new BranchUniversalObject()
                .setCanonicalIdentifier("item/12345")
                .setTitle("My Content Title")
                .setContentDescription("My Content Description")
                .setContentImageUrl("https://example.com/mycontentimage.jpg")
                .setContentMetadata(new ContentMetadata().addCustomMetadata("custom_key", "custom_value"));


        LinkProperties lp = new LinkProperties()
                .setCampaign("content campaign")
                .setFeature("share")
                .addTag("tag1")
                .addTag("tag2");

        buo.generateShortUrl(this, lp, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                if (error == null) {
                    // 共享链接的处理逻辑
                    Log.d("Branch", "Shareable link: " + url);
                } else {
                    // 处理错误的逻辑
                    Log.e("Branch", error.getMessage());
                }
            }
        });
    }

    private void createShareUrl() {
        // SecureRandom-based id; see getRandomString for its alphabet and length.
        shareid = getRandomString();

        SharedDeviceBean sharedDeviceBean = new SharedDeviceBean();
        sharedDeviceBean.shareId = shareid;
        sharedDeviceBean.deviceId = deviceId;

        // The server must confirm the share id before a link is built, so a link is created only
        // for an id that createShare accepted.
        Api.createShare(mContext, shareid, deviceId, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.code() == 200 && response.isSuccessful()) {
                    try {
                        String result = response.body();

                        Gson gson = new Gson();
                        // Gson returns null for an empty body, which the null check below routes
                        // to closing the dialog.
                        SharedDeviceBean bean = gson.fromJson(result, SharedDeviceBean.class);
                        // Any failure here, including result false or a non-200 reply, closes the
                        // wait dialog with no message.
                        if (bean != null && bean.result) {
                            //生成Branch 分享Url
                            LogUtils.i("DeviceShareActivityABC", "DeviceShareActivity click createShare showBranchDialog bean != null && bean.result");
                            showBranchDialog();
                        } else {
                            cancelWaitDialog();
                        }
                    } catch (JsonSyntaxException e) {
                        cancelWaitDialog();
                    }
                } else {
                    cancelWaitDialog();
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                cancelWaitDialog();
            }
        });
    }

    /**
     * Builds a Branch object with public indexing and the share id under the custom metadata key
     * "share", then requests a short link. Success opens the share chooser, and failure shows a
     * translated or raw error. Both outcomes are reported with the device imei.
     */
    private void showBranchDialog() {
        branchUniversalObject = new BranchUniversalObject()
                .setCanonicalIdentifier("cube")
                .setTitle(getString(com.clj.fastble.R.string.app_name))
                .setContentDescription(getString(R.string.share_2))
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                .setContentMetadata(new ContentMetadata().addCustomMetadata("share", shareid));

        LinkProperties lp = new LinkProperties()
                .addControlParameter("custom_data", "yes");

        branchUniversalObject.generateShortUrl(activity, lp, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                if (error == null) {
                    //分享
                    shareMessage = String.format(getString(R.string.share_2), deviceName) + "\n" + url;
                    Log.i("DeviceShareActivityABC", "BranchSDKA generateShortUrl  " + url);
                    showShareSheetFragment(shareMessage);
                    reportShareStatus(imei, "onLinkCreateSuccess");

                } else {
                    Log.i(TAG, "BranchSDKA error " + error.getMessage());
                    reportShareStatus(imei, error.getMessage());
                    cancelWaitDialog();
                    // getMsgInfo returns a translation for one known Branch message and otherwise
                    // the input text, so the handler receives readable text.
                    String msgInfo = getMsgInfo(error.getMessage());
                    if (msgInfo != null) {
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.obj = msgInfo;
                        myHandler.sendMessage(msg);
                    } else {
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.obj = error.getMessage();
                        myHandler.sendMessage(msg);
                    }
                }
            }
        });
    }

    /**
     * Closes the wait dialog and opens the system chooser for plain-text ACTION_SEND with no
     * chooser title.
     */
    private void showShareSheetFragment(String shareMessage) {
        cancelWaitDialog();
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, null));
    }

    /**
     * Picks 10 characters, each by nextInt(62), which yields indices 0 to 61 and so covers the
     * full alphanumeric alphabet. That gives 62^10, about 8.4e17, possible ids.
     */
    public static String getRandomString() {
        String str = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new SecureRandom();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            int number = random.nextInt(62);
            sb.append(str.charAt(number));
        }
        return sb.toString();
    }

    /**
     * Both back controls simply finish the screen; other view ids are ignored.
     */
    public void doClick(View view) {
        switch (view.getId()) {
            case R.id.share_backprox_button_bg:
            case R.id.share_backprox_button:
                finish();
                break;
        }
    }


    /**
     * Dismisses a showing instance before creating a new one, so at most one of these dialogs is
     * visible.
     */
    void showNoTitleDialogInfo(String msg) {
        if (selfNoTitleSingleButtonDialog != null) {
            if (selfNoTitleSingleButtonDialog.isShowing()) {
                selfNoTitleSingleButtonDialog.dismiss();
            }
        }
        selfNoTitleSingleButtonDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfNoTitleSingleButtonDialog.setMessage(msg);
        selfNoTitleSingleButtonDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfNoTitleSingleButtonDialog.dismiss();
            }
        });
        selfNoTitleSingleButtonDialog.show();
    }


    private void showShareErrorDiolg(String msg) {
        if (selfNoLocationDialog != null && selfNoLocationDialog.isShowing()) {
            selfNoLocationDialog.dismiss();
            selfNoLocationDialog = null;
        }
        selfNoLocationDialog = new SelfNoTitleSingleButtonDialog(mContext);
        selfNoLocationDialog.setMessage(msg);
        selfNoLocationDialog.setYesOnclickListener(new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfNoLocationDialog.dismiss();
            }
        });
        selfNoLocationDialog.show();
    }

    /**
     * Only what 1 is handled, and its obj is shown as text in the error dialog.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showShareErrorDiolg(msg.obj.toString());
            }
        }
    }

    /**
     * Sends a share status for the imei, in the URL query and as the "Error" field of a JSON body;
     * the reply is ignored.
     */
    private void reportShareStatus(String imei, String status) {
        // The status is percent-encoded so Branch error text with spaces or '&' keeps the query
        // intact.
        String url = "api/log/appStatus?imei=" + imei + "&Share=" + Uri.encode(status);
        // Stays empty if building the JSON fails, and the request is still sent with the query
        // string alone.
        String param = "";
        try {
            // 创建一个 JSONObject 对象
            JSONObject jsonObject = new JSONObject();
            // 向JSON对象中添加数据
            jsonObject.put("imei", imei);
            jsonObject.put("Error", status);

            // 将JSON对象转换为字符串
            param = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Api.updateDeviceInfo(mContext, url,param, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
            }
        });
    }

    /**
     * Posts a Branch init error message to a fixed log path in a JSON "Error" field; the reply is
     * ignored.
     */
    private void reportShareSdkInitalization(String status) {
        //不为"" 证明:出错了
        String url = "api/log/appStatus/ShareSDKInitalization";
        String param = "";
        try {
            // 创建一个 JSONObject 对象
            JSONObject jsonObject = new JSONObject();
            // 向JSON对象中添加数据
            jsonObject.put("Error", status);

            // 将JSON对象转换为字符串
            param = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Api.updateDeviceInfo(mContext, url,param, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
            }
        });
    }

    /**
     * Translates one exact Branch connection error into Spanish, Portuguese, French, German,
     * Italian, Japanese or Arabic, chosen by the app language code. Any other message, or any
     * other language, is returned unchanged. For example, the exact text with language "de"
     * returns the German sentence, and with "en" returns the original.
     */
    public String getMsgInfo(String msg) {
        String language = MyApplication.getLanguage();
        switch (msg) {
            case "":
                break;
            case "Trouble creating a URL.  connection closed Check network connectivity or DNS settings.":
                if (language.equals("es")) {
                    msg = "Error al crear la URL. Conexión cerrada. Compruebe la conectividad de red o la configuración DNS.";
                } else if (language.equals("pt")) {
                    msg = "Problemas ao criar um URL. Ligação fechada. Verifique a conectividade de rede ou as definições de DNS.";
                } else if (language.equals("fr")) {
                    msg = "Impossible de créer une URL. Connexion fermée. Vérifiez votre connexion réseau ou vos paramètres ";
                } else if (language.equals("de")) {
                    msg = "Fehler beim Erstellen einer URL. Verbindung geschlossen. Überprüfen Sie die Netzwerkverbindung oder die DNS-Einstellungen.";
                } else if (language.equals("it")) {
                    msg = "Problema durante la creazione di un URL. Connessione chiusa. Controllare la connettività di rete o le impostazioni ";
                } else if (language.equals("ja")) {
                    msg = "URL の作成中に問題が発生しました。接続が閉じられています。ネットワーク接続または DNS 設定を確認してください。";
                } else if (language.equals("ar")) {
                    msg = "مشكلة في إنشاء عنوان URL. تم إغلاق الاتصال. تحقق من اتصال الشبكة أو إعدادات DNS.";
                }
                break;
        }
        return msg;
    }
}
