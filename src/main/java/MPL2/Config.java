/*
 * Static switches read elsewhere in the package, such as Config.floatMath in FixedMath.
 * notTestMode is computed once at class load from testMode's initial value, so later changes to
 * testMode leave it unchanged.
 */
package MPL2;

public final class Config
{

	static boolean enabled      = true;
	static boolean directGraphics = false;
	static boolean paused       = false;

	static boolean floatMath    = true;
	static float   globalScale  = 1.0f;
	static boolean muted        = false;
	static boolean fullscreen   = false;
	static int maxIterations    = 100000;
	static boolean showFps      = false;
	static boolean testMode     = false;
	static boolean notTestMode  = !testMode;
	static boolean streamAllTracks = true;
	static boolean autoSave     = true;
	static boolean alphaFillByPixels = false;
	static boolean alphaFillDirect = false;
	static boolean hintsOn      = true;
	static boolean hudVisible   = true;
	static boolean godMode      = false;
}
