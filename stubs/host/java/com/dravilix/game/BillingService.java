// Stand-in for the Play Store's in-app billing service (billing service, not rebuilt here), bound
// in place of com.android.vending.billing.InAppBillingService.BIND. It answers unpaid: it knows
// no product and owns nothing until a test's own call adds one.
package com.dravilix.game;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingService extends IInAppBillingService.Stub {
	public BillingService(Context context) {
		_Context = context;
	}

	public synchronized void addProduct(String productId, String title, String price) throws Exception {
		_Products.put(productId, new JSONObject().put("productId", productId).put("title", title).put("price", price).toString());
	}

	public synchronized void addPurchase(String productId) throws Exception {
		_Owned.put(productId, new JSONObject().put("productId", productId).put("purchaseToken", "token-" + productId).toString());
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for(String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if(_Products.containsKey(productId)) {
				details.add(_Products.get(productId));
			}
		}
		Bundle result = response(0);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	/**
	 * 0 with the purchase screen's PendingIntent, 7 for a product already owned, 4 for one unknown.
	 */
	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if(_Owned.containsKey(sku)) {
			return response(7);
		}
		if(!_Products.containsKey(sku)) {
			return response(4);
		}
		Bundle result = response(0);
		Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(_Context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle result = response(0);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(_Owned.keySet()));
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(_Owned.values()));
		// The signature list is always empty in this stub, and the type and continuationToken
		// arguments are ignored. The Play Store service instead returns one signature per purchase
		// and can page results.
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return result;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for(String productId : _Owned.keySet()) {
			if(("token-" + productId).equals(purchaseToken)) {
				_Owned.remove(productId);
				return 0;
			}
		}
		return 8;
	}

	private static Bundle response(int code) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", code);
		return result;
	}

	private final Context _Context;
	private final Map<String, String> _Products = new LinkedHashMap<String, String>();
	private final Map<String, String> _Owned = new LinkedHashMap<String, String>();
}
