/*
 * Checks the first start: the game asks about sound, a tap on the Yes row (found by scanning the
 * screen's pixels) turns sound on, and key presses move the menu. The down key highlights the
 * second main-menu row, and the right soft key opens the level list. The jar is then restarted,
 * and the second start must skip the question and open the main menu with sound still ready.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartupTest
{
    @Test
    public void firstStartAsksForSoundThenRowsRunByTapAndKeysAndTheNextStartKeepsTheChoice() throws Exception
    {
        Emulator.start("target/jumpmania.jar");
        GameScreen game = GameScreen.getInstance();
        Emulator.waitFor("the sound question", 30000, () -> game.phase == 2 && game.menu.visible && game.menu.itemIndex == 1);
        // The question screen has three text lines: the title and the Yes and No rows. Tapping at
        // x 120 on the middle of the second line chooses Yes.
        List<Integer> rows = textRows();
        assertEquals("title, Yes, No", 3, rows.size());
        Emulator.tap(120, rows.get(1));
        Emulator.waitFor("the main menu", 5000, () -> game.menu.itemIndex == 2);
        assertTrue(game.sound.ready);
        // Choice table 0 holds 1 once sound is on.
        assertEquals(1, game.choiceTables[0][0]);

        // New game, Select level, ...: down to the second row, then the select soft key runs it
        Emulator.press(Emulator.DOWN);
        Emulator.release(Emulator.DOWN);
        // Lets the game read the down key before the soft key is pressed.
        Thread.sleep(200);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.release(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the level list", 5000, () -> game.menu.itemIndex == 18);

        Emulator.act(3, 0);
        Emulator.restart("target/jumpmania.jar");
        GameScreen second = GameScreen.getInstance();
        // The second start goes straight to the main menu (item 2), so the sound choice was kept.
        Emulator.waitFor("the main menu", 30000, () -> second.phase == 2 && second.menu.visible && second.menu.itemIndex == 2);
        assertTrue(second.sound.ready);
    }

    // the middle of each text line at x, found by the colour of the menu font
    private static List<Integer> textRows() throws Exception
    {
        // Gives the menu time to be painted before the screen is read.
        Thread.sleep(300);
        BufferedImage screen = Emulator.screen();
        List<Integer> rows = new ArrayList<Integer>();
        int top = -1;
        // Walks column x 120 from top to bottom. A run of pixels in the font colour forms one
        // line, and its middle is (first + end) / 2. For a run from y 100 to 109, the first
        // non-text y is 110, giving 105. The extra step at y == height counts as non-text, so a
        // run reaching the bottom is still closed.
        for (int y = 0; y <= screen.getHeight(); y++)
        {
            boolean text = y < screen.getHeight() && (screen.getRGB(120, y) & 0xFFFFFF) == 0xDDDDDD;
            if (text && top < 0)
            {
                top = y;
            } else if (!text && top >= 0)
            {
                rows.add((top + y) / 2);
                top = -1;
            }
        }
        return rows;
    }
}
