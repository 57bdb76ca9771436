/*
 * Implements the platform account authenticator for SkyAccountActivity and HttpConnection.
 * addAccount and updateCredentials do no sign-in themselves; they return an Intent for
 * SkyAccountActivity in the result bundle. confirmCredentials does the network work: it asks
 * HttpConnection for either a single-service login or a relogin, then stores the token as user
 * data keyed by service id on the first account of type "com.almero.skyunifiedlogin.sky", creating
 * that account when none exists. Result bundles are read by the keys "RESULTCODE", "RESULTMSG",
 * "id", "password" and "TOKEN", and requestRelogin builds its own bundle with the same keys, so
 * both request paths share one handling branch.
 */
package com.almero.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.almero.app.serviceid.R;
import com.almero.app.serviceid.SkyAccountActivity;
import com.almero.app.serviceid.request.HttpConnection;
import com.almero.app.serviceid.util.DeviceUtils;
import com.almero.app.serviceid.util.Logger;

import java.util.ArrayList;

class SkyAuthenticator extends AbstractAccountAuthenticator {
	/**
	 * Used to build intents, get the AccountManager, read string resources and look up the device
	 * id.
	 */
	private Context context;
	
	public SkyAuthenticator(Context context) {
		super(context);
		this.context = context;
		SkyAccountActivity.enableDebugLog();
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, 
			String[] features, Bundle options) {
		// Both branches below set the same action, response and account type and differ only in
		// the "application" extra. With options present it is copied from options, and left out if
		// that key is missing. With no options it is set to "account&sync".
		Intent accountIntent = new Intent(context, SkyAccountActivity.class);
		
		if (options != null) {
			accountIntent.setAction("com.almero.skyaccount.action");
			String apps = options.getString("application");
			if (apps != null) {
				accountIntent.putExtra("application", apps);
			}
			accountIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			accountIntent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);			
		} else {
			accountIntent.setAction("com.almero.skyaccount.action");
			accountIntent.putExtra("application", "account&sync");
			accountIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			accountIntent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);			
		}
			
		Bundle bundle = new Bundle();
		// A result holding KEY_INTENT tells AccountManager to start that activity, which later
		// reports the outcome through the response object it carries.
		bundle.putParcelable(AccountManager.KEY_INTENT, accountIntent);
		return bundle;
	}
	
	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		// Editing properties is not supported; the exception goes back to the caller.
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		Logger.info("SkyAuthenticator", "confirmCredentials() START");
		
		String serviceId;
		boolean isRelogin;
		String resultCode;
		String resultMsg;
		Bundle authTokenResultBundle;
		
		Bundle results = new Bundle();
		
		// Missing options or a missing "serviceid" are answered at once in the returned bundle
		// (KEY_BOOLEAN_RESULT false plus a message); response is not used for these.
		if (null == options) {
			results.putString(AccountManager.KEY_ERROR_MESSAGE, "options == null");
			results.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
			return results;
		} else { 
			serviceId = options.getString("serviceid");
			if (null == serviceId) {
				results.putString(AccountManager.KEY_ERROR_MESSAGE, "Invalid service Id");
				results.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
				return results;
			}
			
			// "relogin" defaults to false, so only an explicit true takes the relogin path that
			// refreshes tokens for every service at once.
			isRelogin = options.getBoolean("relogin", false);
			
			if (isRelogin) {
				authTokenResultBundle = this.requestRelogin(account, serviceId);
			} else {
				authTokenResultBundle = this.requestAuthToken(account, serviceId);
			}	
		}
		
		// A null bundle means no server answer (or a null account in the relogin path). The error
		// goes through response.onError, and returning null tells AccountManager that the result
		// arrives through response.
		if (null == authTokenResultBundle) {
			Logger.info("SkyAuthenticator", "AccountManager.ERROR_CODE_NETWORK_ERROR");
			response.onError(AccountManager.ERROR_CODE_NETWORK_ERROR, context.getString(R.string.error_server_text01));	
			return null;
		} else {
			resultCode = authTokenResultBundle.getString("RESULTCODE");
			resultMsg = authTokenResultBundle.getString("RESULTMSG");
			Logger.info("SkyAuthenticator", "RESULTCODE : " + resultCode + ", RESULTMSG : " + resultMsg);
			
			// On success the token is required. In the relogin path TOKEN stays null when the
			// service id is not in the server's list, or when the lists are missing or of unequal
			// size, and that case is reported as a network error.
			if (HttpConnection.successResult.equals(resultCode)) {
				String id = authTokenResultBundle.getString("id");
				String password = authTokenResultBundle.getString("password");
				String token = authTokenResultBundle.getString("TOKEN");
				
				if (null == token) {
					Logger.info("SkyAuthenticator", "AccountManager.ERROR_CODE_NETWORK_ERROR");
					response.onError(AccountManager.ERROR_CODE_NETWORK_ERROR, context.getString(R.string.error_server_text01));	
					return null;
				}
				
				AccountManager accountManager = AccountManager.get(context);
				// Only the first account of this type is updated; any further accounts of the type
				// are left untouched.
				Account[] accounts = accountManager.getAccountsByType("com.almero.skyunifiedlogin.sky");
				if (accounts.length > 0) {
					Logger.info("SkyAuthenticator", "accountManager.setUserData : " + serviceId);
					// Each service keeps its own user-data entry, e.g. service id "mail" stores
					// its token under the key "mail".
					accountManager.setUserData(accounts[0], serviceId, token);
				} else {
					Logger.info("SkyAuthenticator", "delete account. create account");
					// A new account takes its name and password from the result bundle, and its
					// initial user data holds just this service's token.
					Account newAccount = new Account(id, "com.almero.skyunifiedlogin.sky");
					Bundle bTemp = new Bundle();
					bTemp.putString(serviceId, token);
					accountManager.addAccountExplicitly(newAccount, password, bTemp);
				}
				
				results.putString(AccountManager.KEY_ACCOUNT_NAME, id);
				results.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
			} else if (HttpConnection.ioExceptionResult.equals(resultCode)) {
				response.onError(AccountManager.ERROR_CODE_NETWORK_ERROR, resultMsg);	
				return null;
			} else {//Failed result
				results.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
				if (null != resultCode) {
					results.putString(AccountManager.KEY_ERROR_CODE, resultCode);
					results.putString(AccountManager.KEY_ERROR_MESSAGE, resultMsg);
				}
			}		
		}
		return results;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, 
			Bundle options)	{
		// Tokens are fetched in this class only through confirmCredentials; this call always
		// reports failure.
		Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, 
			Bundle options) {
		
		// Checks run in order (token type, options, service id), and the first failure is returned
		// as KEY_BOOLEAN_RESULT false with a message.
		if (!"com.almero.account.sky.authtoken_type".equals(authTokenType)) {
			Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ERROR_MESSAGE, "Invalid authTokenType");
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
			return result;
		}
		
		if (null == options) {
			Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ERROR_MESSAGE, "options == null");
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
			return result;
		}
		
		String apps = options.getString("application");
		String serviceId = options.getString("serviceid");
		if (null == serviceId) {
			Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ERROR_MESSAGE, "Invalid service id");
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
			return result;
		}
		
		Intent accountIntent = new Intent(context, SkyAccountActivity.class);
		accountIntent.setAction("com.almero.skyaccount.action");
		if (apps != null) {
			accountIntent.putExtra("application", apps);
		}
		// Unlike addAccount, the activity gets the service id and an updateCredentials flag but no
		// account type.
		accountIntent.putExtra("serviceid", serviceId);
		accountIntent.putExtra("updateCredentials", true); 
		accountIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle result = new Bundle();
		result.putParcelable(AccountManager.KEY_INTENT, accountIntent);
		return result;	
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		// No feature is ever reported as supported.
		Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}
	
	/**
	 * Logs in for one service with the account name, the password stored in AccountManager and the
	 * device id. HttpConnection's bundle, which may be null, is returned unchanged.
	 */
	private Bundle requestAuthToken(Account account, String serviceId) {
		Logger.info("SkyAuthenticator", "requestAuthToken() START");
		
		AccountManager accountManager = AccountManager.get(context);
        String accountID = account.name;    
        String accountPassword = accountManager.getPassword(account);
        String phoneID = DeviceUtils.getDeviceId(context);
        
		HttpConnection cn = new HttpConnection();
		
		return cn.requestServiceLogin(accountID, accountPassword, serviceId, phoneID);
	}
	
	private Bundle requestRelogin(Account account, String serviceId) {
		// Null here is read by confirmCredentials as a network error.
		if (null == account || null == serviceId) {
			return null;
		}
		
		Logger.info("SkyAuthenticator", "requestRelogin() START");
		
		String resultCode;
		String resultMsg;
		String id;
		String password;
		Bundle authTokenResultBundle;
		Bundle results = null;
		ArrayList<String> serviceList;
		ArrayList<String> tokenList;
		
		AccountManager accountManager = AccountManager.get(context);
        String accountID = account.name;    
        String accountPassword = accountManager.getPassword(account);
        String phoneID = DeviceUtils.getDeviceId(context);
        
		HttpConnection cn = new HttpConnection();	
		
		// One relogin request returns tokens for all services together, as parallel service_list
		// and token_list.
		authTokenResultBundle = cn.requestRelogin(accountID, accountPassword, phoneID);
		
		if (null == authTokenResultBundle) {
			return null;
		} else {
			// RESULTCODE and RESULTMSG are always copied so the caller can branch on them. id,
			// password, serviceid and TOKEN are added only on success with usable lists.
			results = new Bundle();
			resultCode = authTokenResultBundle.getString("RESULTCODE");
			resultMsg = authTokenResultBundle.getString("RESULTMSG");
			id = authTokenResultBundle.getString("id");
			password = authTokenResultBundle.getString("password");
			results.putString("RESULTCODE", resultCode);
			results.putString("RESULTMSG", resultMsg);
			
			if (HttpConnection.successResult.equals(resultCode)) {
				serviceList = authTokenResultBundle.getStringArrayList("service_list");
				tokenList = authTokenResultBundle.getStringArrayList("token_list");
				
				// The lists pair by index: service_list[i] owns token_list[i]. If either is
				// missing or the sizes differ, nothing is stored and no TOKEN is returned.
				if (null != serviceList && null != tokenList && serviceList.size() == tokenList.size()) {
					String token = null;
					String tempService;
					String tempToken;
					
					Account[] accounts = accountManager.getAccountsByType("com.almero.skyunifiedlogin.sky");
					// An existing account gets each service's token written one by one. Otherwise
					// a new account is created under the local account name, with the server's
					// password and every token as its initial user data.
					if (accounts.length > 0) {
						Logger.info("SkyAuthenticator", "requestRelogin:: setUserData!");
						
						for (int i = 0; i < serviceList.size(); i++) {
							tempService = serviceList.get(i);
							tempToken = tokenList.get(i);
							
							Logger.info("SkyAuthenticator", "requestRelogin:: setUserData " + tempService);
							accountManager.setUserData(accounts[0], tempService, tempToken);
						}
					} else {
						Logger.info("SkyAuthenticator", "requestRelogin::delete account. create account");
						Account newAccount = new Account(accountID, "com.almero.skyunifiedlogin.sky");
						Bundle bTemp = new Bundle();
						for (int i = 0; i < serviceList.size(); i++) {
							tempService = serviceList.get(i);
							tempToken = tokenList.get(i);
							
							Logger.info("SkyAuthenticator", "requestRelogin:: setUserData " + tempService);
							bTemp.putString(tempService, tempToken);
						}
						accountManager.addAccountExplicitly(newAccount, password, bTemp);
					}			
					
					// Picks the first token whose service matches serviceId. For example, services
					// ["a","b"], tokens ["t1","t2"] and serviceId "b" give "t2". With no match,
					// token stays null.
					for (int i = 0; i < serviceList.size(); i++) {
						tempService = serviceList.get(i);
						if (serviceId.equals(tempService)) {
							token = tokenList.get(i);
							break;
						}
					}
					
					// id and password come from the server response, not from the local account.
					results.putString("id", id);
					results.putString("password", password);
					results.putString("serviceid", serviceId);
					results.putString("TOKEN", token);			
				}
			}
		} 
		
		return results;
	}

}
