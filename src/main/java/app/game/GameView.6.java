/*
 * Holds all race state in static fields and draws one frame of a pseudo-3D road game. updateGame
 * moves the cars, resolves collisions and race position, then places the camera just behind the
 * player and sets the background scroll. projectRoad turns that camera state into per-strip screen
 * positions in the shared strip and screen arrays. drawRoad then reads those arrays to paint
 * walls, roadside bands and road scanlines, so projectRoad must run before drawRoad on each frame.
 * The gauge, status bar and message box helpers draw the HUD, and most of them redraw only the
 * parts whose values changed.
 */
package app.game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Main game canvas: HUD drawing, road projection and rendering, per-frame game update.
public final class GameView extends GameCanvas implements Runnable {
    static final int[] stepTable = {4, 5, 9, 13, 8, 6, 10, 11};
    public static int scrollOffset = -3;
    static final int[][] frameTable;
    static Graphics graphics;
    static byte[] keyState;
    static boolean paused;
    static long frameStart;
    private static long lastTick;
    static byte screenState;
    /**
     * When false, drawStatusBar clips itself to the status area. updateGame sets it when the shown
     * race position changes in modes 2 and 3.
     */
    static boolean fullRedraw;
    static boolean soundEnabled;
    static int menuIndex;
    static int menuSize;
    static int gameMode;
    static int[] targetTimes;
    static boolean raceOver;
    static int score;
    static int bestScore;
    static int countdown;
    static int countdownTimer;
    static int lapTime;
    static int bestLapTime;
    static boolean metricUnits;
    static int frameCounter;
    static int blinkTimer;
    /**
     * Bit 0x10 is set by updateGame when the race position changes outside modes 1, 2 and 3.
     */
    static int dirtyFlags;
    /**
     * The gauge values use 4096 for a full bar, which maps to 91 pixels through x * 91 >> 12.
     */
    static int gaugeLevel;
    static int gaugeGain;
    static int gaugeLoss;
    /**
     * These hold the last values painted, so drawGauge can skip frames in which gain and loss are
     * unchanged.
     */
    static int drawnGaugeGain;
    static int drawnGaugeLoss;
    static int shownPosition;
    /**
     * Angles here and in the camera fields are indices into Data.sinTable, masked with 0x7ff;
     * index 512 minus an angle reads the quarter-turn partner value.
     */
    static int needleAngle;
    static int drawnNeedleAngle;
    static boolean cameraLocked;
    static int trackIndex;
    static SpriteSet[] sprites;
    static int carIndex;
    static SpriteSet[] fonts;
    static SpriteSet hudSprites;
    static int focalLength;
    static int cameraElevation;
    static int cameraDistance;
    static int cameraHeading;
    static int cameraTilt;
    static int cameraSegment;
    /**
     * This is the camera offset inside cameraSegment. updateGame treats a segment as 1024 units
     * long.
     */
    static int cameraDepth;
    static int cameraX;
    static int cameraSway;
    static int cameraHeight;
    static int bgTurnBase;
    static int bgClimbBase;
    /**
     * updateGame sets this each frame to 190 plus half of horizonShift.
     */
    static int horizonY;
    static int farBgX;
    static int farBgBaseY;
    static int farBgY;
    static int nearBgX;
    static int nearBgBaseY;
    static int nearBgY;
    static int farParallax;
    static int nearParallax;
    static int horizonShift;
    static int roadFogColor;
    static int sideFogColor;
    /**
     * Depths beyond this blend toward the fog colours; the fraction reaches 256 at depth 10240.
     */
    static int fogStart;
    /**
     * There are two image sets picked by segment parity. Each image is one scanline of road, and
     * the image for a line width w is at index (w - 22) >> 2.
     */
    static Image[][] roadStrips;
    static int roadColorA;
    static int roadColorB;
    static int roadHalfWidth;
    static byte laneCount;
    /**
     * This is the pixel width of one lane in each road image, used to crop closed lanes off the
     * scanline.
     */
    static short[] stripLaneWidth;
    static int segmentCount;
    static int[] segmentTurn;
    static int[] segmentSlope;
    /**
     * Bits 2-3 give the number of closed lanes on the left, and bits 4-5 the number closed on the
     * right.
     */
    static byte[] segmentLanes;
    static int[] sideWidths;
    static int[][] sideColors;
    static byte[] sideEdges;
    /**
     * Top bits 0x80 select walls, whose bit 0 and bit 1 enable the left and right sides. Top bits
     * 0x40 select bands, whose low nibble indexes sideWidths, sideColors and sideEdges. Bit 0x20
     * ends the current side run after the segment.
     */
    static byte[] segmentSides;
    /**
     * The strip arrays hold eleven used slots: entries 0-9 are the near ends of the ten projected
     * segments, and entry 10 is the far end of the last one.
     */
    static int[] stripSegment;
    static int[] stripX;
    static int[] stripDepth;
    static int[] stripY;
    static int[] stripDirX;
    static int[] stripDirZ;
    static int[] stripDirY;
    static int[] stripScale;
    static int[] stripTop;
    static int[] stripClipLeft;
    static int[] stripClipWidth;
    static short[] stripObjects;
    static short[] stripObjectOffsets;
    /**
     * This is the lowest screen row that nearer strips have not yet covered. Each drawn strip
     * moves it up, so farther road never paints over nearer road.
     */
    static int roadClipBottom;
    static int[] screenX;
    static int[] screenY;
    /**
     * A width of 0 marks a strip end that lies in front of the near plane and is not drawn.
     */
    static int[] screenWidth;
    static int wallColorA;
    static int wallColorB;
    static Racer player;
    static Racer traffic;
    static Racer chaser;
    static Racer marker;
    static Racer rival;
    static Racer scenery;
    static Racer[] obstacles;
    /**
     * This is a 0-based race rank, computed per game mode in updateGame.
     */
    static int position;
    static int raceTime;
    /**
     * This is added to raceTime as milliseconds, through multiplication by 1000.
     */
    static long penaltySeconds;
    /**
     * It selects a 35-pixel footer bar starting at row 285 instead of a 31-pixel one starting at
     * row 289.
     */
    static boolean tallFooter;
    /**
     * True while the current segment turns and each of the next eight turns the same way.
     */
    static boolean longCurve;
    /**
     * The road's horizontal clip window runs from -viewShiftX across 240 pixels.
     */
    static int viewShiftX;

    // Redraws the three-coloured gauge bar only when its values changed.
    private static void drawGauge() {
        // Only a change in gain or loss triggers a repaint; a change in gaugeLevel alone waits for
        // one of them.
        if (drawnGaugeLoss != gaugeLoss || drawnGaugeGain != gaugeGain) {
            int clipX;
            // The clip starts at the smaller of the old and new gain positions, so only the bar
            // from there rightward is repainted. For example, gain 2048 gives 2048 * 91 >> 12 =
            // 45, so the clip x is 66.
            setClip(clipX = (Math.min(drawnGaugeGain, gaugeGain) * 91 >> 12) + 21, 305, 103, 12);
            // The bar background is restored inside the clip before the coloured rows are drawn
            // over it.
            hudSprites.draw(graphics, 6, 21, 319, 0);
            // The extra 9 offsets the slant: row r is drawn r pixels further left, so the nine
            // rows form a parallelogram ending at 121 - r.
            int levelX = (gaugeLevel * 91 >> 12) + 21 + 9;
            int gainX = (gaugeGain * 91 >> 12) + 21 + 9;
            int lossX = (gaugeLoss * 91 >> 12) + 21 + 9;
            for (int row = 0; row < 9; row++) {
                graphics.setColor(Palette.gaugeColors[0][row]);
                graphics.drawLine(levelX - row, 306 + row, 121 - row, 306 + row);
                // The loss colour fills the span between lossX and levelX only when the two values
                // differ; gain below is handled the same way.
                if (gaugeLevel != gaugeLoss) {
                    graphics.setColor(Palette.gaugeColors[1][row]);
                    graphics.drawLine(lossX - row, 306 + row, levelX - row, 306 + row);
                }
                if (gaugeLevel != gaugeGain) {
                    graphics.setColor(Palette.gaugeColors[2][row]);
                    graphics.drawLine(gainX - row, 306 + row, levelX - row, 306 + row);
                }
            }
            // Recording the painted values makes the next call a no-op until gain or loss changes
            // again.
            drawnGaugeLoss = gaugeLoss;
            drawnGaugeGain = gaugeGain;
        }
    }

    // Draws a centred box for the given number of lines plus the soft key bar; returns the box top.
    private static int drawMessageBox(int lines, int color, int firstTextId, int secondTextId) {
        // Each line takes 17 pixels, with one extra line and 20 pixels of padding. For 2 lines the
        // height is 71 and the box top is (320 - 71) / 2 = 124.
        int height = 17 * (lines + 1) + 20;
        int top = (320 - height) / 2;
        graphics.setColor(color);
        fillClipped(0, top, 240, height);
        int barX;
        int barY;
        int barWidth;
        int barHeight;
        // Both footer variants end at the bottom row 320 and differ only in height.
        if (tallFooter) {
            barX = 0;
            barY = 285;
            barWidth = 240;
            barHeight = 35;
        } else {
            barX = 0;
            barY = 289;
            barWidth = 240;
            barHeight = 31;
        }
        fillClipped(barX, barY, barWidth, barHeight);
        String firstLabel = null;
        String secondLabel = null;
        // A negative id means no label. Any exception during lookup leaves that label null, and
        // the footer is drawn without it.
        try {
            if (secondTextId >= 0) {
                secondLabel = Data.getText(secondTextId);
            }
            if (firstTextId >= 0) {
                firstLabel = Data.getText(firstTextId);
            }
        } catch (Exception ex) {}
        drawFooterTinted(firstLabel, secondLabel, 0);
        return top;
    }

    private static void drawBackdrop() {
        sprites[25].draw(graphics, 6, 0, 320, 0);
    }

    // Speed readout, gear number and the dial needle.
    private static void drawStatusBar() {
        // A partial redraw clips to the speed and gear area, while a full redraw paints the whole
        // bar.
        if (!fullRedraw) {
            setClip(148, 294, 70, 24);
        }
        hudSprites.draw(graphics, 7, 231, 320, 0);
        // Mode 4 gets an extra overlay sprite on the status bar.
        if (gameMode == 4) {
            hudSprites.draw(graphics, 8, 231, 320, 0);
        }
        fonts[0].colorIndex = 0;
        // The unit label text id depends on metricUnits; the speed itself is converted through
        // scaleValue.
        drawPackedText(metricUnits ? 27 : 28, 0, 190, 313, 20);
        fonts[3].colorIndex = 0;
        drawNumber(scaleValue(player.speed), -1, 0, 3, 182, 307, 24);
        fonts[3].colorIndex = 1;
        drawText(new StringBuffer().append("").append(Racer.gear).toString(), 3, 207, 299, 24);
        // The needle tip sits 11 pixels from the pivot near (201, 317). Angle 512 gives a tip at
        // (212, 317), and angle 0 gives (201, 328).
        int tipX = 201 + (Data.sinTable[needleAngle & 0x7ff] * 11 >> 12);
        int tipY = 317 + (Data.sinTable[512 - needleAngle & 0x7ff] * 11 >> 12);
        // Dark lines go down first, then coloured lines from four neighbouring pivot pixels.
        // Together they form a thick needle with an outline.
        graphics.setColor(0);
        graphics.drawLine(201, 319, tipX, tipY);
        graphics.drawLine(203, 317, tipX, tipY);
        graphics.setColor(9575936);
        graphics.drawLine(201, 317, tipX, tipY);
        graphics.drawLine(201, 318, tipX, tipY);
        graphics.drawLine(202, 317, tipX, tipY);
        graphics.drawLine(202, 318, tipX, tipY);
        drawnNeedleAngle = needleAngle;
        // Restores the full-screen clip so later drawing is not confined to the status area.
        setClip(0, 0, 240, 320);
    }

    // Walks ten road segments ahead of the camera and projects each strip onto the screen.
    private static void projectRoad() throws Exception {
        int scratch = 0;
        int endX = 0;
        int endDepth = 0;
        int endY = 0;
        // Coordinates are relative to the camera, so the walk starts at the negated camera
        // position inside cameraSegment.
        int segment = GameView.cameraSegment;
        int heading = GameView.cameraHeading;
        int slope = segmentSlope[segment] - cameraTilt;
        int x = -cameraX;
        int depth = -cameraDepth;
        int baseY = -cameraElevation;
        // This is how far the player has risen along its own segment: segmentOffset scaled by the
        // table value for the tilt-relative slope.
        int playerRise = player.segmentOffset * Data.sinTable[512 - (segmentSlope[player.segment] - cameraTilt) & 0x7ff] >> 12;
        // If the camera trails in the previous segment, that segment's full rise is added.
        // Shifting left by 10 then right by 12 gives the value for 1024 units, a quarter of the
        // table value.
        if (player.segment != GameView.cameraSegment) {
            playerRise += Data.sinTable[512 - (segmentSlope[GameView.cameraSegment] - cameraTilt) & 0x7ff] << 10 >> 12;
        }
        // Starting height puts the eye cameraHeight above the player's current rise.
        int y = baseY - (playerRise + cameraHeight);
        int roadWidth = roadHalfWidth << 1;
        int dirZ = 0;
        int strip;
        for (strip = 0; strip < 10; strip++) {
            stripObjects[strip] = 0;
            stripObjectOffsets[strip] = 0;
            // Direction components are 4096-scaled, so adding them shifted right by 2 advances
            // exactly one 1024-unit segment per strip.
            int dirX = -Data.sinTable[512 - heading & 0x7ff];
            // The forward component combines heading and slope; drawing of the final end point
            // depends on its sign.
            dirZ = Data.sinTable[heading & 0x7ff] * Data.sinTable[slope & 0x7ff] >> 12;
            short dirY = Data.sinTable[512 - slope & 0x7ff];
            stripSegment[strip] = segment;
            stripX[strip] = x;
            stripDepth[strip] = depth;
            stripY[strip] = y;
            stripDirX[strip] = dirX;
            stripDirZ[strip] = dirZ;
            stripDirY[strip] = dirY;
            // The strip's start point is the left road edge, because centre x is shifted by half
            // the road width.
            int prevX = x - roadHalfWidth;
            int prevDepth = depth;
            int prevY = y;
            x += dirX >> 2;
            depth += dirZ >> 2;
            y += dirY >> 2;
            endX = x - roadHalfWidth;
            endDepth = depth;
            endY = y;
            screenWidth[strip] = 0;
            stripScale[strip] = 0;
            // Strips whose far end is nearer than depth 500 keep width 0 and are skipped by
            // drawRoad.
            if (endDepth >= 500) {
                // clip the strip against the near plane
                if (prevDepth < 500) {
                    // This moves the start point along the strip to depth 500. For example, start
                    // depth 300, end depth 1300 and x from 0 to 1000 give x = 1000 * 200 / 1000 =
                    // 200.
                    prevX = (endX - prevX) * (500 - prevDepth) / (endDepth - prevDepth) + prevX;
                    prevY = (endY - prevY) * (500 - prevDepth) / (endDepth - prevDepth) + prevY;
                    prevDepth = 500;
                }
                // Scale is focalLength over depth in 12-bit fixed point. For example, focal 200 at
                // depth 1000 gives 819, about 0.2.
                int scale = (focalLength << 12) / prevDepth;
                int sy = horizonY - (prevY * scale >> 12);
                int sx = 120 + (prevX * scale >> 12);
                int width;
                int clamped;
                // Widths under 22 are widened to 22, the smallest road image, and recentred. For
                // example, width 10 moves sx left by 6.
                if ((width = roadWidth * scale >> 12) < 22) {
                    sx += width - 22 >> 1;
                    clamped = 22;
                    width = clamped;
                } else if (width > 518) {
                    int excess = width - 518;
                    // Widths over 518 are narrowed around a point shifted by the camera's lateral
                    // offset, so the kept part follows the camera side of the road.
                    sx += (excess >> 1) + excess * cameraX / (roadHalfWidth << 1);
                    clamped = 518;
                    width = clamped;
                }
                screenX[strip] = sx;
                screenY[strip] = sy;
                screenWidth[strip] = width;
                stripScale[strip] = scale;
            }
            // The segment index wraps at segmentCount. The heading then accumulates the new
            // segment's turn before the next strip is built.
            segment++;
            if (segment >= segmentCount) {
                segment = 0;
            }
            heading += segmentTurn[segment];
            slope = segmentSlope[segment] - cameraTilt;
        }
        // Slot 10 is the far end of strip 9, which drawRoad reads as strip + 1. It is projected
        // only when beyond the near plane and still moving away; otherwise width 0 hides strip 9.
        screenWidth[strip] = 0;
        stripScale[strip] = 0;
        if (endDepth >= 500 && dirZ > 0) {
            int scale = (focalLength << 12) / endDepth;
            int sy = horizonY - (endY * scale >> 12);
            int sx = 120 + (endX * scale >> 12);
            int width = roadWidth * scale >> 12;
            stripX[strip] = x;
            stripDepth[strip] = depth;
            stripY[strip] = y;
            // Only the minimum width is enforced for this last end point.
            if (width < 22) {
                sx += width - 22 >> 1;
                width = 22;
            }
            screenX[strip] = sx;
            screenY[strip] = sy;
            screenWidth[strip] = width;
            stripScale[strip] = scale;
        }
    }

    // Draws the projected road strips front to back, with walls and roadside bands.
    private static void drawRoad() {
        int scratch = 0;
        int spare = 0;
        int extra = 0;
        int prevLeftLanes = 0;
        int prevRightLanes = 0;
        int leftEdgeX = 0;
        int rightEdgeX = 0;
        int sideRun = 0;
        int drawLeft = 0;
        int drawRight = 0;
        int segment = GameView.cameraSegment;
        // Drawing starts at row 289, just above the footer bar, and moves upward.
        GameView.roadClipBottom = 289;
        int topLimit = 289;
        // The horizontal clip window shrinks as walls are drawn, so walls hide road and walls that
        // lie farther away.
        int clipLeft = 0 - viewShiftX;
        int clipWidth = 240;
        int clipRight = clipLeft + 240;
        graphics.setColor(16711680);
        resetRoadClip();
        // Strips are drawn near to far. A strip needs both its near end and its far end projected.
        for (int strip = 0; strip < 10; strip++) {
            int leftDone = 0;
            int rightDone = 0;
            if (screenWidth[strip] != 0 && screenWidth[strip + 1] != 0) {
                // This saves the window in force when the strip starts; the road scanlines of this
                // strip clip against the saved copy.
                stripTop[strip] = topLimit;
                stripClipLeft[strip] = clipLeft;
                stripClipWidth[strip] = clipWidth;
                int nearX = screenX[strip];
                int nearY = screenY[strip];
                int nearWidth = screenWidth[strip];
                int farX = screenX[strip + 1];
                int farY = screenY[strip + 1];
                int farWidth = screenWidth[strip + 1];
                int leftLanes = segmentLanes[segment] >> 2 & 3;
                int rightLanes = segmentLanes[segment] >> 4 & 3;
                int nearRoadX;
                int farRoadX;
                int nearRoadWidth;
                int farRoadWidth;
                // With no closures the full width is used, and with every lane closed the road
                // collapses to its centre. Otherwise lanes are cut off, for example width 120 with
                // 3 lanes and 1 closed on the left gives x + 40 and width 80.
                if (leftLanes <= 0 && rightLanes <= 0) {
                    nearRoadX = nearX;
                    farRoadX = farX;
                    nearRoadWidth = nearWidth;
                    farRoadWidth = farWidth;
                } else if (leftLanes + rightLanes >= laneCount) {
                    nearRoadX = nearX + (nearWidth >> 1);
                    farRoadX = farX + (farWidth >> 1);
                    nearRoadWidth = 0;
                    farRoadWidth = 0;
                } else {
                    int nearLane = nearWidth / laneCount;
                    int farLane = farWidth / laneCount;
                    int nearCut = nearLane * leftLanes;
                    int farCut = farLane * leftLanes;
                    nearRoadX = nearX + nearCut;
                    nearRoadWidth = nearWidth - (nearCut + nearLane * rightLanes);
                    farRoadX = farX + farCut;
                    farRoadWidth = farWidth - (farCut + farLane * rightLanes);
                }
                int farSpan = farRoadWidth;
                // A change in lane closures restarts the side run, so wall or band edges are
                // picked up again.
                if (leftLanes != prevLeftLanes || rightLanes != prevRightLanes) {
                    sideRun = 0;
                }
                prevLeftLanes = leftLanes;
                prevRightLanes = rightLanes;
                byte sideType = segmentSides[segment];
                // Only strips overlapping the band from row 54 to row 289 are painted.
                if (nearY >= 54 && farY <= 289) {
                    int depth;
                    // The fog fraction runs from 0 to 256. For example, fogStart 5120 at depth
                    // 7680 gives (2560 << 8) / 5120 = 128, a half blend.
                    int fog = (depth = stripDepth[strip]) > fogStart ? (depth - fogStart << 8) / (10240 - fogStart) : 0;
                    if ((sideType & 0xc0) == 128) {
                        // full-height walls beside the road
                        if (sideRun == 0) {
                            drawLeft = (sideType & 1) != 0 ? 1 : 0;
                            drawRight = (sideType & 2) != 0 ? 1 : 0;
                        }
                        int wallColor = (segment & 1) == 0 ? wallColorA : wallColorB;
                        int wallTint = blendColor(sideFogColor, wallColor, fog);
                        graphics.setColor(wallTint);
                        int bottom = GameView.roadClipBottom;
                        if (drawLeft != 0) {
                            int spanStart;
                            int spanEnd;
                            // The left wall spans between the near and far left road edges. When
                            // the far edge lies left of the near one, this strip's saved window is
                            // narrowed to start at the near edge.
                            if (nearRoadX < farRoadX) {
                                spanStart = nearRoadX;
                                spanEnd = farRoadX;
                            } else {
                                spanStart = farRoadX;
                                spanEnd = nearRoadX;
                                if (nearRoadX > clipLeft) {
                                    stripClipWidth[strip] += stripClipLeft[strip] - spanEnd;
                                    stripClipLeft[strip] = spanEnd;
                                }
                            }
                            if (spanEnd > clipRight) {
                                spanEnd = clipRight;
                            }
                            // The wall is drawn only if it reaches into the window. At the start
                            // of a run, or on the nearest strip, it extends to the left screen
                            // edge.
                            if (spanEnd > clipLeft) {
                                if (sideRun == 0 || strip == 0) {
                                    spanStart = 0 - viewShiftX;
                                }
                                if (spanStart < clipLeft) {
                                    spanStart = clipLeft;
                                }
                                // Walls fill from row 54 down to the current bottom, covering
                                // everything beyond them.
                                graphics.fillRect(spanStart, 54, spanEnd - spanStart, bottom - 54);
                                // The window now starts at the wall's inner edge, so farther
                                // strips stay inside it.
                                clipWidth += clipLeft - spanEnd;
                                clipLeft = spanEnd;
                            }
                            leftDone = 1;
                        }
                        // The right wall mirrors the left, trimming the saved window's width when
                        // the far edge lies outside the near one.
                        if (drawRight != 0) {
                            int spanEnd = nearRoadX + nearRoadWidth;
                            int spanStart;
                            if ((spanStart = farRoadX + farSpan) > spanEnd) {
                                int swap = spanEnd;
                                spanEnd = spanStart;
                                spanStart = swap;
                                if (swap < clipRight) {
                                    stripClipWidth[strip] = spanStart - stripClipLeft[strip];
                                }
                            }
                            if (spanStart < clipLeft) {
                                spanStart = clipLeft;
                            }
                            if (spanStart < clipRight) {
                                if (sideRun == 0 || strip == 0) {
                                    spanEnd = 240 - viewShiftX;
                                }
                                if (spanEnd > clipRight) {
                                    spanEnd = clipRight;
                                }
                                graphics.fillRect(spanStart, 54, spanEnd - spanStart, bottom - 54);
                                clipWidth = spanStart - clipLeft;
                            }
                            rightDone = 1;
                        }
                        sideRun = 1;
                    }
                    // The right limit is recomputed after walls may have moved either side.
                    clipRight = clipLeft + clipWidth;
                    // When the far end projects lower than the near end, the strip's surface faces
                    // away and is not filled; only the top limit is tracked.
                    if (nearY < farY) {
                        if (nearY < topLimit) {
                            topLimit = nearY + 1;
                        }
                        stripTop[strip] = topLimit;
                    } else if (nearY >= farY) {
                        // Painting starts at the near row, capped just above rows already covered
                        // and above the footer.
                        int row = nearY;
                        int clampedRow;
                        if (nearY >= GameView.roadClipBottom) {
                            clampedRow = GameView.roadClipBottom - 1;
                            row = clampedRow;
                        } else if (row >= 289) {
                            clampedRow = 288;
                            row = clampedRow;
                        }
                        if (farY < 54) {
                            farY = 54;
                        }
                        // At least one row must lie within the band and the saved window must be
                        // non-empty.
                        if (row >= farY && stripClipWidth[strip] > 0) {
                            int roadColor = (segment & 1) == 0 ? roadColorA : roadColorB;
                            int roadTint = blendColor(roadFogColor, roadColor, fog);
                            if ((sideType & 0xc0) == 64) {
                                // sloped roadside bands
                                int sideIndex = sideType & 0xf;
                                int sideColor = sideColors[sideIndex][segment & 1];
                                int sideTint = blendColor(sideFogColor, sideColor, fog);
                                int sideSpan = sideWidths[sideIndex];
                                int farScale = stripScale[strip + 1];
                                // At the start of a band run, edges are offset outward from the
                                // near road edge by the band width scaled to the near end. Later
                                // strips continue from the previous far edge, so the bands join.
                                if (sideRun == 0) {
                                    drawLeft = 0;
                                    drawRight = 0;
                                    byte edges = sideEdges[sideIndex];
                                    int nearOffset = sideSpan * stripScale[strip] >> 12;
                                    if ((edges & 1) != 0) {
                                        leftEdgeX = nearRoadX - nearOffset;
                                        drawLeft = 1;
                                    }
                                    if ((edges & 2) != 0) {
                                        rightEdgeX = nearRoadX + nearRoadWidth + nearOffset;
                                        drawRight = 1;
                                    }
                                    sideRun = 1;
                                }
                                int farOffset = sideSpan * farScale >> 12;
                                int leftLimit = 0;
                                if (drawLeft != 0) {
                                    int fromX = leftEdgeX;
                                    int toX;
                                    leftEdgeX = toX = farRoadX - farOffset;
                                    // The road edges passed in are moved 2 pixels inward so the
                                    // band and road overlap with no gap.
                                    fillLeftSlope(fromX, toX, nearRoadX + 2, farRoadX + 2, nearY, farY, clipLeft, roadTint, sideTint);
                                    leftDone = 1;
                                    // The right band fill receives the left band's inner limit so
                                    // the two do not overlap.
                                    leftLimit = Math.max(nearRoadX, farRoadX);
                                }
                                if (drawRight != 0) {
                                    int fromX = rightEdgeX;
                                    int toX;
                                    rightEdgeX = toX = farRoadX + farSpan + farOffset;
                                    fillRightSlope(fromX, toX, nearRoadX + nearRoadWidth - 2, farRoadX + farSpan - 2, nearY, farY, leftLimit, clipRight, roadTint, sideTint);
                                    rightDone = 1;
                                }
                            }
                            // Without a left band or wall, everything left of the road edge (plus
                            // 2 pixels) gets the fogged segment colour; the road images are drawn
                            // over it after.
                            if (leftDone == 0) {
                                int edge;
                                int fillEnd = Math.min(edge = Math.max(nearRoadX, farRoadX) + 2, clipRight);
                                if (clipLeft < fillEnd) {
                                    graphics.setColor(roadTint);
                                    graphics.fillRect(clipLeft, farY, fillEnd - clipLeft, nearY - farY);
                                }
                            }
                            if (rightDone == 0) {
                                int edge;
                                int fillStart = Math.max(edge = Math.min(nearRoadX + nearRoadWidth, farRoadX + farSpan) - 2, clipLeft);
                                if (clipRight > fillStart) {
                                    graphics.setColor(roadTint);
                                    graphics.fillRect(fillStart, farY, clipRight - fillStart, nearY - farY);
                                }
                            }
                            // These are per-row steps in 16.16 fixed point. The divisor is never
                            // zero because nearY is at least farY here.
                            int stepX = (farX - nearX << 16) / (farY - nearY - 1);
                            int stepWidth = (farWidth - nearWidth << 16) / (farY - nearY - 1);
                            // Line position and width start at the possibly clamped row rather
                            // than at nearY.
                            int lineX = (nearX << 16) + (row - nearY) * stepX;
                            int lineW = (nearWidth << 16) + (row - nearY) * stepWidth;
                            int newBottom;
                            if (leftLanes + rightLanes < laneCount) {
                                // road surface, one scanline image per row
                                Image[] images = roadStrips[segment & 1];
                                // Rows are drawn upward from the near row to the far row, one road
                                // image line each.
                                while (row >= farY) {
                                    int lineWidth;
                                    int fullWidth = lineWidth = lineW >> 16;
                                    lineWidth -= 22;
                                    // The image is chosen by line width. For example, width 62
                                    // gives index (62 - 22) >> 2 = 10.
                                    int imageIndex = lineWidth >> 2;
                                    int width;
                                    // The image is centred over the interpolated line, since its
                                    // width can differ slightly from the exact line width.
                                    int x = (lineX >> 16) - ((width = images[imageIndex].getWidth()) - fullWidth >> 1);
                                    // Closed lanes are cropped from the source by whole lanes of
                                    // this image's lane width.
                                    int srcX = stripLaneWidth[imageIndex] * leftLanes;
                                    int dstX = x + srcX;
                                    int srcWidth = width - (srcX + stripLaneWidth[imageIndex] * rightLanes);
                                    int overLeft;
                                    // The source rectangle is clipped to the strip's saved window
                                    // on both sides before drawing.
                                    if ((overLeft = dstX - stripClipLeft[strip]) < 0) {
                                        srcWidth += overLeft;
                                        srcX -= overLeft;
                                        dstX = stripClipLeft[strip];
                                    }
                                    int overRight;
                                    if ((overRight = stripClipLeft[strip] + stripClipWidth[strip] - (dstX + srcWidth)) < 0) {
                                        srcWidth += overRight;
                                    }
                                    if (srcWidth > 0) {
                                        graphics.drawRegion(images[imageIndex], srcX, 0, srcWidth, 1, 0, dstX, row, 20);
                                    }
                                    row--;
                                    lineX -= stepX;
                                    lineW -= stepWidth;
                                }
                                // The bottom moves up to the last drawn row, so later strips
                                // behind a crest cannot overdraw this road.
                                newBottom = row + 1;
                            } else {
                                newBottom = farY;
                            }
                            GameView.roadClipBottom = newBottom;
                        }
                    }
                }
                if (++segment >= segmentCount) {
                    segment = 0;
                }
                // Bit 0x20 ends the side run, so the next segment starts new wall or band edges.
                if ((sideType & 0x20) != 0) {
                    sideRun = 0;
                }
            } else if (++segment >= segmentCount) {
                segment = 0;
            }
        }
        // Slot 10 receives the window left after the last strip.
        stripClipLeft[10] = clipLeft;
        stripClipWidth[10] = clipWidth;
    }

    // Per-frame update: cars, collisions, race position, camera and background scroll.
    private static void updateGame(int dt) throws Exception {
        // A curve counts as long when each of the next eight segments turns the same way. A
        // product of 0 or less means straight or reversed; for example, turns 3,3,0 stop the check
        // at the zero.
        longCurve = false;
        if (segmentTurn[player.segment] != 0) {
            int reverses = 0;
            for (int ahead = 1; ahead <= 8; ahead++) {
                int turn = segmentTurn[(player.segment + ahead) % segmentCount];
                if (segmentTurn[player.segment] * turn <= 0) {
                    reverses = 1;
                    break;
                }
            }
            if (reverses == 0) {
                longCurve = true;
            }
        }
        // Each car updates before it moves. Modes 2 and 3 update only the player, marker and
        // obstacles.
        player.updatePlayer(dt);
        player.move(dt);
        if (gameMode != 2 && gameMode != 3) {
            traffic.updateTraffic(dt);
            traffic.move(dt);
        }
        if (gameMode != 2 && gameMode != 3) {
            rival.updateRival(dt);
            rival.move(dt);
        }
        if (gameMode != 2 && gameMode != 3) {
            chaser.updateChaser(dt);
            chaser.move(dt);
        }
        marker.updateMarker(dt);
        for (int k = 0; k < obstacles.length; k++) {
            obstacles[k].updateObstacle(dt);
        }
        // The player is kept on the road before collisions are tested, and no collision is checked
        // while the player is crashed.
        player.keepOnRoad();
        if (!player.crashed) {
            for (int k = 0; k < obstacles.length; k++) {
                if (obstacles[k].active) {
                    obstacles[k].collide();
                }
            }
            if (gameMode != 2 && gameMode != 3 && rival.active) {
                rival.keepOnRoad();
                rival.collide();
            }
            if (gameMode != 2 && gameMode != 3 && traffic.active) {
                traffic.collide();
            }
        }
        if (gameMode != 2 && gameMode != 3) {
            scenery.animate(dt);
        }
        if (gameMode != 2 && gameMode != 3 && !player.crashed && chaser.active) {
            chaser.keepOnRoad();
            chaser.collide();
        }
        if (!raceOver) {
            int value;
            // In mode 5, an inactive rival gives rank 1 when its lead is positive and 0 otherwise.
            // An active rival gives rank 1 when its distance to the player is above -100.
            if (gameMode == 5) {
                if (!rival.active) {
                    value = rival.lead() <= 0 ? 0 : 1;
                    position = value;
                } else {
                    position = 0;
                    if (rival.distanceTo(player) > -100) {
                        value = position + 1;
                        position = value;
                    }
                }
            } else if (gameMode == 2) {
                // In mode 2 the rank drops by one when raceTime reaches the matching target: rank
                // 3 uses targetTimes[0], rank 2 uses [1] and rank 1 uses [2]. At most one step
                // happens per frame.
                if (position > 0 && raceTime >= targetTimes[3 - position]) {
                    position--;
                    if (shownPosition != position) {
                        fullRedraw = true;
                    }
                    if (position < 0) {
                        value = 0;
                        position = value;
                    }
                }
            } else if (gameMode == 3) {
                // In mode 3, time plus penalty milliseconds picks the first rank whose limit it
                // does not exceed. For example, targets 60000, 70000 and 80000 with time 65000
                // give rank 1; at or past targetTimes[2] the rank is 3.
                if (raceTime + penaltySeconds * 1000L < targetTimes[2]) {
                    for (int rank = 0; rank < 3; rank++) {
                        int limit = targetTimes[0 + rank];
                        if (raceTime + penaltySeconds * 1000L <= limit) {
                            position = rank;
                            break;
                        }
                    }
                } else {
                    position = 3;
                }
                if (shownPosition != position) {
                    fullRedraw = true;
                }
            } else {
                // In other modes the rival's rank is used, plus one when an active rival is within
                // the same -100 distance test.
                position = rival.rank;
                if (rival.active && rival.distanceTo(player) > -100) {
                    value = position + 1;
                    position = value;
                }
            }
        }
        if (shownPosition != position) {
            if (gameMode != 1 && gameMode != 3 && gameMode != 2) {
                dirtyFlags |= 0x10;
            }
            shownPosition = position;
        }
        horizonY = 190 + (horizonShift >> 1);
        cameraSway = 0;
        // Height eases toward the player's height by dt * 5 / 4096 of the gap, clamped to the
        // whole gap. For example, dt 100 closes about 12 percent.
        cameraHeight += Math.min(Math.max(dt * 5, 0), 4096) * (player.height - cameraHeight) >> 12;
        cameraSegment = player.segment;
        // The camera sits 640 plus cameraDistance units behind the player inside the player's
        // segment.
        cameraDepth = player.segmentOffset - (640 + cameraDistance);
        int baseX;
        short[] table;
        int quarter;
        int angle;
        // A negative depth moves the camera into the previous segment. For example, offset 300
        // with distance 0 gives -340, which becomes 684 there.
        if (cameraDepth < 0) {
            // camera sits in the previous segment
            cameraDepth += 1024;
            cameraSegment--;
            if (cameraSegment < 0) {
                cameraSegment += segmentCount;
            }
            cameraHeading = -(segmentTurn[player.segment] * player.segmentOffset) >> 10;
            GameView.cameraX = player.lateral;
            GameView.cameraX -= Data.sinTable[512 - cameraHeading & 0x7ff] << 10 >> 12;
            baseX = GameView.cameraX;
            table = Data.sinTable;
            quarter = 512;
            angle = cameraHeading + segmentTurn[player.segment];
        } else {
            cameraHeading = segmentTurn[player.segment] * (1024 - player.segmentOffset) >> 10;
            baseX = player.lateral;
            table = Data.sinTable;
            quarter = 512;
            angle = cameraHeading;
        }
        // Both branches share this lateral correction, which scales the player's segment offset by
        // the table value for the heading.
        GameView.cameraX = baseX - (table[quarter - angle & 0x7ff] * player.segmentOffset >> 12);
        if (!cameraLocked) {
            GameView.cameraX += cameraSway;
        }
        // Tilt eases toward the camera segment's slope at dt * 3 / 4096 of the gap per frame.
        cameraTilt += Math.min(Math.max(dt * 3, 0), 4096) * (segmentSlope[cameraSegment] - cameraTilt) >> 12;
        int turn = bgTurnBase + (segmentTurn[player.segment] * player.segmentOffset >> 10);
        // The accumulated turn, divided by each layer's parallax, wraps into 0..2047 and maps onto
        // 0..239 pixels. For example, 1024 gives x = 120.
        farBgX = 240 * ((turn << 7) / farParallax & 0x7ff) >> 11;
        nearBgX = 240 * ((turn << 7) / nearParallax & 0x7ff) >> 11;
        int climb = bgClimbBase + (segmentSlope[player.segment] * player.segmentOffset >> 10);
        // Vertical lift follows the camera tilt, is divided by the layer's parallax, and is offset
        // by horizonShift.
        int farLift = ((Data.sinTable[512 - cameraTilt & 0x7ff] << 13) / farParallax >> 12) + horizonShift;
        int nearLift = ((Data.sinTable[512 - cameraTilt & 0x7ff] << 13) / nearParallax >> 12) + horizonShift;
        farBgY = farBgBaseY + (climb << 2) / farParallax + farLift;
        nearBgY = nearBgBaseY + (climb << 2) / nearParallax + nearLift;
        updateShake(dt);
        updateTimers(dt);
        if (gameMode == 5) {
            // This reacts only on the frame in which the player's state changes to 2.
            if (player.state == 2 && player.state != player.prevState) {
                resetPlayerState();
            }
            // This fires on every frame spent on a segment that is a multiple of 50, while the
            // rival is inactive and its lead is positive.
            if (!rival.active && rival.lead() > 0 && player.segment % 50 == 0) {
                triggerEvent(15);
            }
        }
    }
}
