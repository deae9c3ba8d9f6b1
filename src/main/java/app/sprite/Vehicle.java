/*
 * Models a bar-shaped vehicle whose position is in fixed point with 8 fraction bits (posX >> 8
 * gives pixels) and whose width comes from GameEngine.sizeTable by level. Each frame, update runs
 * the ms timers, moves the vehicle by tilt and resolves flag bits, and render draws the body plus
 * the overlay sprites those bits select. Flag bits also drive spawns and events in GameEngine
 * through handleInput and playSoundEffects. The isPlayer variant has no overlay sprites, follows
 * GameEngine.vehicles[0] and stays one level below it.
 */
package app.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Vehicle {
    int posX;
    int posY;
    /**
     * Per-frame slide step. getY subtracts it in state 9 and getBottomY adds it in state 8.
     */
    int slideAmount;
    /**
     * Signed horizontal speed, capped at ±3072 by accelerate. Its sign selects the extra body
     * draws in render, and it is passed to computeSteer.
     */
    int tilt;
    /**
     * Width in fixed point (widthTable entry << 8), refreshed at the start of each update.
     */
    int scaledWidth;
    /**
     * Shared by all instances and reassigned to GameEngine.sizeTable by every constructor.
     */
    static int[] widthTable;
    /**
     * Bit set tested throughout. Clearing with ~0x2b8e removes 0x2, 0x4, 0x8, 0x80, 0x100, 0x200,
     * 0x800 and 0x2000 but keeps 0x1 and 0x40.
     */
    int flags;
    int frameCounter;
    int hitCount = 0;
    /**
     * 4 moves to 5 in advanceState; 6 to 9 is the crash sequence, where 8 slides up and 9 slides
     * back.
     */
    int state = 0;
    int slideY;
    int spriteId = 0;
    GameActor sideSprite = null;
    GameActor rearSprite = null;
    GameActor topSprite = null;
    GameActor crashSprite = null;
    GameActor shieldSprite = null;
    GameActor fireSprite = null;
    boolean refreshPending = false;
    int drift = 0;
    int driftStep = 0;
    int level;
    /**
     * This timer and the long timers below are in ms and count down by GameEngine.frameDelta in
     * update.
     */
    long boostTimer;
    boolean isPlayer = false;
    long stunTimer = 0L;
    int slideStart = 0;
    int slideTarget = 0;
    boolean active;
    boolean blinkState = false;
    long blinkTime = 0L;
    long spinTimer;
    long turnTimer;
    long lockTimer;
    long fireTimer;
    boolean dead;
    int bonusPoints;
    int penaltyPoints;
    GameActor fxSprite;
    boolean fxActive;
    /**
     * Created once for all vehicles, as wide as the last sizeTable entry and 10 px high.
     */
    static Image cacheImage = null;
    static Graphics cacheGraphics = null;

    /**
     * Defaults give pixel (120, 280). The player variant reads GameEngine.vehicles[0], so that
     * vehicle must exist first; it starts at pixel y 41 (0x2900 >> 8).
     */
    Vehicle(boolean player) {
        widthTable = GameEngine.sizeTable;
        this.posX = 30720;
        this.posY = 71680;
        this.slideAmount = 0;
        this.slideY = 0;
        this.level = 3;
        this.spinTimer = 0L;
        this.turnTimer = 0L;
        this.lockTimer = 0L;
        this.fireTimer = 0L;
        this.dead = false;
        this.bonusPoints = 0;
        this.penaltyPoints = 0;
        this.boostTimer = 0L;
        this.fxActive = false;
        this.active = false;
        if (player) {
            this.isPlayer = true;
            this.posX = GameEngine.vehicles[0].posX;
            this.posY = 0x2900;
            addFlag(1);
            this.level = GameEngine.vehicles[0].level - 1;
            this.spriteId = 78;
        } else  {
            this.spriteId = 77;
            this.sideSprite = new GameActor((byte)1, 0, 0, new int[] { 0, 0, 1 }, (short)80);
            this.rearSprite = new GameActor((byte)1, 0, 0, new int[] { 0, 0, 1 }, (short)81);
            this.topSprite = new GameActor((byte)1, 0, 0, new int[] { 0, 0, 1 }, (short)83);
            this.crashSprite = new GameActor((byte)1, 0, 0, new int[] { 0, 0, 1 }, (short)86);
            this.shieldSprite = new GameActor((byte)1, 0, 0, new int[] { 0, 0, 1 }, (short)87);
            this.shieldSprite.setAnimation((byte)6);
            this.fireSprite = new GameActor((byte)1, 0, 0, new int[] { 0, 0, 1 }, (short)88);
            this.fireSprite.setAnimation((byte)1);
        } 
        this.frameCounter = 0;
        this.scaledWidth = getScaledWidth();
        if (cacheImage == null) {
            int width = GameEngine.sizeTable[GameEngine.sizeTable.length - 1];
            cacheImage = Image.createImage(width, 10);
            cacheGraphics = cacheImage.getGraphics();
        } 
    }

    final void addFlag(int flag) {
        if ((flag & this.flags) != 0)
            return; 
        this.flags |= flag;
    }

    /**
     * In state 9 the top is raised by the current slide step.
     */
    public final int getY() {
        int y = this.posY;
        if (this.state == 9)
            y -= this.slideAmount; 
        return y;
    }

    /**
     * posY + 2560 is 10 px lower, the same height drawBar uses.
     */
    public final int getBottomY() {
        int y = this.posY + 2560;
        if (this.state == 8)
            y += this.slideAmount; 
        return y;
    }

    public final int getLeft() {
        return this.posX - (this.scaledWidth >> 1);
    }

    public final int getRight() {
        return this.posX + (this.scaledWidth >> 1);
    }

    /**
     * Pixels, unlike scaledWidth. Example: a sizeTable entry of 40 gives getScaledWidth 10240, so
     * getLeft is posX - 5120.
     */
    public final int getWidth() {
        return widthTable[this.level];
    }

    public final int getScaledWidth() {
        return widthTable[this.level] << 8;
    }

    /**
     * Capped at 5, and levelDown floors at 1. When this is vehicles[0], vehicles[1] is kept one
     * level lower, so it reaches 0 when vehicles[0] is at 1.
     */
    final void levelUp() {
        if (this.level < 5) {
            this.level++;
            if (this == GameEngine.vehicles[0] && GameEngine.vehicles[1] != null)
                GameEngine.vehicles[1].level = this.level - 1; 
        } 
    }

    final void levelDown() {
        if (this.level > 1) {
            this.level--;
            if (this == GameEngine.vehicles[0] && GameEngine.vehicles[1] != null)
                GameEngine.vehicles[1].level = this.level - 1; 
        } 
    }

    final void resetState() {
        this.state = 0;
        this.slideY = 0;
        this.spinTimer = 0L;
        this.turnTimer = 0L;
        this.boostTimer = 0L;
        this.lockTimer = 0L;
        this.fireTimer = 0L;
    }

    /**
     * Writes to the shared sprite 77 whatever this vehicle's spriteId. Bit 2 (shield) takes
     * precedence over bit 1 (refreshPending), and bit 4 is added while active blinks on.
     */
    private void applyHudFlags() {
        GameEngine.sprites[77].setFlag(0);
        if ((this.flags & 2) != 0) {
            GameEngine.sprites[77].setFlag(2);
        } else if (this.refreshPending) {
            GameEngine.sprites[77].setFlag(1);
        } 
        if (this.active)
            GameEngine.sprites[77].setFlag(4); 
    }

    /**
     * Toggles once more than interval ms of frameClock have passed since the last toggle, so
     * update's active alternates every 200 ms.
     */
    private boolean blink(long interval) {
        if (GameEngine.frameClock - this.blinkTime > interval) {
            this.blinkState = !this.blinkState;
            this.blinkTime = GameEngine.frameClock;
        } 
        return this.blinkState;
    }

    final void render(Graphics g, boolean shifted) {
        int skipDraw = 0;
        int offset = 0;
        int bodyDy = 0;
        int bodyFlag = 0;
        int leftPx, rightPx, yPx;
        // The player variant is always drawn shifted: 10 px lower and with sprite flag 2.
        if (this.isPlayer)
            shifted = true; 
        if ((this.flags & 0x40) != 0) {
            if (GameEngine.mode == 14)
                this.frameCounter++; 
            // Flicker pattern over a 104-frame cycle
            if (this.frameCounter % 104 < 12) {
                // frameCounter only advances in mode 14. In each cycle, frames 0–11 and 52–63 hide
                // for 3 of every 6 frames, 12–51 stay hidden and 64–103 are drawn.
                if (this.frameCounter % 6 < 3)
                    skipDraw = 1; 
            } else if (this.frameCounter % 104 < 52) {
                skipDraw = 1;
            } else if (this.frameCounter % 104 < 64 && this.frameCounter % 6 < 3) {
                skipDraw = 1;
            } 
        } 
        applyHudFlags();
        // drift keeps growing by driftStep every render until it lands exactly on 0. offset is
        // that drift in fixed point.
        if (this.refreshPending) {
            this.refreshPending = false;
            this.drift += this.driftStep;
            offset = this.drift << 8;
        } else if (this.drift != 0) {
            this.drift += this.driftStep;
            offset = this.drift << 8;
        } 
        if (shifted) {
            bodyDy = 10;
            bodyFlag = 2;
        } else if (GameEngine.mode != 17) {
            // Outside mode 17, the unshifted y is rebuilt each frame from base pixel 280 plus
            // slideY, minus the drift offset.
            this.posY = 71680 + this.slideY - offset;
        } 
        DrawContext.graphics = g;
        // Pixel ends of the bar. The crash and rear sprites are drawn at both of them.
        leftPx = (this.posX >> 8) - (getWidth() >> 1);
        rightPx = (this.posX >> 8) + (getWidth() >> 1);
        yPx = this.posY >> 8;
        DrawContext.graphics = g;
        GameEngine.prepareGraphics(g);
        if (this.isPlayer && skipDraw == 0) {
            GameEngine.sprites[this.spriteId].render(g, this.level, this.posX >> 8, (this.posY >> 8) + bodyDy, bodyFlag);
        } else {
            // The shield is drawn before the body, so it sits behind it.
            if ((this.flags & 2) != 0 && !this.shieldSprite.isAnimationFinished() && skipDraw == 0) {
                this.shieldSprite.setPosition(this.posX, this.posY);
                this.shieldSprite.paint(g);
            } 
            if (this.tilt > 0 && skipDraw == 0) {
                if (GameEngine.mode == 16) {
                    GameEngine.sprites[this.spriteId].render(g, this.level, (this.posX + GameEngine.scrollX) >> 8, (this.posY >> 8) + bodyDy, bodyFlag);
                } else {
                    GameEngine.sprites[this.spriteId].render(g, this.level, this.posX >> 8, (this.posY >> 8) + bodyDy, bodyFlag);
                } 
            } else if (this.tilt < 0 && skipDraw == 0) {
                GameEngine.sprites[this.spriteId].render(g, this.level, this.posX >> 8, (this.posY >> 8) + bodyDy, bodyFlag);
            } 
            // In mode 16 the clip is reset to the full 240×320 screen and the body is drawn offset
            // by scrollX, even when skipDraw is set.
            if (GameEngine.mode == 16) {
                g.setClip(0, 0, 240, 320);
                GameEngine.sprites[this.spriteId].render(g, this.level, (this.posX + GameEngine.scrollX) >> 8, (this.posY >> 8) + bodyDy, bodyFlag);
            } else if (skipDraw == 0) {
                GameEngine.sprites[this.spriteId].render(g, this.level, this.posX >> 8, (this.posY >> 8) + bodyDy, bodyFlag);
            } 
            // In states 6 to 9, a finished animation 2 switches to 4. Expired lockTime in state 6
            // switches to 3. A finished animation 3 returns the vehicle to state 0 and clears the
            // special flags.
            if (this.crashSprite != null && this.state >= 6 && this.state <= 9) {
                if (this.crashSprite.animIndex == 2 && this.crashSprite.isAnimationFinished())
                    this.crashSprite.setAnimation((byte)4); 
                if (GameEngine.lockTime <= 0L && this.state == 6)
                    this.crashSprite.setAnimation((byte)3); 
                if (this.crashSprite.animIndex == 3 && this.crashSprite.isAnimationFinished()) {
                    this.state = 0;
                    GameEngine.specialActive = false;
                    this.flags &= ~0x2b8e;
                } else {
                    this.crashSprite.advance();
                    this.crashSprite.setPosition(leftPx << 8, yPx << 8);
                    if (skipDraw == 0)
                        this.crashSprite.paint(g); 
                    // Mirrored copy on the right edge
                    this.crashSprite.setPosition(rightPx << 8, yPx << 8);
                    this.crashSprite.flags |= 1;
                    if (skipDraw == 0)
                        this.crashSprite.paint(g); 
                    // Cleared straight away so the left copy on the next frame is not mirrored.
                    this.crashSprite.flags &= ~1;
                } 
            } 
            if (this.fireTimer > 0L) {
                this.fireSprite.setPosition(this.posX, this.posY);
                if (skipDraw == 0)
                    this.fireSprite.paint(g); 
            } 
        } 
        if (this.tilt != 0 && this.sideSprite != null) {
            // bodyFlag is applied only for this paint. The xor with 0xFFFFFFFF below equals
            // ~bodyFlag and removes just that bit.
            this.sideSprite.flags |= bodyFlag;
            this.sideSprite.advance();
            this.sideSprite.setPosition(this.posX, this.posY);
            if (skipDraw == 0)
                this.sideSprite.paint(g); 
            this.sideSprite.flags &= bodyFlag ^ 0xFFFFFFFF;
        } 
        if ((this.flags & 0x4) != 0) {
            if (GameEngine.lockTime <= 0L) {
                // When lockTime runs out, the rear sprite moves to animation 2 and clears bit
                // 0x10000 (-65537 is ~0x10000). The end of animation 2 clears the special flags.
                if (this.rearSprite.animIndex == 0) {
                    this.rearSprite.setAnimation((byte)2);
                    this.rearSprite.flags &= -65537;
                } 
                if (this.rearSprite.animIndex == 2 && this.rearSprite.isAnimationFinished()) {
                    GameEngine.specialActive = false;
                    this.flags &= ~0x2b8e;
                } 
            } 
            this.rearSprite.advance();
            this.rearSprite.setPosition(leftPx << 8, yPx << 8);
            if (skipDraw == 0)
                this.rearSprite.paint(g); 
            this.rearSprite.setPosition(rightPx << 8, yPx << 8);
            this.rearSprite.flags |= 1;
            if (skipDraw == 0)
                this.rearSprite.paint(g); 
            this.rearSprite.flags &= ~1;
        } 
        // Same expiry handling as the rear sprite, but drawn once at the centre x.
        if ((this.flags & 0x2000) != 0) {
            if (GameEngine.lockTime <= 0L) {
                if (this.topSprite.animIndex == 0) {
                    this.topSprite.setAnimation((byte)2);
                    this.topSprite.flags &= -65537;
                } 
                if (this.topSprite.animIndex == 2 && this.topSprite.isAnimationFinished()) {
                    GameEngine.specialActive = false;
                    this.flags &= ~0x2b8e;
                } 
            } 
            this.topSprite.advance();
            this.topSprite.setPosition(this.posX, yPx << 8);
            if (skipDraw == 0)
                this.topSprite.paint(g); 
        } 
    }

    /**
     * Paints the vehicle's pixel width of the shared cache image in a single colour, 10 px high.
     */
    final void drawBar() {
        int barWidth = getWidth();
        cacheGraphics.setColor(16711935);
        cacheGraphics.fillRect(0, 0, barWidth, 10);
    }

    /**
     * Bit 0x8 steps at most min(enemyCount, maxEnemies) enemies. The spawns below run only while
     * fireTimer is not running, and the bomb and rocket paths wait 300 ms after
     * GameEngine.lastPlayTime.
     */
    final void handleInput() {
        if ((this.flags & 0x8) != 0) {
            int count = (GameEngine.enemyCount < GameEngine.maxEnemies) ? GameEngine.enemyCount : GameEngine.maxEnemies;
            for (int idx = 0; idx < count; idx++)
                GameEngine.enemies[idx].step(); 
        } 
        if (this.fireTimer <= 0L) {
            if ((this.flags & 0x4) != 0)
                if (GameEngine.bombs < 3 && System.currentTimeMillis() - GameEngine.lastPlayTime > 300L) {
                    GameEngine.spawnEnemy(0);
                    // 3840 is a 15 px offset. From two bombs up, two more events are queued.
                    GameEngine.queueEvent(0, 3840);
                    if (GameEngine.bombs >= 2) {
                        GameEngine.queueEvent(0, 1);
                        GameEngine.queueEvent(0, 3840);
                    }
                }  
            if ((this.flags & 0x2000) != 0)
                GameEngine.spawnEnemy(2); 
            // Starts the upward slide: the target is 15 px (3840) above the current slideY, and
            // state 8 hands control to updateSlide.
            if ((this.flags & 0x200) != 0)
                if (this.state == 6 && GameEngine.lockTime > 0L) {
                    this.slideStart = this.slideY;
                    this.stunTimer = 0L;
                    this.slideAmount = 2048;
                    this.slideTarget = this.slideStart - 3840;
                    this.state = 8;
                    this.crashSprite.setAnimation((byte)0);
                }  
            if ((this.flags & 0x80) != 0)
                if (GameEngine.rockets < 3 && System.currentTimeMillis() - GameEngine.lastPlayTime > 300L) {
                    GameEngine.queueEvent(1, 0);
                    // One event at offset 0 plus one for each existing rocket at 20 px steps.
                    // Example: rockets 2 gives offsets 0, 5120 and 10240.
                    for (int idx = 0; idx < GameEngine.rockets; idx++)
                        GameEngine.queueEvent(1, (idx + 1) * 20 << 8); 
                }  
        } 
        // Starts the next round once timers[0] is at zero while timers[1] is still positive.
        if (GameEngine.timers[0] == 0 && GameEngine.timers[1] > 0)
            GameEngine.startNextRound(); 
    }

    /**
     * Repeats the bomb and rocket spawns without the fireTimer check. The bomb path also needs
     * more than 500 ms between GameEngine.clock and lockTime.
     */
    final void playSoundEffects() {
        if ((this.flags & 0x4) != 0)
            if (GameEngine.bombs < 3 && (GameEngine.clock - GameEngine.lockTime) > 500L && System.currentTimeMillis() - GameEngine.lastPlayTime > 300L) {
                GameEngine.spawnEnemy(0);
                GameEngine.queueEvent(0, 3840);
                if (GameEngine.bombs >= 2) {
                    GameEngine.queueEvent(0, 1);
                    GameEngine.queueEvent(0, 3840);
                }
            }  
        if ((this.flags & 0x80) != 0 && GameEngine.rockets < 3 && System.currentTimeMillis() - GameEngine.lastPlayTime > 300L) {
            GameEngine.queueEvent(1, 0);
            for (int idx = 0; idx < GameEngine.rockets; idx++)
                GameEngine.queueEvent(1, (idx + 1) * 20 << 8); 
        } 
    }

    final void advanceState() {
        if (this.state == 4) {
            this.hitCount++;
            this.state = 5;
        } 
    }

    /**
     * lockTimer inverts the direction. A change of direction snaps to ±512, and after that steps
     * are 256 below 768 and 512 above it. Example going forward from 0: 512, 768, 1280, … 2816,
     * 3328, then capped at 3072.
     */
    final void accelerate(boolean forward) {
        if (GameEngine.paused)
            return; 
        if (this.lockTimer > 0L)
            forward = !forward; 
        if (forward) {
            if (this.tilt <= 0) {
                this.tilt = 512;
            } else if (this.tilt < 768) {
                this.tilt += 256;
            } else {
                this.tilt += 512;
            } 
            if (this.tilt >= 3072)
                this.tilt = 3072; 
        } else {
            if (this.tilt >= 0) {
                this.tilt = -512;
            } else if (this.tilt > -768) {
                this.tilt -= 256;
            } else {
                this.tilt -= 512;
            } 
            if (this.tilt <= -3072)
                this.tilt = -3072; 
        } 
    }

    /**
     * Order matters: timers cap or zero tilt before updatePosition uses it, and tilt is zeroed
     * afterwards when no steering input bit is set, so the next frame starts from rest.
     */
    final void update() {
        this.scaledWidth = getScaledWidth();
        this.active = false;
        if (this.turnTimer > 0L) {
            this.turnTimer -= GameEngine.frameDelta;
            if (this.tilt > 1536)
                this.tilt = 1536; 
            if (this.tilt < -1536)
                this.tilt = -1536; 
            this.active = true;
        } 
        if (this.spinTimer > 0L) {
            this.spinTimer -= GameEngine.frameDelta;
            this.active = true;
        } 
        if (this.lockTimer > 0L) {
            this.active = true;
            this.lockTimer -= GameEngine.frameDelta;
        } 
        if (this.fireTimer > 0L) {
            this.active = true;
            // A running fireTimer holds tilt at 0, so the vehicle does not move.
            this.tilt = 0;
            this.fireSprite.advance();
            this.fireTimer -= GameEngine.frameDelta;
        } 
        updatePosition();
        if (GameEngine.gearMode == 0) {
            // In gearMode 0 only vehicles[2] and vehicles[0] are checked, each against its own
            // input bits. Otherwise any vehicle is stopped unless a 0x140C bit is set.
            if (this == GameEngine.vehicles[2] && (GameEngine.inputMask & 0x600280) == 0)
                this.tilt = 0; 
            if (this == GameEngine.vehicles[0] && (GameEngine.inputMask & 0x60000) == 0)
                this.tilt = 0; 
        } else if ((GameEngine.inputMask & 0x140C) == 0) {
            this.tilt = 0;
        } 
        if (this.boostTimer > 0L) {
            this.active = true;
            this.boostTimer -= GameEngine.frameDelta;
        } else {
            // -65 is ~0x40, so the flicker bit lasts only while boostTimer runs.
            this.flags &= -65;
        } 
        // active is true if any timer ran, and is then replaced by the blink phase so the HUD bit
        // flashes.
        if (this.active)
            this.active = blink(200L); 
        updateShield();
        updateSlide();
        if ((this.flags & 0x8) != 0)
            if (GameEngine.lockTime <= 0L) {
                GameEngine.specialActive = false;
                this.flags &= ~0x2b8e;
            } else {
                GameEngine.updateWorld();
            }  
        if (this.fxActive) {
            this.fxSprite.advance();
            if (this.fxSprite.isAnimationFinished())
                this.fxActive = false; 
        } 
    }

    private void updateSlide() {
        if (this.state == 8) {
            // The step scales with frameDelta so the whole distance takes about 150 ms. Example:
            // start 0, target -3840, frameDelta 50 gives 1280 per frame and reaches the target in
            // 3 frames. On overshoot the step is trimmed so slideY ends exactly on the target.
            this.slideAmount = (int)((this.slideStart - this.slideTarget) * GameEngine.frameDelta / 150L);
            this.slideY -= this.slideAmount;
            if (this.slideY > this.slideTarget)
                return; 
            this.slideAmount -= this.slideTarget - this.slideY;
            this.slideY = this.slideTarget;
            this.state = 9;
        } else if (this.state == 9) {
            // The return leg uses the same step. When it reaches slideStart, the vehicle goes back
            // to state 6 and crash animation 4.
            this.slideAmount = (int)((this.slideStart - this.slideTarget) * GameEngine.frameDelta / 150L);
            this.slideY += this.slideAmount;
            if (this.slideY < this.slideStart)
                return; 
            this.slideAmount -= this.slideY - this.slideStart;
            this.slideY = this.slideStart;
            this.state = 6;
            this.crashSprite.setAnimation((byte)4);
        } 
    }

    /**
     * When lockTime expires, the special flags are cleared and every living enemy is killed.
     * Before that, the shield animation advances only until it finishes.
     */
    private void updateShield() {
        if ((this.flags & 0x2) != 0) {
            if (GameEngine.lockTime <= 0L) {
                GameEngine.specialActive = false;
                this.flags &= ~0x2b8e;
                for (int idx = 0; idx < GameEngine.enemyCount; idx++) {
                    if ((GameEngine.enemies[idx]).alive)
                        GameEngine.enemies[idx].kill(); 
                } 
            } else if (!this.shieldSprite.isAnimationFinished()) {
                this.shieldSprite.advance();
            } 
        } 
    }

    private void updatePosition() {
        if (this.isPlayer) {
            // Subtraction binds before >>, so the vehicle covers a quarter of the gap each frame.
            // Example: a gap of 4096 moves it by 1024.
            this.posX += GameEngine.vehicles[0].posX - this.posX >> 2;
        } else  {
            this.posX += GameEngine.computeSteer(this.tilt);
        } 
        // Outside mode 17, the edges are kept within 1280 to 60160 (pixel 5 to 235), and hitting
        // either edge zeroes tilt.
        if (GameEngine.mode != 17) {
            if (this.posX - (this.scaledWidth >> 1) < 1280) {
                this.posX = (this.scaledWidth >> 1) + 1280;
                this.tilt = 0;
            } 
            if (this.posX + (this.scaledWidth >> 1) > 60160) {
                this.posX = 60160 - (this.scaledWidth >> 1);
                this.tilt = 0;
            } 
        } 
    }
}
