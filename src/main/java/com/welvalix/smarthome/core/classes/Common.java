/*
 * Static helpers used across the app: a dialog helper, mapping the locale to a language code, MAC
 * formatting and box-type classification, learn-mode lookup in the terminal class lists,
 * little-endian int and byte conversion, and AES-CBC plus native string encryption. The JNI pair
 * is backed by native-lib, which is loaded in the static initializer when the class loads. Encrypt
 * and Decrypt return an empty string instead of throwing on any failure.
 */
package com.welvalix.smarthome.core.classes;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Base64;

import com.welvalix.smarthome.core.R;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Common {
    /**
     * HttpClient passes request values through JNIEncrypt and response bodies through JNIDecrypt.
     */
    public native static String JNIEncrypt(String text);
    public native static String JNIDecrypt(String text);

    static {System.loadLibrary("native-lib");}

    /**
     * Indexed from 0 for Sunday to 6 for Saturday.
     */
    public static String week[] = new String[]{"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};
    public static void alert(String msg, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage(msg);
        builder.show();
    }
    /**
     * Any locale other than English or German falls back to MyApplication.defaultLanguage.
     */
    public static int getLanguage() {
        int ret = MyApplication.defaultLanguage;
        String lang = Locale.getDefault().getLanguage();
        if (lang.equals("en")) ret = 44;
        else if (lang.equals("de")) ret = 49;
        return ret;
    }

    /**
     * Reads the first 12 characters as six pairs, so "a1b2c3d4e5f6" becomes "A1-B2-C3-D4-E5-F6".
     * Shorter input throws StringIndexOutOfBoundsException.
     */
    public static String formatMac(String mac) {
        String ret = "";

        for (int i = 0; i < 6; i++) {
            ret += "-" + mac.substring(i*2, i*2+2);
        }
        // Drops the leading dash that the first loop pass adds.
        return ret.substring(1).toUpperCase();
    }

    /**
     * Index 9 is the first character of the fourth pair in the dashed form that formatMac
     * produces, so "00-11-22-3A-44-55" yields '3' and type 1.
     */
    public static int getBoxType(String mac) {
        char c = mac.toLowerCase().charAt(9);
        // Any other character, such as '8', '9' or a hex letter, leaves type 2.
        int ret = 2;
        switch (c) {
            case '0':
            case '1':
            case '2':
                ret = 0;
                break;
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
                ret = 1;
                break;
        }
        return ret;
    }

    /**
     * Term class 1 selects the 433 list and every other value the 868 list. Returns -1 when the id
     * is absent, and throws NumberFormatException if the stored value is not an integer.
     */
    public static int getLearnMode(int termClass, int id) {
        int ret = -1;
        SimpleObj obj = null;
        if (termClass == 1) {
            obj = MyApplication.terminalClass433().getObj(id);
        } else {
            obj = MyApplication.terminalClass868().getObj(id);
        }
        if (obj != null) {
            ret = Integer.parseInt(obj.getValue().toString());
        }
        return ret;
    }

    public static boolean strMatch(String text, String key) {
        // String.matches needs the whole text to match the regex, not just a part of it.
        return text.matches(key);
    }

    /**
     * Low byte first: 0x01020304 gives {4, 3, 2, 1}, because i=3 shifts by 0 into byt[0] and i=0
     * shifts by 24 into byt[3].
     */
    public static byte[] intToBytes(int value) {
        byte[] byt = new byte[4];
        for(int i=3;i>=0;i--){
            byt[3 - i] = (byte)(value>>24-i*8);
        }
        return byt;
    }

    /**
     * Reads four bytes from offset with the low byte first, the reverse of intToBytes; offset+3
     * must be inside the array.
     */
    public static int bytesToInt(byte[] bytes, int offset) {
        int int1 = bytes[offset] & 0xff;
        int int2 = (bytes[offset+1] & 0xff) << 8;
        int int3 = (bytes[offset+2] & 0xff) << 16;
        int int4 = (bytes[offset+3] & 0xff) << 24;
        return int1 | int2 | int3 | int4;
    }

    public static String Encrypt(String sSrc, String sKey, String iv) {
        // 判断Key是否正确
        if (sKey == null) {
            return "";
        }
        // AES-128 needs a 16-character key here, and any other length returns an empty string
        // before the cipher is touched.
        if (sKey.length() != 16) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key and IV bytes come from the platform default charset, and the IV length is
            // not checked, so a bad IV makes init throw and the result is empty.
            byte[] raw = sKey.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv.getBytes()));
            byte[] encrypted = cipher.doFinal(sSrc.getBytes("utf-8"));
            // Base64.DEFAULT adds line breaks to longer output, and Decrypt decodes with the same
            // flag.
            return Base64.encodeToString(encrypted, Base64.DEFAULT);//此处使用BASE64做转码。

        } catch (Exception e) {
            return "";
        }

    }

    /**
     * Both one-argument overloads pass the same fixed 16-character value as key and IV, so their
     * outputs round-trip with each other.
     */
    public static String Encrypt(String src) {
        return Encrypt(src, "0123456789ABCDEF", "0123456789ABCDEF");
    }

    public static String Decrypt(String src) {
        return Decrypt(src, "0123456789ABCDEF", "0123456789ABCDEF");
    }

    /**
     * Any failure, such as a wrong key size, malformed Base64 or bad padding, returns an empty
     * string, the same as decrypting an encrypted empty text.
     */
    public static String Decrypt(String sSrc, String sKey, String iv) {
        try {
            byte[] raw = sKey.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv.getBytes()));
            byte[] encrypted1 = Base64.decode(sSrc, Base64.DEFAULT);//先用base64解密
            byte[] original = cipher.doFinal(encrypted1);
            return new String(original, "utf-8");
        } catch (Exception e) {
            return "";
        }
    }
}
