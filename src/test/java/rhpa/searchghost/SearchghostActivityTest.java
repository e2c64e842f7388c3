/*
 * Robolectric tests of the running activity: setUp feeds a known sawtooth through Launch's fake
 * microphone before starting it, and each test then drives the view through taps, the compass, the
 * surface callbacks or its package-visible fields. Several tests swap view.mCalculateGhost for
 * level() to pin the level the ghost logic sees. Dialogs and toasts are read back from
 * Robolectric's shadows, and tearDown destroys the activity unless a test already did.
 */
package rhpa.searchghost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdView;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchghostActivityTest {
	ActivityController<SearchghostActivity> controller;
	SearchghostActivity activity;
	SurfView view;
	/**
	 * One period of the sawtooth, and so the content expected in the first captured block.
	 */
	short[] block = new short[256];

	@Before
	public void setUp() {
		// A falling sawtooth, one period a block: sample 1 is at 99% of the span.
		short[] sound = new short[80000];
		// 80000 samples last 10 s at 8000 Hz; values fall from 25500 at sample 0 to 0 at sample
		// 255, well inside the short range.
		for (int i = 0; i < sound.length; i++)
			sound[i] = block[i % 256] = (short) ((255 - i % 256) * 100);
		Launch.microphone(sound);
		controller = Launch.start();
		activity = controller.get();
		view = activity.m_myview;
	}

	@After
	public void tearDown() {
		// lifecycleRegistersCompassAndStopsCapture destroys the activity itself, and it must not
		// be destroyed twice.
		if (!activity.isDestroyed())
			controller.pause().stop().destroy();
	}

	static boolean readerAlive() {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("AudioReader"));
	}

	static String title() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void startShowsRadarAndBanner() {
		int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		assertEquals(flags, activity.getWindow().getAttributes().flags & flags);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertSame(view, ((ViewGroup) activity.findViewById(R.id.main)).getChildAt(0));
		assertTrue(((ViewGroup) activity.findViewById(R.id.benner)).getChildAt(0) instanceof AdView);
		assertEquals("Start Detector.", ShadowToast.getTextOfLatestToast());
	}

	/** Waits for the first block; the turn stays 0 until the radar draws, so no other is kept. */
	void captured() {
		// Polls every 20 ms for at most 2 s.
		for (int i = 0; i < 100 && view.mCalculateGhost.nowdeps == 0; i++)
			Launch.sleep(20);
	}

	@Test
	public void captureFeedsCalculateGhost() {
		captured();
		assertArrayEquals(block, view.mCalculateGhost.db[0]);
	}

	@Test
	public void radarDrawsPanelsAndSweepStrengthensPassedGhost() {
		// Ghosts at distances 0.3 and 1.0; after 1.5 s of drawing only the near one is expected to
		// have been strengthened by the sweep.
		Ghost near = Ghost.Create(0.3, 0), far = Ghost.Create(1.0, 90);
		view.arGhost.add(near);
		view.arGhost.add(far);
		view.m_timer = 138;
		Launch.Screen screen = new Launch.Screen();
		screen.show(view);
		Launch.sleep(1500);
		// surfaceDestroyed is expected to end the drawing thread before any pixel is read.
		view.surfaceDestroyed(screen);
		assertFalse(view.mThread.isAlive());
		assertTrue(shadowOf(view.pool).wasResourcePlayed(R.raw.ddok));
		assertTrue(near.m_strength > 0);
		assertEquals(0, far.m_strength);
		int[] row = new int[480];
		screen.bitmap.getPixels(row, 0, 480, 0, 645, 480, 1);
		// Corner (5,5) must show the background colour, while the other points must show drawing:
		// not background, or green above 100.
		assertEquals(Color.rgb(16, 40, 16), screen.bitmap.getPixel(5, 5));
		assertNotEquals(Color.rgb(16, 40, 16), screen.bitmap.getPixel(214, 260));
		assertTrue(Color.green(screen.bitmap.getPixel(440, 432)) > 100);
		assertTrue(Color.green(screen.bitmap.getPixel(100, 453)) > 100);
		assertTrue(Arrays.stream(row).anyMatch(p -> Color.green(p) > 100));
	}

	@Test
	public void runsAsLongAsSensitivityMakeOneGhostPerFrame() {
		// level(50) fixes the level, and countdbid entries 10 to 13 form one run; calling twice on
		// the same counts must still give one ghost.
		view.mCalculateGhost = level(50);
		for (int i = 10; i < 14; i++)
			view.countdbid[i] = 1;
		view.MakeCreateGhost();
		view.MakeCreateGhost();
		assertEquals(1, view.arGhost.size());
		for (int i = 20; i < 28; i++)
			view.countdbid[i] = 1;
		// A new run of eight entries at 20 to 27 adds exactly one more.
		view.MakeCreateGhost();
		assertEquals(2, view.arGhost.size());
		Arrays.fill(view.countdbid, 0);
		view.arGhost.get(0).m_life = 1;
		// With all counts cleared, the ghost left at life 1 is expected to go and the other to
		// stand at 254 after these two calls.
		view.MakeCreateGhost();
		view.MakeCreateGhost();
		assertEquals(1, view.arGhost.size());
		assertEquals(254, view.arGhost.get(0).m_life);
	}

	/** A CalculateGhost whose getSeldb(1) gives the level, and which takes no more blocks. */
	static CalculateGhost level(int level) {
		CalculateGhost calculate = new CalculateGhost();
		short[] frame = new short[256];
		// The span is (100 − level) − (−level) = 100 and sample 1 is 0, so it sits level% up:
		// level 50 gives min −50, max 50, result 50.
		frame[0] = (short) -level;
		frame[2] = (short) (100 - level);
		calculate.setfrequency(frame);
		return calculate;
	}

	@Test
	public void createGhostNeedsLevelBelow96() {
		// The captured sawtooth's sample 1 is at 99% of its span.
		captured();
		view.CreateGhost();
		assertEquals(0, view.arGhost.size());
		view.mCalculateGhost = level(96);
		view.CreateGhost();
		assertEquals(0, view.arGhost.size());
		// 96 is still too high; 95 gives a ghost whose distance 0.05 equals (100 − 95) / 100.
		view.mCalculateGhost = level(95);
		view.CreateGhost();
		assertEquals(0.05, view.arGhost.get(0).m_distance, 1e-9);
	}

	@Test
	public void compassRotatesGhosts() {
		Launch.compass(activity.getSystemService(SensorManager.class), 90);
		assertEquals(90, view.mRotate, 0.01);
	}

	@Test
	public void topStripChoosesSensitivity() {
		// Taps at y 40 map x 265, 345 and 425 to sensitivities 3, 5 and 4; tapping out of order
		// shows each x sets its value directly, and x 100 opens the selection dialog.
		Launch.tap(view, 265, 40);
		assertEquals(3, view.sensitivity);
		assertEquals("A high sensitivity is a less precise.", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(view.pool).wasResourcePlayed(R.raw.click));
		Launch.tap(view, 425, 40);
		assertEquals(5, view.sensitivity);
		Launch.tap(view, 345, 40);
		assertEquals(4, view.sensitivity);
		Launch.tap(view, 100, 40);
		assertEquals("Select sensitivity", title());
	}

	@Test
	public void panelsOpenTheirHelp() {
		// Taps at y 200, 500, 650 and 750 open one help dialog each; the last has no title and a
		// neutral OK button.
		Launch.tap(view, 200, 200);
		assertEquals("Ghost Radar", title());
		Launch.tap(view, 200, 500);
		assertEquals("Frequency spectrum analysis", title());
		Launch.tap(view, 200, 650);
		assertEquals("Abnormal Frequency", title());
		Launch.tap(view, 200, 750);
		assertEquals(4, ShadowDialog.getShownDialogs().size());
		assertEquals("", title());
		assertEquals("OK", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText());
	}

	@Test
	public void menuOpensUsageInformation() {
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 1, 0);
		assertEquals("Infomation", shadowOf(activity).getOptionsMenu().findItem(1).getTitle());
		assertEquals("Use Infomation", title());
		// Item 2 is not handled, so the call returns false.
		assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(2)));
	}

	@Test
	@Config(qualifiers = "ko")
	public void koreanLocaleShowsKoreanTexts() {
		// Under the ko qualifier the same toast, menu and dialog come from the Korean resources.
		assertEquals("검색이 시작됩니다.", ShadowToast.getTextOfLatestToast());
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 1, 0);
		assertEquals("정보", shadowOf(activity).getOptionsMenu().findItem(1).getTitle());
		assertEquals("사용정보", title());
		Launch.tap(view, 200, 200);
		assertEquals("유령 레이더", title());
	}

	@Test
	public void lifecycleRegistersCompassAndStopsCapture() {
		ShadowSensorManager sensors = shadowOf(activity.getSystemService(SensorManager.class));
		// The compass is the only listener while resumed; pause removes it and resume adds it
		// back.
		assertEquals(1, sensors.getListeners().size());
		controller.pause();
		assertEquals(0, sensors.getListeners().size());
		controller.resume();
		assertEquals(1, sensors.getListeners().size());
		assertTrue(readerAlive());
		controller.pause().stop().destroy();
		// The reader thread is expected to have ended by the time destroy returns.
		assertFalse(readerAlive());
	}

	@Test
	public void failedReadReachesListenerAndEndsReading() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// Every read fails, so a reader that went on reading would report more than one
				// error.
				return AudioRecord.ERROR_INVALID_OPERATION;
			}
		});
		final AtomicInteger error = new AtomicInteger(), errors = new AtomicInteger();
		AudioReader reader = new AudioReader();
		reader.startReader(8000, 256, new AudioReader.Listener() {
			public void onReadComplete(short[] buffer) {
			}

			public void onReadError(int e) {
				error.set(e);
				errors.incrementAndGet();
			}
		});
		// Waits at most 2 s for the error; stopReader then joins the thread, so both counts are
		// final when asserted.
		for (int i = 0; i < 100 && error.get() == 0; i++)
			Launch.sleep(20);
		reader.stopReader();
		assertEquals(AudioRecord.ERROR_INVALID_OPERATION, error.get());
		assertEquals(1, errors.get());
	}
}
