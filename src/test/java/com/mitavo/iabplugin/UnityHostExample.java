package com.mitavo.iabplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.BillingServiceStandIn;
import com.unity3d.player.UnityPlayer;

import gameserver.VerifyServer;

import java.security.KeyPairGenerator;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: does Unity's and Android's part and no more, then plays a game script.
 * mvn -q test -Dtest=UnityHostExample -Dsku=gem -Dattach=x
 * Not a test: it asserts nothing, and its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /** The intent that binds Google Play's billing service. */
    static Intent billingBindIntent() {
        return new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    }

    /** Android's part: the store stand-in (unpaid) answers the billing service's bind intent. */
    static BillingServiceStandIn serveStore() {
        Application app = RuntimeEnvironment.getApplication();
        BillingServiceStandIn store = new BillingServiceStandIn(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billingBindIntent(),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    /** Android's part: the store's screen, if the buy flow opened it, returns its result. */
    static void finishBuyFlow(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (request != null && screen != null)
            shadow.callOnActivityResult(request.requestCode, Activity.RESULT_OK, screen);
    }

    /** Runs the main looper until done holds or timeoutMillis pass; tells whether it holds. */
    static boolean await(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > end) return done.getAsBoolean();
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        serveStore();
        VerifyServer server = new VerifyServer();
        Activity activity = Robolectric.setupActivity(IABUnityPlayerActivity.class);
        // The game's public key, as the Play Console gives it.
        String publicKey = Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);

        // The game script's part.
        IABPurchase.init(publicKey, "Shop", "OnPurchaseSuccess", "OnRestore", "OnPurchaseFailed", server.url(), true);
        await(() -> IABPurchase._inventory != null, 5000);
        IABPurchase.purchase(System.getProperty("sku", "gem"), System.getProperty("attach", "x"));
        finishBuyFlow(activity);
        await(() -> !UnityPlayer.messages.isEmpty(), 5000);
        IABPurchase.restore();
        await(() -> false, 1000);
        for (String message : UnityPlayer.messages)
            System.out.println("UnitySendMessage " + message);
        IABPurchase.destory();
        server.stop();
    }
}
