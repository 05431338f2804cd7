/*
 * Has no UI of its own: onCreate copies the incoming data URI into a VIEW intent for the payment
 * screen and finishes at once.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import de.brilaro.cewe.applib.core.ui.task.fulfillment.OrderPaymentActivity;

/**
 * Forwards the incoming URL to the {@link OrderPaymentActivity} and finishes itself.
 */
public class PaymentBumpingActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Uri url = getIntent().getData();
        Intent paymentActivity =
                OrderPaymentActivity.getLaunchIntent(getApplicationContext(), null);
        paymentActivity.setData(url);
        paymentActivity.setAction(Intent.ACTION_VIEW);
        // CLEAR_TOP removes any activities stacked above an existing payment activity in the task
        // before the URL is delivered.
        paymentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(paymentActivity);
        finish();
    }
}
