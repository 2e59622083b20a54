package com.netease.httpdns.configuration;

/**
 * Built-in HTTPDNS server addresses and port strings that DNSConfig joins into request URLs.
 */
public interface DNSRequestUrl {

    String[] REQUEST_URL = {
            "203.0.113.1",
            "203.0.113.2",
            "203.0.113.3",
            "203.0.113.4",
    };

    String PORT_443 = "443";
    String PORT_80 = "80";

}
