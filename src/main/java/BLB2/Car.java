/*
 * Models one car: its position and width in fixed point with 8 fractional bits, its size level,
 * its status flags, its timed effects and the actors drawn around it. Each frame, steer sets tilt
 * from the keys. Then update counts the timers down, moves and clamps the car and runs the jump,
 * while updateEvents and playEffects spawn item effects through Game. Finally draw paints the car
 * and its effect actors. Cars built with isPlayer true follow Game.players[0], and draw also ends
 * boost and item effects when their closing animations finish, so it changes state as well as
 * painting.
 */
package BLB2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Car {
	int posX;			//位置
	int posY;			//位置
	int jumpOffset;		//当前跳跃高度
	int tilt;			//车转向
	int width;			//宽度
	/**
	 * Shared by every car; each constructor reassigns it from Game.sizeSteps, and level indexes it
	 * to give the width in pixels.
	 */
	static int[] sizeTable;	//车大小表
	/**
	 * Bit set of the FLAG_ constants plus bit 1, which the isPlayer constructor sets; setFlag adds
	 * bits and the effect code clears the FLAG_ANY_EFFECT bits.
	 */
	int flags;			//状态标示
	int animFrame;		//无敌时动画帧
	int hitCount = 0;
	int state = 0;
	/**
	 * Jump displacement that draw adds to the resting y; it goes below zero while rising, since
	 * jumpTo is the base minus 3840.
	 */
	int baseY;			//下边Y坐标值
	int offsetX;		// side paddles: offset from cars[0]
	int spriteId = 0;	//精灵表索引

	static final int FLAG_INVINCIBLE   = 0x0040; //无敌
	static final int FLAG_NITRO        = 0x0200; //燃料加成
	static final int FLAG_BLOCK        = 0x0002; //尾气
	static final int FLAG_HEALTH       = 0x0004; //修复
	static final int FLAG_HEART        = 0x0008; //升级
	static final int FLAG_COIN         = 0x0080; //硬币加成
	static final int FLAG_SPEED        = 0x2000; //加速
	/**
	 * Covers FLAG_BLOCK, FLAG_HEALTH, FLAG_HEART, FLAG_COIN, FLAG_NITRO, FLAG_SPEED and two
	 * further bits, but not FLAG_INVINCIBLE or bit 1, so clearing it leaves invincibility and the
	 * isPlayer mark in place.
	 */
	static final int FLAG_ANY_EFFECT   = 0x2b8e; //所有道具效果

	//车的状态
	static final int CAR_NORMAL  = 0;
	static final int CAR_HIT     = 4;
	static final int CAR_HITN    = 5;
	static final int CAR_NITRO   = 6;
	static final int CAR_SKIP    = 7;
	static final int CAR_SKIPN   = 8;
	static final int CAR_SKIPEND = 9;

	Actor sTraction = null;		//胎印
	Actor sHitBlock = null;
	Actor sHealth = null;
	Actor sBoost = null;		//加速
	Actor sSlick = null;
	Actor sRumble = null;

	boolean hitPending = false;	//被撞后需要上浮
	/**
	 * Grows by liftStep on each draw once a hit starts it, then is shifted into fixed point and
	 * subtracted from posY.
	 */
	int liftOffset = 0;			//上浮偏移
	int liftStep = 0;			//每帧上浮量
	/**
	 * Index into sizeTable, which increaseLevel and decreaseLevel keep between 1 and 5 once it is
	 * in that range.
	 */
	int level;			//车大小等级
	int variant;
	long flashTimer;		//闪烁计时器
	boolean isPlayer = false;
	//跳跃
	long jumpTimer = 0L;
	int jumpFrom = 0;
	int jumpTo = 0;
	boolean moving;		//移动中(用于闪烁)

	private boolean blinkOn = false;	//闪烁ON
	private long blinkTimer = 0L;	//闪烁时钟

	//不良状态
	long spinTimer;
	long boostTimer;
	long skidTimer;		//方向反转计时
	long slickTimer;
	boolean isStoppedOnOil;
	int goalRanking;
	int keyDirection;
	Actor sShield;
	boolean isExploding;

	/**
	 * One off-screen image shared by all cars, created on the first construction; it is as wide as
	 * the largest size step and 10 pixels high.
	 */
	static Image bWORK = null;
	static Graphics gWORK = null;

	/**
	 * A car built with isPlayer copies its x and level from Game.players[0], so that car must
	 * exist first; only the other cars create the effect actors, and the player car leaves them
	 * null.
	 */
	Car(boolean isPlayer) {
		sizeTable = Game.sizeSteps;
		posX = 30720;
		posY = 71680;
		jumpOffset = 0;
		baseY = 0;
		level = 3;
		spinTimer = 0L;
		boostTimer = 0L;
		skidTimer = 0L;
		slickTimer = 0L;
		isStoppedOnOil = false;
		goalRanking = 0;
		keyDirection = 0;
		flashTimer = 0L;
		isExploding = false;
		moving = false;
		if (isPlayer) {
			this.isPlayer = true;
			posX = Game.players[0].posX;
			posY = 10496;
			// Bit 1 lies outside FLAG_ANY_EFFECT, so clearing the effects never removes it.
			setFlag(1);
			level = Game.players[0].level - 1;
			spriteId = 78;
		} else {
			spriteId = 77;
			sTraction = new Actor((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 80);
			sHitBlock = new Actor((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 81);
			sHealth = new Actor((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 83);
			sBoost = new Actor((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 86);
			sSlick = new Actor((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 87);
			sSlick.setAnim((byte) 6);
			sRumble = new Actor((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 88);
			sRumble.setAnim((byte) 1);
		}
		animFrame = 0;
		// width is cached in fixed point and refreshed at the start of every update.
		width = getWidthFixed();

		if (bWORK == null) {
			int xWork = Game.sizeSteps[Game.sizeSteps.length - 1];
			bWORK = Image.createImage(xWork, 10);
			gWORK = bWORK.getGraphics();
		}
	}

	/**
	 * If any bit of flag is already set the call does nothing, so with a multi-bit mask a partial
	 * overlap also blocks the remaining bits.
	 */
	final void setFlag(int flag) {
		if ((flag & flags) != 0) {
			return;
		}
		flags |= flag;
	}

	public final int getGroundY() {
		int y = posY;
		// During CAR_SKIPEND the reported y is raised by the last frame's jump step.
		if (state == CAR_SKIPEND)
			y -= jumpOffset;
		return y;
	}

	public final int bottomY() {
		// 2560 is 10 pixels in fixed point; during CAR_SKIPN the bottom is lowered by the last
		// jump step.
		int y = posY + 2560;
		if (state == CAR_SKIPN)
			y += jumpOffset;
		return y;
	}

	//取本车的左X坐标
	public final int getLeftX() {
		// Half the width on each side: posX 30720 with a 40-pixel width (10240 fixed) gives a left
		// edge of 25600, which is pixel 100.
		return posX - (width >> 1);
	}

	public final int getRightX() {
		return posX + (width >> 1);
	}

	//取本车的宽度
	public final int getWidth() {
		return sizeTable[level];
	}

	//取本车的宽度以位移来表示
	public final int getWidthFixed() {
		return sizeTable[level] << 8;
	}

	/**
	 * Caps level at 5; when this is players[0], the second player car is kept one level smaller.
	 */
	final void increaseLevel() {
		if (level < 5) {
			level++;
			if (this == Game.players[0] && Game.players[1] != null) {
				Game.players[1].level = level - 1;
			}
		}
	}

	/**
	 * Floor is 1, with the same syncing of the second player car.
	 */
	final void decreaseLevel() {
		if (level > 1) {
			level--;
			if (this == Game.players[0] && Game.players[1] != null) {
				Game.players[1].level = level - 1;
			}
		}
	}

	/**
	 * Clears the state, every timer and the jump base, but leaves flags, level and position as
	 * they are.
	 */
	final void reset() {
		state = CAR_NORMAL;
		baseY = 0;
		spinTimer = 0L;
		boostTimer = 0L;
		flashTimer = 0L;
		skidTimer = 0L;
		slickTimer = 0L;
	}

	/**
	 * Always targets sprite set 77 whatever this car's spriteId is; FLAG_BLOCK picks effect 2
	 * ahead of a pending hit's effect 1, and effect 4 is set afterwards while the blink is on.
	 */
	private void updateEffectFlags() {
		Game.sprites[77].setEffect(0);
		if ((flags & FLAG_BLOCK) != 0) {
			Game.sprites[77].setEffect(2);
		} else if (hitPending) {
			Game.sprites[77].setEffect(1);
		}
		if (moving) {
			Game.sprites[77].setEffect(4);
		}
	}

	/**
	 * Toggles at most once per call, and only after more than maxIntervalMS of game time, so with
	 * 200 ms the phase flips roughly every 200 ms; it returns the new phase.
	 */
	private boolean updateBlink(long maxIntervalMS) {
		if (Game.gameTime - blinkTimer > maxIntervalMS) {
			blinkOn = !blinkOn;
			blinkTimer = Game.gameTime;
		}
		return blinkOn;
	}

	/**
	 * The isPlayer argument is forced true for the player car, which selects the vertical offset
	 * 10 and frame 2.
	 */
	final void draw(Graphics g, boolean isPlayer) {
		boolean flash = false;	//闪烁中不画
		if (this.isPlayer)
			isPlayer = true;

		if ((flags & FLAG_INVINCIBLE) != 0) {
			if (Game.screenId == 14)
				animFrame++;
			// Over a 104-frame cycle, frames 0-11 blink every three frames, 12-51 are hidden,
			// 52-63 blink again and 64-103 are shown; animFrame 30 falls in 12-51, so the car is
			// not painted. animFrame advances only on screen 14.
			if (animFrame % 104 < 12 ? animFrame % 6 < 3 : animFrame % 104 < 52 || animFrame % 104 < 64 && animFrame % 6 < 3)
				flash = true;
		}

		int lift = 0;
		updateEffectFlags();
		// A hit starts the rise once, and later draws keep adding liftStep for as long as
		// liftOffset is not zero.
		if (hitPending) {
			hitPending = false;
			liftOffset += liftStep;
			lift = liftOffset << 8;
		} else if (liftOffset != 0) {
			liftOffset += liftStep;
			lift = liftOffset << 8;
		}

		int offsetY = 0;
		int frameIndex = 0;
		if (isPlayer) {
			offsetY = 10;
			frameIndex = 2;
		} else if (Game.screenId != 17) {
			// Outside screen 17, a non-player car's y is rebuilt on every draw from the fixed base
			// plus the jump displacement minus the lift.
			posY = 71680 + baseY - lift;
		}
		SpriteSet.graphics = g;
		int left = (posX >> 8) - (getWidth() >> 1);
		int right = (posX >> 8) + (getWidth() >> 1);
		int topY = posY >> 8;
		SpriteSet.graphics = g;
		Game.setPlayfieldClip(g);

		if (this.isPlayer && !flash) {
			Game.sprites[spriteId].drawSprite(g, level, posX >> 8, (posY >> 8) + offsetY, frameIndex);
		} else {
			if ((flags & FLAG_BLOCK) != 0 && !sSlick.isAnimDone() && !flash) {
				sSlick.setPosition(posX, posY);
				sSlick.paint(g);
			}

			if (tilt > 0 && !flash) {
				if (Game.screenId == 16)
					Game.sprites[spriteId].drawSprite(g, level, posX + Game.scrollX >> 8, (posY >> 8) + offsetY, frameIndex);
				else
					Game.sprites[spriteId].drawSprite(g, level, posX >> 8, (posY >> 8) + offsetY, frameIndex);
			} else if (tilt < 0 && !flash) {
				Game.sprites[spriteId].drawSprite(g, level, posX >> 8, (posY >> 8) + offsetY, frameIndex);
			}

			if (Game.screenId == 16) {
				g.setClip(0, 0, 240, 320);
				Game.sprites[spriteId].drawSprite(g, level, posX + Game.scrollX >> 8, (posY >> 8) + offsetY, frameIndex);
			} else if (!flash) {
				Game.sprites[spriteId].drawSprite(g, level, posX >> 8, (posY >> 8) + offsetY, frameIndex);
			}

			// When closing animation 3 finishes, the car drops back to CAR_NORMAL and all item
			// effects end; otherwise the boost actor is painted at both edges, with bit 1 of its
			// flags set for the second copy only.
			if (sBoost != null && state >= CAR_NITRO && state <= CAR_SKIPEND) {
				if (sBoost.animId == 2 && sBoost.isAnimDone())
					sBoost.setAnim((byte) 4);
				// Running out of item time in CAR_NITRO starts closing animation 3.
				if (Game.itemTimeLeft <= 0L && state == CAR_NITRO)
					sBoost.setAnim((byte) 3);
				if (sBoost.animId == 3 && sBoost.isAnimDone()) {
					state = CAR_NORMAL;
					Game.itemActive = false;
					flags &= ~FLAG_ANY_EFFECT;
				} else {
					sBoost.advance();
					sBoost.setPosition(left << 8, topY << 8);
					if (!flash)
						sBoost.paint(g);
					sBoost.setPosition(right << 8, topY << 8);
					sBoost.flags |= 1;
					if (!flash)
						sBoost.paint(g);
					sBoost.flags &= ~1;
				}
			}

			if (slickTimer > 0L) {
				sRumble.setPosition(posX, posY);
				if (!flash)
					sRumble.paint(g);
			}
		}

		// The frameIndex bits are or-ed into the trace actor's flags for this paint only and
		// removed afterwards.
		if (tilt != 0 && sTraction != null) {
			sTraction.flags |= frameIndex;
			sTraction.advance();
			sTraction.setPosition(posX, posY);
			if (!flash)
				sTraction.paint(g);
			sTraction.flags &= ~frameIndex;
		}

		// Once item time runs out the actor switches to closing animation 2, and the effect flags
		// and Game.itemActive are cleared only when that animation finishes.
		if ((flags & FLAG_HEALTH) != 0) {
			if (Game.itemTimeLeft <= 0L) {
				if (sHitBlock.animId == 0) {
					sHitBlock.setAnim((byte) 2);
					sHitBlock.flags &= ~0x10000;
				}
				if (sHitBlock.animId == 2 && sHitBlock.isAnimDone()) {
					Game.itemActive = false;
					flags &= ~FLAG_ANY_EFFECT;
				}
			}
			sHitBlock.advance();
			sHitBlock.setPosition(left << 8, topY << 8);
			if (!flash)
				sHitBlock.paint(g);
			sHitBlock.setPosition(right << 8, topY << 8);
			sHitBlock.flags |= 1;
			if (!flash)
				sHitBlock.paint(g);
			sHitBlock.flags &= ~1;
		}

		// Same closing sequence as above, with one copy painted at the car's centre.
		if ((flags & FLAG_SPEED) != 0) {
			if (Game.itemTimeLeft <= 0L) {
				if (sHealth.animId == 0) {
					sHealth.setAnim((byte) 2);
					sHealth.flags &= ~0x10000;
				}
				if (sHealth.animId == 2 && sHealth.isAnimDone()) {
					Game.itemActive = false;
					flags &= ~FLAG_ANY_EFFECT;
				}
			}
			sHealth.advance();
			sHealth.setPosition(posX, topY << 8);
			if (!flash)
				sHealth.paint(g);
		}
	}

	/**
	 * The wrecked paddle is shown as it stood, on the graphics of the last draw.
	 */
	final void drawWreck() {
		draw(SpriteSet.graphics, isPlayer);
	}

	//清空工作缓冲
	final void clearWorkBuffer() {
		// Fills an area of the current width by 10 rows with 0xFF00FF in the shared work image.
		int w = getWidth();
		gWORK.setColor(0xFF00FF);
		gWORK.fillRect(0, 0, w, 10);
	}

	final void updateEvents() {
		if ((flags & FLAG_HEART) != 0) {
			// Scans at most min(enemySlotsUsed, maxUnits) slots and skips the empty ones.
			int enemyScanCount = Game.enemySlotsUsed < Game.maxUnits ? Game.enemySlotsUsed : Game.maxUnits;
			for (int i = 0; i < enemyScanCount; i++) {
				if (Game.enemies[i] != null)
					Game.enemies[i].upgrade();
			}
		}
		// Item spawns and the nitro take-off happen only while no slick timer is running.
		if (slickTimer <= 0L) {
			// Spawning is limited to one burst per 300 ms of wall-clock time since
			// Game.lastSpawnTime, and only while fewer than 3 coins exist.
			if ((flags & FLAG_HEALTH) != 0 && Game.coinCount < 3 && System.currentTimeMillis() - Game.lastSpawnTime > 300L) {
				Game.spawnWarning(0);
				Game.spawnWarningAt(0, 3840);
				if (Game.coinCount >= 2) {
					Game.spawnWarningAt(0, 1);
					Game.spawnWarningAt(0, 3840);
				}
			}
			if ((flags & FLAG_SPEED) != 0)
				Game.spawnWarning(2);
			//起跳
			if ((flags & FLAG_NITRO) != 0 && state == CAR_NITRO && Game.itemTimeLeft > 0L) {
				jumpFrom = baseY;
				jumpTimer = 0L;
				jumpOffset = 2048;
				jumpTo = jumpFrom - 3840;
				state = CAR_SKIPN;
				sBoost.setAnim((byte) 0);
			}
			if ((flags & FLAG_COIN) != 0 && Game.bonusCount < 3 && System.currentTimeMillis() - Game.lastSpawnTime > 300L) {
				Game.spawnWarningAt(1, 0);
				for (int loop1 = 0; loop1 < Game.bonusCount; loop1++) {
					// Each extra bonus is placed 20 pixels further on: with bonusCount 2 the
					// offsets are 0, 5120 and 10240.
					Game.spawnWarningAt(1, (loop1 + 1) * 20 << 8);
				}
			}
		}

		if (Game.itemQueue[0] == 0 && Game.itemQueue[1] > 0) {
			Game.clearHudQueue();
		}
	}

	final void playEffects() {
		// Same spawns as updateEvents, except the health spawn also waits until the item has run
		// for over 500 ms, measured as itemDuration minus itemTimeLeft.
		if ((flags & FLAG_HEALTH) != 0 && Game.coinCount < 3 && Game.itemDuration - Game.itemTimeLeft > 500L && System.currentTimeMillis() - Game.lastSpawnTime > 300L) {
			Game.spawnWarning(0);
			Game.spawnWarningAt(0, 3840);
			if (Game.coinCount >= 2) {
				Game.spawnWarningAt(0, 1);
				Game.spawnWarningAt(0, 3840);
			}
		}
		if ((flags & FLAG_COIN) != 0 && Game.bonusCount < 3 && System.currentTimeMillis() - Game.lastSpawnTime > 300L) {
			Game.spawnWarningAt(1, 0);
			for (int loop1 = 0; loop1 < Game.bonusCount; loop1++) {
				Game.spawnWarningAt(1, (loop1 + 1) * 20 << 8);
			}
		}
	}

	final void markHit() {
		// Counts a hit only on the move from CAR_HIT to CAR_HITN, so repeated calls during one hit
		// count once.
		if (state == CAR_HIT) {
			hitCount++;
			state = CAR_HITN;
		}
	}

	//左右按键控制车子
	final void steer(boolean isGoneLeft) {
		if (Game.finaleActive) {
			return;
		}
		// A running skid timer swaps left and right.
		if (skidTimer > 0L)
			isGoneLeft = !isGoneLeft;

		if (isGoneLeft) {
			// Pressing the opposite way snaps tilt to 512 in the new direction; the same direction
			// adds 256 below 768 and 512 from there on, so 0 goes to 512, then 768, 1280 and 1792,
			// capped at 3072.
			this.tilt = (this.tilt <= 0) ? +512 : ((this.tilt < 768) ? (this.tilt + 256) : (this.tilt + 512));
			if (this.tilt >= 3072) {
				this.tilt = 3072;
			}
		} else {
			this.tilt = (this.tilt >= 0) ? -512 : ((this.tilt > -768) ? (this.tilt - 256) : (this.tilt - 512));
			if (this.tilt <= -3072) {
				this.tilt = -3072;
			}
		}
	}

	//更新车子状态
	final void update() {
		width = getWidthFixed();
		moving = false;
		// Timers count down by Game.frameDelta; a running boost limits tilt to ±1536 and a running
		// slick zeroes it before clampPosition moves the car, so a slick stops sideways movement.
		if (boostTimer > 0L) {
			boostTimer -= Game.frameDelta;
			if (tilt > 1536)
				tilt = 1536;
			if (tilt < -1536)
				tilt = -1536;
			moving = true;
		}
		if (spinTimer > 0L) {
			spinTimer -= Game.frameDelta;
			moving = true;
		}
		if (skidTimer > 0L) {
			moving = true;
			skidTimer -= Game.frameDelta;
		}
		if (slickTimer > 0L) {
			moving = true;
			tilt = 0;
			sRumble.advance();
			slickTimer -= Game.frameDelta;
		}
		// Moves the car before the key check below, so the tilt from the last steer still applies
		// this frame.
		clampPosition();

		//没有按方向键时不转向
		if (Game.ctlMode == 0) {
			if (this == Game.players[2] && (Game.keysPressed & 0x600280) == 0)
				tilt = 0;
			if (this == Game.players[0] && (Game.keysPressed & 0x60000) == 0)
				tilt = 0;
		} else if ((Game.keysPressed & 0x140c) == 0) {
			tilt = 0;
		}

		// Invincibility lasts only while flashTimer runs; once the timer is spent, FLAG_INVINCIBLE
		// is cleared on every update.
		if (flashTimer > 0L) {
			moving = true;
			flashTimer -= Game.frameDelta;
		} else {
			flags &= ~FLAG_INVINCIBLE;
		}
		// moving becomes the blink phase, which updateEffectFlags reads on the next draw.
		if (moving)
			moving = updateBlink(200L);
		updateWake();
		updateJump();

		if ((flags & FLAG_HEART) != 0) {
			if (Game.itemTimeLeft <= 0L) {
				Game.itemActive = false;
				flags &= ~FLAG_ANY_EFFECT;
			} else {
				Game.updateItemEffect();
			}
		}
		if (isExploding) {
			sShield.advance();
			if (sShield.isAnimDone())
				isExploding = false;
		}
	}

	private void updateJump() {
		if (state == CAR_SKIPN) {
			// Each step is the full jump height times frameDelta over 150 ms: with 3840 and a 50
			// ms frame the step is 1280, so the rise takes three frames.
			jumpOffset = (int) ((jumpFrom - jumpTo) * Game.frameDelta / 150L);
			baseY -= jumpOffset;
			if (baseY > jumpTo)
				return;
			// Any overshoot past jumpTo is trimmed from the step, baseY is pinned and the descent
			// starts in CAR_SKIPEND.
			jumpOffset -= jumpTo - baseY;
			baseY = jumpTo;
			state = CAR_SKIPEND;
			return;
		}
		if (state == CAR_SKIPEND) {
			jumpOffset = (int) ((jumpFrom - jumpTo) * Game.frameDelta / 150L);
			baseY += jumpOffset;
			if (baseY < jumpFrom)
				return;
			jumpOffset -= baseY - jumpFrom;
			baseY = jumpFrom;
			// Back at jumpFrom the car returns to CAR_NITRO, where updateEvents can start the next
			// jump while item time remains.
			state = CAR_NITRO;
			sBoost.setAnim((byte) 4);
		}
	}

	private void updateWake() {
		// When the wake effect's time runs out, every hittable enemy has its hit cleared and the
		// slick animation stops advancing.
		if ((flags & FLAG_BLOCK) != 0) {
			if (Game.itemTimeLeft <= 0L) {
				Game.itemActive = false;
				flags &= ~FLAG_ANY_EFFECT;
				for (int loop = 0; loop < Game.enemySlotsUsed; loop++) {
					if (Game.enemies[loop] != null && Game.enemies[loop].hittable) {
						Game.enemies[loop].clearHit();
					}
				}
				return;
			}
			if (!sSlick.isAnimDone())
				sSlick.advance();
		}
	}

	private void clampPosition() {
		if (isPlayer) {
			// The follower closes a quarter of the remaining gap each update, so a gap of 4096
			// moves it 1024.
			posX += (Game.players[0].posX - this.posX) >> 2;	//跟随主车
		} else {
			posX += Game.scaleByRate(tilt);
		}

		//限制在道路范围内
		if (Game.screenId != 17) {
			// Except on screen 17, the edges are kept within 1280..60160 fixed (pixels 5..235),
			// and reaching a bound zeroes tilt.
			if ((this.posX - (width >> 1)) < 1280) {
				this.posX = (width >> 1) + 1280;
				tilt = 0;
			}
			if ((this.posX + (width >> 1)) > 60160) {
				this.posX = 60160 - (width >> 1);
				tilt = 0;
			}
		}
	}
}
