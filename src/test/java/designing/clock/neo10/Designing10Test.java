/*
 * Checks what the Designing10 engine draws by comparing frames with a computed layout. placed
 * pulls the digit bitmaps and their positions out of a canvas record, clock works out where the
 * engine should put them, and assertClock compares the two. A frame holds only what was drawn
 * since the last read, so tests read one first to discard earlier drawing.
 */
package designing.clock.neo10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What the wallpaper shows, run through Designing10 as the wallpaper system stand-in joins it. */
@RunWith(RobolectricTestRunner.class)
public class Designing10Test {

	static final String PICTURE = "src/main/res/drawable/kabe03.png";
	/**
	 * Only a drawable name followed on the same line by " at (x,y)" matches, because . does not
	 * cross line ends, so each match stays within one drawing call.
	 */
	private static final Pattern PLACED = Pattern.compile("drawable/(\\w+) .* at \\((\\d+),(\\d+)\\)");

	private final WallpaperHost host = new WallpaperHost();

	/** The digit bitmaps of a frame and where they stand, as "name@x,y". */
	private static List<String> placed(String frame) {
		List<String> placed = new ArrayList<>();
		Matcher m = PLACED.matcher(frame);
		while (m.find()) {
			placed.add(m.group(1) + "@" + m.group(2) + "," + m.group(3));
		}
		return placed;
	}

	/**
	 * The clock at the given time as the engine lays it out on Robolectric's 320 x 470 display,
	 * where a column is 10 px times the size, an offset step 20 px across and 23 px down.
	 */
	private static List<String> clock(Calendar now, char style, int size, int xGap, int yShift, boolean date) {
		List<String> clock = new ArrayList<>();
		// With the defaults, xGap 1 and yShift 5, the rows start at x 20 and y 115.
		int left = 20 * xGap;
		int top = 23 * yShift;
		if (date) {
			String ymd = String.format("%04d%02d%02d", now.get(Calendar.YEAR),
					now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE));
			for (int i = 0, digit = 0; i < 10; i++) {
				// Columns 4 and 7 hold the sura separator and consume no digit, so the other eight
				// columns take the yyyyMMdd digits in order.
				String name = (i == 4 || i == 7) ? "sura" + style : "suuji2" + style + "0" + ymd.charAt(digit++);
				clock.add(name + "@" + (left + 10 * size * i) + "," + top);
			}
		}
		String hms = String.format("%02d%02d%02d", now.get(Calendar.HOUR_OF_DAY),
				now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
		// Each two-digit field takes columns n and n+2, with konma at single columns 4 and 9; at
		// size 2 the last seconds digit lands at left + 240.
		int[] columns = {0, 2, 4, 5, 7, 9, 10, 12};
		for (int i = 0, digit = 0; i < columns.length; i++) {
			String name = (i == 2 || i == 5) ? "konma" + style : "suuji" + style + "0" + hms.charAt(digit++);
			// The time row sits 24 px times the size below the top, so the defaults put it at y
			// 163 whether or not the date row is drawn.
			clock.add(name + "@" + (left + 10 * size * columns[i]) + "," + (top + 24 * size));
		}
		return clock;
	}

	interface Action {
		void run() throws Exception;
	}

	/** Asserts the frame drawn by the action shows the clock as it stood before or after it. */
	private String assertClock(Action action, char style, int size, int xGap, int yShift, boolean date)
			throws Exception {
		// The time is read on both sides of the action, so a second that rolls over while it runs
		// still matches one of the two expected layouts.
		Calendar before = Calendar.getInstance();
		action.run();
		Calendar after = Calendar.getInstance();
		String frame = host.frame();
		List<String> drawn = placed(frame);
		assertTrue(drawn.toString(), drawn.equals(clock(before, style, size, xGap, yShift, date))
				|| drawn.equals(clock(after, style, size, xGap, yShift, date)));
		return frame;
	}

	@Test
	public void startReadsTheDefaultsAndDrawsBlackAndStyleA() throws Exception {
		String frame = assertClock(host::show, 'a', 2, 1, 5, true);
		// -16777216 is 0xFF000000, opaque black, and this fill comes before anything else in the
		// frame.
		assertTrue(frame.startsWith("draw color -16777216\n"));
	}

	@Test
	public void ticksRedrawWhileVisibleAndStopWhenHiddenOrSurfaceDestroyed() throws Exception {
		host.show();
		host.frame();
		assertClock(() -> host.pass(1), 'a', 2, 1, 5, true);

		host.hide();
		host.pass(5);
		assertEquals("", host.frame());

		host.show();
		host.destroySurface();
		host.pass(5);
		// What was drawn before the surface loss is discarded; after it, no tick may draw and no
		// callback may stay queued.
		host.frame();
		host.pass(5);
		assertEquals("", host.frame());
		assertTrue(ShadowLooper.shadowMainLooper().isIdle());
	}

	@Test
	public void backgroundIsThePictureTheChosenImageOrKabe() throws Exception {
		host.set("key_range", "2");
		host.set("key_range2", "4");
		host.show();
		assertTrue(host.frame().startsWith(
				"Bitmap for resource:designing.clock.neo10:drawable/kabe04 scaled to 320 x 470 with filter true\n"));

		host.set("key_range", "1");
		assertTrue(host.frame().startsWith(
				"Bitmap for resource:designing.clock.neo10:drawable/kabe scaled to 320 x 470 with filter true\n"));

		host.set("key_image", PICTURE);
		assertTrue(host.frame().startsWith("Bitmap scaled to 320 x 470 with filter true\n"));
	}

	@Test
	public void eachReloadOfTheOwnImageClosesItsStream() throws Exception {
		AtomicInteger open = new AtomicInteger();
		byte[] bytes = Files.readAllBytes(Paths.get(PICTURE));
		Uri uri = Uri.parse("content://media/external/images/media/own");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
			open.incrementAndGet();
			return new ByteArrayInputStream(bytes) {
				@Override
				public void close() {
					open.decrementAndGet();
				}
			};
		});
		host.set("key_range", "1");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(RuntimeEnvironment.getApplication().getString(R.string.key_image), uri.toString()).commit();
		host.show();
		host.set("key_range4", "2");
		// Zero means every stream opened for the first show and for the reload after the style
		// change was closed again.
		assertEquals(0, open.get());
	}

	@Test
	public void aDestroyedEngineNoLongerRedrawsOnASettingChange() throws Exception {
		WallpaperService.Engine engine = host.show();
		host.hide();
		host.destroySurface();
		engine.onDestroy();
		host.frame();
		host.set("key_range4", "2");
		assertEquals("", host.frame());
	}

	@Test
	public void styleThreeDrawsTheCSet() throws Exception {
		host.set("key_range4", "3");
		assertClock(host::show, 'c', 2, 1, 5, true);
	}

	@Test
	public void sizeAndOffsetsMoveTheRowsAndTheDateRowCanBeLeftOut() throws Exception {
		host.set("key_range5", "1");
		host.set("key_range6", "0");
		host.set("key_range7", "2");
		// key_range5 is the size, key_range6 the x steps and key_range7 the y steps, so here the
		// rows start at 0,46 and the time row sits at y 70.
		assertClock(host::show, 'a', 1, 0, 2, true);

		assertClock(() -> host.set("key_range9", "false"), 'a', 1, 0, 2, false);
	}

	@Test
	public void aChangedSettingAndAScrollRedrawAtOnce() throws Exception {
		WallpaperService.Engine engine = host.show();
		host.frame();
		assertClock(() -> host.set("key_range4", "2"), 'b', 2, 1, 5, true);

		ShadowLog.clear();
		assertClock(() -> engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, -160, 0), 'b', 2, 1, 5, true);
		assertTrue(ShadowLog.getLogsForTag("WallpaperEngineonOffsetsChanged").get(0).msg
				.startsWith("xOffset: 0.5 yOffset: 0.0 xOffsetStep: 0.25"));
	}
}
