/*
 * Drives sign-up through three fragments in one container: step 1 phone, step 2 verification code,
 * step 3 password. The last step leads to UserInfoActivity with the chosen role and the password.
 * ChangeFragment records the step, creates fragments lazily and calls switchContent, which hides
 * the current fragment and adds or shows the next one with a slide whose direction is set by
 * style. status, phone and role survive recreation through the instance Bundle, and onCreate
 * re-shows the saved step's fragment by its tag. A forward move to step 2 starts a 60-second
 * countdown that is shown in the code fragment.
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
import com.torlaria.afterclass.fragment.register.CodeFragment;
import com.torlaria.afterclass.fragment.register.PhoneFragment;
import com.torlaria.afterclass.fragment.register.PwdFragment;

/*
 * 注册模块：填写注册手机号，输入展示验证码 ， 输入密码，跳转完善用户信息
 */
public class RegisterActivity extends FragmentActivity implements
		View.OnClickListener {

	private ImageButton exitBtn = null;
	/**
	 * Current step; values other than 1 or 2 fall through to step 3 in both onCreate and
	 * ChangeFragment.
	 */
	private int status = 1;
	private PhoneFragment phoneFragment = null;
	private CodeFragment codeFragment = null;
	private PwdFragment pwdFragment = null;
	private Fragment mContentFragment = null;
	/**
	 * Filled in by the fragments through setPhone and restored from the Bundle.
	 */
	private String phone = "";
	private CountDownTimer timer = null;
	/** 最小点击延时 */
	public final int MIN_CLICK_DELAY_TIME = 30000;

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * Defaults to "teacher", which is also the fallback when the restored Bundle has no role.
	 */
	private String role = "teacher";

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_layout);
		if (savedInstanceState != null) {
			status = savedInstanceState.getInt("status", 1);
			phone = savedInstanceState.getString("phone", "");
			role = savedInstanceState.getString("role", "teacher");
		}
		// A fresh start adds the phone fragment under "tag1", the tag ChangeFragment also uses, so
		// the lookup after recreation finds it.
		if (savedInstanceState == null) {
			phoneFragment = new PhoneFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.activity_register_main_layout, phoneFragment, "tag1")
					.commit();
			mContentFragment = phoneFragment;
		} else if (status == 1) {
			// Fragment fields are null after recreation, so only the saved step's fragment is
			// fetched by tag and shown.
			if (phoneFragment == null) {
				phoneFragment = (PhoneFragment) getSupportFragmentManager()
						.findFragmentByTag("tag1");
			}
			getSupportFragmentManager().beginTransaction().show(phoneFragment)
					.commit();
			mContentFragment = phoneFragment;
		} else if (status == 2) {
			if (codeFragment == null) {
				codeFragment = (CodeFragment) getSupportFragmentManager()
						.findFragmentByTag("tag2");
			}
			getSupportFragmentManager().beginTransaction().show(codeFragment)
					.commit();
			mContentFragment = codeFragment;
		} else {
			if (pwdFragment == null) {
				pwdFragment = (PwdFragment) getSupportFragmentManager()
						.findFragmentByTag("tag3");
			}
			getSupportFragmentManager().beginTransaction().show(pwdFragment)
					.commit();
			mContentFragment = pwdFragment;
		}
		initview();
		// initData must run after initview, which finds exitBtn.
		initData();
	}

	private void initData() {
		exitBtn.setOnClickListener(this);
	}

	/** 初始化控件。 **/
	private void initview() {
		exitBtn = (ImageButton) this
				.findViewById(R.id.activity_register_delete_btn);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("status", status);
		outState.putString("phone", phone);
		outState.putString("role", role);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Menu are swallowed, so exitBtn is the only exit.
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void myfinish() {
		// The timer is cancelled and cleared so no tick reaches the code fragment once the
		// activity finishes.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		exitBtn = null;
		phoneFragment = null;
		codeFragment = null;
		pwdFragment = null;
		mContentFragment = null;
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		System.gc();
	}

	@Override
	public void onClick(View v) {
		if (v == exitBtn) {
			myfinish();
		}
	}

	/*
	 * 设置fragment切换动画, 修改mContentFragment
	 * 参数fragment实例， style 1 表示动画从右至左切换，其他从左至右动画切换。
	 */
	private void switchContent(Fragment from, Fragment to, String tag,
			int style) {
		// Nothing happens when the target fragment is already current.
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

			// A fragment is added under its tag the first time and only shown on later switches.
			if (!to.isAdded()) {
				transaction.hide(from)
						.add(R.id.activity_register_main_layout, to, tag)
						.commit();
			} else {
				transaction.hide(from).show(to).commit();
			}
		}
	}

	/**
	 * 根据传入的参数1,2,3 确定应该加载的fragment。 1 phoneFragment
	 * 2 codeFragment 3 pwdFragment，并传入动画风格，1
	 * 从右至左切换 否则从左至右切换
	 * 
	 */
	public void ChangeFragment(int index, int style) {
		status = index;
		if (index == 1) {
			if (phoneFragment == null) {
				phoneFragment = new PhoneFragment();
			}
			switchContent(mContentFragment, phoneFragment, "tag1", style);
		} else if (index == 2) {
			if (codeFragment == null) {
				codeFragment = new CodeFragment();
			}
			switchContent(mContentFragment, codeFragment, "tag2", style);
			// 向前切换到验证码界面时启动倒计时。
			if (style == 1) {
				// Only forward switches (style 1) start the countdown.
				CountTime();
			}
		} else {
			if (pwdFragment == null) {
				pwdFragment = new PwdFragment();
			}
			switchContent(mContentFragment, pwdFragment, "tag3", style);
		}

	}

	/** 注册jump 到完善用户信息界面 **/
	public void toUserInfoActivity(String password) {
		Intent ii = new Intent(RegisterActivity.this, UserInfoActivity.class);
		// Sends the role field, which is "teacher" unless setRole changed it or a restore replaced
		// it.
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
			// 60000 ms total in 1000 ms ticks; the integer division truncates the seconds, so
			// 30500 ms left is shown as 30.
			timer = new CountDownTimer(60000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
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
		// After myfinish clears timer, a later call builds a new one.
		timer.start();
	}
}
