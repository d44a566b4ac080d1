/*
 * Sets layout fields that depend on screen size, builds the shared clip slots and lists the
 * resource files. layoutScreen picks margins, spacings and a line height from width buckets below
 * 720. It then derives contentHeight and layoutValues from them and sets clip slots 0 to 2.
 * initialize fetches the loader, effect and score singletons, allocates the obstacle, enemy and
 * pickup arrays, fills the jump and scroll tables, and lists ten resource files with their types
 * and enabled flags.
 */
package unnamed;

abstract class ScreenLayout extends BaseScreen
{
    public void layoutScreen()
    {
        // Widths of 720 or more, and below 128, match no branch and keep the fields' earlier
        // values, but the derived values below are still recomputed.
        if (this.screenWidth < 720)
        {
            // For widths of 640 or more with height up to 480, the second group of assignments
            // overrides the first. The values in effect are spacing 20, spacingAlt 0, cellSize 6
            // and cellGap 0.
            if ((this.screenWidth >= 640) && (this.screenHeight <= 480))
            {
                this.leftOffset = 0;
                this.topMargin = 40;
                this.gapA = 0;
                this.gapB = 0;
                this.gapC = 0;
                this.spacing = 4;
                this.spacingAlt = 4;
                this.cellSize = 6;
                this.cellGap = 0;

                // leftOffset is 0 here, so this is the height minus the top margin: 480 - 40 =
                // 440.
                this.contentHeight = (this.screenHeight - this.leftOffset - this.topMargin);
                this.lineHeight = 30;
                this.spacing = 20;
                this.spacingAlt = 0;
                this.cellSize = 6;
                this.cellGap = 0;
            }
            else if (this.screenWidth >= 480)
            {
                // Covers widths 480 to 639, and taller 640+ screens. After the overrides, spacing
                // is 20, spacingAlt 0, cellSize 6, cellGap 0 and lineHeight 50.
                this.leftOffset = 0;
                this.topMargin = 40;
                this.gapA = 0;
                this.gapB = 0;
                this.gapC = 0;
                this.spacing = 4;
                this.spacingAlt = 4;
                this.cellSize = 6;
                this.cellGap = 6;

                this.contentHeight = (this.screenHeight - this.leftOffset - this.topMargin);
                this.lineHeight = 50;
                this.spacing = 20;
                this.spacingAlt = 0;
                this.cellSize = 6;
                this.cellGap = 0;
            }
            else if (this.screenWidth >= 360)
            {
                // Only the final group is set here, so gapA to gapC are the only preset values.
                this.leftOffset = 0;
                this.topMargin = 40;
                this.gapA = 0;
                this.gapB = 0;
                this.gapC = 0;

                this.contentHeight = (this.screenHeight - this.leftOffset - this.topMargin);
                this.lineHeight = 30;
                this.spacing = 20;
                this.spacingAlt = 0;
                this.cellSize = 4;
                this.cellGap = 0;
            }
            else if (this.screenWidth >= 320)
            {
                // Only exactly 320x240 gets the smaller top margin of 20 and line height 25; other
                // widths from 320 to 359 use the else branch.
                if ((this.screenWidth == 320) && (this.screenHeight == 240))
                {
                    this.leftOffset = 0;
                    this.topMargin = 20;
                    this.gapA = 0;
                    this.gapB = 0;
                    this.gapC = 0;
                    this.spacing = 4;
                    this.spacingAlt = 4;
                    this.cellSize = 6;
                    this.cellGap = 6;

                    this.contentHeight = (this.screenHeight - this.leftOffset - this.topMargin);
                    this.lineHeight = 25;
                    this.spacing = 20;
                    this.spacingAlt = 0;
                    this.cellSize = 6;
                    this.cellGap = 0;
                }
                else
                {
                    // The values in effect are spacing 5, cellSize 2 and cellGap 6.
                    this.leftOffset = 0;
                    this.topMargin = 40;
                    this.gapA = 0;
                    this.gapB = 0;
                    this.gapC = 0;
                    this.spacing = 4;
                    this.spacingAlt = 4;
                    this.cellSize = 6;
                    this.cellGap = 6;

                    this.contentHeight = (this.screenHeight - this.leftOffset - this.topMargin);
                    this.lineHeight = 28;
                    this.spacing = 5;
                    this.spacingAlt = 0;
                    this.cellSize = 2;
                    this.cellGap = 6;
                }
            }
            else if (this.screenWidth >= 240)
            {
                // Widths 240 to 319 set only the first group, so spacing stays 4 and cellSize
                // stays 6. A 240x320 screen gives contentHeight 320 - 20 = 300.
                this.leftOffset = 0;
                this.topMargin = 20;
                this.gapA = 0;
                this.gapB = 0;
                this.gapC = 0;
                this.spacing = 4;
                this.spacingAlt = 4;
                this.cellSize = 6;
                this.cellGap = 6;

                this.contentHeight = (this.screenHeight - this.leftOffset - this.topMargin);
                this.lineHeight = 27;
            }
            else if (this.screenWidth >= 176)
            {
                this.leftOffset = 0;
                this.topMargin = 12;

                // The two smallest buckets also reserve 15 pixels at the bottom: 176x208 gives 208
                // - 15 - 12 = 181.
                this.contentHeight = (this.screenHeight - 15 - this.topMargin);
                this.gapA = 0;
                this.gapB = 0;
                this.gapC = 0;
                this.spacing = 1;
                this.spacingAlt = 1;
                this.cellSize = 7;
                this.cellGap = 15;
                this.lineHeight = 2;
            }
            else if (this.screenWidth >= 128)
            {
                this.leftOffset = 0;
                this.topMargin = 10;

                this.contentHeight = (this.screenHeight - 15 - this.topMargin);
                this.gapA = 0;
                this.gapB = 0;
                this.gapC = 0;
                this.spacing = 1;
                this.spacingAlt = 1;
                this.cellSize = 7;
                this.cellGap = 10;
                this.lineHeight = 0;
            }
        }

        this.topOffset = this.topMargin;

        this.layoutValues[0] = this.contentHeight;
        this.layoutValues[1] = this.leftOffset;
        this.layoutValues[2] = this.screenHeight / 4;
        this.layoutValues[3] = this.screenHeight / 15;
        // Divides before multiplying: height 320 gives 106 * 2 = 212, not 213.
        this.layoutValues[4] = (this.screenHeight / 3 * 2);
        // Equals screenHeight where contentHeight subtracts only the margins (300 + 20 = 320), and
        // screenHeight - 15 in the two smallest buckets.
        this.layoutValues[5] = this.contentHeight + this.topOffset;
        this.layoutValues[10] = this.screenWidth;
        this.layoutValues[11] = this.screenHeight;

        // Slots 0 and 1 span the screen. Slot 2 starts screenHeight above the top and is twice the
        // screen height.
        Sprite.setClip(0, 0, 0, this.screenWidth, this.screenHeight);
        Sprite.setClip(2, 0, -this.screenHeight, this.screenWidth, this.screenHeight + this.screenHeight);
        Sprite.setClip(1, 0, 0, this.screenWidth, this.screenHeight);
    }

    public void initialize()
    {
        this.pngLoader = PngLoader.getInstance();
        this.effects = EffectManager.getInstance();
        this.submitter = ScoreSubmitter.getInstance();

        this.stage = 0;
        // Six clip slots: layoutScreen fills 0 to 2, and Car draws through 4 with clipMode as its
        // mode.
        Sprite.initClips(6);

        this.clipMode = 4;

        this.laneHeight = 36;
        this.obstacleCount = 20;
        this.moveSpeed = 8;
        this.enemyCount = 30;
        this.pickupCount = 150;
        this.perRow = 7;

        // Both eight-entry tables rise to a peak at index 5, with values 45 and 11, and then fall
        // back.
        this.jumpHeights = new int[]{0, 15, 27, 36, 42, 45, 42, 36};
        this.scrollDeltas = new int[]{0, 4, 7, 9, 10, 11, 10, 9};

        // Sized from the counts just set (20, 30 and 150); every element starts as null.
        this.obstacles = new Car[this.obstacleCount];
        this.enemies = new Enemy[this.enemyCount];
        this.pickups = new Pickup[this.pickupCount];

        this.flags[2] = 1;

        for (int index = 0; index < this.slotCounts.length; ++index)
        {
            this.slotCounts[index] = 0;
        }

        // Slot order is not numeric: slots 2 to 4 hold res8 to res10, and slots 5 to 9 hold res2
        // to res6.
        this.resourcePaths[0] = new StringBuffer().append(this.basePath).append("/res0.dat").toString();
        this.resourcePaths[1] = new StringBuffer().append(this.basePath).append("/res1.dat").toString();
        this.resourcePaths[2] = new StringBuffer().append(this.basePath).append("/res8.dat").toString();
        this.resourcePaths[3] = new StringBuffer().append(this.basePath).append("/res9.dat").toString();
        this.resourcePaths[4] = new StringBuffer().append(this.basePath).append("/res10.dat").toString();
        this.resourcePaths[5] = new StringBuffer().append(this.basePath).append("/res2.dat").toString();
        this.resourcePaths[6] = new StringBuffer().append(this.basePath).append("/res3.dat").toString();
        this.resourcePaths[7] = new StringBuffer().append(this.basePath).append("/res4.dat").toString();
        this.resourcePaths[8] = new StringBuffer().append(this.basePath).append("/res5.dat").toString();
        this.resourcePaths[9] = new StringBuffer().append(this.basePath).append("/res6.dat").toString();

        this.resourceTypes[0] = 0;
        this.resourceTypes[1] = 0;
        this.resourceTypes[2] = 0;
        this.resourceTypes[3] = 0;
        this.resourceTypes[4] = 0;
        this.resourceTypes[5] = 0;
        this.resourceTypes[6] = 0;
        this.resourceTypes[7] = 0;
        this.resourceTypes[8] = 0;
        this.resourceTypes[9] = 0;

        // Only slots 0 to 4 start enabled, which are res0, res1, res8, res9 and res10.
        this.enabledFlags[0] = 1;
        this.enabledFlags[1] = 1;
        this.enabledFlags[2] = 1;
        this.enabledFlags[3] = 1;
        this.enabledFlags[4] = 1;
        this.enabledFlags[5] = 0;
        this.enabledFlags[6] = 0;
        this.enabledFlags[7] = 0;
        this.enabledFlags[8] = 0;
        this.enabledFlags[9] = 0;
    }
}
