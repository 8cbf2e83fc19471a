/*
 * Persists and checks an activation state on the device and signs API request URLs. Activation
 * records are JSON or license text. They are encrypted with pbkdf2AesCrypt under a password that
 * getPassword derives by decrypting a built-in hex string, and stored as hex under the entry "key"
 * in one of two private preference files. isActivated consults the static activated flag first,
 * then the license file through checkLicenseActivation, then the device-activation file, and
 * caches a positive answer in that flag. buildSignedRequest appends a date to a URL, signs it with
 * an HMAC key that getSigningKey decrypts once and caches, and returns the pieces in a
 * SignedRequest.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import api.ActivationApi;
import model.LicenseInfo;

/**
 * All state lives in two static fields, so every caller in the process shares one activation
 * answer and one decrypted signing key; nothing here synchronizes access to them.
 */
@SuppressLint({"TrulyRandom", "DefaultLocale"})
public class ActivationStore {

    // Decrypted HMAC key, filled lazily by getSigningKey; null or empty means it has not been
    // decrypted yet.
    private static String signingKey = null;
    // In-memory activation answer; once true, isActivated and checkLicenseActivation return true
    // without reading preferences until resetActivation clears it.
    private static boolean activated = false;

    // Stores {"deviceId", "activated"} for this device, encrypted under getPassword, so
    // isActivated can later match both the device id and the flag. Returns false when JSON
    // building or encryption fails, including when getPassword yields null, because pbkdf2AesCrypt
    // turns the resulting exception into null.
    public static boolean saveDeviceActivation(Context context, boolean isSuccess) {
        // The in-memory flag takes the new value before, and regardless of whether, the write
        // below succeeds.
        activated = isSuccess;
        SharedPreferences pref = context.getSharedPreferences("screen_recorder_settings_pref", Context.MODE_PRIVATE);
        JSONObject jsonObject = new JSONObject();
        String jsonData = null;
        try {
            jsonObject.put("deviceId", AppUtils.getDeviceId(context));
            jsonObject.put("activated", isSuccess);
            jsonData = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonData != null) {
            String datas = pbkdf2AesCrypt(jsonData, getPassword(), true);
            if (datas != null) {
                // commit writes synchronously. The entry name "key" is also used by
                // saveLicenseKey, but in a different preferences file, so the two records never
                // overwrite each other.
                pref.edit().putString("key", datas).commit();
                return true;
            }
        }
        return false;
    }

    // Encrypts the license text as given and stores it where checkLicenseActivation reads it. That
    // reader parses the decrypted text as a JSON object, so only license JSON text stored here can
    // ever count as activation.
    public static boolean saveLicenseKey(Context context, String licenseKey) {
        SharedPreferences pref = context.getSharedPreferences("rainmaker_settings_pref", Context.MODE_PRIVATE);
        String lic = pbkdf2AesCrypt(licenseKey, getPassword(), true);
        if (lic != null) {
            pref.edit().putString("key", lic).commit();
            return true;
        }

        return false;
    }

    // Returns only the text of the second buffer, ivs. getPassword passes it as the PBKDF2 seed
    // (the seedKey argument) when decrypting the getPassphrase value.
    private static String buildSalt() {
        final StringBuffer salt = new StringBuffer();
        salt.append('a');
        salt.append('6');
        salt.append('a');
        salt.append('3');
        salt.append('6');
        salt.append('6');
        salt.append('8');
        salt.append('b');
        salt.append('2');
        salt.append('7');
        salt.append('1');
        salt.append('1');
        salt.append('9');
        salt.append('a');
        salt.append('2');
        salt.append('b');
        salt.append('d');
        salt.append('3');
        salt.append('8');
        salt.append('a');
        salt.append('f');
        salt.append('d');
        salt.append('e');
        salt.append('b');
        salt.append('9');
        salt.append('9');
        salt.append('0');
        salt.append('c');
        salt.append('4');
        salt.append('7');
        salt.append('3');
        salt.append('0');
        salt.append('8');
        salt.append('b');
        salt.append('a');
        salt.append('a');
        salt.append('d');
        salt.append('0');
        salt.append('2');
        salt.append('c');
        salt.append('f');
        salt.append('a');
        salt.append('f');
        salt.append('f');
        salt.append('d');
        salt.append('e');
        salt.append('a');
        salt.append('d');
        salt.append('e');
        salt.append('e');
        salt.append('a');
        salt.append('f');
        salt.append('d');
        salt.append('0');
        salt.append('c');
        salt.append('b');
        salt.append('7');
        salt.append('9');
        salt.append('c');
        salt.append('e');
        salt.append('f');
        salt.append('b');
        salt.append('c');
        salt.append('e');
        salt.append('3');
        salt.append('l');
        salt.append('h');
        salt.append('p');
        salt.append('#');
        salt.append('n');
        salt.append('a');
        salt.append('m');
        salt.append('d');
        salt.append('i');
        salt.append('n');
        salt.append('h');
        salt.append('#');
        salt.append('l');
        salt.append('h');
        salt.append('p');
        salt.append('#');
        salt.append('b');
        salt.append('i');
        salt.append('n');
        salt.append('h');
        salt.append('&');
        salt.append('b');
        salt.append('i');
        salt.append('n');
        salt.append('h');
        StringBuffer ivs = new StringBuffer();
        ivs.append('f');
        ivs.append('o');
        ivs.append('o');
        ivs.append('a');
        ivs.append('m');
        ivs.append('d');
        ivs.append('i');
        ivs.append('n');
        ivs.append('h');
        ivs.append('#');
        ivs.append('b');
        ivs.append('7');
        ivs.append('9');
        ivs.append('c');
        ivs.append('e');
        ivs.append('f');
        ivs.append('b');
        ivs.append('c');
        ivs.append('e');
        ivs.append('3');
        ivs.append('l');
        return ivs.toString();
    }

    @SuppressLint("TrulyRandom")
    public static String aesCrypt(String seedKey, String datas, boolean encrypt) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] key = seedKey.getBytes("UTF-8");
        byte[] md5_bhstr = MessageDigest.getInstance("MD5").digest(key);
        SecretKeySpec skeySpec = new SecretKeySpec(md5_bhstr, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        if (!encrypt) {
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] decrypted = cipher.doFinal(HexUtils.decodeHex(datas));
            return new String(decrypted);
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(datas.getBytes());
            return HexUtils.toHex(encrypted);
        }
    }

    // Stretches seedKey with PBKDF2-HMAC-SHA1 (fixed salt, 2048 iterations) into an AES key and
    // runs AES/CBC/PKCS5Padding with a fixed IV, so equal inputs always give equal hex. Encryption
    // turns UTF-8 text into hex; decryption does the reverse. Any exception, such as malformed
    // hex, a wrong seed causing a padding failure, or a null argument, is logged and gives null,
    // so callers test for null instead of catching.
    public static String pbkdf2AesCrypt(String datas, String seedKey, boolean encrypt) {
        try {
            byte[] saltBytes = ("Passla" + "1234").getBytes("UTF-8");
            // The IV string is 10 + 6 = 16 ASCII characters, hence 16 bytes, exactly the AES block
            // size that a CBC IvParameterSpec must match.
            byte[] ivBytes = ("1234567890" + "!@#$%^").getBytes("UTF-8");
            SecretKeyFactory pbkdf2 = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // 32 * 8 = 256 bits of derived key material, giving an AES-256 key.
            KeySpec spec = new PBEKeySpec(seedKey.toCharArray(), saltBytes, 2048, 32 * 8);
            SecretKey key = pbkdf2.generateSecret(spec);
            SecretKeySpec skeySpec = new SecretKeySpec(key.getEncoded(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            if (encrypt) {
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(ivBytes));
                // For example, a 20-byte plaintext pads to 32 bytes of ciphertext, written as 64
                // hex characters.
                byte[] dts = cipher.doFinal(datas.getBytes("UTF-8"));
                datas = HexUtils.toHex(dts);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(ivBytes));
                byte[] dts = cipher.doFinal(HexUtils.decodeHex(datas));
                datas = new String(dts, "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            datas = null;
        }
        return datas;
    }

    // Clears only the in-memory flag; the stored records stay, so the next isActivated call can
    // set it true again from preferences.
    public static void resetActivation() {
        activated = false;
    }

    // With no headers, the signed text is just the method and URL on two lines.
    public static String sign(String key, String method, String url) {
        return signWithHeaders(key, method, url, new HashMap<String, String>());
    }

    // Builds the text to sign as method, newline and URL, plus, when headers are present, a
    // newline and one "name:value" line per header, then HMAC-signs it with key. Keys are sorted
    // in their original case before being trimmed and lowercased: {"date":"b","Host":"a"} sorts
    // "Host" first and, for GET /api, gives "GET\n/api\nhost:a\ndate:b". A null map is treated
    // like an empty one.
    public static String signWithHeaders(String key, String method, String url, Map<String, String> headers) {
        StringBuilder signBuilder = new StringBuilder();
        if (headers != null && headers.size() > 0) {
            List<String> keys = new ArrayList<String>();
            keys.addAll(headers.keySet());
            Collections.sort(keys);
            int totalKeys = keys.size();
            for (int i = 0; i < totalKeys; i++) {
                signBuilder.append(keys.get(i).trim().toLowerCase());
                signBuilder.append(":");
                signBuilder.append(headers.get(keys.get(i).trim()));
                if (i < totalKeys - 1) {
                    signBuilder.append("\n");
                }
            }
        }

        String baseString = method + "\n" + url;
        if (signBuilder.length() > 0) {
            baseString = baseString + "\n" + signBuilder.toString();
        }
        return hmacSha256Base64(key, baseString);
    }

    // Returns the HMAC-SHA256 of baseString (platform default charset) keyed by the UTF-8 bytes of
    // key, Base64-encoded with DEFAULT flags, which end the text with a line break; a 32-byte MAC
    // gives 44 characters plus that newline. Any failure, including a null key, is logged and
    // returns null.
    public static String hmacSha256Base64(String key, String baseString) {
        try {
            // Get an HmacSHA256 key from the raw key bytes
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("utf-8"), "HmacSHA256");

            // Get an HmacSHA256 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(signingKey);

            // Compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(baseString.getBytes());

            // Base64-encode the hmac by using the utility in the SDK
            String signature = Base64.encodeToString(rawHmac, Base64.DEFAULT);
            return signature;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // Decrypts the built-in signing key on the first call and caches it in the static field; later
    // calls return the cache. An exception from aesCrypt propagates and leaves the cache unset, so
    // the next call tries again.
    public static String getSigningKey() throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (signingKey == null || signingKey.length() < 1) {
            signingKey = aesCrypt(getKeyPart(), getEncryptedSigningKey(), false);
        }
        return signingKey;
    }

    // Seed for aesCrypt in getSigningKey; its MD5 digest becomes the AES key.
    private static String getKeyPart() {
        final StringBuffer photo = new StringBuffer();
        photo.append('e');
        photo.append('4');
        photo.append('b');
        photo.append('6');
        photo.append('d');
        photo.append('e');
        photo.append('f');
        photo.append('9');
        photo.append('6');
        photo.append('4');
        return photo.toString();
    }

    // Returns only res: twenty single characters plus a final multi-character chunk, forming the
    // hex ciphertext that getPassword decrypts.
    private static String getPassphrase() {
        final StringBuffer salt = new StringBuffer();
        salt.append('a');
        salt.append('6');
        salt.append('a');
        salt.append('3');
        salt.append('6');
        salt.append('6');
        salt.append('8');
        salt.append('b');
        salt.append('2');
        salt.append('7');
        salt.append('1');
        salt.append('1');
        salt.append('9');
        salt.append('a');
        salt.append('2');
        salt.append('b');
        salt.append('d');
        salt.append('3');
        salt.append('8');
        salt.append('a');
        salt.append('f');
        salt.append('d');
        salt.append('e');
        salt.append('b');
        salt.append('9');
        salt.append('9');
        salt.append('0');
        salt.append('c');
        salt.append('4');
        salt.append('7');
        salt.append('3');
        salt.append('0');
        salt.append('8');
        salt.append('b');
        salt.append('a');
        salt.append('a');
        salt.append('d');
        salt.append('0');
        salt.append('2');
        salt.append('c');
        salt.append('f');
        salt.append('a');
        salt.append('f');
        salt.append('f');
        salt.append('d');
        salt.append('e');
        salt.append('a');
        salt.append('d');
        salt.append('e');
        salt.append('e');
        salt.append('a');
        salt.append('f');
        salt.append('d');
        salt.append('0');
        salt.append('c');
        salt.append('b');
        salt.append('7');
        salt.append('9');
        salt.append('c');
        salt.append('e');
        salt.append('f');
        salt.append('b');
        salt.append('c');
        salt.append('e');
        salt.append('3');
        salt.append('l');
        salt.append('h');
        salt.append('p');
        salt.append('#');
        salt.append('n');
        salt.append('a');
        salt.append('m');
        salt.append('d');
        salt.append('i');
        salt.append('n');
        salt.append('h');
        salt.append('#');
        salt.append('l');
        salt.append('h');
        salt.append('p');
        salt.append('#');
        salt.append('b');
        salt.append('i');
        salt.append('n');
        salt.append('h');
        salt.append('&');
        salt.append('b');
        salt.append('i');
        salt.append('n');
        salt.append('h');

        StringBuffer res = new StringBuffer();
        res.append('a');
        res.append('5');
        res.append('5');
        res.append('4');
        res.append('7');
        res.append('c');
        res.append('8');
        res.append('e');
        res.append('b');
        res.append('2');
        res.append('9');
        res.append('1');
        res.append('0');
        res.append('d');
        res.append('f');
        res.append('c');
        res.append('c');
        res.append('1');
        res.append('3');
        res.append('2');
        res.append("63c705fb0da2");
        return res.toString();
    }

    // Hex ciphertext that getSigningKey decrypts through aesCrypt with the getKeyPart seed.
    private static String getEncryptedSigningKey() {
        StringBuffer key = new StringBuffer();
        key.append("3ddc107ce01334e55499928f70953c8adeefa98f961370e5b2fc4cba8c90e68c6c6c2fb9061306699eb23c2768309ad3");
        return key.toString();
    }

    // Recomputes the storage password on every call, running PBKDF2 each time: the getPassphrase
    // hex is decrypted with the buildSalt text as seed. If that decryption fails it returns null,
    // and every later encrypt or decrypt of stored records then yields null too.
    public static String getPassword() {
        final String seed = getPassphrase();
        final String iv = buildSalt();
        return pbkdf2AesCrypt(seed, iv, false);
    }

    // Decrypts the license file's entry, parses it as JSON through ActivationApi.parseLicense, and
    // accepts it only when the parsed license reports activated and its device id equals this
    // device's. A missing entry, failed decryption or parse error gives false; success also sets
    // the static flag.
    private static boolean checkLicenseActivation(Context context) {
        if (activated) {
            return true;
        }
        SharedPreferences pref = context.getSharedPreferences("rainmaker_settings_pref", Context.MODE_PRIVATE);
        String savedData = pref.getString("key", null);

        if (savedData == null)
            return false;

        savedData = pbkdf2AesCrypt(savedData, getPassword(), false);
        if (savedData != null) {
            try {
                LicenseInfo licenseInfo = ActivationApi.parseLicense(new JSONObject(savedData));
                if (licenseInfo != null && licenseInfo.isActivated() && licenseInfo.getDeviceId().equals(AppUtils.getDeviceId(context))) {
                    activated = true;
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    // Tries the cached flag, then the license file, then the record written by
    // saveDeviceActivation. That last record counts only when its deviceId equals the current
    // device's and its activated field is true. A missing field throws JSONException, which is
    // logged and gives false.
    public static boolean isActivated(Context context) {
        if (!activated) {
            activated = checkLicenseActivation(context);
            if (activated)
                return true;
        } else {
            return true;
        }

        SharedPreferences pref = context.getSharedPreferences("screen_recorder_settings_pref", Context.MODE_PRIVATE);
        String savedData = pref.getString("key", null);
        if (savedData == null)
            return false;

        savedData = pbkdf2AesCrypt(savedData, getPassword(), false);

        if (savedData != null) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(savedData);
                String deviceId = jsonObject.getString("deviceId");
                if (deviceId != null && deviceId.equals(AppUtils.getDeviceId(context))) {
                    if (jsonObject.getBoolean("activated")) {
                        activated = true;
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    // Appends date=<GMT time from TimeUtils>, signs the method and the resulting URL with the
    // cached signing key, and then appends signature=<Base64>. For "/api?" the signed URL text is
    // "/api?date=T"; for "/api?a=1" it is "/api?a=1&date=T". The signature covers the URL before
    // its own parameter is added. If getSigningKey throws, signature stays empty and the URL
    // carries only the date.
    public static SignedRequest buildSignedRequest(String url, String method) {
        SignedRequest result = new SignedRequest();
        String request_time = TimeUtils.getGmtDateTime();
        // Only a URL ending in "?" skips the separator; any other URL gets "&" before date=.
        url += ((url.endsWith("?")) ? "" : "&");
        url += "date=";
        url += request_time;
        String signature = "";
        try {
            signature = sign(getSigningKey(), method, url);
            url += "&signature=";
            url += signature;
        } catch (Exception e) {
            e.printStackTrace();
        }

        result.date = request_time;
        result.signature = signature;
        result.signedUrl = url;
        return result;
    }

    // date is the timestamp placed in the URL, signature the Base64 value (empty when
    // getSigningKey threw), and signedUrl the final URL.
    public static class SignedRequest {
        public String date;
        public String signature;
        public String signedUrl;
    }
}
