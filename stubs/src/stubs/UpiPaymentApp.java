/*
 * Stand-in for the UPI payment app that AddFundsActivity hands a payment to (a billing service
 * that can't be had here). It moves no money. A host running the app under Robolectric (a test or
 * the start) calls answer(activity) after the screen has launched its upi://pay intent; the answer
 * is the one a UPI app gives: RESULT_OK with a "response" extra of key=value pairs. It answers
 * unpaid (Status=FAILURE) unless a test's own call to paid() sets it to answer paid.
 */
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/**
 * Pulls the activity's next for-result launch from its Robolectric shadow (consuming it even when
 * it isn't a upi intent), echoes its tr parameter as txnRef, and numbers paid txnIds from one.
 */
public final class UpiPaymentApp {

    private boolean paid;
    private int payments;

    /** From now on answers that the payment succeeded. Only a test calls this. */
    public UpiPaymentApp paid() {
        paid = true;
        return this;
    }

    /**
     * Answers the upi://pay intent the activity launched last; returns false when there was none.
     */
    public boolean answer(Activity activity) {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        ShadowActivity.IntentForResult launched = shadow.getNextStartedActivityForResult();
        if (launched == null) return false;
        Uri uri = launched.intent.getData();
        if (uri == null || !"upi".equals(uri.getScheme())) return false;
        String txnRef = uri.getQueryParameter("tr");
        String response = paid
                ? "txnId=STUB" + (++payments) + "&responseCode=00&Status=SUCCESS&txnRef=" + txnRef
                : "txnId=&responseCode=ZD&Status=FAILURE&txnRef=" + txnRef;
        shadow.receiveResult(launched.intent, Activity.RESULT_OK, new Intent().putExtra("response", response));
        return true;
    }
}
