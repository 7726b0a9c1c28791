import javax.microedition.lcdui.Graphics;

public final class GameScreen implements Drawable, Tickable {
	public int status;
	public int timer;
	public Collider collider;
	private byte phase;
	private int frame;
	private byte stageIndex;
	private boolean running;
	private boolean showHud;
	private boolean soundOn;
	private boolean vibrationOn;
	private boolean finished;
	private boolean started;
	private int[] counters;
	private int score;
	private byte lives;
	public Sprite player;
	public Sprite focus;
	private int offsetX;
	private int offsetY;
	public static int tick;
	private int[][] visitMap;
	private TextPanel m_inputPanel;
	public Stage stage;
	private TextPanel m_panel;
	private String m_text;
	private String m_keyName;
	private String[] m_messageParts;
	private byte m_recordIndex;
	private byte m_state;

	/**
	 * Advances one sprite by a tick. Pending state changes run in the same call, so a new state's
	 * entry code and its first update happen before this returns.
	 */
	private final void stepSprite(Sprite sprite, int flags) {
		sprite.stateTimer++;
		// A carrier drags the player along before its own update, unless the player is in state 11
		// or the carrier is in state 0.
		if(sprite.carriesPlayer && player.state != 11 && sprite.state != 0) {
			moveUnit(sprite, player);
			player.setPosition(player.x, player.y);
		}
		sprite.update();
		
		// keep applying pending state changes until none is left
		do {
			if(sprite.nextState != -1) {
				sprite.state = sprite.nextState;
				sprite.nextState = -1;
				sprite.stateTimer = 0;
				switch(sprite.state) {
				case 0: {
					int bits = Painter.extractBits(sprite.contact, 15, 0);
					// With no value in the low field there is nothing to do. State -1 matches no
					// handler.
					if(bits == 0) {
						sprite.state = -1;
						break;
					}
					int mask = 1 << bits;
					if(Painter.hasBits(mask, 1064)) sprite.facing[0] = 3;
					else if(Painter.hasBits(mask, 2128)) sprite.facing[0] = 4;
					else if(Painter.hasBits(mask, 258)) sprite.facing[0] = 1;
					else if(Painter.hasBits(mask, 516)) sprite.facing[0] = 2;
					// The entry code can chain straight into state 2 or 1 within this same tick.
					if(Painter.hasBits(mask, 30)) sprite.nextState = 2;
					else if(Painter.hasBits(mask, 3968)) sprite.nextState = 1;
					if(Painter.hasBits(mask, 96)) sprite.playAnimation(sprite.animation, 1);
					sprite.targets[1] = (short)Painter.extractBits(sprite.contact, 240, 4);
					break;
				}
				case 2:
					sprite.velocityX = 0;
					sprite.velocityY = 0;
					break;
				case 3: {
					int direction = 1 << sprite.facing[0];
					if(Painter.hasBits(direction, 6)) {
						int tile = sprite.x / collider.tileWidth;
						// Horizontal moves aim at the centre of a tile column. For example, with
						// tileWidth 16 and column 5 the target is 5 * 16 + 8 = 88. The cast to
						// short limits the range of targets.
						sprite.steps[0] = (Painter.hasBits(direction, 4) ? tile == sprite.tileX : tile != sprite.tileX) ? -24 : 24;
						sprite.targets[1] = (short)((Painter.hasBits(direction, 4) && sprite.steps[0] < 0 ? sprite.tileX - Painter.extractBits(sprite.contact, 240, 4) :
							!Painter.hasBits(direction, 4) && sprite.steps[0] > 0 ? sprite.tileX + Painter.extractBits(sprite.contact, 240, 4) : sprite.tileX) * collider.tileWidth + (collider.tileWidth >> 1));
						break;
					}
					// Vertical moves aim at the bottom edge of a row, matched against the sprite's
					// bottom. With tileHeight 16 and row 5 the target is 6 * 16 = 96.
					int tile = sprite.y / collider.tileHeight;
					sprite.steps[0] = (Painter.hasBits(direction, 16) ? tile == sprite.tileY : tile != sprite.tileY) ? -24 : 24;
					sprite.targets[1] = (short)(((Painter.hasBits(direction, 16) && sprite.steps[0] < 0 ? sprite.tileY - Painter.extractBits(sprite.contact, 240, 4) :
						!Painter.hasBits(direction, 16) && sprite.steps[0] > 0 ? sprite.tileY + Painter.extractBits(sprite.contact, 240, 4) : sprite.tileY) + 1) * collider.tileHeight);
					break;
				}
				case 5:
					if(sprite.facing[0] == 4) {
						sprite.setPosition(sprite.x, collider.mapHeight + collider.tileHeight);
						sprite.velocityY = -192;
					} else {
						sprite.setPosition(sprite.x, -collider.tileHeight);
						sprite.velocityY = 192;
					}
					break;
				default:
					break;
				}
			}
			switch(sprite.state) {
			case 0:
				// An emitter spawns one child every 20 ticks. The child starts just outside the
				// map, on the side chosen by its facing.
				if(sprite.stateTimer >= 20) {
					Sprite projectile;
					(projectile = sprite.spawnChild()).nextState = 5;
					if(sprite.facing[0] == 4) {
						projectile.setPosition(sprite.x, collider.mapHeight + collider.tileHeight);
					} else {
						projectile.setPosition(sprite.x, -collider.tileHeight);
					}
					collider.updateNode(projectile);
					projectile.setAnimation(sprite.animation);
					sprite.stateTimer = 0;
				}
				break;
			case 1: {
				int bits = Painter.extractBits(sprite.contact, 15, 0);
				if(bits > 7) {
					if(visitMap[sprite.targets[0]][bits - 7] == 1) sprite.nextState = 3;
					break;
				}
				// Needs both an overlap and the player's bottom resting exactly on this sprite's
				// top.
				if(Collider.overlaps(sprite, 1, player, 0, false) && sprite.y + sprite.bounds.top(0) == player.y + player.bounds.bottom(0)) {
					sprite.nextState = 4;
				}
				break;
			}
			case 2: {
				int bits = Painter.extractBits(sprite.contact, 15, 0);
				if(sprite.stateTimer >= 4 && bits <= 7) {
					sprite.nextState = 3;
					break;
				}
				if(bits > 7 && (visitMap[sprite.targets[0]][bits - 7] == 1 || sprite.x / collider.tileWidth != sprite.tileX || sprite.y / collider.tileHeight != sprite.tileY)) {
					sprite.nextState = 3;
				}
				break;
			}
			case 3: {
				int direction = 1 << sprite.facing[0];
				if(Painter.hasBits(direction, 6)) {
					// Within 12 units of the target the sprite brakes by one step per tick.
					// Farther away it speeds up, capped at ±192. Once the target is reached or
					// passed, it snaps onto it and rests in state 2.
					if(Math.abs(sprite.x - sprite.targets[1]) <= 12) sprite.velocityX -= sprite.steps[0];
					else if(Math.abs(sprite.velocityX) < 192) sprite.velocityX = Painter.clamp(sprite.velocityX + sprite.steps[0], -192, 192);
					if((sprite.velocityX < 0)? (sprite.x <= sprite.targets[1]) : (sprite.x >= sprite.targets[1])) {
						sprite.setPosition(sprite.targets[1], sprite.y);
						sprite.nextState = 2;
					}
					break;
				}
				if(Math.abs(sprite.y + sprite.bounds.bottom(0) - sprite.targets[1]) <= 12) sprite.velocityY -= sprite.steps[0];
				else if(Math.abs(sprite.velocityY) < 192) sprite.velocityY = Painter.clamp(sprite.velocityY + sprite.steps[0], -192, 192);
				if((sprite.velocityY < 0)? (sprite.y + sprite.bounds.bottom(0) <= sprite.targets[1]) : (sprite.y + sprite.bounds.bottom(0) >= sprite.targets[1])) {
					sprite.setPosition(sprite.x, sprite.targets[1] - sprite.bounds.bottom(0));
					sprite.nextState = 2;
				}
				break;
			}
			case 4:
				updatePrepareState(sprite, flags);
				break;
			case 5:
				// A child that has crossed to the far edge reports a collision for its owner.
				if((sprite.facing[0] == 4)? sprite.y < -collider.tileHeight :
			       sprite.y >= collider.mapHeight + collider.tileHeight) collider.handleCollision(sprite.owner, flags);
				break;
			default:
				break;
			}
		} while(sprite.nextState != -1);
	}

	private final void showMessage(int type) {
		String[] lines = Painter.split(Painter.loadText("/s.pak", 0), '\n');
		m_panel = new TextPanel(0, Tickable.screenWidth - (collider.tileWidth << 1) - 4, Tickable.screenHeight - collider.tileHeight * 2, -1, 0, 0, 2);
		Object pending = null;
		switch(type) {
		case 4: {
			m_state = 1;
			String text = lines[5];
			m_panel.setText(text);
			break;
		}
		default:
			break;
		}
	}

	private final int checkMenuResult() {
		// Returns 1 when the answer matches, 2 on the other key and 0 otherwise. The sprite array
		// is put back whenever the result is not 1.
		if(m_panel.isDone() && GameCanvas.isPressed(65536)) {
			final Actor[] cancel = GameCanvas.sprites;
			GameCanvas.clearSprites();
			if(Painter.compareText(m_text, m_keyName) == 1) {
				// With m_state above 1, each match is added to the saved counter. The result is 1
				// only once that counter reaches m_state.
				if(m_state > 1) {
					GameCanvas.byteValues[0][m_recordIndex]++;
					GameCanvas.saveData(0);
					final byte left = GameCanvas.byteValues[0][m_recordIndex];
					if(left < m_state) {
						m_panel.setText(new StringBuffer().append(m_messageParts[0]).append(left).append(m_messageParts[1]).append(m_state - left).append(m_messageParts[2]).toString());
						GameCanvas.sprites = cancel;
						return 0;
					}
				}
				return 1;
			}
			GameCanvas.sprites = cancel;
			return 0;
		}
		if(!GameCanvas.isPressed(131072)) return 0;
		return 2;
	}

	private final void paintMenu(Graphics g) {
		// Rounds up so that partial tiles count. A width of 170 with 16-pixel tiles gives 11.
		final int w = (Tickable.screenWidth + collider.tileWidth - 1) / collider.tileWidth;
		final int h = (Tickable.screenHeight + collider.tileHeight - 1) / collider.tileHeight;

		Painter.fillRect(g, 0, 0, Tickable.screenWidth, Tickable.screenHeight, -16617985);
		drawFrame(g, Sprite.tiles[2], Sprite.tiles[3], w - 2, h - 3, 0, 0, -12864513);
		m_panel.paint(g, collider.tileWidth + 2, collider.tileHeight);
	}

	private final void paintOverlay(Graphics g) {
		final int w = (Tickable.screenWidth + collider.tileWidth - 1) / collider.tileWidth;
		final int h = (Tickable.screenHeight + collider.tileHeight - 1) / collider.tileHeight;

		Painter.fillRect(g, 0, 0, Tickable.screenWidth, Tickable.screenHeight, -16617985);
		drawFrame(g, Sprite.tiles[2], Sprite.tiles[3], w - 2, h - 3, 0, 0, -12864513);
		// The shift binds looser than the minus, so this halves the leftover space and centres the
		// panel.
		m_inputPanel.paint(g, Tickable.screenWidth - m_inputPanel.width >> 1, Tickable.screenHeight - m_inputPanel.height >> 1);
	}
}
