/*
 * Connects Google Play in-app billing, through IabHelper, to Unity scripts using only static state
 * and callbacks. init stores the Unity GameObject and method names and the verify URL, tears down
 * any earlier helper, then starts asynchronous setup; on success it registers a purchases-updated
 * receiver and queries inventory, caching it in _inventory. New purchases, purchases already in
 * the cached inventory and restores all pass through verify, which posts the purchase to the
 * verify URL and, on status 0, either reports it at once or consumes it first. init must run
 * before purchase or receivedBroadcast, and the host activity must forward results to
 * handleActivityResult.
 */
package com.mitavo.iabplugin;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.mitavo.iabplugin.util.IabBroadcastReceiver;
import com.mitavo.iabplugin.util.IabHelper;
import com.mitavo.iabplugin.util.IabResult;
import com.mitavo.iabplugin.util.Inventory;
import com.mitavo.iabplugin.util.Purchase;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IABPurchase {
    static final String TAG = "UnityIAB";
	/**
	 * A purchase whose developer payload contains this text, compared in lower case, is
	 * non-consumable: it is never consumed and is reported again through restore. Any other
	 * purchase is consumed after verification.
	 */
	static final String SKU_NON_CONSUME = "nonconsume";
	
    // The helper object
     static IabHelper mHelper;
    // Provides purchase notification while this app is running
     static IabBroadcastReceiver mBroadcastReceiver;

     static final int RC_REQUEST = 10001; // arbitrary value that is returned from purchase activity.
    /**
     * Unregisters the receiver and disposes the helper, nulling both, so that listeners checking
     * mHelper quit if their callback arrives later. Each step is null-guarded, so a second call
     * does nothing.
     */
    public static void destory()
    {
    	if( mBroadcastReceiver != null )
    	{
    		UnityPlayer.currentActivity.unregisterReceiver(mBroadcastReceiver);
    		mBroadcastReceiver = null;
    	}
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
        	mHelper.disposeWhenFinished();
        	mHelper = null;
        }
    }
    
    // Listener that's called when we finish querying the items and subscriptions we own
    static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Each owned purchase without the non-consume marker is sent to verify, so consumables
        // left unconsumed earlier are consumed and reported now. Non-consumables wait for
        // restore().
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                // On failure _inventory keeps its earlier value, which is null before any
                // successful query, so purchase() then launches a new flow.
                complain("Failed to query inventory: " + result);
                return;
            }
            Log.d(TAG, "Query inventory was successful.");

            List<Purchase> list = inventory.getAllPurchases();
            if(list != null)
			{
				for(int i = 0;i<list.size() ; ++i)
				{
					Purchase p = list.get(i);
					inventory.getSkuDetails(p.getSku());
					if( !p.getDeveloperPayload().toLowerCase().contains(SKU_NON_CONSUME) )
						verify(p);
					}
			}
            // verify runs asynchronously, so the cached inventory still lists these purchases
            // until purchaseSuccess erases each one.
            _inventory = inventory;
            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };
    
 // Callback for when a purchase is finished
    static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null)
            {
            	// purchase may be null on this path; purchaseFailed does not read its argument.
            	purchaseFailed(purchase);
            	return;
            }
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                purchaseFailed(purchase);
                return;	
            }
            // A successful store result is not reported directly; only a status 0 from the verify
            // server leads to success or consumption.
            verify(purchase);
        }
    };
    
 // Called when consumption is complete
    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null)
            {
            	purchaseFailed(purchase);
            	return;
            }
            if (result.isSuccess()) {
            	// purchaseSuccess also erases the SKU from the cached inventory, so a later
            	// purchase() of the same product launches a new flow instead of verifying this one
            	// again.
            	purchaseSuccess(purchase);
            }
            else {
                complain("Error while consuming: " + result);
                purchaseFailed(purchase);
            }
            Log.d(TAG, "End consumption flow.");
        }
    };
    
    /**
     * The callback names are the GameObject and method names given to UnitySendMessage. Setup runs
     * asynchronously, so a purchase() made before the first inventory query ends sees _inventory
     * as null or stale and launches a new flow.
     */
    public static void init(String base64EncodedPublicKey,String callbackGameObject,
            String callbackSuccessFunc,String callbackRestoreFunc,
            String callbackFailFunc,String verifyUrl,boolean enableDebugging)
    {
    	Log.d(TAG,"InitPurchase: [callbackGameObject:" + callbackGameObject + "]" +
    			"[callbackSuccessFunc:" + callbackSuccessFunc + "]" +
    			"[callbackFailFunc:" + callbackFailFunc + "]" +
    			"[callbackRestoreFunc:" + callbackRestoreFunc + "]" +
    			"[verifyUrl:" + verifyUrl + "]" +
    			"[debug:" + enableDebugging + "]");
    	
        // Clearing first keeps repeated init calls from leaving a second receiver registered, and
        // it makes the mHelper null check below true.
        destory();
        
    	m_callbackSuccessFunc = callbackSuccessFunc;
    	m_callbackFailFunc = callbackFailFunc;
    	m_callbackRestoreFunc = callbackRestoreFunc;
    	m_verifyUrl = verifyUrl;
    	m_callbackGameObject = callbackGameObject;
    	
        if (mHelper == null )
        {
            // Create the helper, passing it our context and the public key to verify signatures with
        	mHelper = new IabHelper(UnityPlayer.currentActivity, base64EncodedPublicKey);
            // enable debug logging (for a production application, you should set this to false).
            mHelper.enableDebugLogging(enableDebugging);
            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d(TAG, "Setup finished.");
                        
                    // On failure no receiver is registered and no inventory is queried, but
                    // mHelper stays set, so purchase() still calls it.
                    if (!result.isSuccess()) {
                        // There was a problem.
                        complain("Problem setting up in-app billing: " + result);
                        return;
                    }

                    // Have we been disposed of in the meantime? If so, quit.
                    if (mHelper == null) return;
                    
                    // Dynamically register for broadcast messages about updated purchases.
                    // The receiver is registered after IabHelper is set up, but before the first inventory query.
                    mBroadcastReceiver = new IabBroadcastReceiver(new IabBroadcastReceiver.IabBroadcastListener() {
						@Override
						public void receivedBroadcast() {
							IABPurchase.receivedBroadcast();
						}
                    });
                        
                    // Each purchases-updated broadcast leads to receivedBroadcast, which queries
                    // inventory again.
                    IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    UnityPlayer.currentActivity.registerReceiver(mBroadcastReceiver, broadcastFilter);

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    Log.d(TAG, "Setup successful. Querying inventory.");
                    try {
						mHelper.queryInventoryAsync(mGotInventoryListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        complain("Error querying inventory. Another async operation in progress.");
                    }
                }
            });
        }
    }
    
    /**
     * Sends each cached non-consumable purchase to verify with restore set, which calls the
     * restore callback on status 0 and only logs on rejection. Does nothing until an inventory
     * query has succeeded. For example, payload "NonConsume-1" lowers to "nonconsume-1" and is
     * restored.
     */
    public static void restore()
    {
    	Log.d(TAG, "restore.");
    	if( _inventory != null )
		{
			List<Purchase> list = _inventory.getAllPurchases();
			if(list != null)
			{
				for(int i = 0;i<list.size() ; ++i)
				{
					Purchase p = list.get(i);
					if( p.getDeveloperPayload().toLowerCase().contains(SKU_NON_CONSUME) )
						verify(p, true);
					}
			}
		}
    }
    
    
    /**
     * If the cached inventory already holds a purchase of productId, it is verified and reported
     * instead of bought again. Otherwise the Play flow is launched with attach as the developer
     * payload, so attach decides consumable or not. The flow's result returns through
     * handleActivityResult to mPurchaseFinishedListener.
     */
    public static void purchase(String productId,String attach)
    {
    	Log.d(TAG, "purchase:[productId:" + productId + "][attach:" + attach + "]");

		boolean check = false;
    	//首先判断本地有未消耗商品,优先消耗本地商品购买
		if( _inventory != null )
		{
			Purchase purchase = _inventory.getPurchase(productId);
			_inventory.getSkuDetails(productId);
			if(purchase != null)
			{
				verify(purchase);
				check = true;
			}
		}

		if( check == false )
		{
			try {
				// RC_REQUEST lets the helper recognise this flow's result in handleActivityResult.
				mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, productId,
						RC_REQUEST, mPurchaseFinishedListener, attach);
			} catch (IabHelper.IabAsyncInProgressException e) {
				complain("Error launching purchase flow. Another async operation in progress.");
			}
		}
    }
    
    private static String getResponseString(Purchase purchase)
    {
    	// Comma-joined order ID, SKU, the literal 1 and the payload, e.g. "o1,gems,1,abc". The
    	// payload comes last, so any commas it contains stay after the third separator.
    	return purchase.getOrderId() + "," + purchase.getSku() + "," + 1 + "," + purchase.getDeveloperPayload();
    }
     
    private static void purchaseSuccess(Purchase purchase)
    {
        Log.d(TAG,"purchaseSuccess-------------------");
    	// Erasing keeps a later purchase() of the same SKU from finding this purchase and
    	// verifying it again.
    	if( _inventory != null && purchase != null )
    		_inventory.erasePurchase(purchase.getSku());
        Log.d(TAG,"UnitySendMessage：" + m_callbackGameObject + "|" + m_callbackSuccessFunc + "|" + getResponseString(purchase));
        UnityPlayer.UnitySendMessage(m_callbackGameObject, m_callbackSuccessFunc, getResponseString(purchase));
    }
    
    private static void purchaseFailed(Purchase purchase)
    {
        Log.d(TAG,"purchaseFailed-------------------");
        Log.d(TAG,"UnitySendMessage：" + m_callbackGameObject + "|" + m_callbackFailFunc);
        // Sends the fixed text "failed" and ignores the purchase, so a null argument is accepted.
        UnityPlayer.UnitySendMessage(m_callbackGameObject, m_callbackFailFunc, "failed");
    }
	
	private static String getPostString(Purchase p)
	{
		// Sends the order ID, payload, store signature and original purchase JSON, so the server
		// can check the signature against the JSON.
		return String.format("tid=%s&attach=%s&sign=%s&content=%s",
				p.getOrderId(), p.getDeveloperPayload(),p.getSignature(),p.getOriginalJson());
	}
	
	// Verifies the purchase with the server; a status of 0 means it is valid
	private static void verify(Purchase purchase)
	{
		verify(purchase, false);
	}

	/**
	 * restore selects the restore callback on success and only logs on rejection. A null result,
	 * unparsable JSON or a non-zero status all reach the failure handling at the end. optInt gives
	 * 0 when "status" is absent or not a number, so such a body counts as valid.
	 */
	private static void verify(Purchase purchase, boolean restore)
	{
		HttpHelper.postAsync(m_verifyUrl, getPostString(purchase), new ResponseHandler(){
			@Override
			public void onResult(String result) {
				if(result != null)
				{
					try {
						JSONObject json = new JSONObject(result);
						int status = json.optInt("status");
						if(status == 0)
						{
			            	if( purchase.getDeveloperPayload().toLowerCase().contains(SKU_NON_CONSUME) )
			            	{
			            		if( restore )
			            			UnityPlayer.UnitySendMessage(m_callbackGameObject, m_callbackRestoreFunc, getResponseString(purchase));
			            		else
			                		purchaseSuccess(purchase);
			            	}
			            	else
			            	{
		                        Log.d(TAG, "Purchase is consume, request consume.");
		                        try {
									// For consumables, success is reported only after the store
									// confirms consumption in mConsumeFinishedListener.
									mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		                        } catch (IabHelper.IabAsyncInProgressException e) {
		                            complain("Error consuming gas. Another async operation in progress.");
		                            purchaseFailed(purchase);
		                        }            	
			            	}
							// Returning skips the failure handling below.
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// A rejected restore is only logged, so restore never sends the fail callback.
				if( restore )
					complain("Failed to verify restored purchase.");
				else
					purchaseFailed(purchase);
			}
			
		});
	}

    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Returns false before init or after destory, so the activity hands the result on to
    	// Unity.
    	if( mHelper == null ) return false;
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Called from the receiver. The new query replaces _inventory and verifies any new consumable
     * purchases. mHelper must be set.
     */
    public static void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        Log.d(TAG, "Received broadcast notification. Querying inventory.");
        try {
			mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error querying inventory. Another async operation in progress.");
        }
    }

    /**
     * Only logs; Unity receives no callback from this.
     */
    static void complain(String message) {
        Log.e(TAG, "**** IAB Error: " + message);
    }

     /**
      * Shows a modal dialog on the current activity; the OK button has no listener, so it only
      * dismisses.
      */
     static void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(UnityPlayer.currentActivity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }
	
    /**
     * Set by init and read later from asynchronous callbacks.
     */
    static private String m_callbackSuccessFunc;
    static private String m_callbackFailFunc;
    static private String m_callbackRestoreFunc;
    static private String m_verifyUrl;
    /**
     * Last successfully queried inventory: null until the first query succeeds, with entries
     * erased by purchaseSuccess.
     */
    static Inventory _inventory;
    static private String m_callbackGameObject;

}
