package com.gallaria.cisframework;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Launcher and deep-link entry: records the link, hands it to the bridge, then starts the main
 * activity and finishes.
 */
public class CISEntryActivity extends Activity {
    /**
     * Every link the app was opened with since the process started.
     */
    public static ArrayList<String> urls = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        if (data != null) {
            String url = data.toString();
            urls.add(url);
            CISApplication.HandleURLQuery(url);
            if (CISApplication.nativeImpl != null) {
                CISApplication.nativeImpl.Send_OnURLQuery(url);
            }
        }
        startActivity(new Intent(this, CISApplication.mainActivityClass));
        finish();
    }
}
