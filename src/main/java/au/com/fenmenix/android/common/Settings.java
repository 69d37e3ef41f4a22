/*
 * Loads the app's configuration once from the compiled settings XML resource and answers typed
 * queries about it. The constructor runs a single pull-parser pass. Each recognised element is
 * stored as a string in a key/value map, as the app-shell answerSpace reference, or as an SSL
 * pinning domain. A masterAppMode block goes into a nested MasterAppSettings, read by a sub-parser
 * that consumes events up to that block's end tag. The getters and the inner barcode-scanner class
 * then read only this state, falling back to defaults for keys the file did not set.
 */
package au.com.fenmenix.android.common;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.util.Log;

import au.com.fenmenix.android.common.answerspace.AnswerSpaceReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Settings {

    private static final String TAG = Settings.class.getSimpleName();

    /**
     * Maps a setting name to its value; booleans are kept as the strings "true" or "false" and the
     * splash timeout as a decimal string, so the getters convert on each read.
     */
    private Map<String, String> settings;

    /**
     * The last answerSpace element read wins; this stays null if the file has none.
     */
    private AnswerSpaceReference appShellModeAnswerSpaceRef = null; // <answerSpace name="" displayName="" domain="" manifestUrl=""/>
    /**
     * Every sslPinning element appends its first attribute value, so duplicates are kept and the
     * order follows the file.
     */
    private ArrayList<String> sslPinningDomains = null; // <sslPinning domain=""/>
    /**
     * Null unless the file contains a masterAppMode element.
     */
    private MasterAppSettings masterAppSettings;

    /**
     * Both collections must exist before readSettingsFile runs, because parsing writes into them;
     * resource or parse errors propagate to the caller.
     */
    public Settings(final Context context) throws IOException, XmlPullParserException {
        this.settings = new HashMap<>();
        this.sslPinningDomains = new ArrayList<>();

        // Read in the settings.xml file
        readSettingsFile(context);

        // Debug ouput
        Log.d(TAG, "Read settings.xml with settings: ");
        for (Map.Entry<String, String> entry : this.settings.entrySet()) {
            Log.d(TAG, "  " + entry.getKey() + ": " + entry.getValue());
        }
        // The reference is logged only when app-shell mode is on and an answerSpace element was
        // present, so toUri is never called on null here.
        if (isAppShellModeEnabled() && appShellModeAnswerSpaceRef != null) {
            Log.d(TAG, "  AppShellModeAnswerSpace: " + appShellModeAnswerSpaceRef.getDisplayName() + " <" + appShellModeAnswerSpaceRef.toUri().toString() + ">");
        }
    }

    /**
     * False when the appShellMode element is absent or its first attribute is not a true boolean.
     */
    public boolean isAppShellModeEnabled() {
        return getBoolean("appShellMode", false);
    }
    /**
     * Returns the same stored object on each call, so a caller that changes it alters what later
     * callers see; AppShellAnswerSpaceActivity copies it before overriding fields.
     */
    public AnswerSpaceReference getAppShellModeAnswerSpaceReferenece() {
        return appShellModeAnswerSpaceRef;
    }

    /**
     * @return MasterAppSettings
     */
    public MasterAppSettings getMasterAppSettings() {
        return masterAppSettings;
    }

    /**
     * Suffix match on trimmed strings: with a pinned entry of "example.com", both "example.com"
     * and "api.example.com " return true; an empty list returns false.
     */
    public boolean isSslPinningDomain(String domain) {
        for (String certDomain : sslPinningDomains) {
            if (domain.trim().endsWith(certDomain.trim())) return true;
        }
        return false;
    }

    public boolean isSslPinningEnabled() {
        if (sslPinningDomains.isEmpty()) return false;
        else return true;
    }

    /**
     * Requires both the debug flag and API level 19 (KitKat) or higher; if either fails, the
     * result is false.
     */
    public boolean shouldEnableWebviewRemoteDebugging() {
        return getBoolean("debug", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public boolean isOfflineModeEnabled(){
        return getBoolean("offlineMode", false);
    }

    public String getBugsnagApiKey() {
        return getString("bugsnagApiKey", "");
    }

    public String getBuildNumber() {
        return getString("buildNumber", "");
    }

    /**
     * Values of zero or below mean the default of 30000 ms. A missing element gives 0 and a
     * non-integer attribute was stored as -1, so both become 30000, while timeout="5000" returns
     * 5000.
     */
    public int getSplashScreenTimeout() {
        final int timeoutInMs = 30000;
        final String storedTimeout = this.settings.get("splashScreenTimeout");
        int splashScreenTimeout = storedTimeout != null ? Integer.valueOf(storedTimeout) : 0;
        if (splashScreenTimeout <= 0) {
            splashScreenTimeout = timeoutInMs;
        }
        return splashScreenTimeout;
    }

    /**
     * A non-static inner class, so each instance needs an enclosing Settings and reads that
     * object's map; each method returns the caller's default when the barcodeScanner element did
     * not set the attribute.
     */
    public class BarcodeScannerSettings {

        public boolean shouldUseFlashlight(boolean defaultState) {
            return getBoolean("useFlashlight", defaultState);
        }
        public boolean shouldUseVibrator(boolean defaultState) {
            return getBoolean("useVibrator", defaultState);
        }
        public boolean shouldPlayBeep(boolean defaultState) {
            return getBoolean("playBeep", defaultState);
        }
        public String getBeepSoundName(String defaultSoundName) {
            return getString("beepSoundName", defaultSoundName);
        }

    }

    /**
     * Static, so it holds no link to Settings; its fields are package-private so
     * readMasterAppSettings can fill them in place.
     */
    public static class MasterAppSettings {

        AnswerSpaceReference defaultAnswerSpace = null; // <defaultAnswerSpace name="" displayName="", domain="" manifestUrl="">
        /**
         * Starts as an empty list, so getValidDomainList returns an empty list rather than null
         * when no domain elements are read.
         */
        List<String> validDomains = new ArrayList<>(); // <domain domain=""/>

        public MasterAppSettings() {
        }

        /**
         * Stores the given list reference itself, so later additions to that list show through
         * getValidDomainList.
         */
        public MasterAppSettings(final AnswerSpaceReference defaultAnswerSpace, final List<String> validDomains) {
            this.defaultAnswerSpace = defaultAnswerSpace;
            this.validDomains = validDomains;
        }

        public AnswerSpaceReference getDefaultAnswerSpace() {
            return this.defaultAnswerSpace;
        }
        public List<String> getValidDomainList() {
            return this.validDomains;
        }

    }

    /**
     * Boolean.valueOf is true only for "true", ignoring case, so any other stored value reads as
     * false; the default applies only when the key is absent.
     */
    private boolean getBoolean(String key, boolean defaultValue) {
        return this.settings.containsKey(key) ? Boolean.valueOf(this.settings.get(key)) : defaultValue;
    }

    private String getString(String key, String defaultValue) {
        return this.settings.containsKey(key) ? this.settings.get(key) : defaultValue;
    }

    /**
     * Makes a single pass over the settings resource: each START_TAG is matched by name ignoring
     * case, and unrecognised elements and all other event types are skipped.
     */
    private void readSettingsFile(final Context context) throws IOException, XmlPullParserException {
        final XmlResourceParser xmlParser = context.getResources().getXml(R.xml.settings);
        if (xmlParser == null) {
            throw new IOException("Failed to read settings.xml");
        }

        int eventType = xmlParser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                // Read in element name
                String elementName = xmlParser.getName();
                if (elementName != null) {
                    // Most single-value elements read attribute index 0 whatever its name, so
                    // <appShellMode enabled="true"/> stores "true"; an element with no attributes
                    // leaves the key unset and its default in force.
                    if (elementName.equalsIgnoreCase("appShellMode")) {
                        if (xmlParser.getAttributeCount() > 0) {
                            // getAttributeBooleanValue falls back to false when the value is not a
                            // boolean, so the map always receives "true" or "false".
                            this.settings.put("appShellMode", Boolean.toString(xmlParser.getAttributeBooleanValue(0, false)));
                        }
                    } else if (elementName.equalsIgnoreCase("masterAppMode")) {
                        // Consumes events up to the matching masterAppMode end tag, so its child
                        // elements never reach the branches below; the next() call at the loop's
                        // end then moves past that end tag.
                        readMasterAppSettings(xmlParser);
                    } else if (elementName.equalsIgnoreCase("debug")) {
                        if (xmlParser.getAttributeCount() > 0) {
                            this.settings.put("debug", Boolean.toString(xmlParser.getAttributeBooleanValue(0, false)));
                        }
                    } else if (elementName.equalsIgnoreCase("offlineMode")) {
                        if (xmlParser.getAttributeCount() > 0) {
                            this.settings.put("offlineMode", Boolean.toString(xmlParser.getAttributeBooleanValue(0, false)));
                        }
                    } else if (elementName.equalsIgnoreCase("weinreUrl")) {
                        if (xmlParser.getAttributeCount() > 0) {
                            this.settings.put("weinreUrl", xmlParser.getAttributeValue(0));
                        }
                    } else if (elementName.equalsIgnoreCase("bugsnagApiKey")) {
                        if (xmlParser.getAttributeCount() > 0) {
                            this.settings.put("bugsnagApiKey", xmlParser.getAttributeValue(0));
                        }
                    } else if (elementName.equalsIgnoreCase("urbanAirshipApiKey")) {
                        if (xmlParser.getAttributeCount() > 0) {
                            this.settings.put("urbanAirshipApiKey", xmlParser.getAttributeValue(0));
                        }
                    } else if (elementName.equalsIgnoreCase("barcodeScanner")) {
                        if (xmlParser.getAttributeCount() > 0) {
                            // <barcodeScanner useFlashlight="false" useVibrator="false" playBeep="true" beepSoundName="beep" />
                            for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                String attrName = xmlParser.getAttributeName(i);
                                if (("useFlashlight").equalsIgnoreCase(attrName)) {
                                    this.settings.put("useFlashlight", Boolean.toString(xmlParser.getAttributeBooleanValue(i, false)));
                                } else if (("useVibrator").equalsIgnoreCase(attrName)) {
                                    this.settings.put("useVibrator", Boolean.toString(xmlParser.getAttributeBooleanValue(i, false)));
                                } else if (("playBeep").equalsIgnoreCase(attrName)) {
                                    this.settings.put("playBeep", Boolean.toString(xmlParser.getAttributeBooleanValue(i, false)));
                                } else if (("beepSoundName").equalsIgnoreCase(attrName)) {
                                    // Lowercased with a fixed locale so the stored name does not
                                    // depend on the device language.
                                    this.settings.put("beepSoundName", xmlParser.getAttributeValue(i).toLowerCase(Locale.ENGLISH));
                                }
                            }
                        }
                    } else if (elementName.equalsIgnoreCase("answerSpace")) {
                        if (xmlParser.getAttributeCount() > 0) {
                            // appShell mode answerSpace reference
                            final AnswerSpaceReference answerSpaceRef = new AnswerSpaceReference();
                            for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                final String attrName = xmlParser.getAttributeName(i);
                                if (("domain").equalsIgnoreCase(attrName)) {
                                    answerSpaceRef.setDomain(xmlParser.getAttributeValue(i));
                                } else if (("name").equalsIgnoreCase(attrName)) {
                                    answerSpaceRef.setAnswerSpaceName(xmlParser.getAttributeValue(i));
                                } else if (("displayName").equalsIgnoreCase(attrName)) {
                                    answerSpaceRef.setDisplayName(xmlParser.getAttributeValue(i));
                                } else if (("manifestUrl").equalsIgnoreCase(attrName)) {
                                    answerSpaceRef.setManifestUrl(xmlParser.getAttributeValue(i));
                                }
                            }
                            appShellModeAnswerSpaceRef = answerSpaceRef;
                        }
                    } else if (elementName.equalsIgnoreCase("sslpinning")) {
                        if (xmlParser.getAttributeCount() > 0) {
                            this.sslPinningDomains.add(xmlParser.getAttributeValue(0));
                        }
                    } else if (elementName.equalsIgnoreCase("buildNumber")) {
                        if (xmlParser.getAttributeCount() > 0) {
                            this.settings.put("buildNumber", xmlParser.getAttributeValue(0));
                        }
                    } else if (elementName.equalsIgnoreCase("splashScreen")) {
                        if (xmlParser.getAttributeCount() > 0) {
                            this.settings.put("splashScreenTimeout", String.valueOf(xmlParser.getAttributeIntValue(0, -1)));
                        }
                    }
                }
            }
            eventType = xmlParser.next();
        }
        // Closed only after reaching END_DOCUMENT; readMasterAppSettings shares this parser and
        // does not close it.
        xmlParser.close();
    }

    /**
     * Must be called just after the parser has reported the masterAppMode START_TAG; it replaces
     * any earlier MasterAppSettings, so a second masterAppMode block discards the first.
     */
    private void readMasterAppSettings(XmlResourceParser xmlParser) throws IOException, XmlPullParserException {
        this.masterAppSettings = new MasterAppSettings();

        // Loop through "masterAppMode" elements and add the values to the global app settings
        int eventType = xmlParser.next();
        // Stops only at an END_TAG named masterAppMode; end tags of child elements such as domain
        // keep the loop running.
        while (eventType != XmlPullParser.END_TAG || !"masterAppMode".equalsIgnoreCase(xmlParser.getName())) {
            if (eventType == XmlPullParser.START_TAG) {
                String elementName = xmlParser.getName();
                if (elementName != null) {
                    if (elementName.equalsIgnoreCase("defaultAnswerSpace")) {
                        if (xmlParser.getAttributeCount() > 0) {
                            // master app default answerSpace reference
                            AnswerSpaceReference answerSpaceRef = new AnswerSpaceReference();
                            for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                String attrName = xmlParser.getAttributeName(i);
                                if (("domain").equalsIgnoreCase(attrName)) {
                                    answerSpaceRef.setDomain(xmlParser.getAttributeValue(i));
                                } else if (("name").equalsIgnoreCase(attrName)) {
                                    answerSpaceRef.setAnswerSpaceName(xmlParser.getAttributeValue(i));
                                } else if (("displayName").equalsIgnoreCase(attrName)) {
                                    answerSpaceRef.setDisplayName(xmlParser.getAttributeValue(i));
                                } else if (("manifestUrl").equalsIgnoreCase(attrName)) {
                                    answerSpaceRef.setManifestUrl(xmlParser.getAttributeValue(i));
                                }
                            }
                            this.masterAppSettings.defaultAnswerSpace = answerSpaceRef;
                        }

                    } else if (elementName.equalsIgnoreCase("domain")) {
                        if (xmlParser.getAttributeCount() > 0) {
                            // Add each domain to the valid domain list
                            for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                String attrName = xmlParser.getAttributeName(i);
                                if ("domain".equalsIgnoreCase(attrName)) {
                                    this.masterAppSettings.validDomains.add(xmlParser.getAttributeValue(i));
                                }
                            }
                        }
                    }

                }
            }
            eventType = xmlParser.next();
        }
    }

}
