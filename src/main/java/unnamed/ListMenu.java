/*
 * Lays out, paints and runs a boxed menu or text panel whose geometry, sprites, colours and markup
 * text all come from tables on the shared host screen. loadItem reads one host.tables entry and
 * resolves negative size and position codes. It then calls layoutBars to fit the frame to whole
 * edge tiles and layoutRows to split the markup into rows, which are packed into the static
 * rowTable. paintRows, runRowActions and hitTest decode that table afterwards, so they depend on
 * layoutRows having run for the current text. handleInput turns host pointer, drag and key state
 * into scrolling, cursor moves and host.handleAction calls, and paint draws the background, frame,
 * scroll bar, rows and soft keys. Markup tags are twelve characters: '#', a letter, then digit
 * fields read with parseNumber at offsets 2, 5, 7 and a condition at 9.
 */
package unnamed;

public class ListMenu {
    /**
     * Outer frame rectangle in screen pixels; loadItem resolves negative codes into real values
     * and layoutBars may widen or heighten it so the edge sprites tile without a partial tile.
     */
    public int itemX;
    public int itemY;
    public int itemWidth;
    public int itemHeight;
    /**
     * Rows shown at once; after layout it is capped at rowCount, and a non-wrapping list of action
     * rows shows every row.
     */
    public int rowsPerPage;
    public int rowCount;
    /**
     * Content rectangle inside the border (styleData[3]/[4]) and padding (styleData[5]/[6]); only
     * layoutBars writes it, and pointer hits and the row clip both use it.
     */
    public int innerLeft;
    public int innerTop;
    /**
     * X where the most recently painted row began after alignment was applied.
     */
    public int textX;
    public int innerWidth;
    private int innerHeight;
    /**
     * Width of the widest selectable row, counting the widest option of any choice tag so the
     * highlight fits every option; loadItem caps it at itemWidth.
     */
    private int maxRowWidth;
    public int cursorRow;
    /**
     * Y of the cursor row in the last paintRows pass, or -100 when that row was not on screen.
     */
    public int highlightY;
    public int scrollOffset;
    public int focusStart;
    /**
     * Packed row descriptors: bits 0-14 start offset in markupText, bits 15-24 pixel width, bits
     * 25-31 stored length (one more than the characters drawn). Being static, it is shared by
     * every instance; layoutRows stops at 299 rows.
     */
    private static int[] rowTable = new int[300];
    /**
     * Cursor position counted from the first action row, i.e. cursorRow minus firstSelectable.
     */
    public int selectedOffset;
    /**
     * Style row from host.styleTables: [3]/[4] border width and height, [5]/[6] padding, [7]
     * soft-key margin, [8] fixed-width flag, [9] gap after action rows, [10] vertical bar flag,
     * [11] spacing taken off each glyph advance.
     */
    private int[] styleData;
    private StringBuffer markupText;
    /**
     * Offset where layout starts: 0, 13 past a leading #W header tag, or the '#' of a later #W tag
     * when loadItem is given a negative index.
     */
    private int textPos;
    /**
     * End of the text being laid out; layoutRows cuts it just before a #W tag so one text can hold
     * several pages.
     */
    private int textLength;
    /**
     * First row on screen; moveUp stops it at 0 and moveDown stops it at nextPageRow.
     */
    public int scrollPos;
    private boolean wrapText;
    /**
     * Palette from host.colorSets: [0] body fill, [2] highlight fill, [3] scroll track and thumb,
     * [4] thumb while dragged. A value of -1 in [0] or [2] turns that fill off.
     */
    private int[] colors;
    private int leftKeyIndex;
    private int rightKeyIndex;
    private boolean leftKeyEnabled;
    private boolean rightKeyEnabled;
    /**
     * When set, the next handleInput runs the default action and clears the flag.
     */
    public boolean needsRedraw;
    /**
     * Soft-key anchor points, static so every instance shares the last values loadItem computed.
     */
    public static int softKeyY;
    public static int softKeyLeftX;
    public static int softKeyRightX;
    private Sprite cornerSprite;
    private Sprite topSprite;
    private Sprite sideSprite;
    private Sprite borderSprite;
    private Sprite softKeySprite;
    private Sprite gridSprite;
    private Sprite pageSprite;
    private Sprite scrollThumb;
    /**
     * Tile counts rounded up: gridCols/gridRows cover the whole screen with pageSprite,
     * barCols/barRows cover the body inside the border with gridSprite.
     */
    private int gridCols;
    private int gridRows;
    private int barCols;
    private int barRows;
    /**
     * Edge tile counts for single-frame top and side sprites, set by layoutBars.
     */
    private int topBarCount;
    private int sideBarCount;
    /**
     * Summed height of all laid-out rows: lineHeight each, plus rowGap for selectable rows;
     * loadItem uses it to shrink the frame to its content.
     */
    private int rowAccumulator;
    private Sprite headerIcon;
    /**
     * Set when the header frame code is 99; paint then steps the header icon one frame per call.
     */
    private boolean noneSelected;
    /**
     * Header icon side: 1 puts the icon at the left of the content area, any other value at the
     * right.
     */
    private int headerAlign;
    private Sprite font;
    public int lineHeight;
    public int rowGap;
    /**
     * Row alignment in paintRows: 2 right, 4 centred, anything else left.
     */
    private int alignment;
    private boolean verticalLayout;
    /**
     * Range of rows the list cursor may reach; prevPageRow and nextPageRow are the scroll
     * positions that show the first and last of them at the bottom of a page.
     */
    private int firstSelectable;
    private int lastSelectable;
    private int prevPageRow;
    private int nextPageRow;
    /**
     * Scroll thumb geometry; hasDragBar is set by computeDragBar only when not every row fits.
     */
    private boolean hasDragBar;
    private boolean dragActive;
    private int dragBarX;
    private int dragBarWidth;
    private int dragBarY;
    private int dragBarHeight;
    /**
     * Thumb top recorded when a drag starts; handleInput measures the drag from it.
     */
    public int dragOrigin;
    /**
     * Action and argument sent to host.handleAction on confirm, on a tap in plain text, and on
     * header soft key 9.
     */
    private int defaultAction;
    private int defaultArg;
    public boolean visible;
    /**
     * 0 plain text, 1 header panel from a #W tag, 2 no text, 3 list with action rows (switched on
     * by layoutRows).
     */
    public int layoutMode;
    public int itemIndex;
    /**
     * Static, so the last constructed instance decides the host for all of them.
     */
    public static JumpmaniaScreen host;
    private static int contentLeft;
    /**
     * Draw state from the table entry: 0 paints a full-screen background first, 2 paints once then
     * becomes 10, 3 skips the frame and rows.
     */
    private int drawState;
    /**
     * Fixed sample measured with the menu font to set the minimum width beside a header icon.
     */
    private StringBuffer sampleText;

    public ListMenu(JumpmaniaScreen host) {
        alignment = 1;
        leftKeyEnabled = false;
        rightKeyEnabled = false;
        needsRedraw = false;
        // Five-entry default palette covering every index paint and paintRows read.
        colors = (new int[] {
            0, 0x00ffffff, 255, 0, 0x00111111
        });
        defaultAction = 2;
        defaultArg = 0;
        sampleText = new StringBuffer("Test string");
        // Writing through this to a static field rebinds the host for every ListMenu.
        this.host = host;
    }

    /**
     * A non-negative index lays out that entry from the start of its text; a negative index keeps
     * the entry and resumes at the #W tag where the previous layoutRows stopped.
     */
    public void loadItem(int index) {
        host.pngLoader.keysActive = false;
        // Any exception in the setup below is caught and dropped, leaving the fields already
        // assigned as they are.
        try {
            if (index >= 0) {
                itemIndex = index;
                textPos = 0;
                layoutMode = 0;
            } else {
                // The previous layoutRows set textLength to the #W tag position minus one, so
                // adding one lands on that tag's '#'.
                textPos = textLength + 1;
            }
            visible = true;
            alignment = 1;
            headerIcon = null;
            noneSelected = false;
            scrollPos = 0;
            maxRowWidth = 0;
            scrollOffset = 0;
            focusStart = 2;
            hasDragBar = false;
            dragActive = false;
            // Entry fields read here: [0] text or -1, [1..4] x, y, width, height, [5] sprite and
            // colour set, [6..7] default action and arg, [8] alignment, [9..10] soft-key entries,
            // [11] font, [12] inset flag, [13] alpha, [14] draw state, [15] style, [16] wrap.
            int item[] = host.tables[itemIndex];
            styleData = host.styleTables[item[15]];
            // Only codes 1 to 4 are taken; 0 or larger codes keep the default of 1.
            if (item[8] != 0 && item[8] <= 4) {
                alignment = item[8] & 7;
            }
            itemX = item[1];
            itemY = item[2];
            itemWidth = item[3];
            defaultAction = item[6];
            defaultArg = item[7];
            wrapText = item[16] == 1;
            Sprite sprites[] = host.spriteSets[item[5]];
            font = host.fonts[item[11]];
            cornerSprite = sprites[0];
            topSprite = sprites[1];
            sideSprite = sprites[2];
            borderSprite = sprites[3];
            softKeySprite = sprites[4];
            gridSprite = sprites[5];
            pageSprite = sprites[6];
            scrollThumb = sprites[7];
            colors = host.colorSets[item[5]];
            drawState = item[14];
            lineHeight = font.height;
            int k = item[4];
            // Height codes: -1 gives four fifths of the screen (320 tall gives 256); -n for n >= 2
            // reads host.layoutValues[n - 2], trimmed so a box with fixed y ends at the screen
            // bottom.
            if (item[4] < 0) {
                if (item[4] == -1) {
                    k = (host.screenHeight / 5) * 4;
                } else {
                    k = host.layoutValues[(item[4] * -1) - 2];
                    if (itemY != -1 && itemY + k > host.screenHeight) {
                        k = host.screenHeight - itemY;
                    }
                }
            }
            // Width -1 is the screen width less two margins of styleData[2], no larger than the
            // screen height: 480x320 with margin 8 gives 464, then 320. Other negatives read
            // host.layoutValues.
            if (item[3] < 0) {
                if (item[3] == -1) {
                    itemWidth = host.screenWidth - styleData[2] * 2;
                    if (itemWidth > host.screenHeight) {
                        itemWidth = host.screenHeight;
                    }
                } else {
                    itemWidth = host.layoutValues[(item[3] * -1) - 2];
                }
                if (host.screenWidth > host.screenHeight) {
                }
            }
            if (item[0] == -1) {
                layoutMode = 2;
            } else {
                markupText = host.texts[item[0]];
                textLength = markupText.length();
                // A text starting with #W is a header panel; from textPos come one digit of icon
                // side at +2, three digits of icon index at +3, two of frame at +6 and one of
                // default action at +8.
                if (markupText.charAt(0) == '#' && markupText.charAt(1) == 'W') {
                    layoutMode = 1;
                    headerAlign = host.pngLoader.parseNumber(markupText, textPos + 2, 1);
                    if (headerAlign == 1 || headerAlign == 2) {
                        int iconIndex = host.pngLoader.parseNumber(markupText, textPos + 3, 3);
                        headerIcon = host.sprites[iconIndex];
                        if (headerIcon != null) {
                            int frame = host.pngLoader.parseNumber(markupText, textPos + 6, 2);
                            // Frame code 99 shows frame 0 and makes paint animate the icon.
                            if (frame == 99) {
                                noneSelected = true;
                                frame = 0;
                            }
                            headerIcon.setFrame(frame);
                            // The box must hold the icon plus border and padding on both sides,
                            // and never less than five lines.
                            int height = headerIcon.height + (styleData[4] + styleData[6]) * 2;
                            if (height < lineHeight * 5) {
                                height = lineHeight * 5;
                            }
                            if (k < height) {
                                k = height;
                            }
                            PngLoader loader = host.pngLoader;
                            Sprite itemFont = host.fonts[item[11]];
                            StringBuffer sample = sampleText;
                            int fixedWidth = styleData[8];
                            // Width needed is icon plus the sample string plus border and padding
                            // on both sides; the box only ever grows to it.
                            int textWidth = loader.measureText(itemFont, sample, 0, fixedWidth == 1, styleData[11]);
                            int width = headerIcon.width + textWidth + (styleData[3] + styleData[5]) * 2;
                            if (itemWidth < width) {
                                itemWidth = width;
                            }
                        } else {
                            // No icon sprite: half the screen wide and three quarters of that
                            // tall, e.g. 240 wide gives 120 by 90.
                            itemWidth = host.screenWidth / 2;
                            k = (itemWidth / 4) * 3;
                        }
                    } else {
                        itemWidth = host.screenWidth / 2;
                        k = (itemWidth / 4) * 3;
                    }
                    defaultAction = host.pngLoader.parseNumber(markupText, textPos + 8, 1);
                    // Skips the 12-character #W tag and the character after it.
                    textPos += 13;
                } else {
                    host.pendingRow = -1;
                }
            }
            rowGap = styleData[9];
            verticalLayout = styleData[10] == 1;
            if (itemY != -1) {
                rowsPerPage = (k - (styleData[4] + styleData[6]) * 2) / (lineHeight + rowGap);
            } else {
                rowsPerPage = k / lineHeight;
            }
            if (layoutMode != 2) {
                // First height estimate; list mode counts a gap after each row but drops the last
                // one.
                itemHeight = (styleData[4] + styleData[6]) * 2 + rowsPerPage * (layoutMode != 3 ? lineHeight : (lineHeight + rowGap)) - (layoutMode != 3 ? 0 : rowGap);
            } else {
                itemHeight = k;
            }
            if (itemX < 0) {
                if (itemX == -1) {
                    // -1 centres: (screenWidth - itemWidth) >> 1, since shift binds looser than
                    // minus.
                    itemX = host.screenWidth - itemWidth >> 1;
                } else {
                    itemX = host.layoutValues[(itemX * -1) - 2];
                }
            }
            leftKeyIndex = item[9];
            rightKeyIndex = item[10];
            // Entry column 4 of a soft-key row decides whether that key is drawn and active.
            if (leftKeyIndex >= 0) {
                leftKeyEnabled = host.softKeyEntries[leftKeyIndex][4] == 1;
            }
            if (rightKeyIndex >= 0) {
                rightKeyEnabled = host.softKeyEntries[rightKeyIndex][4] == 1;
            }
            needsRedraw = false;
            if (itemY < 0) {
                if (itemY == -1) {
                    // Centre in the space left after the inset (when [12] is 1) and the soft-key
                    // bar: height 320, inset 20, bar 30, box 100 gives 20 + (270 - 100) / 2 = 105.
                    int freeHeight = host.screenHeight - (item[12] != 1 ? 0 : host.leftOffset) - (leftKeyIndex != -1 || rightKeyIndex != -1 ? host.topMargin : 0);
                    itemY = (item[12] != 1 ? 0 : host.leftOffset) + (freeHeight - itemHeight >> 1);
                } else {
                    itemY = host.layoutValues[(itemY * -1) - 2];
                }
            }
            // An inset box never starts above host.leftOffset.
            if (item[12] == 1 && itemY < host.leftOffset) {
                itemY = host.leftOffset;
            }
            leftKeyIndex = item[9];
            rightKeyIndex = item[10];
            // The content width must exist before layoutRows, which wraps rows to it.
            layoutBars();
            rowAccumulator = 0;
            if (layoutMode != 2) {
                rowCount = layoutRows();
                // For an auto-placed box the row count is taken again from the full height, now
                // that layoutRows may have switched on list mode and its gaps.
                if (item[2] == -1) {
                    rowsPerPage = k / (lineHeight + (layoutMode != 3 ? 0 : rowGap));
                }
                if (rowsPerPage > rowCount) {
                    rowsPerPage = rowCount;
                }
                // A list without wrap shows all its rows at once.
                if (layoutMode == 3 && !wrapText) {
                    rowsPerPage = rowCount;
                }
                // Every case except a header panel with an icon shrinks the frame to the rows it
                // shows, recentres it and snaps the edges again.
                if (layoutMode != 1 || layoutMode == 1 && headerIcon == null) {
                    int pageHeight = rowsPerPage * (lineHeight + (layoutMode != 3 ? 0 : rowGap));
                    // A page taller than the laid-out rows falls back to their summed height.
                    if (pageHeight > rowAccumulator + (layoutMode != 3 ? 0 : rowGap)) {
                        pageHeight = rowAccumulator;
                    }
                    itemHeight = (styleData[4] + styleData[6]) * 2 + (pageHeight - (layoutMode != 3 ? 0 : rowGap));
                    if (item[2] == -1) {
                        int freeHeight = host.screenHeight - (item[12] != 1 ? 0 : host.leftOffset) - (leftKeyIndex != -1 || rightKeyIndex != -1 ? host.topMargin : 0);
                        itemY = (item[12] != 1 ? 0 : host.leftOffset) + (freeHeight - itemHeight >> 1);
                    }
                    layoutBars();
                }
                // The thumb needs the final content height and rowsPerPage.
                computeDragBar();
                // Scroll positions that put the first or last action row on the bottom line,
                // floored at 0: last action row 9 with 4 rows per page gives 6, showing rows 6 to
                // 9.
                prevPageRow = (firstSelectable - rowsPerPage) + 1;
                nextPageRow = (lastSelectable - rowsPerPage) + 1;
                if (prevPageRow < 0) {
                    prevPageRow = 0;
                }
                if (nextPageRow < 0) {
                    nextPageRow = 0;
                }
                selectedOffset = 0;
                if (maxRowWidth > itemWidth) {
                    maxRowWidth = itemWidth;
                }
            }
            if (pageSprite != null) {
                // Ceiling division: a 240-pixel screen with 64-pixel tiles needs 4 columns.
                gridCols = host.screenWidth / pageSprite.width + (host.screenWidth % pageSprite.width == 0 ? 0 : 1);
                gridRows = host.screenHeight / pageSprite.height + (host.screenHeight % pageSprite.height == 0 ? 0 : 1);
            }
            if (gridSprite != null) {
                barCols = (itemWidth - styleData[3] * 2) / gridSprite.width + ((itemWidth - styleData[3] * 2) % gridSprite.width != 0 ? 1 : 0);
                barRows = (itemHeight - styleData[4] * 2) / gridSprite.height + ((itemHeight - styleData[4] * 2) % gridSprite.height != 0 ? 1 : 0);
            }
            host.hasInsets = item[12] == 1;
            // Alpha from the table entry; see updateSprites.
            updateSprites(item[13]);
            int advance = font.getValue(6, 0);
            contentLeft = 0 + advance;
            // Soft keys hang half off the bottom: 240x320 screen, 40x20 key, margin 4 gives y 306,
            // left x -16, right x 216.
            softKeyY = (host.screenHeight - softKeySprite.height / 2) - styleData[7];
            softKeyLeftX = styleData[7] - softKeySprite.width / 2;
            softKeyRightX = (host.screenWidth - softKeySprite.width / 2) - styleData[7];
        } catch (Exception _ex) {
        }
    }

    /**
     * Thumb height scales the content height by the visible share: inner height 80 with 4 of 10
     * rows gives 32, and scrollPos 3 puts its top 24 below innerTop.
     */
    private void computeDragBar() {
        if (rowCount == 0) {
            return;
        }
        dragBarHeight = (innerHeight * rowsPerPage) / rowCount;
        // A thumb as tall as the track means every row fits, so no bar is set up.
        if (dragBarHeight == innerHeight) {
            return;
        }
        hasDragBar = true;
        dragBarY = innerTop + (innerHeight * scrollPos) / rowCount;
        // With a single-frame side sprite the bar sits inside the right border, at most two
        // advances of font glyph 1 wide, and is pushed right and narrowed if it would overlap the
        // content.
        if (sideSprite != null && sideSprite.getFrameCount() == 1) {
            dragBarWidth = styleData[3];
            if (dragBarWidth > font.getValue(6, 1) * 2) {
                dragBarWidth = font.getValue(6, 1) * 2;
            }
            dragBarX = (itemX + itemWidth) - styleData[3] + sideSprite.getValue(100, 1) + sideSprite.getValue(3, 1) - dragBarWidth - 1;
            if (dragBarX < innerLeft + innerWidth) {
                dragBarWidth -= (innerLeft + innerWidth) - dragBarX;
                dragBarX = innerLeft + innerWidth;
            }
        } else {
            if (sideSprite == null) {
                // The double minus adds: the bar starts half a glyph advance right of the content.
                dragBarX = (innerLeft + innerWidth) - -(font.getValue(6, 1) / 2);
            } else {
                dragBarX = (innerLeft + innerWidth) - 1;
            }
            // Otherwise the bar fills the gap between content and right border, less one pixel,
            // with the same width cap.
            dragBarWidth = (itemWidth - innerWidth >> 1) - styleData[3] - 1;
            if (dragBarWidth > font.getValue(6, 1) * 2) {
                dragBarWidth = font.getValue(6, 1) * 2;
            }
        }
        // Screens wider than 240 and narrower than 640 get at least screenWidth / 40 (8 on 320),
        // widened leftward so the right edge stays; small screens get at least 2.
        if (host.screenWidth > 240 && dragBarWidth < host.screenWidth / 40 && host.screenWidth < 640) {
            dragBarX += dragBarWidth;
            dragBarWidth = host.screenWidth / 40;
            dragBarX -= dragBarWidth;
        } else if (host.screenWidth <= 240 && dragBarWidth < 2) {
            dragBarWidth = 2;
            dragBarX--;
        }
    }

    /**
     * A positive value is set as alpha on the font and every non-null sprite and then
     * setFlipped(true) is called on each; zero or negative only calls setFlipped(false).
     */
    private void updateSprites(int i) {
        boolean flag = false;
        if (i > 0) {
            if (font != null) {
                font.setAlpha(i);
            }
            if (cornerSprite != null) {
                cornerSprite.setAlpha(i);
            }
            if (topSprite != null) {
                topSprite.setAlpha(i);
            }
            if (sideSprite != null) {
                sideSprite.setAlpha(i);
            }
            if (borderSprite != null) {
                borderSprite.setAlpha(i);
            }
            if (softKeySprite != null) {
                softKeySprite.setAlpha(i);
            }
            if (gridSprite != null) {
                gridSprite.setAlpha(i);
            }
            if (pageSprite != null) {
                pageSprite.setAlpha(i);
            }
            if (scrollThumb != null) {
                scrollThumb.setAlpha(i);
            }
            flag = true;
        }
        if (font != null) {
            font.setFlipped(flag);
        }
        if (cornerSprite != null) {
            cornerSprite.setFlipped(flag);
        }
        if (topSprite != null) {
            topSprite.setFlipped(flag);
        }
        if (sideSprite != null) {
            sideSprite.setFlipped(flag);
        }
        if (borderSprite != null) {
            borderSprite.setFlipped(flag);
        }
        if (softKeySprite != null) {
            softKeySprite.setFlipped(flag);
        }
        if (gridSprite != null) {
            gridSprite.setFlipped(flag);
        }
        if (pageSprite != null) {
            pageSprite.setFlipped(flag);
        }
        if (scrollThumb != null) {
            scrollThumb.setFlipped(flag);
        }
    }

    /**
     * Grows the frame to a whole number of edge tiles and recentres it: width 150, tile 16, corner
     * extras 20 gives 130 to cover, 9 tiles, new width 164 and itemX moved left by 7.
     */
    private void layoutBars() {
        int itemW = 0;
        int itemH = 0;
        if (topSprite != null && topSprite.getFrameCount() == 1) {
            int i = itemWidth - (cornerSprite.width - Math.abs(cornerSprite.getValue(100, 0)) + Math.abs(cornerSprite.getValue(100, 1)) + styleData[3]);
            if (i % topSprite.width != 0) {
                topBarCount = i / topSprite.width + 1;
                int j = topSprite.width * topBarCount + (cornerSprite.width - Math.abs(cornerSprite.getValue(100, 0))) + styleData[3] + Math.abs(cornerSprite.getValue(100, 1));
                int l = itemWidth - j >> 1;
                itemX += l;
                itemW = Math.abs(l);
                itemWidth = j;
            } else {
                topBarCount = i / topSprite.width;
            }
        }
        if (sideSprite != null && sideSprite.getFrameCount() == 1) {
            int k = itemHeight - (cornerSprite.height - Math.abs(cornerSprite.getValue(101, 0)) + Math.abs(cornerSprite.getValue(101, 3)) + styleData[4]);
            if (k % sideSprite.height != 0) {
                sideBarCount = k / sideSprite.height + 1;
                int i1 = sideSprite.height * sideBarCount + (cornerSprite.height - Math.abs(cornerSprite.getValue(101, 0))) + styleData[4] + Math.abs(cornerSprite.getValue(101, 3));
                int j1 = itemHeight - i1 >> 1;
                itemY += j1;
                itemH = Math.abs(j1);
                itemHeight = i1;
            } else {
                sideBarCount = k / sideSprite.height;
            }
        }
        // itemW and itemH inset the content by the growth, so the content rectangle stays where it
        // was before the frame grew; the double minus adds.
        innerLeft = (itemX + itemW) - -(styleData[3] + styleData[5]);
        innerWidth = itemWidth - (styleData[3] + styleData[5] + itemW) * 2;
        innerTop = (itemY + itemH) - -(styleData[4] + styleData[6]);
        innerHeight = itemHeight - (styleData[4] + styleData[6] + itemH) * 2;
    }

    /**
     * Order matters: scroll bar, swipe, tap, list hits, arrow keys, confirm, option keys, soft
     * keys; several steps set pointer or gesture coordinates to -999999 so later steps do not
     * reuse the same touch.
     */
    public void handleInput() {
        if (!visible) {
            needsRedraw = false;
            return;
        }
        if (hasDragBar) {
            // Outside a drag, a touch at or left of two bar widths before the bar leaves the bar
            // idle.
            if (!host.dragging && host.pointerX <= dragBarX - dragBarWidth * 2) {
                dragActive = false;
            } else if (!host.dragging && (host.pointerY <= dragBarY || host.pointerY >= dragBarY + dragBarHeight)) {
                if (host.pointerY > innerTop && host.pointerY < innerTop + innerHeight) {
                    for (int i = 0; i < rowsPerPage; i++) {
                        if (host.pointerY < dragBarY) {
                            moveUp(true);
                        } else {
                            moveDown(true);
                        }
                    }

                    computeDragBar();
                    // Parks the pointer off screen so the same touch is not handled again.
                    host.pointerX = -999999;
                    host.pointerY = -999999;
                    dragActive = false;
                }
            } else {
                dragActive = true;
                if (host.dragDelta != 0) {
                    if (!host.dragging) {
                        host.dragging = true;
                        dragOrigin = dragBarY;
                    }
                    // The thumb's new top relative to the track, as a percentage: origin 56, track
                    // top 40, height 80, delta 20 gives 36 * 100 / 80 = 45, so 10 rows give target
                    // row 4.
                    int percent = (((host.startY - innerTop + host.dragDelta) - (host.startY - dragOrigin)) * 100) / innerHeight;
                    int target = (rowCount * percent) / 100;
                    // Steps one row at a time until the counter passes the remaining gap,
                    // recomputed from scrollPos each pass, or a move fails at an end.
                    if (target < scrollPos) {
                        int k = 0;
                        do {
                            if (k > scrollPos - target || !moveUp(true)) {
                                break;
                            }
                            k++;
                        } while (true);
                    } else if (target > scrollPos) {
                        int l = 0;
                        do {
                            if (l > target - scrollPos || !moveDown(true)) {
                                break;
                            }
                            l++;
                        } while (true);
                    }
                    computeDragBar();
                }
            }
        }
        // A swipe inside the content scrolls one row per call, up for a positive delta and down
        // for a negative one.
        if (layoutMode != 2 && host.pointerX > innerLeft && host.pointerX < innerLeft + innerWidth && host.pointerY > innerTop && host.pointerY < innerTop + innerHeight && host.dragDelta != 0) {
            if (host.dragDelta > 0) {
                moveUp(true);
            }
            if (host.dragDelta < 0) {
                moveDown(true);
            }
            computeDragBar();
        }
        // Plain and header panels treat a tap inside the content as confirm, then reset the
        // gesture so it fires once.
        if (layoutMode != 2 && layoutMode != 3 && host.actionCode == host.tapAction && host.gestureX > innerLeft && host.gestureX < innerLeft + innerWidth && host.gestureY > innerTop && host.gestureY < innerTop + innerHeight) {
            host.handleAction(defaultAction, defaultArg, 0, true);
            host.gestureX = -999999;
            host.gestureY = -999999;
            host.actionCode = host.touchIdle;
            host.touchStartTime = -999999L;
        }
        if (layoutMode == 3) {
            // Row boxes are centred on the highlight bar height when there is one, otherwise on
            // the line.
            int rowY = innerTop + (scrollThumb == null ? 0 : lineHeight - scrollThumb.height >> 1);
            int end = scrollPos + rowsPerPage;
            if (end >= rowCount) {
                end = rowCount;
            }
            for (int row = scrollPos; row < end; row++) {
                int rowWidth = maxRowWidth;
                if (verticalLayout && scrollThumb != null) {
                    rowWidth -= scrollThumb.width;
                }
                if (scrollThumb != null) {
                    rowWidth += scrollThumb.getValue(6, 0) * 2;
                }
                int rowX = innerLeft + (innerWidth - rowWidth >> 1);
                // Action rows are taller by rowGap, matching paintRows.
                int rowHeight = lineHeight + (runRowActions(row, 0, true) ? rowGap : 0);
                if (host.pointerX > rowX && host.pointerX < rowX + rowWidth && host.pointerY > rowY + (scrollThumb == null ? lineHeight : scrollThumb.height) / 2 - rowHeight / 2 && host.pointerY < rowY + (scrollThumb == null ? lineHeight : scrollThumb.height) / 2 + rowHeight / 2) {
                    // Picture hits inside a choice row pick mode 2 (previous) or 1 (next); other
                    // hits use mode 0. A hit of -1, a miss on both pictures, does nothing.
                    int hit = hitTest(row, rowY);
                    if (hit != -1 && runRowActions(row, hit, false)) {
                        host.pointerX = -999999;
                        host.pointerY = -999999;
                        break;
                    }
                }
                rowY += rowHeight;
            }

        }
        if (layoutMode != 2) {
            // Up is bit 0x1 or 0x40, down bit 0x2 or 0x1000; the thumb is recomputed after each
            // move.
            if ((host.pngLoader.heldKeys & 0x1) == 0x1 || (host.pngLoader.heldKeys & 0x40) == 0x40) {
                moveUp(false);
                computeDragBar();
            }
            if ((host.pngLoader.heldKeys & 0x2) == 0x2 || (host.pngLoader.heldKeys & 0x1000) == 0x1000) {
                moveDown(false);
                computeDragBar();
            }
            selectedOffset = cursorRow - firstSelectable;
        }
        // Bit 0x10000 or 0x200 confirms; keys are cleared so it fires once.
        if ((host.pngLoader.heldKeys & 0x10000) == 0x10000 || (host.pngLoader.heldKeys & 0x200) == 0x200) {
            host.handleAction(defaultAction, defaultArg, 0, true);
            host.pngLoader.heldKeys = 0;
        }
        if (needsRedraw) {
            host.handleAction(defaultAction, defaultArg, 0, true);
            needsRedraw = false;
        }
        // && binds tighter than ||, so bit 0x8 steps the cursor row's choice forward only in list
        // mode, while bit 0x400 does so in any mode; the next block is the same for backward.
        if (layoutMode == 3 && (host.pngLoader.heldKeys & 0x8) == 0x8 || (host.pngLoader.heldKeys & 0x400) == 0x400) {
            runRowActions(cursorRow, 1, false);
            host.pngLoader.heldKeys = 0;
        }
        if (layoutMode == 3 && (host.pngLoader.heldKeys & 0x4) == 0x4 || (host.pngLoader.heldKeys & 0x100) == 0x100) {
            runRowActions(cursorRow, 2, false);
            host.pngLoader.heldKeys = 0;
        }
        int action = -1;
        int param = 0;
        // Soft-key touch areas extend a quarter of the sprite beyond each edge; the right key is
        // tested second and wins if both match.
        if (leftKeyIndex != -1 && leftKeyEnabled && host.pointerX > softKeyLeftX - softKeySprite.width / 4 && host.pointerX < softKeyLeftX + softKeySprite.width + softKeySprite.width / 4 && host.pointerY > softKeyY - softKeySprite.height / 4 && host.pointerY < softKeyY + softKeySprite.height + softKeySprite.height / 4) {
            action = host.softKeyEntries[leftKeyIndex][1];
            param = host.softKeyEntries[leftKeyIndex][2];
            host.pointerX = -999999;
            host.pointerY = -999999;
        }
        if (rightKeyIndex != -1 && rightKeyEnabled && host.pointerX > softKeyRightX - softKeySprite.width / 4 && host.pointerX < softKeyRightX + softKeySprite.width + softKeySprite.width / 4 && host.pointerY > softKeyY - softKeySprite.height / 4 && host.pointerY < softKeyY + softKeySprite.height + softKeySprite.height / 4) {
            action = host.softKeyEntries[rightKeyIndex][1];
            param = host.softKeyEntries[rightKeyIndex][2];
            host.pointerX = -999999;
            host.pointerY = -999999;
        }
        // Left key fires on bit 0x20000 or 0x4000, right on 0x40000 or 0x8000; only the last match
        // sets action and param.
        if (leftKeyIndex != -1 && leftKeyEnabled && needsRedraw && (host.softKeyEntries[leftKeyIndex][0] == 2 || host.softKeyEntries[leftKeyIndex][0] == 1)) {
            action = host.softKeyEntries[leftKeyIndex][1];
            param = host.softKeyEntries[leftKeyIndex][2];
            needsRedraw = false;
        } else if (leftKeyIndex != -1 && leftKeyEnabled && (host.pngLoader.heldKeys & 0x20000) == 0x20000) {
            action = host.softKeyEntries[leftKeyIndex][1];
            param = host.softKeyEntries[leftKeyIndex][2];
            needsRedraw = false;
        } else if (leftKeyIndex != -1 && leftKeyEnabled && (host.pngLoader.heldKeys & 0x4000) == 0x4000) {
            action = host.softKeyEntries[leftKeyIndex][1];
            param = host.softKeyEntries[leftKeyIndex][2];
            needsRedraw = false;
        }
        if (rightKeyIndex != -1 && rightKeyEnabled && needsRedraw && (host.softKeyEntries[rightKeyIndex][0] == 2 || host.softKeyEntries[rightKeyIndex][0] == 1)) {
            action = host.softKeyEntries[rightKeyIndex][1];
            param = host.softKeyEntries[rightKeyIndex][2];
        } else if (rightKeyIndex != -1 && rightKeyEnabled && (host.pngLoader.heldKeys & 0x40000) == 0x40000) {
            action = host.softKeyEntries[rightKeyIndex][1];
            param = host.softKeyEntries[rightKeyIndex][2];
        } else if (rightKeyIndex != -1 && rightKeyEnabled && (host.pngLoader.heldKeys & 0x8000) == 0x8000) {
            action = host.softKeyEntries[rightKeyIndex][1];
            param = host.softKeyEntries[rightKeyIndex][2];
        }
        if (action != -1) {
            // Action 99 in list mode runs the cursor row, and action 9 in a header panel runs the
            // default action.
            if (layoutMode == 3 && action == 99) {
                runRowActions(cursorRow, 0, false);
            } else if (layoutMode == 1 && action == 9) {
                host.handleAction(defaultAction, defaultArg, 0, true);
            } else {
                host.handleAction(action, param, 0, true);
            }
            host.pngLoader.heldKeys = 0;
        }
        // List mode consumes all held keys every call, so a held key moves once per press.
        if (layoutMode == 3) {
            host.pngLoader.heldKeys = 0;
        }
    }

    public boolean moveUp(boolean force) {
        // Short pages drop held keys so each press moves only one step.
        if (rowsPerPage < 4) {
            host.pngLoader.heldKeys = 0;
        }
        if (layoutMode == 3 && !force) {
            // At the first action row the cursor wraps to the last one and the view jumps to show
            // it at the bottom.
            if (cursorRow <= firstSelectable) {
                cursorRow = lastSelectable;
                scrollPos = nextPageRow;
                return true;
            }
            // Skips rows without an action tag: from 5, with row 4 plain and row 3 tagged, the
            // loop stops at 4 and the decrement lands on 3.
            for (; cursorRow > firstSelectable && !runRowActions(cursorRow - 1, 0, true); cursorRow--) {
            }
            if (--cursorRow >= scrollPos) {
                return true;
            }
        }
        // Scrolling by one is the fallback for forced moves, other modes and a cursor that left
        // the top of the view; it fails only at row 0.
        if (scrollPos != 0) {
            scrollPos--;
            return true;
        } else {
            return false;
        }
    }

    public boolean moveDown(boolean force) {
        // Short pages drop held keys so each press moves only one step.
        if (rowsPerPage < 4) {
            host.pngLoader.heldKeys = 0;
        }
        if (layoutMode == 3 && !force) {
            // Past the last action row the cursor wraps to the first and the view jumps to
            // prevPageRow.
            if (cursorRow >= lastSelectable) {
                cursorRow = firstSelectable;
                scrollPos = prevPageRow;
                return true;
            }
            for (; cursorRow < lastSelectable && !runRowActions(cursorRow + 1, 0, true); cursorRow++) {
            }
            if (++cursorRow < scrollPos + rowsPerPage) {
                return true;
            }
        }
        // Forced and non-list moves scroll until scrollPos reaches nextPageRow, then report
        // failure.
        if (scrollPos != nextPageRow) {
            scrollPos++;
            return true;
        } else {
            return false;
        }
    }

    // Runs the action tag of a row; with checkOnly set it only reports whether the row has one.
    private boolean runRowActions(int row, int mode, boolean checkOnly) {
        // Refreshed here because every path, including paint and hit tests, goes through this
        // method.
        selectedOffset = cursorRow - firstSelectable;
        Sprite fnt = font;
        // Decodes rowTable; the scan stops one character before start plus stored length.
        int start = rowTable[row] & 0x7fff;
        int len = rowTable[row] >> 25 & 0x7f;
        int end = (rowTable[row] & 0x7fff) + len - 1;
        int pos = start;
        do {
            if (pos >= end) {
                break;
            }
            // Only tags that end before textLength count; fields are a letter, three digits of
            // target, two of arg1 and two of arg2.
            if (markupText.charAt(pos) == '#' && pos + 11 < textLength) {
                char c = markupText.charAt(pos + 1);
                int target = host.pngLoader.parseNumber(markupText, pos + 2, 3);
                int arg1 = host.pngLoader.parseNumber(markupText, pos + 5, 2);
                int arg2 = host.pngLoader.parseNumber(markupText, pos + 7, 2);
                // An action tag fires only for mode 0 and not when checking; in every case it
                // marks the row as selectable.
                if (c == 'A') {
                    if (mode == 0 && !checkOnly) {
                        host.handleAction(target, arg1, arg2, true);
                    }
                    return true;
                }
                if (c == 'O' || c == 'I') {
                    if (checkOnly) {
                        return true;
                    }
                    target = host.pngLoader.parseNumber(markupText, pos + 2, 3);
                    int choice = host.choiceTables[target][0];
                    int old = choice;
                    // choiceTables[target] holds the current option at [0] and the options after
                    // it, so valid values are 0 to length - 2: with length 4, 2 + 1 equals 3 and
                    // wraps to 0, and 0 - 1 wraps to 2.
                    if (mode == 2) {
                        if (--choice == -1) {
                            choice = host.choiceTables[target].length - 2;
                        }
                    } else if (++choice == host.choiceTables[target].length - 1) {
                        choice = 0;
                    }
                    host.choiceTables[target][0] = choice;
                    PngLoader loader = host.pngLoader;
                    int fixedWidth = styleData[8];
                    // The row width changes with the shown option, so bits 15-24 of the row entry
                    // are rewritten.
                    int width = loader.measureText(fnt, markupText, start, fixedWidth == 1, styleData[11]);
                    rowTable[row] = rowTable[row] & 0xfe007fff | (width << 15) & 0x1ff8000;
                    arg1 = host.pngLoader.parseNumber(markupText, pos + 5, 2);
                    int packed = 0;
                    // The handler gets mode in the high 16 bits and arg2 in the low bits; a false
                    // return puts the previous option back. With arg1 of 0, action -1 is sent
                    // instead.
                    packed |= (mode << 16) & 0xffff0000;
                    packed |= host.pngLoader.parseNumber(markupText, pos + 7, 2);
                    if (arg1 != 0) {
                        if (!host.handleAction(arg1, packed, 0, true)) {
                            host.choiceTables[target][0] = old;
                        }
                    } else {
                        host.handleAction(-1, 0, 0, true);
                    }
                    return true;
                }
                if (c == 'F') {
                    target = host.pngLoader.parseNumber(markupText, pos + 2, 3);
                    if (target == 999) {
                        Sprite sprite = host.fonts[host.tables[itemIndex][11]];
                    } else {
                        Sprite sprite1 = host.fonts[target];
                    }
                }
            }
            pos++;
        } while (true);
        return false;
    }

    /**
     * Returns 0 for rows without a choice tag or picture; otherwise the first picture tag tested
     * at the row's left edge gives 2, later ones at the right edge give 1, and a miss gives -1.
     */
    private int hitTest(int offset, int y) {
        int i = 0;
        int start = rowTable[offset] & 0x7fff;
        int len = rowTable[offset] >> 25 & 0x7f;
        int rowWidth = rowTable[offset] >> 15 & 0x3ff;
        int end = (rowTable[offset] & 0x7fff) + len - 1;
        int side = 0;
        for (int pos = start; pos < end; pos++) {
            if (markupText.charAt(pos) == '#') {
                char c = markupText.charAt(pos + 1);
                if (c == 'O' || c == 'I') {
                    side = 2;
                    break;
                }
            }
        }

        if (side == 2) {
            for (int pos = start; pos < end; pos++) {
                if (markupText.charAt(pos) == '#' && pos + 11 < textLength && markupText.charAt(pos + 1) == 'P') {
                    i = -1;
                    int picture = host.pngLoader.parseNumber(markupText, pos + 2, 3);
                    int pictureWidth = host.sprites[picture].width;
                    int x = innerLeft + (innerWidth - rowWidth >> 1);
                    if (side == 1) {
                        x += rowWidth - pictureWidth;
                    }
                    if (host.pointerX > x && host.pointerX < x + pictureWidth && host.pointerY > y && host.pointerY < y + lineHeight) {
                        return side;
                    }
                    if (side == 2) {
                        side = 1;
                    }
                }
            }

        }
        return i;
    }

    // Splits the markup text into rows; each rowTable entry packs length << 25 | width << 15 | start.
    public int layoutRows() {
        // Also sets firstSelectable, lastSelectable, cursorRow, maxRowWidth and rowAccumulator,
        // and may switch layoutMode to 3 and widen the frame.
        int row = 0;
        int maxRow = 0;
        firstSelectable = -1;
        lastSelectable = -1;
        int maxWidth = 0;
        int start = textPos;
        // A header icon takes its advance plus half the horizontal padding out of the wrap width.
        int availWidth = innerWidth - (headerIcon != null ? headerIcon.getValue(6, headerIcon.getFrame()) + styleData[5] / 2 : 0);
        Sprite sprite = font;
        int rowStart = textPos;
        rows:
        while (rowStart < textLength) {
            int rowLength = 0;
            int rowWidth = 0;
            int breakWidth = 0;
            boolean leadingSpace = true;
            // breakPos and breakWidth remember the last space; noBreak stays true while the row
            // has no place to split.
            int breakPos = rowStart;
            boolean noBreak = true;
            boolean hasTags = false;
            boolean selectable = false;
            int pos = rowStart;
            while (true) {
                scan: {
                    if (pos < textLength) {
                        char c = markupText.charAt(pos);
                        // Spaces at the start of a row are dropped by moving rowStart past them.
                        if (c == ' ') {
                            if (leadingSpace) {
                                rowStart++;
                                pos++;
                                continue;
                            }
                            breakPos = pos + 1;
                            breakWidth = rowWidth;
                            noBreak = false;
                        } else {
                            leadingSpace = false;
                        }
                        // A newline ends the row; its count is added at the bottom of the scan.
                        if (c != '\n') {
                            if (c == '#') {
                                char tag = markupText.charAt(pos + 1);
                                if (!checkTagCondition(markupText, pos)) {
                                    // hidden tag: skip the rest of its line
                                    pos += 12;
                                    // Font tags inside the hidden line are still followed so
                                    // widths after it use the right font; the row then restarts
                                    // after the newline.
                                    for (; pos < textLength; pos++) {
                                        char c2 = markupText.charAt(pos);
                                        if (c2 == '#' && pos + 12 < textLength && markupText.charAt(pos + 1) == 'F') {
                                            int fontIndex = host.pngLoader.parseNumber(markupText, pos + 2, 3);
                                            if (fontIndex == 999) {
                                                sprite = font;
                                            } else {
                                                sprite = host.fonts[fontIndex];
                                            }
                                        }
                                        if (c2 == '\n') {
                                            break;
                                        }
                                    }
                                    rowLength = 0;
                                    rowWidth = 0;
                                    breakPos = pos + 1;
                                    rowStart = pos + 1;
                                    leadingSpace = true;
                                    noBreak = false;
                                } else {
                                    // The first action or choice tag turns on list mode, centres
                                    // rows and puts the cursor there.
                                    if (tag == 'A' || tag == 'O' || tag == 'I') {
                                        maxRow = row;
                                        selectable = true;
                                        if (firstSelectable == -1) {
                                            layoutMode = 3;
                                            alignment = 4;
                                            firstSelectable = row;
                                            cursorRow = row;
                                        }
                                    } else if (tag == 'W') {
                                        // A #W tag ends this page: text stops before it and the
                                        // row count is returned without the end-of-text fixes
                                        // below.
                                        textLength = pos - 1;
                                        lastSelectable = row - 1;
                                        return row;
                                    }
                                    if (tag == 'P') {
                                        int picture = host.pngLoader.parseNumber(markupText, pos + 2, 3);
                                        Sprite pictureSprite = host.sprites[picture];
                                        if (pictureSprite != null) {
                                            rowWidth += pictureSprite.width;
                                        }
                                    } else if (tag == 'O' || tag == 'I') {
                                        // The widest option feeds maxRowWidth so the highlight
                                        // fits any choice, but only the current option counts
                                        // toward this row's width.
                                        int choiceIndex = host.pngLoader.parseNumber(markupText, pos + 2, 3);
                                        int widest = 0;
                                        int current = 0;
                                        int selected = host.choiceTables[choiceIndex][0] + 1;
                                        for (int n = 1; n < host.choiceTables[choiceIndex].length; n++) {
                                            int optionWidth = 0;
                                            if (tag == 'O') {
                                                StringBuffer stringbuffer = host.texts[host.choiceTables[choiceIndex][n]];
                                                PngLoader loader = host.pngLoader;
                                                int fixedWidth = styleData[8];
                                                optionWidth = loader.measureText(sprite, stringbuffer, 0, fixedWidth == 1, styleData[11]);
                                            } else {
                                                // Picture options pack the sprite index in the upper
                                                // 16 bits and the frame in the lower 16.
                                                int optionPicture = host.choiceTables[choiceIndex][n] >> 16 & 0xffff;
                                                Sprite optionSprite = host.sprites[optionPicture];
                                                if (optionSprite != null) {
                                                    optionWidth = optionSprite.width;
                                                }
                                            }
                                            if (n == selected) {
                                                current = optionWidth;
                                            }
                                            if (optionWidth > widest) {
                                                widest = optionWidth;
                                            }
                                        }

                                        if (rowWidth + widest > maxRowWidth) {
                                            maxRowWidth = rowWidth + widest;
                                        }
                                        rowWidth += current;
                                    } else if (tag == 'R') {
                                        // Referenced text is measured with the current font and
                                        // marks the row selectable, though it does not start list
                                        // mode.
                                        int textIndex = host.pngLoader.parseNumber(markupText, pos + 2, 3);
                                        StringBuffer stringbuffer1 = host.texts[textIndex];
                                        PngLoader loader = host.pngLoader;
                                        int fixedWidth = styleData[8];
                                        rowWidth += loader.measureText(sprite, stringbuffer1, 0, fixedWidth == 1, styleData[11]);
                                        selectable = true;
                                    } else if (tag == 'F') {
                                        int fontIndex = host.pngLoader.parseNumber(markupText, pos + 2, 3);
                                        if (fontIndex == 999) {
                                            sprite = font;
                                        } else {
                                            sprite = host.fonts[fontIndex];
                                        }
                                    }
                                    // The tag takes 12 characters, counts as a break point and
                                    // cancels leading-space skipping.
                                    pos += 11;
                                    breakPos = pos + 1;
                                    noBreak = false;
                                    leadingSpace = false;
                                    rowLength += 12;
                                    hasTags = true;
                                }
                                pos++;
                                continue;
                            }
                            rowWidth += charAdvance(c, sprite);
                            // Rows holding a tag, or a tag later on the same line, never wrap and
                            // may run wider than the content.
                            if (rowWidth >= availWidth) {
                                if (!hasTags) {
                                    for (int n = pos; n < textLength; n++) {
                                        char c2 = markupText.charAt(n);
                                        if (c2 == '\n') {
                                            break;
                                        }
                                        if (c2 == '#') {
                                            hasTags = true;
                                            break;
                                        }
                                    }
                                }
                                if (!hasTags) {
                                    // With no space on the row the split falls at the current
                                    // character, taking its width back off.
                                    if (noBreak) {
                                        pos--;
                                        rowLength++;
                                        rowWidth -= charAdvance(c, sprite);
                                        break scan;
                                    }
                                    // Otherwise the row ends just after the last space, with the
                                    // width measured before it.
                                    rowLength = breakPos - rowStart;
                                    rowWidth = breakWidth;
                                    break scan;
                                }
                            }
                            // The final character gets an extra count so the stored length stays
                            // one more than the characters drawn.
                            if (pos == textLength - 1) {
                                rowLength++;
                            }
                            rowLength++;
                            pos++;
                            continue;
                        }
                        rowLength++;
                    }
                }
                // Stops at 299 rows, one short of the table size.
                if (row == rowTable.length - 1) {
                    break rows;
                }
                if (selectable && rowWidth > maxRowWidth) {
                    maxRowWidth = rowWidth;
                }
                if (rowWidth > maxWidth) {
                    maxWidth = rowWidth;
                }
                // A selectable row wider than the content widens the frame, capped at the screen,
                // and re-anchors x as the table entry says.
                if (selectable && maxRowWidth > innerWidth) {
                    itemWidth = maxRowWidth + (styleData[3] + styleData[5]) * 2;
                    if (itemWidth > host.screenWidth) {
                        itemWidth = host.screenWidth;
                    }
                    int anchor = host.tables[itemIndex][1];
                    if (anchor == -1) {
                        itemX = host.screenWidth - itemWidth >> 1;
                    } else {
                        itemX = host.layoutValues[(anchor * -1) - 2];
                    }
                    layoutBars();
                }
                // Empty rows are not stored: start 40, width 96, length 20 packs as (20 << 25) |
                // (96 << 15) | 40.
                if (rowLength != 0) {
                    rowTable[row] = (rowLength << 25 & 0xfe000000) | (rowWidth << 15 & 0x1ff8000) | (rowStart & 0x7fff);
                    row++;
                }
                // Together with the increment below, the next row starts right after this row's
                // last character.
                rowStart = noBreak ? pos : rowStart + rowLength - 1;
                rowAccumulator += lineHeight + (selectable ? rowGap : 0);
                rowStart++;
                continue rows;
            }
        }

        // Without a #W tag the cursor range ends at the last action row in list mode, else at the
        // last row.
        if (lastSelectable == -1) {
            if (layoutMode == 3) {
                lastSelectable = maxRow;
            } else {
                lastSelectable = row - 1;
            }
        }
        // Auto-width boxes that are not header panels shrink to the widest row plus twice the
        // border and padding on each side, then re-anchor and re-snap.
        if (layoutMode != 1 && host.tables[itemIndex][3] < 0 && maxWidth < innerWidth) {
            itemWidth = maxWidth + (styleData[3] + styleData[5]) * 4;
            if (itemWidth > host.screenWidth) {
                itemWidth = host.screenWidth;
            }
            int anchor = host.tables[itemIndex][1];
            if (anchor == -1) {
                itemX = host.screenWidth - itemWidth >> 1;
            } else {
                itemX = host.layoutValues[(anchor * -1) - 2];
            }
            layoutBars();
        }
        return row;
    }

    /**
     * Draws the visible rows into the content area and returns the y just below the last one.
     */
    public int paintRows(Painter g) {
        Sprite fnt = font;
        // A header icon at the left pushes rows right; either side narrows the width used for
        // alignment.
        int iconW = headerIcon != null ? headerIcon.getValue(6, headerIcon.getFrame()) + styleData[5] / 2 : 0;
        int y = innerTop;
        int left = innerLeft + (headerIcon != null && headerAlign == 1 ? iconW : 0);
        int width = innerWidth - (headerIcon != null ? headerIcon.getValue(6, headerIcon.getFrame()) + styleData[5] / 2 : 0);
        highlightY = -100;
        int end = scrollPos + rowsPerPage;
        if (end >= rowCount) {
            end = rowCount;
        }
        int r_ht = 0;
        for (int r_ = scrollPos; r_ < end; r_++) {
            int start = rowTable[r_] & 0x7fff;
            int w = rowTable[r_] >> 15 & 0x3ff;
            int len = rowTable[r_] >> 25 & 0x7f;
            int stop = (rowTable[r_] & 0x7fff) + len - 1;
            if (layoutMode == 3 && r_ == cursorRow) {
                highlightY = y;
            }
            // Action rows get a highlight: the three-frame bar sprite (caps 0 and 2, middle tiles
            // 1) or a colors[2] fill.
            if (layoutMode == 3 && runRowActions(r_, 0, true)) {
                if (scrollThumb != null) {
                    if (verticalLayout) {
                        // In vertical layout the caps are centred on the bar edges; otherwise they
                        // sit just outside it. Clip slot 5 keeps the middle tiles inside the bar.
                        int barX = innerLeft + (innerWidth - maxRowWidth >> 1);
                        int barY = y + (lineHeight - scrollThumb.height >> 1);
                        scrollThumb.drawPart(g, barX - scrollThumb.width / 2, barY, 0, -1);
                        scrollThumb.drawPart(g, (barX + maxRowWidth) - scrollThumb.width / 2, barY, 2, -1);
                        Sprite.setClip(4, barX, itemY, maxRowWidth, itemHeight);
                        Sprite.setClip(5, barX + scrollThumb.width / 2, barY, maxRowWidth - scrollThumb.width, scrollThumb.height);
                        int count = (maxRowWidth - scrollThumb.width * 2) / scrollThumb.width + maxRowWidth;
                        int tileX = barX + scrollThumb.width / 2;
                        for (int n = 0; n < count; n++) {
                            scrollThumb.drawPart(g, tileX, barY, 1, 5);
                            tileX += scrollThumb.width;
                        }

                    } else {
                        int barX = innerLeft + (innerWidth - maxRowWidth >> 1);
                        int barY = y + (lineHeight - scrollThumb.height >> 1);
                        scrollThumb.drawPart(g, barX - scrollThumb.width, barY, 0, -1);
                        scrollThumb.drawPart(g, barX + maxRowWidth, barY, 2, -1);
                        Sprite.setClip(4, barX - scrollThumb.width, itemY, maxRowWidth + scrollThumb.width * 2, itemHeight);
                        Sprite.setClip(5, barX, barY, maxRowWidth, scrollThumb.height);
                        int count = maxRowWidth / scrollThumb.width + maxRowWidth;
                        for (int n = 0; n < count; n++) {
                            scrollThumb.drawPart(g, barX, barY, 1, 5);
                            barX += scrollThumb.width;
                        }

                    }
                } else if (colors[2] != -1) {
                    Sprite.applyClip(g, 4);
                    g.setColor(colors[2]);
                    g.fillArea(innerLeft + (innerWidth - maxRowWidth >> 1), y, maxRowWidth, lineHeight);
                }
            }
            int x_draw = -100;
            int j;
            // Uses the width stored for the row, so rows laid out before an option change align by
            // their new width only after runRowActions rewrites it.
            switch (alignment) {
                case 2:
                    j = left + (width - w);
                    break;

                case 4:
                    j = left + (width - w >> 1);
                    break;

                default:
                    j = left;
                    break;
            }
            textX = j;
            int y_draw = y;
            for (int k = start; k < stop; k++) {
                char c = markupText.charAt(k);
                if (c == '#') {
                    char c1 = markupText.charAt(k + 1);
                    // Font 999 returns to the menu font and its baseline; mode 0 centres the new
                    // font on the old reference glyph height, mode 1 lines up their bottoms.
                    if (c1 == 'F') {
                        int fontIndex = host.pngLoader.parseNumber(markupText, k + 2, 3);
                        if (fontIndex == 999) {
                            y_draw = y;
                            fnt = font;
                        } else {
                            int mode = host.pngLoader.parseNumber(markupText, k + 5, 2);
                            if (mode == 0) {
                                int glyph = 0x22;
                                if (fnt.getFrameCount() < glyph) {
                                    glyph = 0x11;
                                }
                                int oldHeight = fnt.getValue(7, glyph);
                                int base = y + fnt.getValue(5, glyph);
                                fnt = host.fonts[fontIndex];
                                int newGlyph = 0x22;
                                if (fnt.getFrameCount() < newGlyph) {
                                    newGlyph = 0x11;
                                }
                                y_draw = base - fnt.getValue(5, newGlyph) + (oldHeight - fnt.getValue(7, newGlyph) >> 1);
                            } else if (mode == 1) {
                                int glyph = 0x22;
                                if (fnt.getFrameCount() < glyph) {
                                    glyph = 0x11;
                                }
                                int oldBottom = fnt.getValue(7, glyph) + fnt.getValue(5, glyph);
                                fnt = host.fonts[fontIndex];
                                int newGlyph = 0x22;
                                if (fnt.getFrameCount() < newGlyph) {
                                    newGlyph = 0x11;
                                }
                                y_draw = y_draw + oldBottom - (fnt.getValue(7, newGlyph) + fnt.getValue(5, newGlyph));
                            }
                        }
                    } else if (c1 == 'P') {
                        // Picture flags: 1 left, 4 centre, 2 right, none inline after the text;
                        // flag 8 steps the frame and writes it back into the markup so the next
                        // paint continues the animation.
                        int pictureIndex = host.pngLoader.parseNumber(markupText, k + 2, 3);
                        int flags = host.pngLoader.parseNumber(markupText, k + 5, 2);
                        int frame = host.pngLoader.parseNumber(markupText, k + 7, 2);
                        Sprite sprite2 = host.sprites[pictureIndex];
                        if (sprite2 != null) {
                            if ((flags & 1) == 1) {
                                x_draw = left;
                            } else if ((flags & 4) == 4) {
                                x_draw = left + (width - sprite2.width >> 1);
                            } else if ((flags & 2) == 2) {
                                x_draw = left + (width - sprite2.width);
                            }
                            if ((flags & 8) == 8) {
                                frame = sprite2.advance(frame, 1);
                                PngLoader loader = host.pngLoader;
                                loader.writeNumber(markupText, frame, k + 7, 2, false);
                            }
                            // Pictures are centred vertically on the line; only inline ones move
                            // the pen.
                            sprite2.drawAt(g, x_draw != -100 ? x_draw : j, y - (sprite2.height - lineHeight) / 2, frame, 0, 4);
                            if (x_draw == -100) {
                                j += sprite2.width;
                            }
                        }
                    } else if (c1 == 'O' || c1 == 'R') {
                        StringBuffer stringbuffer;
                        if (c1 == 'R') {
                            int textIndex = host.pngLoader.parseNumber(markupText, k + 2, 3);
                            stringbuffer = host.texts[textIndex];
                        } else {
                            int choiceIndex = host.pngLoader.parseNumber(markupText, k + 2, 3);
                            int selected = host.choiceTables[choiceIndex][0] + 1;
                            stringbuffer = host.texts[host.choiceTables[choiceIndex][selected]];
                        }
                        for (int l1 = 0; l1 < stringbuffer.length(); l1++) {
                            // Glyph frames start at character code 32.
                            int glyph = (stringbuffer.charAt(l1) & 0xff) - 32;
                            fnt.drawPart(g, (j - fnt.getValue(3, glyph)), y_draw, glyph, 4);
                            int advance = fnt.getValue(6, glyph);
                            j += advance + 0 - styleData[11];
                        }

                    } else if (c1 == 'I') {
                        int choiceIndex = host.pngLoader.parseNumber(markupText, k + 2, 3);
                        int selected = host.choiceTables[choiceIndex][0] + 1;
                        int pictureIndex = host.choiceTables[choiceIndex][selected] >> 16 & 0xffff;
                        int frame = host.choiceTables[choiceIndex][selected] & 0xffff;
                        Sprite sprite4 = host.sprites[pictureIndex];
                        if (sprite4 != null) {
                            sprite4.drawAt(g, j, y - (sprite4.height - lineHeight) / 2, frame, 0, 4);
                            j += sprite4.width;
                        }
                    }
                    // Skips the rest of the 12-character tag.
                    k += 11;
                } else {
                    int glyph = (c & 0xff) - 32;
                    fnt.drawPart(g, (j - fnt.getValue(3, glyph)), y_draw, glyph, 4);
                    j += charAdvance(c, fnt);
                }
            }

            // Action rows take an extra rowGap, the same height handleInput uses for hit boxes.
            y += lineHeight + (runRowActions(r_, 0, true) ? rowGap : 0);
        }

        return y;
    }

    /**
     * Skips everything when hidden; otherwise paints background, host background hook, frame, rows
     * and soft keys, then the host overlay hook.
     */
    public void paint(Painter g) {
        if (!visible) {
            return;
        }
        // State 2 paints once and turns into 10; in state 10 later calls draw only while
        // host.hasDragBar is set.
        if (drawState == 2 || drawState == 10) {
            if (!host.hasDragBar && drawState != 2) {
                return;
            }
            drawState = 10;
        }
        if (drawState == 0) {
            // Tiles pageSprite over the whole screen, or clears to colour 0 without it.
            if (pageSprite != null) {
                for (int i = 0; i < gridRows; i++) {
                    for (int j = 0; j < gridCols; j++) {
                        pageSprite.drawFrame(g, j * pageSprite.width, i * pageSprite.height, 0);
                    }

                }

            } else {
                Sprite.applyClip(g, 0);
                g.setColor(0);
                g.fillArea(0, 0, host.screenWidth, host.screenHeight);
            }
        }
        host.paintMenuBackground(this, g);
        if (drawState != 3) {
            Sprite.setClip(4, itemX, itemY, itemWidth, itemHeight);
            // Body fill inside the border: gridSprite tiles clipped by slot 5, else colors[0]
            // unless it is -1.
            if (gridSprite != null) {
                Sprite.setClip(5, itemX + styleData[3], itemY + styleData[4], itemWidth - styleData[3] * 2, itemHeight - styleData[4] * 2);
                for (int j = 0; j < barRows; j++) {
                    for (int k = 0; k < barCols; k++) {
                        int tileX = itemX + styleData[3] + k * gridSprite.width;
                        int tileY = itemY + styleData[4] + j * gridSprite.height;
                        gridSprite.drawFrame(g, tileX, tileY, 5);
                    }

                }

            } else if (colors[0] != -1) {
                Sprite.applyClip(g, 4);
                g.setColor(colors[0]);
                g.fillArea(itemX + styleData[3], itemY + styleData[4], itemWidth - styleData[3] * 2, itemHeight - styleData[4] * 2);
            }
            if (headerIcon != null) {
                Sprite.setClip(4, itemX, itemY, itemWidth, itemHeight);
                // The icon sits at the left of the content for side 1, else at the right, moved
                // left by half the padding when a scroll bar is present; it is centred vertically.
                int l = (headerAlign != 1 ? (innerLeft + innerWidth - headerIcon.getValue(6, headerIcon.getFrame())) - (hasDragBar ? styleData[5] / 2 : 0) : innerLeft) - headerIcon.getValue(3, headerIcon.getFrame());
                int j1 = innerTop + (innerHeight - headerIcon.height >> 1);
                headerIcon.drawFrame(g, l, j1, 4);
                if (noneSelected) {
                    headerIcon.advanceFrame(1);
                }
            }
            if (topSprite != null) {
                Sprite.setClip(4, itemX + styleData[3], 0, itemWidth - styleData[3] * 2, host.screenHeight);
                // Edge sprites with more than two frames are drawn from a centred tile outward in
                // mirrored pairs until they pass the left edge; clip slot 4 trims the overflow.
                // Otherwise topBarCount tiles run from the corner.
                if (topSprite.getFrameCount() > 2) {
                    int i1 = itemX + (itemWidth >> 1);
                    i1 -= topSprite.width >> 1;
                    topSprite.drawPart(g, i1, itemY, 1, 4);
                    topSprite.drawPart(g, i1, (itemY + itemHeight) - styleData[4], 4, 4);
                    for (int k1 = 0; i1 > itemX; k1++) {
                        i1 -= topSprite.width;
                        topSprite.drawPart(g, i1, itemY, 0, 4);
                        topSprite.drawPart(g, i1 + topSprite.width * (k1 * 2 + 2), itemY, 2, 4);
                        topSprite.drawPart(g, i1, (itemY + itemHeight) - styleData[4], 3, 4);
                        topSprite.drawPart(g, i1 + topSprite.width * (k1 * 2 + 2), (itemY + itemHeight) - styleData[4], 5, 4);
                    }

                } else {
                    int j1 = itemX + (cornerSprite.width - cornerSprite.getValue(100, 0));
                    for (int l1 = 0; l1 < topBarCount; l1++) {
                        topSprite.drawPart(g, j1, itemY, 0, 4);
                        topSprite.drawPart(g, j1, (itemY + itemHeight) - styleData[4], 1, 4);
                        j1 += topSprite.width;
                    }

                }
            }
            if (sideSprite != null) {
                Sprite.setClip(4, 0, itemY + styleData[4], host.screenWidth, itemHeight - styleData[4] * 2);
                // Same scheme vertically for the left and right edges.
                if (sideSprite.getFrameCount() > 2) {
                    int k = itemY + (itemHeight >> 1);
                    k -= sideSprite.height >> 1;
                    sideSprite.drawPart(g, itemX, k, 1, 4);
                    sideSprite.drawPart(g, (itemX + itemWidth) - styleData[3], k, 4, 4);
                    for (int i1 = 0; k > itemY; i1++) {
                        k -= sideSprite.height;
                        sideSprite.drawPart(g, itemX, k, 0, 4);
                        sideSprite.drawPart(g, itemX, k + sideSprite.height * (i1 * 2 + 2), 2, 4);
                        sideSprite.drawPart(g, (itemX + itemWidth) - styleData[3], k, 3, 4);
                        sideSprite.drawPart(g, (itemX + itemWidth) - styleData[3], k + sideSprite.height * (i1 * 2 + 2), 5, 4);
                    }

                } else {
                    int l = itemY + (cornerSprite.width - cornerSprite.getValue(100, 0));
                    for (int j1 = 0; j1 < sideBarCount; j1++) {
                        sideSprite.drawPart(g, itemX, l, 0, 4);
                        sideSprite.drawPart(g, (itemX + itemWidth) - styleData[3], l, 1, 4);
                        l += sideSprite.height;
                    }

                }
            }
            if (cornerSprite != null) {
                // Corner frames 0 to 3 go top-left, top-right, bottom-left, bottom-right.
                cornerSprite.drawPart(g, itemX, itemY, 0, 0);
                cornerSprite.drawPart(g, (itemX + itemWidth) - styleData[3], itemY, 1, 0);
                cornerSprite.drawPart(g, itemX, (itemY + itemHeight) - styleData[4], 2, 0);
                cornerSprite.drawPart(g, (itemX + itemWidth) - styleData[3], (itemY + itemHeight) - styleData[4], 3, 0);
            }
            if (layoutMode != 2 && hasDragBar) {
                // Track outline in colors[3]; the thumb uses colors[4] while dragged or active.
                g.setClip(0, 0, host.screenWidth, host.screenHeight);
                g.setColor(colors[3]);
                g.drawFrame(dragBarX, innerTop, dragBarWidth, innerHeight - 1);
                if (host.dragging || dragActive) {
                    g.setColor(colors[4]);
                }
                g.fillArea(dragBarX, dragBarY, dragBarWidth, dragBarHeight);
            }
            // Rows are clipped to the content area.
            Sprite.setClip(4, innerLeft, innerTop, innerWidth, innerHeight);
            if (layoutMode != 2) {
                paintRows(g);
            }
        }
        // Soft keys use column 0 of their entry as the sprite frame.
        if (leftKeyIndex >= 0 && leftKeyEnabled) {
            softKeySprite.drawPart(g, softKeyLeftX, softKeyY, host.softKeyEntries[leftKeyIndex][0], -1);
        }
        if (rightKeyIndex >= 0 && rightKeyEnabled) {
            softKeySprite.drawPart(g, softKeyRightX, softKeyY, host.softKeyEntries[rightKeyIndex][0], -1);
        }
        host.paintMenuOverlay(this, g);
    }

    /**
     * Index 0 is the left key and 1 the right; state 1 enables, any other state disables, other
     * indices are ignored.
     */
    public void setSoftKeyState(int index, int state) {
        if (index == 0) {
            leftKeyEnabled = state == 1;
        } else if (index == 1) {
            rightKeyEnabled = state == 1;
        }
    }

    /**
     * Fixed-width styles advance by the font cell width; otherwise by the glyph's advance less
     * styleData[11], e.g. advance 7 with spacing 1 gives 6.
     */
    private int charAdvance(char c, Sprite font2) {
        int wide_width = styleData[8];
        if (wide_width == 1) {
            return font2.width;
        }
        int w = font2.getValue(6, (c & 0xff) - 32);
        int v2 = 0 + w - styleData[11];
        return v2;
    }

    /**
     * Condition letter at +9: 'V' always shows; otherwise the flag indexed by the two digits at
     * +10 decides, 'G' showing when it is non-zero and any other letter when it is zero.
     */
    private boolean checkTagCondition(StringBuffer buf, int i) {
        char c = buf.charAt(i + 9);
        if (c != 'V') {
            int j = host.pngLoader.parseNumber(buf, i + 10, 2);
            int v = host.flags[j];
            return v == 0 ? c != 'G' : c == 'G';
        } else {
            return true;
        }
    }
}
