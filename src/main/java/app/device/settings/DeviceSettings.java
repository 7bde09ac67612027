/*
 * Loads per-device reader settings from an encoded blob, either the bundled resource through
 * loadDefaults or a caller's string through parseSettings. parseSettings Base64-decodes and
 * decrypts the blob with a key built from constants, then checks a minimum API version against
 * SwiperController. It rejects a timestamp older than the settings already loaded, checks an MD5
 * over the payload, derives a second key from the timestamp's digits and decrypts the payload to
 * JSON. findSetting then resolves four values for this device's manufacturer and model. The public
 * fields hold the current values, and every parse failure surfaces as IllegalArgumentException.
 */
package app.device.settings;

import android.os.Build;
import android.util.Base64;

import com.bbpos.swiper.SwiperController;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceSettings {

    /**
     * Uppercased with a fixed locale so the substring matching in findSetting compares against the
     * uppercased list entries the same way on every device.
     */
    public static final String manufacturer = Build.MANUFACTURER.toUpperCase(Locale.ENGLISH);
    public static final String model = Build.MODEL.toUpperCase(Locale.ENGLISH);

    public static final SwiperConfig.SwiperMode defaultSwiperMode = SwiperConfig.SwiperMode.NORMAL;

    /**
     * An empty version means nothing has been loaded yet, and parseSettings only enforces its
     * no-older-settings rule when this is non-empty.
     */
    public String version = "";
    public int tuning = 0;
    public boolean enabled = false;
    public SwiperConfig.SwiperMode swiperMode = defaultSwiperMode;
    public int delay = 0;

    public final int getTuning() {
        return tuning;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final SwiperConfig.SwiperMode getSwiperMode() {
        return swiperMode;
    }

    public final int getDelay() {
        return delay;
    }

    /**
     * Resets every field first, so the bundled file is never rejected as older than settings
     * loaded earlier. A missing resource or a read error becomes IllegalArgumentException.
     */
    public final void loadDefaults() throws IllegalArgumentException {

        version = "";
        tuning = 0;
        enabled = false;
        swiperMode = defaultSwiperMode;
        delay = 0;

        StringBuilder b = new StringBuilder();
        try {
            InputStream is = getClass().getResourceAsStream("/com/bbpos/swiper/z.cfg");
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            // Lines are joined with no separator, so line breaks inside the Base64 text are
            // dropped before decoding.
            while ((line = br.readLine()) != null)
                b.append(line);
            br.close();
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to read default settings file");
        }

        parseSettings(b.toString());
    }

    /**
     * After decryption the text is laid out by fixed offsets: characters 8 to 12 hold the minimum
     * API version, 13 to 24 a yyyyMMddkkmm timestamp, 25 to 56 a 32-character hex MD5, and
     * everything from 57 on the still-encrypted payload. Fields change only in the final JSON
     * step, so any earlier failure leaves them untouched.
     */
    public final void parseSettings(String settings) throws IllegalArgumentException {

        String json;
        if ((settings == null) || (settings.length() < 57)) {
            throw new IllegalArgumentException("Settings is null");
        }

        int[] keySpace = new int[]{4, 3, 3};

        byte[] key1 = new byte[16];
        for (int i = 0; i < 16; i += 2) {
            key1[i / 2] = (byte) (i << keySpace[2] | keySpace[1] + i);
        }
        for (int i = 0; i < 16; i += 2) {
            key1[15 - i / 2] = (byte) (i << keySpace[1] | keySpace[0] + i);
        }

        byte[] b = Base64.decode(settings, Base64.NO_PADDING);
        b = TextUtils2.decrypt(key1, b);
        json = new String(b);
        if (json.length() == 0) {
            throw new IllegalArgumentException("Failed to parse settings, unknown format");
        }
        json = json.trim();

        String v = json.substring(8, 13);
        if ((v == null) || (v.length() == 0)) {
            throw new IllegalArgumentException("Failed to parse settings, invalid API minimum supported version");
        }
        // The five-character slice must split into exactly three parts such as "1.2.3". A
        // non-numeric part throws NumberFormatException, which is itself an
        // IllegalArgumentException.
        String[] split = v.split("\\.");
        if ((split == null) || (split.length != 3)) {
            throw new IllegalArgumentException("Failed to parse settings, invalid API minimum supported version");
        }
        int[] minimumSupportedVersion = new int[3];
        for (int i = 0; i < 3; i++) {
            minimumSupportedVersion[i] = Integer.parseInt(split[i]);
        }

        split = SwiperController.getSwiperAPIVersion().split("\\.");
        if ((split == null) || (split.length != 3)) {
            throw new IllegalArgumentException("Failed to parse settings, invalid API minimum supported version");
        }
        int[] currentVersion = new int[3];
        for (int i = 0; i < 3; i++) {
            currentVersion[i] = Integer.parseInt(split[i]);
        }

        // Compares component by component and stops at the first one that differs. With current
        // 2.0.0 and minimum 1.9.9, i=0 gives 2>1 and the check passes. With current 1.2.3 and
        // minimum 1.3.0, i=0 is equal and i=1 gives 2<3, so it throws.
        for (int i = 0; i < 3; i++) {
            if (currentVersion[i] < minimumSupportedVersion[i]) {
                throw new IllegalArgumentException("Minimum supported API version is larger then current API version");
            }
            if (currentVersion[i] > minimumSupportedVersion[i]) {
                break;
            }
        }

        String versionTime = json.substring(13, 25);
        if ((versionTime == null) || (versionTime.length() == 0)) {
            throw new IllegalArgumentException("Failed to parse settings, invalid version format");
        }

        // The version last read from the JSON is parsed with the same yyyyMMddkkmm pattern as the
        // blob's timestamp. A blob whose timestamp is strictly earlier is refused, while an equal
        // timestamp is accepted.
        if ((version != null) && (version.length() != 0)) {
            // kk is the hour of day counted 1 to 24.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddkkmm", Locale.ENGLISH);
            Date time1, time2;
            try {
                time1 = simpleDateFormat.parse(versionTime);
            } catch (ParseException e) {
                throw new IllegalArgumentException("Failed to parse settings, invalid version format");
            }
            try {
                time2 = simpleDateFormat.parse(version);
            } catch (ParseException e) {
                throw new IllegalArgumentException("Failed to parse settings, invalid version format");
            }
            if (time1.before(time2)) {
                throw new IllegalArgumentException("Failed to parse settings, newer version is detected");
            }
        }

        // The 32 hex characters must equal, ignoring case, the MD5 of the bytes TextUtils2.toBytes
        // yields for the payload.
        String hash = json.substring(25, 57);
        String data = json.substring(57);
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] hashAsBytes = messageDigest.digest(TextUtils2.toBytes(data));
            String transformedHash = TextUtils2.toHex(hashAsBytes);
            if (!(transformedHash.equalsIgnoreCase(hash))) {
                throw new IllegalArgumentException("Failed to parse settings, invalid hash value");
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Failed to parse settings, failed to calculate hash value");
        }

        byte[] key2 = new byte[16];
        // Picks the single digits at timestamp indexes 4, 6, 8 and 10, which are the first digit
        // of the month, day, hour and minute, as the four shift and offset values for the second
        // key.
        int[] space = new int[4];
        for (int i = 4; i < versionTime.length(); i += 2) {
            space[(i - 4) / 2] = Integer.parseInt(versionTime.substring(i, i + 1));
        }

        for (int i = 0; i < 16; i += 2) {
            key2[i / 2] = (byte) (i << space[0] | space[1] + i);
        }
        for (int i = 0; i < 16; i += 2) {
            key2[15 - i / 2] = (byte) (space[2] + i | i << space[3]);
        }

        b = TextUtils2.toBytes(data);
        b = TextUtils2.decrypt(key2, b);
        json = new String(b);
        if (json.length() == 0) {
            throw new IllegalArgumentException("Failed to parse settings, unable to decrypt");
        }

        // Snapshots the current values so that a JSON failure part way through restores all five
        // fields instead of leaving a mix of old and new.
        String ov = version;
        int ot = tuning;
        boolean oe = enabled;
        SwiperConfig.SwiperMode os = swiperMode;
        int od = delay;
        try {
            JSONObject jsonObject = new JSONObject(json);

            version = jsonObject.getString("version");

            // -100 is findSetting's "no matching entry" result. tuning and delay fall back to 0,
            // enabled is true only for exactly 1, and setting3 maps 1 to 4 onto the four special
            // modes, with anything else, including -100, giving NORMAL.
            int val = findSetting(jsonObject, "setting1");
            tuning = (val == -100) ? 0 : val;
            val = findSetting(jsonObject, "setting2");
            enabled = (val == 1);
            val = findSetting(jsonObject, "setting3");
            swiperMode = (val == 1) ? (SwiperConfig.SwiperMode.MOTOROLA) :
                    ((val == 2) ? (SwiperConfig.SwiperMode.NexusOneWithOldSwiper) :
                            ((val == 3) ? (SwiperConfig.SwiperMode.DiffNew2K) :
                                    ((val == 4) ? (SwiperConfig.SwiperMode.DiffNew4K) : (SwiperConfig.SwiperMode.NORMAL))));
            val = findSetting(jsonObject, "setting4");
            delay = (val == -100) ? 0 : val;
        } catch (Exception ex) {
            version = ov;
            tuning = ot;
            enabled = oe;
            swiperMode = os;
            delay = od;
            throw new IllegalArgumentException("Failed to parse settings");
        }
    }

    /**
     * Expects tag to name an array of objects, each with a "manuf" array and a "model" array of
     * objects carrying a "list" array and an optional "value". It returns the first value whose
     * manufacturer and model lists both match this device, or -100 if none does. A missing tag
     * array throws JSONException.
     */
    public final int findSetting(JSONObject json, String tag) throws JSONException {
        if (tag.length() == 0) {
            throw new JSONException("json == null || tag == null || tag.length() == 0");
        }

        int value = -100;

        JSONArray settingsJSONArray = json.getJSONArray(tag);
        //iterate through the settings
        for (int i = 0; i < settingsJSONArray.length(); ++i) {
            JSONObject settingsObj = settingsJSONArray.getJSONObject(i);
            if (settingsObj == null) {
                break;
            }

            JSONArray manufArr = null;
            if (settingsObj.has("manuf")) {
                manufArr = settingsObj.getJSONArray("manuf");
            }

            JSONArray modelArr = null;
            if (settingsObj.has("model")) {
                modelArr = settingsObj.getJSONArray("model");
            }

            // An entry lacking either array stops the whole search rather than skipping to the
            // next entry.
            if ((manufArr == null) || (modelArr == null)) {
                break;
            }

            //iterate through manufacturers
            boolean manufFound = false;
            for (int j = 0; j < manufArr.length(); ) {
                if (manufArr.isNull(j)) {
                    ++j;
                    continue;
                }

                String manufStr = manufArr.getString(j).toUpperCase(Locale.US);
                // An entry matches if it equals the device manufacturer or is a substring of it.
                // For example, the entry "acme" becomes "ACME" and matches the manufacturer "ACME
                // CORP".
                if (manufStr.equalsIgnoreCase(manufacturer) || manufacturer.contains(manufStr)) {
                    manufFound = true;
                    break;
                }

                ++j;
            }
            // an empty manufacturer list matches every device
            if (!manufFound && (manufArr.length() != 0)) {
                continue;
            }

            //iterate through models
            for (int j = 0; j < modelArr.length(); ++j) {
                JSONObject modelObj = modelArr.getJSONObject(j);

                JSONArray modelListArr = null;
                if (modelObj.has("list")) {
                    modelListArr = modelObj.getJSONArray("list");
                }

                // A model object without "list" ends the model scan for this entry, and the search
                // moves on to the next settings entry.
                if (modelListArr == null) {
                    break;
                }

                //iterate through inner models
                boolean modelFound = false;
                for (int k = 0; k < modelListArr.length(); ) {
                    if (modelListArr.isNull(k)) {
                        ++k;
                        continue;
                    }

                    String modelStr = modelListArr.getString(k).toUpperCase(Locale.US);
                    // The same equality or substring rule as for manufacturers, applied to the
                    // uppercased device model.
                    if (modelStr.equalsIgnoreCase(model) || model.contains(modelStr)) {
                        modelFound = true;
                        break;
                    }

                    ++k;
                }
                // an empty model list matches every device
                if (!modelFound && (modelListArr.length() != 0)) {
                    continue;
                }

                //check value
                if (modelObj.has("value")) {
                    return modelObj.getInt("value");
                }
                break;
            }
        }
        return value;
    }
}
