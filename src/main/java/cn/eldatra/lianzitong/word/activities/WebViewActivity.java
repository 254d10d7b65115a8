/*
 * Shows a web page whose URL arrives in the BUNDLE_KEY_URL extra, with JavaScript and DOM storage
 * on and caching off. A loading dialog covers the hidden WebView until onPageFinished makes the
 * page visible and cancels the dialog. The screen closes when the return view is tapped or when an
 * Events.Close is posted on EventBus.
 */
package cn.eldatra.lianzitong.word.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.eldatra.lianzitong.ui.dialog.LoadingDialog;
import cn.eldatra.lianzitong.utils.Events;
import cn.eldatra.lianzitong.word.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WebViewActivity extends AppCompatActivity implements View.OnClickListener {

    private String url;
    private LoadingDialog mLoadingDialog;
    WebView mWebView;
    TextView mReturn;
    /**
     * Extra key under which callers put the page URL.
     */
    public static final String BUNDLE_KEY_URL = "BUNDLE_KEY_URL";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        // This must run before initData, which calls loadUrl on the WebView found here. The dialog
        // is created after loadUrl, and page callbacks arrive later on the main thread, after
        // onCreate has returned.
        initWebViewSettings();
        initData();
        mLoadingDialog = new LoadingDialog(this);
        mLoadingDialog.show();
        mWebView.setVisibility(View.INVISIBLE);
        EventBus.getDefault().register(this);
    }
    private void initWebViewSettings() {
        mReturn = findViewById(R.id.tv_return);
        mReturn.setOnClickListener(this);
        mWebView = findViewById(R.id.common_wb);
        WebSettings settings = mWebView.getSettings();
        settings.setMediaPlaybackRequiresUserGesture(false);
        //允许使用js
        settings.setJavaScriptEnabled(true);
        //允许打开窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        //关闭缩放控件
        settings.setBuiltInZoomControls(false);
        settings.setDomStorageEnabled(true);

        settings.setBlockNetworkImage(false);

        settings.setSupportMultipleWindows(false);

        //设置缓存模式
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setNeedInitialFocus(true);

        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                WebView.HitTestResult hitTestResult = view.getHitTestResult();
                //记录重定向信息
                if (TextUtils.isEmpty(hitTestResult.getExtra()) || hitTestResult.getType() == 0) {
                    Log.e("重定向","重定向: " + hitTestResult.getType() + " && EXTRA（）" + hitTestResult.getExtra() + "------");
                    Log.e("重定向","GetURL: " + view.getUrl() + "\ngetOriginalUrl()" + view.getOriginalUrl());
                    Log.d("重定向","URL: " + url);
                }

                // Returns the default result, so the WebView itself loads the URL.
                return super.shouldOverrideUrlLoading(view, url);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                    // Runs for every finished page, so later navigations also reach it. The
                    // isShowing check keeps cancel from running again.
                    mWebView.setVisibility(View.VISIBLE);
                    if(mLoadingDialog.isShowing()){
                        mLoadingDialog.cancel();
                    }
            }
        });
    }

    protected void initData() {
        Bundle bundle = this.getIntent().getExtras();
        // With no extras, no URL is loaded.
        if (bundle!=null){
            url = bundle.getString(BUNDLE_KEY_URL);
            mWebView.loadUrl(url);
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getEvent(Events.Close close){
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // The dialog is dismissed here so it is not left attached to the destroyed window.
        mLoadingDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        // Only the return view has this listener, so any click here closes the screen.
        finish();
    }
}
