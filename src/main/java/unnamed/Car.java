/*
 * Animates a gap of width span at x position in a row sprite that render draws around it, using a
 * mode chosen by setState. Mode 1 slides the gap across the screen and now and then respawns it
 * from a random side. Mode 2 swings it about the centre along row 0 of the screen's sine table.
 * Mode 3 pulses its width around a fixed centre, and other modes leave a fixed random gap. advance
 * runs once per tick after setState, and saveState and loadState persist the per-car fields; all
 * cars share the static world, maxSway and scroll.
 */
package unnamed;

public class Car
{
    public int state;
    public int position;
    /**
     * 1 or -1 gives the movement or sweep direction. 0 means there is no gap, so render draws the
     * full row and advance respawns in mode 1. Fixed gaps use 2.
     */
    public int direction;
    public int speed;
    /**
     * Phase counter for modes 2 and 3; step * 10 is both the amplitude and the sine table index.
     */
    public int step;
    public int lastOffset;
    public int targetStep;
    public int targetPosition;
    public int lane;
    public boolean paused;
    public boolean doubled;
    public int cooldown;
    public int span;
    public int flip;
    public int sway;

    /**
     * Shared value passed to drawPart for every car. It is reset to world.difficulty on respawn
     * and setState, and to stage / 5 on load.
     */
    public static int scroll;
    private static int maxSway;
    public static GameScreen world;

    public Car(GameScreen screen)
    {
        // Only the car built while world is still null gets a random flip; later cars start at 0
        // until advance rerolls it.
        if (world == null)
        {
            this.flip = PngLoader.getInstance().randomInt(10000) > 5000 ? 1 : 0;
        }

        Car.world = screen;
        // The size branches compare against the build's fixed screen width of 240
        if (240 <= 176)
        {
            Car.maxSway = 12;
        }
        else if (240 <= 320)
        {
            Car.maxSway = 36;
        }
        else if (240 <= 360)
        {
            Car.maxSway = 72;
        }
        else if (240 <= 480)
        {
            Car.maxSway = 72;
        }
        else if (240 > 480)
        {
            Car.maxSway = 72;
        }
    }

    public void setState(int newState)
    {
        if (this.paused)
        {
            return;
        }

        this.state = newState;
        // Clearing direction before respawn means a failed respawn leaves no gap, so advance keeps
        // retrying.
        if (this.state == 1)
        {
            this.direction = 0;
            this.respawn();
        }
        else if (this.state == 2)
        {
            if (240 <= 176)
            {
                this.span = 30 + PngLoader.getInstance().randomInt(30);
            }
            else if (240 <= 320)
            {
                // Width 240 takes this branch, so span is 60 plus randomInt(60).
                this.span = 60 + PngLoader.getInstance().randomInt(60);
            }
            else if (240 <= 360)
            {
                this.span = 120 + PngLoader.getInstance().randomInt(120);
            }
            else if (240 <= 480)
            {
                this.span = 120 + PngLoader.getInstance().randomInt(120);
            }
            else if (240 <= 640)
            {
                this.span = 120 + PngLoader.getInstance().randomInt(120);
            }

            // Random starting phase below the reversal threshold that advance uses; with width 240
            // and span 90 the bound is (240 - 90 - 15) / 2 = 67.
            this.step = PngLoader.getInstance().randomInt(Math.abs((Car.world.screenWidth - this.span - (this.span / 6)) / 2));
            this.direction = 1;
            this.advance();
        }
        else
        {
            Car.scroll = Car.world.difficulty;
            this.sway = PngLoader.getInstance().randomInt(Car.maxSway);
            this.doubled = false;
            this.direction = 2;

            int minSpan = 36;
            if (240 <= 176)
            {
                minSpan = 36;
            }
            else if (240 <= 320)
            {
                minSpan = 60;
            }
            else if (240 <= 360)
            {
                minSpan = 120;
            }
            else if (240 <= 480)
            {
                minSpan = 120;
            }
            else if (240 <= 640)
            {
                minSpan = 120;
            }

            // Higher difficulty allows wider gaps: width 240, minSpan 60 and difficulty 3 give 240
            // - 60 - 240 / 4 = 120, so span is 60 plus randomInt(120).
            int range = Car.world.screenWidth - minSpan - (Car.world.screenWidth / (Car.world.difficulty + 1));
            if (range > Car.world.screenWidth - minSpan)
            {
                range = ((range / 10) * 9);
            }

            this.span = minSpan + PngLoader.getInstance().randomInt(range);
            // Leaves about span / 10 free on each side; with span 100 the gap starts at 10 plus
            // randomInt(120).
            this.position = (this.span / 10) + PngLoader.getInstance().randomInt(Car.world.screenWidth - this.span - (this.span / 5));

            if (this.state == 3)
            {
                // Mode 3 halves the width and makes it the turning phase targetStep.
                // targetPosition becomes the fixed centre that advance keeps the pulsing gap on.
                this.span /= 2;
                this.step = PngLoader.getInstance().randomInt(Math.abs(this.span));
                this.direction = 1;
                this.targetStep = this.span;
                this.position = (this.span / 2) + PngLoader.getInstance().randomInt(Car.world.screenWidth - (this.span * 2) - (this.span / 5));
                this.targetPosition = this.position;
                this.advance();
            }
        }
    }

    public void advance()
    {
        if (this.paused)
        {
            return;
        }

        // A mode 1 gap that has left the screen, or never spawned, retries respawn each tick
        // instead of moving.
        if ((this.state == 1) && (this.direction == 0))
        {
            this.respawn();
        }
        else
        {
            if (this.cooldown > 0)
            {
                --this.cooldown;
                if (this.cooldown == 0)
                {
                    this.doubled = false;
                }
            }

            if (this.state == 1)
            {
                this.position = this.direction == 1 ? this.position + this.speed : this.position - this.speed;
                if (((this.direction == 1) && (this.position >= Car.world.screenWidth)) ||
                    ((this.direction == -1) && (this.position < -this.span)))
                {
                    // Parking at 1000 with direction 0 hides the gap, so the next advance respawns
                    // it.
                    this.position = 1000;
                    this.direction = 0;
                }
            }
            else if (this.state == 2)
            {
                // The offset grows with the phase: step * 10 is the amplitude and the table index,
                // which wraps at 629, and the entry is scaled down by 1000.
                int offset = this.step * 10 * Car.world.sineTable[0][(this.step * 10) % 629] / 1000;
                if (this.direction == 1)
                {
                    ++this.step;
                    // Turns back only past the free-width threshold, and only where the offset is
                    // negative and shrinking in size.
                    if ((this.step > ((Car.world.screenWidth - this.span - (this.span / 6)) / 2)) &&
                        (offset < 0) && (this.lastOffset < 0) && (Math.abs(offset) < Math.abs(this.lastOffset)))
                    {
                        this.direction = -1;
                        // Stepping back two undoes the increment and moves one phase earlier, so
                        // the return sweep retraces the same offsets down to step 0.
                        this.step -= 2;
                        offset = this.step * 10 * Car.world.sineTable[0][(this.step * 10) % 629] / 1000;
                    }
                }
                else
                {
                    --this.step;
                    if (this.step == 0)
                    {
                        this.direction = 1;
                    }
                }

                this.position = ((Car.world.screenWidth - this.span) / 2) + offset;
                this.lastOffset = offset;
            }
            else if (this.state == 3)
            {
                // Mode 3 uses the mode 2 phase formula to get a signed width. It turns back once
                // step reaches targetStep and the value is negative and not growing.
                this.span = this.step * 10 * Car.world.sineTable[0][(this.step * 10) % 629] / 1000;
                if (this.direction == 1)
                {
                    ++this.step;
                    if ((this.step >= this.targetStep) && (this.span < 0) && (this.lastOffset < 0) && (Math.abs(this.span) <= Math.abs(this.lastOffset)))
                    {
                        this.direction = -1;
                        this.step -= 2;
                        this.span = this.step * 10 * Car.world.sineTable[0][(this.step * 10) % 629] / 1000;
                    }
                }
                else
                {
                    --this.step;
                    if (this.step == 0)
                    {
                        this.direction = 1;
                    }
                }

                // The signed value is kept for the next turning test before its magnitude is
                // taken. Width 40 then puts the gap at targetPosition - 20.
                this.lastOffset = this.span;
                this.span = Math.abs(this.span);
                this.position = this.targetPosition - (this.span / 2);
            }
        }

        // In every mode, the sway direction is rerolled only when randomInt(10000) exceeds 9000.
        if (PngLoader.getInstance().randomInt(10000) > 9000)
        {
            this.flip = PngLoader.getInstance().randomInt(10000) > 5000 ? 1 : 0;
        }
    }

    public void render(int y)
    {
        // With flip 0, sway counts up to maxSway and wraps to 0; otherwise it counts down and
        // wraps to maxSway. The sprite is drawn shifted left by it.
        this.sway = (this.flip == 0) ?
          (this.sway >= Car.maxSway ? 0 : this.sway + 1) :
          (this.sway <= 0 ? Car.maxSway : this.sway - 1);

        if (this.direction != 0)
        {
            // Draws the row left of the gap, then right of it, with edges clamped at 0. When
            // doubled, it also fills the gap using mode 1.
            Sprite.setClip(4, 0, y, this.position < 0 ? 0 : this.position, Car.world.clipMode);
            Car.world.sprites[2].drawPart(Car.world.painter, -this.sway, y, Car.scroll, 4);
            if (this.doubled)
            {
                Sprite.setClip(4, this.position < 0 ? 0 : this.position, y, (this.position + this.span < 0 ? 0 : this.position + this.span), 1);
                Car.world.sprites[2].drawPart(Car.world.painter, -this.sway, y, Car.scroll, 4);
            }

            Sprite.setClip(4, (this.position + this.span < 0 ? 0 : this.position + this.span), y, Car.world.screenWidth, Car.world.clipMode);
            Car.world.sprites[2].drawPart(Car.world.painter, -this.sway, y, Car.scroll, 4);
        }
        else
        {
            Sprite.setClip(4, 0, y, Car.world.screenWidth, Car.world.clipMode);
            Car.world.sprites[2].drawPart(Car.world.painter, -this.sway, y, Car.scroll, 4);
        }
    }

    /**
     * Resets scroll, sway and doubled, then spawns a gap only when randomInt(10000) exceeds 9700.
     */
    private void respawn()
    {
        Car.scroll = Car.world.difficulty;
        this.sway = PngLoader.getInstance().randomInt(Car.maxSway);
        this.doubled = false;
        if (PngLoader.getInstance().randomInt(10000) > 9700)
        {
            if (240 <= 176)
            {
                this.span = 30 + PngLoader.getInstance().randomInt(30);
                this.speed = 2 + PngLoader.getInstance().randomInt(1 + Car.world.difficulty);
            }
            else if (240 <= 320)
            {
                // At width 240, span is 60 plus randomInt(50) and speed is 3 plus randomInt(3 +
                // difficulty).
                this.span = 60 + PngLoader.getInstance().randomInt(50);
                this.speed = 3 + PngLoader.getInstance().randomInt(3 + Car.world.difficulty);
            }
            else if (240 <= 360)
            {
                this.span = 120 + PngLoader.getInstance().randomInt(120);
                this.speed = 5 + PngLoader.getInstance().randomInt(4 + Car.world.difficulty);
            }
            else if (240 <= 480)
            {
                this.span = 120 + PngLoader.getInstance().randomInt(120);
                this.speed = 5 + PngLoader.getInstance().randomInt(6 + Car.world.difficulty);
            }
            else if (240 <= 640)
            {
                this.span = 120 + PngLoader.getInstance().randomInt(120);
                this.speed = 5 + PngLoader.getInstance().randomInt(6 + Car.world.difficulty);
            }

            this.direction = PngLoader.getInstance().randomInt(1000) < 500 ? -1 : 1;
            // Starts fully off-screen on its entry side: at screenWidth + 5 when moving left, and
            // at -(span + 5) when moving right, which is -85 for span 80.
            this.position = this.direction == -1 ? (Car.world.screenWidth + 5) : -(this.span + 5);
            this.cooldown = 0;
            return;
        }

        this.span = 0;
        this.speed = 0;
        this.position = -1000;
    }

    /**
     * Writes 15 fields as 4-byte values, 60 bytes in all, and returns the offset past them;
     * loadState reads them in the same order.
     */
    public int saveState(byte[] buffer, int offset)
    {
        offset = Car.world.pngLoader.writeInt(buffer, offset, this.paused ? 1L : 0L, 4);
        offset = Car.world.pngLoader.writeInt(buffer, offset, this.state, 4);
        offset = Car.world.pngLoader.writeInt(buffer, offset, this.position, 4);
        offset = Car.world.pngLoader.writeInt(buffer, offset, this.direction, 4);
        offset = Car.world.pngLoader.writeInt(buffer, offset, this.speed, 4);
        offset = Car.world.pngLoader.writeInt(buffer, offset, this.lane, 4);
        offset = Car.world.pngLoader.writeInt(buffer, offset, this.doubled ? 1L : 0L, 4);
        offset = Car.world.pngLoader.writeInt(buffer, offset, this.cooldown, 4);
        offset = Car.world.pngLoader.writeInt(buffer, offset, this.span, 4);
        offset = Car.world.pngLoader.writeInt(buffer, offset, this.flip, 4);
        offset = Car.world.pngLoader.writeInt(buffer, offset, this.sway, 4);
        offset = Car.world.pngLoader.writeInt(buffer, offset, this.step, 4);
        offset = Car.world.pngLoader.writeInt(buffer, offset, this.lastOffset, 4);
        offset = Car.world.pngLoader.writeInt(buffer, offset, this.targetStep, 4);
        offset = Car.world.pngLoader.writeInt(buffer, offset, this.targetPosition, 4);
        return offset;
    }

    public int loadState(byte[] buffer, int offset)
    {
        this.paused = Car.world.pngLoader.readInt(buffer, offset, 4) == 1;
        this.state = Car.world.pngLoader.readInt(buffer, offset += 4, 4);
        this.position = Car.world.pngLoader.readInt(buffer, offset += 4, 4);
        this.direction = Car.world.pngLoader.readInt(buffer, offset += 4, 4);
        this.speed = Car.world.pngLoader.readInt(buffer, offset += 4, 4);
        this.lane = Car.world.pngLoader.readInt(buffer, offset += 4, 4);
        this.doubled = Car.world.pngLoader.readInt(buffer, offset += 4, 4) == 1;
        this.cooldown = Car.world.pngLoader.readInt(buffer, offset += 4, 4);
        this.span = Car.world.pngLoader.readInt(buffer, offset += 4, 4);
        this.flip = Car.world.pngLoader.readInt(buffer, offset += 4, 4);
        this.sway = Car.world.pngLoader.readInt(buffer, offset += 4, 4);
        this.step = Car.world.pngLoader.readInt(buffer, offset += 4, 4);
        this.lastOffset = Car.world.pngLoader.readInt(buffer, offset += 4, 4);
        this.targetStep = Car.world.pngLoader.readInt(buffer, offset += 4, 4);
        this.targetPosition = Car.world.pngLoader.readInt(buffer, offset += 4, 4);
        // scroll is not saved; it is rebuilt from world.stage / 5, so stage 12 gives 2.
        int range = Car.world.stage;
        Car.scroll = range / 5;
        return offset += 4;
    }
}
