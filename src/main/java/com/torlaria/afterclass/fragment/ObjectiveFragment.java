/*
 * Collects the settings for a batch of objective questions on the photo practice screen: the
 * question count, the option count, a difficulty rating, the chosen knowledge points and a list of
 * analysis photos. Views are looked up through the host activity in onActivityCreated, and only
 * then are the listeners attached. The host drives the fragment by calling updata with a question
 * style. That call resets the counters and rebuilds the answer list through setData. If updata
 * runs before the views exist, it reschedules itself through the handler. The getters then read
 * the current answer options, correct options, photos and points back out of the adapters.
 */
package com.torlaria.afterclass.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.teacher.practice.KnowledgesActivity;
import com.torlaria.afterclass.activity.teacher.practice.PhotoPracticeActivity;
import com.torlaria.afterclass.adapter.AnswerListAdapter;
import com.torlaria.afterclass.adapter.PhotoAdapter;
import com.torlaria.afterclass.model.KnowledgePoint;
import com.torlaria.afterclass.view.AddAndSubView;
import com.torlaria.afterclass.view.HorizontalListView;
import com.torlaria.afterclass.view.MyListView;

import java.util.ArrayList;
import java.util.List;

public class ObjectiveFragment extends Fragment {
	//弹出dialog
	private ProgressDialog pdialog = null;
	private final int DISMISS_DIALOG = -1;
	private final int SHOW_DIALOG = 0;
	private final int INT_LOAD_VIEW = 1;
	
	private MyListView answerListView = null;
	private AddAndSubView numView = null; // 数量控件
	private AddAndSubView optionView = null; // 选项控件
	private RatingBar bar = null; // 难易程度控件
	private Button kidsBtn = null; // 知识点控件
	private HorizontalListView analysisListView = null; 
	private AnswerListAdapter answerListAdapter = null;
	private LinearLayout objectivelayout = null;
	
	/**
	 * Question style passed to updata. 0 hides the answer layout and makes the option getters
	 * return null, 3 fixes the option count at two, and any other value allows three to six
	 * options.
	 */
	private int intStyle = 1;
	
	private List<KnowledgePoint> points = null;
	private PhotoAdapter photoAdapter = null;
	
	//题目数量
	private int num = 1;
	//选项数量
	private int optionNum = 0;
	//난이도
	private float ratingNum = 0;
	
	public ObjectiveFragment() {
		
	}
	
	public int getNum() {
		return num;
	}
	
	/**
	 * Reads the rating bar directly rather than ratingNum, and the cast truncates toward zero, so
	 * a rating of 3.5 is returned as 3.
	 */
	public int getDifLevel() {
		return (int)bar.getRating();
	}

	public void setNum(int num) {
		this.num = num;
	}

	public int getOptionNum() {
		return optionNum;
	}

	public void setOptionNum(int optionNum) {
		this.optionNum = optionNum;
	}

	public float getRatingNum() {
		return ratingNum;
	}

	public void setRatingNum(float ratingNum) {
		this.ratingNum = ratingNum;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		System.out.println("onCreateView");
		View view = inflater.inflate(R.layout.fragment_photo_objective, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		System.out.println("onActivityCreated");
		initView();
		addListener();
	}
	
	/**
	 * Each counter change stores the new value and rebuilds the answer list. setData reads the
	 * counts back from the views rather than from these fields.
	 */
	private void addListener() {
		numView.setOnNumChangeListener(new AddAndSubView.OnNumChangeListener() {
			@Override
			public void onNumChange(View view, int num) {
				ObjectiveFragment.this.num = num;
				setData();
			}
		});
		
		optionView.setOnNumChangeListener(new AddAndSubView.OnNumChangeListener() {
			@Override
			public void onNumChange(View view, int num) {
				ObjectiveFragment.this.optionNum = num;
				setData();
			}
		});
		
		//难易程度
		bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				ObjectiveFragment.this.ratingNum = rating;
			}
		});
		
		kidsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the current points so the picker can show what is already selected, and
				// the grade from the host. The cast means the host must be a
				// PhotoPracticeActivity.
				Intent intent = new Intent(getActivity(), KnowledgesActivity.class);
				if (points != null) {
					intent.putParcelableArrayListExtra("point", (ArrayList<KnowledgePoint>) points);
				}
				intent.putExtra("grade", ((PhotoPracticeActivity)getActivity()).getGrade());
				// Started through the activity with request code 1, so the result arrives in the
				// activity's onActivityResult rather than in this fragment.
				getActivity().startActivityForResult(intent, 1);
				getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * These lookups go through the activity's view tree, so they only succeed after this
	 * fragment's view has been attached. That is why they run from onActivityCreated.
	 */
	private void initView() {
		answerListView = (MyListView) getActivity().findViewById(R.id.objective_practice_right_answerlist);
		numView = (AddAndSubView) getActivity().findViewById(R.id.objective_practice_numview);
		optionView = (AddAndSubView) getActivity().findViewById(R.id.objective_practice_option_numview);
		bar = (RatingBar) getActivity().findViewById(R.id.objective_practice_ratingbar);
		kidsBtn = (Button) getActivity().findViewById(R.id.objective_practice_kids_btn);
		analysisListView = (HorizontalListView) getActivity().findViewById(R.id.objective_practice_analysis_list);
		objectivelayout = (LinearLayout) getActivity().findViewById(R.id.objective_practice_style_layout);
		
		optionView.setNum(4);
		numView.setNum(1);
		// Creates the photo adapter with no photos, so setPhotos later appends to an existing
		// adapter.
		setPhotoAdapter(null);
	}
	
	/**
	 * Example: with style 3 the options are fixed at 2 and the answer list is shown. With style 0
	 * the option counter is left as it was and the layout is hidden. With style 1 the options
	 * reset to 4 within the range 3 to 6. Every call resets the question count to 1 within the
	 * range 1 to 20.
	 */
	public void updata(int intStyle) {
		this.intStyle = intStyle;
		try {
			if (intStyle == 0 || intStyle == 3) {
				if (intStyle == 3) {
					optionView.setNum(2);
					optionView.setMaxNum(2);
					optionView.setMinNum(2);
				}
			} else {
				optionView.setNum(4);
				optionView.setMaxNum(6);
				optionView.setMinNum(3);
			}
			numView.setNum(1);
			numView.setMaxNum(20);
			numView.setMinNum(1);
			if (intStyle != 0) {
				objectivelayout.setVisibility(View.VISIBLE);
				setData();
			} else {
				objectivelayout.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			// 控件尚未就绪时稍后重试
			handler.sendEmptyMessageDelayed(INT_LOAD_VIEW, 100);
		}
	}
	
	/**
	 * Skips the work once the host is gone. Otherwise it builds the answer adapter on first use
	 * and afterwards only resizes it. The adapter therefore keeps its identity across style and
	 * count changes.
	 */
	private void setData() {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		if (answerListAdapter == null) {
			answerListAdapter = new AnswerListAdapter(getActivity(), numView.getNum(), optionView.getNum(), intStyle);
			answerListView.setAdapter(answerListAdapter);
		} else {
			answerListAdapter.changeData(numView.getNum(), optionView.getNum(), intStyle);
		}
	}
	
	/**
	 * The button shows each name followed by two spaces, for example "A  B  ". A null or empty
	 * list is still stored, but the button text is left unchanged.
	 */
	public void setKnowlegePoints(List<KnowledgePoint> points) {
		this.points = points;
		if (points!= null && points.size() > 0) {
			StringBuffer buffer = new StringBuffer();
			for (KnowledgePoint point : points) {
				buffer.append(point.getName());
				buffer.append("  ");
			}
			kidsBtn.setText(buffer.toString());
		} else {
			return;
		}
	}
	
	public List<KnowledgePoint> getKnowlegePoints(){
		return points;
	}
	
	/**
	 * Blank paths are ignored. Otherwise the path is appended to the adapter's current list, or to
	 * a new list if there is none, and handed back to the adapter.
	 */
	public void setPhotos(String photoPath) {
		if (photoPath == null || photoPath.trim().equals("")) {
			return;
		}
		List<String> photos = null;
		if (photoAdapter != null) {
			photos = photoAdapter.getPicListStr();
		} 
		if (photos == null) {
			photos = new ArrayList<String>();
		}
		photos.add(photoPath);
		setPhotoAdapter(photos);
	}
	
	public List<String> getPhotos() {
		if (photoAdapter != null && photoAdapter.getPicListStr() != null) {
			return photoAdapter.getPicListStr();
		}
		return null;
	}
	
	private void setPhotoAdapter(List<String> photos) {
		if (photoAdapter == null) {
			photoAdapter = new PhotoAdapter(getActivity(), photos, 2);
			analysisListView.setAdapter(photoAdapter);
		} else {
			photoAdapter.changeData(photos);
		}
	}
	/**
	 * Returns null for style 0 and below, and also before setData has first built the answer
	 * adapter.
	 */
	public List<String> getOptionList(){
		if (intStyle <= 0 || answerListAdapter == null) {
			return null;
		}
		return answerListAdapter.getAllOpList();
	}
	
	public List<List<String>> getRightOptionList(){
		if (intStyle <= 0 || answerListAdapter == null) {
			return null;
		}
		return answerListAdapter.getRightLists();
	}
	
    private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (ObjectiveFragment.this == null || ObjectiveFragment.this.isRemoving()) {
				return;
			}
			switch(msg.what) {
			case DISMISS_DIALOG:
				if (ObjectiveFragment.this == null || ObjectiveFragment.this.isRemoving()) {
					return;
				}
				if (pdialog != null && pdialog.isShowing()) {
					pdialog.dismiss();
				}
				break;
			case SHOW_DIALOG:
				if (ObjectiveFragment.this == null || ObjectiveFragment.this.isRemoving()) {
					return;
				}
				if (pdialog!= null && !pdialog.isShowing()) {
					pdialog.show();
				}
				break;
			// Repeats the configuration that updata does. While optionView is still null it polls
			// again every 100 ms.
			case INT_LOAD_VIEW:
				// 避免有时候控件还没有生成
				if (optionView == null) {
					handler.sendEmptyMessageDelayed(INT_LOAD_VIEW, 100);
					break;
				}
				if (intStyle == 0 || intStyle == 3) {
					if (intStyle == 3) {
						optionView.setNum(2);
						optionView.setMaxNum(2);
						optionView.setMinNum(2);
					}
				} else {
					optionView.setNum(4);
					optionView.setMaxNum(6);
					optionView.setMinNum(3);
				}
				numView.setNum(1);
				numView.setMaxNum(20);
				numView.setMinNum(1);
				if (intStyle != 0) {
					objectivelayout.setVisibility(View.VISIBLE);
					setData();
				} else {
					objectivelayout.setVisibility(View.GONE);
				}
				break;
			}
		};
	};
}
