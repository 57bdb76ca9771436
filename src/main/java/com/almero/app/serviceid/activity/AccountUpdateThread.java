/*
 * Stores one key/value pair and a password on the app's account on a background thread, then posts
 * RESULT_OK with the id to activity.progressHandler (what 2). If an account of the fixed type
 * exists, it is updated in place; otherwise a new account named accountId is added holding just
 * that pair. The password is handed to AccountManager as given.
 */
package com.almero.app.serviceid.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

class AccountUpdateThread extends Thread {

    final LoginMessageHandler handler;

    private final String dataKey;
    private final String dataValue;
    private final String password;
    private final String accountId;


    AccountUpdateThread(LoginMessageHandler msgHandler, String dataKey, String dataValue, String password, String accountId) {
        super();
        handler = msgHandler;
        this.dataKey = dataKey;
        this.dataValue = dataValue;
        this.password = password;
        this.accountId = accountId;
    }


    @Override
    public void run() {

        AccountManager accountManager = AccountManager.get(handler.activity.getApplicationContext());
        // Only the first account of the type is updated. Its name is never compared with
        // accountId, so an existing account keeps its own name.
        Account accountList[] = accountManager.getAccountsByType("com.almero.skyunifiedlogin.sky");

        // Update the existing account
        if (accountList.length > 0) {
            accountManager.setUserData(accountList[0], dataKey, dataValue);
            accountManager.setPassword(accountList[0], password);
        }
        // No account exists; add one
        else {
            // The new account's user data holds only this single key/value pair.
            Account account = new Account(accountId, "com.almero.skyunifiedlogin.sky");

            Bundle data = new Bundle();
            data.putString(dataKey, dataValue);

            accountManager.addAccountExplicitly(account, password, data);
        }

        Intent resultIntent = new Intent();
        resultIntent.putExtra("id", accountId);

        Bundle dataBundle = new Bundle();
        dataBundle.putInt("RESULT_INT", Activity.RESULT_OK);
        dataBundle.putParcelable("INTENT_OBJ", resultIntent);
        SkyLoginStepNetworkActivity.sendMessage(handler.activity.progressHandler, 2, null, dataBundle);
    }

}
