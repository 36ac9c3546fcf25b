/*
 * Exercises SSMainFrame without a usable camera or before one is allowed: the launch layout and
 * window flags, no controls when no camera is installed, the permission request and its denial
 * dialog, and the layout on orientation changes. Only the denial test installs StubCamera; the
 * others run with no camera at all.
 */
package com.milatro.shutterstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.milatro.shutterstream.stubs.StubCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Launch, the camera permission (request, denial, grant in Settings), no back camera, orientation, and closing without a camera. */
@RunWith(RobolectricTestRunner.class)
public class SSMainFrameTest {

	@Test
	public void launchShowsTheMainFrameWithThePreviewFirst() {
		// Neither StubCamera nor the permission is set up, so only what the activity builds on its
		// own is checked.
		ActivityController<SSMainFrame> controller = Robolectric.buildActivity(SSMainFrame.class).setup();
		SSMainFrame activity = controller.get();
		LinearLayout mainFrame = activity.findViewById(R.id.main_frame);
		assertTrue(mainFrame.getChildAt(0) instanceof SSCameraPreviewSurfaceView);
		assertSame(mainFrame.getChildAt(0), activity.findViewById(R.id.previewSurfaceView));
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
		controller.destroy();
	}

	@Test
	public void withoutABackCameraTheScreenHasNoControls() {
		// The permission is granted but StubCamera is not installed, so no back camera is found
		// and the switch is never added.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ActivityController<SSMainFrame> controller = Robolectric.buildActivity(SSMainFrame.class).setup();
		assertNull(controller.get().findViewById(R.id.aeModeSwitch));
		controller.destroy();
	}

	@Test
	public void aDenialShowsTheDialogOnEachResumeAndItsOkOpensTheAppSettings() {
		StubCamera.install();
		ActivityController<SSMainFrame> controller = Robolectric.buildActivity(SSMainFrame.class).setup();
		SSMainFrame activity = controller.get();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
		shadowOf(activity).getNextStartedActivity();  // the system's permission request

		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		// A denial alone shows no dialog; it comes up on the next resume.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		for (int resume = 0; resume < 2; resume++) {
			// Reset clears earlier dialogs, so the dialog read below is the one this resume
			// created.
			ShadowAlertDialog.reset();
			controller.pause().resume();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(R.string.CameraPermission), shadowOf(dialog).getMessage().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling runs what the click posted, so the settings intent has been started before it
			// is read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent settings = shadowOf(activity).getNextStartedActivity();
			assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
			// The URI names this app's package, so Settings opens this app's own details page.
			assertEquals("package:com.milatro.shutterstream", settings.getDataString());
		}
		// The camera stays closed through the denial and both resumes.
		assertFalse(StubCamera.isOpen());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// With the grant in place, a resume opens the camera once the looper is idled.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(StubCamera.isOpen());
		controller.destroy();
	}

	@Test
	public void aConfigurationChangeLaysTheFrameOutForTheOrientation() {
		ActivityController<SSMainFrame> controller = Robolectric.buildActivity(SSMainFrame.class).setup();
		SSMainFrame activity = controller.get();
		Configuration configuration = new Configuration(activity.getResources().getConfiguration());
		configuration.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(configuration);
		// The same instance survives the change, so the activity handles it itself rather than
		// being recreated, and still lays the frame out again.
		assertSame(activity, controller.get());
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) activity.findViewById(R.id.main_frame)).getOrientation());
		configuration.orientation = Configuration.ORIENTATION_PORTRAIT;
		controller.configurationChange(configuration);
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) activity.findViewById(R.id.main_frame)).getOrientation());
		controller.destroy();
	}
}
