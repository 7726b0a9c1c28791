public final class GameScreen implements Drawable, Tickable {
  public int timer;
  public int score;
  public int bonus;
  public int phase;
  public int animTick;
  public Overlay display;
  private byte cooldown;
  private int pending;
  private boolean paused;
  private boolean autoRun2;
  private boolean paused2;
  private boolean autoAdjust;
  private boolean failCheck;
  private boolean fireEnabled;
  private boolean autoRun;
  private int[] levelParams;
  public byte level;
  private int levelParam;
  private byte speed;
  public Actor player;
  public Actor target;
  private int velocityX;
  private int velocityY;
  private int curSp;
  public static int tileHeight;
  private int markX;
  private int markY;
  private int spawnX;
  private int spawnY;
  private boolean succeed;
  private int deathMode;
  public TimeInfo info;
  private boolean dashing;
  private int fireballCount;
  private boolean busy;
  private boolean playerUpdated;
  private final int[] hitOut = {0};

  private void updateEntity2(Actor bad) {
		bad.stateTime++;
		int dirX = (canHold(16402) ? -1 : 0) + (canHold(32840) ? 1 : 0);
		int dirY = (canHold(4100) ? -1 : 0) + (canHold(8448) ? 1 : 0);
		playerUpdated = true;
		int savedVx = bad.vx;
		int width = mapWidth;
		// keep the terrain probe inside the map
		int column = MathUtil.toTile(bad.fixedX + bad.vx);
		if (column < 0) {
			bad.vx = 0 - player.fixedX;
		} else if (column >= width) {
			// (width - 1) << 6 is the rightmost column in fixed units; for width 20 that is 1216.
			bad.vx = (width - 1 << 6) - player.fixedX;
		}
		if (hasFlag2(bad, 2)) {
			bad.vy += 84;
		}
		int hit = checkTerrain(bad, hitOut, false, true);
		// A column outside the map counts as blocked even when the terrain hit bits are clear.
		int blockedX = (hit & 6) == 0 && column >= 0 && column < width ? 0 : 1;
		int blockedY = (hit & 0x39) == 0 && (hit & 0x40) == 0 ? 0 : 1;
		// The clamp above only bounds the terrain probe; the real velocity is put back here.
		bad.vx = savedVx;
		// blink while invulnerable
		if (cooldown > 0) {
			cooldown--;
			if (cooldown > 1) {
				// Follows the inverse of player.visible while cooldown is above 1; the last tick
				// forces visibility so the blink ends shown.
				bad.visible = !player.visible;
			} else {
				bad.visible = true;
			}
		}
		// fell out of the world
		if ((bad.state != 29) && (bad.state != 11) && (player.y + player.height > worldBottom)) {
			// velocityY / 10 is taken from velocityX on every fall; with velocityY 100 each fall
			// costs 10, and only a positive remainder allows a retry.
			velocityX -= velocityY / 10;
			if (velocityX > 0) {
				if (level == 7) {
					bad.vx = 0;
					bad.vy = 0;
					bad.nextState = 28;
					bad.setAnimation(21);
					// On level 7 the retry places the sprite at column 10, on the bottom pixel of
					// row 11.
					bad.placeAt(10 * tileWidth, 12 * tileHeight - 1);
					return;
				}
				phase = 3;
				busy = false;
				GameCore.queueScreenNow(1);
				return;
			}
			velocityX = 0;
			player.nextState = 11;
		}
		// paused2 is cleared once velocityX falls below half of velocityY.
		if ((velocityX < velocityY / 2) && (paused2)) {
			paused2 = false;
		}
		// Toggling busy needs more than 3 units of pending.
		if ((bad.state != 11) && (canEnter(128)) && (pending > 3)) {
            busy = (!busy);
        }
		// Below 5, curSp / 5 is 0, so busy is turned off here.
		if (curSp / 5 < 1) {
            busy = false;
        }
		if ((pending >= 1) && (busy)) {
			pending--;
			// Integer division quantises the value, and line 357 converts back; pending 44 gives
			// 44 / 15 * 5 = 10, and curSp 12 gives 12 / 5 * 15 = 30.
			curSp = (pending / 15 * 5);
			int[][] points = {
					{bad.x + bad.getWidth() / 3 + Painter.randomInt(0, 4), bad.y + bad.frames.pointY(0) + Painter.randomInt(0, 4)},
					{bad.x + bad.getWidth() / 3 + Painter.randomInt(0, 4), bad.y + bad.frames.pointY(0) / 3 * 2
							+ Painter.randomInt(0, 4)},
					{bad.x + bad.getWidth() / 3 + Painter.randomInt(0, 4), bad.y - Painter.randomInt(0, 4)},
					{bad.x + Painter.randomInt(-1, 2), bad.y + bad.frames.pointY(0) + Painter.randomInt(0, 4)},
					{bad.x + Painter.randomInt(-1, 2), bad.y + bad.frames.pointY(0) / 3 * 2 + Painter.randomInt(0, 4)},
					{bad.x + Painter.randomInt(-1, 2), bad.y - Painter.randomInt(0, 4)},
					{bad.x - bad.getWidth() / 3 - Painter.randomInt(0, 4), bad.y + bad.frames.pointY(0) + Painter.randomInt(0, 4)},
					{bad.x - bad.getWidth() / 3 - Painter.randomInt(0, 4),
							bad.y + bad.frames.pointY(0) / 3 * 2 + Painter.randomInt(0, 4)},
					{bad.x - bad.getWidth() / 3 - Painter.randomInt(0, 4), bad.y - Painter.randomInt(0, 4)}};
			// The last unit of pending ends the burst and makes the sprite visible again instead
			// of spawning.
			if (pending > 1) {
				int ll = 0;
				while (ll < 4) {
					// x and y take separate random offsets, so one spawn can mix coordinates from
					// two different points.
					spawnChild(GameScreen.objectTypes[29], points[(ll + Painter.randomInt(0, 4))][0],
							points[(ll + Painter.randomInt(0, 4))][1], 1, 0, 0);
					ll++;
				}
			} else {
				busy = false;
				bad.visible = true;
			}
		}
		if ((isOnEdge(bad)) && (dirY == 1) && (player.state != 12) && (!autoRun2)) {
            bad.nextState = 12;
        }
		// Repeats until no state change is pending, so a transition requested while running a
		// state is entered in the same tick, with nextState cleared and stateTime reset to 0.
		do {
			if (bad.nextState != -1) {
				bad.state = bad.nextState;
				bad.nextState = -1;
				bad.stateTime = 0;
				// enter the new state
				switch (bad.state) {
				case 0:
					// Written only when the stored byte is still 0.
					if (GameCore.getByteValueOne(22) == 0) {
                        GameCore.setByteValueOne(22, 1);
                    }
					setViewport(bad.x, bad.y);
					pushStats();
					bad.nextState = 28;
					bad.setAnimation(21);
					break;
				case 1:
					speed = 0;
					bad.vx = 0;
					bad.setAnimation(0);
					setFlags(bad, 17237);
					if (cooldown > 0) {
                        clearFlag(bad, 16384);
                    }
					break;
				case 2:
					speed = 0;
					if (paused) {
						bad.setAnimation(0);
						setFlags(bad, 832);
					} else {
						bad.setAnimation(1);
						setFlags(bad, 19414);
						if (cooldown > 0) {
                            clearFlag(bad, 16384);
                        }
					}
					break;
				case 3:
					if (paused) {
						bad.vy = -804;
						bad.setAnimation(0);
						setFlags(bad, 4928);
					} else {
						if (bad.vy >= 0) {
							int absx;
							// Slow running (below 96) gets -804 and fast running (192 or more)
							// gets -900.
							if ((absx = Math.abs(bad.vx)) < 96) {
								bad.vy = -804;
							} else if (absx >= 192) {
								bad.vy = -900;
							}
						}
						if (bad.anim != 6) {
                            bad.setAnimation(4);
                        }
						setFlags(bad, 23522);
					}
					break;
				case 4:
					if (paused) {
						bad.setAnimation(0);
						setFlags(bad, 832);
					} else {
						if (bad.anim != 6) {
                            bad.setAnimation(4);
                        }
						setFlags(bad, 19434);
					}
					break;
				case 5:
					bad.vy = 816;
					bad.vx = 0;
					bad.setAnimation(5);
					setFlags(bad, 16386);
					break;
				case 6:
					bad.setAnimation(6);
					setFlags(bad, 2882);
					break;
				case 7:
					bad.setAnimation(9);
					setFlags(bad, 2);
					break;
				case 8:
					bad.vx = 0;
					bad.vy = 0;
					bad.setAnimation(10);
					setFlags(bad, 16384);
					break;
				case 9:
					bad.vx = 0;
					bad.vy = 0;
					cooldown = 0;
					bad.visible = false;
					setFlags(bad, 0);
					break;
				case 10:
					speed = 0;
					setHorizontalSpeed(player, -240);
					bad.vy = -528;
					setFlags(player, 10);
					cooldown = 40;
					bad.setAnimation(autoRun2 ? 14 : 7);
					break;
				case 11:
					cooldown = 0;
					speed = 0;
					busy = false;
					bad.visible = true;
					setFlags(player, 2);
					bad.vx = 0;
					bad.vy = -804;
					bad.setAnimation(8);
					break;
				case 12:
					bad.setAnimation(9);
					setHorizontalSpeed(player, 480);
					setFlags(bad, 32770);
					break;
				case 13:
					bad.setAnimation(0);
					break;
				case 14:
					bad.vy = -bad.motion[2];
					bad.vx = bad.motion[1];
					bad.motion[3] = bad.vy;
					bad.visible = true;
					bad.setAnimation(9);
					setFlags(bad, 32808);
					break;
				case 15:
					bad.vx = 0;
					bad.vy = 0;
					setFlags(bad, 32832);
					break;
				case 16:
					// Uses the motion values stored by state 8; when canEnter(8448) holds,
					// motion[2] is -1200, so vy becomes 1200.
					bad.vy = -bad.motion[2];
					bad.vx = bad.motion[1];
					bad.visible = true;
					bad.setAnimation(9);
					setFlags(bad, 16586);
					break;
				case 18:
					speed = 0;
					bad.vx = 0;
					bad.setAnimation(12);
					setFlags(bad, 597);
					break;
				case 19:
					speed = 0;
					bad.setAnimation(13);
					setFlags(bad, 2774);
					break;
				case 20:
					speed = 0;
					if (bad.vy >= 0) {
                        bad.vy = -804;
                    }
					bad.setAnimation(14);
					setFlags(bad, 23234);
					break;
				case 21:
					bad.setAnimation(14);
					setFlags(bad, 19146);
					break;
				case 22:
					bad.setAnimation(17);
					setFlags(bad, 512);
					break;
				case 23:
					bad.vx = 0;
					bad.setAnimation(18);
					setFlags(bad, 32770);
					break;
				case 24:
					bad.vx = 0;
					bad.vy = 0;
					bad.setAnimation(0);
					setFlags(bad, 0);
					break;
				case 25:
					setFlags(bad, 853);
					break;
				case 26:
					bad.vy = -420;
					bad.setAnimationAt(9, bad.frame);
					bad.vx = (-bad.vx);
					setFlags(bad, 34818);
					break;
				case 27:
					bad.setAnimation(23);
					setFlags(bad, 514);
					break;
				case 28:
					bad.vx = 0;
					bad.vy = 0;
					setFlags(bad, 64);
					bad.setAnimation(21);
					break;
				case 29:
					speed = 0;
					setHorizontalSpeed(player, -240);
					bad.vy = -528;
					bad.setAnimation(25);
					setFlags(bad, 32770);
					break;
				default:
					break;
				}
			}
			// run the current state
			switch (bad.state) {
			case 1:
				// stateTime is 0 on the pass that enters a state, so physics is skipped for that
				// pass.
				if (bad.stateTime > 0) {
					bad.update();
					if (hasFlag2(bad, 16384)) {
                        clearFlag(bad, 16384);
                    }
				}
				if (dirX != 0) {
					bad.nextState = 2;
				}
				if ((dirY == 1) && ((tileAt(bad.x, bad.y + 1) & 0x2000) == 0)) {
                    bad.nextState = 6;
                }
				if ((autoRun) && (!busy) && (curSp < 100) && (bad.stateTime % 10 == 0)) {
					curSp++;
					pending = (curSp / 5 * 15);
				}
				break;
			case 2:
				if (bad.stateTime > 0) {
					bad.update();
					if (hasFlag2(bad, 16384)) {
                        clearFlag(bad, 16384);
                    }
				}
				if (!paused) {
					int absx = Math.abs(bad.vx);
					if ((dirX == 0) && (absx < 32)) {
						bad.vx = 0;
						bad.nextState = 1;
					}
					if (absx < 192) {
						if (bad.anim != 1) {
                            bad.setAnimation(1);
                        }
					} else if (absx < 336) {
						if (bad.anim != 2) {
                            bad.setAnimation(2);
                        }
					} else if ((absx >= 336) && (bad.anim != 3)) {
                        bad.setAnimation(3);
                    }
					if (((bad.vx <= -192) && (dirX == 1))
							|| ((bad.vx >= 192) && (dirX == -1))) {
                        spawnChild(GameScreen.objectTypes[30], bad.x, bad.y, 0, 0, 0);
                    }
					if ((dirY == 1) && ((tileAt(bad.x, bad.y + 1) & 0x2000) == 0)) {
                        bad.nextState = 6;
                    }
				}
				break;
			case 3:
				if (bad.stateTime == 1) {
					addFlag(player, 8);
				}
				if (bad.vy >= 0) {
					bad.nextState = 4;
				}
				break;
			case 4:
				if (bad.vy > 1440) {
					bad.vy = 1440;
				}
				break;
			case 5:
				bad.vy += 84;
				if (bad.vy > 1440) {
					bad.vy = 1440;
				}
				bad.motion[3] = bad.vy;
				if (!isPathClearCached(bad)) {
					if (bad.stateTime > 1) {
						clearFlag(bad, 16384);
						addFlag(bad, 512);
					}
					if ((bad.stateTime == 1) && (bad.frame == 0)) {
						int side = bad.facing == 2 ? 1 : -1;
						spawnChild(GameScreen.objectTypes[30], bad.x, bad.y, 1, side * -240, 48);
						spawnChild(GameScreen.objectTypes[30], bad.x, bad.y, 1, side * -96, 48);
						spawnChild(GameScreen.objectTypes[30], bad.x, bad.y, 1, side * 192, 48);
						view.shake(1, 5, 6);
					}
					if ((checkAdjacent(bad, 4, 5, false)) && (dirY != 1)) {
						bad.setAnimationAt(bad.anim, 3);
					}
					// Precedence groups this as (dirY == 1 && frame == 0) || !animate(), so
					// animate() is skipped while that first test holds, which holds the landing
					// animation on frame 0.
					if ((dirY == 1) && (bad.frame == 0) || !bad.animate()) {
						break;
					}
					bad.nextState = 1;
					break;
				}
				// While isPathClearCached holds, stateTime stays 0, so the stateTime == 1 burst
				// below fires on the first tick after it stops holding.
				bad.stateTime = 0;
				break;
			case 6:
				if (hasFlag(bad, 9)) {
					clearFlag(bad, 2112);
					// The shift rounds toward negative infinity, so this holds for vx from -64 to
					// 127.
					if (Math.abs(bad.vx >> 6) <= 1) {
                        setHorizontalSpeed(bad, 96);
                    }
					if (blockedX != 0) {
						bad.setAction(2);
						setHorizontalSpeed(bad, 96);
					}
					break;
				}
				addFlag(bad, 2112);
				if (dirY == -1) {
					bad.nextState = 3;
					bad.setAnimationAt(6, 0);
				} else if (dirY == 0) {
					if (bad.animate()) {
                        bad.nextState = 1;
                    }
				} else {
					bad.setAnimationAt(6, 0);
				}
				break;
			case 7:
				if (bad.stateTime > 0) {
					bad.update();
				}
				bad.vy = 0;
				if (dashing) {
					bad.vx = 0;
					if (isLastFrame(bad)) {
						bad.nextState = 5;
						dashing = false;
					}
				}
				break;
			case 8:
				// break launch skips the state change when no direction is entered, but update()
				// below still runs.
				launch: {
					if (canEnter(8448)) {
						bad.motion[2] = -1200;
						bad.motion[1] = 0;
					} else if (canEnter(4100)) {
						bad.motion[2] = 1200;
						bad.motion[1] = 0;
					} else if (canEnter(16400)) {
						bad.motion[1] = -1200;
						bad.motion[2] = 1200;
					} else if (canEnter(32832)) {
						bad.motion[1] = 1200;
						bad.motion[2] = 1200;
					} else {
						break launch;
					}
					bad.nextState = 16;
				}
				bad.update();
				break;
			case 9:
				busy = false;
				break;
			case 11:
				bad.update();
				if (bad.y + bad.height > view.top + view.height) {
                    GameCore.queueScreen(7);
                }
				break;
			case 12:
				if ((dirY == -1) && (!isPathClearCached(bad))) {
                    bad.vy = -708;
                }
				if (((blockedX != 0) && (!isWalkingState(bad))) || (bad.x < 0 + tileWidth)
						|| (bad.x > width - tileWidth)) {
                    bad.nextState = 26;
                }
				bad.update();
				break;
			case 14:
				if (bad.y - bad.getTopOffset() < 0) {
					bad.vy = 0;
					bad.nextState = 1;
				}
				if (bad.stateTime > 0) {
					bad.update();
				}
				if ((!checkAdjacent(bad, 1, 4, true))
						&& ((blockedX != 0) || (blockedY != 0))) {
                    bad.nextState = 1;
                }
				bad.motion[3] = bad.vy;
				break;
			case 15:
				if ((bad.anim == 20) && (bad.animate())) {
					GameCore.startTransition();
					bad.setAnimation(21);
				}
				break;
			case 16:
				if (bad.stateTime > 0) {
					bad.update();
					addFlag(bad, 32);
				}
				break;
			case 18:
				if (bad.stateTime > 0) {
					bad.update();
				}
				if (dirX != 0) {
                    bad.nextState = 19;
                }
				if (dirY == -1) {
                    bad.nextState = 3;
                }
				bad.update();
				break;
			case 19: {
				int absx = Math.abs(bad.vx);
				if ((dirX == 0) && (absx < 32)) {
					bad.vx = 0;
					bad.nextState = 18;
				}
				bad.update();
				break;
			}
			case 20:
				if (bad.stateTime == 1) {
					addFlag(player, 8);
				}
				if (bad.stateTime > 0) {
					bad.animate();
				}
				if (bad.vy >= 0) {
                    bad.nextState = 21;
                }
				break;
			case 21:
				bad.update();
				break;
			case 23:
				if (bad.anim != 19) {
					if (bad.animate()) {
						bad.stateTime = 0;
						bad.setAnimation(19);
					}
					break;
				}
				bad.update();
				if (isLastFrame(bad)) {
					spawnChild(GameScreen.objectTypes[35], bad.x + bad.frames.pointX(8), bad.y + bad.frames.pointY(8), 2,
							Painter.randomInt(0, 320) * (bad.facing == 2 ? 1 : -1) * 75 / 100, 624);
				}
				if (bad.stateTime > 15) {
					int piece = 0;
					// The post-increment runs the body with piece 1 to 4, reading points 9 to 12.
					while (piece++ < 4) {
						spawnChild(GameScreen.objectTypes[30], bad.x + bad.frames.pointX(8 + piece),
								bad.y + bad.frames.pointY(8 + piece), 1, 0, 0);
					}
					bad.nextState = 1;
				}
				break;
			case 24:
				if ((bad.anim == 7) && (isLastFrame(bad))) {
					bad.setAnimation(0);
				}
				bad.animate();
				break;
			case 26:
				if ((Math.abs(bad.vx) < 256) && (!isPathClearCached(bad))) {
					bad.vx = 0;
					bad.nextState = 1;
				}
				bad.update();
				break;
			case 27:
				// Speed is 96 during cooldown, otherwise 168 or 264 depending on the cached path
				// test.
				setHorizontalSpeed(bad, cooldown > 0 ? 96 : (isPathClearCached(bad) ? 168 : 264));
				if (velocityX <= 0) {
					bad.nextState = 29;
					deathMode = 2;
					cooldown = 0;
					bad.visible = true;
					GameCore.queueScreen(5);
				}
				bad.update();
				break;
			case 28:
				if (bad.animate()) {
					bad.nextState = 1;
				}
				break;
			case 29:
				// stateTime stays 0 until the player is fully below worldBottom, so the transition
				// and respawn wait for that.
				if (player.y + player.height < worldBottom) {
					bad.stateTime = 0;
				}
				if (bad.stateTime == 1) {
					GameCore.startTransition();
				}
				// respawn at the start of the level
				if (bad.stateTime > 1) {
					timer = 0;
					velocityX = velocityY;
					phase = 3;
					bad.nextState = 1;
					cooldown = 1;
					succeed = false;
					GameCore.setByteValueOne(22, 1);
					// Spawns at the centre of the spawn column; with tileWidth 16 and spawnColumn
					// 3 that is 56.
					spawnX = player.spawnColumn * tileWidth + (tileWidth >> 1);
					// The bottom pixel of row 16.
					spawnY = 17 * tileHeight - 1;
					level = 0;
					// The level index is reset first, so the parameter is read from entry 0.
					levelParam = levelParams[level];
					setViewport(spawnX, spawnY);
					pushStats();
					GameCore.queueScreen(0);
				}
				bad.update();
				break;
			default:
				break;
			}

			// True when the horizontal input points opposite to the current facing.
			boolean reversing = dirX != 0
					&& (dirX > 0 ? bad.facing == 6 : bad.facing == 2);
			if ((hasFlag2(bad, 64)) && (reversing) && (!paused)) {
                bad.setAction(2);
            }
			if ((bad.state != 11) && (bad.state != 10) && (hasFlag2(player, 512))
					&& (cooldown == 0) && ((hasFlagMask(bad, 3, 1024))
							|| (hasFlagMask(bad, 1, 1024)))) {
				bad.nextState = 10;
				// Each hit costs 5; at zero or below the value is clamped to 0 and the player is
				// sent to state 11.
				velocityX -= 5;
				if (velocityX <= 0) {
					player.nextState = 11;
					velocityX = 0;
				}
			}
			if (hasFlag2(bad, 2048)) {
				// Keeps 100%, 30% or 85% of vx; vx 200 at 85% becomes 170.
				bad.vx = (bad.vx * (isPathClearCached(bad) ? 100 : isPathClear(bad, dirX) ? 30 : 85) / 100);
			}
			if (hasFlag2(bad, 12) && (hasFlag2(bad, 4) ? isPathClearCached(bad) : !isPathClearCached(bad))) {
				if (hasFlag2(bad, 4)) {
					int savedY = bad.fixedY;
					if ((bad.vx == 0)
							|| (!Painter.hasBits(probeTerrain(bad, hitOut, true, 0, tileHeight - 1 << 6), 1))) {
						bad.nextState = (byte) (autoRun2 ? 21 : 4);
					}
					// The saved fixedY is restored whatever the probe did, so only x can change
					// here.
					bad.setFixedPosition(bad.fixedX, savedY);
				} else if ((bad.anim == 6) && (hasFlag(bad, 9))) {
					bad.nextState = 6;
				} else if (bad.vy >= 0) {
                    bad.nextState = ((byte) (autoRun2 ? 19 : 2));
                }
			}
			if ((hasFlag2(bad, 16)) && (canHold(4110))) {
				bad.nextState = ((byte) (autoRun2 ? 20 : 3));
				if (canHold(10)) {
                    speed = ((byte) (canEnter(2) ? -1 : 1));
                }
			}
			if (hasFlag2(bad, 128)) {
				if (reversing) {
                    speed = 0;
                }
				if ((dirX != 0) || (speed != 0)) {
					boolean sameDirection = (bad.vx > 0) && (dirX == 1)
							|| (bad.vx < 0) && (dirX == -1);
					// Acceleration is 48 with the input direction and 96 against it when the
					// cached path test holds, otherwise 72; speed is then capped at 336.
					bad.vx += applyPlayerFacing(isPathClearCached(bad) ? sameDirection ? 48 : 96 : 72);
					if (Math.abs(bad.vx) > 336) {
                        setHorizontalSpeed(bad, 336);
                    }
				}
			}
			if ((hasFlag2(bad, 32)) && (canEnter(8448))
					&& (bad.anim != 6)) {
				dashing = true;
				bad.nextState = 7;
			}
			if (hasFlag2(bad, 4096)) {
				bad.motion[3] = 0;
				checkAdjacent(bad, 3, 4, true);
			}

			if ((hasFlag2(bad, 256)) && ((paused2 || fireEnabled)) && (!autoRun2)
					&& (fireballCount < 2) && (canEnter(262176))) {
				fireballCount++;
				spawnItemAt(bad.x + bad.frames.pointX(5), bad.y + bad.frames.pointY(5));
			}
		} while (bad.nextState != -1);
	}

	// probes one pixel below the sprite and restores its position afterwards
	private boolean checkCollision(Actor sprite, int[] codes) {
		short y = sprite.y;
		int savedY = sprite.fixedY;
		sprite.translate(0, 64);
		boolean clear = true;
		if (hitsSolid(sprite, 0, y, 3, true)) {
			clear = false;
		}
		// Each probe runs only while nothing has blocked yet, so one hit skips the remaining
		// tests.
		if (clear && hitsTiles(sprite, 0, y, codes, 0, 3, true)) {
			clear = false;
		}
		if (clear && countOverlaps(sprite) != 0) {
			clear = false;
		}
		// Restored on every path, so the one-pixel probe never leaves the sprite moved.
		sprite.setFixedPosition(sprite.fixedX, savedY);
		return clear;
	}
}
