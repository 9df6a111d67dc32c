import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Start, main menu and exit, played through GameMIDlet's own start. */
public class MenuTest extends GameTestBase {
    @Before
    public void setUp() throws Exception {
        start();
        deleteRecordStores();
    }

    @Test
    public void startShowsLogoLoadingTitleThenMenu() throws Exception {
        assertSame(((GameMIDlet) midlet()).gameScreen, current());
        waitUntil(() -> GameCanvas.gameState2 == 2, 10000);
        assertNotNull(GameCanvas.fontImage);
        assertEquals(112, TileMap.spriteFrames.length);
        toMenu();
        assertNotNull("initGame made the sound object", ((GameMIDlet) midlet()).gameScreen.gameEngine);
        assertEquals(1, GameCanvas.menuSelection);
    }

    @Test
    public void menuOpensEachScreenAndReturns() throws Exception {
        toMenu();
        int[] screens = {19, 50, 9, 10, 11, 12, 13};
        for (int item = 1; item <= 7; item++) {
            assertEquals(item, GameCanvas.menuSelection);
            tap(SOFT_LEFT);
            assertEquals(screens[item - 1], GameCanvas.gameState2);
            tap(SOFT_RIGHT);
            assertEquals(4, GameCanvas.gameState2);
            for (int i = 0; i < item; i++) {
                tap(-2);
            }
        }
        tap(-1);
        assertEquals(7, GameCanvas.menuSelection);
    }

    @Test
    public void highScoresShowTheDefaultTable() throws Exception {
        toMenu();
        for (int i = 0; i < 3; i++) {
            tap(-2);
        }
        tap(SOFT_LEFT);
        assertEquals(10, GameCanvas.gameState2);
        assertEquals(10000L, GameCanvas.highScores[0]);
        assertEquals("Ravi", GameCanvas.highScoreNames[4]);
    }

    @Test
    public void settingsToggleSoundAndResetHighScores() throws Exception {
        toMenu();
        for (int i = 0; i < 4; i++) {
            tap(-2);
        }
        tap(SOFT_LEFT);
        assertEquals(11, GameCanvas.gameState2);
        assertEquals(1, GameCanvas.pauseFlag);
        tap(SOFT_LEFT);
        assertEquals(0, GameCanvas.pauseFlag);
        tap(SOFT_LEFT);
        assertEquals(1, GameCanvas.pauseFlag);
        GameCanvas.highScores[0] = 5;
        tap(-2);
        tap(SOFT_LEFT);
        assertEquals(78, GameCanvas.gameState2);
        tap(SOFT_LEFT);
        assertEquals(10000L, GameCanvas.highScores[0]);
    }

    @Test
    public void exitAsksNoReturnsYesEnds() throws Exception {
        toMenu();
        tap(-1);
        tap(SOFT_LEFT);
        assertEquals(13, GameCanvas.gameState2);
        tap(SOFT_RIGHT);
        assertEquals(4, GameCanvas.gameState2);
        tap(-1);
        tap(SOFT_LEFT);
        assertEquals(13, GameCanvas.gameState2);
        javax.microedition.midlet.MIDlet m = midlet();
        tap(SOFT_LEFT);
        waitUntil(() -> midlet() != m || current() == null, 5000);
    }
}
