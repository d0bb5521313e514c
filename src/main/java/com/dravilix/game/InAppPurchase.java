/*
 * Connects to the in-app billing service in the com.android.vending package and forwards purchase,
 * listing, restore and consume requests to it, reporting results to native code through static
 * Game methods keyed by a long callback handle. The constructor starts an asynchronous bind, and
 * the IInAppBillingService stub arrives later in _ServiceConn, so every billing call depends on
 * that connection having completed. A purchase is split across two calls: purchaseInAppProduct
 * launches the buy flow, and purchaseInAppProductComplete, fed the activity result, finishes it.
 * _PurchaseCallback is the state the two share. Listing, restoring and consuming run on AsyncTask
 * threads and hand their results back through the activity's executeCallback.
 */
package com.dravilix.game;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class InAppPurchase
{
  /**
   * Values compared against the RESPONSE_CODE entry of bundles and intents returned by the billing
   * service.
   */
  static final int BILLING_RESPONSE_RESULT_OK = 0;
  static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
  static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
  
  /**
   * When set by enableTesting, purchaseInAppProduct reports success for the requested product
   * without calling the billing service.
   */
  boolean _TestSuccess = false;
  
  /**
   * One product's details from getSkuDetails, later flattened into triples by
   * listInAppPurchasesSuccess.
   */
  class Item
  {
    String name;
    String price;
    String productId;
  }
  
  BaseActivity _Activity;
  /**
   * Null until onServiceConnected runs, and null again after a disconnect; a billing call made
   * while it is null throws NullPointerException, which the callers' catch blocks turn into
   * failure callbacks.
   */
  IInAppBillingService _Service;
  /**
   * Native callback of the purchase waiting for its activity result; zero means none is pending,
   * which allows only one purchase in flight at a time.
   */
  long _PurchaseCallback;
  
  ServiceConnection _ServiceConn = new ServiceConnection()
  {
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      _Service = null;
    }
    
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      _Service = IInAppBillingService.Stub.asInterface(service);
    }
  };
  
  /**
   * The guard always passes here because _Activity starts null; binding completes later, so
   * _Service is not usable right after construction.
   */
  public InAppPurchase(BaseActivity activity)
  {
    if (_Activity == null)
    {
      _Activity = activity;
      Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
      serviceIntent.setPackage("com.android.vending");
      _Activity.bindService(serviceIntent, _ServiceConn, Context.BIND_AUTO_CREATE);
    }
  }
  
  /**
   * Nulling _Activity makes a second call skip the unbind.
   */
  public void onDestroy()
  {
    if (_Activity != null)
    {
      _Activity.unbindService(_ServiceConn);
    }
    
    _Activity = null;
  }
  
  /**
   * The error flag reaches native code as 1 or 0: false only for a user cancel, true for every
   * other failure.
   */
  private void purchaseInAppProductFailed(final long callback, final boolean error)
  {
    _Activity.executeCallback(new Runnable()
    {
      @Override
      public void run()
      {
        Game.purchaseInAppProductFailed(callback, error ? 1 : 0);
      }
    });
  }
    
  private void purchaseInAppProductSuccess(final long callback, final String productId)
  {
    _Activity.executeCallback(new Runnable()
    {
      @Override
      public void run()
      {
        Game.purchaseInAppProductSuccess(callback, productId);
      }
    });
  }
  
  /**
   * Called with the result of the buy flow that purchaseInAppProduct started with request code
   * 1001; requestCode and resultCode are not read, only the extras in data.
   */
  public void purchaseInAppProductComplete(int requestCode, int resultCode, Intent data) {

    // A missing RESPONSE_CODE defaults to 0 and is treated as OK; if the purchase JSON is then
    // absent, parsing throws and an error failure is reported.
    int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
    data.getStringExtra("INAPP_DATA_SIGNATURE");
    // Cleared before any callback is dispatched so a new purchase can begin even while this result
    // is being delivered.
    final long callback = _PurchaseCallback;
    
    _PurchaseCallback = 0;
    
    if (responseCode == BILLING_RESPONSE_RESULT_OK)
    {
      try
      {
        JSONObject jo = new JSONObject(purchaseData);
        // The reported product comes from the returned purchase JSON, not from the product that
        // was requested.
        String sku = jo.getString("productId");
        
        purchaseInAppProductSuccess(callback, sku);
      }
      catch (Exception e)
      {
        purchaseInAppProductFailed(callback, true);
        Log.e("game", e.getLocalizedMessage());
      }
    }
    else if (responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED)
    {
      purchaseInAppProductFailed(callback, false);
    }
    else
    {
      purchaseInAppProductFailed(callback, true);
    }
  }
  
  public void purchaseInAppProduct(final String product, final long callback)
  {
    try
    {
      // Throwing routes into the catch, so an overlapping request gets an error failure while the
      // first purchase stays pending.
      if (_PurchaseCallback != 0)
      {
        throw new Exception("In app purchase is already in progress.");
      }
      
      if (_TestSuccess)
      {
        // The queued runnable calls purchaseInAppProductSuccess, which queues a second runnable,
        // so the success reaches native code in two hops.
        _Activity.executeCallback(new Runnable()
        {
          @Override
          public void run()
          {
            purchaseInAppProductSuccess(callback, product);
          }
        });
      }
      else
      {
        // Billing API version 3, item type "inapp", empty developer payload.
        Bundle buyIntentBundle = _Service.getBuyIntent(3, _Activity.getPackageName(), product, "inapp", "");
        int response = buyIntentBundle.getInt("RESPONSE_CODE");
        
        // An already owned item counts as a successful purchase with no buy screen, and nothing is
        // left pending.
        if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
        {
          purchaseInAppProductSuccess(callback, product);
        }
        else if (response == BILLING_RESPONSE_RESULT_OK)
        {
          PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
          _Activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(),
                                               Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
          // Set only after startIntentSenderForResult returns, so if launching throws, the catch
          // reports failure and no purchase stays pending.
          _PurchaseCallback = callback;
        }
        else
        {
          throw new Exception("Invalid response code: " + response);
        }
      }
    }
    catch (Exception e)
    {
      purchaseInAppProductFailed(callback, true);
    }
  }
  
  private void listInAppPurchasesFailure(final long callback)
  {
    _Activity.executeCallback(new Runnable()
    {
      @Override
      public void run()
      {
        Game.listInAppPurchasesFailed(callback);
      }
    });
  }
  
  private void listInAppPurchasesSuccess(final long callback, final ArrayList<Item> items)
  {
    _Activity.executeCallback(new Runnable()
    {
      @Override
      public void run()
      {
        // Three slots per item in the order id, name, price; for example, two items give a
        // six-element array with the second item's id at index 3.
        String[] result = new String[items.size() * 3];
        
        for (int i = 0; i < items.size(); ++i)
        {
          Item item = items.get(i);
          result[i * 3 + 0] = item.productId;
          result[i * 3 + 1] = item.name;
          result[i * 3 + 2] = item.price;
        }
        
        Game.listInAppPurchasesSuccess(callback, result);
      }
    });
  }
  
  private void restoreInAppPurchasesFailure(final long callback)
  {
    _Activity.executeCallback(new Runnable()
    {
      @Override
      public void run()
      {
        Game.restoreInAppPurchasesFailed(callback);
      }
    });
  }
  
  private void restoreInAppPurchasesSuccess(final long callback, final String[] productIds)
  {
    _Activity.executeCallback(new Runnable()
    {
      @Override
      public void run()
      {
        Game.restoreInAppPurchasesSuccess(callback, productIds);
      }
    });
  }
  
  public void listInAppPurchases(final String[] productIds, final long callback)
  {
    // Moves the blocking getSkuDetails call off the calling thread; results travel only through
    // the callbacks, so the task's return value is always null.
    final class InAppPurchaseLister extends AsyncTask<String, Integer, String>
    {
      @Override
      protected String doInBackground(String... params)
      {
        try
        {
          ArrayList<String> skuList = new ArrayList<String>(Arrays.asList(productIds));
          Bundle querySkus = new Bundle();
          querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
          Bundle skuDetails = _Service.getSkuDetails(3, _Activity.getPackageName(), "inapp", querySkus);

          int response = skuDetails.getInt("RESPONSE_CODE");
          
          if (response == 0)
          {
            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
            ArrayList<Item> items = new ArrayList<InAppPurchase.Item>();
            
            // Each DETAILS_LIST entry is a JSON object; a missing title, price or productId throws
            // and fails the whole listing.
            for (String thisResponse : responseList) {
              JSONObject object = new JSONObject(thisResponse);
              Item item = new Item();
              item.name = object.getString("title");
              item.price = object.getString("price");
              item.productId = object.getString("productId");
              items.add(item);
            }
            
            listInAppPurchasesSuccess(callback, items);
          }
          else
          {
            throw new Exception("Invalid response code: " + response);
          }
        }
        catch (Exception e)
        {
          if (e.getLocalizedMessage() != null)
          {
            Log.e("game", e.getLocalizedMessage());
          }
          listInAppPurchasesFailure(callback);
        }
        
        return null;
      }  
    }
    
    InAppPurchaseLister lister = new InAppPurchaseLister();
    // Since Honeycomb, execute() runs tasks one at a time; THREAD_POOL_EXECUTOR lets this task run
    // alongside others.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    {
        lister.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    else
    {
        lister.execute();
    }
  }
  
  public void restorePurchases(final long callback)
  {
    final class Task extends AsyncTask<String, Integer, String>
    {
      @Override
      protected String doInBackground(String... params)
      {
        try
        {
          // A null continuation token starts the owned-items query from the beginning.
          Bundle ownedItems = _Service.getPurchases(3, _Activity.getPackageName(), "inapp", null);
          int response = ownedItems.getInt("RESPONSE_CODE");
          
          // Only a zero response or a thrown exception leads to a callback; any other response
          // code returns with none.
          if (response == 0)
          {
            ArrayList<String> allProductIds = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            String[] productIds = new String[allProductIds.size()];
            // toArray fills the pre-sized array, giving native code a String[] of owned product
            // ids.
            restoreInAppPurchasesSuccess(callback, allProductIds.toArray(productIds));
          }
        }
        catch (Exception e)
        {
          if (e.getLocalizedMessage() != null)
          {
            Log.e("game", e.getLocalizedMessage());
          }
          restoreInAppPurchasesFailure(callback);
        }
        
        return null;
      }  
    }
    
    Task t = new Task();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    {
      t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    else
    {
      t.execute();
    }
  }

  
  /**
   * Consumes every owned purchase whose SKU equals productId, off the calling thread. It reports
   * no result to native code, and exceptions are only printed.
   */
  public void consumePurchase(final String productId)
  {
    final class InAppPurchaseLister extends AsyncTask<String, Integer, String>
    {
      @Override
      protected String doInBackground(String... params)
      {
        try
        {
          Bundle ownedItems = _Service.getPurchases(3, _Activity.getPackageName(), "inapp", null);
          int response = ownedItems.getInt("RESPONSE_CODE");

          if (response == 0)
          {
            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            ownedItems.getString("INAPP_CONTINUATION_TOKEN");

            // The SKU list and purchase data list are read in parallel by index, entry i of each
            // describing the same purchase.
            for (int i = 0; i < purchaseDataList.size(); ++i)
            {
              String purchaseData = purchaseDataList.get(i);
              String sku = ownedSkus.get(i);

              if (sku.equals(productId))
              {
                JSONObject o = new JSONObject(purchaseData);
                // Uses "token" if present, else "purchaseToken", else an empty string.
                String purchaseToken = o.optString("token", o.optString("purchaseToken"));
                _Service.consumePurchase(3, _Activity.getPackageName(), purchaseToken);
              }
            }
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

        return null;
      }  
    }
    
    InAppPurchaseLister lister = new InAppPurchaseLister();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    {
        lister.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    else
    {
        lister.execute();
    }
  }
  
  /**
   * Sets _TestSuccess for the rest of this object's life; nothing clears it.
   */
  @Deprecated
  public void enableTesting()
  {
    _TestSuccess = true;
  }
}
