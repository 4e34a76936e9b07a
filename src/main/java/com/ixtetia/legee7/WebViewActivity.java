/*
 * Shows the page named by the "URL" intent extra in a WebView. Every link is kept inside the view,
 * and downloads go to whatever app handles ACTION_VIEW. Caching is off, and the start URL is
 * reloaded on every onResume. Back steps through the WebView's history before leaving.
 * progressDialog is not created here; it is only dismissed when a page finishes or a download
 * starts.
 */
package com.ixtetia.legee7;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends EltadorBaseActivity{
    private WebView webView;

    String URL;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Intent it = getIntent();
        // The extra is required, since it is dereferenced on the next lines.
        URL = it.getStringExtra("URL");

        Log.d("8888","URL=" + URL);
        // A URL containing "hobotvideo" unlocks all orientations and hides the status bar.
        if(URL.contains("hobotvideo")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // requestFeature must come before setContentView. Calling it afterwards throws
        // AndroidRuntimeException.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE); // 无title
        setContentView(R.layout.activity_webview);
        webView = (WebView)findViewById(R.id.webView1);

        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // This second call overrides the first, so ON_DEMAND is the setting left in place.
        webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

        // This client is replaced by the one set further down.
        webView.setWebViewClient(new WebViewClient());//设置Web视图
        webView.getSettings().setJavaScriptEnabled(true);

        // Together with clearing the cache and history, each load fetches fresh content and leaves
        // no back stack from earlier sessions.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearCache(true);
        webView.clearHistory();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("8888"," shouldOverrideUrlLoading:  " + url );
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("8888"," onPageFinished:  " + url );
                System.out.println("on finish");
                // Guarded so a dialog that is already closed is not dismissed again.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors are only logged; the progress dialog is not dismissed here.
                Log.d("8888"," onPageFinished:  " + error.toString() );
            }
        });
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
                Log.d("8888"," onDownloadStart:  " + url );
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The download URL goes to whichever app handles ACTION_VIEW. With no such app,
                // startActivity throws ActivityNotFoundException.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("8888"," onResume:  " );
        webView.onResume();
        // Reloads the starting URL on every resume, including the return after a download intent.
        // The page therefore restarts at URL rather than where the user was.
        webView.loadUrl(URL);
    }

    @Override
    public void onBackPressed() {
        if(webView.canGoBack()){
            webView.goBack();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public void onPause(){
        super.onPause() ;
        webView.onPause();
    }

    /**
     * Only called when the activity handles configuration changes itself. Here it just logs the
     * new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            Log.d("8888", "onConfigurationChanged: landscape");

        }else{
            Log.d("8888"," onConfigurationChanged: portrait");
        }

    }

    boolean bFirst = true;
}
