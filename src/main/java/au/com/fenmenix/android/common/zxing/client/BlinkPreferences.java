/*
 * Holds the preference key under which a beep sound name is stored.
 */
package au.com.fenmenix.android.common.zxing.client;

public class BlinkPreferences {
  public static final String KEY_BEEP_SOUND_NAME = "preferences_beep_sound_name";
}
