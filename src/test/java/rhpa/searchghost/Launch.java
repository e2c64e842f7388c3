/*
 * Runs the whole activity under Robolectric, driven by system properties: wav picks the recording,
 * heading the compass, taps a semicolon-separated list of x,y points, seconds the run length, and
 * menu whether options item 1 is chosen. The fake microphone is installed before the activity
 * starts and the fake surface after it. The surface is destroyed before the bitmap is saved, and
 * toasts, dialogs and the view's final state are then printed.
 */
package rhpa.searchghost;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command (see README): runs SearchghostActivity in Robolectric, standing in for the
 * device's microphone (a WAV file), screen surface (a 480x800 bitmap), compass (a fixed heading)
 * and touch (taps), then saves the screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	/** The window's surface: every lockCanvas draws on one 480x800 bitmap. */
	static class Screen extends ShadowSurfaceView.FakeSurfaceHolder {
		/**
		 * One bitmap for the whole run, so every frame the view draws lands on the image saved at
		 * the end.
		 */
		final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);

		@Override
		public Canvas lockCanvas() {
			return new Canvas(bitmap);
		}

		/** Gives the view this surface and calls its callbacks as the window would. */
		void show(SurfView view) {
			// mHolder is replaced before the callbacks run, so the view locks this bitmap's canvas
			// instead of a real surface.
			view.mHolder = this;
			view.surfaceCreated(this);
			view.surfaceChanged(this, PixelFormat.RGBA_8888, 480, 800);
		}
	}

	/** Plays the samples into AudioRecord at the real pace of 8000 Hz, silence after their end. */
	static void microphone(final short[] samples) {
		final long start = System.nanoTime();
		final AtomicLong played = new AtomicLong();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				long at = played.getAndAdd(size);
				// at counts the samples handed out before this read, and getAndAdd reserves the
				// next size samples atomically; 125000 ns is one sample at 8000 Hz, so the read
				// returns when its last sample would have been recorded, e.g. the first 256-sample
				// read waits until 32 ms after start. A reader that is behind gets a negative
				// wait, which sleep turns into 0.
				sleep((start + (at + size) * 125000 - System.nanoTime()) / 1000000);
				for (int i = 0; i < size; i++)
					data[offset + i] = at + i < samples.length ? samples[(int) (at + i)] : 0;
				// Always the full size, so the reader never sees a short or failed read from this
				// source.
				return size;
			}
		});
	}

	/** Sends the heading as orientation events, enough for the legacy listener's yaw filter. */
	static void compass(SensorManager manager, float heading) {
		Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		// Timestamps step by 20,000,000 ns, so the 12 events look 20 ms apart.
		for (int i = 1; i <= 12; i++)
			shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor,
					new float[] {heading, 0, 0}).setTimestamp(i * 20000000L).build());
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(Math.max(0, millis));
		} catch (InterruptedException e) {
		}
	}

	static void tap(SurfView view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent; idling the main looper then runs what the tap posted, so
		// toasts and dialogs exist before the caller checks them.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ActivityController<SearchghostActivity> start() {
		ActivityController<SearchghostActivity> controller =
				Robolectric.buildActivity(SearchghostActivity.class).create();
		SensorManager manager = controller.get().getSystemService(SensorManager.class);
		// Added between create and start, so the sensor exists when the compass listener is
		// registered on resume and when compass() asks for it.
		shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		return controller.start().resume().visible();
	}

	static short[] read(String path) throws Exception {
		AudioInputStream in = AudioSystem.getAudioInputStream(new File(path));
		AudioFormat f = in.getFormat();
		if (f.getSampleRate() != 8000 || f.getChannels() != 1 || f.getSampleSizeInBits() != 16
				|| f.getEncoding() != AudioFormat.Encoding.PCM_SIGNED)
			throw new Exception("not 16-bit mono PCM at 8000 Hz");
		short[] samples = new short[(int) in.getFrameLength()];
		ByteBuffer.wrap(in.readAllBytes()).order(f.isBigEndian() ? ByteOrder.BIG_ENDIAN
				: ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
		return samples;
	}

	@Test
	public void run() throws Exception {
		String wav = System.getProperty("wav", "");
		short[] samples = new short[0];
		try {
			if (!wav.isEmpty()) samples = read(wav);
		} catch (Exception e) {
			System.out.println("Can't play " + wav + ": " + e.getMessage());
			// A file that can't be read ends the run before the activity starts, and the test
			// still passes.
			return;
		}
		// Set before start so capture begun by the activity reads these samples; with no wav the
		// empty array plays only silence.
		microphone(samples);
		ActivityController<SearchghostActivity> controller = start();
		SearchghostActivity activity = controller.get();
		SurfView view = activity.m_myview;
		Screen screen = new Screen();
		screen.show(view);
		compass(activity.getSystemService(SensorManager.class),
				Float.parseFloat(System.getProperty("heading", "0")));
		String[] taps = System.getProperty("taps", "").split(";");
		// With seconds 5 and taps "265,40;200,500", 5000 / 3 = 1666 ms is waited before each tap
		// and once at the end; with no taps the split yields one empty entry, so 2500 ms is waited
		// twice and nothing is tapped.
		long pause = Long.parseLong(System.getProperty("seconds", "5")) * 1000 / (taps.length + 1);
		for (String tap : taps) {
			sleep(pause);
			if (tap.isEmpty()) continue;
			String[] xy = tap.split(",");
			tap(view, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
		}
		if (Boolean.getBoolean("menu"))
			activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 1, 0);
		sleep(pause);
		// Destroying the surface first stops the drawing thread, so the bitmap isn't drawn on
		// while it is compressed.
		view.surfaceDestroyed(screen);
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		for (Toast toast : shadowOf(activity.getApplication()).getShownToasts())
			System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle());
		System.out.println("sensitivity: " + view.sensitivity + ", rotation: " + view.mRotate
				+ ", ghosts: " + view.arGhost.size());
		controller.pause().stop().destroy();
	}
}
