import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class GameMidletTest {

	@Test
	public void startReachesTheMenuWithTheStringsLoaded() {
		Emulator.start();
		assertNotNull(GameMidlet.canvas);
		List menu = (List) Emulator.current();
		assertEquals("Minigames", menu.getTitle());
		assertEquals("Missile Mastar", menu.getString(0));
		assertEquals("Stack 'Em Up", menu.getString(1));
		assertEquals("City Chase", menu.getString(2));
		assertEquals("Level ", StringTable.strings[73]);
	}

	@Test
	public void soundOffMakesPlaySoundPlayNothing() {
		Emulator.start();
		for (int on = 1; on >= 0; on--) {
			Emulator.choose("City Chase");
			Emulator.choose("Score");
			boolean played = false;
			while (Emulator.play(1, 0x4000) > 0) {
				played |= GameUtil.soundPlayer.isPlaying();
			}
			assertEquals(on == 1, played);
			Emulator.backToMenu();
			Emulator.choose(on == 1 ? "Sound: on" : "Sound: off");
		}
		assertTrue(GameUtil.soundEnabled);
	}

	@Test
	public void exitDestroysTheMidlet() {
		Emulator.start();
		Emulator.choose("Exit");
		assertNull(GameMidlet.canvas);
	}
}
