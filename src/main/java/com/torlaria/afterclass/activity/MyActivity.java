/*
 * Web page screen with a back-arrow action bar that loads the URL from the shelvesUrl extra under
 * the title from the title extra. A progress dialog is shown before loading and dismissed when a
 * page finishes. The WebChromeClient subclass swaps the WebView for a container when the page asks
 * for a custom, fullscreen view. Back presses, onStop and that client share the mCustomView field
 * to undo the swap. Back first leaves the custom view, then steps back through web history, then
 * finishes; the action-bar arrow finishes at once through myfinish.
 */
package com.torlaria.afterclass.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.view.CustomProgressDialog;

public class MyActivity extends Activity implements View.OnClickListener {

	private CustomProgressDialog pdialog = null;
	/**
	 * Page address from the shelvesUrl extra; a null or empty value shows a toast and loads
	 * about:blank instead.
	 */
	private String shelevsUrl = null;

	private WebView webView;
	private FrameLayout customViewContainer;
	private WebChromeClient.CustomViewCallback customViewCallback;
	/**
	 * Custom view currently shown over the page, or null; while it is non-null the WebView is
	 * hidden.
	 */
	private View mCustomView;
	private myWebChromeClient mWebChromeClient;
	private myWebViewClient mWebViewClient;

	private RelativeLayout actionbar = null;
	private Button actionBarleftBtn = null;
	private TextView titleText = null;
	private LinearLayout searchLayout = null;
	private Button rightBtn = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actiivty_webview_layout);
		actionbar = (RelativeLayout) findViewById(R.id.activity_my_practice_bar);
		rightBtn = (Button) actionbar.findViewById(R.id.action_bar_right_btn);
		actionBarleftBtn = (Button) actionbar
				.findViewById(R.id.action_bar_left_btn);
		titleText = (TextView) actionbar.findViewById(R.id.action_bar_title_text);
		searchLayout = (LinearLayout) actionbar
				.findViewById(R.id.action_bar_edit_layout);
		titleText.setText(getIntent().getStringExtra("title") + "");
		titleText.setVisibility(View.VISIBLE);
		searchLayout.setVisibility(View.GONE);
		rightBtn.setVisibility(View.GONE);

		reSetLeftDrawable(R.drawable.back_bg);
		actionBarleftBtn.setText("");
		actionBarleftBtn.setOnClickListener(this);

		shelevsUrl = getIntent().getStringExtra("shelvesUrl");
		// Shown before loading and not cancellable by an outside touch; onPageFinished dismisses
		// it.
		pdialog = new CustomProgressDialog(this);
		pdialog.setCanceledOnTouchOutside(false);
		pdialog.show();
		customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);
		webView = (WebView) findViewById(R.id.webView);
		mWebChromeClient = new myWebChromeClient();
		webView.setWebChromeClient(mWebChromeClient);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSaveFormData(true);
		mWebViewClient = new myWebViewClient();
		webView.setWebViewClient(mWebViewClient);
		if (shelevsUrl != null && !shelevsUrl.equals("")) {
			webView.loadUrl(shelevsUrl);
		} else {
			Toast.makeText(MyActivity.this, "图书资源地址不合法", Toast.LENGTH_SHORT)
					.show();
			webView.loadUrl("about:blank");
		}
	}

	public boolean inCustomView() {
		return (mCustomView != null);
	}

	public void hideCustomView() {
		mWebChromeClient.onHideCustomView();
	}

	class myWebChromeClient extends WebChromeClient {
		private Bitmap mDefaultVideoPoster;
		private View mVideoProgressView;

		@Override
		public void onShowCustomView(View view, int requestedOrientation,
				CustomViewCallback callback) {
			onShowCustomView(view, callback);
		}

		/**
		 * Only one custom view at a time: a request that arrives while one is shown is refused at
		 * once through its callback.
		 */
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			} else {
				mCustomView = view;
				// Hides the page and shows the container holding the custom view; the callback is
				// kept so onHideCustomView can report the exit.
				webView.setVisibility(View.GONE);
				customViewContainer.setVisibility(View.VISIBLE);
				customViewContainer.addView(view);
				customViewCallback = callback;
			}
		}

		@Override
		public View getVideoLoadingProgressView() {
			// Inflated once and reused for every later video load.
			if (mVideoProgressView == null) {
				LayoutInflater inflater = LayoutInflater.from(MyActivity.this);
				mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
			}
			return mVideoProgressView;
		}

		@Override
		public void onHideCustomView() {
			super.onHideCustomView();
			// Restores the page, removes the custom view, then tells the page through the saved
			// callback; does nothing if no custom view is shown.
			if (mCustomView != null) {
				webView.setVisibility(View.VISIBLE);
				customViewContainer.setVisibility(View.GONE);
				mCustomView.setVisibility(View.GONE);
				customViewContainer.removeView(mCustomView);
				customViewCallback.onCustomViewHidden();
				mCustomView = null;
			}
		}

		/**
		 * Cancels the load on any certificate error.
		 */
		public void onReceivedSslError(WebView view,
				SslErrorHandler handler, SslError error) {
			handler.cancel();
		}
	}

	class myWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Dismisses the progress dialog after a page load unless the activity is finishing.
			if (MyActivity.this == null || MyActivity.this.isFinishing()) {
				return;
			}
			if (pdialog != null && pdialog.isShowing()) {
				pdialog.dismiss();
			}
		}

		@Override
		public void onReceivedSslError(WebView view,
				SslErrorHandler handler, SslError error) {
			// 证书无效时不继续加载
			handler.cancel();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (webView != null) {
			webView.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (webView != null) {
			webView.onResume();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen ends any custom view so it is not still attached when the activity
		// returns.
		if (inCustomView()) {
			hideCustomView();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled in order: close the custom view, else go back in web history, else
		// finish with a slide animation and still pass the key on.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (inCustomView()) {
				hideCustomView();
				return true;
			} else if ((mCustomView == null) && webView.canGoBack()) {
				webView.goBack();
				return true;
			} else {
				overridePendingTransition(android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pdialog != null && pdialog.isShowing()) {
			pdialog.dismiss();
		}
	}

	/**
	 * 设置左边btn的图片
	 * 
	 * @param rid
	 */
	private void reSetLeftDrawable(int rid) {
		// Bounds are set by hand because setCompoundDrawables needs them; the drawable's minimum
		// size is used.
		Drawable leftDrawable = getResources().getDrawable(rid);
		leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(),
				leftDrawable.getMinimumHeight());
		actionBarleftBtn.setCompoundDrawables(leftDrawable, null, null, null);
	}

	@Override
	public void onClick(View v) {
		// The arrow skips the back-key sequence and closes the screen directly, even when there is
		// web history.
		if (v == actionBarleftBtn) {
			myfinish();
		}
	}

	/**
	 * Reloads the page, drops every view and client reference, dismisses the dialog, then finishes
	 * with the slide-back animation and requests a garbage collection.
	 */
	private void myfinish() {
		if (webView != null) {
			webView.reload();
		}
		webView = null;
		customViewContainer = null;
		customViewCallback = null;
		mCustomView = null;
		mWebChromeClient = null;
		mWebViewClient = null;
		if (pdialog != null && pdialog.isShowing()) {
			pdialog.dismiss();
		}
		pdialog = null;
		shelevsUrl = null;
		actionbar = null;
		actionBarleftBtn = null;
		titleText = null;
		searchLayout = null;
		rightBtn = null;
		this.finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}

}
