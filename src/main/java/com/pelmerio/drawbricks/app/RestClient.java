/*
 * Shared asynchronous HTTP client that prefixes relative paths with a base URL. The client is
 * built once, in the static initializer with the Conscrypt SSL provider, and all three request
 * methods use it.
 */
package com.pelmerio.drawbricks.app;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

public abstract class RestClient {
    private static final AsyncHttpClient httpClient;

    static {
        AsyncHttpClient.useConscryptSSLProvider();
        httpClient = new AsyncHttpClient();
        // Allows 2 retries with a 1500 ms timeout.
        httpClient.setMaxRetriesAndTimeout(2, 1500);
    }

    public static String getBaseUrl() {
        return !DebugMode.isEnabled(DebugMode.LOCALHOST_COMMUNITY_BUILDINGS)
                ? System.getProperty("drawbricks.server_url", "https://app-server.example/") : "http://10.0.2.2/app/";
    }

    public static void get(String url, TextHttpResponseHandler responseHandler) {
        httpClient.get(getAbsoluteUrl(url), responseHandler);
    }

    /**
     * The params are encoded and appended to the URL after the client's own URL encoding.
     */
    public static void get(String url, RequestParams requestParams, TextHttpResponseHandler responseHandler) {
        httpClient.get(getAbsoluteUrl(url), requestParams, responseHandler);
    }

    public static void post(String url, RequestParams requestParams, TextHttpResponseHandler responseHandler) {
        httpClient.post(getAbsoluteUrl(url), requestParams, responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        // Uses plain concatenation, and both base URLs end in "/". So relative paths must not
        // start with one: "verify_user_account.php?..." is simply appended.
        return getBaseUrl() + relativeUrl;
    }

}
