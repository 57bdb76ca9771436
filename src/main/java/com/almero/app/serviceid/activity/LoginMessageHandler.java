/*
 * Routes messages for the network activity by what code (10 to 13). Each case reads RESULTCODE
 * from the message data and compares it with HttpConnection constants. Depending on the code,
 * success finishes with RESULT_OK, starts AccountRegisterThread or AccountUpdateThread, or chains
 * to session.requestLoginAsync, whose reply returns through taskHandler. A network failure shows
 * the not-connected screen. Other failures finish with RESULT_CANCELED and an Intent whose
 * "dialog" Bundle holds a title and a message.
 */
package com.almero.app.serviceid.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.almero.app.serviceid.R;
import com.almero.app.serviceid.request.HttpConnection;
import com.almero.app.serviceid.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

class LoginMessageHandler extends Handler {

    /**
     * The cases read and change these activity fields: destroyed, runType, userId, retryCount,
     * session and taskHandler.
     */
    final SkyLoginStepNetworkActivity activity;

    LoginMessageHandler(SkyLoginStepNetworkActivity loginStepNetworkActivity) {
        super();
        activity = loginStepNetworkActivity;
    }

    @Override
    public void handleMessage(Message msg) {

        // Messages that arrive after destruction are dropped, so no result is set and no screen is
        // shown on a finished activity.
        if (activity.destroyed) {
            return;
        }

        // There is no default case, so any other what value is ignored.
        switch (msg.what) {

            // In case 10 only resultCode0005 counts as success. The id from the data is returned
            // with both OK and CANCELED.
            case 10:

                Bundle bundle = msg.getData();

                if (bundle == null) {
                    activity.finish();
                    return;
                }

                String resultCode = bundle.getString("RESULTCODE");
                String id = bundle.getString("id");


                // Return to caller.
                Intent result = new Intent();
                result.putExtra("id", id);

                Logger.info("SkyLoginStepNetworkActivity", "resultCode : " + resultCode);

                if (HttpConnection.resultCode0005.equals(resultCode)) {
                    activity.setResult(Activity.RESULT_OK, result);
                    activity.finish();

                }
                else if (HttpConnection.ioExceptionResult.equals(resultCode)) {
                    // The activity is not finished here; it stays open on the message screen.
                    activity.showMessageScreen(R.string.not_connected_network, R.string.sky_wifi_text02);
                }
                else {
                    activity.setResult(Activity.RESULT_CANCELED, result);
                    activity.finish();
                }

                break;


            // In case 11 the data carries id, password, RESULTCODE and RESULTMSG, and msg.obj
            // carries a serviceId-to-token map.
            case 11:


                Bundle bundleLogin = msg.getData();

                if (bundleLogin == null) {
                    activity.setResult(Activity.RESULT_CANCELED);
                    activity.finish();
                    return;
                }

                String resultCodeLogin = bundleLogin.getString("RESULTCODE");
                String resultMsgLogin = bundleLogin.getString("RESULTMSG");

                Logger.info("SkyLoginStepNetworkActivity", "resultCode : " + resultCodeLogin+ ", resultMsg : " + resultMsgLogin);

                Logger.info("SkyLoginStepNetworkActivity", "runType : " + activity.runType);

                if (HttpConnection.successResult.equals(resultCodeLogin)) {

                    // Set progress bar 100%.
                    activity.startProgressAnimation(100);

                    final String loginId = bundleLogin.getString("id");
                    final String password = bundleLogin.getString("password");

                    // This is an unchecked cast: obj must be a HashMap<String,String>, or a
                    // ClassCastException is thrown here.
                    final HashMap<String, String> mapResult = (HashMap<String, String>)msg.obj;

                    if (mapResult == null) {
                        activity.setResult(Activity.RESULT_CANCELED);
                        activity.finish();
                        return;
                    }

                    // keySet and values of one unmodified HashMap iterate in the same order, so
                    // index i in both lists refers to the same entry. AccountRegisterThread relies
                    // on that pairing.
                    final ArrayList<String> serviceIdList = new ArrayList<String>(mapResult.keySet());
                    final ArrayList<String> tokenList = new ArrayList<String>(mapResult.values());

                    // 계정에 serviceId, token 정보를 저장한다.
                    // Return LoginId
                    if ((loginId != null) && (password != null)) {

                        // The login id becomes the account name.
                        Thread thr = new AccountRegisterThread(this, loginId, serviceIdList, tokenList, password);
                        // The thread posts its own result to progressHandler, so this case leaves
                        // the activity running.
                        thr.start();
                    }
                    else {
                        activity.setResult(Activity.RESULT_CANCELED);
                        activity.finish();
                    }

                }
                // 계정생성 후 자동로그인에서 실패하였을 경우
                else if ("createaccount".equals(activity.runType)) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("id", activity.userId);
                    resultIntent.putExtra("data", false);

                    activity.setResult(Activity.RESULT_OK, resultIntent);
                    activity.finish();
                }
                else if (HttpConnection.ioExceptionResult.equals(resultCodeLogin)) {

                    // Retry 3 times, if network error occur.
                    if (activity.retryCount < 3) {
                        activity.retryCount++;
                        activity.startRequest();
                    }
                    else {
                        activity.showMessageScreen(R.string.not_connected_network, R.string.sky_wifi_text02);
                    }
                }
                // 자동로그인 실패시 결과값을 returns
                else {
                    Bundle mResultDialog = new Bundle();

                    // The message is chosen in this order: the localized fail message for the
                    // code; the server message for unknownErrorResult, even if it is null; any
                    // non-null server message; and finally the generic failed_login text.
                    String failMessage = HttpConnection.getFailMessage(activity.getApplicationContext(), resultCodeLogin);

                    if (failMessage != null) {
                        mResultDialog.putString("title", activity.getString(R.string.failed_login));
                        mResultDialog.putString("message", failMessage);
                    }
                    else if (HttpConnection.unknownErrorResult.equals(resultCodeLogin)) {
                        mResultDialog.putString("title", activity.getString(R.string.failed_login));
                        mResultDialog.putString("message", resultMsgLogin);
                    }
                    else if (resultMsgLogin != null) {
                        mResultDialog.putString("title", activity.getString(R.string.failed_login));
                        mResultDialog.putString("message", resultMsgLogin);
                    }
                    else {
                        mResultDialog.putString("title", activity.getString(R.string.failed_login));
                        mResultDialog.putString("message", activity.getString(R.string.failed_login));
                    }

                    Intent dataIntent = new Intent();
                    dataIntent.putExtra("dialog", mResultDialog);
                    activity.setResult(Activity.RESULT_CANCELED, dataIntent);

                    activity.finish();
                }

                break;


            // In case 12, success moves the progress bar to 90 and chains a request through the
            // session with the returned id, password and deviceid. If session is null, nothing
            // further happens and the activity stays open. Null data is ignored.
            case 12:

                Bundle bundleCreateAccount = msg.getData();

                if (bundleCreateAccount != null) {

                    String resultCode2 = bundleCreateAccount.getString("RESULTCODE");
                    String resultMsg = bundleCreateAccount.getString("RESULTMSG");

                    if (HttpConnection.successResult.equals(resultCode2)) {

                        final String loginId = bundleCreateAccount.getString("id");
                        final String password = bundleCreateAccount.getString("password");
                        final String myid = bundleCreateAccount.getString("deviceid");

                        activity.startProgressAnimation(90);

                        if (activity.session != null) {
                            activity.session.requestLoginAsync(loginId, password, myid, activity.taskHandler);
                        }
                    }

                    else if (HttpConnection.ioExceptionResult.equals(resultCode2)) {
                        activity.showMessageScreen(R.string.not_connected_network, R.string.sky_wifi_text02);
                    }
                    else {
                        Bundle mResultDialog2 = new Bundle();

                        // Failed message for displaying to user.
                        String failMessage2 = HttpConnection.getFailMessage(activity.getApplicationContext(), resultCode2);

                        if (failMessage2 != null) {
                            mResultDialog2.putString("title", activity.getString(R.string.failed_create_account));
                            mResultDialog2.putString("message", failMessage2);
                        }
                        else if (HttpConnection.unknownErrorResult.equals(resultCode2)) {
                            mResultDialog2.putString("title", activity.getString(R.string.failed_create_account));
                            mResultDialog2.putString("message", resultMsg);
                        }
                        else {
                            mResultDialog2.putString("title", activity.getString(R.string.failed_create_account));
                            mResultDialog2.putString("message", activity.getString(R.string.failed_create_account));
                        }

                        // Return to caller.
                        Intent data = new Intent();
                        data.putExtra("dialog", mResultDialog2);

                        activity.setResult(Activity.RESULT_CANCELED, data);
                        activity.finish();
                    }
                }
                break;



            // Case 13 takes serviceid and TOKEN from the data and stores them in the account.
            case 13:

                Bundle bundleUpdate = msg.getData();

                if (bundleUpdate == null) {
                    activity.finish();
                    return;
                }

                String resultCodeLogin2 = bundleUpdate.getString("RESULTCODE");
                String resultMsgLogin2 = bundleUpdate.getString("RESULTMSG");

                Logger.info("SkyLoginStepNetworkActivity", "RESULTCODE : " + resultCodeLogin2 + ", RESULTMSG : " + resultMsgLogin2);

                // If the request succeeded,
                if (HttpConnection.successResult.equals(resultCodeLogin2)) {

                    final String loginId = bundleUpdate.getString("id");
                    final String password = bundleUpdate.getString("password");
                    final String serviceId = bundleUpdate.getString("serviceid");
                    final String issued_token = bundleUpdate.getString("TOKEN");

                    // A missing token finishes the activity without setting a result.
                    if (issued_token == null) {
                        activity.finish();
                        return;
                    }

                    // store token in account
                    Thread thr = new AccountUpdateThread(this, serviceId, issued_token, password, loginId);

                    thr.start();

                }

                /************************************************************************************
                 * Exception
                 ************************************************************************************/
                else if (HttpConnection.ioExceptionResult.equals(resultCodeLogin2)) {
                    activity.showMessageScreen(R.string.not_connected_network, R.string.sky_wifi_text02);
                }

                // Failed for other reason except IOException.
                else {

                    Bundle mResultDialog = new Bundle();

                    // Failed message for displaying to user.
                    String failMessage = HttpConnection.getFailMessage(activity.getApplicationContext(), resultCodeLogin2);

                    if (failMessage != null) {
                        mResultDialog.putString("title", activity.getString(R.string.failed_login));
                        mResultDialog.putString("message", failMessage);
                    }
                    else if (HttpConnection.unknownErrorResult.equals(resultCodeLogin2)) {
                        mResultDialog.putString("title", activity.getString(R.string.failed_login));
                        mResultDialog.putString("message", resultMsgLogin2);
                    }
                    else {
                        mResultDialog.putString("title", activity.getString(R.string.failed_login));
                        mResultDialog.putString("message", activity.getString(R.string.failed_login));
                    }

                    // Return to caller.
                    Intent data = new Intent();
                    data.putExtra("dialog", mResultDialog);

                    activity.setResult(Activity.RESULT_CANCELED, data);
                    activity.finish();
                }
        }
    }
}
