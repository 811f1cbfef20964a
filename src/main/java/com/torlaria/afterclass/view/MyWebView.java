/*
 * Renders a question's HTML body in a non-zooming WebView without scroll bars. Construction
 * applies the settings and clients; loadHtmlContent2 strips inline styles and image sizes from the
 * question HTML, wraps it in a page whose CSS caps images at the view width, and when offline
 * rewrites the remote resource base URL to a local image folder before loading. loadUrl() instead
 * loads a bundled asset page with this view exposed to its script.
 */
package com.torlaria.afterclass.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.configs.GlobalPar;
import com.torlaria.afterclass.model.ParentQuestion;
import com.torlaria.afterclass.util.APPUtil;
import com.torlaria.afterclass.util.MyTextUtil;

import java.io.File;

public class MyWebView extends WebView {

	private String video = "<video "
			+ "src=\"file://sdcard/manhua01.mp4\" "
			+ "width=\"320\" height=\"240\" "
			+ "autoplay=\"true\" "
			+ "controls=\"controls\" "
			+ "></video>" + "<br/>";

	private Context context;

	@SuppressLint("NewApi")
	public MyWebView(Context context, AttributeSet attrs, int defStyle,
			boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
		this.context = context;

		webViewSetting();
	}

	public MyWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;

		webViewSetting();
	}

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		webViewSetting();
	}

	public MyWebView(Context context) {
		// context is kept here as well. loadHtmlContent2 reads it when offline and
		// RESOURCE_BASE_URL is empty.
		super(context);
		this.context = context;

		webViewSetting();
	}

	@SuppressLint("NewApi")
	private void webViewSetting() {
		Log.i("info", "webViewSetting()");
		this.setBackgroundColor(getResources().getColor(R.color.white));

		WebSettings webSettings = this.getSettings();
		webSettings.setBuiltInZoomControls(false);// 隐藏缩放控制按钮
		webSettings.setSupportZoom(false);  // 不支持缩放
		// 设置WebView的渲染级别，这并不是加载速度快慢的决定因素。要提高WebView加载速度，要采用对WebView的“正确使用”
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// 开启图片的加载
		webSettings.setLoadsImagesAutomatically(true);
		// 不加载网络图片
		webSettings.setBlockNetworkImage(true);
		// 设置解码方式
		webSettings.setDefaultTextEncodingName("utf-8");

		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setBuiltInZoomControls(false);
		setVerticalScrollBarEnabled(false);
		setVerticalScrollbarOverlay(false);
		setHorizontalScrollBarEnabled(false);
		setHorizontalScrollbarOverlay(false);
		// Every link navigation is loaded in this same view instead of being passed to another
		// app.
		this.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			// 页面加载完成后执行
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Network images were blocked in the settings, so unblocking them here lets the
				// page text appear before remote pictures load.
				view.getSettings().setBlockNetworkImage(false);// 开启图片的获取
			}
		});
		this.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onShowCustomView(View view,
					WebChromeClient.CustomViewCallback callback) {
				super.onShowCustomView(view, callback);
			}
		});
	}

	/**
	 * 加载Html代码
	 * 
	 */
	public void loadHtmlContent2(ParentQuestion pQuetion) {
		StringBuffer htmlcontent = new StringBuffer();
		if (pQuetion != null) {
			// 1:题干描述
			String ptitle = pQuetion.getContentHtml();
			if (!TextUtils.isEmpty(ptitle)) {
				ptitle=MyTextUtil.toSemiangle(ptitle);
				pQuetion.getTxType();
				// The non-greedy match removes each style="..." attribute, so the wrapper's font
				// size and CSS apply instead.
				ptitle = ptitle.replaceAll("style=\"[\\s\\S]*?\"", "");
				ptitle  = getHtmlData(ptitle);
				htmlcontent.append(ptitle);
			}
		}

		// A null question or empty content still produces and loads an empty page.
		String html = htmlcontent.toString();
		System.out.println("html-->" + html);
		
		//删除img标签的宽和高
		html=MyTextUtil.updateHtmlTag(html, "img", "width", "", "");
		// Removing img width and height lets the max-width:100% rule scale images to the view
		// width.
		html=MyTextUtil.updateHtmlTag(html, "img", "height", "", "");
		if (!MyApplication.getInstance().checkNetworkConnection()) {
			
			String imgDir ="";
			if(MyApplication.isTeacher){
				 imgDir = GlobalPar.getTeacherRoot() + "image" + File.separator;
			}else{
				 imgDir = GlobalPar.getStudentRoot() + "image" + File.separator;
			}
			// The rewrite only happens when that folder exists; otherwise the HTML keeps its
			// remote URLs.
			File file = new File(imgDir);
			if (ConfigInfo.RESOURCE_BASE_URL == null || ConfigInfo.RESOURCE_BASE_URL.trim().equals("")) {
				ConfigInfo.RESOURCE_BASE_URL = APPUtil.getUserDataStr(context, "resUrl");
			}
			// 替换图片路径
			if(file.exists())
			html = html.replaceAll(ConfigInfo.RESOURCE_BASE_URL, "file://"
					+ imgDir);

			this.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

		} else {
			this.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		}
	}

	/**
	 * 加载html文件，example: android_asset/practice.html
	 */
	public void loadUrl() {
		// The view itself is registered under the name MyWebView, so script in the asset page can
		// call methods of this object exposed to JavaScript.
		this.addJavascriptInterface(this, "MyWebView");
		loadUrl("file:///android_asset/practice.html");
	}

	public void learWebViewCache() {
		this.clearCache(true);
	}

	/**
	 * @param bodyHTML 嵌入式HTML内容
	 * 
	 */
	private String getHtmlData(String bodyHTML) {
		// A device-width viewport with user scaling off keeps the content at screen width.
		String head = "<head>"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> "
				+ "<style>img{max-width: 100%; }</style>" + "</head>";
		// Font size comes from a dimension resource in pixels, so text size follows the device's
		// density bucket.
		return "<html>" + head + "<body><div style='font-size:"
				+ getResources().getDimensionPixelSize(R.dimen.content_size_moresmall3)  + "px ;"
				+ "'>" + bodyHTML + "</div></body></html>";

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Here we ask the WebView to measure itself
		this.invalidate();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

}
