import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
}
