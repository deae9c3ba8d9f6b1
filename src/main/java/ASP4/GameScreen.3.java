/*
 * Reads packed game data from resources and stores it in static tables that the rest of the
 * program shares, then builds derived data such as lane geometry and one-pixel ground row images.
 * ResourceReader acts as one sequential cursor: each loader opens or seeks an entry and then reads
 * fields in exact file order, skipping unwanted records byte for byte so that later fields stay
 * aligned. loadTrack fills the road, lane, object, shape, marker and segment tables that
 * loadObjectSprites and buildGroundRows later use. initFontTables must run before loadFont,
 * because fonts take their glyph table and metrics from it. Most loaders catch every exception and
 * return, which leaves the fields read before the failure in place.
 */
package ASP4;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is held in static fields, so every loader writes a single shared copy, and a later
 * load of the same kind replaces the earlier one.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    /* Input keys */
    static final int[] keyCodes = {51, 52, 54, 55, 73, 56, 57, 58};
    static final int[][] valueTable;
    static final int fixedValue;
    static final int[][] vehicleEntryIds;
    static final int fixedCount;
    static Graphics graphics;
    static byte[] resourceBytes;
    private static long startTime;
    static int stateValue;
    static int gameMode;
    static int subState;
    /**
     * One bit mask per palette slot for each vehicle; slot 0 is always reset to cover every
     * palette entry, and slots 1 to 8 always have bit 0 set.
     */
    static int[][] colorMasks;
    /**
     * Opaque ARGB colours, one array per vehicle, with a length taken from the palette size in the
     * resource.
     */
    static int[][] vehiclePalettes;
    static byte[] vehicleTypes;
    static short[][] vehicleParams;
    static int[] vehicleIds;
    static Sprite[] sprites;
    static int[] rowBuffer;
    static byte[][] spriteBytes;
    static int[][] spritePixels;
    static Sprite[] fonts;
    static short[] glyphIndex;
    static short[][] fontMetrics;
    /**
     * Seven values read in loadTrack; indexes 4, 5 and 6 are the depth scale, narrow limit and
     * wide limit that buildGroundRows passes to createGroundRows.
     */
    static int[] trackParams;
    static int[] pixelBuffer;
    static Image[] groundImages;
    static int firstLetter;
    static int secondLetter;
    static int skyIndex;
    static int groundIndex;
    static int skyTopColor;
    static int skyBottomColor;
    static int groundFarColor;
    static int groundNearColor;
    static int horizonColor;
    static int horizonHeight;
    /**
     * Per ground index, the images made by createGroundRows, one per width step, so each inner
     * array needs at least 125 slots.
     */
    static Image[][] groundRows;
    static int roadColor;
    static int roadAltColor;
    static int roadHalfWidth;
    static int shoulderWidth;
    static int shoulderColor;
    static int shoulderAltColor;
    static int laneColor;
    static int laneAltColor;
    static byte laneCount;
    static int laneWidth;
    static int firstLaneOffset;
    static int activeLaneCount;
    /**
     * Bit i set means lane i is in use; only the low four bits come from the resource.
     */
    static int laneMask;
    static int segmentCount;
    /**
     * Curve and hill angles use 2048 units per full turn, scaled from the signed 5-bit values in
     * the segment data.
     */
    static int[] segmentCurves;
    static int[] segmentHills;
    static byte[] segmentFlags;
    /**
     * Holds -1 when the resource stores 255.
     */
    static int optionalIndex;
    static boolean modeEnabled;
    static int modeCounter;
    static int shapeCount;
    static byte[] shapeCommandCounts;
    /**
     * Per shape, per command, the command type at index 0 followed by its operands.
     */
    static short[][][] shapeCommands;
    static short[][] shapePoints;
    static int decorCount;
    static int[] decorValues;
    static int[][] decorColors;
    static byte[] decorTypes;
    /**
     * Per object type, a sprite id and a palette id, or null when either one is missing;
     * objectShadows holds shadow id, palette and a zero third value.
     */
    static short[][] objectSprites;
    static short[][] objectShadows;
    static int[] objectX;
    static int[] objectY;
    static int markerCount;
    static byte[] markerObjects;
    static short[] markerValues;
    /**
     * Per segment, 0 for none or an encoded value; when the top nibble is 0x4000, the low 11 bits
     * index markerObjects.
     */
    static short[] segmentObjects;
    static byte[] segmentTypes;
    static int trackLength;
    static int lapCount;
    static int opponentCount;
    static int startPosition;
    static int layerCount;
    static int[] layerColors;
    static short[] layerX;
    static short[] layerY;
    static int edgeColor;
    static int edgeAltColor;
    static int curbColor;
    static int curbAltColor;
    static int backdropColor;
    static int backdropOffset;
    static int backdropWidth;
    static int backdropHeight;
    static int distantColor;
    static int distantAltColor;
    static int[] maxSpeeds;
    static int[] accelerations;
    static int[] handicaps;
    static final int[] glyphCodes;
    /**
     * Three ints per waypoint: a short, a byte and a short, in the order they are read.
     */
    static int[] waypoints;
    static int waypointCount;

    /* Reads a vehicle's data from resource "/7"; returns its id or -1 on failure. */
    private static int loadVehicle(int entry, Vehicle vehicle) {
        // Stays -1 when reading fails before the id byte is read; a failure after that returns the
        // id with the vehicle only partly filled.
        int id = -1;
        try {
            ResourceReader.open("/7");
            ResourceReader.seek(entry);
            // The vehicle is reset before any field is read, so values from a previous load never
            // mix with new data.
            vehicle.reset(0, 0, 0, 0);
            id = ResourceReader.readByte();
            vehicle.option = ResourceReader.readByte() != 0;
            // Shifting by 12 stores the value as 12-bit fixed point, so a stored 1 becomes 4096.
            vehicle.weight = ResourceReader.readShort() << 12;
            vehicle.handling = ResourceReader.toFixed(ResourceReader.readShort(), 8);
            for (int i = 0; i < 4; i++) {
                int speed = ResourceReader.readShort();
                // km/h to m/s in fixed point
                vehicle.topSpeeds[i] = (speed << 12) * 10 / 36;
            }
            int gearCount = ResourceReader.readByte();
            vehicle.gearSpeeds = new int[gearCount + 1];
            vehicle.gearSpeeds[0] = 0;
            for (int i = 0; i < gearCount; i++) {
                int speed = ResourceReader.readShort();
                // The same conversion as the top speeds: 100 becomes (100 << 12) * 10 / 36 =
                // 113777, about 27.78 * 4096. Gear speeds start at index 1 because index 0 is
                // fixed at 0.
                vehicle.gearSpeeds[i + 1] = (speed << 12) * 10 / 36;
            }
            vehicle.engineParams = new short[12];
            int first = ResourceReader.readByte();
            // Multiplication comes before the shift, so a byte of 50 gives (500 << 12) / 1000 =
            // 2048, which is 0.5 in 12-bit fixed point.
            int firstValue = (first * 10 << 12) / 1000;
            vehicle.engineParams[0] = (short) firstValue;
            int second = ResourceReader.readByte();
            int secondValue = (second * 10 << 12) / 1000;
            vehicle.engineParams[1] = (short) secondValue;
            // The byte is scaled by 100 and also copied into rpmLimit. Index 3 of engineParams is
            // not filled here and stays 0.
            vehicle.engineParams[2] = (short) (ResourceReader.readByte() * 100);
            vehicle.rpmLimit = vehicle.engineParams[2];
            vehicle.engineParams[4] = (short) ResourceReader.readByte();
            vehicle.engineParams[5] = (short) ResourceReader.readByte();
            vehicle.engineParams[6] = (short) ResourceReader.readByte();
            vehicle.engineParams[7] = (short) ResourceReader.readByte();
            vehicle.engineParams[8] = (short) ResourceReader.readByte();
            int ninth = ResourceReader.readByte();
            vehicle.engineParams[9] = (short) (ninth * 10);
            vehicle.engineParams[10] = (short) ResourceReader.readByte();
            vehicle.engineParams[11] = (short) ResourceReader.readByte();
            // Only vehicle index 0 fills the static Vehicle.colorTables, which all vehicles share;
            // each table holds three bytes per colour.
            if (vehicle.index == 0) {
                // Only the first vehicle keeps its RGB colour tables
                Vehicle.colorTables = new byte[6][];
                for (int i = 0; i < 6; i++) {
                    int colorCount = ResourceReader.readByte();
                    Vehicle.colorTables[i] = new byte[colorCount * 3];
                    if (colorCount > 0) {
                        ResourceReader.readFully(Vehicle.colorTables[i], 0, colorCount * 3);
                    }
                }
            } else {
                // Other vehicles read the same counts and skip the colour bytes, so the reader
                // still reaches the type byte at the right position.
                for (int i = 0; i < 6; i++) {
                    int colorCount = ResourceReader.readByte();
                    ResourceReader.skip(colorCount * 3);
                }
            }
            vehicle.type = (byte) ResourceReader.readByte();
        } catch (Exception e) {}
        return id;
    }

    private static void loadVehicleInfo(int index) throws Exception {
        // Opens no resource itself, so the caller must already have opened the one that holds
        // these entries; vehicleEntryIds[index][0] gives the entry to seek.
        ResourceReader.seek(vehicleEntryIds[index][0]);
        vehicleIds[index] = ResourceReader.readByte();
        // The 13 bytes match what loadVehicle reads after the id: an option byte, two shorts and
        // four top speed shorts.
        ResourceReader.skip(13);
        // Two bytes per gear speed plus the 11 engine parameter bytes that loadVehicle reads one
        // by one.
        ResourceReader.skip(2 * ResourceReader.readByte() + 11);
        for (int i = 0; i < 6; i++) {
            int colorCount = ResourceReader.readByte();
            ResourceReader.skip(colorCount * 3);
        }
        int paletteSize = ResourceReader.readByte();
        vehiclePalettes[index] = new int[paletteSize];
        for (int i = 0; i < paletteSize; i++) {
            // Red, green and blue bytes are packed into an opaque ARGB int.
            vehiclePalettes[index][i] = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
        }
        vehicleTypes[index] = (byte) ResourceReader.readByte();
        vehicleParams[index][0] = (short) ResourceReader.readShort();
        vehicleParams[index][1] = (short) ResourceReader.readShort();
        vehicleParams[index][2] = (short) ResourceReader.readByte();
        vehicleParams[index][3] = (short) ResourceReader.readByte();
        int maskCount = ResourceReader.readByte();
        // Each record sets one mask slot, which must be a valid index into colorMasks[index].
        for (int i = 0; i < maskCount; i++) {
            int slot = ResourceReader.readByte();
            colorMasks[index][slot] = ResourceReader.readShort();
        }
        // The OR runs after the records, so bit 0 is set in slots 0 to 8 whatever the resource
        // stored.
        for (int i = 0; i < 9; i++) {
            colorMasks[index][i] |= 1;
        }
        // One bit per palette entry: a palette of 5 colours gives (1 << 5) - 1 = 31. This replaces
        // whatever slot 0 held before.
        colorMasks[index][0] = (1 << paletteSize) - 1;
    }

    /* Builds the character-to-glyph table and reads the metrics of the four fonts. */
    private static void initFontTables() {
        // Indexed by character code, so every value in glyphCodes must be below 560; codes not
        // listed map to 0, the same as glyphCodes[0].
        glyphIndex = new short[560];
        fontMetrics = new short[4][4];
        try {
            int length = glyphCodes.length;
            for (int i = 0; i < glyphIndex.length; i++) {
                glyphIndex[i] = 0;
            }
            for (int i = 0; i < length; i++) {
                // Each character code maps to its position in glyphCodes.
                glyphIndex[glyphCodes[i]] = (short) (byte) i;
            }
            for (int i = 0; i < 4; i++) {
                // Entries 1 to 4 each begin with four shorts of metrics for fonts 0 to 3; these
                // rows are shared with the Sprite objects that loadFont creates.
                ResourceReader.seek(1 + i);
                for (int j = 0; j < 4; j++) {
                    fontMetrics[i][j] = (short) ResourceReader.readShort();
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Depends on initFontTables having run, because it takes glyphIndex and fontMetrics[slot];
     * slot must be 0 to 3.
     */
    private static void loadFont(int entry, int slot) throws Exception {
        fonts[slot] = new Sprite();
        fonts[slot].init(ResourceReader.readEntry(entry), 0, 0, -1);
        fonts[slot].glyphIndex = glyphIndex;
        fonts[slot].metrics = fontMetrics[slot];
    }

    /**
     * Only fonts in slots 2 and 1 are freed; slots 0 and 3 are left as they are.
     */
    private static void releaseFonts() {
        Sprite font;
        if ((font = fonts[2]) != null) {
            if (font.images != null) {
                for (int i = 0; i < font.imageCount; i++) {
                    if (font.images[i] != null) {
                        // Each row of the image grid is cleared before the row itself is dropped
                        // and release is called.
                        for (int j = 0; j < font.images[i].length; j++) {
                            font.images[i][j] = null;
                        }
                        font.images[i] = null;
                    }
                }
            }
            font.release();
        }
        Sprite other;
        if ((other = fonts[1]) != null) {
            if (other.images != null) {
                for (int i = 0; i < other.imageCount; i++) {
                    if (other.images[i] != null) {
                        for (int j = 0; j < other.images[i].length; j++) {
                            other.images[i][j] = null;
                        }
                        other.images[i] = null;
                    }
                }
            }
            other.release();
        }
    }

    /* Reads track data from resource "/2"; only the given layout variant is kept. */
    private static void loadTrack(int entry, int variant) {
        try {
            ResourceReader.open("/2");
            ResourceReader.seek(entry);
            // Each variant record is read in full whether or not it is kept, so the cursor lands
            // after the last record.
            int variantCount = ResourceReader.readByte();
            int layoutVariant = 0;
            for (int v = 0; v < variantCount; v++) {
                // Per variant: 7 skipped bytes, a layout byte, 38 skipped bytes, the waypoints and
                // then the object list.
                ResourceReader.skip(7);
                if (v == variant) {
                    // If no record matches variant, layoutVariant stays 0 and the first segment
                    // layout is used.
                    layoutVariant = ResourceReader.readByte();
                } else {
                    ResourceReader.readByte();
                }
                ResourceReader.skip(38);
                int pointCount = ResourceReader.readByte();
                if (v == variant) {
                    waypointCount = pointCount;
                    waypoints = new int[waypointCount * 3];
                    for (int i = 0; i < waypointCount; i++) {
                        waypoints[i * 3 + 0] = ResourceReader.readShort();
                        waypoints[i * 3 + 1] = ResourceReader.readByte();
                        waypoints[i * 3 + 2] = ResourceReader.readShort();
                    }
                } else {
                    // Five bytes per waypoint: one short, one byte and one short.
                    ResourceReader.skip(5 * pointCount);
                }
                int objectCount = ResourceReader.readShort();
                if (v == variant) {
                    segmentObjects = new short[objectCount];
                    for (int i = 0; i < objectCount; i++) {
                        short value = (short) ResourceReader.readShort();
                        segmentObjects[i] = value;
                    }
                } else {
                    ResourceReader.skip(objectCount * 2);
                }
            }
            trackParams = new int[7];
            trackParams[0] = ResourceReader.readByte();
            trackParams[1] = ResourceReader.readByte();
            // Both letters are stored as character codes counted from 'A', so a byte of 2 gives
            // 'C'.
            firstLetter = 65 + ResourceReader.readByte();
            secondLetter = 65 + ResourceReader.readByte();
            skyIndex = ResourceReader.readByte();
            groundIndex = ResourceReader.readByte();
            skyTopColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            skyBottomColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            groundFarColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            groundNearColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            horizonColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            horizonHeight = ResourceReader.readShort();
            trackParams[2] = ResourceReader.readByte();
            trackParams[3] = ResourceReader.readByte();
            trackParams[4] = ResourceReader.readShort();
            trackParams[5] = ResourceReader.readShort();
            trackParams[6] = ResourceReader.readShort();
            roadColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            roadAltColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            // Three bytes that are read and not used, which keeps the cursor aligned.
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            roadHalfWidth = ResourceReader.readShort();
            shoulderWidth = ResourceReader.readShort();
            shoulderColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            shoulderAltColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            // Upper nibble: lane count, lower nibble: mask of active lanes
            byte laneInfo;
            // The 0x70 mask keeps three bits, so at most 7 lanes. For example, 0x35 gives 3 lanes
            // and a mask of 5.
            laneCount = (byte) (((laneInfo = (byte) ResourceReader.readByte()) & 0x70) >> 4);
            laneMask = (byte) (laneInfo & 0xf);
            laneWidth = roadHalfWidth * 2 / laneCount;
            // Lane centres are spread evenly across the road: with roadHalfWidth 300 and 3 lanes,
            // laneWidth is 200 and the centres fall at -200, 0 and 200.
            firstLaneOffset = -(laneWidth * laneCount) / 2 + laneWidth / 2;
            activeLaneCount = 0;
            // Counts the set mask bits below laneCount; mask 5 with 3 lanes gives 2 active lanes.
            for (int i = 0; i < laneCount; i++) {
                if ((laneMask >> i & 1) == 1) {
                    activeLaneCount++;
                }
            }
            laneColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            laneAltColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            optionalIndex = ResourceReader.readByte();
            if (optionalIndex == 255) {
                optionalIndex = -1;
            }
            edgeColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            edgeAltColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            curbColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            curbAltColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            backdropColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            backdropHeight = ResourceReader.readShort();
            backdropWidth = ResourceReader.readShort();
            backdropOffset = ResourceReader.readShort();
            distantColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            distantAltColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            trackLength = ResourceReader.readShort();
            lapCount = ResourceReader.readByte();
            opponentCount = ResourceReader.readByte();
            startPosition = ResourceReader.readByte();
            layerCount = ResourceReader.readByte();
            // With no layers, the arrays are set to null rather than kept from an earlier track.
            if (layerCount != 0) {
                layerColors = new int[layerCount];
                layerX = new short[layerCount];
                layerY = new short[layerCount];
                for (int i = 0; i < layerCount; i++) {
                    layerColors[i] = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
                    layerX[i] = (short) ResourceReader.readShort();
                    layerY[i] = (short) ResourceReader.readShort();
                }
            } else {
                layerColors = null;
                layerX = null;
                layerY = null;
            }
            int objectTypeCount;
            // When there are no object types, the object arrays keep whatever they held before.
            if ((objectTypeCount = ResourceReader.readShort()) > 0) {
                objectX = new int[objectTypeCount];
                objectY = new int[objectTypeCount];
                objectSprites = new short[objectTypeCount][];
                objectShadows = new short[objectTypeCount][];
                for (int i = 0; i < objectTypeCount; i++) {
                    // 255 marks a missing index
                    int spriteValue = ResourceReader.readByte();
                    int sprite = spriteValue == 255 ? -1 : spriteValue;
                    int paletteValue = ResourceReader.readByte();
                    int palette = paletteValue == 255 ? -1 : paletteValue;
                    int shadowValue = ResourceReader.readByte();
                    int shadow = shadowValue == 255 ? -1 : shadowValue;
                    int shadowPaletteValue = ResourceReader.readByte();
                    int shadowPalette = shadowPaletteValue == 255 ? -1 : shadowPaletteValue;
                    // A sprite entry is stored only when both the sprite and the palette are
                    // present; otherwise it stays null, and loadObjectSprites skips it.
                    if (sprite >= 0 && palette >= 0) {
                        objectSprites[i] = new short[2];
                        objectSprites[i][0] = (short) sprite;
                        objectSprites[i][1] = (short) palette;
                    }
                    if (shadow >= 0 && shadowPalette >= 0) {
                        objectShadows[i] = new short[3];
                        objectShadows[i][0] = (short) shadow;
                        objectShadows[i][1] = (short) shadowPalette;
                        objectShadows[i][2] = 0;
                    }
                    objectX[i] = ResourceReader.readShort();
                    objectY[i] = ResourceReader.readShort();
                }
            }
            shapeCount = ResourceReader.readShort();
            if (shapeCount > 0) {
                shapeCommandCounts = new byte[shapeCount];
                shapeCommands = new short[shapeCount][][];
                shapePoints = new short[shapeCount][];
                for (int i = 0; i < shapeCount; i++) {
                    int pointCount;
                    if ((pointCount = ResourceReader.readByte()) > 0) {
                        shapePoints[i] = new short[pointCount * 2];
                        for (int j = 0; j < shapePoints[i].length; j++) {
                            shapePoints[i][j] = (short) ResourceReader.readShort();
                        }
                    }
                    // The command count is stored as a byte, and the command array is sized from
                    // it.
                    shapeCommandCounts[i] = (byte) ResourceReader.readByte();
                    shapeCommands[i] = new short[shapeCommandCounts[i]][];
                    for (int j = 0; j < shapeCommandCounts[i]; j++) {
                        // The command type decides how many values follow
                        byte command;
                        // Type 0 reads three bytes, types 1 and 3 read four shorts, and type 2
                        // reads six shorts. Any other type leaves the entry null and reads no
                        // operands.
                        if ((command = (byte) ResourceReader.readByte()) == 0) {
                            shapeCommands[i][j] = new short[4];
                            shapeCommands[i][j][0] = (short) command;
                            shapeCommands[i][j][1] = (short) ResourceReader.readByte();
                            shapeCommands[i][j][2] = (short) ResourceReader.readByte();
                            shapeCommands[i][j][3] = (short) ResourceReader.readByte();
                        } else if (command == 1) {
                            shapeCommands[i][j] = new short[5];
                            shapeCommands[i][j][0] = (short) command;
                            shapeCommands[i][j][1] = (short) ResourceReader.readShort();
                            shapeCommands[i][j][2] = (short) ResourceReader.readShort();
                            shapeCommands[i][j][3] = (short) ResourceReader.readShort();
                            shapeCommands[i][j][4] = (short) ResourceReader.readShort();
                        } else if (command == 2) {
                            shapeCommands[i][j] = new short[7];
                            shapeCommands[i][j][0] = (short) command;
                            shapeCommands[i][j][1] = (short) ResourceReader.readShort();
                            shapeCommands[i][j][2] = (short) ResourceReader.readShort();
                            shapeCommands[i][j][3] = (short) ResourceReader.readShort();
                            shapeCommands[i][j][4] = (short) ResourceReader.readShort();
                            shapeCommands[i][j][5] = (short) ResourceReader.readShort();
                            shapeCommands[i][j][6] = (short) ResourceReader.readShort();
                        } else if (command == 3) {
                            shapeCommands[i][j] = new short[5];
                            shapeCommands[i][j][0] = (short) command;
                            shapeCommands[i][j][1] = (short) ResourceReader.readShort();
                            shapeCommands[i][j][2] = (short) ResourceReader.readShort();
                            shapeCommands[i][j][3] = (short) ResourceReader.readShort();
                            shapeCommands[i][j][4] = (short) ResourceReader.readShort();
                        }
                    }
                }
            }
            decorCount = ResourceReader.readShort();
            if (decorCount > 0) {
                decorValues = new int[decorCount];
                decorTypes = new byte[decorCount];
                decorColors = new int[decorCount][2];
                for (int i = 0; i < decorCount; i++) {
                    decorValues[i] = ResourceReader.readShort();
                    decorTypes[i] = (byte) ResourceReader.readByte();
                    for (int j = 0; j < 2; j++) {
                        // Each decor item has two opaque ARGB colours.
                        decorColors[i][j] = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
                    }
                }
            }
            markerCount = ResourceReader.readShort();
            if (markerCount > 0) {
                markerObjects = new byte[markerCount];
                markerValues = new short[markerCount];
                for (int i = 0; i < markerCount; i++) {
                    markerObjects[i] = (byte) ResourceReader.readByte();
                    markerValues[i] = (short) ResourceReader.readShort();
                }
            }
            // Eight two-int offset pairs are allocated fresh for every track load.
            Vehicle.offsets = new int[8][];
            for (int i = 0; i < 8; i++) {
                Vehicle.offsets[i] = new int[2];
            }
            // One byte is read and not used before the segment layouts.
            ResourceReader.readByte();
            // Skip the layouts before the selected one
            for (int i = 0; i < layoutVariant; i++) {
                segmentCount = ResourceReader.readShort();
                // Five bytes per segment: the packed short, the object short and the type byte
                // that the three loops below read.
                ResourceReader.skip(segmentCount * 5);
            }
            segmentCount = ResourceReader.readShort();
            segmentCurves = new int[segmentCount];
            segmentHills = new int[segmentCount];
            segmentFlags = new byte[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                // Two signed 5-bit angles and 6 bits of flags
                int packed;
                int curve;
                // Bits 11 to 15 form the signed curve; raw values above 15 are negative, so 30
                // becomes -2, and (-2 << 11) / 360 truncates to -11.
                if ((curve = (packed = ResourceReader.readShort()) >> 11 & 0x1f) > 15) {
                    curve -= 32;
                }
                segmentCurves[i] = (curve << 11) / 360;
                int hill;
                // Bits 6 to 10 form the hill angle in the same way: a raw 5 gives (5 << 11) / 360
                // = 28.
                if ((hill = packed >> 6 & 0x1f) > 15) {
                    hill -= 32;
                }
                segmentHills[i] = (hill << 11) / 360;
                // The low 6 bits are kept as flags.
                segmentFlags[i] = (byte) (packed & 0x3f);
            }
            for (int i = 0; i < segmentCount; i++) {
                short value = (short) ResourceReader.readShort();
                // The value from the layout is used only where the chosen variant left the segment
                // at 0, so variant objects take priority.
                if (segmentObjects[i] == 0) {
                    segmentObjects[i] = value;
                }
                if ((segmentObjects[i] & 0xf000) == 16384) {
                    // For example, 0x4003 refers to marker 3, whose object type selects the
                    // palette that is checked next.
                    int objectType = markerObjects[segmentObjects[i] & 0x7ff] & 0xff;
                    short palette = objectSprites[objectType][1];
                    // In game modes 4 and 5, marker objects whose palette is not 1 are removed
                    // from the segment.
                    if ((gameMode == 5 || gameMode == 4) && palette != 1) {
                        segmentObjects[i] = 0;
                    }
                }
            }
            segmentTypes = new byte[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                segmentTypes[i] = (byte) ResourceReader.readByte();
            }
            // The first 10 slots are reserved, and object type i uses slot 10 + i, which matches
            // the slot that loadObjectSprites passes to loadObjectSprite.
            spritePixels = new int[10 + objectTypeCount][];
            spriteBytes = new byte[10 + objectTypeCount][];
            // Enabled in every game mode except 2, 3 and 5, and the counter restarts with each
            // track load.
            if (gameMode != 5 && gameMode != 2 && gameMode != 3) {
                modeEnabled = true;
            } else {
                modeEnabled = false;
            }
            modeCounter = 0;
            // Fixed tables of four entries that are not read from the resource: later indexes get
            // lower top speed and acceleration and a larger handicap.
            maxSpeeds = new int[4];
            maxSpeeds[0] = 420;
            maxSpeeds[1] = 420;
            maxSpeeds[2] = 400;
            maxSpeeds[3] = 390;
            accelerations = new int[4];
            accelerations[0] = 128;
            accelerations[1] = 128;
            accelerations[2] = 120;
            accelerations[3] = 115;
            handicaps = new int[4];
            handicaps[0] = 0;
            handicaps[1] = 0;
            handicaps[2] = 10;
            handicaps[3] = 20;
            ResourceReader.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /* Loads (true) or frees (false) the sprites of the roadside objects. */
    private static void loadObjectSprites(boolean load) {
        // Depends on loadTrack having filled objectSprites and objectShadows. When loading, object
        // type i goes into sprite slot 10 + i.
        for (int i = 0; i < objectSprites.length; i++) {
            if (objectSprites[i] != null) {
                short sprite = objectSprites[i][0];
                short palette = objectSprites[i][1];
                if (load) {
                    loadObjectSprite(10 + i, sprite, palette);
                } else {
                    unloadSprite(sprite);
                }
                short shadow;
                // Shadows are only freed here; the load pass does not load them.
                if (objectShadows[i] != null && (shadow = objectShadows[i][0]) >= 0 && !load) {
                    unloadSprite(shadow);
                }
            }
        }
        if (load) {
            // A second pass runs after every sprite has been loaded, so finishSprite sees all of
            // them.
            for (int i = 0; i < objectSprites.length; i++) {
                if (objectSprites[i] != null) {
                    short sprite;
                    finishSprite(sprite = objectSprites[i][0]);
                }
                Sprite shadowSprite;
                // A shadow is prepared only if its sprite already has a source; init with -1
                // arguments is followed by release.
                if (objectShadows[i] != null && (shadowSprite = sprites[objectShadows[i][0]]).source != null) {
                    shadowSprite.init(0, 0, -1, -1);
                    shadowSprite.release();
                }
            }
        }
        // Requests garbage collection after the loads or frees so that the memory is reclaimed.
        System.gc();
    }

    private static void buildGroundRows(int index) throws Exception {
        // Copies a 64 by 16 texture into pixelBuffer with a row stride of 64, so the buffer needs
        // at least 1024 ints.
        getImagePixels(groundImages[index], pixelBuffer, 0, 64, 0, 0, 64, 16);
        // The source image is dropped and collection is requested before the 125 row images are
        // created, which lowers peak memory.
        groundImages[index] = null;
        System.gc();
        // Widths run from 22 to 518. The far colour is used for wide rows and the near colour for
        // narrow rows; trackParams 5, 6 and 4 give the narrow limit, wide limit and depth scale.
        createGroundRows(pixelBuffer, groundRows[index], 22, 518, groundFarColor, groundNearColor, trackParams[5], trackParams[6], trackParams[4]);
    }

    /* Creates one-pixel-high ground images for widths from fromWidth to toWidth in steps of 4. */
    private static void createGroundRows(int[] pixels, Image[] images, int fromWidth, int toWidth, int wideColor, int narrowColor, int narrowLimit, int wideLimit, int depthScale) {
        int offset = 0;
        int row = 0;
        // (518 - 22) / 4 + 1 = 125 iterations, one image each, so the images array must have that
        // many slots.
        for (int width = fromWidth; width <= toWidth; width += 4) {
            int blend = 0;
            int tint = 0;
            if (width >= wideLimit) {
                // The shift applies after the subtraction, so blend rises from 0 at wideLimit to
                // 256 at toWidth: with wideLimit 400 and width 460, it is (60 << 8) / 118 = 130.
                blend = (width - wideLimit << 8) / (toWidth - wideLimit);
                tint = wideColor;
            } else if (width <= narrowLimit) {
                // Both differences are negative, so blend is 0 at narrowLimit and rises to 256 at
                // fromWidth. Widths between the two limits keep blend and tint at 0.
                blend = (width - narrowLimit << 8) / (fromWidth - narrowLimit);
                tint = narrowColor;
            }
            int depth;
            int textureRow;
            // Narrower rows are treated as farther away: width 256 gives depth 1000, and with a
            // depthScale of 500 that is texture row 30, which wraps to 14 of the 16.
            int sourceRow = (textureRow = (depth = 256000 / width) * 15 / depthScale) % 16;
            scaleRow(pixels, rowBuffer, width, sourceRow, 1, tint, blend);
            // Each image is one pixel high and width pixels wide, made from rowBuffer without
            // alpha, so rowBuffer needs at least 518 ints.
            images[row++] = Image.createRGBImage(rowBuffer, width, 1, false);
        }
    }
}
