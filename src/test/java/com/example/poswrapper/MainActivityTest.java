package com.example.poswrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartOpensSettings() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(c.get().isFinishing());
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loadsPosPage() {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("pos_cfg", Context.MODE_PRIVATE).edit()
                .putString("base_url", "https://shop.example").putString("token", "t1").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView w = a.findViewById(R.id.webview);
        assertEquals("https://shop.example/pos?device_token=t1", shadowOf(w).getLastLoadedUrl());
        ctx.getSharedPreferences("pos_cfg", Context.MODE_PRIVATE).edit().putString("forced_driver", "generic").commit();
        a.printerManager.refreshDriver();
        a.printerManager.printOrder("{\"id\":\"7\",\"_sections\":[]}");
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        System.out.println("JOBS " + com.example.poswrapper.host.PrintServiceStandIn.jobs().size() + " " + com.example.poswrapper.host.PrintServiceStandIn.jobs().get(0).document+ " " + com.example.poswrapper.host.PrintServiceStandIn.jobs().get(0).attributes);
        System.out.println("COUNT " + SecurityProvider.getPrintCount(ctx));
    }
}
