package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.jar.JarFile;
import org.junit.Before;
import org.junit.Test;

public class MenuTest
{
    /**
     * Relative to the working directory; the jar must be built first.
     */
    static final String JAR = "target/jumpmania.jar";
    /**
     * Static, because JUnit makes a new instance per test; non-null means the game already ran
     * once.
     */
    static GameScreen game;

    /** Every test starts at the main menu of a new run of the game (the record stores carry over); the first says No to sound. */
    @Before
    public void mainMenu() throws Exception
    {
        // Only the first test sees the sound question; the others start by closing and restarting.
        if (game != null) {
            closeAndStartAgain();
            return;
        }
        start(JAR);
        game = GameScreen.getInstance();
        // 30 s leaves time for the emulator's first boot.
        waitFor("Enable sound?", 30000, () -> game.phase == 2 && game.menu != null && game.menu.itemIndex == 1);
        key(FIRE);                            // No
        menu(2);
    }

    /** Ends the MIDlet wherever it is, as the phone closing it would, and starts the game again. */
    static void closeAndStartAgain() throws Exception
    {
        if (isRunning()) {
            // The exit runs as a menu action would; restart then waits for the MIDlet to end.
            act(3, 0);
        }
        restart(JAR);
        game = GameScreen.getInstance();
        waitFor("the main menu", 30000, () -> game.phase == 2 && game.menu != null && game.menu.visible && game.menu.itemIndex == 2);
    }

    /** Presses and releases a key (times[0] times), each press taken by the game loop in a frame of its own. */
    static void key(int keyCode, int... times) throws Exception
    {
        // Presses times[0] times, once when no count is given; 0 presses nothing.
        for (int i = 0; i < (times.length == 0 ? 1 : times[0]); i++) {
            press(keyCode);
            release(keyCode);
            // pressedBits back at 0 shows the game loop took the key. The 100 ms gap puts the next
            // press in a frame of its own.
            waitFor("the key", 5000, () -> game.pngLoader.pressedBits == 0);
            Thread.sleep(100);
        }
    }

    /** A finger's tap, held three frames: row menus act on the press position while it is down. */
    /** Taps a row of the open menu (titles above, selectable rows below): row >= 0 counts from the top, row < 0 from the bottom. */
    static void tapRow(int row) throws Exception
    {
        ListMenu m = game.menu;
        // A negative row counts from rowCount, so -1 is the last row. With innerTop 40, lineHeight
        // 20, rowGap 4, one title and index 3, y = 40 + 20 + 2*24 + 10 = 118. x 120 is the middle
        // of the 240-wide screen.
        int titles = menuInt("firstSelectable"), index = row >= 0 ? row : m.rowCount + row;
        tap(120, m.innerTop + titles * m.lineHeight + (index - titles) * (m.lineHeight + m.rowGap) + m.lineHeight / 2);
    }

    static void menu(int item) throws Exception
    {
        waitFor("menu item " + item, 5000, () -> game.menu.visible && game.menu.itemIndex == item);
    }

    static void playing() throws Exception
    {
        waitFor("the level", 10000, () -> game.phase == 4 && !game.menu.visible);
    }

    /** Stands in for play: the player ends the level with the given score, by the energy running out or all coins taken. */
    static void endLevel(int score, boolean allCoins)
    {
        // Adds only the difference, so game.score ends at exactly the given score.
        game.effects.addScore(score - game.score);
        if (allCoins) {
            game.coinsLeft = 0;
        } else {
            game.lives = 0;
        }
    }

    @Test
    public void highScoresShowTheBestScoreOfEachSlot() throws Exception
    {
        // 1000 over the first slot's best, so the score is surely a new high score.
        int best = game.bestScores[0] + 1000;
        key(SOFT_RIGHT);                      // the first row: New game (or Continue)
        playing();
        endLevel(best, false);
        menu(15);                             // New high score
        tapRow(-1);                           // Not now
        menu(7);
        assertEquals(best, game.bestScores[0]);
        String page = game.texts[17].toString();
        // The page ends with the three bests, each followed by a blank line.
        assertTrue(page, page.endsWith("\n\n" + best + "\n\n" + game.bestScores[1] + "\n\n" + game.bestScores[2] + "\n\n"));
        key(SOFT_RIGHT);
        menu(2);
        key(DOWN, 4);                         // More
        key(SOFT_RIGHT);
        menu(4);
        key(SOFT_RIGHT);                      // High scores
        menu(7);
        tap(120, game.menu.itemY + game.menu.itemHeight / 2);
        menu(4);
    }

    @Test
    public void levelListShowsEveryLevelAndStartsOnlyUnlockedOnes() throws Exception
    {
        // Levels 0 to open are unlocked.
        int open = game.maxStage[0];
        tapRow(1);                            // Select level
        menu(18);
        String[] rows = game.texts[28].toString().split("\n");
        assertEquals(25, rows.length);
        for (int j = 0; j < 25; j++) {
            // Each row ends with the two-digit level number, the level's five-digit score, "-" if
            // unlocked or "+" if locked, and the level index; the markup between them is matched
            // as it stands.
            assertTrue(rows[j], rows[j].endsWith(String.format("%02d #F9990000V00%05d#F0000000V00 #F9990000V00%s#A011%02d00N00",
                    j + 1, game.levelScores[j], j <= open ? "-" : "+", j)));
        }
        tapRow(open + 1);                     // the first locked level: refused
        menu(18);
        key(UP);                              // wraps to the last level, at the end of the list
        int scroll = menuInt("scrollPos");
        key(UP);                              // the row above is on the page: the list stays
        // Two UPs from the first level land on the row before the last.
        assertEquals(game.menu.rowCount - 2, menuInt("cursorRow"));
        assertEquals(scroll, menuInt("scrollPos"));
        // One DOWN goes to the last level, the second wraps to the first; then open more reach
        // level open.
        key(DOWN, 2);                         // back to the first level
        key(DOWN, open);
        key(SOFT_LEFT);                       // the last unlocked level
        playing();
        assertEquals(open, game.stage);
    }

    @Test
    public void optionsSwitchSoundControlsAndLanguage() throws Exception
    {
        key(DOWN, 4);
        key(SOFT_RIGHT);
        menu(4);
        tapRow(2);                            // Options
        menu(3);
        // The first test answered No, and the record stores keep that answer.
        assertFalse(game.sound.ready);
        tapRow(-4);                           // Sound: Off -> On, the menu music is asked for
        assertEquals(1, game.choiceTables[0][0]);
        assertTrue(game.sound.ready);
        // track is private, so it is read by reflection; 0 is the menu music.
        java.lang.reflect.Field track = SoundPlayer.class.getDeclaredField("track");
        track.setAccessible(true);
        assertEquals(0, track.getInt(game.sound));
        key(RIGHT);                           // the cursor is on Sound: On -> Off
        assertEquals(0, game.choiceTables[0][0]);
        assertFalse(game.sound.ready);
        int controls = game.choiceTables[16][0];
        key(DOWN);
        key(LEFT);                            // Controls
        // Controls switches between 0 and 1.
        assertEquals(1 - controls, game.choiceTables[16][0]);
        key(DOWN);
        key(SOFT_RIGHT);                      // Language
        menu(25);
        tapRow(-1);                           // English
        menu(3);
        assertEquals(0, game.language);
        tapRow(-1);                           // Back
        menu(4);
    }

    @Test
    public void helpPagesAndAboutOpenAndGoBack() throws Exception
    {
        key(DOWN, 3);
        key(SOFT_RIGHT);                      // Help
        menu(5);
        key(SOFT_RIGHT);                      // Controls
        menu(10);
        assertEquals(19, game.tables[10][0]);
        key(FIRE);
        menu(5);
        tapRow(-4);                           // Coins and energy: two pages
        menu(10);
        assertEquals(20, game.tables[10][0]);
        key(FIRE);                            // next page
        menu(10);
        key(FIRE);
        menu(5);
        tapRow(-1);                           // Back
        menu(2);
        tapRow(4);                            // More
        menu(4);
        key(DOWN, 3);
        key(SOFT_RIGHT);                      // About
        menu(6);
        try (JarFile jar = new JarFile(JAR)) {
            String version = jar.getManifest().getMainAttributes().getValue("MIDlet-Version");
            // The About text must end with the jar manifest's version.
            assertTrue(game.texts[6].toString().endsWith("Version " + version));
        }
        key(SOFT_RIGHT);
        menu(4);
    }

    @Test
    public void exitAsksFirstThenEndsTheMidlet() throws Exception
    {
        tapRow(5);                            // Exit
        menu(11);
        tapRow(-1);                           // No
        menu(2);
        key(DOWN, 5);
        key(SOFT_RIGHT);                      // Exit
        menu(11);
        key(SOFT_RIGHT);                      // Yes
        waitFor("the exit", 5000, () -> !isRunning());
    }

    @Test
    public void bestsAreReplacedOnlyWhenBeaten() throws Exception
    {
        key(SOFT_RIGHT);
        playing();
        int level = game.stage;
        int levelBest = game.levelScores[level] + 10;
        // Makes the level's score exactly levelBest: with score 500, levelScore 0 and levelBest
        // 310, the target is 810.
        endLevel(game.score + levelBest - game.levelScore, true);
        menu(19);                             // Level complete
        assertEquals(levelBest, game.levelScores[level]);
        assertTrue(game.maxStage[0] > level);
        tapRow(-1);                           // Replay level
        playing();
        assertEquals(level, game.stage);
        // One below the level's best, so the best stays.
        endLevel(game.score + levelBest - 1, true);
        menu(19);
        assertEquals(levelBest, game.levelScores[level]);
        key(FIRE);                            // Next level
        playing();
        int best = game.bestScores[0];
        // Equal to the best does not beat it: Game over, and flags[8] stays 0.
        endLevel(best, false);                // only equal to the best
        menu(14);                             // Game over, not New high score
        assertEquals(best, game.bestScores[0]);
        assertEquals(0, game.flags[8]);
    }

    @Test
    public void aSavedLevelComesBackOnlyThroughContinueAndOnlyUnfinished() throws Exception
    {
        key(SOFT_RIGHT);
        playing();
        press(LEFT);                          // walk away from the start
        Thread.sleep(300);
        release(LEFT);
        // The level's start x: with a screen 240 wide and a sprite 20 wide, 120 - 10 = 110.
        int start = (game.screenWidth >> 1) - game.sprites[5].width / 2;
        assertTrue(game.playerX != start);
        closeAndStartAgain();
        // 1 means a level in progress was saved.
        assertEquals(1, game.flags[0]);
        tapRow(1);                            // New game, not Continue
        playing();
        assertEquals(0, game.stage);
        assertEquals(start, game.playerX);
        endLevel(game.score, true);
        menu(19);                             // closed on Level complete
        closeAndStartAgain();
        key(SOFT_RIGHT);                      // Continue: the next level, from its start
        playing();
        assertEquals(1, game.stage);
        // Level 1 from its start, with all its coins left.
        assertEquals(19 * 7, game.coinsLeft);
        endLevel(0, false);
        menu(14);                             // Game over: no level left in progress
    }
}
