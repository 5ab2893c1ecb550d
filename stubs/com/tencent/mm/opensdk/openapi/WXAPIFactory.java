package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.security.SecureRandom;

/**
 * Stand-in for the WeChat app and its SDK (not rebuilt). WeChat counts as installed only where the
 * package com.tencent.mm is. It answers each request the way WeChat does, by starting the app's
 * wxapi.WXEntryActivity (wxapi.WXPayEntryActivity for a payment) with the answer in the intent:
 * sign-in grants a code, shares succeed, and a payment answers unpaid (user cancel) unless a
 * test's own call sets the next one paid.
 */
public class WXAPIFactory {
	public static final String WECHAT_PACKAGE = "com.tencent.mm";
	static final String EXTRA_TYPE = "_wxapi_command_type";
	static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
	static final String EXTRA_TRANSACTION = "_wxapi_baseresp_transaction";
	static final String EXTRA_AUTH_CODE = "_wxapi_sendauth_resp_token";
	static final String EXTRA_AUTH_STATE = "_wxapi_sendauth_resp_state";
	private static boolean sNextPaymentPaid;

	/**
	 * Unlike the WeChat SDK, which keeps the app ID and whether to check WeChat's signature, this
	 * ignores appId and checkSignature.
	 */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new StandInApi(context.getApplicationContext());
	}

	/**
	 * A test hook that the WeChat SDK lacks: takeNextPaymentPaid resets it, so each call marks
	 * only the next PayReq paid.
	 */
	public static synchronized void setNextPaymentPaid(boolean paid) {
		sNextPaymentPaid = paid;
	}

	private static synchronized boolean takeNextPaymentPaid() {
		boolean paid = sNextPaymentPaid;
		sNextPaymentPaid = false;
		return paid;
	}

	private static final class StandInApi implements IWXAPI {
		private final Context mContext;
		private final SecureRandom mRandom = new SecureRandom();
		private boolean mRegistered;

		StandInApi(Context context) {
			mContext = context;
		}

		public boolean isWXAppInstalled() {
			try {
				mContext.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		public boolean registerApp(String appId) {
			mRegistered = appId != null && !appId.isEmpty() && isWXAppInstalled();
			return mRegistered;
		}

		public boolean sendReq(BaseReq req) {
			if (!mRegistered || !isWXAppInstalled() || !req.checkArgs()) {
				return false;
			}
			String entry = req instanceof PayReq ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity";
			Intent answer = new Intent();
			answer.setClassName(mContext.getPackageName(), mContext.getPackageName() + entry);
			answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			answer.putExtra(EXTRA_TYPE, req.getType());
			answer.putExtra(EXTRA_TRANSACTION, req.transaction);
			int errCode = BaseResp.ErrCode.ERR_OK;
			if (req instanceof SendAuth.Req) {
				answer.putExtra(EXTRA_AUTH_CODE, Long.toHexString(mRandom.nextLong()));
				answer.putExtra(EXTRA_AUTH_STATE, ((SendAuth.Req) req).state);
			} else if (req instanceof PayReq && !takeNextPaymentPaid()) {
				errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
			}
			answer.putExtra(EXTRA_ERR_CODE, errCode);
			mContext.startActivity(answer);
			return true;
		}

		/**
		 * Unlike the WeChat SDK, which also passes requests from WeChat to onReq, this never calls
		 * onReq and gives false for an unknown type.
		 */
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || !intent.hasExtra(EXTRA_TYPE)) {
				return false;
			}
			BaseResp resp;
			switch (intent.getIntExtra(EXTRA_TYPE, 0)) {
			case SendAuth.TYPE:
				SendAuth.Resp auth = new SendAuth.Resp();
				auth.code = intent.getStringExtra(EXTRA_AUTH_CODE);
				auth.state = intent.getStringExtra(EXTRA_AUTH_STATE);
				resp = auth;
				break;
			case SendMessageToWX.TYPE:
				resp = new SendMessageToWX.Resp();
				break;
			case PayReq.TYPE:
				resp = new PayResp();
				break;
			default:
				return false;
			}
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
			resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
			handler.onResp(resp);
			return true;
		}
	}
}
