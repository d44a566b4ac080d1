package unnamed;

/**
 * One enemy slot. game, the lane limits, usedSlots and freezeTimer are static and shared by all
 * instances. An inactive slot is respawned by move() once its delay runs out.
 */
public class Enemy {
    private static GameScreen game;

    // Vertical limits of the lane area the enemy may occupy
    private static int rangeMin;
    private static int rangeMax;

    public static int freezeTimer;   // Freeze effect timer (frames)

    public int posX;         // Current position on screen
    public int posY;
    public boolean active;   // false = slot is inactive and can be re-spawned
    private int delay;          // Ticks to wait before appearing again after death

    private int direction;          // Horizontal direction: -1 = moving left, 1 = moving right
    private int turnStep;           // Vertical drift: -1 or 1 lane per pass (for MODE_LINE)
    private int speed;              // Movement speed in pixels per frame
    private int mode;               // Movement mode: MODE_SWEEP / MODE_LINE / MODE_CIRCULAR

    // Only used in circular mode
    private int phase;          // Position offset for circular movement
    private int stepX;          // Horizontal speed multiplier for circular path
    private int stepY;          // Vertical speed multiplier for circular path
    public Sprite sprite;       // Reference to current sprite object
    private int frame;          // Current animation frame index

    private int prevX;          // Previous X used to detect direction change in circular mode
    private int spriteIndex;    // Index into game.sprites (8-12 range)

    private static int[] usedSlots;

    // Enemy movement type used in mode field
    private static final int MODE_SWEEP = 0;// sweeps left ↔ right across the screen
    private static final int MODE_LINE = 1;// sweeps left ↔ right with vertical drift
    private static final int MODE_CIRCULAR = 2;// follows a sine-wave circular path

    public Enemy(GameScreen game) {
        // Only the first enemy built sets the lane limits and allocates usedSlots. Later
        // constructions just repoint the shared game, so the limits keep the first game's sizes.
        if (Enemy.game == null) {
            Enemy.game = game;

            // Build-time size checks (240 x 400)
            if ((240 == 128)
                    || (240 == 320 && 400 == 240)
                    || (240 == 640 && 400 == 480)) {

                rangeMin = -(Enemy.game.obstacleCount * Enemy.game.laneHeight) + (Enemy.game.screenHeight - (Enemy.game.laneHeight + Enemy.game.topMargin));
                rangeMax = Enemy.game.screenHeight - (Enemy.game.topMargin + Enemy.game.laneHeight);

            } else {
                // The comparisons above are between literals and are all false, so this branch
                // sets the limits. With screenHeight 400, laneHeight 20, topMargin 10 and
                // obstacleCount 10: rangeMax = 400 - 50 = 350 and rangeMin = -200 + 350 = 150.
                rangeMin = -(Enemy.game.obstacleCount * Enemy.game.laneHeight) + (Enemy.game.screenHeight - ((Enemy.game.laneHeight * 2) + Enemy.game.topMargin));
                rangeMax = Enemy.game.screenHeight - (Enemy.game.topMargin + (Enemy.game.laneHeight * 2));

            }
            Enemy.usedSlots = new int[Enemy.game.obstacleCount];
        } else {
            Enemy.game = game;
        }
    }

    public void randomize() {
        // When stage % 5 is 0 or 1 the bound drops to 200, so with results below the bound r is
        // 0..1 there and 0..4 otherwise. r == 4 is the only route to MODE_CIRCULAR, so circular
        // enemies need stage % 5 of 2 or more.
        int r = PngLoader.getInstance().randomInt(499 - (this.game.stage % 5 < 2 ? 299 : 0)) / 100;
        this.spriteIndex = 8 + r;
        this.sprite = this.game.sprites[this.spriteIndex];       // Pick sprite from game.sprites[8..12]

        // Movement mode: ~10% for MODE_SWEEP, ~90% for MODE_LINE
        this.mode = PngLoader.getInstance().randomInt(1000) > 900 ? MODE_SWEEP : MODE_LINE;

        // Sprite offset 4 in line mode may switch to MODE_CIRCULAR, with odds set by stage % 10
        if (r == 4
                && this.mode == MODE_LINE
                && PngLoader.getInstance().randomInt(1000) < (this.game.stage % 10) * 100) {
            // With stage % 10 at 7 the draw must fall below 700 of 1000, about 70% of eligible
            // spawns. A stage % 10 of 0 never allows circular mode.
            this.mode = MODE_CIRCULAR;
        }

        this.frame = 0;             // Start at animation frame 0

        this.active = true;         // Mark this slot as active (alive)

        switch (this.mode) {
            case MODE_LINE:         // --- MODE_LINE: also picks a vertical drift, then shares the sweep setup ---
                turnStep = PngLoader.getInstance().randomInt(100) > 50 ? 1 : -1;
            case MODE_SWEEP:        // --- MODE_SWEEP: sweeps left ↔ right across screen ---

                // Start on left or right edge (50/50), off-screen boundary
                posX = PngLoader.getInstance().randomInt(100) > 50
                        ? this.game.screenWidth  - 1
                        : -this.sprite.width + 1;

                // Attempt to claim a free horizontal movement lane slot
                int attempts = this.game.obstacleCount;
                // attempts only drops after a failed claim, so the loop makes at most
                // obstacleCount + 1 tries. If every claim fails, posY keeps the last random lane
                // even though it is taken. With obstacleCount 10, randomInt(8000) / 1000 + 2 gives
                // 2..9, and obstacleCount must exceed 2 for the bound to be positive.
                int slot;
                // With screenHeight 400, laneHeight 20, sprite height 16, topMargin 10 and slot 3:
                // posY = 400 - 20 - 16 - 60 - 10 = 294. Higher slots sit higher on screen.
                do {
                    // Pick a random starting lane (slot 2 to laneCount-1; 0 and 1 are never picked)
                    slot = PngLoader.getInstance().randomInt((this.game.obstacleCount - 2) * 1000)
                            / 1000 + 2;

                    // Convert lane index to a pixel Y position with a small offset
                    posY = this.game.screenHeight  - this.game.laneHeight
                            - this.sprite.height
                            - slot * this.game.laneHeight
                            - this.game.topMargin;

                } while (!claimSlot(slot) && attempts-- > 0);

                // Pick the starting direction randomly (about 50/50)
                direction = PngLoader.getInstance().randomInt(999) > 500 ? -1 : 1;

                // Set speed based on screen width tier (smaller screen = slower baseline)
                if (this.game.screenWidth <= 128) {
                    int t = (this.game.stage % 10) / 3;
                    if (t < 2) t = 2;
                    this.speed = 1 + PngLoader.getInstance().randomInt(t);
                } 
                else if (this.game.screenWidth <= 176) {
                    int t = (this.game.stage % 10) / 2;
                    if (t < 2) t = 2;
                    this.speed = 1 + PngLoader.getInstance().randomInt(t);
                }
                else if (this.game.screenWidth <= 240) {
                    // t is never below 2. For example, stage 17 gives 7 / 2 = 3, so speed is 2 +
                    // randomInt(3).
                    int t = (this.game.stage % 10) / 2;
                    if (t < 2) t = 2;
                    this.speed = 2 + PngLoader.getInstance().randomInt(t);
                } 
                else if (this.game.screenWidth <= 320 && this.game.screenWidth <= 400) {
                    int t = (this.game.stage % 10) / 2;
                    if (t < 2) t = 2;
                    this.speed = 3 + PngLoader.getInstance().randomInt(t);
                } 
                else if (this.game.screenWidth >= 360 && this.game.screenHeight <= 640) {
                    int min = 3;
                    int t = (this.game.spawnRange - (12 - this.game.difficulty)) - min;
                    this.speed = min + PngLoader.getInstance().randomInt(t);
                } 
                else if (this.game.screenWidth >= 480 && this.game.screenHeight >= 800) {
                    int min = 4;
                    int t = (this.game.spawnRange - (13 - this.game.difficulty)) - min;
                    this.speed = min + PngLoader.getInstance().randomInt(t);
                } 
                else if (this.game.screenWidth >= 640 && this.game.screenHeight <= 480) {
                    int min = 4;
                    int t = (this.game.spawnRange - (14 - this.game.difficulty)) - min;
                    this.speed = min + PngLoader.getInstance().randomInt(t);
                }

                // Widths matching none of the tiers leave speed unchanged: the last spawn's value,
                // or 0 on a new enemy.
                break;

            // Circular setup claims no lane and leaves posX, posY and direction to the first
            // move(), which derives them from phase.
            case MODE_CIRCULAR: // --- Circular mode setup: randomize path parameters ---
                phase  = PngLoader.getInstance().randomInt(629); 
                stepX  = PngLoader.getInstance().randomInt(400) / 100 + 1; // Horizontal: 1..4x multiplier
                stepY  = PngLoader.getInstance().randomInt(300) / 100 + 1; // Vertical:   1..3x multiplier

                break;
        }
    }

    public void move() {
        // Respawn timer: countdown before reactivating a dead enemy
        if (!this.active) {
            // delay drops on every waiting tick, so a delay of N skips N frames before
            // randomize(). A new enemy, inactive with delay 0, spawns on its first move(), even
            // while frozen.
            if (delay-- > 0) return; // still waiting — skip this frame
            randomize();            // timer expired — respawn with new random properties
        }

        // Freeze effect active — enemies completely stop moving
        if (Enemy.freezeTimer != 0) {
            // Returning here also skips the animation step at the end, so frozen enemies hold
            // their frame.
            return;
        }

        switch (mode) {
            // --- MODE_SWEEP movement: bounce left ↔ right at screen edge ---
            case MODE_SWEEP:
                // The edge test runs after the step, so for one frame the enemy can be up to speed
                // pixels past the edge.
                this.posX += direction * speed;

                // If enemy hits the left edge while moving left, flip direction
                // If enemy hits the right edge while moving right, flip direction
                if ((direction == -1) && (posX < 0)
                    || (direction == 1) && (posX > this.game.screenWidth - this.sprite.width)) {
                    direction = direction == -1 ? 1 : -1;
                }
                break;

            case MODE_LINE: // --- MODE_LINE: sweeps left ↔ right, with vertical drift ---
                this.posX += direction * speed;

                // If enemy fully exits the screen horizontally (either side),
                // it moves one lane in its drift direction and comes back the other way
                if (posX < -this.sprite.width || posX > this.game.screenWidth) {
                    // Lane changes keep posY on the laneHeight grid. The limit test below uses
                    // equality, so it only fires when the sprite's bottom lands exactly on
                    // rangeMin or rangeMax.
                    posY += turnStep * this.game.laneHeight;

                    // At a range limit, jump to a lane just inside one of the limits
                    if (posY + sprite.height == rangeMin || posY + sprite.height == rangeMax) {
                        // This puts the bottom one lane inside a limit: rangeMin + laneHeight or
                        // rangeMax - laneHeight.
                        posY = PngLoader.getInstance().randomInt(1000) > 500
                                ? rangeMin + (this.game.laneHeight - sprite.height)
                                : rangeMax - this.game.laneHeight - sprite.height;
                    }
                    // Flip horizontal direction to come back from the opposite edge
                    direction = direction == -1 ? 1 : -1;
                }
                break;

            case MODE_CIRCULAR: // --- MODE_CIRCULAR movement: follows a sine-wave (Lissajous-like) path ---
                // Advance phase (wraps back to 0 at 629)
                phase = ++phase >= 629 ? 0 : phase;

                // prevX is taken before the new position so the facing test compares against the
                // last frame. Widths above 800 match no tier and leave posX and posY unchanged.
                prevX = posX;

                // The sine table is scaled based on screen width/height tier
                // sineTable[1][] drives horizontal motion, sineTable[0][] drives vertical motion
                if (this.game.screenWidth <= 128) {
                    posX = this.game.sineTable[1][(stepX * phase) % 629] * ((this.game.screenWidth - 22) / 2) / 100
                            + (this.game.screenWidth - 22) / 2; // center ± half-range
                    posY = this.game.sineTable[0][(stepY * phase) % 629] * 240 / 100
                            - (345 - this.game.screenHeight - 22);
                } 
                else if (this.game.screenWidth <= 176) {
                    posX = this.game.sineTable[1][(stepX * phase) % 629] * ((this.game.screenWidth - 22) / 2) / 100
                            + (this.game.screenWidth - 22) / 2;
                    posY = this.game.sineTable[0][(stepY * phase) % 629] * 240 / 100
                            - (345 - this.game.screenHeight - 22);
                } 
                else if (this.game.screenWidth <= 320) {
                    // A 240-wide screen falls in this tier, with half-range (240 - 30) / 2 = 105.
                    // A table value v gives posX = v * 105 / 100 + 105, so v = 100 gives 210. With
                    // screenHeight 400, posY = v * 360 / 100 - 94.
                    posX = this.game.sineTable[1][(stepX * phase) % 629] * ((this.game.screenWidth - 30) / 2) / 100
                            + (this.game.screenWidth - 30) / 2;
                    posY = this.game.sineTable[0][(stepY * phase) % 629] * 360 / 100
                            - (530 - this.game.screenHeight - 36);
                } 
                else if (this.game.screenWidth <= 800) {
                    posX = this.game.sineTable[1][(stepX * phase) % 629] * ((this.game.screenWidth - 60) / 2) / 100
                            + (this.game.screenWidth - 60) / 2;
                    posY = this.game.sineTable[0][(stepY * phase) % 629] * 720 / 100
                            - (1050 - this.game.screenHeight - 70);
                }

                // Detect direction of horizontal motion (+1 = moving right, -1 = moving left)
                // This is used by the sprite drawing (flipped or not) to face the right way
                if (prevX != posX) {
                    // direction only changes when X moved, so a frame with no horizontal motion
                    // keeps the last facing.
                    if (prevX < posX) {
                        direction = 1;
                    }
                    else {
                        direction = -1;
                    } 
                }

                break;
        }

        // Sprites in game.sprites are shared, so each enemy keeps its own frame and passes it in.
        // advance(1, f) returns f + 1 and wraps to 0 at the sprite's frame count. Frozen or
        // waiting enemies return earlier and keep their frame.
        this.frame = this.sprite.advance(1, this.frame); // Advance run animation frame

    } //end-->public void move() {...

    /**
     * Checks whether the player has collided with this enemy.
     * If freeze is active or the player is jumping over it, the enemy is destroyed
     * and a score bonus is credited. Otherwise the player loses a life.
     */
    public void checkHit() {
        // Dead or inactive enemies cannot be hit
        if (!active) return;

        // Compute enemy bounding box in screen space (adjusting for scroll offset)
        int enemyTop    = posY - game.worldY;
        int enemyBottom = posY + sprite.height - game.worldY;
        int playerTop   = game.playerY + game.topMargin;

        // Two-step AABB (axis-aligned bounding box) collision test:
        // 1. Does the enemy overlap vertically with the player?
        // 2. Does the enemy overlap horizontally with the player?
        if (enemyTop < game.playerY + game.playerHeight
            && enemyBottom > playerTop
            && posX < game.playerX + game.playerWidth
            && posX + sprite.width > game.playerX) {

            // Player "kills" the enemy rather than taking damage if:
            // - freeze power-up is active, OR
            // - player is in the middle of a jump AND the enemy is below the player's center
            if (freezeTimer != 0 ||
                    (game.jumpState == 2
                    && (game.playerY + game.playerHeight) < posY + (sprite.height / 2) - game.worldY)) {

                // Mark enemy as dead; it will re-activate after a short cooldown
                active = false;

                // Spawn a death effect at the enemy's last position
                game.effects.addSprite(6, 0, posX, posY - game.worldY, 0, 0, 0, spriteIndex, 0, 0);

                // Reaching here means a kill: either freeze is on, or jumpState is 2 and the
                // player's bottom is above the enemy's vertical midpoint in screen space.
                int points = 100;
                // Enemies on the circular path are worth more
                if (mode == MODE_CIRCULAR) {
                    points = 1000;
                }

                // Credit score and spawn a floating "+N" score popup at the kill position
                game.effects.addScore(points);
                // The id is later packed as textId | (72 << 16), so it must fit in the low 16
                // bits.
                int textId = game.effects.addText(new StringBuffer(String.valueOf(points)));

                // Center X of the enemy's bounding box
                int cx = posX + ((posX + sprite.width) - posX) / 2;
                // Center Y of the enemy's bounding box
                int cy = posY + ((posY + sprite.height) - posY) / 2 - game.worldY;

                // Spawn a floating score text
                game.effects.addSprite(1, 1 | 2 | 0x20,
                        cx, cy, 0, -(game.sprites[72].height / 2), 0, textId | (72 << 16), 15, 0);

                // --- Random bonus item drop ---
                // The higher the stage, the lower the odds of dropping an item
                if ((PngLoader.getInstance().randomInt(1000) > (100 + (game.stage * 10)))) {
                    // A drop needs the draw to beat 100 + stage * 10, so stage 20 gives about 70%.
                    // From stage 90 the threshold reaches 1000. About 70% of drops are 16 or 17
                    // and 30% are 14 or 15.
                    int dropIdx;
                    if ((PngLoader.getInstance().randomInt(1000) > 300)) {
                        dropIdx = (PngLoader.getInstance().randomInt(1000) > 500) ? 16 : 17;
                    }
                    else {
                        dropIdx = (PngLoader.getInstance().randomInt(1000) > 500) ? 14 : 15;
                    }

                    // Spawn the item on screen via the game's item system
                    game.spawnItem(dropIdx);
                }

                // Reset respawn timer: 15 ticks per (5 + difficulty)
                delay = (5 + game.difficulty) * 15;
                // Difficulty 3 gives (5 + 3) * 15 = 120 ticks before move() respawns this slot.
                // Returning here skips the life loss below.
                return;
            }

            // --- Player takes a hit (unless freeze is still active) ---
            if (freezeTimer == 0) {
                game.lives--;
            }
        }
    }

    /**
     * Claims a lane slot so that two enemies cannot overlap in the same lane.
     * @param p  Lane index to claim.
     * @return   true if the slot was free and is now claimed; false if already taken.
     */
    public static boolean claimSlot(int p) {
        // p must be in 0..obstacleCount - 1. Killing an enemy does not release its lane; only
        // resetSlots() frees claims.
        if (usedSlots[p] != 0) return false;
        usedSlots[p] = 1;
        return true;
    }

    /**
     * Resets all lane slot claims.
     */
    public static void resetSlots() {
        // usedSlots is allocated by the first Enemy constructor, so at least one enemy must exist
        // before this is called.
        for (int i = 0; i < usedSlots.length; i++) {
            usedSlots[i] = 0;
        }
    }

    /**
     * Draws this enemy to the screen if it is currently active.
     * During a freeze effect, the sprite blinks every 5 frames to visually
     * distinguish frozen enemies from active ones.
     */
    public void draw() {
        // direction -1 selects mirror mode 1. Clip -1 makes drawAt clip to the frame rectangle.
        if (!active) return; // inactive enemies are not drawn

        // Skip drawing in the first 3 ticks of the blink cycle while frozen
        if (freezeTimer == 0 || (freezeTimer % 5) > 2) {
            // Sprite is mirrored depending on move direction
            sprite.drawAt(GameScreen.getInstance().painter, posX, posY - game.worldY, frame, direction == -1 ? 1 : 0, -1);
        }
    }

    /**
     * Serializes this enemy's state to a byte array for save/resume.
     * The byte layout must match loadState() exactly.
     *
     * @param buf     Output buffer.
     * @param offset  Write offset in buf.
     * @return        New offset after all fields are written.
     */
    public int saveState(byte[] buf, int offset) {
        // 14 fields of 4 bytes each make 56 bytes per enemy. sprite is not written and is rebuilt
        // from spriteIndex. Static freezeTimer and lane claims are not part of this record.
        offset = game.pngLoader.writeInt(buf, offset, active ? 1 : 0, 4);
        offset = game.pngLoader.writeInt(buf, offset, posX, 4);
        offset = game.pngLoader.writeInt(buf, offset, posY, 4);
        offset = game.pngLoader.writeInt(buf, offset, delay, 4);
        offset = game.pngLoader.writeInt(buf, offset, direction, 4);
        offset = game.pngLoader.writeInt(buf, offset, turnStep, 4);
        offset = game.pngLoader.writeInt(buf, offset, speed, 4);
        offset = game.pngLoader.writeInt(buf, offset, mode, 4);
        offset = game.pngLoader.writeInt(buf, offset, phase, 4);
        offset = game.pngLoader.writeInt(buf, offset, stepX, 4);
        offset = game.pngLoader.writeInt(buf, offset, stepY, 4);
        offset = game.pngLoader.writeInt(buf, offset, frame, 4);
        offset = game.pngLoader.writeInt(buf, offset, prevX, 4);
        offset = game.pngLoader.writeInt(buf, offset, spriteIndex, 4);
        return offset;
    }

    /**
     * Restores this enemy's state from a byte array previously written by saveState().
     * The field read order must match saveState() exactly.
     *
     * @param buf     Input buffer.
     * @param offset  Read offset in buf.
     * @return        New offset after all fields are read.
     */
    public int loadState(byte[] buf, int offset) {
        // active is true only for a stored 1. game.sprites must already be filled, because sprite
        // is relinked from spriteIndex.
        active    = game.pngLoader.readInt(buf, offset, 4) == 1; offset += 4;
        posX      = game.pngLoader.readInt(buf, offset, 4); offset += 4;
        posY      = game.pngLoader.readInt(buf, offset, 4); offset += 4;
        delay     = game.pngLoader.readInt(buf, offset, 4); offset += 4;
        direction = game.pngLoader.readInt(buf, offset, 4); offset += 4;
        turnStep  = game.pngLoader.readInt(buf, offset, 4); offset += 4;
        speed     = game.pngLoader.readInt(buf, offset, 4); offset += 4;
        mode      = game.pngLoader.readInt(buf, offset, 4); offset += 4;
        phase     = game.pngLoader.readInt(buf, offset, 4); offset += 4;
        stepX     = game.pngLoader.readInt(buf, offset, 4); offset += 4;
        stepY     = game.pngLoader.readInt(buf, offset, 4); offset += 4;
        frame     = game.pngLoader.readInt(buf, offset, 4); offset += 4;
        prevX     = game.pngLoader.readInt(buf, offset, 4); offset += 4;
        spriteIndex = game.pngLoader.readInt(buf, offset, 4); offset += 4;
        sprite    = game.sprites[this.spriteIndex]; // re-link to game's sprite array after restore
        return offset;
    }
}
