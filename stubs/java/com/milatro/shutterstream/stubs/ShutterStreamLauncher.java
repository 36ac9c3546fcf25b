package com.milatro.shutterstream.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.milatro.shutterstream.R;
import com.milatro.shutterstream.SSMainFrame;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start: Robolectric is the host that runs SSMainFrame, and this launcher does the host's part
 * and no more. It installs the camera stand-in, takes SSMainFrame through create, start and resume,
 * answers the camera permission request as the user would, hands the preview view a Surface
 * through its holder's callbacks as the window system does, keeps the main looper running, prints
 * what the screen shows each time it changes, and destroys the activity at the end.
 * Settings (system properties): shutterstream.seconds, how long it runs (60); shutterstream.deny,
 * deny the permission first, then grant it in Settings after the dialog's Ok; camera.scene, see
 * StubCamera. Run through Maven (see README); it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ShutterStreamLauncher {

	private static final String CAMERA = Manifest.permission.CAMERA;
	private String shown = "";

	@Test
	public void run() throws InterruptedException {
		StubCamera.install();
		ActivityController<SSMainFrame> controller = Robolectric.buildActivity(SSMainFrame.class).setup();
		SSMainFrame activity = controller.get();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (null != request) {
			if (Boolean.getBoolean("shutterstream.deny")) {
				activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
				controller.pause().resume();
				run(activity, Duration.ofSeconds(2));
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				run(activity, Duration.ofSeconds(1));
				System.out.println("Settings opened: " + shadowOf(activity).getNextStartedActivity().getDataString() + "; the user grants the camera there");
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
				controller.pause().resume();
			} else {
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
				activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
			}
		}
		run(activity, Duration.ofSeconds(1));

		SurfaceView preview = activity.findViewById(R.id.previewSurfaceView);
		Surface surface = new Surface();
		PreviewRenderer.DisplaySurface display = Shadow.extract(surface);
		display.setSize(preview.getWidth(), preview.getHeight());
		SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return surface;
			}
		};
		ShadowSurfaceView shadowPreview = Shadow.extract(preview);
		for (SurfaceHolder.Callback callback : shadowPreview.getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(holder);

		run(activity, Duration.ofSeconds(Long.getLong("shutterstream.seconds", 60)));

		for (SurfaceHolder.Callback callback : shadowPreview.getFakeSurfaceHolder().getCallbacks())
			callback.surfaceDestroyed(holder);
		System.out.println("Preview surface " + preview.getWidth() + "x" + preview.getHeight() + ": " + display.framesShown() + " frames drawn");
		controller.pause().stop().destroy();
		System.out.println("Closed; camera open: " + StubCamera.isOpen());
	}

	private void run(SSMainFrame activity, Duration duration) throws InterruptedException {
		long end = System.nanoTime() + duration.toNanos();
		while (System.nanoTime() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			StringBuilder screen = new StringBuilder();
			describe(activity.getWindow().getDecorView(), screen);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (null != dialog && dialog.isShowing())
				screen.append("  dialog: ").append(shadowOf(dialog).getMessage()).append('\n');
			if (!screen.toString().equals(shown)) {
				shown = screen.toString();
				System.out.print("Screen:\n" + shown);
			}
			Thread.sleep(10);
		}
	}

	private static void describe(View view, StringBuilder screen) {
		if (view instanceof TextView && View.NO_ID != view.getId()) {
			screen.append("  ").append(view.getResources().getResourceEntryName(view.getId())).append(": ").append(((TextView) view).getText());
			if (view instanceof CompoundButton)
				screen.append(((CompoundButton) view).isChecked() ? " [on" : " [off").append(view.isEnabled() ? "]" : ", disabled]");
			screen.append('\n');
		}
		if (view instanceof ViewGroup)
			for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++)
				describe(((ViewGroup) view).getChildAt(child), screen);
	}
}
