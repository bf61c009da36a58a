/*
 * Shows the preference screen from R.xml.preferences and adds one behaviour to it. Clicking the
 * image preference opens the system document picker, and a successful pick is written back under
 * the same key as the URI's string, with a persistable read grant taken on it.
 */
package designing.clock.neo10;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Settings screen that the wallpaper picker opens. Each preference stores the value that the
 * wallpaper engine reads under the same key; list values are stored as strings.
 */
public class SettingsActivity extends PreferenceActivity {

	/**
	 * Request code that ties the picker's result in onActivityResult to the launch below; results
	 * with any other code are passed over there.
	 */
	private static final int REQUEST_IMAGE = 1;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// 画像の選択はシステムのピッカーで行う
		findPreference(getString(R.string.key_image)).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// ACTION_OPEN_DOCUMENT is used because only the URIs it returns can be
						// given the persistable permission taken in onActivityResult.
						Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.setType("image/*");
						startActivityForResult(intent, REQUEST_IMAGE);
						return true;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK && data != null) {
			// The engine reads the image later, so the read permission is kept across restarts.
			Uri imageUri = data.getData();
			getContentResolver().takePersistableUriPermission(imageUri,
					Intent.FLAG_GRANT_READ_URI_PERMISSION);
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString(getString(R.string.key_image), imageUri.toString())
					.apply();
		}
	}
}
