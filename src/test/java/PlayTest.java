import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Before;
import org.junit.Test;

/** Play: stage select, intros, moves, fights, objects, Level Over, Continue? and pause. */
public class PlayTest extends GameTestBase {
    @Before
    public void setUp() throws Exception {
        start();
        deleteRecordStores();
        restart();
        toMenu();
    }

    @Test
    public void pauseResumesTogglesSoundAndQuits() throws Exception {
        playStage(1);
        tap(SOFT_RIGHT);
        assertEquals(14, GameCanvas.gameState2);
        tap(SOFT_LEFT);
        assertEquals(0, GameCanvas.gameState2);
        GameCanvas canvas = ((GameMIDlet) midlet()).gameScreen;
        serially(() -> Display.getDisplay(midlet()).setCurrent(new Form("call")));
        waitUntil(() -> GameCanvas.gameState2 == 14, 2000);
        serially(() -> Display.getDisplay(midlet()).setCurrent(canvas));
        waitTicks(2);
        tap(-2);
        tap(softKey("Select")); // hidden, the pause screen shows Select beside a blank command
        assertEquals(0, GameCanvas.pauseFlag);
        tap(-2);
        tap(softKey("Select"));
        assertEquals(21, GameCanvas.gameState2);
        tap(SOFT_LEFT);
        assertEquals(4, GameCanvas.gameState2);
    }

    @Test
    public void energyGoneAsksContinueAndYesResumesTheSave() throws Exception {
        playStage(1);
        short x = GameCanvas.playerX;
        GameCanvas.energy = 1;
        waitUntil(() -> GameCanvas.gameState2 == 6, 2000);
        tap(SOFT_LEFT);
        waitUntil(() -> GameCanvas.gameState2 == 0, 5000);
        assertEquals(1, GameCanvas.stage);
        assertTrue(Math.abs(GameCanvas.playerX - x) <= 8);
        assertTrue(GameCanvas.energy > 50);
    }
}
