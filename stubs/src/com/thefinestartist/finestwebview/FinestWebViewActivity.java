/*
 * The screen of the FinestWebView stand-in (see FinestWebView): a platform WebView under a title,
 * built in code. Links open inside it; with backPressToClose false, the back key first goes back
 * through the pages seen, then closes the screen.
 */
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Reads its settings from the launching intent's extras, builds a vertical layout in code where
 * the WebView takes the leftover height through weight 1, shows the loading bar only while
 * progress is below 100, and applies the closing animations in finish, so every close that goes
 * through finish uses them.
 */
public class FinestWebViewActivity extends Activity {

    static final String EXTRA_URL = "url";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_SHOW_URL = "showUrl";
    static final String EXTRA_BACK_PRESS_TO_CLOSE = "backPressToClose";
    static final String EXTRA_PROGRESS_BAR_HEIGHT = "progressBarHeight";
    static final String EXTRA_CLOSE_ENTER = "closeEnter";
    static final String EXTRA_CLOSE_EXIT = "closeExit";

    private WebView webView;
    private boolean backPressToClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String url = intent.getStringExtra(EXTRA_URL);
        backPressToClose = intent.getBooleanExtra(EXTRA_BACK_PRESS_TO_CLOSE, true);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setTextSize(20);
        title.setPadding(pad, pad, pad, pad / 2);
        title.setText(intent.getStringExtra(EXTRA_TITLE));
        root.addView(title);

        if (intent.getBooleanExtra(EXTRA_SHOW_URL, true)) {
            TextView address = new TextView(this);
            address.setPadding(pad, 0, pad, pad / 2);
            address.setText(url);
            root.addView(address);
        }

        final ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        root.addView(progress, ViewGroup.LayoutParams.MATCH_PARENT,
                intent.getIntExtra(EXTRA_PROGRESS_BAR_HEIGHT, 0));

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress(newProgress);
                progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.INVISIBLE);
            }
        });
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (!backPressToClose && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(getIntent().getIntExtra(EXTRA_CLOSE_ENTER, 0),
                getIntent().getIntExtra(EXTRA_CLOSE_EXIT, 0));
    }
}
