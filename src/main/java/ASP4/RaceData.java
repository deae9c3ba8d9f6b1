package ASP4;

/** Points for a mode 5 win, by event (stageParams[3]). */
final class RaceData {
    static final int[] rewards = { 1000, 1500, 2000, 2500, 3000, 4000 };
}
