/*
 * Runs HttpService against a local HttpServer on a free port and records how its background runs
 * end. Exceptions on pool threads reach the replaced default uncaught-exception handler and land
 * in poolErrors. Exceptions inside EventBus subscribers arrive as SubscriberExceptionEvent in
 * subscriberErrors, and the server logs each request it receives. setUp installs all of this
 * before any service call, and tearDown destroys the service and puts the handler back.
 */
package com.dorbefen.locationmanager.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.dorbefen.locationmanager.Singletons;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.event.ConnectivityChangeEvent;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Blocking queues, because other threads add to them while the test thread waits on them with
     * a timeout.
     */
    private final BlockingQueue<Throwable> poolErrors = new LinkedBlockingQueue<>();
    private final BlockingQueue<Throwable> subscriberErrors = new LinkedBlockingQueue<>();
    private final List<String> answers = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    /**
     * Kept so tearDown can restore the JVM-wide handler that setUp replaces.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private HttpServer server;

    /**
     * Each outcome is written as text, so an empty answers list shows that neither method was
     * called.
     */
    private final TSSyncCallback callback = new TSSyncCallback() {
        @Override public void onSuccess(ArrayList<LocationModel> locations) { answers.add("success " + locations.size()); }
        @Override public void onFailure(String error) { answers.add("failure " + error); }
    };

    @Subscribe
    public void onSubscriberException(SubscriberExceptionEvent event) {
        // EventBus catches exceptions thrown by subscribers and posts them as this event instead
        // of letting them propagate.
        subscriberErrors.add(event.throwable);
    }

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        EventBus.getDefault().register(this);
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // JVM-wide: any thread without its own handler, such as a pool thread, reports uncaught
        // exceptions here.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> poolErrors.add(e));
        // Port 0 makes the system choose a free port; url() reads the actual one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // Length -1 sends a 200 response with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        HttpService.getInstance(context).destroy();
        EventBus.getDefault().unregister(this);
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/locations";
    }

    /** The run stops at the DAO, whose database has a hidden name (see SqliteLocationDAOTest). */
    private void assertTheRunDiesAtTheDao() throws InterruptedException {
        // Waits up to 5 s. A null result fails the instanceof check, and the message then reads
        // "null".
        Throwable e = poolErrors.poll(5, TimeUnit.SECONDS);
        assertTrue(String.valueOf(e), e instanceof StringIndexOutOfBoundsException);
        // The stack trace ties the failure to the getLocationDAO path rather than to the HTTP
        // code.
        assertTrue(Arrays.toString(e.getStackTrace()).contains("BackgroundGeolocation.getLocationDAO"));
    }

    @Test
    public void aFlushDiesAtTheDaoBeforeAnyRequestAndStaysBusy() throws Exception {
        // A url gives flush a destination; without one there would be nothing to send to.
        TSConfig.getInstance(context).updateWithBuilder().setUrl(url()).commit();
        HttpService service = HttpService.getInstance(context);

        service.flush(callback);

        assertTheRunDiesAtTheDao();
        // The run's death leaves the service reporting busy.
        assertTrue(service.isBusy());
        // busy is never cleared: a later flush returns at once and starts no run
        service.flush(callback);
        // No new pool error within 300 ms shows the second flush started no run.
        assertNull(poolErrors.poll(300, TimeUnit.MILLISECONDS));
        // Running the main looper first ensures that any callback posted to it would already have
        // been delivered.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), answers);
        assertEquals(List.of(), requests);
    }

    @Test
    public void autoSyncRules() throws Exception {
        HttpService service = HttpService.getInstance(context);

        // a config change with a url asks for the connectivity service by its hidden name: null, and
        // the NullPointerException is caught by EventBus
        TSConfig.getInstance(context).updateWithBuilder().setUrl(url()).commit();
        Throwable e = subscriberErrors.poll(5, TimeUnit.SECONDS);
        assertTrue(String.valueOf(e), e instanceof NullPointerException);
        assertTrue(Arrays.toString(e.getStackTrace()).contains("HttpService.isNetworkAvailable"));
        // The failing change handler starts no run, so the service is still not busy.
        assertFalse(service.isBusy());

        // a connectivity change with a connection flushes
        EventBus.getDefault().post(new ConnectivityChangeEvent(new Bundle()));
        // This time a run starts and fails exactly as a direct flush does. The service is left
        // busy, and no request reaches the server.
        assertTheRunDiesAtTheDao();
        assertTrue(service.isBusy());
        assertEquals(List.of(), requests);
    }
}
