/*
 * Drives Designing10 from a Robolectric test the way the wallpaper system would. Settings go into
 * the default shared preferences, each show builds a fresh service and engine, and frame returns
 * the canvas history and clears it. Run as a test, start applies -D properties named like the keys
 * and prints either the settings or three frames.
 */
package designing.clock.neo10;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for Android's wallpaper system, the host of this live wallpaper, on Robolectric (whose
 * own attach path fails here). It does the host's part and no more: it binds the service, asks it
 * for its engine, gives the engine a surface to draw on, shows and hides it, runs the main looper
 * for the ticks and reads back what each frame drew. For key_image it plays the media store, and
 * for the settings it plays the wallpaper picker's Settings button.
 *
 * Run as the README says: settings come as -D properties named after the preference keys.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {

	private static final String[] KEYS = {"key_range", "key_range2", "key_range3", "key_range4",
			"key_range5", "key_range6", "key_range7", "key_range9", "key_image"};

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	private WallpaperService.Engine engine;
	private Canvas canvas;

	/** Stores a setting as the settings screen would; key_image takes an image file's path. */
	public void set(String key, String value) throws IOException {
		if (key.equals("key_range9")) {
			preferences.edit().putBoolean(key, Boolean.parseBoolean(value)).commit();
		} else if (key.equals("key_image")) {
			preferences.edit().putString(context.getString(R.string.key_image),
					serve(new File(value)).toString()).commit();
		} else {
			preferences.edit().putString(key, value).commit();
		}
	}

	/** Plays the media store: serves the file's bytes under a content URI. */
	public Uri serve(File file) throws IOException {
		final byte[] bytes = Files.readAllBytes(file.toPath());
		Uri uri = Uri.parse("content://media/external/images/media/" + file.getName());
		shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri,
				() -> new ByteArrayInputStream(bytes));
		return uri;
	}

	/** Binds the service, takes its engine, lets it draw on a surface and shows it. */
	public WallpaperService.Engine show() throws Exception {
		Designing10 service = Robolectric.setupService(Designing10.class);
		engine = service.onCreateEngine();
		// The engine is never attached here, so the private flag that lets it draw is set directly
		// by reflection.
		Field drawingAllowed = WallpaperService.Engine.class.getDeclaredField("mDrawingAllowed");
		drawingAllowed.setAccessible(true);
		drawingAllowed.setBoolean(engine, true);
		SurfaceHolder holder = engine.getSurfaceHolder();
		canvas = holder.lockCanvas();
		holder.unlockCanvasAndPost(canvas);
		shadowOf(canvas).resetCanvasHistory();
		engine.onSurfaceCreated(holder);
		engine.onVisibilityChanged(true);
		return engine;
	}

	/** What was drawn since the last call, a line for each call on the canvas. */
	public String frame() {
		String drawn = ShadowCanvas.visualize(canvas);
		shadowOf(canvas).resetCanvasHistory();
		return drawn;
	}

	/** Lets the given milliseconds pass on the main looper, running the ticks due. */
	public void pass(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	public void hide() {
		engine.onVisibilityChanged(false);
	}

	public void destroySurface() {
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
	}

	/** Opens the settings activity that the wallpaper's metadata names, as the picker does. */
	@SuppressWarnings({"deprecation", "unchecked"})
	public PreferenceActivity openSettings() throws Exception {
		Intent bind = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(context.getPackageName());
		ResolveInfo service = context.getPackageManager()
				.queryIntentServices(bind, PackageManager.GET_META_DATA).get(0);
		String name = new WallpaperInfo(context, service).getSettingsActivity();
		Intent intent = new Intent().setClassName(context, name);
		return Robolectric.buildActivity(
				(Class<? extends PreferenceActivity>) Class.forName(name), intent).setup().get();
	}

	@Test
	@SuppressWarnings("deprecation")
	public void start() throws Exception {
		for (String key : KEYS) {
			if (System.getProperty(key) != null) {
				set(key, System.getProperty(key));
			}
		}
		if (System.getProperty("settings") != null) {
			PreferenceScreen screen = openSettings().getPreferenceScreen();
			for (int i = 0; i < screen.getPreferenceCount(); i++) {
				Preference preference = screen.getPreference(i);
				System.out.println(preference.getTitle() + ": "
						+ preferences.getAll().get(preference.getKey()));
			}
			return;
		}
		show();
		System.out.println("Shown:\n" + frame());
		pass(1);
		System.out.println("Next tick:\n" + frame());
		hide();
		pass(1000);
		String after = frame();
		System.out.println("After hiding:\n" + (after.isEmpty() ? "(nothing drawn)" : after));
	}
}
