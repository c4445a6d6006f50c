/*
 * Thin instance wrappers over WebViewCompat for attaching and detaching a web message listener on
 * a WebView under a given JavaScript object name.
 */
package com.iab.omid.library.applovin.utils;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import java.util.Set;

public class i_2 {
   public void a(WebView webView, String jsObjectName) {
      WebViewCompat.removeWebMessageListener(webView, jsObjectName);
   }

   public void a(WebView webView, String jsObjectName, Set<String> allowedOrigins, WebViewCompat.WebMessageListener callback) {
      WebViewCompat.addWebMessageListener(webView, jsObjectName, allowedOrigins, callback);
   }
}
