/*
 * Each postUrl call becomes one string, kept in call order, so tests can compare whole requests.
 */
package com.elravio.soultrainer;

import android.app.Activity;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// Records WebView.postUrl as "url?data", which Robolectric's own ShadowWebView drops
@Implements(WebView.class)
public class PostUrlShadow extends ShadowWebView {

    private final List<String> posts = new ArrayList<>();

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        posts.add(url + "?" + new String(postData, StandardCharsets.UTF_8));
    }

    static List<String> posts(Activity activity) {
        // The list belongs to each WebView's own shadow, reached through main_webView, so posts of
        // separate activities stay apart.
        return ((PostUrlShadow) Shadow.extract(activity.findViewById(R.id.main_webView))).posts;
    }
}
