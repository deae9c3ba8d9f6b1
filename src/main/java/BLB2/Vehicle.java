/*
 * Simulates one moving body whose position, velocity and size are fixed-point numbers with 8
 * fractional bits. move applies any one-frame push and advances the position. getEdgeFlags turns
 * screen or lane walls into side bits that handleEdgeHits reflects on, and bounceOffSurface
 * reflects off tile shapes or enemy units. collidesWith and bounceOff handle contact with another
 * body, while overlaps and launchFrom handle a hit from a Car. Most velocity changes finish in
 * byteClamp, which keeps the direction but rescales the vector to a magnitude built from speed,
 * speedBonus, hitBonus and boostPercent. Flags, size and several Game globals are read and written
 * here, and applyFlags clears earlier size and flag state before it applies a new value.
 */
package BLB2;

import javax.microedition.lcdui.Graphics;

final class Vehicle {

    /**
     * One-frame impulse: move adds it to the velocity, rescales, then zeroes it, so it must be set
     * again each frame to keep acting.
     */
    int pushX;
    int pushY;
    /**
     * Centre of the body; shifting right by 8 gives whole pixels, so 3072 is 12 px.
     */
    int posX;
    int posY;
    /**
     * Direction and raw step per frame; byteClamp sets the magnitude. While carried, velX instead
     * holds the horizontal offset from the carrier's centre.
     */
    int velX;
    int velY;
    /**
     * Full side of the square hit box. The code uses 2048, 3072 and 4096 for kind 0, and 5120 for
     * kind 2. halfSize must be updated after every change to size.
     */
    int size;
    int halfSize;
    /**
     * Target magnitude fed to byteClamp, not the current length of the velocity vector.
     */
    int speed = 0;
    /**
     * Set to 1000 by the first constructor and by launchFrom, and to -1 by the copy constructor;
     * move and keepOnTrack test it.
     */
    int timer;
    int linkIndex;
    Actor actor;
    int subType;
    int speedBonus;
    boolean falling = false;
    boolean walled;
    int hitFrames = 0;
    int startX;
    int startY;
    int pairedIndex = -1;
    int mirrorIndex = -1;
    /**
     * 0 gets an Actor, a vehicle count and sub-type updates; 2 is drawn from sprite 53 and linked
     * to an enemy through unitIndex.
     */
    byte kind;
    /**
     * Bit set: 8 marks a spin started by startSpin, 4 steers a trail, 2 and 64 pick frames, 1, 2
     * and 8 raise the score. Masks 119 and 73 group bits for clearing and for the sub-type.
     */
    int flags;
    boolean drifting;
    int driftTicks = 0;
    int driftDelay = 0;
    boolean carried;
    boolean swingLeft;
    boolean visible;
    /**
     * Percentage added to the target magnitude in byteClamp; 100 doubles it.
     */
    int boostPercent;
    int spinTimer;
    boolean asleep;
    int bounceCount;
    long nextTrailTime = 0L;
    int hitBonus;
    int unitIndex;
    int hitIndex;
    int hitIndex2;
    boolean stopped;
    boolean goingDown;
    Car carrier;
    /**
     * Shared by every vehicle and reset to 0 by both constructors and launchFrom; updateSubType
     * only reacts to -1.
     */
    static int highlightMode;
    static int idleTicks;
    int lastCheckpoint;
    int nextCheckpoint;
    int lastBoostIndex;
    int lastTrackIndex;
    int slotIndex;
    int boostTicks;
    boolean inLane;
    boolean homing;
    int turbo;
    boolean noClip;
    int newRank;
    boolean angle;
    /**
     * Allocated only for bodies that are not kind 2 in the first constructor, and only for kind 0
     * in the copy constructor.
     */
    boolean[] hitSides;

    Vehicle(int x, int y, int vx, int vy, byte kind) {
        this.linkIndex = -1;
        this.speedBonus = 0;

        this.kind = kind;
        this.posX = x;
        this.startX = x;
        this.posY = y;
        this.startY = y;
        this.pushX = 0;
        this.pushY = 0;
        this.boostPercent = 0;
        this.hitBonus = 0;
        this.timer = 1000;
        this.asleep = false;
        this.bounceCount = 0;
        this.goingDown = true;
        highlightMode = 0;
        this.velX = vx;
        this.velY = vy;
        // Default box size, which the kind 2 branch overrides.
        this.size = 3072;
        this.halfSize = this.size / 2;
        this.hitIndex = -1;
        this.stopped = false;
        this.hitIndex2 = -1;
        this.hitSides = null;
        switch (kind) {
            // A kind 2 body starts at rest with no enemy link; bounceOffSurface gives it a speed
            // on its first impact.
            case 2:
                this.unitIndex = -1;
                this.speed = 0;
                this.size = 5120;
                this.halfSize = this.size / 2;
                break;
            default:
                this.hitSides = new boolean[4];
                if (Game.attractMode) {
                    this.speed = 1920;
                } else if (Game.useFixedSpeed && Game.gameMode != 6) {
                    this.speed = Game.fixedSpeed;
                    Game.useFixedSpeed = false;
                } else {
                    this.speed = Game.randomSpeed();
                }
                this.drifting = false;
                this.carried = false;
                this.swingLeft = true;
                this.visible = true;
                // Rescales the given velocity to the chosen speed; a zero vector is left for move
                // to nudge.
                if (this.velX != 0 || this.velY != 0) {
                    byteClamp();
                }
                if (this.kind == 0) {
                    this.actor = new Actor((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 47);
                }
                this.spinTimer = 0;
                this.flags = 0;
                break;
        }
        // Game.vehicleCount counts kind 0 bodies from either constructor.
        if (this.kind == 0) {
            Game.vehicleCount++;
            updateSubType();
        }
        this.carrier = null;
    }

    Vehicle(Vehicle vehicle) {
        highlightMode = 0;
        this.speedBonus = vehicle.speedBonus;
        this.kind = vehicle.kind;
        this.posX = vehicle.posX;
        this.posY = vehicle.posY;
        this.startX = this.posX;
        this.startY = this.posY;
        this.pushX = 0;
        this.pushY = 0;
        this.velX = vehicle.velX;
        this.velY = vehicle.velY;
        this.size = vehicle.size;
        this.halfSize = vehicle.halfSize;
        this.speed = vehicle.speed;
        this.visible = true;
        this.asleep = false;
        this.swingLeft = true;
        this.bounceCount = 0;
        this.boostPercent = 0;
        this.hitBonus = 0;
        // -1 marks a copy; in heart mode, move steers only bodies whose timer is negative toward
        // the player.
        this.timer = -1;
        this.linkIndex = -1;
        this.stopped = false;
        this.spinTimer = 0;
        this.actor = new Actor((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 47);
        this.hitIndex = -1;
        this.hitIndex2 = -1;
        // applying the copied flags must not restart the grace timer
        long j = Game.gameOverTime;
        // The copy never inherits an active spin, since bit 8 is removed before the flags are
        // applied.
        this.flags = vehicle.flags & ~8;
        applyFlags(this.flags);
        Game.gameOverTime = j;
        // applyFlags reset the size to 3072, and may have grown or shrunk it, so the source's size
        // is copied again afterward.
        this.size = vehicle.size;
        this.halfSize = vehicle.halfSize;
        this.hitSides = null;
        this.goingDown = vehicle.goingDown;
        this.carrier = null;
        if (this.kind == 0) {
            Game.vehicleCount++;
            this.hitSides = new boolean[4];
            updateSubType();
        }
    }

    /**
     * Adds turnRate times the unit vector from the target to this body, so a positive rate pushes
     * away and a negative rate pulls toward the target. speed then becomes the new vector length.
     */
    final void steerToward(int targetX, int targetY, int turnRate) {
        int dx = this.posX - targetX;
        int dy = this.posY - targetY;
        int dist = Game.isqrt((dx * dx) + (dy * dy));
        if (dist == 0) {
            dist = 1;
        }
        // Example: dx 300, dy 400 gives dist 500, (300<<8)/500 = 153, and with turnRate 256 velX
        // grows by 153.
        this.velX += (((dx << 8) / dist) * turnRate) >> 8;
        this.velY += (((dy << 8) / dist) * turnRate) >> 8;
        this.speed = Game.isqrt((this.velX * this.velX) + (this.velY * this.velY));
    }

    /**
     * Treats both bodies as equal masses: the velocity components along the line of centres are
     * swapped and each body keeps its sideways component.
     */
    final void bounceOff(Vehicle other) {
        int myVx = Game.scaleByRate(this.velX);
        int myVy = Game.scaleByRate(this.velY);
        int theirVx = Game.scaleByRate(other.velX);
        int theirVy = Game.scaleByRate(other.velY);
        int dx = other.posX - this.posX;
        int dy = other.posY - this.posY;
        int dist = Game.isqrt((dx * dx) + (dy * dy));
        if (dist == 0) {
            dist = 1;
        }
        // Unit normal scaled by 256; a zero distance is replaced by 1 to avoid dividing by zero.
        int nx = (dx << 8) / dist;
        int ny = (dy << 8) / dist;
        int myDot = (myVx * nx) + (myVy * ny);
        int myPerp = ((-myVx) * ny) + (myVy * nx);
        int theirDot = (theirVx * nx) + (theirVy * ny);
        int theirPerp = ((-theirVx) * ny) + (theirVy * nx);
        // The dot and cross products carry a 256 scale twice, so >>16 brings the result back to
        // velocity units.
        this.velX = ((theirDot * nx) - (myPerp * ny)) >> 16;
        this.velY = ((theirDot * ny) + (myPerp * nx)) >> 16;
        other.velX = ((myDot * nx) - (theirPerp * ny)) >> 16;
        other.velY = ((myDot * ny) + (theirPerp * nx)) >> 16;
        // The other body takes this body's speed; two kind 2 bodies are not handled apart, but a
        // kind 2 source resets both speeds to 1280.
        other.speed = this.speed;
        switch (this.kind) {
            case 2:
                other.speed = 1280;
                this.speed = 1280;
                break;
            default:
                break;
        }
        // Only this body is rescaled here; the other keeps the raw result until something else
        // clamps it.
        byteClamp();
    }

    final void bounceOffSurface(int surfaceAngle, int xStep, int yStep, int collidedUnit) {
        // A resting kind 2 body is kicked away from the centre of the unit it hit, with (1,1) as a
        // fallback when it sits exactly on that centre.
        if (this.kind == 2 && this.speed == 0) {
            this.speed = 1280;
            if (collidedUnit >= 0) {
                this.velX = this.posX - Game.enemies[collidedUnit].centerX();
                this.velY = this.posY - Game.enemies[collidedUnit].centerY();
            }
            if (this.velX == 0 && this.velY == 0) {
                this.velX = 1;
                this.velY = 1;
            }
            byteClamp();
        }

        // Quadrant and heading are taken before any flip, so the cases below react to the incoming
        // motion.
        int quadrant = getQuadrant();
        int frameAngle = -1;
        int moveAngle = Game.atan2Angle(this.velX, -this.velY);
        // Angles use 4096 units per turn; adding 2048 reverses the heading, and a negative sum is
        // wrapped into 0..4095.
        int adjustedAngle = Game.addAngles(moveAngle, 2048);
        if (adjustedAngle < 0) {
            adjustedAngle += 4096;
        }
        // the tile tests below work on a shifted position, restored at the end
        this.posX -= 1280;
        this.posY -= 9984;

        this.hitFrames = 4;
        // Each impact speeds the body up, by 13 plus difficulty/3, for example 16 at difficulty 9.
        this.speed += 13 + (Game.difficulty / 3);
        if ((this.flags & 64) != 0) {
            this.hitBonus += 5;
            // Animation 16 is used for reversed headings within a quarter turn of 1024 or 3072,
            // and animation 15 for the rest.
            if ((512 <= adjustedAngle && adjustedAngle <= 1536) || (2560 <= adjustedAngle && adjustedAngle <= 3584)) {
                this.actor.setAnimForce((byte) 16);
            } else {
                this.actor.setAnimForce((byte) 15);
            }
        }

        if (collidedUnit >= 0 && Game.enemies[collidedUnit] != null) {
            frameAngle = lookupFrame(collidedUnit, adjustedAngle);
        }

        // A sloped enemy gives a real deflection: the outgoing heading is the slope angle plus the
        // clamped difference, with the old magnitude kept.
        if (frameAngle > -1) {
            // Squaring, shifting right by 8, taking the root and shifting left by 4 returns about
            // the vector length. Example: (3000, 4000) gives 25,000,000>>8 = 97,656, root 312,
            // times 16 = 4992.
            int newSpeed = Game.isqrt(((this.velX * this.velX) >> 8) + ((this.velY * this.velY) >> 8)) << 4;
            int angleDiff = Game.angleDifference(frameAngle, adjustedAngle);
            // The difference is capped at 819 units, about 72 degrees; a difference of 1024
            // becomes 819.
            if ((angleDiff < 0 ? -angleDiff : angleDiff) > 819) {
                angleDiff = (angleDiff < 0 ? -1 : 1) * 819;
            }
            int deflectedAngle = Game.addAngles(frameAngle, angleDiff);
            if (deflectedAngle < 0) {
                deflectedAngle += 4096;
            }
            this.velX = (newSpeed * Game.cos(deflectedAngle)) >> 12;
            this.velY = -((newSpeed * Game.sin(deflectedAngle)) >> 12);
        } else {
            // Tile shape cases. Quadrant codes are 1 right-down, 2 left-down, 4 right-up and 8
            // left-up, where zero counts with the negative side. Shape or quadrant pairs not
            // listed leave the velocity unchanged.
            switch (surfaceAngle) {
                case 1:
                    switch (quadrant) {
                        case 1:
                            // At a corner, the smaller remainder of the box edge within a tile
                            // step picks the axis: a shallower overlap in x flips velY, otherwise
                            // velX flips.
                            if (getRight() % xStep < getBottom() % yStep) {
                                this.velY = -this.velY;
                                break;
                            } else {
                                this.velX = -this.velX;
                                break;
                            }
                        case 2:
                            this.velY = -this.velY;
                            break;
                        case 4:
                            this.velX = -this.velX;
                            break;
                    }
                    break;
                case 2:
                    switch (quadrant) {
                        case 1:
                            this.velY = -this.velY;
                            break;
                        case 2:
                            if (getLeft() % xStep < getBottom() % yStep) {
                                this.velY = -this.velY;
                                break;
                            } else {
                                this.velX = -this.velX;
                                break;
                            }
                        case 8:
                            this.velX = -this.velX;
                            break;
                    }
                    break;
                case 3:
                    switch (quadrant) {
                        case 1:
                        case 2:
                            // Flipping then forcing velY to be at most zero sends the body up
                            // whichever way it came in; shapes 5, 10 and 12 force one sign on
                            // their axis in the same way.
                            this.velY = -this.velY;
                            if (this.velY > 0) {
                                this.velY = -this.velY;
                                break;
                            }
                            break;
                        case 4:
                        case 8:
                            this.velX = -this.velX;
                            break;
                    }
                    break;
                case 4:
                    switch (quadrant) {
                        case 1:
                            this.velX = -this.velX;
                            break;
                        case 4:
                            if (getRight() % xStep < getTop() % yStep) {
                                this.velY = -this.velY;
                                break;
                            } else {
                                this.velX = -this.velX;
                                break;
                            }
                        case 8:
                            this.velY = -this.velY;
                            break;
                    }
                    break;
                case 5:
                    switch (quadrant) {
                        case 1:
                        case 4:
                            this.velX = -this.velX;
                            if (this.velX > 0) {
                                this.velX = -this.velX;
                                break;
                            }
                            break;
                        case 2:
                        case 8:
                            this.velY = -this.velY;
                            break;
                    }
                    break;
                case 6:
                    this.velX = -this.velX;
                    this.velY = -this.velY;
                    break;
                case 7:
                    // Shapes 7, 11, 13 and 14 reverse both axes and then force one sign per axis,
                    // so each sends the body into one fixed diagonal quadrant.
                    this.velX = -this.velX;
                    this.velY = -this.velY;
                    if (this.velX > 0) {
                        this.velX = -this.velX;
                    }
                    if (this.velY <= 0) {
                        break;
                    } else {
                        this.velY = -this.velY;
                        break;
                    }
                case 8:
                    switch (quadrant) {
                        case 2:
                            this.velX = -this.velX;
                            break;
                        case 8:
                            if (getLeft() % xStep < getTop() % yStep) {
                                this.velY = -this.velY;
                                break;
                            } else {
                                this.velX = -this.velX;
                                break;
                            }
                        case 4:
                            this.velY = -this.velY;
                            break;
                    }
                    break;
                case 9:
                    this.velX = -this.velX;
                    this.velY = -this.velY;
                    break;
                case 10:
                    switch (quadrant) {
                        case 2:
                        case 8:
                            this.velX = -this.velX;
                            if (this.velX < 0) {
                                this.velX = -this.velX;
                                break;
                            }
                            break;
                        case 1:
                        case 4:
                            this.velY = -this.velY;
                            break;
                    }
                    break;
                case 11:
                    this.velX = -this.velX;
                    this.velY = -this.velY;
                    if (this.velX < 0) {
                        this.velX = -this.velX;
                    }
                    if (this.velY <= 0) {
                        break;
                    } else {
                        this.velY = -this.velY;
                        break;
                    }
                case 12:
                    switch (quadrant) {
                        case 4:
                        case 8:
                            this.velY = -this.velY;
                            if (this.velY < 0) {
                                this.velY = -this.velY;
                                break;
                            }
                            break;
                        case 1:
                        case 2:
                            this.velX = -this.velX;
                            break;
                    }
                    break;
                case 13:
                    this.velX = -this.velX;
                    this.velY = -this.velY;
                    if (this.velX > 0) {
                        this.velX = -this.velX;
                    }
                    if (this.velY >= 0) {
                        break;
                    } else {
                        this.velY = -this.velY;
                        break;
                    }
                case 14:
                    this.velX = -this.velX;
                    this.velY = -this.velY;
                    if (this.velX < 0) {
                        this.velX = -this.velX;
                    }
                    if (this.velY < 0) {
                        this.velY = -this.velY;
                    }
                    break;
                case 15:
                    // With a mirror link, swapping the components reflects the body across the
                    // 45-degree diagonal instead of reversing it.
                    if (this.mirrorIndex == -1) {
                        this.velX = -this.velX;
                        this.velY = -this.velY;
                        break;
                    } else {
                        int temp = this.velX;
                        this.velX = this.velY;
                        this.velY = temp;
                        break;
                    }
            }
        }

        // Rescaling happens while the position is still shifted, which is harmless because
        // byteClamp reads only velocity and speed fields.
        byteClamp();
        this.posX += 1280;
        this.posY += 9984;
    }

    /**
     * Returns the slope angle of a grounded unit whose first behaviour parameter is 6 to 9, but
     * only when the reversed heading lies within a quarter turn of that angle. Otherwise it
     * returns -1, meaning a plain tile bounce.
     */
    private static int lookupFrame(int unitIndex, int angle) {
        Unit u = Game.enemies[unitIndex];
        int p1 = u.behaviorParams[0];
        switch (p1) {
            case 6:
                if (u.onGround && (angle <= 1706 || angle >= 3754)) {
                    return 682;
                }
                break;
            case 7:
                if (u.onGround && angle >= 341 && angle <= 2389) {
                    return 1365;
                }
                break;
            case 8:
                if (u.onGround && angle >= 1706 && angle <= 3754) {
                    return 2730;
                }
                break;
            case 9:
                if (u.onGround && (angle >= 2389 || angle <= 341)) {
                    return 3413;
                }
                break;
        }
        return -1;
    }

    final boolean launchFrom(Car car, int i, boolean z) {
        // A drifting body that is launched gets a 5-frame delay before move steers it again.
        if (this.driftDelay == 0 && this.drifting) {
            this.driftDelay = 5;
        }
        // With z true the hit is ignored while the body moves up, and with z false while it moves
        // down; a zero vertical velocity is accepted either way.
        if (this.velY < 0 && z) {
            return false;
        }
        if (this.velY > 0 && !z) {
            return false;
        }
        this.goingDown = true;
        // goingDown records the direction before the vertical flip.
        if (this.velY < 0) {
            this.goingDown = false;
        }
        this.velY = -this.velY;
        // A horizontal value of i*5/4 replaces velX unless the car is spinning; for example, i 800
        // gives velX 1000.
        if (car.spinTimer <= 0L) {
            this.velX = (i * 5) / 4;
        }
        this.bounceCount = 0;
        highlightMode = 0;
        // Only player 0 clears a spin and resets boost; it then wakes a sleeping body, or starts a
        // new spin when the car's state is 8 or 9.
        if (car == Game.players[0]) {
            this.flags &= ~8;
            this.boostPercent = 0;
            if (this.asleep) {
                wakeUp();
            } else if (car.state == 8 || car.state == 9) {
                startSpin(car);
            }
        }
        // The speed gain is 10 plus difficulty/3, and each accepted launch advances
        // Game.itemDropStage.
        this.speed += 10 + (Game.difficulty / 3);
        this.timer = 1000;
        byteClamp();
        Game.itemDropStage++;
        return true;
    }

    /**
     * Box intersection test with inclusive edges, so boxes that only touch count as overlapping.
     */
    public final boolean overlaps(Car car) {
        int overlapLeft = getLeft();
        if (overlapLeft < car.getLeftX()) {
            overlapLeft = car.getLeftX();
        }
        int overlapTop = getTop();
        if (overlapTop < car.getGroundY()) {
            overlapTop = car.getGroundY();
        }
        int overlapRight = getRight();
        if (overlapRight >= car.getRightX()) {
            overlapRight = car.getRightX();
        }
        int overlapBottom = getBottom();
        if (overlapBottom >= car.bottomY()) {
            overlapBottom = car.bottomY();
        }
        if (overlapLeft > overlapRight) {
            return false;
        }
        if (overlapTop > overlapBottom) {
            return false;
        }
        return true;
    }

    /**
     * A spin doubles the target magnitude through boostPercent 100 and lasts Game.boostBase ticks,
     * plus one more when the car's jumpTimer is above 200.
     */
    private void startSpin(Car car) {
        this.flags |= 8;
        this.boostPercent = 100;
        this.spinTimer = Game.boostBase;
        if (car.jumpTimer > 200L) {
            this.spinTimer++;
        }
    }

    /**
     * The cheap box test runs first; the exact test then compares the centre distance with the sum
     * of the half sizes.
     */
    final boolean collidesWith(Vehicle other) {
        int overlapLeft = getLeft();
        if (overlapLeft < other.getLeft()) {
            overlapLeft = other.getLeft();
        }
        int overlapTop = getTop();
        if (overlapTop < other.getTop()) {
            overlapTop = other.getTop();
        }
        int overlapRight = getRight();
        if (overlapRight >= other.getRight()) {
            overlapRight = other.getRight();
        }
        int overlapBottom = getBottom();
        if (overlapBottom >= other.getBottom()) {
            overlapBottom = other.getBottom();
        }
        if (overlapLeft > overlapRight) {
            return false;
        }
        if (overlapTop > overlapBottom) {
            return false;
        }
        int dx = other.posX - this.posX;
        int dy = other.posY - this.posY;
        // Example: two 3072 bodies give (1536+1536)^2 = 9,437,184, and offsets (2000, 2000) give
        // 8,000,000, so they collide.
        return (dx * dx) + (dy * dy) <= (other.halfSize + this.halfSize) * (other.halfSize + this.halfSize);
    }

    /**
     * Keeps the velocity's direction but sets its length to the target magnitude. A zero vector is
     * returned unchanged.
     */
    final void byteClamp() {
        int i = this.speed;
        if (this.kind == 0) {
            // Kind 0 bodies are held to at least 1024 except on screen 18.
            if (this.speed < 1024 && Game.screenId != 18) {
                this.speed = 1024;
            }
            i = this.speed + this.speedBonus;
            // With bit 64 the target becomes speed plus hitBonus percent, capped at 2816, and
            // speedBonus is ignored; for example, speed 2000 with hitBonus 50 gives 3000, which is
            // capped to 2816.
            if ((this.flags & 64) != 0 && (i = this.speed + ((this.speed * this.hitBonus) / 100)) > 2816) {
                i = 2816;
            }
            // A zero vertical velocity is replaced so the ratio below cannot divide by zero.
            if (this.velY == 0) {
                this.velY = 1408;
            }
            // limit how flat the direction may get
            if ((((this.velX << 8) / this.velY) < 0 ? -((this.velX << 8) / this.velY) : (this.velX << 8) / this.velY) > 1024 && !this.drifting) {
                this.velY = (this.velY < 0 ? -1 : 1) * 256;
                this.velX = (this.velX < 0 ? -1 : 1) * ((this.velY < 0 ? -this.velY : this.velY) * 1024 >> 8);
            }
        }
        int mag = Game.isqrt((this.velX * this.velX) + (this.velY * this.velY));
        if (mag == 0) {
            return;
        }
        // Example: base 1280 with boostPercent 100 gives 2560; velocity (300, 400) with length 500
        // becomes (1536, 2048).
        int maxSpd = i + ((i * this.boostPercent) / 100);
        // The largest size moves 256 faster than its target, except on screen 18.
        if (this.size == 4096 && Game.screenId != 18) {
            this.velX = ((maxSpd + 256) * this.velX) / mag;
            this.velY = ((maxSpd + 256) * this.velY) / mag;
            return;
        }
        this.velX = (maxSpd * this.velX) / mag;
        this.velY = (maxSpd * this.velY) / mag;
    }
    
    final void paint( Graphics g )
    {
        render( g, 0 );
    }

    /**
     * Kind 0 passes its sub-type to the actor before the shared overlay drawing. Kind 2 draws only
     * sprite 53, from the top-left corner in pixels, and returns.
     */
    final void render( Graphics g, int currentSpeed )
    {
        switch ( this.kind )
        {
            case 0:
                this.actor.subType = this.subType;
                break;
            case 2:
                // unitIndex must name a live enemy before a kind 2 body is drawn, since the
                // constructor leaves it at -1; the enemy's waitTicks offsets the frame.
                if ( Game.enemies[this.unitIndex].waitTicks > 0 )
                {
                    Game.sprites[53].show( 0 + Game.enemies[this.unitIndex].waitTicks, this.posX - this.halfSize >> 8, this.posY - this.halfSize >> 8, 0 );
                    return;
                }
                Game.sprites[53].show( 0, this.posX - this.halfSize >> 8, this.posY - this.halfSize >> 8, 0 );
                return;
            default:
                break;
        }
        renderOverlay( g, currentSpeed );
    }    

    private void renderOverlay( Graphics g, int currentSpeed )
    {
        g.setClip( 0, 0, 240, 320 );
        // In heart mode below the camera limit, a dotted white line joins player 0 to each kind 0
        // body, and the stroke style is then restored to solid.
        if ( ( Game.players[0].flags & Car.FLAG_HEART ) != 0 && currentSpeed < Game.cameraLimit && this.kind == 0 )
        {
            g.setColor( 0xFFFFFF );
            g.setStrokeStyle( Graphics.DOTTED );
            g.drawLine( Game.players[0].posX >> 8, Game.players[0].posY >> 8, this.posX >> 8, this.posY >> 8 );
            g.setStrokeStyle( Graphics.SOLID );
        }
        g.setClip( 0, 0, 240, 320 );
        if ( this.visible )
        {
            this.actor.setPosition( this.posX, this.posY );
            this.actor.paint( g );
        }
    }

    final void updateAnimation( int currentSpeed )
    {
        this.actor.advance();
        // A spin ends when spinTimer has run down: bit 8 and the boost are cleared and the
        // velocity is rescaled to the lower magnitude at once.
        if ( ( this.flags & 8 ) != 0 )
        {
            if ( this.spinTimer <= 0 )
            {
                this.flags &= ~8;
                this.boostPercent = 0;
                byteClamp();
            }
        }
        else if ( ( this.flags & 4 ) != 0 )
        {
            emitTrail();
        }
        updateSubType();
        // Frames are chosen by priority: a running hit animation, heart mode, bit 4, bit 2,
        // largest size, smallest size, then the impact countdown. Each early exit zeroes
        // hitFrames.
        if ( ( this.flags & 64 ) != 0 && !this.actor.isAnimDone() && ( this.actor.animId == 15 || this.actor.animId == 16 ) )
        {
            this.hitFrames = 0;
            return;
        }
        if ( ( Game.players[0].flags & Car.FLAG_HEART ) != 0 && currentSpeed < Game.cameraLimit )
        {
            setFrame( this.drifting ? 5 : 3 );
            this.hitFrames = 0;
            return;
        }
        if ( ( this.flags & 4 ) != 0 )
        {
            setFrame( 12 );
            this.hitFrames = 0;
            return;
        }
        if ( ( this.flags & 2 ) != 0 )
        {
            setFrame( 13 + ( this.size == 3072 ? 0 : 1 ) );
            this.hitFrames = 0;
            return;
        }
        if ( this.size == 4096 )
        {
            setFrame( 2 );
            this.hitFrames = 0;
            return;
        }
        if ( this.size == 2048 )
        {
            setFrame( 0 );
            this.hitFrames = 0;
            return;
        }

        if ( this.hitFrames == 0 )
        {
            setFrame( 1 );
        } else {
            this.actor.setAnim( (byte) 4 );
            this.hitFrames--;
        }
    }

    final void move( int currentSpeed )
    {
        // A carried body swings across the carrier, reversing at 2816 inside either half-width
        // edge. For example, a fixed width of 12800 bounds velX to ±3584.
        if ( this.carried )
        {
            this.falling = false;
            wakeUp();
            if ( this.swingLeft )
            {
                this.velX -= Game.scaleByRate( 512 );
                if ( this.velX < 2816 - ( this.carrier.getWidthFixed() >> 1 ) )
                {
                    this.velX = 2816 - ( this.carrier.getWidthFixed() >> 1 );
                    this.swingLeft = false;
                }
            }
            else
            {
                this.velX += Game.scaleByRate( 512 );
                if ( this.velX > ( this.carrier.getWidthFixed() >> 1 ) - 2816 )
                {
                    this.velX = ( this.carrier.getWidthFixed() >> 1 ) - 2816;
                    this.swingLeft = true;
                }
            }
            this.posX = this.carrier.posX + this.velX;
            this.posY = this.carrier.posY - this.halfSize;
            // In game mode 0, a body carried by player 2 hangs below it instead of above.
            if ( Game.gameMode == 0 && this.carrier == Game.players[2] )
            {
                this.posY += 2560 + this.size;
            }
            return;
        }
        // A zero axis is nudged by 10 and the frame's movement is skipped; velY is checked first,
        // so a fully stopped body needs two frames.
        if ( Game.screenId != 18 && !Game.attractMode )
        {
            if ( this.velY == 0 )
            {
                this.velY += 10;
                return;
            }
            if ( this.velX == 0 )
            {
                this.velX += 10;
                return;
            }
        }
        if ( ( Game.players[0].flags & Car.FLAG_HEART ) != 0 && currentSpeed < Game.cameraLimit )
        {
            // This reduces to driftDelay 0, drifting, and driftTicks not 10. Right after
            // beginDrift the first heart-mode frame takes the else branch, drops driftTicks to 9,
            // and steering starts on the next frame.
            if ( this.driftDelay == 0 && this.drifting && ( !this.drifting || this.driftTicks != 10 ) )
            {
                // Copies (timer -1) are aimed straight at player 0 with their speed kept; long
                // arithmetic keeps the rescale in range.
                if ( this.timer < 0 )
                {
                    long dx = Game.players[0].posX - this.posX;
                    long dy = Game.players[0].posY - this.posY;
                    long longSqrt = (long) Math.sqrt( dx * dx + dy * dy );
                    long mag = (long) Math.sqrt( this.velX * this.velX + this.velY * this.velY );
                    if ( longSqrt == 0L )
                    {
                        return;
                    }
                    long newX = dx * mag / longSqrt;
                    long newY = dy * mag / longSqrt;
                    this.velX = (int) newX;
                    this.velY = (int) newY;
                }
            }
            else
            {
                if ( this.driftDelay > 0 )
                {
                    this.driftDelay--;
                }
                if ( this.driftTicks > 0 )
                {
                    this.driftTicks--;
                }
            }
        }
        // speed is capped at Game.maxSpeed, and a body that is drifting with ticks left is set to
        // exactly that value.
        if ( this.speed > Game.maxSpeed || ( this.driftTicks > 0 && this.drifting ) )
        {
            this.speed = Game.maxSpeed;
        }
        this.velX += this.pushX;
        this.velY += this.pushY;
        // Rescaling is done only when a push or drift may have changed the length, so other frames
        // keep the magnitude byteClamp last produced.
        if ( this.driftTicks > 0 || this.drifting || this.pushX != 0 || this.pushY != 0 )
        {
            byteClamp();
        }
        this.posY += Game.scaleByRate( this.velY );
        this.posX += Game.scaleByRate( this.velX );
        this.pushX = 0;
        this.pushY = 0;
        // The lane clamp runs after the position update so that it corrects the final position.
        keepOnTrack();
        if ( this.velY < 0 )
        {
            this.falling = false;
        }
    }

    private void keepOnTrack() {
        if (Game.players[0].isStoppedOnOil) {
            // While player 0 is stopped on oil, a body fully inside the span from goalRanking to
            // keyDirection uses one of Game.detached's slots and becomes walled; once the player
            // is no longer stopped, it is released.
            if (!this.walled && Game.detached > 0 && this.posX - this.halfSize > Game.players[0].goalRanking && this.posX + this.halfSize < Game.players[0].keyDirection) {
                this.walled = true;
                Game.detached--;
            }
        } else {
            this.walled = false;
        }
        if (this.walled) {
            if (Game.players[0].tilt < 0) {
                if (Game.players[0].keyDirection >= this.posX + this.halfSize) {
                    return;
                }
                // Bodies launched less than 1000 timer units ago drop out of the lane instead of
                // being pushed back.
                if (this.timer != -1 && this.timer < 1000) {
                    this.walled = false;
                    return;
                }
                this.posX = Game.players[0].keyDirection - this.halfSize;
                if (this.velX > 0) {
                    this.velX = -this.velX;
                }
            } else if (Game.players[0].tilt > 0 && Game.players[0].goalRanking > this.posX - this.halfSize) {
                if (this.timer != -1 && this.timer < 1000) {
                    this.walled = false;
                    return;
                }
                this.posX = Game.players[0].goalRanking + this.halfSize;
                if (this.velX < 0) {
                    this.velX = -this.velX;
                }
            }
        }
    }

    /**
     * Only kind 0 starts drifting, but every kind gets the 10-tick count that move and byteClamp
     * read.
     */
    final void beginDrift()
    {
        this.drifting = ( this.kind == 0 );
        this.driftDelay = 0;
        this.driftTicks = 10;
    }

    /**
     * Wall impact: speed gain, a speed-limit refresh from the level table, rescaling, and for bit
     * 64 a hit animation picked by flip.
     */
    private void bump( boolean flip )
    {
        this.hitFrames = 4;
        this.speed += 10 + ( Game.difficulty / 3 );
        Game.spdLim = Game.speedTable[Game.levelIdx];
        byteClamp();
        if ( ( this.flags & 64 ) != 0 )
        {
            if ( flip )
            {
                this.actor.setAnimForce( (byte) 16 );
                return;
            }
            this.actor.setAnimForce( (byte) 15 );
        }
    }

    private void setFrame( int frame )
    {
        this.actor.setAnim( (byte) frame );
    }

    final void spawnDust()
    {
        Game.queueMessage( this.posX - this.halfSize >> 8, this.posY - this.halfSize >> 8, this.size >> 8, this.size >> 8, 18, null );
        // A stopped body that has regained speed only clears the stopped mark this call; it
        // neither decays nor moves.
        if ( this.stopped && this.speed > 0 )
        {
            this.stopped = false;
            return;
        }
        // Speed decays by a factor of 10/11 per call, for example 1280, 1163, 1057, and at 128 or
        // less the body stops completely.
        this.speed = this.speed * 10 / 11;
        if ( this.speed > 128 )
        {
            byteClamp();
        }
        else
        {
            this.stopped = true;
            this.speed = 0;
            this.velX = 0;
            this.velY = 0;
        }
        this.posY += Game.scaleByRate( this.velY );
        this.posX += Game.scaleByRate( this.velX );
    }

    /**
     * Returns to the middle size and drops every flag in the 119 group, keeping bits 8, 128 and
     * 256.
     */
    public final void resetSize() {
        this.size = 3072;
        this.halfSize = this.size >> 1;
        clearFlags();
    }

    /**
     * Steps up one size and stops at 4096; reaching 4096 also sets the grace timer.
     */
    private void growSize() {
        if (this.size == 2048) {
            this.size = 3072;
        } else if (this.size == 3072) {
            Game.gameOverTime = 15000L;
            this.size = 4096;
        }
        this.halfSize = this.size >> 1;
    }

    /**
     * Steps down one size and stops at 2048; at 2048 it also clears the 119 flags and sets the
     * grace timer, even if already that small.
     */
    public final void shrinkSize()
    {
        if ( this.size == 4096 )
        {
            this.size = 3072;
        }
        else if ( this.size == 3072 )
        {
            this.size = 2048;
        }
        this.halfSize = this.size >> 1;
        if ( this.size == 2048 )
        {
            clearFlags();
            Game.gameOverTime = 15000L;
        }
    }

    /**
     * Bit codes that let callers combine directions; zero velocity counts as left or up.
     */
    public final int getQuadrant() {
        if (this.velX > 0) {
            if (this.velY > 0) {
                return 1;
            }
            return 4;
        } else if (this.velY > 0) {
            return 2;
        } else {
            return 8;
        }
    }

    private int getLeft() {
        return this.posX - this.halfSize;
    }

    private int getRight() {
        return this.posX + this.halfSize;
    }

    private int getBottom() {
        return this.posY + this.halfSize;
    }

    private int getTop() {
        return this.posY - this.halfSize;
    }

    final void release()
    {
        Game.players[0].sSlick.setAnimForce( (byte) Game.players[0].level );
        // In game mode 0 near the top (posY under 42752) the vertical velocity is set up and then
        // flipped by launchFrom, so the body leaves downward; otherwise it leaves upward.
        if ( Game.gameMode == 0 && this.posY < 42752 )
        {
            this.velY = -this.speed;
            launchFrom( this.carrier, ( this.posX - this.carrier.posX ) * 2 * this.speed / this.carrier.width, false );
        }
        else
        {
            this.velY = this.speed;
            launchFrom( this.carrier, ( this.posX - this.carrier.posX ) * 2 * this.speed / this.carrier.width, true );
        }
        this.startX = this.posX;
        this.startY = this.posY;
        this.carried = false;
        this.swingLeft = true;
        this.carrier = null;
        // Game.activeCount drops by one on each release.
        Game.activeCount--;
    }

    /**
     * Sub-type 1 wins for a sleeping body or bits 1, 8 or 64; otherwise bit 16 gives 2, and
     * highlightMode -1 gives 3.
     */
    private void updateSubType() {
        this.subType = 0;
        if (!this.asleep && (this.flags & 73) == 0) {
            if ((this.flags & 16) != 0) {
                this.subType = 2;
            } else if (highlightMode == -1) {
                this.subType = 3;
            }
        } else {
            this.subType = 1;
        }
    }

    /**
     * Applying a flag first resets the size and clears earlier 119-group flags. Exactly 256 grows
     * the body and exactly 128 shrinks it; any other value, including combinations, is ORed into
     * flags.
     */
    final void applyFlags(int flag) {
        resetSize();
        if (flag == 256) {
            growSize();
        } else if (flag == 128) {
            shrinkSize();
        } else {
            this.flags |= flag;
        }
        // Any surviving 119-group flag also sets the grace timer to 15000.
        if ((this.flags & 119) != 0) {
            Game.gameOverTime = 15000L;
        }
    }

    private void clearFlags() {
        this.flags &= ~119;
    }

    final void drawFrame()
    {
        int cnt = 0;
        // Effect 48 is spawned with count 2 for sleeping or bit 64 bodies; bit 1 switches to
        // effect 49 with count 0.
        if ( this.asleep || ( this.flags & 64 ) != 0 )
        {
            cnt = 2;
        }
        int id = 48;
        if ( ( this.flags & 1 ) != 0 )
        {
            id = 49;
            cnt = 0;
        }
        Game.spawnEffect( (short) id, 0, cnt, this.posX, this.posY );
    }

    private void emitTrail() {
        // At most one change per new Game.loopTime value: the heading turns by randomInt(112)
        // minus 56 units of a 4096 turn.
        if (Game.loopTime > this.nextTrailTime) {
            this.nextTrailTime = Game.loopTime;
            int rand = Game.randomInt(112) - 56;
            int moveAngle = Game.atan2Angle(this.velX, -this.velY);
            int newAngle = Game.addAngles(moveAngle, rand);
            int maxVel = Game.isqrt(((this.velX * this.velX) >> 8) + ((this.velY * this.velY) >> 8)) << 4;
            // A slow vector of length 512 or less is replaced by speed so the trail keeps moving.
            if (maxVel <= 512) {
                maxVel = this.speed;
            }
            this.velX = (maxVel * Game.cos(newAngle)) >> 12;
            this.velY = -((maxVel * Game.sin(newAngle)) >> 12);
        }
    }

    /**
     * Base points depend on size (10, 15 or 20), and bits 1, 2 or 8 or kind 2 set 1000. Boost and
     * hit bonuses add a fifth of their percentage, and a walled body is multiplied by
     * multiplier+1.
     */
    final int getScore() {
        int score = 15;
        if (this.size == 4096) {
            score = 20;
        } else if (this.size == 2048) {
            score = 10;
        }
        if ((this.flags & 11) != 0 || this.kind == 2) {
            score = 1000;
        }
        // Example: base 15 with boostPercent 100 gives 18; hitBonus 10 adds 18*10/500 = 0, and
        // walled with multiplier 2 makes 54.
        int score2 = score + ((score * this.boostPercent) / 500);
        int score3 = score2 + ((score2 * this.hitBonus) / 500);
        if (this.walled) {
            score3 *= Game.multiplier + 1;
        }
        return score3;
    }

    final void wakeUp() {
        // Only a sleeping body is changed, with a new random speed and no boost.
        if (this.asleep) {
            this.boostPercent = 0;
            this.asleep = false;
            this.speed = Game.randomSpeed();
        }
    }

    /**
     * Each side is two bits: left 10, right 5, top 12, bottom 3. Corners OR together and still
     * decode uniquely. A walled body reports its lane sides only when moving into them.
     */
    final int getEdgeFlags() {
        int f = 0;
        if (this.walled) {
            if (this.posX - this.halfSize <= Game.players[0].goalRanking && this.velX < 0) {
                f = 0 | 10;
            } else if (this.posX + this.halfSize >= Game.players[0].keyDirection && this.velX > 0) {
                f = 0 | 5;
            }
        } else if (this.posX - this.halfSize <= 1280) {
            f = 0 | 10;
        } else if (this.posX + this.halfSize >= 60160) {
            f = 0 | 5;
        }
        // The top wall is normally 9984. When player 2 exists, kind 2 uses 15616, and others use
        // -81920 unless game mode 0 with grid slot 10.
        int upperLimit = 9984;
        if (Game.players[2] != null) {
            if (this.kind == 2) {
                upperLimit = 15616;
            } else if (Game.gameMode != 0 || Game.gridSlot != 10) {
                upperLimit = -81920;
            }
        }
        if (this.posY - this.halfSize <= upperLimit) {
            f |= 12;
        } else if (this.kind != 0 && this.posY + this.halfSize >= 9984 + (Game.trackLength * 2560)) {
            f |= 3;
        }
        return f;
    }

    /**
     * Reverses only the velocity moving into a reported wall, so a body already heading away is
     * left alone. Returns whether any reversal happened.
     */
    final boolean handleEdgeHits(int f) {
        boolean hit = false;
        if ((f & 10) == 10 && this.velX < 0) {
            hit = true;
            this.velX = -this.velX;
            bump(false);
        }
        if ((f & 5) == 5 && this.velX > 0) {
            hit = true;
            this.velX = -this.velX;
            bump(false);
        }
        if ((f & 12) == 12) {
            if (this.velY < 0) {
                hit = true;
                this.velY = -this.velY;
                bump(true);
            }
            // Touching the top always ends a running spin, even without a reversal.
            this.spinTimer = 0;
        }
        if ((f & 3) == 3 && this.velY > 0) {
            hit = true;
            this.velY = -this.velY;
            bump(true);
        }
        return hit;
    }

    final void snapToRoad()
    {
        // In game mode 0 with player 2 present, a randomInt(2) of 1 attaches the body to player 2
        // and places it at player 2's x, 2560 plus halfSize below.
        if ( Game.gameMode == 0 && Game.players[2] != null && Game.randomInt( 2 ) == 1 )
        {
            this.carrier = Game.players[2];
            this.posX = Game.players[2].posX;
            this.posY = Game.players[2].posY + 2560 + this.halfSize;
        }
    }
}
