/*
 * Simulates one moving object on a fixed-point playfield: positions, velocities, speeds and sizes
 * are in 1/256-pixel units, and they are shifted right by 8 when drawn. `move` advances the object
 * each frame, either riding an anchor `Vehicle` or integrating velocity. Contacts feed back into
 * the velocity: `collisionMask` and `resolveBounds` handle the walls, `bounceOff` handles another
 * `Car`, `bounceOffSurface` and `quadrantBoost` handle blocks, and `launch` handles a vehicle.
 * After a contact, `recalcSpeed` rescales the velocity vector to the target speed. State is shared
 * heavily with static `GameEngine` fields and the static `globalCounter`, and `collisionMask` must
 * be computed before its result is passed to `resolveBounds`.
 */
package app.sprite;

import javax.microedition.lcdui.Graphics;

/**
 * Two kinds are handled specially: kind 0 gets a `GameActor` sprite, a four-slot `seen` array and
 * a `carCount` increment, while kind 2 is larger (scale 5120), starts at rest and is drawn from
 * `images[53]`; every other kind runs the default constructor branch. `stateFlags` bits used here
 * are 1, 2, 4 (heading jitter), 8 (turbo), 0x10 and 0x40 (wear and hit animations); `scale` steps
 * between 2048, 3072 and 4096, and `halfSize` is always recomputed as half of it.
 */
final class Car {

    int turboTimer;
    boolean airborne = false;
    GameActor sprite;
    boolean visible;
    int cooldown;
    int impulseX;
    int impulseY;
    Vehicle anchor;
    int wear;
    int aimIndex = -1;
    int targetIndex = -1;
    int scale;
    int animState;
    int turboPercent;
    int bumpCount;
    int posX;
    int posY;
    int prevX;
    int prevY;
    int velX;
    int velY;
    long lastEffectTime = 0L;
    int trackIndex = -1;
    int lockIndex = -1;
    int recoverTimer = 0;
    int routeStart = -1;
    int routeEnd = -1;
    int halfSize;
    int boost = 0;
    int speed = 0;
    int spinTimer = 0;
    int waitTimer = 0;
    boolean[] seen;
    byte kind;
    int stateFlags;
    boolean stopped;
    boolean passedGate;
    boolean attached;
    boolean reversing;
    boolean forward;
    boolean grounded;
    boolean parked;

    /**
     * Both previous and current position start at (px, py); the velocity is taken as given and
     * rescaled only if it is non-zero.
     */
    Car(int px, int py, int vx, int vy, byte k) {

        this.kind = k;
        this.prevX = (this.posX = px);
        this.prevY = (this.posY = py);
        this.impulseX = 0;
        this.impulseY = 0;
        this.turboPercent = 0;
        this.wear = 0;
        this.cooldown = 1000;
        this.parked = false;
        this.bumpCount = 0;
        this.forward = true;
        // `globalCounter` is static, so creating any car resets it for all cars, which clears the
        // -1 value that `updateAnimState` maps to `animState` 3.
        globalCounter = 0;
        this.velX = vx;
        this.velY = vy;
        this.scale = 3072;
        this.halfSize = this.scale / 2;
        this.lockIndex = -1;
        this.stopped = false;
        this.aimIndex = -1;
        this.seen = null;

        switch(this.kind) {
            default :
                this.seen = new boolean[4];

                // Speed source in priority order: fixed mode gives 1920; a pending `restoreSpeed`
                // gives `savedSpeed` and consumes the flag, except on stage type 6 where the flag
                // stays set; otherwise `baseSpeed()`.
                if(GameEngine.fixedSpeedMode){
                    speed = 1920;
                }else if(GameEngine.restoreSpeed && GameEngine.stageType != 6){
                    speed = GameEngine.savedSpeed;
                    GameEngine.restoreSpeed = false;
                }else{
                    speed = GameEngine.baseSpeed();
                }

                grounded = false;
                this.attached = false;
                this.reversing = true;
                this.visible = true;
                // `recalcSpeed` would replace a zero `velY` with 1408 for kind 0, so a car created
                // at rest is only rescaled when it already has some velocity.
                if(this.velX != 0
                        || this.velY != 0){
                    this.recalcSpeed();
                }
                if(this.kind == 0){
                    sprite = new GameActor((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 47);
                }
                turboTimer = 0;
                this.stateFlags = 0;
                break;
            case 2 :
                this.speed = 0;
                this.targetIndex = -1;
                this.scale = 5120;
                this.halfSize = this.scale / 2;
                break;

        }
        // Only kind 0 is counted in `carCount` and gets its initial `animState`.
        if (this.kind == 0) {

            GameEngine.carCount++;
            this.updateAnimState();
        }
        this.anchor = null;
    }

    /**
     * Clones position, velocity, size, speed, boost, direction and flags from s, but starts with
     * fresh counters: no turbo, no wear, `cooldown` -1, and bit 8 (turbo) removed from the copied
     * flags.
     */
    Car(Car s) {

        globalCounter = 0;
        this.boost = s.boost;
        this.kind = s.kind;

        this.prevX = (this.posX = s.posX);
        this.prevY = (this.posY = s.posY);
        this.impulseX = 0;
        this.impulseY = 0;
        this.velX = s.velX;
        this.velY = s.velY;
        this.scale = s.scale;
        this.halfSize = s.halfSize;
        this.speed = s.speed;
        this.visible = true;
        this.parked = false;
        this.reversing = true;
        this.bumpCount = 0;
        this.turboPercent = 0;
        this.wear = 0;
        this.cooldown = -1;
        this.trackIndex = -1;
        this.stopped = false;
        this.turboTimer = 0;
        this.sprite = new GameActor((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 47);

        this.lockIndex = -1;
        this.aimIndex = -1;
        // `setFlags` may set the shared `effectTimer` to 15000, so it is saved and restored to
        // keep cloning from restarting the effect.
        long workingTime = GameEngine.effectTimer;
        this.stateFlags = s.stateFlags & ~8;
        setFlags(this.stateFlags);
        GameEngine.effectTimer = workingTime;
        // `setFlags` begins with `resetSpeed`, which forces scale 3072, so the source size is
        // copied again afterwards.
        this.scale = s.scale;
        this.halfSize = s.halfSize;
        this.seen = null;
        this.forward = s.forward;
        this.anchor = null;

        if (this.kind == 0) {
            GameEngine.carCount++;
            this.seen = new boolean[4];
            this.updateAnimState();
        }
    }

    // pushes the velocity away from the point (x, y) with strength f
    final void repelFrom(int x, int y, int f) {
        int X = this.posX - x;
        int Y = this.posY - y;
        // The offset is turned into an 8.8 fixed-point unit vector; for an offset of (768, 1024) D
        // is 1280, so the x push is (196608/1280 = 153) * f >> 8, about 0.6 f.
        int D = GameEngine.isqrt(X * X + Y * Y);
        if (D == 0) {
            D = 1;
        }
        this.velX += (X << 8) / D * f >> 8;
        this.velY += (Y << 8) / D * f >> 8;
        this.speed = GameEngine.isqrt(this.velX * this.velX + this.velY * this.velY);
    }

    /**
     * Treats both cars as equal masses: the velocity components along the line joining the centres
     * are swapped and the across components are kept, as in an elastic collision.
     */
    final void bounceOff(Car e) {
        int thisVelX = GameEngine.scaleByFrame(this.velX);
        int thisVelY = GameEngine.scaleByFrame(this.velY);
        int otherVelX = GameEngine.scaleByFrame(e.velX);
        int otherVelY = GameEngine.scaleByFrame(e.velY);
        int X = e.posX - this.posX;
        int Y = e.posY - this.posY;
        int D = GameEngine.isqrt(X * X + Y * Y);
        // cos and sin are scaled by 256, so each component is scaled by 256 and each rebuilt
        // velocity by 65536, which the shift by 16 removes.
        int  cos = (X << 8) / D;
        int sin = (Y << 8) / D;
        // split both velocities into components along and across the line between centres
        int thisNormal = thisVelX * (cos) + thisVelY * (sin);
        int thisTangent = -thisVelX * (sin) + thisVelY * (cos);
        int otherNormal = otherVelX * (cos) + otherVelY * (sin);
        int otherTangent = -otherVelX * (sin) + otherVelY * (cos);
        // exchange the normal components
        this.velX = otherNormal * (cos) - thisTangent * (sin) >> 16;
        this.velY = otherNormal * (sin) + thisTangent * (cos) >> 16;
        e.velX = thisNormal * (cos) - otherTangent * (sin) >> 16;
        e.velY = thisNormal * (sin) + otherTangent * (cos) >> 16;
        // e takes this car's speed as it was before this call; only this car is passed through
        // `recalcSpeed` below.
        e.speed = speed;


            // A kind 2 car sets both parties to speed 1280 after the exchange.
            switch(this.kind) {
                case 2 :
                    this.speed = 1280;
                    e.speed = 1280;
                    break;

        }
        this.recalcSpeed();
    }

    /**
     * `effect` selects the block shape that was hit; `gravX` and `gravY` act as cell sizes for the
     * edge-offset tie-breaks in the corner cases, and `blockIndex` may be negative when there is
     * no block.
     */
    final void bounceOffSurface(int effect, int gravX, int gravY, int blockIndex) {
        int s;
        int q;
        int dir;
        // A resting kind 2 car is pushed straight away from the block centre at speed 1280, and an
        // exactly centred hit falls back to the diagonal (1, 1).
        if (this.kind == 2 && this.speed == 0) {
            this.speed = 1280;
            if (blockIndex >= 0) {
                this.velX = this.posX - GameEngine.blocks[blockIndex].centerX();
                this.velY = this.posY - GameEngine.blocks[blockIndex].centerY();
            }
            if (this.velX == 0 && this.velY == 0) {
                this.velX = 1;
                this.velY = 1;
            }
            this.recalcSpeed();
        }
        // The quadrant is taken before any reflection, so the cases below act on the incoming
        // direction.
        s = this.quadrant();
        q = -1;

        // The heading is in 4096 units per turn; `atan2` of (`velX`, -`velY`) plus a half turn
        // gives the reversed heading, wrapped into 0 to 4095.
        int dev = GameEngine.addAngle(GameEngine.atan2(this.velX, -(this.velY)), 2048);
        if (dev < 0) {
            dev += 4096;
        }
        // The same offsets as the left wall (1280) and the default ceiling (9984) in
        // `collisionMask` are removed temporarily so the edge-modulo tests line up with the block
        // grid; they are added back at the end.
        this.posX -= 1280;
        this.posY -= 9984;
        this.recoverTimer = 4;
        // Each surface hit speeds the car up; for example, difficulty 6 adds 15.
        this.speed += 13 + GameEngine.difficulty / 3;
        if ((this.stateFlags & 0x40) != 0) {
            this.wear += 5;

            // Headings within 512 to 1536 or 2560 to 3584, the quarter-turn bands around the
            // sideways directions, choose hit animation 16; all other headings choose 15.
            if (512 <= dev && dev <= 1536 || 2560 <= dev && dev <= 3584) {
                this.sprite.resetAnimation((byte) 16);
            } else {
                this.sprite.resetAnimation((byte) 15);
            }
        }
        if ((blockIndex >= 0) &&
                (GameEngine.blocks[blockIndex] != null)) {
            q = quadrantBoost(blockIndex, dev);
        }
        // A shaped block sends the car out along q. Speed is measured as sqrt(v²/256) * 16, which
        // equals v but keeps the squared terms small.
        if (q > -1) {
            int spd = GameEngine.isqrt((this.velX * this.velX >> 8) + (this.velY * this.velY >> 8));

            spd <<= 4;
            int diff = GameEngine.angleDiff(q, dev);
            int u = diff < 0 ? -diff : diff;
            // The turn away from the block's exit angle is limited to ±819 units, about 72
            // degrees.
            if (u > 819) {
                diff = (diff < 0 ? -1 : 1) * 819;
            }
            dir = GameEngine.addAngle(q, diff);
            if (dir < 0) {
                dir += 4096;
            }
            // `cos` and `sin` are scaled by 4096; y is negated because screen y grows downwards.
            this.velX = spd * GameEngine.cos(dir) >> 12;
            this.velY = -(spd * GameEngine.sin(dir) >> 12);
        } else {
            // Without a shaped exit, the velocity is reflected by the block shape and the incoming
            // quadrant. For corner hits, the car's edge offset inside the cell decides the axis: a
            // smaller horizontal offset flips y, otherwise x flips.
            switch (effect) {
                case 1:
                    switch (s) {
                        case 1:
                            if (rightEdge() % gravX <
                                    bottomEdge() % gravY) {
                                this.velY = (-this.velY);
                            } else {
                                this.velX = (-this.velX);
                            }
                            break;
                        case 4:
                            this.velX = (-this.velX);
                            break;
                        case 2:
                            this.velY = (-this.velY);
                            break;
                    }
                    break;
                case 2:
                    switch (s) {
                        case 8:
                            this.velX = (-this.velX);
                            break;
                        case 1:
                            this.velY = (-this.velY);
                            break;
                        case 2:
                            if (leftEdge() % gravX <
                                    bottomEdge() % gravY) {
                                this.velY = (-this.velY);
                            } else {
                                this.velX = (-this.velX);
                            }
                            break;
                    }
                    break;
                case 3:
                    switch (s) {
                        case 4:
                        case 8:
                            this.velX = (-this.velX);
                            break;
                        case 1:
                        case 2:
                            this.velY = (-this.velY);
                            // After the flip this shape forces upward motion, whatever the
                            // incoming sign.
                            if (this.velY > 0) {
                                this.velY = (-this.velY);
                            }
                            break;
                    }
                    break;
                case 4:
                    switch (s) {
                        case 1:
                            this.velX = (-this.velX);
                            break;
                        case 4:
                            if (rightEdge() % gravX <
                                    topEdge() % gravY) {
                                this.velY = (-this.velY);
                            } else {
                                this.velX = (-this.velX);
                            }
                            break;
                        case 8:
                            this.velY = (-this.velY);
                            break;
                    }
                    break;
                case 5:
                    switch (s) {
                        case 4:
                        case 1:
                            this.velX = (-this.velX);
                            if (this.velX > 0) {
                                this.velX = (-this.velX);
                            }
                            break;
                        case 8:
                        case 2:
                            this.velY = (-this.velY);
                            break;
                    }
                    break;
                case 10:
                    switch (s) {
                        case 4:
                        case 1:
                            this.velY = (-this.velY);
                            break;
                        case 8:
                        case 2:
                            this.velX = (-this.velX);
                            if (this.velX < 0) {
                                this.velX = (-this.velX);
                            }
                            break;
                    }
                    break;
                // Shapes 11, 14, 13 and 7 reverse both axes and then force one diagonal: 11
                // up-right, 14 down-right, 13 down-left, 7 up-left.
                case 11:
                    this.velX = (-this.velX);
                    this.velY = (-this.velY);
                    if (this.velX < 0) {
                        this.velX = (-this.velX);
                    }
                    if (this.velY > 0) {
                        this.velY = (-this.velY);
                    }
                    break;
                case 14:
                    this.velX = (-this.velX);
                    this.velY = (-this.velY);
                    if (this.velX < 0) {
                        this.velX = (-this.velX);
                    }
                    if (this.velY < 0) {
                        this.velY = (-this.velY);
                    }
                    break;
                case 13:
                    this.velX = (-this.velX);
                    this.velY = (-this.velY);
                    if (this.velX > 0) {
                        this.velX = (-this.velX);
                    }
                    if (this.velY < 0) {
                        this.velY = (-this.velY);
                    }
                    break;
                case 7:
                    this.velX = (-this.velX);
                    this.velY = (-this.velY);
                    if (this.velX > 0) {
                        this.velX = (-this.velX);
                    }
                    if (this.velY > 0) {
                        this.velY = (-this.velY);
                    }
                    break;
                case 8:
                    switch (s) {
                        case 2:
                            this.velX = (-this.velX);
                            break;
                        case 4:
                            this.velY = (-this.velY);
                            break;
                        case 8:
                            if (leftEdge() % gravX <
                                topEdge() % gravY) {
                                this.velY = (-this.velY);
                            } else {
                                this.velX = (-this.velX);
                            }
                            break;
                    }
                    break;
                case 9:
                    this.velX = (-this.velX);
                    this.velY = (-this.velY);
                    break;
                // With a route end set, x and y are swapped, mirroring the motion across the
                // diagonal instead of reversing it.
                case 15:
                    if (this.routeEnd == -1) {
                        this.velX = (-this.velX);
                        this.velY = (-this.velY);
                    } else {
                        int t;

                        t = this.velX;
                        this.velX = this.velY;
                        this.velY = t;
                    }
                    break;
                case 6:
                    this.velX = (-this.velX);
                    this.velY = (-this.velY);
                    break;
                case 12:
                    switch (s) {
                        case 1:
                        case 2:
                            this.velX = (-this.velX);
                            break;
                        case 4:
                        case 8:
                            this.velY = (-this.velY);
                            if (this.velY < 0) {
                                this.velY = (-this.velY);
                            }
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        // The speed gain above is applied to the new direction before the grid offset is undone.
        this.recalcSpeed();
        this.posX += 1280;
        this.posY += 9984;
    }

    /**
     * Maps a path block of type 6, 7, 8 or 9 to a fixed exit heading (682, 1365, 2730 or 3413).
     * Each applies only when `dev` lies within a half-turn window centred on that heading; for
     * type 6 the window runs from -342 (3754) to 1706. Every other case returns -1.
     */
    private static int quadrantBoost(int i, int dev) {
        BattleUnit t;
        switch ((t = GameEngine.blocks[i]).attrs[0]) {
            default:
                break;
            case 6:
                if (t.onPath
                    && (dev <= 1706 || dev >= 3754)) {
                return 682;
            }

                break;
            case 8:
                if (t.onPath
                    && dev >= 1706
                    && dev <= 3754) {
                return 2730;
            }

                break;
            case 9:
                if (t.onPath
                    && (dev >= 2389
                    || dev <= 341)) {
                return 3413;
            }

                break;
            case 7:
                if (t.onPath
                    && dev >= 341
                    && dev <= 2389) {
                return 1365;
            }
        }
        return -1;
    }

    /**
     * Bounces the car off a platform vehicle. `left` demands a non-negative incoming `velY` and
     * `!left` a non-positive one, and a mismatch returns false without changing the velocity. On
     * success `velY` is reversed, and `velX` is set to 5/4 of `force` unless the platform is
     * spinning.
     */
    final boolean launch(Vehicle platform, int force, boolean left) {
        // The first contact while grounded starts a five-step wait that `move` counts down.
        if ((this.waitTimer == 0) && this.grounded) {
            this.waitTimer = 5;
        }
        if ((this.velY < 0) && left) {
            return false;
        }
        if ((this.velY > 0) && !left) {
            return false;
        }
        // `forward` records whether the car was moving down, or level, before the flip.
        this.forward = true;
        if (this.velY < 0) {
            this.forward = false;
        }
        this.velY = (-this.velY);
        if (platform.spinTimer <= 0L) {
            this.velX = force * 5 / 4;
        }
        this.bumpCount = 0;
        globalCounter = 0;
        // Only contact with `vehicles[0]` ends turbo and then either wakes a parked car or, in
        // platform states 8 or 9, starts a new turbo.
        if (platform == GameEngine.vehicles[0]) {
            this.stateFlags &= ~8;
            this.turboPercent = 0;
            if (this.parked) {
                wakeUp();
            } else if ((platform.state == 8) ||
                    (platform.state == 9)) {
                startTurbo(platform);
            }
        }
        this.speed += 10 + GameEngine.difficulty / 3;
        // `cooldown` is restored to 1000, which also stops the steering towards `vehicles[0]` in
        // `move` (that steering needs `cooldown` below 0).
        this.cooldown = 1000;
        this.recalcSpeed();
        GameEngine.bounceCount++;
        return true;
    }

    /**
     * Axis-aligned box intersection with the vehicle's bounds; boxes that only share an edge count
     * as overlapping.
     */
    public final boolean overlaps(Vehicle p) {
        int l, r;
        int t, b;
        l = leftEdge() < p.getLeft() ? p.getLeft() : leftEdge();
        t = topEdge() < p.getY() ? p.getY() : topEdge();
        r = rightEdge() < p.getRight() ? rightEdge() :
                p.getRight();
        b = bottomEdge() < p.getBottomY() ? bottomEdge() :
                p.getBottomY();
        if (l > r) {
            return false;
        }
        if (t > b) {
            return false;
        }
        return true;
    }

    private void startTurbo(Vehicle p) {
        this.stateFlags |= 8;
        // A turbo percent of 100 doubles the target speed in `recalcSpeed`, and `update` ends the
        // turbo once `turboTimer` has reached 0.
        this.turboPercent = 100;
        this.turboTimer = GameEngine.turboDuration;
        if (p.stunTimer > 200L) {
            this.turboTimer += 1;
        }
    }

    /**
     * A cheap box test first, then an exact circle test with radii `halfSize`; for example, two
     * 3072-scale cars collide when their centres are within 3072 units (12 pixels).
     */
    final boolean collidesWith(Car e) {
        int l;
        int r;
        int t, b;

        l = leftEdge() < e.leftEdge()
                ? e.leftEdge() : leftEdge();
        t = topEdge() < e.topEdge()
                ? e.topEdge() : topEdge();
        r = rightEdge() < e.rightEdge()
                ? rightEdge() : e.rightEdge();
        b = bottomEdge() < e.bottomEdge()
                ? bottomEdge() : e.bottomEdge();

        if (l > r) {
            return false;
        }
        if (t > b) {
            return false;
        }
        int dx = e.posX - this.posX;
        int dy = e.posY - this.posY;
        int sqd = dx * dx + dy * dy;

        return sqd <= (e.halfSize + this.halfSize) * (e.halfSize + this.halfSize);
    }

    /**
     * Keeps the direction of (`velX`, `velY`) but sets its length to the target speed.
     */
    final void recalcSpeed() {
        int globalSpeed = this.speed;
        
        switch(this.kind) {
            case 0 :
                // Kind 0 never drops below 1024 outside game state 18; the boost is then added.
                if ((this.speed < 1024) &&
                        (GameEngine.gameState != 18)) {
                    this.speed = 1024;
                }
                globalSpeed = this.speed + this.boost;
                // With flag 0x40 the target becomes speed plus `wear` percent, replacing the
                // boosted value, and is capped at 2816.
                if ((this.stateFlags & 0x40) != 0 &&
                        (globalSpeed = this.speed + this.speed * this.wear / 100) > 2816) {
                    globalSpeed = 2816;
                }
                // Replaces a zero `velY` with 1408 so the ratio below cannot divide by zero.
                if (this.velY == 0) {
                    this.velY = 1408;
                }
                // keep the direction from becoming too flat
                int angle = (this.velX << 8) / this.velY;
                // The ratio `velX`/`velY` is scaled by 256, so 1024 means a slope of 4. When not
                // grounded, a flatter direction is replaced by exactly (±1024, ±256) with the
                // original signs.
                if ((angle < 0 ? -angle : angle) > 1024 && !this.grounded) {
                    this.velY = (this.velY < 0 ? -1 : 1) * 256;
                    this.velX = (this.velX < 0 ? -1 : 1) * ((this.velY < 0 ? -this.velY : this.velY) * 1024 >> 8);
                }

                break;


        }

        int spd = GameEngine.isqrt(this.velX * this.velX + this.velY * this.velY);
        // A zero vector has no direction to scale, so it is left unchanged.
        if (spd == 0) {
            return;
        }
        
        // `turboPercent` adds a percentage; for example, 50 turns 1920 into 2880.
        globalSpeed = globalSpeed + globalSpeed *
                this.turboPercent / 100;
        // The largest size gets 256 extra outside state 18. For example, a target of 1920 with
        // velocity (3, 4) and scale 3072 yields (1152, 1536).
        if ((this.scale == 4096) &&
                (GameEngine.gameState != 18)) {
            this.velX = (globalSpeed + 256) * this.velX / spd;
            this.velY = (globalSpeed + 256) * this.velY / spd;
        } else {
            this.velX = globalSpeed * this.velX / spd;
            this.velY = globalSpeed * this.velY / spd;
        }
    }

    final void paint(Graphics g) {
        paint(g, 0);
    }

    /**
     * Kind 0 copies `animState` into the sprite colour and draws via `paintOverlay`; kind 2 draws
     * only a frame of `images[53]` at its top-left pixel, so `targetIndex` must refer to a block
     * by then.
     */
    final void paint(Graphics g, int pass) {

        switch(this.kind){
            case 0 :


                this.sprite.colorIndex = this.animState;
                break;


            case 2 :
                // The target block's tick selects a later frame; a tick of zero or less shows
                // frame 0.
                if (GameEngine.blocks[this.targetIndex].tick > 0) {
                    GameEngine.images[53].drawFrame(0 +
                        GameEngine.blocks[this.targetIndex].tick, this.posX -
                            this.halfSize >> 8, this.posY -
                            this.halfSize >> 8, 0);
                } else {
                    GameEngine.images[53].drawFrame(0, this.posX -
                            this.halfSize >> 8, this.posY -
                            this.halfSize >> 8, 0);
                }

                return;

        }

        this.paintOverlay(g, pass);
    }

    private void paintOverlay(Graphics g, int pass) {

        // The clip is reset to the 240x320 screen before and after the line, so the sprite is
        // drawn unclipped by earlier drawing.
        g.setClip(0, 0, 240, 320);

        // While `vehicles[0]` has flag 8 and this pass is below `linkCount`, a dotted white line
        // links that vehicle's centre to each kind 0 car.
        if (((GameEngine.vehicles[0].flags & 8) != 0) &&
                (pass < GameEngine.linkCount)) {
            if (this.kind == 0) {
                g.setColor(16777215);
                g.setStrokeStyle(1);
                g.drawLine(GameEngine.vehicles[0].posX >> 8,
                        GameEngine.vehicles[0].posY >> 8,
                        this.posX >> 8, this.posY >> 8);
                g.setStrokeStyle(0);
            }
        }
        g.setClip(0, 0, 240, 320);
        if (this.visible) {
            // The sprite receives fixed-point coordinates, unlike the pixel values passed to
            // `drawLine`.
            this.sprite.setPosition(this.posX, this.posY);
            this.sprite.paint(g);
        }
    }

    /**
     * Per-frame state and animation step. Turbo expiry restores normal speed, and without turbo
     * flag 4 jitters the heading. An animation is then chosen in priority order, and every branch
     * except the last clears `recoverTimer`.
     */
    final void update(int pass) {
        this.sprite.advance();
        if ((this.stateFlags & 8) != 0) {
            // `turboTimer` is only read here; the turbo ends once it has dropped to 0, at which
            // point the percent is cleared and the velocity rescaled.
            if (this.turboTimer <= 0) {
                this.stateFlags &= ~8;
                this.turboPercent = 0;
                this.recalcSpeed();
            }
        } else if ((this.stateFlags & 4) != 0) {
            updateRotation();
        }

        updateAnimState();

        // A playing hit animation (15 or 16) is not interrupted while flag 0x40 is set.
        if (((this.stateFlags & 0x40) != 0) &&
                (!this.sprite.isAnimationFinished()) &&
                ((this.sprite.animIndex == 15) || (this.sprite.animIndex == 16))) {
            this.recoverTimer = 0;
            return;
        }
        if (((GameEngine.vehicles[0].flags & 8) != 0) &&
                (pass < GameEngine.linkCount)) {
            if (this.grounded) {
                playAnim(5);
            } else {
                playAnim(3);
            }
            this.recoverTimer = 0;
            return;
        }
        int i;
        if ((this.stateFlags & 4) != 0) {
            playAnim(12);
            this.recoverTimer = 0;
            return;
        }
        // Flag 2 plays animation 13 at scale 3072 and 14 at any other scale.
        if ((this.stateFlags & 2) != 0) {
            i = 1;
            if (this.scale == 3072) {
                i = 0;
            }
            i += 13;
            playAnim(i);
            this.recoverTimer = 0;
            return;
        }
        if (this.scale == 4096) {
            playAnim(2);
            this.recoverTimer = 0;
            return;
        }
        if (this.scale == 2048) {
            playAnim(0);
            this.recoverTimer = 0;
            return;
        }
        // After a bounce, `recoverTimer` (set to 4) shows animation 4 for four frames before
        // returning to animation 1.
        if (this.recoverTimer == 0) {
            playAnim(1);
        } else {
            this.sprite.setAnimation((byte) 4);
            this.recoverTimer -= 1;
        }
    }

    /**
     * An attached car slides back and forth on its anchor, with `velX` used as a horizontal offset
     * from the anchor centre. The offset moves 512 per frame and reverses at ±(half the anchor
     * width - 2816), so the car stays 2816 units inside each end.
     */
    final void move(int pass) {
        if (this.attached) {
            this.airborne = false;
            wakeUp();
            if (this.reversing) {
                this.velX -= GameEngine.scaleByFrame(512);
                if (this.velX < 2816 -
                        (this.anchor.getScaledWidth() >> 1)) {
                    this.velX = 2816 -
                            (this.anchor.getScaledWidth() >> 1);
                    this.reversing = false;
                }
            } else {
                this.velX += GameEngine.scaleByFrame(512);
                if (this.velX > (this.anchor.getScaledWidth() >> 1) - 2816) {
                    this.velX = (this.anchor.getScaledWidth() >> 1) -
                            2816;
                    this.reversing = true;
                }
            }
            this.posX = (this.anchor.posX + this.velX);
            this.posY = (this.anchor.posY - this.halfSize);
            // On stage 0 with `vehicles[2]` as anchor, the car hangs below the vehicle instead of
            // sitting on top of it.
            if ((GameEngine.stageType == 0) &&
                    (this.anchor == GameEngine.vehicles[2])) {
                this.posY += 2560 + this.scale;
            }
            return;
        }
        // A zero axis is nudged by 10 and the frame's movement is skipped, so the car never keeps
        // moving along exactly one axis.
        if ((GameEngine.gameState != 18)
                && (GameEngine.fixedSpeedMode == false)) {
            if (this.velY == 0) {
                this.velY += 10;
                return;
            }
            if (this.velX == 0) {
                this.velX += 10;
                return;
            }
        }
        if (((GameEngine.vehicles[0].flags & 8) != 0)
                && (pass < GameEngine.linkCount)) {
            // When none of the first two tests hold, the car is grounded, so this test reduces to:
            // waiting, airborne, or `spinTimer` still at its start value 10; in those cases the
            // counters only count down.
            if ((this.waitTimer != 0)
                    || (!this.grounded)
                    || (this.grounded)
                    && (this.spinTimer == 10)) {
                if (this.waitTimer > 0) {
                    this.waitTimer -= 1;
                }
                if (this.spinTimer > 0) {
                    this.spinTimer -= 1;
                }
            } else if (this.cooldown < 0) {
                // steer towards the first vehicle, keeping the current speed
                long disX = GameEngine.vehicles[0].posX - this.posX;
                long disY = GameEngine.vehicles[0].posY - this.posY;
                // The direction to `vehicles[0]` is rescaled to the current velocity length; when
                // the two positions coincide, the frame is skipped.
                long global = (long) Math.sqrt(disX * disX + disY *
                        disY);
                long global1 =
                        (long) Math.sqrt(this.velX * this.velX +
                                this.velY * this.velY);
                if (global == 0L) {
                    return;
                }
                long newX = disX * global1 / global;
                long newY = disY * global1 / global;
                this.velX = ((int) newX);
                this.velY = ((int) newY);
            }
        }
        // Speed is capped at `maxSpeed`, and a grounded, spinning car is pinned to exactly
        // `maxSpeed`.
        if ((this.speed > GameEngine.maxSpeed) ||
                ((this.spinTimer > 0)
                && (this.grounded))) {
            this.speed = GameEngine.maxSpeed;
        }
        // Impulses act for one frame only: they are added here and zeroed after the position
        // update.
        this.velX += this.impulseX;
        this.velY += this.impulseY;
        // Without spin, ground or impulse, the velocity length is not renormalised this frame.
        if ((this.spinTimer > 0) || this.grounded ||
                (this.impulseX != 0) ||
                (this.impulseY != 0)) {
            recalcSpeed();
        }
        this.posY += GameEngine.scaleByFrame(this.velY);
        this.posX += GameEngine.scaleByFrame(this.velX);
        this.impulseX = 0;
        this.impulseY = 0;
        clampToRail();
        // Upward motion always clears `airborne`.
        if (this.velY < 0) {
            this.airborne = false;
        }
    }

    /**
     * While `vehicles[0].dead` is set, a car lying wholly between that vehicle's `bonusPoints` and
     * `penaltyPoints` spends one gate charge and becomes confined between those two values. The
     * flag is cleared whenever `dead` is not set.
     */
    private void clampToRail() {
        if (GameEngine.vehicles[0].dead) {
            if ((!this.passedGate)
                    && (GameEngine.gateCharges > 0)
                    && (this.posX - this.halfSize > GameEngine.vehicles[0].bonusPoints)
                    && (this.posX + this.halfSize <
                    GameEngine.vehicles[0].penaltyPoints)) {
                this.passedGate = true;
                GameEngine.gateCharges -= 1;
            }
        } else {
            this.passedGate = false;
        }
        // The tilt sign selects which of the two bounds is enforced: negative tilt the
        // `penaltyPoints` side, positive tilt the `bonusPoints` side.
        if (this.passedGate) {
            if (GameEngine.vehicles[0].tilt < 0) {
                if (GameEngine.vehicles[0].penaltyPoints <
                        this.posX + this.halfSize) {
                    // A car with `cooldown` -1 or at least 1000 is pushed back inside and turned
                    // inward; any other `cooldown` releases it from the gate instead.
                    if ((this.cooldown == -1) ||
                            (this.cooldown >= 1000)) {
                        this.posX = (GameEngine.vehicles[0].penaltyPoints -
                                this.halfSize);
                        if (this.velX > 0) {
                            this.velX = (-this.velX);
                        }
                    } else {
                        this.passedGate = false;
                    }
                }
            } else if ((GameEngine.vehicles[0].tilt > 0) &&
                    (GameEngine.vehicles[0].bonusPoints >
                            this.posX - this.halfSize)) {
                if ((this.cooldown == -1) ||
                        (this.cooldown >= 1000)) {
                    this.posX = (GameEngine.vehicles[0].bonusPoints +
                            this.halfSize);
                    if (this.velX < 0) {
                        this.velX = (-this.velX);
                    }
                } else {
                    this.passedGate = false;
                }
            }
        }
    }

    /**
     * Only kind 0 becomes grounded; `spinTimer` 10 is the start value that `move` tests for.
     */
    final void resetSurface() {
        if (this.kind == 0) {
            this.grounded = true;
        } else {
            this.grounded = false;
        }
        this.waitTimer = 0;
        this.spinTimer = 10;
    }

    /**
     * Wall contact speeds the car up by the same amount as `launch`, queues the current sound and,
     * with flag 0x40, restarts hit animation 16 for top or bottom contact and 15 for side contact.
     */
    private void startBounce(boolean grounded) {
        this.recoverTimer = 4;
        this.speed += 10 + GameEngine.difficulty / 3;
        GameEngine.pendingSound = GameEngine.sounds[GameEngine.soundIndex];
        this.recalcSpeed();
        if ((this.stateFlags & 0x40) != 0) {
            if (grounded) {
                this.sprite.resetAnimation((byte) 16);
            } else {
                this.sprite.resetAnimation((byte) 15);
            }
        }
    }

    private void playAnim(int animIndex) {
        this.sprite.setAnimation((byte) animIndex);
    }

    /**
     * Skidding draws effect 18 over the car's box and slows it to 10/11 of its speed per call. For
     * example, 1280 becomes 1163 and then 1057, and at 128 or less the car stops dead.
     */
    final void updateSkid() {

        GameEngine.drawEffect(this.posX - this.halfSize >> 8, this.posY -
            this.halfSize >> 8, this.scale >> 8,
            this.scale >> 8, 18, null);
        // A car that was marked stopped but has since been given speed clears the mark and does
        // not move on this call.
        if ((this.stopped) && (this.speed > 0)) {
            this.stopped = false;
            return;
        }
        this.speed = this.speed * 10 / 11;
        if (this.speed > 128) {
            this.recalcSpeed();
        } else {
            this.stopped = true;
            this.speed = 0;
            this.velX = 0;
            this.velY = 0;
        }
        this.posY += GameEngine.scaleByFrame(this.velY);
        this.posX += GameEngine.scaleByFrame(this.velX);
    }

    /**
     * Returns to the middle size 3072 and clears flag bits 0x77; turbo bit 8 is kept.
     */
    public final void resetSpeed() {
        this.scale = 3072;
        this.halfSize = (this.scale >> 1);
        clearFlags();
    }

    /**
     * Steps the size up, 2048 to 3072 to 4096; the effect timer starts only on reaching 4096, and
     * 4096 stays 4096.
     */
    private void shiftGearUp() {
        if (this.scale == 2048) {
            this.scale = 3072;
        } else if (this.scale == 3072) {
            GameEngine.effectTimer = 15000L;
            this.scale = 4096;
        }
        this.halfSize = (this.scale >> 1);
    }

    /**
     * Steps the size down, 4096 to 3072 to 2048; at 2048 flags 0x77 are cleared and the effect
     * timer restarts, even if the car was already at 2048.
     */
    public final void shiftGearDown() {
        if (this.scale == 4096) {
            this.scale = 3072;
        } else if (this.scale == 3072) {
            this.scale = 2048;
        }
        this.halfSize = (this.scale >> 1);
        if (this.scale == 2048) {
            clearFlags();
            GameEngine.effectTimer = 15000L;
        }
    }

    /**
     * Codes the heading as 1 right-down, 4 right-up, 2 left-down, 8 left-up. A zero `velX` counts
     * as left and a zero `velY` as up, since screen y grows downwards.
     */
    public final int quadrant() {
        if (this.velX > 0) {
            if (this.velY > 0) {
                return 1;
            }
            return 4;
        }
        if (this.velY > 0) {
            return 2;
        }
        return 8;
    }

    private int leftEdge() {
        return this.posX - this.halfSize;
    }

    private int rightEdge() {
        return this.posX + this.halfSize;
    }

    private int bottomEdge() {
        return this.posY + this.halfSize;
    }

    private int topEdge() {
        return this.posY - this.halfSize;
    }

    /**
     * Leaves the anchor with a sideways force proportional to the offset from the anchor centre:
     * an offset of a quarter of the width gives half the speed, and an edge hit gives the full
     * speed. `velY` is preset so that `launch`'s direction check passes; its flip then sends the
     * car down on stage 0 above y 42752 and up otherwise.
     */
    final void release() {
        GameEngine.vehicles[0].shieldSprite.resetAnimation((byte) GameEngine.vehicles[0].level);
        if ((GameEngine.stageType == 0) &&
                (this.posY < 42752)) {
            this.velY = (-this.speed);
            launch(this.anchor, (this.posX - this.anchor.posX) * 2 * this.speed / this.anchor.scaledWidth,
                    false);
        } else {
            this.velY = this.speed;
            launch(this.anchor, (this.posX - this.anchor.posX) * 2 * this.speed / this.anchor.scaledWidth,
                    true);
        }

        // The anchor is cleared only after `launch`, which uses it as the platform.
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.attached = false;
        this.reversing = true;
        this.anchor = null;
        GameEngine.attachedCount -= 1;
    }

    /**
     * `animState` is used as the sprite colour index: 1 for a parked car or flags 1, 8 or 0x40, 2
     * for flag 0x10, 3 when `globalCounter` is -1, and 0 otherwise.
     */
    private void updateAnimState() {
        animState = 0;
        if (this.parked || 
                ((this.stateFlags & 0x49) != 0)) {
            animState = 1;
            return;
        }
        if ((this.stateFlags & 0x10) != 0) {
            animState = 2;
            return;
        }
        if (globalCounter == -1) {
            animState = 3;
        }
    }

    /**
     * 256 and 128 are commands rather than bits: after `resetSpeed` forces 3072, they grow the car
     * to 4096 or shrink it to 2048. Any other value is ORed into `stateFlags`.
     */
    final void setFlags(int flag) {
        resetSpeed();
        if (flag == 256) {
            shiftGearUp();
        } else if (flag == 128) {
            shiftGearDown();
        } else {
            this.stateFlags |= flag;
        }
        if ((this.stateFlags & 0x77) != 0) {
            GameEngine.effectTimer = 15000L;
        }
    }

    private void clearFlags() {
        this.stateFlags &= ~0x77;
    }

    /**
     * Spawns item 48, using sprite 2 when parked or flagged 0x40; flag 1 switches to item 49 with
     * sprite 0.
     */
    final void drawMarker() {
        int sprite = 0;
        if ((this.parked) ||
                ((this.stateFlags & 0x40) != 0)) {
            sprite = 2;
        }
        int type = 48;
        if ((this.stateFlags & 0x1) != 0) {
            type = 49;
            sprite = 0;
        }
        GameEngine.spawnItem((short) type, 0, sprite, this.posX, this.posY);
    }

    private void updateRotation() {

        // Runs at most once per distinct `currentTime`, turning the heading by `random(112)` - 56
        // units while keeping the velocity length.
        if (GameEngine.currentTime > this.lastEffectTime) {
            this.lastEffectTime = (GameEngine.currentTime + 0L);

            int rotRand = GameEngine.random(112) - 56;

            int normAngle = GameEngine.addAngle(GameEngine.atan2(this.velX, -(this.velY)), rotRand);
            int spd = GameEngine.isqrt((this.velX * this.velX >> 8) + (this.velY * this.velY >> 8));
            spd <<= 4;
            int controllable = spd;
            // At 512 or below the measured length is replaced by the `speed` field, so a
            // near-stationary car still moves at its target speed.
            if (controllable <= 512) {
                controllable = this.speed;
            }
            this.velX = controllable * GameEngine.cos(normAngle) >> 12;
            this.velY = -(controllable * GameEngine.sin(normAngle) >> 12);
        }
    }

    /**
     * Base points are 10, 15 or 20 for sizes 2048, 3072 and 4096, and 1000 for kind 2 or flags 1,
     * 2 or 8. Turbo and wear add a fifth of their percentage; for example, base 15 with turbo 100
     * gives 18, and wear 50 makes it 19. Passing the gate multiplies by `gateBonus` + 1.
     */
    final int computeReward() {
        int base = 15;
        if (this.scale == 4096) {
            base = 20;
        } else if (this.scale == 2048) {
            base = 10;
        }
        if (((this.stateFlags & 0xB) != 0) ||
                (this.kind == 2)) {
            base = 1000;
        }
        int gain = base + base * this.turboPercent / 500;
        gain += gain * this.wear / 500;
        if (this.passedGate) {
            gain *= GameEngine.gateBonus + 1;
        }
        return gain;
    }

    /**
     * Has no effect unless parked; a parked car loses its turbo share and restarts at the base
     * speed.
     */
    final void wakeUp() {
        if (this.parked) {
            this.turboPercent = 0;
            this.parked = false;
            this.speed = GameEngine.baseSpeed();
        }
    }

    // bits 10/5: left/right wall, 0xC: top, 3: bottom
    final int collisionMask() {
        // While gated, the side walls are the rails at `bonusPoints` and `penaltyPoints`, and they
        // are only reported when the car moves into them; otherwise the walls are fixed at x 1280
        // and 60160.
        int mask = 0;
        if (this.passedGate) {
            if ((this.posX - this.halfSize <= GameEngine.vehicles[0].bonusPoints) &&
                    (this.velX < 0)) {
                mask = 10;
            } else if ((this.posX + this.halfSize >= GameEngine.vehicles[0].penaltyPoints) &&
                    (this.velX > 0)) {
                mask = 5;
            }
        } else if (this.posX - this.halfSize <= 1280) {
            mask = 10;
        } else if (this.posX + this.halfSize >= 60160) {
            mask = 5;
        }
        int ceiling = 9984;
        // With `vehicles[2]` present, kind 2 cars get a lower ceiling at 15616, and other cars
        // lose the ceiling (moved to -81920) unless the stage type is 0 and the variant is 10.
        if (GameEngine.vehicles[2] != null) {


                if(kind == 2){
                    ceiling = 15616;

                }
                else if((GameEngine.stageType != 0) ||
                        (GameEngine.stageVariant != 10)) {
                ceiling = -81920;
            }
        }
        // Only non-zero kinds are stopped by the bottom row, at 9984 plus 2560 per row.
        if (this.posY - this.halfSize <= ceiling) {
            mask |= 0xC;
        } else if ((this.kind != 0) &&
                (this.posY + this.halfSize >= 9984 + GameEngine.rowCount * 2560)) {
            mask |= 3;
        }
        return mask;
    }

    /**
     * Each side is tested with its own pair of bits, so any mix of one side wall and one floor or
     * ceiling decodes correctly; for example, 5|0xC = 13 reports right and top but not left. The
     * velocity is only reversed when it points into the wall, so a car that still overlaps the
     * wall is not turned back in.
     */
    final boolean resolveBounds(int mask) {
        boolean bounced = false;
        if (((mask & 0xA) == 10) &&
                (this.velX < 0)) {
            bounced = true;
            this.velX = (-this.velX);
            startBounce(false);
        }
        if (((mask & 0x5) == 5) &&
                (this.velX > 0)) {
            bounced = true;
            this.velX = (-this.velX);
            startBounce(false);
        }
        if ((mask & 0xC) == 12) {
            if (this.velY < 0) {
                bounced = true;
                this.velY = (-this.velY);
                startBounce(true);
            }
            // Touching the top always zeroes `turboTimer`, so the turbo ends on the next `update`
            // even without a bounce.
            this.turboTimer = 0;
        }
        if (((mask & 0x3) == 3) &&
                (this.velY > 0)) {
            bounced = true;
            this.velY = (-this.velY);
            startBounce(true);
        }
        return bounced;
    }

    /**
     * On stage 0 with `vehicles[2]`, a `random(2)` result of 1 anchors the car under that vehicle;
     * the `attached` flag and the attached count are not changed here.
     */
    final void attachToTarget() {
        if ((GameEngine.stageType == 0) && (GameEngine.vehicles[2] != null)) {
            if (GameEngine.random(2) == 1) {
                this.anchor = GameEngine.vehicles[2];
                this.posX = GameEngine.vehicles[2].posX;
                this.posY =
                        (GameEngine.vehicles[2].posY + 2560 + this.halfSize);
            }
        }
    }

    /**
     * Shared by every car and zeroed by both constructors and by `launch`; a value of -1 selects
     * `animState` 3.
     */
    static int globalCounter;
}
