/*
 * Constants shared through an interface, whose fields are implicitly public static final and
 * usable unqualified by implementing classes. colorsA and colorsB hold sixteen entries each;
 * sizeSteps and sizeLimits rise to the same last value while speedSteps falls, six entries each.
 */
package MPL2;

interface GameTables
{

	public static final int[] colorsA = {	0x00FFFFEE, 0x00FCF904, 0x00046EFF, 0x00FC020E, 
		0x00CA01FE, 0x00FE7E01, 0x003ADF25, 0x00CA8247, 
		0x002B2B2B, 0x00FCF904, 0x00046EFF, 0x00FC020E, 
		0x00CA01FE, 0x00FE7E01, 0x003ADF25, 0x00CA8247 };
	public static final int[] colorsB = {	0x00FFFFEE, 0x00FC020E, 0x00FC020E, 0x00FC020E, 
		0x00FC020E, 0x00FC020E, 0x00FC020E, 0x00FC020E, 
		0x002B2B2B, 0x00FCF904, 0x00FCF904, 0x00FCF904, 
		0x00FCF904, 0x00FCF904, 0x00FCF904, 0x00FCF904 };
	public static final int[] sizeSteps = {	0x00000037, 0x0000003C, 0x00000046, 0x00000050, 0x0000005A, 0x00000064 };
	public static final int[] sizeLimits = {	0x00000041, 0x00000048, 0x0000004F, 0x00000056, 0x0000005D, 0x00000064 };
	public static final int[] speedSteps = {	0x000000FA, 0x000000D7, 0x000000B4, 0x00000091, 0x0000006E, 0x00000055 };
	public static final int[] offsetsA = {	0x00000043, 0x00000006 };
	public static final int[] offsetsB = { 0, -61 }; 
}
