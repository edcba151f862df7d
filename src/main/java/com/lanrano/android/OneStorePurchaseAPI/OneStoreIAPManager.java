/*
 * Wraps the ONE store in-app billing client in a singleton that reports each asynchronous result
 * to the host platform by event name through PlatformManager.invokeMethod, as a JSON object with
 * resultResponseCode and resultResponseMessage. connect must succeed first. Its onConnected
 * callback sets mSetupDone, which IsSupportOneStore checks before nearly every billing call, and
 * then loads owned in-app purchases into a local Inventory. purchase and OneStoreLogin do not call
 * the store directly; they start OneStoreIAPActivity for a result, while buyProduct and
 * LoginOneStore run the store flows and end each outcome with a broadcast of
 * OneStoreIAPActivity.INTENT_FILTER. Callbacks share the static jsonResult and the inventory:
 * loadPurchase and buyProduct fill the inventory, and consume and consumeAll remove entries from
 * it.
 */
package com.lanrano.android.OneStorePurchaseAPI;

import android.app.Activity;
import android.content.Intent;

import com.lanrano.android.Common.Debug;
import com.lanrano.android.Common.Platform.PlatformManager;
import com.lanrano.android.OneStorePurchaseAPI.Helper.Helper;
import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached through GetInstance, so all callers share one client, one setup flag and one inventory.
 */
public class OneStoreIAPManager extends Activity {
	/**
	 * Created in connect whenever setup is not done; IsSupportOneStore refuses billing calls while
	 * it is still null.
	 */
	public PurchaseClient mPurchaseClient;
	/**
	 * Set true only in the onConnected callback and reset only by dispose; a connect call that
	 * finds it true skips building a new client.
	 */
	private boolean mSetupDone = false;
	/**
	 * Stays null until the first purchase is recorded by loadPurchase or buyProduct;
	 * isExistUnconsumedReceipt and consume treat null as owning nothing.
	 */
	private Inventory inventory = null;

	private static OneStoreIAPManager instance;
	/**
	 * Most callbacks overwrite this before invoking the host, so after several overlapping
	 * requests it holds whichever callback ran last.
	 */
	public static JSONObject jsonResult = null;

	/**
	 * The method is already synchronized, so the inner locked check only repeats the test; the
	 * first call creates the instance and later calls return it.
	 */
	public static synchronized OneStoreIAPManager GetInstance() {
		if(instance == null) {
			synchronized (OneStoreIAPManager.class) {
				if(instance == null) {
					instance = new OneStoreIAPManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Clearing mSetupDone makes the next connect build a fresh PurchaseClient rather than report
	 * "already connected".
	 */
	public void dispose() {
		mSetupDone = false;
		mPurchaseClient.terminate();
	}
	
	/**
	 * Returns true in both branches; the real outcome arrives later as an OnConnectComplete event.
	 * When already set up, that event fires synchronously before this method returns.
	 */
	public boolean connect(final String publicKey) {
		if (mSetupDone) {
			jsonResult = MakeResultJson(Helper.RESULT_OK, "Connect Success (Already connected !!) ");
			// The false flag refreshes the inventory without sending OnRestoreFinish, so the host
			// only sees OnConnectComplete.
			loadPurchase(Helper.INAPP_TYPE, false);
			PlatformManager.invokeMethod("OnConnectComplete", jsonResult );
			return true;
		}

		mPurchaseClient = new PurchaseClient(PlatformManager.getMainActivity(), publicKey);
		mPurchaseClient.connect(new PurchaseClient.ServiceConnectionListener()
		{
			@Override
			public void onConnected() {
				// This must come before loadPurchase, because loadPurchase returns at once through
				// IsSupportOneStore while mSetupDone is still false.
				mSetupDone = true;
				jsonResult = MakeResultJson(Helper.RESULT_OK, "OneStore Connect Success");
				loadPurchase(Helper.INAPP_TYPE, false);
				PlatformManager.invokeMethod("OnConnectComplete", jsonResult );
			}

			@Override
			public void onDisconnected() {
				// A disconnect is reported through the same OnConnectComplete event, so the host
				// tells it apart from success by the result code only.
				jsonResult = MakeResultJson(Helper.BILLING_UNAVAILABLE, Helper.DISCONNECTED_DEC);
				PlatformManager.invokeMethod("OnConnectComplete", jsonResult );
			}

			@Override
			public void onErrorNeedUpdateException() {
				jsonResult = MakeResultJson(Helper.NEED_ONESTORE_UPDATE, Helper.NEED_ONESTORE_UPDATE_DEC );
				PlatformManager.invokeMethod("OnConnectComplete", jsonResult );
			}
		});

		return true;
	}

	/**
	 * Returns false only when setup is incomplete; otherwise the product details arrive later in
	 * OnRefreshProductInfo.
	 */
	public boolean refreshProductInfo(String[] productIds) {
		if (false == IsSupportOneStore()) { return false; }

		List<String> skuList = new ArrayList<>(Arrays.asList(productIds));
		mPurchaseClient.queryProductsAsync(Helper.IAP_API_VERSION, skuList, Helper.INAPP_TYPE.getType(), new PurchaseClient.QueryProductsListener() {
			// These listener fields shadow the static jsonResult, so this query never changes the
			// shared result that other callbacks use.
			JSONObject jsonResult = null;
			JSONArray products = null;
			@Override
			public void onSuccess(List<ProductDetail> responseProductDetailList) {
				try {
					products = new JSONArray();

					// The result object is created inside the loop, so an empty product list
					// leaves jsonResult null when OnRefreshProductInfo fires.
					for (ProductDetail p : responseProductDetailList) {
						JSONObject productInfo = new JSONObject();
						productInfo.put("productID", p.getProductId());
						productInfo.put("title", p.getTitle());
						// The description is a fixed string and does not come from the product
						// data.
						productInfo.put("description", "descripton");
						// Prefixes the price with the won sign, matching the fixed KRW currency
						// code below.
						productInfo.put("price", "\u20A9" + p.getPrice());
						// Appends six zeros as text: a price string of "1200" gives "1200000000",
						// that price times one million.
						productInfo.put("microPrice", p.getPrice() + "000000");
						productInfo.put("currencyCode", "KRW");

						products.put(productInfo);
						jsonResult = MakeResultJson(Helper.RESULT_OK, "refreshProductInfo() Success");
						// Re-putting the same array on each pass leaves the final object holding
						// every product added so far.
						jsonResult.put("products" , products);
					}
				}catch(Exception e) {
					e.printStackTrace();
				}

				// Also runs after a caught JSON exception, sending whatever jsonResult held at
				// that point.
				PlatformManager.invokeMethod("OnRefreshProductInfo", jsonResult );
			}

			@Override
			public void onErrorRemoteException() {
				jsonResult = MakeResultJson(Helper.BILLING_UNAVAILABLE, Helper.BILLING_UNAVAILABLE_DEC);
				PlatformManager.invokeMethod("OnRefreshProductInfo", jsonResult );
			}

			@Override
			public void onErrorSecurityException() {
				jsonResult = MakeResultJson(Helper.ABNORMAL_APPS, Helper.ABNORMAL_APPS_DEC );
				PlatformManager.invokeMethod("OnRefreshProductInfo", jsonResult );
			}

			@Override
			public void onErrorNeedUpdateException() {
				jsonResult = MakeResultJson(Helper.NEED_ONESTORE_UPDATE, Helper.NEED_ONESTORE_UPDATE_DEC );
				PlatformManager.invokeMethod("OnRefreshProductInfo", jsonResult );
			}

			@Override
			public void onError(IapResult result) {
				Debug.Error(Helper.TAG, "refreshProductInfo() onError, " + result.toString());
				jsonResult = MakeResultJson(result.getCode(), result.getDescription());
				PlatformManager.invokeMethod("OnRefreshProductInfo", jsonResult );
			}
		});

		return true;
	}

	/**
	 * Reads only the local inventory, with no store query, so the answer reflects the last
	 * loadPurchase, buyProduct or consume that changed it.
	 */
	public boolean isExistUnconsumedReceipt() {
		if(false == IsSupportOneStore() ){ return false; }

		if(null == inventory || 1 > inventory.getAllPurchases().size())
		{
			Debug.Log(Helper.TAG, "isExistUnconsumedReceipt inventory is null or Not Purchase data");
			return false;
		}

		return (inventory.getAllPurchases().size() > 0) ? true : false;
	}

	/**
	 * Checks billing support first and, on success, hands the purchase to OneStoreIAPActivity. The
	 * success branch sends no OnPurchaseFinish of its own; only the error branches here and
	 * buyProduct's callbacks do.
	 */
	public boolean purchase(final String productId, final String payload) {
		if (false == IsSupportOneStore()) { return false;}

		mPurchaseClient.isBillingSupportedAsync(Helper.IAP_API_VERSION, new PurchaseClient.BillingSupportedListener() {
			@Override
			public void onSuccess() {
				jsonResult = MakeResultJson(Helper.RESULT_OK, "Connect Success" );
				// Set just before the activity is launched.
				intentSent = true;

				// The extras carry every purchase parameter, so the launched activity needs
				// nothing from this class except the shared instance.
				Intent intent = new Intent(PlatformManager.getMainActivity(), OneStoreIAPActivity.class);
				// The same code is passed to startActivityForResult below, and buyProduct passes it
				// to launchPurchaseFlowAsync.
				intent.putExtra("requestCode", Helper.PURCHASE_REQUEST_CODE );
				intent.putExtra("productId", productId);
				intent.putExtra("productType", Helper.INAPP_TYPE.getType());
				intent.putExtra("payload", payload);
				intent.putExtra("apiVersion", Helper.IAP_API_VERSION);
				// Promotions are always turned off for purchases started here.
				intent.putExtra("promotionApplicable", false);
				PlatformManager.getMainActivity().startActivityForResult( intent, Helper.PURCHASE_REQUEST_CODE );
			}

			@Override
			public void onErrorRemoteException() {
				jsonResult = MakeResultJson(Helper.BILLING_UNAVAILABLE, Helper.BILLING_UNAVAILABLE_DEC);
				PlatformManager.invokeMethod("OnPurchaseFinish", jsonResult );
			}

			@Override
			public void onErrorSecurityException() {
				jsonResult = MakeResultJson(Helper.ABNORMAL_APPS, Helper.ABNORMAL_APPS_DEC );
				PlatformManager.invokeMethod("OnPurchaseFinish", jsonResult );
			}

			@Override
			public void onErrorNeedUpdateException() {
				jsonResult = MakeResultJson(Helper.NEED_ONESTORE_UPDATE, Helper.NEED_ONESTORE_UPDATE_DEC );
				PlatformManager.invokeMethod("OnPurchaseFinish", jsonResult );
			}

			@Override
			public void onError(IapResult result) {
				Debug.Error(Helper.TAG, "purchase() onError, " + result.toString());
				jsonResult = MakeResultJson(result.getCode(), result.getDescription());
				PlatformManager.invokeMethod("OnPurchaseFinish", jsonResult );
			}
		});

		return true;
	}
	
	/**
	 * Set true by purchase and OneStoreLogin just before they launch OneStoreIAPActivity; nothing
	 * in this class sets it back to false.
	 */
	public static boolean intentSent = false;

	/**
	 * Runs the same query that connect runs, but with the restore flag set so the host gets
	 * OnRestoreFinish.
	 */
	public boolean restoreProducts() {
		if (false == IsSupportOneStore()) { return false; }
		loadPurchase(Helper.INAPP_TYPE, true);
		return true;
	};

	/**
	 * Queries owned purchases of the given type and adds each one to the inventory.
	 * IsRestoreProductsProcess only decides whether OnRestoreFinish is sent; the shared jsonResult
	 * is overwritten in every case.
	 */
	private void loadPurchase(final IapEnum.ProductType productType, final boolean IsRestoreProductsProcess) {
		if (false == IsSupportOneStore()) { return; }

		mPurchaseClient.queryPurchasesAsync(Helper.IAP_API_VERSION, productType.getType(), new PurchaseClient.QueryPurchaseListener() {
			@Override
			public void onSuccess(List<PurchaseData> purchaseDataList, String productType) {
				jsonResult = MakeResultJson(Helper.RESULT_OK, "ReStoreProduct Success");

				// A reply for any other product type still yields RESULT_OK, but with no products
				// array.
				if(Helper.INAPP_TYPE.getType().equalsIgnoreCase(productType)) { //only INAPP product type
					try {
						JSONArray products = new JSONArray();
						for(PurchaseData purchaseData : purchaseDataList) {
							JSONObject params = new JSONObject();
							// Each entry wraps the converted purchase under a "purchase" key,
							// matching the shape that buyProduct and consume send.
							params.put("purchase", PurchaseDataToJSONObject(purchaseData));

							// Creates the inventory on the first purchase seen, so a query that
							// returns no purchases leaves it null.
							if (null != inventory) {
								inventory.addPurchase(purchaseData);
							}
							else {
								inventory = new Inventory();
								inventory.addPurchase(purchaseData);
							}

							products.put(params);
						}

						jsonResult.put("products" , products);
					}catch(Exception e) {
						e.printStackTrace();
					}
				}

				// Silent loads still replace jsonResult, so a background refresh can overwrite a
				// result another request has just stored.
				if(IsRestoreProductsProcess)
					PlatformManager.invokeMethod("OnRestoreFinish", jsonResult );
			}
			
			@Override
			public void onErrorRemoteException() {
				jsonResult = MakeResultJson(Helper.BILLING_UNAVAILABLE, Helper.BILLING_UNAVAILABLE_DEC);
				if(IsRestoreProductsProcess)
					PlatformManager.invokeMethod("OnRestoreFinish", jsonResult );
			}

			@Override
			public void onErrorSecurityException() {
				jsonResult = MakeResultJson(Helper.ABNORMAL_APPS, Helper.ABNORMAL_APPS_DEC );
				if(IsRestoreProductsProcess)
					PlatformManager.invokeMethod("OnRestoreFinish", jsonResult );
			}

			@Override
			public void onErrorNeedUpdateException() {
				jsonResult = MakeResultJson(Helper.NEED_ONESTORE_UPDATE, Helper.NEED_ONESTORE_UPDATE_DEC );
				if(IsRestoreProductsProcess)
					PlatformManager.invokeMethod("OnRestoreFinish", jsonResult );
			}

			@Override
			public void onError(IapResult result) {
				Debug.Error(Helper.TAG, "loadPurchase() onError, " + result.toString());
				jsonResult = MakeResultJson(result.getCode(), result.getDescription());
				if(IsRestoreProductsProcess)
					PlatformManager.invokeMethod("OnRestoreFinish", jsonResult );
			}
		});
	}
	
	
	
	/**
	 * Runs the store purchase flow in the given activity under PURCHASE_REQUEST_CODE. Every
	 * outcome first sends OnPurchaseFinish and then broadcasts OneStoreIAPActivity.INTENT_FILTER,
	 * so the listening activity is signaled after both success and failure.
	 */
	public void buyProduct (Activity activity,
									  final String productId,
									  IapEnum.ProductType productType,
									  final String payload,
									  int apiVersion,
									  final String productName,
									  String gameUserId,
									  boolean promotionApplicable) {
		// When setup is incomplete this returns without any event or broadcast.
		if (false ==IsSupportOneStore()) { return; }

		mPurchaseClient.launchPurchaseFlowAsync(apiVersion, activity, Helper.PURCHASE_REQUEST_CODE, productId, productName, productType.getType(), payload, gameUserId, promotionApplicable, new PurchaseClient.PurchaseFlowListener() {

			@Override
			public void onSuccess(PurchaseData purchaseData) {
				jsonResult  = MakeResultJson(Helper.RESULT_OK, "Purchase Success");
				try {
					// A failed conversion is only logged; the host still gets a success code,
					// perhaps without the purchase entry.
					jsonResult.put("purchase", PurchaseDataToJSONObject(purchaseData));
				}catch(Exception e) {
					e.printStackTrace();
				}

				// Records the purchase so that consume can later find it by product id without
				// another store query.
				if (null != inventory) {
					inventory.addPurchase(purchaseData);
				}
				else {
					inventory = new Inventory();
					inventory.addPurchase(purchaseData);
				}
				PlatformManager.invokeMethod("OnPurchaseFinish", jsonResult );

				// Sent after the host has been notified, so the broadcast follows the purchase
				// result.
				PlatformManager.getMainActivity().sendBroadcast(new Intent(OneStoreIAPActivity.INTENT_FILTER));
			}

			@Override
			public void onErrorRemoteException() {
				jsonResult = MakeResultJson(Helper.BILLING_UNAVAILABLE, Helper.BILLING_UNAVAILABLE_DEC);
				PlatformManager.invokeMethod("OnPurchaseFinish", jsonResult );

				PlatformManager.getMainActivity().sendBroadcast(new Intent(OneStoreIAPActivity.INTENT_FILTER));
			}

			@Override
			public void onErrorSecurityException() {
				jsonResult = MakeResultJson(Helper.ABNORMAL_APPS, Helper.ABNORMAL_APPS_DEC );
				PlatformManager.invokeMethod("OnPurchaseFinish", jsonResult );

				PlatformManager.getMainActivity().sendBroadcast(new Intent(OneStoreIAPActivity.INTENT_FILTER));
			}

			@Override
			public void onErrorNeedUpdateException() {
				jsonResult = MakeResultJson(Helper.NEED_ONESTORE_UPDATE, Helper.NEED_ONESTORE_UPDATE_DEC );
				PlatformManager.invokeMethod("OnPurchaseFinish", jsonResult );

				PlatformManager.getMainActivity().sendBroadcast(new Intent(OneStoreIAPActivity.INTENT_FILTER));
			}

			@Override
			public void onError(IapResult result) {
				Debug.Error(Helper.TAG, "buyProduct() onError, " + result.toString());
				jsonResult = MakeResultJson(result.getCode(), result.getDescription());
				PlatformManager.invokeMethod("OnPurchaseFinish", jsonResult );

				PlatformManager.getMainActivity().sendBroadcast(new Intent(OneStoreIAPActivity.INTENT_FILTER));
			}
		});
	}

	/**
	 * Finds the purchase in the local inventory, so the product must first have been loaded by
	 * connect, restoreProducts or buyProduct. Returns false without any event when no entry is
	 * found; otherwise the outcome arrives as OnConsumeFinish.
	 */
	public boolean consume(final String productId) {
		if (false == IsSupportOneStore()) {
			return false;
		}

		if(null == inventory || inventory.hasPurchase(productId) == false) {
			Debug.Error(Helper.TAG, "no purchase found for sku : " + productId);
			return false;
		}

		// Guards separately against a null entry, in case hasPurchase and getPurchase disagree.
		PurchaseData consumData = inventory.getPurchase(productId);
		if(consumData == null) {
			Debug.Log(Helper.TAG, "consume() consumData is null storeProductID : " + productId);
			return false;
		}

		mPurchaseClient.consumeAsync(Helper.IAP_API_VERSION, consumData, new PurchaseClient.ConsumeListener() {
			@Override
			public void onSuccess(PurchaseData purchaseData) {
				// Success uses a local object, so the shared jsonResult is left alone here, unlike
				// in the error branches.
				JSONObject jsonObject = MakeResultJson(Helper.RESULT_OK,"consume Success");

				try {
					jsonObject.put("purchase", PurchaseDataToJSONObject(purchaseData));
				}catch(JSONException e) {
					e.printStackTrace();
				}

				if(null != inventory) {
					// The entry is erased before the reload below, so the inventory drops the item
					// even if the reload fails.
					inventory.erasePurchase(purchaseData.getProductId());
				}
				// This silent re-query overwrites jsonResult when it succeeds, but sends no event.
				loadPurchase(Helper.INAPP_TYPE, false);

				PlatformManager.invokeMethod("OnConsumeFinish", jsonObject );
			}

			@Override
			public void onErrorRemoteException() {
				jsonResult = MakeResultJson(Helper.BILLING_UNAVAILABLE, Helper.BILLING_UNAVAILABLE_DEC);
				PlatformManager.invokeMethod("OnConsumeFinish", jsonResult );
			}

			@Override
			public void onErrorSecurityException() {
				jsonResult = MakeResultJson(Helper.ABNORMAL_APPS, Helper.ABNORMAL_APPS_DEC );
				PlatformManager.invokeMethod("OnConsumeFinish", jsonResult );
			}

			@Override
			public void onErrorNeedUpdateException() {
				jsonResult = MakeResultJson(Helper.NEED_ONESTORE_UPDATE, Helper.NEED_ONESTORE_UPDATE_DEC );
				PlatformManager.invokeMethod("OnConsumeFinish", jsonResult );
			}

			@Override
			public void onError(IapResult result) {
				Debug.Error(Helper.TAG, "consume() onError, " + result.toString());
				jsonResult = MakeResultJson(result.getCode(), result.getDescription());
				PlatformManager.invokeMethod("OnConsumeFinish", jsonResult );
			}
		});

		return true;
	}

	/**
	 * Asks the store directly instead of the inventory and consumes every owned in-app purchase.
	 * Each consumption sends its own OnConsumeFinish: three owned items give three events, in the
	 * order their calls finish. A list with no purchases gives a single RESULT_OK "No need to
	 * consume" event.
	 */
	public boolean consumeAll() {
		if (false == IsSupportOneStore()) { return false; }

		mPurchaseClient.queryPurchasesAsync(Helper.IAP_API_VERSION, Helper.INAPP_TYPE.getType(), new PurchaseClient.QueryPurchaseListener() {
			@Override
			public void onSuccess(List<PurchaseData> purchaseDataList, String productType) {
				// The store's list decides what is consumed, so items missing from the local
				// inventory are consumed as well.
				if(purchaseDataList.size() > 0) {
					for(PurchaseData purchaseData : purchaseDataList) {
						mPurchaseClient.consumeAsync(Helper.IAP_API_VERSION, purchaseData, new PurchaseClient.ConsumeListener() {

							@Override
							public void onSuccess(PurchaseData purchaseData) {
								jsonResult = MakeResultJson(Helper.RESULT_OK, "consume Success");

								try {
									jsonResult.put("purchase", PurchaseDataToJSONObject(purchaseData));
								}catch(JSONException e) {
									e.printStackTrace();
								}

								// Unlike consume, no reload follows, so the inventory only loses
								// the consumed ids.
								if(null != inventory) {
									inventory.erasePurchase(purchaseData.getProductId());
								}

								PlatformManager.invokeMethod("OnConsumeFinish", jsonResult );
							}

							@Override
							public void onErrorRemoteException() {
								jsonResult = MakeResultJson(Helper.BILLING_UNAVAILABLE, Helper.BILLING_UNAVAILABLE_DEC);
								PlatformManager.invokeMethod("OnConsumeFinish", jsonResult );
							}

							@Override
							public void onErrorSecurityException() {
								jsonResult = MakeResultJson(Helper.ABNORMAL_APPS, Helper.ABNORMAL_APPS_DEC );
								PlatformManager.invokeMethod("OnConsumeFinish", jsonResult );
							}

							@Override
							public void onErrorNeedUpdateException() {
								jsonResult = MakeResultJson(Helper.NEED_ONESTORE_UPDATE, Helper.NEED_ONESTORE_UPDATE_DEC );
								PlatformManager.invokeMethod("OnConsumeFinish", jsonResult );
							}

							@Override
							public void onError(IapResult result) {
								Debug.Error(Helper.TAG, "consumeAll() 2 onError, " + result.toString());
								jsonResult = MakeResultJson(result.getCode(), result.getDescription());
								PlatformManager.invokeMethod("OnConsumeFinish", jsonResult );
							}
						});
					}
				}

				else {
					jsonResult = MakeResultJson(Helper.RESULT_OK, "No need to consume");
					PlatformManager.invokeMethod("OnConsumeFinish", jsonResult );
				}
			}

			@Override
			public void onErrorRemoteException() {
				jsonResult = MakeResultJson(Helper.BILLING_UNAVAILABLE, Helper.BILLING_UNAVAILABLE_DEC);
				PlatformManager.invokeMethod("OnConsumeFinish", jsonResult );
			}

			@Override
			public void onErrorSecurityException() {
				jsonResult = MakeResultJson(Helper.ABNORMAL_APPS, Helper.ABNORMAL_APPS_DEC );
				PlatformManager.invokeMethod("OnConsumeFinish", jsonResult );
			}

			@Override
			public void onErrorNeedUpdateException() {
				jsonResult = MakeResultJson(Helper.NEED_ONESTORE_UPDATE, Helper.NEED_ONESTORE_UPDATE_DEC );
				PlatformManager.invokeMethod("OnConsumeFinish", jsonResult );
			}

			@Override
			public void onError(IapResult result) {
				Debug.Error(Helper.TAG, "consumeAll() 1 onError, " + result.toString());
				jsonResult = MakeResultJson(result.getCode(), result.getDescription());
				PlatformManager.invokeMethod("OnConsumeFinish", jsonResult );
			}
		});

		return true;
	}
	
	
	
	/**
	 * Starts OneStoreIAPActivity with the login request code and API version in its extras.
	 * Returns true once launched; the login result comes from LoginOneStore's callbacks as
	 * OnOneStoreLoginFinish.
	 */
	public boolean OneStoreLogin() {
		if (false == IsSupportOneStore()) { return false; }

		intentSent = true;
		Intent intent = new Intent(PlatformManager.getMainActivity(), OneStoreIAPActivity.class);
		// LoginOneStore passes the same request code to launchLoginFlowAsync.
		intent.putExtra("requestCode", Helper.LOGIN_REQUEST_CODE );
		intent.putExtra("apiVersion", Helper.IAP_API_VERSION);
		PlatformManager.getMainActivity().startActivityForResult( intent, Helper.PURCHASE_REQUEST_CODE );
		return true;
	}

	/**
	 * Skips IsSupportOneStore, so it depends on connect having created mPurchaseClient. Each
	 * outcome sends OnOneStoreLoginFinish and then broadcasts OneStoreIAPActivity.INTENT_FILTER.
	 */
	public void LoginOneStore(Activity activity, int apiVersion) {
		mPurchaseClient.launchLoginFlowAsync(apiVersion, activity, Helper.LOGIN_REQUEST_CODE, new PurchaseClient.LoginFlowListener() {
			@Override
			public void onSuccess() {
				jsonResult = MakeResultJson(Helper.RESULT_OK, "OneStoreLogin Success" );
				PlatformManager.invokeMethod("OnOneStoreLoginFinish", jsonResult );

				PlatformManager.getMainActivity().sendBroadcast(new Intent(OneStoreIAPActivity.INTENT_FILTER));
			}

			@Override
			public void onErrorRemoteException() {
				jsonResult = MakeResultJson(Helper.BILLING_UNAVAILABLE, Helper.BILLING_UNAVAILABLE_DEC);
				PlatformManager.invokeMethod("OnOneStoreLoginFinish", jsonResult );

				PlatformManager.getMainActivity().sendBroadcast(new Intent(OneStoreIAPActivity.INTENT_FILTER));
			}

			@Override
			public void onErrorSecurityException() {
				jsonResult = MakeResultJson(Helper.ABNORMAL_APPS, Helper.ABNORMAL_APPS_DEC );
				PlatformManager.invokeMethod("OnOneStoreLoginFinish", jsonResult );

				PlatformManager.getMainActivity().sendBroadcast(new Intent(OneStoreIAPActivity.INTENT_FILTER));
			}

			@Override
			public void onErrorNeedUpdateException() {
				jsonResult = MakeResultJson(Helper.NEED_ONESTORE_UPDATE, Helper.NEED_ONESTORE_UPDATE_DEC );
				PlatformManager.invokeMethod("OnOneStoreLoginFinish", jsonResult );

				PlatformManager.getMainActivity().sendBroadcast(new Intent(OneStoreIAPActivity.INTENT_FILTER));
			}

			@Override
			public void onError(IapResult result) {
				Debug.Error(Helper.TAG, "LoginOneStore() onError " + result.toString());

				// code 1: the user cancelled the login
				if (result.getCode() == Helper.USER_CANCELED) {
					// On a cancel, the code is kept but the store's description is replaced with
					// this class's own cancel message.
					jsonResult = MakeResultJson(result.getCode(), Helper.CANCEL_ONESTORELOGIN_DEC);
				} else {
					jsonResult = MakeResultJson(result.getCode(), result.getDescription());
				}
				Debug.Error(Helper.TAG, "LoginOneStore() onError :: " + jsonResult.toString() );

				PlatformManager.invokeMethod("OnOneStoreLoginFinish", jsonResult );

				PlatformManager.getMainActivity().sendBroadcast(new Intent(OneStoreIAPActivity.INTENT_FILTER));
			}
		});

	}

	/**
	 * Uses a static call that needs no connection, so it still works after connect reported
	 * NEED_ONESTORE_UPDATE; it always returns true.
	 */
	public boolean OneStoreUpdate() {
		PurchaseClient.launchUpdateOrInstallFlow(PlatformManager.getMainActivity());
		return true;
	}

	// Util
	private JSONObject MakeResultJson(int code, String message) {
		// Builds the two-key result that every event carries. A failed put is only logged, so
		// callers always get an object back, perhaps with keys missing.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("resultResponseCode", code);
			jsonObject.put("resultResponseMessage", message);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Sends the store's raw purchase JSON and its signature unchanged. itemType is always the
	 * in-app type, whatever the purchase holds.
	 */
	private JSONObject PurchaseDataToJSONObject(PurchaseData purchase) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("itemType", Helper.INAPP_TYPE.getType());
			jsonObject.put("fullJson", purchase.getPurchaseData());
			jsonObject.put("signature", purchase.getSignature());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Checks the setup flag before the client and logs which check failed, so a caller can tell a
	 * missing connect from a client that was never built.
	 */
	private boolean IsSupportOneStore() {
		if (false == mSetupDone) {
			Debug.Error(Helper.TAG, "First Call connect function");
			return false;
		}

		if (null == mPurchaseClient) {
			Debug.Error(Helper.TAG, "PurchaseClient is not initialized");
			return false;
		}

		return true;
	}
}
