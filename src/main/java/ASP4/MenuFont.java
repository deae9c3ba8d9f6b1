package ASP4;

/** Weather effect sizes by effect level 0 to 4: particles (of 150) and the perspective sprites among them (of 15). */
final class MenuFont {
    static final int[] particleCounts = { 0, 40, 80, 100, 150 };
    static final int[] spriteCounts = { 0, 4, 8, 10, 15 };
}
