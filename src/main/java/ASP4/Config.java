package ASP4;

/** Race tables indexed by the stage kind (stageParams[4], -1 read as 0) and by milestone. */
final class Config {
    /** Per stage kind: the kind and the sprite sheet kept for it (19 up to 19 + extraSpriteCount - 1). */
    static final int[][] divertTable = { { 0, 19 }, { 1, 19 }, { 2, 19 } };
    /** Sheets loaded from id 19 on by menu step 17. */
    static final int extraSpriteCount = 1;
    /** Per milestone: column 3 is the distance stage that fires it; rows 4 to 9 are the events' bonus slots. */
    static final int[][] achievementTable = { { 0, 0, 0, 5 }, { 1, 0, 0, 10 }, { 2, 0, 0, 20 }, { 3, 0, 0, 29 },
            { 4, 0, 0, 30 }, { 5, 0, 0, 30 }, { 6, 0, 0, 30 }, { 7, 0, 0, 30 }, { 8, 0, 0, 30 }, { 9, 0, 0, 30 } };
}
