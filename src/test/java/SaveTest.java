/*
 * Checks that saved runs, the unlocked stage, high scores and settings last across restarts. Each
 * test starts on empty record stores and plays until the game writes them. It then calls
 * restart(), which resets every static but keeps the stores, and reads what the game loaded back.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Saves, Continue, high scores and settings across restarts of the MIDlet. */
public class SaveTest extends GameTestBase {
    @Before
    public void setUp() throws Exception {
        startOnEmptyStores();
    }

    @Test
    public void emptyStoreHasDefaultTableAndNoContinue() throws Exception {
        toMenu();
        assertEquals("Kian", GameCanvas.highScoreNames[0]);
        assertEquals(1, GameCanvas.soundOn);
        tap(SOFT_LEFT);
        assertEquals(19, GameCanvas.gameState);
        // With no save, the Play Game screen (state 19) finds none.
        assertEquals(0, GameCanvas.savedGameFound);
    }

    @Test
    public void savePointStoresStageAndContinueResumesIt() throws Exception {
        toMenu();
        playStage(1);
        walkOntoSavePoint();
        // This x is taken once the save run has ended. The replay after Continue must land within
        // 8 pixels of it.
        short x = GameCanvas.playerX;
        restart();
        toMenu();
        tap(SOFT_LEFT);
        assertEquals(1, GameCanvas.savedGameFound);
        tap(SOFT_LEFT);
        waitUntil(() -> GameCanvas.gameState == 0, 5000);
        waitTicks(30); // the saved run plays out again
        assertEquals(1, GameCanvas.stage);
        assertTrue(Math.abs(GameCanvas.playerX - x) <= 8);
        assertNotNull(LevelMap.sprites);
        assertEquals(1, GameCanvas.highestStage);
    }

    @Test
    public void reachedStageStaysUnlockedAfterRestart() throws Exception {
        toMenu();
        playStage(1);
        standAt(980, 97);
        holdUntil('6', () -> GameCanvas.gameState == 7);
        tap(SOFT_RIGHT); // Ok: the stage 2 intros follow
        waitUntil(() -> GameCanvas.gameState == 100, 5000);
        assertEquals(2, GameCanvas.mode);
        skipIntros();
        assertEquals(2, GameCanvas.stage);
        restart();
        toMenu();
        assertEquals(2, GameCanvas.highestStage);
        tap(SOFT_LEFT);
        tap(-2); // New Game, below Resume
        tap(SOFT_LEFT);
        // Stage 2 is unlocked now, so down moves to it instead of wrapping to stage 1.
        tap(-2);
        assertEquals(2, GameCanvas.menuSelection);
    }

    @Test
    public void rankingScoreEntersNameThatSurvivesRestart() throws Exception {
        toMenu();
        playStage(1);
        GameCanvas.score = 3000;
        // With energy 1 the player soon dies, which brings up Continue? (state 6). No leads on to
        // state 15.
        GameCanvas.energy = 1;
        waitUntil(() -> GameCanvas.gameState == 6, 5000);
        tap(SOFT_RIGHT);
        assertEquals(15, GameCanvas.gameState);
        tap(SOFT_LEFT);
        assertEquals(77, GameCanvas.gameState);
        tap('2');
        tap('2');
        tap('3');
        // Each letter reaches playerName only after a pause, so the test waits for the length to
        // grow before the next key.
        waitUntil(() -> GameCanvas.playerName.length() == 1, 4000);
        tap('5');
        waitUntil(() -> GameCanvas.playerName.length() == 2, 4000);
        assertEquals("DJ", GameCanvas.playerName);
        tap(SOFT_LEFT);
        assertEquals(10, GameCanvas.gameState);
        restart();
        toMenu();
        // The default table has Tess at row 3 and Ravi, with 1000, at row 4. A score of 3000 goes
        // in at row 3, moves Tess down and drops Ravi.
        assertEquals("DJ", GameCanvas.highScoreNames[3]);
        assertEquals(3000L, GameCanvas.highScores[3]);
        assertEquals("Tess", GameCanvas.highScoreNames[4]);
    }

    @Test
    public void scoreThatDoesNotRankGoesToMenu() throws Exception {
        toMenu();
        playStage(1);
        // A score that only equals the last row does not rank, so the table is left unchanged.
        GameCanvas.score = 1000; // as much as the last row: no rank
        GameCanvas.energy = 1;
        waitUntil(() -> GameCanvas.gameState == 6, 5000);
        tap(SOFT_RIGHT);
        tap(SOFT_LEFT);
        assertEquals(4, GameCanvas.gameState);
        assertEquals("Ravi", GameCanvas.highScoreNames[4]);
    }

    @Test
    public void settingsToggleSoundAndResetHighScoresSurviveRestart() throws Exception {
        toMenu();
        // Four downs move from item 1 to item 5, the settings screen (state 11).
        for (int i = 0; i < 4; i++) {
            tap(-2);
        }
        tap(SOFT_LEFT);
        assertEquals(11, GameCanvas.gameState);
        tap(SOFT_LEFT);
        assertEquals(0, GameCanvas.soundOn);
        tap(SOFT_LEFT);
        assertEquals(1, GameCanvas.soundOn);
        tap(SOFT_LEFT); // off again
        // This change gives the reset something to undo. After the restart, row 0 holds the
        // default 10000 again.
        GameCanvas.highScores[0] = 5; // a table that is not the default one
        tap(-2);
        tap(SOFT_LEFT);
        assertEquals(78, GameCanvas.gameState);
        tap(SOFT_LEFT); // Yes: reset, and saved with the sound setting
        restart();
        toMenu();
        assertEquals(0, GameCanvas.soundOn);
        assertEquals(10000L, GameCanvas.highScores[0]);
    }
}
