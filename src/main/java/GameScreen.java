/*
 * Runs one play session as a state machine keyed by the int state. Spinning the wheel (20, 21, 25)
 * picks a state, and that state either grants credits or starts a small board, slot, ladder or
 * reel round whose pendingScore tallyRound banks into score before control returns to 20. The
 * canvas drives handleKey, update and paint, and the class uses GameApp.app.canvas.frameCount and
 * frameDelay as shared timers, resetting frameCount whenever a new phase begins. Board contents
 * live in cardValues, tileValues, slots and gridValues; in the card and tile arrays a negative
 * entry is a hidden cell and multiplying by -1 reveals it. start creates the wheel, slots and
 * cards that update, paint and load use, and save and load must keep the same field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Implementing LayoutTables gives access to ringCoords, the 11 sprite positions drawn when a card
 * round ends without the special pair.
 */
public final class GameScreen implements LayoutTables {
    /**
     * Row labels for state 12, top to bottom; update pays the same amounts for rounds 1 to 5, so
     * the label of row round - 1 is the amount a hit pays.
     */
    private final String[] scoreLabels;
    /**
     * -1 until start runs; afterwards handleKey, update and paint each switch on it, and beginMode
     * or changeMode move it between rounds.
     */
    public int state;
    /**
     * Spins left. State 25 takes one per landed spin; when it reaches 0 while in state 20, update
     * ends the session through state 23.
     */
    public int credits;
    public int score;
    /**
     * Points won in the current round, kept apart from score until tallyRound moves them over in
     * steps of 100, or 25 in state 15.
     */
    public int pendingScore;
    /**
     * Pause menu row, 0 to 3; handleKey wraps it in both directions and pause resets it to 0.
     */
    private int menuIndex;
    /**
     * Current x of the scrolling overlay label; setOverlay starts it at 176 and update lowers it
     * by 3 or 6 per step.
     */
    private int overlayX;
    /**
     * Level marker, 0 to 9, bounced up and down by advanceLevel; it indexes SpinWheel.delays and
     * SpinWheel.segmentY and selects the spin music band.
     */
    private int levelIndex;
    /**
     * frameCount captured by pause and written back by resume, so timed phases continue from where
     * they stopped.
     */
    private int savedTimer;
    /**
     * Meaning depends on state: a grid index 0..15 or -1 when input is locked in the board rounds,
     * the selected slot or option 1..3 in states 14 and 16 (0 after all slots stop), and the side
     * 0 or 1 in state 12.
     */
    private int cursor;
    /**
     * State 14 face counter of the running slot, cycling 0..5; paint shows tick + 1 stars on it.
     */
    private byte tick;
    /**
     * Reused per state: rounds left (5 down to 0) in state 12, draws made (0 to 5) in state 13,
     * and laps of tick in state 14.
     */
    private byte round;
    /**
     * Payout of the current state 13 draw from computeBonus; paint shows it while the reels move
     * and it is cleared when the next draw is awaited.
     */
    private int bonusValue;
    /**
     * Face index, drawn modulo 6, on which the running slot of state 14 stops.
     */
    private int target;
    /**
     * Distance the wheel has turned in the current spin, compared with
     * SpinWheel.segmentY[levelIndex] to end the spin.
     */
    private int progress;
    /**
     * 1 while a state 12 key press is being resolved; handleKey ignores all keys then.
     */
    private byte mode;
    /**
     * When not -1 and forcedMode is set, state 25 uses this value instead of the state taken from
     * the wheel offset.
     */
    public byte selectedSlot;
    /**
     * Three slot states: beginMode sets -1, -2, -3 (not started), a key press sets 0 (running),
     * and update stores the stopped face 1..6.
     */
    private byte[] slots;
    /**
     * Encoded credit count followed by label 27, or label 28 when the count is exactly 1; rebuilt
     * every time credits change.
     */
    public byte[] countSprite;
    /**
     * Top of the 4x4 board grid, computed once in the constructor from the font height and shared
     * by all instances.
     */
    private static int gridTop;
    /**
     * Y of the board title, centred in the space above gridTop.
     */
    private static int titleY;
    /**
     * State 13 reel scroll position; shuffleBars resets it and update wraps it to 13 once it
     * passes 108.
     */
    private int[] barX;
    /**
     * State 13 reel offset that only moves once the reel slows to speed 11 or less, used by paint
     * to settle the symbols in place.
     */
    private int[] barOffsetY;
    /**
     * State 13 reel speed, starting at 35 and losing one each time frameCount is a multiple of
     * that reel's barPhase; 0 means stopped.
     */
    private byte[] barSpeed;
    /**
     * Divisor of frameCount that sets how often each reel slows; when a reel stops, the next reel
     * takes its divisor.
     */
    private int[] barPhase;
    /**
     * Reel symbols as [row][reel], each drawn modulo 5 by shuffleBars; computeBonus reads only row
     * 1.
     */
    private byte[][] gridValues;
    /**
     * Blink flag toggled by several phases; drawStatus hides pendingScore while it is true, and
     * state 16 ignores keys while it is set.
     */
    public boolean busy;
    /**
     * Doubles the next positive pendingScore in tallyRound outside state 15; wheel result 6 sets
     * it, and if it is already set that result grants a credit instead.
     */
    public boolean hasBonus;
    /**
     * Set when tallyRound uses up hasBonus; save turns it back into hasBonus so a doubling in
     * progress is written as still available.
     */
    public boolean bonusArmed;
    /**
     * Toggled during the bonus phase of tallyRound so the bonus label blinks.
     */
    public boolean bonusPaused;
    public boolean forcedMode;
    public boolean showPanel;
    /**
     * Shared across instances; while true, update does nothing, handleKey only drives the pause
     * menu, and paint draws the menu.
     */
    public static boolean paused;
    /**
     * The current round is over; update then hands each step to tallyRound, and handleKey ignores
     * keys.
     */
    public boolean finished;
    /**
     * Direction flag for advanceLevel, true while levelIndex is counting down.
     */
    private boolean descending;
    /**
     * State 13 is waiting for a key press before the next draw; start of the reel round sets it
     * true.
     */
    public boolean awaitingDraw;
    /**
     * Full banner shown instead of the round; update clears it after 38 frames, or 3 in state 15,
     * and paint stops after drawing it.
     */
    public boolean showingBanner;
    /**
     * Round intro image shown instead of the board; update clears it once frameCount passes 38.
     */
    private boolean showingPrompt;
    /**
     * Label entry drawn by paint as the scrolling overlay; -1 means none.
     */
    public int overlayId;
    /**
     * Y source passed to drawLabel for the bottom panel; 93 on the wheel screens and 85 in rounds
     * and name entry.
     */
    public int panelY;
    /**
     * Passed to drawList with the pause menu; 43 after menu row 1 is chosen outside state 20,
     * otherwise -1.
     */
    public int pendingCommand;
    public MultiTapInput textBox;
    private SpinWheel wheel;
    private BitmapFont strings;
    private MenuScreen sfx;
    /**
     * Highscore table: row 0 holds names and row 1 the scores as decimal strings, 10 entries kept
     * best first by addHighscore.
     */
    public String[][] highscoreNames;
    /**
     * 24 trophy kinds, -1 for an empty slot; saved and loaded with trophyScores.
     */
    public byte[] trophyKinds;
    public int[] trophyScores;
    /**
     * State 7 payout indexed by the matched tile value minus 1: value 1 pays 10 and value 5 pays
     * 5000.
     */
    private final int[] levelScores;
    /**
     * Wrong card pairs in the current state 15 round; the eighth ends the round with nothing
     * banked.
     */
    public byte mismatches;
    public boolean revealed;
    public boolean locked;
    public boolean previewing;
    /**
     * 16 cards holding values 1..8 twice, negative while face down; allocated once and reused
     * across sessions.
     */
    private byte[] cardValues;
    /**
     * Board of the tile rounds 7, 10 and 11, rebuilt by their own setup method each time the round
     * starts.
     */
    private byte[] tileValues;
    /**
     * First chosen index in the card and tile rounds, or -1; in state 11 it holds the winning tile
     * once found.
     */
    public byte firstPick;
    /**
     * Second chosen index, or -1; in state 7 findMatch sets it to the matching tile.
     */
    public byte secondPick;
    /**
     * Cards matched so far, counted two per pair; 16 means the whole board is cleared.
     */
    private byte pairCount;
    /**
     * Index of the winning tile in state 11, drawn once per round.
     */
    private byte marked;
    /**
     * Bonus ticks paid after a state 10 or 11 win; each pays one still hidden tile.
     */
    private byte attempts;
    /**
     * Starts at 16 and loses one per revealed tile, so after a win it equals the number of tiles
     * still hidden and caps the bonus ticks.
     */
    private byte maxAttempts;
    public byte matchCount;
    /**
     * Copy of pendingScore taken by resetBoard(15), drawn when a card round ends without the
     * special pair.
     */
    private int tally;
    /**
     * Frame 0..3 of the flip animation in state 7; the tile turns over once it passes 2.
     */
    private byte previewStep;
    /**
     * Time of the win in states 10 and 11; bonus ticks wait until more than 2000 ms have passed
     * since it.
     */
    public long startTime;
    
    /**
     * Requires GameApp.app to already hold its font and menu, since the layout below reads font
     * heights.
     */
    public GameScreen() {
        this.scoreLabels = new String[] { "1500", "750", "500", "250", "100" };
        this.state = -1;
        this.credits = 0;
        this.menuIndex = 0;
        this.bonusValue = 0;
        this.progress = 0;
        this.mode = 0;
        this.selectedSlot = -1;
        this.barX = new int[] { 13, 33, 43 };
        this.barOffsetY = new int[] { -18, -18, -18 };
        this.barSpeed = new byte[] { 35, 35, 35 };
        this.barPhase = new int[] { 1, 2, 3 };
        this.gridValues = new byte[][] { { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 } };
        this.busy = false;
        this.hasBonus = false;
        this.bonusArmed = false;
        this.bonusPaused = false;
        this.forcedMode = false;
        this.showPanel = true;
        this.finished = false;
        this.awaitingDraw = true;
        this.showingBanner = false;
        this.showingPrompt = false;
        this.overlayId = -1;
        this.panelY = 93;
        this.pendingCommand = -1;
        this.textBox = null;
        this.wheel = null;
        this.highscoreNames = new String[2][10];
        this.trophyKinds = new byte[24];
        this.trophyScores = new int[24];
        this.levelScores = new int[] { 10, 250, 1250, 2500, 5000 };
        this.cardValues = null;
        this.startTime = 0L;
        
        // Every trophy slot starts empty (-1) with a zero score; load overwrites these when a save
        // exists.
        for (byte i = 0; i < 24; ++i) {
            this.trophyScores[i] = 0;
            this.trophyKinds[i] = -1;
        }
        // Blank strings rather than nulls, so save can write every entry with writeUTF.
        for (int i = 0; i < 10; ++i) {
            this.highscoreNames[0][i] = "";
            this.highscoreNames[1][i] = "";
        }
        // strings draws all text and sfx draws images, labels, music and the pause menu; both are
        // shared with GameApp.app.
        this.strings = GameApp.app.font;
        this.sfx = GameApp.app.menu;
        // With a font height of 10 this gives (158 - 10 - 10 - 116 - 3 - 2) / 2 + 3 + 2 + 10 + 2 =
        // 8 + 17 = 25, centring the 116 px grid plus a title line in the 158 px play area.
        GameScreen.gridTop = (158 - this.strings.getHeightOf(1) - 10 - 116 - 3 - 2) / 2 + 3 + 2 + this.strings.getHeightOf(1) + 2;
        // Centres the title line between y 5 and the grid; with a height of 10 and gridTop 25 this
        // gives 5 + (25 - 3 - 2 - 10) / 2 = 10.
        GameScreen.titleY = 5 + (GameScreen.gridTop - 3 - 2 - this.strings.getHeightOf(1)) / 2;
    }
    
    /**
     * fresh 0 starts over with score 0, 20 credits and a new card deal; any other value keeps
     * score, credits, hasBonus and the cards, which load may have filled in.
     */
    public final void start(final int state, final byte fresh) {
        this.cursor = 0;
        this.panelY = 93;
        this.levelIndex = 0;
        this.pendingScore = 0;
        this.bonusValue = 0;
        this.mode = 0;
        this.state = state;
        if (fresh == 0) {
            this.score = 0;
            this.credits = 20;
            this.hasBonus = false;
        }
        this.finished = false;
        this.descending = false;
        this.bonusPaused = false;
        GameScreen.paused = false;
        this.showingBanner = false;
        this.showingPrompt = false;
        this.showPanel = true;
        this.overlayId = -1;
        this.pendingCommand = -1;
        // Label 28 is used only for a count of exactly 1 and label 27 otherwise; every credit
        // change repeats this choice, or uses 27 directly when the count has just grown past 1.
        if (this.credits == 1) {
            this.countSprite = BitmapFont.joinWithSeparator(BitmapFont.encodeText("" + this.credits), this.strings.getLabel(28), (byte)5);
        }
        else {
            this.countSprite = BitmapFont.joinWithSeparator(BitmapFont.encodeText("" + this.credits), this.strings.getLabel(27), (byte)5);
        }
        // The wheel is built once per screen and only reset for a new game, so a continued session
        // keeps its wheel position.
        if (this.wheel == null) {
            this.wheel = new SpinWheel();
        }
        else if (fresh == 0) {
            this.wheel.reset();
        }
        // Must run before the card round is used; it sets up cardValues and clears tileValues.
        this.initBoards(fresh);
        this.slots = new byte[3];
        // A new game and a continued one open with different overlay labels.
        if (fresh == 0) {
            this.setOverlay(29, 176, false);
        }
        else {
            this.setOverlay(9, 176, false);
        }
    }
    
    /**
     * Keys arrive as small codes: 0 and 4 step a selection back and forward, 1 and 3 move across a
     * board, and 2 confirms.
     */
    public final void handleKey(final int key) {
        if (GameScreen.paused) {
            switch (key) {
                case 2: {
                    // Menu rows: 0 toggles sound, 1 saves and quits from state 20 or otherwise
                    // arms command 43, 2 quits without keeping the session, 3 resumes.
                    switch (this.menuIndex) {
                        case 0: {
                            this.sfx.soundEnabled = !this.sfx.soundEnabled;
                            break;
                        }
                        case 1: {
                            // Only in state 20, between spins, does this row save the session and
                            // leave; initialized true marks the save as continuable.
                            if (this.state == 20) {
                                GameSaver.initialized = true;
                                GameApp.app.saver.save();
                                this.changeMode(23);
                                GameApp.app.screen = new MainMenuScreen();
                                this.sfx.playMusic((byte)0, true);
                                this.pendingCommand = -1;
                                GameApp.app.canvas.frameDelay = 30;
                                break;
                            }
                            this.pendingCommand = 43;
                            this.sfx.playMusic((byte)6, false);
                            break;
                        }
                        case 2: {
                            this.pendingCommand = -1;
                            // initialized false makes the next save mark the session as not
                            // continuable, and load then skips its fields.
                            GameSaver.initialized = false;
                            this.changeMode(23);
                            GameApp.app.screen = new MainMenuScreen();
                            this.sfx.playMusic((byte)0, true);
                            GameApp.app.canvas.frameDelay = 30;
                            break;
                        }
                        case 3: {
                            this.pendingCommand = -1;
                            this.resume();
                            break;
                        }
                    }
                    break;
                }
                // Wraps upward: from row 0 the index goes to -1 and is set to 3.
                case 0: {
                    --this.menuIndex;
                    if (this.menuIndex < 0) {
                        this.menuIndex = 3;
                        break;
                    }
                    break;
                }
                case 4: {
                    // Wraps downward: row 3 plus 1 is 4, and % 4 gives 0.
                    this.menuIndex = (this.menuIndex + 1) % 4;
                    break;
                }
            }
            return;
        }
        // Keys are dropped while a banner or intro is up, while a ladder press resolves, and once
        // the round has finished.
        if (this.showingBanner || this.mode == 1 || this.finished || this.showingPrompt) {
            return;
        }
        switch (this.state) {
            case 7:
            case 10:
            case 11:
            case 15: {
                this.moveCursor(key);
                break;
            }
            // States 4, 5, 6 and 8 are timed result screens that take no keys; update moves on
            // after 38 frames.
            case 4:
            case 5:
            case 6:
            case 8: {
                break;
            }
            case 12: {
                // Starts resolving the ladder: mode 1 and frameCount 0 let update judge the
                // current side at frameCount 1 and step on after 3.
                if (key == 2) {
                    this.mode = 1;
                    GameApp.app.canvas.frameCount = 0;
                    break;
                }
                break;
            }
            case 13: {
                // A press starts the next draw only while waiting and before the fifth draw; the
                // fifth draw ends the round from update instead.
                if (this.awaitingDraw && this.round < 5 && key == 2) {
                    this.shuffleBars();
                    ++this.round;
                    this.setOverlay(-1, 0, true);
                    this.showPanel = false;
                    // awaitingDraw is true here, so this clears it and update starts moving the
                    // reels.
                    this.awaitingDraw = !this.awaitingDraw;
                    break;
                }
                break;
            }
            case 14: {
                // A running slot ignores all keys until it stops, and so does the board once the
                // third slot has stopped and the cursor is 0.
                if (this.cursor == 0 || this.slots[this.cursor - 1] == 0) {
                    break;
                }
                // Key 2 only starts a slot that has not started; keys 0 and 4 move the selection
                // among slots 1..3.
                switch (key) {
                    case 2: {
                        if (this.slots[this.cursor - 1] > 0) {
                            break;
                        }
                        if (this.slots[this.cursor - 1] < 0) {
                            // 0 marks the slot as running; tick and round restart so update counts
                            // laps from the beginning.
                            this.slots[this.cursor - 1] = 0;
                            this.tick = 0;
                            // Stop face drawn modulo 6; update stops the slot on it during the
                            // second lap.
                            this.target = Math.abs(GameApp.app.random.nextInt()) % 6;
                            this.round = 0;
                            GameApp.app.canvas.frameCount = 1;
                            this.showPanel = false;
                            break;
                        }
                        break;
                    }
                    case 0: {
                        // Wraps within 1..3: from slot 1 the index drops to 0 and is set to 3.
                        --this.cursor;
                        if (this.cursor <= 0) {
                            this.cursor = 3;
                            break;
                        }
                        break;
                    }
                    case 4: {
                        // Wraps within 1..3: slot 3 plus 1 gives 4 % 4 = 0, which is set to 1.
                        this.cursor = (this.cursor + 1) % 4;
                        if (this.cursor == 0) {
                            this.cursor = 1;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 16: {
                // After a choice the screen waits for update to finish its blink before anything
                // else.
                if (this.finished || this.busy) {
                    break;
                }
                switch (key) {
                    case 2: {
                        // Option 2 banks 3500 points through tallyRound, option 1 adds 3 credits
                        // and returns to the wheel, and option 3 starts the reel round; update
                        // carries out the last two after its blink.
                        GameApp.app.canvas.frameCount = 0;
                        this.finished = true;
                        this.busy = true;
                        this.showPanel = false;
                        if (this.cursor == 2) {
                            this.pendingScore = 3500;
                            break;
                        }
                        if (this.cursor == 1) {
                            this.sfx.playMusic((byte)8, false);
                            this.credits += 3;
                            this.countSprite = BitmapFont.joinWithSeparator(BitmapFont.encodeText("" + this.credits), this.strings.getLabel(27), (byte)5);
                            break;
                        }
                        break;
                    }
                    case 0: {
                        --this.cursor;
                        if (this.cursor <= 0) {
                            this.cursor = 3;
                            break;
                        }
                        break;
                    }
                    case 4: {
                        this.cursor = (this.cursor + 1) % 4;
                        if (this.cursor == 0) {
                            this.cursor = 1;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 20: {
                switch (key) {
                    case 2: {
                        // Starts a spin only with credits left; the spin speed comes from the
                        // delay table at the current levelIndex, and state 21 runs the spin.
                        if (this.credits > 0) {
                            this.progress = 0;
                            // The offset at the start of the spin is saved before state 21 changes
                            // offset.
                            this.wheel.savedOffset = this.wheel.offset;
                            GameApp.app.canvas.frameDelay = SpinWheel.delays[this.levelIndex];
                            GameApp.app.canvas.frameCount = 0;
                            this.state = 21;
                            this.showPanel = false;
                            this.setOverlay(30, 176, true);
                            this.sfx.releasePlayer();
                            this.setSpinMusic(true);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 24: {
                if (this.textBox != null) {
                    // Only a name that is not blank is stored; every other key, including 2 with
                    // blank text, goes to the text box.
                    if (key == 2 && !"".equals(this.textBox.getText().trim())) {
                        this.addHighscore(this.textBox.getText());
                        // The trophy room receives a level picked at random within the band the
                        // final score falls in.
                        GameApp.app.screen = new TrophyRoomScreen((byte)40, this.pickLevel(), this.score);
                        break;
                    }
                    this.textBox.pressKey(key);
                    break;
                }
                break;
            }
        }
    }
    
    public final void update() {
        if (GameScreen.paused) {
            return;
        }
        if (this.showingBanner) {
            // The banner lasts until frameCount passes 38, or 3 in the card round.
            if (GameApp.app.canvas.frameCount > 38 || (this.state == 15 && GameApp.app.canvas.frameCount > 3)) {
                this.showingBanner = false;
                this.showPanel = true;
            }
            return;
        }
        // The overlay moves 3 px on even frameCount values; when a round has finished or the wheel
        // is spinning it moves on every step and by 6 px, so a label starting at 176 crosses the
        // screen twice as fast.
        if (this.overlayId != -1 && (GameApp.app.canvas.frameCount % 2 == 0 || this.finished || this.state == 21)) {
            this.overlayX -= 3;
            if (this.finished || this.state == 21 || (this.awaitingDraw && this.state == 13)) {
            	this.overlayX -= 3;
            }
        }
        switch (this.state) {
            // Result screens 4, 5, 6 and 8 hold for 38 frames and then return to the wheel.
            case 4: {
                if (GameApp.app.canvas.frameCount > 38) {
                    this.changeMode(20);
                    return;
                }
                break;
            }
            case 5: {
                if (GameApp.app.canvas.frameCount > 38) {
                    this.changeMode(20);
                    return;
                }
                break;
            }
            case 6: {
                if (GameApp.app.canvas.frameCount > 38) {
                    this.changeMode(20);
                    return;
                }
                break;
            }
            case 7:
            case 10:
            case 11: {
                // The intro image clears after 38 frames; updateMode runs even while it shows.
                if (this.showingPrompt && GameApp.app.canvas.frameCount > 38) {
                    this.showPanel = true;
                    this.showingPrompt = false;
                }
                this.updateMode();
                return;
            }
            case 8: {
                if (GameApp.app.canvas.frameCount > 38) {
                    this.changeMode(20);
                    return;
                }
                break;
            }
            case 12: {
                if (this.finished) {
                    this.tallyRound();
                    return;
                }
                if (this.showingPrompt && GameApp.app.canvas.frameCount > 38) {
                    this.showPanel = true;
                    this.showingPrompt = false;
                }
                // At frameCount 1 the side is judged, and once frameCount passes 3 the round moves
                // on.
                if (this.mode == 1) {
                    if (GameApp.app.canvas.frameCount == 1) {
                        if (this.cursor == 0) {
                            this.showPanel = false;
                            this.sfx.playMusic((byte)6, false);
                        }
                        else {
                            this.sfx.releasePlayer();
                            this.sfx.playMusic((byte)7, false);
                            // round counts down from 5, so climbing pays 100, 250, 500, 750 and
                            // 1500 in turn; clearing all five rows banks 3100.
                            switch (this.round) {
                                case 1: {
                                    this.pendingScore += 1500;
                                    break;
                                }
                                case 2: {
                                    this.pendingScore += 750;
                                    break;
                                }
                                case 3: {
                                    this.pendingScore += 500;
                                    break;
                                }
                                case 4: {
                                    this.pendingScore += 250;
                                    break;
                                }
                                case 5: {
                                    this.pendingScore += 100;
                                    break;
                                }
                            }
                        }
                    }
                    else if (GameApp.app.canvas.frameCount > 3) {
                        // Cursor 0 is the losing side: the round ends keeping what was won so far.
                        if (this.cursor == 0) {
                            GameApp.app.canvas.frameDelay = 30;
                            this.finished = true;
                            this.mode = 0;
                        }
                        else {
                            // A hit moves up one row; after the fifth hit round reaches 0 and the
                            // round ends, otherwise the side flips before the next row.
                            --this.round;
                            if (this.round <= 0) {
                                GameApp.app.canvas.frameDelay = 30;
                                this.finished = true;
                                this.showPanel = false;
                            }
                            else {
                                this.cursor = (this.cursor + 1) % 2;
                            }
                            this.mode = 0;
                        }
                        GameApp.app.canvas.frameCount = 0;
                    }
                    return;
                }
                // Between presses the side flips every round steps: every 5 on the first row and
                // every step on the last, so higher rows flip faster.
                if (this.round != 0 && GameApp.app.canvas.frameCount % this.round == 0 && this.mode == 0) {
                    this.cursor = (this.cursor + 1) % 2;
                    return;
                }
                break;
            }
            case 13: {
                if (this.finished) {
                    this.tallyRound();
                    return;
                }
                if (this.awaitingDraw) {
                    // After the fifth draw no press is accepted, so the round ends on its own when
                    // frameCount reaches 32.
                    if (this.round == 5 && GameApp.app.canvas.frameCount == 32) {
                        this.finished = true;
                        GameApp.app.canvas.frameCount = 0;
                    }
                    return;
                }
                // Each reel scrolls by its speed and slows by one each time frameCount is a
                // multiple of its barPhase. Reel 0 starts slowing every step, reel 1 every second
                // and reel 2 every third, and when a reel stops the next reel takes its rate.
                for (byte i = 0; i < 3; ++i) {
                    this.barX[i] += this.barSpeed[i];
                    if (this.barSpeed[i] <= 11) {
                        this.barOffsetY[i] += this.barSpeed[i];
                    }
                    if (GameApp.app.canvas.frameCount % this.barPhase[i] == 0 && this.barSpeed[i] > 0) {
                        --this.barSpeed[i];
                        if (this.barSpeed[i] == 0 && i < 2) {
                            this.barPhase[i + 1] = this.barPhase[i];
                        }
                        if (i == 2 && this.barSpeed[i] == 0) {
                            // Only the stop of reel 2 scores the draw: computeBonus reads the
                            // middle row, the amount goes into pendingScore, and frameCount
                            // restarts the post-draw wait.
                            this.bonusValue = this.computeBonus();
                            this.busy = true;
                            if (this.bonusValue > 0) {
                                this.sfx.playMusic((byte)7, false);
                            }
                            else {
                                this.sfx.playMusic((byte)6, false);
                            }
                            this.pendingScore += this.bonusValue;
                            GameApp.app.canvas.frameDelay = 30;
                            GameApp.app.canvas.frameCount = 0;
                        }
                    }
                    else if (GameApp.app.canvas.frameCount == 10 && i == 2 && this.barSpeed[i] == 0) {
                        this.awaitingDraw = true;
                        this.showPanel = true;
                        this.busy = false;
                        this.bonusValue = 0;
                        GameApp.app.canvas.frameCount = 0;
                        if (this.round == 5) {
                            this.showPanel = false;
                        }
                        this.setOverlay(46 + this.round, 176, true);
                    }
                    else if (i == 2 && this.barSpeed[i] == 0 && GameApp.app.canvas.frameCount % 2 == 0) {
                        this.busy = !this.busy;
                    }
                    if (this.barX[i] > 108) {
                        this.barX[i] = 13;
                    }
                } 
                return;
            }
            case 14: {
                // A slot counts as stopped only when it holds a face 1..6; the running slot holds
                // 0.
                byte stopped = 0;
                for (byte b = 0; b < 3; ++b) {
                    if (this.slots[b] > 0) {
                        ++stopped;
                    }
                }
                if (this.finished) {
                    this.tallyRound();
                    return;
                }
                // When all three slots have stopped the round ends; tallyRound takes over on the
                // next update.
                if (stopped >= 3) {
                    GameApp.app.canvas.frameCount = 0;
                    this.finished = true;
                    this.showPanel = false;
                    return;
                }
                if (GameApp.app.canvas.frameCount % 2 != 0) {
                    return;
                }
                // Slots advance only on even frameCount values and only while the selected slot is
                // running.
                if (this.round >= 3 || this.slots[this.cursor - 1] != 0) {
                    return;
                }
                // round counts laps: it grows each time tick passes 0. From round 2 on, the slot
                // stops when tick matches target, so a slot always stops during its second lap.
                if (this.tick == 0) {
                    ++this.round;
                }
                this.tick = (byte)((this.tick + 1) % 6);
                if (this.round >= 2 && this.tick == this.target) {
                    this.slots[this.cursor - 1] = (byte)(this.tick + 1);
                    // Pays the face times the slot's multiplier: slot 3 stopping on face 4 adds 4
                    // * 3 * 100 = 1200, matching the x 300 label paint shows beside it.
                    this.pendingScore += (this.tick + 1) * this.cursor * 100;
                    this.sfx.playMusic((byte)7, false);
                    // If this was the last slot, cursor 0 locks input until the round ends.
                    if (stopped + 1 >= 3) {
                        this.cursor = 0;
                        this.showPanel = false;
                    }
                    else {
                        this.showPanel = true;
                    }
                    return;
                }
                return;
            }
            case 15: {
                this.updateMode();
                return;
            }
            case 16: {
                if (this.showingPrompt && GameApp.app.canvas.frameCount > 38) {
                    this.showPanel = true;
                    this.showingPrompt = false;
                }
                if (this.finished) {
                    // Option 2 goes straight to the tally; options 1 and 3 blink for 10 steps and
                    // then act.
                    if (this.cursor == 2) {
                        this.tallyRound();
                        this.busy = !this.busy;
                        return;
                    }
                    if (GameApp.app.canvas.frameCount < 10) {
                        this.busy = !this.busy;
                        return;
                    }
                    this.busy = false;
                    switch (this.cursor) {
                        case 1: {
                            this.finished = false;
                            this.changeMode(20);
                            return;
                        }
                        case 3: {
                            // Sets state 13 first so beginMode(13) finds the reel round's state in
                            // place.
                            this.state = 13;
                            this.beginMode(this.state);
                            return;
                        }
                    }
                }
                return;
            }
            case 20: {
                // While waiting for a spin, levelIndex moves on every step, so the value current
                // at the key press sets the spin's delay and length.
                if (this.credits > 0) {
                    this.advanceLevel();
                }
                else {
                    this.changeMode(23);
                    this.sfx.playMusic((byte)5, false);
                    GameApp.app.canvas.frameCount = 0;
                }
                return;
            }
            case 21: {
                // The spin ends once progress reaches the length for the current level; state 25
                // then reads the wheel offset.
                if (this.progress >= SpinWheel.segmentY[this.levelIndex]) {
                    this.state = 25;
                    GameApp.app.canvas.frameDelay = 30;
                    GameApp.app.canvas.frameCount = 0;
                    this.setSpinMusic(false);
                    return;
                }
                // offset wraps at 56, the number of wheel positions the mapping in state 25 uses.
                this.wheel.offset = (this.wheel.offset + this.wheel.stepSize) % 56;
                this.progress += this.wheel.stepSize;
                // In the last quarter of the spin every step adds 15, or 20 above level 4, to
                // frameDelay and the step shrinks to 1, so the wheel slows. For example, with a
                // length of 200 the slowing starts once progress exceeds 150.
                if (this.progress > SpinWheel.segmentY[this.levelIndex] * 3 / 4) {
                    if (this.levelIndex > 4) {
                        GameApp.app.canvas.frameDelay += 20;
                    }
                    else {
                        GameApp.app.canvas.frameDelay += 15;
                    }
                    this.wheel.stepSize = 1;
                    return;
                }
                return;
            }
            case 23: {
                // After 38 frames a qualifying score goes to name entry in state 24, otherwise
                // straight to the trophy room; the session is marked not continuable either way.
                if (GameApp.app.canvas.frameCount > 38) {
                    if (this.isHighscore()) {
                        this.state = 24;
                        if (this.textBox == null) {
                            // The text box is created once and cleared for later entries.
                            this.textBox = new MultiTapInput("", 1, (byte)12);
                        }
                        else {
                            this.textBox.clear();
                        }
                        this.panelY = 85;
                    }
                    else {
                        GameApp.app.screen = new TrophyRoomScreen((byte)40, this.pickLevel(), this.score);
                    }
                    GameSaver.initialized = false;
                    return;
                }
                break;
            }
            case 24: {
                this.textBox.tick();
                return;
            }
            case 25: {
                // A landed spin uses up one credit before the chosen round starts.
                --this.credits;
                if (this.credits == 1) {
                    this.countSprite = BitmapFont.joinWithSeparator(BitmapFont.encodeText("" + this.credits), this.strings.getLabel(28), (byte)5);
                }
                else {
                    this.countSprite = BitmapFont.joinWithSeparator(BitmapFont.encodeText("" + this.credits), this.strings.getLabel(27), (byte)5);
                }
                this.progress = 0;
                // This maps the wheel offset to a game state. Offsets 0 and 1 use rowSteps[0];
                // offsets 2..55 use index 28 - offset / 2. For example offset 20 gives 18 and
                // offset 55 gives 1.
                if (this.wheel.offset < 2) {
                    this.state = SpinWheel.rowSteps[0];
                }
                else {
                    this.state = SpinWheel.rowSteps[28 - (this.wheel.offset >> 1)];
                }
                // A forced selection overrides the wheel result.
                if (this.selectedSlot != -1 && this.forcedMode) {
                    this.state = this.selectedSlot;
                }
                // beginMode sets the final state, so states 0..3 become card round 15.
                this.beginMode(this.state);
            }
            default: {}
        }
    }
    
    /**
     * Bounces levelIndex between 0 and 9: 0, 1, ..., 9, 8, ..., 0, 1, and so on. Reaching 9 starts
     * the descent and reaching 0 the ascent.
     */
    private void advanceLevel() {
        if (this.descending) {
            --this.levelIndex;
            if (this.levelIndex <= 0) {
                this.descending = false;
            }
        }
        else {
            ++this.levelIndex;
            if (this.levelIndex >= 9) {
                this.descending = true;
            }
        }
    }
    
    /**
     * Layers from back to front: background, wheel on non-round screens, overlay label, pause menu
     * or status line, level marker, panel, then the current state's view.
     */
    public final void paint(final Graphics graphics) {
        this.sfx.drawImage(graphics, (byte)9, 0, 0, 20);
        this.strings.current = 0;
        this.strings.drawEntry(graphics, 93, 88, 73, 3);
        // The wheel is drawn on every screen that is not a round in progress, including under
        // prompts and banners.
        if (GameScreen.paused || this.showingPrompt || this.showingBanner || this.state == 24 || this.state == 23 || this.state == 25 || this.state == 20 || this.state == 21 || this.state == 5 || this.state == 6 || this.state == 4 || this.state == 8) {
            this.wheel.paint(graphics);
        }
        // Resets the clip to the full 176x204 screen, since wheel drawing may leave it narrowed.
        graphics.setClip(0, 0, 176, 204);
        if (this.overlayId != -1  && !GameScreen.paused ) {
            this.strings.current = 0;
            this.strings.drawEntry(graphics, this.overlayId, this.overlayX, 173, 20);
        }
        // The pause menu replaces everything below it, so no round view is drawn while paused.
        if (GameScreen.paused) {
            this.sfx.drawList(graphics, (byte)0, this.menuIndex, this.pendingCommand);
            this.sfx.drawLabel(graphics, 90, 114, 204, 36);
            this.sfx.drawLabel(graphics, 85, 0, 204, 36);
            return;
        }
        this.strings.current = 0;
        this.strings.drawString(graphics, this.countSprite, 88, 129, 3);
        this.strings.drawString(graphics, BitmapFont.encodeText("" + this.score), 149, 162, 3);
        // Blinks through bonusPaused during the doubling phase of tallyRound.
        if (this.hasBonus && !this.bonusPaused) {
            this.strings.current = 0;
            this.strings.drawEntry(graphics, 31, 88, 138, 17);
        }
        // Level marker: a 6 px cell per level, so level 9 sits at x 58 + 54 = 112.
        graphics.setColor(0);
        graphics.fillRect(58 + this.levelIndex * 6, 45, 6, 10);
        graphics.setColor(5930192);
        graphics.fillRect(58 + this.levelIndex * 6 + 1, 46, 4, 8);
        if (this.showingBanner) {
            this.sfx.drawImage(graphics, (byte)18, 55, 58, 20);
            return;
        }
        // The bottom label and panel are left out on the result, game-over and name entry screens.
        if (this.state != 23 && this.state != 24 && !this.showingBanner && this.state != 25) {
            this.sfx.drawLabel(graphics, 6, 114, 204, 36);
        }
        if (this.showPanel && this.state != 25 && this.state != 23 && this.state != 24) {
            this.sfx.drawLabel(graphics, this.panelY, 0, 204, 36);
        }
        switch (this.state) {
            case 12: {
                if (this.showingPrompt) {
                    this.sfx.drawImage(graphics, (byte)30, 55, 58, 20);
                    return;
                }
                this.drawStatus(graphics);
                fillBackground(graphics, 3160959);
                graphics.setColor(15658734);
                graphics.drawRect(61, 5, 53, 147);
                graphics.setColor(16365056);
                graphics.fillRect(62, 6, 52, 146);
                // Each of the five rows is 21 px high from y 31. The highlighted row is round - 1,
                // or row 0 once round is 0, and the sprite shift shows which side is lit; the left
                // column lights on cursor 1 and the right on cursor 0.
                for (byte row = 0; row < 5; ++row) {
                    final int rowY = 31 + row * 21;
                    // The clip keeps the shifted sprite inside one 53x21 cell.
                    graphics.setClip(35, rowY, 53, 21);
                    if (this.cursor == 1 && (row + 1 == this.round || (row == this.round && this.round == 0))) {
                        this.sfx.drawImage(graphics, (byte)24, 61, rowY - 21, 17);
                    }
                    else {
                        this.sfx.drawImage(graphics, (byte)24, 61, rowY, 17);
                    }
                    graphics.setClip(0, 0, 176, 204);
                    this.strings.current = 1;
                    this.strings.drawString(graphics, BitmapFont.encodeText(this.scoreLabels[row]), 60, rowY + 9, 3);
                    graphics.setClip(89, rowY, 53, 21);
                    if (this.cursor == 0 && (row + 1 == this.round || (row == this.round && this.round == 0))) {
                        this.sfx.drawImage(graphics, (byte)24, 115, rowY - 63, 17);
                    }
                    else {
                        this.sfx.drawImage(graphics, (byte)24, 115, rowY - 42, 17);
                    }
                    graphics.setClip(0, 0, 176, 204);
                    this.strings.current = 1;
                    this.strings.drawEntry(graphics, 60, 114, rowY + 9, 3);
                }
                return;
            }
            case 13: {
                fillBackground(graphics, 7733366);
                // Between draws the reels are replaced by a still picture and the press prompt.
                if (this.awaitingDraw) {
                    this.drawStatus(graphics);
                    this.sfx.drawImage(graphics, (byte)22, 88, 4, 17);
                    graphics.setColor(9315611);
                    graphics.fillRect(8, 37, 160, 98);
                    this.sfx.drawImage(graphics, (byte)16, 88, 39, 17);
                    graphics.setColor(7798896);
                    graphics.fillRect(8, 135, 160, 17);
                    this.strings.current = 1;
                    this.strings.drawEntry(graphics, 45, 88, 149, 33);
                    return;
                }
                this.sfx.drawImage(graphics, (byte)19, 0, 158, 20);
                this.strings.current = 0;
                this.strings.drawString(graphics, BitmapFont.encodeText("" + this.bonusValue), 27, 162, 3);
                this.sfx.drawImage(graphics, (byte)22, 88, 4, 17);
                int n3 = 0;
                int n4 = 0;
                int n5 = 0;
                // A reel still faster than speed 11 is drawn by scrolling barX in the 65 px window
                // from y 43. A slower reel draws its three symbols at barOffsetY + row * 20, each
                // clipped to the part below y 43, then fills the rest of the window from where
                // they end.
                for (byte b2 = 0; b2 < 3; ++b2) {
                    if (this.barSpeed[b2] <= 11) {
                        for (byte b3 = 0; b3 < 3; ++b3) {
                            // n3 is the clipped top (never above 43) and n5 the visible height of
                            // this 20 px symbol, at most 20 and 0 when it lies fully above the
                            // window.
                            n3 = 43 > (n4 = this.barOffsetY[b2] + b3 * 20) ? 43 : n4;
                            n5 = ((n4 + 20 - 43 > 20) ? 20 : (n4 + 20 - 43));
                            if (n5 < 0 || this.barOffsetY[b2] + b3 * 20 + 20 < 43) {
                                n5 = 0;
                            }
                            graphics.setClip(18 + b2 * 52, n3, 37, n5);
                            // Shifting by value * 20 brings the symbol for that value into the
                            // clipped cell.
                            this.sfx.drawImage(graphics, (byte)15, 18 + b2 * 52 + 18, this.barOffsetY[b2] + b3 * 20 - this.gridValues[b3][b2] * 20, 17);
                        }
                        n3 += n5;
                        graphics.setClip(18 + b2 * 52, n3, 37, 65 - (n3 - 43));
                        this.sfx.drawImage(graphics, (byte)15, 18 + b2 * 52 + 18, n3, 17);
                    }
                    else {
                        n3 = 43;
                        n5 = 65;
                        graphics.setClip(18 + b2 * 52, 43, 37, 65);
                        this.sfx.drawImage(graphics, (byte)15, 18 + b2 * 52 + 18, this.barX[b2], 17);
                        // Past 60 a second copy anchored at the same y fills the gap left above
                        // the first.
                        if (this.barX[b2] > 60) {
                            this.sfx.drawImage(graphics, (byte)15, 18 + b2 * 52 + 18, this.barX[b2], 33);
                        }
                    }
                }
                graphics.setClip(0, 0, 176, 204);
                return;
            }
            case 7: {
                if (this.showingPrompt) {
                    this.sfx.drawImage(graphics, (byte)31, 55, 58, 20);
                    return;
                }
                this.drawStatus(graphics);
                this.drawBoard(graphics);
                return;
            }
            case 10: {
                if (this.showingPrompt) {
                    this.sfx.drawImage(graphics, (byte)29, 55, 58, 20);
                    return;
                }
                this.drawStatus(graphics);
                this.drawBoard(graphics);
                return;
            }
            case 11: {
                if (this.showingPrompt) {
                    this.sfx.drawImage(graphics, (byte)32, 55, 58, 20);
                    return;
                }
                this.drawStatus(graphics);
                this.drawBoard(graphics);
                return;
            }
            case 15: {
                this.drawBoard(graphics);
                return;
            }
            case 14: {
                this.drawStatus(graphics);
                fillBackground(graphics, 8933472);
                // Each slot row is 38 px apart from y 29; its label shows the multiplier the slot
                // pays, 100, 200 or 300.
                for (byte slot = 0; slot < 3; ++slot) {
                    final int rowY = 29 + slot * 38;
                    this.strings.current = 1;
                    this.strings.drawString(graphics, BitmapFont.encodeText("x " + (slot + 1) * 100), 118, rowY + (33 - this.strings.getAdvance(1) >> 1), 17);
                    // A stopped slot shows its face, a running slot shows the current tick, and an
                    // unstarted slot shows the blank sprite.
                    if (this.slots[slot] > 0) {
                        this.drawStars(graphics, this.slots[slot], 52, rowY);
                    }
                    else if (this.slots[slot] == 0) {
                        this.drawStars(graphics, this.tick + 1, 52, rowY);
                    }
                    else {
                        this.sfx.drawAligned(graphics, (byte)10, 52, rowY, 34, 32, 0, 116, 20);
                    }
                    // The frame marks the selected slot only while it is not running and the round
                    // is on.
                    if (slot == this.cursor - 1 && this.slots[slot] != 0 && !this.finished) {
                        graphics.setColor(16776960);
                        graphics.drawRect(50, rowY - 2, 35, 34);
                    }
                }
                return;
            }
            case 16: {
                if (this.showingPrompt) {
                    this.sfx.drawImage(graphics, (byte)33, 55, 58, 20);
                    return;
                }
                fillBackground(graphics, 3497109);
                this.strings.current = 1;
                this.strings.drawEntry(graphics, 63, 88, GameScreen.titleY, 17);
                // Options sit 40 px apart from y 31; the selected one gets a frame that vanishes
                // while busy, so it blinks after a choice.
                for (byte option = 0; option < 3; ++option) {
                    final int rowY = 31 + option * 40;
                    if (option == this.cursor - 1 && !this.busy) {
                        graphics.setColor(13144072);
                        graphics.fillRoundRect(14, rowY - 2, 148, 41, 25, 25);
                    }
                    graphics.setColor(10336);
                    graphics.fillRoundRect(16, rowY, 144, 37, 25, 25);
                    graphics.setClip(18, rowY + 4, 39, 28);
                    // Sprite 14 is a strip of 28 px frames; each option shows its own frame.
                    this.sfx.drawImage(graphics, (byte)14, 18, rowY + 4 - option * 28, 20);
                    graphics.setClip(0, 0, 176, 204);
                    this.strings.current = 1;
                    // Shift binds looser than minus, so this is (37 - lineHeight) / 2, centring
                    // one line in the 37 px box; with a line height of 12 it gives 12.
                    byte textY = (byte)(37 - this.strings.getLineHeight() >> 1);
                    switch (option) {
                        case 0: {
                            this.strings.drawEntry(graphics, 64, 66, rowY + textY, 20);
                            break;
                        }
                        case 1: {
                            this.strings.drawEntry(graphics, 65, 66, rowY + textY, 20);
                            break;
                        }
                        case 2: {
                            // Two lines are centred together: with a line height of 12, (37 - 24)
                            // / 2 = 6.
                            textY = (byte)(37 - this.strings.getLineHeight() * 2 >> 1);
                            this.strings.drawEntry(graphics, 94, 66, rowY + textY, 20);
                            this.strings.drawEntry(graphics, 66, 66, rowY + textY + this.strings.getLineHeight(), 20);
                            break;
                        }
                    }
                }
                return;
            }
            case 24: {
                if (this.textBox != null) {
                    this.textBox.draw(graphics);
                    return;
                }
                return;
            }
            case 4: {
                this.drawPrompt(graphics, this.state);
                return;
            }
            case 5: {
                this.drawPrompt(graphics, this.state);
                return;
            }
            case 6: {
                this.sfx.drawImage(graphics, (byte)25, 55, 58, 20);
                return;
            }
            case 23: {
                this.drawPrompt(graphics, 23);
                return;
            }
            case 8: {
                this.drawPrompt(graphics, this.state);
                return;
            }
            case 21:
            case 25: {
                this.sfx.drawImage(graphics, (byte)18, 55, 58, 20);
                return;
            }
            default: {
            }
        }
    }
    
    /**
     * Clears every per-round flag and pendingScore first, so each case sets only what differs. The
     * mode argument is rewritten for states 0..3 and becomes state at the end.
     */
    private void beginMode(int mode) {
        this.setOverlay(-1, 0, true);
        this.pendingScore = 0;
        this.bonusValue = 0;
        this.busy = false;
        this.finished = false;
        this.bonusPaused = false;
        this.showingBanner = false;
        this.showPanel = false;
        this.showingPrompt = false;
        this.panelY = 85;
        GameApp.app.canvas.frameCount = 0;
        switch (mode) {
            // Results 0..3 all start the card round 15 and differ only in the starting payout:
            // 100, 250, 500 or 750. pendingScore is set before resetBoard so that tally copies it.
            case 1: {
                this.pendingScore = 250;
                mode = 15;
                this.resetBoard(mode);
                this.showingBanner = true;
                this.setOverlay(53, 176, true);
                break;
            }
            case 2: {
                this.pendingScore = 500;
                mode = 15;
                this.resetBoard(mode);
                this.showingBanner = true;
                this.setOverlay(53, 176, true);
                break;
            }
            case 3: {
                this.pendingScore = 750;
                mode = 15;
                this.resetBoard(mode);
                this.showingBanner = true;
                this.setOverlay(53, 176, true);
                break;
            }
            case 0: {
                this.pendingScore = 100;
                mode = 15;
                this.resetBoard(mode);
                this.showingBanner = true;
                this.setOverlay(53, 176, true);
                break;
            }
            case 6: {
                // A second bonus result while one is still held gives a credit instead; either way
                // hasBonus ends up true.
                if (this.hasBonus) {
                    this.setOverlay(36, 176, true);
                    ++this.credits;
                    this.countSprite = BitmapFont.joinWithSeparator(BitmapFont.encodeText("" + this.credits), this.strings.getLabel(this.credits == 1 ? 28 : 27), (byte)5);
                }
                else {
                    this.setOverlay(38, 176, true);
                }
                this.hasBonus = true;
                this.panelY = 93;
                // Results that just grant something keep the wheel where it landed.
                this.wheel.savedOffset = this.wheel.offset;
                break;
            }
            case 4: {
                this.credits += 2;
                this.countSprite = BitmapFont.joinWithSeparator(BitmapFont.encodeText("" + this.credits), this.strings.getLabel(27), (byte)5);
                this.setOverlay(41, 176, true);
                this.panelY = 93;
                this.wheel.savedOffset = this.wheel.offset;
                break;
            }
            case 5: {
                this.credits += 3;
                this.countSprite = BitmapFont.joinWithSeparator(BitmapFont.encodeText("" + this.credits), this.strings.getLabel(27), (byte)5);
                this.setOverlay(42, 176, true);
                this.panelY = 93;
                this.wheel.savedOffset = this.wheel.offset;
                break;
            }
            case 8: {
                this.setOverlay(37, 176, true);
                this.panelY = 93;
                this.wheel.savedOffset = this.wheel.offset;
                break;
            }
            case 7: {
                this.resetBoard(mode);
                this.showingPrompt = true;
                this.setOverlay(58, 176, true);
                break;
            }
            case 10: {
                this.resetBoard(mode);
                this.showingPrompt = true;
                this.setOverlay(70, 176, true);
                break;
            }
            case 11: {
                this.resetBoard(mode);
                this.showingPrompt = true;
                this.setOverlay(72, 176, true);
                break;
            }
            case 12: {
                // The ladder starts on its bottom row with five rows to climb; frameDelay 90 slows
                // the side switching.
                this.round = 5;
                this.cursor = 1;
                this.mode = 0;
                GameApp.app.canvas.frameDelay = 90;
                this.showingPrompt = true;
                this.setOverlay(61, 176, true);
                break;
            }
            case 13: {
                this.round = 0;
                this.pendingScore = 0;
                this.awaitingDraw = true;
                this.showingBanner = true;
                this.setOverlay(44, 176, true);
                break;
            }
            case 14: {
                this.cursor = 1;
                this.tick = 0;
                this.round = 0;
                for (byte b = 0; b < 3; ++b) {
                    // Gives -1, -2, -3: all three slots start as not started.
                    this.slots[b] = (byte)(-1 * (b + 1));
                }
                this.showingBanner = true;
                this.setOverlay(62, 176, true);
                break;
            }
            case 16: {
                this.showingPrompt = true;
                this.setOverlay(67, 176, true);
                this.cursor = 1;
                this.wheel.savedOffset = this.wheel.offset;
                break;
            }
        }
        // From here state holds the mode, so the card results 0..3 leave the screen in state 15.
        this.state = mode;
        this.sfx.releasePlayer();
        this.sfx.playMusic((byte)10, false);
    }
    
    /**
     * Draws a new 3x3 symbol grid and restores each reel's speed 35, its rate divisor 1..3 and its
     * start offsets, then restarts the timer for the spin.
     */
    private void shuffleBars() {
        for (byte b = 0; b < 3; ++b) {
            for (byte b2 = 0; b2 < 3; ++b2) {
                this.gridValues[b][b2] = (byte)(Math.abs(GameApp.app.random.nextInt()) % 5);
            }
            this.barSpeed[b] = 35;
            this.barPhase[b] = b + 1;
            this.barOffsetY[b] = -18;
        }
        this.barX[0] = 13;
        this.barX[1] = 33;
        this.barX[2] = 43;
        GameApp.app.canvas.frameDelay = 20;
        GameApp.app.canvas.frameCount = 0;
    }
    
    private void setOverlay(final int overlayId, final int overlayX, final boolean resetFrame) {
        this.overlayId = overlayId;
        // An x of 176 starts the label at the right edge of the 176 px screen, from where update
        // scrolls it left.
        this.overlayX = overlayX;
    }
    
    /**
     * Called on each update once a round has finished. With a bonus outside state 15 it blinks the
     * label until frameCount 7 and then doubles pendingScore. It then blinks the pending amount
     * until frameCount 4, starts the counting music, moves points across one step per call, and
     * returns to the wheel once frameCount passes 13.
     */
    private void tallyRound() {
        GameApp.app.canvas.frameDelay = 150;
        if (this.hasBonus && GameApp.app.canvas.frameCount < 7 && this.pendingScore > 0 && this.state != 15) {
            this.bonusPaused = !this.bonusPaused;
            return;
        }
        if (this.hasBonus && GameApp.app.canvas.frameCount == 7 && this.pendingScore > 0 && this.state != 15) {
            this.hasBonus = false;
            this.bonusArmed = true;
            // Resetting frameCount after doubling restarts the phases below; a round won with 250
            // then banks 500.
            this.pendingScore *= 2;
            GameApp.app.canvas.frameCount = 0;
            return;
        }
        if (GameApp.app.canvas.frameCount < 4 && this.pendingScore > 0) {
            this.busy = !this.busy;
            return;
        }
        if (GameApp.app.canvas.frameCount == 4 && this.pendingScore > 0) {
            this.wheel.savedOffset = this.wheel.offset;
            this.sfx.playMusic((byte)4, true);
            this.setOverlay(33, 176, true);
            this.busy = false;
            if (this.bonusArmed) {
                this.bonusArmed = false;
            }
        }
        else {
            if (this.pendingScore > 0) {
                // State 15 banks 25 per step and the others 100, so 250 banks as 100, 100, 50.
                int n = 0;
                if (this.state == 15) {
                    n = 25;
                }
                else {
                    n = 100;
                }
                if (this.pendingScore >= n) {
                    this.pendingScore -= n;
                    this.score += n;
                }
                else {
                    this.score += this.pendingScore;
                    this.pendingScore = 0;
                }
                // Jumping frameCount to 5 keeps it past the start-up check at 4 when the amount
                // runs out.
                if (this.pendingScore <= 0) {
                    GameApp.app.canvas.frameCount = 5;
                }
                return;
            }
            // Reached with nothing left to bank, including a round that paid 0, which skips the
            // blinking and goes straight to the wait.
            this.sfx.releasePlayer();
            if (GameApp.app.canvas.frameCount > 13) {
                GameApp.app.canvas.frameDelay = 30;
                this.changeMode(20);
                this.setOverlay(-1, 0, true);
                this.finished = false;
            }
        }
    }
    
    /**
     * Reads only the middle row. Three equal non-1 symbols pay 1500, three 1s pay 2500, any two 1s
     * pay 1000 and a single 1 pays 500. For example [1, 3, 1] fails the first five checks except
     * the first-and-third one and pays 1000.
     */
    private int computeBonus() {
        if (this.gridValues[1][0] != 1 && this.gridValues[1][0] == this.gridValues[1][1] && this.gridValues[1][1] == this.gridValues[1][2]) {
            return 1500;
        }
        if (this.gridValues[1][0] == 1 && this.gridValues[1][0] == this.gridValues[1][1] && this.gridValues[1][1] == this.gridValues[1][2]) {
            return 2500;
        }
        if (this.gridValues[1][0] == 1 && this.gridValues[1][0] == this.gridValues[1][1]) {
            return 1000;
        }
        if (this.gridValues[1][1] == 1 && this.gridValues[1][1] == this.gridValues[1][2]) {
            return 1000;
        }
        if (this.gridValues[1][0] == 1 && this.gridValues[1][0] == this.gridValues[1][2]) {
            return 1000;
        }
        if (this.gridValues[1][0] == 1 || this.gridValues[1][1] == 1 || this.gridValues[1][2] == 1) {
            return 500;
        }
        return 0;
    }
    
    private void drawStatus(final Graphics graphics) {
        this.sfx.drawImage(graphics, (byte)19, 0, 158, 20);
        // Hidden while busy, which turns the toggling of busy into a blink of the amount.
        if (!this.busy) {
            this.strings.current = 0;
            this.strings.drawString(graphics, BitmapFont.encodeText("" + this.pendingScore), 27, 162, 3);
        }
        if (this.hasBonus && !this.bonusPaused) {
            this.strings.current = 1;
            this.strings.drawEntry(graphics, 31, 58, 162 + this.strings.getAdvance(1), 36);
        }
    }
    
    /**
     * Draws the slot frame at (n2, n3), then n pips placed as on a die face with offsets 3, 12 and
     * 22 in each direction; a value outside 1..6 gets the frame only.
     */
    private void drawStars(final Graphics graphics, final int n, final int n2, final int n3) {
        this.sfx.drawAligned(graphics, (byte)10, n2, n3, 34, 32, 0, 148, 20);
        switch (n) {
            case 1: {
                this.sfx.drawImage(graphics, (byte)23, n2 + 12, n3 + 12, 20);
                break;
            }
            case 2: {
                this.sfx.drawImage(graphics, (byte)23, n2 + 3, n3 + 3, 20);
                this.sfx.drawImage(graphics, (byte)23, n2 + 22, n3 + 20, 20);
                break;
            }
            case 3: {
                this.sfx.drawImage(graphics, (byte)23, n2 + 3, n3 + 3, 20);
                this.sfx.drawImage(graphics, (byte)23, n2 + 12, n3 + 12, 20);
                this.sfx.drawImage(graphics, (byte)23, n2 + 22, n3 + 20, 20);
                break;
            }
            case 4: {
                this.sfx.drawImage(graphics, (byte)23, n2 + 3, n3 + 3, 20);
                this.sfx.drawImage(graphics, (byte)23, n2 + 22, n3 + 3, 20);
                this.sfx.drawImage(graphics, (byte)23, n2 + 3, n3 + 20, 20);
                this.sfx.drawImage(graphics, (byte)23, n2 + 22, n3 + 20, 20);
                break;
            }
            case 5: {
                this.sfx.drawImage(graphics, (byte)23, n2 + 3, n3 + 3, 20);
                this.sfx.drawImage(graphics, (byte)23, n2 + 22, n3 + 3, 20);
                this.sfx.drawImage(graphics, (byte)23, n2 + 3, n3 + 20, 20);
                this.sfx.drawImage(graphics, (byte)23, n2 + 22, n3 + 20, 20);
                this.sfx.drawImage(graphics, (byte)23, n2 + 12, n3 + 12, 20);
                break;
            }
            case 6: {
                this.sfx.drawImage(graphics, (byte)23, n2 + 3, n3 + 3, 20);
                this.sfx.drawImage(graphics, (byte)23, n2 + 22, n3 + 3, 20);
                this.sfx.drawImage(graphics, (byte)23, n2 + 3, n3 + 20, 20);
                this.sfx.drawImage(graphics, (byte)23, n2 + 22, n3 + 20, 20);
                this.sfx.drawImage(graphics, (byte)23, n2 + 3, n3 + 12, 20);
                this.sfx.drawImage(graphics, (byte)23, n2 + 22, n3 + 12, 20);
                break;
            }
        }
    }
    
    /**
     * Outer frame, black border, then the given color inside.
     */
    private static void fillBackground(final Graphics graphics, final int color) {
        // The black border is 2 px wide on every side: 164x152 at (6, 3) against 160x148 at (8,
        // 5).
        graphics.setColor(5995988);
        graphics.fillRect(0, 0, 176, 158);
        graphics.setColor(0);
        graphics.fillRect(6, 3, 164, 152);
        graphics.setColor(color);
        graphics.fillRect(8, 5, 160, 148);
    }
    
    private void drawPrompt(final Graphics graphics, final int state) {
        // A black 66x61 box with a 64x59 fill 1 px inside; each state picks its own fill, image
        // and label pair.
        graphics.setColor(0);
        graphics.fillRect(55, 58, 66, 61);
        switch (state) {
            case 4: {
                graphics.setColor(3103378);
                graphics.fillRect(56, 59, 64, 59);
                this.sfx.drawImage(graphics, (byte)27, 88, 88, 3);
                this.strings.current = 1;
                this.strings.drawString(graphics, BitmapFont.encodeText("+1"), 87, 88, 3);
                this.strings.current = 0;
                this.strings.drawEntry(graphics, 32, 87, 59, 17);
                this.strings.drawEntry(graphics, 32, 87, 118, 33);
                break;
            }
            case 5: {
                graphics.setColor(3103378);
                graphics.fillRect(56, 59, 64, 59);
                this.sfx.drawImage(graphics, (byte)27, 88, 88, 3);
                this.strings.current = 1;
                this.strings.drawString(graphics, BitmapFont.encodeText("+2"), 87, 88, 3);
                this.strings.current = 0;
                this.strings.drawEntry(graphics, 32, 87, 59, 17);
                this.strings.drawEntry(graphics, 32, 87, 118, 33);
                break;
            }
            case 8: {
                graphics.setColor(3103378);
                graphics.fillRect(56, 59, 64, 59);
                this.sfx.drawImage(graphics, (byte)26, 88, 88, 3);
                this.strings.current = 0;
                this.strings.drawEntry(graphics, 34, 87, 59, 17);
                this.strings.drawEntry(graphics, 34, 87, 118, 33);
                break;
            }
            case 23: {
                graphics.setColor(10232595);
                graphics.fillRect(56, 59, 64, 59);
                this.sfx.drawImage(graphics, (byte)28, 88, 58, 17);
                break;
            }
            default: {
            }
        }
    }
    
    public final void resume() {
        // Restores the timer saved by pause, so a timed phase continues from where it stopped.
        GameApp.app.canvas.frameCount = this.savedTimer;
        GameScreen.paused = false;
        if (this.state == 21) {
            this.setSpinMusic(true);
            return;
        }
        // The counting music restarts only if the round was already banking, that is past the
        // bonus phase.
        if (this.finished && this.pendingScore > 0 && (!this.hasBonus || this.state == 15)) {
            this.sfx.playMusic((byte)4, true);
        }
    }
    
    public final void pause() {
        // Pausing is refused on the game-over and name entry screens and when already paused.
        if (GameScreen.paused || this.state == 24 || this.state == 23) {
            return;
        }
        this.savedTimer = GameApp.app.canvas.frameCount;
        GameScreen.paused = true;
        this.menuIndex = 0;
        if (this.state == 21) {
            this.setSpinMusic(false);
        }
        else if (this.finished) {
            this.sfx.stopMusic();
        }
    }
    
    /**
     * Writes, in this order: the continuable flag, the constant 20, score, credits, hasBonus,
     * state, the cards and pairCount, the wheel, the sound setting, 10 name and score pairs, then
     * 24 trophy kind and score pairs. load reads them back in the same order.
     */
    public final void save(final DataOutputStream dos) throws Exception {
        boolean collected = false;
        // A round counts as collected once the tally is far enough along, and its pendingScore is
        // added to score itself here so the saved score includes it.
        if (this.finished && this.state == 16) {
            collected = true;
        }
        else if (this.finished && (!this.hasBonus || this.state == 15) && GameApp.app.canvas.frameCount > 4) {
            collected = true;
        }
        if (collected) {
            this.score += this.pendingScore;
        }
        if (this.state != 24
                && this.state != 23) {
            GameSaver.initialized = true;
        }
        dos.writeBoolean(GameSaver.initialized);
        dos.writeInt(20);
        dos.writeInt(this.score);
        // During an uncollected round, or a screen not listed, one credit is added back to the
        // live count before writing, returning the credit state 25 took for the spin.
        if (this.state != 23 && this.state != 20 && this.state != 21 && !collected && this.state != 4 && this.state != 5 && this.state != 8 && this.state != 6) {
            ++this.credits;
        }
        dos.writeInt(this.credits);
        // A doubling in progress is written as a bonus still held.
        if (this.bonusArmed) {
            this.hasBonus = true;
        }
        dos.writeBoolean(this.hasBonus);
        dos.writeInt(this.state);
        this.saveBoard(dos);
        this.wheel.save(dos);
        dos.writeBoolean(this.sfx.soundEnabled);
        for (int i = 0; i < 10; ++i) {
            dos.writeUTF(this.highscoreNames[0][i]);
            dos.writeUTF(this.highscoreNames[1][i]);
        }
        for (int i = 0; i < 24; ++i) {
            dos.writeByte(this.trophyKinds[i]);
            dos.writeInt(this.trophyScores[i]);
        }
    }
    
    /**
     * When the flag is set, the first int read is the constant 20 written by save and is at once
     * replaced by the real state. Otherwise the session fields are read and dropped to keep the
     * stream aligned, and only settings, highscores and trophies are kept.
     */
    public final void load(final DataInputStream dis) throws Exception {
        GameSaver.initialized = dis.readBoolean();
        if (GameSaver.initialized) {
            this.state = dis.readInt();
            this.score = dis.readInt();
            this.credits = dis.readInt();
            this.hasBonus = dis.readBoolean();
            this.state = dis.readInt();
            this.loadBoard(dis, true);
            this.wheel.load(dis, true);
        }
        else {
            dis.readInt();
            dis.readInt();
            dis.readInt();
            dis.readBoolean();
            dis.readInt();
            this.loadBoard(dis, false);
            this.wheel.load(dis, false);
        }
        this.sfx.soundEnabled = dis.readBoolean();
        for (int i = 0; i < 10; ++i) {
            this.highscoreNames[0][i] = dis.readUTF();
            this.highscoreNames[1][i] = dis.readUTF();
        }
        for (int i = 0; i < 24; ++i) {
            this.trophyKinds[i] = dis.readByte();
            this.trophyScores[i] = dis.readInt();
        }
        this.setOverlay(9, 176, false);
    }
    
    /**
     * levelIndex 0..2 uses track 1, 3..6 track 2 and 7..9 track 3; stopping calls stopMusic in
     * each band.
     */
    public final void setSpinMusic(final boolean play) {
        if (play) {
            if (this.levelIndex < 3) {
                this.sfx.playMusic((byte)1, false);
            }
            else if (this.levelIndex < 7) {
                this.sfx.playMusic((byte)2, false);
            }
            else if (this.levelIndex < 10) {
                this.sfx.playMusic((byte)3, false);
            }
        }
        else if (this.levelIndex < 3) {
            this.sfx.stopMusic();
        }
        else if (this.levelIndex < 7) {
            this.sfx.stopMusic();
        }
        else if (this.levelIndex < 10) {
            this.sfx.stopMusic();
        }
    }
    
    /**
     * Sets state last, after the per-state setup; for 16, beginMode has already set it to the same
     * value.
     */
    private void changeMode(final int state) {
        switch (state) {
            case 16: {
                this.panelY = 85;
                this.beginMode(16);
                break;
            }
            case 20: {
                this.panelY = 93;
                // Returning to the wheel advances the level once and keeps the wheel where it
                // stands.
                this.wheel.savedOffset = this.wheel.offset;
                this.showPanel = true;
                this.advanceLevel();
                if (this.credits > 0) {
                    this.sfx.releasePlayer();
                    this.sfx.playMusic((byte)9, false);
                    break;
                }
                break;
            }
            case 23: {
                this.setOverlay(-1, 0, false);
                break;
            }
        }
        this.state = state;
    }
    
    /**
     * Walks the table from its last entry; an empty slot, or a score above the lowest entry,
     * qualifies. For example, with entry 9 at 4000 a score of 5000 qualifies at once.
     */
    private boolean isHighscore() {
        for (byte i = 9; i >= 0; --i) {
            if (this.highscoreNames[1][i] == null || "".equals(this.highscoreNames[1][i])) {
                return true;
            }
            final int intHigh = Integer.parseInt(this.highscoreNames[1][i]);
            if (this.score > intHigh) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Higher scores give lower levels. For example, 20000 picks one of 9, 10 or 11 at random,
     * 30000 gives 2 and 45000 gives 0.
     */
    private byte pickLevel() {
        int level = -1;
        if (this.score < 25000) {
            level = Math.abs(GameApp.app.random.nextInt()) % 3 + 9;
        }
        else if (this.score < 26999) {
            level = Math.abs(GameApp.app.random.nextInt()) % 3 + 6;
        }
        else if (this.score < 29999) {
            level = Math.abs(GameApp.app.random.nextInt()) % 3 + 3;
        }
        else if (this.score < 34999) {
            level = 2;
        }
        else if (this.score < 39999) {
            level = 1;
        }
        else if (this.score >= 40000) {
            level = 0;
        }
        return (byte) level;
    }
    
    /**
     * Inserts before the first entry whose score is at or below this one, moving the later entries
     * down and dropping the last. For example, with [9000, 5000, ...] a new 5000 goes to index 1,
     * ahead of the older 5000. An entry that fails to parse is cleared and counts as 0. The saver
     * runs whether or not the score was placed.
     */
    private void addHighscore(final String name) {
        for (int i = 0; i < 10; ++i) {
            int n;
            try {
                if (this.highscoreNames[1][i] == null || "".equals(this.highscoreNames[1][i])) {
                    n = 0;
                }
                else {
                    n = Integer.parseInt(this.highscoreNames[1][i]);
                }
            }
            catch (Exception ex) {
                this.highscoreNames[1][i] = "";
                this.highscoreNames[0][i] = "";
                n = 0;
            }
            if (this.score >= n) {
                for (byte b2 = 9; b2 > i; --b2) {
                    this.highscoreNames[1][b2] = this.highscoreNames[1][b2 - 1];
                    this.highscoreNames[0][b2] = this.highscoreNames[0][b2 - 1];
                }
                this.highscoreNames[1][i] = String.valueOf(this.score);
                this.highscoreNames[0][i] = name;
                GameApp.app.saver.save();
                return;
            }
        }
        GameApp.app.saver.save();
    }
    
    private void initBoards(final byte fresh) {
        // Dropped here because each tile round rebuilds its own board when it starts.
        this.tileValues = null;
        if (this.cardValues == null) {
            this.cardValues = new byte[16];
        }
        this.shuffleCards(fresh);
    }
    
    /**
     * Rebuilds the cards only when fresh is 0: values -1..-8, two of each, all face down,
     * shuffled by swapping from the end.
     */
    private void shuffleCards(final byte fresh) {
        // Also clears the picks and counters, and copies the current pendingScore into tally.
        this.resetBoard(15);
        if (fresh == 0) {
            this.pairCount = 0;
            for (byte b3 = 0; b3 < 16; ++b3) {
                // b3 / 2 pairs neighbours: indices 0 and 1 get -1, and 14 and 15 get -8.
                this.cardValues[b3] = (byte)(-1 * (b3 / 2 + 1));
            }
            // Each pass swaps the last unshuffled position, b4 - 1, with a random index below b4.
            for (byte b4 = 16; b4 > 0; --b4) {
                final byte b5 = (byte)(Math.abs(GameApp.app.random.nextInt()) % b4);
                final byte b6 = this.cardValues[b5];
                this.cardValues[b5] = this.cardValues[b4 - 1];
                this.cardValues[b4 - 1] = b6;
            }
        }
        this.revealed = false;
    }
    
    /**
     * Builds the state 7 board: b2 / 3 gives values -1..-5 three times each over tiles 0..14, and
     * tile 15 adds a fourth -1. The tiles are then shuffled in the same way as the cards.
     */
    private void shuffleRows() {
        this.previewStep = 0;
        if (this.tileValues == null) {
            this.tileValues = new byte[16];
        }
        for (byte b2 = 0; b2 < 15; ++b2) {
            this.tileValues[b2] = (byte)(-1 * (b2 / 3 + 1));
        }
        this.tileValues[15] = -1;
        for (byte b3 = 16; b3 > 0; --b3) {
            final byte b4 = (byte)(Math.abs(GameApp.app.random.nextInt()) % b3);
            final byte b5 = this.tileValues[b4];
            this.tileValues[b4] = this.tileValues[b3 - 1];
            this.tileValues[b3 - 1] = b5;
        }
    }
    
    /**
     * Builds the state 11 board: each tile holds its own number (tile 0 is -1, tile 15 is -16), so
     * paint can print numbers on hidden tiles, and one index is drawn as the winning tile.
     */
    private void initPairs() {
        if (this.tileValues == null) {
            this.tileValues = new byte[16];
        }
        for (byte b = 0; b < 16; ++b) {
            this.tileValues[b] = (byte)(-1 * (b + 1));
        }
        this.marked = (byte)(Math.abs(GameApp.app.random.nextInt()) % 16);
    }
    
    /**
     * Builds the state 10 board: values -1..-4 four times each, shuffled, and then the four -1
     * tiles are gathered into one line.
     */
    private void shuffleGrid() {
        if (this.tileValues == null) {
            this.tileValues = new byte[16];
        }
        for (byte b2 = 0; b2 < 16; ++b2) {
            this.tileValues[b2] = (byte)(-1 * (b2 / 4 + 1));
        }
        for (byte b3 = 16; b3 > 0; --b3) {
            final byte b4 = (byte)(Math.abs(GameApp.app.random.nextInt()) % b3);
            final byte b5 = this.tileValues[b4];
            this.tileValues[b4] = this.tileValues[b3 - 1];
            this.tileValues[b3 - 1] = b5;
        }
        final byte b6 = (byte)(Math.abs(GameApp.app.random.nextInt()) % 2);
        final byte b7 = (byte)(Math.abs(GameApp.app.random.nextInt()) % 4);
        // Move the -1 tiles out of one randomly chosen row or column
        if (b6 == 1) {
            // After this pass the whole row b7 holds -1. Each other value in it is swapped with a
            // -1 found outside the row, and with four -1 tiles there are always exactly as many
            // outside as the row needs. The column branch below does the same for column b7, so
            // the four 1-tiles the player must find always lie on one line.
            for (int i = b7 * 4; i < (b7 + 1) * 4; ++i) {
                if (this.tileValues[i] != -1) {
                    for (byte b8 = 0; b8 < 16; ++b8) {
                        if (this.tileValues[b8] == -1 && (b8 < b7 * 4 || b8 >= (b7 + 1) * 4)) {
                            final byte b9 = this.tileValues[b8];
                            this.tileValues[b8] = this.tileValues[i];
                            this.tileValues[i] = b9;
                            break;
                        }
                    }
                }
            }
        }
        else {
            for (byte b10 = b7; b10 < 16; b10 += 4) {
                if (this.tileValues[b10] != -1) {
                    for (byte b11 = 0; b11 < 16; ++b11) {
                        if (this.tileValues[b11] == -1 && b7 != b11 % 4) {
                            final byte b12 = this.tileValues[b11];
                            this.tileValues[b11] = this.tileValues[b10];
                            this.tileValues[b10] = b12;
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Clears the picks and counters shared by the board rounds; maxAttempts starts at 16, one per
     * tile. Only states 7, 10, 11 and 15 get extra setup.
     */
    private void resetBoard(final int state) {
        this.cursor = 0;
        this.mismatches = 0;
        this.attempts = 0;
        this.maxAttempts = 16;
        this.matchCount = 0;
        this.secondPick = -1;
        this.firstPick = -1;
        this.locked = false;
        this.revealed = false;
        this.tally = 0;
        switch (state) {
            case 7: {
                this.shuffleRows();
                return;
            }
            case 10: {
                this.shuffleGrid();
                return;
            }
            case 11: {
                this.initPairs();
                return;
            }
            case 15: {
                // tally keeps the round's starting payout for the end screen of the card round.
                this.tally = this.pendingScore;
                return;
            }
            default: {
                return;
            }
        }
    }
    
    private void drawBoard(final Graphics graphics) {
        byte b = 0;
        int n2 = 0;
        int n3 = 0;
        switch (this.state) {
            case 10: {
                fillBackground(graphics, 3777098);
                this.strings.current = 1;
                this.strings.drawEntry(graphics, 69, 88, GameScreen.titleY, 17);
                for (byte b2 = 0; b2 < 16; ++b2) {
                    // Grid cells are 38 px apart across and 30 px down from gridTop, so cell 5
                    // (row 1, column 1) sits at x 50, y gridTop + 30.
                    final int n4 = 12 + b2 % 4 * 38;
                    final int n5 = GameScreen.gridTop + b2 / 4 * 30;
                    byte b3;
                    // After a win the first `attempts` hidden tiles are drawn as paid, each
                    // showing 150; n2 counts how many have been drawn.
                    if (this.matchCount == 4 && this.tileValues[b2] < 0 && n2 < this.attempts) {
                        b3 = 0;
                    }
                    else if (this.tileValues[b2] < 0) {
                        b3 = 0;
                    }
                    else {
                        b3 = this.tileValues[b2];
                    }
                    this.sfx.drawAligned(graphics, (byte)10, n4, n5, 37, 29, 74, b3 * 29, 20);
                    if (this.matchCount == 4 && this.tileValues[b2] < 0 && n2 < this.attempts) {
                        ++n2;
                        graphics.setColor(9489470);
                        graphics.fillRect(n4 + 3, n5 + 3, 28, 21);
                        this.strings.drawString(graphics, BitmapFont.encodeText("150"), n4 + 18, n5 + 13, 3);
                    }
                }
                if (this.cursor != -1) {
                    final int n4 = 12 + this.cursor % 4 * 38;
                    final int n5 = GameScreen.gridTop + this.cursor / 4 * 30;
                    graphics.setColor(16776960);
                    graphics.drawRect(n4 - 1, n5 - 1, 37, 29);
                    return;
                }
                return;
            }
            case 7: {
                fillBackground(graphics, 3497109);
                this.strings.current = 1;
                this.strings.drawEntry(graphics, 57, 88, GameScreen.titleY, 17);
                for (byte b4 = 0; b4 < 16; ++b4) {
                    final int x = 12 + b4 % 4 * 38;
                    final int y2 = GameScreen.gridTop + b4 / 4 * 30;
                    // Hidden tiles use a background by row (row 0, rows 1 and 2, row 3), and
                    // revealed tiles use a fourth.
                    if (this.tileValues[b4] < 0) {
                        if (b4 / 4 == 0) {
                            b = 0;
                        }
                        else if (b4 / 4 == 1 || b4 / 4 == 2) {
                            b = 1;
                        }
                        else if (b4 / 4 == 3) {
                            b = 2;
                        }
                    }
                    else {
                        b = 3;
                    }
                    this.sfx.drawAligned(graphics, (byte)10, x, y2, 37, 29, 0, b * 29, 20);
                    // A revealed tile shows its symbol, except that the matched pair is hidden
                    // while locked is true; locked toggles in updateMode, so the pair flashes.
                    if (this.tileValues[b4] > 0 && (this.secondPick == -1 || (b4 != this.secondPick && b4 != this.firstPick) || !this.locked)) {
                        final byte b5 = (byte)(this.tileValues[b4] - 1);
                        this.sfx.drawAligned(graphics, (byte)10, x + 18 + 3, y2 + 7, 37, 14, 157, b5 * 14, 17);
                    }
                }
                if (this.cursor != -1) {
                    final int x2 = 12 + this.cursor % 4 * 38;
                    final int n6 = GameScreen.gridTop + this.cursor / 4 * 30;
                    // During a flip the cursor cell shows animation frame previewStep instead of
                    // the yellow frame.
                    if (this.previewing) {
                        this.sfx.drawAligned(graphics, (byte)10, x2, n6, 37, 29, 38, this.previewStep * 29, 20);
                        return;
                    }
                    graphics.setColor(16776960);
                    graphics.drawRect(x2 - 1, n6 - 1, 37, 29);
                    return;
                }
                return;
            }
            case 11: {
                fillBackground(graphics, 16227639);
                this.strings.current = 1;
                this.strings.drawEntry(graphics, 71, 88, GameScreen.titleY, 17);
                for (byte b6 = 0; b6 < 16; ++b6) {
                    final int x = 12 + b6 % 4 * 38;
                    final int y = GameScreen.gridTop + b6 / 4 * 30;
                    int n7;
                    // After the win, n3 counts the first `attempts` hidden tiles, each drawn as
                    // paid with 100.
                    if (this.firstPick != -1 && this.tileValues[b6] < 0 && n3 < this.attempts) {
                        n7 = 2;
                    }
                    else if (this.tileValues[b6] < 0) {
                        n7 = 2;
                    }
                    else if (b6 >= this.marked && b6 <= this.marked) {
                        n7 = 1;
                    }
                    else {
                        n7 = 0;
                    }
                    this.sfx.drawAligned(graphics, (byte)10, x, y, 37, 29, 37, 87 + n7 * 29, 20);
                    if (this.firstPick != -1 && this.tileValues[b6] < 0 && n3 < this.attempts) {
                        ++n3;
                        this.strings.drawString(graphics, BitmapFont.encodeText("100"), x + 17, y + 13, 3);
                    }
                    else if (this.tileValues[b6] < 0) {
                        this.strings.drawString(graphics, BitmapFont.encodeText("" + (b6 + 1)), x + 17, y + 13, 3);
                    }
                    else if (b6 < this.marked) {
                        this.strings.drawLines(graphics, this.strings.getWrappedLines(73, 37, 1), x + 17, y + 13, 3, -3);
                    }
                    else if (b6 > this.marked) {
                        this.strings.drawLines(graphics, this.strings.getWrappedLines(74, 37, 1), x + 17, y + 13, 3, -3);
                    }
                }
                if (this.cursor != -1) {
                    final int x = 12 + this.cursor % 4 * 38;
                    final int y = GameScreen.gridTop + this.cursor / 4 * 30;
                    graphics.setColor(16776960);
                    graphics.drawRect(x - 1, y - 1, 36, 29);
                    return;
                }
                return;
            }
            case 15: {
                fillBackground(graphics, 3497109);
                if (this.finished) {
                    // A round ended by the special pair shows its image; otherwise the ring and
                    // the tally number are drawn.
                    if (this.revealed) {
                        this.sfx.drawImage(graphics, (byte)17, 88, 79, 3);
                        this.strings.current = 1;
                        this.strings.drawEntry(graphics, 32, 88, 15, 17);
                        this.strings.drawEntry(graphics, 32, 88, 143, 33);
                        return;
                    }
                    for (byte b7 = 0; b7 < 11; ++b7) {
                        this.sfx.drawAligned(graphics, (byte)10, LayoutTables.ringCoords[0][b7], LayoutTables.ringCoords[1][b7], 29, 28, 74, 145, 20);
                    }
                    this.drawText(graphics, 2, "" + this.tally, 88, 61, 17);
                    return;
                }
                else {
                    this.strings.current = 1;
                    this.strings.drawEntry(graphics, 52, 88, GameScreen.titleY, 17);
                    for (byte b8 = 0; b8 < 16; ++b8) {
                        final int x3 = 12 + b8 % 4 * 38;
                        final int y3 = GameScreen.gridTop + b8 / 4 * 30;
                        // Face-down cards share one back; face-up cards draw their symbol from
                        // rows 16 px tall, value 1 at the top.
                        if (this.cardValues[b8] < 0) {
                            this.sfx.drawAligned(graphics, (byte)10, x3, y3, 37, 29, 134, 157, 20);
                        }
                        else {
                            this.sfx.drawAligned(graphics, (byte)10, x3, y3, 37, 29, 134, 128, 20);
                            this.sfx.drawAligned(graphics, (byte)10, x3 + 6, y3 + 6, 23, 16, 134, 16 * (this.cardValues[b8] - 1), 20);
                        }
                    }
                    if (this.cursor != -1) {
                        final int x3 = 12 + this.cursor % 4 * 38;
                        final int y = GameScreen.gridTop + this.cursor / 4 * 30;
                        graphics.setColor(16776960);
                        graphics.drawRect(x3 - 1, y - 1, 37, 29);
                        return;
                    }
                    return;
                }
            }
            default: {
                return;
            }
        }
    }
    
    /**
     * Font 2 uses 23x35 glyphs with 1 px spacing from sheet x 111. The anchor bits follow the MIDP
     * Graphics constants: 8 shifts left by the full width, 1 by half, 2 centres vertically and 32
     * aligns to the bottom. For example "750" at x 88 with anchor 17 starts at 88 - 72 / 2 = 52.
     */
    private void drawText(final Graphics graphics, final int font, final String s, int x, int y, final int anchor) {
        int glyph = 0;
        int width = 0;
        int height = 0;
        int sheetX = 0;
        if (font == 2) {
            sheetX = 111;
            width = 23;
            height = 35;
        }
        if ((anchor & 0x8) == 0x8) {
            x -= s.length() * (width + 1);
        }
        else if ((anchor & 0x1) == 0x1) {
            x -= s.length() * (width + 1) >> 1;
        }
        if ((anchor & 0x2) == 0x2) {
            y -= height >> 1;
        }
        else if ((anchor & 0x20) == 0x20) {
            y -= height;
        }
        for (int i = 0; i < s.length(); ++i) {
            // glyph starts at -1 and each fall-through case adds one, so a character with no case
            // keeps -1.
            glyph = -1;
            // Digit glyph row: 0, 1, 2, 5, 7
            switch (s.charAt(i)) {
                case '7': {
                    ++glyph;
                }
                case '5': {
                    ++glyph;
                }
                case '2': {
                    ++glyph;
                }
                case '1': {
                    ++glyph;
                }
                case '0': {
                    ++glyph;
                    break;
                }
            }
            // The glyph picks a 35 px row, so '7' (glyph 4) is read from sheet y 140.
            this.sfx.drawAligned(graphics, (byte)10, x, y, width, height, sheetX, glyph * height, 20);
            x += width + 1;
        }
    }
    
    /**
     * Input is refused while a pick is being judged, after a win, or during a flip animation. Keys
     * 0 and 4 move by 4, a whole grid row, and keys 1 and 3 move by 1, running across row ends;
     * every move stays within 0..15.
     */
    private void moveCursor(final int key) {
        if (this.finished) {
            return;
        }
        if (this.state == 15 && this.secondPick != -1) {
            return;
        }
        if (this.state == 11 && this.firstPick != -1) {
            return;
        }
        if (this.state == 10 && this.matchCount == 4) {
            return;
        }
        if (this.state == 7 && this.secondPick != -1) {
            return;
        }
        if (this.previewing) {
            return;
        }
        switch (key) {
            case 0: {
                if (this.cursor - 4 >= 0) {
                    this.cursor -= 4;
                    break;
                }
                break;
            }
            case 3: {
                if (this.cursor + 1 < 16) {
                    ++this.cursor;
                    break;
                }
                break;
            }
            case 4: {
                if (this.cursor + 4 < 16) {
                    this.cursor += 4;
                    break;
                }
                break;
            }
            case 1: {
                if (this.cursor - 1 >= 0) {
                    --this.cursor;
                    break;
                }
                break;
            }
            case 2: {
                switch (this.state) {
                    case 7: {
                        // Only a hidden tile can be chosen; the flip itself completes in
                        // updateMode once the animation ends.
                        if (this.tileValues[this.cursor] > 0) {
                            return;
                        }
                        this.sfx.releasePlayer();
                        this.previewing = true;
                        this.previewStep = 0;
                        break;
                    }
                    case 15: {
                        if (this.cardValues[this.cursor] > 0) {
                            return;
                        }
                        // The first card turns face up; the second turns face up too, locks input
                        // with cursor -1 and restarts the timer, and updateMode judges the pair
                        // after 15 steps.
                        if (this.firstPick == -1) {
                            this.firstPick = (byte)this.cursor;
                            this.cardValues[this.cursor] *= -1;
                            this.sfx.releasePlayer();
                            this.sfx.playMusic((byte)11, false);
                            break;
                        }
                        if (this.firstPick != -1) {
                            this.secondPick = (byte)this.cursor;
                            this.cardValues[this.cursor] *= -1;
                            this.cursor = -1;
                            GameApp.app.canvas.frameCount = 0;
                            this.showPanel = false;
                            if (this.cardValues[this.firstPick] == this.cardValues[this.secondPick]) {
                                this.sfx.releasePlayer();
                                this.sfx.playMusic((byte)8, false);
                                this.setOverlay(-1, 0, true);
                                break;
                            }
                            this.sfx.releasePlayer();
                            this.sfx.playMusic((byte)11, false);
                        }
                        break;
                    }
                    case 10: {
                        if (this.tileValues[this.cursor] > 0) {
                            return;
                        }
                        // Each reveal uses up one of the 16 tiles in maxAttempts; finding the
                        // fourth 1 wins and locks the board.
                        this.tileValues[this.cursor] *= -1;
                        --this.maxAttempts;
                        this.sfx.releasePlayer();
                        if (this.tileValues[this.cursor] == 1) {
                            ++this.matchCount;
                            if (this.matchCount == 4) {
                                this.cursor = -1;
                                this.showPanel = false;
                                this.setOverlay(-1, 0, true);
                                GameApp.app.canvas.frameCount = 0;
                                this.sfx.playMusic((byte)8, false);
                                this.startTime = System.currentTimeMillis();
                            }
                            else {
                                this.sfx.playMusic((byte)7, false);
                            }
                        }
                        else {
                            this.sfx.playMusic((byte)11, false);
                        }
                        GameApp.app.canvas.frameCount = 0;
                        break;
                    }
                    case 11: {
                        if (this.tileValues[this.cursor] > 0) {
                            return;
                        }
                        this.tileValues[this.cursor] *= -1;
                        --this.maxAttempts;
                        this.sfx.releasePlayer();
                        // Revealing the winning tile ends the search; maxAttempts then equals the
                        // tiles still hidden, which the bonus ticks pay.
                        if (this.cursor == this.marked) {
                            this.firstPick = (byte)this.cursor;
                            this.cursor = -1;
                            this.showPanel = false;
                            this.setOverlay(-1, 0, true);
                            GameApp.app.canvas.frameCount = 0;
                            this.sfx.playMusic((byte)8, false);
                            this.startTime = System.currentTimeMillis();
                        }
                        else {
                            this.sfx.playMusic((byte)11, false);
                        }
                        GameApp.app.canvas.frameCount = 0;
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Runs the timed part of the board rounds after handleKey has made a move; a finished round is
     * handed to tallyRound.
     */
    private void updateMode() {
        switch (this.state) {
            case 7: {
                if (this.finished) {
                    this.tallyRound();
                    return;
                }
                if (this.previewing) {
                    // previewStep rises on even steps and the tile flips once it passes 2.
                    if (GameApp.app.canvas.frameCount % 2 == 0) {
                        ++this.previewStep;
                    }
                    if (this.previewStep > 2) {
                        this.tileValues[this.cursor] *= -1;
                        this.firstPick = (byte)this.cursor;
                        this.previewing = false;
                        // A match means another tile already face up shows the same value; the
                        // payout comes from levelScores, so matching two 3s adds 1250.
                        if (this.findMatch()) {
                            this.cursor = -1;
                            this.locked = true;
                            this.sfx.playMusic((byte)8, false);
                        	this.pendingScore += this.levelScores[this.tileValues[this.firstPick] - 1];  
                            GameApp.app.canvas.frameCount = 0;
                            this.showPanel = false;
                            this.setOverlay(-1, 0, true);
                        }
                        else {
                            this.sfx.playMusic((byte)11, false);
                        }
                        return;
                    }
                    return;
                }
                else if (this.firstPick != -1 && this.secondPick != -1) {
                    // The matched pair flashes for 6 steps, then the round ends.
                    if (GameApp.app.canvas.frameCount < 6) {
                        this.locked = !this.locked;
                        return;
                    }
                    this.locked = false;
                    this.finished = true;
                    GameApp.app.canvas.frameCount = 0;
                    return;
                }
                else {
                    return;
                }
            }
            case 15: {
                if (this.finished) {
                    this.tallyRound();
                    return;
                }
                // A wrong pair turns face down again and the cursor returns to the second card;
                // the eighth miss returns to the wheel without banking.
                if (this.secondPick != -1 && GameApp.app.canvas.frameCount > 15) {
                    if (this.cardValues[this.firstPick] != this.cardValues[this.secondPick]) {
                        this.cardValues[this.firstPick] *= -1;
                        this.cardValues[this.secondPick] *= -1;
                        this.cursor = this.secondPick;
                        this.secondPick = -1;
                        this.firstPick = -1;
                        this.showPanel = true;
                        ++this.mismatches;
                        if (this.mismatches < 8) {
                            return;
                        }
                        this.secondPick = -1;
                        this.firstPick = -1;
                        this.changeMode(20);
                        return;
                    }
                    else {
                        // A right pair ends this round. Value 2 is the special pair: it banks
                        // nothing and, unless it was the last pair, adds 2 credits. Clearing all
                        // 16 cards deals a new deck and opens the choice screen.
                        this.pairCount += 2;
                        this.finished = true;
                        if (this.cardValues[this.firstPick] == 2) {
                            if (this.pairCount != 16) {
                                this.credits += 2;
                                this.countSprite = BitmapFont.joinWithSeparator(BitmapFont.encodeText("" + this.credits), this.strings.getLabel(27), (byte)5);
                            }
                            this.pendingScore = 0;
                            this.revealed = true;
                        }
                        if (this.pairCount == 16) {
                            this.shuffleCards((byte)0);
                            this.pendingScore = 0;
                            this.changeMode(16);
                        }
                        this.secondPick = -1;
                        this.firstPick = -1;
                        GameApp.app.canvas.frameCount = 0;
                        return;
                    }
                }
                else {
                    return;
                }
            }
            case 10: {
                if (this.finished) {
                    this.tallyRound();
                    return;
                }
                // After a win, every fourth step once 2000 ms have passed pays 150 for one more
                // hidden tile. For example, finding the four 1s in 9 reveals leaves 7 hidden,
                // paying 7 * 150 = 1050 before the round ends.
                if (this.matchCount == 4 && GameApp.app.canvas.frameCount % 4 == 0 && GameApp.app.canvas.frameCount > 8 && System.currentTimeMillis() - this.startTime > 2000L) {
                    ++this.attempts;
                    if (this.attempts > this.maxAttempts) {
                        this.finished = true;
                        GameApp.app.canvas.frameCount = 0;
                        return;
                    }
                    this.sfx.stopMusic();
                    this.sfx.playMusic((byte)12, false);
                    this.pendingScore += 150;
                    return;
                }
                return;
            }
            case 11: {
                if (this.finished) {
                    this.tallyRound();
                    return;
                }
                // Same as state 10, with 100 per hidden tile on every third step: winning on the
                // 5th reveal leaves 11 tiles and pays 1100.
                if (this.firstPick != -1 && GameApp.app.canvas.frameCount % 3 == 0 && GameApp.app.canvas.frameCount > 8 && System.currentTimeMillis() - this.startTime > 2000L) {
                    ++this.attempts;
                    if (this.attempts > this.maxAttempts) {
                        this.finished = true;
                        this.startTime = 0L;
                        GameApp.app.canvas.frameCount = 0;
                        return;
                    }
                    this.sfx.stopMusic();
                    this.sfx.playMusic((byte)12, false);
                    this.pendingScore += 100;
                    return;
                }
            }
            default: {
            }
        }
    }
    
    /**
     * Looks for another tile holding the same value as the first pick; since that tile was just
     * turned positive, only a tile already face up can match.
     */
    private boolean findMatch() {
        if (this.firstPick == -1) {
            return false;
        }
        for (byte b = 0; b < 16; ++b) {
            if (b != this.firstPick && this.tileValues[b] == this.tileValues[this.firstPick]) {
                this.secondPick = b;
                return true;
            }
        }
        return false;
    }
    
    private void saveBoard(final DataOutputStream dos) throws Exception {
        // A card pick still open during the card round is turned face down in the live array
        // before writing, so the saved board holds no half-open pair.
        if (this.state == 15 && (!this.finished || GameApp.app.canvas.frameCount <= 4)) {
            if (this.firstPick != -1 && this.secondPick != -1) {
                this.cardValues[this.firstPick] *= -1;
                this.cardValues[this.secondPick] *= -1;
            }
            else if (this.firstPick != -1) {
                this.cardValues[this.firstPick] *= -1;
            }
        }
        for (int i = 0; i < 16; ++i) {
            dos.writeInt(this.cardValues[i]);
        }
        dos.writeInt(this.pairCount);
    }
    
    /**
     * With restore false the same 17 ints are read and dropped to keep the stream aligned.
     */
    private void loadBoard(final DataInputStream dataInputStream, final boolean restore) throws Exception {
        if (restore) {
            for (byte b2 = 0; b2 < 16; ++b2) {
                this.cardValues[b2] = (byte)dataInputStream.readInt();
            }
            this.pairCount = (byte)dataInputStream.readInt();
            return;
        }
        for (byte b3 = 0; b3 < 16; ++b3) {
            dataInputStream.readInt();
        }
        dataInputStream.readInt();
    }
    
    // Turns every hidden card face up except the first hidden pair.
    public final void revealAllButOnePair() {
        // Finds the first face-down card and its partner, then turns every other face-down card
        // up, leaving one hidden pair of the 16 cards; pairCount 14 counts the rest as matched.
        byte index1 = -1;
        byte index2 = -1;
        byte i;
        for (i = 0; index1 == -1 && i < 16; ++i) {
            if (this.cardValues[i] < 0) {
                index1 = i;
            }
        }
        if (i == 16) {
            return;
        }
        for (byte j = 0; index2 == -1 && j < 16; ++j) {
            if (this.cardValues[j] < 0 && j != index1 && this.cardValues[j] == this.cardValues[index1]) {
                index2 = j;
            }
        }
        for (byte k = 0; k < 16; ++k) {
            if (k != index1 && k != index2 && this.cardValues[k] < 0) {
                this.cardValues[k] *= -1;
            }
        }
        this.pairCount = 14;
    }
}
