import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas implements Runnable {

	// The level: '#' is a wall, '.' free ground.
	static final String LEVEL[] = {
		"####################",
		"#..................#",
		"#..................#",
		"#..................#",
		"#...####...........#",
		"#......#...........#",
		"#......#...........#",
		"#..................#",
		"#..................#",
		"#.........#####....#",
		"#..................#",
		"#..................#",
		"#..................#",
		"#..................#",
		"#....##............#",
		"#..................#",
		"#..................#",
		"#..................#",
		"#..................#",
		"####################"
	};
	// Rows of text a box shows at once.
	static final int BOX_ROWS = 3;

	// ---- Sprites 0 hero, 1 enemy, 2 talker, 3 walker, 4 trader ----
	// {image id of the map sheet, image id of the battle sheet}
	byte animTables[][] = {{2, 3}, {4, 5}, {6, 6}, {7, 7}, {8, 8}};
	// Map frame height per sprite; battle frame height and battle width of the battle sprites.
	byte spriteMetrics[][] = {{24, 24, 24, 24, 24}, {48, 48}, {40, 40}};
	byte spriteWidthTable[][] = new byte[5][];
	byte spriteOffsetTable[][] = new byte[5][];
	short spriteHeightTable[][] = new short[5][];
	// Battle frames 0 stand, 1 hurt, 2 strike, 3 spell: state 0 stand, 1 hurt, 2 sword, 3 spell.
	byte animAltTable[][] = {
		{1, 0, 6, 1, 1, 1, 1, 1, 1, 7, 2, 2, 2, 2, 2, 2, 2, 6, 3, 3, 3, 3, 3, 3},
		{1, 0, 6, 1, 1, 1, 1, 1, 1, 7, 2, 2, 2, 2, 2, 2, 2}
	};
	byte actionRangeTable[][][] = {{{1, 3, 40}, {0, 0, 0}}, {{1, 3, 40}}};
	byte shadowOffsetTable[][] = new byte[2][];
	byte shadowXTable[][] = new byte[2][];
	short shadowWidthTable[][] = new short[2][];
	// The hero's spell (state 3) shows effect 1, then 2, per frame.
	byte frameMaps[][][] = {{null, null, null, {0, 1, 1, 2, 2, 0}}};
	// Per effect: image ids, x, y.
	short iconLayout[][][] = {{{}, {9}, {9, 9}}, {{}, {120}, {110, 130}}, {{}, {110}, {100, 115}}};
	Image uiImages[] = new Image[62];

	// ---- The world ----
	Actor player2;
	Actor actors[];
	MapLayer sprite;
	MapLayer topLayer;
	byte walkMap[][];
	boolean walkMapLocked;
	int screenWidth, screenHeight, viewHeight, altViewHeight;
	boolean useAltView;
	int frameTick;
	Random rng = new Random();
	// The walker (typeId 2) and its waypoints.
	short tileData[] = {2};
	short pathXs[][] = {{12, 16, 16}};
	short pathYs[][] = {{2, 2, 6}};
	// Talk per tileIndex: two sets, each line led by its speaker, A the one talked to, B the hero.
	String stringTable[] = {
		"A\u5e74\u8f7b\u4eba\uff0c\u6751\u5916\u5c71\u72fc\u6a2a\u884c\uff0c\u51fa\u95e8\u8981\u5c0f\u5fc3\u3002/B\u591a\u8c22\u6751\u957f\u63d0\u9192\u3002#A\u4e1c\u8fb9\u7684\u5546\u4eba\u90a3\u91cc\u53ef\u4ee5\u4e70\u5230\u8349\u836f\u3002/B\u77e5\u9053\u4e86\u3002",
		"A\u780d\u67f4\u53ef\u771f\u7d2f\u554a\u3002/B\u5927\u53d4\u8f9b\u82e6\u4e86\u3002#A\u5c71\u91cc\u7684\u72fc\u8d8a\u6765\u8d8a\u591a\u4e86\u3002"
	};

	// ---- Scenes: 0 map, 1 battle, 8 talk, 11 trade ----
	int sceneId;
	String dialogText = "";
	boolean gameOverFlag;
	int soundId, eventFlag, lastLevelIndex;
	byte levelVisited[];
	// The black cover: ticks left, its height, ticks in all.
	int fadeOut, fadeCam, fadeDone;
	// The hero's pick, 2 sword or 3 spell, and the turn: 0 the hero's, 1 his action, 2 the enemy's.
	int battleChoice = 2, battleTurn;
	volatile boolean loading;
	// The last key pressed and released, acted on at the start of the next tick.
	volatile int keyDown, keyUp;

	// ---- Talk and quests ----
	String shopLines[][];
	int shopIndexes[];
	int shopPage, shopRow;
	// Per quest: giver, prerequisite quest, target, item needed, reward, item taken.
	short mapData[][] = {{1, 2}, {-1, 0}, {1, 2}, {0, 1}, {2, 3}, {0, 1}};
	int partyFlags[][];
	// Per quest: the offer, in progress and done talk, and their speakers (0 the one talked to).
	String shopDialogTable[][][][] = {
		parseStringTable("\u6211\u75c5\u4e86\uff0c\u4f60\u80fd\u5e2e\u6211\u627e\u4e00\u682a\u8349\u836f\u5417\uff1f/\u597d\uff0c\u6211\u8fd9\u5c31\u53bb\u3002#\u8349\u836f\u627e\u5230\u4e86\u5417\uff1f#\u8fd9\u6b63\u662f\u6211\u8981\u7684\u8349\u836f\uff01\u8fd9\u4e2a\u62a4\u8eab\u7b26\u9001\u7ed9\u4f60\u3002/\u591a\u8c22\u6751\u957f\uff01", 11),
		parseStringTable("\u542c\u8bf4\u4f60\u5e2e\u4e86\u6751\u957f\u3002\u80fd\u7ed9\u6211\u5e26\u4e00\u9897\u72fc\u7259\u5417\uff1f/\u5305\u5728\u6211\u8eab\u4e0a\u3002#\u72fc\u7259\u5e26\u6765\u4e86\u5417\uff1f#\u597d\u7ed3\u5b9e\u7684\u72fc\u7259\uff01\u8fd9\u5757\u7389\u4f69\u5f52\u4f60\u4e86\u3002/\u8c22\u8c22\u5927\u53d4\uff01", 11)
	};
	int shopIndexTable[][][] = {{{0, 1}, {0}, {0, 1}}, {{0, 1}, {0}, {0, 1}}};
	int talkerIndex;

	// ---- Items and trade ----
	String itemNames[] = {"\u8349\u836f", "\u72fc\u7259", "\u62a4\u8eab\u7b26", "\u7389\u4f69"};
	// Per item: price, -, -, armour, guard.
	short itemStats[][] = {{20, 0, 0, 0, 0}, {15, 0, 0, 0, 0}, {60, 0, 0, 0, 0}, {80, 0, 0, 0, 0}};
	int weaponIndex = -1, armorIndex = -1, accessoryIndex = -1;
	short inventory[] = new short[8];
	int coins;
	// Per trader: the goods, then its typeId.
	byte npcTable[][] = {{0, 2, 3}};
	byte tradeItems[];
	int dialogPos, dialogLine;
	boolean dialogDone;
	// Per enemy sprite: the drops; 36 is 5 coins.
	byte itemDropTable[][] = {{1, 1, 36}};

	GameScreen() {
		screenWidth = getWidth();
		screenHeight = viewHeight = altViewHeight = getHeight();
		for (int i = 0; i < uiImages.length; i++) {
			try {
				uiImages[i] = Image.createImage("/" + i + ".png");
			} catch (IOException e) {
				// No art has this id.
			}
		}
		byte mapFrames[] = {12, 8, 4, 12, 4};
		for (int s = 0; s < mapFrames.length; s++) {
			frames(spriteWidthTable, spriteOffsetTable, spriteHeightTable, s, mapFrames[s], 16);
		}
		frames(shadowOffsetTable, shadowXTable, shadowWidthTable, 0, 4, 40);
		frames(shadowOffsetTable, shadowXTable, shadowWidthTable, 1, 3, 40);
		loading = true;
		new LevelLoader(this).start();
	}

	// Frames of one width side by side in the sheet, each anchored at its middle.
	static void frames(byte widths[][], byte anchors[][], short xs[][], int sprite, int count, int width) {
		widths[sprite] = new byte[count];
		anchors[sprite] = new byte[count];
		xs[sprite] = new short[count];
		for (int k = 0; k < count; k++) {
			widths[sprite][k] = (byte) width;
			anchors[sprite][k] = (byte) (width / 2);
			xs[sprite][k] = (short) (k * width);
		}
	}

	static class LevelLoader extends Thread {
		private final GameScreen gameScreen;

		LevelLoader(final GameScreen gameScreen) {
			this.gameScreen = gameScreen;
		}

		public void run() {
			// Runs loadLevel on this thread, not on the thread that started it.
			this.gameScreen.loadLevel();
		}
	}

	void loadLevel() {
		int rows = LEVEL.length, cols = LEVEL[0].length();
		walkMap = new byte[rows][cols];
		byte ground[][] = new byte[rows][cols], top[][] = new byte[rows][cols];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				if (LEVEL[r].charAt(c) == '#') {
					walkMap[r][c] = top[r][c] = 1;
				}
				ground[r][c] = (byte) (1 + walkMap[r][c]);
			}
		}
		sprite = new MapLayer(ground, uiImages[0]);
		topLayer = new MapLayer(top, uiImages[1]);
		walkMapLocked = false;
		coins = 50;
		for (int i = 0; i < inventory.length; i++) {
			inventory[i] = -1;
		}
		partyFlags = null;
		dialogText = "";
		gameOverFlag = false;
		sceneId = 0;
		// Actor(world, name, typeId, kind, sprite, level, tileX, tileY, facing, tileIndex)
		player2 = new Actor(this, GameText.nameList[0], 0, 0, 0, 1, 2, 2, 1, 0);
		actors = new Actor[]{
			player2,
			new Actor(this, GameText.nameList[2], 1, 3, 2, 1, 5, 2, 1, 0),
			new Actor(this, GameText.nameList[3], 2, 2, 3, 1, 12, 2, 1, 1),
			new Actor(this, null, 3, 5, 4, 1, 3, 8, 1, 0),
			new Actor(this, null, 4, 1, 1, 1, 5, 12, 2, 0),
			new Actor(this, null, 5, 1, 1, 1, 14, 14, 0, 0)
		};
		loading = false;
	}

	public void run() {
		while (true) {
			long start = System.currentTimeMillis();
			if (!loading) {
				tick();
			}
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(Math.max(10, 80 - (System.currentTimeMillis() - start)));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected void keyPressed(int keyCode) {
		keyDown = keyCode;
	}

	protected void keyReleased(int keyCode) {
		keyUp = keyCode;
	}

	synchronized void tick() {
		frameTick++;
		int down = keyDown, up = keyUp;
		keyDown = keyUp = 0;
		if (down != 0) {
			pressKey(down);
		}
		if (loading) {
			return;
		}
		if (up != 0) {
			player2.resetAction();
		}
		if (fadeOut > 0) {
			fadeCam = screenHeight * --fadeOut / fadeDone;
		}
		if (sceneId == 0) {
			player2.tick();
			player2.updateCamera(player2.posX, player2.posY);
			sprite.scrollX = topLayer.scrollX = player2.offsetX;
			sprite.scrollY = topLayer.scrollY = player2.offsetY;
			for (int i = 0; i < actors.length; i++) {
				actors[i].update();
			}
		} else if (sceneId == 1) {
			Actor enemy = player2.player;
			if (battleTurn > 0 && player2.currentState == 0 && enemy.currentState == 0) {
				if (battleTurn == 1 && !enemy.hidden) {
					enemy.setFacing(2);
					battleTurn = 2;
				} else {
					battleTurn = 0;
				}
			}
			player2.update();
			enemy.update();
		}
	}

	void pressKey(int code) {
		boolean up = code == -1 || code == KEY_NUM2, down = code == -2 || code == KEY_NUM8;
		boolean fire = code == -5 || code == KEY_NUM5;
		if (dialogText.length() > 0) {
			dialogText = "";
			if (gameOverFlag) {
				loading = true;
				new LevelLoader(this).start();
			} else if (player2.inBattle) {
				endBattle();
			}
		} else if (sceneId == 0) {
			player2.setAction(code);
		} else if (sceneId == 8) {
			shopRow += BOX_ROWS;
			if (shopRow >= shopLines[shopPage].length) {
				shopRow = 0;
				if (++shopPage == shopLines.length) {
					sceneId = 0;
				}
			}
		} else if (sceneId == 11) {
			if (up || down) {
				dialogPos = (dialogPos + (up ? tradeItems.length - 1 : 1)) % tradeItems.length;
			} else if (fire) {
				addItem(tradeItems[dialogPos], true);
			} else {
				sceneId = 0;
			}
		} else if (sceneId == 1 && battleTurn == 0) {
			if (code == -3 || code == KEY_NUM4) {
				battleChoice = 2;
			} else if (code == -4 || code == KEY_NUM6) {
				battleChoice = 3;
			} else if (fire && player2.currentState == 0 && player2.player.currentState == 0) {
				player2.setFacing(battleChoice);
				battleTurn = 1;
			}
		}
	}

	void startTransition(int scene, int ticks) {
		sceneId = scene;
		fadeOut = fadeDone = ticks;
		fadeCam = screenHeight;
	}

	// Ends the battle: the hero takes his map frames again and the map returns.
	void endBattle() {
		player2.inBattle = false;
		player2.setFacing(player2.facing);
		battleTurn = 0;
		sceneId = 0;
	}

	int findItemIndex(int id) {
		for (int i = 0; i < inventory.length; i++) {
			if (inventory[i] == id) {
				return i;
			}
		}
		return -1;
	}

	void addItem(int id, boolean buy) {
		int slot = findItemIndex(-1);
		if (slot == -1 || buy && coins < itemStats[id][0]) {
			return;
		}
		if (buy) {
			coins -= itemStats[id][0];
		}
		inventory[slot] = (short) id;
	}

	// Mode 2, the only one used, gives the slot's item away.
	void adjustItem(int slot, int mode) {
		if (slot != -1 && mode == 2) {
			inventory[slot] = -1;
		}
	}

	// Sets split at '#', lines at '/', each line cut into rows of width chars.
	String[][][] parseStringTable(String text, int width) {
		String sets[] = split(text, '#');
		String table[][][] = new String[sets.length][][];
		for (int i = 0; i < sets.length; i++) {
			String lines[] = split(sets[i], '/');
			table[i] = new String[lines.length][];
			for (int j = 0; j < lines.length; j++) {
				int length = lines[j].length();
				table[i][j] = new String[(length + width - 1) / width];
				for (int k = 0; k < table[i][j].length; k++) {
					table[i][j][k] = lines[j].substring(k * width, Math.min(length, (k + 1) * width));
				}
			}
		}
		return table;
	}

	// The pieces between separators; a trailing separator makes no empty piece.
	static String[] split(String text, char separator) {
		Vector pieces = new Vector();
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == separator) {
				pieces.addElement(text.substring(start, i));
				start = i + 1;
			}
		}
		if (start < text.length()) {
			pieces.addElement(text.substring(start));
		}
		String result[] = new String[pieces.size()];
		pieces.copyInto(result);
		return result;
	}

	static void drawImageClipped(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h) {
		g.setClip(x, y, w, h);
		g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
	}

	void drawOutlinedString(String s, int color, int outline, Graphics g, int x, int y, int anchor) {
		g.setColor(outline);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	// A box at the foot of the screen: the title, then BOX_ROWS rows of the lines, from row first.
	void drawBox(Graphics g, String title, String lines[][], int first) {
		int h = Font.getDefaultFont().getHeight();
		int y = screenHeight - (BOX_ROWS + 1) * h - 8;
		g.setColor(0x203050);
		g.fillRect(2, y, screenWidth - 4, screenHeight - y - 2);
		g.setColor(0xffffff);
		g.drawRect(2, y, screenWidth - 5, screenHeight - y - 3);
		y += 4;
		if (title != null) {
			drawOutlinedString(title, 0xffff00, 0, g, 6, y, Graphics.TOP | Graphics.LEFT);
			y += h;
		}
		g.setColor(0xffffff);
		for (int i = 0, n = 0; i < lines.length; i++) {
			for (int j = 0; j < lines[i].length; j++, n++) {
				if (n >= first && n < first + BOX_ROWS) {
					g.drawString(lines[i][j], 6, y + (n - first) * h, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	protected synchronized void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(sceneId == 1 ? 0x98a878 : 0xe8e0c0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (loading) {
			drawOutlinedString("\u8f7d\u5165\u4e2d\u2026\u2026", 0xffffff, 0, g, screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		if (sceneId == 1) {
			Actor enemy = player2.player;
			player2.draw(g);
			enemy.draw(g);
			g.setClip(0, 0, screenWidth, screenHeight);
			drawOutlinedString(player2.name + " " + Math.max(0, player2.hp), 0xffffff, 0, g, 4, 4, Graphics.TOP | Graphics.LEFT);
			drawOutlinedString(enemy.name + " " + Math.max(0, enemy.hp), 0xffffff, 0, g, screenWidth - 4, 4, Graphics.TOP | Graphics.RIGHT);
			String choice = battleChoice == 2 ? "\u3010\u5251\u3011  \u6cd5\u672f" : "\u5251  \u3010\u6cd5\u672f\u3011";
			drawOutlinedString(choice, battleTurn == 0 ? 0xffff00 : 0x808080, 0, g, screenWidth / 2, screenHeight - 20, Graphics.TOP | Graphics.HCENTER);
		} else {
			sprite.paint(g);
			for (int i = 0; i < actors.length; i++) {
				actors[i].draw(g);
			}
			topLayer.paint(g);
			g.setClip(0, 0, screenWidth, screenHeight);
			if (sceneId == 8) {
				String speaker = shopIndexes[shopPage] == 0 ? player2.partner.name : player2.name;
				drawBox(g, speaker, new String[][]{shopLines[shopPage]}, shopRow);
			} else if (sceneId == 11) {
				String goods[][] = new String[tradeItems.length][1];
				for (int i = 0; i < goods.length; i++) {
					goods[i][0] = (i == dialogPos ? "> " : "   ") + itemNames[tradeItems[i]] + " " + itemStats[tradeItems[i]][0];
				}
				drawBox(g, "\u94f6\u5e01 " + coins, goods, 0);
			}
		}
		if (dialogText.length() > 0) {
			drawBox(g, null, parseStringTable(dialogText, 12)[0], 0);
		}
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, fadeCam / 2);
		g.fillRect(0, screenHeight - fadeCam / 2, screenWidth, fadeCam / 2);
	}
}
