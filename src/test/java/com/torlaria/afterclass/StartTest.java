package com.torlaria.afterclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.torlaria.afterclass.activity.GuideActivity;
import com.torlaria.afterclass.activity.LoginActivity;
import com.torlaria.afterclass.activity.MainActivity;
import com.torlaria.afterclass.activity.SplashActivity;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void firstStartShowsGuideThenLoginAndLaterStartsGoStraightToLogin() throws Exception {
		SplashActivity splash = start(SplashActivity.class, null);
		GuideActivity guide = next(splash, GuideActivity.class);
		View go = guide.findViewById(R.id.activity_guid_experience_btn);
		assertEquals(View.GONE, go.getVisibility());
		((ViewPager) guide.findViewById(R.id.activity_guid_pager)).setCurrentItem(2);
		assertEquals(View.VISIBLE, go.getVisibility());
		go.performClick();
		next(guide, LoginActivity.class);

		next(start(SplashActivity.class, null), LoginActivity.class);
	}

	@Test
	public void teacherLogsInToTheHomeShell() throws Exception {
		MainActivity main = login("13800000001", "abc123", MainActivity.class);
		String shown = texts(main.getWindow().getDecorView());
		assertTrue(shown, shown.contains("王老师"));
	}
}
