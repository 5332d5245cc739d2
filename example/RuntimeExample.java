import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;
import com.android.vending.billing.PlayStore;
import com.pellenex.inapppurchase.InAppPurchaseInitializer;
import com.pellenex.inapppurchase.PurchaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the AIR runtime's part: loads the extension, hands its context an activity and calls its
 * functions by name as ActionScript would. Status events print as "I/FREStatusEvent: LEVEL code".
 * The store stand-in is left unpaid, so the purchase ends in PURCHASE_ERROR.
 */
@RunWith(RobolectricTestRunner.class)
public class RuntimeExample {

    private FREContext context;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        PlayStore.addProduct("coins_100", "100 Coins", "$0.99", "A small bag of coins");
        PlayStore.addProduct("coins_500", "500 Coins", "$3.99", "A big bag of coins");

        FREExtension extension = new InAppPurchaseInitializer();
        extension.initialize();
        context = extension.createContext("");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.setActivity(activity);

        call("init", PlayStore.publicKey());
        call("startBillingService");
        call("getProductDetails", "[\"coins_100\",\"coins_500\"]");
        call("makePurchase", "coins_100");
        // Android starts PurchaseActivity, which starts the store's purchase screen; the store answers.
        Intent started = shadowOf(activity).getNextStartedActivity();
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, started).create().get();
        ShadowActivity.IntentForResult buy = shadowOf(purchase).getNextStartedActivityForResult();
        Instrumentation.ActivityResult answer = PlayStore.answer(buy.intent);
        shadowOf(purchase).receiveResult(buy.intent, answer.getResultCode(), answer.getResultData());
        call("getInventory");
        call("consumePurchase", "coins_100");
        call("showDialog");

        context.dispose();
        extension.dispose();
    }

    private void call(String name, String... args) {
        System.out.println("> " + name);
        FREObject[] objects = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            objects[i] = FREObject.newObject(args[i]);
        }
        context.getFunctions().get(name).call(context, objects);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
