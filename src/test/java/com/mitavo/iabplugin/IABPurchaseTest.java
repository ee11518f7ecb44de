/*
 * Drives IABPurchase end to end under Robolectric. Before each test it binds a fresh store that
 * signs purchases with KEYS, starts a VerifyServer and launches the activity; init then waits
 * until _inventory is set. A buy completes through finishBuyFlow, and outcomes are checked as the
 * strings in UnityPlayer.messages, in the form "object|method|orderId,sku,1,payload". await pumps
 * the main looper, so the callbacks posted there actually run.
 */
package com.mitavo.iabplugin;

import static com.mitavo.iabplugin.UnityHostExample.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.BillingServiceStandIn;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import gameserver.VerifyServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The plug-in as a game uses it, with the store and the verify server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class IABPurchaseTest {
    /**
     * One key pair per test class: the store signs with its private half and the plug-in verifies
     * with PUBLIC_KEY, the Base64 X.509 encoding that IabHelper decodes.
     */
    static final KeyPair KEYS = newKeyPair();
    static final String PUBLIC_KEY = Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);

    BillingServiceStandIn store;
    VerifyServer server;
    Activity activity;
    List<HttpServer> ownServers = new ArrayList<HttpServer>();
    /**
     * A static list that all tests share, hence the clear in setUp.
     */
    List<String> messages = UnityPlayer.messages;

    static KeyPair newKeyPair() {
        try {
            return KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void setUp() throws Exception {
        messages.clear();
        // Reset so that init's wait sees a fresh inventory query, not one left over from an
        // earlier test.
        IABPurchase._inventory = null;
        payingStore();
        server = new VerifyServer();
        activity = Robolectric.setupActivity(IABUnityPlayerActivity.class);
    }

    @After
    public void tearDown() {
        // Stops the plug-in first, so no late callback adds to messages once the servers are gone.
        IABPurchase.destory();
        server.stop();
        for (HttpServer s : ownServers) s.stop(0);
    }

    void payingStore() {
        store = UnityHostExample.serveStore();
        // Signing with KEYS makes every new purchase verify under PUBLIC_KEY.
        store.takePayment(KEYS.getPrivate());
    }

    void init(String verifyUrl) throws Exception {
        IABPurchase._inventory = null;
        IABPurchase.init(PUBLIC_KEY, "Shop", "OnSuccess", "OnRestore", "OnFail", verifyUrl, true);
        // A non-null _inventory shows that setup bound the store and the first query finished.
        assertTrue("inventory queried", await(() -> IABPurchase._inventory != null, 5000));
    }

    /** The game buys; the store's screen returns its result to the activity. */
    void buy(String sku, String attach, int expectedMessages) throws Exception {
        IABPurchase.purchase(sku, attach);
        // Returns the store's screen result only if the buy flow actually opened it, so a refused
        // buy leaves the activity untouched.
        UnityHostExample.finishBuyFlow(activity);
        assertTrue("callback", await(() -> messages.size() >= expectedMessages, 5000));
    }

    /** A purchase bought outside the game, e.g. before it started. */
    String boughtElsewhere(String sku, String payload) throws Exception {
        // Calling the store directly records an owned purchase without passing through the
        // plug-in.
        store.getBuyIntent(3, "com.mitavo.iabplugin", sku, "inapp", payload);
        return orderIdOf(sku);
    }

    List<String> owned() {
        return store.getPurchases(3, "com.mitavo.iabplugin", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    String orderIdOf(String sku) throws Exception {
        Bundle b = store.getPurchases(3, "com.mitavo.iabplugin", "inapp", null);
        // Takes the first item with this sku; the data list has the same order, so index i holds
        // that item's JSON.
        int i = b.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").indexOf(sku);
        return new JSONObject(b.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(i)).getString("orderId");
    }

    /** A server of the test's own that answers every request with reply. */
    String serve(String reply) throws Exception {
        // Port 0 lets the system choose a free loopback port; the server is stopped in tearDown.
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", exchange -> {
            byte[] body = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        s.start();
        ownServers.add(s);
        return "http://" + s.getAddress().getHostString() + ":" + s.getAddress().getPort() + "/";
    }

    @Test
    public void launchingTheActivityMakesItUnitysCurrentActivity() {
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void initDeliversOwnedConsumablesOnlyAndPurchaseRechecksAnOwnedItem() throws Exception {
        // The payload "NonConsume" is what keeps the sword owned, while the gem, with payload "p",
        // is reported and consumed.
        String gem = boughtElsewhere("gem", "p");
        String sword = boughtElsewhere("sword", "NonConsume");
        init(server.url());
        assertTrue(await(() -> messages.size() >= 1, 5000));
        assertEquals(Arrays.asList("Shop|OnSuccess|" + gem + ",gem,1,p"), messages);
        assertEquals(Arrays.asList("sword"), owned());

        IABPurchase.purchase("sword", "again");
        assertTrue(await(() -> messages.size() >= 2, 5000));
        assertEquals("Shop|OnSuccess|" + sword + ",sword,1,NonConsume", messages.get(1));
        // The sword is answered from the owned inventory, with no new buy intent.
        assertNull("no new buy flow", shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void consumablePurchaseIsConsumedThenReported() throws Exception {
        init(server.url());
        IABPurchase.purchase("gem", "p");
        // Uses request code 1 on the basis that the plug-in's own code differs, so the plug-in
        // must pass this result on.
        assertFalse("another request code is passed on", IABPurchase.handleActivityResult(1, Activity.RESULT_OK, new Intent()));
        UnityHostExample.finishBuyFlow(activity);
        assertTrue(await(() -> messages.size() >= 1, 5000));
        assertTrue(messages.get(0).matches("Shop\\|OnSuccess\\|GPA\\.\\d+,gem,1,p"));
        assertTrue(owned().isEmpty());
    }

    @Test
    public void nonConsumablePurchaseStaysOwnedAndIsRestored() throws Exception {
        init(server.url());
        buy("sword", "x-NONCONSUME", 1);
        String sword = orderIdOf("sword");
        assertEquals("Shop|OnSuccess|" + sword + ",sword,1,x-NONCONSUME", messages.get(0));
        assertEquals(Arrays.asList("sword"), owned());

        init(server.url());
        IABPurchase.restore();
        assertTrue(await(() -> messages.size() >= 2, 5000));
        assertEquals("Shop|OnRestore|" + sword + ",sword,1,x-NONCONSUME", messages.get(1));
    }

    @Test
    public void unpaidStoreAndForeignSignatureFail() throws Exception {
        // A null key makes getBuyIntent refuse, so the first buy fails before any screen opens.
        store.takePayment(null);
        init(server.url());
        buy("gem", "p", 1);
        // A foreign key signs the second gem, so verification under PUBLIC_KEY fails even though
        // the store now owns it.
        store.takePayment(newKeyPair().getPrivate());
        buy("gem", "p", 2);
        assertEquals(Arrays.asList("Shop|OnFail|failed", "Shop|OnFail|failed"), messages);
        init(server.url());
        // The badly signed gem is still owned, and the new query must drop it without a message.
        assertFalse("a badly signed owned item is not handed on", await(() -> messages.size() > 2, 1000));
    }

    @Test
    public void failedServerCheckFailsThePurchaseAndSendsNoRestore() throws Exception {
        // Started, then stopped at once, so its URL refuses connections.
        String unreachable = serve("");
        ownServers.get(ownServers.size() - 1).stop(0);
        // Each reply, a status of 1, a body that is not JSON, or no connection at all, must fail
        // the purchase.
        for (String url : Arrays.asList(serve("{\"status\":1}"), serve("<html>"), unreachable)) {
            messages.clear();
            // A fresh store for each round, so the gem from the round before is not already owned.
            payingStore();
            init(url);
            buy("gem", "p", 1);
            assertEquals(url, Arrays.asList("Shop|OnFail|failed"), messages);
        }
        messages.clear();
        payingStore();
        boughtElsewhere("sword", "nonconsume");
        init(serve("{\"status\":1}"));
        IABPurchase.restore();
        // A restore whose check gets the status-1 reply must send nothing.
        assertFalse(await(() -> !messages.isEmpty(), 1000));
    }

    @Test
    public void broadcastDeliversNewPurchasesUntilDestroyed() throws Exception {
        init(server.url());
        String gem = boughtElsewhere("gem", "p");
        // A purchase made after init reaches the game only because this broadcast triggers a new
        // query.
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        assertTrue(await(() -> messages.size() >= 1, 5000));
        assertEquals(Arrays.asList("Shop|OnSuccess|" + gem + ",gem,1,p"), messages);

        IABPurchase.destory();
        // After destory, neither a late purchase result nor another broadcast may produce a
        // message.
        assertFalse(IABPurchase.handleActivityResult(IABPurchase.RC_REQUEST, Activity.RESULT_OK, new Intent()));
        boughtElsewhere("gem", "p");
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        assertFalse(await(() -> messages.size() > 1, 1000));
    }

    @Test
    public void withoutBillingServiceSetupFailsSilently() throws Exception {
        // Maps the billing bind intent to no service, so setup cannot connect to a store.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                UnityHostExample.billingBindIntent(), null, null);
        IABPurchase.init(PUBLIC_KEY, "Shop", "OnSuccess", "OnRestore", "OnFail", server.url(), true);
        // Only pumps the looper for 500 ms, giving any stray callback the chance to arrive.
        await(() -> false, 500);
        assertNull(IABPurchase._inventory);
        // Setup failed before any broadcast receiver was registered.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        assertTrue(messages.isEmpty());
    }
}
