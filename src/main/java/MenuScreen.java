/*
 * Draws the menu screens (pop-up text boxes, tiled buttons, list boxes and a language picker) with
 * the shared BitmapFont and with images loaded on first use. It also plays MIDI tracks through a
 * single Player and keeps the chosen language in a record store. Images are named by index into
 * imagePaths and cached in images until clearImages drops those from index 5 on. Because the font
 * keeps one shared current sheet, most drawing methods set it to 1 before drawing text, while
 * drawTextLine lets splitLines set it. playMusic loads a track through loadMusic when the track
 * changes, stopMusic only halts it and releasePlayer frees it; loadLanguage and saveLanguage read
 * and write one byte in record 1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class MenuScreen
{
    /**
     * Gates playMusic and decides whether the check box in the main list is drawn ticked.
     */
    public boolean soundEnabled;
    /**
     * Index into musicPaths of the loaded player's track, or -1 when none is loaded.
     */
    private byte currentTrack = -1;
    /**
     * Compared by setMenu to skip rewrapping; reset sets it back to -1.
     */
    private int lastSelected = -1;
    private int menuWidth = 0;
    public byte[][] menuItems;
    public static int language = 0;
    public static int loadedLanguage = 0;
    /**
     * Label indices for the secondary list, picked by the constructor from the language count.
     */
    public static int[] activeList;
    private static final int[] shortList = {24, 25};
    private static final int[] longList = {24, 25, 96};
    /**
     * Label indices drawn as the rows of the main list.
     */
    public static int[] mainMenuIds = { 24, 79, 98, 25 };
    public static final String[] imagePaths = { "/chars_small.png", "/chars_big.png", "/all_btns.png", "/check_box_empty.png", "/check_box.png", "/logo.png",
                                        "/menu.png", "/trophy.png", "/trophy_set.png", "/wheel.png", "/allItems.png", "/wheelItemsS.png",
                                        "/wheelItemsB.png", "/zoom.png", "/memoryBonus.png", "/slot_fruit_big.png", "/fruitscore.png", "/extra2.png",
                                        "/spinning.png", "/gamescore.png", "/quizCorrect.png", "/quizWrong.png", "/slot.png",
                                        "/black_dot.png", "/ladderItems.png", "/x2.png", "/spinLost.png", "/extraSpin.png", "/nomore.png",
                                        "/spades.png", "/ladderBonus.png", "/scombo.png", "/pickNum.png", "/bonus.png", "/score_page.png", "/arrow.png" };
                                        

    /**
     * Cache parallel to imagePaths, filled lazily by drawImage.
     */
    public Image[] images = new Image[imagePaths.length];
    private Player player;
    private String[] musicPaths = { "/open.mid", "/spin1.mid", "/spin2.mid", "/spin3.mid", "/count.mid",
                                  "/end_game.mid", "/wrong.mid", "/success1.mid", "/success2.mid", "/spin_ready.mid",
                                  "/open_game.mid", "/flip1.mid", "/flip2.mid" };

    public MenuScreen() {
        // The font must be built first; with only one language, the list without label 96 is used.
        if (GameApp.app.font.getAllLabels().length == 1) {
            activeList = shortList;
        } else {
            activeList = longList;
        }
    }

    public static String readAppProperty(String key) {
        String result = null;
        // Any failure reading the property gives null, the same as an absent key.
        try {
            String value = GameApp.app.getAppProperty(key);
            if (value != null) {
                result = value;
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    public final void clearImages()
    {
        // Starts at 5 so the first five entries of imagePaths stay cached.
        for (byte i = 5; i < images.length; i++) {
            images[i] = null;
        }
        System.gc();
    }

    private void drawSmallIcon(Graphics g, int type, int x, int y)
    {
        // Clips a 12 by 7 cell and shifts image 35 up 7 pixels per type, so type picks which band
        // of that image shows.
        g.setClip(x - 6, y - 3, 12, 7);
        drawImage(g, (byte)35, x - 6, y - 3 - type * 7, 0);
    }

    public final void drawImage(Graphics graphics, byte idx, int x, int y, int anchor)
    {
        // A failed load leaves the slot null and draws nothing, so the load is tried again on the
        // next call.
        if (images[idx] == null) {
            try { images[idx] = Image.createImage(imagePaths[idx]);
                  graphics.drawImage(images[idx], x, y, anchor);
            } catch (Exception exception) {}
        } else {
            graphics.drawImage(images[idx], x, y, anchor);
        }
    }

    public final void setMenu(int idx, int labelIdx, int width)
    {
        // Rewraps only when idx differs from lastSelected; the text is wrapped 10 pixels narrower
        // than the box, in font 1.
        if (idx != lastSelected) {
            menuItems = GameApp.app.font.getWrappedLines(labelIdx, width - 10, 1);
            menuWidth = width;
        }
    }

    public final void drawMenuBox(Graphics g, int rightSoft, int leftSoft)
    {
        if (menuItems == null) return;
        GameApp.app.font.current = 1;
        int lineHeight = GameApp.app.font.getLineHeight();
        // The height fits the lines plus one spare line, and the box is centred on y 102.
        int boxHeight = (menuItems.length + 1) * lineHeight - 2;
        int boxY = 102 - (boxHeight >> 1);
        // Shift binds looser than minus, so this is (176 - menuWidth) / 2; e.g. a width of 120
        // gives 28.
        int boxX = 176 - menuWidth >> 1;
        // Three rectangles, each inset 2 pixels from the last, form a two-step border around the
        // fill.
        g.setColor(14194760);
        g.fillRect(boxX, boxY - 4, menuWidth, boxHeight + 4);
        g.setColor(0);
        g.fillRect(boxX + 2, boxY - 2, menuWidth - 4, boxHeight);
        g.setColor(11350070);
        g.fillRect(boxX + 4, boxY, menuWidth - 8, boxHeight - 4);
        // Text is centred on x 89 and starts 2 pixels below the inner area's top.
        GameApp.app.font.drawLines(g, menuItems, 89,  boxY + 2, 1|16, 0);
        // Soft-key labels sit at the bottom corners, right-anchored at 176 and left-anchored at 0.
        if (rightSoft != -1) { drawLabel(g, rightSoft, 176, 204, 8|32); }
        if (leftSoft != -1) { drawLabel(g, leftSoft, 0, 204, 4|32); }
    }

    public final void drawAligned(Graphics g, byte imgIdx, int lx, int ly, int w, int h, int offX, int offY, int align)
    {
        // Graphics.HCENTER and RIGHT shift x by half or all of w; VCENTER and BOTTOM do the same
        // to y with h.
        if ((align & 0x1) != 0) { lx -= w >> 1; 
        } else if ((align & 0x8) != 0) { lx -= w; }
        if ((align & 0x2) != 0) { ly -= h >> 1; 
        } else if ((align & 0x20) != 0) { ly -= h; }
        // The clip limits drawing to the w by h box, and offX and offY choose which part of the
        // image fills it; afterwards the clip returns to the full 176 by 204 area.
        g.setClip(lx, ly, w, h);
        drawImage(g, imgIdx, lx - offX, ly - offY, 4|16);
        g.setClip(0, 0, 176, 204);
    }

    public final void drawLabel(Graphics g, int labelIdx, int x, int y, int anchor)
    {
        drawFrame(g, GameApp.app.font.getLabel(labelIdx), x, y, anchor);
    }

    private void drawFrame(Graphics g, byte[] text, int x, int y, int anchor)
    {
        // Draws a 62 by 20 button from image 2 and centres the text on it in font 1.
        g.setClip(0, 0, 176, 204);
        
        // Graphics.BOTTOM lifts the button by 15 rather than its full 20, so its bottom edge ends
        // 5 pixels below y.
        if ((anchor & 32) == 32) { y -= (20 - 5); }
        if ((anchor & 8) == 8) { x -= 62; }
        if ((anchor & 1) == 1) { x -= 62 >> 1; }

        int btnRow0 = 0;
        int i = x + 9;
        
        // Tile the middle of the button, then draw its left and right caps
        while (i + 6 < x + 62 - 9) {
            // Each 6-pixel tile shows columns 9 to 14 of the sheet; with x at 0, tiles start at 9,
            // 15 and so on up to 45, stopping once the next would pass x + 53.
            g.setClip(i, y, 6, 20);
            drawImage(g, (byte)2, i - 9, y - btnRow0, 4|16);
            i += 6;
        }
        
        // The left cap is 15 wide from x; the right cap is 16 wide and drawn right-anchored at x +
        // 62, so the sheet's rightmost 16 columns show.
        g.setClip(x, y, 15, 20);
        drawImage(g, (byte)2, x, y - btnRow0, 4|16);
        g.setClip(x + 62 - 15, y, 16, 20);
        drawImage(g, (byte)2, x + 62, y - btnRow0, 8|16);
        g.setClip(0, 0, 176, 204);
        // Set because the shared font may have been left on another sheet.
        GameApp.app.font.current = 1;
        GameApp.app.font.drawString(g, text, x + 62 / 2, y + 2, 1|16);
    }

    public final void drawRow(Graphics g, int x, int y, int width, int anchor, byte img)
    {
        // Same layout as drawFrame but with a caller-given width and a full 20-pixel lift for
        // BOTTOM.
        if ((anchor & 32) == 32) { y -= 20; }
        if ((anchor & 8) == 8) { x -= width; }
        if ((anchor & 1) != 0) { x -= width >> 1; }

        int i;

        // img selects the button row in the sprite sheet
        for (i = x + 9; i + 6 < x + width - 9; i += 6) {
            g.setClip(i, y, 6, 20);
            // img 0 reads the band starting 15 pixels down the sheet, and each following img reads
            // 20 pixels lower.
            drawImage(g, (byte)2, i - 9, y - img * 20 - 15, 4 | 16);
        }

        g.setClip(x, y, 15, 20);
        drawImage(g, (byte)2, x, y - img * 20 - 15, 4 | 16);
        g.setClip(x + width - 15, y, 16, 20);
        drawImage(g, (byte)2, x + width, y - img * 20 - 15, 8|16);
    }

    private void drawTextAt(Graphics graphics, int idx, int x, int y, int maxWidth, int fontIdx, int anchor, int lineSpacing)
    {
        drawTextLine(graphics, GameApp.app.font.getLabel(idx), x, y, maxWidth, fontIdx, anchor, lineSpacing);
    }

    static void drawLanguagePicker(Graphics g, int selectedLang, boolean hasExtra)
    {
        GameApp.app.menu.drawImage(g, (byte)6, 0, 0, 4|16);
        GameApp.app.font.current = 1;
        // The header comes from row 3 and the soft-key labels from rows 0 and 1, or 2 when
        // hasExtra is set, all in the selected language's strings.
        byte[] header = GameApp.app.font.getEntry(selectedLang, 3);
        byte[] leftLabel = GameApp.app.font.getEntry(selectedLang, 0);
        byte[] rightLabel = GameApp.app.font.getEntry(selectedLang, hasExtra ? 2 : 1);
        
        GameApp.app.font.drawString(g, header, 88, 98, 1|16);
        GameApp.app.menu.drawFrame(g, leftLabel, 0, 204, 4|32);
        GameApp.app.menu.drawFrame(g, rightLabel, 114, 204, 4|32);

        // At most three names show, in a window centred on the selection and clamped to the list
        // ends; e.g. with 5 languages and 4 selected, the window starts at 3, is clamped to 2 and
        // shows 2 to 4, with the last highlighted.
        int totalLabels = GameApp.app.font.getAllLabels().length;
        int visibleRows = totalLabels < 3 ? totalLabels : 3;
        int scrollOffset = selectedLang - (visibleRows >> 1);
        int startLabel = 120;

        if (scrollOffset < 0) { scrollOffset = 0; }

        if (scrollOffset + visibleRows > totalLabels) { scrollOffset = totalLabels - visibleRows; }

        // Arrow icons appear only when there are languages above or below the selection.
        if (selectedLang > 0) { GameApp.app.menu.drawSmallIcon(g, 0, 88, startLabel - 6); }

        for (int i = scrollOffset; i < scrollOffset + visibleRows; i++) {
            int rowIdx = i - scrollOffset;
            int btnType = rowIdx == selectedLang - scrollOffset ? 0 : 1;
            int currentY = startLabel + rowIdx * 22;
            // The selected row uses button band 0 and the others band 1; rows are 22 pixels apart.
            GameApp.app.menu.drawRow(g, 88, currentY, 80, 1|16, (byte)btnType);
            GameApp.app.font.current = 1;
            // Each name comes from row 4 of that language's own strings.
            GameApp.app.font.drawString(g, GameApp.app.font.getEntry(i, 4), 88, currentY + 3, 1|16);
        }

        if (selectedLang < totalLabels - 1) { GameApp.app.menu.drawSmallIcon(g, 1, 88, startLabel + visibleRows * 22 + 3); }
    }

    public final void drawList(Graphics g, byte listType, int selectedItem, int infoText)
    {
        drawListBox(g, listType, selectedItem, infoText);
    }

    private void drawListBox(Graphics g, byte listType, int selectedItem, int infoText)
    {
        // The main list uses a fixed height plus two font-1 line heights; listType 1 uses 22
        // pixels per item plus one spare row.
        int boxHeight = 110 + (GameApp.app.font.getHeightOf(1) << 1);
        int[] items = mainMenuIds;

        if (listType == 1) {
            boxHeight = (activeList.length + 1) * 22;
            items = activeList;
        }

        // The box is centred on y 94, and the two outer rectangles extend 4 and 2 pixels beyond
        // it.
        int boxY = 94 - (boxHeight >> 1);
        g.setColor(14194760);
        g.fillRect(14, boxY - 4, 146, boxHeight + 8);
        g.setColor(0);
        g.fillRect(16, boxY - 2, 142, boxHeight + 4);
        g.setColor(11350070);
        g.fillRect(18, boxY, 138, boxHeight);

        GameApp.app.font.current = 1;
        boxY += 5;

        if (listType == 0) {
            // Only the main list draws label 80 above its rows, pushing them down by one line
            // height plus 2.
            GameApp.app.font.drawEntry(g, 80, 88, boxY, 1|16);
            boxY += GameApp.app.font.getHeightOf(1) + 2;
        }

        int rowY = boxY;

        for (int i = 0; i < items.length; i++) {
            int btnType = 1;
            if (i == selectedItem) { btnType = 0; }
            // Anchor 20 is Graphics.LEFT | TOP, so each row is 90 wide from x 27, and the selected
            // index gets band 0.
            drawRow(g, 27, rowY, 90, 20, (byte)btnType);
            GameApp.app.font.drawEntry(g, items[i], 36, rowY + 3, 20);
            rowY += 22;
        }

        // The clip is reset because drawRow leaves it set to its last cap.
        g.setClip(0, 0, 176, 204);
        // The check box sits level with the first row, since boxY already includes the title
        // offset; the tick image overlays it when sound is on.
        drawImage(g, (byte)3, 118, boxY, 20);

        if (soundEnabled) { drawImage(g, (byte)4, 121, boxY + 3, 20); }
        // Info text is wrapped to 122 pixels in font 0 below the last row, in the main list only.
        if (infoText != -1 && listType == 0) {
            GameApp.app.font.current = 0;
            drawTextAt(g, infoText, 27, rowY, 122, 0, 20, 0);
        }
    }

    public final void reset()
    {
        // Clears the cached menu so drawMenuBox draws nothing until setMenu runs again.
        menuItems = null;
        lastSelected = -1;
        menuWidth = 0;
    }

    public static void drawTextLine(Graphics g, byte[] encoded, int x, int y, int maxWidth, int fontIdx, int anchor, int lineSpacing)
    {
        // splitLines makes fontIdx the current sheet, so drawLines takes the line height from that
        // sheet.
        byte[][] lines = GameApp.app.font.splitLines(encoded, maxWidth, fontIdx);
        GameApp.app.font.drawLines(g, lines, x, y, anchor, lineSpacing);
    }

    public final void playMusic(byte trackIdx, boolean loop)
    {
        // Nothing plays while paused, suspended or muted.
        if (GameApp.app.canvas.paused || GameApp.suspended) { return; }
        if (!soundEnabled) { return; }

        try {
            // A new player is built only when none exists or the track changed, so replaying the
            // same track reuses the prefetched one.
            if (player == null || currentTrack != trackIdx) { loadMusic(trackIdx); }

            // Only a player that is open and not already running is started.
            if (player != null && player.getState() != Player.STARTED && player.getState() != Player.CLOSED) {
                try {
                    // Tracks 1 to 3 keep their media time and resume where they were stopped; the
                    // others restart from the beginning.
                    if (trackIdx != 1 && trackIdx != 2 && trackIdx != 3) {
                        player.setMediaTime(0L);
                    }
                } catch (Exception e) {}
                // A loop count of -1 repeats indefinitely.
                player.setLoopCount(loop ? -1 : 1);
                player.start();
            }
        } catch (Exception e) {
            // Any failure frees the player so the next call loads it afresh.
            releasePlayer();
        }
    }

    private void loadMusic(byte idx)
    {
        // Releasing first keeps at most one player alive.
        releasePlayer();

        try {
            player = Manager.createPlayer(GameApp.app.getClass().getResourceAsStream(musicPaths[idx]), "audio/midi");
            player.realize();
            player.prefetch();
            currentTrack = idx;
        } catch (Exception e) {
            // Clearing both makes the next playMusic try loading again.
            currentTrack = -1;
            player = null;
        }
    }

    public final void stopMusic()
    {
        try {
            // Stops without deallocating, so the same track can be started again without
            // reloading.
            if (player != null && player.getState() == Player.STARTED) {
                try { player.stop(); } catch (Exception e) {}
            }
        } catch (Exception e) {}
    }

    public final void releasePlayer()
    {
        try {
            if (player != null) {
                // Stops, deallocates and closes before dropping the reference, and always clears
                // currentTrack at the end.
                if (player.getState() == Player.STARTED) {
                    try { player.stop(); } catch (Exception e) {}
                }
                // A closed player skips deallocate, but close is still called.
                if (player.getState() != Player.CLOSED) {
                    player.deallocate();
                }
                player.close();
                player = null;
            }
        } catch (Exception e) {
            player.close();
            player = null;
        }
        currentTrack = -1;
    }

    public final void clearMusicState()
    {
        releasePlayer();
        currentTrack = -1;
    }

    public static int loadLanguage()
    {
        int langId = -1;
        RecordStore store = null;
        try {
            // Opens without creating, so a missing store or record leaves -1 and callers can tell
            // that no language was saved.
            store = RecordStore.openRecordStore("ObrSWLang", false);
            // The language is the first byte of record 1.
            langId = store.getRecord(1)[0];
        } catch (Exception e) {}
        try {
            // When opening failed, store is null and the resulting exception is absorbed here.
            store.closeRecordStore();
        } catch (Exception e) {}
        return langId;
    }

    public static void saveLanguage()
    {
        byte[] data = new byte[1];
        // Only the low byte of language is kept.
        data[0] = (byte)language;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("ObrSWLang", true);
            try {
                // The first save has no record 1, so setRecord throws InvalidRecordIDException and
                // addRecord creates it; record IDs in a new store start at 1.
                store.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException e) {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {}
        try {
            store.closeRecordStore();
        } catch (Exception e) {}
    }
}
