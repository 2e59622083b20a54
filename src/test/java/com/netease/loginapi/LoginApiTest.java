package com.netease.loginapi;

import android.net.ConnectivityManager;

import com.netease.StandInTestBase;
import com.netease.httpdns.HttpDnsService;
import com.netease.httpdns.configuration.DNSConfig;
import com.netease.httpdns.http.HttpUtil;
import com.netease.loginapi.expose.URSException;
import com.netease.loginapi.expose.Verifiable;
import com.netease.loginapi.http.DowngradeRecord;
import com.netease.loginapi.http.HeaderParameter;
import com.netease.loginapi.http.PretaskException;
import com.netease.loginapi.http.URSHttp;
import com.netease.loginapi.http.impl.URSHttpComms;
import com.netease.loginapi.http.tool.UrlTool;
import com.netease.loginapi.image.ImageCompressArgs;
import com.netease.loginapi.image.ImageException;
import com.netease.loginapi.image.ImageResult;
import com.netease.loginapi.image.TaskInput;
import com.netease.loginapi.image.impl.RemoteImageLoader;
import com.netease.loginapi.impl.task.SdkInitTask;
import com.netease.loginapi.library.URSBaseResponse;
import com.netease.loginapi.library.vo.RSdkInit;
import com.netease.urs.android.http.Header;
import com.netease.urs.android.http.HttpGet;
import com.netease.urs.android.http.HttpMethod;
import com.netease.urs.android.http.JsonParameter;
import com.netease.urs.android.http.NameValuePair;
import com.netease.urs.android.http.utils.parameter.library.Parameterizable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * SDK init, API requests with their downgrade chain, and image fetches, each as the SDK runs it,
 * against the stand-in, then the rules they rest on.
 */
public class LoginApiTest extends StandInTestBase {

    /**
     * Path of the init call below the API base; the bad-sign test mounts its own answer under /bad
     * plus this path.
     */
    private static final String INIT_PATH = "/yd/nonlogin/client/initSdk.do";

    @Before
    public void startSdk() {
        URSdk.init(context);
        NEConfig.setApiBase("http://127.0.0.1");
        // Id and key are cleared so each test starts without a pair and init must fetch one.
        NEConfig.setId(null);
        NEConfig.setKey(null);
        server.createContext("/echo", exchange -> {
            InputStream in = exchange.getRequestBody();
            // gzip request bodies are unpacked first, so the echoed body is the plain text that
            // was compressed.
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            String json = "{\"method\":" + JSONObject.quote(exchange.getRequestMethod())
                    + ",\"query\":" + JSONObject.quote(exchange.getRequestURI().getRawQuery())
                    + ",\"body\":" + JSONObject.quote(HttpUtil.readText(in, "UTF-8"))
                    + ",\"sent\":" + JSONObject.quote(exchange.getRequestHeaders().getFirst("X-Sent")) + "}";
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @After
    public void removeEcho() {
        server.removeContext("/echo");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sdkInitFetchesTheSignedPairOnceAndStoresIt() throws Exception {
        Map<String, String> pair = (Map<String, String>) new SdkInitTask().execute();
        // The key from the answer is what NEConfig now holds.
        assertEquals(36, pair.get("id").length());
        assertEquals(pair.get("key"), NEConfig.getKey());

        NEConfig.setId(null);
        NEConfig.setKey(null);
        NEConfig.setApiBase("http://127.0.0.3");
        assertEquals(pair, new SdkInitTask().execute());
    }

    @Test
    public void aWrongSignFailsWith444AndStoresNothing() {
        // Answers with fields whose sign does not match, so the check on it fails.
        answer(server, "/bad" + INIT_PATH, "{\"id\":\"a\",\"key\":\"b\",\"sign\":\"c\"}");
        NEConfig.setApiBase("http://127.0.0.1/bad");
        try {
            new SdkInitTask().execute();
            fail();
        } catch (PretaskException e) {
            // The sign failure arrives as a PretaskException wrapping a URSException with code
            // 444.
            assertEquals(444, ((URSException) e.getCause()).getCode());
        } finally {
            server.removeContext("/bad" + INIT_PATH);
        }
        // Nothing from the rejected answer is kept.
        assertNull(NEConfig.getId());
    }

    @Test
    public void readSendsParamsAndHeadersAndFillsTheWantedClass() throws URSException {
        // Query's user field "a b" goes out form-encoded as user=a+b, and X-Sent reaches the
        // server.
        Echo echo = URSHttp.sync().want(Echo.class).read(HttpMethod.GET, "http://127.0.0.1/echo", new Query());
        assertEquals("GET", echo.method);
        assertEquals("user=a+b", echo.query);
        assertEquals("yes", echo.sent);
        // The marked header is found among the response headers even though the echo handler never
        // sets it, so the SDK adds it on its own side.
        boolean local = false;
        for (Header header : echo.getResponseHeaders()) {
            local |= header.getName().equals("#*URS_LHNP*#trace") && header.getValue().equals("t1");
        }
        assertTrue(local);
    }

    @Test
    public void readPostsFormsAndJsonAndChecksParamsAndAnswers() throws URSException {
        List<NameValuePair> form = Arrays.asList(new NameValuePair("a", "1"), new NameValuePair("b", "x y"));
        // The form is sent gzip-compressed; the handler unpacks it, so the echo shows the plain
        // encoded form.
        Echo echo = URSHttp.sync().want(Echo.class).compress("gzip").read(HttpMethod.POST, "http://127.0.0.1/echo", form);
        assertEquals("POST", echo.method);
        assertEquals("a=1&b=x+y", echo.body);

        // A JSON parameter goes out as the raw body text.
        JsonParameter json = () -> "{\"name\":\"v\"}";
        String text = URSHttp.sync().read(HttpMethod.POST, "http://127.0.0.1/echo", json);
        assertTrue(text.contains("\"body\":\"{\\\"name\\\":\\\"v\\\"}\""));

        // A list holding anything but NameValuePair is rejected with 1003, and a Verifiable answer
        // that fails its check gives 1023.
        assertCode(1003, () -> URSHttp.sync().read(HttpMethod.GET, "http://127.0.0.1/echo",
                Collections.singletonList("not a pair")));
        assertCode(1023, () -> URSHttp.sync().want(Refused.class).read(HttpMethod.GET, "http://127.0.0.1/echo", null));
    }

    @Test
    public void apiHostsGoThroughHttpdnsThenTheLastGoodIp() throws URSException {
        HttpDnsService.getInstance().init(context);
        NEConfig.setApiBase("http://api.login.example");
        // Called with null before the requests, and DowngradeRecord is cleared for both API hosts,
        // so earlier runs leave no last good address.
        new URSHttpComms().onIpsParsed(null);
        DowngradeRecord.forget("api.login.example");
        DowngradeRecord.forget("api2.login.example");

        String url = UrlTool.apiUrl(INIT_PATH);
        RSdkInit init = URSHttp.sync().want(RSdkInit.class).read(HttpMethod.POST, url, null);
        assertTrue(init.validSign());
        assertEquals("127.0.0.1", DowngradeRecord.lastIp().ip);
        assertEquals("api2.login.example", DowngradeRecord.lastIp().host);

        // With the HTTPDNS server unreachable and its cache emptied, the GET still gets a valid
        // signed answer through the last good address recorded above.
        DNSConfig.refreshServerAddresses(servers("127.0.0.3"));
        new URSHttpComms().onIpsParsed(null);
        HttpDnsService.getInstance().clearDNSCache();
        init = URSHttp.sync().want(RSdkInit.class).read(HttpMethod.GET, url, null);
        assertTrue(init.validSign());
    }

    @Test
    public void executeFailsOnAnErrorStatusAndWithoutNetwork() {
        try {
            URSHttp.sync().create().execute(new HttpGet("http://127.0.0.1/missing"));
            fail();
        } catch (Exception e) {
            // A 404 surfaces as code 2016, with the HTTP status as the tag.
            assertEquals(2016, ((URSException) e).getCode());
            assertEquals(404, ((URSException) e).getTag());
        }
        // With no active network the read fails with 2002; Wi-Fi is then restored for the later
        // steps.
        setNetwork(-1);
        assertCode(2002, () -> URSHttp.sync().read(HttpMethod.GET, "http://127.0.0.1/echo", null));
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    @Test
    public void imageIsFetchedToFileAndBitmapWithProgress() throws ImageException {
        List<Float> progress = new CopyOnWriteArrayList<>();
        ImageResult result = new RemoteImageLoader().fetch(
                new TaskInput("http://127.0.0.1/image.png", null, progress::add, null));
        assertEquals(new File("stubs/image.png").length(), new File(result.getPath()).length());
        assertEquals(640, result.getBitmap().getWidth());
        assertEquals(480, result.getBitmap().getHeight());
        // Progress may arrive after fetch returns, hence the wait; the first report is 0.
        await(() -> !progress.isEmpty());
        assertEquals(0f, progress.get(0), 0f);
    }

    @Test
    public void imageFailuresStopAndScaling() throws ImageException {
        try {
            new RemoteImageLoader().fetch(new TaskInput("http://127.0.0.1/missing.png", null, null, null));
            fail();
        } catch (ImageException e) {
            // A 404 becomes an ImageException whose message carries the status.
            assertTrue(e.getMessage().contains("404"));
        }
        RemoteImageLoader stopped = new RemoteImageLoader();
        // A loader stopped before fetching gives null.
        stopped.stop();
        assertNull(stopped.fetch(new TaskInput("http://127.0.0.1/image.png", null, null, null)));

        // With 100×100 limits the 640×480 image comes back at 80×60, a factor of 8 on each side,
        // so the aspect ratio is kept.
        ImageResult small = new RemoteImageLoader().fetch(new TaskInput("http://127.0.0.1/image.png", null, null,
                new ImageCompressArgs(100, 100)));
        assertEquals(80, small.getBitmap().getWidth());
        assertEquals(60, small.getBitmap().getHeight());
    }

    /**
     * Lets the lambdas passed to assertCode throw checked exceptions.
     */
    private interface Call {
        void run() throws Exception;
    }

    private static void assertCode(int code, Call call) {
        try {
            call.run();
            fail();
        } catch (Exception e) {
            // Any exception other than a URSException fails here with a ClassCastException.
            assertEquals(code, ((URSException) e).getCode());
        }
    }

    /**
     * Its fields are filled by name from the echoed JSON through want().
     */
    public static class Echo extends URSBaseResponse {
        String method;
        String query;
        String body;
        String sent;
    }

    /**
     * Its check always fails, which read reports as 1023.
     */
    public static class Refused extends Echo implements Verifiable {
        @Override
        public boolean vertify() {
            return false;
        }
    }

    /**
     * Supplies the user field as a query parameter and the two headers for the echo test.
     */
    static class Query implements Parameterizable, HeaderParameter {
        private final String user = "a b";

        @Override
        public List<Header> getHeaders() {
            return Arrays.asList(new Header("#*URS_LHNP*#trace", "t1"), new Header("X-Sent", "yes"));
        }
    }
}
