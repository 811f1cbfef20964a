/*
 * Lets a teacher choose knowledge points from a server-loaded tree and return the selection to the
 * caller. The points already selected come in through the "point" extra and are held by a
 * horizontal adapter. Each time the screen resumes, the tree is fetched again and passed to a
 * second adapter together with that selection. Groups holding a selected point are then expanded.
 * The public updateData and notifyData let other code push a changed selection into either
 * adapter, and the confirm button returns the horizontal adapter's points as the "point" result.
 */
package com.torlaria.afterclass.activity.teacher.practice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torlaria.afterclass.MyApplication;
import com.torlaria.afterclass.R;
import com.torlaria.afterclass.adapter.KnowledgeAdapter;
import com.torlaria.afterclass.adapter.KnowlegePointAdapter;
import com.torlaria.afterclass.configs.ConfigInfo;
import com.torlaria.afterclass.log.LogDebugger;
import com.torlaria.afterclass.model.KnowledgePoint;
import com.torlaria.afterclass.network.SignUtils;
import com.torlaria.afterclass.network.VolleyArrayUtil;
import com.torlaria.afterclass.util.JsonUtils;
import com.torlaria.afterclass.view.HorizontalListView2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 课后练习--选择知识点
 */
public class KnowledgesActivity extends Activity implements OnClickListener{

	private RelativeLayout actionbar = null;

	private Button rightBtn = null;
	private Button actionBarleftBtn = null;

	private TextView titleText = null;

	private LinearLayout searchLayout = null;

	private HorizontalListView2 horizontalListView = null;
	private ExpandableListView expandableListView = null;

	private KnowledgeAdapter knowlegeAdapter = null;
	private KnowlegePointAdapter pointAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_knowledge_layout);
		initview();
		initdata();
	}

	private void initview() {
		actionbar = (RelativeLayout) findViewById(R.id.activity_create_practice_bar);
		searchLayout = (LinearLayout) actionbar
				.findViewById(R.id.action_bar_edit_layout);
		rightBtn = (Button) actionbar.findViewById(R.id.action_bar_right_btn);
		actionBarleftBtn = (Button) actionbar
				.findViewById(R.id.action_bar_left_btn);
		titleText = (TextView) actionbar.findViewById(R.id.action_bar_title_text);
		horizontalListView = (HorizontalListView2) findViewById(R.id.after_practice_knowledges_list);
		expandableListView = (ExpandableListView) findViewById(R.id.after_practice_knowledges_expandlist);
		expandableListView.setGroupIndicator(null);
		// When no "point" extra is given, points stays null and the horizontal adapter is still
		// created, so onResume can always read pointAdapter.
		List<KnowledgePoint> points=null;
		if (getIntent().hasExtra("point")) {
			points=getIntent().getParcelableArrayListExtra("point");
		}
		updateData(points);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The tree is fetched on every resume, not only on create, and the selection at that
		// moment is captured for the response.
		getKnowledgePointFromNet(pointAdapter.getPoints());
	}

	private void initdata() {
		titleText.setText("选择知识点");
		titleText.setVisibility(View.VISIBLE);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText("确 定");

		searchLayout.setVisibility(View.GONE);

		actionBarleftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_bar_left_btn:
			myfinish();
			break;
		case R.id.action_bar_right_btn:{
			Intent intent=new Intent();
			if(pointAdapter!=null){
    			// The cast requires getPoints to return an ArrayList at runtime, otherwise a
    			// ClassCastException is thrown.
    			intent.putParcelableArrayListExtra("point", (ArrayList<KnowledgePoint>) pointAdapter.getPoints());
    		}
			setResult(RESULT_OK, intent);
			myfinish();
			break;			
		}
		default:
			break;
		}
	}

	private void myfinish() {
		actionbar = null;
		rightBtn = null;
		actionBarleftBtn = null;
		titleText = null;
		searchLayout = null;
		horizontalListView = null;
		expandableListView = null;
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and menu are consumed, so the action bar buttons are the only ways out.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void getKnowledgePointFromNet(final List<KnowledgePoint> points) {
		// Unlike the textbook screen, this request has no connectivity check and no progress
		// dialog, and an error only prints a line, leaving the tree as it was.
		Map<String, String> params = new HashMap<String, String>();
		params.put("appKey", "YOUR_APP_KEY");
		params.put("v", ConfigInfo.apk_version_v);
		params.put("method", ConfigInfo.getKnowleges());
		params.put("sessionId", MyApplication.getInstance().getUserData().getSessionId());
		params.put("sid", MyApplication.getInstance().getUserData().getUser().getSubject());
		// The "grade" extra (default 1) is sent under the name "stage".
		params.put("stage", ""+getIntent().getIntExtra("grade", 1));

		// The signature covers the parameters above and must be computed before "sign" itself is
		// added.
		String sign = SignUtils.sign(params, null, "YOUR_APP_SECRET");
		params.put("sign", sign);
		System.out.println("ConfigInfo.SERVER_URL-->" + ConfigInfo.SERVER_URL);
		VolleyArrayUtil jsonRequest = new VolleyArrayUtil(ConfigInfo.SERVER_URL,
				new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {

				LogDebugger.info("post response:"+response);

				if (response!=null) {

					List<KnowledgePoint> data=JsonUtils.createJsonToListBean(response.toString(), KnowledgePoint.class);

					// The response can arrive after myfinish has nulled the views, so results are
					// dropped once the activity is finishing.
					if (data!=null&&!isFinishing()) {
						setData(data,points);
						expandList(data,points);
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				System.out.println("sorry,Error");
			}
		},params);

		MyApplication.getInstance().getRequestQueue().add(jsonRequest);  
	}

	private void setData(List<KnowledgePoint> data,List<KnowledgePoint> points){
		if (this!=null&&!isFinishing()) {
			// The tree adapter is created on the first response and updated in place on later
			// resumes.
			if (knowlegeAdapter==null) {
				knowlegeAdapter=new KnowledgeAdapter(KnowledgesActivity.this, data,points);
				expandableListView.setAdapter(knowlegeAdapter);
			}else {
				knowlegeAdapter.changeData(data,points);
			}
		}
	}

	// 展开包含已选知识点的分组
	private void expandList(List<KnowledgePoint> data,List<KnowledgePoint> points){
		if (data!=null&&points!=null&&data.size()>0&&points.size()>0) {
			for (int i = 0; i < data.size(); i++) {
				if (data.get(i).getChildList()!=null&&data.get(i).getChildList().size()>0) {
					// Matching is by id. The labeled break leaves a group at its first match and
					// moves on to the next group, so every group holding any selected point is
					// expanded.
					childLoop:
					for(KnowledgePoint knowledgePoint:data.get(i).getChildList()){
						for(KnowledgePoint knowledgePoint2:points){
							if (knowledgePoint2.getId()==knowledgePoint.getId()) {
								expandableListView.expandGroup(i);
								break childLoop;
							}
						}
					}
				}
			}
		}
	}

	public void updateData(List<KnowledgePoint> points){
		// The first call creates the adapter, and later calls only swap in the new selection.
		if (pointAdapter==null) {
			pointAdapter=new KnowlegePointAdapter(KnowledgesActivity.this, points);
			horizontalListView.setAdapter(pointAdapter);
		}else {
			pointAdapter.changeData(points);
		}
	}

	public void notifyData(List<KnowledgePoint> points){
		// Does nothing until the first tree response has created knowlegeAdapter.
		if (knowlegeAdapter!=null) {
			knowlegeAdapter.changePoint(points);
		}
	}
}
