/*
 * Static helpers for an Android app. They check connectivity and screen size, show toasts and
 * dialogs themed by AppConfig.nightMode, wipe local user data, save string maps to private files,
 * turn a few HTML tags into text spans, do clock and date arithmetic, and derive device ids. Most
 * helpers read or write static AppConfig fields, which is the state they share.
 * sendDeviceRegistration chains several helpers: it gets an advertising id, or a hashed Android id
 * built through getHashedAndroidId, sha256Hex and bytesToHex. It stores that id in AppConfig, then
 * hands a registration URL to HttpFetchTask.
 */
package zalvirex.api;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

	/**
	 * Returns true as soon as any WIFI or MOBILE network reports connected. If the lookup throws
	 * part way, the flags found so far decide the result.
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean mobile = false;
		boolean wifi = false;
		boolean isOnline = true;

		try {

			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] netInfo = cm.getAllNetworkInfo();
			for (NetworkInfo ni : netInfo) {
				if (ni.getTypeName().equalsIgnoreCase("WIFI"))
					if (ni.isConnected())
						wifi = true;
				if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
					if (ni.isConnected())
						mobile = true;
			}

		} catch (Exception e) {
		}

		// Same as wifi || mobile.
		isOnline = !(!wifi && !mobile);
		return isOnline;
	}

	public static int randomBetween(int min, int max) {
		Random rand;
		rand = new Random();
		// Both ends are inclusive: for min 3 and max 7, nextInt(5) yields 0..4, which shifts to
		// 3..7. max must be at least min, because Random.nextInt rejects a bound of zero or less.
		return (rand.nextInt((max - min) + 1) + min);
	}

	public static boolean isTabletLayout(int layoutResource, Context context) {
		// the root tag of the inflated layout tells which resource variant was picked
		String typeTag = (String) LayoutInflater.from(context).inflate(layoutResource, null).getTag();
		return typeTag.equals("tablet");
	}

	public static String getDeviceType(Context context) {
		String deviceType = "phone";
		try {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// Pixels divided by dots per inch gives each side in inches, so the next line is the
			// diagonal in inches. For example, 1200x1920 at 240 dpi is 5 by 8 inches, a diagonal
			// of about 9.4, which counts as a tablet.
			float screenWidth = (dm.widthPixels / dm.xdpi);
			float screenHeight = (dm.heightPixels / dm.ydpi);
			double size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
			if (size >= 7) deviceType = "tablet";
		} catch (Exception e) {
		}
		return deviceType;
	}

	/**
	 * Inflates the shared custom toast layout and centres it vertically. A null context shows
	 * nothing. The short variant below differs only in duration.
	 */
	public static void showLongToast(String message, Context context) {
		if (context == null) return;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.customtoast, null);
		TextView toastText = (TextView) v.findViewById(R.id.toasttext);
		toastText.setText(message);
		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(v);
		toast.show();
	}

	public static void showShortToast(String message, Context context) {
		if (context == null) return;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.customtoast, null);
		TextView toastText = (TextView) v.findViewById(R.id.toasttext);
		toastText.setText(message);
		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(v);
		toast.show();
	}

	/**
	 * The dialog is never cancelable by back or outside touch. The flag only adds a Cancel button.
	 * Both buttons have empty listeners, so a press just closes the dialog.
	 */
	public static void showAlertDialog(String message, Context context, boolean cancellable) {
		AlertDialog.Builder alertDialogBuilder;
		if (AppConfig.nightMode) {
			alertDialogBuilder = new AlertDialog.Builder(context, R.style.Darkmodethemestyle);
		} else {
			alertDialogBuilder = new AlertDialog.Builder(context);
		}
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		if (cancellable) {
			alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
		}
		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		// The message view exists only once show() has built the dialog, so the text size is set
		// after showing.
		TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
		messageText.setTextSize(14);
	}

	/**
	 * Unlike showAlertDialog, this dialog can also be dismissed by back or outside touch. A
	 * lifeMillis of zero or less keeps it open until the user closes it.
	 */
	public static void showAutoDismissDialog(String message, Context context, boolean cancellable, final int lifeMillis) {
		AlertDialog.Builder alertDialogBuilder;
		if (AppConfig.nightMode) {
			alertDialogBuilder = new AlertDialog.Builder(context, R.style.Darkmodethemestyle);
		} else {
			alertDialogBuilder = new AlertDialog.Builder(context);
		}
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		if (cancellable) {
			alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
		}
		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
		messageText.setTextSize(14);
		if (lifeMillis > 0) {
			// new Handler() binds to the calling thread's Looper, so this method must run on a
			// thread that has one, such as the UI thread.
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The user may have closed the dialog before the delay ends, so it is
					// dismissed only if still showing.
					if (alertDialog != null && alertDialog.isShowing()) {
						alertDialog.dismiss();
					}
				}
			}, lifeMillis);
		}
	}

	/**
	 * Deletes every entry in the app's data directory (the parent of the cache directory) except
	 * "lib". It then clears the default preferences and resets the login preferences and AppConfig
	 * session fields. The user id and name are written back, while password, token and mail are
	 * blanked. Returns false if any step throws, and steps before the failure stay done.
	 */
	public static boolean clearUserData(Context context) {
		try {
			File cache = context.getCacheDir();
			File appDir = new File(cache.getParent());
			if (appDir.exists()) {
				String[] children = appDir.list();
				for (String s : children) {
					if (!s.equals("lib")) {
						deleteRecursive(new File(appDir, s));
					}
				}
			}

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			preferences.edit().clear().apply();

			SharedPreferences loginPref = context.getSharedPreferences("app_members", 0);
			SharedPreferences.Editor editor = loginPref.edit();
			editor.putString("app_uid", AppConfig.userId);
			editor.putString("app_uname", AppConfig.userName);
			editor.putString("app_upass", "");
			editor.putString("app_utoken", "");
			editor.putString("app_umail", "");
			editor.putInt("app_uactivated", 0);
			editor.putBoolean("app_uloggedin", false);
			editor.apply();
			AppConfig.sessionToken = "";
			AppConfig.userNickname = "";
			AppConfig.guestUserName = "guest";
			AppConfig.isLoggedIn = false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Children are deleted first because a directory must be empty before it can be deleted. The
	 * first child that fails to delete stops the walk and returns false.
	 */
	public static boolean deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
			String[] children = fileOrDirectory.list();
			for (int i = 0; i < children.length; i++) {
				if (!deleteRecursive(new File(fileOrDirectory, children[i]))) {
					return false;
				}
			}
		}
		return fileOrDirectory.delete();
	}

	public static String getTimezoneOffset() {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
		// The formatter uses the default time zone, not the calendar's GMT zone. The result is
		// therefore the device's current offset, and "+0530" becomes "+05:30".
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("Z");
		String timezone = simpleDateFormat.format(calendar.getTime());
		return timezone.substring(0, 3) + ":" + timezone.substring(3, 5);
	}

	/**
	 * Writes the map with Java serialization to a file private to the app, replacing any earlier
	 * content. The map's contents must be serializable.
	 */
	public static void saveHashMap(HashMap inputMap, Context context, String fName) {
		try {
			FileOutputStream fos = context.openFileOutput(fName, Context.MODE_PRIVATE);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(inputMap);
				// On an exception before this point, the file is still closed and the error is
				// only printed.
				oos.close();
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty map when the file does not exist or reading fails. The stored object is
	 * cast to HashMap without checking its entry types.
	 */
	public static HashMap<String, String> loadHashMap(Context context, String fName) {
		HashMap outputMap = new HashMap<String, String>();
		try {
			if (context.getFileStreamPath(fName).exists()) {
				FileInputStream fis = context.openFileInput(fName);     
				try {
					ObjectInputStream ois = new ObjectInputStream(fis);
					outputMap = (HashMap) ois.readObject();
				} finally {
					fis.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return outputMap;
	}

	/**
	 * Joins with commas the keys whose value equals intFlag, in HashMap iteration order. For
	 * example, {a=1, b=0, c=1} with "1" gives "a,c" or "c,a". Keys and values must be non-null
	 * Strings, or the casts and equals call throw.
	 */
	public static String getKeysForValue(HashMap mapIn, String intFlag) {
		Set set = mapIn.entrySet();
		Iterator iterator = set.iterator();
		StringBuilder builder = new StringBuilder();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			if (value.equals(intFlag)) {
				builder.append(key + ",");
			}
		}
		String keys = builder.toString();
		// The trim runs only on a non-empty string, so it never cuts an empty one.
		return (keys.length() > 0) ? trimTrailingComma(keys) : "";
	}

	/**
	 * Counts values equal to the string "1". A value that is the Integer 1 does not count.
	 */
	public static int countEnabled(HashMap mapIn) {
		int countEnabled = 0;
		Collection values = mapIn.values();
		for (Object s : values) {
			if (s.equals("1")) countEnabled++;
		}
		return countEnabled;
	}

	private static String trimTrailingComma(String data) {
		return data.substring(0, data.length() - 1);
	}
	
	public static float scaleByDensity(float size, Context ctx) {
		// scales by the density's ratio to the 160 dpi baseline: 1.5 at 240 dpi, 0.75 at 120 dpi
		return size * (ctx.getResources().getDisplayMetrics().densityDpi / 160f);
	}

	public static int dpToPx(int dp, Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
		// + 0.5, which becomes 5.
		return (int) ((dp * density) + 0.5f);
	}

	/**
	 * Returning "" drops the typed text and returning null accepts it unchanged. The check asks
	 * whether the whole inserted text appears inside the symbol list, so a single listed character
	 * is blocked, while a longer paste is blocked only if it appears there contiguously. An empty
	 * source, as on a deletion, is also contained and returns "", which leaves the deletion as it
	 * was.
	 */
	public static InputFilter blockedCharsFilter = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			if (source != null && " +&~#^|$%*!@/()-'\":;,?{}[]=!$^';,?×÷<>{}€£¥₩%~`¤♡♥|《》¡¿°•○●□■◇◆♧♣▲▼▶◀↑↓←→☆★▪:-);-):-(:'(".contains("" + source)) {
				return "";
			}
			return null;
		}
	};
	
	public static void copyToClipboard(Context context, String copyText, String copyMsg) {
		// Below API 11 only the text-only android.text.ClipboardManager is used. Newer versions
		// store a ClipData labelled "Copied Text". Both paths show copyMsg as a long toast.
		if (Build.VERSION.SDK_INT < 11) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(copyText);
			Toast.makeText(context, copyMsg, Toast.LENGTH_LONG).show();
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); 
			android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", copyText);
			clipboard.setPrimaryClip(clip);
			Toast.makeText(context, copyMsg, Toast.LENGTH_LONG).show();
		}
	}

	public static SpannableStringBuilder applyBoldTags(String stringValue) {
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(stringValue);

		Pattern p = Pattern.compile("<b>.*?</b>", Pattern.CASE_INSENSITIVE);
		boolean stopNow = false;
		// The text is matched again on each pass, because removing tags shifts every later offset.
		// Matching stops once no <b>...</b> pair is left. The dot does not cross a line break, so
		// a tag pair split over lines is left as it is.
		while (stopNow == false) {
			Matcher m = p.matcher(spannableStringBuilder.toString());
			if (m.find()) {
				// The span covers the tags too. The deletions below shrink it to the inner text.
				spannableStringBuilder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), m.start(), m.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				// The closing "</b>" (4 chars) is removed before the opening "<b>" (3 chars), so
				// m.start() still points at the opening tag. Example: "a <b>hi</b> c" matches
				// 2..11, becomes "a <b>hi c", then "a hi c" with "hi" bold.
				spannableStringBuilder.delete((m.end()) - 4, m.end());
				spannableStringBuilder.delete(m.start(), m.start() + 3);
			} else {
				stopNow = true;
			}
		}	
		return spannableStringBuilder;

	}

	public static SpannableStringBuilder parseHtmlFormatting(String stringValue) {

        // <br> becomes one newline. </p> becomes two newlines and <p> is removed, but only when
        // the text contains <p>.
        String fixedString = stringValue.replace("<br>","\n");
        if (fixedString.contains("<p>"))
        {
            fixedString = fixedString.replace("<p>","").replace("</p>","\n\n");
        }

		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(fixedString);

		Pattern pB = Pattern.compile("<b>.*?</b>", Pattern.CASE_INSENSITIVE);
		// Each loop is entered only if the lowercase opening tag is present. Once inside, matching
		// ignores case, just as in applyBoldTags.
		if (fixedString.contains("<b>")) {   
			boolean stopNow = false;
			while (stopNow == false) {
				Matcher matB = pB.matcher(spannableStringBuilder.toString());
				if (matB.find()) {
					spannableStringBuilder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), matB.start(), matB.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					spannableStringBuilder.delete((matB.end()) - 4, matB.end());
					spannableStringBuilder.delete(matB.start(), matB.start() + 3);
				} else {
					stopNow = true;
				}
			}
		}

		Pattern pH = Pattern.compile("<h4>.*?</h4>", Pattern.CASE_INSENSITIVE);
		if (fixedString.contains("<h4>")) {
			boolean stopNow = false;
			while (stopNow == false) {
				Matcher matH = pH.matcher(spannableStringBuilder.toString());
				if (matH.find()) {
					spannableStringBuilder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), matH.start(), matH.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);			
					// <h4> text is bold and 1.3 times the size. The closing tag is 5 chars and the
					// opening tag 4, and they are removed in the same close-then-open order.
					spannableStringBuilder.setSpan(new RelativeSizeSpan(1.3f), matH.start(), matH.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannableStringBuilder.delete((matH.end()) - 5, matH.end());
					spannableStringBuilder.delete(matH.start(), matH.start() + 4);
				} else {
					stopNow = true;
				}
			}
		}

		Pattern pI = Pattern.compile("<h5>.*?</h5>", Pattern.CASE_INSENSITIVE);
		if (fixedString.contains("<h5>")) {
			boolean stopNow = false;
			while (stopNow == false) {
				Matcher matI = pI.matcher(spannableStringBuilder.toString());
				if (matI.find()) {
					spannableStringBuilder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), matI.start(), matI.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					// <h5> is handled like <h4> but scaled to 1.15 times.
					spannableStringBuilder.setSpan(new RelativeSizeSpan(1.15f), matI.start(), matI.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannableStringBuilder.delete((matI.end()) - 5, matI.end());
					spannableStringBuilder.delete(matI.start(), matI.start() + 4);
				} else {
					stopNow = true;
				}
			}
		}

		return spannableStringBuilder;
	}

	/**
	 * Runs as an AsyncTask, so it must be started on the UI thread. AppConfig.enableFeatureCm is
	 * true from the start until the id has been stored.
	 */
	public static void sendDeviceRegistration(final Context context, final String registrationID) {

		new AsyncTask<Void, Void, String> () {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				AppConfig.enableFeatureCm = true;

			}

			@Override
			protected String doInBackground(Void... params) {
				return getAdvertisingId(params);
			}

			@Override
			protected void onPostExecute(String value) {
				storeAdvertisingId(value);

			}

			protected String getAdvertisingId(Void... params) {

				AdvertisingIdClient.Info info = null;
				String advertisingId;

				try {
					info = AdvertisingIdClient.getAdvertisingIdInfo(context);

				} catch (IOException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// falls back to the hashed android id when no advertising id is available
				try {
					// If the lookup threw, info is still null, so this call throws and the
					// fallback takes over.
					advertisingId = info.getId();
				} catch (Exception e) {
					e.printStackTrace();
					advertisingId = AppUtils.getHashedAndroidId(context);
				}

				return advertisingId;

			}

			protected void storeAdvertisingId(String value) {

				// The id is kept in AppConfig.packageName, which is also what the "diaf" parameter
				// below sends.
				AppConfig.packageName = value;
				AppConfig.enableFeatureCm = false;

				if (context == null) return;

				// Registration is sent only with a non-empty registration id, a non-empty
				// AppConfig.featureNote and a connected WIFI or MOBILE network. Otherwise only the
				// id is stored.
				if (!registrationID.equals("") && !AppConfig.featureNote.equals("") && AppUtils.isNetworkAvailable(context)) {
					try {
						String registerUrl = AppConfig.deviceRegisterUrl +
								"?deviceID=" + URLEncoder.encode(AppUtils.getHashedAndroidId(context), "UTF-8") + //deviceID is always the hashed android id
								"&registrationID=" + URLEncoder.encode(registrationID,"UTF-8") +
								"&vcode=" + AppConfig.versionCode +
								"&osver=" + Build.VERSION.SDK_INT +
								"&diaf=" + URLEncoder.encode(AppConfig.packageName,"UTF-8");

						// The second argument becomes the Team-Selector request header in
						// HttpFetchTask.
						new HttpFetchTask().execute(registerUrl, AppConfig.teamCode);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (Exception e) {

					}

				}
			}
		}.execute();

	}

	public static String getAndroidId(Context context) 
	{
		String androidId="";
		try {
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
		}
		// Any failure gives an empty string.
		return androidId;
	}

	public static String getDeviceInfo() {
		String strDeviceDetails="";
		try {
			String deviceManufacturer = Build.MANUFACTURER;
			String deviceModel = Build.MODEL;
			String buildVer = Build.VERSION.RELEASE;
			// The VERSION_CODES field at position SDK_INT is taken as the release name. Any
			// failure here, such as an index past the field count, makes the whole result an empty
			// string.
			String androidOS = Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName();
			// Comma-joined in this order: manufacturer, model, release name, version number.
			strDeviceDetails=deviceManufacturer+","+deviceModel+","+androidOS+","+buildVer;
		} catch (Exception e) {
		}
		return strDeviceDetails;
	}

	public static String getHashedAndroidId(Context context) {
		String providedString = getAndroidId(context);
		if (!providedString.equals("")) {
			// wraps the id in its own last and first characters before hashing
			String firstSubstring = providedString.substring(0,1);
			String lastSubstring = providedString.substring(providedString.length()-1);
			// For an id "abc" the hashed input is "cabca". An empty id is returned unhashed as "".
			providedString = sha256Hex(lastSubstring + providedString + firstSubstring);
		}

		return providedString;
	}

	public static String sha256Hex(String s) {
		try {
			// Take a UTF-8 encoding of a String...
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(s.getBytes("UTF-8"));
			// Output it as 64 uppercase hex digits
			return bytesToHex(digest.digest());
		} catch (Exception e) {
			// Any failure, such as a missing algorithm, gives an empty string.
			return "";
		}
	}  

	public static String bytesToHex(byte[] bytes) {
		final char[] chars = new char[2 * bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 255 drops the sign, so byte -1 becomes 255 and prints "FF". The high
			// nibble comes first, so 0x0A prints "0A".
			final int b = bytes[i] & 255;
			chars[2 * i] = "0123456789ABCDEF".charAt(b >>> 4);
			chars[2 * i + 1] = "0123456789ABCDEF".charAt(b & 15);
		}  
		return new String(chars);
	}

	public static boolean isDebuggable(Context context) {  
		return 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);  
	}  

	/**
	 * Counts day boundaries in the default time zone between two instants. A target still within
	 * the starting day gives 0. Example: from 22:30, the day ends 1h29m later at about 23:59. A
	 * target at 10:00 the next day lies about 10 hours past that, which gives 0 whole days plus 1,
	 * so the result is 1.
	 */
	public static int daysUntil(long fromMillis, long toMillis) {
		int daysUntil = 0;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(fromMillis);

		int hoursRemaining = 23 - cal.get(Calendar.HOUR_OF_DAY);
		int minutesRemaining = 59 - cal.get(Calendar.MINUTE);

		// roughly the end of the starting day
		long midnightTimeMillis = fromMillis + ((hoursRemaining * 60 * 60 * 1000) + (minutesRemaining * 60 * 1000));
		if (toMillis > midnightTimeMillis) {
			int daysBetween = (int)((toMillis - midnightTimeMillis) / TimeUnit.DAYS.toMillis(1));
			daysUntil = daysBetween + 1;
		}

		return daysUntil;
	}

	public static String convertUtcToLocal(String stringDate) {
		try {
			SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The input is read as UTC and printed in the device zone with the same pattern. In a
			// zone five hours ahead, "... 12:00:00" becomes "... 17:00:00". Input that cannot be
			// parsed is returned unchanged.
			formatter1.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = formatter1.parse(stringDate);
			formatter1.setTimeZone(TimeZone.getDefault());
			stringDate = formatter1.format(date);
		} catch (Exception e) {
        }
		return stringDate;
	}
	
	/**
	 * Parsed times all fall on the same base day, and the adjustments below move some of them a
	 * day later so that ranges past midnight work. Example with 22:00 to 06:00 at 02:00: now is
	 * moved a day on because it is before the end. It is not before the start, and it is past the
	 * end, so the end moves a day on too. Now is then before the end, giving true. A parse failure
	 * gives false.
	 */
	public static boolean isTimeBetween(String startTime, String endTime){
	    // Only the 24 hour format:
	    boolean b = false;
	    String pattern = "HH:mm";

	    SimpleDateFormat parser = new SimpleDateFormat(pattern);
	    try {
	        //parsing the start time and setting the Calendar's instance
	        Date start = parser.parse(startTime);
	        Calendar startCal = Calendar.getInstance();
	        startCal.setTime(start);

	      //parsing the current time and setting the Calendar's instance
	        String ftime = (new SimpleDateFormat("HH:mm:ss", Locale.getDefault())).format(new Date());
	        // Formatting the current time and parsing it back puts it on the same base day as the
	        // parsed start and end, so they can be compared.
	        Date date = new SimpleDateFormat("HH:mm:ss").parse(ftime);
		    Calendar myCal = Calendar.getInstance();
		    myCal.setTime(date);

	        //parsing the End time and setting the Calendar's instance
	        Date end = parser.parse(endTime);
	        Calendar endCal = Calendar.getInstance();
	        endCal.setTime(end);


	        //checking whether current time is less than the end time
	        if (date.compareTo(end) < 0) {
	            myCal.add(Calendar.DATE, 1);
				date = myCal.getTime();
	        }
	        
	        //checking whether Start time is less than the end time
	        if (start.compareTo(end) < 0) {
	            startCal.add(Calendar.DATE, 1);
				start = startCal.getTime();
	        }

	        //checking whether current time is less than the start time
	        if(date.before(start)) {
	        	// These console lines only trace the comparison and do not affect the result.
	        	System.out.println("Comparing , Time is Lesser ");
	        } else {
	        	
		        if(date.after(end)) {
		            endCal.add(Calendar.DATE, 1);
					end = endCal.getTime();
		        }
	        	System.out.println("Comparing , Start Time /n " + start);
	        	System.out.println("Comparing , End Time /n " + end);
	        	System.out.println("Comparing , Current Time /n " + date);

               
                //checking whether current time is between start time and end time
                if(date.before(end)) {
                	b = true;
                	System.out.println("Comparing , RESULT, Time lies b/w");
                } else {
                	System.out.println("Comparing , RESULT, Time does not lies b/w");
                }
	        }

	    } catch (ParseException e) {
	        e.printStackTrace();
	    }
	    
	    return b;
	}
	
	/**
	 * strings[0] is the URL and strings[1] is the Team-Selector header value. The request also
	 * carries U-ID and U-Status from AppConfig, so those fields are read on the background thread.
	 */
	public static class HttpFetchTask extends AsyncTask<String,Void,Void> {

		private String response;
		private String errorMessage = null;

		@Override
		protected Void doInBackground(String... strings) {

			HttpURLConnection connection = null;

			try {

				URL mUrl = new URL(strings[0]);
				connection = (HttpURLConnection) mUrl.openConnection();
				// Waits up to 18 seconds to connect and 12 seconds for each read before a
				// SocketTimeoutException.
				connection.setConnectTimeout(18000);
				connection.setReadTimeout(12000);
				connection.setRequestProperty("Team-Selector",strings[1]);
				connection.setRequestProperty("Accept-Charset","UTF-8");
				connection.setRequestProperty("U-ID",AppConfig.userId);
				connection.setRequestProperty("U-Status",AppConfig.guestUserName);
				BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
				response = HttpUtil.readStream(inputStream);
			} catch (MalformedURLException e) {
				errorMessage = e.getMessage();
				// cancel(true) marks the task cancelled, so AsyncTask runs onCancelled instead of
				// onPostExecute. The failure text is kept in errorMessage.
				cancel(true);
			} catch (SocketTimeoutException e) {
				errorMessage = e.getMessage();
				cancel(true);
			} catch (IOException e) {
				errorMessage = e.getMessage();
				cancel(true);
			} finally {
				if(connection != null) {
					// Disconnect runs whether the request succeeded or failed.
					connection.disconnect();
				}
			}

			return null;
		}
	}
}
