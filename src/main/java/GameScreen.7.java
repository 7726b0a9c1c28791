import javax.microedition.lcdui.Graphics;

public final class GameScreen
implements Drawable, Tickable
{
	public int nextState2;
	public int bonus;
	public Collider world;
	private byte cooldown;
	private int pending;
	private byte mode2;
	private boolean paused;
	private boolean autoRun2;
	private boolean paused2;
	private boolean dead;
	private boolean flagV;
	private boolean active2;
	private boolean advancedMode;
	private boolean canShoot;
	private boolean flagZ;
	private boolean autoRun;
	private boolean bonusActive;
	private int[] buffer;
	public byte level;
	private int counterF;
	private byte speed;
	public Sprite player;
	public Sprite target;
	private int velocityX;
	private int velocityY;
	private int curSp;
	public static int tileHeight;
	private int baseX;
	private int baseX2;
	private int agility;
	private int coinCount;
	private int mapX;
	private int mapY;
	private int offsetX;
	private int offsetY;
	private int deathPhase;
	private String[] labels;
	private String currentLabel;

	public Font display;
	private int count;
	private boolean busy;
	private int animFrame;
	private int exitY;

	/**
	 * Tick routine of an enemy that waits, then jumps with the height kept in params[0].
	 */
	private final void updateJumper(Sprite spr, int delta)
	{
		spr.timer++;
		spr.velY += 84; // gravity
		int flags = world.moveAndCollide(spr, null, false);
		if (!((flags & 0x6) == 0))
		{
			spr.turn(2);
		}

		// The entry and body run again within the same tick while a new state is pending; the loop
		// ends only once the body leaves nextState at -1.
		do
		{
			if (enterState(spr))
			{
				switch (spr.state)
				{
					case 0:
						initStats(spr, 7, 5, 11);
						spr.setAnimation(0);
						break;
					case 1:
						spr.velY = spr.velX = 0;
						spr.setAnimation(1);
						break;
					case 2:
						walk(spr, -144);
						spr.velY = -spr.params[0];
						spr.setAnimation(2);
						break;
					case 4:
						spr.velY = spr.velX = 0;
						bonus = 0;
						currentLabel = labels[4];
						spr.setAnimation(3);
						break;
					case 5:
						startDeath(spr, 4);
						break;
				}
			}

			switch (spr.state)
			{
				case 0:
					if (spr.animate())
						spr.nextState = 1;
					break;
				case 1:
					if (spr.animate())
					{
						spr.nextState = 2;
						// Most jumps use a height of 480. A random result of 2 picks 624. At 84
						// gravity per tick, a 480 jump rises for about 6 ticks.
						if (Painter.random(0, 6) == 2)
							spr.params[0] = 78 << 3; // 624
						else
							spr.params[0] = 60 << 3; // 480
					}
					break;
				case 2:
					// On takeoff velY is negative, so a landing is accepted only once the sprite
					// is falling or stopped and touches a 0x39 side.
					if (!((flags & 0x39) == 0) && spr.velY >= 0 && spr.timer > 0)
						spr.nextState = 1;
					spr.animate();
					break;
				case 4:
					if (spr.stats[1] <= 0)
					{
						spr.nextState = 5;
						break;
					}
					if (spr.animate())
						if (!((flags & 0x39) == 0) || spr.velY == 0)
							spr.nextState = 1;
					break;
				case 5:
					updateDeath(spr, delta);
					break;
				default:
					break;
			}

			if (spr.nextState == -1)
				break;
		}
		while (true);
	}

	/**
	 * Tick routine of a falling bomb that spawns three pieces when it lands.
	 * The sprite is removed whenever a state ends with a break.
	 */
	private final void updateBomb(Sprite spr, int delta)
	{
		spr.timer++;

		do
		{
			if (enterState(spr))
			{
				switch (spr.state)
				{
					case 0:
						spr.nextState = 3;
						break;
					case 5:
						world.handleCollision(spr.slot, delta);
						break;
					case 6:
						spr.stats[2] = 7;
						break;
					case 7:
						spr.stats[2] = 20;
						break;
					case 8:
						spr.setAnimation(8);
						break;
					case 9:
						spr.setAnimation(7);
						break;
				}
			}

			switch (spr.state)
			{
				case 1:
					spr.move();
					spr.advanceFrame();
					continue;
				case 2:
					spr.velY += 84; // gravity
					world.moveAndCollide(spr, null, false);
					// A velY left at 0 after moveAndCollide counts as landing. Three pieces from
					// template 36 are spawned before the break reaches the handleCollision call
					// below.
					if (spr.velY == 0)
					{
						spawnChild(world.templates[36], spr.x, spr.y, 4, -96, 264);
						spawnChild(world.templates[36], spr.x, spr.y, 5, 144, 240);
						spawnChild(world.templates[36], spr.x, spr.y, 6, 96, 216);
						break;
					}
					if (world.camera.isOutside(spr))
						break;
					continue;
				case 3:
					spr.advanceFrame();
					if (world.camera.isOutside(spr))
						break;
					continue;
				case 6:
					world.moveAndCollide(spr, null, false);
					spr.move();
					if (world.camera.isOutside(spr))
						break;
					continue;
				case 7:
					spr.velY += 84; // gravity
					// The timer is reset each tick a type-5 collision is found. State 9 needs 45
					// ticks in a row without one, plus canAct.
					if (!world.checkCollision(spr, new int[]{5}))
					{
						spr.velX = 0;
						if (spr.animation != 6)
							spr.setAnimation(6);
					}
					else
						spr.timer = 0;
					if (spr.timer > 45 && canAct(spr))
						spr.nextState = 9;
					spr.move();
					world.moveAndCollide(spr, null, false);
					continue;
				case 8:
					// After 15 ticks, handleCollision is called every tick, but continue keeps the
					// loop running.
					if (spr.timer > 15)
						world.handleCollision(spr.slot, delta);
					spr.move();
					continue;
				case 9:
					if (spr.animate())
						break;
					continue;
				default:
					continue;
			}

			// This is reached only when a case ends with break. In a do-while, continue jumps
			// straight to the loop test and skips this call.
			world.handleCollision(spr.slot, delta);
		}
		while (spr.nextState != -1);
	}

	/**
	 * Tick routine of an enemy that throws sprites at the player and pushes the player away on contact.
	 */
	private final void updateThrower(Sprite spr, int delta)
	{
		spr.timer++;

		if (spr.solid)
			if (player.state != 11)
				if (spr.state != 0 && spr.state != 1)
				{
					moveUnit(spr, player);
					player.setPosition(player.x, player.y);
				}
		spr.advanceFrame();

		do
		{
			if (enterState(spr))
			{
				switch (spr.state)
				{
					case 0:
						spr.setPosition(spr.x, world.groundY - spr.height);
						break;
					case 1:
						// With two or more present, template 35 is linked. Otherwise template 19
						// is linked in state 9, and the thrower goes straight to state 2.
						if (count >= 2)
						{
							spr.link = world.templates[35].copy();
							world.updateNode(spr.link);
							spr.link.setAnimation(2);
							spr.link.setPosition(spr.x + spr.box.left(3), spr.y + spr.box.top(3));
						}
						else
						{
							spr.link = world.templates[19].copy();
							world.updateNode(spr.link);
							spr.link.nextState = 9;
							spr.link.setPosition(spr.x + spr.box.left(3), spr.y + spr.box.top(3));
							spr.nextState = 2;
						}
						break;
					case 2:
						spr.velY = -192 - (Painter.random(0, 2) << 6);
						break;
					case 3:
						spr.setPosition(spr.x, world.groundY - spr.height);
						spr.velY = 0;
						break;
					case 5:
						spr.link.nextState = 0;
						spr.link.velX = 0;
						spr.link.velY = 0;
						world.handleCollision(spr.slot, delta);
						break;
				}
			}

			switch (spr.state)
			{
				case 0:
					if (spr.variant == 0)
					{
						if (spr.timer >= 45)
						{
							Sprite sprite = spr.copy();
							sprite.nextState = 2;
							world.updateNode(sprite);
							sprite.setPosition(spr.x, world.camera.top + world.camera.height + spr.baseOffset());
							spr.timer = 0;
						}
					}
					else if (spr.timer >= 75 && count < 2)
					{
						// The sign is flipped before copy(), so spawns alternate between cell
						// column 1 (negative variant) and column 13.
						spr.variant = (byte) -spr.variant;
						Sprite sprite = spr.copy();
						sprite.nextState = 1;
						world.updateNode(sprite);
						sprite.velY = -192 - (Painter.random(0, 2) << 6);
						sprite.setPosition(spr.x + (((spr.variant < 0) ? 1 : 13) * world.cellWidth), world.camera.top + world.camera.height + spr.baseOffset());
						spr.timer = 0;
					}
					break;

				case 1:
					if (Collider.overlaps(spr, 2, player, 0, false))
					{
						short[] inset = midpoint(spr, 2, player, 0);
						int playerBoxRight = player.x + player.box.left(1) + player.box.width(1) - 1;
						int spriteBoxLeft = spr.x + spr.box.left(2);
						int speed;
						// speed is the pixel gap that moves this box clear of the player's box 1,
						// on whichever side the overlap midpoint lies.
						if (inset[0] <= spr.x)
							speed = playerBoxRight - spriteBoxLeft;
						else
							speed = (player.x + player.box.left(1)) - (spriteBoxLeft + spr.box.width(2) - 1);
						// The pixel gap is shifted by 6 into the velX scale, as the orbit code
						// does. For example, a 3 px gap gives 192. A zero gap still gets a push of
						// 48 so the overlap separates.
						spr.velX = speed << 6;
						if (spr.velX == 0)
							spr.velX = (inset[0] <= spr.x) ? 48 : -48;
					}
					spr.move();
					break;

				case 2:
					if (Collider.overlaps(spr, 2, player, 0, false))
					{
						short[] inset = midpoint(spr, 2, player, 0);
						int playerBoxRight = player.x + player.box.left(1) + player.box.width(1) - 1;
						int spriteBoxLeft = spr.x + spr.box.left(2);
						int speed;
						if (inset[0] <= spr.x)
							speed = playerBoxRight - spriteBoxLeft;
						else
							speed = (player.x + player.box.left(1)) - (spriteBoxLeft + spr.box.width(2) - 1);
						spr.velX = speed << 6;
						if (spr.velX == 0)
							spr.velX = (inset[0] <= spr.x) ? 48 : -48;
					}
					spr.move();
					break;
			}

			if (spr.nextState == -1)
				break;
		}
		while (true);

		// The linked sprite is frozen in state 7 before this sprite goes to handleCollision.
		if (hasFlagMask(spr, 2, 1024))
		{
			if (spr.link != null)
			{
				spr.link.nextState = 7;
				spr.link.velX = 0;
				spr.link.velY = 0;
			}
			world.handleCollision(spr.slot, delta);
		}
		// Keeps the linked sprite pinned to box 3 of this sprite every tick, except in state 5.
		if (spr.state != 5 && spr.link != null)
			spr.link.setPosition(spr.x + spr.box.left(3), spr.y + spr.box.top(3));
	}

	/**
	 * Tick routine of the laser boss. Becomes {@link #target}; state 1 spawns two satellites
	 * that circle around (animFrame, exitY) and fire beams drawn by {@link #drawBeams(Graphics)}.
	 */
	private final void updateLaserBoss(Sprite spr, int delta)
	{
		spr.timer++;
		spr.advanceFrame();

		int tileWidth_ = world.width;

		do
		{
			if (enterState(spr))
			{
				switch (spr.state)
				{
					case 0:
						if (GameCanvas.getFlag(22) == 0)
						{
							deathPhase = 1;
							spr.nextState = 1;
							spr.turn(2);
						}
						else
						{
							deathPhase = 12;
							spr.nextState = 2;
							setBoxValues(spr, 120, 11, 1215);
							spr.setPosition(spr.x, 10 * world.cellHeight);
						}
						spr.setAnimation(0);
						// From here on drawBeams and pickBeamTargets use this sprite.
						// pickBeamTargets needs target to be non-null.
						target = spr;
						GameCanvas.playSound(5);
						break;
					case 1:
						spr.setAnimation(5);
						break;
					case 2:
						spr.params[0] = 0;
						spr.setAnimation(5);
						break;
					case 3:
						spr.timers[10] = 0;
						spr.setPosition(spr.x, 17 * world.cellWidth);
						spr.setAnimation(5);
						spr.turn(2);
						break;
					case 4:
						spr.setAnimation(8);
						break;
					case 5:
						startDeath(spr, 8);
						break;
					case 7:
						pickBeamTargets();
						spr.velX = 0;
						for (int j = 0; j < 3; j++)
							spawnProjectile(world.templates[27], target, target.params[j * 2 + 2], target.params[j * 2 + 1 + 2], 8, 0, 0, 8);
						spr.setAnimation(5);
						break;
					case 8:
						spr.turn(2);
						walk(spr, -18 << 3); // -144
						spr.timers[10]++;
						spr.setPosition(spr.x, 12 * world.cellWidth);
						spr.setAnimation(3);
						break;
					case 9:
						spr.setPosition(spr.x, 10 * world.cellWidth);
						spr.turn(2);
						spr.velX = 0;
						spr.setAnimation(3);
						break;
					case 10:
						spr.velX = 0;
						break;
					case 12:
						spr.setAnimation(3);
						break;
				}
			}

			switch (spr.state)
			{
				case 1:
					if (spr.timer > 1)
					{
						// The test increments first, so the body sees j = 1 and j = 2. The two
						// satellites get variants 1 and 2.
						for (int j = 0; j++ < 2; )
						{
							Sprite caret = spr.copy();
							caret.nextState = 6;
							world.updateNode(caret);
							caret.variant = (byte) j;
							caret.link = spr;
							caret.setAnimation(5);
							caret.setPosition(animFrame, exitY);
						}
						// The boss itself also enters state 6. With no link it orbits using its
						// own timer.
						spr.nextState = 6;
					}
					spr.move();
					break;

				case 2:
					if (spr.timer > 15)
					{
						spr.timer = 0;
						// The counter is compared before it is incremented. An attack is rolled
						// only on the first three 15-tick intervals after state 2 sets params[0]
						// to 0.
						if (spr.params[0]++ <= 2)
							if (spr.stats[1] > 50)
							{
								if (Painter.random(0, 3) == 0)
									spr.nextState = 7;
							}
							else if (Painter.random(0, 2) == 0)
							{
								spr.nextState = 7;
								spr.turn(2);
							}
					}
					if (((spr.x + spr.halfWidth()) < 0) || (spr.x - spr.halfWidth()) > tileWidth_)
						spr.nextState = 10;
					walk(spr, -12 << 4);
					spr.move();
					break;

				case 3:
					if (spr.animation == 5 && spr.timer > 30)
						spr.setAnimation(7);
					walk(spr, (spr.animation == 7) ? (-72 << 3) : (-12 << 4));
					if (((spr.x + spr.halfWidth()) < 0 && spr.velX < 0)
							|| ((spr.x - spr.halfWidth()) > tileWidth_ && spr.velX > 0))
						spr.nextState = 9;
					spr.move();
					break;
				case 4:
					if (spr.stats[1] <= 0)
					{
						spr.nextState = 5;
						break;
					}
					if (spr.animate())
						spr.nextState = 12;
					break;
				case 5:
					updateDeath(spr, delta);
					break;
				case 6:
				{
					// The shift binds after the subtraction, so the result is (270 - variant*120)
					// << 6. Variant 1 gives 9600 and variant 2 gives 1920, which keeps the
					// satellites apart in phase.
					int offset = 270 - spr.variant * 120 << 6;
					if (spr.timer > 60)
						spr.timer = 0;

					// circle around (animFrame, exitY), phased by the linked sprite's timer
					int[] pos = new int[2];
					// Both satellites take their phase from the linked boss timer, so they stay in
					// step. The radius scales with two cells across and two cells down.
					int dx = (2 * world.cellWidth << 6) * MathUtil.cos(offset + 384 * (spr.link != null ? spr.link : spr).timer) >> 6;
					int dy = (2 * world.cellHeight << 6) * MathUtil.sin(offset + 384 * (spr.link != null ? spr.link : spr).timer) >> 6;
					pos[0] = animFrame + (dx >> 6);
					pos[1] = exitY + (dy >> 6);
					// The pixel offset to the orbit point becomes a velocity in the same << 6
					// scale, so move() lands the sprite on the point.
					spr.velX = pos[0] - spr.x << 6;
					spr.velY = pos[1] - spr.y << 6;

					spr.move();

					// Past column 40 the beam fires once, and params[0] stays at -1 after that.
					if (animFrame >= 40 * world.cellWidth)
					{
						if (spr.params[0] != -1)
						{
							spr.params[0] = -1;
							spr.timers[11] = 15;
						}
					}
					else if (spr.variant == 0)
					{
						// Fires when the player is within 100 px horizontally and more than 45
						// ticks have been counted. Otherwise the targets are re-picked every tick.
						if (Math.abs(player.x - animFrame) < 100 &&
							spr.params[0] > 45)
						{
							spr.params[0] = 0;
							spr.timers[11] = 15;
						}
						else
						{
							pickBeamTargets();
							spr.params[0]++;
						}
					}

					spr.advanceFrame();
					break;
				}
				case 7:
					if (spr.timer > 15)
					{
						// The beam timer is armed only at timer 16. The sprite returns to state 2
						// after 30 ticks.
						if (spr.timers[11] == 0 && spr.timer < 17)
							spr.timers[11] = 15;
						if (spr.timer > 30)
						{
							spr.nextState = 2;
						}
					}
					spr.move();
					break;
				case 8:
					// While a beam runs the timer is held at 0. The next beam, lasting 25 to 40
					// ticks, starts 15 ticks after it ends.
					if (spr.timers[11] == 0)
					{
						if (spr.timer > 15)
						{
							spr.timers[11] = (byte) Painter.random(25, 40);
						}
					}
					else
						spr.timer = 0;
					if (((spr.x + spr.halfWidth()) < 0 && spr.velX < 0)
							|| ((spr.x - spr.halfWidth()) > tileWidth_ && spr.velX > 0))
						spr.nextState = 9;
					walk(spr, -9 << 4);
					spr.move();
					break;
				case 9:
					walk(spr, -36 << 4);
					if (spr.x > 0 && spr.x < tileWidth_)
						spr.nextState = 2;
					break;
				case 10:
					// State 8 is chosen only on a zero roll and with fewer than 2 visits. State 8
					// entry counts visits, and state 3 entry resets the count.
					spr.nextState = (Painter.random(0, 2) > 0 || spr.timers[10] >= 2) ? ((byte) 3) : ((byte) 8);
					spr.move();
					break;
				case 12:
					walk(spr, -36 << 4);
					if (((spr.x + spr.halfWidth()) < 0 && spr.velX < 0)
							|| ((spr.x - spr.halfWidth()) > tileWidth_ && spr.velX > 0))
						spr.nextState = 9;
					spr.move();
					break;
			}

			if (spr.nextState == -1)
				break;
		}
		while (true);
	}

	/**
	 * Picks three random beam end points on the ground and stores them in the target's params.
	 */
	private final void pickBeamTargets()
	{
		// End points go in params[2..7] as (x, y) pairs, so params must hold at least 8 entries.
		// For example, a width of 240 and cells 16 wide give ini 80 and dim 44, so point j starts
		// at camera.left + 80 + 44j.
		int ini = Tickable.SCREEN_WIDTH / 3;
		int dim = ((Tickable.SCREEN_WIDTH >> 1) - (world.cellWidth << 1)) / (2);

		for (int j = 0; j < 3; j++)
		{
			target.params[j * 2 + 2] = world.camera.left + ini + j * dim + Painter.random(0, dim);
			target.params[j * 2 + 1 + 2] = world.groundY - world.cellHeight;
		}
	}

	/**
	 * Draws the target's beams while its beam timer runs and hurts the player when a beam crosses them.
	 */
	private final void drawBeams(Graphics g)
	{
		if (target != null)
			if (target.timers[11] > 0)
			{
				// These offsets convert world positions to screen positions. The hit tests
				// subtract them again to work in world coordinates.
				offsetX = world.camera.screenX - world.camera.left;
				offsetY = world.camera.screenY - world.camera.top;
				// The decrement happens before drawing, so a timer set to 15 first draws at 14.
				target.timers[11]--;
				if (target.state == 6)
				{
					int[] colors = {-5218056, -483128, -491272};
					for (int k = 0; k < 3; k++)
					{
						int x1 = offsetX + target.x + target.box.left(3);
						int y1 = offsetY + target.y + target.box.top(3);
						int x2 = offsetX + target.params[k * 2 + 2];
						int y2 = offsetY + target.params[k * 2 + 1 + 2];
						// The beam is shortened only when the timer is above 14 here. With integer
						// math, 15 gives half length and 16 gives zero.
						if ((16 - target.timers[11]) < 2)
						{
							x2 = x1 + ((x2 - x1) * (16 - target.timers[11])) / 2;
							y2 = y1 + ((y2 - y1) * (16 - target.timers[11])) / 2;
						}
						Painter.drawBeam(g, x1, y1, x2, y2, 15, 25, 8, colors[k], 0);
						// The projectiles spawn on the last frame the beam is drawn.
						if (target.timers[11] == 1)
						{
							spawnProjectile(world.templates[27], target, x2 - offsetX, target.params[k * 2 + 1 + 2] - world.cellHeight,
							  5, -192, 528, 7);

						}
						if (Geometry.lineHitsRect(player.x + player.box.left(1), player.y + player.box.top(1),
						           player.box.width(1), player.box.height(1),
						           x1 - offsetX, y1 - offsetY, x2 - offsetX, y2 - offsetY))
							if (hasFlag2(player, 512))
								if (cooldown == 0 && busy != true)
									velocityX = 0;
					}
				}
				else if (target.state == 7)
				{
					for (int k = 0; k < 3; k++)
					{
						int x1 = offsetX + target.x + target.box.left(3);
						int y1 = offsetY + target.y + target.box.top(3);
						int x2 = offsetX + target.params[k * 2 + 2];
						int y2 = offsetY + target.params[k * 2 + 1 + 2];
						if ((16 - target.timers[11]) < 2)
						{
							x2 = x1 + ((x2 - x1) * (16 - target.timers[11])) / 2;
							y2 = y1 + ((y2 - y1) * (16 - target.timers[11])) / 2;
						}
						Painter.drawBeam(g, x1, y1, x2, y2, 15, 25, 8, -7599185,
							  1);
						if (Geometry.lineHitsRect(player.x + player.box.left(1), player.y + player.box.top(1),
						           player.box.width(1), player.box.height(1),
						           x1 - offsetX, y1 - offsetY, x2 - offsetX, y2 - offsetY))
							if (hasFlag2(player, 512))
								if (cooldown == 0 && busy != true)
									hurtPlayer(target.stats[2] * 3 / 2);
					}
				}
				else if (target.state == 8)
				{
					int[] colors = {-5218056, -483128, -491272};
					for (int k = 0; k < 3; k++)
					{
						int x1 = offsetX + target.x + target.box.left(3);
						int y1 = offsetY + target.y + target.box.top(3);
						// The three beams run straight down from box 3 to one cell above the
						// ground, overlaid in three colours.
						int x2 = x1;
						int y2 = offsetY + world.groundY - world.cellHeight;
						Painter.drawBeam(g, 1 + x1, y1, 1 + x2, y2, 15, 25, 8, colors[k], 0);
						if (Geometry.lineHitsRect(player.x + player.box.left(1), player.y + player.box.top(1),
						           player.box.width(1), player.box.height(1),
						           x1 - offsetX, y1 - offsetY, x2 - offsetX, y2 - offsetY))
							if (hasFlag2(player, 512))
								if (cooldown == 0 && busy != true)
									hurtPlayer(target.stats[2] * 3 / 2);
					}
				}
			}
	}

	/**
	 * Tick routine of an enemy that walks back and forth, turning at walls and at the level edges.
	 */
	private void updateWalker(Sprite spr, int delta)
	{
		spr.timer++;
		int flags = world.moveAndCollide(spr, null, false);
		// The walker turns half a cell before either level edge, or when it hits a 0x6 side.
		int interval = world.cellWidth >> 1, interval2 = world.width - (world.cellWidth >> 1);

		do
		{
			if (enterState(spr))
			{
				switch (spr.state)
				{
					case 0:
						initStats(spr, 9, 3, 3);
						spr.nextState = 2;
						spr.setAnimation(0);
						break;
					case 1:
						spr.velX = spr.velY = 0;
						initStats(spr, 9, 3, 3);
						spr.setAnimation(4);
						break;
					case 2:
						spr.setAnimation(1);
						break;
					case 4:
						spr.velX = spr.velY = 0;
						currentLabel = labels[16];
						bonus = 0;
						spr.setAnimation(3);
						break;
					case 5:
						startDeath(spr, 2);
						break;
					case 6:
						spr.velX = spr.velY = 0;
						spr.setAnimation(3);
						break;
				}
			}

			switch (spr.state)
			{
				case 1:
					if (spr.animate())
						spr.nextState = 2;
					break;
				case 2: // move
					spr.velY += 84; // gravity
					// Horizontal speed is applied only on frames 2, 3, 7 and 8, and is zero on all
					// other frames.
					walk(spr, (spr.frame == 7 || spr.frame == 8 || spr.frame == 3 || spr.frame == 2) ? (-18 << 3) : 0);
					if (!((flags & 0x6) == 0)
						|| spr.x <= interval || spr.x >= interval2)
					{
						spr.turn(2);
						walk(spr, -18 << 3);
					}
					spr.move();
					break;
				case 4:
					if (spr.animate())
					{
						if (spr.timer > 60)
							spr.nextState = 1;
					}
					else
						spr.timer = 0;
					break;
				case 5:
					updateDeath(spr, delta);
					break;
				case 6:
					if (spr.animate())
					{
						if (spr.timer > 60)
							spr.nextState = 1;
					}
					else
						spr.timer = 0;
					break;
			}

			if (spr.nextState == -1)
				break;
		}
		while (true);
	}

	/**
	 * Stores the map position and the level and saves them.
	 */
	private final void saveMapPosition(int mx, int my)
	{
		mapX = mx;
		mapY = my;
		GameCanvas.setValue(0, mx);
		GameCanvas.setValue(1, my);
		GameCanvas.setFlag(0, level);
		GameCanvas.save(1);
	}

	private final void saveStats()
	{
		GameCanvas.setStat(5, tileHeight);
		// Stat 1 saves velocityX when it is positive and velocityY otherwise.
		GameCanvas.setStat(1, (velocityX <= 0) ? velocityY : velocityX);
		GameCanvas.setStat(13, baseX2);
		GameCanvas.setStat(4, curSp);
		GameCanvas.setStat(12, baseX);
		GameCanvas.setStat(6, agility);
		GameCanvas.setStat(2, velocityY);
		GameCanvas.setStat(3, coinCount);
		GameCanvas.setFlag(23, paused2 ? 1 : 0);
		GameCanvas.save(1);
	}

	/**
	 * Tick routine of an item that the player can touch; it rests for a while after each touch.
	 */
	private final void updatePickup(Sprite spr)
	{
		int animIdx = Painter.clamp(spr.variant, 0x3f, 0);

		do
		{
			if (enterState(spr))
			{
				switch (spr.state)
				{
					case 0:
						spr.nextState = 2;
						break;
					case 1:
						spr.setAnimation(1);
						break;
					case 2:
						spr.setAnimation(0);
						break;
					case 6:
						spr.setAnimation(2);
						break;
				}
			}

			switch (spr.state)
			{
				case 1:
					// The timer advances only in the resting state.
					spr.timer++;
					if (spr.timer > 150)
					{
						spr.nextState = 2;
					}
					break;
				case 2:
					// Touches are ignored while the player is entering state 11.
					if (!Collider.overlaps(spr, 0, player, 0, false) || player.nextState == 11)
						break;
					deathPhase = 0x10 + animIdx;
					GameCanvas.playSound(5);
					spr.nextState = 1;
					break;
			}

			if (spr.nextState == -1)
				break;
		}
		while (true);
	}
}
