package cn.rongcloud.rce.lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import cn.rongcloud.rce.lib.RceLibMisc;
import cn.rongcloud.rce.lib.model.StaffInfo;

import io.rong.common.FileUtils;
import io.rong.imageloader.utils.StorageUtils;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;

public class DefaultPortraitGenerate {
	/**
	 * Ascending boundaries: a code c with li_SecPosValue[i] <= c < li_SecPosValue[i+1] takes
	 * lc_FirstLetter[i], so these 24 values bound the 23 letters.
	 */
	private static final int[] li_SecPosValue = {1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106,
			3212, 3472, 3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590};
	private static final String[] lc_FirstLetter = {"a", "b", "c", "d", "e", "f", "g", "h", "j", "k", "l", "m", "n",
			"o", "p", "q", "r", "s", "t", "w", "x", "y", "z"};

	/**
	 * Encodes with the from charset and reads the bytes back as the to charset; an unsupported
	 * charset leaves the input unchanged.
	 */
	private static String conversionStr(String str, String from, String to) {
		try {
			str = new String(str.getBytes(from), to);
		} catch (UnsupportedEncodingException e) {
			System.out.println("字符串编码转换异常：" + e.getMessage());
		}
		return str;
	}

	private static void createDir(String dir) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File dirFile = new File(dir);
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
		}
	}

	private static String SAVED_ADDRESS;

	/**
	 * An existing portrait URL wins, the large one comes second, and an avatar is generated only
	 * when both are empty.
	 */
	public static String generateDefaultAvatar(StaffInfo staffInfo) {
		if (staffInfo == null) return null;

		if (!TextUtils.isEmpty(staffInfo.getPortraitUrl()))
			return staffInfo.getPortraitUrl();

		if (!TextUtils.isEmpty(staffInfo.getPortraitBigUrl()))
			return staffInfo.getPortraitBigUrl();

		return generateDefaultAvatar(staffInfo.getName(), staffInfo.getUserId());
	}

	public static String generateDefaultAvatar(UserInfo userInfo) {
		if (userInfo == null) return null;

		return generateDefaultAvatar(userInfo.getName(), userInfo.getUserId());
	}

	public static String generateDefaultAvatar(String name, String account) {

		String firstWord = getAllFirstLetter(name);

		// The file name is the first letters of the name, the name's hash code and the account, so
		// the same name and account reuse one cached file.
		String fileName = firstWord + "_" + (name == null ? 0 : name.hashCode()) + "_" + account;
		File path = new File(SAVED_ADDRESS, fileName);

		if(path.exists()) {
			return SCHEMA + path.getPath();
		}

		// The bitmap is recycled after saving because only the file URI is returned.
		Bitmap bitmap = generateDefaultAvatarBitmap(name, account);
		String uri = saveBitmap(bitmap, fileName);

		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}

		return uri;
	}

	public static Bitmap generateDefaultAvatarBitmap(String name, String account) {
		Bitmap bitmapAvatar;
		String firstWord = getAllFirstLetter(name);

		// This must match the file name in generateDefaultAvatar so that a saved avatar is found
		// here too.
		File path = new File(SAVED_ADDRESS, firstWord + "_" + (name == null ? 0 : name.hashCode()) + "_" + account);

		if(path.exists()) {
			bitmapAvatar = BitmapFactory.decodeFile(path.getAbsolutePath());
			return bitmapAvatar;
		}

		// 支持自定义默认头像
		RceLibMisc.CustomPortraitGenerator generator = RceLibMisc.getCustomPortraitGenerator();
		// This is checked only after the cache, so a saved file still wins over the custom
		// generator.
		if (generator != null) {
			return generator.getPortrait(name, account);
		}

		String getText = null;
		if (!TextUtils.isEmpty(name)) {

			// An all-Chinese name shows its last character, and any other name its first,
			// uppercased when it is an ASCII letter; e.g. "bob" shows "B".
			if (isChinese(name)) {
				getText = String.valueOf(name.charAt(name.length() - 1));
			} else {
				getText = String.valueOf(name.charAt(0));
				if (getText.matches("[a-zA-Z]")) {
					getText = getText.toUpperCase();
				}
			}
		}

		// A null or empty name falls back to "A".
		if (getText == null) {
			getText = "A";
		}

		String colorRGB = getColorRGB(account);

		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setTextSize(220);
		paint.setAntiAlias(true);

		int width = 480;
		int height = 480;

		Bitmap.Config config = Bitmap.Config.ARGB_8888;
		bitmapAvatar = Bitmap.createBitmap(width, height, config);
		Canvas canvas = new Canvas(bitmapAvatar);
		int color = Color.parseColor(colorRGB);
		canvas.drawColor(color);

		Rect rect = new Rect();
		paint.getTextBounds(getText, 0, getText.length(), rect);
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();

		// The baseline sits half the ascent below the center, raised by 25 px; with an ascent of
		// -200 it is 100 + 240 - 25 = 315.
		int baseline = (int) (Math.abs(fontMetrics.ascent) / 2 + height / 2 - 25);
		// This is the x position: (480 - text width) / 2 centers the text horizontally.
		int textCenterVOffset = (int) ((canvas.getWidth() - paint.measureText(getText)) / 2);
		canvas.drawText(getText, textCenterVOffset, baseline, paint);

		return bitmapAvatar;
	}

	private static String generateRandomCharacter() {
		String base = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		int number = base.length();
		Random random = new Random();
		return String.valueOf(base.charAt(random.nextInt(number)));
	}

	/**
	 * Gives one initial per character; ASCII characters come back unchanged and spaces vanish, so
	 * "Tom Li" gives "TomLi". A null or blank string gives an empty result.
	 */
	private static String getAllFirstLetter(String str) {
		String strAllFirstLetter = "";
		if (str != null && str.trim().length() != 0) {
			for (int i = 0; i < str.length(); i++) {
				strAllFirstLetter = strAllFirstLetter + getFirstLetter(str.substring(i, i + 1));
			}
		}
		return strAllFirstLetter;
	}

	/**
	 * Uses the platform default charset: one byte gives its value, two bytes are combined into one
	 * number, and three or more bytes give 0.
	 */
	private static int getAscii(char c) {
		String sc = String.valueOf(c);
		byte[] bte = sc.getBytes();
		int ascii = 0;
		if (bte.length == 1) {
			ascii = (int) bte[0];
		} else if (bte.length == 2) {
			int h = 256 + bte[0];
			int l = 256 + bte[1];

			return h * 256 + l - 65536;
		}
		return ascii;
	}

	private static String getColorRGB(String account) {
		String[] composeColors = {
				"#3A91F3",
				"#74CFDE",
				"#F14E7D",
				"#5585A5",
				"#F9CB4F",
				"#F56B2F",
		};
		if (TextUtils.isEmpty(account)) {
			return composeColors[0];
		}
		// E.g. an account ending in '7' gives 55, and 55 % 6 = 1 picks "#74CFDE".
		char lastLetter = account.charAt(account.length() - 1);
		int ascii = getAscii(lastLetter);
		return composeColors[ascii % 6];
	}

	private static String getFirstLetter(String chinese) {
		if (chinese != null && chinese.trim().length() != 0) {
			// Reading GB2312 bytes as ISO8859-1 turns each byte into one char, so a length over 1
			// means a two-byte character.
			chinese = conversionStr(chinese, "GB2312", "ISO8859-1");
			if (chinese.length() > 1) // 判断是不是汉字
			{
				int li_SectorCode = (int) chinese.charAt(0); // 汉字区码
				int li_PositionCode = (int) chinese.charAt(1); // 汉字位码
				li_SectorCode = li_SectorCode - 160;
				li_PositionCode = li_PositionCode - 160;
				// Each byte minus 160 gives the region and the position; e.g. bytes 176 and 161
				// give 16 * 100 + 1 = 1601, which lies in the first interval and so maps to "a".
				int li_SecPosCode = li_SectorCode * 100 + li_PositionCode; // 汉字区位码
				if (li_SecPosCode > 1600 && li_SecPosCode < 5590) {
					for (int i = 0; i < 23; i++) {
						if (li_SecPosCode >= li_SecPosValue[i] && li_SecPosCode < li_SecPosValue[i + 1]) {
							chinese = lc_FirstLetter[i];
							break;
						}
					}
				} else// 非汉字字符,如图形符号或ASCII码
				{
					// Outside the table's range the bytes are turned back into the character, and
					// only its first char is kept.
					chinese = conversionStr(chinese, "ISO8859-1", "GB2312");
					chinese = chinese.substring(0, 1);
				}
			}
		} else {
			chinese = "";
		}
		return chinese;
	}

	/**
	 * Takes the cache path for "image" from FileUtils and falls back to the own cache directory
	 * under the package name when that path is empty.
	 */
	public static void init(Context context) {
		File cacheDir;
		String path = FileUtils.getCachePath(context, "image");

		if (TextUtils.isEmpty(path)) {
			cacheDir = StorageUtils.getOwnCacheDirectory(context, context.getPackageName()
					+ "/cache/image/");
		} else {
			cacheDir = new File(path);
		}

		DefaultPortraitGenerate.SAVED_ADDRESS = cacheDir.getAbsolutePath();
	}


	/**
	 * 判断字符是否为中文字符
	 */
	public static boolean isChinese(char c) {
		return c >= '\u4E00' && c <= '\u9FA5';

	}

	/**
	 * 判断字符串是否为中文字符串
	 */
	public static boolean isChinese(String str) {
		// Null is not Chinese, but an empty string passes because no character fails the test.
		if (str == null) {
			return false;
		}
		for (char c : str.toCharArray()) {
			if (!isChinese(c)) {
				return false;
			}
		}
		return true;
	}

	private static final String SCHEMA = "file://";

	/**
	 * On an I/O error the stack trace is printed and any partial file is removed, so it is not
	 * reused as the cached avatar; the URI is still returned.
	 */
	private static String saveBitmap(Bitmap bm, String picName) {
		File file = new File(SAVED_ADDRESS, picName);

		try {
			FileOutputStream fileOutputStream = new FileOutputStream(file);

			bm.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
		}

		return SCHEMA + file.getPath();
	}

	/**
	 * 保存View到图片
	 */
	public static Bitmap takeScreenShot(View view) {
		// 设置是否可以进行绘图缓存
		view.setDrawingCacheEnabled(true);
		// 如果绘图缓存无法，强制构建绘图缓存
		view.buildDrawingCache();
		// 返回这个缓存视图
		return view.getDrawingCache();
	}
}
