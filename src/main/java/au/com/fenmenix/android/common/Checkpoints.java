/*
 * Fixed label strings naming two user checkpoints, for use elsewhere in the app.
 */
package au.com.fenmenix.android.common;

public class Checkpoints {

    public static final String OPENED_ABOUT_ACTIVITY = "Opened About Activity";
    public static final String LOADED_ANSWERSPACE_ACTIVITY = "Loaded an answerSpace";

}
