/*
 * Stand-in for FinestWebView's com.thefinestartist.finestwebview.FinestWebView
 * (com.thefinestartist:finestwebview), which is not served. The Builder collects the options the
 * app sets and show(url) opens FinestWebViewActivity, the stand-in's own small WebView screen
 * (declared in the app's manifest): a title, the address if showUrl, a loading bar of the given
 * height and the page, with the given opening and closing animations. That screen has no toolbar,
 * icons or divider, so the options for those are taken and have nothing to act on. Only the
 * members the app calls.
 */
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

public class FinestWebView {

    public static class Builder {

        private final Activity activity;
        private String title;
        private boolean showUrl = true;
        private boolean backPressToClose = true;
        private int progressBarHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int openEnter, openExit, closeEnter, closeExit;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder titleDefault(String title) {
            this.title = title;
            return this;
        }

        public Builder toolbarScrollFlags(int flags) {
            return this;
        }

        public Builder gradientDivider(boolean gradientDivider) {
            return this;
        }

        public Builder iconDisabledColorRes(int colorRes) {
            return this;
        }

        public Builder progressBarHeight(int height) {
            this.progressBarHeight = height;
            return this;
        }

        public Builder backPressToClose(boolean backPressToClose) {
            this.backPressToClose = backPressToClose;
            return this;
        }

        public Builder showIconBack(boolean showIconBack) {
            return this;
        }

        public Builder disableIconClose(boolean disableIconClose) {
            return this;
        }

        public Builder showUrl(boolean showUrl) {
            this.showUrl = showUrl;
            return this;
        }

        public Builder setCustomAnimations(int openEnter, int openExit, int closeEnter, int closeExit) {
            this.openEnter = openEnter;
            this.openExit = openExit;
            this.closeEnter = closeEnter;
            this.closeExit = closeExit;
            return this;
        }

        public void show(String url) {
            Intent intent = new Intent(activity, FinestWebViewActivity.class)
                    .putExtra(FinestWebViewActivity.EXTRA_URL, url)
                    .putExtra(FinestWebViewActivity.EXTRA_TITLE, title)
                    .putExtra(FinestWebViewActivity.EXTRA_SHOW_URL, showUrl)
                    .putExtra(FinestWebViewActivity.EXTRA_BACK_PRESS_TO_CLOSE, backPressToClose)
                    .putExtra(FinestWebViewActivity.EXTRA_PROGRESS_BAR_HEIGHT, progressBarHeight)
                    .putExtra(FinestWebViewActivity.EXTRA_CLOSE_ENTER, closeEnter)
                    .putExtra(FinestWebViewActivity.EXTRA_CLOSE_EXIT, closeExit);
            activity.startActivity(intent);
            activity.overridePendingTransition(openEnter, openExit);
        }
    }
}
