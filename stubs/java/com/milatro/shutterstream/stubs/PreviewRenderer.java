package com.milatro.shutterstream.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.view.Surface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRenderScript;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Preview renderer stand-in (a renderer, so a plain stand-in): what Robolectric's RenderScript
 * lacks for the preview, and the display's side of the preview surface. Allocations get ids of
 * their own; a YUV allocation's getSurface() is a Surface that StubCamera delivers frames to, each
 * frame firing the allocation's OnBufferAvailableListener; ioReceive takes the frame in,
 * ScriptIntrinsicYuvToRGB's setInput and forEach turn it into RGB pixels (BT.601), and copyTo
 * puts them into a Bitmap. The shadows here are registered in robolectric.properties.
 */
public final class PreviewRenderer {

	private PreviewRenderer() {
	}

	@Implements(RenderScript.class)
	public static class Script extends ShadowRenderScript {
		private static final AtomicLong lastId = new AtomicLong(1);
		private final Map<Long, int[]> sizes = new ConcurrentHashMap<>();
		private final Map<Long, byte[]> delivered = new ConcurrentHashMap<>();
		private final Map<Long, byte[]> received = new ConcurrentHashMap<>();
		private final Map<Long, Long> inputs = new ConcurrentHashMap<>();
		private final Map<Long, int[]> pixels = new ConcurrentHashMap<>();

		@Implementation
		@Override
		protected long rsnTypeCreate(long con, long eid, int x, int y, int z, boolean mips, boolean faces, int yuv) {
			long type = lastId.incrementAndGet();
			sizes.put(type, new int[] { x, y });
			return type;
		}

		@Implementation
		@Override
		protected long rsnAllocationCreateTyped(long con, long type, int mip, int usage, long pointer) {
			long allocation = lastId.incrementAndGet();
			sizes.put(allocation, sizes.get(type));
			return allocation;
		}

		@Implementation
		protected Surface rsnAllocationGetSurface(long con, long allocation) {
			Surface surface = new Surface();
			int[] size = sizes.get(allocation);
			StubCamera.addOutput(surface, size[0], size[1], ImageFormat.YUV_420_888, frame -> {
				delivered.put(allocation, frame);
				ReflectionHelpers.callStaticMethod(Allocation.class, "sendBufferNotification", ClassParameter.from(long.class, allocation));
			});
			return surface;
		}

		@Implementation
		protected long rsnAllocationIoReceive(long con, long allocation) {
			received.put(allocation, delivered.get(allocation));
			return 0;
		}

		@Implementation
		protected void rsnScriptSetVarObj(long con, long script, int slot, long allocation) {
			inputs.put(script, allocation);
		}

		@Implementation
		protected void rsnScriptForEach(long con, long script, int slot, long[] ains, long aout, byte[] params, int[] limits) {
			long input = inputs.get(script);
			byte[] yuv = received.get(input);
			int width = sizes.get(input)[0], height = sizes.get(input)[1], chromaWidth = width / 2, chromaHeight = height / 2;
			int[] rgb = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int chroma = width * height + Math.min(y / 2, chromaHeight - 1) * chromaWidth + Math.min(x / 2, chromaWidth - 1);
					int c = 298 * ((yuv[y * width + x] & 0xff) - 16), d = (yuv[chroma] & 0xff) - 128,
							e = (yuv[chroma + chromaWidth * chromaHeight] & 0xff) - 128;
					rgb[y * width + x] = 0xff000000 | clamp(c + 409 * e + 128 >> 8) << 16
							| clamp(c - 100 * d - 208 * e + 128 >> 8) << 8 | clamp(c + 516 * d + 128 >> 8);
				}
			}
			pixels.put(aout, rgb);
		}

		@Implementation
		protected void rsnAllocationCopyToBitmap(long con, long allocation, Bitmap bitmap) {
			int[] rgb = pixels.get(allocation);
			if (null != rgb)
				bitmap.setPixels(rgb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		}

		private static int clamp(int value) {
			return Math.max(0, Math.min(255, value));
		}
	}

	/**
	 * The display's side of a surface that is given a size: each lockCanvas() draws into a fresh
	 * buffer of that size, and unlockCanvasAndPost() shows it.
	 */
	@Implements(Surface.class)
	public static class DisplaySurface extends ShadowSurface {
		private int width, height;
		private volatile int framesShown;
		private volatile Bitmap drawing, shown;

		public void setSize(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Implementation
		@Override
		protected Canvas lockCanvas(Rect inOutDirty) {
			super.lockCanvas(inOutDirty);
			drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			return new Canvas(drawing);
		}

		@Implementation
		@Override
		protected void unlockCanvasAndPost(Canvas canvas) {
			super.unlockCanvasAndPost(canvas);
			shown = drawing;
			framesShown++;
		}

		/** The last frame shown, or null. */
		public Bitmap shownFrame() {
			return shown;
		}

		public int framesShown() {
			return framesShown;
		}
	}
}
