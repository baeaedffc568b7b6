/*
 * Loads, caches and draws the game's images and plays its sounds, and draws shared UI pieces from
 * them: button frames, bars, popups, the menu panel and the language list. drawImage loads each
 * image from the jar on first use and keeps it in images. Drawing methods clip to one frame of a
 * sprite sheet before calling drawImage. Sound ids 0 to 3 map to MIDI Players and higher ids to
 * Nokia tone Sounds. loadMedia creates them on demand, playSound starts them, and releaseSound
 * frees them. The chosen language is stored as one byte in a record store.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

// Resource manager - loads images/sounds
public final class ResourceManager {

    // Sound enabled; also ticks the sound checkbox in the menu
    public boolean showSoundIcon;
    
    // Currently loaded sound
    private byte currentSound = -1;
    
    // Popup text lines
    public byte[][] lines;
    
    // Selected language, saved to the record store
    public static int languageId = 0;
    
    public static int counter = 0;
    
    // Text indices of the short menu items
    public static int[] menuItems;
    
    // Short menu when only one language is available
    private static final int[] SINGLE_LANGUAGE_MENU = {24, 25};
    
    // Short menu with the language item
    private static final int[] MULTI_LANGUAGE_MENU = {24, 25, 96};
    
    // Text indices of the main menu items
    public static int[] defaultMenuItems = {24, 79, 98, 25};

    
    // Image paths
    public static final String[] imagePaths = {
        "/chars_small.png",     // 0
        "/chars_big.png",       // 1
        "/all_btns.png",        // 2
        "/check_box_empty.png", // 3
        "/check_box.png",       // 4
        "/logo.png",            // 5
        "/menu.png",            // 6
        "/trophy.png",          // 7
        "/trophy_set.png",      // 8
        "/wheel.png",           // 9
        "/allItems.png",        // 10
        "/wheelItemsS.png",     // 11
        "/wheelItemsB.png",     // 12
        "/zoom.png",            // 13
        "/memoryBonus.png",     // 14
        "/slot_fruit_big.png",  // 15
        "/fruitscore.png",      // 16
        "/extra2.png",          // 17
        "/spinning.png",        // 18
        "/gamescore.png",       // 19
        "/quizCorrect.png",     // 20
        "/quizWrong.png",       // 21
        "/slot.png",            // 22
        "/black_dot.png",       // 23
        "/ladderItems.png",     // 24
        "/x2.png",              // 25
        "/spinLost.png",        // 26
        "/extraSpin.png",       // 27
        "/nomore.png",          // 28
        "/spades.png",          // 29
        "/ladderBonus.png",     // 30
        "/scombo.png",          // 31
        "/pickNum.png",         // 32
        "/bonus.png",           // 33
        "/score_page.png",      // 34
        "/arrow.png",           // 35
    };
    
    // Image cache, filled on first draw
    public Image[] images;
    
    // MIDI players for sound ids 0-3
    private Player[] players;
    
    // Tone sounds for sound ids 4 and up
    private Sound[] sounds;
    
    // MIDI file paths
    private String[] midiPaths;
    
    // Error counter
    public static int errorCount = 0;
    
    // Nokia tone data for sound ids 4 and up
    private static final byte[][] soundData = {
        {2, 74, 58, 64, 4, 0, 9, 28, -126, 52, 49, 64, 0},
        {2, 74, 58, 64, 4, 0, 35, 28, 90, -122, 40, 90, -124, 32, 66, -124, 104, 78, -92, 104, 66, 4, 40, -125, 112, 32, -62, 20, 73, 106, -128, 0},
        {2, 74, 58, 64, 4, 0, 19, 40, 94, 4, 32, 70, 36, 40, 94, 4, 32, -125, 76, 0},
        {2, 74, 58, 64, 4, 0, 11, 28, -125, 21, 73, 24, 0, 0},
        {2, 74, 58, 64, 4, 0, 13, 28, -126, 112, 53, 4, -105, 104, 0},
        {2, 74, 58, 64, 4, 0, 15, 28, -126, -107, 49, 83, 117, 73, 72, -128, 0},
        {2, 74, 58, 68, -60, 4, 0, 31, 26, -106, 86, 38, -62, 20, 39, 66, 23, 47, 98, 19, 53, 98, 22, -82, -94, 114, 0},
        {2, 74, 58, 64, 4, 0, 7, 24, -125, 21, 0},
        {2, 74, 58, 64, 4, 0, 7, 32, -125, -108, 0},
    };
    
    static {
        // Unused table
        byte[][] glyphWidths = {
            {5, 5, 5, 5, 5, 5, 5, 5, 4, 5, 5, 5, 7, 5, 5, 5, 6, 5, 5, 6, 5, 6, 7, 6, 6, 5, 5, 4, 4, 4, 5, 4,
             5, 5, 5, 5, 2, 6, 6, 5, 7, 4, 5, 7, 4, 4, 5, 5, 4, 2, 2, 2, 4, 4, 4, 2, 5, 5, 5},
            {6, 6, 6, 6, 6, 6, 6, 6, 3, 6, 6, 6, 8, 7, 6, 6, 7, 6, 6, 6, 6, 7, 8, 6, 7, 6, 6, 4, 6, 6, 7, 6, 6, 6,
             6, 6, 3, 8, 7, 7, 7, 4, 8, 7, 5, 5, 6, 6, 5, 3, 3, 3, 6, 6, 6, 5, 6, 6, 6}};
    }
    
    public ResourceManager() {
        // One cache slot per entry of imagePaths, so an image index is the same as its path index.
        images = new Image[imagePaths.length];
        
        // Four MIDI slots, one per midiPaths entry, indexed directly by sound ids 0 to 3.
        players = new Player[4];
        
        // Nine tone slots, one per soundData row; sound id n uses slot n - 4, so ids 4 to 12 are
        // valid.
        sounds = new Sound[9];
        
        midiPaths = new String[4];
        midiPaths[0] = "/open.mid";
        midiPaths[1] = "/spin1.mid";     // Spin sound 1
        midiPaths[2] = "/spin2.mid";     // Spin sound 2
        midiPaths[3] = "/spin3.mid";     // Spin sound 3
        
        // The short menu gets the language item only when the text renderer offers more than one
        // language. menuItems is static, so the last constructed instance decides it for all code.
        if (ObrSW.instance.textRenderer.getLanguages().length == 1) {
            menuItems = SINGLE_LANGUAGE_MENU;
            return;
        }
        menuItems = MULTI_LANGUAGE_MENU;
    }
    
    // Get app property as string, null if missing
    public static String getAppProperty2(String key) {
        // Returns null both when the property is absent and when the lookup throws, so callers
        // have a single case to handle.
        String result = null;
        try {
            String val = ((MIDlet) ObrSW.instance).getAppProperty(key);
            if (val != null) {
                result = val;
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }
    
    // Release cached images from index 5 on to free memory
    public final void clearImages() {
        // Entries 0 to 4 (fonts, button sheet and checkboxes) stay cached because the menus and
        // popups draw them all the time. Everything from the logo on is dropped and reloaded on
        // its next draw.
        for (byte i = 5; i < images.length; i++) {
            images[i] = null;
        }
        System.gc();
    }
    
    // Draw menu indicator arrow
    // direction: 0 = up, 1 = down
    private void drawIndicator(Graphics g, int direction, int x, int y) {
        // The clip is a 12 x 7 window. Shifting the sheet up by direction * 7 shows the second
        // 7-pixel row for the down arrow and the first row for the up arrow.
        g.setClip(x - 6, y - 3, 12, 7);
        drawImage(g, (byte) 35, x - 6, y - 3 - direction * 7, 0);
    }
    
    // Draw image, loading it on first use
    public final void drawImage(Graphics g, byte i, int x, int y, int anchor) {
        // The index check sits outside the try, so an index outside the images array throws to the
        // caller. A failed load leaves the slot null, and the next call tries to load it again.
        if (images[i] == null) {
            try {
                images[i] = Image.createImage(imagePaths[i]);
                g.drawImage(images[i], x, y, anchor);
            } catch (Exception e) {
                // ignore load error
            }
        } else {
            g.drawImage(images[i], x, y, anchor);
        }
    }
    
    // For popup
    private int lastWrapStart = -1;
    /**
     * Width of the popup frame. drawPopup uses it to size and center the frame; reset sets it back
     * to 0.
     */
    private int lastWrapWidth = 0;
    
    // Load popup text lines
    public final void loadLines(int start, int showUp, int width) {
        // The text is re-wrapped only when start differs from lastWrapStart. The wrap width is 10
        // px less than the popup width, which leaves room for the 4 px border on each side plus
        // padding.
        if (start != lastWrapStart) {
            lines = ObrSW.instance.textRenderer.wrapTextById(showUp, width - 10, 1);
            lastWrapWidth = width;
        }
    }
    
    // Draw popup
    // optional = text index of the right button, -1 for none
    // highlight = text index of the left button, -1 for none
    public final void drawPopup(Graphics g, int optional, int highlight) {
        // Nothing is drawn until loadLines has produced lines.
        if (lines == null) {
            return;
        }
        ObrSW.instance.textRenderer.font = 1;
        int lineHeight = ObrSW.instance.textRenderer.getLineHeight();
        // One line height is added for padding. Example: 3 lines at 12 px give 4 * 12 - 2 = 46,
        // and top = 102 - 23 = 79, so the box is centered on y = 102.
        int height = (lines.length + 1) * lineHeight - 2;
        int top = 102 - (height >> 1);
        // Subtraction binds tighter than the shift, so this is (176 - width) / 2, which centers
        // the popup on the 176 px screen. A 120 px popup starts at x = 28.
        int left = 176 - lastWrapWidth >> 1;
        // Outer border
        g.setColor(0x00D89848);
        // The three fills are each inset by 2 px, giving a 2 px outer border, a 2 px black border
        // and the inner area.
        g.fillRect(left, top - 4, lastWrapWidth, height + 4);
        // Middle border (black)
        g.setColor(0);
        g.fillRect(left + 2, top - 2, lastWrapWidth - 4, height);
        // Inner
        g.setColor(0x00AD3036);
        g.fillRect(left + 4, top, lastWrapWidth - 8, height - 4);
        // Text
        ObrSW.instance.textRenderer.drawLines(g, lines, 89, top + 2, 17, 0);
        // Buttons
        if (optional != -1) {
            // Anchor 40 is RIGHT|BOTTOM, so this button sits in the bottom right corner; anchor 36
            // below is LEFT|BOTTOM, for the bottom left corner.
            drawByIndex(g, optional, 176, 204, 40);
        }
        if (highlight != -1) {
            drawByIndex(g, highlight, 0, 204, 36);
        }
    }
    
    // Draw image with align, offset (anchor=20 always)
    public final void drawAligned(Graphics g, byte i, int x, int y, int width, int height, int offsetX, int offsetY, int align) {
        // Align bits follow the Graphics anchor constants: 1 = HCENTER, 8 = RIGHT, 2 = VCENTER, 32
        // = BOTTOM. Without them, x and y are the top left corner.
        if ((align & 1) != 0) {
            x -= width >> 1;
        } else if ((align & 8) != 0) {
            x -= width;
        }
        if ((align & 2) != 0) {
            y -= height >> 1;
        } else if ((align & 32) != 0) {
            y -= height;
        }
        g.setClip(x, y, width, height);
        // The sheet is shifted by the offset so the region at offsetX, offsetY falls inside the
        // clip. The clip is then reset to the full 176 x 204 screen so later draws are not cut.
        drawImage(g, i, x - offsetX, y - offsetY, 20);
        g.setClip(0, 0, 176, 204);
    }
    
    // Draw a text entry by index in a button frame
    public final void drawByIndex(Graphics g, int index, int x, int y, int anchor) {
        drawFrame(g, ObrSW.instance.textRenderer.getText(index), x, y, anchor);
    }
    
    // Draw a 62 px wide button frame with text
    private void drawFrame(Graphics g, byte[] text, int x, int y, int anchor) {
        // Starts from the full screen clip, because the caller may have left a narrower one.
        g.setClip(0, 0, 176, 204);
        // Handle anchor
        if ((anchor & 32) == 32) {
            // Only 15 px are subtracted for bottom alignment, although the clips below are 20 px
            // tall.
            y -= 15;
        }
        if ((anchor & 8) == 8) {
            x -= 62;  // Button width for right
        }
        if ((anchor & 1) == 1) {
            x -= 31;  // 62/2 = 31 for center
        }
        // Draw middle frames
        for (int sx = x + 9; sx + 6 < x + 62 - 9; sx += 6) {
            g.setClip(sx, y, 6, 20);
            drawImage(g, (byte) 2, sx - 9, y - 0, 20);
        }
        // Left frame
        g.setClip(x, y, 15, 20);
        // The left cap is the first 15 px of the sheet. The right cap draws the sheet
        // right-anchored (24 = RIGHT|TOP) at x+62, so its right edge lines up with the frame's
        // right edge.
        drawImage(g, (byte) 2, x, y - 0, 20);
        // Right frame
        g.setClip(x + 62 - 15, y, 16, 20);
        drawImage(g, (byte) 2, x + 62, y - 0, 24);
        // Text
        g.setClip(0, 0, 176, 204);
        ObrSW.instance.textRenderer.font = 1;
        // Anchor 17 is HCENTER|TOP, which centers the label on the 62 px frame.
        ObrSW.instance.textRenderer.drawText(g, text, x + 31, y + 2, 17);
    }
    
    // Draw bar of the given width
    // rows = button sprite row (0 = selected, 1 = normal)
    public final void drawBar(Graphics g, int x, int y, int width, int anchor, byte rows) {
        // Handle anchor
        if ((anchor & 32) == 32) {
            // Bottom alignment subtracts the full 20 px bar height.
            y -= 20;
        }
        if ((anchor & 8) == 8) {
            x -= width;
        }
        if ((anchor & 1) != 0) {
            x -= width >> 1;
        }

        
        // Draw middle bars
        for (int sx = x + 9; sx + 6 < x + width - 9; sx += 6) {
            g.setClip(sx, y, 6, 20);
            // Sheet rows are 20 px tall and start 15 px down the sheet, so rows selects which band
            // of all_btns.png shows through the clip.
            drawImage(g, (byte) 2, sx - 9, y - 0 - 20 * rows - 15, 20);
        }
        // Left bar
        g.setClip(x, y, 15, 20);
        drawImage(g, (byte) 2, x, y - 20 * rows - 15, 20);
        // Right bar
        g.setClip(x + width - 15, y, 16, 20);
        drawImage(g, (byte) 2, x + width, y - 20 * rows - 15, 24);
    }
    
    // Load saved language
    public static int loadLanguage() {
        // Returns -1 when the store is missing or empty. openRecordStore with createIfNecessary
        // false throws in that case, and rs stays null.
        byte result = -1;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("ObrSWLang", false);
            byte[] data = rs.getRecord(1);
            // The stored byte is sign-extended to int, so only values -128 to 127 round-trip.
            result = data[0];
        } catch (Exception e) {
        }
        try {
            // Runs even after a failed open. The resulting NullPointerException is swallowed.
            rs.closeRecordStore();
        } catch (Exception e2) {
        }
        return result;
    }
    
    // Save language
    public static void saveLanguage() {
        byte[] data = new byte[1];
        // languageId is truncated to one byte, matching what loadLanguage reads back.
        data[0] = (byte) languageId;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("ObrSWLang", true);
            try {
                // The value is kept in record 1. On a new store setRecord fails, and addRecord
                // then creates the first record, which RMS numbers 1.
                rs.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException e) {
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e2) {
        }
        try {
            rs.closeRecordStore();
        } catch (Exception e3) {
        }
    }
    
    // Draw selection screen
    // textIndex: selected entry
    // isFull: selects the right button text
    static void drawSelectionScreen(Graphics g, int textIndex, boolean isFull) {
        // Static helper that draws through the shared resources instance, which is why it can call
        // private members such as drawFrame and drawIndicator.
        ObrSW.instance.resources.drawImage(g, (byte) 6, 0, 0, 20);  // MENU image, LEFT|TOP
        TextRenderer txt = ObrSW.instance.textRenderer;
        txt.font = 1;
        byte[] nameText = txt.getLanguageText(textIndex, 3);
        byte[] descText = txt.getLanguageText(textIndex, 0);
        byte[] continueText = txt.getLanguageText(textIndex, isFull ? 2 : 1);
        txt.drawText(g, nameText, 88, 98, 17);  // Centered name
        ObrSW.instance.resources.drawFrame(g, descText, 0, 204, 36);  // Left + bottom
        ObrSW.instance.resources.drawFrame(g, continueText, 114, 204, 36);  // Right + bottom
        // The list shows the entries of getLanguages, and textIndex is the position of the
        // highlighted one.
        int totalItems = txt.getLanguages().length;
        int visibleItems = 3;
        if (totalItems < 3) {
            visibleItems = totalItems;
        }
        int itemY = 120;
        // The three-entry window is centered on the selection and clamped at both ends. Example: 5
        // entries with textIndex 4 gives start 3, which is clamped to 2, so the highlighted row is
        // m = 2, the last one.
        int startIdx = textIndex - (visibleItems >> 1);
        if (startIdx < 0) {
            startIdx = 0;
        }
        if (startIdx + visibleItems > totalItems) {
            startIdx = totalItems - visibleItems;
        }
        // The up arrow appears only when an earlier entry exists, and the down arrow (below) only
        // when a later one does. These arrows ignore whether the window already shows the ends of
        // the list.
        if (textIndex > 0) {
            ObrSW.instance.resources.drawIndicator(g, 0, 88, 114);
        }
        int item = startIdx;
        for (int m = 0; m < visibleItems; m++) {
            int state = 0;
            // drawBar row 0 is the selected look, so only the row matching textIndex gets state 0.
            if (m != textIndex - startIdx) {
                state = 1;
            }
            // Anchor 17 centers the 80 px bar on x = 88; each row steps 22 px, leaving a 2 px gap.
            ObrSW.instance.resources.drawBar(g, 88, itemY, 80, 17, (byte) state);
            txt.font = 1;
            byte[] levelText = txt.getLanguageText(item, 4);
            txt.drawText(g, levelText, 88, itemY + 3, 17);
            itemY += 22;
            item++;
        }
        if (textIndex < totalItems - 1) {
            ObrSW.instance.resources.drawIndicator(g, 1, 88, itemY + 3);
        }
    }
    
    // Draw menu panel
    // menuType: 0 = main menu with title, 1 = short menu
    // selected: highlighted item
    // levelName: text index drawn below the items, -1 for none
    public final void drawMenu(Graphics g, byte menuType, int selected, int levelName) {
        drawMenuPanel(g, menuType, selected, levelName);
    }
    
    private void drawMenuPanel(Graphics g, byte menuType, int selected, int levelName) {
        // The main menu height is fixed at 110 px plus two font heights. The short menu uses 22 px
        // per item plus one extra row. Example: 3 short items give 88 px, and the panel top is 94
        // - 44 = 50.
        int panelHeight = 110 + (ObrSW.instance.textRenderer.getFontHeight(1) << 1);
        int[] items = ResourceManager.defaultMenuItems;
        if (menuType == 1) {
            panelHeight = (menuItems.length + 1) * 22;
            items = menuItems;
        }
        int panelTop = 94 - (panelHeight >> 1);
        
        g.setColor(0x00D89848);
        // The frame is 146 px wide at x = 14 and is centered on the 176 px screen. Each following
        // fill is inset by 2 px.
        g.fillRect(14, panelTop - 4, 146, panelHeight + 8);
        g.setColor(0);
        g.fillRect(16, panelTop - 2, 142, panelHeight + 4);
        g.setColor(0x00AD3036);
        g.fillRect(18, panelTop, 138, panelHeight);
        
        ObrSW.instance.textRenderer.font = 1;
        // Leaves 5 px of padding above the title or the first item.
        panelTop += 5;
        // Title
        if (menuType == 0) {
            ObrSW.instance.textRenderer.drawTextById(g, 80, 88, panelTop, 17);
            // Items start below the title, which also moves the sound checkbox down to the first
            // item.
            panelTop += ObrSW.instance.textRenderer.getFontHeight(1) + 2;
        }
        
        // Items
        int itemY = panelTop;
        for (int i = 0; i < items.length; i++) {
            int state = 1;
            if (i == selected) {
                state = 0;
            }
            // The default state is 1 (normal). A selected value outside the item range leaves
            // every bar unhighlighted.
            drawBar(g, 27, itemY, 90, 20, (byte) state);
            ObrSW.instance.textRenderer.drawTextById(g, items[i], 36, itemY + 3, 20);
            itemY += 22;
        }
        g.setClip(0, 0, 176, 204);
        
        // Sound checkbox next to the first item
        drawImage(g, (byte) 3, 118, panelTop, 20);
        if (showSoundIcon) {
            drawImage(g, (byte) 4, 121, panelTop + 3, 20);
        }
        
        // Level name (extra)
        if (levelName != -1 && menuType == 0) {
            ObrSW.instance.textRenderer.font = 0;
            // The level name uses the small font and wraps to 122 px under the last item, and only
            // on the main menu.
            drawTextByIndex(g, levelName, 27, itemY, 122, 0, 20, 0);
        }
    }
    
    // Clear popup text
    public final void reset() {
        // Setting lastWrapStart to -1 makes the next loadLines wrap its text again.
        lines = null;
        lastWrapStart = -1;
        lastWrapWidth = 0;
    }
    
    public static void drawText(Graphics g, byte[] text, int x, int y, int w, int h, int align, int anchor) {
        // Wraps the text to width w (and h, passed through to wrapText), then draws the rows with
        // the given align and anchor.
        byte[][] rows = ObrSW.instance.textRenderer.wrapText(text, w, h);
        ObrSW.instance.textRenderer.drawLines(g, rows, x, y, align, anchor);
    }
    
    // Draw text by index
    private void drawTextByIndex(Graphics g, int index, int x, int y, int w, int h, int align, int anchor) {
        drawText(g, ObrSW.instance.textRenderer.getText(index), x, y, w, h, align, anchor);
    }
    
    // Play sound
    public final void playSound(byte id, boolean loop) {
        try {
            // With sound off, the call returns before any player or tone is created.
            if (!showSoundIcon) {
                return;
            }
            
            if (id == 0 || id == 1 || id == 2 || id == 3) {
                // MIDI sounds
                if (players[id] == null) {
                    loadMedia(id);
                }
                try {
                    int state = players[id].getState();
                    // Only sound 0 is rewound here before a restart. Sounds 1 to 3 keep their
                    // position; preloadPlayers rewinds them.
                    if (state != Player.STARTED && id != 1 && id != 2 && id != 3) {
                        players[id].setMediaTime(0);
                    }
                } catch (Exception e) {
                    errorCount++;
                }
                // A player that is already playing is left alone, so repeated calls do not restart
                // it. A closed player cannot start again.
                if (players[id].getState() != Player.STARTED && players[id].getState() != Player.CLOSED) {
                    if (!ObrSW.instance.game.paused && !ObrSW.suspended) {
                        // In MMAPI a loop count of -1 means endless playback.
                        players[id].setLoopCount(loop ? -1 : 1);
                        players[id].start();
                    }
                }
            } else {
                // Tone sounds
                if (sounds[id - 3 - 1] == null || currentSound != id) {
                    loadMedia(id);
                }
                // Playback is also skipped while the game is paused or the app is suspended; the
                // sound stays loaded either way.
                if (!ObrSW.instance.game.paused && !ObrSW.suspended) {
                    int loopCount = loop ? 0 : 1;  // 0=infinite loop, 1=play once
                    sounds[id - 3 - 1].play(loopCount);
                }
            }
        } catch (Exception e) {
            errorCount++;
        }
    }
    
    // Preload the spin MIDI players
    public final void preloadPlayers(boolean start) {
        // Only the spin tunes are handled; sound 0 is loaded lazily by playSound.
        byte[] spinTypes = {1, 2, 3};
        for (int i = 0; i < spinTypes.length; i++) {
            if (players[spinTypes[i]] == null) {
                try {
                    InputStream is = ObrSW.instance.getClass().getResourceAsStream(midiPaths[spinTypes[i]]);
                    players[spinTypes[i]] = Manager.createPlayer(is, "audio/midi");
                    players[spinTypes[i]].realize();
                    if (start) {
                        // Prefetching acquires the device early, so a later start has less delay;
                        // without it the player is only realized.
                        players[spinTypes[i]].prefetch();
                    }
                } catch (Exception e) {
                    // The slot is cleared on failure so a later call retries. If createPlayer
                    // itself threw, the slot is null, and the getState call here throws and adds a
                    // second error.
                    errorCount++;
                    try {
                        if (players[spinTypes[i]].getState() != Player.CLOSED) {
                            players[spinTypes[i]].deallocate();
                        }
                    } catch (Exception e2) {
                        errorCount++;
                    }
                    if (players[spinTypes[i]] != null) players[spinTypes[i]].close();
                    players[spinTypes[i]] = null;
                }
            } else {
                try {
                    // Already loaded spin players are rewound so their next playback starts from
                    // the beginning.
                    players[spinTypes[i]].setMediaTime(0L);
                } catch (Exception e3) {
                    errorCount++;
                }
            }
        }
    }
    
    // Load media
    private void loadMedia(byte id) {
        // Before a MIDI player is loaded, a loaded tone is stopped and released (stopSound frees
        // tones completely), so a tone and a MIDI player are not held together.
        if (currentSound != -1 && (id == 0 || id == 1 || id == 2 || id == 3) 
            && currentSound > 3 && sounds[currentSound - 3 - 1] != null) {
            // Stop the loaded tone before loading a MIDI player
            stopSound(currentSound);
        }
        try {
            if (id == 0 || id == 1 || id == 2 || id == 3) {
                if (players[id] == null) {
                    InputStream is = ObrSW.instance.getClass().getResourceAsStream(midiPaths[id]);
                    players[id] = Manager.createPlayer(is, "audio/midi");
                    // realize and prefetch run in order, so the player is ready to start at once;
                    // either can throw, and the catch below handles it.
                    players[id].realize();
                    players[id].prefetch();
                    currentSound = id;
                }
            } else {
                // Load tone sound
                if (id > 3 && sounds[id - 3 - 1] == null) {
                    // The tone comes from soundData row id - 4. The second argument selects the
                    // Nokia Sound format type for the byte data.
                    sounds[id - 3 - 1] = new Sound(soundData[id - 3 - 1], 1);
                    currentSound = id;
                }
            }
        } catch (Exception e) {
            // On failure the slot is emptied and currentSound is cleared, so the next playSound
            // attempts a fresh load.
            currentSound = -1;
            errorCount++;
            if (id == 0 || id == 1 || id == 2 || id == 3) {
                if (players[id] != null) players[id].close();
                players[id] = null;
            } else {
                sounds[id - 3 - 1] = null;
            }
        }
    }
    
    // Stop sound
    public final void stopSound(byte id) {
        releaseSound(id, false);
    }
    
    // Release sound resources
    private void releaseSound(byte id, boolean fullCleanup) {
        if (id == 0 || id == 1 || id == 2 || id == 3) {
            // Only a STARTED player is stopped, except on full cleanup, which also frees a realized
            // or prefetched player (stop() leaves a player that is not started as it is).
            if (players[id] != null && (fullCleanup || players[id].getState() == Player.STARTED)) {
                try {
                    players[id].stop();
                } catch (Exception e) {
                    // If stop fails, the player is closed and dropped, so playSound will load a
                    // fresh one.
                    errorCount++;
                    try {
                        if (players[id].getState() != Player.CLOSED) {
                            players[id].deallocate();
                        }
                    } catch (Exception e2) {}
                    players[id].close();
                    players[id] = null;
                }
                // The null check matters because the catch above may already have removed the
                // player.
                if (fullCleanup && players[id] != null) {
                    try {
                        if (players[id].getState() != Player.CLOSED) {
                            players[id].deallocate();
                        }
                    } catch (Exception e3) {}
                    players[id].close();
                    players[id] = null;
                }
            }
        } else {
            if (sounds[id - 3 - 1] != null) {
                // Tones are always released and removed, even on a plain stop, so the next play
                // recreates them from soundData.
                if (sounds[id - 3 - 1].getState() == Sound.SOUND_PLAYING) {
                    sounds[id - 3 - 1].stop();
                }
                sounds[id - 3 - 1].release();
                sounds[id - 3 - 1] = null;
            }
        }
        // Cleared whatever id was released, even when it was not the current sound.
        currentSound = -1;
    }
    
    // Release all resources
    public final void releaseAll() {
        // Every MIDI slot in use gets full cleanup, which closes and removes it.
        for (int i = 0; i < 4; i++) {
            if (players[i] != null) {
                releaseSound((byte) i, true);
            }
        }
        for (int i = 0; i < sounds.length; i++) {
            if (sounds[i] != null) {
                // Tone slot i maps back to sound id i + 4, matching the id - 4 indexing used
                // everywhere else.
                releaseSound((byte) (i + 3 + 1), true);
            }
        }
        currentSound = -1;
    }
}
