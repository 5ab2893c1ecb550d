/*
 * Runs in-app purchases for the host app through an IabHelper billing helper and two server
 * endpoints: one issues an invoice before a purchase and one verifies the finished purchase.
 * Commands from sendCommand and billing callbacks all become RequestListItem entries on workList.
 * doWorks drains that queue one item at a time, with workingItem holding the item in progress;
 * each async step clears it and calls doWorks again. A purchase goes from invoice request to
 * billing flow to Verify to Consume, while GetItems answers with prices. changeConfigs must supply
 * secret and verifyUrl before setup can start, and setup must connect before most work runs.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.plugin.BaseUtil.HttpRequestTask;
import com.velverel.plugin.BaseUtil.RequestListItem;
import com.velverel.plugin.BaseUtil.TaskCallback;
import com.velverel.plugin.WalletUtil.IabHelper;
import com.velverel.plugin.WalletUtil.IabResult;
import com.velverel.plugin.WalletUtil.Inventory;
import com.velverel.plugin.WalletUtil.Purchase;
import com.velverel.plugin.WalletUtil.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the listener for setup, inventory and purchase callbacks, so all three
 * IabHelper results land in this one instance.
 */
public class PluginWallet implements InterfacePlugin,IabHelper.OnIabSetupFinishedListener,
			IabHelper.QueryInventoryFinishedListener,
			IabHelper.OnIabPurchaseFinishedListener
{
	private static final String TAG_WALLET = "PluginWallet";
	/**
	 * Work kinds stored in each RequestListItem; doWorks branches on them.
	 */
	private static final int Func_GetItems = 1;
		private static final int Func_Purchase = 2;
		private static final int Func_Verify = 3;
		private static final int Func_Consume = 4;
		/**
		 * Sent as the "func" value to both the invoice and the verify server.
		 */
		private static final String PayFunc = "google";
		
		private String key = null;
		private String verifyUrl = null;
		private String generateUrl = null;
		/**
		 * While non-null, doWorks starts nothing else, and async callbacks compare against it to
		 * drop results for an item that is no longer current.
		 */
		private RequestListItem workingItem = null;
		private List<String> products = null;
		private int clientId;
		
		/**
		 * Last command, stored by sendCommand and read by _doCommand on the UI thread.
		 */
		private int cmdRequestCode;
		private int cmdFunc;
		private JSONObject cmdParams;
		
		private IabHelper iabHelper = null;
		private Inventory productInv = null;
		/**
		 * Set from queuing a purchase until it ends, so a second purchase command is refused with
		 * code 2.
		 */
		private boolean inPurchase = false;
		private boolean serviceConnected = false;
		/**
		 * Items with request code -1 are internal, and answerSkuList sends them no answer.
		 */
		private Queue<RequestListItem> workList = new ConcurrentLinkedQueue<RequestListItem>();
		/**
		 * Maps a product id to the key used in the price answer; ids without an entry use the id
		 * itself.
		 */
		private Map<String, String> productNames;
		
		public PluginWallet(){
			productNames = new HashMap<String, String>();
		}
		
		/**
		 * Needs both key and verifyUrl, and runs setup at most once because iabHelper is kept. It
		 * queues an internal GetItems item first, so the inventory is queried as soon as setup
		 * connects and doWorks runs.
		 */
		private void initIabHelper(){
			if(key==null || verifyUrl==null)
				return;
			if(iabHelper != null)
				return;
			if(iabHelper==null){
				// The non-null "Init" parameter makes the first argument of queryInventoryAsync
				// true in doWorks.
				RequestListItem setupItem = new RequestListItem(-1, Func_GetItems, "Init", null);
				workList.add(setupItem);
				Activity mainActivity = PluginUtils.getInstance().getMainActivity();
				iabHelper = new IabHelper(mainActivity, key);
				iabHelper.enableDebugLogging(false);
				iabHelper.startSetup(this);
			}
		}
		/**
		 * Answers the current item with {"payPrices":{name:price}}, using "" where no details
		 * exist and an empty object when there is no inventory. For example, products [a,b] with
		 * names [Gold] give the keys Gold and b. workingItem is cleared on every path, internal
		 * items included.
		 */
		private void answerSkuList(){
			if(workingItem != null && workingItem.getRequestCode()>=0){
				try{
					JSONObject products_prices = new JSONObject();
					JSONObject result = new JSONObject();
					if(productInv != null){
						for(String id : products){
							SkuDetails skuDetails = productInv.getSkuDetails(id);
							String name = productNames.containsKey(id)?productNames.get(id):id;
							if(skuDetails!=null)
								products_prices.put(name,skuDetails.getPrice());
							else
								products_prices.put(name, "");
						}
					}
					result.put("payPrices", products_prices);
					workingItem.result(0, result.toString());
				}
				catch( JSONException e ){
					e.printStackTrace();
					workingItem.result(4, null);
				}
			}
			workingItem = null;
		}
		/**
		 * On failure it answers 4 and queues an internal inventory refresh if nothing is cached or
		 * the response is 7. On success it queues a Verify item carrying the Purchase, the
		 * original params and the same request code, so the caller's answer comes from
		 * verification.
		 */
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				//purchase failed
				if(workingItem != null)
					workingItem.result(4, null);
				if(productInv == null || result.getResponse() == 7){
					workList.add(new RequestListItem(-1, Func_GetItems, null, null));
				}
			}
			else{
				if(workingItem != null){
					RequestListItem verifyItem = new RequestListItem(workingItem.getRequestCode(), Func_Verify, purchase, workingItem.getParams());
					workList.add(verifyItem);
				}
			}
			inPurchase = false;
			workingItem = null;
			doWorks();
		}
		
		/**
		 * A failed query leaves the cache null. Each configured product with an owned purchase
		 * gets a Verify item, and is erased from the cache so the cache cannot queue it again.
		 */
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			if (result.isFailure()) {
				productInv = null;
			}
			else{
				productInv = inv;
			}
			if(productInv!=null){
				for(String id : products){
					Purchase p = productInv.getPurchase(id);
					if(p!=null){
						workList.add(new RequestListItem(-1, Func_Verify, p, null));
						productInv.erasePurchase(p.getSku());
					}
				}
			}
			answerSkuList();
			doWorks();
		}
		
		/**
		 * On failure the current item gets 1 for responses 3 and 4, and 4 otherwise.
		 * serviceConnected stays false, so doWorks then answers 4 to every queued item except
		 * Verify.
		 */
		@Override
		public void onIabSetupFinished(IabResult result) {
			if (!result.isSuccess()) {
				if(result.getResponse()==3 || result.getResponse()==4){//BILLING_UNAVAILABLE or ITEM_UNAVAILABLE
					if(workingItem != null)
						workingItem.result(1, null);
				}
				else{
					if(workingItem != null)
						workingItem.result(4, null);
				}
				serviceConnected = false;
				workingItem = null;
			}
			else{
				serviceConnected = true;
			}
			doWorks();
		}
		
		
		/////------------------public interfaces--------------------///////
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Passes along the result of the flow launched with the registered request code;
			// IabHelper then calls onIabPurchaseFinished.
			iabHelper.handleActivityResult(requestCode, resultCode, data);
		}
		@Override
		public void setDebugMode(boolean setdebug) {
		}
		/**
		 * Each key is optional and overwrites the stored value when present. Names are paired with
		 * products by index and only rebuilt when products is also given: products [a,b,c] with
		 * names [A] give a→A, b→b, c→c. A parse error keeps earlier values and skips init.
		 */
		@Override
		public void changeConfigs(JSONObject configs){
			if(configs != null){
				try{
					if(configs.has("secret"))
						key = configs.getString("secret");
					if(configs.has("verifyUrl"))
						verifyUrl = configs.getString("verifyUrl");
					if(configs.has("generateUrl"))
						generateUrl = configs.getString("generateUrl");
					if(configs.has("products")){
						JSONArray jsArray = configs.getJSONArray("products");
						products = new ArrayList<String>();
						for(int index = 0; index < jsArray.length(); index++){
							products.add(jsArray.getString(index));
						}
						if(configs.has("productNames")){
							jsArray = configs.getJSONArray("productNames");
							productNames.clear();
							for(int index = 0;index < products.size(); index++){
								if(index < jsArray.length()){
									productNames.put(products.get(index), jsArray.getString(index));
								}
								else{
									productNames.put(products.get(index), products.get(index));
								}
							}
						}
					}
					if(configs.has("clientId"))
						clientId = configs.getInt("clientId");
					// Setup is started on the UI thread, where the queue work also runs.
					Activity mainActivity = PluginUtils.getInstance().getMainActivity();
					mainActivity.runOnUiThread(
						new Runnable(){
							@Override
							public void run() {
								initIabHelper();
							}
						}
					);
				}
				catch( Exception e ){
					e.printStackTrace();
				}
			}
			
		}

		/************************** sendcommand **********************************/
		
		public void _doCommand(){
			// Runs on the UI thread. func 0 queues a purchase and func 3 an item list; any other
			// value queues nothing. Without a helper the caller gets 1.
			int requestCode = cmdRequestCode;
			int func = cmdFunc;
			JSONObject params = cmdParams;
			if( iabHelper == null ){
				PluginUtils
					.onPluginResultAsync(requestCode, 1, null); // should init first
				return;
			}
			if( func == 0 ){
				if(inPurchase){
					PluginUtils
					.onPluginResultAsync(requestCode, 2, null);
					return;
				}
				inPurchase = true;
				RequestListItem payItem = new RequestListItem(requestCode, Func_Purchase, null, params);
				workList.add(payItem);
			}
			else if(func == 3){
				RequestListItem getItem = new RequestListItem(requestCode, Func_GetItems, "Init", null);
				workList.add(getItem);
			}
			
			// While unconnected, queued items wait until onIabSetupFinished calls doWorks.
			if( serviceConnected ){
				doWorks();
			}
		}
		
		@Override
		public void sendCommand(int requestCode, int func, JSONObject params){
			// Passed to _doCommand through fields, since it runs later on the UI thread.
			this.cmdRequestCode = requestCode;
			this.cmdFunc = func;
			this.cmdParams = params;
			
			Activity mainActivity = PluginUtils.getInstance().getMainActivity();
			mainActivity.runOnUiThread(
				new Runnable(){
					@Override
					public void run() {
						_doCommand();
					}
				}
			);
			
		}
		
		/**
		 * Pops items until one starts async work (break) or the queue is empty. Items finished on
		 * the spot clear workingItem, so the loop goes on.
		 */
		private void doWorks(){
			while(workingItem == null){
				workingItem = workList.poll();
				if(workingItem==null)
					return;
				// Verify only talks to the server, so it runs even without a billing connection.
				if( !serviceConnected && workingItem.getFunc() != Func_Verify ){
					workingItem.result(4, null);
					workingItem = null;
					continue;
				}
				if(workingItem.getFunc() == Func_GetItems){
					// With nothing cached it queries, and onQueryInventoryFinished answers; with a
					// cache it answers at once and keeps looping.
					if(productInv==null){
						Activity mainActivity = PluginUtils.getInstance().getMainActivity();
						mainActivity.runOnUiThread(
							new Runnable(){
								@Override
								public void run() {
									iabHelper.queryInventoryAsync(workingItem.getPluginParam()!=null, products, PluginWallet.this);
								}
							}
						);
						break;
					}
					answerSkuList();
				}else if(workingItem.getFunc() == Func_Purchase){
					//ask google order id from server
					final RequestListItem myWorkItem = workingItem;
					Activity mainActivity = PluginUtils.getInstance().getMainActivity();
					mainActivity.runOnUiThread(
						new Runnable(){
							@Override
							public void run() {
								TaskCallback genOrderCb = new TaskCallback(){
									@Override
									public void onTaskCallback(boolean isSuccess, String result) {
										if(workingItem!=myWorkItem)
											return;
										if(isSuccess){
											String custom = null;
											String product = null;
											try {
												// The reply is either JSON with invoice and optional
												// product, or a bare invoice. For a reply of abc the
												// payload is {"invoice":"abc"} and the product comes
												// from the command params.
												if(result.startsWith("{")){
													JSONObject json = new JSONObject(result);
													if(json.has("product"))
														product = json.getString("product");
													custom = String.format("{\"invoice\":\"%s\"}",json.getString("invoice"));
												}
												else
													custom = String.format("{\"invoice\":\"%s\"}",result);
												if(product==null)
													product = workingItem.getParams().getString("product");
												int rCode = PluginUtils.getInstance().registerRequestCode(PluginWallet.this, 1010);
												// Product ids containing "subscription" use the
												// subscription flow.
												if (product.indexOf("subscription")==-1){
													iabHelper.launchPurchaseFlow(PluginUtils.getInstance().getMainActivity(), product, rCode,
																 PluginWallet.this, custom);
												}
										        else {
										        	iabHelper.launchSubscriptionPurchaseFlow(PluginUtils.getInstance().getMainActivity(), product, rCode,
										        							PluginWallet.this, custom);
											    }
												// Returning keeps workingItem and inPurchase set
												// until onIabPurchaseFinished clears them.
												return;
											} catch (Exception je) {
												workingItem.result(4, "{\"reason\":\"JSON error!\"}");
												workingItem = null;
											}
										}
										else{
											workingItem.result(4, result);
											workingItem = null;
										}
										// Reached only on failure, so the purchase lock is
										// released here.
										inPurchase = false;
										doWorks();
									}
								};
								HttpRequestTask getTask = new HttpRequestTask(generateUrl, genOrderCb);
								getTask.setGenerateParams(clientId, PayFunc, workingItem.getParams());
								getTask.execute();
							}
						}
					);
					
					break;
				}else if(workingItem.getFunc() == Func_Verify){
					//send google verify info to server
					final RequestListItem myWorkingItem = workingItem;
					Activity mainActivity = PluginUtils.getInstance().getMainActivity();
					mainActivity.runOnUiThread(
						new Runnable(){
							@Override
							public void run(){
								// Skips the work if another item replaced this one before the
								// runnable ran.
								if(myWorkingItem!=workingItem)
									return;
								final Purchase purchase = (Purchase)workingItem.getPluginParam();
								TaskCallback verifyCb = new TaskCallback(){
									@Override
									public void onTaskCallback(boolean isSuccess, String result) {
										// A body of "success" answers 0 and anything else answers
										// 4. Consume is queued on any successful reply, while a
										// failed request leaves the purchase unconsumed.
										if(productInv != null)
											productInv.erasePurchase(purchase.getSku());
										if(isSuccess){
											if("success".equals(result)){
												workingItem.result(0, null);
											}
											else{
												workingItem.result(4, null);
											}
											RequestListItem consumeItem = new RequestListItem(-1, Func_Consume, purchase, null);
											workList.add(consumeItem);
										}
										else{
											workingItem.result(4, result);
										}
										workingItem = null;
										doWorks();
									}
								};
								HttpRequestTask verifyTask = new HttpRequestTask(verifyUrl, verifyCb);
								Map<String, String> params = new HashMap<String, String>();
								params.put("clientId", String.valueOf(clientId));
								params.put("func", PayFunc);
								params.put("signature", purchase.getSignature());
								params.put("response", purchase.getOriginalJson());
								params.put("purchaseToken", purchase.getToken());
								// The payload is the custom string sent with the purchase flow. If
								// it is not JSON, the request goes out without invoice, uid or
								// sid.
								String genData = purchase.getDeveloperPayload();
								JSONObject genJson;
								
						        try {
						            genJson = new JSONObject(genData);
						            if(genJson.has("invoice"))
						            	params.put("invoice", genJson.optString("invoice"));
						            else{
						            	params.put("uid", genJson.optString("roleId"));
						            	params.put("sid", genJson.optString("sid"));
						            }
						        } catch (JSONException e) {
						            e.printStackTrace();
						        }
								verifyTask.setParams(params);
								verifyTask.execute();
							}
						}
					);
					break;
				}else if(workingItem.getFunc() == Func_Consume){
					Activity mainActivity = PluginUtils.getInstance().getMainActivity();
					mainActivity.runOnUiThread(
						new Runnable(){
							@Override
							public void run() {
								IabHelper.OnConsumeFinishedListener consumeFinishedListenr = new IabHelper.OnConsumeFinishedListener(){
									@Override
									public void onConsumeFinished(Purchase purchase, IabResult result) {
										// The consume outcome is not checked; the queue just moves
										// on.
										workingItem = null;
										doWorks();
									}
								};
								Purchase purchase = (Purchase)workingItem.getPluginParam();
								iabHelper.consumeAsync(purchase, consumeFinishedListenr);
							}
						}
					);
					break;
				}
			}
		}
		@Override
		public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle info) {
			
		}
		@Override
		public int getPluginFunc() {
			return 9;
		}
		@Override
		public String getPluginInfo() {
			return "Bried: Android Google Wallet Plugin; PluginVersion:1.0; SDK Version:3.0; Platform:Android; Programmer:jdoe";
		}
}
