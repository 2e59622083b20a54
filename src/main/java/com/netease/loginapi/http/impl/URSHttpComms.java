/*
 * Sends login API requests over HTTP and turns the responses into typed results. read() converts
 * the parameter object into name-value pairs or an entity, then routes it through get() or post().
 * Both build a request and hand it to execute(), which runs the attempt loop. For hosts that
 * DowngradeRecord marks as downgradable, execute first tries the IP saved from an earlier success,
 * then swaps in an HTTPDNS-resolved IP while keeping the original name in a "host" header, and
 * retries while the retry helper allows. HTTPDNS answers arrive asynchronously through onIpsParsed
 * into a static list that every instance shares under the class lock, so a lookup only sees
 * answers parsed before it.
 */
package com.netease.loginapi.http.impl;

import android.content.Context;
import android.text.TextUtils;

import com.netease.httpdns.HttpDnsService;
import com.netease.httpdns.listener.MultHttpDnsListener;
import com.netease.httpdns.module.DomainInfo;
import com.netease.loginapi.NEConfig;
import com.netease.loginapi.URSdk;
import com.netease.loginapi.expose.Reserved;
import com.netease.loginapi.expose.URSAPI;
import com.netease.loginapi.expose.URSException;
import com.netease.loginapi.expose.Verifiable;
import com.netease.loginapi.http.DowngradeRecord;
import com.netease.loginapi.http.HeaderParameter;
import com.netease.loginapi.http.HttpComms;
import com.netease.loginapi.http.HttpRetryHelper;
import com.netease.loginapi.http.ResponseReader;
import com.netease.loginapi.http.URSHttp;
import com.netease.loginapi.http.reader.DefaultReader;
import com.netease.loginapi.http.tool.UrlTool;
import com.netease.loginapi.library.URSBaseResponse;
import com.netease.loginapi.util.Commons;
import com.netease.loginapi.util.IpUtil;
import com.netease.loginapi.util.NetworkChecker;
import com.netease.loginapi.util.SdkLogger;
import com.netease.loginapi.util.Trace;
import com.netease.urs.android.http.Header;
import com.netease.urs.android.http.HttpConfig;
import com.netease.urs.android.http.HttpEntity;
import com.netease.urs.android.http.HttpExecutor;
import com.netease.urs.android.http.HttpGet;
import com.netease.urs.android.http.HttpMethod;
import com.netease.urs.android.http.HttpPost;
import com.netease.urs.android.http.HttpRequest;
import com.netease.urs.android.http.HttpResponse;
import com.netease.urs.android.http.JsonParameter;
import com.netease.urs.android.http.NameValuePair;
import com.netease.urs.android.http.entity.JsonEntity;
import com.netease.urs.android.http.entity.StringEntity;
import com.netease.urs.android.http.entity.UrlEncodedFormEntity;
import com.netease.urs.android.http.protocol.StatusLine;
import com.netease.urs.android.http.utils.parameter.ParameterUtil;
import com.netease.urs.android.http.utils.parameter.library.Parameterizable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the HTTPDNS listener, so each instance that triggers a lookup also receives
 * the parsed IP lists.
 */
public class URSHttpComms implements MultHttpDnsListener, Reserved, HttpComms {

    /**
     * Used as the log tag by reportRetryLog whenever the retry helper produced a non-empty log.
     */
    private static final String TAG_RECONNECT_SUCCEED = "HTTP_RETRY"; // 失败重连后成功

    // 最大尝试次数
    private static final int MAX_RETRY_TIMES = 10;
    private HttpExecutor mHttpExecutor;
    /**
     * Shared by all instances and read or replaced only while holding the URSHttpComms.class lock;
     * it stays null until the first onIpsParsed callback, and until then lookups return "".
     */
    private static List<DomainInfo> listHttpDNS;
    /**
     * Supplies the caller id, extra request headers, the response reader and the compression
     * setting; the single-argument and no-argument constructors pass it through or leave it null.
     */
    private URSHttp.HttpCommsBuilder mBuilder;

    public URSHttpComms() {
        this(null, null);
    }

    public URSHttpComms(URSHttp.HttpCommsBuilder builder) {
        this(null, builder);
    }

    public URSHttpComms(HttpConfig config, URSHttp.HttpCommsBuilder builder) {
        mHttpExecutor = new HttpExecutor(config);
        mBuilder = builder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T read(HttpMethod method, String URL, Object param)
            throws URSException {
        // The resolved API value is used only in trace and failure log messages.
        URSAPI api = URSAPI.from(mBuilder.getFrom());
        Trace.p(this.getClass(), "Requesting[%s]", api);
        // Header splitting runs before the request so that the non-local headers are already on
        // the builder when execute adds the builder's headers.
        final List<Header> localHeaders = addHeadersFromParamAndReturnLocalHeaders(param);

        HttpResponse response = null;
        try {
            // Normalisation: a Parameterizable becomes name-value pairs, an empty list becomes a
            // fresh typed empty list, a JsonParameter becomes a JsonEntity, and null becomes an
            // empty list. Any other object passes through unchanged and is accepted only by POST,
            // and only if it is an HttpEntity.
            if (param != null) {
                if (param instanceof Parameterizable) {
                    param = ParameterUtil.toNameValuePairs((Parameterizable) param);
                } else if (param instanceof List<?>) {
                    List<?> list = (List<?>) param;
                    if (list.size() == 0) {
                        param = new ArrayList<NameValuePair>(0);
                    } else if (!(list.get(0) instanceof NameValuePair)) {
                        throw URSException.ofIO(1003,
                                "http query parameter must be instanceof List<NameValuePair>");
                    }
                } else if (param instanceof JsonParameter) {
                    param = new JsonEntity((JsonParameter) param);
                }
            } else {
                param = new ArrayList<NameValuePair>(0);
            }

            switch (method) {
                case POST: {
                    HttpEntity entity;
                    // Example: a list holding a=1 and b=2 becomes a form-encoded body in the
                    // executor's configured charset, while a JsonEntity from the step above takes
                    // the HttpEntity branch.
                    if (param instanceof List) {
                        entity = new UrlEncodedFormEntity(
                                (List<NameValuePair>) param,
                                mHttpExecutor.getConfig().getCharset()
                        );
                    } else if (param instanceof HttpEntity) {
                        entity = (HttpEntity) param;
                    } else {
                        throw URSException.ofIO(1003, "Invalid parameter for POST");
                    }
                    response = post(URL, entity);
                    break;
                }
                case GET: {
                    if (!(param instanceof List)) {
                        throw URSException.ofIO(1003, "Invalid parameter for GET");
                    }
                    response = get(URL, (List<NameValuePair>) param);
                    break;
                }
                // Methods other than GET and POST send nothing, leaving the response null, so read
                // returns null.
                default: {
                    break;
                }
            }

            // Also covers execute running out of attempts and returning null.
            if (response == null) return null;

            // Local headers are attached to the response rather than sent, so the reader can see
            // them even though the server never did.
            appendLocalHeadersIntoResponse(localHeaders, response);

            // 读数据
            T result = (T) pickReader(response, mBuilder).read(mBuilder, response);
            // 校验数据是否合法
            if (result instanceof Verifiable && !((Verifiable) result).vertify()) {
                throw URSException.ofIO(1023, "解析返回数据失败");
            }
            if (result instanceof URSBaseResponse) {
                ((URSBaseResponse) result).setResponseHeaders(response.getAllHeaders());
            }

            return result;
        } catch (Exception e) {
            // Every failure is converted to URSException and rethrown; business-type errors skip
            // the failure log.
            URSException ex = URSException.from(e);
            if (ex.getType() != URSException.TYPE_BUSINESS) {
                SdkLogger.e("API FAIL", ex.getCode(), api.toString() + ":" + e.getMessage());
            }
            throw ex;
        } finally {
            // The response is closed on every path once the reader has finished, so the returned
            // result must not depend on the response stream.
            if (response != null) response.close();
        }
    }


    ///将head参数中本地定义的头拿出来(以#*URS_LHNP*#头的是本地定义头)，存到localHeaders中
    private List<Header> addHeadersFromParamAndReturnLocalHeaders(Object param) {
        // Headers whose name starts with the local prefix are returned to be copied onto the
        // response. All other named headers go onto the builder, and headers with a null name are
        // dropped. With no builder, or a parameter that is not a HeaderParameter, the list comes
        // back empty.
        List<Header> localHeaders = new ArrayList<Header>(8);
        if (mBuilder != null && param instanceof HeaderParameter) {
            for (Header header : ((HeaderParameter) param).getHeaders()) {
                if (header.getName() == null) continue;
                if (header.getName().startsWith("#*URS_LHNP*#")) {
                    localHeaders.add(header);
                } else {
                    mBuilder.addHeader(header.getName(), header.getValue());
                }
            }
        }
        return localHeaders;
    }

    private void appendLocalHeadersIntoResponse(List<Header> localHeaders, HttpResponse response) {
        for (Header header : localHeaders) {
            response.addHeader(header.getName(), header.getValue());
        }
    }

    private ResponseReader pickReader(HttpResponse response,
                                      URSHttp.HttpCommsBuilder builder) {
        // A new DefaultReader is created on each call when the builder has no reader.
        if (builder.getReader() == null) {
            return new DefaultReader();
        } else {
            return builder.getReader();
        }
    }


    /**
     * 通过HTTPDNS替换IP地址
     *
     * @param request 请求
     * @return 返回替换的IP
     */
    private String replaceHostWithHTTPDNS(HttpRequest request) {
        try {
            URL originUrl = request.getURL();
            // Checked before any change, so a non-downgradable host keeps its URL and gets no
            // extra host header.
            if (!DowngradeRecord.isDowngradable(originUrl.getHost())) {
                // 需要提前判断，否则可能会多加host。
                return "";
            }
            String httpDnsIp = getHTTPDNSIp(request.getURL().getHost());
            if (!TextUtils.isEmpty(httpDnsIp)) {
                request.setURL(new URL(originUrl.getProtocol(), httpDnsIp, originUrl.getPort(), originUrl.getFile()));
                request.addHeader("host", originUrl.getHost());

                // Records which IP stands in for the host in DowngradeRecord.
                DowngradeRecord.putStandIn(originUrl.getHost(), httpDnsIp);
                return httpDnsIp;
            }
        } catch (Exception e) {
        } catch (Throwable e) {
            Trace.p(this.getClass(), "none 'com.netease.na.httpdns:httpdns:x.x.x'");
        }

        return "";
    }

    /**
     * Returns null when no complete last host and IP pair exists or the URL cannot be rebuilt,
     * which tells execute to mark the last IP as tried. A non-2xx status closes the response and
     * throws, and execute treats that as a failure to undo.
     */
    private HttpResponse requestWithLastIp(HttpRequest request) throws Exception {
        //请求上一次网络连接的ip
        DowngradeRecord.LastIp lastIpInfo = DowngradeRecord.lastIp();
        if (lastIpInfo == null || TextUtils.isEmpty(lastIpInfo.host) || TextUtils.isEmpty(lastIpInfo.ip)) {
            return null;
        }
        if (!replaceHost(request, lastIpInfo.ip)) {
            return null;
        }

        // 设置Host不需要判断是否已经设置过，如果设置过重新设置。
        request.addHeader("host", lastIpInfo.host);

        HttpResponse response = null;
        if (NEConfig.SDK_DEBUG) {
            URSHttpLog.addLog(request.getURL().toString());
        }

        // 开启request header打印
        response = getHttpExecutor().addExtraHeaders(mBuilder.getHeaders())
                .execute(request.enableHeaderPrint());
        StatusLine statusLine = response.getStatusLine();
        // Only statuses from 200 to 299 count as success; for example, 302 and 404 both throw code
        // 2016 with the status as tag.
        if (statusLine.getStatusCode() < 200 || statusLine.getStatusCode() >= 300) {
            response.close();
            throw URSException.ofIO(2016, "[" + statusLine.getStatusCode() + "]" + statusLine.getReasonPhrase())
                    .setTag(statusLine.getStatusCode());
        }
        return response;
    }

    /**
     * Returns false and leaves the request untouched when the IP is empty or the rebuilt URL is
     * malformed.
     */
    private boolean replaceHost(HttpRequest request, String ip) {
        if (TextUtils.isEmpty(ip)) return false;

        URL originUrl = request.getURL();
        try {
            request.setURL(new URL(originUrl.getProtocol(), ip, originUrl.getPort(), originUrl.getFile()));
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * 执行Http请求，封装了网络请求重试、上网检测、异常处理、HTTPDNS等逻辑。
     *
     * @param request 请求
     * @return HttpResponse，需要调用方去关闭；超过最大尝试次数时返回null
     * @throws URSException 在请求过程中遇到的异常，将包装为本异常进行返回。
     **/
    @Override
    public HttpResponse execute(HttpRequest request) throws URSException {

        // Incremented in the loop condition, so it counts attempts started; the finally block uses
        // a value above 1 to detect that more than one attempt began.
        int retryCount = 0;
        URL originUrl;
        // The helper is given a primary host and alternative hosts, and canRetry decides which
        // failures earn another attempt.
        HttpRetryHelper retryHelper = new HttpRetryHelper("api2.login.example",
                new String[]{"api.login.example", "api-v6.login.example", "10.165.124.34"});
        try {
            // Computed once from the host the caller passed in, before any IP replacement.
            boolean shouldDownGrade = DowngradeRecord.isDowngradable(request.getURL().getHost());
            // 是否已经尝试过上一次请求的IP
            boolean lastIpTried = false;
            // 本优先，用上一次请求的结果，来请求数据。
            while (retryCount++ < MAX_RETRY_TIMES) {
                try {
                    Context context = URSdk.getContext();
                    if (context != null && !NetworkChecker.isConnected(context)) {
                        throw URSException.ofRuntime(2002, "网络不可用");
                    }
                    // Captured at the start of each attempt; used to restore the host after a
                    // failed last-IP attempt and as the key for saveLastIp.
                    originUrl = request.getURL();
                    // 通过上次请求，请求网络。
                    if (shouldDownGrade && !lastIpTried) {
                        try {
                            HttpResponse response = requestWithLastIp(request);
                            if (response == null) {
                                // 表示没有上次请求。
                                lastIpTried = true;
                            } else {
                                return response;
                            }
                        } catch (Exception e) {
                            // Undoes the last-IP attempt: restores the host in the URL, removes
                            // the host header and forgets the record for that host. The attempt
                            // still counts toward the ten but bypasses the retry helper.
                            lastIpTried = true;
                            replaceHost(request, originUrl.getHost());
                            Header hostHeader = request.getLastHeader("host");
                            request.removeHeader(hostHeader);

                            if (hostHeader != null)
                                DowngradeRecord.forget(hostHeader.getValue());

                            continue;
                        }
                    }

                    String httpDnsIp = "";

                    if (shouldDownGrade) {
                        // 通过内存中的httpdns解析请求
                        try {
                            // Stays "" when HTTPDNS has no cached answer, and the request then
                            // goes to the unchanged host.
                            httpDnsIp = replaceHostWithHTTPDNS(request);
                        } catch (Throwable ignored) {
                        }
                    }

                    if (Trace.isLogoutEnabled(5, null)) {
                        Trace.p(this.getClass(), "请求[%s(%s)]", request.getURL(), Commons.getHostIP(request.getURL().getHost()));
                    }
                    HttpResponse response = null;

                    if (NEConfig.SDK_DEBUG && shouldDownGrade) {
                        URSHttpLog.addLog(request.getURL().toString());
                    }

                    // 开启request header打印
                    response = getHttpExecutor().addExtraHeaders(mBuilder.getHeaders())
                            .execute(request.enableHeaderPrint());
                    StatusLine statusLine = response.getStatusLine();
                    if (statusLine.getStatusCode() < 200 || statusLine.getStatusCode() >= 300) {
                        response.close();
                        throw URSException.ofIO(2016, "[" + statusLine.getStatusCode() + "]" + statusLine.getReasonPhrase())
                                .setTag(statusLine.getStatusCode());
                    }
                    // Pairs the attempt's starting host with the HTTPDNS IP, which may be ""; an
                    // empty IP makes the next requestWithLastIp return null.
                    DowngradeRecord.saveLastIp(originUrl.getHost(), httpDnsIp);

                    return response;
                } catch (Exception e) {
                    URSException ursException = URSException.from(e);
                    // Only downgradable hosts retry, and only when the helper allows it; every
                    // other failure is thrown at once.
                    if (shouldDownGrade && retryHelper.canRetry(request, e)) {
                        // Only the first failure is logged with code -21; every retried failure is
                        // logged as an API failure.
                        if (retryCount == 1) {
                            //后面几次不做打点处理
                            SdkLogger.e(URSHttpComms.class, -21, e);
                        }
                        SdkLogger.e("API FAIL", ursException);
                        continue;
                    }
                    throw ursException;
                }
            }
        } finally {
            // Logs a retry success only when more than one attempt began and the helper reports
            // success; the retry log is reported on every exit, including thrown ones.
            if (retryCount > 1 && retryHelper.getRetryResult()) {
                SdkLogger.e(URSHttpComms.class, -22, "RetrySuccess");
            }
            reportRetryLog(retryHelper);
        }
        // Reached only when all ten attempts ended in a continue.
        return null;
    }

    private void reportRetryLog(HttpRetryHelper retryHelper) {
        try {
            String logs = retryHelper.toString();
            if (!TextUtils.isEmpty(logs)) {
                Trace.p(this.getClass(), "重试日志：%s", logs);
                SdkLogger.e(TAG_RECONNECT_SUCCEED, -20, logs);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Starts a background resolve on every call but answers from the cache filled by earlier
     * callbacks, so a first lookup usually returns "".
     */
    private String getHTTPDNSIp(String host) {
        //异步预解析HTTPDNS，同步返回缓存中的IP
        try {
            // The IPv6 choice picks which name to resolve and is passed to toUrlHost to format the
            // returned IP.
            final boolean isIPV6 = (NEConfig.isUseIpv6() && IpUtil.hasGlobalIpv6());
            if (TextUtils.isEmpty(host)) return "";

            final ArrayList<String> hosts = new ArrayList<String>();
            // Resolves the IPv6 host only when IPv6 is enabled in NEConfig and the device has a
            // global IPv6 address.
            hosts.add(isIPV6 ? "api-v6.login.example" : "api.login.example");
            hosts.add("api2.login.example");

            // 异步请求
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpDnsService.getInstance().getMultIpsWithAsync(hosts, URSHttpComms.this);
                    } catch (Exception e) {
                    }
                }
            }, "URSHttpComms-thread").start();

            //同步取已解析且有TTL的缓存
            synchronized (URSHttpComms.class) {
                // Shares the class lock with onIpsParsed, so the list cannot be swapped mid-scan.
                return IpUtil.toUrlHost(isIPV6, getFirstDNSIp(listHttpDNS, host));
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * 需要从缓存中获取第一条数据
     *
     * @param host 域名
     * @return 第一项可用IP
     */
    String getFirstDNSIp(List<DomainInfo> listDomainInfos, String host) {
        // Returns the first IP of the first entry matching the host whose TTL is positive, whose
        // cache has not expired and whose IP list is non-empty. Otherwise, or on any exception, it
        // returns "".
        if (TextUtils.isEmpty(host) || listDomainInfos == null) return "";

        try {
            for (DomainInfo domainInfo : listDomainInfos) {
                // Example: for entries (h, ttl 0) and (h, ttl 60, [a, b]), the first is skipped
                // and a is returned.
                if (domainInfo.getHost().equals(host)
                        && domainInfo.getTtl() > 0
                        && !domainInfo.isCacheExpires()
                        && domainInfo.getIps().size() > 0) {
                    return domainInfo.getIps().get(0);
                }
            }
        } catch (Exception e) {
        }

        return "";
    }

    @Override
    public void onIpsParsed(final List<DomainInfo> domainInfos) {
        //缓存解析结果
        synchronized (URSHttpComms.class) {
            // Replaces the whole list rather than merging, so results for names missing from a
            // later callback disappear from the cache.
            listHttpDNS = domainInfos;
        }
    }


    @Override
    public HttpResponse get(String url, List<NameValuePair> params)
            throws URSException {
        try {
            // Parameters are appended to the URL as a query string before execute runs.
            return execute(new HttpGet(UrlTool.appendQuery(url, params)));
        } catch (Exception ex) {
            URSException.throwError(ex);
            return null;
        }
    }

    @Override
    public HttpResponse post(String url, HttpEntity entity)
            throws URSException {
        try {
            HttpPost post = new HttpPost(url);
            // 如果是字符串, 且需要压缩, 则进行数据压缩
            if (entity instanceof StringEntity &&
                    mBuilder.getCompress() != null) {
                ((StringEntity) entity).enableCompress(mBuilder.getCompress());
            }
            post.setHttpEntity(entity);
            return execute(post);
        } catch (Exception ex) {
            URSException.throwError(ex);
            return null;
        }
    }

    @Override
    public void setHttpConfig(HttpConfig config) {
        // Changes the charset that read uses for later form-encoded POST bodies.
        mHttpExecutor.setConfig(config);
    }

    @Override
    public HttpExecutor getHttpExecutor() {
        return mHttpExecutor;
    }

}
