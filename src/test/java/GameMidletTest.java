/*
 * Tests of the MIDlet as a whole, run on the one headless instance that Emulator.start launches
 * only while no canvas exists, so each test sees what earlier tests left behind. Tests drive the
 * menus and frames through Emulator, then check the menu strings, how StringTable splices its
 * placeholders, sound and exit. The placeholder test swaps in its own string tables and puts the
 * loaded ones back afterwards.
 */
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

	@Test(timeout = 5000)
	public void aPlaceholderWhoseTextHoldsItsOwnTokenIsSplicedInOnce() {
		Emulator.start();
		String[] strings = StringTable.strings, placeholders = StringTable.placeholders;
		int[] indices = StringTable.placeholderIndices;
		// The loaded tables are put back in finally, so tests that run later still see the real
		// strings.
		try {
			StringTable.strings = new String[148];
			StringTable.placeholders = new String[14];
			StringTable.placeholderIndices = new int[14];
			for (int i = 0; i < 148; i++) {
				StringTable.strings[i] = "";
			}
			// Tokens %100 to %113 appear in no string, so only placeholder 0 (token CC, text from
			// string 67) can change anything.
			for (int j = 0; j < 14; j++) {
				StringTable.placeholders[j] = "%" + (j + 100);
			}
			StringTable.placeholders[0] = "CC";
			StringTable.placeholderIndices[0] = 67;
			StringTable.strings[67] = "City Chase (CC)";
			StringTable.strings[43] = "CC: route";
			// The text spliced in for CC itself contains CC; the expected result shows it is
			// inserted once and not expanded again, and the 5-second timeout ends the test if
			// expansion keeps going.
			StringTable.expandPlaceholders();
			assertEquals("City Chase (CC): route", StringTable.strings[43]);
		} finally {
			StringTable.strings = strings;
			StringTable.placeholders = placeholders;
			StringTable.placeholderIndices = indices;
		}
	}

	@Test
	public void soundOffMakesPlaySoundPlayNothing() {
		Emulator.start();
		// Two rounds: on = 1 expects sound during a City Chase score game, then picks the entry
		// "Sound: on" to switch it off; on = 0 expects silence, then picks "Sound: off". Sound
		// ends up enabled again for later tests.
		for (int on = 1; on >= 0; on--) {
			Emulator.choose("City Chase");
			Emulator.choose("Score");
			boolean played = false;
			// play returns 0 once the minigame has been left, which ends the loop; fire is held so
			// texts close.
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
		// choose stops waiting as soon as the canvas is cleared.
		assertNull(GameMidlet.canvas);
	}
}
