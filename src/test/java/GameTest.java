import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class GameTest {

	static GameScreen shown;

	@BeforeClass
	public static void startSuite() throws Exception {
		Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
		for (int i = 0; i < 200 && shown == null; i++) {
			Thread.sleep(10);
			shown = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		}
	}

	// A level of its own, driven by the test's ticks alone.
	static GameScreen level() throws InterruptedException {
		GameScreen s = new GameScreen();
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

	static void hold(GameScreen s, int key, int n) {
		s.keyPressed(key);
		ticks(s, n);
		s.keyReleased(key);
		ticks(s, 4);
	}

	static void tap(GameScreen s, int key) {
		s.keyPressed(key);
		s.keyReleased(key);
		ticks(s, 4);
	}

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
		tap(s, 54);
		assertTile(h, 3, 2);
		hold(s, -4, 20);
		assertTile(h, 4, 2); // the talker stands at (5, 2)
		hold(s, 50, 20);
		assertTile(h, 4, 1); // the wall at row 0
		hold(s, -2, 40);
		assertTile(h, 3, 7); // round the wall at (4, 4), to the trader at (3, 8)
		assertEquals(88 - h.posY, s.sprite.scrollY);
		hold(s, 54, 60);
		hold(s, 56, 60);
		assertTile(h, 18, 18);
		assertEquals(s.screenWidth - 320, s.hero.scrollX);
		assertEquals(s.viewHeight - 320, s.sprite.scrollY);
	}

	@Test
	public void figuresWalkTurnAndPace() throws Exception {
		GameScreen s = level();
		Actor h = s.player2, talker = s.actors[1], walker = s.actors[2], trader = s.actors[3], enemy = s.actors[4];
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
		assertEquals(1, minX);
		assertEquals(9, maxX);
		assertEquals(12, enemy.posY / 16);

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
}
