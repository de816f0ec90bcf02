/*
 * Static helpers for padding and hex-formatting text, stripping diacritics, reading the app
 * version, making a persistent device ID, checking permissions and location providers, toggling
 * Bluetooth and showing a snackbar. The methods do not call one another. The only shared state is
 * the "guid_9" entry in the "guid_9" SharedPreferences file: the first getSystemId call creates
 * and stores the ID, and later calls return the stored value.
 */
package pl.draterel.parcellogger.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import pl.draterel.parcellogger.R;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.UUID;
import java.util.regex.Pattern;

public class Utils {
    /**
     * Pads on the right with spaces up to width and never truncates. For example, "ab" with width
     * 5 builds the format "%3s" over " ", giving "ab   ". A string already at or over width is
     * returned unchanged.
     */
    public static String addSpaceToEnd(String s, int width) {
        String fill = "";
        if (s.length() < width) {
            fill = String.format("%" + (width - s.length()) + "s", " ");
        }
        return s + fill;
    }

    /**
     * Each byte is masked to 0..255 and written as two lowercase hex digits, and a "0" is
     * prepended because toHexString gives one digit below 16: -1 becomes "ff", 10 becomes "0a".
     * With getSpace, every pair is followed by a space, including the last. start + length must
     * stay within the array.
     */
    public static String byteArrayToHexString(byte[] array, int start, int length, boolean getSpace) {
        StringBuilder s = new StringBuilder();
        for (int index = start; index < start + length; index++) {
            int value = array[index] & 0xFF;
            if (value < 16) {
                s.append("0");
            }
            s.append(Integer.toHexString(value));
            if (getSpace)
                s.append(" ");
        }
        return s.toString();
    }


    /**
     * When strip is false the input comes back untouched and escape is ignored. Ł and ł are mapped
     * by hand because NFD leaves stroke letters whole. Backslashes are doubled before parentheses
     * are escaped, so the backslashes just added are not doubled again.
     */
    public static String deAccent(String input, boolean strip, boolean escape) {
        if (strip) {
            input = input.replace("ł", "l");
            input = input.replace("Ł", "L");
            if (escape) {
                input = input.replace("\\", "\\\\");
                input = input.replace("(", "\\(");
                input = input.replace(")", "\\)");
            }

            // Separate out the diacritics.
            String nfdNormalizedString = Normalizer.normalize(input, Normalizer.Form.NFD);
            // NFD splits "ą" into "a" plus a combining ogonek from this block, so removing the
            // mark leaves "a".
            Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

            // Replace the diacritics with a blank.
            input = pattern.matcher(nfdNormalizedString).replaceAll("");
        }
        return input;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionName = info.versionName;
        return versionName;
    }


    /**
     * A stored ID is returned as saved, minus hyphens if removeMinus is set. Otherwise a new ID is
     * derived from a random UUID's SHA-1 and saved with its hyphens.
     */
    public static String getSystemId(Context c, boolean removeMinus) {
        SharedPreferences savedGuid = c.getSharedPreferences("guid_9", 0);
        String guid = "";
        if (savedGuid.contains("guid_9")) {
            MMLogManager.writeLog("GUID LOADED FROM MEMORY");
            guid = savedGuid.getString("guid_9", "");
            c.getSharedPreferences("guid_9", 0)
                    .edit().putString("guid_9", guid)
                    .apply();
            if (guid != null && removeMinus) {
                guid = guid.replace("-", "");
            }
            return guid;
        } else {
            UUID uuid = UUID.randomUUID();
            String rawValue = uuid.toString();
            String result = "";

            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            md.reset();
            byte[] buffer = rawValue.getBytes();
            md.update(buffer);
            byte[] digest = md.digest();
            // BigInteger(1, ...) reads the 20-byte digest as positive, and %040X left-pads it with
            // zeros, so the result is always 40 uppercase hex characters.
            String hexStr = String.format("%0" + (digest.length * 2) + "X", new BigInteger(1, digest));
            result = hexStr;

            StringBuilder stringBuilder = new StringBuilder();
            int incrementer = 0;
            for (int k = 0; k < result.length(); k+= 2) {
                if (k < result.length()) {
                    stringBuilder.append(result.charAt(k));
                }
            }

            // The GUID is built from the first nine digits of the hex string's character codes, grouped by three.
            StringBuffer sb = new StringBuffer();
            int length = 9;
            for (int k = 0; k < result.length(); k++) {
                // Each hex character becomes its two-digit decimal code: '0'..'9' give 48..57 and
                // 'A'..'F' give 65..70. A hex string starting "3A7F0" becomes "5165557048", which
                // is cut to "516555704".
                sb.append((int)result.charAt(k));
            }
            result = sb.toString();
            result = result.substring(0, sb.length() > length ? length : sb.length());

            stringBuilder.setLength(0);
            incrementer = 0;
            for (int k = 0; k < result.length(); k ++) {
                if (k < result.length()) {
                    stringBuilder.append(result.charAt(k));
                }
                incrementer++;
                // The counter reaches 3 at k = 2, 5 and 8, but k < 7 stops the last one, so nine
                // digits come out as "516-555-704".
                if (incrementer == 3 && k < result.length() - 2) {
                    stringBuilder.append("-");
                    incrementer = 0;
                }
            }
            result = stringBuilder.toString();

            guid = result;
            c.getSharedPreferences("guid_9", 0)
                    .edit().putString("guid_9", guid)
                    .apply();
            MMLogManager.writeLog("GUID CREATED");
        }
        // removeMinus changes only the returned value; the stored ID keeps its hyphens.
        if (removeMinus) {
            return guid.replace("-", "");
        } else {
            return guid;
        }
    }
    /**
     * Below API 23 there is no runtime check, so true is returned.
     */
    public static boolean hasPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }


    /**
     * The network provider is queried only when GPS is off. Any exception from either query gives
     * false.
     */
    public static boolean isGPSOn(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        boolean enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gps_enabled) {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
            enabled = gps_enabled || network_enabled;
        } catch (Exception ex) {
        }
        return enabled;
    }

    /**
     * The adapter is changed only when its current state differs from b. A device with no adapter
     * is left alone.
     */
    public static void setBluetoothOnOff(final Context c, boolean b) {
        MMLogManager.writeLog("[BLEServer] setBluetoothOnOff " + b);
        final BluetoothManager bluetoothManager = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (adapter != null) {
            if(!adapter.isEnabled() && b)
                adapter.enable();
            else if(adapter.isEnabled() && !b)
                adapter.disable();
        }
    }


    /**
     * The view with id snackbar_action is coloured white before the snackbar is shown.
     */
    public static void showSnackBar(final Context c, final View v, int resId) {
        Snackbar snackbar = Snackbar.make(v, c.getString(resId), Snackbar.LENGTH_SHORT);
        TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_action);
        tv.setTextColor(Color.WHITE);
        snackbar.show();
    }
}
