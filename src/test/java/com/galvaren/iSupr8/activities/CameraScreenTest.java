/*
 * Robolectric tests that start the camera screen through Host.launch and check two things: what a
 * started screen shows, and how its lifecycle turns the keyguard lock on and off. Host.setUp runs
 * before each test.
 */
package com.galvaren.iSupr8.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galvaren.iSupr8.CustomSurfaceview;
import com.galvaren.iSupr8.Host;
import com.galvaren.iSupr8.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

	@Before
	public void setUp() {
		Host.setUp();
	}

	@Test
	public void launcherOpensCameraScreenWithItsControlsAndPreview() throws Exception {
		// Host.launch returns an ActivityController. The cast fails with a ClassCastException, not
		// an assertion, if the launched activity is not an ISupr8Activity.
		ISupr8Activity activity = (ISupr8Activity) Host.launch().get();
		// Two seconds of main-looper time let the messages posted during start-up run before any
		// view is inspected.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

		assertFalse(activity.isFinishing());
		// A missing id makes findViewById return null, so the test fails with a
		// NullPointerException instead of an assertion message.
		for (int id : new int[] { R.id.rec, R.id.info, R.id.framerate, R.id.mediumImage, R.id.slider })
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());

		ViewGroup viewfinder = (ViewGroup) activity.findViewById(R.id.contie);
		View preview = null;
		// The preview is found by its type among the direct children of contie. If several
		// children match, the last one wins.
		for (int i = 0; i < viewfinder.getChildCount(); i++)
			if (viewfinder.getChildAt(i) instanceof CustomSurfaceview)
				preview = viewfinder.getChildAt(i);
		// This fails both when there is no CustomSurfaceview child and when there is one that is
		// not visible.
		assertTrue(preview != null && preview.getVisibility() == View.VISIBLE);
	}

	@Test
	public void theLockScreenIsKeptOffOnlyWhileTheScreenIsStarted() throws Exception {
		ActivityController<? extends Activity> controller = Host.launch();
		KeyguardManager keyguard = (KeyguardManager) controller.get().getSystemService(Context.KEYGUARD_SERVICE);
		KeyguardManager.KeyguardLock lock = keyguard.newKeyguardLock("test");
		// Right after launch the screen is resumed, so the keyguard must already be disabled.
		assertFalse(shadowOf(lock).isEnabled());

		// Each stop must re-enable the lock and each resume disable it again, and destroy must
		// leave it enabled. The screen's disable and reenable calls therefore have to stay paired
		// across every lifecycle path.
		controller.pause().stop();
		assertTrue(shadowOf(lock).isEnabled());
		controller.restart().resume();
		assertFalse(shadowOf(lock).isEnabled());
		controller.pause().stop().destroy();
		assertTrue(shadowOf(lock).isEnabled());
	}
}
