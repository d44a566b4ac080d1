/*
 * Runs one level of a row-climbing jump game as a single shared screen: it lays out rows, coins,
 * items and enemies, steps the player and enemies each tick, paints every screen state, drives the
 * on-screen keyboard, and saves and restores play. startLevelLoading sets the stage bracket,
 * updateLevelLoading pulls resource chunks until loadNextChunk reports done and then switches to
 * screen state 4, which paint handles through paintPlay. While playing, updatePlay runs the jump
 * state machine in jumpState (0 standing, 1 rising, 2 falling), and stepJump and checkLanding
 * share jumpStep, savedWorldY, savedScrollY and obstacleIndex. saveState and loadState must keep
 * the same field order.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends JumpmaniaScreen
{
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static GameScreen instance;

/**
 * Private, so instances come only through getInstance.
 */
private GameScreen() {
    }

public static GameScreen getInstance() {
        if (instance == null) instance = new GameScreen();
        return instance;
    }

/**
     * Creates the coin and enemy pools, loads the profile and flags the
     * background slot of the current stage.
     */
public void initialize() {
        super.initialize();
        // Runs before the pools are filled so the obstacle rows exist and have lanes before
        // anything else uses them.
        layoutScreen();
        // Fills the whole enemy pool up front; startLevel later uses only the first activeEnemies
        // entries.
        for (int n = 0; n < enemyCount; n++) enemies[n] = new Enemy(this);
        for (int n = 0; n < pickupCount; n++) pickups[n] = new Pickup(this);
        firstRun = effects.loadProfile(null);
        redraw = true;
        // Stages are grouped in brackets of five, for example stage 12 gives difficulty 2 and
        // flags slot 7.
        difficulty = stage / 5;
        int slot = difficulty + 5;
        enabledFlags[slot] = 1;
    }

/**
     * Computes how many rows fit on screen and stacks the obstacle rows one
     * tile apart, starting above the bottom margin. The first row starts paused.
     */
public void layoutScreen() {
        super.layoutScreen();
        // The extra row counts a partly visible row, for example height 320 with lane 40 gives 8 +
        // 1 = 9.
        visibleRows = (screenHeight / laneHeight) + 1;
        // Row 0 sits two lanes plus the top margin above the bottom edge, for example 320 - (80 +
        // 10) = 230, then 190, 150 and so on; rows past the top get negative y and come into view
        // through worldY.
        int y = (screenHeight - (laneHeight * 2 + topMargin));
        for (int n = 0; n < obstacleCount; n++) {
            // Existing rows are reused on a relayout, and only their lane is recomputed.
            if (obstacles[n] == null) obstacles[n] = new Car(this);
            obstacles[n].lane = y;
            y -= laneHeight;
        }
        // checkLanding never drops the player through a paused row, so the starting row always
        // holds, and a fall can never take obstacleIndex below 0.
        obstacles[0].paused = true;
    }

/**
     * Resets input and timers and, when the stage has changed, starts loading
     * the background slot of the new stage.
     */
public void startLevelLoading() {
        entering = true;
        // Clears input left over from the previous screen so it does not act in the new level.
        pngLoader.pendingKeys = 0;
        Enemy.freezeTimer = 0;
        sound.stop();
        redraw = true;
        difficulty = stage / 5;
        // Resources are reloaded only when the five-stage bracket changes; lastDifficulty is
        // updated in updateLevelLoading once every chunk has loaded.
        if (difficulty != lastDifficulty) {
            assetIndex = difficulty + 5;
            instance.enabledFlags[assetIndex] = 1;
            pngLoader.loadResource(assetIndex);
        }
        System.gc();
    }

/**
     * Places the player and, unless a saved game is being resumed, sets up a
     * new level: row kinds, enemy rows, items, countdown and intro effect.
     */
public void startLevel() {
        menu.visible = false;
        effects.reset();
        effects.clearBuffers();
        PngLoader.getInstance().pendingKeys = 0;
        // Puts the player's feet exactly on row 0's lane, which is the equality checkLanding tests
        // while standing with worldY at 0.
        playerY = (screenHeight - playerHeight) - (laneHeight * 2 + topMargin);
        // For example stage 12 gives 5 + 2 + 2 = 9 enemies, so enemyCount must be at least this
        // large for the stages played.
        activeEnemies = 5 + ((stage % 5) + (stage / 5));
        // When loadState has already restored the fields, the level setup is skipped and the flag
        // is cleared for the next start.
        if (!stateLoaded) {
            bonus = 0;
            // Start with the background scrolled to its bottom
            scrollY = -(sprites[6].height - screenHeight);
            // Centres the idle sprite horizontally.
            playerX = (screenWidth >> 1) - (sprites[5].width / 2);
            worldY = 0;
            obstacleIndex = 0;
            jumpState = 0;
            currentSprite = sprites[5];
            // -1 marks a row whose kind is not yet chosen; the fill loop below picks up only those
            // rows.
            for (int n = 0; n < obstacleCount; n++) obstacles[n].state = -1;
            // Place rows of kind 2 and 3 at random, never next to a row of the
            // same kind; each loop gives up after about 200 tries
            int kind1 = stage % 5;
            // For example stage 3 gives three rows of kind 2 and two rows of kind 3, and stage 1
            // gives one row of kind 2 and none of kind 3.
            int kind2 = (stage % 5) > 1 ? (stage % 5) - 1 : 0;
            int guard = 200;
            for (int k = 0; k < kind1; k++) {
                // Chooses an inner row, so that both of its neighbours can be checked.
                int n = pngLoader.randomInt(obstacleCount - 2) + 1;
                if (obstacles[n - 1].state != 2 && obstacles[n + 1].state != 2) obstacles[n].setState(2);
                else { k--; }
                if (guard-- < 0) break;
            }
            guard = 200;
            for (int k = 0; k < kind2; k++) {
                int n = pngLoader.randomInt(obstacleCount - 2) + 1;
                if (obstacles[n - 1].state != 3 && obstacles[n + 1].state != 3) obstacles[n].setState(3);
                else { k--; }
                if (guard-- < 0) break;
            }
            // Remaining rows get kind 0 or 1; kind 0 becomes more likely with the stage
            for (int k = 0; k < obstacleCount; k++) {
                if (obstacles[k].state == -1) {
                    // If randomInt(1000) yields 0 to 999, difficulty 0 gives kind 0 about 10% of
                    // the time (above 900), and difficulty 2 gives it about 30% (above 700).
                    int actionID = pngLoader.randomInt(1000) > (1000 - ((difficulty + 1) * 100)) ? 0 : 1;
                    obstacles[k].setState(actionID);
                }
            }
            // Frees every slot before the coins are laid out, so the coins take the first slots
            // and items fill the slots after them.
            for (int k = 0; k < pickupCount; k++) pickups[k].active = false;
            coinsLeft = 0;
            int rowIdx = 0;
            int seed = 0;
            int xk = 0;
            // Lay out perRow coins on each row
            for (int row = 0; row < (obstacleCount - 1); row++) {
                int prevSeed = seed;
                // Each row's first coin starts from the seed advanced once more than the row
                // before, and each coin in a row advances it again, so the coin animations are
                // staggered.
                seed = sprites[18].advance(seed, 1);
                int rowY;
                if (240 != 128) {
                    // Coins for row r float half a lane above row r + 1, for example 320 - 40 - 20
                    // - 80 - 10 = 170 for row 0, against row 1's lane at 190.
                    rowY = ((screenHeight - laneHeight - (laneHeight / 2)) - ((row + 2) * laneHeight)) - topMargin;
                } else {
                    rowY = ((screenHeight - laneHeight - (laneHeight / 2)) - ((row + 1) * laneHeight)) - topMargin;
                }
                // The width is split into perRow + 1 gaps, for example width 240 with 3 coins puts
                // the coin centres at 60, 120 and 180.
                int xStart = screenWidth / (perRow + 1);
                // Subtracts half the coin width so each coin is centred on its gap.
                int xBase = xStart - (sprites[18].width / 2);
                for (int col = 0; col < perRow; col++) {
                    int idx = (row * perRow) + col;
                    pickups[idx].left = xBase + (xStart * col);
                    pickups[idx].top = rowY;
                    prevSeed = sprites[18].advance(prevSeed, 1);
                    pickups[idx].frame = prevSeed;
                    pickups[idx].spawn(18);
                    coinsLeft++;
                }
            }
            // 5 to 9 items; kinds 14 and 15 appear at most once each
            int itemCount = 5 + PngLoader.getInstance().randomInt(5);
            int seenFreeze = 0;
            int seenEnergy = 0;
            for (int n = 0; n < itemCount; n++) {
                // About 80% of picks are kind 16 or 17 (16 about 70% of those), and the rest are
                // kind 14 or 15.
                int kind = PngLoader.getInstance().randomInt(1000) > 200
                    ? (PngLoader.getInstance().randomInt(1000) > 300 ? 16 : 17)
                    : (PngLoader.getInstance().randomInt(1000) > 300 ? 14 : 15);
                if (kind == 14) {
                    // A second kind 14 is re-rolled without counting; kinds 16 and 17 stay
                    // possible, so the loop still ends.
                    if (seenFreeze != 0) { n--; continue; }
                    seenFreeze = 1;
                }
                if (kind == 15) {
                    if (seenEnergy != 0) { n--; continue; }
                    seenEnergy = 1;
                }
                // If every slot is taken, the item is dropped without notice.
                spawnItem(kind);
            }
            // For example stage 10 gives 200 seconds.
            secondsLeft = 180 + (stage * 2);
            Enemy.resetSlots();
            for (int i = 0; i < activeEnemies; i++) enemies[i].randomize();
            Enemy.resetSlots();
            for (int n = 0; n < obstacleCount; n++) obstacles[n].doubled = false;
            // Index 3 is the visibility flag of each marker in paintSprites, so this hides both
            // markers.
            popup[3] = 0;
            alert[3] = 0;
            // Starts the one-second tick that updatePlay counts down from.
            levelStartMs = System.currentTimeMillis();
            // The stage is shown 1-based, and the stored score for this stage is shown beside it.
            pngLoader.writeNumber(texts[62], stage + 1, 0, 0, false);
            pngLoader.writeNumber(texts[63], levelScores[stage], 0, 0, false);
            // Intro effect moving in from a randomly chosen direction
            int xStart = (pngLoader.randomInt(1000) > 500 ? (sprites[70].width << 1) : 0)
                * (pngLoader.randomInt(1000) > 500 ? 1 : -1);
            int yStart = (pngLoader.randomInt(1000) <= 500 && xStart != 0 ? 0 : (sprites[70].width << 1))
                * (pngLoader.randomInt(1000) > 500 ? 1 : -1);
            effects.addSprite(
                1,
                1 | 0x20 | 0x80,
                screenWidth / 2, screenHeight / 2,
                xStart, yStart, 0,
                4587562, 70, 35);
            // For example width 240 with a 30-pixel sprite gives 35 + 120 / 60 = 37 frames;
            // paintPlay hides the HUD until this drops below 0.
            introTimer = 35 + ((screenWidth / 2) / (sprites[70].width << 1));
        } else {
            stateLoaded = false;
        }
        // Drops any key held during setup, so the first tick does not act on it.
        pngLoader.heldKeys = 0;
        sound.play(1, -1);
        overlayShown = false;
        System.gc();
        exitDone = true;
    }

/**
     * When the stage has changed, waits until its resources are loaded, then
     * switches to screen state 4.
     */
public void updateLevelLoading() {
        if (difficulty != lastDifficulty) {
            // Loads one chunk per call, so loading is spread across ticks and this returns until
            // the last chunk is done.
            chunkDone = pngLoader.loadNextChunk();
            if (!chunkDone) return;
            // Recording the bracket means the next level in the same bracket skips loading.
            lastDifficulty = difficulty;
        }
        setScreen(4);
    }

/**
     * Per-tick game logic: input, jumping, landing, enemies, coins, pause keys
     * and the countdown.
     */
public void updatePlay() {
        // An open menu takes all input and pauses the game logic.
        if (menu.visible) { menu.handleInput(); return; }
        // paintSprites compares against this snapshot, so the hurt animation shows only on ticks
        // where lives changed.
        prevLives = lives;
        effects.update();
        // The rows move before the player, so the landing checks use this tick's row positions.
        for (int n = 0; n < obstacleCount; n++) obstacles[n].advance();
        if (jumpState == 0) {
            // Each action accepts either of two key bits: 1 or 0x40 jumps, 8 or 0x400 moves right,
            // and 4 or 0x100 moves left; they are read only while standing.
            if ((pngLoader.heldKeys & 1) == 1
             || (pngLoader.heldKeys & 0x40) == 64) startJump();
            else if ((pngLoader.heldKeys & 8) == 8
                  || (pngLoader.heldKeys & 0x400) == 1024) setState(1);
            else if ((pngLoader.heldKeys & 4) == 4
                  || (pngLoader.heldKeys & 0x100) == 256) setState(2);
            else setState(0);
        } else {
            stepJump();
        }
        // Runs after the move or jump step, so collisions use this tick's position.
        checkLanding();
        if (Enemy.freezeTimer != 0) Enemy.freezeTimer--;
        for (int n = 0; n < pickupCount; n++) pickups[n].collect();
        // Collecting the last coin ends the level before the enemies move.
        if (coinsLeft == 0) { handleAction(27, 0, 0, false); return; }
        for (int i = 0; i < activeEnemies; i++) { enemies[i].move(); enemies[i].checkHit(); }
        // Counts down but is held at 0: at 0 it drops to -1 and is put straight back.
        if ((idleTimer--) == 0) idleTimer++;
        // Bits 0x40000 or 0x8000 pause the game; clearing heldKeys stops the same press from
        // firing again on the next tick.
        if (((((pngLoader.heldKeys & 0x40000) == 262144)
           || ((pngLoader.heldKeys & 0x8000) == 32768)) && !menu.visible)) {
            handleAction(13, 0, 0, false);
            pngLoader.heldKeys = 0;
            return;
        }
        // A lost game takes the same action as running out of time.
        if (lives <= 0) { handleAction(26, 0, 0, false); return; }
        long now = System.currentTimeMillis();
        // Milliseconds left until the next one-second tick.
        timeLeftMs = 1000 - (System.currentTimeMillis() - levelStartMs);
        // The tick origin resets to the current time, so time past 1000 ms is dropped; for example
        // a tick at 1030 ms loses 30 ms.
        if ((now - levelStartMs) >= 1000) {
            levelStartMs = now;
            secondsLeft--;
            // The game ends when the count passes below zero, not when it reaches zero.
            if (secondsLeft < 0) handleAction(26, 0, 0, false);
        }
    }

/**
     * Applies idle (0), moving right (1) or moving left (2), wrapping the
     * player around the screen edges. The animation restarts when the
     * movement changes.
     */
public void setState(int state) {
        switch (state) {
            case 0:
                // The idle animation restarts only when coming from a move or from another sprite.
                if ((lastAction != 0) || (!currentSprite.equals(sprites[5]))) frame = 0;
                frame = sprites[5].advance(frame, 1);
                currentSprite = sprites[5];
                lastAction = 0;
                break;
            case 1:
                if ((lastAction == 0) || (lastAction == 2) || (!currentSprite.equals(sprites[3]))) frame = 0;
                playerX = playerX + moveSpeed;
                frame = sprites[3].advance(frame, 1);
                // Once the player is fully past the right edge, they reappear fully off-screen on
                // the left, entering again from that side.
                if (playerX >= screenWidth) playerX = -playerWidth;
                currentSprite = sprites[3];
                // facing is passed to drawAt: 0 while moving right and 1 while moving left.
                facing = 0;
                break;
            case 2:
                if ((lastAction == 0) || (lastAction == 1) || (!currentSprite.equals(sprites[3]))) frame = 0;
                frame = sprites[3].advance(frame, 1);
                playerX = playerX - moveSpeed;
                if (playerX <= -playerWidth) playerX = screenWidth;
                currentSprite = sprites[3];
                facing = 1;
                break;
        }
        // Set for every case, so the next call can tell whether the movement changed.
        lastAction = state;
    }

/**
     * Starts a jump from the current position; when idle, the facing is taken
     * from the idle animation frame.
     */
public void startJump() {
        jumpState = 1;
        jumpStep = 0;
        // The jump tables are applied as offsets from these saved values.
        savedWorldY = worldY;
        savedScrollY = scrollY;
        if (lastAction == 0) {
            // When jumping from idle, idle frames past 23 give facing 1, and the others give
            // facing 0.
            if (frame > 23) facing = 1;
            else facing = 0;
        }
        currentSprite = sprites[22];
        frame = 0;
    }

/**
     * Advances one step of the jump arc, scrolling the background, and handles
     * arriving on the next row or above the last one.
     */
public void stepJump() {
        // Rising walks the tables forward, and falling walks them back.
        int dir = jumpState == 1 ? 1 : -1;
        worldY = savedWorldY - jumpHeights[jumpStep];
        scrollY = savedScrollY + scrollDeltas[jumpStep];
        // Keeps the background between its bottom-aligned offset and the top edge at 0.
        if (scrollY > 0) scrollY = 0;
        if (scrollY < -(sprites[6].height - screenHeight))
            scrollY = -(sprites[6].height - screenHeight);
        jumpStep += dir;
        // Past step 5 of a rise, the next row is marked doubled with a cooldown (12 - difficulty,
        // for example 10 at difficulty 2) and the current row is unmarked; checkLanding never
        // drops the player through a doubled row.
        if (jumpStep > 5 && jumpState == 1 && obstacleIndex != obstacles.length - 1) {
            obstacles[obstacleIndex + 1].doubled = true;
            obstacles[obstacleIndex + 1].cooldown = 12 - difficulty;
            obstacles[obstacleIndex].doubled = false;
        }
        frame = currentSprite.advance(frame, 1);
        // Stepping past either end of the table means the jump or fall has arrived one row up or
        // one row down.
        if (jumpStep == -1 || jumpStep == jumpHeights.length) {
            obstacleIndex += dir;
            if (obstacleIndex == obstacles.length) {
                // Passed the last row: fall back from the current height
                jumpState = 2;
                // Above the top row there is no row to land on, so the player falls back with the
                // origin one lane lower, walking the table down from length - 6.
                savedWorldY = worldY + laneHeight;
                jumpStep = jumpHeights.length - 6;
                return;
            }
            popup[0] = playerX - 11;
            popup[1] = playerY + 21;
            // The landing marker is drawn for four frames, because paintSprites counts 3, 2, 1, 0
            // before hiding it.
            popup[2] = 3;
            popup[3] = 1;
            jumpState = 0;
            // Keeps savedScrollY plus the last scroll delta equal to the current scroll.
            savedScrollY = scrollY - scrollDeltas[scrollDeltas.length - 1];
        }
    }

/**
     * While jumping, hitting the next row outside its opening costs 2 lives
     * and starts a fall. While standing, being inside the current row's span
     * also starts a fall.
     */
public void checkLanding() {
        if (jumpState == 1) {
            // There is no row above the top row to collide with.
            if (obstacleIndex == obstacles.length - 1) return;
            int n = obstacleIndex + 1;
            // Tests whether the player's height overlaps the next row's band, which runs from its
            // screen lane down by topMargin.
            if (playerY <= (obstacles[n].lane - worldY + topMargin)
                && (playerY + playerHeight) >= (obstacles[n].lane - worldY)) {
                    // The opening has 4 pixels of slack on each side, for example position 100
                    // with span 40 lets the player pass with playerX from 96 to 144 - playerWidth.
                    if (playerX < (obstacles[n].position - 4) || (playerX + playerWidth) > (obstacles[n].position + obstacles[n].span + 4)) {
                        jumpState = 2;
                        // The fall walks the table backwards, and reaching step -1 subtracts one
                        // again, so this increment is balanced when the fall ends.
                        obstacleIndex++;
                        jumpStep--;
                        currentSprite = sprites[21];
                        frame = 2;
                        lives -= 2;
                        // Early in a jump the player is pinned 6 pixels above the origin and the
                        // alert marker shows for five frames; later the descent starts at once
                        // through stepJump.
                        if (jumpStep < 2) {
                            jumpStep--;
                            worldY = savedWorldY - 6;
                            alert[0] = playerX - 8;
                            alert[1] = playerY - 3;
                            alert[2] = 4;
                            alert[3] = 1;
                        } else {
                            stepJump();
                        }
                    }
            }
        } else if (jumpState != 2) {
            // Paused rows, doubled rows and rows with direction 0 never drop a standing player.
            if (obstacles[obstacleIndex].paused || obstacles[obstacleIndex].doubled || obstacles[obstacleIndex].direction == 0) return;
            // The feet must sit exactly on the row and the player must fit inside the opening,
            // with the same 4-pixel slack; then the player falls through one lane to the row
            // below.
            if (playerY + playerHeight == (obstacles[obstacleIndex].lane - worldY) && playerX > (obstacles[obstacleIndex].position - 4) && (playerX + playerWidth) < (obstacles[obstacleIndex].position + obstacles[obstacleIndex].span + 4)) {
                jumpState = 2;
                jumpStep = jumpHeights.length - 5;
                savedWorldY = worldY + laneHeight;
                currentSprite = sprites[21];
                frame = 2;
                stepJump();
            }
        }
    }

/**
     * Picks the first free Item slot and activates it. No-op if all slots
     * are taken.
     */
public void spawnItem(int type) {
        // Coins fill the low slots first, so items take the first slots after them.
        for (int j = 0; j < pickupCount; j++) {
            if (!pickups[j].active) { pickups[j].spawn(type); return; }
        }
    }

/**
     * Draws the current screen state and, during play, the on-screen key
     * overlay.
     */
public void paint(Graphics g) {
        // painting is cleared while a frame draws and set again at the end, so a paint that
        // arrives during a frame or before initialisation draws nothing.
        if (!painting || !initialized) return;
        painting = false;
        painter.setGraphics(g);
        // In a non-zero layout mode only a centred image (the small one in mode 1, the large one
        // in mode 2) and a 10-by-10 red square in the bottom-right corner are drawn, and the game
        // screen is skipped.
        if (canvas.layoutMode != 0) {
            pngLoader.prepareClip(((Displayable) canvas).getWidth(), ((Displayable) canvas).getHeight(), 0, painter);
            painter.setClip(0, 0, ((Displayable) canvas).getWidth(), ((Displayable) canvas).getHeight());
            if (canvas.layoutMode == 1 && canvas.smallImage != null
                || canvas.layoutMode == 2 && canvas.largeImage != null) {
                Image img = (canvas.layoutMode == 1 ? canvas.smallImage : canvas.largeImage);
                painter.drawSprite(img, (((Displayable) canvas).getWidth() - img.getWidth()) / 2,
                    (((Displayable) canvas).getHeight() - img.getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);
                painter.setColor(0xFF0000);
                painter.fillArea(((Displayable) canvas).getWidth() - 15, ((Displayable) canvas).getHeight() - 15, 10, 10);
            }
            painting = true;
            return;
        }
        // The whole canvas is cleared once after redraw is set by initialize or startLevelLoading.
        if (redraw) {
            pngLoader.prepareClip(((Displayable) canvas).getWidth(), ((Displayable) canvas).getHeight(), 0, painter);
            redraw = false;
        }
        switch (phase) {
            case 0:
                if (splash != null) {
                    // The splash background takes its colour from titleColors only while
                    // titleIndex is still within titleFrames.
                    if (titleIndex < BaseScreen.titleFrames.length)
                        pngLoader.prepareClip(((Displayable) canvas).getWidth(), ((Displayable) canvas).getHeight(),
                            BaseScreen.titleColors[titleIndex], painter);
                    painter.setClip(0, 0, ((Displayable) canvas).getWidth(), ((Displayable) canvas).getHeight());
                    painter.drawSprite(splash, (((Displayable) canvas).getWidth() - splash.getWidth()) / 2,
                        (((Displayable) canvas).getHeight() - splash.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                } else pngLoader.prepareClip(((Displayable) canvas).getWidth(), ((Displayable) canvas).getHeight(), 0, painter);
                break;
            case 1:
                painter.setClip(0, 0, ((Displayable) canvas).getWidth(), ((Displayable) canvas).getHeight());
                // The animated sprite 25 is drawn near the top-right corner while assetIndex is
                // non-zero.
                if (assetIndex != 0) {
                    sprites[25].drawFrame(painter, ((Displayable) canvas).getWidth() - sprites[25].width
                            - (sprites[25].width / 2),
                        (sprites[25].height >> 1), -1);
                    sprites[25].advanceFrame(1);
                }
                break;
            case 2:
                menu.paint(painter);
                if (showBonus) {
                    int y = bonusY;
                    // The bonus sprite sits just above whichever is higher on screen, bonusY or
                    // the menu item.
                    if (menu.itemY < bonusY) y = menu.itemY;
                    int positionY = y - sprites[0].height;
                    sprites[0].drawFrame(painter, (screenWidth - sprites[0].width) >> 1, positionY, -1);
                }
                break;
            case 3:
            case 200:
                menu.paint(painter);
                break;
            case 4:
                paintPlay();
                break;
            case 201:
                pngLoader.drawText(painter, sprites[71],
                    ((Displayable) canvas).getWidth() >> 1, ((Displayable) canvas).getHeight() >> 1, popupText,
                    0, 0xFFFFFF, 1 | 2, 0);
                break;
        }
        // On-screen key overlay; pressed keys are drawn highlighted
        if (phase == 4 && !menu.visible && controlMode != -1) {
            painter.setClip(0, 0, screenWidth, screenHeight);
            for (int i = 0; i < groupIndices[controlMode].length; i++) {
                int cell = groupIndices[controlMode][i];
                // Only cells of type 0 or 2 are drawn: type 2 uses the latched flag at index 11,
                // and type 0 tests its key mask at index 3 against the key snapshot.
                if (layout[cell][9] != 0 && layout[cell][9] != 2) continue;
                boolean pressed = layout[cell][9] == 2
                    ? instance.layout[cell][11] == 1
                    : (pngLoader.keyStateSnapshot & layout[cell][3]) == layout[cell][3];
                int x = layout[cell][7];
                int y = layout[cell][5];
                // The pressed images are stored layout.length entries after the normal ones.
                int idx = layout[cell][0] + (pressed ? layout.length : 0);
                if (images[idx] != null)
                    painter.drawSprite(images[idx], x, y, Graphics.TOP | Graphics.LEFT);
                else {
                    painter.setColor(pressed ? 0xFF0000 : 0xCCCCCC);
                    // Indices 8 and 6 are exclusive right and bottom edges, so the outline ends
                    // one pixel inside them.
                    int right = layout[cell][8] - 1;
                    int bottom = layout[cell][6] - 1;
                    painter.drawSegment(x, y, right, y);
                    painter.drawSegment(right, y, right, bottom);
                    painter.drawSegment(right, bottom, x, bottom);
                    painter.drawSegment(x, bottom, x, y);
                }
            }
        }
        painting = true;
        dirty = false;
    }

/**
     * Draws the gameplay frame: background, rows, enemies, coins, player,
     * level text, countdown, life bar and effects.
     */
protected void paintPlay() {
        // When overlayShown is set, the menu is drawn first and the HUD is skipped further down.
        if (overlayShown) menu.paint(painter);
        painter.setClip(0, 0, screenWidth, screenHeight);
        // On screens wider than 240 the canvas is filled first, so the area outside the centred
        // background is cleared.
        if (240 < screenWidth) painter.fillArea(0, 0, screenWidth, screenHeight);
        painter.drawSprite(sprites[6].images[0], (screenWidth - sprites[6].width) >> 1,
            scrollY, Graphics.TOP | Graphics.LEFT);
        // Draw only the rows from just below the current one up to the top of the screen
        int n = (obstacleIndex == 0) ? 0 : (obstacleIndex - 1);
        int lastValue = (obstacleIndex + visibleRows);
        int last = ((lastValue - 1) >= obstacleCount) ? (obstacleCount) : (lastValue);
        // A row's screen y is its lane minus the world scroll.
        for (int i = n; i < last; i++) obstacles[i].render(obstacles[i].lane - worldY);
        for (int i = 0; i < pickupCount; i++) pickups[i].draw();
        for (int i = 0; i < activeEnemies; i++) enemies[i].draw();
        paintSprites(painter, prevLives != lives);
        if (!overlayShown) {
            // introTimer keeps dropping below zero every frame, and these negative values drive
            // the blinking below.
            if (introTimer-- < 0) {
                int entry = fonts[2].height;
                entry -= 11;
                pngLoader.writeNumber(texts[60], levelScore, 0, 5, true);
                pngLoader.drawText(painter, fonts[2], screenWidth >> 1, entry, texts[60], -1, 0xFFFFFF, 1,
                    0);
                int x4 = (fonts[3].width >> 3);
                int y5 = screenHeight - fonts[3].height - (fonts[3].height >> 3);
                x4 += 5;
                y5 -= 4;
                // Countdown and life bar blink when running low
                if (secondsLeft > 15 || (secondsLeft <= 15 && (introTimer % 5) < -1)) {
                    pngLoader.writeNumber(texts[61], secondsLeft, 0, 3, true);
                    pngLoader.drawText(painter, fonts[3], x4, y5, texts[61],
                        -1, 0xFFFFFF, 0, 0);
                }
                // At 10 lives or fewer, introTimer % 3 is -1 or -2 on two frames out of three, so
                // the bar shows on those frames.
                if (lives > 10 || (lives <= 10 && (introTimer % 3) < 0)) {
                    int x = screenWidth - sprites[7].width - (sprites[7].width >> 3);
                    int y = screenHeight - sprites[7].height - (sprites[7].height >> 2);
                    // The empty bar is drawn in full, then the filled part is clipped to lives /
                    // 80 of the width, for example 40 lives fills half.
                    Sprite.setClip(4, x, y, sprites[7].width, sprites[7].height);
                    sprites[7].drawPart(painter, x, y, 1, 4);
                    Sprite.setClip(4, x, y, (lives * sprites[7].width) / 80, sprites[7].height);
                    sprites[7].drawPart(painter, x, y, 0, 4);
                }
            }
        }
        // Effects are drawn over the HUD, and an open menu goes on top of everything.
        effects.draw(painter);
        if (menu.visible) menu.paint(painter);
    }

/**
     * Draws the player, switching to the hurt animation when lives changed,
     * and the two short-lived markers.
     */
public void paintSprites(Painter g, boolean hurt) {
        // While hurt, the player sprite and its frame follow sprite 34's own animation.
        if (hurt) {
            currentSprite = sprites[34];
            sprites[34].advanceFrame(1);
            frame = sprites[34].getFrame();
        }
        currentSprite.drawAt(g, playerX, playerY, frame, facing, -1);
        // Each marker holds x, y, remaining ticks and a visible flag, and it is hidden on the tick
        // its counter was already 0.
        if (popup[3] == 1) {
            sprites[23].drawPart(g, popup[0], popup[1], 0, -1);
            sprites[23].advanceFrame(1);
            if ((popup[2]--) == 0) popup[3] = 0;
        }
        if (alert[3] == 1) {
            sprites[24].drawPart(g, alert[0], alert[1], 0, -1);
            sprites[24].advanceFrame(1);
            if ((alert[2]--) == 0) alert[3] = 0;
        }
    }

/**
     * Draws the background behind the given menu views.
     */
public void paintMenuBackground(ListMenu view, Painter g) {
        // The listed views get the background centred vertically, view 26 gets the game-over image
        // at the origin, and every other view draws nothing here.
        switch (view.itemIndex) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10:
            case 17:
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 27: {
                int y = (screenHeight - sprites[6].height) / 2;
                painter.setClip(0, 0, screenWidth, screenHeight);
                if (240 < screenWidth) painter.fillArea(0, 0, screenWidth, screenHeight);
                painter.drawSprite(sprites[6].images[0], (screenWidth - sprites[6].width) >> 1,
                    y, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 26: {
                painter.setClip(0, 0, screenWidth, screenHeight);
                painter.drawSprite(gameOverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            }
        }
    }

/**
     * View 22 draws the on-screen keyboard and the entered text; view 27
     * opens the dialog once the popup delay has passed.
     */
public void paintMenuOverlay(ListMenu view, Painter g) {
        switch (view.itemIndex) {
            case 22: {
                // shiftMode 0 shows the upper set.
                StringBuffer buffer = (shiftMode == 0 ? BaseScreen.keysUpper : BaseScreen.keysLower);
                sprites[76].setFlipped(false);
                for (int r = 0; r < keyboardRows; r++)
                    for (int c = 0; c < BaseScreen.keyCols && ((r * BaseScreen.keyCols) + c) < buffer.length(); c++) {
                        char ch = buffer.charAt((r * BaseScreen.keyCols) + c);
                        int x = keyboardX + (keyWidth * c);
                        int y = keyboardY + (keyHeight * r);
                        int dx = x - (sprites[76].width >> 1);
                        int dy = y;
                        sprites[76].drawPart(g, dx, dy, 0, -1);
                        // Each key background is drawn in two parts: part 0 at dx and part 2 one
                        // sprite width to the right.
                        sprites[76].drawPart(g, dx + sprites[76].width, dy, 2, -1);
                        // Glyph indices are counted from the space character, so a space maps to
                        // 0.
                        char cc = (char) (ch - 32);
                        fonts[0].drawPart(g, x + (((sprites[76].width - fonts[0].width) >> 1) +
                            ((fonts[0].width - fonts[0].getValue(6, cc)) >> 1)),
                            y + ((sprites[76].height - fonts[0].height) >> 1), cc, -1);
                    }
                // The returned width places a texts[104] marker on each side of the entered text,
                // spaced by the coin sprite width.
                int width = pngLoader.drawText(g, sprites[70], screenWidth >> 1,
                    textY, texts[117], 0, 0xFFFFFF, 1 | 2, 0);
                pngLoader.drawText(g, sprites[71], ((screenWidth - width) >> 1) - sprites[18].width, textY,
                    texts[104], 0, 0xFFFFFF, 1 | 2, 0);
                pngLoader.drawText(g, sprites[71], ((screenWidth + width) >> 1) + sprites[18].width, textY,
                    texts[104], 0, 0xFFFFFF, 1 | 2, 0);
                break;
            }
            case 27:
                // The soft key is enabled only after popupDelay has passed since the state
                // started.
                if ((System.currentTimeMillis() - stateStartMs) > BaseScreen.popupDelay)
                    menu.setSoftKeyState(1, 1);
                break;
        }
    }

/**
     * Reads a touch on the on-screen keyboard and applies the key: backspace
     * ([), shift toggle (\), confirm (]), cancel (^) or a character appended
     * while the text is within maxTextLength.
     */
@Override
public void updateKeyboard() {
        // '#' means no key was chosen.
        char text = '#';
        StringBuffer buffer = (shiftMode == 0 ? BaseScreen.keysUpper : BaseScreen.keysLower);
        // Keys are hit-tested only while a touch action is pending.
        if (actionCode != touchIdle) {
            for (int r = 0; r < keyboardRows; r++)
                for (int c = 0; c < BaseScreen.keyCols; c++) {
                    if ((r * BaseScreen.keyCols) + c >= buffer.length()) continue;
                    // The hit box is one full keyWidth by keyHeight cell centred on the key
                    // sprite.
                    int x = keyboardX + (keyWidth * c) - ((keyWidth - sprites[76].width) >> 1);
                    int y = keyboardY + (keyHeight * r) - ((keyHeight - sprites[76].height) >> 1);
                    if ((actionCode == tapAction || actionCode == longPressAction) && gestureX > x && gestureX < (x + keyWidth) && (gestureY > y
                        && gestureY < (y + keyHeight))) {
                        selectedKey = (r * BaseScreen.keyCols) + c;
                        text = buffer.charAt(selectedKey);
                        // Consumes the gesture, so no later key in the loop can also match.
                        gestureX = -999999;
                        gestureY = -999999;
                        actionCode = touchIdle;
                        touchStartTime = -999999;
                    }
                }
        }
        if (text == '[') {
            int length = texts[117].length();
            // Removing from empty text leaves it empty.
            texts[117].setLength(length > 0 ? length - 1 : 0);
        } else if (text == '\\') {
            shiftMode = (shiftMode == 0 ? 1 : 0);
        } else if (text == ']') {
            // Confirm and cancel both send action 98; only the second argument differs, 99 or 0.
            handleAction(98, 99, 0, true);
        } else if (text == '^') {
            handleAction(98, 0, 0, true);
        } else if (text != '#') {
            // The check allows appending at exactly maxTextLength, so the text can reach
            // maxTextLength + 1 characters.
            if (texts[117].length() <= maxTextLength)
                texts[117].append(text);
        }
    }

/**
     * Writes the gameplay state as 4-byte values from the start of the buffer
     * and returns the end offset.
     */
public int saveState(byte[] out, int pos) {
        // Writing starts at offset 0 whatever pos is passed; twenty 4-byte values end at offset
        // 80, in the same order loadState reads them.
        pos = pngLoader.writeInt(out, 0, lives, 4);
        pos = pngLoader.writeInt(out, pos, bonus, 4);
        pos = pngLoader.writeInt(out, pos, idleTimer, 4);
        pos = pngLoader.writeInt(out, pos, prevLives, 4);
        pos = pngLoader.writeInt(out, pos, scrollY, 4);
        pos = pngLoader.writeInt(out, pos, lastAction, 4);
        pos = pngLoader.writeInt(out, pos, facing, 4);
        pos = pngLoader.writeInt(out, pos, frame, 4);
        pos = pngLoader.writeInt(out, pos, jumpStep, 4);
        pos = pngLoader.writeInt(out, pos, savedWorldY, 4);
        pos = pngLoader.writeInt(out, pos, savedScrollY, 4);
        pos = pngLoader.writeInt(out, pos, playerX, 4);
        pos = pngLoader.writeInt(out, pos, jumpState, 4);
        pos = pngLoader.writeInt(out, pos, worldY, 4);
        pos = pngLoader.writeInt(out, pos, obstacleIndex, 4);
        pos = pngLoader.writeInt(out, pos, Enemy.freezeTimer, 4);
        pos = pngLoader.writeInt(out, pos, secondsLeft, 4);
        pos = pngLoader.writeInt(out, pos, levelStartMs, 4);
        pos = pngLoader.writeInt(out, pos, timeLeftMs, 4);
        pos = pngLoader.writeInt(out, pos, coinsLeft, 4);
        return pos;
    }

/**
     * Reads the gameplay state written by saveState and picks the player
     * sprite matching the restored state.
     */
public int loadState(byte[] in, int pos) {
        // Reading also starts at 0 whatever pos is passed, in the order saveState writes.
        int base = 0;
        lives = instance.pngLoader.readInt(in, base, 4);
        base += 4;
        bonus = instance.pngLoader.readInt(in, base, 4);
        base += 4;
        idleTimer = instance.pngLoader.readInt(in, base, 4);
        base += 4;
        prevLives = instance.pngLoader.readInt(in, base, 4);
        base += 4;
        scrollY = instance.pngLoader.readInt(in, base, 4);
        base += 4;
        lastAction = instance.pngLoader.readInt(in, base, 4);
        base += 4;
        facing = instance.pngLoader.readInt(in, base, 4);
        base += 4;
        frame = instance.pngLoader.readInt(in, base, 4);
        base += 4;
        jumpStep = instance.pngLoader.readInt(in, base, 4);
        base += 4;
        savedWorldY = instance.pngLoader.readInt(in, base, 4);
        base += 4;
        savedScrollY = instance.pngLoader.readInt(in, base, 4);
        base += 4;
        playerX = instance.pngLoader.readInt(in, base, 4);
        base += 4;
        jumpState = instance.pngLoader.readInt(in, base, 4);
        base += 4;
        worldY = instance.pngLoader.readInt(in, base, 4);
        base += 4;
        obstacleIndex = instance.pngLoader.readInt(in, base, 4);
        base += 4;
        Enemy.freezeTimer = instance.pngLoader.readInt(in, base, 4);
        base += 4;
        secondsLeft = instance.pngLoader.readInt(in, base, 4);
        base += 4;
        levelStartMs = instance.pngLoader.readInt(in, base, 4);
        base += 4;
        timeLeftMs = instance.pngLoader.readInt(in, base, 4);
        base += 4;
        coinsLeft = instance.pngLoader.readInt(in, base, 4);
        // The sprite is chosen from the restored state: 22 while rising, 21 while falling, 5 when
        // idle and 3 when moving.
        if (jumpState != 0) {
            if (jumpState == 1) currentSprite = sprites[22];
            else currentSprite = sprites[21];
        } else {
            if (lastAction == 0) currentSprite = sprites[5];
            else currentSprite = sprites[3];
            // A restored frame past the standing sprite's last frame restarts its animation at 0.
            if (frame >= currentSprite.getFrameCount()) frame = 0;
        }
        // Steps past coinsLeft, so the result is the end offset, 80.
        base += 4;
        return base;
    }

}
