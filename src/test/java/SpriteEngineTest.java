/*
 * Checks the SpriteEngine's static sprite state frame by frame. Each test starts from an empty 176
 * by 220 world, spawns sprites and drives them with update(). It then inspects their positions,
 * velocities, their place in the live list, whether text boxes keep the engine busy, and overlap
 * tests. The tests compare positions against pixel values shifted left by 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class SpriteEngineTest {

	/**
	 * Runs before every test because the engine is reached only through static fields, so sprites
	 * left by one test would otherwise remain in the next.
	 */
	@Before
	public void emptyWorld() {
		Emulator.start();
		SpriteEngine.reset();
		SpriteEngine.setViewport(0, 0, 176, 220);
		SpriteEngine.worldWidth = 176;
		SpriteEngine.worldHeight = 220;
	}

	/**
	 * Follows the live list from firstSprite through nextSprite until it reaches a negative index,
	 * so a removed sprite is one that can no longer be reached.
	 */
	private static boolean live(int s) {
		for (int i = SpriteEngine.firstSprite; i >= 0; i = SpriteEngine.nextSprite[i]) {
			if (i == s) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aLaunchedSpriteWithGravityRisesThenFalls() {
		int s = SpriteEngine.spawn(14, 88, 200, SpriteEngine.animIdle, 0, 0, 0);
		SpriteEngine.launch(s, 192, 0x4000, 0x10000000, -1, -1);
		int top = SpriteEngine.posY[s];
		int frames = 0;
		// Keeps stepping until the sprite drops below the highest point it has reached (a smaller
		// y is higher), but for at least two frames.
		for (; SpriteEngine.posY[s] <= top || frames < 2; frames++) {
			SpriteEngine.update();
			top = Math.min(top, SpriteEngine.posY[s]);
		}
		assertTrue(top < 200 << 10);
		assertTrue(frames > 2 && frames < 20);
	}

	@Test
	public void moveToArrivesAndStops() {
		int s = SpriteEngine.spawn(19, 10, 10, SpriteEngine.animWanderer, 0, 0, 0);
		SpriteEngine.moveTo(s, 100 << 10, 40 << 10, 0x1800, -1, -1);
		// Stops once both velocities are zero, with a cap of 100 frames so that a sprite that
		// never stops fails the assertions instead of hanging.
		for (int i = 0; i < 100 && (SpriteEngine.velX[s] != 0 || SpriteEngine.velY[s] != 0); i++) {
			SpriteEngine.update();
		}
		assertEquals(100 << 10, SpriteEngine.posX[s]);
		assertEquals(40 << 10, SpriteEngine.posY[s]);
		assertEquals(0, SpriteEngine.velX[s] | SpriteEngine.velY[s]);
	}

	@Test
	public void flag4RemovesAtTheNextUpdateAndAnEndStepWithFlag1Removes() {
		int flagged = SpriteEngine.spawn(19, 10, 10, SpriteEngine.animWanderer, 0, 0, 0);
		int once = SpriteEngine.spawn(78, 50, 50, SpriteEngine.imgExplode, 1, 0, 0);
		int kept = SpriteEngine.spawn(78, 60, 50, SpriteEngine.imgExplode, 0, 0, 0);
		SpriteEngine.flags[flagged] |= 4;
		assertTrue(live(flagged));
		SpriteEngine.update();
		assertFalse(live(flagged));
		for (int i = 0; i < 20; i++) {
			SpriteEngine.update();
		}
		assertFalse(live(once));
		assertTrue(live(kept));
		// After the other two sprites are removed, kept is the last entry, so its link is the -1
		// terminator.
		assertEquals(-1, SpriteEngine.nextSprite[kept]);
	}

	@Test
	public void aTextBoxIsBusyAtOnceUntilItClosesByTimeOrFire() {
		GameUtil.textBuilders[3].setLength(0);
		GameUtil.textBuilders[3].append("Level 1");
		SpriteEngine.spawnText(40, 16, 220, 16, -1, 1, true);
		assertTrue(SpriteEngine.isBusy());
		for (int i = 0; i < 20; i++) {
			SpriteEngine.update();
		}
		assertTrue(SpriteEngine.isBusy());
		for (int i = 0; i < 20; i++) {
			SpriteEngine.update();
		}
		assertFalse(SpriteEngine.isBusy());

		// Setting this before spawnText does not close the box within 100 frames, while setting it
		// again afterwards closes it on the next update.
		GameUtil.keysDown = 0x4000;
		SpriteEngine.spawnText(220, 32, 220, 32, -1, 3, false);
		for (int i = 0; i < 100; i++) {
			SpriteEngine.update();
		}
		assertTrue(SpriteEngine.isBusy());
		GameUtil.keysDown = 0x4000;
		SpriteEngine.update();
		assertFalse(SpriteEngine.isBusy());
	}

	@Test
	public void hitTestMeetsAtOverlapNotAtTouchingEdges() {
		// frames of type 44 are 16 by 12 from (-8, -12)
		int a = SpriteEngine.spawn(44, 50, 50, SpriteEngine.aircraftLayer, 0, 0, 0);
		int b = SpriteEngine.spawn(44, 65, 50, SpriteEngine.aircraftLayer, 0, 0, 0);
		// With a at x 42 to 58 and b at 57 to 73 they overlap by one pixel, so a margin of 1 on b,
		// or moving b to 66, leaves the edges only touching.
		assertTrue(SpriteEngine.hitTest(a, b, 0, 0));
		assertFalse(SpriteEngine.hitTest(a, b, 1, 0));
		SpriteEngine.posX[b] = 66 << 10;
		assertFalse(SpriteEngine.hitTest(a, b, 0, 0));
		SpriteEngine.flags[b] |= 8;
		SpriteEngine.posX[b] = 60 << 10;
		assertTrue(SpriteEngine.hitTest(a, b, 0, 0));
		// the margins shrink only the second frame: a 6 by 6 bomb (type 52) still hits the car
		// (type 43, 40 by 28 from (-20, -28)) inside 3 and 8 px of its edges, and not nearer them
		int car = SpriteEngine.spawn(43, 88, 100, SpriteEngine.playerLayer, 0, 0, 0);
		int bomb = SpriteEngine.spawn(52, 88, 80, SpriteEngine.bombLayer, 0, 0, 0);
		assertTrue(SpriteEngine.hitTest(bomb, car, 3, 8));
		SpriteEngine.posY[bomb] = 75 << 10;
		assertTrue(SpriteEngine.hitTest(bomb, car, 0, 0));
		assertFalse(SpriteEngine.hitTest(bomb, car, 3, 8));
	}
}
