// Stand-in for AgentWeb (not served by any registry here): the page callbacks, as Android's WebView gives them.
package com.just.agentweb;

public class WebChromeClient extends android.webkit.WebChromeClient {
}
