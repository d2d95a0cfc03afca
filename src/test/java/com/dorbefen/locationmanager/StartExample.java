package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.LogDatabaseReader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part, run under Robolectric: configure the library, grant location permission, deliver the
 * boot broadcast, start the tracking service; then print what the library logged and posted.
 * Run it with: mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Subscribe
    public void onEvent(Object event) {
        System.out.println("event posted: " + event.getClass().getName());
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EventBus.getDefault().register(this);

        TSConfig config = TSConfig.getInstance(app);
        config.updateWithJSONObject(new JSONObject()
                .put("logLevel", 5).put("stopOnTerminate", false).put("startOnBoot", true));
        // the JSON form finds its setters by hidden names: the Builder form sets the same values
        config.updateWithBuilder().setLogLevel(5).setStopOnTerminate(false).setStartOnBoot(true).commit();
        config.setEnabled(true);
        System.out.println("configuration: " + config.toJson());

        // the permission and the boot action the library checks are hidden strings, which decode to ""
        shadowOf(app).grantPermissions("", Manifest.permission.ACCESS_FINE_LOCATION);
        app.sendBroadcast(new Intent("").setClass(app, BootReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        Intent start = shadowOf(app).getNextStartedService();
        System.out.println("service started: " + start);
        Robolectric.buildService(BackgroundGeolocationService.class, start).create().startCommand(0, 1);

        System.out.println("log: " + LogDatabaseReader.getLog());
        EventBus.getDefault().unregister(this);
    }
}
