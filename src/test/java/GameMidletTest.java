import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.app.Headless;

public class GameMidletTest {

	@Test
	public void startCreatesTheCanvas() throws Exception {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
		assertNotNull(GameMidlet.canvas);
	}
}
