package cn.rongcloud.rce.ui.utils;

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

/**
 * Builds letter-in-a-ring placeholder avatars and caches them as JPEG files under the directory
 * chosen by init. Each file is named after the title's first-letter string, the title's hash code
 * and the target id.
 */
public class RceDefaultPortraitGenerate {
    /**
     * Prefix put before the file path in every returned URI string.
     */
    private static final String SCHEMA = "file://";
    /**
     * Stays null until init runs, so every path built here depends on init having been called
     * first.
     */
    private static String SAVED_ADDRESS;

    //汉字各区首字母的GB码位范围
    private final static int[] li_SecPosValue = {1601, 1637, 1833, 2078, 2274,
            2302, 2433, 2594, 2787, 3106, 3212, 3472, 3635, 3722, 3730, 3858,
            4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590};

    /**
     * Letter i covers the codes from li_SecPosValue[i] up to but not including li_SecPosValue[i +
     * 1], so 24 bounds give 23 letters; i, u and v have no range.
     */
    private final static String[] lc_FirstLetter = {"a", "b", "c", "d", "e",
            "f", "g", "h", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s",
            "t", "w", "x", "y", "z"};

    /**
     * Uses the SDK's cache path named image_p, and falls back to a directory under the package
     * name from StorageUtils when that path is empty.
     */
    public static void init(Context mCotext) {
        String mPath = FileUtils.getCachePath(mCotext, "image_p");
        File mFile;
        if (TextUtils.isEmpty(mPath)) {
            mFile = StorageUtils.getOwnCacheDirectory(mCotext, mCotext.getPackageName() + "/cache/image_p/");
        } else {
            mFile = new File(mPath);
        }

        SAVED_ADDRESS = mFile.getAbsolutePath();
    }

    //编码转换，将字符串按一种编码取字节，再按另一种编码还原
    private static String conversionStr(String conversionStr, String charsetName, String toCharsetName) {
        // Encodes with the first charset and decodes with the second; when a charset name is
        // unsupported, the input comes back unchanged and the error is only printed.
        try {
            conversionStr = new String(conversionStr.getBytes(charsetName),
                    toCharsetName);
        } catch (UnsupportedEncodingException ex) {
            System.out.println("字符串编码转换异常：" + ex.getMessage());
        }
        return conversionStr;
    }


    /**
     * Creates the directory and any missing parents, but only while external storage reports
     * MEDIA_MOUNTED; otherwise it does nothing.
     */
    private static void createDir(String mPath) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File mFile = new File(mPath);
            if (!mFile.exists()) {
                mFile.mkdirs();
            }
        }
    }

    /**
     * Prefers the staff member's own portrait URL, then the large one, and draws a placeholder
     * only when both are empty; a null staff gives null.
     */
    public static String generateDefaultAvatar(StaffInfo user) {
        if (user == null) {
            return null;
        }
        String url = user.getPortraitUrl();
        if (!TextUtils.isEmpty(url)) {
            return url;
        }
        url = user.getPortraitBigUrl();
        if (!TextUtils.isEmpty(url)) {
            return url;
        }
        return generateDefaultAvatar(user.getName(), user.getUserId());
    }

    /**
     * Unlike the StaffInfo overload, it never looks at a portrait URL and always returns a
     * generated placeholder path.
     */
    public static String generateDefaultAvatar(UserInfo user) {

        if (user == null)
            return null;
        return generateDefaultAvatar(user.getName(), user.getUserId());
    }

    public static String generateDefaultAvatar(String title, String targetId) {
        String firstLetter = getAllFirstLetter(title);
        // For example, title "ab" and id "42" give "ab_3105_42". A null or empty title gives "_0_42".
        String fileName = firstLetter + "_" + (title == null ? 0 : title.hashCode()) + "_" + targetId;

        // A file with this name means the avatar was drawn before, so its path is returned without
        // decoding or drawing anything.
        File mFile = new File(SAVED_ADDRESS, fileName);
        String mUri;
        if (mFile.exists()) {
            mUri = SCHEMA + mFile.getPath();
        } else {
            // generateDefaultAvatarBitmap repeats the same file-name check, but here the file is
            // missing, so a new bitmap is drawn. It is recycled after saving because only the file
            // path is handed back.
            Bitmap avatar = generateDefaultAvatarBitmap(title, targetId);
            mUri = saveBitmap(avatar, fileName);
            if (null != avatar && !avatar.isRecycled()) {
                avatar.recycle();
            }
        }
        return mUri;
    }

    /**
     * Maps each character through getFirstLetter and joins the results; blank characters inside
     * the title map to an empty string and drop out.
     */
    private static String getAllFirstLetter(String oriStr) {
        String str = "";
        if (null == oriStr || oriStr.trim().length() == 0) return str;
        for (int i = 0; i < oriStr.length(); i++) {
            str = str + getFirstLetter(oriStr.substring(i, i + 1));
        }
        return str;
    }

    private static String getFirstLetter(String oriStr) {
        if (null == oriStr || oriStr.trim().length() == 0) return "";
        String str = "";
        // Reading GB2312 bytes back as ISO8859-1 makes each byte one char, so a length of two
        // marks a double-byte character, while an ASCII character stays a single unchanged char
        // and is returned as is.
        str = conversionStr(oriStr, "GB2312", "ISO8859-1");
        if (str.length() > 1) { //双字节字符
            int GB = 0;
            if (str.length() > 1) {
                // Subtracting 160 from each byte gives zone and position, combined as zone times
                // 100 plus position; for example bytes 0xB0 and 0xA1 give (176 - 160) * 100 + (161
                // - 160) = 1601, the first table value, so the letter is a.
                GB = (str.charAt(0) - 160) * 100 + (str.charAt(1) - 160);
            }

            // Index 22 is the last bucket, since the check reads li_SecPosValue[i + 1]. A code of
            // 1700 fails the first bucket and matches index 1, from 1637 up to 1833, giving b.
            // Codes outside 1601 to 5589 take the else branch on the first pass.
            for (int i = 0; i < 23; i++) {
                if (GB > 1600 && GB < 5590) {
                    if (GB >= li_SecPosValue[i] && GB < li_SecPosValue[i + 1]) {
                        str = lc_FirstLetter[i];
                        break;
                    }
                } else {
                    //非汉字字符,如图形符号或ASCII码
                    str = conversionStr(str, "ISO8859-1", "GB2312");
                    // Decoding the two bytes back as GB2312 restores the single original
                    // character, so symbols outside the table stay as themselves in the name.
                    str = str.substring(0, 1);
                    break;
                }
            }
        }
        return str;
    }

    //生成字符
    private static String generateRandomCharacter() {
        // Returns one uppercase letter from A to Z, chosen with a new Random on each call.
        String text = "";

        String baseString = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int baseLength = baseString.length();
        Random rand = new Random();

        text = text + baseString.charAt(rand.nextInt(baseLength));

        return text;
    }

    public static Bitmap generateDefaultAvatarBitmap(String title, String targetId) {
        String text = null;
        // A title made only of CJK characters shows its last character; any other title shows its
        // first, uppercased when it is an ASCII letter, so Tom gives T. A null or empty title
        // falls back to A.
        if (!TextUtils.isEmpty(title)) {
            if (isChinese(title)) {
                text = String.valueOf(title.charAt(title.length() - 1));
            } else {
                text = String.valueOf(title.charAt(0));
                if (text.matches("[a-zA-Z]"))
                    text = text.toUpperCase();
            }
        }

        if (text == null) {
            text = "A";
        }

        // Same name as in generateDefaultAvatar, so a bitmap already saved there is decoded from
        // disk here instead of being redrawn.
        String fileName = getAllFirstLetter(title) + "_" + (title == null ? 0 : title.hashCode()) + "_" + targetId;
        File mFile = new File(SAVED_ADDRESS, fileName);
        Bitmap resultBitmap;
        if (mFile.exists()) {
            // decodeFile gives null when the file cannot be decoded, and that null is returned as
            // is.
            resultBitmap = BitmapFactory.decodeFile(mFile.getAbsolutePath());
        } else {
            // The colour depends only on the id, so one id keeps the same colour whatever its
            // title.
            String color = getColorRGB(targetId);

            Paint mPaint = new Paint();
            mPaint.setColor(Color.parseColor(color));
            mPaint.setTextSize(270);
            mPaint.setAntiAlias(true);
            mPaint.setStrokeWidth(20);

            resultBitmap = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBitmap);

            canvas.drawColor(Color.WHITE);

            Rect rect = new Rect();
            mPaint.getTextBounds(text, 0, text.length(), rect);
            Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();

            float textWidth = mPaint.measureText(text);
            // Centres the text by its measured width; the baseline sits half the ascent below y =
            // 205, which is 35 pixels above the centre.
            canvas.drawText(text, (int) ((480 - textWidth) / 2f), (int) (Math.abs(fontMetrics.ascent) / 2f + 240 - 35), mPaint);

            Paint circlePaint = new Paint();
            circlePaint.setStrokeWidth(16);
            circlePaint.setColor(Color.parseColor(color));
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setAntiAlias(true);
            // A ring of radius 232 with a 16-pixel stroke spans 224 to 240 pixels from the centre,
            // so its outer edge meets the bitmap's edges.
            canvas.drawCircle(240, 240, 232, circlePaint);
        }
        return resultBitmap;
    }

    private static String getColorRGB(String key) {
        String[] colorArray = {"#3A91F3", "#74CFDE", "#F14E7D", "#5585A5", "#F9CB4F", "#F56B2F"};
        // Picks one of six colours by the code of the id's last character modulo 6; id 42 ends in
        // 2, code 50, and 50 % 6 = 2 gives #F14E7D. An empty id takes the first colour.
        return TextUtils.isEmpty(key) ? colorArray[0] : colorArray[getAscii(key.charAt(key.length() - 1)) % 6];
    }

    /**
     * 判断字符是否为中文
     *
     * @param c 字符
     * @return 是否为中文
     */
    public static boolean isChinese(char c) {
        // Tests the Unicode range 4E00 to 9FA5 of common CJK ideographs; other scripts and CJK
        // punctuation count as not Chinese.
        if (c >= 0x4E00 && c <= 0x9FA5){
            return true;
        }
        return false;
    }

    /**
     * 判断字符串是否为中文
     * 只要有一个字符不是中文即为false
     *
     * @param string 字符串
     * @return 是否为中文
     */
    public static boolean isChinese(String string) {
        if (string == null) {
            return false;
        }
        char[] chars = string.toCharArray();
        // An empty string skips the loop and returns true; the result turns false as soon as one
        // character lies outside the range.
        boolean isGB2312 = true;
        for (char ch : chars) {
            isGB2312 = isChinese(ch);
            if(!isGB2312){
                break;
            }
        }
        return isGB2312;
    }

    /**
     * 获取字符的Ascii码
     *
     * @param character 字符
     * @return Ascii 码
     */
    private static int getAscii(char character) {
        int chartAscii = 0;
        // getBytes uses the platform default charset, so the result depends on the byte count: one
        // byte yields its value, two are combined by the formula below, and any other count yields
        // 0.
        byte[] bytes = ("" + character).getBytes();
        if (bytes.length == 1) {
            chartAscii = bytes[0];
        }
        if (bytes.length == 2) {
            chartAscii = (0 | ((bytes[0] + 256) * 256)) + (bytes[1] + 256) - 65536;
        }
        return chartAscii;
    }

    public static Bitmap takeScreenShot(View view) {
        // Turns on and builds the view's drawing cache and returns that cached bitmap, which stays
        // owned by the view.
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();

        return view.getDrawingCache();
    }

    private static String saveBitmap(Bitmap mBitmap, String fileName) {
        File mFile = new File(SAVED_ADDRESS, fileName);

        FileOutputStream mFOutputStream = null;
        try {
            mFOutputStream = new FileOutputStream(mFile);
            //通过io流的方式来压缩保存图片
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, mFOutputStream);
            mFOutputStream.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (mFOutputStream != null) {
                try {
                    mFOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return SCHEMA + mFile.getPath();
    }
}
