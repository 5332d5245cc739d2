package io.teak.sdk;

import android.content.Intent;

/** Test-only stand-in of the optional Teak SDK: keeps the last activity result handed to it. */
public class Teak {
    public static Intent data;

    public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
        data = intent;
    }
}
