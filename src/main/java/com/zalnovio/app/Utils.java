package com.zalnovio.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.blog.BlogPageData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

/**
 * Shared helpers of the app, grouped by concern.
 */
public class Utils {

	/**
	 * Where a page icon is shown; getIconUrl takes one of these.
	 */
	public static final int TAB_PLACEMENT = 0;
	public static final int LIST_PLACEMENT = 1;
	public static final int GRID_PLACEMENT = 2;
	public static final int ABOUT_US_PACEMENT = 3;

	/**
	 * Stays 1 until init, so convertDpToPx before init gives the dp value rounded.
	 */
	private static float sDensity = 1f;
	/**
	 * Null until setApplicationVersion.
	 */
	private static String sApplicationVersion;

	/**
	 * Keeps what the helpers need of the context (the screen density).
	 */
	public static void init(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		sDensity = metrics.density;
	}

	public static void setApplicationVersion(String version) {
		sApplicationVersion = version;
	}

	/**
	 * The version the web layer gave ServicesPlugin, or before that the app definition's.
	 */
	public static String getApplicationVersion() {
		return sApplicationVersion != null ? sApplicationVersion : AppData.getInstance().getAppVersion();
	}

	public static class Strings {
		private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

		public static boolean isBlankString(String str) {
			return str == null || str.trim().length() == 0;
		}

		public static boolean isValidEmail(String str) {
			return str != null && EMAIL.matcher(str.trim()).matches();
		}

		/**
		 * The value with leading zeros up to the given number of digits.
		 */
		public static String intToString(int value, int digits) {
			// intToString(7, 3) gives "007". A longer value is not cut: intToString(1234, 3) gives
			// "1234".
			return String.format("%0" + digits + "d", value);
		}

		public static String stripHTMLTags(String html) {
			// fromHtml also turns entities into their characters. A null input gives "".
			return html == null ? "" : android.text.Html.fromHtml(html).toString().trim();
		}
	}

	public static class DateTime {
		/**
		 * A time given in seconds since the epoch, relative to now ("5 minutes ago").
		 */
		public static String toTimeAgo(long seconds) {
			// Seconds become milliseconds. The minute resolution means a time under a minute away
			// is not shown in seconds.
			return DateUtils.getRelativeTimeSpanString(seconds * 1000, System.currentTimeMillis(),
					DateUtils.MINUTE_IN_MILLIS).toString();
		}
	}

	public static class Color {
		/**
		 * The colour's red, green and blue as six hex digits, without the alpha.
		 */
		public static String colorToRGB(int color) {
			// The mask drops the alpha, so 0x80FF8000 gives "FF8000" rather than eight digits.
			return String.format("%06X", color & 0xFFFFFF);
		}
	}

	public static class Log {
		public static void d(String tag, String msg) {
			android.util.Log.d(tag, msg);
		}

		public static void i(String tag, String msg, Throwable tr) {
			android.util.Log.i(tag, msg, tr);
		}

		public static void w(String tag, String msg, Throwable tr) {
			android.util.Log.w(tag, msg, tr);
		}

		public static void e(String tag, String msg, Throwable tr) {
			android.util.Log.e(tag, msg, tr);
		}
	}

	public static class Navigation {
		/**
		 * Opens a link in the app's internal browser, or in the phone's own apps: always for mailto:
		 * and tel: links, and for any link when useInternal is false.
		 */
		public static void openInternalBrowser(Context context, String url, boolean useInternal) {
			if (Strings.isBlankString(url)) {
				return;
			}
			// The internal browser also needs a ConduitFragAct context; any other context goes to
			// the phone's apps even when useInternal is true.
			if (useInternal && !url.startsWith("mailto:") && !url.startsWith("tel:")
					&& context instanceof ConduitFragAct) {
				((ConduitFragAct) context).openInternalBrowser(url, false);
			} else {
				// tel: opens the dialer with the number filled in; it does not place the call.
				Intent intent = new Intent(url.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, Uri.parse(url));
				context.startActivity(intent);
			}
		}
	}

	public static class Social {
		/**
		 * A chooser that shares the info as text (the email body and, where the body lacks it, the
		 * url), or null when there is nothing to share.
		 */
		public static Intent parseShareData(Context context, SocialInfo info) {
			if (info == null) {
				return null;
			}
			StringBuilder text = new StringBuilder();
			if (!Strings.isBlankString(info.getEmailBody())) {
				text.append(info.getEmailBody());
			}
			if (!Strings.isBlankString(info.getUrl()) && text.indexOf(info.getUrl()) < 0) {
				text.append(text.length() > 0 ? " " : "").append(info.getUrl());
			}
			// Both blank: callers get null and must check it.
			if (text.length() == 0) {
				return null;
			}
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_SUBJECT, info.getEmailSubject());
			send.putExtra(Intent.EXTRA_TEXT, text.toString());
			return Intent.createChooser(send, info.getDialogTitle());
		}
	}

	public static class Images {
		/**
		 * Draws the loaded (black) icon in the given colour.
		 */
		public static BitmapAjaxCallback createBitmapCallbackMasking(final int color) {
			return new BitmapAjaxCallback() {
				@Override
				protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
					// A failed load leaves the view as it was.
					if (bm == null) {
						return;
					}
					// SRC_IN keeps each source pixel's alpha and replaces its colour, so every
					// non-transparent pixel takes the colour. ARGB_8888 keeps that alpha.
					Bitmap masked = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
					Paint paint = new Paint();
					paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
					new Canvas(masked).drawBitmap(bm, 0, 0, paint);
					iv.setImageBitmap(masked);
				}
			};
		}

		/**
		 * Decodes the image, sampled down by powers of two until its longer side is at most maxSide.
		 */
		public static Bitmap sampleBitmapFromUri(Uri uri, ContentResolver resolver, int maxSide) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// First pass: only the size is read, and no pixels are allocated.
				options.inJustDecodeBounds = true;
				InputStream in = resolver.openInputStream(uri);
				BitmapFactory.decodeStream(in, null, options);
				in.close();
				int sample = 1;
				// Integer division. For 3000x2000 and maxSide 1000: 3000/2 is 1500, still too big,
				// and 3000/4 is 750, so sample is 4. Unreadable bounds (-1) leave sample at 1.
				while (Math.max(options.outWidth, options.outHeight) / sample > maxSide) {
					sample *= 2;
				}
				// Fresh options, so inJustDecodeBounds is false for the real decode.
				options = new BitmapFactory.Options();
				options.inSampleSize = sample;
				in = resolver.openInputStream(uri);
				Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
				in.close();
				return bitmap;
			} catch (IOException e) {
				return null;
			}
		}
	}

	public static class FileManager {
		public static String getUniqueImageFilename(String prefix) {
			return prefix + System.currentTimeMillis() + ".jpg";
		}

		/**
		 * Creates an empty image file in the app's cache and gives its path.
		 */
		public static String createTempImgFile(Context context) throws IOException {
			return File.createTempFile("img_", ".png", context.getCacheDir()).getAbsolutePath();
		}
	}

	public static class UI {
		public static int convertDpToPx(float dp) {
			// Adding 0.5 rounds positive values to the nearest pixel. 3dp at density 1.5 is 4.5,
			// which gives 5.
			return (int) (dp * sDensity + 0.5f);
		}

		/**
		 * The url of a page icon for where it is shown; the icon url serves every placement.
		 */
		public static String getIconUrl(int placement, String iconUrl) {
			return iconUrl;
		}

		/**
		 * The page-change animation of the app's navigation: slides for list and grid, where the
		 * page comes over the navigation, a fade for the others.
		 */
		public static void setTransactionAnimByNav(FragmentTransaction transaction) {
			int navType = AppData.getInstance().getNavigationType();
			if (navType == AppData.NAV_LIST || navType == AppData.NAV_GRID) {
				if (AppData.getInstance().getAppLayout().getMeta().isRtl()) {
					// The arguments are enter, exit, pop enter and pop exit. In RTL the page
					// enters from the left and back reverses it.
					transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
				} else {
					transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
				}
			} else {
				// The two-argument form sets no pop animations, so going back is not animated.
				transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
			}
		}

		/**
		 * A shadow of the given colour that fades out away from the screen divider's side.
		 */
		public static Drawable createDrawableForScreenDivider(int color, boolean isRtl) {
			// The second colour is the same RGB with alpha 0, so the gradient runs from the full
			// colour to transparent.
			return new GradientDrawable(isRtl ? GradientDrawable.Orientation.LEFT_RIGHT : GradientDrawable.Orientation.RIGHT_LEFT,
					new int[] { color, color & 0x00FFFFFF });
		}

		/**
		 * Loads the image into the view with its corners rounded by the given dp.
		 */
		public static void setImage(ImageView imageView, String url, int corner) {
			ImageOptions options = new ImageOptions();
			// corner is in dp; AQuery takes pixels.
			options.round = convertDpToPx(corner);
			options.memCache = true;
			options.fileCache = true;
			new AQuery(imageView).image(url, options);
		}

		/**
		 * The bitmap scaled to the width dimension, its height capped at the max-height dimension;
		 * a video's picture gets the play mark in its middle.
		 */
		public static Bitmap getBitmap(Resources res, Bitmap bm, int widthRes, int maxHeightRes, boolean hasVideo) {
			if (bm == null) {
				return null;
			}
			int width = res.getDimensionPixelSize(widthRes);
			// Keeps the aspect ratio. A 400x300 bitmap at width 800 gives 600, then the max height
			// caps it. Multiplying before dividing keeps the precision.
			int height = Math.min(res.getDimensionPixelSize(maxHeightRes), bm.getHeight() * width / bm.getWidth());
			// At least 1, since createScaledBitmap rejects a zero height. A 1000x1 bitmap at width
			// 300 computes 0.
			Bitmap result = Bitmap.createScaledBitmap(bm, width, Math.max(height, 1), true);
			if (hasVideo) {
				// The copy is mutable because Canvas cannot draw on an immutable bitmap, and the
				// scaled one may be immutable or bm itself.
				result = result.copy(Bitmap.Config.ARGB_8888, true);
				Drawable play = res.getDrawable(R.drawable.play_video);
				// The play mark is a third of the shorter side, centred.
				int size = Math.min(width, result.getHeight()) / 3;
				play.setBounds((width - size) / 2, (result.getHeight() - size) / 2, (width + size) / 2, (result.getHeight() + size) / 2);
				play.draw(new Canvas(result));
			}
			return result;
		}


		public static void addShareButton(SocialInfo socialInfo, AQuery aq, Activity activity) {
			addShareButton(socialInfo, aq, activity, null, null);
		}

		/**
		 * Fills the screen's share button container with the share button (R.layout.button_share);
		 * a click opens the chooser of the share info. No share info hides it. A null text or icon
		 * keeps the button's own.
		 */
		public static void addShareButton(final SocialInfo socialInfo, AQuery aq, final Activity activity, String text, Drawable icon) {
			ViewGroup container = (ViewGroup) aq.id(R.id.share_button_container).getView();
			if (container == null) {
				return;
			}
			if (socialInfo == null) {
				container.setVisibility(View.GONE);
				return;
			}
			// Cleared first so repeated calls do not stack buttons.
			container.removeAllViews();
			boolean isRtl = AppData.getInstance().getAppLayout().getMeta().isRtl();
			// The container gives the layout params; the button is added only after it is set up.
			View button = LayoutInflater.from(activity).inflate(isRtl ? R.layout.button_share_rtl : R.layout.button_share, container, false);
			AQuery buttonAq = new AQuery(button);
			if (text != null) {
				buttonAq.id(R.id.share_button_text).text(text);
			}
			if (icon != null) {
				// The icon goes on the start side, and the text's other compound drawables are
				// cleared.
				buttonAq.id(R.id.share_button_text).getTextView().setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
			}
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The chooser is built at click time from the info given here.
					Intent chooser = Social.parseShareData(activity, socialInfo);
					if (chooser != null) {
						activity.startActivity(chooser);
					}
				}
			});
			container.addView(button);
			container.setVisibility(View.VISIBLE);
		}

		/**
		 * Fills the show-on-map container with its button (R.layout.button_show_on_map), hidden for
		 * a post without a place; a click shows the place on the map.
		 */
		public static void addShowOnMap(final BlogPageData.BlogEntry.geo geo, final ConduitFragAct activity, AQuery aq, final String title) {
			ViewGroup container = (ViewGroup) aq.id(R.id.show_on_map_button_container).getView();
			if (container == null) {
				return;
			}
			if (geo == null) {
				container.setVisibility(View.GONE);
				return;
			}
			container.removeAllViews();
			boolean isRtl = AppData.getInstance().getAppLayout().getMeta().isRtl();
			View button = LayoutInflater.from(activity).inflate(isRtl ? R.layout.button_show_on_map_rtl : R.layout.button_show_on_map, container, false);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.showMap(geo.getLat(), geo.getLon(), title, null);
				}
			});
			container.addView(button);
			container.setVisibility(View.VISIBLE);
		}
	}
}
