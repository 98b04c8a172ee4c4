/*
 * Runs the MIDlet once in a headless MicroEmulator, then checks the game through GameScreen's
 * fields and methods. Most tests build their own GameScreen with level() and drive it by calling
 * tick() directly, so a key set with keyPressed or keyReleased is acted on only at the next tick.
 * Helpers place the hero by hand, page through talk, start a battle and play one turn. Roll
 * replaces the screen's Random so drop rolls are fixed. Only the first test uses the static screen
 * the running MIDlet shows.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class GameTest {

	/**
	 * Stays null if no displayable appears within the wait below.
	 */
	static GameScreen shown;

	@BeforeClass
	public static void startSuite() throws Exception {
		Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
		// Polls up to 200 times at 10 ms, about two seconds; the cast expects the current
		// displayable to be the GameScreen set in startApp.
		for (int i = 0; i < 200 && shown == null; i++) {
			Thread.sleep(10);
			shown = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		}
	}

	// A level of its own, driven by the test's ticks alone.
	static GameScreen level() throws InterruptedException {
		// No thread runs this screen's run loop, so only the test ticks it; the constructor still
		// loads the level on a LevelLoader thread.
		GameScreen s = new GameScreen();
		// loading is volatile and is cleared at the end of loadLevel, after the actors exist.
		while (s.loading) {
			Thread.sleep(5);
		}
		return s;
	}

	static void ticks(GameScreen s, int n) {
		for (int i = 0; i < n; i++) {
			s.tick();
		}
	}

	/**
	 * The press is taken at the first tick, which clears keyDown; the release reaches resetAction
	 * at the first of the four extra ticks, and the rest let a step in progress finish.
	 */
	static void hold(GameScreen s, int key, int n) {
		s.keyPressed(key);
		ticks(s, n);
		s.keyReleased(key);
		ticks(s, 4);
	}

	/**
	 * Both keys are taken by one tick, pressKey before resetAction; a walk key then moves one
	 * tile, as the walk test shows.
	 */
	static void tap(GameScreen s, int key) {
		s.keyPressed(key);
		s.keyReleased(key);
		ticks(s, 4);
	}

	/**
	 * Frees the walkMap cell under the actor, marks the new cell 2 (walls are 1), and puts the
	 * actor at the tile's anchor; tile (3, 9) gives (56, 156).
	 */
	static void place(GameScreen s, Actor a, int x, int y) {
		s.walkMap[a.posY / 16][a.posX / 16] = 0;
		s.walkMap[y][x] = 2;
		a.posX = x * 16 + 8;
		a.posY = y * 16 + 12;
	}

	static void assertTile(Actor a, int x, int y) {
		assertEquals(x * 16 + 8, a.posX);
		assertEquals(y * 16 + 12, a.posY);
	}

	// Stands the hero below the figure once it is on a tile, talks to it and pages to the end; gives
	// the talk shown.
	static String[][] talkTo(GameScreen s, Actor a) {
		// A walking figure can be between tiles; waiting for an anchor puts the hero right below
		// its tile.
		while (a.posX % 16 != 8 || a.posY % 16 != 12) {
			s.tick();
		}
		place(s, s.player2, a.posX / 16, a.posY / 16 + 1);
		s.tick();
		// Taken two ticks after place, one tick after its own update.
		s.keyPressed(Canvas.KEY_NUM5);
		s.tick();
		assertEquals(8, s.sceneId);
		String lines[][] = s.shopLines;
		// One tap per page assumes no page is longer than BOX_ROWS rows; otherwise shopPage lags
		// and the assertion fails.
		for (int page = 0; page < lines.length; page++) {
			assertEquals(page, s.shopPage);
			// In scene 8 every key pages, so a key that is neither fire nor a direction is enough.
			tap(s, Canvas.KEY_POUND);
		}
		assertEquals(0, s.sceneId);
		return lines;
	}

	// Puts the hero beside the first enemy, which starts the battle.
	static Actor battle(GameScreen s) {
		// The enemy starts at tile (5, 12), so the hero stands at (5, 13).
		Actor enemy = s.actors[4];
		place(s, s.player2, enemy.posX / 16, enemy.posY / 16 + 1);
		s.tick();
		assertEquals(1, s.sceneId);
		return enemy;
	}

	// The hero uses the picked action (key 4 sword, 6 spell); ticks until his turn is back.
	static void act(GameScreen s, int pick) {
		tap(s, pick);
		s.keyPressed(Canvas.KEY_NUM5);
		// i == 0 forces one tick, since battleTurn is still 0 until the fire key is taken; then
		// ticks until the hero's turn returns, at most 60.
		for (int i = 0; i < 60 && (i == 0 || s.battleTurn != 0); i++) {
			s.tick();
		}
	}

	/**
	 * Only the no-argument nextInt is overridden; other Random methods still draw from the seed.
	 */
	static class Roll extends java.util.Random {
		int value;

		Roll(int value) {
			this.value = value;
		}

		public int nextInt() {
			return value;
		}
	}

	@Test
	public void startShowsTheMapWithItsFigures() throws Exception {
		assertNotNull(shown);
		int tick = shown.frameTick;
		for (int i = 0; i < 100 && shown.frameTick < tick + 3; i++) {
			Thread.sleep(20);
		}
		assertTrue("the loop ticks", shown.frameTick >= tick + 3);
		assertSame(shown.player2, shown.actors[0]);
		assertEquals(6, shown.actors.length);
		// Paints on the test thread into an offscreen image, so pixels can be read back.
		Image image = Image.createImage(shown.screenWidth, shown.screenHeight);
		shown.paint(image.getGraphics());
		int pixel[] = new int[1];
		// The hero's shadow at his tile (2, 2).
		image.getRGB(pixel, 0, 1, 40, 42, 1, 1);
		assertEquals(0x373b35, pixel[0] & 0xffffff);
	}

	@Test
	public void walkStepsStopsAtWallsAndFiguresAndTheViewFollows() throws Exception {
		GameScreen s = level();
		Actor h = s.player2;
		tap(s, Canvas.KEY_NUM6);
		assertTile(h, 3, 2);
		// -4 is the right arrow, -2 the down arrow, the codes pressKey reads beside the number
		// keys.
		hold(s, -4, 20);
		assertTile(h, 4, 2); // the talker stands at (5, 2)
		hold(s, Canvas.KEY_NUM2, 20);
		assertTile(h, 4, 1); // the wall at row 0
		hold(s, -2, 40);
		assertTile(h, 3, 7); // round the wall at (4, 4), to the trader at (3, 8)
		// The view follows the hero: at tile row 7, posY 124 gives scrollY -36.
		assertEquals(88 - h.posY, s.sprite.scrollY);
		hold(s, Canvas.KEY_NUM6, 60);
		hold(s, Canvas.KEY_NUM8, 60);
		assertTile(h, 18, 18);
		// The map is 20 tiles of 16 px, 320 px, so at the far corner the view is clamped to the
		// map's edge.
		assertEquals(s.screenWidth - 320, s.topLayer.scrollX);
		assertEquals(s.viewHeight - 320, s.sprite.scrollY);
	}

	@Test
	public void figuresWalkTurnAndPace() throws Exception {
		GameScreen s = level();
		Actor h = s.player2, talker = s.actors[1], walker = s.actors[2], trader = s.actors[3], enemy = s.actors[4];
		// (17, 4) lies beside the walker's route from (16, 2) down to (16, 6).
		place(s, h, 17, 4);
		boolean routeCorner = false;
		int minX = 99, maxX = 0;
		for (int i = 0; i < 160; i++) {
			s.tick();
			routeCorner |= walker.posX == 16 * 16 + 8 && walker.posY == 2 * 16 + 12;
			minX = Math.min(minX, enemy.posX / 16);
			maxX = Math.max(maxX, enemy.posX / 16);
		}
		assertTrue(routeCorner);
		assertTile(walker, 16, 4); // it stops beside the hero
		assertEquals(3, walker.facing);
		// The enemy paces along row 12 between columns 1 and 9.
		assertEquals(1, minX);
		assertEquals(9, maxX);
		assertEquals(12, enemy.posY / 16);

		// By these asserts facing 1 is down, 2 left and 3 right, each turned toward the hero.
		place(s, h, 4, 2);
		s.tick();
		assertEquals(2, talker.facing);
		place(s, h, 3, 10);
		s.tick();
		assertEquals(1, talker.facing);
		assertEquals(1, trader.facing);
		place(s, h, 4, 8);
		s.tick();
		assertEquals(3, trader.facing);

		// Within 2 tiles the enemy leaves its row for the hero.
		place(s, h, enemy.posX / 16, 14);
		for (int i = 0; i < 6 && !enemy.inBattle; i++) {
			s.tick();
		}
		assertEquals(13, enemy.posY / 16);
	}

	@Test
	public void talkShowsTheSetThatFrameTickPicksLineByLine() throws Exception {
		GameScreen s = level();
		Actor walker = s.actors[2];
		tap(s, Canvas.KEY_NUM5);
		assertEquals(0, s.sceneId); // nobody beside the hero
		for (int parity = 0; parity < 2; parity++) {
			// Adding 2 counts the ticks talkTo runs before its key is taken; the set shown follows
			// that tick's parity.
			if ((s.frameTick + 2) % 2 != parity) {
				s.tick();
			}
			assertSame(walker.dialogueLines[parity], talkTo(s, walker));
			assertSame(walker.dialogueCodes[parity], s.shopIndexes);
		}
	}

	@Test
	public void questsAreOfferedInProgressAndDoneInOrder() throws Exception {
		GameScreen s = level();
		Actor talker = s.actors[1], walker = s.actors[2];
		// Quest 1's prerequisite is quest 0, so the walker offers it only once quest 0 is done.
		assertNotSame(s.shopDialogTable[1][0], talkTo(s, walker));
		assertNull(s.partyFlags);
		assertSame(s.shopDialogTable[0][0], talkTo(s, talker));
		assertSame(s.shopDialogTable[0][1], talkTo(s, talker));
		assertNotSame(s.shopDialogTable[1][0], talkTo(s, walker)); // it needs the first quest done
		// Quest 0 needs item 0, takes it, and gives item 2.
		s.addItem(0, false);
		assertSame(s.shopDialogTable[0][2], talkTo(s, talker));
		assertEquals(-1, s.findItemIndex(0));
		assertTrue(s.findItemIndex(2) >= 0);
		String again[][] = talkTo(s, talker); // the done quest is skipped
		assertTrue(again == talker.dialogueLines[0] || again == talker.dialogueLines[1]);
		assertSame(s.shopDialogTable[1][0], talkTo(s, walker));
		assertArrayEquals(new int[]{0, 1}, s.partyFlags[0]);
		assertArrayEquals(new int[]{1, 0}, s.partyFlags[1]);
	}

	@Test
	public void tradeBuysWhatTheCoinsCover() throws Exception {
		GameScreen s = level();
		place(s, s.player2, 3, 9); // below the trader
		s.tick();
		tap(s, -5);
		assertEquals(11, s.sceneId);
		// The goods come from npcTable[0]: the herb and the amulet.
		assertArrayEquals(new byte[]{0, 2}, s.tradeItems);
		tap(s, Canvas.KEY_NUM8);
		tap(s, Canvas.KEY_NUM5);
		assertEquals(50, s.coins); // 60 for the amulet
		assertEquals(-1, s.findItemIndex(2));
		// Up wraps the cursor: (1 + 2 - 1) % 2 is 0, the herb, at 20 coins.
		tap(s, -1);
		tap(s, -5);
		assertEquals(30, s.coins);
		assertTrue(s.findItemIndex(0) >= 0);
		// A key that is neither up, down nor fire leaves the trade.
		tap(s, Canvas.KEY_NUM1);
		assertEquals(0, s.sceneId);
	}

	@Test
	public void anEnemyWithinTwoTilesStartsTheBattleUnderAnOpeningCover() throws Exception {
		GameScreen s = level();
		Actor enemy = s.actors[4];
		// Two tiles below the enemy on row 12, within its reach.
		place(s, s.player2, enemy.posX / 16, 14);
		for (int i = 0; i < 10 && s.sceneId == 0; i++) {
			s.tick();
		}
		assertEquals(1, s.sceneId);
		assertSame(enemy, s.player2.player);
		assertTrue(enemy.inBattle && s.player2.inBattle);
		// Each tick sets fadeCam to screenHeight times the ticks left over the total, so the cover
		// shrinks to 0 by the last tick.
		assertEquals(s.screenHeight, s.fadeCam);
		ticks(s, 3);
		assertTrue(s.fadeCam > 0 && s.fadeCam < s.screenHeight);
		ticks(s, 3);
		assertEquals(0, s.fadeCam);
	}

	@Test
	public void swordAndSpellHurtTheEnemyWhichStrikesBackInItsTurn() throws Exception {
		GameScreen s = level();
		Actor h = s.player2, enemy = battle(s);
		// battleChoice starts at 2, the sword, so the hero's state becomes 2.
		s.keyPressed(Canvas.KEY_NUM5);
		s.tick();
		assertEquals(2, h.currentState);
		ticks(s, 8);
		tap(s, Canvas.KEY_NUM5); // out of turn
		for (int i = 0; i < 60 && s.battleTurn != 0; i++) {
			s.tick();
		}
		assertEquals(90, enemy.hp); // attack 51 less defence 31
		assertEquals(90, h.hp);
		act(s, Canvas.KEY_NUM6);
		assertEquals(70, enemy.hp);
		assertEquals(70, h.hp);
	}

	@Test
	public void damageCountsArmourAndAccessoryAndIsTenWhenBelowZero() throws Exception {
		GameScreen s = level();
		s.itemStats[2][3] = 7;
		s.armorIndex = 2;
		s.itemStats[3][4] = 5;
		s.accessoryIndex = 3;
		Actor h = s.player2, enemy = battle(s);
		act(s, Canvas.KEY_NUM4);
		assertEquals(110 - 27, enemy.hp);
		assertEquals(110 - 15, h.hp);
		// With this defence the hit goes below zero and becomes 10: 27 + 10 is 37.
		enemy.defense = 100;
		act(s, Canvas.KEY_NUM4);
		assertEquals(110 - 37, enemy.hp);
	}

	@Test
	public void victoryTellsTheLevelUpAndTheDropAndTheMapReturns() throws Exception {
		GameScreen s = level();
		Actor h = s.player2, enemy = battle(s);
		s.rng = new Roll(0); // the first drop: item 1
		h.exp = 60; // 14 more for the kill reach (1 + 3)^3
		enemy.hp = 1;
		act(s, Canvas.KEY_NUM4);
		assertTrue(enemy.hidden);
		assertEquals("\u4ece1\u7ea7\u5347\u81f32\u7ea7/\u5f97\u5230\u201c\u72fc\u7259\u201d", s.dialogText);
		assertEquals(2, h.level);
		assertEquals(120, h.hp);
		assertTrue(s.findItemIndex(1) >= 0);
		tap(s, Canvas.KEY_NUM1);
		assertEquals(0, s.sceneId);
		assertFalse(h.inBattle);
		assertEquals("", s.dialogText);
	}

	@Test
	public void theDropRollGivesAnItemCoinsOrNothing() throws Exception {
		int rolls[] = {0, 2, 4}; // 1 + (roll >>> 1) % 3: slot 1, 2, past the row
		String told[] = {"\u5f97\u5230\u201c\u72fc\u7259\u201d", "\u5f97\u52305\u679a\u94f6\u5e01/", ""};
		for (int i = 0; i < rolls.length; i++) {
			GameScreen s = level();
			Actor enemy = battle(s);
			s.rng = new Roll(rolls[i]);
			enemy.hp = 1;
			act(s, Canvas.KEY_NUM4);
			assertEquals(told[i], s.dialogText);
			// The second roll pays 5 coins, which is drop code 36.
			assertEquals(i == 1 ? 55 : 50, s.coins);
			assertEquals(i == 0, s.findItemIndex(1) >= 0);
			assertEquals(i == 2 ? 0 : 1, s.sceneId); // nothing to tell: the map at once
		}
	}

	@Test
	public void defeatStartsTheLevelOver() throws Exception {
		GameScreen s = level();
		// 20 hp is one enemy hit, so its strike ends the hero.
		s.player2.hp = 20;
		battle(s);
		act(s, Canvas.KEY_NUM4);
		assertTrue(s.gameOverFlag);
		assertEquals("\u58ee\u5fd7\u672a\u916c\uff0c/\u91cd\u65b0\u6765\u8fc7\uff01", s.dialogText);
		// While gameOverFlag is set, any key clears the text and starts a new LevelLoader.
		tap(s, Canvas.KEY_NUM5);
		while (s.loading) {
			Thread.sleep(5);
		}
		assertEquals(0, s.sceneId);
		assertEquals(110, s.player2.hp);
		assertTile(s.player2, 2, 2);
		assertEquals("", s.dialogText);
	}
}
