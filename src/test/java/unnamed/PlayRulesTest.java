/*
 * Checks the edge cases of the game rules that the PlayTest jobs rely on. It covers how far an
 * opening may sit off the player for a jump to pass, when pickups are taken, how contact drains
 * energy, when the clock ends a game, and which row kinds level five builds and how they move. It
 * shares PlayTest's static game g and helpers. The start method boots the game through PlayTest,
 * and each test first calls play to begin a fresh level.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.PlayTest.g;
import static unnamed.PlayTest.item;
import static unnamed.PlayTest.play;
import static unnamed.PlayTest.tap;

import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs of PlayTest rest on, at their edges. */
public class PlayRulesTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        // Reuses PlayTest's boot, which launches the jar, answers the sound question and sets g,
        // which every test here reads.
        PlayTest.start();
    }

    /**
     * Taps up, then waits up to 2 s until the player has landed (jumpState back at 0) and the
     * caller's condition holds, so the condition is judged after the jump is over.
     */
    static void jump(String what, BooleanSupplier until) throws Exception
    {
        tap(Emulator.UP);
        Emulator.waitFor(what, 2000, () -> g.jumpState == 0 && until.getAsBoolean());
    }

    @Test
    public void openingsAreWideByFourPixelsAndOnlyAStrictlyInnerStandFalls() throws Exception
    {
        play(0);
        // A large freeze timer keeps enemies from touching the player. Clearing every pickup
        // except type 18 (the coins finishLevel counts) keeps items from changing energy or score
        // during the jumps.
        Enemy.freezeTimer = 10000;
        for (Pickup p : g.pickups) if (p.type != 18) p.active = false;
        Car row = g.obstacles[1];
        // Kind 0 rows stand still (rowKindsOfLevelFive asserts their position never changes), so
        // the opening stays where it is put.
        row.setState(0);
        // With the opening's left end 5 px right of the player's left edge the jump bumps, costing
        // 2 energy (80 to 78). At 4 px it passes, so an opening may start at most 4 px inside the
        // player.
        row.position = g.playerX + 5;
        jump("a bump 1 px out", () -> g.lives == 78);
        row.position = g.playerX + 4;
        jump("row 1", () -> g.obstacleIndex == 1);
        Thread.sleep(1000); // the opening is open again, its edge holds
        assertEquals(1, g.obstacleIndex);

        Car next = g.obstacles[2];
        next.setState(0);
        // Mirrors the left case: the opening's right end, position + span, sits 5 px left of the
        // player's right edge, so the jump bumps (78 to 76). One pixel more leaves 4 px and the
        // jump passes.
        next.position = g.playerX + g.playerWidth - next.span - 5;
        jump("a bump 1 px out, right", () -> g.lives == 76);
        next.position++;
        jump("row 2", () -> g.obstacleIndex == 2);
        Thread.sleep(1000);
        Enemy.freezeTimer = 0;
        Enemy e = g.enemies[0];
        // Takes the first active enemy, stopping at the first one found.
        for (int i = 1; !e.active; i++) e = g.enemies[i];
        e.posX = g.playerX - 2;
        // Stands the enemy on row 1, 16 px above its lane, beside the player.
        e.posY = g.obstacles[1].lane - 16;
        int score = g.score;
        // Moves row 2's opening to start 10 px left of the player, so the player now stands
        // strictly inside it and falls back to row 1, onto the enemy.
        next.position = g.playerX - 10;
        Emulator.waitFor("the fall onto the enemy", 2000, () -> g.obstacleIndex == 1 && g.jumpState == 0);
        // The score check uses >= so that coins taken along the way do not break it. The enemy's
        // death must still add at least 100.
        assertTrue(!e.active && g.score >= score + 100);
    }

    @Test
    public void pickupsNeedOverlapAndTheLastCoinEndsTheLevel() throws Exception
    {
        play(0);
        // Walking right past the screen edge wraps playerX below 0. The walk along the floor must
        // not change the coin count.
        PlayTest.hold(Emulator.RIGHT, "the floor", () -> g.playerX < 0);
        assertEquals("the floor has no coins", 133, g.coinsLeft);
        // A pickup placed exactly playerWidth px to the right only touches the player's edge, so
        // it stays untaken. The '6' tap's 8 px step gives it overlap, and type 17 is worth 250.
        Pickup p = item(17, g.playerWidth);
        Thread.sleep(200);
        assertTrue(p.active);
        tap('6');
        Emulator.waitFor("250 points", 1000, () -> g.score == 250);
        g.lives = 30;
        // Type 15 refills energy from 30 to the full 80.
        item(15, 0);
        Emulator.waitFor("full energy", 1000, () -> g.lives == 80);

        g.lives = 30;
        // A type 16 item 100 px away is not reached before finishLevel's coin ends the level, so
        // it is still active afterwards. Energy is refilled to 80 at the level's end.
        Pickup left = item(16, 100);
        PlayTest.finishLevel();
        assertTrue("items left, energy refilled", left.active && g.lives == 80);
    }

    @Test
    public void contactCostsOneATickAndTheClockEndsBelowZero() throws Exception
    {
        play(0);
        Enemy e = g.enemies[0];
        int lives = g.lives;
        // Puts the enemy on the player, at the same height offset that job3 uses. worldY is 0 on
        // the floor.
        e.posX = g.playerX;
        e.posY = g.playerY + 7;
        // Samples energy every millisecond for as long as the 16 px wide enemy still overlaps the
        // player horizontally. Each sample may show at most 1 more lost than the one before.
        for (int seen = lives; e.posX + 16 > g.playerX && e.posX < g.playerX + g.playerWidth; seen = g.lives, Thread.sleep(1))
            assertTrue("one a tick", seen - g.lives <= 1);
        // The overlap lasts long enough to cost at least 3, and contact with an unfrozen enemy
        // does not kill it.
        assertTrue(lives - g.lives + " lost", lives - g.lives >= 3 && e.active);
        // With 1 energy left, the next contact ends the game and shows a menu (phase 2).
        g.lives = 1;
        e.posX = g.playerX;
        Emulator.waitFor("game over by contact", 2000, () -> g.phase == 2 && g.menu.visible);

        play(0);
        int s = g.secondsLeft;
        // The clock drops by one each second.
        Emulator.waitFor("a second", 1500, () -> g.secondsLeft == s - 1);
        g.secondsLeft = 1;
        Emulator.waitFor("0 seconds", 1500, () -> g.secondsLeft == 0);
        // Reaching 0 does not end the game (phase 4 is play). Only the tick below zero does,
        // leaving secondsLeft at -1.
        Thread.sleep(300);
        assertEquals("still playing at 0", 4, g.phase);
        Emulator.waitFor("the time-out", 1500, () -> g.phase == 2 && g.menu.visible);
        assertEquals(-1, g.secondsLeft);
    }

    @Test
    public void rowKindsOfLevelFive() throws Exception
    {
        // Level numbers are 0-based, so 4 is level five.
        play(4);
        int[] kinds = new int[4];
        for (int i = 1; i < 20; i++) {
            int k = g.obstacles[i].state;
            kinds[k]++;
            // Rows 1 to 19 are checked. Kinds 2 and 3 may not repeat on the row above, and row 19
            // may only be kind 0 or 1.
            assertTrue("row " + i, k < 2 || i < 19 && k != g.obstacles[i + 1].state);
        }
        // Row 0, the floor, is paused. Level five has 1 to 4 rows of kind 2 and 1 to 3 rows of
        // kind 3.
        assertTrue(g.obstacles[0].paused && kinds[2] >= 1 && kinds[2] <= 4 && kinds[3] >= 1 && kinds[3] <= 3);
        int[] pos = new int[20], span = new int[20];
        boolean[] moved = new boolean[20];
        for (int i = 1; i < 20; i++) { pos[i] = g.obstacles[i].position; span[i] = g.obstacles[i].span; }
        // Samples every row 20 times, 50 ms apart (about one second). Kind 0 keeps its position
        // and span, kind 2 keeps its span, kind 3 keeps its centre (position + span / 2) on
        // targetPosition, and kind 1 is not constrained.
        for (int t = 0; t < 20; t++, Thread.sleep(50))
            for (int i = 1; i < 20; i++) {
                Car c = g.obstacles[i];
                moved[i] |= c.position != pos[i];
                assertTrue("row " + i + " of kind " + c.state, c.state == 0 ? c.position == pos[i] && c.span == span[i]
                    : c.state == 2 ? c.span == span[i] : c.state != 3 || c.position + c.span / 2 == c.targetPosition);
            }
        // Every kind 2 or 3 row must have moved at least once during that second.
        for (int i = 1; i < 20; i++) assertTrue("row " + i + " moves", g.obstacles[i].state < 2 || moved[i]);
    }
}
