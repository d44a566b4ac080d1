package unnamed;

/**
 * Collectible item held in world coordinates; the screen Y is top minus worldY. The game reference
 * is static and reassigned by every constructor, so all pickups share the latest one.
 */
public class Pickup {

    // Bobbing Y offsets for type-16 pickups
    private static int[] swayOffsets = new int[]{0, -2, -4, -5, -4, -2};
    private static GameScreen game;

    // Instance fields
    public boolean active;      // non-zero if pickup is alive
    public int left;            // X position
    public int top;             // Y position
    public int bottom;          // top + sprite.height
    public int right;           // left + sprite.width
    public int type;            // sprite index, also selects the pickup's effect
    public int frame;           // current animation frame
    private int swayIndex;      // bobbing animation frame index

    public Pickup(GameScreen game) {
        // Pick sway animation offsets on first construction
        if (Pickup.game == null) {
            // These conditions compare constants, so the 240 < 360 branch is always taken. The
            // 8-entry table replaces the 6-entry default on the first construction.
            if (240 < 240) {
                swayOffsets = new int[]{0, -2, -4, -5, -4, -2};
            } else if (240 < 360) {
                swayOffsets = new int[]{0, -4, -7, -9, -10, -9, -7, -4};
            } else if (240 <= 800) {
                swayOffsets = new int[]{0, -8, -14, -18, -20, -18, -14, -8};
            } else {
                swayOffsets = new int[]{0, -4, -7, -9, -10, -9, -7, -4};
            }
        }
        Pickup.game = game;
    }

    // Initializes pickup at random X and lane position
    public void spawn(int pickupType) {
        this.type = pickupType;
        this.active = true;

        // Type 16 gets random sway start index and random animation frame
        if (this.type == 16) {
            this.swayIndex = PngLoader.getInstance().randomInt(swayOffsets.length);
            this.frame = PngLoader.getInstance().randomInt(game.sprites[this.type].getFrameCount());
        }

        // All types but 18 spawn at a random X and random row Y
        if (this.type != 18) {
            if (this.type != 16) {
                this.frame = 0;
            }

            // Random horizontal spawn point across full screen width
            this.left = PngLoader.getInstance().randomInt(game.screenWidth - game.sprites[this.type].width);

            // Y: random row offset of at least 2, measured up from the bottom
            int laneOffset = PngLoader.getInstance().randomInt((game.obstacleCount - 2) * 1000) / 1000 + 2;
            // Example: screenHeight 400, laneHeight 40, sprite height 20, offset 2 and topMargin 0
            // give a top of 400-40-20-80 = 260.
            this.top = game.screenHeight - game.laneHeight - game.sprites[this.type].height
                    - laneOffset * game.laneHeight - game.topMargin;
        }

        this.bottom = this.top + game.sprites[this.type].height;
        this.right = this.left + game.sprites[this.type].width;
    }

    // Check player collision and apply the pickup's effect
    public void collect() {
        if (!this.active) {
            return;
        }

        // Collision: player is in vertical range AND horizontal range
        if (this.top - game.worldY < game.playerY + game.playerHeight
                && this.bottom - game.worldY > game.playerY + (game.playerHeight >> 2)
                && this.left < game.playerX + game.playerWidth
                && this.right > game.playerX) {

            // Clearing active first means the effect applies once; later calls return early.
            this.active = false;

            int centerX = this.left + (this.right - this.left) / 2;
            int centerY = this.top + (this.bottom - this.top) / 2 - game.worldY;
            int bonusScore = 0;

            // Effect depends on pickup type
            switch (this.type) {
                // Types without a case are only deactivated.
                case 14:
                    Enemy.freezeTimer = 250;
                    break;
                case 15:
                    // Sets lives to 80 rather than adding to them.
                    game.lives = 80;
                    break;
                case 16:
                    bonusScore = 100;
                    break;
                case 17:
                    bonusScore = 250;
                    break;
                case 18:
                    bonusScore = 10;
                    game.coinsLeft--;
                    break;
            }

            if (bonusScore != 0) {
                // Add to total score
                game.effects.addScore(bonusScore);

                // Add score popup text
                int textIndex = game.effects.addText(new StringBuffer(String.valueOf(bonusScore)));
                // Add floating score sprite effect
                game.effects.addSprite(1, 1 | 2 | 0x20, centerX, centerY,
                    0, -(game.sprites[72].height / (this.type == 18 ? 4 : 3)),
                    0, textIndex | 0x480000,
                    this.type == 18 ? 7 : 10, 0);
            }
        }
    }

    // Render the pickup to the screen
    public void draw() {
        if (!this.active) {
            return;
        }

        // Type 16 uses sway animation, others advance sprite frame
        if (this.type != 16) {
            this.frame = game.sprites[this.type].advance(this.frame, 1);
        } else if (++this.swayIndex == swayOffsets.length) {
            this.swayIndex = 0;
        }

        // Draw with sway Y-offset (only type 16 bobs, others offset=0)
        game.sprites[this.type].drawPart(game.painter,
            this.left, this.top - game.worldY
            + (this.type != 16 ? 0 : swayOffsets[this.swayIndex]),
            this.frame, 1);
    }

    // Serialize Pickup to byte array (8 values of 4 bytes)
    public int saveState(byte[] buf, int offset) {
        int pos = offset;
        pos = game.pngLoader.writeInt(buf, pos, this.active ? 1L : 0L, 4);
        pos = game.pngLoader.writeInt(buf, pos, this.left, 4);
        pos = game.pngLoader.writeInt(buf, pos, this.top, 4);
        pos = game.pngLoader.writeInt(buf, pos, this.bottom, 4);
        pos = game.pngLoader.writeInt(buf, pos, this.right, 4);
        pos = game.pngLoader.writeInt(buf, pos, this.type, 4);
        pos = game.pngLoader.writeInt(buf, pos, this.frame, 4);
        return game.pngLoader.writeInt(buf, pos, this.swayIndex, 4);
    }

    // Deserialize Pickup from byte array (8 values of 4 bytes)
    public int loadState(byte[] buf, int offset) {
        int pos = offset;
        // Any stored value other than 1 loads as inactive.
        this.active = game.pngLoader.readInt(buf, pos, 4) == 1;
        pos += 4;
        this.left = game.pngLoader.readInt(buf, pos, 4);
        pos += 4;
        this.top = game.pngLoader.readInt(buf, pos, 4);
        pos += 4;
        this.bottom = game.pngLoader.readInt(buf, pos, 4);
        pos += 4;
        this.right = game.pngLoader.readInt(buf, pos, 4);
        pos += 4;
        this.type = game.pngLoader.readInt(buf, pos, 4);
        pos += 4;
        this.frame = game.pngLoader.readInt(buf, pos, 4);
        pos += 4;
        this.swayIndex = game.pngLoader.readInt(buf, pos, 4);
        pos += 4;
        return pos;
    }
}
