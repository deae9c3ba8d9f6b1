package BLB2;

/**
 * Sound slots loaded together from /snd (Game.playSoundGroup / unloadSoundGroup): group 0 the menu
 * music and jingles, group 1 the effects, group 2 the level tune, whose id Game shifts by the
 * level's entry into slots 15 to 21.
 */
final class SoundIds
{
    static final int[][] groups = {
        { 12, 13, 14 },
        { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 },
        { 15 }
    };
}
