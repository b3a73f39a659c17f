/*
 * A themed screen that loads the URL passed in its intent extras into a WebView created in code.
 * It switches from the layout's loading view to the WebView once the first page finishes.
 * Subclasses can hook page completion through onPageFinishedLoading. While the screen is resumed,
 * a high-priority receiver swallows the notification broadcast.
 */
package com.galrevia.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.galrevia.main.base.CLApplication;
import com.galrevia.main.lib.CLActivity;

public class WebViewActivity extends CLActivity {
    protected String pageUrl;
    protected ViewSwitcher switcher;
    protected WebView webView;
    protected CLApplication mApplication;
    protected Button btnBack;
    protected TextView tvHeaderTitle;
    /**
     * Set after the first onPageFinished callback. It makes the view switch happen once even
     * though WebView reports completion for every later page and redirect.
     */
    protected boolean finished = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mApplication = (CLApplication) getApplication();
        
        Bundle extra = getIntent().getExtras();
        // "url" is the only extra with no fallback. The zoom, scale and viewport extras default to
        // true, 60 and false.
        pageUrl = extra.getString("url");
        String theme = extra.getString("theme");
        String title = extra.getString("headerTitle");
        int initialScale = extra.getInt("initialScale", 60);
        boolean zoom = extra.getBoolean("enableZoom", true);
        boolean wideViewPort = extra.getBoolean("wideViewPort", false);
        // setTheme runs before super.onCreate and setContentView so the chosen style applies to
        // the inflated views. A missing or unknown theme name keeps the manifest theme.
        if (theme != null) {
            if (theme.equalsIgnoreCase("lightblue"))
                setTheme(R.style.Theme_CL_LightBlue);
            else if (theme.equalsIgnoreCase("blue"))
                setTheme(R.style.Theme_CL_Blue);
            else if (theme.equalsIgnoreCase("green"))
                setTheme(R.style.Theme_CL_Green);
            else if (theme.equalsIgnoreCase("orange"))
                setTheme(R.style.Theme_CL_Orange);
            else if (theme.equalsIgnoreCase("yellow"))
                setTheme(R.style.Theme_CL_Yellow);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rewards_details);
        
        switcher = (ViewSwitcher) findViewById(R.id.switcher);
        tvHeaderTitle = (TextView)findViewById(R.id.tvHeaderTitle);
        if (title != null)
            tvHeaderTitle.setText(title);
        btnBack = (Button)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();                
            }
        });
                
        Log.i("CL_WebActivity_Rotation", "Current rotation: " + getApplication().getResources().getConfiguration().orientation);
        
        // The WebView is added after the loading view from the layout, so switcher.showNext moves
        // from loading to content.
        webView = new WebView(getApplicationContext());
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(p);
        switcher.addView(webView);
        webView.getSettings().setUseWideViewPort(wideViewPort);
        webView.setInitialScale(initialScale);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setBuiltInZoomControls(zoom);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view,
                    SslErrorHandler handler, SslError error) {
                // Any SSL certificate error cancels that load instead of proceeding.
                handler.cancel(); 
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                // The hook runs before finished is set, so its check sees false only on the first
                // completed page.
                onPageFinishedLoading();
                finished = true;
            }
            
        });
        Log.i("CL_PageUrl", pageUrl);
        webView.loadUrl(pageUrl);                
    }
    
    /**
     * Overrides that replace this body take over the one-time switch themselves.
     */
    protected void onPageFinishedLoading() {
        // Switch from the loading view to the web view only once
        if (!finished)
            switcher.showNext();
        
    }

    //---------------------------------
    // Broadcast receivers for push notif
    //---------------------------------
    private BroadcastReceiver onNotice= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // abortBroadcast stops the ordered broadcast here, so lower-priority receivers are not
            // reached while this screen is in front.
            abortBroadcast();
        }
    };
  
    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver is registered only between
        // onResume and onPause.
        unregisterReceiver(onNotice);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter i= new IntentFilter(NotificationsService.BROADCAST);
        i.setPriority(2);
        registerReceiver(onNotice, i);
    }
}
