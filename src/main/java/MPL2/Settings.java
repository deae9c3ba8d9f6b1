/*
 * Holds package-wide static settings that other classes read and write directly as fields, with no
 * accessors.
 */
package MPL2;

public final class Settings {
    static boolean musicOn = true;

    static boolean logging = false;

    static boolean cheatMode = false;
    static boolean showFps = true;

    static float speedScale = 1F;
    static boolean muted = false;
    static boolean fullscreen = false;
    static int maxScore = 100000;

    static boolean testMode = false;

    static boolean debugEnabled = false;
    /**
     * Computed once when the class loads, so later changes to debugEnabled do not update this
     * value.
     */
    static boolean notDebug = !debugEnabled;

    static boolean vibration = true;
    static boolean sfxOn = true;
    static boolean locked = false;

    static boolean demo = false;
    static boolean intro = true;
    static boolean hintsOn = true;
    static boolean godMode = false;
}
