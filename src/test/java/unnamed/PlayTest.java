/*
 * Plays the main game jobs in name order on one emulator session started with sound on. The jobs
 * depend on that order: job1 starts from the main menu that start leaves open, and later jobs call
 * play to start each level. It also holds the helpers that PlayRulesTest imports. tap and hold
 * drive keys, play and playing start a level and wait for it, put and item place pickups beside
 * the player, and finishLevel ends the level through its last coin. The static g is the one game
 * instance shared by all of them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The jobs of issue #5 in order, on one game that has sound on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
    /**
     * Set once by start and read by every test and helper, including those of PlayRulesTest
     * through static import.
     */
    static GameScreen g;

    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.start("target/jumpmania.jar");
        g = GameScreen.getInstance();
        // Waits up to 30 s, as the jar loads, for the menu phase (2) to show the sound question,
        // menu item 1.
        Emulator.waitFor("the sound question", 30000, () -> g.phase == 2 && g.menu.visible && g.menu.itemIndex == 1);
        Emulator.act(8, 99); // its "Yes" row
        // Menu item 2 is the main menu.
        Emulator.waitFor("the main menu", 5000, () -> g.menu.itemIndex == 2);
    }

    /** Runs a menu row's action on the event thread between two frames (beside a paint it can freeze the loop). */
    static void tap(int key) throws Exception
    {
        // A hold whose condition is already true: the key is pressed, released at once, and
        // followed by hold's 100 ms pause.
        hold(key, "", () -> true);
    }

    /**
     * Keeps the key down until the condition holds or 5 s pass, then releases it. The 100 ms pause
     * lets the game see the release before the next press.
     */
    static void hold(int key, String what, BooleanSupplier until) throws Exception
    {
        Emulator.press(key);
        Emulator.waitFor(what, 5000, until);
        Emulator.release(key);
        Thread.sleep(100);
    }

    /** Starts level L as its row in the level list does. */
    static void play(int level) throws Exception
    {
        // Only raises the reached stage, never lowers it, so the chosen level counts as reached
        // before its row's action runs.
        g.maxStage[0] = Math.max(g.maxStage[0], level);
        Emulator.act(11, level);
        // The message numbers levels from 1, as the game shows them.
        playing("level " + (level + 1));
    }

    static void playing(String what) throws Exception
    {
        // Play is phase 4 with no menu on screen. Building a level may take up to 10 s.
        Emulator.waitFor(what, 10000, () -> g.phase == 4 && !g.menu.visible);
    }

    static String text(int i)
    {
        // Entries may be null (job3 checks before calling this).
        return g.texts[i].toString();
    }

    /** Puts the pickup dx px right of the player. */
    static Pickup put(Pickup p, int dx)
    {
        // Gives the pickup an 8 x 8 box in world coordinates: top at the player's y plus worldY,
        // left dx px right of the player. For dx 20 the box spans playerX + 20 to playerX + 28. It
        // does not change active.
        p.bottom = (p.top = g.playerY + g.worldY) + 8;
        p.right = (p.left = g.playerX + dx) + 8;
        return p;
    }

    static Pickup item(int type, int dx)
    {
        // Always reuses the last pickup slot, 149, so each call replaces the previous item placed
        // this way.
        Pickup p = g.pickups[149];
        p.spawn(type);
        return put(p, dx);
    }

    /** Leaves one coin, in the player's way, and walks right to take it. */
    static void finishLevel() throws Exception
    {
        // Removes every coin and sets the count to 1, then reactivates slot 0 as the single coin
        // 20 px ahead. Walking right takes it, and the level-end menu (item 19) appears.
        for (Pickup p : g.pickups) if (p.type == 18) p.active = false;
        g.coinsLeft = 1;
        put(g.pickups[0], 20).active = true;
        hold(Emulator.RIGHT, "the level's end", () -> g.phase == 2 && g.menu.itemIndex == 19);
    }

    @Test
    public void job1NewGameBuildsLevelOneAndLevelSixLoadsItsWorld() throws Exception
    {
        tap(Emulator.SOFT_RIGHT); // "Select" on the highlighted row, "New game"
        playing("level 1");
        // A new game starts at stage 0 with 20 rows, row 0 paused.
        assertTrue(g.stage == 0 && g.obstacles.length == 20 && g.obstacles[0].paused);
        for (int row = 1; row < 20; row++) {
            int coins = 0;
            // Coins sit with their top 18 px above their row's lane, and each of rows 1 to 19
            // carries exactly 7.
            for (Pickup p : g.pickups) if (p.active && p.type == 18 && p.top == g.obstacles[row].lane - 18) coins++;
            assertEquals("coins on row " + row, 7, coins);
        }
        // Sized 19 so that types up to 18 can be counted. Types 14 to 17 are the items: 5 to 9 in
        // all, with at most one each of 14 and 15.
        int[] kinds = new int[19];
        for (Pickup p : g.pickups) if (p.active) kinds[p.type]++;
        int items = kinds[14] + kinds[15] + kinds[16] + kinds[17];
        assertTrue(items + " items", items >= 5 && items <= 9 && kinds[14] <= 1 && kinds[15] <= 1);
        // Level one starts with 5 active enemies, energy 80 and at least 179 seconds.
        assertTrue(g.enemies[0].active && g.enemies[4].active && g.activeEnemies == 5 && g.lives == 80 && g.secondsLeft >= 179);
        // Text 62 shows the level number.
        assertEquals("1", text(62));
        // track is private in SoundPlayer, so reflection reads it. With sound on, 1 is the game
        // music.
        java.lang.reflect.Field track = SoundPlayer.class.getDeclaredField("track");
        track.setAccessible(true);
        assertEquals("the game music", 1, track.getInt(g.sound));

        // Sprite 6 is the world's graphics. Level six (index 5) must replace it, set
        // lastDifficulty to 1, have 6 enemies and give at least 189 s.
        Sprite world1 = g.sprites[6];
        play(5);
        assertTrue("world 2", g.lastDifficulty == 1 && g.sprites[6] != world1 && g.activeEnemies == 6 && g.secondsLeft >= 189);
        assertEquals("6", text(62));
    }

    @Test
    public void job2WalkWrapJumpThroughAnOpeningBumpAndFall() throws Exception
    {
        play(0);
        // Freezing enemies for the whole job keeps contact from changing energy.
        Enemy.freezeTimer = 10000;
        int x = g.playerX;
        tap(Emulator.LEFT);
        // Each tap moves the player 8 px.
        Emulator.waitFor("a step left", 1000, () -> g.playerX == x - 8);
        tap('6');
        Emulator.waitFor("a step right", 1000, () -> g.playerX == x);
        // Walking off the right edge wraps x below 0, but never further left than -playerWidth.
        // Holding '4' wraps it back past x 200.
        hold(Emulator.RIGHT, "the right edge", () -> g.playerX < 0);
        assertTrue(g.playerX >= -g.playerWidth);
        hold('4', "the left edge", () -> g.playerX > 200);

        Car row = g.obstacles[1];
        row.setState(0);
        // With the opening 40 px to the right, the jump hits row 1: the bump costs 2 energy and
        // the player stays on row 0.
        row.position = g.playerX + 40; // the opening is beside the player
        tap(Emulator.UP);
        Emulator.waitFor("the bump", 2000, () -> g.lives < 80 && g.jumpState == 0);
        assertTrue(g.lives == 78 && g.obstacleIndex == 0);

        row.position = g.playerX - 20; // the opening is over the player
        tap('2');
        Emulator.waitFor("row 1", 2000, () -> g.obstacleIndex == 1 && g.jumpState == 0);
        // Standing on row 1 puts worldY at -36.
        assertEquals(-36, g.worldY);
        // The opening still lies under the player, so the player falls back to row 0 without
        // losing more energy.
        Emulator.waitFor("the fall", 3000, () -> g.obstacleIndex == 0 && g.jumpState == 0);
        assertTrue(g.worldY == 0 && g.lives >= 78);
    }

    @Test
    public void job3CoinItemAndAFrozenEnemy() throws Exception
    {
        play(0);
        int score = g.score, coins = g.coinsLeft, lives = g.lives;
        // Slot 0 is taken to be a coin here. Only its position is set.
        put(g.pickups[0], 20); // a coin
        item(14, 40);
        hold(Emulator.RIGHT, "the coin", () -> g.coinsLeft == coins - 1);
        boolean popup = false;
        // Score popups use texts 104 to 113. One of them must read "10", the coin's value.
        for (int i = 104; i <= 113; i++) popup |= g.texts[i] != null && "10".equals(text(i));
        assertTrue("the +10 popup", popup);
        // Type 14 starts the freeze timer and adds no points, so the score is still only the
        // coin's 10.
        hold(Emulator.RIGHT, "the freeze", () -> Enemy.freezeTimer > 0);
        assertEquals(score + 10, g.score);

        Enemy e = g.enemies[0];
        e.posX = g.playerX;
        // worldY is added because the enemy's y is compared in world terms here.
        e.posY = g.playerY + 7 + g.worldY;
        Emulator.waitFor("its death and its points", 2000, () -> !e.active && g.score != score + 10);
        // A frozen enemy touched by the player dies for 100 points and costs no energy.
        assertTrue(g.score == score + 110 && g.lives == lives);
    }

    @Test
    public void job4LevelEndBestNextReplayAndTheLastLevel() throws Exception
    {
        play(0);
        finishLevel(); // the result's level score and previous best
        // Text 60 is the level score and text 61 the previous best: 10 from the coin, 0 before.
        assertEquals("10 0", text(60) + " " + text(61));
        Emulator.act(25, 1); // "Replay level"
        playing("level 1 again");
        // Replaying resets both stage and score.
        assertTrue(g.stage == 0 && g.score == 0);
        item(16, 10);
        finishLevel();
        // The type 16 item adds 100, so the replay's 110 beats the earlier best of 10.
        assertEquals("110 10", text(60) + " " + text(61));

        tap(Emulator.FIRE); // "Next level"
        playing("level 2");
        assertEquals("2", text(62));
        finishLevel();
        assertEquals("10", text(60));
        // Next level keeps the running score: 110 + 10 = 120. Text 60 still shows only that
        // level's 10.
        assertEquals(120, g.score);

        // Index 24 is the last level. After its Next, the all-levels-done menu (item 17) appears
        // and the stage returns to 0.
        play(24);
        finishLevel();
        tap(Emulator.FIRE);
        Emulator.waitFor("all levels done", 2000, () -> g.menu.itemIndex == 17);
        assertTrue(text(60).equals("10") && g.stage == 0);
    }

    @Test
    public void job5GameOverByEnergyThenNewBestByTime() throws Exception
    {
        play(0);
        Enemy.freezeTimer = 10000;
        // A still row 1 with its opening 40 px to the right makes the jump bump, and the 2 energy
        // it costs ends the game at menu item 14.
        g.obstacles[1].setState(0);
        g.obstacles[1].position = g.playerX + 40;
        g.lives = 2;
        tap(Emulator.UP);
        Emulator.waitFor("game over", 2000, () -> g.phase == 2 && g.menu.itemIndex == 14);
        tap(Emulator.FIRE); // "Try again"
        playing("the retry");
        // Try again refills energy. The best score must still be below 250 for the next check to
        // show a new best.
        assertTrue(g.lives == 80 && g.bestScores[0] < 250);
        item(17, 10);
        hold(Emulator.RIGHT, "250 points", () -> g.score == 250);
        // Letting the clock run out after scoring 250 opens the new-high-score menu (item 15) and
        // records the score.
        g.secondsLeft = 1;
        Emulator.waitFor("the new high score", 3000, () -> g.phase == 2 && g.menu.itemIndex == 15);
        assertEquals(250, g.bestScores[0]);
    }

    @Test
    public void job6PauseResumeRestartHideAndContinue() throws Exception
    {
        play(0);
        // The right soft key pauses play (menu item 12, paused set). '#' opens the same menu.
        tap(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the pause menu", 2000, () -> g.menu.visible && g.menu.itemIndex == 12 && g.paused);
        tap(Emulator.FIRE); // "Resume"
        Emulator.waitFor("the game", 2000, () -> !g.menu.visible && !g.paused);
        tap('#');
        Emulator.waitFor("the pause menu", 2000, () -> g.menu.visible && g.menu.itemIndex == 12);

        Emulator.act(12, 1); // "Restart level"
        playing("the restart");
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable canvas = display.getCurrent();
        // Covering the canvas with another screen, as an incoming call would, must pause the game.
        // The canvas is then put back for the rest of the job.
        display.setCurrent(new Form("a call"));
        Emulator.waitFor("the pause when hidden", 2000, () -> g.menu.visible && g.menu.itemIndex == 12);
        display.setCurrent(canvas);

        Emulator.act(1, 13); // "Main menu"
        Emulator.act(19, 0); // "Yes"
        Emulator.waitFor("the main menu", 2000, () -> g.phase == 2 && g.menu.itemIndex == 2);
        // Continue from the main menu must restore the player's x and the coins left as they were
        // when the level was left.
        int x = g.playerX, coins = g.coinsLeft;
        tap(Emulator.SOFT_RIGHT); // "Select" on "Continue"
        playing("the game again");
        assertTrue(g.playerX == x && g.coinsLeft == coins);
    }
}
