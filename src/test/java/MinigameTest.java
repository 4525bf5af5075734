import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MinigameTest {

	@Test
	public void eachMinigameRunsInEachModeMovingSpritesAndShowingTexts() {
		Emulator.start();
		StringTable.strings = new String[148];
		for (int i = 0; i < 148; i++) {
			StringTable.strings[i] = "text " + i;
		}
		GameUtil.menu = new ScreenManager();
		BaseScreen[] games = {new MissileMastar(), new StackEmUp(), new CityChase()};
		int[] keys = {0x400, 0x4000, 0x6000};
		for (int g = 0; g < games.length; g++) {
			for (int m = 0; m < 2; m++) {
				String name = games[g].getClass().getName() + (m == 0 ? " story" : " score");
				games[g].sceneIndex = g;
				games[g].enter(true, m == 0, 0);
				games[g].refresh();
				GameUtil.inGame = true;
				boolean moved = false, opened = false, closed = false;
				for (int f = 0; f < 400 && GameUtil.inGame; f++) {
					int s = SpriteEngine.firstSprite;
					int x = s < 0 ? 0 : SpriteEngine.posX[s] + SpriteEngine.posY[s];
					Emulator.play(games[g], 1, keys[g]);
					moved |= s >= 0 && s == SpriteEngine.firstSprite && x != SpriteEngine.posX[s] + SpriteEngine.posY[s];
					opened |= SpriteEngine.isBusy();
					closed |= opened && !SpriteEngine.isBusy();
				}
				assertTrue(name + " moves", moved);
				assertTrue(name + " opens and closes a text", closed);
			}
		}
	}
}
