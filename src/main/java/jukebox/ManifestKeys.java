/*
 * Collects MIDlet manifest attribute names in one constant array.
 */
package jukebox;

public interface ManifestKeys {

    static final String[] manifestKeys = {
			"MIDlet-Version",
			"URL-OPERATOR",
			"MIDlet-Permissions",
			"Full-Version-URL-MBO2",
			"Full-Version-URL-BLB2",
			"Full-Version-URL-MPL2",
			"Full-Version-URL-ASP4",
			"Full-Version-URL-CSIM"
			};

}
