import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class GameMidletTest {

	@Test
	public void startCreatesTheCanvas() {
		Emulator.start();
		assertNotNull(GameMidlet.canvas);
	}
}
