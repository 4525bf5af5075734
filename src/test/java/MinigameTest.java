import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class MinigameTest {

	/**
	 * Plays the minigame on show to its end, holding the keys, and checks that its sprites moved,
	 * that a text opened and closed, and that it came back to the menu.
	 */
	private static void playToTheEnd(String name, int keys) {
		boolean moved = false, opened = false, closed = false;
		for (int f = 0; f < 20000 && (f == 0 || GameUtil.inGame); f++) {
			int s = SpriteEngine.firstSprite;
			int x = s < 0 ? 0 : SpriteEngine.posX[s] + SpriteEngine.posY[s];
			Emulator.play(1, keys);
			moved |= s >= 0 && s == SpriteEngine.firstSprite && x != SpriteEngine.posX[s] + SpriteEngine.posY[s];
			opened |= SpriteEngine.isBusy();
			closed |= opened && !SpriteEngine.isBusy();
		}
		assertTrue(name + " moves", moved);
		assertTrue(name + " opens and closes a text", closed);
		assertEquals(name + " comes back to the menu", "Minigames", Emulator.backToMenu().getTitle());
	}

	@Test
	public void eachMinigameInEachModeIsPlayedFromTheMenuToItsEnd() {
		Emulator.start();
		String[] games = {"Missile Mastar", "Stack 'Em Up", "City Chase"};
		int[] keys = {0x4400, 0x4000, 0x4000};
		for (int g = 0; g < games.length; g++) {
			for (int m = 0; m < 2; m++) {
				Emulator.choose(games[g]);
				Emulator.choose(m == 0 ? "Story" : "Score");
				if (g == 2 && m == 0) {
					Emulator.choose("Route 1");
				}
				playToTheEnd(games[g] + (m == 0 ? " story" : " score"), keys[g]);
			}
		}
	}

	/**
	 * Keys for one frame of City Chase: drive under the lowest falling shot and jump what comes
	 * along the ground and can still hurt.
	 */
	private static int catchShots() {
		int car = -1, shot = -1;
		for (int s = SpriteEngine.firstSprite; s >= 0; s = SpriteEngine.nextSprite[s]) {
			car = SpriteEngine.type[s] == 43 ? s : car;
			if (SpriteEngine.type[s] == 50 && (shot < 0 || SpriteEngine.posY[s] > SpriteEngine.posY[shot])) {
				shot = s;
			}
		}
		if (car < 0) {
			return 0;
		}
		int x = SpriteEngine.posX[car] >> 10, keys = 0;
		if (shot >= 0) {
			int to = SpriteEngine.posX[shot] >> 10;
			keys = to > x + 3 ? 0x2000 : to < x - 3 ? 0x1000 : 0;
		}
		for (int s = SpriteEngine.firstSprite; s >= 0; s = SpriteEngine.nextSprite[s]) {
			int t = SpriteEngine.type[s], ahead = (SpriteEngine.posX[s] >> 10) - x;
			if ((t >= 44 && t <= 49 || t == 5 || t == 6) && (SpriteEngine.flags[s] & 0x40) == 0 && ahead > -20 && ahead < 50) {
				keys |= 0x4000;
			}
		}
		return keys;
	}

	@Test
	public void cityChaseRoute2HelicopterLegEndsWhenTheCarCatchesItsShots() {
		Emulator.start();
		Emulator.choose("City Chase");
		Emulator.choose("Story");
		Emulator.choose("Route 2");
		String plane = StringTable.strings[83];
		for (int f = 0; f < 3000 && GameUtil.inGame && !(SpriteEngine.isBusy() && plane.equals(GameUtil.textBuilders[3].toString())); f++) {
			GameUtil.keysDown = catchShots();
			Emulator.play(1, 0);
		}
		assertEquals(plane, GameUtil.textBuilders[3].toString());
		assertTrue(SpriteEngine.isBusy());
		playToTheEnd("City Chase", 0x4000);
	}

	@Test
	public void aCityChaseGroundUnitHitsForItsOwnDamageAfterAWeakerOne() {
		Emulator.start();
		Emulator.choose("City Chase");
		Emulator.choose("Score");
		boolean opened = false;
		for (int f = 0; f < 300 && !(opened && !SpriteEngine.isBusy()); f++) {
			Emulator.play(1, 0);
			opened |= SpriteEngine.isBusy();
		}
		// the leg's banner has closed: the attack is on
		Emulator.play(2, 0);
		BaseScreen game = GameUtil.screen;
		synchronized (GameMidlet.canvas) {
			int car = SpriteEngine.firstSprite;
			while (SpriteEngine.type[car] != 43) {
				car = SpriteEngine.nextSprite[car];
			}
			int health = game.livesShown;
			// a type-49 unit (5 damage), then a type-44 unit (10), both under the car
			SpriteEngine.spawn(49, SpriteEngine.posX[car] >> 10, SpriteEngine.posY[car] >> 10, SpriteEngine.aircraftLayer, 1, 0, 0);
			SpriteEngine.spawn(44, SpriteEngine.posX[car] >> 10, SpriteEngine.posY[car] >> 10, SpriteEngine.aircraftLayer, 1, 0, 0);
			game.update();
			assertEquals(health - 15, game.livesShown);
		}
		playToTheEnd("City Chase", 0x4000);
	}

	/**
	 * Stack 'Em Up's queued actions, from the head.
	 */
	private static String queue() {
		StringBuffer text = new StringBuffer();
		for (int i = 0, s = StackEmUp.queueHead; i < StackEmUp.queueCount; i++, s = (s + 3) % 48) {
			text.append(i == 0 ? "" : " ").append(StackEmUp.actionQueue[s]);
		}
		return text.toString();
	}

	/**
	 * Plays one frame of Stack 'Em Up with the frame loop paused: drops so that the load lands a
	 * little right of the top node, and answers the texts.
	 */
	private static void dropAhead() {
		int dx = StackEmUp.glider >= 0 ? (SpriteEngine.posX[StackEmUp.glider] - SpriteEngine.posX[StackEmUp.topNode]) >> 10 : 999;
		boolean drop = StackEmUp.gliding && Math.abs((StackEmUp.westward ? dx - 8 : -dx + 8) - 30) < 3;
		GameUtil.keysDown = drop || SpriteEngine.isBusy() ? 0x4000 : 0;
		GameUtil.screen.update();
		SpriteEngine.update();
	}

	@Test
	public void stackEmUpDropsEveryQueuedActionWhenTheStackTopplesOrALevelIsSkipped() {
		Emulator.start();
		GameMidlet midlet = (GameMidlet) GameUtil.midlet;
		Emulator.choose("Stack 'Em Up");
		Emulator.choose("Score");
		Emulator.play(1, 0);
		midlet.pauseApp();
		// loads that each land a little right of the one below lean the stack over until it topples
		String before = null;
		for (int f = 0; f < 5000 && GameUtil.inGame && !StackEmUp.toppled; f++) {
			synchronized (GameMidlet.canvas) {
				before = queue();
				dropAhead();
			}
		}
		assertTrue(StackEmUp.toppled);
		assertEquals("5 6 9", before);
		// the collapse's actions alone, its first (8) already run: no stale new glider
		assertEquals("5 4 3 1 16", queue());
		midlet.startApp();
		Emulator.play(20000, 0x4000);
		Emulator.backToMenu();
		Emulator.choose("Stack 'Em Up");
		Emulator.choose("Story");
		Emulator.play(1, 0);
		midlet.pauseApp();
		boolean skipped = false;
		for (int f = 0; f < 5000 && !skipped; f++) {
			synchronized (GameMidlet.canvas) {
				if (StackEmUp.queueCount >= 2 && !SpriteEngine.isBusy()) {
					GameUtil.keysDown = 0x40;
					GameUtil.screen.update();
					GameUtil.keysDown = 0;
					// only the skip's fresh level
					assertEquals("13", queue());
					skipped = true;
				} else {
					dropAhead();
				}
			}
		}
		assertTrue(skipped);
		midlet.startApp();
		Emulator.play(20000, 0x4000);
		Emulator.backToMenu();
	}

	/**
	 * The colours of the rectangle in the canvas, painted now.
	 */
	private static Set colors(int x, int y, int w, int h) {
		Image image = Image.createImage(GameUtil.width, GameUtil.height);
		GameMidlet.canvas.paint(image.getGraphics());
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, x, y, w, h);
		Set colors = new HashSet();
		for (int i = 0; i < rgb.length; i++) {
			colors.add(Integer.valueOf(rgb[i] & 0xffffff));
		}
		return colors;
	}

	@Test
	public void theHudShowsLivesScoreAndProgressAboveStackEmUpAndCityChase() {
		Emulator.start();
		int third = GameUtil.width / 3;
		Emulator.choose("Stack 'Em Up");
		Emulator.choose("Score");
		Emulator.play(20, 0);
		// lives, score and progress as numbers on green
		for (int slot = 0; slot < 3; slot++) {
			Set slotColors = colors(slot * third, 0, third, 22);
			assertTrue(slotColors.contains(Integer.valueOf(0x208820)));
			assertTrue(slotColors.size() > 1);
		}
		playToTheEnd("Stack 'Em Up", 0x4000);
		Emulator.choose("City Chase");
		Emulator.choose("Story");
		Emulator.choose("Route 1");
		Emulator.play(20, 0);
		// health as an orange bar; no score in story mode
		assertTrue(colors(0, 0, third, 22).contains(Integer.valueOf(0xff8800)));
		assertEquals(1, colors(third, 0, third, 22).size());
		playToTheEnd("City Chase", 0x4000);
	}

	@Test
	public void pauseStopsTheFrameLoopAndResumeGoesOn() {
		Emulator.start();
		GameMidlet midlet = (GameMidlet) GameUtil.midlet;
		Emulator.choose("City Chase");
		Emulator.choose("Score");
		Emulator.play(5, 0);
		midlet.pauseApp();
		int scroll = SpriteEngine.bgScrollX;
		Emulator.sleep(300);
		assertEquals(scroll, SpriteEngine.bgScrollX);
		midlet.startApp();
		Emulator.sleep(300);
		assertTrue(scroll != SpriteEngine.bgScrollX);
		playToTheEnd("City Chase", 0x4000);
	}
}
