/*
 * Draws a live wallpaper that shows the current time as digit images, with an optional date row
 * above it. The background is a user-picked image, a bundled picture or a solid color. Each engine
 * reads its settings from the default shared preferences when it is built and again on every
 * change. Each settings pass reloads the background and digit bitmaps and draws one frame. A frame
 * locks the surface canvas, paints the background, the date row and the time row, and queues the
 * next frame on a shared handler while the wallpaper is visible, so drawing repeats until
 * visibility is lost. Sizes and positions all derive from the display size measured once in the
 * engine constructor.
 */
package designing.clock.neo10;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class Designing10 extends WallpaperService {

	/**
	 * Bound to the looper of the thread that creates the service. Every engine posts its redraw
	 * runnable here, so queued frames are drawn on that thread.
	 */
	private final Handler mHandler = new Handler();

	@Override
	public Engine onCreateEngine() {
		// Each call builds a fresh engine. Before returning, it has measured the display,
		// registered itself as a preference listener and loaded its bitmaps.
		return new LiveWallpaperEngine(getResources());
	}

	/**
	 * Acts as its own preference listener, so a change in the settings goes through
	 * onSharedPreferenceChanged, which reloads bitmaps and redraws at once. The settings, bitmaps
	 * and layout units live in fields that onSharedPreferenceChanged writes and drawFrame reads.
	 */
	class LiveWallpaperEngine extends Engine implements
			SharedPreferences.OnSharedPreferenceChangeListener {

		private static final String TAG = "WallpaperEngine";

		/**
		 * Field initializers, including the digit arrays and fallbackPicture, run right after
		 * super(), so the arrays exist before the settings calls below fill them. Replaying each
		 * setting key through onSharedPreferenceChanged leaves every field holding its stored
		 * value or its default before the first frame.
		 */
		public LiveWallpaperEngine(Resources resources) {
			super();

			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

			Display dp = wm.getDefaultDisplay();

			//ディスプレイの幅を取得
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {

				// Older platforms only offer these deprecated getters. Both branches give the size
				// in pixels.
				dp_w = dp.getWidth();
				dp_h = dp.getHeight();
			}

			//HONEYCOMB_MR2以上の場合
			else {
				Point size = new Point(); // 幅・高さ共に「px」
				dp.getSize(size); // ディスプレイサイズを取得
				dp_w = size.x;
				dp_h = size.y;
			}

			//ディスプレイの横幅に対する表示Rectの調整用の数
			drow_20 = (dp_w/8)/4;
			// Worked example for a 1080 by 1920 display: drow_20 = 135 / 4 = 33, drow_40 = 135 / 2
			// = 67, drow_48 = 54 * 3 / 2 = 81, drow_80 = 135, drow_96 = 162, drow_384 = 648 and
			// drow_48h = 96. Integer division truncates at each step, so the units are not exact
			// multiples of one another.
			drow_40 = (dp_w/8)/2;
			drow_48 = (dp_w/20)*3/2;

			drow_80 = dp_w/8;
			drow_96 = (dp_w/20)*3;
			drow_192 = (dp_w/10)*3;
			drow_384 = (dp_w/10)*6;

			drow_48h = dp_h/20;

			// Milliseconds before the next queued frame. With 1, a new frame is requested almost
			// as soon as the last one is drawn, so the frame rate is set by how long each frame
			// takes.
			delayTime = 1;

			// Set before the settings calls below, because they end in drawFrame, which reads
			// currentTime whenever it gets a canvas.
			currentTime = Calendar.getInstance();

			// プリファレンス（設定情報）の取得
			SharedPreferences setting = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			// コンテキストのリスナーとしてプリファレンス変更検知対象に追加（変更があったら、自分自身のリスナーonSharedPreferenceChangedが呼ばれるようになる）
			setting.registerOnSharedPreferenceChangeListener(this);

			// 設定値存在チェック
			onSharedPreferenceChanged(setting, "key_range");

			// 設定値存在チェック
			onSharedPreferenceChanged(setting, "key_range2");
			// 設定値存在チェック
			onSharedPreferenceChanged(setting, "key_range3");
			// 設定値存在チェック
			onSharedPreferenceChanged(setting, "key_range4");
			// 設定値存在チェック
			onSharedPreferenceChanged(setting, "key_range5");
			// 設定値存在チェック
			onSharedPreferenceChanged(setting, "key_range6");
			// 設定値存在チェック
			onSharedPreferenceChanged(setting, "key_range7");
			// 設定値存在チェック
			onSharedPreferenceChanged(setting, "key_range9");
		}

		// Imageの項目のuriの取得
		private String getImageUriString() {
			// Returns null when nothing has been stored under the key named by the key_image
			// string resource.
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			return sharedPreferences.getString(
					getApplicationContext().getString(R.string.key_image),
					null);
		}

		// URIから画像を取得
		private Bitmap createBitmap(Uri imageUri)
				throws IOException {
			// try-with-resources closes the stream after decoding, also when decoding throws.
			// decodeStream returns null for data it cannot decode, so ownImage can become null
			// without an exception.
			try (InputStream is = getApplicationContext().getContentResolver()
					.openInputStream(imageUri)) {
				return BitmapFactory.decodeStream(is);
			}
		}
		/**
		 * The branch for the given key updates one field. Everything after those branches runs
		 * whatever the key was, so any change reloads the background and digit bitmaps and
		 * redraws. Integer.parseInt throws on a stored value that is not a number.
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
											  String key) {
			if (key.equals("key_range")) {
				// In drawFrame, 1 draws the chosen image, 2 a bundled picture and 3 a solid color.
				// With no stored value the mode is 3.
				backgroundMode = Integer.parseInt(sharedPreferences.getString(key,
						"3"));
			}

			if (key.equals("key_range2")) {
				backgroundIndex = Integer.parseInt(sharedPreferences.getString(
						key, "1"));
			}
			if (key.equals("key_range3")) {
				// Kept as text and parsed only when drawFrame calls Color.parseColor, so a
				// malformed value fails at draw time rather than here.
				backgroundColor = sharedPreferences.getString(key, "#000000");
			}

			if (key.equals("key_range4")) {
				digitStyle = Integer.parseInt(sharedPreferences.getString(key,
						"1"));
			}

			if (key.equals("key_range5")) {
				// scale multiplies both the glyph sizes and their x and y positions in drawFrame,
				// so the whole clock grows or shrinks around the top-left corner.
				scale = Integer.parseInt(sharedPreferences.getString(key, "2"));
			}

			if (key.equals("key_range6")) {
				// Each step of xGap moves every glyph right by drow_40 pixels.
				xGap = Integer.parseInt(sharedPreferences.getString(key, "1"));
			}

			if (key.equals("key_range7")) {
				// Each step of yShift moves both rows down by drow_48h pixels. The default of 5
				// gives 96 * 5 = 480 on a 1920-pixel-high display.
				yShift = Integer.parseInt(sharedPreferences.getString(key, "5"));
			}
			if(key.equals("key_range9")){
				// Read as a boolean, unlike the other settings, which are stored as strings. By
				// default the date row is shown.
				showDate = sharedPreferences.getBoolean("key_range9", true);
			}

			// The background is reloaded on every call, not only when a background key changed, so
			// changing the digit style also re-reads the user's image.
			if (backgroundMode == 1) {
				// 壁紙画像を次の形式で取得します。
				// content://media/external/images/media/38
				try {
					// On any failure (no stored URI, unreadable content), the exception is printed
					// and ownImage keeps its previous value. drawFrame then falls back to
					// fallbackPicture.
					Uri imageUri = Uri.parse(getImageUriString());

					ownImage = createBitmap(imageUri);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (backgroundMode == 2) {

				// Only indexes 1 to 5 pick a background. Any other value leaves picture as it was.
				switch (backgroundIndex){
					case 1:
						picture = BitmapFactory.decodeResource(getResources(),
								R.drawable.kabe01);
						break;
					case 2:
						picture = BitmapFactory.decodeResource(getResources(),
								R.drawable.kabe02);
						break;
					case 3:
						picture = BitmapFactory.decodeResource(getResources(),
								R.drawable.kabe03);
						break;
					case 4:
						picture = BitmapFactory.decodeResource(getResources(),
								R.drawable.kabe04);
						break;
					case 5:
						picture = BitmapFactory.decodeResource(getResources(),
								R.drawable.kabe05);
						break;
				}

			}

			// Only styles 1 to 5 load a set. Any other value keeps the bitmaps of the previous
			// style. suuji holds the large time digits, suuji2 the small date digits, konma the
			// time separator and sura the date separator.
			if (digitStyle == 1) {
				// Decoding the full set again restores resource-sized bitmaps, replacing the
				// copies that drawFrame scaled in place for the previous set.
				suuji[0] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujia00);
				suuji[1] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujia01);
				suuji[2] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujia02);
				suuji[3] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujia03);
				suuji[4] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujia04);
				suuji[5] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujia05);
				suuji[6] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujia06);
				suuji[7] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujia07);
				suuji[8] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujia08);
				suuji[9] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujia09);

				suuji2[0] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2a00);
				suuji2[1] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2a01);
				suuji2[2] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2a02);
				suuji2[3] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2a03);
				suuji2[4] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2a04);
				suuji2[5] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2a05);
				suuji2[6] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2a06);
				suuji2[7] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2a07);
				suuji2[8] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2a08);
				suuji2[9] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2a09);

				konma = BitmapFactory.decodeResource(getResources(),
						R.drawable.konmaa);
				sura = BitmapFactory.decodeResource(getResources(),
						R.drawable.suraa);

			} else if (digitStyle == 2) {
				// Same slots as style 1, filled from the second set of resources.
				suuji[0] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujib00);
				suuji[1] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujib01);
				suuji[2] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujib02);
				suuji[3] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujib03);
				suuji[4] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujib04);
				suuji[5] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujib05);
				suuji[6] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujib06);
				suuji[7] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujib07);
				suuji[8] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujib08);
				suuji[9] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujib09);

				suuji2[0] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2b00);
				suuji2[1] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2b01);
				suuji2[2] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2b02);
				suuji2[3] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2b03);
				suuji2[4] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2b04);
				suuji2[5] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2b05);
				suuji2[6] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2b06);
				suuji2[7] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2b07);
				suuji2[8] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2b08);
				suuji2[9] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2b09);

				konma = BitmapFactory.decodeResource(getResources(),
						R.drawable.konmab);
				sura = BitmapFactory.decodeResource(getResources(),
						R.drawable.surab);

			} else if (digitStyle == 3) {
				suuji[0] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujic00);
				suuji[1] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujic01);
				suuji[2] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujic02);
				suuji[3] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujic03);
				suuji[4] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujic04);
				suuji[5] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujic05);
				suuji[6] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujic06);
				suuji[7] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujic07);
				suuji[8] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujic08);
				suuji[9] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujic09);

				suuji2[0] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2c00);
				suuji2[1] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2c01);
				suuji2[2] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2c02);
				suuji2[3] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2c03);
				suuji2[4] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2c04);
				suuji2[5] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2c05);
				suuji2[6] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2c06);
				suuji2[7] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2c07);
				suuji2[8] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2c08);
				suuji2[9] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2c09);

				konma = BitmapFactory.decodeResource(getResources(),
						R.drawable.konmac);
				sura = BitmapFactory.decodeResource(getResources(),
						R.drawable.surac);

			} else if (digitStyle == 4) {
				suuji[0] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujid00);
				suuji[1] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujid01);
				suuji[2] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujid02);
				suuji[3] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujid03);
				suuji[4] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujid04);
				suuji[5] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujid05);
				suuji[6] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujid06);
				suuji[7] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujid07);
				suuji[8] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujid08);
				suuji[9] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujid09);

				suuji2[0] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2d00);
				suuji2[1] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2d01);
				suuji2[2] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2d02);
				suuji2[3] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2d03);
				suuji2[4] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2d04);
				suuji2[5] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2d05);
				suuji2[6] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2d06);
				suuji2[7] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2d07);
				suuji2[8] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2d08);
				suuji2[9] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2d09);

				konma = BitmapFactory.decodeResource(getResources(),
						R.drawable.konmad);
				sura = BitmapFactory.decodeResource(getResources(),
						R.drawable.surad);

			} else if (digitStyle == 5) {
				suuji[0] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujie00);
				suuji[1] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujie01);
				suuji[2] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujie02);
				suuji[3] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujie03);
				suuji[4] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujie04);
				suuji[5] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujie05);
				suuji[6] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujie06);
				suuji[7] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujie07);
				suuji[8] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujie08);
				suuji[9] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suujie09);

				suuji2[0] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2e00);
				suuji2[1] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2e01);
				suuji2[2] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2e02);
				suuji2[3] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2e03);
				suuji2[4] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2e04);
				suuji2[5] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2e05);
				suuji2[6] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2e06);
				suuji2[7] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2e07);
				suuji2[8] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2e08);
				suuji2[9] = BitmapFactory.decodeResource(getResources(),
						R.drawable.suuji2e09);

				konma = BitmapFactory.decodeResource(getResources(),
						R.drawable.konmae);
				sura = BitmapFactory.decodeResource(getResources(),
						R.drawable.surae);
			}

			// Redrawing here shows the new settings at once and, while visible, also queues the
			// frame loop.
			drawFrame();

		}

		/**
		 * Refreshes the time, then draws. drawFrame posts this runnable again while visible, which
		 * forms the repeating frame loop.
		 */
		private final Runnable runLiveWallPaper = new Runnable() {
			@Override
			public void run() {

				currentTime = Calendar.getInstance(); // タイムゾーン適用

				drawFrame();
			}
		};

		/**
		 * Decoded from the chosen URI in background mode 1. drawFrame replaces it with a copy
		 * scaled to the display size.
		 */
		private Bitmap ownImage;

		/**
		 * Bundled picture for mode 2, picked by backgroundIndex. It stays null until an index from
		 * 1 to 5 has been loaded.
		 */
		private Bitmap picture;

		/**
		 * Drawn in mode 1 when ownImage cannot be scaled or drawn. It is decoded once, when the
		 * engine is created.
		 */
		private Bitmap fallbackPicture = BitmapFactory.decodeResource(getResources(),
				R.drawable.kabe);

		/**
		 * Indexed by digit value 0 to 9. suuji feeds the time row and suuji2 the date row.
		 */
		private Bitmap[] suuji = new Bitmap[10];
		private Bitmap[] suuji2 = new Bitmap[10];

		private Bitmap konma;

		private Bitmap sura;

		private int dp_w;
		private int dp_h;

		/**
		 * Pixel units derived from dp_w in the constructor. drawFrame multiplies them by scale,
		 * xGap and yShift to size and place every glyph.
		 */
		private int drow_20;
		private int drow_40;
		private int drow_48;

		private int drow_80;
		private int drow_96;
		private int drow_192;
		private int drow_384;

		/**
		 * The only unit taken from the display height, used solely for the vertical shift.
		 */
		private int drow_48h;

		private int delayTime;

		private Calendar currentTime;

		private int backgroundMode;

		private int backgroundIndex;

		private String backgroundColor;

		private int digitStyle;

		private int scale;

		private int xGap;

		private int yShift;

		private float mXOffset;

		private float mXOffsetStep;

		/**
		 * True while the wallpaper is shown. drawFrame queues the next frame only while this is
		 * true.
		 */
		private boolean visible;
		private boolean showDate;


		@SuppressWarnings("deprecation")
		public void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;

			// drowY1 is the date row at the top and drowY2 the time row one drow_48 lower, both
			// before scale and yShift are applied.
			int drowY1 = 0;
			int drowY2 = drow_48;
			int drowX1 = 0;
			// Columns are whole multiples of drow_20. The time row leaves 11 unused and puts the
			// last second digit at 12.
			int drowX2 = drow_20;
			int drowX3 = drow_20 * 2;
			int drowX4 = drow_20 * 3;
			int drowX5 = drow_20 * 4;
			int drowX6 = drow_20 * 5;
			int drowX7 = drow_20 * 6;
			int drowX8 = drow_20 * 7;
			int drowX9 = drow_20 * 8;
			int drowX10 = drow_20 * 9;
			int drowX11 = drow_20 * 10;
			int drowX12 = drow_20 * 12;

			try {

				// lockCanvas can return null, for example before the surface exists. Then every
				// draw step is skipped and nothing is posted, though the next frame is still
				// queued below.
				c = holder.lockCanvas();

				// Dropping any pending runnable first keeps at most one frame queued, even when
				// drawFrame is also called from a settings change or an offset change.
				mHandler.removeCallbacks(runLiveWallPaper);

				if (visible) {
					mHandler.postDelayed(runLiveWallPaper, delayTime);
				}

				if (backgroundMode == 1) {

					if (c != null) {
						try {

							// Throws if ownImage is null, for example when no image was chosen or
							// it failed to load. The catch then draws fallbackPicture instead.
							ownImage = Bitmap.createScaledBitmap(ownImage,
									(dp_w), (dp_h), true);
							c.drawBitmap(ownImage, 0, 0, null);
						} catch (Exception e) {
							if (c != null) {

								// The scaled copy replaces fallbackPicture, so later frames scale
								// an image that already has the display size.
								fallbackPicture = Bitmap.createScaledBitmap(fallbackPicture,
										(dp_w), (dp_h), true);
								c.drawBitmap(fallbackPicture, 0, 0, null);
							}
						}
					}

				} else if (backgroundMode == 2) {
					if (c != null) {
						picture = Bitmap.createScaledBitmap(picture,
								(dp_w), (dp_h), true);
						c.drawBitmap(picture, 0, 0, null);
					}

				} else if (backgroundMode == 3) {
					if (c != null) {
						// parseColor takes strings in the form of the default, #000000.
						c.drawColor(Color.parseColor(backgroundColor));
					}
				}

				if (showDate) {
					// 年

					if (c != null) {
						// (year % 10000) / 1000 picks the thousands digit; the next three steps
						// take hundreds, tens and ones the same way. Date glyphs are (drow_40 / 2)
						// * scale by (drow_96 / 2) * scale, e.g. (67 / 2) * 2 = 66 by (162 / 2) *
						// 2 = 162. The scaled bitmap replaces the array entry, which every
						// position showing that digit shares.
						suuji2[(currentTime.get(Calendar.YEAR) % 10000) / 1000] = Bitmap
								.createScaledBitmap(
										suuji2[(currentTime
												.get(Calendar.YEAR) % 10000) / 1000],
										(drow_40 / 2) * scale,
										(drow_96 / 2) * scale, true);

						// With the example units, scale 2, xGap 1 and yShift 5, this first digit
						// lands at x = 0 * 2 + 67 = 67 and y = 0 * 2 + 96 * 5 = 480.
						c.drawBitmap(
								suuji2[(currentTime.get(Calendar.YEAR) % 10000) / 1000],
								(drowX1 * scale) + (drow_40 * xGap),
								(drowY1 * scale) + (drow_48h * yShift), null);

					}

					if (c != null) {
						suuji2[(currentTime.get(Calendar.YEAR) % 1000) / 100] = Bitmap
								.createScaledBitmap(
										suuji2[(currentTime.get(Calendar.YEAR) % 1000) / 100],
										(drow_40 / 2) * scale,
										(drow_96 / 2) * scale, true);
						c.drawBitmap(
								suuji2[(currentTime.get(Calendar.YEAR) % 1000) / 100],
								(drowX2 * scale) + (drow_40 * xGap),
								(drowY1 * scale) + (drow_48h * yShift), null);
					}

					if (c != null) {
						suuji2[(currentTime.get(Calendar.YEAR) % 100) / 10] = Bitmap
								.createScaledBitmap(
										suuji2[(currentTime.get(Calendar.YEAR) % 100) / 10],
										(drow_40 / 2) * scale,
										(drow_96 / 2) * scale, true);
						c.drawBitmap(
								suuji2[(currentTime.get(Calendar.YEAR) % 100) / 10],
								(drowX3 * scale) + (drow_40 * xGap),
								(drowY1 * scale) + (drow_48h * yShift), null);
					}

					if (c != null) {
						suuji2[(currentTime.get(Calendar.YEAR) % 10)] = Bitmap
								.createScaledBitmap(
										suuji2[(currentTime.get(Calendar.YEAR) % 10)],
										(drow_40 / 2) * scale,
										(drow_96 / 2) * scale, true);
						c.drawBitmap(
								suuji2[(currentTime.get(Calendar.YEAR) % 10)],
								(drowX4 * scale) + (drow_40 * xGap),
								(drowY1 * scale) + (drow_48h * yShift), null);
					}

					// sura separates year from month here at drowX5, and month from day at drowX8.
					if (c != null) {
						sura = Bitmap.createScaledBitmap(sura, (drow_40 / 2)
								* scale, (drow_96 / 2) * scale, true);
						c.drawBitmap(sura, (drowX5 * scale)
								+ (drow_40 * xGap), (drowY1 * scale)
								+ (drow_48h * yShift), null);
					}
					// 月

					if (c != null) {
						// Calendar.MONTH counts from 0, hence the + 1. A MONTH of 8 gives 9, drawn
						// as suuji2[0] then suuji2[9].
						suuji2[(currentTime.get(Calendar.MONTH) + 1) % 100 / 10] = Bitmap
								.createScaledBitmap(
										suuji2[(currentTime
												.get(Calendar.MONTH) + 1) % 100 / 10],
										(drow_40 / 2) * scale,
										(drow_96 / 2) * scale, true);

						c.drawBitmap(
								suuji2[(currentTime.get(Calendar.MONTH) + 1) % 100 / 10],
								(drowX6 * scale) + (drow_40 * xGap),
								(drowY1 * scale) + (drow_48h * yShift), null);

					}

					if (c != null) {
						suuji2[(currentTime.get(Calendar.MONTH) + 1) % 10] = Bitmap
								.createScaledBitmap(
										suuji2[(currentTime.get(Calendar.MONTH) + 1) % 10],
										(drow_40 / 2) * scale,
										(drow_96 / 2) * scale, true);
						c.drawBitmap(
								suuji2[(currentTime.get(Calendar.MONTH) + 1) % 10],
								(drowX7 * scale) + (drow_40 * xGap),
								(drowY1 * scale) + (drow_48h * yShift), null);
					}

					if (c != null) {
						sura = Bitmap.createScaledBitmap(sura, (drow_40 / 2)
								* scale, (drow_96 / 2) * scale, true);
						c.drawBitmap(sura, (drowX8 * scale)
								+ (drow_40 * xGap), (drowY1 * scale)
								+ (drow_48h * yShift), null);
					}
					// 日

					if (c != null) {
						// Calendar.DATE is the day of the month, 1 to 31, so / 10 yields 0 to 3.
						// Day 27 draws suuji2[2] then suuji2[7].
						suuji2[(currentTime.get(Calendar.DATE) / 10)] = Bitmap
								.createScaledBitmap(
										suuji2[(currentTime.get(Calendar.DATE) / 10)],
										(drow_40 / 2) * scale,
										(drow_96 / 2) * scale, true);
						c.drawBitmap(
								suuji2[(currentTime.get(Calendar.DATE) / 10)],
								(drowX9 * scale) + (drow_40 * xGap),
								(drowY1 * scale) + (drow_48h * yShift), null);
					}

					if (c != null) {
						suuji2[(currentTime.get(Calendar.DATE) % 10)] = Bitmap.createScaledBitmap(suuji2[(currentTime.get(Calendar.DATE) % 10)], (drow_40 / 2) * scale, (drow_96 / 2) * scale,
								true);
						c.drawBitmap(
								suuji2[(currentTime.get(Calendar.DATE) % 10)],
								(drowX10 * scale) + (drow_40 * xGap),
								(drowY1 * scale) + (drow_48h * yShift), null);
					}
				}

				// 時間

				if (c != null) {
					// HOUR_OF_DAY runs 0 to 23, so hour 14 draws suuji[1] then suuji[4]. Time
					// glyphs are (drow_80 / 2) * scale by (drow_384 / 2) * scale, which is 134 by
					// 648 with the example units and scale 2, at y = 81 * 2 + 96 * 5 = 642.
					suuji[currentTime.get(Calendar.HOUR_OF_DAY) / 10] = Bitmap
							.createScaledBitmap(
									suuji[currentTime.get(Calendar.HOUR_OF_DAY) / 10],
									(drow_80 / 2) * scale,
									(drow_384 / 2) * scale, true);
					c.drawBitmap(
							suuji[currentTime.get(Calendar.HOUR_OF_DAY) / 10],
							(drowX1 * scale) + (drow_40 * xGap),
							(drowY2 * scale) + (drow_48h * yShift), null);
				}
				if (c != null) {
					suuji[currentTime.get(Calendar.HOUR_OF_DAY) % 10] = Bitmap
							.createScaledBitmap(
									suuji[currentTime.get(Calendar.HOUR_OF_DAY) % 10],
									(drow_80 / 2) * scale,
									(drow_384 / 2) * scale, true);
					// The ones digit sits at drowX3, leaving drowX2 free for the wider time glyph.
					// With the example units, x = 66 * 2 + 67 = 199.
					c.drawBitmap(
							suuji[currentTime.get(Calendar.HOUR_OF_DAY) % 10],
							(drowX3 * scale) + (drow_40 * xGap),
							(drowY2 * scale) + (drow_48h * yShift), null);
				}

				if (c != null) {
					// konma is drawn twice: between hours and minutes at drowX5, and between
					// minutes and seconds at drowX10.
					konma = Bitmap.createScaledBitmap(konma, (drow_40 / 2)
							* scale, (drow_384 / 2) * scale, true);
					c.drawBitmap(konma, (drowX5 * scale) + (drow_40 * xGap),
							(drowY2 * scale) + (drow_48h * yShift), null);
				}
				// Minutes use drowX6 and drowX8 in the same way as the hour pair.
				if (c != null) {
					suuji[currentTime.get(Calendar.MINUTE) / 10] = Bitmap
							.createScaledBitmap(
									suuji[currentTime.get(Calendar.MINUTE) / 10],
									(drow_80 / 2) * scale,
									(drow_384 / 2) * scale, true);
					c.drawBitmap(
							suuji[currentTime.get(Calendar.MINUTE) / 10],
							(drowX6 * scale) + (drow_40 * xGap),
							(drowY2 * scale) + (drow_48h * yShift), null);
				}
				if (c != null) {
					suuji[currentTime.get(Calendar.MINUTE) % 10] = Bitmap
							.createScaledBitmap(
									suuji[currentTime.get(Calendar.MINUTE) % 10],
									(drow_80 / 2) * scale,
									(drow_384 / 2) * scale, true);
					c.drawBitmap(
							suuji[currentTime.get(Calendar.MINUTE) % 10],
							(drowX8 * scale) + (drow_40 * xGap),
							(drowY2 * scale) + (drow_48h * yShift), null);
				}
				if (c != null) {
					konma = Bitmap.createScaledBitmap(konma, (drow_40 / 2)
							* scale, (drow_384 / 2) * scale, true);
					c.drawBitmap(konma, (drowX10 * scale) + (drow_40 * xGap),
							(drowY2 * scale) + (drow_48h * yShift), null);
				}
				// Seconds take the last two columns, drowX11 and drowX12.
				if (c != null) {
					suuji[currentTime.get(Calendar.SECOND) / 10] = Bitmap
							.createScaledBitmap(
									suuji[currentTime.get(Calendar.SECOND) / 10],
									(drow_80 / 2) * scale,
									(drow_384 / 2) * scale, true);
					c.drawBitmap(
							suuji[currentTime.get(Calendar.SECOND) / 10],
							(drowX11 * scale) + (drow_40 * xGap),
							(drowY2 * scale) + (drow_48h * yShift), null);
				}
				if (c != null) {
					suuji[currentTime.get(Calendar.SECOND) % 10] = Bitmap
							.createScaledBitmap(
									suuji[currentTime.get(Calendar.SECOND) % 10],
									(drow_80 / 2) * scale,
									(drow_384 / 2) * scale, true);
					c.drawBitmap(
							suuji[currentTime.get(Calendar.SECOND) % 10],
							(drowX12 * scale) + (drow_40 * xGap),
							(drowY2 * scale) + (drow_48h * yShift), null);
				}

			} finally {
				// Posting in finally releases the canvas even when a draw step throws. Without a
				// locked canvas there is nothing to post.
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}
		}


		@Override
		//壁紙の横表示の動的変更
		public void onOffsetsChanged(float xOffset, float yOffset,
									 float xOffsetStep, float yOffsetStep, int xPixelOffset,
									 int yPixelOffset) {

			// Logs every reported offset, then redraws, which also queues the next frame when the
			// wallpaper is visible.
			Log.i(TAG + "onOffsetsChanged",
					"xOffset: " + xOffset + " yOffset: " + yOffset
							+ " xOffsetStep: " + xOffsetStep + " yOffsetStep: "
							+ yOffsetStep + "xPixelOffset: " + xPixelOffset
							+ " yPixelOffset: " + yPixelOffset);

			mXOffset = xOffset;
			mXOffsetStep = xOffsetStep;

			drawFrame();

			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
					xPixelOffset, yPixelOffset);
		}


		@Override
		public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
			// Defers to the base class. Drawing is driven by visibility, settings and offset
			// changes.
			super.onSurfaceCreated(surfaceHolder);

		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
									 int height) {
			// dp_w, dp_h and the layout units keep the values measured in the constructor. This
			// size change does not update them.
			super.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Clearing visible stops drawFrame from queuing further frames once the surface is
			// gone.
			visible = false;
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			if (visible) {
				// Running the runnable directly draws at once with a fresh time. Because visible
				// is now true, it also queues the next frame, which restarts the loop.
				runLiveWallPaper.run();
			} else {
				// Removing the pending runnable ends the loop immediately instead of letting one
				// more queued frame run.
				mHandler.removeCallbacks(runLiveWallPaper);
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// A destroyed engine stops following setting changes.
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.unregisterOnSharedPreferenceChangeListener(this);
		}



	}

}
