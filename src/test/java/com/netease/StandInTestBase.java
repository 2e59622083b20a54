package com.netease;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.netease.httpdns.configuration.DNSConfig;
import com.netease.httpdns.configuration.DNSRequestUrl;
import com.netease.httpdns.module.ServerAddress;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the stand-in of stubs/ for a test class, gives each test a connected Wi-Fi network and
 * points HTTPDNS at the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {

    protected static HttpServer server;

    protected Context context;

    @BeforeClass
    public static void startStandIn() throws IOException {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop(0);
    }

    @Before
    public void connectAndPointAtStandIn() {
        context = RuntimeEnvironment.getApplication();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        DNSConfig.refreshServerAddresses(servers("127.0.0.1"));
        DNSConfig.clearDomainCache();
    }

    /**
     * A connected network of that type, the Wi-Fi one named "home"; -1 for none.
     */
    protected void setNetwork(int type) {
        setNetwork(context, type);
    }

    public static void setNetwork(Context context, int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("home");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    protected static List<ServerAddress> servers(String... ips) {
        List<ServerAddress> list = new ArrayList<>();
        for (String ip : ips) {
            list.add(new ServerAddress(ip, DNSRequestUrl.PORT_443));
        }
        return list;
    }

    /**
     * Waits up to ten seconds for the condition, running the main looper meanwhile.
     */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Has the stand-in answer path with this JSON until the context is removed.
     */
    protected static void answer(String path, String json) {
        server.createContext(path, exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }
}
