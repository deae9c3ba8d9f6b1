/*
 * Draws one frame of a pseudo-3D race scene onto the shared static Graphics. drawScene is the
 * entry point: it calls projectRoadRows, drawRoadStrips and the backdrop drawing, registers every
 * visible actor into the list of the road row it stands on, then calls drawTrack. drawTrack walks
 * the rows from far to near and paints each row's banner, tunnel, decor, shadows and actors, so
 * nearer rows cover farther ones. All methods share the static per-row arrays: world offsets are
 * projected as 120 + (x * scale >> 12) horizontally and horizonY - (y * scale >> 12) vertically.
 * Actors must be registered before drawTrack reads the row lists.
 */
package app.game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Track, background and actor drawing, plus the per-row actor registration used by the scene renderer.
public final class GameView extends GameCanvas implements Runnable {
    public static int scrollOffset = -3;
    static Graphics graphics;
    static byte[] resourceData;
    static boolean ready;
    static int gameState;
    static int raceMode;
    static int stateTimer;
    static int frameCounter;
    static int selection;
    static int trackIndex;
    static int lapCount;
    static int racePosition;
    static int raceTime;
    static int spriteScaleBias;
    static int farDepthLimit;
    static int horizonY;
    static Image farLayer;
    static Image nearLayer;
    static int farScrollX;
    static int farLayerY;
    static int nearScrollX;
    static int nearLayerY;
    static int lineCenterOffset;
    static int skyColor;
    static int horizonColor;
    static int groundColor;
    static int fogColor;
    static int fogStart;
    static int roadHalfWidth;
    static int lineColorFront;
    static int lineColorBack;
    static int bottomColor;
    static int segmentCount;
    static byte[] shapePartCounts;
    /**
     * Indexed by shape number, then part; part[0] selects the kind: 0 sets a colour from p[1..3],
     * 1 is a rectangle, 2 a triangle and 3 a line.
     */
    static short[][][] shapeParts;
    static int[] spriteBaseHeights;
    static byte[] spriteIds;
    static short[] spriteOffsetsX;
    /**
     * Packed per segment: the top four bits pick the decor kind, bit 0x800 mirrors it to the other
     * side, and the low 11 bits index the shape, wall or sprite tables.
     */
    static short[] segmentDecor;
    /**
     * Per-segment bits read by drawTrack: both 0xc0 bits mark a tunnel row and 0x10 marks a tunnel
     * entry face.
     */
    static byte[] segmentFlags;
    static int[] rowSegments;
    static int[] rowX;
    /**
     * Per-row data indexed by row, with row 0 nearest; drawTrack and drawScene read index row + 1
     * and index 10, so these arrays need at least 11 entries.
     */
    static int[] rowDepth;
    static int[] rowY;
    /**
     * Projection factor in units of 4096, so a world offset times rowScale shifted right by 12
     * gives pixels.
     */
    static int[] rowScale;
    static int[] rowClipBottom;
    static int[] rowClipX;
    static int[] rowClipWidth;
    /**
     * Per-row actor lists kept ordered from far to near by registerActor; rowActorCounts gives the
     * used length of each array.
     */
    static short[] rowActorCounts;
    static Level[][] rowActors;
    static short[] rowShadowCounts;
    static Level[][] rowShadowActors;
    static int groundLimitY;
    static int[] rowLeft;
    static int[] rowScreenY;
    static int[] rowWidth;
    static int roadsideShift;
    static int wallShadeFront;
    static int wallShadeDark;
    static int wallShadeLight;
    static int[] wallColors;
    static short[] wallWidths;
    static short[] wallHeights;
    static int tunnelWallColorA;
    static int tunnelRoofColorA;
    static int tunnelWallColorB;
    static int tunnelRoofColorB;
    static int tunnelEntryColor;
    static int tunnelEntryWidth;
    static int tunnelEntryHeight;
    static int tunnelHeight;
    static Level player;
    static Level rival1;
    static Level rival2;
    static Level nearSprite;
    static Level rival3;
    static Level rival4;
    static Level[] sceneryActors;
    static boolean hideActors;
    /**
     * Each entry holds an angle index into Trig.sine and a length term used for one of the five
     * speed lines.
     */
    static int[][] speedLines;
    static int speedLineShift;
    static int animTick;
    static int viewOffsetX;
    static int viewOffsetY;
    static int[] streakPoints;
    /**
     * Each frame lists indices of point triples in streakPoints (start x, start y, distance of the
     * end from the bottom).
     */
    static int[][] streakFrames;

    // Draws the road rows from far to near: banners, tunnels, roadside shapes, walls, sprites and actors.
    private static void drawTrack() throws Exception {
        int prevLeft = 0;
        int prevRight = 0;
        int prevTop = 0;
        int hasPrev = 0;
        // A tenth of how far the road centre moves between row 0 and row 3; it bends the outer
        // ends of the speed lines, e.g. rowX[3] = 500 and rowX[0] = 0 give 50.
        speedLineShift = (rowX[3] - rowX[0]) / 10;
        // Far rows are drawn first so nearer rows paint over them; the tunnel state below relies
        // on this order because the previous row is always row + 1.
        for (int row = 9; row >= 0; row--) {
            // clipRect only narrows the current clip, so the clip is reset first to keep one row's
            // window from shrinking the next.
            setDefaultClip();
            GameView.graphics.clipRect(rowClipX[row], 54, rowClipWidth[row], rowClipBottom[row] - 54);
            int segment = rowSegments[row];
            int x = rowX[row];
            int depth = rowDepth[row];
            int y = rowY[row];
            int scale = rowScale[row];
            // Fog weight grows from 0 at fogStart to 256 at depth 10240; e.g. fogStart 5120 and
            // depth 7680 give (2560 << 8) / 5120 = 128.
            int fog = depth > fogStart ? (depth - fogStart << 8) / (10240 - fogStart) : 0;
            if (segment == 0 && depth > 500) {
                // checkered banner over the first segment
                int bannerTop = y + 800;
                int bannerBottom = y + 500;
                int left;
                int right = (left = rowLeft[row]) + rowWidth[row];
                // The banner spans world heights 500 to 800 above the road at this row; both are
                // projected with the row scale.
                int topY = horizonY - (bannerTop * scale >> 12);
                int bottomY = horizonY - (bannerBottom * scale >> 12);
                // Two lines of eight cells; parity starts at the line index and flips after each
                // cell, so the colours alternate in both directions.
                for (int line = 0; line < 2; line++) {
                    int parity = line & 1;
                    for (int cell = 0; cell < 8; cell++) {
                        Graphics g;
                        int color;
                        if (parity == 0) {
                            g = GameView.graphics;
                            color = 0;
                        } else {
                            g = GameView.graphics;
                            color = 16777215;
                        }
                        g.setColor(color);
                        // Each cell is one eighth of the width plus one pixel, so rounding of the
                        // shifted sizes leaves no gaps between cells.
                        fillClipped(((right - left) * cell >> 3) + left, ((bottomY - topY) * line >> 1) + topY, (right - left >> 3) + 1,
                                (bottomY - topY >> 1) + 1);
                        parity = parity + 1 & 1;
                    }
                }
                GameView.graphics.setColor(0);
                // The two posts run from the banner top down to the row's road line at rowScreenY.
                GameView.graphics.drawLine(left, topY, left, rowScreenY[row]);
                GameView.graphics.drawLine(right, topY, right, rowScreenY[row]);
            }
            // The near sprite's overlay is drawn before row 2's content, so rows 2 to 0 can cover
            // it.
            if (nearSprite.visible && row == 2) {
                nearSprite.renderOverlay();
            }
            byte flags;
            // Tunnel rows need both bits of 0xc0 set.
            if ((flags = segmentFlags[segment]) != 0 && (flags & 0xc0) == 192) {
                int left;
                int right;
                int top;
                // The nearest row uses the full 240-pixel width and the top of the drawn area, 54,
                // so the tunnel fills the screen edges.
                if (row == 0) {
                    left = 0 - viewOffsetX;
                    right = 240 - viewOffsetX;
                    top = 54;
                } else {
                    right = (left = rowLeft[row]) + rowWidth[row];
                    top = horizonY - ((y + tunnelHeight) * scale >> 12);
                }
                int roofY = top;
                // Walls and roof are built between this row's edges and those kept from the
                // previous, farther row; the first tunnel row only stores its edges.
                if (hasPrev != 0) {
                    int wallColor;
                    int roofColor;
                    // Even and odd segments use the A and B colours, which stripes the tunnel by
                    // segment.
                    if ((segment & 1) == 0) {
                        wallColor = GameView.tunnelWallColorA;
                        roofColor = GameView.tunnelRoofColorA;
                    } else {
                        wallColor = tunnelWallColorB;
                        roofColor = tunnelRoofColorB;
                    }
                    int ceiling = roofColor;
                    if (fog > 0) {
                        wallColor = blendColor(fogColor, wallColor, fog);
                        ceiling = blendColor(fogColor, ceiling, fog);
                    }
                    int nextBottom = rowScreenY[row + 1];
                    GameView.graphics.setColor(ceiling);
                    // The roof band spans from this row's top down to the farther row's top.
                    fillClipped(left, roofY, right - left, prevTop - roofY);
                    GameView.graphics.setColor(wallColor);
                    int bottom = rowScreenY[row];
                    // Each side wall is two triangles joining this row's edge column to the
                    // farther row's edge column, from roof to road line.
                    fillTriangle(left, roofY, left, bottom, prevLeft, prevTop);
                    fillTriangle(prevLeft, prevTop, left, bottom, prevLeft, nextBottom);
                    fillTriangle(right, roofY, right, bottom, prevRight, prevTop);
                    fillTriangle(prevRight, prevTop, right, bottom, prevRight, nextBottom);
                }
                prevLeft = left;
                prevRight = right;
                prevTop = roofY;
                hasPrev = 1;
                // An entry face is drawn beside and above the opening, and hasPrev is cleared so
                // no walls join across the entry to nearer rows.
                if ((flags & 0x10) != 0) {
                    int sideWidth = (right - left) * tunnelEntryWidth >> 10;
                    int bottom = rowScreenY[row];
                    // The entry rises above the roof by the row's wall height times
                    // tunnelEntryHeight / tunnelHeight; e.g. wall height 100 with a ratio of 1/2
                    // gives 50 pixels.
                    int entryTop = roofY - (bottom - roofY) * tunnelEntryHeight / tunnelHeight;
                    int entryColor = GameView.tunnelEntryColor;
                    if (fog > 0) {
                        entryColor = blendColor(fogColor, entryColor, fog);
                    }
                    GameView.graphics.setColor(entryColor);
                    fillClipped(left - sideWidth, entryTop, sideWidth, bottom - entryTop);
                    fillClipped(right, entryTop, sideWidth, bottom - entryTop);
                    fillClipped(left, entryTop, right - left, roofY - entryTop);
                    hasPrev = 0;
                }
            }
            short decor;
            // The depth test also keeps the sprite scale division below from ever dividing by
            // zero.
            if ((decor = segmentDecor[segment]) != 0 && depth > 500) {
                // Kind 3: a composite shape drawn from its parts in order; a colour part changes
                // the colour used by later parts.
                if ((decor & 0xf000) == 12288 && row != 0 && row < 15) {
                    int mirrored = (decor & 0x800) != 0 ? 1 : 0;
                    int shape = decor & 0x7ff;
                    int color = 0;
                    for (int part = 0; part < shapePartCounts[shape]; part++) {
                        short[] p;
                        if ((p = shapeParts[shape][part])[0] == 0) {
                            // The three part values are packed as red, green and blue bytes.
                            color = p[3] + (p[2] << 8) + (p[1] << 16);
                            if (fog != 0) {
                                color = blendColor(fogColor, color, fog);
                            }
                        } else if (p[0] == 1) {
                            int rectRight;
                            int rectLeft;
                            if (mirrored != 0) {
                                // Mirroring negates the x offset and puts the width on the left,
                                // keeping the rectangle the same size on the other side of the
                                // road.
                                rectLeft = (rectRight = -p[1] + x) - p[3];
                            } else {
                                rectRight = (rectLeft = p[1] + x) + p[3];
                            }
                            int rectBottom;
                            int rectTop = (rectBottom = p[2] + y) + p[4];
                            int screenLeft = 120 + (rectLeft * scale >> 12);
                            int screenRight = 120 + (rectRight * scale >> 12);
                            int screenTop = horizonY - (rectTop * scale >> 12);
                            int screenBottom = horizonY - (rectBottom * scale >> 12);
                            GameView.graphics.setColor(color);
                            fillClipped(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                        } else if (p[0] == 2) {
                            // For triangles and lines, the bits from 14 upward of each y value
                            // give the row offset of that vertex and the low 13 bits give its
                            // height, so a shape can reach into farther rows.
                            int rowA = row + (p[2] >> 14);
                            int rowB = row + (p[4] >> 14);
                            int rowC = row + (p[6] >> 14);
                            // Vertices must land on a drawn row; a zero scale marks a row with no
                            // projection, and the part is skipped.
                            if (rowA < 10 && rowB < 10 && rowC < 10) {
                                int scaleA = rowScale[rowA];
                                int scaleB = rowScale[rowB];
                                int scaleC = rowScale[rowC];
                                if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                                    int yA = (p[2] & 0x1fff) + rowY[rowA];
                                    int yB = (p[4] & 0x1fff) + rowY[rowB];
                                    int yC = (p[6] & 0x1fff) + rowY[rowC];
                                    int xA;
                                    int xB;
                                    int offsetC;
                                    if (mirrored != 0) {
                                        xA = -p[1] + rowX[rowA];
                                        xB = -p[3] + rowX[rowB];
                                        offsetC = -p[5];
                                    } else {
                                        xA = p[1] + rowX[rowA];
                                        xB = p[3] + rowX[rowB];
                                        offsetC = p[5];
                                    }
                                    int xC = offsetC + rowX[rowC];
                                    int screenXA = 120 + (xA * scaleA >> 12);
                                    int screenXB = 120 + (xB * scaleB >> 12);
                                    int screenXC = 120 + (xC * scaleC >> 12);
                                    int screenYA = horizonY - (yA * scaleA >> 12);
                                    int screenYB = horizonY - (yB * scaleB >> 12);
                                    int screenYC = horizonY - (yC * scaleC >> 12);
                                    GameView.graphics.setColor(color);
                                    fillTriangle(screenXA, screenYA, screenXB, screenYB, screenXC, screenYC);
                                }
                            }
                        } else if (p[0] == 3) {
                            int rowA = row + (p[2] >> 14);
                            int rowB = row + (p[4] >> 14);
                            if (rowA <= 10 && rowB <= 10) {
                                int scaleA = rowScale[rowA];
                                int scaleB = rowScale[rowB];
                                if (scaleA != 0 && scaleB != 0) {
                                    int yA = (p[2] & 0x1fff) + rowY[rowA];
                                    int yB = (p[4] & 0x1fff) + rowY[rowB];
                                    int xA;
                                    int offsetB;
                                    if (mirrored != 0) {
                                        xA = -p[1] + rowX[rowA];
                                        offsetB = -p[3];
                                    } else {
                                        xA = p[1] + rowX[rowA];
                                        offsetB = p[3];
                                    }
                                    int xB = offsetB + rowX[rowB];
                                    int screenXA = 120 + (xA * scaleA >> 12);
                                    int screenXB = 120 + (xB * scaleB >> 12);
                                    int screenYA = horizonY - (yA * scaleA >> 12);
                                    int screenYB = horizonY - (yB * scaleB >> 12);
                                    GameView.graphics.setColor(color);
                                    GameView.graphics.drawLine(screenXA, screenYA, screenXB, screenYB);
                                }
                            }
                        }
                    }
                }
                // Kind 2: a wall block beside the road with a front face and one visible side
                // face.
                // The wall joins to row + 1, so row 9 skips only the wall and still draws its
                // shadows and actors.
                if ((decor & 0xf000) == 8192 && row < 9) {
                    int mirrored = (decor & 0x800) != 0 ? 1 : 0;
                    int wall = decor & 0x7ff;
                    // The wall starts at the road edge plus roadsideShift; mirroring moves it to
                    // the same distance on the left, and outer is always inner + width.
                    int inner = roadHalfWidth + roadsideShift;
                    short width = wallWidths[wall];
                    if (mirrored != 0) {
                        inner = -inner - width;
                    }
                    int outer = inner + width;
                    int screenInner = 120 + ((x + inner) * scale >> 12);
                    int screenOuter = 120 + ((x + outer) * scale >> 12);
                    int screenTop = horizonY - ((y + wallHeights[wall]) * scale >> 12);
                    int screenBottom = horizonY - (y * scale >> 12);
                    int nextScale = rowScale[row + 1];
                    int nextY = rowY[row + 1];
                    int nextTop = horizonY - ((nextY + wallHeights[wall]) * nextScale >> 12);
                    int nextBottom = horizonY - (nextY * nextScale >> 12);
                    // The front face is shaded towards black by wallShadeFront before fog is
                    // applied.
                    int faceColor = blendColor(wallColors[wall], 0, wallShadeFront);
                    if (fog != 0) {
                        faceColor = blendColor(fogColor, faceColor, fog);
                    }
                    GameView.graphics.setColor(faceColor);
                    fillClipped(screenInner, screenTop, screenOuter - screenInner, screenBottom - screenTop);
                    int nextOuter = 120 + ((rowX[row + 1] + outer) * nextScale >> 12);
                    int nextInner = 120 + ((rowX[row + 1] + inner) * nextScale >> 12);
                    int x1;
                    int y1;
                    int x2;
                    int y2;
                    int x3;
                    int y3;
                    // If the far outer edge lies right of the near one, the outer side shows and
                    // is lightened towards white; otherwise the inner side shows and is darkened.
                    if (nextOuter > screenOuter) {
                        int sideColor = blendColor(wallColors[wall], 16777215, wallShadeLight);
                        if (fog != 0) {
                            sideColor = blendColor(fogColor, sideColor, fog);
                        }
                        GameView.graphics.setColor(sideColor);
                        fillTriangle(screenOuter, screenTop, nextOuter, nextTop, screenOuter, screenBottom);
                        x1 = nextOuter;
                        y1 = nextTop;
                        x2 = screenOuter;
                        y2 = screenBottom;
                        x3 = nextOuter;
                        y3 = nextBottom;
                    } else {
                        int sideColor = blendColor(wallColors[wall], 0, wallShadeDark);
                        if (fog != 0) {
                            sideColor = blendColor(fogColor, sideColor, fog);
                        }
                        GameView.graphics.setColor(sideColor);
                        fillTriangle(nextInner, nextTop, screenInner, screenTop, nextInner, nextBottom);
                        x1 = screenInner;
                        y1 = screenTop;
                        x2 = nextInner;
                        y2 = nextBottom;
                        x3 = screenInner;
                        y3 = screenBottom;
                    }
                    // The second triangle completes the side face as a quadrilateral between the
                    // two rows.
                    fillTriangle(x1, y1, x2, y2, x3, y3);
                }
                // Kind 1: a scaled sprite from the sprite tables, flipped when the mirror bit is
                // set.
                if ((decor & 0xf000) == 4096) {
                    int mirrored = (decor & 0x800) != 0 ? 1 : 0;
                    int item = decor & 0x7ff;
                    short offsetX = spriteOffsetsX[item];
                    int sprite = spriteIds[item] & 0xff;
                    int spriteX = offsetX + x;
                    int spriteY = spriteBaseHeights[sprite] + y;
                    // Sprite scale is (640 + bias) * 4096 / depth capped at 4096; e.g. depth 1280
                    // and bias 0 give 2048, half size.
                    drawScaled(10 + sprite, Math.min(4096, (640 + spriteScaleBias << 12) / depth), 120 + (spriteX * scale >> 12), horizonY - (spriteY * scale >> 12),
                            mirrored != 0 ? 1 : 0);
                }
            }
            if (row <= 12) {
                // Shadows of a row are drawn before its actors so they lie underneath.
                Level[] shadows = rowShadowActors[row];
                short shadowCount = rowShadowCounts[row];
                for (int k = 0; k < shadowCount; k++) {
                    shadows[k].renderShadow();
                }
                Level[] actors = rowActors[row];
                short actorCount = rowActorCounts[row];
                for (int k = 0; k < actorCount; k++) {
                    actors[k].render();
                }
            }
        }
        setDefaultClip();
    }

    // Fills the area left of a slanted edge, clipped on the left.
    private static void fillLeftSide(int xA, int xB, int limitA, int limitB, int bottom, int top, int clipLeft, int fillColor, int edgeColor) {
        // cutY stays at bottom unless the near end is clipped, in which case it becomes the y
        // where the edge crosses clipLeft.
        int cutY = bottom;
        int edgeX;
        int edgeY;
        int farX;
        if (xB > xA) {
            if (xA < clipLeft) {
                // E.g. top 100, bottom 200, xA -50, xB 50, clipLeft 0 gives 100 * -50 / -100 + 1 +
                // 100 = 151, and xA moves to 0.
                cutY = top + (bottom - top) * (clipLeft - xB) / (xA - xB) + 1;
                xA = clipLeft;
            }
            edgeX = xA;
            edgeY = top;
            farX = xB;
        } else {
            if (xB < clipLeft) {
                xB = clipLeft;
            }
            edgeX = xB;
            edgeY = bottom;
            farX = xA;
        }
        int outerX = farX;
        int reach;
        // Nothing is drawn unless the wider limit reaches past clipLeft.
        if ((reach = Math.max(limitA, limitB)) > clipLeft) {
            if (reach > outerX) {
                // The fill rectangle is painted first so the edge triangle and the strip left of
                // it, painted after in edgeColor, cover its start.
                graphics.setColor(fillColor);
                graphics.fillRect(edgeX, top, reach - edgeX, bottom - top);
            }
            graphics.setColor(edgeColor);
            if (outerX > clipLeft) {
                graphics.fillTriangle(xA, cutY, xB, top, edgeX, edgeY);
            }
            if (edgeX > clipLeft) {
                // The strip between clipLeft and the edge column completes the edge-coloured area
                // left of the slanted edge.
                graphics.fillRect(clipLeft, top, edgeX - clipLeft, bottom - top);
            }
        }
    }

    // Fills the area right of a slanted edge, clipped to the given horizontal range.
    private static void fillRightSide(int xA, int xB, int limitA, int limitB, int bottom, int top, int clipLeft, int clipRight, int fillColor, int edgeColor) {
        int cutY = bottom;
        int edgeX;
        int farX;
        int edgeY;
        // Mirror of fillLeftSide against clipRight; e.g. top 100, bottom 200, xA 300, xB 200,
        // clipRight 240 give cutY 100 + 100 * 40 / 100 + 1 = 141.
        if (xB < xA) {
            if (xA > clipRight) {
                cutY = top + (bottom - top) * (clipRight - xB) / (xA - xB) + 1;
                xA = clipRight;
            }
            edgeX = xA;
            farX = xB;
            edgeY = top;
        } else {
            if (xB > clipRight) {
                xB = clipRight;
            }
            edgeX = xB;
            farX = xA;
            edgeY = bottom;
        }
        int cornerY = edgeY;
        int reach;
        // The narrower limit is used, and the fill rectangle starts no further left than clipLeft.
        if ((reach = Math.min(limitA, limitB)) < clipRight) {
            if (reach < farX) {
                graphics.setColor(fillColor);
                if (reach < clipLeft) {
                    reach = clipLeft;
                }
                graphics.fillRect(reach, top, edgeX - reach, bottom - top);
            }
            graphics.setColor(edgeColor);
            if (farX < clipRight) {
                graphics.fillTriangle(xA, cutY, xB, top, edgeX, cornerY);
            }
            if (edgeX < clipRight) {
                graphics.fillRect(edgeX, top, clipRight - edgeX, bottom - top);
            }
        }
    }

    // Draws the whole race scene: background layers, road, actors, overlay and effects.
    private static void drawScene() throws Exception {
        // Row projection must run first, since the strips, backdrop, registration and drawTrack
        // all read the row arrays it fills.
        projectRoadRows();
        setDefaultClip();
        drawRoadStrips();
        setDefaultClip();
        int nearHeight = nearLayer.getHeight();
        int nearBottom;
        // Both layers are cropped at groundLimitY so they never draw below the ground line.
        if ((nearBottom = nearLayerY + nearHeight) > groundLimitY) {
            nearHeight = groundLimitY - nearLayerY;
            nearBottom = groundLimitY;
        }
        updateEffect(true);
        // The backdrop is only drawn when the farthest row, index 10, has a visible window.
        if (rowClipWidth[10] > 0) {
            setDefaultClip();
            Graphics g;
            int fillX;
            int fillY;
            int fillWidth;
            int fillHeight;
            // A vertical view shift uncovers a band above or below the 235-pixel area from 54 to
            // 289; it is filled with the sky or bottom colour.
            if (GameView.viewOffsetY > 0) {
                GameView.graphics.setColor(skyColor);
                g = GameView.graphics;
                fillX = 0 - viewOffsetX;
                fillY = 54 - GameView.viewOffsetY;
                fillWidth = 240;
                fillHeight = GameView.viewOffsetY;
                g.fillRect(fillX, fillY, fillWidth, fillHeight);
            } else if (GameView.viewOffsetY < 0) {
                GameView.graphics.setColor(bottomColor);
                g = GameView.graphics;
                fillX = 0 - viewOffsetX;
                fillY = 289;
                fillWidth = 240;
                fillHeight = -GameView.viewOffsetY;
                g.fillRect(fillX, fillY, fillWidth, fillHeight);
            }
            GameView.graphics.clipRect(rowClipX[10], 54, rowClipWidth[10], 235);
            int farHeight = farLayer.getHeight();
            int farBottom;
            if ((farBottom = farLayerY + farHeight) > groundLimitY) {
                farHeight = groundLimitY - farLayerY;
                farBottom = groundLimitY;
            }
            if (farLayerY > 54) {
                GameView.graphics.setColor(skyColor);
                GameView.graphics.fillRect(0 - viewOffsetX, 54, 240, Math.min(farLayerY, groundLimitY) - 54);
            }
            // Between the far layer's bottom and the near layer's bottom the horizon colour is
            // shown; if the far layer already reaches that far, it is cut to end at the near
            // layer's bottom.
            if (farBottom < nearBottom) {
                GameView.graphics.setColor(horizonColor);
                fillClipped(0 - viewOffsetX, farBottom, 240, nearBottom - farBottom);
            } else {
                farHeight = nearBottom - farLayerY;
            }
            if (farHeight > 0) {
                // Each layer is drawn in two pieces to wrap around; e.g. scroll 40 draws source x
                // 0 to 200 at x 40 and source x 200 to 240 at x 0.
                GameView.graphics.drawRegion(farLayer, 0, 0, 240 - farScrollX, farHeight, 0, farScrollX - viewOffsetX, farLayerY, 0);
                GameView.graphics.drawRegion(farLayer, 240 - farScrollX, 0, farScrollX, farHeight, 0, -viewOffsetX, farLayerY, 0);
            }
            if (nearHeight > 0) {
                GameView.graphics.drawRegion(nearLayer, 0, 0, 240 - nearScrollX, nearHeight, 0, nearScrollX - viewOffsetX, nearLayerY, 0);
                GameView.graphics.drawRegion(nearLayer, 240 - nearScrollX, 0, nearScrollX, nearHeight, 0, -viewOffsetX, nearLayerY, 0);
            }
            if (nearBottom < groundLimitY) {
                GameView.graphics.setColor(groundColor);
                GameView.graphics.fillRect(0 - viewOffsetX, nearBottom, 240, groundLimitY - nearBottom);
            }
        }
        // Registration order matters for ties: an actor is inserted after others of equal depth,
        // so among equal depths the later one draws on top and the player, registered last, wins.
        if (!hideActors) {
            for (int k = 0; k < sceneryActors.length; k++) {
                registerActor(sceneryActors[k]);
            }
        }
        // Race modes 2 and 3 draw no rivals.
        if (raceMode != 2 && raceMode != 3) {
            registerActor(rival4);
        }
        if (raceMode != 2 && raceMode != 3) {
            registerActor(rival1);
        }
        if (raceMode != 2 && raceMode != 3) {
            registerActor(rival3);
        }
        if (raceMode != 2 && raceMode != 3) {
            registerActor(rival2);
        }
        registerActor(player);
        drawTrack();
        drawHud(GameView.graphics, true);
        // Speed lines appear above effect level 1, inside a clip one pixel inside the drawn area.
        if (!hideActors && player.effectLevel > 1) {
            setDefaultClip();
            clipRect(1, 55, 238, 233);
            for (int k = 0; k < 5; k++) {
                // The index 512 - angle masked to the 2048-entry table gives the quarter-turn
                // shifted component, so dirX and dirY form a direction; each is scaled by 16 to
                // work at the 4096 shift.
                int dirX = Trig.sine[512 - speedLines[k][0] & 0x7ff] << 4;
                int dirY = Trig.sine[speedLines[k][0] & 0x7ff] << 4;
                // The line runs from radius 20 to this length around (120, 170 +
                // lineCenterOffset), its outer end moved by speedLineShift.
                int length = (60 - lineCenterOffset + speedLines[k][1]) / 10;
                Graphics g;
                int lineColor;
                if (speedLines[k][0] >= 624 && speedLines[k][0] <= 1416) {
                    g = GameView.graphics;
                    lineColor = GameView.lineColorFront;
                } else {
                    g = GameView.graphics;
                    lineColor = lineColorBack;
                }
                g.setColor(lineColor);
                GameView.graphics.drawLine(120 + (dirX * 20 >> 12), 170 + lineCenterOffset + (dirY * 20 >> 12), 120 + speedLineShift + (dirX * length >> 12),
                        170 + lineCenterOffset + (dirY * length >> 12));
            }
            if (player.effectLevel > 2) {
                // The frame advances every second tick and cycles through eight frames.
                int frame = animTick >> 1 & 7;
                int[] points = streakFrames[frame];
                for (int k = 0; k < points.length; k++) {
                    int base = points[k] * 3;
                    int startX = streakPoints[base] + player.screenX - player.lean * 15;
                    int startY = streakPoints[base + 1] + player.screenY;
                    int endY = 289 - streakPoints[base + 2];
                    // The end x extends the line along the ray from (120, 125); e.g. start (60,
                    // 200) and endY 250 give 120 - 99 = 21. The startY == 125 case avoids a
                    // division by zero.
                    int endX = startY == 125 ? startX : 120 - ((120 - startX << 12) / (125 - startY) * (125 - endY) >> 12);
                    GameView.graphics.setColor(14600869);
                    GameView.graphics.drawLine(startX, startY, endX, endY);
                }
            }
        }
    }

    // Puts a visible actor into the list of the road row it stands on.
    private static void registerActor(Level actor) {
        if (!actor.visible) {
            return;
        }
        int row;
        // Row is the segment distance ahead of row 0, wrapped for the loop; e.g. 200 segments, row
        // 0 at 198, actor at 3 gives -195 + 200 = 5.
        if ((row = actor.segment - rowSegments[0]) < 0) {
            row += segmentCount;
        }
        // Only rows 0 to 8 are accepted, plus row 9 when the actor is nearer than farDepthLimit;
        // projectToRow runs only for rows that pass this test.
        if ((row < 9 || row == 9 && actor.depth < farDepthLimit) && actor.projectToRow(row)) {
            short count = rowActorCounts[row];
            Level[] actors = rowActors[row];
            int slot = 0;
            // A full row drops the actor from its draw list; nothing in this method clears the
            // counts, so they must be zero at the start of each frame.
            if (count < actors.length) {
                // keep the row ordered from far to near
                for (; slot < count && actors[slot].depth >= actor.depth; slot++) {}
                for (int k = count; k > slot; k--) {
                    actors[k] = actors[k - 1];
                }
                actors[slot] = actor;
                rowActorCounts[row]++;
            }
            // Only kinds 0 and 4 cast shadows, and their shadows are drawn in the order they were
            // registered.
            if (actor.kind == 0 || actor.kind == 4) {
                rowShadowActors[row][rowShadowCounts[row]] = actor;
                rowShadowCounts[row]++;
            }
        }
    }
}
