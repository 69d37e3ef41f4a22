/*
 * Holds the extra keys that CaptureActivity reads for flashlight, vibration and beep, and a
 * builder that writes them into a scan intent. Settings are chained through the setters and then
 * applied with putExtras, for example new
 * CaptureActivityIntentExtras().setBeepEnabled(true).setBeepSoundName("beep").putExtras(intent).
 */
package au.com.fenmenix.android.common.zxing.integration;

import android.content.Intent;

import au.com.fenmenix.android.common.zxing.client.BlinkPreferences;

/**
 * Settings handed to the barcode scanner's CaptureActivity.
 */
public class IntentIntegrator {

    /**
     * CaptureActivity reads these same keys, each defaulting to false when absent.
     */
    public static final String KEY_FLASHLIGHT = "preferences_flashlight";
    public static final String KEY_VIBRATE = "preferences_vibrate";
    public static final String KEY_PLAY_BEEP = "preferences_play_beep";

    /**
     * Collects the scanner settings and writes them into a scan intent as extras.
     */
    public static class CaptureActivityIntentExtras {
        /**
         * Unset options stay false, and an unset sound name stays null.
         */
        private boolean flashlightEnabled;
        private boolean vibratorEnabled;
        private boolean beepEnabled;
        private String beepSoundName;

        /**
         * Each setter returns this so calls can be chained.
         */
        public CaptureActivityIntentExtras setFlashlightEnabled(boolean flashlightEnabled) {
            this.flashlightEnabled = flashlightEnabled;
            return this;
        }

        public CaptureActivityIntentExtras setVibratorEnabled(boolean vibratorEnabled) {
            this.vibratorEnabled = vibratorEnabled;
            return this;
        }

        public CaptureActivityIntentExtras setBeepEnabled(boolean beepEnabled) {
            this.beepEnabled = beepEnabled;
            return this;
        }

        public CaptureActivityIntentExtras setBeepSoundName(String beepSoundName) {
            this.beepSoundName = beepSoundName;
            return this;
        }

        /**
         * All four extras are written on every call, so options that were never set overwrite any
         * existing values with false or null.
         */
        public void putExtras(Intent intent) {
            intent.putExtra(KEY_FLASHLIGHT, flashlightEnabled);
            intent.putExtra(KEY_VIBRATE, vibratorEnabled);
            intent.putExtra(KEY_PLAY_BEEP, beepEnabled);
            // Uses the key CaptureActivity looks up in handleDecode to find a raw sound resource.
            intent.putExtra(BlinkPreferences.KEY_BEEP_SOUND_NAME, beepSoundName);
        }
    }
}
