/*
 * Runs password recovery as three fragments in one container: step 1 phone or email, step 2 code,
 * step 3 new password. Fragments call ChangeFragment, which records the step, creates the fragment
 * on first use and has switchContent hide the current fragment and add or show the target with a
 * slide in the requested direction. status and name are saved in the instance Bundle, and onCreate
 * uses them to show the saved step's fragment by its tag. Moving forward to step 2 starts a
 * 60-second countdown that sends the remaining seconds to the code fragment.
 */
package com.torlaria.afterclass.activity.register;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.torlaria.afterclass.R;
import com.torlaria.afterclass.activity.MainActivity;
import com.torlaria.afterclass.fragment.forgetpwd.CodePwdFragment;
import com.torlaria.afterclass.fragment.forgetpwd.NewPwdFragment;
import com.torlaria.afterclass.fragment.forgetpwd.PhoneEmailFragment;

/*
 * 忘记密码，找回密码界面。
 */
public class ForgetPwdAcitivty extends FragmentActivity implements
		View.OnClickListener {

	private ImageButton exitBtn = null;
	/**
	 * Current step; any value other than 1 or 2 is handled as step 3, both in onCreate and in
	 * ChangeFragment.
	 */
	private int status = 1;
	private PhoneEmailFragment phoneEmailFragment = null;
	private CodePwdFragment codeFragment = null;
	private NewPwdFragment newPwdFragment = null;
	private Fragment mContentFragment = null;
	private CountDownTimer timer = null;
	/**
	 * Set by the fragments through setName and kept across recreation.
	 */
	private String name = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgetpwd_layout);
		// Values are restored before the branch below decides which fragment to show.
		if (savedInstanceState != null) {
			status = savedInstanceState.getInt("status", 1);
			name = savedInstanceState.getString("name", "");
		}
		// A fresh start adds step 1 under "tag1"; ChangeFragment uses the same tags, so a lookup
		// after recreation finds fragments added by either path.
		if (savedInstanceState == null) {
			phoneEmailFragment = new PhoneEmailFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.activity_forgetpwd_main_layout, phoneEmailFragment, "tag1").commit();
			mContentFragment = phoneEmailFragment;
		} else if (status == 1) {
			// After recreation the fragment fields start out null, so only the saved step's
			// fragment is looked up by tag and shown.
			if (phoneEmailFragment == null) {
				phoneEmailFragment = (PhoneEmailFragment) getSupportFragmentManager()
						.findFragmentByTag("tag1");
			}
			getSupportFragmentManager().beginTransaction().show(phoneEmailFragment).commit();
			mContentFragment = phoneEmailFragment;
		} else if (status == 2) {
			if (codeFragment == null) {
				codeFragment = (CodePwdFragment) getSupportFragmentManager()
						.findFragmentByTag("tag2");
			}
			getSupportFragmentManager().beginTransaction().show(codeFragment).commit();
			mContentFragment = codeFragment;
		} else {
			if (newPwdFragment == null) {
				newPwdFragment = (NewPwdFragment) getSupportFragmentManager()
						.findFragmentByTag("tag3");
			}
			getSupportFragmentManager().beginTransaction().show(newPwdFragment).commit();
			mContentFragment = newPwdFragment;
		}

		initview();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("status", status);
		outState.putString("name", name);
	}

	/** 初始化控件。 **/
	private void initview() {
		exitBtn = (ImageButton) findViewById(R.id.activity_forgetpwd_delete_btn);
		exitBtn.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Menu are consumed, so the exit button is the only way out.
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else {

			return super.onKeyDown(keyCode, event);

		}

	}

	private void myfinish() {
		// The timer is cancelled so no more ticks reach the code fragment after finish.
		if (timer != null) {
			timer.cancel();
		}
		exitBtn = null;
		phoneEmailFragment = null;
		codeFragment = null;
		newPwdFragment = null;
		mContentFragment = null;
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}

	/*
	 * 设置fragment切换动画, 修改mContentFragment
	 * 参数fragment实例， style 1 表示动画从右至左切换，其他从左至右动画切换。
	 */
	private void switchContent(Fragment from, Fragment to, String tag,
			int style) {
		// Switching to the fragment already shown does nothing and plays no animation.
		if (mContentFragment != to) {
			mContentFragment = to;
			FragmentTransaction transaction = null;// 动画切换
			if (style == 1) {
				transaction = getSupportFragmentManager()
						.beginTransaction()
						.setCustomAnimations(R.anim.in_from_right,
								R.anim.out_to_left);
			} else {
				transaction = getSupportFragmentManager()
						.beginTransaction()
						.setCustomAnimations(R.anim.in_from_left,
								R.anim.out_to_right);
			}

			// The first visit adds the fragment under its tag; later visits only show the instance
			// already added.
			if (!to.isAdded()) {
				transaction.hide(from)
						.add(R.id.activity_forgetpwd_main_layout, to, tag).commit();
			} else {
				transaction.hide(from).show(to).commit();
			}
		}
	}

	/**
	 * 根据传入的参数1,2,3 确定应该加载的fragment。 1 phoneEmailFragment
	 * 2 codeFragment 3 newPwdFragment，并传入动画风格，1
	 * 从右至左切换 否则从左至右切换
	 * 
	 */
	public void ChangeFragment(int index, int style) {
		status = index;
		if (index == 1) {
			if (phoneEmailFragment == null) {
				phoneEmailFragment = new PhoneEmailFragment();
			}
			switchContent(mContentFragment, phoneEmailFragment, "tag1", style);
		} else if (index == 2) {
			if (codeFragment == null) {
				codeFragment = new CodePwdFragment();
			}
			switchContent(mContentFragment, codeFragment, "tag2", style);
			// 向前切换到验证码界面时启动倒计时。
			if (style == 1) {
				// Only a forward move (style 1) starts the countdown; coming back to step 2 with
				// another style does not start it.
				CountTime();
			}
		} else {
			if (newPwdFragment == null) {
				newPwdFragment = new NewPwdFragment();
			}
			switchContent(mContentFragment, newPwdFragment, "tag3", style);
		}

	}

	@Override
	public void onClick(View v) {
		if (v == exitBtn) {
			myfinish();
		}
	}

	/** 跳转到主界面 **/
	public void toMainActivity() {
		Intent ii = new Intent(ForgetPwdAcitivty.this, MainActivity.class);
		// MainActivity is started with a "panel" extra, and this screen then closes.
		ii.putExtra("panel", "panel");
		startActivity(ii);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		myfinish();
	}

	/** 跳转到信息完善界面 **/
	public void toUserInfoActivity(String role, String password) {
		Intent ii = new Intent(ForgetPwdAcitivty.this, UserInfoActivity.class);
		ii.putExtra("role", role);
		ii.putExtra("password", password);
		startActivity(ii);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		myfinish();
	}

	/**
	 * 执行验证码倒计时
	 */
	public void CountTime() {
		if (timer == null) {
			// 60000 ms in total with ticks every 1000 ms; the integer division truncates, so 44999
			// ms left is shown as 44.
			timer = new CountDownTimer(60000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					// Ticks are dropped once myfinish has cleared codeFragment.
					if (codeFragment != null) {
						codeFragment.setTime(millisUntilFinished / 1000);
					}
				}

				@Override
				public void onFinish() {
					if (codeFragment != null) {
						codeFragment.finishTime();
					}
				}
			};
		}
		// The same timer object is reused and started again on each call.
		timer.start();
	}
}
