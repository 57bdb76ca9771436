/*
 * Creates an Android account on a background thread, named after accountId and of a fixed account
 * type, and reports the outcome to the network activity. Each non-null serviceId/token pair is
 * stored as account user data, and the password is AES-encrypted before it is stored. If the
 * activity's provision bundle has the agree-all flag set, a marker is added to the user data, and
 * the approval is sent through ProvisionMgr once the account exists. Every outcome is posted to
 * activity.progressHandler with what 2 and a RESULT_INT. Success also carries an Intent holding
 * the account id.
 */
package com.almero.app.serviceid.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.almero.app.serviceid.network.ProvisionMgr;
import com.almero.app.serviceid.util.AesEncryptor;
import com.almero.app.serviceid.util.Logger;

import java.util.ArrayList;

class AccountRegisterThread extends Thread {

    /**
     * Gives access to the activity, whose progressHandler, provisionAgree and appContext this
     * thread reads.
     */
    final LoginMessageHandler handler;

    private final ArrayList<String> serviceIdList;
    private final ArrayList<String> tokenList;
    private final String password;
    private final String accountId;

    /**
     * accountId is used as the account name. The two lists must be paired by index.
     */
    AccountRegisterThread(LoginMessageHandler msgHandler, String accountId, ArrayList<String> serviceIdList, ArrayList<String> tokenList, String password) {
        super();
        handler = msgHandler;

       this.accountId = accountId;
       this.serviceIdList = serviceIdList;
       this.tokenList = tokenList;
       this.password = password;
    }

    @Override
    public void run() {
        AccountManager accountManager = AccountManager.get(handler.activity.getApplicationContext());

        // The account type must match the one AccountUpdateThread passes to getAccountsByType, or
        // that thread will not find this account.
        Account account = new Account(accountId, "com.almero.skyunifiedlogin.sky");
        Bundle data = new Bundle();

        // The loop runs to the length of serviceIdList, so tokenList must be at least as long.
        // With 3 ids and 2 tokens, get(2) throws IndexOutOfBoundsException.
        int size = serviceIdList.size();

        for (int i = 0; i < size; i++) {

            String serviceId = serviceIdList.get(i);
            String token = tokenList.get(i);

            // A pair with a null on either side is skipped. If a serviceId appears twice, the
            // later token overwrites the earlier one in the Bundle.
            if ((serviceId != null) && (token != null)) {
                data.putString(serviceId, token);

                Logger.info("SkyLoginStepNetworkActivity", "serviceId : " + serviceId + ", token : ****");
            }
        }

        // Encode
        String encodedPassword;

        try {
            // Any encryption exception ends the thread before an account is added, with the same
            // CANCELED result as a failed add.
            encodedPassword = new AesEncryptor().encrypt(password);
        }
        catch (Exception e) {
            Logger.info("SkyLoginStepNetworkActivity", e.toString());

            Bundle dataBundle = new Bundle();
            dataBundle.putInt("RESULT_INT", Activity.RESULT_CANCELED);
            // what 2 is used for every outcome of this thread; the receiver tells them apart by
            // RESULT_INT.
            SkyLoginStepNetworkActivity.sendMessage(handler.activity.progressHandler, 2, null, dataBundle);

            return;
        }

        boolean isAgree = false;

        if (handler.activity.provisionAgree != null){
            Logger.info("SkyLoginStepNetworkActivity", "networkHandler::MESSAGE_LOGIN provision_agree="+handler.activity.provisionAgree.toString());
            // isAgree is true only when the bundle exists and RESULT_CHECK_ALL is true; a missing
            // key counts as false.
            isAgree = handler.activity.provisionAgree.getBoolean("RESULT_CHECK_ALL", false);

            if (isAgree) {
                data.putString("new_provision_agree", "Y");
            }
        }
        else{

            Logger.info("SkyLoginStepNetworkActivity", "networkHandler::MESSAGE_LOGIN provision_agree=null");
        }

        Logger.info("SkyLoginStepNetworkActivity", "networkHandler::MESSAGE_LOGIN isAgree="+isAgree);

        // If the account can't be added (one with this name is already there), RESULT_CANCELED is
        // posted as for a failed encryption.
        if (!accountManager.addAccountExplicitly(account, encodedPassword, data)) {
            Bundle dataBundle = new Bundle();
            dataBundle.putInt("RESULT_INT", Activity.RESULT_CANCELED);
            SkyLoginStepNetworkActivity.sendMessage(handler.activity.progressHandler, 2, null, dataBundle);

            return;
        }

        // The approval update runs only after the account was added, and it runs on this thread,
        // so the OK result below waits for it. Its response is only logged and never turns the
        // result into CANCELED.
        if (handler.activity.provisionAgree != null && isAgree){

            ArrayList list = handler.activity.provisionAgree.getParcelableArrayList("PROVISIONS");

            int listCount = 0;

            if (list != null){
                listCount = list.size();
            }

            // An empty list and a missing list both skip the update and log the same "list=null"
            // line.
            if (listCount != 0){
                Bundle dataBundle = ProvisionMgr.updateMemberProvisionApproval(handler.activity.appContext, handler.activity.provisionAgree);

                if (dataBundle != null){
                    Logger.info("SkyLoginStepNetworkActivity", "networkHandler::MESSAGE_LOGIN::updateMemberProvisionApproval resultcode="+dataBundle.getInt("RESULTCODE"));
                }
                else{
                    Logger.info("SkyLoginStepNetworkActivity", "networkHandler::MESSAGE_LOGIN::updateMemberProvisionApproval response=null");
                }
            }
            else{
                Logger.info("SkyLoginStepNetworkActivity", "networkHandler::MESSAGE_LOGIN list=null");
            }
        }

        // The result Intent carries only the account id; tokens and password stay in
        // AccountManager.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("id", accountId);

        Bundle dataBundle = new Bundle();
        dataBundle.putInt("RESULT_INT", Activity.RESULT_OK);
        dataBundle.putParcelable("INTENT_OBJ", resultIntent);
        SkyLoginStepNetworkActivity.sendMessage(handler.activity.progressHandler, 2, null, dataBundle);
    }
}
