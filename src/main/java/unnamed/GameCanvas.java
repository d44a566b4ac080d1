/*
 * Connects the platform canvas to the shared GameScreen. Painting is passed to GameScreen, and key
 * and pointer callbacks are turned into fields on GameScreen and its pngLoader, which the game
 * reads later. A pointer press records a start point and time, a drag updates the deltas, and a
 * release sorts the press duration into tap or long-press windows and then resets all touch state
 * to the -999999 sentinel. Each paint also checks a hold window. sizeChanged keeps GameScreen's
 * screen size in sync and picks a layout mode, and showNotify and hideNotify manage sound and key
 * state around visibility.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {
    public GameScreen game;
    public int width, height;
    public int layoutMode; // -1=uninitialized, 0=standard, 1=narrow, 2=wide
    public Image smallImage;  // wr.png - loaded for narrow displays
    public Image largeImage;  // wo.png - loaded for wide displays
    private static GameCanvas instance;
    /**
     * Set in hideNotify from sound.isPlaying() and read in showNotify to decide whether to resume
     * sound.
     */
    private boolean wasPlaying;

    // Singleton
    public static GameCanvas getInstance() {
        if (instance == null) {
            instance = new GameCanvas();
        }
        return instance;
    }

    public GameCanvas() {
        // These 240x400 defaults hold only until sizeChanged or updateLayout reads the real canvas
        // size.
        this.width = 240;
        this.height = 400;
        this.layoutMode = -1;
        this.wasPlaying = false;
        this.game = GameScreen.getInstance();
        setFullScreenMode(true);
    }

    // Recalculate layout mode based on current dimensions
    public void updateLayout() {
        this.width = getWidth();
        this.height = getHeight();
        // The two tests below can never both match, because narrow needs width < height and wide
        // needs width > height. For example, 176x208 gives 1, 320x240 gives 2, and 240x320 or
        // 240x200 stays 0.
        this.layoutMode = 0; // standard

        // Narrow display: portrait and narrower than 240 pixels
        if (this.width < 240 && this.width < this.height) {
            this.layoutMode = 1;
            if (this.smallImage == null) {
                try {
                    // The image is loaded once and cached. A failed load leaves it null, so it is
                    // tried again on the next narrow layout.
                    this.smallImage = Image.createImage(this.game.basePath + "/wr.png");
                } catch (Exception e) {
                    this.smallImage = null;
                }
            }
        }

        // Wide display: landscape and width other than 240
        if (this.width != 240 && this.width > this.height) {
            this.layoutMode = 2;
            if (this.largeImage == null) {
                try {
                    this.largeImage = Image.createImage(this.game.basePath + "/wo.png");
                } catch (Exception e) {
                    this.largeImage = null;
                }
            }
        }
    }

    // Trigger immediate screen refresh
    public void refresh() {
        // serviceRepaints blocks until the queued paint has run, so the screen is current when
        // this returns.
        repaint();
        serviceRepaints();
    }

    // Main paint callback: delegates to GameScreen, handles hold timing
    public void paint(Graphics g) {
        this.game.paint(g);
        // Check for long-press / hold timeout
        if (this.game.touchStartTime != -999999L) {
            long elapsed = System.currentTimeMillis() - this.game.touchStartTime;
            // The hold action fires only while elapsed is strictly between holdTime and
            // 2*holdTime. With holdTime 500, that is every paint from 501 to 999 ms, and each such
            // paint sets actionCode again.
            if (elapsed > this.game.holdTime && elapsed < this.game.holdTime * 2L) {
                this.game.gestureX = this.game.pointerX;
                this.game.gestureY = this.game.pointerY;
                this.game.actionCode = this.game.holdAction;
            }
        }
    }

    // Called when app returns to foreground
    public void showNotify() {
        if (this.game.sound != null && !this.game.paused && this.wasPlaying) {
            this.game.sound.resume();
        }
        // Reset pngLoader state
        if (this.game.pngLoader != null) {
            // Clears key state so keys held when the app went to the background don't stay active.
            this.game.pngLoader.heldKeys = 0;
            this.game.pngLoader.pendingKeys = 0;
        }
        this.game.screenVisible = true;
        this.game.painting = true;
        // Passing -1,-1 makes sizeChanged read getWidth and getHeight, which picks up a rotation
        // made while hidden.
        sizeChanged(-1, -1);
    }

    // Called when app loses foreground
    public void hideNotify() {
        this.game.screenVisible = false;
        // Remember whether sound was playing
        if (this.game.sound != null) {
            this.wasPlaying = this.game.sound.isPlaying();
        } else {
            this.wasPlaying = false;
        }
        // On screen 4, trigger action 13 when hidden
        if (this.game.phase == 4 && !this.game.paused) {
            // Runs only in phase 4 when not paused. Unlike showNotify, this path reads pngLoader
            // without a null check.
            this.game.handleAction(13, 0, 0, false);
            this.game.pngLoader.keysActive = false;
        }
    }

    // Key pressed event
    public void keyPressed(int keyCode) {
        // pressedBits keeps an OR of every mask pressed since it was last cleared, so presses
        // between reads are not lost. pendingKeys keeps the raw key code.
        this.game.pngLoader.currentKey = this.game.pngLoader.keyToMask(keyCode);
        this.game.pngLoader.pressedBits |= this.game.pngLoader.currentKey;
        this.game.pngLoader.pendingKeys = keyCode;
    }

    // Key released event
    public void keyReleased(int keyCode) {
        this.game.pngLoader.changedBits = this.game.pngLoader.keyToMask(keyCode);
        this.game.pngLoader.previousBits |= this.game.pngLoader.changedBits;
        // currentKey is cleared only if the released key is the one most recently pressed;
        // releasing an older key leaves it as is.
        if (this.game.pngLoader.changedBits == this.game.pngLoader.currentKey) {
            this.game.pngLoader.currentKey = 0;
            this.game.pngLoader.repeatFrames = 0;
        }
        this.game.pngLoader.pendingKeys = 0;
    }

    // Pointer pressed (touchscreen)
    public void pointerPressed(int x, int y) {
        this.game.pointerY = y;
        this.game.pointerX = x;
        this.game.startY = y;
        this.game.startX = x;
        this.game.dragDelta = 0;
        this.game.deltaX = 0;
        this.game.touchStartTime = System.currentTimeMillis();
        // press=true lets hitTest toggle type-2 layout entries on this touch.
        this.game.pngLoader.currentKey = hitTest(x, y, true);
        // Register the press unless the same key is still active
        if (this.game.pngLoader.pressedBits == 0
                && (!this.game.pngLoader.keysActive || this.game.pngLoader.lastKey != this.game.pngLoader.currentKey)) {
            this.game.pngLoader.pressedBits |= this.game.pngLoader.currentKey;
        }
    }

    // Pointer released
    public void pointerReleased(int x, int y) {
        // Without motion events, one drag call at the release point computes the final deltas;
        // with them, the deltas are zeroed.
        if (!hasPointerMotionEvents()) {
            // Simulate drag at final position
            pointerDragged(x, y);
        } else {
            this.game.dragDelta = 0;
            this.game.deltaX = 0;
        }
        long elapsed = System.currentTimeMillis() - this.game.touchStartTime;
        // Default tap action
        this.game.actionCode = this.game.touchIdle;
        // Press duration within the first window
        if (elapsed > this.game.tapMinTime && elapsed < this.game.tapMaxTime) {
            this.game.gestureX = this.game.pointerX;
            this.game.gestureY = this.game.pointerY;
            this.game.actionCode = this.game.tapAction;
        }
        // Long-press window
        if (elapsed > this.game.longPressMinTime && elapsed < this.game.longPressMaxTime) {
            this.game.gestureX = this.game.pointerX;
            this.game.gestureY = this.game.pointerY;
            this.game.actionCode = this.game.longPressAction;
        }
        // Reset all touch state
        this.game.pointerX = -999999;
        this.game.pointerY = -999999;
        this.game.dragX = -999999;
        this.game.dragY = -999999;
        this.game.startX = -999999;
        this.game.startY = -999999;
        this.game.dragging = false;
        this.game.touchStartTime = -999999L;
        this.game.pngLoader.changedBits = 0;
        this.game.pngLoader.previousBits = 0;
        this.game.pngLoader.currentKey = 0;
        this.game.pngLoader.repeatFrames = 0;
        this.game.pngLoader.heldKeys = 0;
        this.game.pngLoader.pressedBits = 0;
        this.game.pngLoader.pendingKeys = 0;
    }

    // Pointer dragged/moved
    public void pointerDragged(int x, int y) {
        // Track horizontal drag
        if (this.game.startX != -999999) {
            // Deltas are relative to the press point: a press at x=100 dragged to 130 gives deltaX
            // 30.
            this.game.deltaX = x - this.game.startX;
            this.game.dragX = x;
        }
        // Track vertical drag
        if (this.game.startY != -999999) {
            this.game.dragDelta = y - this.game.startY;
            this.game.dragY = y;
        }
        // press=false, so dragging never toggles layout flags.
        int key = hitTest(x, y, false);
        // Only when the snapshot is zero and the point hits no key is all key state cleared, with
        // repeatFrames set to 10.
        if (this.game.pngLoader.keyStateSnapshot != 0 || key != 0) {
            if ((this.game.pngLoader.keyStateSnapshot & key) == key || key != 0) {
            }
        } else {
            // Released from all keys
            this.game.pngLoader.keyStateSnapshot = 0;
            this.game.pngLoader.heldKeys = 0;
            this.game.pngLoader.lastKey = 0;
            this.game.pngLoader.currentKey = 0;
            this.game.pngLoader.repeatFrames = 10;
            this.game.pngLoader.changedBits = 0;
            this.game.pngLoader.pendingKeys = 0;
        }
    }

    // Hit-test against on-screen layout to find touched key(s)
    private int hitTest(int x, int y, boolean press) {
        // Returns the OR of the key masks of every matching entry, so overlapping controls give
        // combined bits. It returns 0 unless phase is 4, controlMode is not -1 and the menu is
        // hidden.
        int result = 0;
        // Only test on screen 4 when a lane is selected
        if (this.game.phase == 4
                && this.game.controlMode != -1
                && !this.game.menu.visible) {
            for (int i = 0; i < this.game.groupIndices[this.game.controlMode].length; i++) {
                int ent = this.game.groupIndices[this.game.controlMode][i];
                // Row columns: [10] is the shape (0 circle, 1 rectangle), [1],[2] the centre, [4]
                // the squared radius, [3] the key mask, [5]..[8] the rectangle bounds, [9]==2
                // marks a toggle, and [11] holds its state.
                if (this.game.layout[ent][10] == 0) {
                    // Circular hit-test: distance^2 <= radius^2
                    int dx = x - this.game.layout[ent][1];
                    int dy = y - this.game.layout[ent][2];
                    // [4] is compared with the squared distance. With the centre at (50,50) and
                    // [4]=400, a touch at (62,66) gives 144+256=400, which is a hit.
                    if (dx * dx + dy * dy <= this.game.layout[ent][4]) {
                        result |= this.game.layout[ent][3];
                        // Toggle flag at index 11 for type-2 layout
                        if (press && this.game.layout[ent][9] == 2) {
                            // Flips between 0 and 1; any value other than 1 becomes 1.
                            this.game.layout[ent][11] = (this.game.layout[ent][11] == 1) ? 0 : 1;
                        }
                    }
                } else if (this.game.layout[ent][10] == 1) {
                    // Rectangle hit-test
                    if (x >= this.game.layout[ent][7] && x <= this.game.layout[ent][8] &&
                        y > this.game.layout[ent][5] && y <= this.game.layout[ent][6]) {
                        // The bounds include both x edges and the y bound in [6], but exclude the
                        // y bound in [5] because of the strict y > [5].
                        result |= this.game.layout[ent][3];
                        // Toggle flag at index 11 for type-2 layout
                        if (press && this.game.layout[ent][9] == 2) {
                            this.game.layout[ent][11] = (this.game.layout[ent][11] == 1) ? 0 : 1;
                        }
                    }
                }
            }
        }
        return result;
    }

    // Handles rotation and layout changes
    public void sizeChanged(int w, int h) {
        // Use provided dimensions or fetch from canvas
        if (w != -1) this.width = w;
        else this.width = getWidth();

        // -1 means read the size from the canvas, as showNotify passes.
        if (h != -1) this.height = h;
        else this.height = getHeight();

        // Detect actual layout change
        if (this.game.screenWidth != this.width || this.game.screenHeight != this.height) {
            // Layout is rebuilt only when the size really changed and the game has started; before
            // that only the dimensions are stored.
            this.game.screenWidth = this.width;
            this.game.screenHeight = this.height;
            if (this.game.started) {
                this.game.layoutScreen();
                this.game.layoutButtons();
            }
        }
        // updateLayout runs on every call, and it overwrites width and height with getWidth and
        // getHeight even when explicit sizes were passed.
        updateLayout();
        if (!this.game.initialized) {
            // Set after the first sizeChanged, whether it comes from the platform or from
            // showNotify.
            this.game.initialized = true;
        }
    }
}
