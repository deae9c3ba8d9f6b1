package ASP4;

/**
 * A car on the track: the player (kind 0), the rival that chases it (1), an ally (2), the car sent
 * as a pickup (3), a car of the field it races (4), the escort car that drops hazards (5) and the
 * hazard itself (6). A car stands on a track segment (0 to mapWidth - 1) at depth 0 to 1023 inside
 * it, and lateral across the road (0 the centre line, one lane 256). Speeds are m/s in 4.12 fixed
 * point; a second at speed s covers s >> 4 depth units. The player drives from the keys; the others
 * drive themselves toward their lane at their top speed. Vehicle data (loadVehicle) fills weight,
 * handling, topSpeeds, gearSpeeds and engineParams.
 */
final class Actor {
    /** Spawn distances per row, in segments: the current value and its start value; a row per car of the field the player races. */
    static int[][] spawnRates = new int[7][2];
    /** Cars of the field ahead of the player that are not on the road. */
    static int waiting;
    static int collisionCount;
    static int targetIndex = -1;
    static int followIndex = -1;
    static int scaleX = 4096;
    static int scaleY = 4096;
    static int wave;
    static int hitCount;
    static int comboTimer;
    /** Time left of the engine rev shown before the start. */
    static int revTimer;
    /** Time the player takes to get back to speed after a crash. */
    static int recoveryTime;
    static int currentSegment;
    /** The player's lap. */
    static int lap;
    static Sprite playerSprite, rivalSprite, markerSprite, sparkSprite, shadowSprite, pickupSprite, headSprite;
    /** RGB colour tables of the first vehicle, three bytes per colour. */
    static byte[][] colorTables;
    static int[][] offsets;
    /** Tables and caches the race builds and frees when it is left. */
    static int[] sharedTable, tileCache, angleTable, textureCache, paletteCache, scratchBuffer, lookup, spriteCache;
    static int[] sheetFrames, sheetIndex, sheetCounter, sheetStart, sheetEnd, sheetStep, sheetActive, bandWidth, bandHeight;
    static int[][] sheetRows;
    static byte[][] bandRows;

    final int kind;
    final int index;
    boolean active;
    boolean dead;
    boolean boosting;
    boolean skidding;
    boolean fullBody;
    boolean option;
    int speed;
    /** The car's height over the road, which the camera's height follows (updateState); nothing here lifts a car. */
    int targetSpeed;
    int throttle;
    int steer;
    int segment;
    int depth;
    /** Segments driven since the car was placed. */
    int distance;
    int lane;
    int lateral;
    int altitude;
    /** The rev needle's reading, in the units of its bounds stageBounds (the gear speeds): the speed; prevHeight is the last tick's. */
    int height;
    int prevHeight;
    /** The player's speed where it last took off over a crest (GameScreen.onEvent 5 rewards and pictures a fast jump). */
    int jumpHeight;
    int x, y;
    int stage;
    int state;
    int prevState;
    int viewIndex;
    /** The rival's: the cars of the field ahead of the player, the rival not counted (the race's position before it). */
    int rank;
    int impact;
    int comboLevel;
    int gear;
    int gearLevel;
    int variant;
    /** Colour variants of a car sheet. */
    int variantCount = 4;
    byte type;
    int weight;
    int handling;
    int rpmLimit;
    int power;
    int[] attributes = new int[4];
    short[] attrs = new short[12];
    int[] topSpeeds = new int[4];
    int[] gearSpeeds = new int[1];
    short[] engineParams = new short[12];
    int[] stageBounds;

    Actor(int kind) {
        this.kind = kind;
        index = kind;
    }

    /**
     * Puts the car on a lap and segment at depth (carried into the next or previous segments) and
     * lateral. The player driving in the race onto a segment whose slope falls below the last
     * one's takes off over the crest: the race hears of the jump (event 5) at the speed it took off.
     */
    void place(int lap, int segment, int depth, int lateral) {
        int from = this.segment;
        while (depth < 0) {
            depth += 1024;
            if (--segment < 0) {
                segment += GameScreen.mapWidth;
                lap--;
            }
        }
        while (depth >= 1024) {
            depth -= 1024;
            distance++;
            if (++segment >= GameScreen.mapWidth) {
                segment = 0;
                lap++;
            }
        }
        this.segment = segment;
        this.depth = depth;
        this.lateral = lateral;
        if (kind == 0 && Actor.lap != lap)
            GameScreen.flags |= 8;
        if (kind == 0)
            Actor.lap = lap;
        if (kind == 0 && GameScreen.currentScreen == 47 && !GameScreen.isGoldMedal && GameScreen.columnB[segment] < GameScreen.columnB[from]) {
            jumpHeight = speed;
            GameScreen.onEvent(5);
        }
    }

    void placeAt(int lap, int segment, int lane, int depth) {
        this.lane = lane;
        place(lap, segment, depth, lane * 256);
    }

    void advance(int units) {
        place(lap, segment, depth + units, lateral);
    }

    /** Clears the driving state and puts the car at the given place. */
    void reset(int lap, int segment, int depth, int lateral) {
        speed = throttle = steer = 0;
        state = 0;
        dead = boosting = skidding = false;
        distance = 0;
        place(lap, segment, depth, lateral);
    }

    void copyFrom(Actor o) {
        attrs = new short[12];
        System.arraycopy(o.attrs, 0, attrs, 0, 12);
        weight = o.weight;
        handling = o.handling;
        topSpeeds = o.topSpeeds;
        gearSpeeds = o.gearSpeeds;
        engineParams = o.engineParams;
        rpmLimit = o.rpmLimit;
        type = o.type;
        fullBody = o.fullBody;
        variantCount = o.variantCount;
    }

    /** Puts the car offset depth units ahead of o, at its speed and lateral. */
    void attachTo(Actor o, int offset) {
        distance = o.distance;
        place(lap, o.segment, o.depth + offset, o.lateral);
        speed = o.speed;
        active = true;
    }

    void release() {
        active = false;
        attrs = null;
        stageBounds = null;
    }

    /** Throttle and steering from the held keys: up or fire accelerate, down brakes, left and right steer. */
    void updateInput(int dt) {
        byte[] keys = GameScreen.frameKeys;
        throttle = keys[11] > 0 || keys[15] > 0 || keys[3] > 0 ? 256 : keys[12] > 0 || keys[9] > 0 ? -256 : 0;
        steer = keys[13] > 0 || keys[5] > 0 ? -1 : keys[14] > 0 || keys[7] > 0 ? 1 : 0;
    }

    /**
     * The player's speed from its throttle toward top speed, its gear from the gear speeds (the rev
     * counter's bounds). In the race the keys drive it; past the finish it brakes to a stop.
     */
    void steer(int dt) {
        if (kind == 0 && GameScreen.currentScreen == 47) {
            if (GameScreen.isGoldMedal) {
                throttle = -256;
                steer = 0;
            } else {
                updateInput(dt);
            }
        }
        if (throttle > 0)
            speed += (topSpeeds[0] - speed) * dt >> 13;
        else if (throttle < 0)
            speed = Math.max(0, speed - (dt << 4));
        else
            speed -= speed * dt >> 14;
        lateral += steer * (handling + 4096) * dt >> 14;
        gear = 0;
        while (gear + 1 < gearSpeeds.length && speed > gearSpeeds[gear + 1])
            gear++;
        gearLevel = gear;
        prevHeight = height;
        height = speed;
        stageBounds = gearSpeeds;
        currentSegment = gear + 1;
    }

    /** Drives itself toward speed target and lateral lane * 256, turning rate / 16 of the gap per second. */
    void autoDrive(int dt, int target, int rate, boolean revving) {
        if (!revving)
            speed += (target - speed) * dt >> 12;
        lateral += (lane * 256 - lateral) * rate * dt >> 16;
    }

    void move(int dt) {
        if (!active)
            return;
        advance((speed >> 4) * dt >> 12);
    }

    void think(int dt) {
        if (active)
            autoDrive(dt, topSpeeds[0] != 0 ? topSpeeds[0] : GameScreen.player.speed, 16, false);
    }

    void updateRival(int dt) {
        rank = waiting;
        for (int i = 0; i < GameScreen.dynamicActors.length; i++)
            if (GameScreen.dynamicActors[i].active && GameScreen.dynamicActors[i].distanceTo(GameScreen.player) > 0)
                rank++;
        if (active)
            autoDrive(dt, GameScreen.player.speed + 4096, 16, false);
    }

    void updateBoss(int dt) {
        if (active)
            autoDrive(dt, topSpeeds[0], 16, false);
    }

    /** A car of the field left ten segments behind the player makes way for the next one still ahead. */
    void update(int dt) {
        think(dt);
        move(dt);
        if (kind == 4 && active && distanceTo(GameScreen.player) < -10240) {
            active = false;
            if (waiting > 0)
                put(this, spawnRates.length - waiting--);
        }
    }

    void tick(int dt) {
        update(dt);
    }

    void step(int dt) {
        update(dt);
    }

    /** Drops the hazard on the road behind the escort car. */
    void shoot() {
        Actor hazard = GameScreen.ammoEntity;
        if (hazard == null || hazard.active)
            return;
        hazard.placeAt(lap, segment, lane, depth - 2048);
        hazard.distance = distance - 2;
        hazard.speed = 0;
        hazard.active = true;
    }

    /** Off the road (beyond two lanes) the car skids and loses speed; the player crashes into the roadside beyond four. */
    void checkCollision() {
        skidding = lateral > 640 || lateral < -640;
        if (skidding)
            speed -= speed >> 4;
        if (kind == 0 && (lateral > 1024 || lateral < -1024))
            GameScreen.triggerCrash();
    }

    /** A car within 256 depth units and 192 across of the player bumps it: both slow down and the race hears of it. */
    void collide() {
        Actor p = GameScreen.player;
        int d = distanceTo(p);
        if (!active || this == p || d < -256 || d > 256 || Math.abs(lateral - p.lateral) > 192)
            return;
        collisionCount++;
        hitCount++;
        impact = p.speed - speed;
        p.speed -= p.speed >> 2;
        speed -= speed >> 3;
        GameScreen.onPlayerEvent(this, 0);
    }

    /** Depth units this car is ahead of o. */
    int distanceTo(Actor o) {
        return (distance - o.distance) * 1024 + depth - o.depth;
    }

    /** Segments left to the end of the course. */
    int remaining() {
        return GameScreen.mapWidth - distance;
    }

    boolean canSpawn(int slot) {
        return state != -1;
    }

    /** The car's shadow, under it. */
    void drawBack() {
        draw(shadowSprite);
    }

    void drawFront() {
        draw(kind == 0 ? playerSprite : kind == 1 || kind == 3 ? rivalSprite : kind == 6 ? sparkSprite : kind == 5 ? pickupSprite : markerSprite);
    }

    /** Frame 0 of sprite where the camera (segment frameTime, depth cameraX) sees the car. */
    private void draw(Sprite sprite) {
        int d = segment - GameScreen.cameraSegment;
        if (d < 0)
            d += GameScreen.mapWidth;
        d = d * 1024 + depth - GameScreen.cameraDepth;
        if (sprite == null || d <= 0)
            return;
        int scale = Math.min(4096, (640 << 12) / d);
        x = 120 + ((lateral - GameScreen.player.lateral) * scale >> 12);
        y = GameScreen.horizonY + (GameScreen.cameraHeight * scale >> 12) / 8;
        sprite.drawFrame(GameScreen.graphics, 0, x, y, 0);
    }

    /** Animation anim of sprite at x, y, at the step value / max of the way through it. */
    static void drawRange(Sprite sprite, int anim, int x, int y, int value, int max) {
        int count = sprite.getAnimFrameCount(anim);
        sprite.drawAnimFrame(GameScreen.graphics, anim, Math.min(count - 1, value * count / max), x, y, 0);
    }

    static void resetStatics() {
        collisionCount = 0;
        targetIndex = -1;
        followIndex = -1;
        hitCount = 0;
        comboTimer = 0;
        revTimer = 0;
        recoveryTime = 0;
        wave = 0;
        currentSegment = 0;
        lap = 0;
    }

    /** At the finish: the timers stop. */
    static void reset() {
        revTimer = 0;
        recoveryTime = 0;
        comboTimer = 0;
    }

    /** Every car stops where it is. */
    static void resetAll() {
        Actor[] all = { GameScreen.player, GameScreen.enemyA, GameScreen.bossPlayer, GameScreen.bossLevelActor, GameScreen.enemyC, GameScreen.ammoEntity };
        for (int i = 0; i < all.length; i++)
            if (all[i] != null) {
                all[i].speed = 0;
                all[i].throttle = 0;
                all[i].state = 0;
            }
        for (int i = 0; i < GameScreen.dynamicActors.length; i++)
            GameScreen.dynamicActors[i].speed = 0;
    }

    /** The cars on the road leave it; those ahead of the player go back to the field still ahead. */
    static void clearTraffic() {
        for (int i = 0; i < GameScreen.dynamicActors.length; i++) {
            if (GameScreen.dynamicActors[i].active && GameScreen.dynamicActors[i].distanceTo(GameScreen.player) > 0)
                waiting++;
            GameScreen.dynamicActors[i].active = false;
        }
    }

    /** The field at the start: a car per spawn row, all ahead of the player. */
    static void resetTraffic() {
        clearTraffic();
        waiting = spawnRates.length;
        respawnTraffic();
    }

    /** Cars of the field still ahead come on the road ahead of the player, at the spawn distances of the first rows. */
    static void respawnTraffic() {
        clearTraffic();
        for (int i = 0; i < GameScreen.dynamicActors.length && waiting > 0; i++)
            put(GameScreen.dynamicActors[i], spawnRates.length - waiting--);
    }

    /** The field's car of spawn row i, that row's distance ahead of the player, alternating lanes, at half the player's top speed. */
    private static void put(Actor a, int i) {
        Actor p = GameScreen.player;
        a.reset(lap, p.segment, p.depth, 0);
        a.placeAt(lap, p.segment, (i & 1) == 0 ? -1 : 1, p.depth + (spawnRates[i][0] + 1) * 1024);
        a.distance = p.distance + spawnRates[i][0] + 1;
        a.speed = a.topSpeeds[0] = p.topSpeeds[0] / 2;
        a.active = true;
    }

    /** The lights go green: the race clock and lap count start; the cars on the road keep their lead. */
    static void startRace() {
        resetStatics();
        for (int i = 0; i < GameScreen.dynamicActors.length; i++)
            GameScreen.dynamicActors[i].distance -= GameScreen.player.distance;
        GameScreen.player.distance = 0;
    }

    private static void spawn(Actor a, int segments) {
        if (a == null)
            return;
        Actor p = GameScreen.player;
        a.reset(lap, p.segment, p.depth, 0);
        a.lane = (p.lane + 1) % 3 - 1;
        a.advance(segments * 1024);
        a.distance = p.distance + segments;
        a.lateral = a.lane * 256;
        a.speed = p.speed;
        a.active = true;
    }

    /** The pickup car comes in ahead of the player. */
    static void spawnPickup() {
        spawn(GameScreen.bossLevelActor, 20);
    }

    /** The escort car comes in ahead of the player and drops hazards. */
    static void spawnHazard() {
        spawn(GameScreen.enemyC, 15);
    }

    /** The rival comes in behind the player. */
    static void spawnRival() {
        spawn(GameScreen.bossPlayer, -10);
    }
}
