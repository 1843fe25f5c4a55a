/*
 * Confirms and then deletes the signed-in account, showing the stored e-mail as the account being
 * deleted, and on success signs out through the service over EventBus. Control runs doClick,
 * showRemoveRequest, removeAccount and onAccountRemoved in that order. The sign-out answer comes
 * back in onMessageEvent, which acts only once onAccountRemoved has set the removed flag. A
 * failure before that point ends in showMessage with the server's text or a default one, and the
 * user stays on this screen. The subscription is tied to onStart and onStop, so the answer is
 * handled only while the screen is visible.
 */
package com.dalnero.cube.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dalnero.cube.R;
import com.dalnero.cube.api.Api;
import com.dalnero.cube.ui.SelfNoTitleDoubleButtonDialog;
import com.dalnero.cube.ui.SelfNoTitleSingleButtonDialog;
import com.dalnero.cube.utility.DateUtil;
import com.dalnero.cube.utility.LogUtils;
import com.dalnero.cube.utility.MessageEvent;
import com.dalnero.nbiot.utils.PushUtils;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import zendesk.core.JwtIdentity;
import zendesk.core.Zendesk;

/**
 * Deletes the signed-in account (opened from NewAboutActivity). After a confirmation it posts
 * api/users/removeAccount (Api.RemoveAcount); when the server agrees it signs out the way the
 * about screen does (EventBus "request email logout", answered by BleProfileService with
 * "logout result") and returns to the sign-in choice screen.
 */
public class RemoveAccountActivity extends BaseActivity {
    private static final String TAG = "RemoveAccountActivity";

    private Context mContext;
    private SelfNoTitleDoubleButtonDialog confirmDialog;
    private SelfNoTitleSingleButtonDialog messageDialog;
    /** true once the account is removed and the sign-out was asked for */
    private boolean removed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_account);
        mContext = this;
        applyInsets(findViewById(R.id.root));

        TextView txtAccount = findViewById(R.id.removeaccount_email);
        // Shows the e-mail read through DateUtil, the same stored value that onAccountRemoved
        // later blanks.
        txtAccount.setText(DateUtil.readEmailID(mContext));
    }

    /**
     * Registered while visible, like the about screen, for the "logout result".
     */
    @Override
    protected void onStart() {
        super.onStart();
        // This pairs with the unregister in onStop. EventBus rejects a second register of the same
        // subscriber, so the two calls must stay symmetric.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.removeaccount_back:
                finish();
                break;
            case R.id.removeaccount_confirm:
                showRemoveRequest();
                break;
            default:
                break;
        }
    }

    private void showRemoveRequest() {
        // Any earlier confirmation still on screen is closed first, so repeated taps on the
        // confirm button leave only one dialog. The listeners below read the field, so they
        // dismiss the dialog that is actually showing.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        confirmDialog = new SelfNoTitleDoubleButtonDialog(mContext);
        confirmDialog.setMessage(R.string.removeaccount_confirm_msg);
        confirmDialog.setYesOnclickListener(R.string.removeaccount_button, new SelfNoTitleDoubleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                confirmDialog.dismiss();
                removeAccount();
            }
        });
        confirmDialog.setNoOnclickListener(R.string.cancel, new SelfNoTitleDoubleButtonDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    private void removeAccount() {
        showWaitDialog();
        Api.RemoveAcount(mContext, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                LogUtils.i(TAG, "RemoveAcount " + response.code() + " " + response.body());
                // result stays false unless the body parses and carries "result": true. A null
                // body makes new JSONObject throw NullPointerException, which is caught like a
                // JSON error. For example, {"result":false,"message":"Busy"} shows Busy, while
                // {"result":false} or an unreadable body shows removeaccount_fail.
                boolean result = false;
                String message = null;
                try {
                    JSONObject obj = new JSONObject(response.body());
                    result = obj.optBoolean("result", false);
                    message = obj.optString("message", null);
                } catch (JSONException | NullPointerException e) {
                    LogUtils.e(TAG, "RemoveAcount body " + e.getMessage());
                }
                if (result) {
                    // The wait dialog stays up on this path and is closed only when the logout
                    // result reaches onMessageEvent.
                    onAccountRemoved();
                } else {
                    cancelWaitDialog();
                    showMessage(TextUtils.isEmpty(message) ? getString(R.string.removeaccount_fail) : message);
                }
            }

            @Override
            public void onError(Response<String> response) {
                // Transport and HTTP failures arrive here instead of onSuccess and always show the
                // default failure text, with no server message.
                super.onError(response);
                cancelWaitDialog();
                showMessage(getString(R.string.removeaccount_fail));
            }
        });
    }

    /**
     * 账号已删除: the saved e-mail and password go at once (no auto sign-in with a removed
     * account), then the service signs out and clears the session.
     */
    private void onAccountRemoved() {
        // The flag is set before the post, so onMessageEvent accepts a logout result however soon
        // it arrives.
        removed = true;
        DateUtil.saveEmailInfo(mContext, "", "");
        DateUtil.saveEmailIDLogInFlag(mContext, false);

        MessageEvent event = new MessageEvent("");
        event.setRequest("request email logout");
        EventBus.getDefault().post(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        String msgType = event.getRequest();
        if (msgType == null) {
            return;
        }
        // Without the removed check, a logout result this screen never asked for, arriving while
        // it is visible, would also clear the Zendesk identity and restart the task.
        if ("logout result".equals(msgType) && removed) {
            cancelWaitDialog();
            // Same clears as the about screen's sign-out, then back to the sign-in choice with
            // the old screens gone.
            Zendesk.INSTANCE.setIdentity(new JwtIdentity(null));
            PushUtils.unregisterWithZendesk();

            Intent intent = new Intent(mContext, NetReadyCreateSignInActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Like showRemoveRequest, this replaces any message dialog still showing. Its single button
     * only dismisses, so the user can try again from the same screen.
     */
    private void showMessage(String message) {
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
        messageDialog = new SelfNoTitleSingleButtonDialog(mContext);
        messageDialog.setMessage(message);
        messageDialog.setYesOnclickListener(R.string.ok, new SelfNoTitleSingleButtonDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                messageDialog.dismiss();
            }
        });
        messageDialog.show();
    }
}
