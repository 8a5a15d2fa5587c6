package com.dalsatix.android.gaiagps.lite.util;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * One HTTP client shared by the place searches; it is thread-safe and takes the JVM's proxy
 * settings. Callers consume the response entity themselves.
 */
public class HttpManager {

    private static final HttpClient sHttpClient = ApplicationUtils.getHttpClient();

    private HttpManager() { }

    public static HttpResponse execute(HttpHost host, HttpGet get) throws IOException {
        return sHttpClient.execute(host, get);
    }
}
