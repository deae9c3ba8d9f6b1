/*
 * Game is one static-state Canvas whose code here handles losing a life, redrawing the play scene
 * with a top-down reveal, and a queue of up to ten hint messages drawn in bordered boxes. It also
 * sets starting lives per game mode and runs the world-selection screen. All members share the
 * static fields, so calls must happen in order. queueMessage fills parallel arrays,
 * showPendingMessage switches state, updateMessages counts time and pops the head entry, and
 * drawMessage paints that head. On the world screen, enterWorldSelect resets slide state,
 * updateWorldSelect reads keyState each frame, and drawWorldSelect turns selectionTime,
 * controlMode and panelX into a sliding info panel.
 */
package app.racing;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    static int loadStep = 0;
    static boolean started = false;
    /**
     * Progress count from before the latest clear; updateWorldSelect compares it with
     * currentProgress against progressThresholds to detect a rank change.
     */
    static byte previousProgress;
    /**
     * Progress levels read in index order; the highest index whose value the progress reaches is
     * treated as the rank, and index 0 also gates the one-time unlock notice.
     */
    static byte[] progressThresholds;
    static boolean[] completedLevels;
    static boolean[] roundFlags;
    static Random random;
    static boolean inputLocked;
    static int worldIndex;
    static int worldCount;
    static int coinCount;
    static int levelIndex;
    static SpriteSet[] sprites;
    static Vehicle[] vehicles;
    static int vehicleCount;
    static byte lives;
    static byte presetLives;
    static byte gameMode;
    static long savedTime;
    static boolean playerActive;
    static byte levelType;
    static int keyState;
    static int previousKeys;
    static int heldKeys;
    static Graphics bufferGraphics;
    static Image panelImage;
    static int dirtyFlags;
    static int scrollOffset;
    /**
     * Per-world progress indexed by selection index; a value of 0 makes that world locked on the
     * selection screen and blocks confirming it.
     */
    static short[] worldProgress;
    static int bonusCount;
    static int deathCount;
    static long stateTime;
    static long frameTime;
    static int selectedItem;
    static int menuScroll;
    static int menuSize;
    static int[] menuItems;
    static int menuOffset;
    static short activeLayer;
    static Actor[] actors;
    static int actorCount;
    static Unit[] units;
    static int unitCount;
    /**
     * Reveal state used by drawScene: while revealing, the visible band is 39 + revealStep * 10
     * pixels tall and ends once revealStep passes revealLimit.
     */
    static int revealLimit;
    static boolean revealing;
    static int revealStep;
    static Actor[] markers;
    static int markerCount;
    static int bonusLevel;
    static int roundScore;
    static int animFrame;
    static int maze;
    /**
     * Selection-screen mode: 0 or more while a cleared-world celebration runs, -1 for normal
     * browsing and -2 while the unlock notice is shown.
     */
    static int lastCleared;
    static int nextState;
    static int messageCount;
    /**
     * Queue of up to ten boxes, each {x, y, width, height, laid-out text height}, with the head
     * entry at index 0.
     */
    static int[][] messageBoxes;
    /**
     * Indexed by text id rather than queue position, so each id is queued at most once until
     * resetMessages runs.
     */
    static boolean[] messageShown;
    static Actor[] messageActors;
    static String[] messageTexts;
    static boolean messagesReset;
    static boolean hintsSuppressed;
    static int currentProgress;
    /**
     * Direction of the last selection change: -1 after the bits in 0x404, 1 after the bits in
     * 0x1008, and 0 after entering the screen.
     */
    static int controlMode;
    /**
     * Horizontal position of the world info panel; 33 is its rest position, and -200 and 400 are
     * the off-screen limits used while sliding.
     */
    static int panelX;
    static int fadeTimer;
    static int previousSelection;
    /**
     * Timestamp of the last selection change; drawWorldSelect measures the 500 ms slide-out and
     * slide-in phases from it.
     */
    static long selectionTime;
    static boolean showHint;
    static boolean unlockShown;
    static int menuTicks;
    /**
     * Selection index over worldPositions; navigation skips indices 4 to 6, so after 3 comes 7.
     */
    static int selectedWorld;
    static boolean newUnlock;
    /**
     * Maps a selection index to the frame index drawn from sprites 44 and 46 and to the row of
     * worldPositions.
     */
    static int[] worldOrder;
    static int[][] worldPositions;
    static int roundNumber;
    static int footerColor;
    static boolean leavingMenu;
    static boolean cheatEnabled;
    static int[] mainMenu;
    static int arrowOffset;
    static int[] cheatMenu;
    static int[] currentMenu;
    /**
     * Milliseconds left before the head message is dropped; it counts down by frameTime and is
     * positive only after a dismiss key.
     */
    static int dismissTimer;
    static boolean returning;
    static int fadeLevel;
    /**
     * Frames since the message state started taking input, capped at 10; dismissing needs at least
     * 9.
     */
    static int messageAge;
    static Image headerImage;
    static Image previewImage;

    /**
     * lives is a byte, so the <= 0 test also catches a count already below zero. The end state is
     * only requested through nextState, and the sound plays whether or not lives remain.
     */
    static void loseLife() {
        deathCount++;
        playerActive = false;
        lives--;
        dirtyFlags |= 4;
        if (lives <= 0) {
            nextState = 3;
        }
        SoundManager.play(10, 1);
    }

    /**
     * With redrawUnits true, every unit is marked dirty so all are repainted and actor layers are
     * skipped. Otherwise units draw with their own dirty state, followed by actor layers. Expired
     * units with lifetime 0 are nulled in place after their last draw, and unitCount is not
     * lowered, so every loop must skip null slots.
     */
    private static void drawScene(Graphics graphics, boolean redrawUnits) {
        graphics.setClip(0, 0, 240, 320);
        // The panel image is clipped 10 pixels deeper than the vehicles. At revealStep 3, for
        // example, it shows 79 rows against 69 for the vehicles. Maze 24 skips the panel entirely.
        if (revealing && maze != 24) {
            bufferGraphics.setClip(0, 0, 240, 49 + revealStep * 10);
            bufferGraphics.drawImage(panelImage, 5, 39, 0);
            bufferGraphics.setClip(0, 0, 240, 320);
        }
        if (redrawUnits) {
            for (int i = 0; i < unitCount; i++) {
                if (units[i] != null) {
                    units[i].dirty = true;
                    units[i].draw(graphics);
                    if (units[i].lifetime == 0 && units[i].expired) {
                        units[i] = null;
                    }
                }
            }
        } else {
            for (int i = 0; i < unitCount; i++) {
                if (units[i] != null) {
                    units[i].draw(graphics);
                    if (units[i].lifetime == 0 && units[i].expired) {
                        units[i] = null;
                    }
                }
            }
            for (int i = 0; i < actorCount; i++) {
                actors[i].paintLayer(graphics);
            }
        }
        // Vehicles are only drawn inside the revealed band, so none appear below the moving edge.
        if (revealing) {
            bufferGraphics.setClip(0, 0, 240, 39 + revealStep * 10);
            graphics.setClip(0, 0, 240, 39 + revealStep * 10);
        }
        for (int i = 0; i < vehicleCount; i++) {
            vehicles[i].draw(graphics);
        }
        // Units are marked dirty again so next frame repaints them under the edge sprite. In maze
        // 24 revealStep never advances here, so the band stays the same height.
        if (revealing) {
            for (int i = 0; i < unitCount; i++) {
                if (units[i] != null) {
                    units[i].dirty = true;
                }
            }
            graphics.setClip(5, 0, 230, 320);
            sprites[54].drawToBuffer(0, 120, 39 + revealStep * 10, 0);
            if (maze != 24) {
                revealStep++;
            }
            if (revealStep > revealLimit) {
                revealing = false;
            }
        }
        // Both clips are restored to the full 240x320 screen so later drawing is not cut to the
        // reveal band.
        graphics.setClip(0, 0, 240, 320);
        bufferGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Fresh arrays replace the old ones, dropping any queued entries. Setting messagesReset makes
     * queueMessage reject ids below 54 while it stays true.
     */
    private static void resetMessages() {
        messageCount = 0;
        messagesReset = true;
        messageBoxes = new int[10][];
        messageShown = new boolean[59];
        messageActors = new Actor[59];
        messageTexts = new String[59];
        for (int i = 0; i < 59; i++) {
            messageShown[i] = false;
            messageActors[i] = null;
            messageTexts[i] = null;
        }
    }

    /**
     * Reports whether the caller should stop for messages; the state only changes to 27 when at
     * least one entry is queued.
     */
    private static boolean showPendingMessage() {
        if (messageCount <= 0) {
            return false;
        }
        setState(27);
        return true;
    }

    /**
     * Only acts in gameMode 9 and for ids not yet shown. Ids from 54 up bypass the lock, reset and
     * suppression checks. A full queue drops the request without marking the id, so the same id
     * can be queued again later.
     */
    static void queueMessage(int x, int y, int width, int height, int textId, Actor actor) {
        if (!messageShown[textId] && gameMode == 9) {
            if (textId < 54 && (inputLocked || messagesReset || hintsSuppressed)) {
                return;
            }
            if (messageCount == 10) {
                return;
            }
            // Text id n reads text entry 211 + n; id 5, for example, reads entry 216. If decoding
            // throws, the slot text stays null, the layout step below fails inside its own try,
            // and the height field keeps its default of 0.
            try {
                messageTexts[messageCount] = new String(getText(211 + textId), "UTF-8");
            } catch (Exception ex) {}
            messageBoxes[messageCount] = new int[5];
            messageBoxes[messageCount][0] = x;
            messageBoxes[messageCount][1] = y;
            messageBoxes[messageCount][2] = width;
            messageBoxes[messageCount][3] = height;
            try {
                // Text is wrapped at 230 pixels, and lines[0] is used as the line count. With 3
                // lines, a line height of 12 and a gap of 2, the stored height is 3 * 14 = 42.
                short[] lines = sprites[1].layoutText(messageTexts[messageCount].getBytes("UTF-8"), 230);
                sprites[1].finishLayout();
                // height of the laid-out text
                messageBoxes[messageCount][4] = lines[0] * (sprites[1].getLineHeight() + sprites[1].lineGap);
            } catch (Exception ex) {}
            messageActors[messageCount] = actor;
            messageShown[textId] = true;
            messageCount++;
        }
    }

    private void updateMessages() {
        // fadeLevel climbs 24 per frame until it reaches 128 or more; from 0 it stops at 144.
        if (fadeLevel < 128) {
            fadeLevel += 24;
        }
        // No input is read during the first second of the state, so a key held over from play
        // cannot skip the message.
        if (stateTime < 1000L) {
            return;
        }
        if (messageAge < 10) {
            messageAge++;
        }
        // A dismiss key only starts the 500 ms timer; the entry is removed when the timer runs
        // out, and keys pressed meanwhile are ignored.
        if (messageAge >= 9 && (keyState & 0x80810) != 0 && dismissTimer <= 0) {
            dismissTimer = 500;
        }
        if (dismissTimer > 0) {
            dismissTimer = (int) (dismissTimer - frameTime);
            if (dismissTimer <= 0) {
                // drop the shown message and move the queue forward
                messageBoxes[0] = null;
                messageActors[0] = null;
                messageTexts[0] = null;
                // The head is dropped and every later entry moves down one slot, keeping the head
                // at index 0 for drawMessage.
                for (int i = 0; i < messageCount - 1; i++) {
                    messageBoxes[i] = messageBoxes[i + 1];
                    messageActors[i] = messageActors[i + 1];
                    messageTexts[i] = messageTexts[i + 1];
                }
                messageCount--;
                // With the queue empty, the game resumes before the state changes to 14.
                if (messageCount == 0) {
                    resumeGame();
                    setState(14);
                }
            }
        }
    }

    /**
     * The game view is drawn first as the backdrop. The text panel and the border around the head
     * entry's highlighted box go on top, and the attached actor is painted last so it is not
     * covered.
     */
    private void drawMessage(Graphics graphics) {
        drawGameView(graphics);
        graphics.setClip(0, 0, 240, 320);
        drawMessageText(graphics, messageBoxes[0][1], messageBoxes[0][3], messageTexts[0], messageBoxes[0][4]);
        drawFrameBorder(graphics, messageBoxes[0][0], messageBoxes[0][1], messageBoxes[0][2], messageBoxes[0][3]);
        graphics.setClip(0, 0, 240, 320);
        if (messageActors[0] != null) {
            messageActors[0].paintBody(graphics);
        }
        // The footer appears under the same conditions that let updateMessages accept a dismiss
        // key.
        if (dismissTimer <= 0 && stateTime >= 1000L) {
            drawFooter(graphics, 3, 29);
        }
    }

    /**
     * A zero width or height draws nothing. Each edge is tiled with frame 24 inside a clip limited
     * to that edge strip, and the corners use frame 25 after the clip is reset.
     */
    private static void drawFrameBorder(Graphics graphics, int x, int y, int width, int height) {
        if (width != 0 && height != 0) {
            int tileWidth = sprites[6].frameWidth(24);
            int tileHeight = sprites[6].frameHeight(24);
            int offset = 0;
            graphics.setClip(x, y - tileHeight, width, tileHeight);
            // One extra tile covers the remainder. With width 100 and tileWidth 16, 7 tiles span
            // 112 pixels, and the clip cuts them at 100.
            int count = width / tileWidth + 1;
            for (int i = 0; i < count; i++) {
                sprites[6].drawFrame(graphics, 24, x + i * tileWidth, y - tileHeight, 0);
            }
            // The vertical edges step by tileWidth along the height but use tileHeight as the
            // strip thickness.
            graphics.setClip(x - tileHeight, y, tileHeight, height);
            count = height / tileWidth + 1;
            for (int i = 0; i < count; i++) {
                sprites[6].drawFrame(graphics, 24, x, y + i * tileWidth, 6);
            }
            graphics.setClip(x, y + height, width, tileHeight);
            count = width / tileWidth + 1;
            for (int i = 0; i < count; i++) {
                sprites[6].drawFrame(graphics, 24, x + i * tileWidth, y + height + tileHeight, 2);
            }
            graphics.setClip(x + width, y, tileHeight, height);
            count = height / tileWidth + 1;
            for (int i = 0; i < count; i++) {
                sprites[6].drawFrame(graphics, 24, x + width, y + (i + 1) * tileWidth, 5);
            }
            graphics.setClip(0, 0, 240, 320);
            sprites[6].drawFrame(graphics, 25, x, y, 0);
            sprites[6].drawFrame(graphics, 25, x, y + height, 2);
            sprites[6].drawFrame(graphics, 25, x + width, y + height, 3);
            sprites[6].drawFrame(graphics, 25, x + width, y, 1);
        }
    }

    private static void drawMessageText(Graphics graphics, int top, int height, String text, int textHeight) {
        // textY is the vertical centre of a panel boxHeight tall, and the shifts apply to the 300
        // - boxHeight and 300 + boxHeight terms before the halving.
        int boxHeight = 48 + textHeight;
        int textY;
        // place the text box above or below the highlighted area
        if (top + height < (300 - boxHeight >> 1) - 10) {
            // Example: textHeight 42 gives boxHeight 90. A highlight ending above 95 means a box
            // centred at 160 clears it.
            textY = 160;
        } else if (top > (300 + boxHeight >> 1) + 10) {
            // Same example: a highlight starting below 205 also leaves the centred box clear.
            textY = 160;
        } else if (top + (height >> 1) > 160) {
            // The highlight overlaps the centred box and sits mostly in the lower half, so the box
            // goes 10 pixels above it.
            textY = top - (boxHeight >> 1) - 10;
        } else {
            // Otherwise the box goes 10 pixels below the highlight, and its bottom is capped at
            // 302.
            textY = top + height + (boxHeight >> 1) + 10;
            if (textY + (boxHeight >> 1) > 302) {
                textY = 302 - (boxHeight >> 1);
            }
        }
        drawPanel(graphics, 0, 0, textHeight, textY, false, false);
        // Text is hidden while a dismiss is counting down and during the first second, matching
        // the footer.
        if (dismissTimer <= 0 && stateTime >= 1000L) {
            try {
                short[] lines = sprites[1].layoutText(text.getBytes("UTF-8"), 230);
                sprites[1].finishLayout();
                // Multi-line text needs the wrap layout; a single line uses the plain centred
                // draw.
                if (lines[0] > 1) {
                    sprites[1].drawWrapped(graphics, text.getBytes("UTF-8"), lines, 120, textY, 0, -1, 3);
                } else {
                    sprites[1].drawText(text.getBytes("UTF-8"), 120, textY, 3);
                }
            } catch (Exception ex) {}
        }
    }

    /**
     * Round counters and the seven round flags are reset first. Lives then come from gameMode: 5
     * for modes 0 and 10, 10 for modes 1, 2, 3 and 5, 1 for mode 8, and presetLives for mode 9.
     * Any other mode returns early with lives unchanged.
     */
    private static void initActionTimer() {
        showHint = true;
        roundNumber = 1;
        roundScore = 0;
        roundFlags = new boolean[7];
        for (int i = 0; i < roundFlags.length; i++) {
            roundFlags[i] = false;
        }
        byte startLives;
        switch (gameMode) {
            case 0:
                startLives = 5;
                break;
            case 1:
            case 2:
            case 3:
            case 5:
                startLives = 10;
                break;
            case 8:
                startLives = 1;
                break;
            case 9:
                startLives = presetLives;
                break;
            case 10:
                startLives = 5;
                break;
            default:
                return;
        }
        lives = startLives;
    }

    private static void enterWorldSelect() {
        newUnlock = false;
        gameMode = 9;
        // Progress is recounted only when completion data exists; otherwise currentProgress keeps
        // its old value.
        if (completedLevels != null) {
            currentProgress = countCompleted();
        }
        // Only a celebration (lastCleared 0 or more) allocates the marker array and loads the
        // extra resources, before finishLoading is called.
        if (lastCleared >= 0) {
            markers = new Actor[10];
            loadResource("/si", true);
            loadSprites(62, 15);
            finishLoading();
        }
        menuItems = null;
        // The slide state is reset so drawWorldSelect starts with no slide: previousSelection
        // equals selectedWorld, panelX rests at 33, and selectionTime starts now.
        fadeTimer = 250;
        previewImage = null;
        selectionTime = System.currentTimeMillis();
        panelX = 33;
        controlMode = 0;
        previousSelection = selectedWorld;
    }

    private static void updateWorldSelect() {
        // While leavingMenu is set, the screen re-enters when animFrame drops to 1 or less,
        // unloading sprite 8 first if the main menu was current. Any other frame just clears the
        // flag.
        if (animFrame <= 1 && leavingMenu) {
            if (currentMenu == mainMenu) {
                unloadSprite(8);
            }
            enterWorldSelect();
        } else {
            leavingMenu = false;
        }
        // fadeTimer falls by half the frame time, and is clamped at 0 further down. From 250 with
        // a 50 ms frame, it becomes 225.
        fadeTimer = (int) (fadeTimer - frameTime / 2L);
        if (stateTime > 3000L) {
            showHint = false;
        }
        if (lastCleared >= 0) {
            // Java's remainder keeps the sign of nextInt, so x falls within 1281..60159 and y
            // within 4993..70783.
            int x = 30720 + random.nextInt() % 29440;
            int y = 37888 + random.nextInt() % 32896;
            if (animFrame % 4 == 0) {
                spawnEffect(x, y, randomInt(4), -1, 16);
            }
            if (animFrame % 10 == 0) {
                spawnEffect(30720 + random.nextInt() % 29440, 37888 + random.nextInt() % 32896, randomInt(4), -2, 10);
            }
            updateEffects();
            // In maze 26, the celebration ends by itself after five seconds, returning to normal
            // browsing.
            if (maze == 26 && stateTime > 5000L) {
                lastCleared = -1;
            }
        }
        // The unlock notice fires once, when progress first crosses progressThresholds[0], and it
        // preselects world 8.
        if (lastCleared == -1 && maze == 26 && completedLevels != null) {
            if (currentProgress >= progressThresholds[0] && previousProgress < progressThresholds[0] && !unlockShown) {
                lastCleared = -2;
                previousSelection = 8;
                selectedWorld = 8;
                unlockShown = true;
            }
            // Ranks are the highest threshold indices reached before and after. With thresholds
            // {10, 20}, previous 15 and current 22, the ranks are 0 and 1, so newUnlock is set and
            // the header blinks.
            int previousRank = -1;
            int currentRank = -1;
            for (int i = 0; i < progressThresholds.length; i++) {
                if (previousProgress >= progressThresholds[i]) {
                    previousRank = i;
                }
            }
            for (int i = 0; i < progressThresholds.length; i++) {
                if (currentProgress >= progressThresholds[i]) {
                    currentRank = i;
                }
            }
            if (previousRank != currentRank) {
                newUnlock = true;
            }
        }
        if (fadeTimer < 0) {
            fadeTimer = 0;
        }
        menuTicks++;
        // Navigation and confirm are read only while browsing normally.
        if (lastCleared == -1) {
            if ((keyState & 0x1008) != 0) {
                showHint = false;
                selectedWorld++;
                // Moving forward from 3 jumps to 7, and moving past the last index wraps to 0.
                if (selectedWorld == 4) {
                    selectedWorld = 7;
                } else if (selectedWorld >= worldPositions.length) {
                    selectedWorld = 0;
                }
                selectionTime = System.currentTimeMillis();
                controlMode = 1;
            }
            if ((keyState & 0x404) != 0) {
                showHint = false;
                selectedWorld--;
                // Moving back from 7 lands on 6 and is sent to 3, and moving below 0 wraps to the
                // last index.
                if (selectedWorld == 6) {
                    selectedWorld = 3;
                } else if (selectedWorld < 0) {
                    selectedWorld = worldPositions.length - 1;
                }
                selectionTime = System.currentTimeMillis();
                controlMode = -1;
            }
            if ((keyState & 0x810) != 0 || (keyState & 0x80000) != 0) {
                showHint = false;
                if (lastCleared == -2) {
                    lastCleared = -1;
                } else if (worldProgress[selectedWorld] > 0) {
                    // Confirming needs progress in the selected world. World 8 stores progress,
                    // clears the level and redraws the buffer once before state 28.
                    if (selectedWorld == 8) {
                        storeProgress();
                        clearLevel();
                        setState(28);
                        drawWorldSelect(bufferGraphics);
                    } else {
                        returning = true;
                        gameMode = 9;
                        initActionTimer();
                        // Each world covers 7 levels, and level 56 counts as world 7. If the saved
                        // levelIndex lies in another world, the world is reset and play starts at
                        // its first level; for world 2 that is 14.
                        if (levelIndex / 7 != selectedWorld && (levelIndex != 56 || selectedWorld != 7)) {
                            resetWorld();
                            coinCount = selectedWorld * 7;
                        } else {
                            coinCount = levelIndex;
                        }
                        setState(13);
                    }
                }
            }
            // The buffer is filled with a solid color so the menu starts from a blank screen, and
            // leavingMenu makes the next frames take the exit path.
            if ((keyState & 0x100000) != 0) {
                returning = true;
                setMenu(mainMenu, 1);
                bufferGraphics.setColor(-15786165);
                bufferGraphics.setClip(0, 0, 240, 320);
                bufferGraphics.fillRect(0, 0, 240, 320);
                setState(3);
                leavingMenu = true;
            }
            if (cheatEnabled && (keyState & 0x40000) != 0) {
                setMenu(cheatMenu, 1);
                setState(3);
            }
        } else if (lastCleared >= 0) {
            // During a celebration, the selection moves to the world after the one cleared, unless
            // world 0 is selected. Going past 3 jumps to 7 and gives it progress 1. For example,
            // lastCleared 3 gives 4, which becomes 7.
            if (selectedWorld > 0) {
                selectedWorld = lastCleared + 1;
            }
            if (selectedWorld > 3) {
                selectedWorld = 7;
                worldProgress[selectedWorld] = 1;
            }
        } else if ((keyState & 0x810) != 0 || (keyState & 0x80000) != 0) {
            // In the unlock notice, a confirm key only closes the notice.
            showHint = false;
            if (lastCleared == -2) {
                lastCleared = -1;
            }
        }
        // While leaving, the screen sounds are not started again and selectedItem keeps its value.
        if (!leavingMenu) {
            SoundManager.play(4, 1);
            SoundManager.play(13, -1);
            selectedItem = -1;
        }
    }

    private static void drawWorldSelect(Graphics graphics) {
        // The exit frame only repaints the bottom strip and its label, and leaves the rest of the
        // buffer as it is.
        if (animFrame == 0 && leavingMenu) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(footerColor);
            graphics.fillRect(0, 305, 240, 15);
            sprites[5].drawFrame(graphics, 14, 120, 305, 0);
            sprites[1].drawText(getText(109), 120, 312, 3);
            return;
        }
        drawBackdrop(graphics);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(headerImage, 0, 0, 20);
        graphics.setColor(858189);
        graphics.fillRect(0, headerImage.getHeight(), 240, 320);
        // World content is only drawn for maze 26. Worlds other than the selected one use variant
        // 0 with progress and 1 without, and locked worlds get an overlay from sprites 46.
        if (maze == 26) {
            for (int i = 0; i < worldPositions.length; i++) {
                if (i != worldOrder[selectedWorld]) {
                    sprites[44].setVariant(worldProgress[worldOrder[i]] > 0 ? 0 : 1);
                    sprites[44].drawFrame(graphics, i, 120, 100, 0);
                }
                if (worldProgress[worldOrder[i]] == 0) {
                    sprites[46].drawFrame(graphics, i, 120, 100, 0);
                }
            }
            // For the first 500 ms, the panel slides out toward the side set by controlMode and
            // still shows previousSelection. After that it switches to the new world and slides
            // back in.
            int elapsed = (int) (System.currentTimeMillis() - selectionTime);
            if (elapsed > 500) {
                // On the first frame past 500 ms, the panel jumps to the side opposite its exit,
                // so it enters from the other edge.
                if (previousSelection != selectedWorld) {
                    if (controlMode == -1) {
                        panelX = 400;
                    } else if (controlMode == 1) {
                        panelX = -200;
                    }
                }
                previousSelection = selectedWorld;
                // slide the info panel back to its rest position
                if (panelX < 33) {
                    // The step grows with time because elapsed keeps rising. At 650 ms each frame
                    // moves the panel 50 pixels, and it stops at 33.
                    panelX += (elapsed - 500) / 3;
                    if (panelX > 33) {
                        panelX = 33;
                    }
                } else if (panelX > 33) {
                    panelX -= (elapsed - 500) / 3;
                    if (panelX < 33) {
                        panelX = 33;
                    }
                }
                int clipTop = worldPositions[worldOrder[selectedWorld]][1] - (elapsed - 500) / 2;
                if (clipTop < 0) {
                    clipTop = 0;
                }
                graphics.setClip(0, clipTop, 240, 320);
                graphics.setClip(0, 0, 240, 320);
            } else {
                // During slide-out the step is elapsed / 3, limited to -200 or 400.
                if (controlMode == -1) {
                    panelX -= elapsed / 3;
                    if (panelX < -200) {
                        panelX = -200;
                    }
                } else if (controlMode == 1) {
                    panelX += elapsed / 3;
                    if (panelX > 400) {
                        panelX = 400;
                    }
                }
            }
            int variant;
            // Variants alternate every 250 ms: 2 and 3 for a locked selection, 4 and 0 for an open
            // one, 2 and 4 during the first five seconds of a celebration, then 0.
            if (lastCleared < 0) {
                if (worldProgress[selectedWorld] <= 0) {
                    variant = stateTime % 500L < 250L ? 2 : 3;
                } else {
                    variant = stateTime % 500L < 250L ? 4 : 0;
                }
            } else if (stateTime < 5000L) {
                variant = stateTime % 500L < 250L ? 2 : 4;
            } else {
                variant = 0;
            }
            sprites[44].setVariant(variant);
            sprites[44].drawFrame(graphics, worldOrder[selectedWorld], 120, 100, 0);
            if (worldProgress[selectedWorld] == 0) {
                sprites[46].drawFrame(graphics, worldOrder[selectedWorld], 120, 100, 0);
            }
            graphics.setColor(footerColor);
            graphics.fillRect(0, 250, 240, 53);
            sprites[5].drawFrame(graphics, 14, 120, 250, 0);
            if (markers != null) {
                for (int i = 0; i < markerCount; i++) {
                    markers[i].paintMarker(graphics);
                }
            }
            // The title comes from text entry 94 plus the world index, drawn lower for world 8.
            // Locked worlds add text 520 in variant 11, and the previous variant is restored
            // afterwards.
            if (elapsed > 500) {
                if (selectedWorld != 8 && worldProgress[selectedWorld] > 0) {
                    drawWorldInfo(graphics, panelX, selectedWorld, 210);
                }
                sprites[2].drawText(getText(94 + selectedWorld), panelX - 33 + 120, selectedWorld == 8 ? 275 : 263, 3);
                if (worldProgress[selectedWorld] == 0) {
                    int savedVariant = sprites[2].variant;
                    sprites[2].setVariant(11);
                    try {
                        sprites[2].drawString(new String(getText(520), "UTF-8"), panelX - 33 + 120, 285, 3);
                    } catch (Exception ex) {}
                    sprites[2].setVariant(savedVariant);
                }
                // Both arrows are drawn offset by arrowOffset, and only while browsing normally.
                if (lastCleared == -1) {
                    sprites[8].drawFrame(graphics, 12, 20 - arrowOffset, 275, 0);
                    sprites[8].drawFrame(graphics, 11, 220 + arrowOffset, 275, 0);
                }
            } else {
                if (previousSelection != 8 && worldProgress[previousSelection] > 0) {
                    drawWorldInfo(graphics, panelX, previousSelection, 210);
                }
                sprites[2].drawText(getText(94 + previousSelection), panelX - 33 + 120, previousSelection == 8 ? 275 : 263, 3);
                if (worldProgress[previousSelection] == 0) {
                    int savedVariant = sprites[2].variant;
                    try {
                        sprites[2].setVariant(11);
                        sprites[2].drawString(new String(getText(520), "UTF-8"), panelX - 33 + 120, 285, 3);
                        sprites[2].setVariant(savedVariant);
                    } catch (Exception ex) {}
                }
                // During slide-out, the arrow on the side just pressed shows its pressed frame (16
                // or 15) without offset.
                if (lastCleared == -1) {
                    if (controlMode == 1) {
                        sprites[8].drawFrame(graphics, 16, 20, 275, 0);
                    } else {
                        sprites[8].drawFrame(graphics, 12, 20 - arrowOffset, 275, 0);
                    }
                    if (controlMode == -1) {
                        sprites[8].drawFrame(graphics, 15, 220, 275, 0);
                    } else {
                        sprites[8].drawFrame(graphics, 11, 220 + arrowOffset, 275, 0);
                    }
                }
            }
            // The unlock notice is drawn as a wrapped text panel at the screen centre, and
            // stateTime is held at 5000 or more while it shows.
            if (lastCleared == -2) {
                if (stateTime < 5000L) {
                    stateTime = 5000L;
                }
                graphics.setClip(0, 0, 240, 320);
                drawPanel(graphics, 0, 0, 80, 160, false, false);
                try {
                    sprites[1].setTextMode(3);
                    sprites[1].layoutText(getText(525), 190);
                    sprites[1].drawWrapped(graphics, new String(getText(525), "UTF-8").getBytes("UTF-8"), SpriteSet.lastLayout, 120, 160, 0, -1, 3);
                } catch (Exception ex) {}
            }
            // Frame 1 of sprites 13 blinks: it shows for the first 250 ms of every 500 ms while
            // the notice is up or a new rank was reached.
            if ((lastCleared == -2 || newUnlock) && stateTime % 500L < 250L) {
                sprites[13].drawFrame(graphics, 1, 120, 160, 0);
            }
            graphics.setClip(0, 0, 240, 320);
            // The footer depends on the mode. A playable world uses 47 with 29 when it holds the
            // saved in-progress level, otherwise 53. A locked world uses 47 with 3, and the notice
            // uses 3 with 148.
            if (lastCleared < 0) {
                if (lastCleared == -1) {
                    if (worldProgress[selectedWorld] > 0) {
                        if (selectedWorld == levelIndex / 7 && levelIndex % 7 > 0) {
                            drawFooter(graphics, 47, 29);
                            return;
                        }
                        drawFooter(graphics, 47, 53);
                        return;
                    }
                    drawFooter(graphics, 47, 3);
                    return;
                }
                drawFooter(graphics, 3, 148);
                return;
            }
            // A celebration only gets the plain bottom strip, with no footer prompts.
            graphics.setColor(footerColor);
            graphics.fillRect(0, 305, 240, 15);
            sprites[5].drawFrame(graphics, 14, 120, 305, 0);
        }
    }
}
