package com.torlaria.afterclass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start example (README): the backend replacement on 127.0.0.1, its address in the app's own
 * server_config setting, then the manifest's launcher activity, and the screen that shows is printed.
 * Run with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context().getPackageName());
		ResolveInfo launcher = context().getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName(context(), launcher.activityInfo.name);
		Activity shown = Robolectric.buildActivity(Activity.class.getClassLoader()
				.loadClass(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
		while (true) {
			Intent next = shadowOf(shown).getNextStartedActivity();
			if (next == null) {
				break;
			}
			shown = Robolectric.buildActivity(Activity.class.getClassLoader()
					.loadClass(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		waitFor("the screen", () -> true);
		System.out.println("server:   " + server.configUrl());
		System.out.println("activity: " + shown.getClass().getName());
		System.out.println("texts:    " + texts(shown.getWindow().getDecorView()));
	}
}
