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
import com.sun.net.httpserver.HttpsServer;

import org.junit.AfterClass;
import org.junit.Before;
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

import javax.net.ssl.HttpsURLConnection;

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

    /**
     * The HTTPS server, the second one returned; its SSL context supplies the default socket
     * factory.
     */
    protected static HttpServer httpsServer;

    protected Context context;

    @AfterClass
    public static void stopStandIn() {
        // stop(0) returns without waiting for open exchanges to finish.
        server.stop(0);
        httpsServer.stop(0);
        // Only server is reset; the next start overwrites httpsServer along with it.
        server = null;
    }

    @Before
    public void connectAndPointAtStandIn() throws IOException {
        // Every start resets the JVM-wide default SSL socket factory, so later classes trust the
        // newest certificate.
        if (server == null) {
            // started by the first test, once the device's security providers are in place
            List<HttpServer> servers = StandInServer.start();
            server = servers.get(0);
            httpsServer = servers.get(1);
            // the device trusts the stand-in's certificate
            HttpsURLConnection.setDefaultSSLSocketFactory(
                    ((HttpsServer) httpsServer).getHttpsConfigurator().getSSLContext().getSocketFactory());
        }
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
        // A negative type leaves no active network. The Wi-Fi connection info is set whatever the
        // type, so the SSID stays "home" on mobile too.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("home");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    /**
     * Every address gets port PORT_443.
     */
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
        // The deadline is 10000 ms; a condition already true returns at once, without idling the
        // looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs tasks posted to the main thread, where callbacks land; the 20 ms sleep lets
            // background threads progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than ending the wait silently.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Has that server of the stand-in answer path with this JSON until the context is removed.
     */
    protected static void answer(HttpServer on, String path, String json) {
        // createContext throws if the path is already registered, so callers remove the context in
        // finally.
        on.createContext(path, exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // The Content-Length is the UTF-8 byte count, not the char count.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }
}
