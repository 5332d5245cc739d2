package com.pellenex.inapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;
import com.android.vending.billing.PlayStore;

import io.teak.sdk.Teak;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** The extension as the AIR runtime drives it, with the stand-ins of stubs/ behind it. */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

    /**
     * JUnit 4 builds a new test instance for every test method, so each test gets its own
     * extension.
     */
    private final FREExtension extension = new InAppPurchaseInitializer();
    private FREContext context;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // PlayStore keeps its catalogue, owned purchases and flags in static fields, so without
        // this reset one test's purchases would still be owned in the next.
        PlayStore.reset();
        PlayStore.addProduct("coins", "Coins", "$1", "A bag of coins");
        PlayStore.addProduct("android.test.purchased", "Test", "$0", "Test product");
        extension.initialize();
        context = extension.createContext("");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.setActivity(activity);
        // Passes the key whose private half signs the store's purchases;
        // initWithAnotherKeyRefusesPaidPurchases shows that any other key gets paid purchases
        // refused.
        call("init", PlayStore.publicKey());
    }

    @Test
    public void startBillingServiceSucceedsAndConsumesAnOwnedTestPurchase() throws Exception {
        call("startBillingService");
        assertEquals(List.of(""), events("BILLING_SETUP_SUCCESS"));
        PlayStore.setPaying(true);
        purchase("android.test.purchased");

        // A second setup while the test product is owned is expected to consume it, so the
        // inventory that follows is empty.
        call("startBillingService");
        assertEquals("{\"purchases\":[]}", inventory());
    }

    @Test
    public void startBillingServiceFailsWhenBillingIsUnavailable() {
        // isBillingSupported then answers BILLING_UNAVAILABLE, so setup reports an error.
        PlayStore.setAvailable(false);
        call("startBillingService");
        assertEquals(List.of(""), events("BILLING_SETUP_ERROR"));
        assertEquals(List.of(), events("BILLING_SETUP_SUCCESS"));
    }

    @Test
    public void getProductDetailsGivesTheProductsTheStoreSells() {
        call("startBillingService");
        // "unknown" is not in the catalogue, so the store leaves it out and only "coins" comes
        // back.
        call("getProductDetails", "[\"coins\",\"unknown\"]");
        assertEquals(List.of("{\"products\":[{\"title\":\"Coins\",\"price\":\"$1\",\"description\":\"A bag of coins\",\"productId\":\"coins\"}]}"),
                events("GET_PRODUCT_DETAILS_COMPLETED"));
    }

    @Test
    public void getProductDetailsErrors() {
        call("startBillingService");
        // "coins" is not a JSON array and gives the event code "Error"; the second call is well
        // formed but the store is unavailable and gives an empty code, so the expected list is
        // ["Error", ""] in that order.
        call("getProductDetails", "coins");
        PlayStore.setAvailable(false);
        call("getProductDetails", "[\"coins\"]");
        assertEquals(List.of("Error", ""), events("GET_PRODUCT_DETAILS_ERROR"));
    }

    @Test
    public void unpaidPurchaseEndsInErrorAndFinishes() throws Exception {
        call("startBillingService");
        // Unpaid, PlayStore.answer returns RESULT_CANCELED with USER_CANCELED, so the purchase
        // fails, yet PurchaseActivity still finishes.
        assertTrue(purchase("coins").isFinishing());
        assertEquals(List.of("Purchase Error"), events("PURCHASE_ERROR"));
        assertEquals(List.of(), events("PURCHASE_FINISHED"));
    }

    @Test
    public void paidPurchaseFinishesWithItsSignedDataAndReachesTeak() throws Exception {
        call("startBillingService");
        PlayStore.setPaying(true);
        assertTrue(purchase("coins").isFinishing());
        JSONObject finished = new JSONObject(events("PURCHASE_FINISHED").get(0));
        // The "data" field holds the purchase JSON in base64; decoding it gives back the JSON that
        // the store signed.
        String data = new String(Base64.getDecoder().decode(finished.getString("data")), StandardCharsets.UTF_8);
        assertEquals("coins", new JSONObject(data).getString("productId"));
        assertEquals("coins", finished.getString("productId"));
        assertTrue(finished.getString("signature").length() > 0);
        assertEquals(data, Teak.data.getStringExtra(PlayStore.PURCHASE_DATA));
    }

    @Test
    public void initWithAnotherKeyRefusesPaidPurchases() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // The public half of a freshly made RSA pair cannot verify the store's signatures. The
        // store still records the purchase as owned, but the helper drops it from the inventory,
        // which is why the inventory stays empty.
        call("init", Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded()));
        call("startBillingService");
        PlayStore.setPaying(true);
        purchase("coins");
        assertEquals(List.of("Purchase Error"), events("PURCHASE_ERROR"));
        assertEquals("{\"purchases\":[]}", inventory());
    }

    @Test
    public void getInventoryListsOwnedPurchases() throws Exception {
        call("startBillingService");
        PlayStore.setPaying(true);
        purchase("coins");
        // Each inventory entry is expected to have the same form as the PURCHASE_FINISHED code.
        assertEquals("{\"purchases\":[" + events("PURCHASE_FINISHED").get(0) + "]}", inventory());
    }

    @Test
    public void consumePurchaseDropsAnIdNotOwnedAndConsumesAnOwnedOne() throws Exception {
        call("startBillingService");
        PlayStore.setPaying(true);
        purchase("coins");
        // "gems" is not owned, so nothing is consumed and "coins" stays in the inventory.
        call("consumePurchase", "gems");
        assertTrue(inventory().contains("\"productId\":\"coins\""));
        call("consumePurchase", "coins");
        assertEquals("{\"purchases\":[]}", inventory());
    }

    @Test
    public void showDialogLogsAndReturnsNull() {
        // showDialog is called directly rather than through call(), because its return value is
        // what is being checked.
        assertNull(context.getFunctions().get("showDialog").call(context, new FREObject[0]));
        assertEquals("In The Method!", ShadowLog.getLogsForTag("IAP-EXTENSION").get(0).msg);
    }

    @Test
    public void lifecycle() {
        // Exactly these seven names must be registered.
        assertEquals(Set.of("init", "showDialog", "makePurchase", "consumePurchase", "startBillingService",
                "getInventory", "getProductDetails"), context.getFunctions().keySet());
        call("startBillingService");
        context.dispose();
        assertThrows(IllegalStateException.class, () -> call("getInventory"));
        // The initializer's static context stays set after the context is disposed and is cleared
        // only when the extension itself is disposed.
        assertEquals(context, InAppPurchaseInitializer.context);
        extension.dispose();
        assertNull(InAppPurchaseInitializer.context);
    }

    private void call(String name, String... args) {
        FREObject[] objects = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            objects[i] = FREObject.newObject(args[i]);
        }
        context.getFunctions().get(name).call(context, objects);
        // The billing helper posts its results to the main looper; idling runs them now, so their
        // status events are already logged when call() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The codes of the status events dispatched with this level, in order. */
    private static List<String> events(String level) {
        // Matching on "LEVEL " including the space keeps one level from matching another that
        // merely starts with the same text. For example, "PURCHASE_ERROR Purchase Error" yields
        // "Purchase Error".
        return ShadowLog.getLogsForTag(FREContext.TAG).stream().filter(item -> item.msg.startsWith(level + " "))
                .map(item -> item.msg.substring(level.length() + 1)).collect(Collectors.toList());
    }

    private String inventory() {
        call("getInventory");
        List<String> loaded = events("INVENTORY_LOADED");
        // The log builds up over the whole test, so the newest INVENTORY_LOADED event belongs to
        // this call.
        return loaded.get(loaded.size() - 1);
    }

    /** Makes the purchase as Android would: PurchaseActivity starts, the store answers its request. */
    private PurchaseActivity purchase(String id) throws Exception {
        call("makePurchase", id);
        // makePurchase starts PurchaseActivity from the host activity; the shadow only records
        // that intent, so the test builds the activity from it itself.
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class,
                shadowOf(activity).getNextStartedActivity()).create().get();
        ShadowActivity.IntentForResult buy = shadowOf(purchase).getNextStartedActivityForResult();
        Instrumentation.ActivityResult answer = PlayStore.answer(buy.intent);
        // Hands the store's answer back as the activity result of the purchase screen's request.
        shadowOf(purchase).receiveResult(buy.intent, answer.getResultCode(), answer.getResultData());
        return purchase;
    }
}
