/*
 * Drives SSMainFrame with StubCamera installed and checks what the camera brings about: controls
 * once the permission is granted, the values the AE switch puts on the labels, frames drawn on the
 * preview surface, closing after a disconnect or a failed first request, and the release of camera
 * and port on close. Most tests build the app through AppUnderTest, which grants the permission
 * first. The first test grants it late and delivers the result itself.
 */
package com.milatro.shutterstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Switch;

import com.milatro.shutterstream.MobileCamera.SSServerSocket;
import com.milatro.shutterstream.stubs.DesktopClient;
import com.milatro.shutterstream.stubs.PreviewRenderer;
import com.milatro.shutterstream.stubs.StubCamera;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

/** With the camera stand-in: a grant starts the camera, the AE switch, the live preview, a lost camera and closing. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	@Test
	public void aGrantStartsTheCameraAndTheControlsBesideThePreview() {
		// The permission is not granted yet, so setup() only requests it; the grant below is then
		// delivered by hand, as the system would after the user agrees.
		StubCamera.install();
		ActivityController<SSMainFrame> controller = Robolectric.buildActivity(SSMainFrame.class).setup();
		SSMainFrame activity = controller.get();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		// The switch is added and checked only after the camera runs, so the wait first checks
		// that it exists before reading its state.
		AppUnderTest.waitFor(() -> null != activity.findViewById(R.id.aeModeSwitch) && ((Switch) activity.findViewById(R.id.aeModeSwitch)).isChecked());
		Switch aeSwitch = activity.findViewById(R.id.aeModeSwitch);
		assertTrue(aeSwitch.isEnabled());

		ViewGroup mainFrame = activity.findViewById(R.id.main_frame);
		assertEquals(R.id.previewSurfaceView, mainFrame.getChildAt(0).getId());
		assertEquals(aeSwitch, mainFrame.getChildAt(1).findViewById(R.id.aeModeSwitch));
		SurfaceView preview = activity.findViewById(R.id.previewSurfaceView);
		// The preview keeps the 640x480 stream's shape, 480 / 640 = 0.75, with 0.01 allowed for
		// integer rounding when the view is measured.
		assertEquals(480.0 / 640, (double) preview.getHeight() / preview.getWidth(), 0.01);
		assertTrue(StubCamera.isStreaming());
		controller.destroy();
	}

	@Test
	public void theAeSwitchShowsTheManualOrTheAutomaticValues() {
		AppUnderTest app = new AppUnderTest();
		Switch aeSwitch = app.activity.findViewById(R.id.aeModeSwitch);
		AppUnderTest.waitFor(aeSwitch::isChecked);
		// Labels are read straight after setChecked with no idling, so they must change within the
		// switch's listener; 100 and 1/100 are the current ISO and shutter values that command 6
		// reports.
		aeSwitch.setChecked(false);
		assertEquals("100", app.text(R.id.isoTextView));
		assertEquals("1/100", app.text(R.id.timeTextView));
		assertEquals("Auto", app.text(R.id.exposureTextView));
		assertEquals("F1.8", app.text(R.id.apertureTextView));
		assertEquals("Auto", app.text(R.id.whiteBalanceTextView));
		aeSwitch.setChecked(true);
		assertEquals("Auto", app.text(R.id.isoTextView));
		assertEquals("Auto", app.text(R.id.timeTextView));
		assertEquals("0", app.text(R.id.exposureTextView));
		app.controller.destroy();
	}

	@Test
	public void framesAreDrawnOnThePreviewSurfaceUntilItIsDestroyed() throws InterruptedException {
		AppUnderTest app = new AppUnderTest();
		// The shadow of this Surface is PreviewRenderer.DisplaySurface, which records each frame
		// drawn into it; the 640x480 size puts the pixel checks below in the frame's corners.
		Surface surface = new Surface();
		PreviewRenderer.DisplaySurface display = Shadow.extract(surface);
		display.setSize(640, 480);
		SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return surface;
			}
		};
		ShadowSurfaceView preview = Shadow.extract(app.activity.findViewById(R.id.previewSurfaceView));
		// The main frame registered a callback on the preview's holder; calling it directly with
		// the holder above hands it the recording surface.
		SurfaceHolder.Callback mainFrame = preview.getFakeSurfaceHolder().getCallbacks().iterator().next();
		mainFrame.surfaceCreated(holder);
		AppUnderTest.waitFor(() -> display.framesShown() > 2);

		Bitmap frame = display.shownFrame();
		// Samples sit 10 pixels in from each corner (630 = 640 - 10, 470 = 480 - 10), away from
		// where the corner colors meet.
		assertColor(Color.RED, frame.getPixel(10, 10));
		assertColor(Color.GREEN, frame.getPixel(630, 10));
		assertColor(Color.BLUE, frame.getPixel(10, 470));
		assertColor(Color.WHITE, frame.getPixel(630, 470));

		mainFrame.surfaceDestroyed(holder);
		// The count must stay put for 300 ms while StubCamera still streams: drawing stops with
		// the surface, the camera does not.
		int framesShown = display.framesShown();
		Thread.sleep(300);
		assertTrue(StubCamera.isStreaming());
		assertEquals(framesShown, display.framesShown());
		app.controller.destroy();
	}

	private static void assertColor(int expected, int actual) {
		assertEquals(Color.red(expected), Color.red(actual), 8);
		assertEquals(Color.green(expected), Color.green(actual), 8);
		assertEquals(Color.blue(expected), Color.blue(actual), 8);
	}

	@Test
	public void aDisconnectedCameraIsClosed() {
		AppUnderTest app = new AppUnderTest();
		assertTrue(StubCamera.isOpen());
		CameraManager cameraManager = (CameraManager) app.activity.getSystemService(Context.CAMERA_SERVICE);
		// The disconnect reaches the app's camera callback through the main looper, which idle()
		// runs before the check.
		shadowOf(cameraManager).triggerDisconnect();
		AppUnderTest.idle();
		assertFalse(StubCamera.isOpen());
		app.controller.destroy();
	}

	@Test
	public void aCameraLostBeforeItsFirstRequestIsClosedWithoutControls() {
		// Cleared in finally, so a throw while the app starts cannot leave later tests with
		// failing requests.
		StubCamera.failRequests = true;
		AppUnderTest app;
		try {
			app = new AppUnderTest();
		} finally {
			StubCamera.failRequests = false;
		}
		assertFalse(StubCamera.isOpen());
		// No switch here means the controls are added only after a request goes through.
		assertNull(app.activity.findViewById(R.id.aeModeSwitch));
		app.controller.destroy();
	}

	@Test
	public void closingStopsThePreviewClosesTheCameraAndFreesThePort() throws Exception {
		AppUnderTest app = new AppUnderTest();
		AppUnderTest.waitFor(StubCamera::isStreaming);
		app.connect();
		app.controller.pause().stop().destroy();
		assertFalse(StubCamera.isStreaming());
		assertFalse(StubCamera.isOpen());
		// Binding the same port and address throws if the app still holds its server socket, so
		// success here shows the port was freed.
		new ServerSocket(DesktopClient.PORT, 0, SSServerSocket.localIpAddress()).close();
	}
}
