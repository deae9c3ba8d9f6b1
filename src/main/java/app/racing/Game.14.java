/*
 * Runs the racing game's level flow on one canvas: loading a level in steps with a cutscene or
 * hint, the pre-race countdown, and the result and end screens that follow a race. Almost all
 * state is static, so the static draw and update methods read and write the same fields as the
 * instance methods. The loading steps in updateIntroState fill the sprites array that the draw
 * methods then use. After a race, checkRecords lowers per-difficulty bests in statValues, which
 * drawResultScreen then shows, and releaseAssets drops the stage's sprite sets again so they can
 * be collected.
 */
package app.racing;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The only instance field shown is finished; everything else is shared static state, so all
 * instances see the same game.
 */
public final class Game extends Canvas
implements Runnable {

    /**
     * Each difficulty owns a block of five longs in statValues starting at 17 + 5 * difficulty3,
     * and lower is better because a value is only stored when it is smaller. For example,
     * difficulty3 = 2 uses 27 for saveTime, 28 for enemiesLeft, 29 for soundStart and 30 for
     * bonusPoints.
     */
    private void checkRecords() {
        // Once more than 10000 ms have passed, the bests are lowered on every call, even with no
        // key pressed.
        if(this.elapsedMillis > 10000L) {
            if(saveTime < statValues[17 + 5 * difficulty3]) statValues[17 + 5 * difficulty3] = saveTime;
            if(enemiesLeft < statValues[18 + 5 * difficulty3]) statValues[18 + 5 * difficulty3] = enemiesLeft;
            if(bonusPoints < statValues[20 + 5 * difficulty3]) statValues[20 + 5 * difficulty3] = bonusPoints;
            if(soundStart < statValues[19 + 5 * difficulty3]) statValues[19 + 5 * difficulty3] = soundStart;
        }
        // A key in mask 0x80810 also stores the bests, so they are kept if the key comes before
        // the 10 s mark, and only then leaves the screen through advanceLevel and resetTimers.
        if((keyState & 0x80810) != 0) {
            if(saveTime < statValues[17 + 5 * difficulty3]) statValues[17 + 5 * difficulty3] = saveTime;
            if(enemiesLeft < statValues[18 + 5 * difficulty3]) statValues[18 + 5 * difficulty3] = enemiesLeft;
            if(bonusPoints < statValues[20 + 5 * difficulty3]) statValues[20 + 5 * difficulty3] = bonusPoints;
            if(soundStart < statValues[19 + 5 * difficulty3]) statValues[19 + 5 * difficulty3] = soundStart;
            advanceLevel();
            resetTimers();
        }
    }

    /**
     * Draws the level scene under a panel, then a table with labels at the left, this race's
     * values at x = 140 and the stored bests at x = 200, all taken from the block 17 + 5 *
     * difficulty3 that checkRecords fills.
     */
    private static void drawResultScreen(final Graphics graphics) {
        SpriteSet.setGraphics(graphics);
        paintLevel(graphics);
        drawScene(graphics, false);
        graphics.setClip(0, 0, 240, 320);
        drawGauge(graphics, 1, 0, 180, 160, false, false);
        short[] titleLines = sprites[2].breakLines(textBytes(543), 196);
        sprites[2].drawLines(SpriteSet.getGraphics(), textBytes(543), titleLines, 120, 95, 0, -1, 3);
        SpriteSet.textMode = 0;
        try {
            final int savedPalette = sprites[1].currentPalette;
            sprites[1].drawString(new String(textBytes(548), "UTF-8"), 140, 125, 3);
            sprites[1].drawString(new String(textBytes(549), "UTF-8"), 200, 125, 3);
            sprites[1].drawString(new String(textBytes(110), "UTF-8"), 10, 140, 6);
            // A new best blinks with palette 11 during the first 250 ms of every 500 ms:
            // elapsedMillis 1240 gives 240, highlighted, while 1300 gives 300, normal.
            if(Game.saveTime < Game.statValues[17 + 5 * difficulty3] && Game.elapsedMillis % 500L < 250L) {
                Game.sprites[1].setPalette(11);
            }
            sprites[1].drawString(new String(textBytes(556), "UTF-8"), 20, 155, 6);
            sprites[1].drawString(formatTime(Game.saveTime, false), 140, 155, 3);
            // The palette is restored right after the current value, so the best column is always
            // drawn in the normal palette.
            Game.sprites[1].setPalette(savedPalette);
            // A slot still holding 360000000 is shown as a dash instead of a time.
            sprites[1].drawString((Game.statValues[17 + 5 * difficulty3] == 360000000L) ? "-" : formatTime(Game.statValues[17 + 5 * difficulty3], false), 200, 155, 3);
            // Only level 56 gets the extra row for slot 19, the soundStart value.
            if(Game.levelIndex == 56) {
                if(Game.soundStart < Game.statValues[19 + 5 * difficulty3] && Game.elapsedMillis % 500L < 250L) {
                    Game.sprites[1].setPalette(11);
                }
                sprites[1].drawString(new String(textBytes(565), "UTF-8"), 20, 170, 6);
                sprites[1].drawString(formatTime(Game.soundStart, false), 140, 170, 3);
                Game.sprites[1].setPalette(savedPalette);
                sprites[1].drawString((Game.statValues[19 + 5 * difficulty3] == 360000000L) ? "-" : formatTime(Game.statValues[19 + 5 * difficulty3], false), 200, 170, 3);
            }
            // Resets the palette once more, because the level-56 block is skipped on other levels.
            Game.sprites[1].setPalette(savedPalette);
            if(Game.enemiesLeft < Game.statValues[18 + 5 * difficulty3] && Game.elapsedMillis % 500L < 250L) {
                Game.sprites[1].setPalette(11);
            }
            // The label is wrapped to 95 pixels and may take several lines, while the value is
            // drawn once at the first line's y.
            short[] enemyLines = sprites[1].breakLines(textBytes(545), 95);
            sprites[1].drawLines(SpriteSet.getGraphics(), textBytes(545), enemyLines, 10, 192, 0, -1, 6);
            sprites[1].drawString("" + Game.enemiesLeft, 140, 192, 3);
            Game.sprites[1].setPalette(savedPalette);
            // For the enemy and bonus rows, 999999 in the slot is shown as a dash.
            sprites[1].drawString((Game.statValues[18 + 5 * difficulty3] == 999999L) ? "-" : ("" + Game.statValues[18 + 5 * difficulty3]), 200, 192, 3);
            if(Game.bonusPoints < Game.statValues[20 + 5 * difficulty3] && Game.elapsedMillis % 500L < 250L) {
                Game.sprites[1].setPalette(11);
            }
            short[] bonusLines = sprites[1].breakLines(textBytes(546), 90);
            sprites[1].drawLines(SpriteSet.getGraphics(), textBytes(546), bonusLines, 10, 222, 0, -1, 6);
            // The current bonus goes through formatScore, but the stored best in the right column
            // is printed as a raw number.
            sprites[1].drawString("" + formatScore((long) Game.bonusPoints), 140, 222, 3);
            Game.sprites[1].setPalette(savedPalette);
            if(Game.statValues[20 + 5 * difficulty3] == 999999L) {
                sprites[1].drawString("-", 200, 222, 3);
            }
            else {
                sprites[1].drawString("" + Game.statValues[20 + 5 * difficulty3], 200, 222, 3);
            }
        }
        catch(Exception ex) {}
        // An exception in the text block, such as from a UTF-8 decode, silently drops the
        // remaining rows, but the footer and HUD are still drawn.
        drawFooter(graphics, buttonA, buttonB);
        drawHud(graphics);
    }

    /**
     * Waits for a key in mask 0x80810, then pays 10 cash per full 1000 of bonusPoints2 and moves
     * on: 2750 gives 2 * 10 = 20 cash, and anything below 1000 gives nothing.
     */
    private void updateScoreTimer() {
        if(System.currentTimeMillis() - this.lastFrameTicks > 1000L &&
                System.currentTimeMillis() - this.lastFrameTicks <= 21000L) {
            System.currentTimeMillis();
        }
        if((keyState & 0x80810) != 0) {
            if(bonusPoints2 > 0L) {
                addCash(10 * (int) (bonusPoints2 / 1000L));
            }
            advanceLevel();
        }
    }

    /**
     * Draws the post-race panel with the race time, the cash reward, an optional offer line and,
     * in mode 9, medal icons. It sets flagM each time it paints.
     */
    private static void drawEndScreen(final Graphics graphics) {
        SpriteSet.setGraphics(graphics);
        graphics.setClip(0, 0, 240, 320);
        paintLevel(graphics);
        drawScene(graphics, false);
        graphics.setClip(0, 0, 240, 320);
        drawGauge(graphics, 1, 0, 130, 160, false, false);
        short[] titleLines = sprites[2].breakLines(textBytes(48), 196);
        sprites[2].drawLines(SpriteSet.getGraphics(), textBytes(48), titleLines, 120, 117, 0, -1, 3);
        SpriteSet.textMode = 0;
        try {
            // 999 ms is added before formatting; for example 61001 ms becomes 62000.
            final String s = formatTime(raceTime + 999L, false);
            // The reward shown uses the same rule updateScoreTimer pays out: 10 per full 1000 of
            // bonusPoints2.
            final String s2 = " " + (bonusPoints2 / 1000L * 10L);
            sprites[1].drawString(new String(textBytes(110), "UTF-8") + s, 60, 145, 17);
            sprites[1].drawString(new String(textBytes(563), "UTF-8") + s2, 180, 145, 17);
            // Shown only while bought is false; the price is 2000 * (difficulty3 + 1), for example
            // 6000 at difficulty3 = 2.
            if(!bought) {
                sprites[1].drawString(new String(textBytes(49), "UTF-8") + " " + adjustText(formatScore((long) (2000 * (difficulty3 + 1)))), 120, 160, 17);
            }
        }
        catch(Exception ex) {}
        if(Game.gameMode == 9) {
            // Shift the medal icons right when an alert icon is shown
            int n = 0;
            // Uses sprite set 22 + alertLevel - 1, so alertLevel 1 draws from sprites[22];
            // alertLevel is expected to be at least 1 whenever hitCount is positive.
            if(hitCount > 0) {
                Game.sprites[22 + alertLevel - 1].drawFrame(graphics, 0, 90, 175, 0);
                n = 30;
            }
            // A level not yet achieved always shows frame 28, and with bossActive frame 29 blinks
            // over it on the 500 ms cycle; an achieved level shows both frames steadily.
            if(!achievedFlags[Game.levelIndex]) {
                if(!bossActive) {
                    Game.sprites[10].drawFrame(graphics, 28, 120 + n, 175, 0);
                }
                else {
                    Game.sprites[10].drawFrame(graphics, 28, 120 + n, 175, 0);
                    if(Game.elapsedMillis % 500L < 250L) {
                        Game.sprites[10].drawFrame(graphics, 29, 120 + n, 175, 0);
                    }
                }
            }
            else {
                Game.sprites[10].drawFrame(graphics, 28, 120 + n, 175, 0);
                Game.sprites[10].drawFrame(graphics, 29, 120 + n, 175, 0);
            }
        }
        drawFooter(graphics, buttonA, buttonB);
        drawHud(graphics);
        // This is the same flag drawMainScreen checks before drawing the loading bar.
        flagM = true;
    }

    /**
     * Runs the countdown before state 14, with nothing happening in the first 1000 ms. A key in
     * mask 0x80810 starts a 500 ms timer in counterG if none is running. Each frame, textOffsetX
     * grows by 2560 and the timer drops by frameDelta, so with frameDelta 100 the timer lasts five
     * frames.
     */
    private static void updateCountdown() {
        logoImage = null;
        Game.activeCount = 2;
        if(Game.elapsedMillis < 1000L) {
            return;
        }
        if((keyState & 0x80810) != 0x0 && Game.counterG <= 0) {
            Game.counterG = 500;
        }
        // While flagR is false the text keeps moving even without a timer running.
        if(Game.counterG > 0 || !Game.flagR) {
            Game.textOffsetX += 2560;
            Game.counterG = (int) (Game.counterG - Game.frameDelta);
            // The state changes only after textOffsetX has passed -1280; until then counterG is
            // held at 1, so the next frame enters this branch again.
            if(Game.counterG <= 0 || !Game.flagR) {
                if(Game.textOffsetX > -1280) {
                    setGameState(14);
                    return;
                }
                Game.counterG = 1;
            }
        }
    }

    /**
     * Draws the pre-race screen. For the first 600 ms with a hint pending, the panel's fourth
     * argument slides from 160 - 600 / 16 = 123 at t = 0 up to 160, for example 150 at t = 440.
     * After that, creditsText is cleared and the panel stays at 160.
     */
    private static void drawIntroScreen(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(background, 0, 0, 0);
        if(Game.creditsText != null && Game.elapsedMillis < 600L) {
            drawGauge(graphics, 1, 0, 100, (int) (160L - (600L - Game.elapsedMillis) / 16L), true, false);
        }
        else {
            Game.creditsText = null;
            drawGauge(graphics, 1, 0, 100, 160, false, false);
        }
        // The player is drawn only while the countdown timer runs.
        if(Game.counterG > 0) {
            players[0].draw(graphics, false);
        }
        drawHud(graphics);
        drawHud2(graphics);
        // Text appears only once the timer has run out and at least a second has passed.
        if(Game.counterG <= 0 && Game.elapsedMillis >= 1000L) {
            SpriteSet.setGraphics(graphics);
            if(gameMode == 9 || gameMode == 10) {
                SpriteSet.textMode = 0;
                Game.sprites[2].setFontStyle(0);
                try {
                    // In modes 9 and 10 the title is text 94 + difficulty3, and the stage number
                    // is levelIndex % 7 + 1, so levelIndex 10 shows 4; level 56 is shown as 8.
                    final String s = new String(textBytes(94 + Game.difficulty3), "UTF-8");
                    short[] lines = Game.sprites[2].breakLines(s.getBytes("UTF-8"), 200);
                    Game.sprites[2].drawLines(graphics, s.getBytes("UTF-8"), lines, 120, 151, 0, -1, 3);
                    SpriteSet.textMode = 0;
                    if(Game.levelIndex == 56) {
                        Game.sprites[1].drawString(new String(textBytes(103), "UTF-8") + " 8", 120, 169, 3);
                    }
                    else {
                        Game.sprites[1].drawString(new String(textBytes(103), "UTF-8") + " " + (Game.levelIndex % 7 + 1), 120, 169, 3);
                    }
                }
                catch(Exception ex) {}
            }
            else {
                SpriteSet.textMode = 0;
                try {
                    // Other modes pick a text id by mode; modes with no case, such as 4, keep the
                    // starting id 151.
                    int n = 151;
                    switch (gameMode) {
                        case 0: {
                            n = 393;
                            break;
                        }
                        case 1: {
                            n = 396;
                            break;
                        }
                        case 2: {
                            n = 397;
                            break;
                        }
                        case 3: {
                            n = 392;
                            break;
                        }
                        case 5: {
                            n = 398;
                            break;
                        }
                        case 8: {
                            n = 521;
                            break;
                        }
                    }
                    Game.sprites[2].drawString(new String(textBytes(n), "UTF-8"), 120, 160, 3);
                }
                catch(Exception ex2) {}
                SpriteSet.textMode = 0;
            }
            drawFooter(graphics, Game.buttonA, Game.buttonB);
        }
    }

    /**
     * Sets palettes and reloads sprite sets 8 and 10 for stage style n. Style 10 uses palette 8
     * for sets 1 and 2, palette 9 for sets 5 and 6, and palette[0] as the panel colour. Style 8
     * leaves set 1 unchanged. Every other style uses n throughout and turns on blankBackground.
     * The loadSprite calls sit between loadResource("/d1") and releaseResource, and n indexes
     * palette, so it must be within that array.
     */
    private static void loadStage(final int n) {
        if(n == 10) {
            blankBackground = false;
            sprites[1].sheet = null;
            sprites[1].loadPalette(8);
            sprites[1].setPalette(8);
            sprites[2].sheet = null;
            sprites[2].loadPalette(8);
            sprites[2].loadPalette(9);
            sprites[2].setPalette(8);
            panelColor = palette[0];
            sprites[5].sheet = null;
            sprites[5].loadPalette(9);
            sprites[5].setPalette(9);
            sprites[6].sheet = null;
            sprites[6].loadPalette(9);
            sprites[6].loadPalette(10);
            sprites[6].setPalette(9);
            loadResource("/d1", true);
            sprites[8] = null;
            loadSprite(8, 8);
            sprites[8].setPalette(10);
            sprites[10] = null;
            loadSprite(10, 10);
            sprites[10].setPalette(8);
        }
        else if(n == 8) {
            blankBackground = false;
            sprites[2].sheet = null;
            sprites[2].loadPalette(8);
            sprites[2].setPalette(8);
            panelColor = palette[n];
            sprites[5].sheet = null;
            sprites[5].loadPalette(n);
            sprites[5].setPalette(n);
            sprites[6].sheet = null;
            sprites[6].loadPalette(n);
            sprites[6].setPalette(n);
            loadResource("/d1", true);
            sprites[8] = null;
            loadSprite(8, 8);
            sprites[8].setPalette(n);
            sprites[10] = null;
            loadSprite(10, 10);
            sprites[10].setPalette(n);
        }
        else {
            blankBackground = true;
            sprites[1].sheet = null;
            sprites[1].loadPalette(n);
            sprites[1].setPalette(n);
            sprites[2].sheet = null;
            sprites[2].loadPalette(n);
            sprites[2].setPalette(n);
            panelColor = palette[n];
            sprites[5].sheet = null;
            sprites[5].loadPalette(n);
            sprites[5].setPalette(n);
            sprites[6].sheet = null;
            sprites[6].loadPalette(n);
            sprites[6].setPalette(n);
            loadResource("/d1", true);
            sprites[8] = null;
            loadSprite(8, 8);
            sprites[8].setPalette(n);
            sprites[10] = null;
            loadSprite(10, 10);
            sprites[10].setPalette(n);
        }
        releaseResource();
    }

    // Loads the level one step per call; step 15 waits for the player to continue
    private void updateIntroState() {
        // delayTicks rises by one per call and stops at 15, so each case runs once in order; case
        // 0 is reached only if delayTicks starts at -1, and steps 12 and 13 just let frames pass.
        if(Game.delayTicks != 15) {
            ++delayTicks;
        }
        switch (Game.delayTicks) {
            case 0: {
                Game.cutsceneFrame = -1;
                // cameraX keeps the difficulty index until step 6 passes it to buildTitleImage.
                Game.cameraX = Game.difficulty3;
                Game.slideOffset = -240;
                finished = false;
                lockImage = null;
                Game.flagM = true;
                break;
            }
            case 1: {
                Game.releaseSprites();
                Game.unloadMenuImages();
                Game.unloadSoundGroup(0);
                Game.sprites[62] = null;
                // Column 3 of the difficulty's levelData row picks the stage style for loadStage.
                Game.loadStage(Game.levelData[Game.difficulty3][3]);
                Game.flagM = true;
                loadResource("/si", true);
                Game.sprites[63] = null;
                loadSprite(63, 16);
                Game.releaseResource();
                break;
            }
            case 2: {
                // Step 2 reopens "/si", and it stays open for the loadSprite calls of steps 3 to 6
                // until step 7 releases it and opens "/si1".
                loadResource("/si", true);
                loadSprite(15, 3);
                loadSprite(16, 4);
                loadSprite(53, 6);
                loadSprite(59, 12);
                // From here cutsceneFrame holds the random pick, so drawMainScreen starts drawing
                // the cutscene behind the loading steps.
                Game.cutsceneFrame = Game.randomInt(33);
                break;
            }
            case 3: {
                loadSprite(47, 0);
                loadSprite(48, 1);
                loadSprite(49, 2);
                loadSprite(53, 6);
                loadSprite(55, 8);
                loadSprite(54, 7);
                break;
            }
            case 4: {
                loadSprite(61, 14);
                break;
            }
            case 5: {
                loadSprite(64, 17);
                loadSprite(62, 15);
                break;
            }
            case 6: {
                loadSprite(65, 18);
                Game.background2 = buildTitleImage(Game.cameraX);
                break;
            }
            case 7: {
                releaseResource();
                loadResource("/si1", true);
                loadSprite(69, 2);
                loadSprite(76, 9);
                loadSprite(71, 4);
                loadSprite(78, 10);
                loadSprite(67, 0);
                loadSprite(68, 1);
                loadSprite(73, 6);
                loadSprite(75, 8);
                loadSprite(77, 10);
                loadSprite(80, 13);
                loadSprite(81, 14);
                loadSprite(83, 16);
                loadSprite(86, 19);
                loadSprite(87, 20);
                loadSprite(88, 21);
                break;
            }
            // Step 8 only opens "/si2"; step 9 loads from it, closes it and starts sound group 2.
            case 8: {
                releaseResource();
                loadResource("/si2", true);
                break;
            }
            case 9: {
                loadSprite(97, 5);
                loadSprite(98, 6);
                releaseResource();
                playSoundGroup(2);
                break;
            }
            case 10: {
                if(Game.logoImage == null) {
                    loadLogoImage(0);
                    break;
                }
                break;
            }
            case 11: {
                startLevel(Game.levelIndex);
                break;
            }
            case 14: {
                // Mode 10 never gets a hint, and mode 9 gets one only when hintsEnabled is set.
                if(Game.gameMode != 10 && (Game.gameMode != 9 || Game.hintsEnabled)) {
                    int textId = -1;
                    // The hint depends on the stage within its group of seven. In modes 9 and 10
                    // it is 401 + 3 * levelData[difficulty3][0], plus 1 on the fourth stage; for
                    // example, column 0 = 2 on the fourth stage gives 408. Other modes use 489 + 2
                    // * gameMode on the first stage, for example 495 in mode 3.
                    switch (Game.levelIndex % 7) {
                        case 0: {
                            if(Game.gameMode != 9 && Game.gameMode != 10) {
                                textId = 489 + Game.gameMode * 2;
                                break;
                            }
                            textId = 401 + Game.levelData[Game.difficulty3][0] * 3;
                            break;
                        }
                        case 3: {
                            textId = 401 + Game.levelData[Game.difficulty3][0] * 3 + 1;
                            break;
                        }
                        case 7: {
                            if(Game.gameMode == 9) {
                                textId = 401 + Game.levelData[Game.difficulty3][0] * 3 + 2;
                                break;
                            }
                            if(Game.difficulty3 == 0) {
                                textId = 489 + Game.gameMode * 2;
                            }
                            break;
                        }
                    }
                    // finished true means no hint page follows; a hint clears it, but a missing
                    // logo image sets it again.
                    finished = true;
                    if(textId >= 0) {
                        Game.creditsText = getText(textId);
                        finished = false;
                    }
                    if(Game.logoImage == null) {
                        finished = true;
                    }
                }
                else {
                    finished = true;
                }
                Game.adShown = true;
                System.gc();
                break;
            }
            case 15: {
                // With cheatEnabled, keys in 0x80 and 0x200 step cutsceneFrame back and forth,
                // wrapping within 0 to 37.
                if(Game.cheatEnabled) {
                    if((keyState & 0x80) != 0x0) {
                        --Game.cutsceneFrame;
                        if(Game.cutsceneFrame < 0) {
                            Game.cutsceneFrame = 37;
                        }
                    }
                    if((keyState & 0x200) != 0x0) {
                        ++Game.cutsceneFrame;
                        if(Game.cutsceneFrame >= 38) {
                            Game.cutsceneFrame = 0;
                        }
                    }
                }
                // A key in 0x810 ends the cutscene, and the exit below runs in the same call.
                if(Game.cutsceneFrame >= 0 && (keyState & 0x810) != 0x0) {
                    Game.cutsceneFrame = -1;
                }
                if(Game.cutsceneFrame == -1) {
                    Game.flagM = false;
                    // Without a hint, the flow goes straight to state 16. With one, it goes to
                    // state 15 with phase 16, flagR set for updateCountdown and the logo loaded.
                    // Both paths set all dirty flags to 255 and start sound lives2.
                    final int n = finished ? 16 : 15;
                    if(!finished) {
                        Game.phase = 16;
                        Game.flagR = true;
                        if(Game.logoImage == null) {
                            loadLogoImage(0);
                        }
                        setGameState(n);
                    }
                    else {
                        setGameState(n);
                    }
                    Game.dirtyFlags = 255;
                    SoundManager.play(Game.lives2, -1);
                }
                break;
            }
        }
    }

    private static void loadLogoImage(final int n) {
        // A different index below 7 replaces the cached image, and a missing image is always
        // retried; after a failed load logoImage stays null, so the next call tries again.
        if((Game.fillByte != n && n < 7) || Game.logoImage == null) {
            Game.logoImage = null;
            try {
                Game.logoImage = Image.createImage("/BLB2/h" + n);
            }
            catch (Exception ex) {}
            Game.fillByte = (byte) n;
        }
    }

    private static void drawMainScreen(final Graphics graphics) {
        // Nothing is drawn before the first loading step.
        if(Game.delayTicks < 0) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(132387);
        graphics.fillRect(0, 0, 240, 320);
        if(Game.cutsceneFrame >= 0) {
            drawCutsceneFrame(graphics);
        }
        // At step 15 the prompt, text 104, blinks every 500 ms under the cutscene, and the loading
        // bar is skipped.
        if(Game.cutsceneFrame >= 0
        && Game.delayTicks == 15) {
            if(toggleBlink(500L)) {
                Game.sprites[1].drawString(getText(104), 120, 300, 3);
            }
            return;
        }
        if(Game.flagM) {
            // Shows progress as delayTicks out of 14.
            drawLoadingBar(graphics, Game.delayTicks, 14);
        }
    }

    // Flips the blink state once per interval and returns it
    private static boolean toggleBlink(final long n) {
        // lastKeyTime serves as the clock and lastSpawnTime as the time of the last flip: with n =
        // 500, lastKeyTime 1600 and lastSpawnTime 1000 it flips and stores 1600. The state changes
        // only when lastKeyTime moves on.
        if(lastKeyTime - lastSpawnTime >= n) {
            Game.fadeDone = !Game.fadeDone;
            lastSpawnTime = lastKeyTime;
        }
        return Game.fadeDone;
    }

    /**
     * Clears level data and drops the buffers and the stage sprite sets that updateIntroState
     * loads, so they can be collected; the loading steps must run again before these sets are
     * drawn.
     */
    private static void releaseAssets() {
        clearLevel();
        clearLevelData();
        clearStage();
        Game.background2 = null;
        Game.backBuffer = null;
        Game.backGraphics = null;
        Game.sprites[64] = null;
        Game.activeMenu = null;
        Game.sprites[55] = null;
        Game.sprites[18] = null;
        Game.sprites[47] = null;

        Game.sprites[77] = null;
        Game.sprites[84] = null;
        Game.sprites[63] = null;
        Game.sprites[94] = null;
        Game.sprites[53] = null;
        Game.sprites[68] = null;

        Game.sprites[60] = null;
        Game.sprites[61] = null;
        Game.sprites[56] = null;
        Game.sprites[57] = null;
        Game.sprites[58] = null;
        Game.sprites[59] = null;
        Game.sprites[71] = null;
        Game.sprites[76] = null;
        Game.sprites[75] = null;
        Game.sprites[73] = null;
        Game.sprites[48] = null;
        Game.sprites[69] = null;
        Game.sprites[49] = null;
        Game.sprites[62] = null;
        Game.sprites[77] = null;
        Game.sprites[80] = null;
        Game.sprites[81] = null;
        Game.sprites[97] = null;
        Game.sprites[98] = null;
        Game.sprites[83] = null;
        Game.sprites[92] = null;
        Game.sprites[82] = null;
        Game.sprites[86] = null;
        Game.sprites[87] = null;
        Game.sprites[88] = null;
        Game.sprites[78] = null;
    }

    static int tickCount = 0;
    static int frameCount = 0;
    static boolean started = false;
    static byte loadStep;
    static byte[] saveData;
    static boolean[] achievedFlags;
    static boolean[] unlockedLevels;
    static int menuCursor;
    static int gameState;
    static int levelIndex;
    static int menuIndex;
    static Player[] players;
    /**
     * Indexed sprite sets; sets 1 and 2 draw all the text shown here.
     */
    static SpriteSet[] sprites;
    static int cameraX;
    static int scrollY;
    static byte gameMode;
    static boolean hintsEnabled;
    static int phase;
    static long bonusPoints2;
    static long lastFrameTicks;
    static boolean bought;
    static Image lockImage;
    static int keyState;
    static int posX;
    static int posY;
    static int posZ;
    static Image background;
    static Graphics backgroundGraphics;
    static Image backBuffer;
    static Graphics backGraphics;
    static int fadeStep;
    static int activeCount;
    static int dirtyFlags;
    static short[] textIndex;
    static int stageTimer;
    static int levelTimer;
    /**
     * Per-difficulty best values, five per difficulty from index 17; 360000000 in a time slot and
     * 999999 in the enemy and bonus slots are shown as a dash.
     */
    static long[] statValues;
    static long raceTime;
    static int nextLevel;
    static long saveTime;
    static int enemiesLeft;
    static int bonusPoints;
    static long soundStart;
    static long lastKeyTime;
    /**
     * Drives the 500 ms blink cycles and the one-second waits on each screen.
     */
    static long elapsedMillis;
    static long frameDelta;
    static short[][][] mapData;
    static boolean bossActive;
    static int hitCount;
    static int scoreCounter;
    static int countdown;
    static int introCounter;
    static int lives2;
    static int alertLevel;
    static int menuTimer;
    static SpriteSet activeMenu;
    static int spriteCount;
    static Image background2;
    /**
     * Selects the levelData row and the record block in statValues.
     */
    static int difficulty3;
    static int textOffsetX;
    static boolean fadeDone;
    static long lastSpawnTime;
    static int slideOffset;
    /**
     * Set at loading step 14 and read at step 15 to pick state 16 or 15.
     */
    boolean finished;
    static boolean blankBackground;
    static int[] palette;
    static int panelColor;
    /**
     * Loading step, from -1 up to 15, where it stays until the player continues.
     */
    static int delayTicks;
    static boolean flagM;
    /**
     * -1 means no cutscene is drawn.
     */
    static int cutsceneFrame;
    /**
     * One row per difficulty3: column 0 selects the hint group and column 3 the stage style.
     */
    static int[][] levelData;
    static boolean cheatEnabled;
    /**
     * Countdown timer in milliseconds, lowered by frameDelta.
     */
    static int counterG;
    static boolean flagR;
    static boolean adShown;
    static int buttonA;
    static int buttonB;
    /**
     * Pending hint text; while it is set, the intro panel slides in.
     */
    static String creditsText;
    static Image logoImage;
    /**
     * Index of the cached logoImage.
     */
    static byte fillByte;

}
