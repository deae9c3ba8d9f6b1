/*
 * Draws the racing screen of a 240 by 320 canvas: a heads-up display of energy bar, speedometer
 * and softkey panels, and a pseudo-3D road built from ten projected slices. All state is held in
 * static fields, so the drawing methods share it without passing arguments. `projectRoad` walks
 * the track segments ahead of the camera and fills the slice arrays with screen positions, widths
 * and scales. `renderRoad` must run after it in the same frame, because it reads those arrays to
 * paint walls, verges, ground and scaled road strips from the nearest slice to the farthest. The
 * HUD methods redraw only when their shown values differ, unless a full redraw is requested.
 */
package ASP4;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    static final int[] keyCodes = {51, 52, 54, 55, 73, 56, 57, 58};
    static final int[][] positionTable;
    static Graphics graphics;
    static byte[] resourceData;
    static boolean active;
    static long startTime;
    static long pauseTime;
    private static long frameTime;
    static byte stateStep;
    /**
     * When false, `drawSpeedometer` clips itself to its own dial rectangle so that only that area
     * is repainted.
     */
    static boolean fullRedraw;
    static int state;
    static int frameCount;
    static int flashTimer;
    static int selection;
    static boolean labelToggle;
    static int posX;
    static int posY;
    static int posZ;
    /**
     * The bar values map to pixels as value * 91 >> 12, so 4096 spans the full 91-pixel bar and
     * 2048 gives 45 pixels.
     */
    static int barCurrent;
    static int barGain;
    static int barLoss;
    /**
     * The gain and loss values last drawn; `drawEnergyBar` skips all work while these match
     * `barGain` and `barLoss`.
     */
    static int shownGain;
    static int shownLoss;
    /**
     * Angles throughout this class index the sine table masked with 0x7ff, and sinTable[512 - a]
     * is used as the cosine term.
     */
    static int needleAngle;
    static int shownNeedleAngle;
    static Sprite[] sprites;
    static int level;
    static Sprite[] fontSprites;
    static Sprite hudSprite;
    static int focalLength;
    static int cameraHeight;
    static int roadHeading;
    static int slopeOffset;
    static int currentSegment;
    static int cameraZ;
    static int cameraX;
    static int heightOffset;
    static int horizonY;
    static int roadFogColor;
    static int sideFogColor;
    /**
     * Depth at which fog starts; the fog weight grows linearly from 0 there to 256 at depth 10240.
     */
    static int fogStart;
    static Image[][] roadStrips;
    static int roadColor1;
    static int roadColor2;
    static int roadHalfWidth;
    static byte laneCount;
    /**
     * Per-lane pixel width inside each road strip image, indexed like the strip images, used to
     * cut closed lanes out of a row.
     */
    static short[] laneWidths;
    static int segmentCount;
    static int[] segmentCurves;
    static int[] segmentSlopes;
    /**
     * Bits 2-3 give the number of closed lanes on the left of a segment, bits 4-5 the number on
     * the right.
     */
    static byte[] segmentLanes;
    static int[] sideWidths;
    static int[][] sideColors;
    static byte[] sideFlags;
    /**
     * The two top bits choose the roadside kind (128 walls, 64 verges), bit 0x20 ends a run, and
     * the low bits pick wall sides or the verge style index.
     */
    static byte[] segmentFlags;
    /**
     * The slice arrays hold eleven used entries: slice i spans from entry i (near edge) to entry
     * i+1 (far edge), and entry 10 is the closing far edge.
     */
    static int[] sliceSegment;
    static int[] sliceX;
    static int[] sliceDepth;
    static int[] sliceHeight;
    static int[] sliceDirX;
    static int[] sliceDirZ;
    static int[] sliceDirY;
    static int[] sliceScale;
    static int[] sliceClipY;
    static int[] sliceClipLeft;
    static int[] sliceClipWidth;
    static short[] sliceShiftX;
    static short[] sliceShiftY;
    /**
     * Topmost screen row already covered by nearer road; farther slices draw only above it.
     */
    static int roadBottom;
    static int[] sliceScreenX;
    static int[] sliceScreenY;
    static int[] sliceWidth;
    static int sideColor1;
    static int sideColor2;
    static Actor player;
    static boolean largeSoftkeys;
    /**
     * Horizontal shift applied to the road view's left and right limits.
     */
    static int shakeOffset;

    /**
     * Repaints only when gain or loss changed since the last draw, clipping from the smaller of
     * the old and new gain so the area the bar shrank from is cleared by the background frame.
     * Each of the 9 rows runs the base colour from the current value to column 121, then overlays
     * the loss span and the gain span ending at the current value. For example, barGain 2048 gives
     * gainX = 45 + 21 + 9 = 75.
     */
    private static void drawEnergyBar() {
        if (shownLoss != barLoss || shownGain != barGain) {
            int clipX;
            setClipRect(clipX = (Math.min(shownGain, barGain) * 91 >> 12) + 21, 305, 103, 12);
            hudSprite.drawFrame(graphics, 6, 21, 319, 0);
            int currentX = (barCurrent * 91 >> 12) + 21 + 9;
            int gainX = (barGain * 91 >> 12) + 21 + 9;
            int lossX = (barLoss * 91 >> 12) + 21 + 9;
            // each row is shifted one pixel left to draw a slanted bar
            for (int row = 0; row < 9; row++) {
                graphics.setColor(Palette.barColors[0][row]);
                graphics.drawLine(currentX - row, 306 + row, 121 - row, 306 + row);
                if (barCurrent != barLoss) {
                    graphics.setColor(Palette.barColors[1][row]);
                    graphics.drawLine(lossX - row, 306 + row, currentX - row, 306 + row);
                }
                if (barCurrent != barGain) {
                    graphics.setColor(Palette.barColors[2][row]);
                    graphics.drawLine(gainX - row, 306 + row, currentX - row, 306 + row);
                }
            }
            shownLoss = barLoss;
            shownGain = barGain;
        }
    }

    /**
     * Fills a full-width band centred vertically and the softkey strip at the bottom, then draws
     * the softkey labels. The height is 17 per line plus one line and a margin of 20, so lineCount
     * 3 gives 88 and a top of (320 - 88) / 2 = 116, which is returned so the caller can place text
     * inside. A negative id leaves that label null, and a failure while reading text also leaves
     * the labels null rather than aborting the panel.
     */
    private static int drawPanel(int lineCount, int color, int leftTextId, int rightTextId) {
        int height = 17 * (lineCount + 1) + 20;
        int top = (320 - height) / 2;
        graphics.setColor(color);
        fillArea(0, top, 240, height);
        if (largeSoftkeys) {
            fillArea(0, 285, 240, 35);
        } else {
            fillArea(0, 289, 240, 31);
        }
        String leftText = null;
        String rightText = null;
        try {
            if (rightTextId >= 0) {
                rightText = DataReader.getText(rightTextId);
            }
            if (leftTextId >= 0) {
                leftText = DataReader.getText(leftTextId);
            }
        } catch (Exception ignored) {}
        drawSoftkeys(leftText, rightText, 0);
        return top;
    }

    /**
     * Draws frame 6 of sprite 25 anchored at the bottom-left corner of the screen.
     */
    private static void drawOverlay() {
        sprites[25].drawFrame(graphics, 6, 0, 320, 0);
    }

    /**
     * Repaints the dial background, the extra frame shown in state 4, the toggling label, the
     * speed, the lap number and the needle. The needle tip is placed 11 pixels from the hub at
     * (201, 317), using the sine of the angle for x and its cosine term for y, scaled by 11 and
     * shifted down by 12 bits. Black lines from offset base points form a dark edge; four coloured
     * lines from a 2 by 2 block of base points then make the needle thick. The clip is reset to
     * the whole screen at the end, so later drawing is not limited to the dial.
     */
    private static void drawSpeedometer() {
        if (!fullRedraw) {
            setClipRect(148, 294, 70, 24);
        }
        hudSprite.drawFrame(graphics, 7, 231, 320, 0);
        if (state == 4) {
            hudSprite.drawFrame(graphics, 8, 231, 320, 0);
        }
        fontSprites[0].mode = 0;
        drawTextById(labelToggle ? 27 : 28, 0, 190, 313, 20);
        fontSprites[3].mode = 0;
        drawNumber(toDisplaySpeed(player.speed), -1, 0, 3, 182, 307, 24);
        fontSprites[3].mode = 1;
        drawText(new StringBuffer().append("").append(Actor.lap).toString(), 3, 207, 299, 24);
        // needle tip from the sine table
        int tipX = 201 + (DataReader.sinTable[needleAngle & 0x7ff] * 11 >> 12);
        int tipY = 317 + (DataReader.sinTable[512 - needleAngle & 0x7ff] * 11 >> 12);
        graphics.setColor(0);
        graphics.drawLine(201, 319, tipX, tipY);
        graphics.drawLine(203, 317, tipX, tipY);
        graphics.setColor(9575936);
        graphics.drawLine(201, 317, tipX, tipY);
        graphics.drawLine(201, 318, tipX, tipY);
        graphics.drawLine(202, 317, tipX, tipY);
        graphics.drawLine(202, 318, tipX, tipY);
        shownNeedleAngle = needleAngle;
        setClipRect(0, 0, 240, 320);
    }

    /**
     * Fills slice entries 0 to 10 with camera-relative positions, directions and screen
     * projections, advancing one segment per slice and wrapping to segment 0 at `segmentCount` so
     * the track loops. Slices that lie entirely nearer than depth 500 keep width and scale 0,
     * which `renderRoad` treats as not visible.
     */
    private static void projectRoad() throws Exception {
        int spareX = 0;
        int endX = 0;
        int endDepth = 0;
        int endHeight = 0;
        int segment = currentSegment;
        int heading = roadHeading;
        int slope = segmentSlopes[segment] - slopeOffset;
        int x = -cameraX;
        int depth = -cameraZ;
        int baseHeight = -cameraHeight;
        // Raises the start height by the player's height times the cosine term of the slope on the
        // player's segment; when the camera is on another segment, a quarter of that segment's
        // cosine term is added (4096 gives 1024).
        int lift = player.height * DataReader.sinTable[512 - (segmentSlopes[player.segment] - slopeOffset) & 0x7ff] >> 12;
        if (player.segment != currentSegment) {
            lift += DataReader.sinTable[512 - (segmentSlopes[currentSegment] - slopeOffset) & 0x7ff] << 10 >> 12;
        }
        int height = baseHeight - (lift + heightOffset);
        int roadWidth = roadHalfWidth << 1;
        int dirZ = 0;
        int slice;
        // walk ten slices ahead and project the near edge of each onto the screen
        for (slice = 0; slice < 10; slice++) {
            sliceShiftX[slice] = 0;
            sliceShiftY[slice] = 0;
            // The step direction comes from the accumulated heading and the current segment slope;
            // both entries are read from the same sine table.
            int dirX = -DataReader.sinTable[512 - heading & 0x7ff];
            dirZ = DataReader.sinTable[heading & 0x7ff] * DataReader.sinTable[slope & 0x7ff] >> 12;
            short dirY = DataReader.sinTable[512 - slope & 0x7ff];
            sliceSegment[slice] = segment;
            sliceX[slice] = x;
            sliceDepth[slice] = depth;
            sliceHeight[slice] = height;
            sliceDirX[slice] = dirX;
            sliceDirZ[slice] = dirZ;
            sliceDirY[slice] = dirY;
            int prevX = x - roadHalfWidth;
            int prevDepth = depth;
            int prevHeight = height;
            // Each slice advances a quarter of its direction vector, so a direction component of
            // 4096 moves 1024 units.
            x += dirX >> 2;
            depth += dirZ >> 2;
            height += dirY >> 2;
            endX = x - roadHalfWidth;
            endDepth = depth;
            endHeight = height;
            sliceWidth[slice] = 0;
            sliceScale[slice] = 0;
            if (endDepth >= 500) {
                // clip the slice against the near plane
                if (prevDepth < 500) {
                    prevX = (endX - prevX) * (500 - prevDepth) / (endDepth - prevDepth) + prevX;
                    prevHeight = (endHeight - prevHeight) * (500 - prevDepth) / (endDepth - prevDepth) + prevHeight;
                    prevDepth = 500;
                }
                // The scale is focalLength / depth in 12-bit fixed point; x is centred on column
                // 120 and y is measured upward from `horizonY`.
                int scale = (focalLength << 12) / prevDepth;
                int screenY = horizonY - (prevHeight * scale >> 12);
                int screenX = 120 + (prevX * scale >> 12);
                int width;
                // The width is held between 22 and 518. The minimum keeps `renderRoad`'s strip
                // index (width - 22) >> 2 from going negative, and the maximum caps it at 124. A
                // width below 22 is recentred, so width 10 moves screenX by -6.
                if ((width = roadWidth * scale >> 12) < 22) {
                    screenX += width - 22 >> 1;
                    width = 22;
                } else if (width > 518) {
                    int excess = width - 518;
                    // For an over-wide slice, screenX is shifted by half the excess plus a share
                    // proportional to `cameraX`, so the clamped span follows the camera's side of
                    // the road.
                    screenX += (excess >> 1) + excess * cameraX / (roadHalfWidth << 1);
                    width = 518;
                }
                sliceScreenX[slice] = screenX;
                sliceScreenY[slice] = screenY;
                sliceWidth[slice] = width;
                sliceScale[slice] = scale;
            }
            segment++;
            if (segment >= segmentCount) {
                segment = 0;
            }
            // The heading accumulates each segment's curve, and the slope is taken relative to
            // `slopeOffset`.
            heading += segmentCurves[segment];
            slope = segmentSlopes[segment] - slopeOffset;
        }
        // Entry 10 closes the last slice. It is projected only if the final point is past the near
        // plane and still moving forward (dirZ > 0); otherwise its width stays 0 and slice 9 is
        // skipped when drawing.
        sliceWidth[slice] = 0;
        sliceScale[slice] = 0;
        if (endDepth >= 500 && dirZ > 0) {
            int scale = (focalLength << 12) / endDepth;
            int screenY = horizonY - (endHeight * scale >> 12);
            int screenX = 120 + (endX * scale >> 12);
            int width = roadWidth * scale >> 12;
            sliceX[slice] = x;
            sliceDepth[slice] = depth;
            sliceHeight[slice] = height;
            if (width < 22) {
                screenX += width - 22 >> 1;
                width = 22;
            }
            sliceScreenX[slice] = screenX;
            sliceScreenY[slice] = screenY;
            sliceWidth[slice] = width;
            sliceScale[slice] = scale;
        }
    }

    /**
     * Draws slices from nearest to farthest. Each slice fills rows upward from its near edge to
     * its far edge, and `roadBottom` rises as rows are drawn, so farther slices never paint over
     * nearer ones. Walls narrow the horizontal window `viewLeft` to `viewRight`, so everything
     * farther is drawn only between them. `inRun` keeps wall sides and verge edges continuous
     * across consecutive slices until the lane layout changes or a segment ends the run.
     */
    private static void renderRoad() {
        int spareX = 0;
        int spareY = 0;
        int spareZ = 0;
        int prevClosedLeft = 0;
        int prevClosedRight = 0;
        int leftEdge = 0;
        int rightEdge = 0;
        int inRun = 0;
        int leftSide = 0;
        int rightSide = 0;
        int segment = currentSegment;
        roadBottom = 289;
        int topY = 289;
        int viewLeft = 0 - shakeOffset;
        int viewWidth = 240;
        int viewRight = viewLeft + 240;
        graphics.setColor(16711680);
        clipToView();
        for (int slice = 0; slice < 10; slice++) {
            int leftDone = 0;
            int rightDone = 0;
            // Both the near entry and the far entry must have been projected (nonzero width) for a
            // slice to be drawn.
            if (sliceWidth[slice] != 0 && sliceWidth[slice + 1] != 0) {
                sliceClipY[slice] = topY;
                sliceClipLeft[slice] = viewLeft;
                sliceClipWidth[slice] = viewWidth;
                int nearX = sliceScreenX[slice];
                int nearY = sliceScreenY[slice];
                int nearW = sliceWidth[slice];
                int farX = sliceScreenX[slice + 1];
                int farY = sliceScreenY[slice + 1];
                int farW = sliceWidth[slice + 1];
                // number of closed lanes on each side of this segment
                int closedLeft = segmentLanes[segment] >> 2 & 3;
                int closedRight = segmentLanes[segment] >> 4 & 3;
                int nearRoadX;
                int farRoadX;
                int nearRoadW;
                int farRoadW;
                // With no closed lanes the full width is used. If every lane is closed, the road
                // collapses to its centre point. Otherwise whole lanes are cut: nearW 120 with 3
                // lanes and one closed on the left gives nearRoadX = nearX + 40 and nearRoadW 80.
                if (closedLeft <= 0 && closedRight <= 0) {
                    nearRoadX = nearX;
                    farRoadX = farX;
                    nearRoadW = nearW;
                    farRoadW = farW;
                } else if (closedLeft + closedRight >= laneCount) {
                    nearRoadX = nearX + (nearW >> 1);
                    farRoadX = farX + (farW >> 1);
                    nearRoadW = 0;
                    farRoadW = 0;
                } else {
                    int nearLane = nearW / laneCount;
                    int farLane = farW / laneCount;
                    int nearCut = nearLane * closedLeft;
                    int farCut = farLane * closedLeft;
                    nearRoadX = nearX + nearCut;
                    nearRoadW = nearW - (nearCut + nearLane * closedRight);
                    farRoadX = farX + farCut;
                    farRoadW = farW - (farCut + farLane * closedRight);
                }
                // A change in lane closure restarts the run, so wall sides and verge edges are
                // recomputed from this slice.
                if (closedLeft != prevClosedLeft || closedRight != prevClosedRight) {
                    inRun = 0;
                }
                prevClosedLeft = closedLeft;
                prevClosedRight = closedRight;
                byte flags = segmentFlags[segment];
                // Only slices that overlap the band from row 54 down to row 289 are drawn.
                if (nearY >= 54 && farY <= 289) {
                    int depth;
                    int fog;
                    if ((depth = sliceDepth[slice]) > fogStart) {
                        // For example, fogStart 5120 and depth 7680 give (2560 << 8) / 5120 = 128,
                        // an even blend of the fog colour and the base colour.
                        fog = (depth - fogStart << 8) / (10240 - fogStart);
                    } else {
                        fog = 0;
                    }
                    // walls beside the road
                    if ((flags & 0xc0) == 128) {
                        if (inRun == 0) {
                            leftSide = (flags & 1) != 0 ? 1 : 0;
                            rightSide = (flags & 2) != 0 ? 1 : 0;
                        }
                        // Alternating colours by segment parity give the striped look.
                        int wallBase = (segment & 1) == 0 ? sideColor1 : sideColor2;
                        int wallColor = blendColor(sideFogColor, wallBase, fog);
                        graphics.setColor(wallColor);
                        int bottom = roadBottom;
                        // The left wall fills the gap between the near and far road edges from row
                        // 54 down to `roadBottom`. At the start of a run, or on the first slice,
                        // it extends to the view's left edge. The window's left edge then moves to
                        // the wall, so farther slices draw only to its right.
                        if (leftSide != 0) {
                            int wallLeft;
                            int wallRight;
                            if (nearRoadX < farRoadX) {
                                wallLeft = nearRoadX;
                                wallRight = farRoadX;
                            } else {
                                wallLeft = farRoadX;
                                wallRight = nearRoadX;
                                if (nearRoadX > viewLeft) {
                                    sliceClipWidth[slice] += sliceClipLeft[slice] - wallRight;
                                    sliceClipLeft[slice] = wallRight;
                                }
                            }
                            if (wallRight > viewRight) {
                                wallRight = viewRight;
                            }
                            if (wallRight > viewLeft) {
                                if (inRun == 0 || slice == 0) {
                                    wallLeft = 0 - shakeOffset;
                                }
                                if (wallLeft < viewLeft) {
                                    wallLeft = viewLeft;
                                }
                                graphics.fillRect(wallLeft, 54, wallRight - wallLeft, bottom - 54);
                                viewWidth += viewLeft - wallRight;
                                viewLeft = wallRight;
                            }
                            leftDone = 1;
                        }
                        // The right wall mirrors the left one, reaching the right screen edge at
                        // the start of a run and narrowing the window from the right.
                        if (rightSide != 0) {
                            int wallRight = nearRoadX + nearRoadW;
                            int wallLeft;
                            if ((wallLeft = farRoadX + farRoadW) > wallRight) {
                                int swap = wallRight;
                                wallRight = wallLeft;
                                wallLeft = swap;
                                if (swap < viewRight) {
                                    sliceClipWidth[slice] = wallLeft - sliceClipLeft[slice];
                                }
                            }
                            if (wallLeft < viewLeft) {
                                wallLeft = viewLeft;
                            }
                            if (wallLeft < viewRight) {
                                if (inRun == 0 || slice == 0) {
                                    wallRight = 240 - shakeOffset;
                                }
                                if (wallRight > viewRight) {
                                    wallRight = viewRight;
                                }
                                graphics.fillRect(wallLeft, 54, wallRight - wallLeft, bottom - 54);
                                viewWidth = wallLeft - viewLeft;
                            }
                            rightDone = 1;
                        }
                        inRun = 1;
                    }
                    viewRight = viewLeft + viewWidth;
                    // When the near edge is higher on screen than the far edge, the slice is seen
                    // from behind and no ground is drawn; only the slice's top clip row is
                    // updated.
                    if (nearY < farY) {
                        if (nearY < topY) {
                            topY = nearY + 1;
                        }
                        sliceClipY[slice] = topY;
                    } else if (nearY >= farY) {
                        // The first row drawn is kept above `roadBottom` and the bottom of the
                        // play area, and the far edge is kept at or below row 54, so nearer rows
                        // are never overwritten.
                        int rowY = nearY;
                        if (nearY >= roadBottom) {
                            rowY = roadBottom - 1;
                        } else if (rowY >= 289) {
                            rowY = 288;
                        }
                        if (farY < 54) {
                            farY = 54;
                        }
                        if (rowY >= farY && sliceClipWidth[slice] > 0) {
                            int groundBase = (segment & 1) == 0 ? roadColor1 : roadColor2;
                            int groundColor = blendColor(roadFogColor, groundBase, fog);
                            // verges beside the road
                            if ((flags & 0xc0) == 64) {
                                int sideIndex = flags & 0xf;
                                int sideBase = sideColors[sideIndex][segment & 1];
                                int sideColor = blendColor(sideFogColor, sideBase, fog);
                                int sideWidth = sideWidths[sideIndex];
                                int farScale = sliceScale[slice + 1];
                                if (inRun == 0) {
                                    leftSide = 0;
                                    rightSide = 0;
                                    byte sideMask = sideFlags[sideIndex];
                                    int nearSide = sideWidth * sliceScale[slice] >> 12;
                                    if ((sideMask & 1) != 0) {
                                        leftEdge = nearRoadX - nearSide;
                                        leftSide = 1;
                                    }
                                    if ((sideMask & 2) != 0) {
                                        rightEdge = nearRoadX + nearRoadW + nearSide;
                                        rightSide = 1;
                                    }
                                    inRun = 1;
                                }
                                int farSide = sideWidth * farScale >> 12;
                                int leftLimit = 0;
                                if (leftSide != 0) {
                                    int oldEdge = leftEdge;
                                    int newEdge;
                                    leftEdge = newEdge = farRoadX - farSide;
                                    drawLeftVerge(oldEdge, newEdge, nearRoadX + 2, farRoadX + 2, nearY, farY, viewLeft, groundColor, sideColor);
                                    leftDone = 1;
                                    leftLimit = Math.max(nearRoadX, farRoadX);
                                }
                                if (rightSide != 0) {
                                    int oldEdge = rightEdge;
                                    int newEdge;
                                    rightEdge = newEdge = farRoadX + farRoadW + farSide;
                                    drawRightVerge(oldEdge, newEdge, nearRoadX + nearRoadW - 2, farRoadX + farRoadW - 2, nearY, farY, leftLimit, viewRight, groundColor, sideColor);
                                    rightDone = 1;
                                }
                            }
                            // Without a wall or verge on a side, the ground colour fills from the
                            // window edge to 2 pixels past the road edge, so it meets the road
                            // strips without a gap.
                            if (leftDone == 0) {
                                int edge;
                                int min = Math.min(edge = Math.max(nearRoadX, farRoadX) + 2, viewRight);
                                if (viewLeft < min) {
                                    graphics.setColor(groundColor);
                                    graphics.fillRect(viewLeft, farY, min - viewLeft, nearY - farY);
                                }
                            }
                            if (rightDone == 0) {
                                int edge;
                                int max = Math.max(edge = Math.min(nearRoadX + nearRoadW, farRoadX + farRoadW) - 2, viewLeft);
                                if (viewRight > max) {
                                    graphics.setColor(groundColor);
                                    graphics.fillRect(max, farY, viewRight - max, nearY - farY);
                                }
                            }
                            // 16.16 fixed-point steps per screen row
                            int stepX = (farX - nearX << 16) / (farY - nearY - 1);
                            int stepW = (farW - nearW << 16) / (farY - nearY - 1);
                            // The start values are offset by rowY - nearY, because the first row
                            // may have been moved above the near edge.
                            int rowX = (nearX << 16) + (rowY - nearY) * stepX;
                            int rowW = (nearW << 16) + (rowY - nearY) * stepW;
                            // When all lanes are closed, no strips are drawn and `roadBottom`
                            // jumps straight to the far edge.
                            if (closedLeft + closedRight < laneCount) {
                                Image[] images = roadStrips[segment & 1];
                                while (rowY >= farY) {
                                    int rowWidth;
                                    int fullWidth = rowWidth = rowW >> 16;
                                    rowWidth -= 22;
                                    // Strip images are pre-scaled in 4-pixel width steps starting
                                    // at 22, so a row 62 pixels wide uses strip 10. The image is
                                    // centred on the row, and closed lanes are removed from both
                                    // sides using that strip's lane width.
                                    int stripIndex = rowWidth >> 2;
                                    int width;
                                    int drawX = (rowX >> 16) - ((width = images[stripIndex].getWidth()) - fullWidth >> 1);
                                    int srcX = laneWidths[stripIndex] * closedLeft;
                                    int destX = drawX + srcX;
                                    int drawW = width - (srcX + laneWidths[stripIndex] * closedRight);
                                    int overLeft;
                                    // The row is clipped to this slice's window by trimming the
                                    // source from the left and the width from the right; rows with
                                    // nothing left are skipped.
                                    if ((overLeft = destX - sliceClipLeft[slice]) < 0) {
                                        drawW += overLeft;
                                        srcX -= overLeft;
                                        destX = sliceClipLeft[slice];
                                    }
                                    int overRight;
                                    if ((overRight = sliceClipLeft[slice] + sliceClipWidth[slice] - (destX + drawW)) < 0) {
                                        drawW += overRight;
                                    }
                                    if (drawW > 0) {
                                        // Copies a one-pixel-high region anchored at its top-left
                                        // corner (TOP | LEFT).
                                        graphics.drawRegion(images[stripIndex], srcX, 0, drawW, 1, 0, destX, rowY, 20);
                                    }
                                    rowY--;
                                    rowX -= stepX;
                                    rowW -= stepW;
                                }
                                // One below the last row tested, that is the topmost row drawn, so
                                // farther slices stop above it.
                                roadBottom = rowY + 1;
                            } else {
                                roadBottom = farY;
                            }
                        }
                    }
                }
                if (++segment >= segmentCount) {
                    segment = 0;
                }
                // Flag 0x20 ends the run, so the next slice restarts its wall sides and verge
                // edges.
                if ((flags & 0x20) != 0) {
                    inRun = 0;
                }
            } else if (++segment >= segmentCount) {
                segment = 0;
            }
        }
        // The window left after all walls is stored in entry 10.
        sliceClipLeft[10] = viewLeft;
        sliceClipWidth[10] = viewWidth;
    }
}
