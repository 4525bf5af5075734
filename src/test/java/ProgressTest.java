/*
 * Checks that progress carries on: Continue resumes a game, high scores are ordered and kept, and
 * a level skip unlocks a scene. Each test reads or overwrites BaseScreen and ScreenManager fields
 * directly, then calls ScreenManager.load to show the record store gives the values back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class ProgressTest {

	/**
	 * Plays the minigame on show to its end, closing texts with fire.
	 */
	private static void playToTheEnd(int keys) {
		// 50000 frames is only an upper limit; play stops once inGame turns false, and fire is
		// added so texts don't stall the game.
		Emulator.play(50000, keys | 0x4000);
	}

	/**
	 * The live sprites and the game's state, as text.
	 */
	private static String state(BaseScreen game) {
		StringBuffer text = new StringBuffer();
		// Walks the sprite list from firstSprite along nextSprite until it reaches a negative
		// index, writing raw positions as type@x,y.
		for (int s = SpriteEngine.firstSprite; s >= 0; s = SpriteEngine.nextSprite[s]) {
			text.append(SpriteEngine.type[s]).append('@').append(SpriteEngine.posX[s]).append(',').append(SpriteEngine.posY[s]).append(' ');
		}
		return text + "lives " + game.lives + " level " + game.level + " score " + game.score + " story " + BaseScreen.demoMode;
	}

	@Test
	public void continueInTheSameRunPlaysOnAsItStoodAndAfterARestartLoadsTheKeptGame() {
		Emulator.start();
		Emulator.choose("Missile Mastar");
		Emulator.choose("Story");
		BaseScreen game = GameUtil.screen;
		Emulator.play(100, 0);
		// Sends the canvas a command with no Command object to bring up the menu, then runs one
		// more frame before the state is recorded.
		GameMidlet.canvas.commandAction(null, GameMidlet.canvas);
		GameMidlet.canvas.step();
		String before = state(game);
		// a mode list opened and left
		Emulator.choose("City Chase");
		Displayable modes = Emulator.current();
		// Back on the mode list returns to the main menu; the loop waits until the display has
		// changed.
		GameUtil.menu.commandAction(GameUtil.menu.back, modes);
		for (int i = 0; i < 300 && Emulator.current() == modes; i++) {
			Emulator.sleep(10);
		}
		// checked before the frame thread plays on
		synchronized (GameMidlet.canvas) {
			Emulator.select((List) Emulator.current(), "Continue");
			assertEquals(before, state(game));
		}

		// kept from an earlier run: the game in memory is forgotten
		Emulator.play(10, 0);
		GameMidlet.canvas.commandAction(null, GameMidlet.canvas);
		GameMidlet.canvas.step();
		int lives = game.lives, level = game.level, score = game.score;
		// With nothing kept, and lives, level and score set to 9, 2 and -1, Continue only passes
		// if it reads the game back from the record store.
		ScreenManager.kept = null;
		game.lives = 9;
		game.level = 2;
		game.score = -1;
		Emulator.choose("Continue");
		assertEquals(lives, game.lives);
		assertEquals(level, game.level);
		// the score counts on from the kept one once play goes on
		for (int i = 0; i < 500 && game.score == -1; i++) {
			Emulator.play(1, 0);
		}
		assertEquals(score + 1, game.score);
		playToTheEnd(0);
		Emulator.backToMenu();
		// Once the game has ended, the menu offers no Continue.
		assertFalse(Emulator.offers("Continue"));
	}

	@Test
	public void aQualifyingScoreLandsInTheTableInOrderAndIsThereAfterTheStoreIsReopened() {
		Emulator.start();
		BaseScreen game = GameUtil.screens[0];
		// Seeds scores 900, 800, …, 0; a new qualifying score pushes 0 out, so 100 is last
		// (checked below).
		for (int i = 0; i < 10; i++) {
			game.playerScores[i] = Integer.toString(900 - 100 * i);
		}
		Emulator.choose("Missile Mastar");
		Emulator.choose("Score");
		playToTheEnd(0);
		TextBox name = (TextBox) Emulator.waitFor(TextBox.class);
		name.setString("ABC");
		Emulator.confirm();
		Alert table = (Alert) Emulator.waitFor(Alert.class);
		String score = Integer.toString(game.getScore());
		assertTrue(table.getString().indexOf("ABC " + score) >= 0);
		// reopened: the table in memory is forgotten and read back from the record store
		for (int i = 0; i < 10; i++) {
			// The table is emptied so that only load can fill it.
			game.playerNames[i] = game.playerScores[i] = "";
		}
		ScreenManager.load();
		// If ABC is missing, indexOf gives -1 and the array access fails the test.
		int at = Arrays.asList(game.playerNames).indexOf("ABC");
		assertEquals(score, game.playerScores[at]);
		for (int i = 1; i < 10; i++) {
			assertTrue(Integer.parseInt(game.playerScores[i - 1]) >= Integer.parseInt(game.playerScores[i]));
		}
		assertEquals("100", game.playerScores[9]);
		Emulator.confirm();
	}

	@Test
	public void aScoreBelowTheTableLeavesItAsItIs() {
		Emulator.start();
		BaseScreen game = GameUtil.screens[1];
		String table = Arrays.asList(game.playerNames) + " " + Arrays.asList(game.playerScores);
		Emulator.choose("Stack 'Em Up");
		Emulator.choose("Score");
		playToTheEnd(0);
		// With only fire held, Stack 'Em Up ends at 0, below every entry, yet the table is still
		// shown.
		assertEquals(0, game.getScore());
		assertTrue(Emulator.waitFor(Alert.class) instanceof Alert);
		assertEquals(table, Arrays.asList(game.playerNames) + " " + Arrays.asList(game.playerScores));
		Emulator.backToMenu();
	}

	@Test
	public void levelSkipFinishesTheStoryAndItsProgressPersists() {
		Emulator.start();
		// 0x40 is the level-skip key enabled by cheats.jad; finishing the story's three levels
		// unlocks one scene, which load must restore after it is reset to 0.
		ScreenManager.unlockedScenes = 0;
		Emulator.choose("Missile Mastar");
		Emulator.choose("Story");
		playToTheEnd(0x40);
		Emulator.backToMenu();
		assertEquals(3, GameUtil.screens[0].level);
		assertEquals(1, ScreenManager.unlockedScenes);
		ScreenManager.unlockedScenes = 0;
		ScreenManager.load();
		assertEquals(1, ScreenManager.unlockedScenes);
	}
}
