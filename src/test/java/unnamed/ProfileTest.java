/*
 * Checks that options, scores, level progress and a half-played level survive leaving the game and
 * starting the jar again. Using keys and the MenuTest helpers, it turns sound on, changes the
 * Controls option, finishes one game with a best score, and finishes level one of a new game. It
 * then pauses level two midway, exits through the menus and restarts. The level method turns the
 * game's state into a string, taken at the pause before exit and again after Continue, and the two
 * must match.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;
import static unnamed.MenuTest.*;

import org.junit.Test;

public class ProfileTest
{
    /** What Continue must bring back: the level, the score, the player, the row kinds and the items. */
    static String level(GameScreen g)
    {
        // Starts with stage, score and player x. Then it adds each row's kind in row order, and
        // each active pickup as type@left,top. Inactive pickups add nothing.
        StringBuilder s = new StringBuilder(g.stage + " " + g.score + " " + g.playerX + ";");
        for (Car row : g.obstacles) {
            s.append(row.state).append(' ');
        }
        for (Pickup p : g.pickups) {
            s.append(p.active ? p.type + "@" + p.left + "," + p.top + " " : "");
        }
        return s.toString();
    }

    @Test
    public void optionsScoresLevelsAndTheGameInProgressComeBackAfterExitAndStart() throws Exception
    {
        start(JAR);
        game = GameScreen.getInstance();
        waitFor("Enable sound?", 30000, () -> game.phase == 2 && game.menu != null && game.menu.itemIndex == 1);
        tapRow(-2);                           // Yes
        menu(2);
        key(DOWN, 4);
        key(SOFT_RIGHT);                      // More
        menu(4);
        key(DOWN, 2);
        key(SOFT_RIGHT);                      // Options
        menu(3);
        key(DOWN);
        key(RIGHT);                           // Controls: Buttons
        key(DOWN);
        key(SOFT_RIGHT);                      // Language
        menu(25);
        key(SOFT_RIGHT);                      // English: back to Options, sound still on
        menu(3);
        // Sound is on: choice table 0 holds 1, as it does after answering Yes in StartupTest.
        assertEquals(1, game.choiceTables[0][0]);
        tapRow(-1);
        menu(4);
        tapRow(-1);
        menu(2);
        key(SOFT_RIGHT);                      // New game, over with a best score of 700
        playing();
        endLevel(700, false);
        menu(15);
        tapRow(-1);
        menu(7);
        key(SOFT_RIGHT);
        menu(2);
        key(SOFT_RIGHT);                      // New game: level 1 done with 300, level 2 left half-way
        playing();
        endLevel(300, true);
        menu(19);
        key(FIRE);
        playing();
        // Holding left for 300 ms moves the player off its starting x, so the Continue check can
        // tell a restored position from a fresh one.
        press(LEFT);
        Thread.sleep(300);
        release(LEFT);
        key(SOFT_RIGHT);                      // pause
        menu(12);
        // The snapshot is taken while paused, so nothing moves between it and leaving.
        String left = level(game);
        key(DOWN, 4);
        key(SOFT_RIGHT);                      // Main menu
        menu(13);
        key(SOFT_RIGHT);                      // Yes
        menu(2);
        key(DOWN, 5);
        key(SOFT_RIGHT);                      // Exit
        menu(11);
        key(SOFT_RIGHT);                      // Yes
        menu(24);                             // the 700 was not sent
        key(DOWN);
        key(SOFT_RIGHT);                      // Quit
        restart(JAR);
        game = GameScreen.getInstance();
        // After the restart the game opens straight on the main menu (item 2) without asking about
        // sound.
        waitFor("the main menu", 30000, () -> game.phase == 2 && game.menu != null && game.menu.visible);
        assertEquals(2, game.menu.itemIndex);
        assertTrue(game.sound.ready);
        // Choice table 16 holds the Controls setting changed with RIGHT on the Options menu.
        assertEquals(1, game.choiceTables[16][0]);
        assertEquals(700, game.bestScores[0]);
        assertEquals(300, game.levelScores[0]);
        // maxStage 1 means level two was reached. flags[0] set means a game in progress is stored.
        assertEquals(1, game.maxStage[0]);
        assertEquals(1, game.flags[0]);       // Continue is shown
        key(SOFT_RIGHT);
        playing();
        key(SOFT_RIGHT);
        menu(12);
        // Pausing right after Continue keeps the state as it was loaded, so it must equal the
        // snapshot from before the exit.
        assertEquals(left, level(game));
    }
}
