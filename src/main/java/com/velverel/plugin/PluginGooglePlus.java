/*
 * Connects Google Sign-In to native callers. sendCommand records a pending request code and a
 * request type, checks whether Play services is usable, and then either replies with a failure,
 * shows the system recovery dialog, or runs doRequest. Login starts the sign-in activity under a
 * code registered with PluginUtils; the outcome comes back through onActivityResult, which reads
 * the account or reports cancel or error. changeConfigs with a SenderId must run before login,
 * sign-out or revoke, because it builds the mGoogleSignInClient they use. Replies go through
 * PluginUtils.onPluginResultAsync, and the path that replies also sets the matching pending code
 * back to -1.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin for Google sign-in. Command 4 handles login, revoke and sign-out and reports through
 * curRequestCode. Command 3 handles token requests through tokenRequestCode. Only one request of
 * each kind may be pending; a second one is answered with code 2.
 */
public class PluginGooglePlus implements InterfacePlugin {

	private static final String LOG_TAG = "GooglePlus";
	private Activity mContext = null;
	/**
	 * Pending command-4 request code; -1 means none is waiting.
	 */
	private int curRequestCode = -1;
	/**
	 * Pending command-3 request code; -1 means none is waiting.
	 */
	private int tokenRequestCode = -1;
	/**
	 * Code registered for the sign-in activity, or -1 when no sign-in screen is open.
	 */
	private int signInRequestCode = -1;
	/**
	 * Code registered for the recovery dialog, or -1 when none is showing.
	 */
	private int recoverRequestCode = -1;
	/**
	 * 1 login, 2 revoke, 3 sign-out, 4 token, 5 delete token, 6 bare token reply; both commands
	 * write this one field.
	 */
	private int curRequestType = 0;
	
	private String mGoogleSenderId;
	
	private GoogleSignInClient mGoogleSignInClient;

	private boolean bDebug = true;
	
	private String mGooglePushToken = null;

	/**
	 * Result of isGooglePlayServicesAvailable. It is read again in the constructor, on Resume and
	 * after the recovery dialog returns.
	 */
	private int googleAvaliable;
	
	private boolean mIntentInProgress = false;

	public PluginGooglePlus() {
		// Reads the activity that PluginUtils.onCreate stored, so it is null if the plugin is
		// built before that call.
		this.mContext = PluginUtils.getInstance().getMainActivity();
		googleAvaliable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
	}
	
	

	/**
	 * The SenderId value is not passed into the sign-in options; its presence only lets initGoogle
	 * build the client and lets the token commands go past their null check.
	 */
	public void changeConfigs(JSONObject jsonobj)
	{
		try {
			if (jsonobj.has("SenderId")) {
				mGoogleSenderId = jsonobj.getString("SenderId");
				Log.e("PluginGooglePlus", "changeConfigs" + mGoogleSenderId);
				this.initGoogle();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void initGoogle()
	{
		if (mGoogleSenderId != null) {
			// Default sign-in with the email scope added; nothing is requested over the network at
			// this point.
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestEmail()
					.build();

			mGoogleSignInClient = GoogleSignIn.getClient(mContext, gso);
			LogD("initGoogle"+mGoogleSenderId);
		}
	}

	private void LogE(String msg, Exception e) {
		Log.e(LOG_TAG, msg, e);
		e.printStackTrace();
	}

	private void LogD(String msg) {
		if (bDebug) {
			Log.d(LOG_TAG, msg);
		}
	}

	

	public void setDebugMode(boolean isDebug) {
		bDebug = isDebug;
	}

	public void sendCommand(int requestCode, int commandId, JSONObject jsonobj) {
		LogD("params" + jsonobj);
		// Only command 4's "click" can set this, so a command-3 request never shows the recovery
		// dialog.
		boolean autoResolve = false;

		if (commandId == 4) {
			if (curRequestCode >= 0) {
				PluginUtils.onPluginResultAsync(requestCode, 2, null);
				return;
			}
			curRequestCode = requestCode;
			// Login is the default; "logout" maps to revoke and wins if "signout" is also true.
			curRequestType = 1;
			if (jsonobj != null) {
				try {
					if (jsonobj.has("click")) {
						autoResolve = jsonobj.getBoolean("click");
					}
					if (jsonobj.has("logout") && jsonobj.getBoolean("logout")) {
						curRequestType = 2;
					} else if (jsonobj.has("signout") && jsonobj.getBoolean("signout")) {
						curRequestType = 3;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (commandId == 3) {
			if (tokenRequestCode >= 0) {
				PluginUtils.onPluginResultAsync(requestCode, 2, null);
				return;
			}
			tokenRequestCode = requestCode;
			// With neither flag, type 6 replies code 1 with {"code":2} in doRequest.
			curRequestType = 6;
			if (jsonobj != null) {
				try {
					if (jsonobj.has("init") && jsonobj.getBoolean("init")) {
						curRequestType = 4;
					} else if (jsonobj.has("delete")
							&& jsonobj.getBoolean("delete")) {
						curRequestType = 5;
					}
				} catch (JSONException e) {
					LogE("JSON Error", e);
				}
			}
		}

		// Any other commandId changes no state, so this check and doRequest then act on the type
		// left by the previous command.
		if (googleAvaliable != ConnectionResult.SUCCESS){
			//尝试恢复
			LogD("googleAvaliable != ConnectionResult.SUCCESS");
			if (autoResolve) {
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(GoogleApiAvailability.getInstance().isUserResolvableError(googleAvaliable)) {
							// Registered from base 10, for example 10, or 11 if 10 is taken. Its
							// result returns through onActivityResult, which runs doRequest again
							// on RESULT_OK.
							recoverRequestCode = PluginUtils.getInstance().registerRequestCode(PluginGooglePlus.this, 10);
							GoogleApiAvailability.getInstance().getErrorDialog(mContext,
									googleAvaliable, recoverRequestCode).show();
							mIntentInProgress = true;
						} else {
							onNormalFail();
						}
					}
				});
			} else {
				// Replies code 4 with {"code":1} to whichever request the last command recorded.
				onNormalFail();
			}
			return;
		}
		doRequest();
	}

	/**
	 * Dispatches on curRequestType, which is whatever the last sendCommand set. Types 4 and 5
	 * answer 4 when no SenderId is set.
	 */
	private void doRequest() {
		switch (curRequestType) {
		case 1:
			login();
			break;
		case 2:
			revokeAccess();
			break;
		case 3:
			signOut();
			break;
		case 4:
			requestToken();
			break;
		case 5:
			deleteToken();
			break;
		case 6:
			PluginUtils.onPluginResultAsync(tokenRequestCode, 1, "{\"code\":2}");
			tokenRequestCode = -1;
			break;
		default:
			break;
		}
	}

	/**
	 * Only one pending request gets the failure reply: the one the last command made (types 1 to
	 * 3 are command 4's).
	 */
	private void onNormalFail() {
		if (curRequestCode >= 0 && curRequestType < 4) {
			PluginUtils.onPluginResultAsync(curRequestCode, 4, "{\"code\":1}");
			curRequestCode = -1;
		} else if (tokenRequestCode >= 0) {
			PluginUtils.onPluginResultAsync(tokenRequestCode, 4, "{\"code\":1}");
			tokenRequestCode = -1;
		}
	}

	private void login() {
		// Starting an activity has to happen on the UI thread. The code comes from base 20, and
		// PluginUtils routes the result back here by that code.
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				signInRequestCode = PluginUtils.getInstance().registerRequestCode(PluginGooglePlus.this, 20);
				Intent signInIntent = mGoogleSignInClient.getSignInIntent();
				mContext.startActivityForResult(signInIntent, signInRequestCode);
			}
		});
	}

	private void signOut() {
		// Replies 0 when the task finishes, whether it succeeded or not, because onComplete does
		// not look at the task.
		mGoogleSignInClient.signOut()
				.addOnCompleteListener(mContext, new OnCompleteListener<Void>() {
					@Override
					public void onComplete(@NonNull Task<Void> task) {
						PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
						curRequestCode = -1;
						LogD("sign out success");
					}
				});
	}

	private void revokeAccess() {
		mGoogleSignInClient.revokeAccess()
				.addOnCompleteListener(mContext, new OnCompleteListener<Void>() {
					@Override
					public void onComplete(@NonNull Task<Void> task) {
						PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
						curRequestCode = -1;
						LogD("revoke access success");
					}
				});
	}

	private void requestToken() {
		// With no SenderId, replies 4 with no payload.
		if (mGoogleSenderId == null) {
			PluginUtils.onPluginResultAsync(tokenRequestCode, 4, null);
			tokenRequestCode = -1;
			return;
		}

		// Otherwise replies 4 carrying whatever mGooglePushToken holds.
		if (tokenRequestCode >= 0) {
			PluginUtils.onPluginResultAsync(tokenRequestCode, 4, mGooglePushToken);
			tokenRequestCode = -1;
			LogD("request token fail");
		}
	}

	private void deleteToken() {
		// Follows the same reply rules as requestToken.
		if (mGoogleSenderId == null) {
			PluginUtils.onPluginResultAsync(tokenRequestCode, 4, null);
			tokenRequestCode = -1;
			return;
		}
		if (tokenRequestCode >= 0) {
			PluginUtils.onPluginResultAsync(tokenRequestCode, 4, mGooglePushToken);
			tokenRequestCode = -1;
			LogD("request token fail");
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogD("onActivityResult" + requestCode + resultCode + data);
		// Only the two codes this plugin registered are handled. PluginUtils removes the code from
		// its table after this call returns.
		if (requestCode == signInRequestCode || requestCode == recoverRequestCode) {
			mIntentInProgress = false;
			if (curRequestCode >= 0) {
				if (resultCode == Activity.RESULT_OK) {
					// On RESULT_OK, a sign-in result is parsed for the account. A recovery result
					// retries the recorded request.
					if (requestCode == signInRequestCode) {
						Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
						LogD("task:"+task);
						handleSignInResult(task);
					} else {
						doRequest();
					}
				} else {
					// RESULT_CANCELED replies 2; any other result code replies 4.
					if (resultCode == Activity.RESULT_CANCELED) {
						LogD("Cancel during resolving recoverable error.");
						PluginUtils.onPluginResultAsync(curRequestCode, 2,
								null); // 取消
					} else {
						LogD("Error during resolving recoverable error.");
						PluginUtils.onPluginResultAsync(curRequestCode, 4,
								null); // 填为空或者发其他错误码
					}
					curRequestCode = -1;
				}
			}

			if (requestCode == signInRequestCode) {
				signInRequestCode = -1;
			} else {
				recoverRequestCode = -1;
				// Availability is read again after the dialog, so the next sendCommand sees the
				// new state.
				googleAvaliable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
			}
		}
	}

	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
			try {
				GoogleSignInAccount account = completedTask.getResult(ApiException.class);
				// JSONObject.quote escapes each value and wraps it in quotes, so id "123" and name
				// "Ann" give {"id":"123","name":"Ann"}.
				PluginUtils.onPluginResultAsync(curRequestCode, 0,
						String.format("{\"id\":%s,\"name\":%s}", JSONObject.quote(account.getId()), JSONObject.quote(account.getDisplayName())));
				curRequestCode = -1;
				LogD("success:" + account.getId());
			} catch (ApiException e) {
				// The ApiException status code indicates the detailed failure reason.
				// Please refer to the GoogleSignInStatusCodes class reference for more information.
				PluginUtils.onPluginResultAsync(curRequestCode, 4, "{\"code\":2}");
				curRequestCode = -1;
				LogE("signInResult:failed code=" + e.getStatusCode()+e.getMessage(), e);
			}
	}



	@Override
	public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle savedInstanceState) {
		switch (lifeCycle) {
		case Resume:
			// The user may have installed or updated Play services while away from the app.
			googleAvaliable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
			break;
		default:
			break;
		}
	}



	@Override
	public int getPluginFunc() {
		return 24;
	}

	@Override
	public String getPluginInfo() {
		return "Brief:Android Google+ Plugin; PluginVersion:0.1; Google Play Service SDK Version:7.5+; Platform:Android; Programmer:kestrel";
	}


}
