package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest
{
    @Test
    public void firstStartAsksForSoundAndTheNextGoesStraightToTheMainMenu() throws Exception
    {
        Emulator.start("target/jumpmania.jar");
        GameScreen game = GameScreen.getInstance();
        Emulator.waitFor("the sound question", 30000, () -> game.phase == 2 && game.menu.visible && game.menu.itemIndex == 1);
        Emulator.press(Emulator.FIRE);
        Emulator.release(Emulator.FIRE);
        Emulator.waitFor("the main menu", 5000, () -> game.menu.itemIndex == 2);
        assertEquals(0, game.choiceTables[0][0]);

        game.handleAction(3, 0, 0, true);
        Emulator.restart("target/jumpmania.jar");
        GameScreen second = GameScreen.getInstance();
        Emulator.waitFor("the main menu", 30000, () -> second.phase == 2 && second.menu.visible && second.menu.itemIndex == 2);
        assertEquals(0, second.choiceTables[0][0]);
    }
}
