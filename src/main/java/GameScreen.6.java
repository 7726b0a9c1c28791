/**
 * Screen that holds the world collider, the player and target sprites, and the per-tick update
 * routines for items and enemies.
 */
public final class GameScreen implements Drawable, Tickable {
     public int attackTimer;
     public int counter;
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
     private boolean bonusActive;
     private int[] buffer;
     public byte level;
     private int counterF;
     private byte speed;
     public Sprite player;
     public Sprite target;
     /**
      * Item pickups raise velocityX and cap it at velocityY.
      */
     private int velocityX;
     private int velocityY;
     /**
      * Kind 4 pickups raise curSp by 20, up to 100.
      */
     private int curSp;
     public static int tileHeight;
     private int baseX2;
     private int bonusC;
     private String[] labels;
     private String currentLabel;
     private String statusMessage;
     public Font display;
     /** Scratch array passed to the world's probe. */
     private final int[] hitOut = {0};

     /** Updates an item sprite; on contact with the player applies the effect chosen by its kind. */
     private final void runAiStep(Sprite sprite, int arg) {
          sprite.timer++;
          // Sprites of kinds other than 3 turn back within half a cell of either world edge. With
          // cellWidth 16 and worldWidth 320, they stay between x 8 and 312.
          int n = this.world.cellWidth >> 1;
          int n2 = this.world.worldWidth - (this.world.cellWidth >> 1);
          // This is probed once before the state loop, so every pass of the loop sees the same
          // result.
          int n3 = this.world.probe(sprite, this.hitOut, false);
          // Each pass first runs entry actions when consumePendingState reports a new state, then
          // runs that state's per-tick logic. Setting nextState sends the loop round again in the
          // same tick, so chains such as 0 to 2 finish at once. Inside this do-while, continue
          // jumps to the condition, not to the top. The loop ends only when nextState is -1 at the
          // bottom.
          do {
               if (this.consumePendingState(sprite)) {
                    switch (sprite.state) {
                         case 0: {
                              sprite.setAnimation(sprite.kind);
                              break;
                         }
                         case 4: {
                              sprite.setAnimation(sprite.kind);
                              break;
                         }
                         case 1: {
                              // For kinds other than 4, starting timer at 23 puts the first hop
                              // check at 30 seven ticks after entering state 1. Later hops come
                              // every 30 ticks.
                              sprite.timer = 23;
                              break;
                         }
                         case 3: {
                              sprite.speedY = -576;
                              break;
                         }
                    }
               }
               switch (sprite.state) {
                    case 0: {
                         if (!hasFlag(sprite, 0)) {
                              sprite.nextState = 2;
                              continue;
                         }
                         // y is reduced in place by 2 * counters[0] before setPosition receives
                         // it, so the rise per tick depends on counters[0].
                         sprite.setPosition(sprite.x, sprite.y -= 2 * sprite.counters[0]);
                         continue;
                    }
                    case 1: {
                         sprite.speedY += 84;
                         if (sprite.kind != 3) {
                              if ((n3 & 6) != 0 || sprite.x < n || sprite.x > n2) {
                                   sprite.turn(2);
                              }
                              this.setHorizontalSpeed(sprite, 144);
                         }
                         if (sprite.kind == 4) {
                              if ((n3 & 1) != 0) {
                                   sprite.nextState = 3;
                              }
                         } else if (sprite.timer == 30) {
                              if (!this.world.checkCollision(sprite, new int[]{2})) {
                                   sprite.speedY = -240;
                              }
                              // timer resets whether or not the hop happens, which keeps the
                              // period at 30 ticks.
                              sprite.timer = 0;
                         }
                         // counters[1] counts state-1 ticks of kind 0 items only, because of the
                         // short-circuit. The post-increment compares the old value, so state 5
                         // starts on the 136th such tick.
                         if (sprite.kind == 0 && sprite.counters[1]++ >= 135) {
                              sprite.nextState = 5;
                         }
                         sprite.move();
                         continue;
                    }
                    case 2: {
                         sprite.speedY += 84;
                         if (this.world.checkCollision(sprite, new int[]{2})) continue;
                         sprite.nextState = 1;
                         continue;
                    }
                    case 3: {
                         if (sprite.timer <= 0) continue;
                         sprite.nextState = 1;
                         continue;
                    }
                    case 5: {
                         // While timer is 14 or less the item blinks every tick; after that it is
                         // passed to setMode.
                         if (sprite.timer > 14) {
                              this.world.setMode(sprite.slot, arg);
                         } else {
                              sprite.blink = !sprite.blink;
                         }
                         sprite.move();
                         continue;
                    }
               }
          } while (sprite.nextState != -1);
          // Items in state 0 are never collected, and neither are items touched while the player
          // is in state 11, 15 or 22.
          if (sprite.state != 0 && Collider.overlaps(sprite, 0, this.player, 0, false) && this.player.state != 11 && this.player.state != 15 && this.player.state != 22) {
               switch (sprite.kind) {
                    case 0: {
                         this.spawnChild(this.world.templates[29], this.player.x, this.player.y, 0, 0, 0);
                         this.autoRun2 = true;
                         this.paused2 = false;
                         this.flagV = true;
                         this.statusMessage = this.labels[17];
                         this.attackTimer = 0;
                         this.mode2 = 10;
                         break;
                    }
                    case 1: {
                         // Kinds 1 to 3 cancel the autoRun2 set by kind 0, setting flagV and mode2
                         // as kind 0 does.
                         if (this.autoRun2) {
                              this.autoRun2 = false;
                              this.flagV = true;
                              this.mode2 = 10;
                         }
                         // With velocityY 100 and velocityX 90, kind 1 adds 20, giving 110, and
                         // the cap brings it back to 100. Kinds 2 and 3 add velocityY / 2, which
                         // is 50 here.
                         this.velocityX += this.velocityY / 5;
                         if (this.velocityX > this.velocityY) {
                              this.velocityX = this.velocityY;
                         }
                         this.statusMessage = this.labels[18];
                         this.attackTimer = 0;
                         this.spawnChild(this.world.templates[29], this.player.x, this.player.y, 0, 0, 0);
                         break;
                    }
                    case 2: {
                         if (this.autoRun2) {
                              this.autoRun2 = false;
                              this.flagV = true;
                              this.mode2 = 10;
                         }
                         this.velocityX += this.velocityY / 2;
                         if (this.velocityX > this.velocityY) {
                              this.velocityX = this.velocityY;
                         }
                         this.attackTimer = 0;
                         this.statusMessage = this.labels[19];
                         this.spawnChild(this.world.templates[29], this.player.x, this.player.y, 0, 0, 0);
                         break;
                    }
                    case 3: {
                         this.spawnChild(this.world.templates[29], this.player.x, this.player.y, 0, 0, 0);
                         if (this.autoRun2) {
                              this.autoRun2 = false;
                              this.flagV = true;
                              this.mode2 = 10;
                         }
                         this.velocityX += this.velocityY / 2;
                         this.paused2 = true;
                         if (this.velocityX > this.velocityY) {
                              this.velocityX = this.velocityY;
                         }
                         this.attackTimer = 0;
                         this.statusMessage = this.labels[20];
                         break;
                    }
                    case 4: {
                         this.spawnChild(this.world.templates[29], this.player.x, this.player.y, 0, 0, 0);
                         this.curSp += 20;
                         if (this.curSp > 100) {
                              this.curSp = 100;
                         }
                         this.statusMessage = this.labels[21];
                         this.attackTimer = 0;
                         // The division comes first, so only whole steps of 5 count. curSp 100
                         // gives 100 / 5 * 15 = 300, and curSp 37 gives 7 * 15 = 105.
                         this.pending = this.curSp / 5 * 15;
                         break;
                    }
               }
               // Every kind ends with the same setMode call that state 5 uses when an item
               // expires.
               this.world.setMode(sprite.slot, arg);
          }
     }

     /** Returns true and halts the sprite when both cells ahead of it are empty; otherwise keeps it moving at the given speed. */
     private final boolean canWalkAhead(Sprite sprite, int arg) {
          int n = sprite.direction == 2 ? -1 : 1;
          // This looks one cell ahead in the facing direction (-1 for direction 2, otherwise +1),
          // at one and at two cell heights below y. Only the low 4 bits of each tile count, and
          // both must be zero to stop.
          if ((this.tileAt(sprite.x + n * this.world.cellWidth, sprite.y + (this.world.cellHeight << 1)) & 0xF) == 0 && (this.tileAt(sprite.x + n * this.world.cellWidth, sprite.y + this.world.cellHeight) & 0xF) == 0) {
               sprite.speedX = 0;
               sprite.speedY += 84;
               if (sprite.type == 19) {
                    sprite.turn(2);
               } else if (sprite.timer > 15) {
                    sprite.turn(2);
                    sprite.timer = 0;
               }
               return true;
          }
          sprite.timer = 0;
          sprite.speedY += 84;
          this.setHorizontalSpeed(sprite, arg);
          return false;
     }

     /** Fills the sprite's stats from base values scaled by the current level. */
     private final void setHitBoxBySize(Sprite sprite, int n, int n2, int n3) {
          int n4;
          // n4 is level + 1 and n5 is level. For level 2 with (9, 3, 11): stats[3] = 3, stats[1] =
          // 9 + 2 = 11, stats[2] = 3 + 8 / 5 = 4, stats[0] = (9 - 3 + 3) * 11 / 10 = 9. At level
          // 0, stats[0] is 3 * n3 / 10. Every result is truncated to short.
          int n5 = (n4 = this.level + 1) - 1;
          sprite.stats[3] = (short)n4;
          sprite.stats[1] = (short)(n + n5);
          sprite.stats[2] = (short)(n2 + n5 * 4 / 5);
          sprite.stats[0] = (short)((n4 * n4 - n4 + 3) * n3 / 10);
     }

     /** Sets the sprite's stats directly. */
     private static void setBoxValues(Sprite sprite, int n, int n2, int n3) {
          // Unlike setHitBoxBySize, this applies no level scaling and leaves stats[3] as it was.
          sprite.stats[1] = (short)n;
          sprite.stats[2] = (short)n2;
          sprite.stats[0] = (short)n3;
     }

     /** State update for a walking enemy; runs until no state change is pending. */
     private final void runGuardState(Sprite sprite, int arg) {
          sprite.timer++;
          int n = this.world.probe(sprite, null, false);
          do {
               if (this.consumePendingState(sprite)) {
                    switch (sprite.state) {
                         case 0: {
                              // Level-scaled stats are set once, then state 2 starts in the same
                              // tick.
                              this.setHitBoxBySize(sprite, 9, 3, 11);
                              sprite.nextState = 2;
                              break;
                         }
                         case 4: {
                              sprite.speedY = 0;
                              sprite.speedX = 0;
                              // Entering state 4 stops the sprite, shows its label and clears
                              // bonus.
                              this.currentLabel = labels[0];
                              this.bonus = 0;
                              sprite.setAnimation(2);
                              break;
                         }
                         case 2: {
                              this.setHorizontalSpeed(sprite, -96);
                              sprite.setAnimation(1);
                              break;
                         }
                         case 5: {
                              this.startShot(sprite, 3);
                              break;
                         }
                    }
               }
               switch (sprite.state) {
                    case 4: {
                         // When stats[1] is at or below 0, state 4 finishes the enemy. Otherwise
                         // the enemy returns to walking once animate() returns true.
                         if (sprite.stats[1] == 0) {
                              sprite.nextState = 5;
                              break;
                         }
                         if (sprite.stats[1] < 0) {
                              sprite.nextState = 5;
                              break;
                         }
                         if (!sprite.animate()) break;
                         sprite.nextState = 2;
                         break;
                    }
                    case 2: {
                         if ((n & 6) != 0) {
                              sprite.turn(2);
                         }
                         this.canWalkAhead(sprite, -96);
                         sprite.move();
                         break;
                    }
                    case 5: {
                         this.finishMove(sprite, arg);
                    }
               }
          } while (sprite.nextState != -1);
     }

     /** Walking enemy that switches to a faster move when the player is in reach. */
     private final void runCrouchAttack(Sprite sprite, int arg) {
          sprite.timer++;
          int n = this.world.probe(sprite, null, false);
          do {
               if (this.consumePendingState(sprite)) {
                    switch (sprite.state) {
                         case 2: {
                              this.setHorizontalSpeed(sprite, -96);
                              sprite.setAnimation(1);
                              break;
                         }
                         case 3: {
                              this.setHorizontalSpeed(sprite, -288);
                              sprite.setAnimation(2);
                              break;
                         }
                         case 0: {
                              this.setHitBoxBySize(sprite, 11, 4, 12);
                              sprite.nextState = 2;
                              sprite.setAnimation(0);
                              break;
                         }
                         case 4: {
                              sprite.speedY = 0;
                              sprite.speedX = 0;
                              this.currentLabel = labels[1];
                              this.bonus = 0;
                              sprite.setAnimation(4);
                              break;
                         }
                         case 5: {
                              this.startShot(sprite, 5);
                              break;
                         }
                         case 1: {
                              sprite.setAnimation(3);
                         }
                    }
               }
               switch (sprite.state) {
                    case 1: {
                         // canWalkAhead zeroes timer on each walking tick with ground ahead. After
                         // a trigger on solid ground, the charge therefore starts on the third
                         // following tick.
                         if (sprite.timer <= 2) break;
                         sprite.nextState = 3;
                         break;
                    }
                    case 3: {
                         // Hitting probe bits 6 while charging turns the sprite and drops it back
                         // to walking. This tick still moves at -288.
                         if ((n & 6) != 0) {
                              sprite.turn(2);
                              sprite.nextState = 2;
                         }
                         this.canWalkAhead(sprite, -288);
                         sprite.move();
                         break;
                    }
                    case 2: {
                         if ((n & 6) != 0) {
                              sprite.turn(2);
                         }
                         this.canWalkAhead(sprite, -96);
                         // The player inside box 3 starts the wind-up in state 1.
                         if (Collider.overlaps(sprite, 3, this.player, 0, false)) {
                              sprite.nextState = 1;
                         }
                         sprite.move();
                         break;
                    }
                    case 4: {
                         if (sprite.stats[1] == 0) {
                              sprite.nextState = 5;
                              break;
                         }
                         if (sprite.stats[1] < 0) {
                              sprite.nextState = 5;
                              break;
                         }
                         if (!sprite.animate()) break;
                         sprite.nextState = 2;
                         break;
                    }
                    case 5: {
                         this.finishMove(sprite, arg);
                    }
               }
          } while (sprite.nextState != -1);
     }

     /** Walking enemy that bursts into projectiles when it dies. */
     private final void runThrowState(Sprite sprite) {
          sprite.timer++;
          int n = this.world.probe(sprite, this.hitOut, false);
          do {
               if (this.consumePendingState(sprite)) {
                    switch (sprite.state) {
                         case 2: {
                              sprite.setAnimation(1);
                              break;
                         }
                         case 0: {
                              this.setHitBoxBySize(sprite, 10, 4, 12);
                              sprite.nextState = 2;
                              break;
                         }
                         case 4: {
                              sprite.speedY = 0;
                              sprite.speedX = 0;
                              this.currentLabel = labels[2];
                              this.bonus = 0;
                              sprite.setAnimation(2);
                              break;
                         }
                         case 5: {
                              sprite.setAnimation(2);
                              // Adds this enemy's stats[0] to baseX2 once, on entering state 5.
                              this.baseX2 += sprite.stats[0];
                              sprite.speedX = 0;
                              int n2 = 5;
                              // Pre-decrement from 5 runs the body for n2 = 4, 3, 2, 1. That gives
                              // four projectiles and four effects at frame points 6 down to 3.
                              while (--n2 > 0) {
                                   // Even n2 gets a positive speedX and odd n2 a negative one.
                                   // Each random offset is r * 75 / 100 with r in -64..64, which
                                   // is -48..48. So speedX lies in 96..192 or -192..-96, and
                                   // speedY in -624..-528. Each offset is drawn separately.
                                   this.spawnProjectile(this.world.templates[16], sprite, sprite.x + Painter.randomRange(-5, 5), sprite.y + Painter.randomRange(-7, 0), 3, n2 % 2 == 0 ? 144 + Painter.randomRange(-64, 64) * 75 / 100 : -144 - Painter.randomRange(-64, 64) * 75 / 100, -576 - Painter.randomRange(-64, 64) * 75 / 100, 7);
                                   this.spawnChild(this.world.templates[30], sprite.x + sprite.frame.pointX(2 + n2), sprite.y + sprite.frame.pointY(2 + n2), 1, 0, 0);
                              }
                              this.world.updateEntity(sprite);
                              break;
                         }
                    }
               }
               // State 5 has only entry actions here; the per-tick switch has no case for it.
               switch (sprite.state) {
                    case 4: {
                         if (sprite.stats[1] > 0) {
                              if (!sprite.animate()) break;
                              sprite.nextState = 2;
                              break;
                         }
                         sprite.nextState = 5;
                         break;
                    }
                    case 2: {
                         if ((n & 6) != 0) {
                              sprite.turn(2);
                         }
                         this.canWalkAhead(sprite, -96);
                         sprite.move();
                    }
               }
          } while (sprite.nextState != -1);
     }

     /** State update for a walking enemy with an extra airborne state. */
     private final void runDashState(Sprite sprite, int arg) {
          sprite.timer++;
          int n = this.world.probe(sprite, null, false);
          do {
               if (this.consumePendingState(sprite)) {
                    switch (sprite.state) {
                         case 2: {
                              this.setHorizontalSpeed(sprite, -96);
                              sprite.setAnimation(1);
                              break;
                         }
                         case 0: {
                              this.setHitBoxBySize(sprite, 6, 3, 10);
                              sprite.nextState = 2;
                              break;
                         }
                         case 4: {
                              sprite.speedY = 0;
                              sprite.speedX = 0;
                              this.currentLabel = labels[3];
                              this.bonus = 0;
                              sprite.setAnimation(2);
                              break;
                         }
                         case 7: {
                              this.setHitBoxBySize(sprite, 6, 3, 10);
                              sprite.setAnimation(3);
                              break;
                         }
                         case 5: {
                              sprite.speedX = 0;
                              this.startShot(sprite, 2);
                         }
                    }
               }
               switch (sprite.state) {
                    case 4: {
                         if (sprite.stats[1] == 0) {
                              sprite.nextState = 5;
                              break;
                         }
                         if (sprite.stats[1] < 0) {
                              sprite.nextState = 5;
                              break;
                         }
                         if (!sprite.animate()) break;
                         sprite.nextState = 2;
                         break;
                    }
                    case 2: {
                         if ((n & 6) != 0) {
                              sprite.turn(2);
                         }
                         // Entering state 2 sets speed -96, but canWalkAhead replaces it with -144
                         // on each tick with ground ahead.
                         this.canWalkAhead(sprite, -144);
                         sprite.move();
                         break;
                    }
                    case 7: {
                         sprite.speedY += 84;
                         // Any of probe bits 0x39 ends the airborne state. Until then gravity adds
                         // 84 per tick.
                         if ((n & 0x39) != 0) {
                              sprite.nextState = 2;
                         }
                         sprite.move();
                         break;
                    }
                    case 5: {
                         this.finishMove(sprite, arg);
                    }
               }
          } while (sprite.nextState != -1);
     }

     /** State update for a walking enemy; runs until no state change is pending. */
     private final void runBlockState(Sprite sprite, int arg) {
          sprite.timer++;
          int n = this.world.probe(sprite, this.hitOut, false);
          do {
               if (this.consumePendingState(sprite)) {
                    switch (sprite.state) {
                         case 2: {
                              sprite.setAnimation(1);
                              break;
                         }
                         case 0: {
                              this.setHitBoxBySize(sprite, 7, 5, 11);
                              sprite.nextState = 2;
                              break;
                         }
                         case 4: {
                              sprite.speedY = 0;
                              sprite.speedX = 0;
                              this.currentLabel = labels[5];
                              this.bonus = 0;
                              break;
                         }
                         case 5: {
                              this.startShot(sprite, 2);
                         }
                    }
               }
               switch (sprite.state) {
                    case 4: {
                         if (sprite.stats[1] <= 0) {
                              sprite.nextState = 5;
                              break;
                         }
                         if (!sprite.animate()) break;
                         sprite.nextState = 2;
                         break;
                    }
                    case 2: {
                         if ((n & 6) != 0) {
                              sprite.turn(2);
                         }
                         this.canWalkAhead(sprite, -144);
                         sprite.move();
                         break;
                    }
                    case 5: {
                         this.finishMove(sprite, arg);
                    }
               }
          } while (sprite.nextState != -1);
     }

     /** Enemy that leaps at the player and damages other sprites of group 5 it hits while leaping. */
     private final void runLeapState(Sprite sprite, int arg) {
          // Gravity is applied before probing, every tick and in every state. This enemy does not
          // advance timer.
          sprite.speedY += 84;
          int n = this.world.probe(sprite, this.hitOut, false);
          do {
               if (this.consumePendingState(sprite)) {
                    switch (sprite.state) {
                         case 1: {
                              sprite.speedY = 0;
                              sprite.speedX = 0;
                              sprite.setAnimation(2);
                              break;
                         }
                         case 3: {
                              sprite.setAnimation(3);
                              break;
                         }
                         case 2: {
                              sprite.setAnimation(1);
                              break;
                         }
                         case 0: {
                              this.setHitBoxBySize(sprite, 7, 3, 10);
                              sprite.nextState = 2;
                              sprite.speedY = 0;
                              sprite.speedX = 0;
                              sprite.setAnimation(0);
                              break;
                         }
                         case 4: {
                              sprite.speedY = 0;
                              sprite.speedX = 0;
                              this.currentLabel = labels[6];
                              this.bonus = 0;
                              sprite.setAnimation(5);
                              break;
                         }
                         case 9: {
                              sprite.setAnimation(8);
                              break;
                         }
                         case 6: {
                              this.setHitBoxBySize(sprite, 7, 3, 10);
                              sprite.speedY = 0;
                              sprite.speedX = 0;
                              sprite.setAnimation(2);
                              break;
                         }
                         case 7: {
                              this.setHitBoxBySize(sprite, 7, 3, 10);
                              sprite.setAnimation(3);
                              break;
                         }
                         case 5: {
                              this.startShot(sprite, 7);
                         }
                    }
               }
               switch (sprite.state) {
                    case 7: {
                         sprite.move();
                         if ((n & 1) == 0) break;
                         sprite.nextState = 1;
                         break;
                    }
                    case 2: {
                         if ((n & 6) != 0) {
                              sprite.turn(2);
                         }
                         // The sprite moves horizontally only on frames 8 and 9; on other frames
                         // speedX is 0.
                         if (sprite.frameIndex == 8 || sprite.frameIndex == 9) {
                              this.canWalkAhead(sprite, -96);
                         } else {
                              sprite.speedX = 0;
                         }
                         sprite.move();
                         break;
                    }
                    case 5: {
                         this.finishMove(sprite, arg);
                         break;
                    }
                    case 6: {
                         // The sprite stays in state 6 while it overlaps the player. Once clear,
                         // it finishes if the player has flag 32768, otherwise it returns to
                         // waiting in state 1.
                         if (Collider.overlaps(sprite, 0, this.player, 0, false)) break;
                         if (hasFlag2(this.player, 32768)) {
                              sprite.nextState = 5;
                              break;
                         }
                         sprite.nextState = 1;
                         break;
                    }
                    case 3: {
                         if ((n & 6) != 0) {
                              sprite.turn(2);
                         }
                         // Speed is 384 on frames 1, 5, 9 and 13 and 144 on the rest, so the dash
                         // pulses every fourth frame.
                         this.setHorizontalSpeed(sprite, sprite.frameIndex != 1 && sprite.frameIndex != 5 && sprite.frameIndex != 9 && sprite.frameIndex != 13 ? 144 : 384);
                         sprite.move();
                         break;
                    }
                    case 4: {
                         if (!sprite.animate()) break;
                         sprite.nextState = 6;
                         break;
                    }
                    case 1: {
                         if (!Collider.overlaps(sprite, 0, this.player, 0, false)) break;
                         // midpoint uses sprite.target when set, so the leap direction follows
                         // that sprite rather than the player.
                         short[] sArray = this.midpoint(sprite.target != null ? sprite.target : this.player, 0, sprite, 0);
                         // If the point is at or left of x, the sprite ends up not facing 6 and
                         // gets speedX 576; otherwise it ends up not facing 2 and gets -576.
                         // Speeds are set directly, without setHorizontalSpeed.
                         int n2 = sArray[0] <= sprite.x ? -1 : 1;
                         if (n2 == -1) {
                              if (sprite.direction == 6) {
                                   sprite.turn(2);
                              }
                              sprite.speedX = 576;
                         } else {
                              if (sprite.direction == 2) {
                                   sprite.turn(2);
                              }
                              sprite.speedX = -576;
                         }
                         sprite.speedY = -384;
                         sprite.move();
                         sprite.nextState = 8;
                         this.spawnChild(this.world.templates[29], sArray[0], sArray[1], 4, 0, 0);
                         break;
                    }
                    case 8: {
                         // The leap turns into the dash when the sprite is clear of both player
                         // box 1 and group 2, or when probe bits 6 are set.
                         if (!Collider.overlaps(sprite, 0, this.player, 1, false) && !this.world.checkCollision(sprite, new int[]{2})) {
                              sprite.nextState = 3;
                         }
                         if ((n & 6) == 0) break;
                         sprite.nextState = 3;
                    }
               }
          } while (sprite.nextState != -1);
          if (sprite.state == 3 || sprite.state == 8) {
               int n3 = this.world.spriteGroups[5].length;
               while (--n3 >= 0) {
                    Sprite sprite2;
                    // Skips itself and any target already in state 4 or 5, so a target is not hit
                    // again every tick while reacting. The overlap test's last argument is false
                    // only for type 23.
                    if ((sprite2 = this.world.spriteGroups[5][n3]) == sprite || !Collider.overlaps(sprite, 0, sprite2, 0, sprite2.type != 23) || sprite2.state == 4 || sprite2.state == 5) continue;
                    // Type 19 targets go straight to state 5; others go to state 4.
                    sprite2.nextState = (byte)(sprite2.type != 19 ? 4 : 5);
                    short[] sArray = this.midpoint(sprite, 2, sprite2, 0);
                    this.spawnChild(this.world.templates[29], sArray[0], sArray[1], 4, 0, 0);
                    // Each hit subtracts bonusC from stats[1], the value the death checks compare
                    // with 0.
                    sprite2.stats[1] -= this.bonusC;
                    this.addPopup(sprite2, this.bonusC, 0);
               }
          }
     }

     /** Enemy that waits on the ground and jumps at regular intervals. */
     private final void runFallState(Sprite sprite, int arg) {
          sprite.timer++;
          do {
               if (this.consumePendingState(sprite)) {
                    switch (sprite.state) {
                         case 0: {
                              this.setHitBoxBySize(sprite, 9, 4, 11);
                              sprite.nextState = 1;
                              // Places the sprite with its bottom on groundY; state 1's entry does
                              // the same on every landing.
                              sprite.setPosition(sprite.x, this.world.groundY - sprite.height);
                              break;
                         }
                         case 4: {
                              sprite.speedY = 0;
                              sprite.speedX = 0;
                              this.currentLabel = labels[7];
                              this.bonus = 0;
                              sprite.setAnimation(2);
                              break;
                         }
                         case 1: {
                              sprite.setAnimation(0);
                              sprite.setPosition(sprite.x, this.world.groundY - sprite.height);
                              sprite.speedY = 0;
                              break;
                         }
                         case 3: {
                              sprite.speedY = -1200;
                              break;
                         }
                         case 5: {
                              this.startShot(sprite, 2);
                         }
                    }
               }
               switch (sprite.state) {
                    case 1: {
                         if (sprite.timer < 30) break;
                         sprite.nextState = 3;
                         break;
                    }
                    case 3: {
                         sprite.speedY += 84;
                         // speedY starts at -1200 and gains 84 per tick. It is -24 after 14 ticks
                         // and 60 after 15, so the falling animation starts on the 15th tick.
                         if (sprite.speedY >= 0 && sprite.animation != 1) {
                              sprite.setAnimation(1);
                         } else {
                              sprite.animate();
                         }
                         // The sprite lands only while falling and once y reaches groundY -
                         // height. State 1's entry then snaps it onto the ground and clears
                         // speedY.
                         if (sprite.speedY <= 0 || sprite.y < this.world.groundY - sprite.height) break;
                         sprite.nextState = 1;
                         break;
                    }
                    case 5: {
                         this.finishMove(sprite, arg);
                         break;
                    }
                    case 4: {
                         // Any hit ends this enemy: state 4 passes straight to 5 without testing
                         // stats[1].
                         sprite.nextState = 5;
                    }
               }
          } while (sprite.nextState != -1);
          sprite.refresh();
     }

     /** Enemy that jumps when the player comes near and is dropped once it falls below the ground. */
     private final void runRetreatState(Sprite sprite, int arg) {
          sprite.timer++;
          do {
               if (this.consumePendingState(sprite)) {
                    switch (sprite.state) {
                         case 0: {
                              this.setHitBoxBySize(sprite, 9, 4, 11);
                              sprite.nextState = 1;
                              sprite.setPosition(sprite.x, this.world.groundY - sprite.height);
                              break;
                         }
                         case 4: {
                              sprite.speedY = 0;
                              sprite.speedX = 0;
                              this.currentLabel = labels[8];
                              this.bonus = 0;
                              sprite.setAnimation(1);
                              break;
                         }
                         case 1: {
                              sprite.setPosition(sprite.x, this.world.groundY - sprite.height);
                              sprite.speedY = 0;
                              break;
                         }
                         case 3: {
                              this.setHorizontalSpeed(sprite, -384);
                              sprite.speedY = -1056;
                              break;
                         }
                         case 5: {
                              this.startShot(sprite, 1);
                         }
                    }
               }
               switch (sprite.state) {
                    case 1: {
                         // Triggers when the player is within 90 horizontally, inclusive.
                         if (Math.abs(sprite.x - this.player.x) > 90) break;
                         sprite.nextState = 3;
                         break;
                    }
                    case 3: {
                         sprite.speedY += 84;
                         // setMode is called only while falling and at least one cell below
                         // groundY.
                         if (sprite.speedY <= 0 || sprite.y < this.world.groundY + this.world.cellHeight) break;
                         this.world.setMode(sprite.slot, arg);
                         break;
                    }
                    case 5: {
                         this.finishMove(sprite, arg);
                         break;
                    }
                    case 4: {
                         sprite.nextState = 5;
                    }
               }
          } while (sprite.nextState != -1);
          sprite.refresh();
     }

     /** Walking enemy that pauses for an action when the player is in reach, at most every 45 ticks. */
     private final void runSpecialState(Sprite sprite, int arg) {
          sprite.timer++;
          sprite.counters[0]++;
          int n = this.world.probe(sprite, this.hitOut, false);
          do {
               if (this.consumePendingState(sprite)) {
                    switch (sprite.state) {
                         case 0: {
                              this.setHitBoxBySize(sprite, 12, 5, 13);
                              sprite.nextState = 2;
                              break;
                         }
                         case 4: {
                              sprite.speedY = 0;
                              sprite.speedX = 0;
                              this.currentLabel = labels[9];
                              this.bonus = 0;
                              sprite.setAnimation(3);
                              break;
                         }
                         case 2: {
                              this.setHorizontalSpeed(sprite, -96);
                              sprite.setAnimation(1);
                              break;
                         }
                         case 5: {
                              this.startShot(sprite, 4);
                              break;
                         }
                         case 3: {
                              sprite.speedY = 0;
                              sprite.speedX = 0;
                              sprite.setAnimation(2);
                         }
                    }
               }
               switch (sprite.state) {
                    case 2: {
                         // counters[0] is also raised at the top of the method, so it grows by 2
                         // per walking tick and by 1 in other states. From 0 it passes 45 after 23
                         // walking ticks (46).
                         sprite.counters[0]++;
                         if ((n & 6) != 0) {
                              sprite.turn(2);
                         }
                         this.canWalkAhead(sprite, -96);
                         // The test uses box 3 of this sprite against box 1 of the player.
                         if (Collider.overlaps(sprite, 3, this.player, 1, false) && sprite.counters[0] > 45) {
                              sprite.counters[0] = 0;
                              sprite.nextState = 3;
                         }
                         sprite.move();
                         break;
                    }
                    case 3: {
                         if (!sprite.animate()) break;
                         sprite.nextState = 2;
                         break;
                    }
                    case 4: {
                         if (sprite.stats[1] <= 0) {
                              sprite.nextState = 5;
                              break;
                         }
                         if (!sprite.animate()) break;
                         sprite.nextState = 2;
                         break;
                    }
                    case 5: {
                         this.finishMove(sprite, arg);
                    }
               }
          } while (sprite.nextState != -1);
     }

     /** Enemy that drifts up and down, then falls once hit. */
     private final void runDeadState(Sprite sprite, int arg) {
          sprite.timer++;
          do {
               if (this.consumePendingState(sprite)) {
                    block17 : switch (sprite.state) {
                         case 0: {
                              this.setHitBoxBySize(sprite, 15, 6, 14);
                              sprite.nextState = 2;
                              sprite.setAnimation(3);
                              break;
                         }
                         // Unlike the other enemies, entering state 4 keeps the current speed.
                         case 4: {
                              this.currentLabel = labels[10];
                              this.bonus = 0;
                              sprite.setAnimation(1);
                              break;
                         }
                         case 5: {
                              this.startShot(sprite, 2);
                              break;
                         }
                         case 6: {
                              sprite.speedY = -480;
                              sprite.setAnimation(3);
                              break;
                         }
                         case 2: {
                              sprite.speedY = 144;
                              sprite.setAnimation(1);
                         }
                         default: {
                              break block17;
                         }
                    }
               }
               switch (sprite.state) {
                    case 6: {
                         // After rising from speedY -480, the sprite is passed to setMode once
                         // world.cell.check accepts it.
                         if (this.world.cell.check(sprite)) {
                              this.world.setMode(sprite.slot, arg);
                         }
                         sprite.move();
                         break;
                    }
                    case 5: {
                         sprite.speedY += 84;
                         // Gravity applies while checkCollision with {5} is true. When it becomes
                         // false, the sprite rises as state 6 and leaves a copy of template 17 at
                         // its position.
                         if (!this.world.checkCollision(sprite, new int[]{5})) {
                              sprite.nextState = 6;
                              this.spawnCopyAt(this.world.templates[17], sprite.x, sprite.y);
                         }
                         sprite.move();
                         break;
                    }
                    case 2: {
                         // speedY flips sign each time timer reaches 30, then timer restarts, so
                         // the drift reverses every 30 ticks.
                         if (sprite.timer == 30) {
                              sprite.speedY = -sprite.speedY;
                              sprite.timer = 0;
                         }
                         sprite.move();
                         break;
                    }
                    case 4: {
                         sprite.nextState = 5;
                    }
               }
          } while (sprite.nextState != -1);
          // Probing runs here after the state loop, with true as its last argument; the state
          // logic above reads no probe result.
          this.world.probe(sprite, null, true);
     }
}
