/*
 * Tests the main menu through GameTestBase. Each test starts the game from empty record stores,
 * waits for the title, taps keys and checks GameCanvas.gameState.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Start, main menu and exit, played through GameMIDlet's own start. */
public class MenuTest extends GameTestBase {
    @Before
    public void setUp() throws Exception {
        startOnEmptyStores();
    }

    @Test
    public void startShowsLogoLoadingTitleThenMenu() throws Exception {
        assertSame(((GameMIDlet) midlet()).gameScreen, current());
        waitUntil(() -> GameCanvas.gameState == 2, 10000);
        assertNotNull(GameCanvas.fontImage);
        assertEquals(37, TileMap.spriteFrames[111][0][5]); // the last frame read from /frm
        toMenu();
    }

    @Test
    public void menuOpensEachScreenAndReturns() throws Exception {
        toMenu();
        // These are the states opened by menu items 1 to 7, in order, so item 5 opens state 11 and
        // item 7 opens state 13.
        int[] screens = {19, 50, 9, 10, 11, 12, 13};
        for (int item = 1; item <= 7; item++) {
            assertEquals(item, GameCanvas.menuSelection);
            tap(SOFT_LEFT);
            assertEquals(screens[item - 1], GameCanvas.gameState);
            tap(SOFT_RIGHT);
            assertEquals(4, GameCanvas.gameState);
            // The loop only holds if Back leaves the selection on item 1, so that item presses of
            // down reach item + 1.
            for (int i = 0; i < item; i++) {
                tap(-2);
            }
        }
        // After item 7, seven downs wrap the selection back to 1, so up wraps it to 7.
        tap(-1);
        assertEquals(7, GameCanvas.menuSelection);
    }

    @Test
    public void exitAsksNoReturnsYesEnds() throws Exception {
        toMenu();
        tap(-1);
        tap(SOFT_LEFT);
        assertEquals(13, GameCanvas.gameState);
        tap(SOFT_RIGHT);
        assertEquals(4, GameCanvas.gameState);
        tap(-1);
        tap(SOFT_LEFT);
        assertEquals(13, GameCanvas.gameState);
        javax.microedition.midlet.MIDlet m = midlet();
        tap(SOFT_LEFT);
        // Yes ends the MIDlet, so either another MIDlet starts or no screen is current.
        waitUntil(() -> midlet() != m || current() == null, 5000);
    }
}
