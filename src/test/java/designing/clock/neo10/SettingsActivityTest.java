/*
 * Opens the settings screen as the wallpaper picker does, through WallpaperHost, and checks three
 * things: its preference keys, the image pick from intent to stored URI and persisted grant, and
 * that a choice made on the screen reaches a running engine.
 */
package designing.clock.neo10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings screen that the wallpaper picker opens. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SettingsActivityTest {

	private final WallpaperHost host = new WallpaperHost();

	@Test
	public void theScreenHasOnePreferenceForEachKeyTheEngineReads() throws Exception {
		PreferenceScreen screen = host.openSettings().getPreferenceScreen();
		List<String> keys = new ArrayList<>();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			keys.add(screen.getPreference(i).getKey());
		}
		// The order matters because the item positions clicked in the other tests are indexes into
		// this list.
		assertEquals(Arrays.asList("key_range", "key_range2", "key_range3", "key_range4", "key_range5",
				"key_range6", "key_range7", "key_range9", "key_image"), keys);
	}

	@Test
	public void theChosenImageIsStoredAndDrawnAsTheBackground() throws Exception {
		PreferenceActivity activity = host.openSettings();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// Position 8 is key_image, so this runs the click listener that starts the document
		// picker.
		activity.getPreferenceScreen().onItemClick(null, null, 8, 0);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
		// A cancelled pick stores nothing; only RESULT_OK with data writes the key.
		assertFalse(preferences.contains(activity.getString(R.string.key_image)));

		Uri image = host.serve(new File(Designing10Test.PICTURE));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
		assertEquals(image.toString(), preferences.getString(activity.getString(R.string.key_image), null));
		assertEquals(image, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());

		// With key_range at 1, the stored image, once there is one, replaces the kabe background.
		host.set("key_range", "1");
		host.show();
		assertTrue(host.frame().startsWith("Bitmap scaled to 320 x 470 with filter true\n"));
	}

	@Test
	public void aListChoiceOnTheScreenRedrawsTheRunningWallpaper() throws Exception {
		host.show();
		PreferenceActivity activity = host.openSettings();
		host.frame();

		// Position 3 is key_range4, the style list; its fifth item stores the string "5", which
		// draws the e set, as the konmae separator in the frame shows.
		activity.getPreferenceScreen().onItemClick(null, null, 3, 0);
		AlertDialog styles = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(styles).clickOnItem(4);
		// The item click posts the dismissal to the dialog's window, which Robolectric never attaches.
		styles.dismiss();
		// Idling runs what the click and the dismissal posted, so the stored value and the redraw
		// are in place before they are read.
		ShadowLooper.idleMainLooper();
		assertEquals("5", PreferenceManager.getDefaultSharedPreferences(activity).getString("key_range4", null));
		assertTrue(host.frame().contains("drawable/konmae "));
	}
}
