import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Drawable, Tickable {
  public int stageNumber;
  public int noticeTimer;
  public int menuCursor;
  public int levelLabelTimer;
  public int phase;
  public int shopCursor;
  public Collider world;
  private byte healCountdown;
  private int energyTimer;
  private byte mode;
  private boolean paused;
  private boolean empowered;
  private boolean charging;
  private boolean skillActive;
  private boolean soundOn;
  private boolean vibrationOn;
  private boolean musicOn;
  private boolean casting;
  private boolean tutorialShown;
  private boolean shopOpen;
  private int[] highScores;
  public byte level;
  private int comboCount;
  private byte difficulty;
  public Sprite player;
  public Sprite companion;
  private int health;
  private int maxHealth;
  private int energy;
  public static int money;
  private int nextLevelExp;
  private int experience;
  private int skillGauge;
  private int magicGauge;
  private int baseDamage;
  private int empoweredDamage;
  private int shotDamage;
  private int bulletDamage;
  private int specialDamage;
  private int critChance;
  private int defense;
  private int gems;
  private boolean showSkillIcon;
  private int offsetX;
  private int offsetY;
  private boolean gateSpawned;
  private String[] labels;
  private boolean stageCleared;
  private String levelLabel;
  private String notice;
  public Font iconSheet;
  private int skillRise;
  private int leaperCount;
  private int fireballCount;
  private boolean invincible;
  private int bossX;
  private int bossY;

  // Full-screen stats panel: labels and values laid out on the tile grid.
  private final void drawStatsPanel(Graphics graphics) {
    // Rounds up so a partial tile still counts. With a 170-pixel screen and 16-pixel tiles, (170 +
    // 15) / 16 = 11.
    int tilesWide = (Tickable.screenWidth + world.tileWidth - 1) / world.tileWidth;
    int tilesHigh = (Tickable.screenHeight + world.tileHeight - 1) / world.tileHeight;
    Util.fillRect(graphics, 0, 0, Tickable.screenWidth, Tickable.screenHeight, -16617985);
    // The filled area is two tiles smaller each way than the rounded-up screen, leaving room for
    // the border images around it.
    drawFrame(graphics, Sprite.images[2], Sprite.images[3], tilesWide - 2, tilesHigh - 2, 0, 0, -12864513);
    byte tileWidth = world.tileWidth;
    byte tileHeight = world.tileHeight;
    Font font = world.templates[38].font;
    font.drawFrame(graphics, 11, tileWidth + 6, tileHeight + 4);
    Util.drawText(graphics, labels[0], -15200717, -1, Tickable.screenWidth - tileWidth * 7, tileHeight + 2, Tickable.screenWidth, Tickable.screenHeight, 0, 20);
    Util.drawText(graphics, labels[1], -15200717, -1, tileWidth + 4, (tileHeight + 2) * 2 + 5, Tickable.screenWidth, Tickable.screenHeight, 0, 20);
    Util.drawText(graphics, labels[2], -15200717, -1, tileWidth + 4, (tileHeight + 2) * 4 + 5, Tickable.screenWidth, Tickable.screenHeight, 0, 20);
    Util.drawText(graphics, labels[3], -15200717, -1, tileWidth + 4, (tileHeight + 2) * 5 + 5, Tickable.screenWidth, Tickable.screenHeight, 0, 20);
    Util.drawText(graphics, labels[4], -15200717, -1, tileWidth + 4, (tileHeight + 2) * 6 + 5, Tickable.screenWidth, Tickable.screenHeight, 0, 20);
    // Shift binds looser than subtraction, so this is (screenWidth - textWidth) / 2, which centres
    // the label. Width 176 and text 60 give x 58.
    Util.drawText(graphics, labels[5], -15200717, -1, Tickable.screenWidth - Util.textWidth(labels[5]) >> 1, (tileHeight + 2) * 7 + 5, Tickable.screenWidth, Tickable.screenHeight, 0, 20);
    Util.drawText(graphics, labels[6], -15200717, -1, tileWidth + 4, (tileHeight + 2) * 3 + 5, Tickable.screenWidth, Tickable.screenHeight, 0, 20);
    Util.drawText(graphics, labels[7], -15200717, -1, Tickable.screenWidth - tileWidth - Util.textWidth(labels[5]), (tileHeight + 2) * 4 + 5, Tickable.screenWidth, Tickable.screenHeight, 0, 20);
    Util.drawText(graphics, labels[8], -15200717, -1, Tickable.screenWidth - tileWidth - Util.textWidth(labels[5]), (tileHeight + 2) * 5 + 5, Tickable.screenWidth, Tickable.screenHeight, 0, 20);
    Util.drawText(graphics, labels[9], -15200717, -1, Tickable.screenWidth - tileWidth - Util.textWidth(labels[5]), (tileHeight + 2) * 6 + 5, Tickable.screenWidth, Tickable.screenHeight, 0, 20);
    Util.drawNumber(graphics, world.templates[37].font, 0, '0', 1, new StringBuffer().append(money).append("").toString(), Tickable.screenWidth - tileWidth * 7 + Util.textWidth(labels[0]) + 4, tileHeight + 8, 0, 0, 20);
    Util.drawNumber(graphics, world.templates[37].font, 0, '0', 1, new StringBuffer().append(health).append("").toString(), tileWidth + Util.textWidth(labels[5]) - 5, (tileHeight + 2) * 2 + 4, 0, 0, 20);
    Util.drawNumber(graphics, world.templates[37].font, 0, '0', 1, new StringBuffer().append(maxHealth).append("").toString(), tileWidth * 2 + Util.textWidth(labels[5]) + font.frameWidth(3) - 5, (tileHeight + 2) * 2 + 10, 0, 0, 20);
    Util.drawNumber(graphics, world.templates[37].font, 0, '0', 1, new StringBuffer().append(energy).append("").toString(), tileWidth + Util.textWidth(labels[5]) - 5, (tileHeight + 2) * 3 + 10, 0, 0, 20);
    Util.drawNumber(graphics, world.templates[37].font, 0, '0', 1, new StringBuffer().append(baseDamage).append("").toString(), tileWidth + Util.textWidth(labels[5]) - 5, (tileHeight + 2) * 4 + 10, 0, 0, 20);
    Util.drawNumber(graphics, world.templates[37].font, 0, '0', 1, new StringBuffer().append(shotDamage).append("").toString(), Tickable.screenWidth - tileWidth - 6, (tileHeight + 2) * 5 + 10, 0, 0, 20);
    Util.drawNumber(graphics, world.templates[37].font, 0, '0', 1, new StringBuffer().append(specialDamage).append("").toString(), Tickable.screenWidth - tileWidth - 6, (tileHeight + 2) * 4 + 10, 0, 0, 20);
    Util.drawNumber(graphics, world.templates[37].font, 0, '0', 1, new StringBuffer().append(bulletDamage).append("").toString(), tileWidth + Util.textWidth(labels[5]) - 5, (tileHeight + 2) * 5 + 10, 0, 0, 20);
    Util.drawNumber(graphics, world.templates[37].font, 0, '0', 1, new StringBuffer().append(critChance).append("").toString(), Tickable.screenWidth - tileWidth - 6, (tileHeight + 2) * 6 + 10, 0, 0, 20);
    Util.drawNumber(graphics, world.templates[37].font, 0, '0', 1, new StringBuffer().append(defense).append("").toString(), tileWidth + Util.textWidth(labels[5]) - 5, (tileHeight + 2) * 6 + 10, 0, 0, 20);
    // This is (screenWidth + frameWidth(3)) / 2, so the next-level value starts just right of the
    // separator frame drawn centred below.
    Util.drawNumber(graphics, world.templates[37].font, 0, '0', 1, new StringBuffer().append(nextLevelExp).append("").toString(), Tickable.screenWidth + font.frameWidth(3) >> 1, (tileHeight + 2) * 8 + 6, 0, 0, 20);
    // This is (screenWidth - frameWidth(3)) / 2 with the last argument 24 rather than 20, so the
    // current experience ends where the separator begins.
    Util.drawNumber(graphics, world.templates[37].font, 0, '0', 1, new StringBuffer().append(experience).append("").toString(), Tickable.screenWidth - font.frameWidth(3) >> 1, (tileHeight + 2) * 8 + 6, 0, 0, 24);
    font.drawFrame(graphics, 3, tileWidth * 2 + Util.textWidth(labels[5]) - 5, (tileHeight + 2) * 2 + 8);
    font.drawFrame(graphics, 3, Tickable.screenWidth - font.frameWidth(3) >> 1, (tileHeight + 2) * 8 + 6);
  }

  private final void drawShopLabel(Graphics graphics) {
    offsetX = world.cell.screenX - world.cell.posX;
    offsetY = world.cell.screenY - world.cell.posY;
    Util.drawText(graphics, "#进商店", -3210750, -1, 0, Tickable.screenHeight - Util.lineHeight - 2, Tickable.screenWidth, Tickable.screenHeight, 495, 17);
  }

  private void drawHud(Graphics graphics) {
    Font font = world.templates[38].font;
    font.drawFrame(graphics, 7, 61, 0);
    font.drawFrame(graphics, 4, 18, 0);
    font.drawFrame(graphics, 6, 20, 2);
    font.drawFrame(graphics, 4, 39, 0);
    font.drawFrame(graphics, 6, 41, 2);
    font.drawFrame(graphics, 4, 18, 9);
    font.drawFrame(graphics, 6, 20, 11);
    font.drawPart(graphics, 2, 41, 2, magicGauge, 2, 0);
    // Multiplying before dividing keeps the bar accurate: health 30 of 120 gives 16*30/120 = 4
    // pixels. maxHealth must be above 0 or this divides by zero.
    font.drawPart(graphics, 8, 20, 2, 16 * health / maxHealth, 2, 0);
    if (skillActive) {
      offsetX = world.cell.screenX - world.cell.posX;
      offsetY = world.cell.screenY - world.cell.posY;
      skillRise++;
      // The gauge loses 3 per drawn frame, and the end check only matches exactly 1. So the start
      // value minus 1 must be a multiple of 3: 16 drains 13, 10, 7, 4, 1. A start of 15 drains 12,
      // 9, 6, 3, 0 and never ends the skill.
      font.drawPart(graphics, 5, 20, 11, skillGauge -= 3, 2, 0);
      // icon floats upwards above the player while the gauge drains
      font.drawFrame(graphics, 9, offsetX + player.x - (font.frameWidth(9) >> 1), offsetY + player.y + player.frames.getOffsetY(0) - font.frameHeight(9) - skillRise);
      if (skillGauge == 1) {
        showSkillIcon = false;
        spawnChild(world.templates[29], world.cell.posX + 7, world.cell.posY + 10, 7, 0, 0);
      }
    } else {
      skillRise = 0;
      font.drawPart(graphics, 5, 20, 11, skillGauge, 2, 0);
    }
    if (showSkillIcon) {
      font.drawFrame(graphics, !charging && !casting || empowered ? 11 : 12, 0, !charging && !casting || empowered ? 1 : 0);
    }
    Util.drawNumber(
      graphics,
      world.templates[37].font,
      0,
      '0',
      1,
      new StringBuffer().append(money).append("").toString(),
      39,
      7,
      0,
      0,
      20
    );
    Util.drawNumber(
      graphics,
      world.templates[37].font,
      0,
      '0',
      1,
      new StringBuffer().append(gems).append("").toString(),
      76,
      0,
      0,
      0,
      20
    );
    // State 11 is the one applyDamage sets on death, so the stage-clear text is hidden once the
    // player has died.
    if ((player.state != 11) && stageCleared) {
      Util.drawText(graphics, "恭喜通关", -3210750, -1, 0, (Tickable.screenHeight >> 1) - Util.lineHeight - 2, Tickable.screenWidth, Tickable.screenHeight, 0, 17);
    }
    if (levelLabel != null) {
      levelLabelTimer++;
      Util.drawText(
        graphics,
        new StringBuffer()
          .append(Integer.toString(level + 1))
          .append("级")
          .append(" ")
          .append(levelLabel)
          .toString(),
        -3210750,
        -1,
        3,
        18,
        MainCanvas.screenWidth,
        MainCanvas.screenHeight,
        -32768,
        20
      );
    }
    // This sits outside the block above, so the label clears on the frame after the timer passes
    // 30. Whoever sets levelLabel has to zero levelLabelTimer, or it vanishes at once. The same
    // holds for notice and noticeTimer.
    if (levelLabelTimer > 30) levelLabel = null;
    if (notice != null) {
      noticeTimer++;
      Util.drawText(graphics, notice, -3210750, -1, -3, 18, Tickable.screenWidth, Tickable.screenHeight, -32768, 24);
    }
    if (noticeTimer > 30) notice = null;
  }

  // Border around a filled area: edges come from one image, corners from the other.
  private final void drawFrame(Graphics graphics, Image edge, Image corner, int cols, int rows, int dx, int dy, int color) {
    int w1 = cols * world.tileWidth;
    int h1 = rows * world.tileHeight;
    int aw = edge.getWidth();
    int ah = edge.getHeight();
    int bw = corner.getWidth();
    int bh = corner.getHeight();
    Util.fillRect(graphics, dx + aw, dy + ah, w1, h1, color);
    Util.drawImage(graphics, edge, dx + w1 + aw, dy + ah, aw, h1, 0);
    // One edge image serves all four sides, told apart only by the last argument.
    Util.drawImage(graphics, edge, dx, dy + ah, aw, h1, 2);
    Util.drawImage(graphics, edge, dx + aw, dy, w1, ah, 6);
    Util.drawImage(graphics, edge, dx + aw, dy + h1 + ah, w1, ah, 5);
    Util.drawImage(graphics, corner, dx + w1 + aw, dy, bw, bh, 0);
    Util.drawImage(graphics, corner, dx, dy, bw, bh, 2);
    Util.drawImage(graphics, corner, dx + aw + w1, dy + h1 + bh, bw, bh, 5);
    Util.drawImage(graphics, corner, dx, dy + h1 + bh, bw, bh, 4);
  }

  private Sprite spawnFromData(short[] data) {
    // Entry layout: [0] template index, [1] tile column, [2] tile row, [3] stat or animation for
    // some types, [4] subtype.
    Sprite sp = world.templates[data[0]].copy();
    sp.tileX = data[1];
    sp.tileY = data[2];
    // Centres the sprite on its tile horizontally and rests the bottom of frame 0 on the tile's
    // lower edge. Column 2 with 16-pixel tiles gives x = 32 + 8 = 40.
    sp.setPosition(
      (sp.tileX * world.tileWidth) + (world.tileWidth >> 1),
      ((sp.tileY + 1) * world.tileHeight) - (sp.frames.getOffsetY(0) + sp.frames.getExtent(0))
    );
    if ((sp.group == 5) && (sp.x < player.x)) sp.applyMode(2);
    if ((sp.type == 2) || (sp.type == 3) || (sp.type == 6) || (sp.type == 5)) sp.stats[0] = data[3];
    sp.subtype = (byte) data[4];
    world.registerSprite(sp.group, sp);
    if (sp.type == 6) sp.setAnimation(data[3]);
    if (sp.type == 39) sp.setAnimation(sp.subtype);
    if ((sp.type == 33) && (sp.subtype == 1)) {
      gateSpawned = true;
      sp.setPosition(world.tileWidth >> 1, world.tilesX - world.tileHeight);
    }
    if (sp.type == 26) {
      bossX = sp.x;
      bossY = sp.y;
    }
    return sp;
  }

  // Spawns every entry whose tile is not already occupied by a sprite of the same group.
  private void spawnAllFromData(short[][] data) {
    for (int i = data.length - 1; i >= 0; i--) {
      short[] entry = data[i];
      // Template 0 marks an unused entry and is skipped.
      if (entry[0] != 0) {
        boolean canAdd = true;
        byte group = world.templates[entry[0]].group;
        // spawnFromData registers each sprite straight away, so a repeated tile later in the same
        // array is also found here and skipped. Calling this again respawns only what is gone.
        for (int j = world.spriteLists[group].length; --j >= 0; ) {
          Sprite sp = world.spriteLists[group][j];
          if ((sp.tileX == entry[1]) && (sp.tileY == entry[2])) {
            canAdd = false;
            break;
          }
        }
        if (canAdd) spawnFromData(entry);
      }
    }
  }

  private final void updateAttacks() {
    int i = world.spriteLists[5].length;
    while (--i >= 0) {
      Sprite sp = world.spriteLists[5][i];
      // States 4 and 5 are excluded so an enemy already being hit or finished is not hit again.
      if (
        (hasFlag(player, 32768) || invincible) &&
        Collider.overlaps(sp, (sp.type != 23 && sp.type != 19) ? 0 : 1, player, 1, false) &&
        (sp.state != 4) &&
        (sp.state != 5)
      ) {
        sp.nextState = 4;
        short[] hit = midpoint(sp, 0, player, 1);
        spawnChild(world.templates[29], hit[0], hit[1], 2, 0, 0);
        // A crit doubles damage by a left shift: 25 becomes 50.
        boolean crit = Util.randomInt(0, 100) <= critChance;
        player.values[4] = crit ? (specialDamage << 1) : specialDamage;
        sp.stats[1] -= player.values[4];
        addPopup(sp, player.values[4], crit ? 1 : 0);
      }
      if (hasFlag(player, 16384) && Collider.overlaps(sp, 1, player, 2, false)) {
        boolean crit = Util.randomInt(0, 100) <= critChance;
        // Damage priority: empowered beats state 5, and state 5 beats base damage.
        player.values[4] =
          crit
            ? ((empowered ? empoweredDamage : (player.state == 5) ? specialDamage : baseDamage) << 1)
            : (empowered ? empoweredDamage : (player.state == 5) ? specialDamage : baseDamage);
        sp.nextState = 4;
        short[] hit = midpoint(sp, 1, player, 2);
        spawnChild(world.templates[29], hit[0], hit[1], 2, 0, 0);
        sp.stats[1] -= player.values[4];
        if (sp.stats[1] <= 0) {
          // A kill bounces the player up by -528 unless in state 5, which keeps its current
          // vertical speed. States 12, 8 and 16 are never bounced.
          if ((player.state != 12) && (player.state != 8) && (player.state != 16)) player.velocityY = (player.state == 5) ? player.velocityY : -528;
        } else {
          // A hit that leaves the enemy alive ends state 5 by dropping to state 3.
          if (player.state == 5) player.nextState = 3;
          if ((player.state != 12) && (player.state != 8) && (player.state != 16)) player.velocityY = -528;
        }
        addPopup(sp, player.values[4], crit ? 1 : 0);
      } else if (
        Collider.overlaps(sp, 2, player, 1, false) &&
        hasFlag(player, 512) &&
        (healCountdown == 0) &&
        !invincible
      ) applyDamage(sp.stats[2]);
    }
    i = world.spriteLists[2].length;
    while (--i >= 0) {
      Sprite sp = world.spriteLists[2][i];
      if ((sp.type == 9) && Collider.overlaps(sp, 0, player, 0, false) && (sp.state == 0)) {
        // The grab only takes in states 3, 4 and 16. It snaps the player to frame 6's offset and
        // stops all motion.
        if ((player.state == 3) || (player.state == 4) || (player.state == 16)) {
          player.nextState = 8;
          sp.nextState = 2;
          player.setPosition(sp.x - player.frames.getOffsetX(6), sp.y - player.frames.getOffsetY(6));
          player.velocityX = 0;
          player.velocityY = 0;
        }
      }
      if (sp.type == 12) {
        if (Collider.overlaps(sp, 0, player, 7, false) && !empowered && !isPathClearCached(player)) {
          if (player.state != 23) player.nextState = 23;
          sp.state = 1;
        }
        if ((sp.state == 1) && (player.counter >= 2)) {
          world.updateEntity(sp);
          world.highlightColumns(sp.tileX, sp.tileY);
        }
      }
    }
    i = world.spriteLists[9].length;
    while (--i >= 0) {
      Sprite bullet = world.spriteLists[9][i];
      int j = world.spriteLists[2].length;
      while (--j >= 0) {
        Sprite target = world.spriteLists[2][j];
        if ((bullet.type == 32) && (target.type == 10) && Collider.overlaps(bullet, 0, target, 0, false)) {
          // Horizontal motion stops only on an upper-box overlap while the target is not rising.
          // Every overlap launches it upward.
          if (Collider.overlaps(bullet, 0, target, 1, false) && (target.velocityY >= 0)) target.velocityX = 0;
          target.velocityY = -240;
        }
      }
      j = world.spriteLists[5].length;
      while (--j >= 0) {
        Sprite target = world.spriteLists[5][j];
        // Unlike shots, bullets skip only state 5, so a target already in state 4 keeps taking
        // bullet damage.
        if ((bullet.type == 32) && Collider.overlaps(bullet, 0, target, 1, false) && (target.state != 5)) {
          boolean crit = Util.randomInt(0, 100) <= critChance;
          target.nextState = 4;
          target.velocityY = -240;
          target.stats[1] -= crit ? (bulletDamage << 1) : bulletDamage;
          addPopup(target, crit ? (bulletDamage << 1) : bulletDamage, crit ? 1 : 0);
        }
      }
    }
    i = world.spriteLists[4].length;
    while (--i >= 0) {
      Sprite shot = world.spriteLists[4][i];
      int j = world.spriteLists[5].length;
      while (--j >= 0) {
        Sprite target = world.spriteLists[5][j];
        if (
          (target.state != 4) && (target.state != 5) &&
          Collider.overlaps(shot, 0, target, (target.type == 18) ? 2 : 1, false)
        ) {
          // Only target states are checked and the loop does not stop, so one shot can still hit
          // every overlapping target on the same frame it is marked for state 5.
          shot.nextState = 5;
          target.nextState = 4;
          boolean crit = Util.randomInt(0, 100) <= critChance;
          target.stats[1] -= crit ? (shotDamage << 1) : shotDamage;
          addPopup(target, crit ? (shotDamage << 1) : shotDamage, crit ? 1 : 0);
        }
      }
    }
    i = world.spriteLists[6].length;
    while (--i >= 0) {
      Sprite sp = world.spriteLists[6][i];
      if (
        Collider.overlaps(sp, 0, player, 1, false) &&
        (sp.hitCount != 4) &&
        hasFlag(player, 512) &&
        (healCountdown == 0) &&
        !hasFlag(player, 32768) &&
        !invincible
      ) {
        short[] hit = midpoint(sp, 0, player, 1);
        spawnChild(world.templates[29], hit[0], hit[1], 3, 0, 0);
        // In state 27 a hit costs health and sets a shorter 20-frame guard. It never sets state
        // 11, so health can sit at 0 here without the death state.
        if (player.state == 27) {
          health -= sp.stats[2];
          healCountdown = 20;
          if (health <= 0) health = 0;
        } else applyDamage(sp.stats[2]);
        world.updateEntity(sp);
      }
    }
  }

  /**
   * A killing hit clamps health to 0 and returns before the 40-frame guard is set. State 22 keeps
   * running through a non-fatal hit instead of switching to the hurt state 10.
   */
  private final void applyDamage(int damage) {
    health -= damage;
    if (health <= 0) {
      player.nextState = 11;
      health = 0;
      return;
    }
    healCountdown = 40;
    if (player.state != 22) player.nextState = 10;
  }

  private final void resetStats() {
    health = maxHealth;
    energy = 100;
    // With energy 100 this is (100 / 5) * 15 = 300.
    energyTimer = (energy / 5) * 15;
    player.nextState = 28;
    MainCanvas.startTransition();
    phase = 3;
    invincible = false;
    MainCanvas.queueScreen(1);
  }

  private final void updateActors() {
    int count19 = 0, count1 = 0;
    for (int layer = 9; layer >= 0; layer--) {
      Sprite[] list = world.spriteLists[layer];
      for (int j = list.length - 1; j >= 0; j--) {
        Sprite sp = list[j];
        // Group 3 sprites update without going through handleCollision at all.
        if ((sp.group == 3) || !handleCollision(sp, j)) {
          switch (sp.type) {
            case 0: updateBasic(sp); break;
            case 1: count1++; updateEntity(sp); break;
            case 2: updateChase(sp, j); break;
            case 3: updatePatrol(sp); break;
            case 4: updateSlotTrigger(sp, j); break;
            case 5: updateAwaitingTrigger(sp); break;
            case 6: stepSprite(sp, j); break;
            case 7: updateTriggerZone(sp); break;
            case 8: updateLevelIntro(sp); break;
            case 9: updateWaiting(sp); break;
            case 10: runAiStep(sp, j); break;
            case 11: updatePlayerMovement(sp); break;
            case 13: runGuardState(sp, j); break;
            case 14: runCrouchAttack(sp, j); break;
            case 15: runThrowState(sp); break;
            case 16: runDashState(sp, j); break;
            case 17: stepWalking(sp, j); break;
            case 18: runBlockState(sp, j); break;
            case 19: count19++; runLeapState(sp, j); break;
            case 20: runFallState(sp, j); break;
            case 21: runRetreatState(sp, j); break;
            case 22: runSpecialState(sp, j); break;
            case 23: runDeadState(sp, j); break;
            case 24: updateDamageTimer(sp, j); break;
            case 25: updateStanding(sp, j); break;
            case 26: updateBoss(sp, j); break;
            case 27: updateRetreat(sp, j); break;
            case 28: updateCharging(sp, j); break;
            default: break;
          }
        }
      }
    }
    // These counts are rebuilt from scratch every frame. Attacks and the wave update run only
    // after every sprite has moved.
    leaperCount = count19;
    fireballCount = count1;
    updateAttacks();
    updateWave();
  }

  private final void updateEntity(Sprite sp) {
    sp.age++;
    int flags = world.computeFlags(sp, null, false);
    spawnChild(world.templates[29], sp.x, sp.y, 5, 0, 0);
    // This repeats within one frame until no state is pending, so a state change takes effect on
    // the same tick.
    while (true) {
      if (consumePendingState(sp)) {
        switch (sp.state) {
          case 1: sp.velocityY = -468; setHorizontalSpeed(sp, 528); break;
          case 5: spawnChild(world.templates[29], sp.x, sp.y, 4, 0, 0); world.updateEntity(sp); break;
        }
      }
      switch (sp.state) {
        case 1:
          if (sp.age > 0) sp.nextState = 0;
          break;
        case 0:
          sp.tick();
          // Gravity adds 168 per tick. A blocking flag in mask 57 or a running state bounces the
          // sprite; mask 6 or zero horizontal speed ends it in state 5.
          sp.velocityY += 168;
          if (((flags & 57) != 0) || isRunningState(sp)) {
            sp.nextState = 1;
          } else if (((flags & 6) != 0) || (sp.velocityX == 0)) sp.nextState = 5;
          break;
      }
      if (sp.nextState == -1) break;
    }
    if (world.cell.isBlocked(sp)) world.updateEntity(sp);
  }

  private final void spawnItemAt(int x, int y) {
    Sprite sp = world.templates[1].copy();
    world.updateNode(sp);
    sp.setPosition(x, y);
    if (sp.dir != player.dir) sp.applyMode(2);
    setHorizontalSpeed(sp, 528);
  }

  private final void spawnProjectile(Sprite template, Sprite owner, int x, int y, int animation, int speed, int vy, int nextState) {
    Sprite sp = template.copy();
    world.updateNode(sp);
    sp.setPosition(x, y);
    if (sp.dir != owner.dir) sp.applyMode(2);
    // Projectiles deal two thirds of the owner's stat, truncated: 30 gives 20, and 1 gives 0.
    sp.stats[2] = (short) ((owner.stats[2] * 2) / 3);
    setHorizontalSpeed(sp, speed);
    sp.velocityY = vy;
    sp.nextState = (byte) nextState;
    sp.setAnimation(animation);
  }

  private final void spawnEffect(int x, int y, byte type, int value, int nextState) {
    Sprite sp = world.templates[10].copy();
    world.updateNode(sp);
    sp.subtype = type;
    sp.nextState = (byte) nextState;
    sp.setAnimation(type);
    sp.values[0] = value;
    sp.setPosition(x, y);
  }

  // True when the tiles one step behind the sprite, one and two rows down, are both empty.
  private final boolean isPathClear(Sprite sp, int dir) {
    int dx = (sp.dir == 2) ? -1 : 1;
    // Only the low four bits of a tile value decide emptiness. The move is also refused when dir
    // equals -dx.
    if (((getTile(sp.x - (dx * world.tileWidth), sp.y + (world.tileHeight << 1)) & 15) == 0)
        && ((getTile(sp.x - (dx * world.tileWidth), sp.y + world.tileHeight) & 15) == 0) && (dir != -dx)) {
      return true;
    }
    return false;
  }

}
