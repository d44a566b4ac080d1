package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite. indexMap maps a frame number to a frameData row, while offsets and children
 * are indexed by frame number. Drawing either shows the sheet image clipped to the frame rectangle
 * or, when flipped is set, copies that rectangle from pixels.
 */
public class Sprite {
    public Image[] images;
    public int width;
    public int height;

    private int[] indexMap;
    private int currentIndex;

    public int[][] pixels;  // pixel copies of images[0] and images[1]
    public int frameWidth;
    private Sprite[] children;   // Sub-sprites attached to this sprite, one slot per frame

    private int step = 1;
    private int frame = 0;
    private int frameCount;

    /**
     * Per row: [mode] and [2] are the frame origin within images[mode]. [3 + mode] and [5] place
     * the visible rectangle from the draw point, and [6], [7] give its width and height.
     */
    public int[][] frameData;
    /**
     * Per frame: [0], [1] x/y offset; [2] nonzero means the child replaces this sprite; [3], [4]
     * child position, with [3] negated when mirrored; [5] child frame, or -1 to reuse the same
     * frame.
     */
    private int[][] offsets;

    /**
     * mode is private and never reassigned here, so drawFrame and drawPart always use images[0],
     * pixels[0] and unnegated alignments. drawAt takes mode as a parameter instead.
     */
    private int mode = 0;

    public boolean loaded = false;
    public boolean flipped = false;

    public int alpha = 255;

    public Sprite(Image[] images, int width, int height) {
        try {
            this.width = width;
            this.height = height;
            this.images = images;
        } catch (Exception e) {
            GameScreen.getInstance();
        }
    }

    // Sets the sprite up with its animation data
    public void init(int[] indexMap, int frameCount, int[][] frameData, Sprite[] children, int[][] offsets) {
        try {
            this.indexMap = indexMap;
            this.offsets = offsets;
            // Start at the first frame's data index
            this.currentIndex = this.indexMap[0];
            // frameCount - the number of animation frames
            this.frameCount = frameCount;
            this.frameData = frameData;
            this.children = children;
        } catch (Exception e) {
            GameScreen.getInstance();
        }
    }

    // Loads the two pixel arrays for a sprite.
    public void loadFrames(int alpha) {
        if (this.images[0] != null) {
            this.loaded = true;
            this.frameWidth = this.images[0].getWidth();
            // Arrays are one row taller than the image, and getRGB fills only the first height
            // rows. pixels[1] stays null when images[1] is null.
            int size = this.images[0].getWidth() * (this.images[0].getHeight() + 1);
            this.pixels = new int[2][];
            this.pixels[0] = new int[size];
            this.images[0].getRGB(this.pixels[0], 0, this.images[0].getWidth(), 0, 0, this.images[0].getWidth(), this.images[0].getHeight());
            if (this.images[1] != null) {
                this.pixels[1] = new int[size];
                this.images[1].getRGB(this.pixels[1], 0, this.images[1].getWidth(), 0, 0, this.images[1].getWidth(), this.images[1].getHeight());
            }
            // setAlpha must run before this.alpha is set, because it returns early when the value
            // equals this.alpha. With the default 255, loadFrames(255) leaves pixels untouched.
            this.setAlpha(alpha);
            this.alpha = alpha;
        }
    }

    //Sets the alpha (transparency) for this sprite
    public void setAlpha(int alpha) {
        if (!this.loaded) return;
        if (alpha == this.alpha) return;
        // For alpha 128 the mask is 0x80FFFFFF, so 0xFF336699 becomes 0x80336699. Only the low 8
        // bits of alpha survive the shift.
        int mask = (alpha << 24 & ~0xffffff) | 0xffffff;
        if (this.pixels[0] != null) {
            for (int i = 0; i < this.pixels[0].length; i++) {
                // Zero-alpha pixels stay transparent. Every other pixel's alpha is replaced, not
                // scaled, so earlier partial alphas are lost.
                if ((this.pixels[0][i] & ~0xffffff) != 0) {
                    this.pixels[0][i] = (this.pixels[0][i] | 0xff000000) & mask;
                }
            }
        }
        if (this.pixels[1] != null) {
            for (int i = 0; i < this.pixels[1].length; i++) {
                if ((this.pixels[1][i] & ~0xffffff) != 0) {
                    this.pixels[1][i] = (this.pixels[1][i] | 0xff000000) & mask;
                }
            }
        }
        this.alpha = alpha;
    }

    public void setFlipped(boolean flipped) {
        if (!this.loaded) return;
        // flipped switches drawing to the pixel-array path through drawTile. It is ignored until
        // loadFrames has filled pixels.
        this.flipped = flipped;

    }

    // Draws the current frame.
    // Looks up position offsets from the animation data, then calls drawAt on the child
    public void drawFrame(Painter g, int x, int y, int clip) {

        // If the current frame has a child sprite attached, delegate drawing to the child first
        if (this.children[frame] != null) {
            int align = offsets[frame][3];
            if (this.mode == 1) {
                align *= -1;
            }
            // Here a child frame of -1 reuses this sprite's current animation frame.
            this.children[frame].drawAt(g, x + align, y + offsets[frame][4], offsets[frame][5] == -1 ? this.frame : offsets[frame][5], this.mode, clip);

            // A nonzero flag means the child replaces the parent, so the parent is not drawn
            if ((offsets[frame][2]) != 0) return;
        }

        // Apply X/Y offsets from the animation data to position the sprite correctly
        x += offsets[frame][0];
        y += offsets[frame][1];

        // When set, draw from the pixel arrays via drawTile instead of drawSprite
        if(this.flipped) {
            // With frameWidth 64, row {10, 30, 40, 2, 4, 3, 16, 20} and mode 0: offset = (40 + 3)
            // * 64 + (10 + 2) = 2764. That is the sheet pixel the image path would show at the
            // clip's top-left.
            int offset = (frameData[this.currentIndex][2] + frameData[this.currentIndex][5]) * frameWidth + (frameData[this.currentIndex][this.mode] + frameData[this.currentIndex][3 + this.mode]);
            // clip < 0 sets the painter clip to the frame rectangle. Otherwise clip indexes clips,
            // and drawTile or clipVisible trims against it.
            if(clip < 0) {
                g.setClip(x + frameData[this.currentIndex][3 + this.mode], y + frameData[this.currentIndex][5], frameData[this.currentIndex][6], frameData[this.currentIndex][7]);
            }
            drawTile(g, this.pixels[this.mode], offset, frameWidth, x + frameData[this.currentIndex][3 + this.mode], y + frameData[this.currentIndex][5], frameData[this.currentIndex][6], frameData[this.currentIndex][7], clip);
        } else {
            if(clip < 0) {
                g.setClip(x + frameData[this.currentIndex][3 + this.mode], y + frameData[this.currentIndex][5], frameData[this.currentIndex][6], frameData[this.currentIndex][7]);
            } else {
                if(!clipVisible(g, clip,x + frameData[this.currentIndex][3 + this.mode], y + frameData[this.currentIndex][5], frameData[this.currentIndex][6], frameData[this.currentIndex][7])) return;
            }
            // Image path: delegate drawing to the painter (Painter.drawSprite)
            g.drawSprite(this.images[this.mode], x - frameData[this.currentIndex][this.mode], y - frameData[this.currentIndex][2],Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws frame index without touching frame, step or currentIndex.
     */
    public void drawPart(Painter g, int x, int y, int index, int clip) {
 
        int i = indexMap[index];

        if (this.children[index] != null) {
            int align = offsets[index][3];
            if(this.mode == 1) {
                align *= -1;
            }
            this.children[index].drawAt(g, x + align, y + offsets[index][4], offsets[index][5] == -1 ? index : offsets[index][5], this.mode, clip);

            if((offsets[index][2]) != 0) return;
        }

        x += offsets[index][0];
        y += offsets[index][1];

        if(this.flipped) {
            if(clip < 0) {
                g.setClip(x + frameData[i][3 + this.mode], y + frameData[i][5], frameData[i][6], frameData[i][7]);
            }
            int offset = (frameData[i][2] + frameData[i][5]) * frameWidth + (frameData[i][this.mode] + frameData[i][3 + this.mode]);
            drawTile(g, this.pixels[this.mode], offset, frameWidth, x + frameData[i][3 + this.mode], y + frameData[i][5], frameData[i][6], frameData[i][7], clip);
        } else {
            if(clip < 0) {
                g.setClip(x + frameData[i][3 + this.mode], y + frameData[i][5], frameData[i][6], frameData[i][7]);
            } else {
                if(!clipVisible(g, clip, x + frameData[i][3 + this.mode], y + frameData[i][5], frameData[i][6], frameData[i][7])) {
                    return;
                }
            }

            g.drawSprite(this.images[this.mode], x - frameData[i][this.mode], y - frameData[i][2], Graphics.TOP | Graphics.LEFT);
        }
    }

    // Draws the given frame with the given mirror mode.
    // Checks clip visibility, and calls the appropriate painter method.
    public void drawAt(Painter g, int x, int y, int index, int mode, int clip) {
        // This reads no animation state, so one Sprite can be drawn for many objects with their
        // own frame numbers. An index past indexMap falls back to frame 0.
        int i;
        if (index < this.indexMap.length) {
                i = this.indexMap[index];
        } else {
            index = 0;
            i = 0;
        }

        if (this.children[index] != null) {
            int align = offsets[index][3];
            if(mode == 1) {
                align *= -1;
            }
            this.children[index].drawAt(g, x + align, y + offsets[index][4], offsets[index][5] == -1 ? index : offsets[index][5], mode, clip);
            if((offsets[index][2]) != 0) return;
        }

        // Mirror mode 1 negates the x offset so the sprite mirrors around the draw point.
        int yy = mode == 1 ? x + offsets[index][0] * -1 : x + offsets[index][0];
        x = yy;
        yy = y + offsets[index][1];
        y = yy;

        // Pixel-array path: clip, then drawTile from the pixel array
        if(this.flipped) {
            if(clip < 0) {
                g.setClip(x + frameData[i][3 + mode], y + frameData[i][5], frameData[i][6], frameData[i][7]);
            }
            int offset = (frameData[i][2] + frameData[i][5]) * frameWidth + (frameData[i][mode] + frameData[i][3 + mode]);
            drawTile(g, this.pixels[mode], offset, frameWidth, x + frameData[i][3 + mode], y + frameData[i][5], frameData[i][6], frameData[i][7], clip);
        } else {
            if(clip < 0) {
                g.setClip(x + frameData[i][3 + mode], y + frameData[i][5], frameData[i][6], frameData[i][7]);
            } else {
                if(!clipVisible(g, clip, x + frameData[i][3 + mode], y + frameData[i][5], frameData[i][6], frameData[i][7])) return;
            }
              // Image path: delegate drawing to the painter (Painter.drawSprite)
            g.drawSprite(this.images[mode], x - frameData[i][mode], y - frameData[i][2], Graphics.TOP | Graphics.LEFT);
        }
    }

    // Sets the frame and step, then advances the animation by that step.
    public int advance(int s, int n) {
        // This sets frame to s and step to n, then steps once by that same n, giving s + n with
        // wrapping. With frameCount 8, advance(1, 5) gives 6 and advance(1, 7) gives 0.
        this.frame = s;
        this.step = n;
        this.advanceFrame(this.step);
        return this.frame;
    }

    public void advanceFrame(int step) {
        // A changed step restarts the cycle: step 1 jumps to the last frame, any other step to
        // frame 0. Below 0 wraps to the last frame, and reaching frameCount or indexMap.length
        // wraps to 0.
        if (this.step != step) {

            this.step = step;

            frame = (this.step != 1 ? 0 : frameCount - 1);

        } else {

            frame += this.step;

            if (frame < 0) {
                frame = frameCount - 1;
            } else {
                if (frame == frameCount || frame == indexMap.length) frame = 0;
            }

        } // END-- if (this.step != step)

        currentIndex = indexMap[frame];
    }
    
    // Directly sets the current animation frame (and updates the resolved data index)
    public void setFrame(int s) {
        // s must be a valid index into indexMap.
        this.frame = s;
        this.currentIndex = indexMap[this.frame];
    }

    // Returns the current frame index.
    public int getFrame() {
        return this.frame;
    }

    // --- Static clip-rectangle management ---

    // All clip definitions are stored in one shared array so the Painter's clip state
    // can be restored quickly by re-applying from an index into this array.

    // clips[n] = { clipX, clipY, clipWidth, clipHeight, clipRight, clipBottom }

    // The clip array – each entry is a 6-int rectangle definition
    public static int[][] clips;

    // Allocates the clip list.
    public static void initClips(int num) {
        // This must run before any clip index is used. applyClip falls back to index 0, so slot 0
        // acts as the default window.
        clips = new int[num][6];
    }

    // Stores one clip definition at slot n.
    // Negative origin coords are moved to 0 and shrink the width/height.
    public static void setClip(int n, int clipX, int clipY, int clipWidth, int clipHeight) {
        // setClip(n, -10, 5, 100, 50) stores x 0, width 90, right 90 and bottom 55.
        if(clipX < 0) {
            clipWidth += clipX;
            clipX = 0;
        }
        if(clipY < 0) {
            clipHeight += clipY;
            clipY = 0;
        }

        clips[n][0] = clipX;
        clips[n][1] = clipY;
        clips[n][2] = clipWidth;
        clips[n][3] = clipHeight;
        clips[n][4] = clipX + clipWidth;
        clips[n][5] = clipY + clipHeight;
    }

    // Re-applies a stored clip definition to the renderer.
    // Any value < 0 falls back to clip index 0
    public static void applyClip(Painter g, int n) {
        if (n < 0) {
            n = 0;
        }
        g.setClip(clips[n][0], clips[n][1], clips[n][2], clips[n][3]);
    }

    public static void drawTile(Painter g, int[] image, int offset, int stride, int x, int y, int w, int h, int clip) {
        // With clip < 0 the rectangle is drawn as given and only the painter's current clip limits
        // it. Otherwise it is trimmed to clips[clip], or skipped when fully outside.
        if (clip >= 0) {

            // Clamp top-left to origin (0, 0) if it is negative
            if (x < 0) {
                w += x;
                x = 0;
            }
            if (y < 0) {
                h += y;
                y = 0;
            }

            // Compute the bottom-right corner of the destination rectangle
            int x2 = x + w; // right
            // These are taken after the origin clamp and before the trims below, so the right and
            // bottom trims use the untrimmed edges.
            int y2 = y + h; // bottom

            // If the sprite is entirely outside the requested clip rectangle → nothing to draw
            if (x2 < clips[clip][0] || x > clips[clip][4] || y2 < clips[clip][1] || y > clips[clip][5])
                return;

            // Set the painter's active clip rect to match the requested clip window
            g.setClip(clips[clip][0], clips[clip][1], clips[clip][2], clips[clip][3]);

            // Clip the left edge:
            // If the sprite starts left of the clip,
            // shift the pixel offset right and reduce width by the overlap
            if (x < clips[clip][0]) {
                // offset counts source pixels, so trimming 5 columns adds 5 and each trimmed row
                // adds stride: 3 rows at stride 64 add 192.
                offset += (clips[clip][0] - x);   // step past pixels that are cut off
                w -= (clips[clip][0] - x);    // shrink width by the amount cut off
            }

            // Clip the right edge:
            // If the sprite ends right of the clip, shrink width by the overhang
            if (x2 >= clips[clip][4]) {
                w -= (x2 - clips[clip][4]);
            }

            // Clip the top edge:
            // if the sprite starts above the clip region shift the pixel offset
            // down by the number of rows skipped and reduce height accordingly
            if (y < clips[clip][1]) {
                offset += stride * (clips[clip][1] - y); // skip rows in the source buffer
                h -= (clips[clip][1] - y); // shrink height by the overhang
            }

            // Clip bottom edge: Shrink height by bottom overhang
            if (y2 > clips[clip][5]) {
                h -= (y2 - clips[clip][5]);
            }
        }

        // After setting up the clipping constraints above, blit the pixel
        // rectangle from the pixel array.
        //
        // image  - source ARGB pixel array for the sprite frame
        // offset - index into 'image' of the first pixel in the sub-rectangle
        // stride - full row width of the source array (= frameWidth)
        // x,y    - destination screen position (after clip adjustments)
        // w,h    - dimensions of the region to copy (after clip shrinking)
        g.drawPixels(image, offset, stride, x, y, w, h, true);
    }

    // Tests whether the sprite rectangle at (x, y, w, h) overlaps the clip
    // window stored at index, and sets the painter clip accordingly.
    // Returns true if the sprite is (at least partially) visible,
    // false if it is entirely outside and can be skipped
    public static boolean clipVisible(Painter g, int clip, int x, int y, int w, int h) {
        // Returns false without touching the painter clip, and callers then skip drawing.
        boolean visible = true;

        // Quick AABB (axis-aligned bounding box) rejection test:
        // If the sprite's right edge is left of the clip's left,
        // its left edge is right of the clip's right,
        // its bottom is above the clip's top, or
        // its top is below the clip's bottom → entirely outside
        if ((x + w < clips[clip][0]) || (x > clips[clip][4]) ||
                (y + h < clips[clip][1]) || (y > clips[clip][5])) {
            visible = false; // not within the clip area
        } else {
            // Sprite is (at least partially) inside:
            // First load the base clip rectangle from the static clip table,
            // then intersect it with the sprite's own rectangle so that the
            // painter only renders the overlapping region
            g.setClip(clips[clip][0], clips[clip][1], clips[clip][2], clips[clip][3]);
            g.intersectClip(x, y, w, h);
        }
        return visible;
    }

    public int getFrameCount() {
        return indexMap.length - 1;
    }

    /**
     * An a of 100 or 101 reads the frame's x or y offset. Any other a reads that column of frame
     * x's frameData row.
     */
    public int getValue(int a, int x) {
        if (a == 100) {
            return offsets[x][0];
        } else if (a == 101) {
            return offsets[x][1];
        } else {
            return frameData[indexMap[x]][a];
        }
    }

    public void setValue(int a, int z, int y) {
        // Writes into the row frame z maps to, so every frame sharing that row through indexMap
        // changes too.
        frameData[indexMap[z]][a] = y;
    }
}
