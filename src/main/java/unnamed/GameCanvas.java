package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {
    public GameScreen game;
    public int width, height;
    public int layoutMode; // -1=uninitialized, 0=standard, 1=narrow, 2=wide
    public Image smallImage;  // wr.png - loaded for narrow displays
    public Image largeImage;  // wo.png - loaded for wide displays
    private static GameCanvas instance;
    private boolean wasVisible;

    // Singleton
    public static GameCanvas getInstance() {
        if (instance == null) {
            instance = new GameCanvas();
        }
        return instance;
    }

    public GameCanvas() {
        this.width = 240;
        this.height = 400;
        this.layoutMode = -1;
        this.wasVisible = false;
        this.game = GameScreen.getInstance();
        setFullScreenMode(true);
    }

    // Recalculate layout mode based on current dimensions
    public void updateLayout() {
        this.width = getWidth();
        this.height = getHeight();
        this.layoutMode = 0; // standard

        // Narrow display: portrait and narrower than 240 pixels
        if (this.width < 240 && this.width < this.height) {
            this.layoutMode = 1;
            if (this.smallImage == null) {
                try {
                    this.smallImage = Image.load(this.game.resourcePath + "/wr.png");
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
                    this.largeImage = Image.load(this.game.resourcePath + "/wo.png");
                } catch (Exception e) {
                    this.largeImage = null;
                }
            }
        }
    }

    // Trigger immediate screen refresh
    public void refresh() {
        repaint();
        serviceRepaints();
    }

    // Main paint callback: delegates to GameScreen, handles hold timing
    public void paint(Graphics g) {
        this.game.paint(g);
        // Check for long-press / hold timeout
        if (this.game.touchStartTime != -999999L) {
            long elapsed = System.currentTimeMillis() - this.game.touchStartTime;
            if (elapsed > this.game.holdTime && elapsed < this.game.holdTime * 2L) {
                this.game.heldX = this.game.touchX;
                this.game.heldY = this.game.touchY;
                this.game.actionCode = this.game.holdAction;
            }
        }
    }

    // Called when app returns to foreground
    public void showNotify() {
        if (this.game.sound != null && !this.game.suspended && this.wasVisible) {
            this.game.sound.resume();
        }
        // Reset input state
        if (this.game.input != null) {
            this.game.input.heldKeys = 0;
            this.game.input.pendingKeys = 0;
        }
        this.game.screenVisible = true;
        this.game.repaintNeeded = true;
        sizeChanged(-1, -1);
    }

    // Called when app loses foreground
    public void hideNotify() {
        this.game.screenVisible = false;
        // Remember whether sound was playing
        if (this.game.sound != null) {
            this.wasVisible = this.game.sound.isPlaying();
        } else {
            this.wasVisible = false;
        }
        // On screen 4, trigger action 13 when hidden
        if (this.game.currentScreen == 4 && !this.game.suspended) {
            this.game.handleAction(13, 0, 0, false);
            this.game.input.keysActive = false;
        }
    }

    // Key pressed event
    public void keyPressed(int keyCode) {
        this.game.input.currentKey = this.game.input.keyToMask(keyCode);
        this.game.input.pressedBits |= this.game.input.currentKey;
        this.game.input.pendingKeys = keyCode;
    }

    // Key released event
    public void keyReleased(int keyCode) {
        this.game.input.changedBits = this.game.input.keyToMask(keyCode);
        this.game.input.previousBits |= this.game.input.changedBits;
        if (this.game.input.changedBits == this.game.input.currentKey) {
            this.game.input.currentKey = 0;
            this.game.input.repeatFrames = 0;
        }
        this.game.input.pendingKeys = 0;
    }

    // Pointer pressed (touchscreen)
    public void pointerPressed(int x, int y) {
        this.game.touchY = y;
        this.game.touchX = x;
        this.game.startY = y;
        this.game.startX = x;
        this.game.deltaY = 0;
        this.game.deltaX = 0;
        this.game.touchStartTime = System.currentTimeMillis();
        this.game.input.currentKey = hitTest(x, y);
        // Register the press unless the same key is still active
        if (this.game.input.pressedBits == 0
                && (!this.game.input.keysActive || this.game.input.lastKey != this.game.input.currentKey)) {
            this.game.input.pressedBits |= this.game.input.currentKey;
        }
    }

    // Pointer released
    public void pointerReleased(int x, int y) {
        if (!hasPointerMotionEvents()) {
            // Simulate drag at final position
            pointerDragged(x, y);
        } else {
            this.game.deltaY = 0;
            this.game.deltaX = 0;
        }
        long elapsed = System.currentTimeMillis() - this.game.touchStartTime;
        // Default tap action
        this.game.actionCode = this.game.tapAction;
        // Press duration within the first window
        if (elapsed > this.game.tapMinTime && elapsed < this.game.tapMaxTime) {
            this.game.heldX = this.game.touchX;
            this.game.heldY = this.game.touchY;
            this.game.actionCode = this.game.doubleTapAction;
        }
        // Long-press window
        if (elapsed > this.game.longPressMinTime && elapsed < this.game.longPressMaxTime) {
            this.game.heldX = this.game.touchX;
            this.game.heldY = this.game.touchY;
            this.game.actionCode = this.game.longPressAction;
        }
        // Reset all touch state
        this.game.touchX = -999999;
        this.game.touchY = -999999;
        this.game.dragX = -999999;
        this.game.dragY = -999999;
        this.game.startX = -999999;
        this.game.startY = -999999;
        this.game.touching = false;
        this.game.touchStartTime = -999999L;
        this.game.input.changedBits = 0;
        this.game.input.previousBits = 0;
        this.game.input.currentKey = 0;
        this.game.input.repeatFrames = 0;
        this.game.input.heldKeys = 0;
        this.game.input.pressedBits = 0;
        this.game.input.pendingKeys = 0;
    }

    // Pointer dragged/moved
    public void pointerDragged(int x, int y) {
        // Track horizontal drag
        if (this.game.startX != -999999) {
            this.game.deltaX = x - this.game.startX;
            this.game.dragX = x;
        }
        // Track vertical drag
        if (this.game.startY != -999999) {
            this.game.deltaY = y - this.game.startY;
            this.game.dragY = y;
        }
        int key = hitTest(x, y);
        if (this.game.input.keyStateSnapshot != 0 || key != 0) {
            if ((this.game.input.keyStateSnapshot & key) == key || key != 0) {
            }
        } else {
            // Released from all keys
            this.game.input.keyStateSnapshot = 0;
            this.game.input.heldKeys = 0;
            this.game.input.lastKey = 0;
            this.game.input.currentKey = 0;
            this.game.input.repeatFrames = 10;
            this.game.input.changedBits = 0;
            this.game.input.pendingKeys = 0;
        }
    }

    // Hit-test against on-screen entities to find touched key(s)
    private int hitTest(int x, int y) {
        int result = 0;
        // Only test on screen 4 when a lane is selected
        if (this.game.currentScreen == 4
                && this.game.currentLane != -1
                && !this.game.state.ready) {
            for (int i = 0; i < this.game.laneEntities[this.game.currentLane].length; i++) {
                int ent = this.game.laneEntities[this.game.currentLane][i];
                if (this.game.entities[ent][10] == 0) {
                    // Circular hit-test: distance^2 <= radius^2
                    int dx = x - this.game.entities[ent][1];
                    int dy = y - this.game.entities[ent][2];
                    if (dx * dx + dy * dy <= this.game.entities[ent][4]) {
                        result |= this.game.entities[ent][3];
                        // Toggle flag at index 11 for type-2 entities
                        if (this.game.entities[ent][9] == 2) {
                            this.game.entities[ent][11] = (this.game.entities[ent][11] == 1) ? 0 : 1;
                        }
                    }
                } else if (this.game.entities[ent][10] == 1) {
                    // Rectangle hit-test
                    if (x >= this.game.entities[ent][7] && x <= this.game.entities[ent][8] &&
                        y > this.game.entities[ent][5] && y <= this.game.entities[ent][6]) {
                        result |= this.game.entities[ent][3];
                        // Toggle flag at index 11 for type-2 entities
                        if (this.game.entities[ent][9] == 2) {
                            this.game.entities[ent][11] = (this.game.entities[ent][11] == 1) ? 0 : 1;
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

        if (h != -1) this.height = h;
        else this.height = getHeight();

        // Detect actual layout change
        if (this.game.screenWidth != this.width || this.game.screenHeight != this.height) {
            this.game.screenWidth = this.width;
            this.game.screenHeight = this.height;
            if (this.game.layoutReady) {
                this.game.layoutScreen();
                this.game.layoutButtons();
            }
        }
        updateLayout();
        if (!this.game.initialized) {
            this.game.initialized = true;
        }
    }
}
