import static org.junit.Assert.*;

import java.util.function.IntPredicate;
import org.junit.Test;

/** Training: the tutorial on the /cuts map, one demonstrated move a step. */
public class TrainingTest extends GameTestBase {
    @Test
    public void tutorialShowsEachMoveThenMenuLeaves() throws Exception {
        start();
        toMenu();
        tap(SOFT_LEFT);
        tap(-2);
        tap(SOFT_LEFT);
        assertEquals(101, GameCanvas.gameState);
        assertEquals(4096, TileMap.tileData.length);
        IntPredicate[] moves = {
            a -> a >= 3 && a <= 8,      // attacks
            a -> a >= 18 && a <= 20,    // crouched attacks
            a -> a == -27,              // flying kick
            a -> a == -1,               // jump
            a -> a == -9,               // split kick
            a -> a == -28,              // slide kick on water
        };
        for (int step = 1; step <= 6; step++) {
            int s = step;
            waitUntil(() -> GameCanvas.trainingStep == s && moves[s - 1].test(GameCanvas.actionState), 5000);
            if (step == 6) {
                assertEquals(207, TileMap.tileData[1793]);
                waitUntil(() -> GameCanvas.playerX > 8, 5000); // slides along the water
            }
            tap(SOFT_LEFT); // Next
        }
        waitUntil(() -> GameCanvas.trainingStep == 1, 2000); // back to the first step, water covered
        assertEquals(192, TileMap.tileData[1793]);
        tap(SOFT_RIGHT); // Menu
        assertEquals(4, GameCanvas.gameState);
        assertNull(TileMap.tileData);
    }
}
