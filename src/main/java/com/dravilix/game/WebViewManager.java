/*
 * Manages full-screen WebViews keyed by the path they first load, each tagged with a callback
 * handle. createWebView builds, on the UI thread, a transparent WebView with JavaScript enabled
 * that fades in when a page finishes and forwards load, navigation, back-key and error events to
 * Game with that handle. hideWebView removes and destroys the view and reports it hidden;
 * runJavascript evaluates code and reports the result. Events are dropped when the handle is 0,
 * and each is posted to the UI thread except navigation, which must be answered before the WebView
 * decides whether to load.
 */
package com.dravilix.game;

import android.app.Activity;
import android.os.Build;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public class WebViewManager
{
    Activity _Activity;

    /**
     * Keyed by the path given to createWebView, not the current URL, so navigation inside the page
     * never changes the key; creating the same path again replaces the entry.
     */
    Map<String, WebView> _WebViews;

    public WebViewManager(Activity context)
    {
        _WebViews = new HashMap<>();
        _Activity = context;
    }

    /**
     * Values returned by Game.webViewListenerNavigate; only Cancel blocks a load, and any other
     * value lets it go ahead.
     */
    final static int NavigationResultContinue = 0;
    final static int NavigationResultCancel = 1;

    // create and show webview
    public long createWebView(final String path, final long callback)
    {
        _Activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    WebView webView = new WebView(_Activity);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.loadUrl(path);
                    // The handle rides on the view's tag so each client callback can read it from
                    // the view it is given.
                    webView.setTag(new Long(callback));
                    webView.setBackgroundColor(0x00000000);
                    // Starts fully transparent and is faded in once a page finishes; the clear
                    // background lets the content behind show through.
                    webView.setAlpha(0.0f);

                    webView.setWebViewClient(new WebViewClient()
                    {
                        @Override
                        public void onPageFinished(WebView view, String url) {

                            // Runs for each page that finishes loading, including later
                            // navigations, so loaded can be reported several times per view.
                            webViewListenerLoaded(((Long)view.getTag()).longValue(), url);

                            view.animate()
                                    .alpha(1.0f)
                                    .setDuration(500)
                                    .start();
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            int res = webViewListenerNavigate(((Long)view.getTag()).longValue(), url);
                            // Returning true cancels the load, so only NavigationResultCancel
                            // stops navigation.
                            return res == NavigationResultCancel;

                        }

                        @Override
                        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event)
                        {
                            // Back is reported and left to the WebView by returning false;
                            // returning true for any other key makes the WebView skip it.
                            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                            {
                                webViewListenerBack(((Long)view.getTag()).longValue(), view.getUrl());
                                return false;
                            }
                            return true;
                        }

                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                        {
                            // Reports the URL that failed; the view stays on screen.
                            webViewListenerLoadFailed(((Long)view.getTag()).longValue(), failingUrl);
                        }
                    });

                    webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    // Added full-screen over the activity's current content.
                    _Activity.addContentView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    _WebViews.put(path, webView);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
        return 0;

    }

    // hide webview
    public void hideWebView(final String path)
    {
        _Activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                WebView webView = _WebViews.get(path);
                if(webView != null)
                {
                    // The view is taken out of its parent and the map before hidden is reported,
                    // and the tag is read before destroy.
                    ViewGroup viewGroup = (ViewGroup)webView.getParent();
                    viewGroup.removeView(webView);
                    _WebViews.remove(path);
                    webViewListenerHidden(((Long) webView.getTag()).longValue());
                    webView.destroy();
                }
            }
        });
    }

    // run javascript
    public void runJavascript(final String path, final String code)
    {
        _Activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final WebView webView = _WebViews.get(path);
                if(webView != null)
                {
                    // evaluateJavascript needs KitKat; on older versions the code is not run and
                    // no result is reported.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    {
                        webView.evaluateJavascript(code, new ValueCallback<String>() {

                            @Override
                            public void onReceiveValue(String value)
                            {
                                // value is the evaluation result encoded as JSON, sent with the
                                // page's current URL.
                                webViewListenerJavascriptResult(((Long)webView.getTag()).longValue(), webView.getUrl(), value);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Each listener helper drops the event when the handle is 0 and otherwise posts it to the UI
     * thread.
     */
    private void webViewListenerBack(final long callback, final String url)
    {
        if(callback != 0)
        {
            _Activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    Game.webViewListenerBack(callback, url);
                }
            });

        }
    }

    private void webViewListenerHidden(final long callback)
    {
        if(callback != 0)
        {
            _Activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    Game.webViewListenerHidden(callback);
                }
            });

        }
    }

    private void webViewListenerLoaded(final long callback, final String url)
    {
        if(callback != 0)
        {
            _Activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    Game.webViewListenerLoaded(callback, url);
                }
            });
        }
    }

    void webViewListenerLoadFailed(final long callback, final String url)
    {
        if(callback != 0)
        {
            _Activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    Game.webViewListenerLoadFailed(callback, url);
                }
            });
        }
    }

    /**
     * Called directly, not posted, because shouldOverrideUrlLoading needs the answer before it
     * returns; a 0 handle always continues.
     */
    int webViewListenerNavigate(long callback, final String url)
    {
        if(callback != 0)
        {
            return Game.webViewListenerNavigate(callback, url);
        }
        return NavigationResultContinue;
    }

    void webViewListenerJavascriptResult(final long callback, final String url, final String result)
    {
        if(callback != 0)
        {
            _Activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    Game.webViewListenerJavascriptResult(callback, url, result);
                }
            });
        }
    }
}
