/*
 * Static helpers shared across the app, holding no state beyond a Random and a colour table.
 * isConnected and server prepare calls to the servers. encode turns text into the Base64 3DES code
 * the servers expect, toUrlSafe makes that code fit a query string, and decrypt applies the same
 * key in reverse. getLatestDatabaseVersion feeds DatabaseSettings.init. getColorFor and
 * setLetterAvatar give each name a letter and colour that stay the same for the same name.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.tordanor.materialdesign.widget.RoundedLetterView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.crypto.TripleDesCipher;

/**
 * The app's shared helpers: network state, the servers' address, the 3DES codes sent to the
 * servers and the bundled database's cipher, letter avatars and small text utilities.
 */
public class ConnectivityUtil {

    /** The 3DES key of the bundled database and of the codes the servers decrypt. */
    static final String CIPHER_KEY = "net.mitazo.butterflies.india";

    /** Version of the core database that ships in assets/db/records.sqlite. */
    private static final int DATABASE_VERSION = 1;

    /**
     * System property that, when set (for example to http://127.0.0.1:8080), replaces the scheme
     * and host of every server URL the app calls.
     */
    public static final String SERVER_PROPERTY = "butterflies.server";

    /**
     * One shared generator, used only by randomOffset.
     */
    private static final Random RANDOM = new Random();

    /**
     * getColorFor picks among these twelve entries by the text's hash, so adding or removing an
     * entry changes the colour of every existing name.
     */
    private static final int[] AVATAR_COLORS = {
            0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD, 0xFF7986CB, 0xFF64B5F6,
            0xFF4DB6AC, 0xFF81C784, 0xFFFFB74D, 0xFFFF8A65, 0xFFA1887F, 0xFF90A4AE};

    /**
     * Returns false when the system has no connectivity service or no active network, not only
     * when the active network is down.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Points an http(s) URL at the host of the server setting; unchanged when it is empty. */
    public static String server(String url) {
        // The property is read on every call, so setting or clearing it at runtime takes effect on
        // the next URL without a restart.
        String base = System.getProperty(SERVER_PROPERTY, "");
        // Non-http values such as asset or file paths pass through untouched.
        if (TextUtils.isEmpty(base) || !url.startsWith("http")) {
            return url;
        }
        // Everything from the first '/' after the scheme's "://" is kept, query included, and
        // appended to the base. A URL with no slash after its host becomes the base alone.
        int start = url.indexOf("://");
        int path = url.indexOf('/', start + 3);
        return base + (path < 0 ? "" : url.substring(path));
    }

    public static byte[] decrypt(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // A new cipher is built on every call from the same key as encode, and any cipher
        // exception reaches the caller.
        return new TripleDesCipher(CIPHER_KEY).decrypt(data);
    }

    /** The Base64 3DES code of the given text, as the servers receive it. */
    public static String encode(String data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        return new TripleDesCipher(CIPHER_KEY).encryptString(data);
    }

    /**
     * The Base64 code can contain '+', '/' and '=', which URLEncoder turns into escapes, so the
     * code reaches the server unchanged inside a query string.
     */
    public static String toUrlSafe(String code) {
        return urlEncode(code);
    }

    public static String urlEncode(String value) {
        try {
            // Null becomes the empty string. UTF-8 is a charset every Java platform must support,
            // so the fallback that returns the raw value is not expected to run.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Each chunk is copied out of subList, so the chunks do not depend on the source list. With
     * five items and size 2 the result is [a,b], [c,d], [e]. An empty list gives no chunks, and
     * size must be above zero.
     */
    public static <T> List<List<T>> splitIntoChunks(List<T> items, int size) {
        List<List<T>> chunks = new ArrayList<>();
        for (int i = 0; i < items.size(); i += size) {
            chunks.add(new ArrayList<>(items.subList(i, Math.min(items.size(), i + size))));
        }
        return chunks;
    }

    /** A random offset in [0, total), or 0 when there is nothing to pick from. */
    public static int randomOffset(int total) {
        return total > 0 ? RANDOM.nextInt(total) : 0;
    }

    /**
     * The context is not used. The result is the constant that DatabaseSettings.init compares with
     * the stored version.
     */
    public static int getLatestDatabaseVersion(Context context) {
        return DATABASE_VERSION;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // A missing package entry gives "" here and 0 in getVersionCode, instead of an exception.
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static void openUrl(Context context, String url) {
        // A null or empty URL does nothing. When no app can handle the URL, the URL itself is
        // shown in a long toast.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, url, Toast.LENGTH_LONG).show();
        }
    }

    /** A colour picked from the text, the same for the same text. */
    public static int getColorFor(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return Color.GRAY;
        }
        // hashCode % 12 lies in -11..11, so Math.abs always gives a valid index from 0 to 11. The
        // context is not used, and null or empty text gets gray.
        return AVATAR_COLORS[Math.abs(text.hashCode() % AVATAR_COLORS.length)];
    }

    /** Shows the first letter of the name on its colour. */
    public static void setLetterAvatar(Context context, RoundedLetterView view, String name) {
        // The letter comes from the trimmed name, but the colour is hashed from the untrimmed one,
        // so " ab" and "ab" share the letter A but can differ in colour. A null, empty or blank
        // name shows "?".
        String text = TextUtils.isEmpty(name) ? "?" : name.trim();
        view.setTitleText(text.isEmpty() ? "?" : text.substring(0, 1).toUpperCase());
        view.setBackgroundColor(getColorFor(context, name));
    }

    public static AdRequest createAdRequest() {
        // A default request with no extra targeting. InterstitialHelper builds its own in the same
        // way.
        return new AdRequest.Builder().build();
    }
}
