/**
 * Each updateX method below runs one tick of a sprite's state machine. It first applies any queued
 * nextState with its entry actions, then runs the current state. It repeats while a new state was
 * queued, so a state entered this tick also runs its update in the same tick.
 */
public final class GameScreen implements Drawable, Tickable {
	private static final byte ACTOR_ARRAY_INDEX       = 1;
	public int gravity;
	public int bonus;
	public int curSp;
	public Collider  world;
	private byte cooldown;
	private int screenX;
	private byte speed;
	private boolean    paused, autoRun2, paused2;
	private boolean active2;
	private boolean bonusActive;
	private boolean flagV;
	private boolean dead;
	private int[] buffer;
	public byte   level;
	private int                       counterF;
	private byte mode2;
	public Sprite    player;
	public Sprite target;
	private int playerHP;
	private int velocityX;
	private int velocityY;
	public static int frameCount;
	private int screenY;
	private int relOX, relOY;
	private boolean alarmed;
	private int[]               shopPrices, shopCounts;
	private static int pendingArg;
	private static int pendingMode = -1;
	public Font display;
	private boolean busy;
	private boolean col2;
	private boolean                 pend2;
	private final int[] sink = {0};  // 碰撞检测的输出参数
	
	/**
	 * Runs checkCollision only when col2 has been set again. Otherwise it returns the previous
	 * result.
	 */
	private boolean isPathClearCached(Sprite sprt) {
		if (col2) {
			pend2 = checkCollision(sprt, sink);
			col2 = false;
		}
		return pend2;
	}
	
	private static boolean isLastFrame(Sprite s) {
		return (s.frameIndex == s.frames[s.action].length-1);
	}
	
	private boolean isWalkingState(Sprite x) {
		return (world.groundType(x) == 1||world.groundType(x)==2||world.groundType(x)==3||world.groundType(x)==4);
	}
	
	private boolean isOnEdge(Sprite x) {
		return ((world.groundType(x) == 1&&x.facing == 6)||(world.groundType(x) == 2&&x.facing == 2));
	}
	
	private boolean isRunningState(Sprite sprite) {
		return (world.groundType(sprite) == 1||world.groundType(sprite)==2);
	}
	
	/**
	 * vars[0] holds flag bits only for sprites used that way, such as the player. Patrol, chase
	 * and trigger-zone sprites use vars[0] as a counter instead.
	 */
	private static void setFlags(Sprite x, int v) {
		x.vars[0] = v;
	}
	
	private static void addFlag(Sprite x, int flg) {
		x.vars[0] |= flg;
	}
	
	private static void clearFlag(Sprite x, int flg) {
		x.vars[0] &= ~flg;
	}
	
	private static boolean hasFlag2(Sprite x, int flg) {
		return Painter.hasBits(x.vars[0], flg);
	}
	
	private static void setHorizontalSpeed(Sprite e, int s) {
		// Facing 2 gives positive vx. Any other facing gives negative vx.
		e.vx = (e.facing == 2) ? s:-s;
	}
	
	private final int applyPlayerFacing(int s) {
		return applyFacing(player, s);
	}
	
	private static int applyFacing(Sprite s, int v) {
		return s.facing == 2 ? v:-v;
	}
	
	private void spawnCopyAt(Sprite first, int w, int y) {
		Sprite x = first.duplicate();
		world.addSprite(x);
		x.setPosition(w, y);
		x.setAction(0);
	}
	
	/**
	 * nextState -1 means no transition is queued. Callers increment stateTime before their loop,
	 * so a state entered mid-tick reads stateTime 0 for the rest of that tick.
	 */
	private static boolean consumePendingState(Sprite sprt) {
		if (sprt.nextState != -1) {
			sprt.state = sprt.nextState;
			sprt.nextState = -1;
			sprt.stateTime = 0;
			return true;
		}
		return false;
	}
	
	private final boolean handleCollision(Sprite sprt, int idx) {
		// The keep-alive area is the camera grown by 8 tiles on each side. With tileW 16 that
		// margin is 128 px.
		final int l = world.camera.x-(world.tileW<<3);
		final int t = world.camera.y-(world.tileH<<3);
		final int r = world.camera.x+world.camera.width+(world.tileW<<3);
		final int b = world.camera.y+world.camera.height+(world.tileH<<3);
		if (sprt.x>=l&&sprt.x<=r&&sprt.y>=t&&sprt.y<=b) {
			sprt.offscreenTime = 0;
			return false;
		}
		// Type 26 is never culled for being off-screen.
		if (sprt.type == 26)
			return false;
		if (sprt.type == 19||sprt.type == 6) {
			// The post-increment compares the old value, so types 19 and 6 are removed on their
			// 77th consecutive off-screen tick.
			if ((sprt.offscreenTime++)>75) {
				world.removeSprite(sprt.layer, idx);
				return true;
			} else {
				return false;
			}
		} else {
			if (sprt.type == 3) {
				// The tile under the current pixel column is cleared and tile 4 is written back at
				// tileX.
				world.setTile(sprt.x/world.tileW, sprt.tileY, -1, 0);
				world.setTile(sprt.tileX, sprt.tileY, 4, 0);
			} else if (sprt.type == 4) {
				// A zero high nibble of arg means a slot sprite. Its counters are reset instead of
				// its tile.
				if (Painter.getBits(sprt.arg, 240, 4) == 0) {
					final int j = Painter.getBits(sprt.arg, 15, 0);
					shopPrices[j] = 0;
					shopCounts[j] = 0;
				} else
					world.setTile(sprt.x/world.tileW, sprt.tileY, -1, 0);
			} else if (sprt.type == 2&&sprt.state == 5)
				world.setTile(sprt.tileX, sprt.tileY, 1, 0);
			world.removeSprite(sprt.layer, idx);
			return true;
		}
	}
	
	/**
	 * Applies the same tile and slot cleanup as handleCollision to every actor, then recycles it.
	 */
	private final void updateActorList() {
		int i = world.sprites[ACTOR_ARRAY_INDEX].length;
		while ((--i)>=0) {
			final Sprite sprt = world.sprites[ACTOR_ARRAY_INDEX][i];
			if (sprt.type == 3) {
				world.setTile(sprt.x/world.tileW, sprt.tileY, -1, 0);
				world.setTile(sprt.tileX, sprt.tileY, 4, 0);
			} else if (sprt.type == 4) {
				if (Painter.getBits(sprt.arg, 240, 4) != 0)
					world.setTile(sprt.x/world.tileW, sprt.tileY, -1, 0);
				else {
					final int j = Painter.getBits(sprt.arg, 15, 0);
					shopPrices[j] = 0;
					shopCounts[j] = 0;
				}
			}
			world.recycle(sprt.layer, sprt);
		}
	}
	
	private final void updatePlayerMovement(final Sprite sprite) {
		sprite.stateTime++;
		// Holding both opposite keys cancels out to 0.
		final int h = (canHold(16402) ? -1:0)+(canHold(32840) ? 1:0);
		final int v = (canHold(4100) ? -1:0)+(canHold(8448) ? 1:0);
		do {
			/*           The Key State Machine             */
			if (consumePendingState(sprite)) {
				switch (sprite.state) {
				// This falls through to case 11, so state 0 also sets action 0 and then moves on
				// to state 1 in the same tick.
				case 0:
					sprite.nextState = 1;
				case 11:
					sprite.setAction(0);
					break;
				case 5:
					world.destroy(sprite);
					break;
				case 2:
					sprite.setAction(1);
					break;
				case 3:
					sprite.setAction(0);
					break;
				case 6:
					sprite.vx = 0;
					sprite.vy = 0;
					sprite.setAction(5);
					break;
				case 1:
					sprite.setAction(0);
					break;
				}
			}
			/*             State Update             */
			switch (sprite.state) {
			case 11:
				sprite.move();
				sprite.vy += 84;
				break;
			case 3:
				player.setPosition(sprite.x+sprite.box.offsetX(2), sprite.y+sprite.box.offsetY(2));
				if (sprite.advanceFrame())
					sprite.nextState = 2;
				break;
			case 1:
				if (autoRun2 && player.state != 11 && player.state != 10) {
					final int ys = player.y+player.box.bottom(0)-1;
					// The player lands only while falling or on the first tick of state 3. ys, the
					// player's lowest pixel row, must lie inside box 1's vertical span.
					if (player.vy >= 0||(player.state == 3&&player.stateTime == 0))
						if (Collider.overlaps(sprite, 1, player, 0, false) && ys >= sprite.y+
								sprite.box.offsetY(1) && ys < sprite.y+sprite.box.bottom(1)) {
							player.vy = 0;
							sprite.nextState = 3;
							player.nextState = 22;
							if (sprite.facing != player.facing)
								player.turn(2);
						}
				}
				break;
			case 6:
				if (sprite.advanceFrame()) {
					player.nextState = 20;
					player.vx = 0;
					sprite.nextState = 1;
				}
				break;
			case 2:
				{
					if (player.action != 17&&player.state != 11)
						player.setAction(17);
					// Horizontal input takes priority over vertical input. The two horizontal
					// directions add 72 to vx with opposite signs.
					if (h == -1) {
						if (sprite.action != 4)
							sprite.setAction(4);
						sprite.vx += 72;
						sprite.vy -= 62;
					} else if (h == 1) {
						if (sprite.action != 3)
							sprite.setAction(3);
						sprite.vx -= 72;
						sprite.vy -= 62;
					} else if (v == 1) {
						if (sprite.action != 2)
							sprite.setAction(2);
						sprite.vy -= 81;
					} else if (v == -1) {
						if (!world.hitsTile(sprite, new int[] {2}))
							sprite.nextState = 6;
					}
					if (h == 0 && v == 0 && sprite.action != 1)
						sprite.setAction(1);
					sprite.animate();
					// vx is damped by 10% each tick (300 becomes 270) before gravity and clamping
					// are applied.
					sprite.vx = sprite.vx*90/100;
					sprite.vy += 42;
					if (Math.abs(sprite.vx) > 336)
						sprite.vx = sprite.vx<0 ? -336:336;
					if (Math.abs(sprite.vy) > 288)
						sprite.vy = sprite.vy<0 ? -288:288;
					final int maxX = world.mapWidth;
					final byte maxY = world.tileH;
					final int endX = MathUtil.fromFixed(sprite.fx+sprite.vx);
					final int endY = MathUtil.fromFixed(sprite.fy+sprite.vy);
					// vx is chosen so that fx+vx lands exactly on (maxX-1)<<6, the last in-range
					// position.
					if (endX < 0)
						sprite.vx = 0-sprite.fx;
					else if (endX >= maxX)
						sprite.vx = ((maxX-1)<<6)-sprite.fx;
					if (endY < maxY)
						sprite.vy = ((maxY-1)<<6)-sprite.fy;
                    world.moveAndCollide(sprite, sink, false, true);
					player.setPosition(sprite.x+sprite.box.offsetX(2), sprite.y+sprite.box.offsetY(2));
					// State 11 is the state the damage code sets at zero HP. The sprite follows it
					// into a fall with gravity 84.
					if (player.state == 11)
						sprite.nextState = 11;
				}
				break;
			}
		} while (sprite.nextState != -1);
	}
	
	private final void updateWaiting(final Sprite sprite) {
		do {
			/*           The Key State Machine             */
			consumePendingState(sprite);
			switch (sprite.state) {
			case 5:
				world.destroy(sprite);
				break;
			case 2:
				if (!Collider.overlaps(sprite, 0, player, 0, false))
					sprite.nextState = 0;
				break;
			}
		} while (sprite.nextState != -1);
	}
	
	private final void updateLevelIntro(final Sprite sprite) {
		final int v = (canHold(4100) ? -1:0)+(canHold(8448) ? 1:0);
		// f is the low 8 bits of arg. 255 advances one level, 254 advances and then jumps to level
		// 9, and any other value is used directly as counterF.
		final int f = Painter.getBits(sprite.arg, 255, 0);
		do {
			/*           The Key State Machine             */
			if (consumePendingState(sprite)) {
				switch (sprite.state) {
				case 2:
					sprite.setAction(0);
					// The player is lifted 6 px, and state 0 resumes in the same tick.
					player.setPosition(player.x, player.y-6);
					sprite.nextState = 0;
					break;
				case 1:
					sprite.setAction(0);
					break;
				case 0:
					sprite.setAction(1);
					break;
				}
			}
			switch (sprite.state) {
			case 0:
				sprite.stateTime++;
				if (Collider.overlaps(sprite, 0, player, 0, false) && sprite.arg != 0&& player.state != 15 && player.state != 22 && v == 1) {
					sprite.nextState = 1;
					// Flag 32768 makes the damage timer skip the player during the exit.
					GameScreen.addFlag(player, 32768);
					player.nextState = 15;
					autoRun2 = false;
					player.setAction(20);
					if (f == 255&&level == 1&&
                        GameCanvas.getByteValue(0, 3) >= 0) {
	                    pendingMode = 0;
	                    pendingArg = 0;
	                    // This break leaves the switch, so animate is skipped this tick while
	                    // state 1 stays queued.
	                    break;
					}
				}
				sprite.animate();
				break;
			case 1:
				if (player.action == 21) {
					autoRun2 = alarmed = busy = false;
					if (f == 255) {
						level++;
						// Byte 21 stores the highest level reached and is only ever raised.
						if (GameCanvas.getByteValueOne(21) < level)
                            GameCanvas.setByteValueOne(21, level);
						setViewport(player.tileX*world.tileW+(world.tileW>>1),
								(player.tileY+1)*world.tileH-(player.box.offsetY(0)+player.box.height(0)));
						pushStats();
						// level must stay within the bounds of buffer.
						counterF = buffer[level];
					} else if (f == 254) {
						level++;
						if (GameCanvas.getByteValueOne(21) < level)
                            GameCanvas.setByteValueOne(21, level);
						setViewport(player.tileX*world.tileW+(world.tileW>>1),
								(player.tileY+1)*world.tileH-(player.box.offsetY(0)+player.box.height(0)));
						pushStats();
						level = 9;
						counterF = buffer[level];
					} else {
						counterF = f;
						setViewport(player.tileX*world.tileW+(world.tileW>>1),
								(player.tileY+1)*world.tileH-(player.box.offsetY(0)+player.box.height(0)));
						pushStats();
					}
					GameCanvas.queueScreen(0);
				}
				break;
			}
		} while (sprite.nextState != -1);
	}
	
	private final void updateTriggerZone(final Sprite sprite) {
		sprite.stateTime++;
		do {
			/*         The Key State Machine           */
			if (consumePendingState(sprite)) {
				switch (sprite.state) {
				case 5:
					world.destroy(sprite);
					break;
				case 0:
					sprite.setAction(0);
					break;
				case 1:
					sprite.setAction(1);
					break;
				}
			}
			switch (sprite.state) {
			case 0:
				final int vv = player.y+player.box.bottom(0)-1;
				if ((player.vy >= 0||player.state == 3||(player.state == 20&&player.stateTime == 0))&&Collider
				.overlaps(sprite, 1, player, 0, false) && vv >= sprite.y+sprite.box
                        .offsetY(1)
						&& vv < sprite.y+sprite.box.bottom(1)&&player.state != 22) {
					player.vy = 0;
					sprite.nextState = 1;
				}
				break;
			case 1:
				if (sprite.stateTime > 0)
					sprite.advanceFrame();
				final int v = player.y+player.box.bottom(0)-1;
				if (Collider.overlaps(sprite, 1, player, 0, false) && v >= sprite.y+sprite.box
						.offsetY(1) &&
						v < sprite.y+sprite.box.bottom(1)) {
					// The bounce speed is 1284 when the key is held or the player is in state 5,
					// and 1044 otherwise.
					if (canHold(4100)||player.state == 5)
						sprite.vars[0] = 1284;
					else
						sprite.vars[0] = 1044;
					player.vy = -sprite.vars[0];
					if (player.state != 12)
						player.nextState = (byte)(autoRun2 ? 20:3);
				}
				if (sprite.frameIndex == sprite.frames[sprite.action].length-1)
					sprite.nextState = 0;
				// The return ends the loop, so a nextState queued here is applied on the next
				// tick.
				return;
			}
		} while (sprite.nextState != -1);
	}
	
	private final void updateDamageTimer(final Sprite sprite, final int idx) {
		sprite.stateTime++;
		do {
			/*           The Key State Machine             */
			if (consumePendingState(sprite)) {
				switch (sprite.state) {
				case 5:
					world.destroy(sprite);
					break;
				case 0:
					sprite.nextState = 3;
					sprite.setAction(0);
					break;
				case 3:
					sprite.setAction(1);
					break;
				}
			}
			switch (sprite.state) {
			case 3:
				sprite.animate();
				if (Collider.overlaps(sprite, 0, player, 0, false) && GameScreen
				.hasFlag2(player, 512) && cooldown == 0 && !GameScreen
				.hasFlag2(player, 32768)) {
					// Each hit costs 5 HP and sets cooldown to 40. HP is clamped at 0.
					playerHP -= 5;
					cooldown = 40;
					if (playerHP <= 0) {
						player.nextState = 11; // DEAD
						playerHP = 0;
					}
				}
				break;
			case 4:
				if (sprite.stateTime > 1)
					world.removeSprite(sprite.layer, idx);
				break;
			}
		} while (sprite.nextState != -1);
	}
	
	private final void updateSlotTrigger(final Sprite sprite, final int j) {
		sprite.stateTime++;
		// v is the low nibble of arg and vv the high nibble: arg 0x25 gives v 5 and vv 2. v ranges
		// 0..15, so shopPrices and shopCounts need at least 16 entries.
		final int v = Painter.getBits(sprite.arg, 15, 0);
		final int vv = Painter.getBits(sprite.arg, 240, 4);
		do {
			/*              The Key State Machine             */
			if (consumePendingState(sprite)) {
				switch (sprite.state) {
				case 5:
					world.removeSprite(sprite.layer, j);
					break;
				case 0:
					sprite.setAction(0);
					break;
				case 1:
					sprite.setAction(0);
					if (vv != 0) {
						spawnChild(world.templates[36],
								sprite.x, sprite.y, 1, 0, 0);
						world.setTile(sprite.tileX, sprite.tileY, 5, 0);
					}
					break;
				case 3:
					spawnChild(world.templates[36],
							sprite.x, sprite.y, 1, 0, 0);
					shopPrices[v]++;
					// The value stored here is what the shopCounts[v] == v check in state 0
					// compares against.
					shopCounts[v] = v;
					break;
				case 2:
					sprite.setAction(0);
					if (vv != 0) {
						spawnChild(world.templates[36],
								sprite.x, sprite.y, 1, 0, 0);
						world.setTile(sprite.tileX, sprite.tileY, 5, 0);
					}
					break;
				}
			}
			switch (sprite.state) {
			case 0:
				// The else pairs with the inner if (vv == 0). A nonzero vv also requires
				// shopCounts[v] == v.
				if (vv == shopPrices[v])
					if (vv == 0)
						sprite.nextState = 2;
					else if (v == shopCounts[v])
						sprite.nextState = 1;
				break;
			case 3:
				if (sprite.stateTime > 1&&vv == 0)
					sprite.nextState = 2;
				break;
			}
		} while (sprite.nextState != -1);
		// Slots with vv 0 reset their counters after 75 ticks. The others clear their tile and
		// return to state 0 once shopPrices[v] drops to 0.
		if (vv == 0) {
			if (sprite.stateTime >= 75) {
				shopPrices[v] = 0;
				shopCounts[v] = 0;
			}
		} else if (shopPrices[v] == 0) {
			world.setTile(sprite.tileX, sprite.tileY, -1, 0);
			sprite.nextState = 0;
		}
	}
	
	private final void updatePatrol(final Sprite sprite) {
		sprite.stateTime++;
		// moveDir[0] of 1 walks right. Any other value walks left.
		byte facing = (sprite.moveDir[0] == 1) ? (byte)1:(byte)-1;
		do {
			/*              The Key State Machine             */
			if (consumePendingState(sprite)) {
				switch (sprite.state) {
				case 0:
					sprite.moveDir[0] = facing;
					world.setTile(sprite.x/world.tileW, sprite.tileY, 4, 0);
					sprite.nextState = 2;
					sprite.setAction(0);
					break;
				case 3:
					// vars[0] counts steps. With arg 3 the sprite reverses after its fourth step,
					// and the new direction takes effect next tick.
					sprite.vars[0] += facing;
					sprite.setAction((facing == 1)? 1 : 2);
					break;
				case 2:
					sprite.setAction(0);
					break;
				}
			}
			switch (sprite.state) {
			case 3:
				if (sprite.advanceFrame()) {
					sprite.nextState = 2;
					world.setTile(sprite.x/world.tileW, sprite.tileY, -1, 0);
					// Tile 4 marks the occupied cell and moves with the sprite one tile per
					// completed step.
					world.setTile(sprite.x/world.tileW+facing, sprite.tileY, 4, 0);
					sprite.setPosition(sprite.x+(facing*world.tileW), sprite.y);
					if (Math.abs(sprite.vars[0]) > sprite.arg) {
						sprite.moveDir[0] = (short)-sprite.moveDir[0];
						sprite.vars[0] = 0;
					}
				}
				break;
			}
		} while (sprite.nextState != -1);
	}
	
	private final void updateChase(final Sprite sprite, final int idx) {
    	sprite.stateTime++;
    	// Once set to 1, vars[0] counts up every tick and serves as a timer for case 1.
    	if (sprite.vars[0] >= 1)
    		sprite.vars[0]++;
    	final int v = Painter.getBits(sprite.arg, 15, 0);
    	final int vv = Painter.getBits(sprite.arg, 240, 4);
    	do {
    		/*              The Key State Machine             */
		    if (consumePendingState(sprite)) {
		    	switch (sprite.state) {
		    	case 0:
		    		// Only v 3 starts in state 1. Every other value starts in state 2.
		    		if (v == 3)
		    			sprite.nextState = 1;
		    		else
		    			sprite.nextState = 2;
		    		break;
		    	case 5:
		    		sprite.setAction(0);
		    		break;
		    	case 1:
		    		sprite.setAction(0);
		    		break;
		    	case 2:
		    		sprite.setAction(0);
		    		break;
		    	case 3:
		    		// vars[2] counts entries into state 3. Case 1 spawns its effect only after
		    		// more than 10 entries.
		    		sprite.vars[2]++;
		    		// vars[1] == -1 selects the downward actions and a child spawned below with vy
		    		// -336.
		    		sprite.setAction((sprite.vars[1] != -1) ? ((v == 2) ? 3:2)
                        : ((v == 2) ? 5:4));
		    		if (v == 1||v == 0)
		    			if (sprite.vars[1] != -1)
		    				spawnLinked(world.templates[35],
		    						sprite.x, sprite.y+sprite.box.offsetY(2), 1, 0, 336, 0, sprite, true);
		    			else
		    				spawnLinked(world.templates[35],
		    						sprite.x, sprite.y+world.tileH+(world.tileH>>1), 1, 0, -336, 1, sprite, true);
		    		break;
		    	}
		    }
            switch (sprite.state) {
            case 5:
            	// State 5 waits at least 150 ticks, and for autoRun2 to be false, before restoring
            	// tile 1.
            	if (sprite.stateTime >= 150&&!autoRun2) {
                   	world.setTile(sprite.tileX, sprite.tileY, 1, 0);
            		sprite.nextState = 2;
            	}
            	break;
            case 3:
            	if (sprite.stateTime > 0)
            		sprite.advanceFrame();
        		if (player.state == 5&&sprite.vars[1] == -1)
        			if (!isLastFrame(sprite))
        				player.setPosition(player.x, sprite.y+sprite.box.offsetY(2));
        			else
        				player.setPosition(player.x, (sprite.tileY*world.tileH)-1);
            	switch (v) {
            	case 0:
            		if (isLastFrame(sprite)) {
            			world.setTile(sprite.tileX, sprite.tileY, 2, 0);
            			world.destroy(sprite);
            			world.refreshTile(sprite.tileX, sprite.tileY);
            		}
            		break;
            	case 4:
            		if (isLastFrame(sprite)) {
            			world.setTile(sprite.tileX, sprite.tileY, 2, 0);
            			new StringBuffer().append("sprt.faceTo=").append(sprite.faceTo).toString();
            			spawnChild(world.templates[31],
                                sprite.x, sprite.y, 0, 0, 0);
            			spawnEffect(sprite.x, sprite.y+sprite.box.offsetY(1), (byte)vv,
                                sprite.vars[1], 0);
            			world.removeSprite(sprite.layer, idx);
                        world.refreshTile(sprite.tileX, sprite.tileY);
            		}
            		break;
            	case 3:
            		if (!Collider.overlaps(sprite, 3, player, 0, false))
            			world.setTile(sprite.tileX, sprite.tileY, 3, 0);
            		if (isLastFrame(sprite) && !Collider.overlaps(sprite, 3, player, 0, false)) {
               			world.setTile(sprite.tileX, sprite.tileY, 2, 0);
            			spawnChild(world.templates[31],
                                sprite.x, sprite.y, 0, 0, 0);
            			spawnEffect(sprite.x, sprite.y+sprite.box.offsetY(1), (byte)vv,
                                sprite.vars[1], 0);
            			world.removeSprite(sprite.layer, idx);
                        world.refreshTile(sprite.tileX, sprite.tileY);
            		}
            		break;
            	case 1:
            		if (sprite.vars[0] < 1)
            			sprite.vars[0] = 1;
            		if (isLastFrame(sprite)) {
            			// If the animation ends before 45 ticks of the timer, the sprite returns
            			// to state 2 and sets tile 0 instead of finishing.
            			if (sprite.vars[0] < 45) {
            				sprite.nextState = 2;
            				world.setTile(sprite.tileX, sprite.tileY, 0, 0);
            			} else {
                			world.setTile(sprite.tileX, sprite.tileY, 2, 0);
                			if (sprite.vars[2] > 10) {
                				spawnChild(world.templates[31],
                                        sprite.x, sprite.y, 0, 0, 0);
            					spawnEffect(sprite.x, sprite.y+sprite.box.offsetY(1),
                                        (byte)4, sprite.vars[1], 0);
                			}
            			  world.removeSprite(sprite.layer, idx);
            			  world.refreshTile(sprite.tileX, sprite.tileY);
            			}
            		}
            		break;
            	case 2:
            		if (isLastFrame(sprite)) {
            			world.setTile(sprite.tileX, sprite.tileY, 2, 0);
            			new StringBuffer().append("sprt.faceTo=").append(sprite.faceTo).toString();
            			spawnChild(world.templates[31],
                                sprite.x, sprite.y, 0, 6, 0);
            			spawnEffect(sprite.x, sprite.y+sprite.box.offsetY(1), (byte)vv,
                                sprite.vars[1], 0);
            			if (vv == 0)
            				sprite.nextState = 5;
            			else {
    						world.removeSprite(sprite.layer, idx);
    						world.refreshTile(sprite.tileX, sprite.tileY);
            			}
            		}
            		break;
            	}
            	// Only state 3 has a per-tick update. This break ends that case.
            	break;
            }
    	} while (sprite.nextState != -1);
	}

}
