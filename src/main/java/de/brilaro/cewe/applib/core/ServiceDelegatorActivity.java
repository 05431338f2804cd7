package de.brilaro.cewe.applib.core;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.core.concurrent.Forked;

/**
 * Delegates each incoming intent, cloned and addressed to our own package, into a service call.
 */
public class ServiceDelegatorActivity extends AppCompatActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent inIntent = getIntent();
        Forked.fork(() -> {
            Intent outIntent = (Intent) inIntent.clone();
            outIntent.setComponent(null);
            outIntent.setPackage(getPackageName());
            main.run(()-> startService(outIntent));
        });
        finish();
    }

}
