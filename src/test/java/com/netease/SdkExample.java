package com.netease;

import android.content.Context;
import android.net.ConnectivityManager;

import com.netease.httpdns.HttpDnsService;
import com.netease.httpdns.configuration.DNSConfig;
import com.netease.httpdns.configuration.DNSRequestUrl;
import com.netease.httpdns.module.ServerAddress;
import com.netease.loginapi.NEConfig;
import com.netease.loginapi.URSdk;
import com.netease.loginapi.expose.URSException;
import com.netease.loginapi.http.PretaskException;
import com.netease.loginapi.image.ImageException;
import com.netease.loginapi.image.ImageResult;
import com.netease.loginapi.image.TaskInput;
import com.netease.loginapi.image.impl.RemoteImageLoader;
import com.netease.loginapi.impl.task.SdkInitTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import stubs.StandInServer;

/**
 * The example: what an app does with the SDK, against the stand-in started by hand (README).
 * Run with -Dtest=SdkExample -Dhosts=a,b -Dimage=URL; its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        StandInTestBase.setNetwork(context, ConnectivityManager.TYPE_WIFI);
        // the device trusts the stand-in's certificate
        HttpsURLConnection.setDefaultSSLSocketFactory(StandInServer.sslContext().getSocketFactory());

        DNSConfig.refreshServerAddresses(Collections.singletonList(
                new ServerAddress("127.0.0.1", DNSRequestUrl.PORT_443)));
        HttpDnsService dns = HttpDnsService.getInstance();
        dns.init(context);
        String firstIp = null;
        for (String host : System.getProperty("hosts", "game.example,localhost").split(",")) {
            List<String> ips = dns.getIpListBySync(host);
            System.out.println(host + " -> " + ips);
            // Keeps the first IP of the first host that resolved, for the reverse lookup below.
            if (firstIp == null && ips != null) {
                firstIp = ips.get(0);
            }
        }
        System.out.println(firstIp + " is " + dns.getDomainFromIp(firstIp));

        URSdk.init(context);
        NEConfig.setApiBase("http://api.login.example");
        try {
            // The result is treated as a map holding id and key, hence the unchecked-cast
            // suppression.
            Map<String, String> pair = (Map<String, String>) new SdkInitTask().execute();
            System.out.println("sdk init -> id=" + pair.get("id") + " key=" + pair.get("key"));
        } catch (PretaskException e) {
            // PretaskException always wraps a URSException, so this cast holds.
            URSException cause = (URSException) e.getCause();
            System.out.println("sdk init failed: " + cause.getCode() + " " + cause.getMessage());
        }

        String image = System.getProperty("image", "http://127.0.0.1/image.png");
        try {
            // No query params, progress listener or compress args are given.
            ImageResult result = new RemoteImageLoader().fetch(new TaskInput(image, null, null, null));
            System.out.println("image " + image + " -> " + result.getPath() + ", "
                    + result.getBitmap().getWidth() + "x" + result.getBitmap().getHeight());
        } catch (ImageException e) {
            System.out.println("image " + image + " failed: " + e.getLevel() + " " + e.getMessage());
        }
    }
}
