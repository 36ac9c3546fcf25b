package com.milatro.shutterstream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.util.Size;
import android.widget.TextView;

import com.milatro.shutterstream.MobileCamera.SSServerSocket;
import com.milatro.shutterstream.stubs.DesktopClient;
import com.milatro.shutterstream.stubs.StubCamera;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts SSMainFrame with the camera stand-in and the permission granted, as the launcher does. */
final class AppUnderTest {

	final ActivityController<SSMainFrame> controller;
	final SSMainFrame activity;

	AppUnderTest() {
		this(StubCamera.YUV_SIZES);
	}

	AppUnderTest(Size... previewSizes) {
		StubCamera.install(previewSizes);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		controller = Robolectric.buildActivity(SSMainFrame.class).setup();
		activity = controller.get();
		idle();
	}

	/** Lets the main looper handle what is due, as time goes by. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	/** Idles the main looper until the condition holds, for 10 seconds at most. */
	static void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue(condition.getAsBoolean());
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A desktop client connected to the address that the app serves on. */
	DesktopClient connect() throws Exception {
		DesktopClient client = new DesktopClient(SSServerSocket.localIpAddress().getHostAddress());
		client.whileWaiting = AppUnderTest::idle;
		waitFor(() -> text(R.id.connectionInfo).equals(activity.getString(R.string.ClientConnected)));
		return client;
	}
}
