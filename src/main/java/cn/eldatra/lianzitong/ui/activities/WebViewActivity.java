/*
 * Opens the URL passed under BUNDLE_KEY_URL in a JavaScript-enabled WebView with caching off. The
 * page stays hidden behind a loading dialog until onPageFinished reveals it. The activity closes
 * when the return text is tapped or when an Events.Close is posted on EventBus.
 */
package cn.eldatra.lianzitong.ui.activities;

import android.annotation.SuppressLint;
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

import cn.eldatra.lianzitong.ui.R;
import cn.eldatra.lianzitong.ui.dialog.LoadingDialog;
import cn.eldatra.lianzitong.utils.Events;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WebViewActivity extends AppCompatActivity implements View.OnClickListener{
	public static final String BUNDLE_KEY_URL="BUNDLE_KEY_URL";
    private WebView mWebView;
	private TextView mReturn;
    private LoadingDialog mLoadingDialog;
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		// This must run before initData, because it finds the mWebView that loadUrl needs.
		initWebViewSettings();

		initData();

		mLoadingDialog = new LoadingDialog(WebViewActivity.this);
		// Loading is asynchronous, so onPageFinished arrives after onCreate returns, by which time
		// mLoadingDialog exists. With no url extra nothing loads, and the dialog stays until the
		// user taps return.
		mLoadingDialog.show();
		mWebView.setVisibility(View.INVISIBLE);
		EventBus.getDefault().register(this);
	}

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebViewSettings() {
    	mReturn = findViewById(R.id.tv_return);
    	mReturn.setOnClickListener(this);

        mWebView = findViewById(R.id.common_wb);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setMediaPlaybackRequiresUserGesture(false);//加载视频相关
		webSettings.setJavaScriptEnabled(true);//运行JavaScript脚本
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//新窗口打开
		webSettings.setBuiltInZoomControls(false);//正常不显示缩放按钮
		webSettings.setDomStorageEnabled(true);//支持DOM存储
		webSettings.setBlockNetworkImage(false);//开启图片显示
		webSettings.setSupportMultipleWindows(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不要缓存，总是加载网络数据
		webSettings.setNeedInitialFocus(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only writes a log when the hit test has no extra or an unknown type; the loading
				// decision is left to the default behaviour.
				WebView.HitTestResult result = view.getHitTestResult();
				if (TextUtils.isEmpty(result.getExtra()) || result.getType() == WebView.HitTestResult.UNKNOWN_TYPE) {
					Log.e("重定向", "重定向: " + result.getType() + " && EXTRA（）" + result.getExtra() + "------");
					Log.e("重定向", "GetURL: " + view.getUrl() + "\ngetOriginalUrl()"+ view.getOriginalUrl());
					Log.d("重定向","URL: " + url);
				}
				return super.shouldOverrideUrlLoading(view, url);
			}


			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return super.shouldOverrideUrlLoading(view, request);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				try {
					mWebView.setVisibility(View.VISIBLE);
					// onPageFinished can fire more than once for one visit. The isShowing check
					// makes the later calls harmless.
					if (mLoadingDialog.isShowing()) {
						mLoadingDialog.cancel();
					}
				} catch (Exception e) {

				}
			}
		});
	}

	protected void initData() {
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			url = bundle.getString(BUNDLE_KEY_URL);
			mWebView.loadUrl(url);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void getEvent(Events.Close close){
		finish();
		Log.d("WebViewActivity","Events.Close");
	}

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	EventBus.getDefault().unregister(this);
    	// The dialog is dismissed so it does not outlive the activity window, and the WebView is
    	// destroyed to release its resources.
    	mLoadingDialog.dismiss();
    	mWebView.destroy();
    }

	@Override
	public void onClick(View v) {
		// mReturn is the only view registered with this listener, so any click means return.
		finish();
	}
}
