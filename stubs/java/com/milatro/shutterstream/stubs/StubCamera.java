package com.milatro.shutterstream.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Camera device stand-in (a device, so a plain stand-in): a back camera registered with
 * Robolectric's CameraManager, built on its camera shadows, with the characteristics, request
 * templates, sessions, preview frames and JPEG captures that the app reads. What it sees is the
 * picture in the image file that the system property camera.scene names, else a generated pattern
 * of four coloured quarters; frames and JPEGs are computed from it at each output's size.
 * The shadows here are registered in robolectric.properties; install() adds the camera.
 */
public final class StubCamera {

	public static final String CAMERA_ID = "0";
	public static final Size[] JPEG_SIZES = { new Size(2048, 1536), new Size(1600, 1200), new Size(1280, 960), new Size(640, 480) };
	public static final Size[] YUV_SIZES = { new Size(1280, 720), new Size(1280, 960), new Size(800, 600), new Size(640, 480), new Size(320, 240) };
	static final int FRAMES_PER_SECOND = 15;
	// Robolectric's stream configuration takes JPEG under its HAL format, BLOB.
	private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;

	/** When set, still captures fail (onCaptureFailed). */
	public static volatile boolean failCaptures = false;
	/** When set, the camera is lost once opened: creating a request fails. */
	public static volatile boolean failRequests = false;

	/** Surfaces that the camera can fill: the renderer's YUV allocation and image readers. */
	private static final Map<Surface, Output> outputs = new ConcurrentHashMap<>();
	private static final Map<Size, BufferedImage> scenes = new ConcurrentHashMap<>();
	private static final ScheduledExecutorService cameraThread = Executors.newSingleThreadScheduledExecutor(task -> {
		Thread thread = new Thread(task, "camera");
		thread.setDaemon(true);
		return thread;
	});
	private static ScheduledFuture<?> repeating;
	/** The last repeating (preview) request set. */
	public static volatile CaptureRequest repeatingRequest;
	private static CameraDevice openedCamera;

	private static final class Output {
		final int width, height, format;
		final Consumer<byte[]> sink;

		Output(int width, int height, int format, Consumer<byte[]> sink) {
			this.width = width;
			this.height = height;
			this.format = format;
			this.sink = sink;
		}
	}

	private StubCamera() {
	}

	/** Registers the back camera with the application's CameraManager. */
	public static void install() {
		install(YUV_SIZES);
	}

	/** Registers the back camera, with the given preview (YUV) sizes. */
	public static void install(Size... yuvSizes) {
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
		StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
		for (Size size : JPEG_SIZES)
			streams.addOutputSize(HAL_PIXEL_FORMAT_BLOB, size);
		for (Size size : yuvSizes)
			streams.addOutputSize(ImageFormat.YUV_420_888, size);
		shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
		shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
		shadow.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(125_000L, 500_000_000L));
		shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, new float[] { 1.8f });
		shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
		shadow.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] { 1, 2, 3, 5, 6, 8 });
		shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10.0f);
		CameraManager cameraManager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
		shadowOf(cameraManager).addCamera(CAMERA_ID, characteristics);
	}

	/** Whether the camera was opened and has not been closed since. */
	public static boolean isOpen() {
		return null != openedCamera && !((AtomicBoolean) ReflectionHelpers.getField(openedCamera, "mClosing")).get();
	}

	/** Whether preview frames are being delivered. */
	public static boolean isStreaming() {
		return null != repeating && !repeating.isDone();
	}

	/** Lets the camera fill a surface with frames of the given size and format. */
	public static void addOutput(Surface surface, int width, int height, int format, Consumer<byte[]> sink) {
		outputs.put(surface, new Output(width, height, format, sink));
	}

	/** The scene as the camera sees it at the given size. */
	public static BufferedImage scene(int width, int height) {
		return scenes.computeIfAbsent(new Size(width, height), size -> {
			BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = picture.createGraphics();
			String sceneFile = System.getProperty("camera.scene");
			if (null != sceneFile) {
				try {
					graphics.drawImage(ImageIO.read(new File(sceneFile)), 0, 0, width, height, null);
				} catch (IOException e) {
					throw new IllegalStateException("camera.scene: " + sceneFile, e);
				}
			} else {
				Color[] quarters = { Color.RED, Color.GREEN, Color.BLUE, Color.WHITE };
				for (int quarter = 0; quarter < 4; quarter++) {
					graphics.setColor(quarters[quarter]);
					graphics.fillRect(quarter % 2 * width / 2, quarter / 2 * height / 2, width - width / 2, height - height / 2);
				}
			}
			graphics.dispose();
			return picture;
		});
	}

	private static byte[] frame(Output output) {
		BufferedImage scene = scene(output.width, output.height);
		if (ImageFormat.JPEG == output.format) {
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			try {
				ImageIO.write(scene, "jpg", jpeg);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return jpeg.toByteArray();
		}
		// YUV_420_888 as three planes: Y at full size, then U and V at half size (BT.601).
		int width = output.width, height = output.height, chromaWidth = width / 2, chromaHeight = height / 2;
		byte[] yuv = new byte[width * height + 2 * chromaWidth * chromaHeight];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int rgb = scene.getRGB(x, y), r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
				yuv[y * width + x] = (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
				if (0 == x % 2 && 0 == y % 2 && x / 2 < chromaWidth && y / 2 < chromaHeight) {
					int chroma = width * height + y / 2 * chromaWidth + x / 2;
					yuv[chroma] = (byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
					yuv[chroma + chromaWidth * chromaHeight] = (byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
				}
			}
		}
		return yuv;
	}

	private static void deliver(CaptureRequest request) {
		for (Surface target : request.getTargets()) {
			Output output = outputs.get(target);
			if (null != output)
				output.sink.accept(frame(output));
		}
	}

	private static synchronized void stopRepeating() {
		if (null != repeating)
			repeating.cancel(false);
	}

	/** Remembers the opened camera, for triggerDisconnect() and isOpen(). */
	@Implements(CameraManager.class)
	public static class Manager extends ShadowCameraManager {
		@Override
		protected void updateCameraCallback(CameraDevice device, CameraDevice.StateCallback callback, Handler handler,
				java.util.concurrent.Executor executor) {
			super.updateCameraCallback(device, callback, handler, executor);
			openedCamera = device;
		}
	}

	/** Request templates with the values a camera fills in; sessions as on Android. */
	@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
	public static class Device extends ShadowCameraDeviceImpl {
		@Implementation
		@Override
		protected CaptureRequest.Builder createCaptureRequest(int templateType) {
			if (failRequests)
				throw new IllegalStateException("camera lost");
			CaptureRequest.Builder builder = super.createCaptureRequest(templateType);
			builder.set(CaptureRequest.SENSOR_SENSITIVITY, 100);
			builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, 10_000_000L);
			builder.set(CaptureRequest.LENS_APERTURE, 1.8f);
			builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
			builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
			builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0.0f);
			return builder;
		}

		/** A new session replaces the previous one; a null handler means the calling thread's looper. */
		@Implementation
		@Override
		protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
				throws android.hardware.camera2.CameraAccessException {
			StubCamera.stopRepeating();
			super.createCaptureSession(outputs, callback, null != handler ? handler : new Handler(Looper.myLooper()));
		}

		@Implementation
		@Override
		protected void close() {
			StubCamera.stopRepeating();
			super.close();
		}
	}

	/** Preview frames while a repeating request is set; still captures. */
	@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
	public static class Session extends ShadowCameraCaptureSessionImpl {
		@RealObject
		private CameraCaptureSessionImpl session;

		@Implementation
		@Override
		protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
			synchronized (StubCamera.class) {
				StubCamera.stopRepeating();
				repeatingRequest = request;
				repeating = cameraThread.scheduleAtFixedRate(() -> deliver(request), 0, 1000 / FRAMES_PER_SECOND, TimeUnit.MILLISECONDS);
			}
			return 1;
		}

		@Implementation
		protected void stopRepeating() {
			StubCamera.stopRepeating();
		}

		@Implementation
		@Override
		protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
			(null != handler ? handler : new Handler(Looper.myLooper())).post(() -> {
				callback.onCaptureStarted(session, request, System.nanoTime(), 1);
				if (failCaptures)
					callback.onCaptureFailed(session, request, new CaptureFailure(request, CaptureFailure.REASON_ERROR, false, 1, 1, null));
				else
					deliver(request);
			});
			return 1;
		}

		@Implementation
		@Override
		protected void close() {
			StubCamera.stopRepeating();
			super.close();
		}
	}

	/** JPEG images for the still-capture reader. */
	@Implements(ImageReader.class)
	public static class Reader extends ShadowImageReader {
		@RealObject
		private ImageReader reader;
		private final Queue<byte[]> images = new ConcurrentLinkedQueue<>();

		@Implementation
		@Override
		protected Surface nativeGetSurface() {
			Surface surface = super.nativeGetSurface();
			addOutput(surface, reader.getWidth(), reader.getHeight(), reader.getImageFormat(), image -> {
				images.add(image);
				surface.unlockCanvasAndPost(surface.lockCanvas(null));
			});
			return surface;
		}
	}

	/** An acquired image's one plane holds the JPEG's bytes. */
	@Implements(className = "android.media.ImageReader$SurfaceImage")
	public static class ReaderImage extends ShadowImageReader.ShadowSurfaceImage {
		@RealObject
		private Object image;

		@Implementation
		protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) {
			Reader reader = Shadow.extract(ReflectionHelpers.getField(image, "this$0"));
			Class<?> planeClass = ReflectionHelpers.loadClass(image.getClass().getClassLoader(), "android.media.ImageReader$SurfaceImage$SurfacePlane");
			Object planes = Array.newInstance(planeClass, 1);
			Array.set(planes, 0, ReflectionHelpers.callConstructor(planeClass, ClassParameter.from(image.getClass(), image),
					ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
					ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(reader.images.poll()))));
			return planes;
		}
	}
}
