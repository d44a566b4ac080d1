/*
 * Boots the game: on the first startApp it hands the game singleton its canvas and PNG loader,
 * shows the canvas and runs the game on a thread of its own; destroyApp saves the profile, then
 * ends the MIDlet.
 */
package com.trantorgames;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.PngLoader;
import unnamed.ScoreSubmitter;

// The MIDlet: creates the game and its canvas, starts the game thread, saves the profile on exit.
public class Jumpmania extends MIDlet
{
    private static Jumpmania instance;
    private boolean started;

    public Jumpmania()
    {
        instance = this;
    }

    public static Jumpmania getInstance()
    {
        return instance;
    }

    protected void startApp()
    {
        // Later startApp calls, such as the one after a pause, return here, so no second game
        // thread starts.
        if (started)
        {
            return;
        }
        started = true;
        GameScreen game = GameScreen.getInstance();
        GameCanvas canvas = GameCanvas.getInstance();
        game.canvas = canvas;
        game.pngLoader = PngLoader.getInstance();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(game).start();
    }

    protected void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        GameScreen game = GameScreen.getInstance();
        // Without an effect manager nothing is saved, yet the MIDlet still ends.
        if (game.effects != null)
        {
            if (game.hasSave && game.coinsLeft != 0)
            {
                game.stateLoaded = true;
            }
            game.effects.saveProfile(ScoreSubmitter.getInstance().userId, false);
        }
        notifyDestroyed();
    }
}
