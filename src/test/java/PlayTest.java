import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Before;
import org.junit.Test;

/** Play: stage select, intros, moves, fights, objects, Level Over, Continue? and pause. */
public class PlayTest extends GameTestBase {
    @Before
    public void setUp() throws Exception {
        startOnEmptyStores();
        toMenu();
    }

    @Test
    public void pauseResumesTogglesSoundAndQuits() throws Exception {
        playStage(1);
        tap(SOFT_RIGHT);
        assertEquals(14, GameCanvas.gameState);
        tap(SOFT_LEFT);
        assertEquals(0, GameCanvas.gameState);
        GameCanvas canvas = ((GameMIDlet) midlet()).gameScreen;
        serially(() -> Display.getDisplay(midlet()).setCurrent(new Form("call")));
        waitUntil(() -> GameCanvas.gameState == 14, 2000);
        serially(() -> Display.getDisplay(midlet()).setCurrent(canvas));
        waitTicks(2);
        tap(-2);
        tap(softKey("Select")); // hidden, the pause screen shows Select beside a blank command
        assertEquals(0, GameCanvas.soundOn);
        tap(-2);
        tap(softKey("Select"));
        assertEquals(21, GameCanvas.gameState);
        tap(SOFT_LEFT);
        assertEquals(4, GameCanvas.gameState);
    }

    @Test
    public void energyGoneAsksContinueAndYesResumesTheSave() throws Exception {
        playStage(1);
        standAt(428, 105); // under the turret
        waitUntil(() -> GameCanvas.energy < 100, 5000);
        standAt(36, 185);
        walkOntoSavePoint();
        short x = GameCanvas.playerX;
        short[] enemy = EnemyManager.enemies[1];
        while (GameCanvas.energy > 5) { // from 5 down the player falls and the energy runs out
            standAt(enemy[1] + enemy[5] - 24, 153); // beside a fighter, until its hits take the rest
            // or a hit knocks the player out of its reach
            waitUntil(() -> GameCanvas.energy <= 5 || Math.abs(feetX() - enemy[1] - enemy[5] + 24) > 16
                    || feetY() != 153, 30000);
        }
        waitUntil(() -> GameCanvas.gameState == 6, 5000);
        tap(SOFT_LEFT); // Yes
        waitUntil(() -> GameCanvas.gameState == 0, 5000);
        waitTicks(30); // the saved run plays out again
        assertEquals(1, GameCanvas.stage);
        assertTrue(Math.abs(GameCanvas.playerX - x) <= 8);
        assertEquals(185, feetY());
        assertEquals(-900, LevelMap.sprites[10][1]); // the save point stays used
        assertEquals(100, GameCanvas.energy); // full again, not the saved energy
    }

    @Test
    public void stageSelectIntroDialogueThenStage() throws Exception {
        tap(SOFT_LEFT);
        tap(SOFT_LEFT);
        assertEquals(8, GameCanvas.gameState);
        tap(-2); // only stage 1 is unlocked: down wraps to it
        assertEquals(1, GameCanvas.menuSelection);
        tap(SOFT_LEFT);
        waitUntil(() -> GameCanvas.gameState == 100 && GameCanvas.delayTimer == 10, 5000);
        String[][] lines = ((GameMIDlet) midlet()).gameScreen.dialogLines;
        tap(SOFT_LEFT); // Start
        waitUntil(() -> GameCanvas.actionTimer == lines.length - 1, 10000); // the dialogue runs
        press(SOFT_RIGHT); // Skip
        release(SOFT_RIGHT);
        waitUntil(() -> GameCanvas.gameState == 0, 5000);
        assertEquals(128 * 64, TileMap.tileData.length);
        waitTicks(30);
        assertEquals(185, feetY()); // stands on its floor
        assertEquals(0, GameCanvas.actionState);
    }

    @Test
    public void walkClimbJumpCrouchKick() throws Exception {
        playStage(1);
        serially(() -> {
            for (short[] e : EnemyManager.enemies) {
                e[3] = 7; // gone: no fights here
            }
        });
        holdUntil('6', () -> feetX() >= 52);
        standAt(76, 185); // on the ladder's top
        for (int i = 0; i < 40 && feetY() < 233; i++) {
            tap('8'); // down the ladder, a rung a press
        }
        assertEquals(233, feetY());
        if (GameCanvas.actionState == 15) {
            tap('2'); // up from the crouch at its foot
        }
        holdUntil('2', () -> feetY() == 185 && GameCanvas.actionState == 0); // and up again
        standAt(52, 185);
        holdUntil('2', () -> feetY() < 180); // a jump
        waitUntil(() -> feetY() == 185 && GameCanvas.actionState == 0, 3000);
        holdUntil('1', () -> GameCanvas.actionState == -9); // split kick
        waitUntil(() -> GameCanvas.actionState == 0, 3000);
        holdUntil('3', () -> GameCanvas.actionState == -27); // flying kick
        waitUntil(() -> GameCanvas.actionState == 0, 3000);
        holdUntil(-5, () -> GameCanvas.actionState >= 3 && GameCanvas.actionState <= 8); // attack
        waitUntil(() -> GameCanvas.actionState == 0, 3000);
        holdUntil('8', () -> GameCanvas.actionState == 15); // crouch
    }

    @Test
    public void enemyFightsBackTakesHitsAndDies() throws Exception {
        playStage(1);
        short[] enemy = EnemyManager.enemies[1];
        standAt(enemy[1] + enemy[5] - 24, 153);
        waitUntil(() -> GameCanvas.energy < 100, 10000); // it fights: its hits take energy
        int score = GameCanvas.score;
        for (int i = 0; i < 200 && enemy[3] != 7; i++) {
            serially(() -> GameCanvas.facing = (byte) (enemy[1] + enemy[5] > feetX() ? 0 : 4));
            tap(-5);
        }
        assertEquals(7, enemy[3]);
        assertTrue(GameCanvas.score > score);
    }

    @Test
    public void shooterShotsFlyAndHurt() throws Exception {
        playStage(1);
        standAt(200, 233);
        EnemyManager shooters = ((GameMIDlet) midlet()).gameScreen.enemies;
        waitUntil(() -> shooters.projectiles.size() > 0, 10000);
        waitUntil(() -> GameCanvas.energy < 100, 10000);
    }

    @Test
    public void weaponPickupArmsAndZeroDiscards() throws Exception {
        playStage(1);
        standAt(404, 201);
        holdUntil('8', () -> GameCanvas.attackType == 1); // crouch on the nunchaku
        assertEquals(24, GameCanvas.weaponLines[0][1]); // the nunchaku lines, read from /nc
        waitUntil(() -> GameCanvas.actionState != 26, 2000);
        tap('0');
        waitUntil(() -> GameCanvas.attackType == 0, 2000);
    }

    @Test
    public void turretHurts() throws Exception {
        playStage(1);
        standAt(428, 105);
        waitUntil(() -> GameCanvas.energy < 100, 5000);
    }

    @Test
    public void keyOpensGateSwitchStartsLiftLiftCarries() throws Exception {
        GameCanvas.highestStage = 2; // stage 2 unlocked
        playStage(2);
        serially(() -> {
            for (short[] e : EnemyManager.enemies) {
                e[3] = 7; // gone: no fights here
            }
        });
        standAt(40, 65);
        holdUntil('4', () -> GameCanvas.firstKey == 2); // key 2
        standAt(82, 145);
        holdUntil('6', () -> LevelMap.sprites[7][5] == -900); // its gate opens, using up the key
        assertEquals(0, GameCanvas.firstKey);
        holdUntil('6', () -> feetX() > 124); // and lets the player through
        standAt(552, 65);
        holdUntil('5', () -> LevelMap.platforms[0][3] == 0); // the switch starts lift 0
        short[] lift = LevelMap.platforms[0];
        holdUntil('6', () -> lift[6] == 1); // along the floor, off its end onto the lift
        int low = 999, high = -999;
        for (int i = 0; i < 60; i++) {
            waitTicks(1);
            int top = lift[2] + Math.abs(lift[5]);
            assertTrue(Math.abs(feetY() + 8 - top) <= 3); // the feet stay on the lift
            low = Math.min(low, top);
            high = Math.max(high, top);
        }
        assertTrue(high - low > 20);
    }

    @Test
    public void deadlyTileEndsInContinue() throws Exception {
        playStage(1);
        serially(() -> {
            for (short[] e : EnemyManager.enemies) {
                e[3] = 7; // gone: only the floor can kill here
            }
        });
        standAt(64, 233); // at the foot of the first ladder, right of the deadly strip
        holdUntil('4', () -> GameCanvas.gameState == 6);
        assertEquals(0, GameCanvas.energy);
    }

    @Test
    public void lastStageEndShowsFinalScreen() throws Exception {
        GameCanvas.highestStage = 5;
        playStage(5);
        standAt(950, 97);
        holdUntil('6', () -> GameCanvas.gameState == 7);
        tap(SOFT_RIGHT); // Ok
        waitUntil(() -> GameCanvas.gameState == 16, 5000);
    }
}
