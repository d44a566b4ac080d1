/*
 * Checks touch input on the 240 x 400 screen: taps on menu rows and soft keys, the three play
 * zones and the pause button, scroll dragging, and the tap and long-press timing. It also checks
 * that the game stops on landscape or narrow sizes and that hitTest zone edges are exact. One
 * emulator runs for the whole class. Before each test, mainMenu ends any game and returns to the
 * main menu with no game in progress. Tests that change shared state, such as the Controls option,
 * a help text or the screen size, put it back before they end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

public class TouchTest
{
    private static GameScreen game;

    @BeforeClass
    public static void startGame() throws Exception
    {
        Emulator.start("target/jumpmania.jar");
        game = GameScreen.getInstance();
        // The sound question is left open here. mainMenu's actions move past it.
        Emulator.waitFor("the sound question", 30000, () -> game.phase == 2 && game.menu.visible && game.menu.itemIndex == 1);
    }

    @Before
    public void mainMenu() throws Exception
    {
        Emulator.act(26, 0); // game over: no game in progress; then the main menu, as the pause menu's "Yes" opens it
        Emulator.act(19, 0); // (after a coin taken in play, a new best, the game over's "Main menu" shows the high scores first)
        // flags[0] is 0, so no game is stored and Continue is not offered.
        Emulator.waitFor("the main menu", 5000, () -> game.phase == 2 && game.menu.itemIndex == 2 && game.flags[0] == 0);
    }

    @Test
    public void playButtonsWalkJumpPauseFollowTheControlsOptionAndLightUpWhenPressed() throws Exception
    {
        tap(120, 145, "New game", () -> game.phase == 4 && !game.menu.visible);
        assertEquals(0x808080, pixel(210, 30)); // the pause picture /bn0.png at the top right
        int x = game.playerX;
        Emulator.pointerPress(200, 300); // right third
        Emulator.waitFor("a step right", 5000, () -> game.playerX > x);
        // While the right third is held it is drawn red, and the left third stays grey.
        Emulator.waitFor("the right area lit", 2000, () -> pixel(160, 200) == 0xFF0000 && pixel(0, 200) == 0xCCCCCC);
        Emulator.pointerRelease(200, 300);
        int x2 = game.playerX;
        // A tap on the left third steps left, and one on the middle third jumps.
        tap(40, 300, "a step left", () -> game.playerX < x2);
        tap(120, 300, "a jump", () -> game.jumpState != 0);
        tap(210, 30, "the pause menu", () -> game.menu.visible && game.menu.itemIndex == 12);

        // In the pause menu, the row at y 220 toggles Controls. Value 1 is Keys mode, which sets
        // controlMode to 1 once play resumes.
        tap(120, 220, "Controls: Keys", () -> game.choiceTables[16][0] == 1);
        tap(120, 166, "Resume", () -> !game.menu.visible && game.controlMode == 1);
        int x3 = game.playerX;
        Emulator.pointerPress(200, 300);
        Thread.sleep(300);
        // In Keys mode a press on the right third does not walk.
        assertEquals("no right area in Keys mode", x3, game.playerX);
        Emulator.pointerRelease(200, 300);
        tap(210, 30, "the pause menu", () -> game.menu.visible && game.menu.itemIndex == 12);
        // Controls go back to zones (0), which the hit-test test expects.
        tap(120, 220, "Controls: Zones", () -> game.choiceTables[16][0] == 0);
    }

    @Test
    public void menusTakeTapsSoftKeysDragsAndTellALongPressFromATap() throws Exception
    {
        tap(120, 199, "Help", () -> game.menu.itemIndex == 5);
        tap(120, 166, "its Controls page", () -> game.menu.itemIndex == 10);
        // (234, 394) is the right soft key, at the bottom right corner.
        tap(234, 394, "the right soft key: back to Help", () -> game.menu.itemIndex == 5);
        tap(120, 238, "Back", () -> game.menu.itemIndex == 2);
        tap(120, 163, "Select level", () -> game.menu.itemIndex == 18);
        // Dragging the thumb from y 100 to 250 scrolls the level list to its last position, 4.
        Emulator.pointerPress(165, 100); // on the scroll bar's thumb
        Emulator.pointerDrag(165, 250);
        Emulator.waitFor("the list dragged to its end", 5000, () -> Emulator.menuInt("scrollPos") == 4);
        Emulator.pointerRelease(165, 250);
        tap(234, 394, "the right soft key: back", () -> game.menu.itemIndex == 2);

        // Adds 40 lines to the How to play text so the page has to scroll. The finally block cuts
        // it back to its old length so later tests see the normal text.
        int length = game.texts[0].length();
        for (int i = 0; i < 40; i++) {
            game.texts[0].append("\nA long page.");
        }
        try {
            tap(120, 181, "How to play", () -> game.menu.itemIndex == 0);
            int top = Emulator.menuInt("itemY");
            // The page's top and height, read from the menu, must lie within the 400 px screen.
            assertTrue("the page is on screen: " + top, top >= 0 && top + Emulator.menuInt("itemHeight") <= 400);
            // A 50 px upward drag scrolls the text. Holding for 700 ms before release must not
            // count as a tap.
            Emulator.pointerPress(120, 300);
            Emulator.pointerDrag(120, 250);
            Emulator.waitFor("the text scrolled", 5000, () -> Emulator.menuInt("scrollPos") > 0);
            Thread.sleep(700);
            Emulator.pointerRelease(120, 250);
            // A 700 ms press lies in the 600 to 3000 ms long-press window, so it leaves the page
            // open. Only a quick tap closes it.
            Emulator.pointerPress(120, 200);
            Thread.sleep(700);
            Emulator.pointerRelease(120, 200);
            Thread.sleep(200);
            assertEquals("a long press does not close the page", 0, game.menu.itemIndex);
            Emulator.pointerPress(120, 200);
            Emulator.pointerRelease(120, 200);
            Emulator.waitFor("a tap closes it", 5000, () -> game.menu.itemIndex == 2);
        } finally {
            game.texts[0].setLength(length);
        }
    }

    @Test
    public void landscapeOrNarrowScreensStopTheGameUntilItIsBackAt240x400() throws Exception
    {
        tap(120, 145, "New game", () -> game.phase == 4 && !game.menu.visible);
        // Deep-copies the button layout so it can be compared after the sizes change back.
        int[][] buttons = copy(game.layout);
        // Tries landscape 400 x 240, which gives layout mode 2, and narrow 200 x 400, which gives
        // mode 1.
        for (int[] size : new int[][] {{400, 240}, {200, 400}}) {
            int[] before = {game.playerX, game.playerY, game.obstacleIndex, game.coinsLeft, game.obstacles[5].lane};
            resize(size[0], size[1]);
            assertEquals(size[0] > size[1] ? 2 : 1, game.canvas.layoutMode);
            // The remaining time does not change over 300 ms, so the game is stopped while the
            // size is wrong.
            long left = game.timeLeftMs;
            Thread.sleep(300);
            assertEquals("the game stands still", left, game.timeLeftMs);
            assertEquals("the rotate picture", 0x404040, pixel(size[0] / 2, size[1] / 2));
            resize(240, 400);
            assertEquals(0, game.canvas.layoutMode);
            // Returning to 240 x 400 restores mode 0, the same buttons and the same player, row
            // and coin state.
            assertTrue(Arrays.deepEquals(buttons, game.layout));
            assertTrue(Arrays.equals(before, new int[] {game.playerX, game.playerY, game.obstacleIndex, game.coinsLeft,
                    game.obstacles[5].lane}));
            // Once the size is right again the clock runs.
            Emulator.waitFor("the game going on", 2000, () -> game.timeLeftMs != left);
        }
        // Height alone does not stop the game: 240 x 300 still plays in mode 0.
        resize(240, 300); // portrait 240 wide: plays
        assertEquals(0, game.canvas.layoutMode);
        resize(240, 400);
    }

    @Test
    public void buttonsAreHitInsideTheirCircleOrRectangleOnlyDuringPlay() throws Exception
    {
        tap(120, 145, "New game", () -> game.phase == 4 && !game.menu.visible && game.controlMode == 0);
        // hitTest is private to GameCanvas, so reflection calls it with a point and true.
        Method hitTest = GameCanvas.class.getDeclaredMethod("hitTest", int.class, int.class, boolean.class);
        hitTest.setAccessible(true);
        int[][] hits = { // x, y, keys: pause = circle r 25 at (210, 30); thirds x 0-80, 80-160, 160-240, y 56-399
            {210, 30, 0x40000}, {235, 30, 0x40000}, {210, 5, 0x40000}, {228, 48, 0}, {186, 6, 0},
            {0, 56, 4}, {40, 399, 4}, {40, 55, 0}, {40, 400, 0}, {120, 300, 1}, {159, 56, 1}, {239, 300, 8}, {241, 300, 0}};
        for (int[] hit : hits) {
            assertEquals(hit[0] + "," + hit[1], hit[2], hitTest.invoke(game.canvas, hit[0], hit[1], true));
        }
        // While paused the menu takes touches, so hitTest returns 0 even for the pause button and
        // the middle zone.
        Emulator.act(13, 0); // paused: the menu takes the touches
        assertEquals(0, hitTest.invoke(game.canvas, 120, 300, true));
        assertEquals(0, hitTest.invoke(game.canvas, 210, 30, true));
    }

    @Test
    public void aReleaseIsATapBefore600MsALongPressBefore3000AndAHoldIsSeenFrom1000() throws Exception
    {
        // Each pair is the ms held, then the expected action code. Under 600 ms gives 1 (a tap),
        // 600 up to 3000 gives 2 (a long press), and 3000 or more gives nothing.
        long[][] windows = {{0, 1}, {550, 1}, {650, 2}, {2950, 2}, {3050, 0}}; // held ms, gesture
        for (long[] window : windows) {
            Emulator.pointerPress(5, 5); // where the main menu has nothing
            // Moving the press time back fakes the hold length without waiting for it.
            game.touchStartTime = System.currentTimeMillis() - window[0];
            Emulator.pointerRelease(5, 5);
            assertEquals("held " + window[0] + " ms", window[1], game.actionCode);
        }
        Emulator.pointerPress(5, 5);
        for (long held : new long[] {500, 2500}) { // still held: no hold gesture yet, or no more
            game.touchStartTime = System.currentTimeMillis() - held;
            Thread.sleep(200);
            assertEquals("held " + held + " ms", 0, game.actionCode);
        }
        // After 1500 ms held, the hold is reported as code 3, with the press's x.
        game.touchStartTime = System.currentTimeMillis() - 1500;
        Emulator.waitFor("a hold", 300, () -> game.actionCode == 3 && game.gestureX == 5);
        Emulator.pointerRelease(5, 5);
        // Released after about 1500 ms, the touch counts as a long press (2).
        assertEquals(2, game.actionCode);
    }

    /** Presses, waits for the game to take it (it reads the pointer every 50 ms), releases. */
    private static void tap(int x, int y, String what, java.util.function.BooleanSupplier done) throws Exception
    {
        Emulator.pointerPress(x, y);
        Emulator.waitFor(what, 5000, done);
        Emulator.pointerRelease(x, y);
    }

    private static int pixel(int x, int y)
    {
        try {
            // Drops the alpha byte so results compare with plain 0xRRGGBB values.
            return Emulator.screen().getRGB(x, y) & 0xFFFFFF;
        } catch (InterruptedException e) {
            // Wraps the checked exception so the method can be used inside BooleanSupplier
            // lambdas, which cannot throw it.
            throw new IllegalStateException(e);
        }
    }

    /** What MicroEmulator's Resize button does: a new display rectangle, then sizeChanged to the current screen. */
    private static void resize(int width, int height) throws Exception
    {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        // Gives the game time to handle the new size before the test checks it.
        Thread.sleep(150);
    }

    private static int[][] copy(int[][] table)
    {
        // Clones each row, so later changes to the game's rows do not alter the copy.
        int[][] copy = new int[table.length][];
        for (int i = 0; i < table.length; i++) {
            copy[i] = table[i].clone();
        }
        return copy;
    }
}
