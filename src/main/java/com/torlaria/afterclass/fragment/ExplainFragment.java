/*
 * Shows the worked explanation for one ParentQuestion: the question HTML, a solution block, the
 * question type text and a difficulty rating. setPq only stores the question; rendering happens in
 * onResume, and in onHiddenChanged when the fragment is shown. So a question must be set before
 * either event for it to appear. The views are looked up in the host activity's view tree during
 * onActivityCreated, so those ids must exist there by then. The handler shows toasts and toggles
 * the progress dialog when one has been assigned.
 */
package com.torlaria.afterclass.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.log.MyToastInfo;
import com.torlaria.afterclass.model.ParentQuestion;
import com.torlaria.afterclass.view.MyWebView;

/**
 * 解析页面
 * 
 */
public class ExplainFragment extends Fragment {
	// 对话框
	private ProgressDialog pdialog = null;
	/**
	 * Captured in onCreate and used as the context for toasts.
	 */
	private Activity context = null;

	// 各种状态
	private final int DISMISS_DIALOG = -1;
	private final int SHOW_DIALOG = 0;
	private final int INT_LOAD_FAILED = 1;
	private final int INT_CANNOT_DO_ANGAIN = 4;

	private TextView subjectTextView = null;
	private MyWebView questionWeb = null;
	private MyWebView explainWeb = null;
	private ParentQuestion pq = null;
	private RatingBar ratingBar = null;
	private TextView kidsTextView = null;

	/** 上下文的 Handler 对象 ,用于接受子线程的返回至UI */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages are ignored while the fragment is being removed.
			if (ExplainFragment.this == null
					|| ExplainFragment.this.isRemoving()) {
				return;
			}
			switch (msg.what) {
			case DISMISS_DIALOG:// 隐藏加载框

				if (ExplainFragment.this == null
						|| ExplainFragment.this.isRemoving()) {
					return;
				}
				if (pdialog != null && pdialog.isShowing()) {
					pdialog.dismiss();
				}
				break;
			case SHOW_DIALOG:// 显示加载框

				if (ExplainFragment.this == null
						|| ExplainFragment.this.isRemoving()) {
					return;
				}
				// SHOW_DIALOG has no effect while pdialog is null.
				if (pdialog != null && !pdialog.isShowing()) {
					pdialog.show();
				}
				break;

			case INT_LOAD_FAILED:

				MyToastInfo.ShowToast(context, "作业获取失败！");

				break;
			case INT_CANNOT_DO_ANGAIN:
				MyToastInfo.ShowToast(context, "本套题已经完成！");
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		System.out.println("onCreateView");
		return inflater.inflate(R.layout.explain_layout, container, false);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		System.out.println("onActivityCreated");
		// 实例化视图
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		System.out.println("onresume");
		// onResume runs after onActivityCreated, so the views found by initView are in place
		// before rendering.
		if (pq != null) {
			questionWeb.loadHtmlContent2(pq);
			loadExplain(pq);
		}
	}

	/**
	 * 在此初始化View控件
	 */
	private void initView() {

		// These lookups search the activity rather than the inflated fragment view, so they rely
		// on that layout being attached by this point.
		subjectTextView = (TextView) getActivity().findViewById(
				R.id.after_homework_question_explain_type);
		questionWeb = (MyWebView) getActivity().findViewById(
				R.id.explain_question_web_view);
		explainWeb = (MyWebView) getActivity().findViewById(
				R.id.explain_content_web_view);
		ratingBar = (RatingBar) getActivity().findViewById(
				R.id.after_homework_question_explain_ratingbar);
		kidsTextView = (TextView) getActivity().findViewById(
				R.id.after_homework_question_explain_knowledgs_text);
	}

	public void setPq(ParentQuestion pq) {
		this.pq = pq;
		System.out.println("seq");
	}

	/**
	 * 加载页面内容
	 * 
	 * @param pq
	 */
	private void loadExplain(ParentQuestion pq) {

		StringBuilder sb = new StringBuilder();

		// 设置答案解析页面
		if (pq.getMsolution() != null && pq.getMsolution().getContentHtml() != null
				&& !pq.getMsolution().getContentHtml().trim().equals("")) {
			// The solution paragraph is added only when its HTML is not blank. The font size
			// attribute is the pixel size of a dimension resource, and with no solution explainWeb
			// gets an empty document.
			sb.append("<p><font size='"+getResources().getDimensionPixelSize(R.dimen.content_size_moresmall)+"'>"
					+ pq.getMsolution().getContentHtml() + "</font></p>");
		}
		subjectTextView.setText(pq.getTx());
		// getMobilePropScope must not return null here, or this line throws.
		ratingBar.setRating(pq.getMobilePropScope().getDifLevel());
		// The knowledge-point text is always set to an empty string.
		String kidsStr="";
		kidsTextView.setText(kidsStr);
		// The HTML is passed as is with UTF-8 encoding, so non-ASCII text, '#' and '%' show intact.
		explainWeb.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// When the fragment becomes visible again with a question set, both web views are
		// re-rendered, as in onResume.
		if(!hidden&&pq!=null){
			questionWeb.loadHtmlContent2(pq);
			loadExplain(pq);
		}
	}
}
