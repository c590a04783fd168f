/*
 * Runs a game's front end as a stack of numbered screens whose top entry, read with peek(0),
 * selects the setup, key, tick and paint branches, while push, pop and replaceTop move between
 * screens. Asset stages load in sequence: onCreate starts stage 0, and onStageLoaded chains to
 * stage 1, splash screens 1, 2, 51 and 54, screen 52 (stage 2) and then screen 3, which loads
 * stage 3 and opens whatever nextScreen names. Starting a match goes through screen 50, which
 * loads stage 4 and ends on screen 4, where startGame fills the shared players array and
 * LevelBoard before play on screen 5. Static fields such as timer, selectedIndex, rankIndex and
 * the high-score arrays carry values between these handlers, and saveState writes fields in
 * exactly the order loadState reads them back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Screen-stack driven game shell. Numbered screens are built in onValueChanged, get keys in
 * onKeyReleased, advance timers in onTick and are drawn in onPaint. Settings, progress and
 * the high-score table are persisted through saveState and loadState.
 */
public final class StarWars_BFTR extends MainMidlet {
    /**
     * Track id last taken from getResult(2) and played on the main menu, after a sound toggle and
     * after a settings reset.
     */
    public static int soundId = 0;
    /**
     * Drawn one character at a time by drawPanel, where each '|' starts a new line instead of
     * being drawn.
     */
    public String helpText = "在游戏中你可以使用导|航键或是2、8、4、|6来实现上、下、左、|右的移动，1、3、7、|9来实现左上、右上、|左下、右下的移动。|中间键和5键为确定键。|右软键暂停。";
    /**
     * drawPanel uses its height as the line step and the width of one character as the fixed
     * advance, and screen 2's paint uses its height to extend the filled area.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Base spacing unit for every layout here: 2 on most screens and 1 on tier 0.
     */
    public static byte padding;
    /**
     * Static so the static drawTiledImage can reach it; it supplies stage texts (getStageText),
     * images (getItem) and track ids (getResult).
     */
    public static GameAssetLoader strings;
    /**
     * Renderer 2 on screens taller than 160 pixels and renderer 0 otherwise; it sizes menu rows.
     */
    public TextRenderer menuFont;
    /**
     * Renderer 0, used for all plain text and measuring; its color field is changed for the fade
     * effects and reset afterwards.
     */
    public TextRenderer metrics;
    public Menu menu = new Menu();
    public static LevelBoard game;
    /**
     * Name-entry dialog with an editable item 1 and a fixed-text item 2, laid out once in onCreate
     * and used on screen 40.
     */
    public static ItemMenu dialog = new ItemMenu();
    public GameAi player;
    public GameAi otherPlayer;
    /**
     * Indexed by player number rather than by role: startGame stores the human's GameAi at
     * playerSide and a fresh opponent at the other index, and onTick updates both.
     */
    public static GameAi[] players = new GameAi[2];
    /**
     * Scrolling text for screens 35 and 54.
     */
    public static TextWrapper infoPanel = new TextWrapper();
    /**
     * Briefing text for screen 36, paged by movePanel.
     */
    public static TextWrapper messagePanel = new TextWrapper();
    /**
     * Text for the list screens 27, 28 and 30 to 33, laid out by layoutListPanel.
     */
    public static TextWrapper listPanel = new TextWrapper();
    public static TextWrapper dialogPanel = new TextWrapper();
    /**
     * Size class from 0 to 6 set in onCreate; the code shown only tests for tier 0, which gets a
     * shorter name field and a different name-entry header.
     */
    public int screenTier;
    /**
     * Splash countdown on screens 1, 2 and 51. Screen 54 instead counts it upward from -3000.
     */
    public static int timer;
    /**
     * -1 until a play option is picked; 0 for a custom game, 1 for the option leading to screen
     * 49, 2 for the level campaign.
     */
    public byte mode = -1;
    /**
     * 0 for the intro briefing, 1 to 16 for campaign levels and 101 to 104 for custom maps;
     * startScenario receives it.
     */
    public static int selectedIndex;
    /**
     * 36 when the confirm menu's first item was chosen and 37 for the second or the back key;
     * onStackChanged reads it after screen 37 closes.
     */
    public int confirmAnswer = -1;
    /**
     * Winning total from resolveRound; it is also the full length of both tally bars in
     * drawScoreBar.
     */
    public int lastScore = 0;
    /**
     * Slot in the five-entry high-score table the last win earned, or -1 when it earned none.
     */
    public static int rankIndex = -1;
    public static byte status = 0;
    public static String message = "";
    /**
     * Characters from index 160 onward of the last message, drawn right after message.
     */
    public static String overflowMessage = "";
    /**
     * Phase counter for scrollMessage: a positive value is a hold before or after scrolling, and
     * zero or less means scrolling.
     */
    public static int messageTimer = 2000;
    public static boolean messageScrolls = false;
    public static boolean messageSticky = false;
    public static int messageY = 0;
    /**
     * Countdown for the current step of the tally (screen 17) and high-score (screen 41)
     * animations.
     */
    public int stepTimer;
    /**
     * Step of those animations; odd steps last 4000 and even steps 1000 time units, as onTick sets
     * them.
     */
    public int stage;
    /**
     * Per-player amount counted up during the current odd tally step; it is folded into
     * bonusDisplay when the next step begins.
     */
    public static int[] scoreDisplay = new int[2];
    /**
     * Per-player sum of the tally steps already finished, so scoreDisplay plus bonusDisplay is the
     * total on show.
     */
    public static int[] bonusDisplay = new int[2];
    /**
     * Number of high-score rows animated by screen 41, set to 5 there; drawHighScores switches to
     * its longer layout only for 10.
     */
    public int entryCount;
    /**
     * True when no locale could be read or the locale matched no known prefix; stage 0's load then
     * offers screen 42 unless a locale was saved.
     */
    public static boolean localeAuto = false;
    /**
     * Screen that loader stage 3 opens when it completes, by way of screen 3.
     */
    public int nextScreen = -1;
    /**
     * Next hint to show, or -1 when hints are off; advanceMessage moves it forward one step at a
     * time.
     */
    public int hintStep = -1;
    /**
     * Horizontal shift of the message strip in 16.16 fixed point, so the shift in pixels is
     * scrollOffset >> 16.
     */
    public int scrollOffset;
    /**
     * Text laid out into dialogPanel when screen 43 opens.
     */
    public String pendingText;
    public boolean interrupted = false;
    /**
     * Width of the tally box on screen 17, starting at 116, or 94 on tier 0, and widened to fit
     * the result labels.
     */
    public int tallyBoxWidth;
    public int flashTimer = 0;
    /**
     * First int of the saved record; loadState falls back to resetGame when it differs from the
     * value resetGame writes.
     */
    public static int saveMagic;
    /**
     * Stage index chosen on screen 42, or -1 when none has been chosen; it is saved with the other
     * settings.
     */
    public static int savedLocale = -1;
    public static boolean soundOn = false;
    public boolean musicOn = true;
    /**
     * Number of campaign levels won in order. It grows when the level won is rank + 1, is saved as
     * one byte, and sets how many levels screen 20 lists.
     */
    public static int rank = 0;
    /**
     * Kept highest first: handleDialogKey shifts lower entries down before inserting, and
     * resetGame fills 10000 down to 6000.
     */
    public static int[] highScores = new int[5];
    public static String[] highNames = new String[5];
    public String playerName = "";
    public String nameBuffer = "";
    public String lastName = "";
    /**
     * Side the human plays, 0 or 1; it is chosen on screen 22 and is also set by campaign
     * briefings.
     */
    public int playerSide = 0;
    /**
     * Map option from 0 to 3; setup menus show text 57 plus this value.
     */
    public int mapChoice = 0;
    /**
     * Opponent option, 0 or 1; setup menus show text 61 plus this value.
     */
    public int aiSpeed = 0;

    /**
     * Builds fonts, screen class, saved settings, language and dialog layout, then starts loader
     * stage 0, which leads the boot chain on through onStageLoaded.
     */
    public void onCreate() {
        this.strings = new GameAssetLoader(canvas);
        this.strings.skipFailedImages = true;
        this.metrics = canvas.getRenderer(0);
        // Taller screens get the larger menu font.
        if (renderer.getHeight() > 160) {
            this.menuFont = canvas.getRenderer(2);
        } else {
            this.menuFont = canvas.getRenderer(0);
        }
        this.padding = 2;
        this.tallyBoxWidth = 116;
        // The exact 220 by 138 check comes first because that height alone would give tier 2. For
        // example, a 176 by 208 screen fails the 312 and 208 tests and passes the 156-and-132
        // test, so it gets tier 3.
        if (renderer.getHeight() == 138 && renderer.getWidth() == 220) {
            this.screenTier = 6;
        } else if (renderer.getHeight() > 312) {
            this.screenTier = 5;
        } else if (renderer.getHeight() > 208) {
            this.screenTier = 4;
        } else if (renderer.getHeight() > 156 && renderer.getWidth() > 132) {
            this.screenTier = 3;
        } else if (renderer.getHeight() > 110) {
            this.screenTier = 2;
        } else if (renderer.getHeight() > 83) {
            this.screenTier = 1;
        } else {
            this.screenTier = 0;
            this.padding = 1;
            this.tallyBoxWidth = 94;
        }
        // Saved settings are read before stage 0 starts loading, so savedLocale can be applied
        // below.
        this.loadState(loadData());
        canvas.startLoader(this.strings, 0);
        renderer.setClipRect(0, 0, renderer.getWidth(), renderer.getHeight());
        renderer.setBackground(16777215);
        this.game = new LevelBoard(this);
        // A saved language is applied first, but a readable device locale below sets the stage
        // again whenever more than one stage exists.
        if (this.savedLocale != -1) {
            this.strings.setStage(this.savedLocale);
        }
        // An application property Force-Locale takes precedence over the system locale.
        String locale = this.getAppProperty("Force-Locale");
        if (locale == null) {
            locale = System.getProperty("microedition.locale");
        }
        if (locale != null) {
            // Prefix mapping: en or ae gives stage 0, fr or cf stage 1, it stage 2, de stage 3, es
            // or xl stage 4; any other prefix gives stage 0 and sets localeAuto so the player may
            // choose.
            if (this.strings.getStageCount() > 1) {
                this.localeAuto = false;
                if (!locale.startsWith("en") && !locale.startsWith("ae")) {
                    if (!locale.startsWith("fr") && !locale.startsWith("cf")) {
                        if (locale.startsWith("it")) {
                            this.strings.setStage(2);
                        } else if (locale.startsWith("de")) {
                            this.strings.setStage(3);
                        } else if (!locale.startsWith("es") && !locale.startsWith("xl")) {
                            this.strings.setStage(0);
                            this.localeAuto = true;
                        } else {
                            this.strings.setStage(4);
                        }
                    } else {
                        this.strings.setStage(1);
                    }
                } else {
                    this.strings.setStage(0);
                }
            } else {
                this.strings.setStage(0);
                this.localeAuto = false;
            }
        } else {
            // With no locale at all the current stage is kept and the player may be asked to
            // choose.
            this.localeAuto = true;
        }
        this.menu.highlightColor = ScreenPainter.rgb(123, 225, 255);
        this.menu.textColor = ScreenPainter.rgb(255, 255, 255);
        this.menu.selectedTextColor = ScreenPainter.rgb(32, 32, 32);
        this.menu.scrollTrackColor = this.menu.highlightColor;
        this.menu.scrollThumbColor = this.menu.textColor;
        // Item 1 is an editable field 8 or 10 characters wide and item 2 is a fixed label sized to
        // text 8.
        this.dialog.init(2, this.metrics, renderer, canvas);
        this.dialog.addItem(1, this.screenTier == 0 ? 8 : 10, true);
        this.dialog.addItem(2, this.strings.getStageText(8).length(), false);
        // Dialog width is the larger of the name field (character width times 8 or 10, plus two
        // spacings and two paddings) and the width of header text 63; both items are placed from
        // this centred width.
        int dialogWidth = Math.max(this.metrics.getCharWidth() * (this.screenTier == 0 ? 8 : 10) + (this.dialog.getSpacing() << 1) + (this.padding << 1), this.metrics.getTextWidth(this.strings.getStageText(63)));
        // Vertical step between dialog rows. The block is centred as if it were five text rows
        // tall, item 1 sits one step below its top and item 2 two steps below.
        int rowOffset = this.padding * 3 + this.metrics.getTotalHeight() + this.dialog.getSpacing();
        this.dialog.findItemById(1).setPosition((renderer.getWidth() - dialogWidth >> 1) + this.padding + this.dialog.getSpacing(), (renderer.getHeight() - 5 * (this.metrics.getTotalHeight() + this.padding) >> 1) + rowOffset);
        this.dialog.findItemById(1).setRange(4, this.screenTier == 0 ? 8 : 10);
        this.dialog.findItemById(2).setText(this.strings.getStageText(8));
        this.dialog.findItemById(2).drawEachChar = false;
        this.dialog.findItemById(2).setPosition((renderer.getWidth() - dialogWidth >> 1) + this.padding + this.dialog.getSpacing(), (renderer.getHeight() - 5 * (this.metrics.getTotalHeight() + this.padding) >> 1) + (rowOffset + rowOffset));
        this.dialog.dimColor = ScreenPainter.rgb(123, 225, 255);
        this.dialog.textColor = ScreenPainter.rgb(255, 255, 255);
        this.dialog.backColor = ScreenPainter.rgb(32, 32, 32);
        this.infoPanel.scrollTrackColor = this.menu.scrollTrackColor;
        this.infoPanel.scrollThumbColor = this.menu.scrollThumbColor;
        this.infoPanel.indent = 10;
        // The message panel fills the screen below a one-line header strip and has no scroll bar.
        this.messagePanel.setBounds(this.padding, this.metrics.getTotalHeight() + this.padding * 3, renderer.getWidth() - (this.padding << 1) - 2, renderer.getHeight() - (this.metrics.getTotalHeight() + (this.padding << 2)));
        this.messagePanel.scrollBarWidth = 0;
        this.player = null;
    }
    
    public void onShow() {
    }
    
    /**
     * Leaving while in play or loading play marks interrupted, so the next tick, repaint or load
     * completion on those screens goes to screen 6 first.
     */
    public void onHide() {
        switch (this.peek(0)) {
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 50: {
                this.interrupted = true;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    public void onResume() {
        renderer.setClipRect(0, 0, renderer.getWidth(), renderer.getHeight());
        // Starts the 1000 countdown that onTick uses to repaint the whole screen once.
        this.flashTimer = 1000;
    }
    
    /**
     * Picks a bottom-line help text for the new top screen. Only screen 21 produces text; screens
     * 5, 7 and 8 leave any running hint in place; any other screen clears the message unless a
     * hint sequence is active.
     */
    private void updateMessage() {
        String text = "";
        switch (this.peek(0)) {
            case 5:
            case 8: {
                text = "";
                break;
            }
            // Help line for the highlighted option. In mode 1 the menu has no side row, so
            // rows after the first map one text id further on and keep the same help as in the
            // full menu.
            case 21: {
                if (this.menu.getSelectedIndex() == this.menu.itemCount - 1) {
                    text = this.strings.getStageText(79);
                    break;
                }
                if (this.mode == 1 && this.menu.getSelectedIndex() > 0) {
                    text = this.strings.getStageText(75 + this.menu.getSelectedIndex() + 1);
                    break;
                }
                text = this.strings.getStageText(75 + this.menu.getSelectedIndex());
                break;
            }
            case 7: {
                text = "";
                break;
            }
            default: {
                if (this.hintStep == -1) {
                    this.message = "";
                    break;
                }
                break;
            }
        }
        if (text.length() > 0) {
            this.messageTimer = 2000;
            this.showMessage(text, false, true);
            this.messageScrolls = (this.metrics.getTextWidth(text) > renderer.getWidth());
        }
    }
    
    public void showMessage(String message, boolean topAligned, boolean sticky) {
        // Top-aligned messages start one padding below the top; others sit in a strip of one text
        // line plus two paddings at the bottom.
        this.messageY = (topAligned ? this.padding : (renderer.getHeight() - (this.padding << 1) - this.metrics.getTotalHeight()));
        int maxChars = 160;
        // Long texts are split at 160 characters. For example, a 200-character text becomes
        // message with characters 0 to 159 and overflowMessage with 160 to 199, which onPaint
        // draws one after the other.
        if (message.length() < maxChars) {
            this.message = message;
            this.overflowMessage = "";
        } else {
            this.message = message.substring(0, maxChars);
            this.overflowMessage = message.substring(maxChars, message.length());
            System.out.println(this.message);
            System.out.println(this.overflowMessage);
        }
        this.messageSticky = sticky;
        // An empty text keeps the old timer and offset; a non-empty one starts a fresh 2000 hold
        // from offset 0.
        if (message.length() > 0) {
            this.messageTimer = 2000;
            this.messageScrolls = (this.metrics.getTextWidth(message) > renderer.getWidth());
            this.scrollOffset = 0;
        }
        // Limits repainting to the message strip.
        renderer.setClipRect(0, this.messageY, renderer.getWidth(), (this.padding << 1) + this.metrics.getTotalHeight());
    }
    
    /**
     * Runs a hold, scroll, hold cycle for texts wider than the screen. A message starts with a
     * 2000 hold; at zero it scrolls left until its right end fits, then holds at 4000. When that
     * hold falls through 2000, a sticky message jumps back to offset 0 for another cycle and any
     * other message is cleared.
     */
    public void scrollMessage(int delta) {
        if (this.message.length() + this.overflowMessage.length() > 0 && this.messageScrolls) {
            if (this.messageTimer > 0) {
                if (this.messageTimer > 2000 && this.messageTimer - delta <= 2000) {
                    if (this.messageSticky) {
                        this.scrollOffset = 0;
                    } else {
                        this.messageTimer = 0;
                        this.message = "";
                    }
                    renderer.setClipRect(0, this.messageY, renderer.getWidth(), (this.padding << 1) + this.metrics.getTotalHeight());
                }
                this.messageTimer -= delta;
            } else {
                // scroll offset is kept in 16.16 fixed point
                if ((this.scrollOffset >> 16) + this.metrics.getTextWidth(this.message) + this.metrics.getTextWidth(this.overflowMessage) + this.padding > renderer.getWidth()) {
                    // 1638400 is 25 << 16, so the strip moves 25 pixels per 1000 time units; a
                    // delta of 40 shifts it by 65536, one pixel.
                    this.scrollOffset -= delta * 1638400 / 1000;
                } else {
                    this.messageTimer = 4000;
                }
                renderer.setClipRect(0, this.messageY, renderer.getWidth(), (this.padding << 1) + this.metrics.getTotalHeight());
            }
        }
    }
    
    /**
     * Shows hint number hintStep only when the caller's step matches, then moves to the next
     * step, so hints appear strictly in sequence. While hintStep is -1 no call shown here
     * matches, because every caller passes a positive step.
     */
    public void advanceMessage(int expected) {
        if (expected == this.hintStep) {
            // Step 8 shows an empty hint, and steps after 8 read one text lower. Step 7 reads text
            // 96, step 8 reads none and step 9 reads 97.
            if (this.hintStep == 8) {
                this.showMessage("", true, true);
            } else {
                this.showMessage(this.strings.getStageText(89 + this.hintStep - ((this.hintStep > 8) ? 1 : 0)), true, true);
            }
            ++this.hintStep;
        }
    }
    
    /**
     * Menu height for itemCount rows of menuFont height plus 2, capped so the menu leaves room for
     * one text line, four paddings and 4 pixels. With a 14-pixel font, 5 rows give 80.
     */
    public int menuHeight(int itemCount) {
        return Math.min((this.menuFont.getTotalHeight() + 2) * itemCount, renderer.getHeight() - (this.metrics.getTotalHeight() + (this.padding << 2) + 4));
    }
    
    /**
     * Called when screen value becomes the top; it builds that screen's menu or panel, soft-key
     * labels, timers or loader. Clearing the clip to the whole screen first makes the new screen
     * repaint fully, and updateMessage runs last so the help line matches the new menu.
     */
    public void onValueChanged(int value, int previous) {
        renderer.setClipRect(0, 0, renderer.getWidth(), renderer.getHeight());
        switch (value) {
            case 51:
            case 2: {
                StarWars_BFTR.timer = 2000;
                break;
            }
            case 1: {
                canvas.setLabels(null, null);
                StarWars_BFTR.timer = 2000;
                break;
            }
            case 3: {
                canvas.setLabels("", "");
                // Stage 4 is freed before stage 3 loads; stage 3's completion opens nextScreen.
                this.strings.unloadStage(4);
                canvas.startLoader(this.strings, 3);
                break;
            }
            // Outside mode 1 a new game is started, with playerSide, 0 or 1, passed as the human's
            // player index. Then play begins on screen 5.
            case 4: {
                if (this.mode != 1) {
                    this.startGame(this.playerSide, this.nextRandom(2), false);
                }
                this.replaceTop(5);
                break;
            }
            case 5: {
                if (this.interrupted) {
                    // A pending interruption turns the return to play into the pause menu.
                    this.replaceTop(6);
                    break;
                }
                if (this.mode == 1) {
                    canvas.setLabels(this.strings.getStageText(118), this.strings.getStageText(124));
                    break;
                }
                canvas.setLabels(this.strings.getStageText(118), this.strings.getStageText(126));
                break;
            }
            case 6: {
                this.buildOptionsMenu();
                canvas.setLabels(this.strings.getStageText(118), this.strings.getStageText(120));
                break;
            }
            case 7: {
                canvas.setLabels(this.strings.getStageText(118), this.strings.getStageText(120));
                break;
            }
            case 8: {
                // The action menu always holds items 73, 69, 40 and 120. On a cell the player owns
                // with kind 2 it also holds 72, plus 71 while reserve is below 50 and 70 while
                // reserve is above 0. For example, with reserve 0 that gives 4 + 1 + 1 = 6 items.
                boolean canRecruit = false;
                boolean canDeploy = false;
                int itemCount = 4;
                boolean onCommander = this.game.getOwner(this.player.getCursorX(), this.player.getCursorY()) == this.player.player && this.game.getKind(this.player.getCursorX(), this.player.getCursorY()) == 2;
                if (onCommander) {
                    ++itemCount;
                    canRecruit = (this.game.reserve[this.player.player] < 50);
                    canDeploy = (this.game.reserve[this.player.player] > 0);
                    if (canRecruit) {
                        ++itemCount;
                    }
                    if (canDeploy) {
                        ++itemCount;
                    }
                }
                // Height is capped to leave room for a header strip and the top message strip.
                this.menu.initialize(itemCount, this.menuFont, 0, 0, -1, Math.min((this.menuFont.getTotalHeight() + 2) * itemCount, renderer.getHeight() - (this.metrics.getTotalHeight() + (this.padding << 1)) - (this.metrics.getTotalHeight() + (this.padding << 3) + 4)), renderer);
                this.menu.addItem(this.strings.getStageText(73), 73, null);
                this.menu.addItem(this.strings.getStageText(69), 69, null);
                this.menu.addItem(this.strings.getStageText(40), 40, null);
                if (onCommander) {
                    if (canRecruit) {
                        this.menu.addItem(this.strings.getStageText(71), 71, null);
                    }
                    this.menu.addItem(this.strings.getStageText(72), 72, null);
                    if (canDeploy) {
                        this.menu.addItem(this.strings.getStageText(70), 70, null);
                    }
                }
                this.menu.addItem(this.strings.getStageText(120), 120, null);
                this.menu.alignment = 0;
                this.fitMenuWidth(this.menu, 38 + this.player.player);
                this.menu.center();
                // The menu is centred horizontally but pinned below two text lines and eight
                // paddings, clear of the top hint line.
                this.menu.originY = (this.metrics.getTotalHeight() << 1) + (this.padding << 3);
                canvas.setLabels(this.strings.getStageText(118), this.strings.getStageText(120));
                break;
            }
            case 9: {
                canvas.setLabels("", "");
                this.player.toggleZoom();
                break;
            }
            case 10: {
                canvas.setLabels(this.strings.getStageText(119), this.strings.getStageText(120));
                // Music starts only if the canvas reports ready and music is on.
                if (canvas.isReady() && this.musicOn) {
                    canvas.playTrack(this.strings.getResult(0));
                }
                this.player.startRound();
                break;
            }
            case 17: {
                canvas.setLabels(this.strings.getStageText(119), this.strings.getStageText(120));
                this.message = "";
                this.advanceMessage(15);
                this.stepTimer = 500;
                this.stage = 0;
                // Both tallies restart from zero before the count-up.
                for (int playerIndex = 0; playerIndex < 2; ++playerIndex) {
                    StarWars_BFTR.scoreDisplay[playerIndex] = 0;
                    StarWars_BFTR.bonusDisplay[playerIndex] = 0;
                }
                renderer.setClipRect(0, 0, renderer.getWidth(), renderer.getHeight());
                // In the campaign no tally runs. Winning the level just after the highest won
                // (currentLevel equal to rank + 1) raises rank, which is saved at once, and
                // reaching 16 plays track 2 when sound is on.
                if (this.mode == 2) {
                    if (this.game.winner == this.player.player && this.game.currentLevel == StarWars_BFTR.rank + 1) {
                        ++StarWars_BFTR.rank;
                        if (StarWars_BFTR.rank == 16 && StarWars_BFTR.soundOn) {
                            canvas.playTrack(this.strings.getResult(2));
                        }
                        this.saveData(this.saveState());
                    }
                    break;
                }
                // Outside the campaign the round is scored before the tally animation shows it.
                this.resolveRound();
                break;
            }
            case 18: {
                int itemCount = 5;
                this.menu.initialize(itemCount, this.menuFont, 0, 0, -1, this.menuHeight(itemCount), renderer);
                this.menu.addItem(this.strings.getStageText(5), 5, null);
                this.menu.addItem(this.strings.getStageText(7), 7, null);
                this.menu.addItem(this.strings.getStageText(17), 17, null);
                this.menu.addItem(this.strings.getStageText(6), 6, null);
                this.menu.addItem(this.strings.getStageText(12), 12, null);
                this.menu.alignment = 0;
                this.fitMenuWidth(this.menu, 4);
                // The main menu sits in the lower right corner, one padding and one pixel above
                // the bottom edge.
                this.menu.setPosition(renderer.getWidth() - this.menu.width - (this.padding << 1), renderer.getHeight() - this.menu.height - this.padding - 1);
                if (canvas.isReady() && StarWars_BFTR.soundOn) {
                    StarWars_BFTR.soundId = this.strings.getResult(2);
                    canvas.playTrack(StarWars_BFTR.soundId);
                }
                canvas.setLabels(this.strings.getStageText(118), this.strings.getStageText(122));
                break;
            }
            case 19: {
                int itemCount = 2;
                this.menu.initialize(itemCount, this.menuFont, 0, 0, -1, this.menuHeight(itemCount), renderer);
                this.menu.addItem(this.strings.getStageText(10), 10, null);
                this.menu.addItem(this.strings.getStageText(11), 11, null);
                this.menu.alignment = 0;
                this.fitMenuWidth(this.menu, 5);
                this.menu.setPosition(renderer.getWidth() - this.menu.width - (this.padding << 1), renderer.getHeight() - this.menu.height - (this.padding << 1));
                canvas.setLabels(this.strings.getStageText(118), this.strings.getStageText(120));
                break;
            }
            case 20: {
                // Item 0 is the intro briefing and is followed by levels 1 up to min(rows, 16), so
                // more levels appear as rank grows. Level items have ids 1 to 16 equal to their
                // level, and the two groups of eight are numbered 1 to 8 within each group.
                int rows = Math.min(StarWars_BFTR.rank + 2, 17);
                this.menu.initialize(rows, this.menuFont, 0, 0, -1, this.menuHeight(Math.min(rows, 5)), renderer);
                this.menu.addItem(this.strings.getStageText(9), 0, null);
                int itemIndex = 0;
                while (itemIndex < Math.min(rows, 16)) {
                    if (itemIndex < 8) {
                        this.menu.addItem(new StringBuffer().append("帝").append(itemIndex + 1).append(":").append(this.strings.getStageText(127 + itemIndex)).toString(), itemIndex + 1, null);
                    } else {
                        this.menu.addItem(new StringBuffer().append("共").append(itemIndex - 7).append(":").append(this.strings.getStageText(127 + itemIndex)).toString(), itemIndex + 1, null);
                    }
                    ++itemIndex;
                }
                this.menu.alignment = 0;
                this.fitMenuWidth(this.menu, 10);
                this.menu.center();
                // Reopening the list highlights the last chosen level or the intro.
                this.menu.setSelectedIndex(StarWars_BFTR.selectedIndex);
                canvas.setLabels(this.strings.getStageText(118), this.strings.getStageText(120));
                break;
            }
            case 21: {
                // Each row's id is its base text id plus the current choice, so the id both labels
                // the row and tells onKeyReleased which sub-menu to open; mode 1 leaves out the
                // side row.
                int itemCount = (this.mode == 1) ? 3 : 4;
                this.menu.initialize(itemCount, this.menuFont, 0, 0, -1, Math.min((this.menuFont.getTotalHeight() + 2) * itemCount, renderer.getHeight() - ((this.metrics.getTotalHeight() << 1) + this.padding * 6 + 4)), renderer);
                this.menu.addItem(this.strings.getStageText(88), 88, null);
                if (this.mode != 1) {
                    this.menu.addItem(this.strings.getStageText(38 + this.playerSide), 38 + this.playerSide, null);
                }
                this.menu.addItem(this.strings.getStageText(57 + this.mapChoice), 57 + this.mapChoice, null);
                this.menu.addItem(this.strings.getStageText(61 + this.aiSpeed), 61 + this.aiSpeed, null);
                this.menu.alignment = 0;
                this.fitMenuWidth(this.menu, 83);
                this.menu.setPosition(renderer.getWidth() - this.menu.width - (this.padding << 1), renderer.getHeight() - this.menu.height - this.padding * 3 - 1 - this.metrics.getTotalHeight());
                canvas.setLabels(this.strings.getStageText(118), this.strings.getStageText(120));
                break;
            }
            case 22:
            case 23:
            case 24: {
                // Side, map and opponent sub-menus use each option's text id as its item id, and
                // the key handler subtracts the base id to get the choice.
                switch (value) {
                    case 22: {
                        int itemCount = 2;
                        this.menu.initialize(itemCount, this.menuFont, 0, 0, -1, this.menuHeight(itemCount), renderer);
                        this.menu.addItem(this.strings.getStageText(38), 38, null);
                        this.menu.addItem(this.strings.getStageText(39), 39, null);
                        this.fitMenuWidth(this.menu, 84);
                        break;
                    }
                    case 23: {
                        int itemCount = 4;
                        this.menu.initialize(itemCount, this.menuFont, 0, 0, -1, this.menuHeight(itemCount), renderer);
                        for (int itemIndex = 0; itemIndex < 4; ++itemIndex) {
                            this.menu.addItem(this.strings.getStageText(57 + itemIndex), 57 + itemIndex, null);
                        }
                        this.fitMenuWidth(this.menu, 85);
                        break;
                    }
                    case 24: {
                        int itemCount = 2;
                        this.menu.initialize(itemCount, this.menuFont, 0, 0, -1, this.menuHeight(itemCount), renderer);
                        this.menu.addItem(this.strings.getStageText(61), 61, null);
                        this.menu.addItem(this.strings.getStageText(62), 62, null);
                        this.fitMenuWidth(this.menu, 86);
                        break;
                    }
                }
                this.menu.alignment = 0;
                this.menu.setPosition(renderer.getWidth() - this.menu.width - (this.padding << 1), renderer.getHeight() - this.menu.height - (this.padding << 1));
                canvas.setLabels(this.strings.getStageText(118), this.strings.getStageText(120));
                break;
            }
            case 26: {
                int itemCount = 4;
                this.menu.initialize(itemCount, this.menuFont, 0, 0, -1, this.menuHeight(itemCount), renderer);
                this.menu.addItem(this.strings.getStageText(20), 20, null);
                this.menu.addItem(this.strings.getStageText(21), 21, null);
                this.menu.addItem(this.strings.getStageText(221), 221, null);
                this.menu.addItem(this.strings.getStageText(22), 22, null);
                this.menu.alignment = 0;
                this.fitMenuWidth(this.menu, 6);
                this.menu.setPosition(renderer.getWidth() - this.menu.width - (this.padding << 1), renderer.getHeight() - this.menu.height - (this.padding << 1));
                canvas.setLabels(this.strings.getStageText(118), this.strings.getStageText(120));
                break;
            }
            case 27: {
                // List screens take their body text from these text ids; screens 30 to 33 also
                // pass an icon so the header grows to its height.
                this.layoutListPanel(27, null);
                canvas.setLabels("", this.strings.getStageText(120));
                break;
            }
            case 28: {
                this.layoutListPanel(179, null);
                canvas.setLabels("", this.strings.getStageText(120));
                break;
            }
            case 29: {
                int itemCount = 4;
                this.menu.initialize(itemCount, this.menuFont, 0, 0, -1, this.menuHeight(itemCount), renderer);
                this.menu.addItem(this.strings.getStageText(23), 23, null);
                this.menu.addItem(this.strings.getStageText(24), 24, null);
                this.menu.addItem(this.strings.getStageText(25), 25, null);
                this.menu.addItem(this.strings.getStageText(26), 26, null);
                this.menu.alignment = 0;
                this.fitMenuWidth(this.menu, 22);
                this.menu.setPosition(renderer.getWidth() - this.menu.width - (this.padding << 1), renderer.getHeight() - this.menu.height - this.padding - 1);
                canvas.setLabels(this.strings.getStageText(118), this.strings.getStageText(120));
                break;
            }
            case 30: {
                this.layoutListPanel(28, this.strings.getItem(13));
                canvas.setLabels("", this.strings.getStageText(120));
                break;
            }
            case 31: {
                this.layoutListPanel(29, this.strings.getItem(13));
                canvas.setLabels("", this.strings.getStageText(120));
                break;
            }
            case 32: {
                this.layoutListPanel(30, this.strings.getItem(10));
                canvas.setLabels("", this.strings.getStageText(120));
                break;
            }
            case 33: {
                this.layoutListPanel(31, this.strings.getItem(23));
                canvas.setLabels("", this.strings.getStageText(120));
                break;
            }
            case 34: {
                this.buildSoundMenu();
                canvas.setLabels(this.strings.getStageText(118), this.strings.getStageText(120));
                break;
            }
            case 35: {
                canvas.setLabels("", this.strings.getStageText(120));
                // The help panel is 10 pixels narrower than the message panel, leaving room for
                // its scroll bar.
                this.infoPanel.setBounds(this.padding, this.metrics.getTotalHeight() + this.padding * 3, renderer.getWidth() - 10 - (this.padding << 1) - 2, renderer.getHeight() - (this.metrics.getTotalHeight() + (this.padding << 2)));
                this.infoPanel.layout(this.strings.getStageText(3), this.metrics, renderer);
                this.infoPanel.reset();
                break;
            }
            case 36: {
                // Index 0 shows intro text 32 as the human on side 0. Level n reads text 180 + n -
                // 1, so level 3 reads text 182.
                if (this.selectedIndex == 0) {
                    this.playerSide = 0;
                    this.messagePanel.layout(this.strings.getStageText(32), this.metrics, renderer);
                } else {
                    // Levels 1 to 8 set playerSide 1, and every other index, 0 included, sets 0.
                    this.playerSide = ((this.selectedIndex <= 8) ? 1 : 0);
                    this.messagePanel.layout(this.strings.getStageText(180 + this.selectedIndex - 1), this.metrics, renderer);
                }
                this.messagePanel.scrollOffset = 0;
                this.updatePageLabels(this.messagePanel);
                break;
            }
            case 37: {
                this.buildConfirmMenu();
                canvas.setLabels(this.strings.getStageText(118), this.strings.getStageText(120));
                break;
            }
            case 40: {
                this.dialog.setSelected(0);
                // The name field is prefilled with the last name entered.
                this.dialog.findItemById(1).setText(this.lastName);
                canvas.setLabels(this.strings.getStageText(118), this.strings.getStageText(125));
                break;
            }
            case 41: {
                // The high-score animation starts at step 0 with a 500 countdown and five entries.
                this.stepTimer = 500;
                this.stage = 0;
                this.entryCount = 5;
                canvas.setLabels(this.strings.getStageText(119), this.strings.getStageText(120));
                break;
            }
            case 42: {
                // On becoming top this screen selects stage 0, refits item 2's box to text 8 plus
                // 2 pixels and pops itself at once.
                StarWars_BFTR.savedLocale = 0;
                this.strings.setStage(StarWars_BFTR.savedLocale);
                this.dialog.findItemById(2).boxWidth = this.metrics.getTextWidth(this.strings.getStageText(8)) + 2;
                this.dialog.findItemById(2).setText(this.strings.getStageText(8));
                this.pop();
                break;
            }
            case 43: {
                // The dialog panel takes the middle three quarters of the width, starting at one
                // eighth, and is centred vertically from its line count. On a 176-pixel screen it
                // starts at x 22 and is 132 wide.
                this.dialogPanel.setBounds(renderer.getWidth() >> 3, 0, renderer.getWidth() - (renderer.getWidth() >> 2), renderer.getHeight());
                this.dialogPanel.layout(this.pendingText, this.metrics, renderer);
                this.dialogPanel.y = renderer.getHeight() - this.dialogPanel.lineCount * this.metrics.getTotalHeight() >> 1;
                break;
            }
            // Frees stages 0 and 3 before loading stage 4. That load ends in onStageLoaded with
            // screen 4, which starts the game.
            case 50: {
                canvas.setLabels("", "");
                this.strings.unloadStage(0);
                this.strings.unloadStage(3);
                canvas.startLoader(this.strings, 4);
                break;
            }
            case 52: {
                canvas.setLabels("", "");
                // Loader stage 2 ends in onStageLoaded, which opens the main menu through screen
                // 3.
                canvas.startLoader(this.strings, 2);
                break;
            }
            case 54: {
                this.strings.unloadStage(1);
                // onTick counts this timer up and advances the panel after it passes 1000, so
                // starting at -3000 holds the first page for 4000 time units.
                StarWars_BFTR.timer = -3000;
                canvas.setLabels(this.strings.getStageText(119), this.strings.getStageText(122));
                this.infoPanel.setBounds(this.padding, this.padding, renderer.getWidth() - 10 - (this.padding << 1) - 2, renderer.getHeight() - (this.padding << 1));
                this.infoPanel.layout(this.strings.getStageText(107), this.metrics, renderer);
                this.infoPanel.reset();
                break;
            }
            case 56: {
                canvas.setLabels("", this.strings.getStageText(120));
                break;
            }
        }
        this.updateMessage();
    }
    
    public void buildConfirmMenu() {
        // Two rows exactly; the alignment value 2 is only passed to Menu here.
        this.menu.initialize(2, this.menuFont, 0, 0, -1, this.menuFont.getTotalHeight() + 2 << 1, renderer);
        this.menu.addItem(this.strings.getStageText(36), 36, null);
        this.menu.addItem(this.strings.getStageText(37), 37, null);
        this.menu.alignment = 2;
        this.fitMenuWidth(this.menu, 56);
        // The width is then set to exactly the width of text 56, replacing whatever fitMenuWidth
        // chose, and the menu is centred with room for that header.
        this.menu.width = this.metrics.getTextWidth(this.strings.getStageText(56));
        this.menu.setPosition(renderer.getWidth() - this.menu.width >> 1, renderer.getHeight() - this.menu.height + this.metrics.getTotalHeight() + (this.padding << 1) >> 1);
    }
    
    /**
     * Scores both sides as score*100 + bonus*300 + kills*400 + hits*1000 after giving the winner,
     * if any, hits 1. For example, 5, 2, 1 and 1 give 500 + 600 + 400 + 1000 = 2500.
     */
    public void resolveRound() {
        if (this.game.winner >= 0) {
            this.game.hits[this.game.winner] = 1;
        }
        final int total0 = this.game.score[0] * 100 + this.game.bonus[0] * 300 + this.game.kills[0] * 400 + this.game.hits[0] * 1000;
        final int total1 = this.game.score[1] * 100 + this.game.bonus[1] * 300 + this.game.kills[1] * 400 + this.game.hits[1] * 1000;
        // On equal totals the side with hits 1 wins, and side 1 when neither has it.
        if (total0 == total1) {
            this.game.winner = ((this.game.hits[0] == 1) ? 0 : 1);
            this.lastScore = total0;
        } else {
            this.game.winner = ((total0 > total1) ? 0 : 1);
            this.lastScore = Math.max(total0, total1);
        }
        rankIndex = -1;
        // Only a human win can enter the table, at the first slot whose score it matches or beats.
        // Against the defaults 10000 to 6000, 7500 lands in slot 3.
        if (this.game.winner == this.player.player) {
            for (int i = 0; i < 5; ++i) {
                if (this.lastScore >= StarWars_BFTR.highScores[i]) {
                    StarWars_BFTR.rankIndex = i;
                    if (StarWars_BFTR.soundOn) {
                        canvas.playTrack(this.strings.getResult(2));
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Cases check peek(0) for the screen that lay beneath the one named in oldScreen, which
     * case 37 relies on.
     */
    public void onStackChanged(int oldScreen) {
        switch (oldScreen) {
            case 17: {
                // Leaving the results screen resets text color for other screens and turns hints
                // off.
                this.metrics.color = 16777215;
                this.hintStep = -1;
                break;
            }
            case 21: {
                this.message = "";
                break;
            }
            case 27:
            case 28:
            case 30:
            case 31:
            case 32:
            case 33: {
                this.listPanel.clear();
                break;
            }
            case 35:
            case 54: {
                this.infoPanel.clear();
                break;
            }
            case 36: {
                this.messagePanel.clear();
                break;
            }
            // Screen 37 is left with confirmAnswer set to 36 when its first item was chosen. Over 18
            // or 42 that ends the application. Over 34 it restores defaults, saves them and
            // rebuilds the sound menu.
            case 37: {
                switch (this.peek(0)) {
                    case 18:
                    case 42: {
                        if (this.confirmAnswer == 36) {
                            this.quit();
                            canvas.stopTrack();
                        }
                        return;
                    }
                    case 34: {
                        if (this.confirmAnswer == 36) {
                            this.resetGame();
                            this.saveData(this.saveState());
                            this.buildSoundMenu();
                            if (canvas.isReady() && StarWars_BFTR.soundOn) {
                                StarWars_BFTR.soundId = this.strings.getResult(2);
                                canvas.playTrack(StarWars_BFTR.soundId);
                            }
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 42: {
                // When the language screen closes during boot, loading continues with stage 1;
                // over the sound menu it only returns there.
                if (this.peek(0) != 34) {
                    canvas.startLoader(this.strings, 1);
                }
                break;
            }
        }
    }
    
    public boolean isConfirmKey(int keyCode) {
        // Codes 13 and 5 count as confirm on every screen that checks it.
        return keyCode == 13 || keyCode == 5;
    }
    
    /**
     * Maps a key to 1 for confirm, 0 for code 14 and -1 for anything else; the list screens act
     * only on 0 and the high-score screen on any value other than -1.
     */
    public int keyDirection(int key) {
        if (this.isConfirmKey(key)) {
            return 1;
        }
        if (key == 14) {
            return 0;
        }
        return -1;
    }
    
    private void layoutListPanel(int labelId, final TileSheet icon) {
        // Header height is the icon's tile height or a text line, whichever is taller, and the
        // text area starts three paddings below it.
        int headerHeight = Math.max((icon == null) ? this.metrics.getTotalHeight() : icon.getTileHeight(), this.metrics.getTotalHeight());
        this.listPanel.setBounds(this.padding, headerHeight + this.padding * 3, renderer.getWidth() - (this.padding << 1) - 2, renderer.getHeight() - (headerHeight + (this.padding << 2)));
        this.listPanel.scrollBarWidth = 0;
        this.listPanel.layout(this.strings.getStageText(labelId), this.metrics, renderer);
        this.listPanel.scrollOffset = 0;
    }
    
    private void fitMenuWidth(final Menu m, int labelId) {
        // Grows the menu only, to fit header text labelId plus two paddings plus the scroll-bar
        // width when not all items fit on one page. For example, a 80-pixel header with padding 2
        // needs 84.
        int nw = this.metrics.getTextWidth(this.strings.getStageText(labelId)) + (this.padding << 1) + ((m.itemCount > m.pageSize) ? m.padding : 0);
        if (nw > m.width) {
            m.width = nw;
        }
    }
    
    private void buildSoundMenu() {
        int itemCount = 2;
        if (this.strings.getResult(0) != -1) {
            ++itemCount;
        }
        if (this.localeAuto && this.strings.getStageCount() > 1) {
            ++itemCount;
        }
        this.menu.initialize(itemCount, this.menuFont, 0, 0, -1, this.menuHeight(itemCount), renderer);
        this.menu.alignment = 0;
        // The toggle's id is 13 when sound is on and 14 when off, so the label always shows the
        // current state and both ids run the same toggle.
        this.menu.addItem(this.strings.getStageText(StarWars_BFTR.soundOn ? 13 : 14), StarWars_BFTR.soundOn ? 13 : 14, null);
        // The music row appears only when stage data reports a track for result 0.
        if (this.strings.getResult(0) != -1) {
            this.menu.addItem(this.strings.getStageText(this.musicOn ? 15 : 16), this.musicOn ? 15 : 16, null);
        }
        this.menu.addItem(this.strings.getStageText(19), 19, null);
        this.fitMenuWidth(this.menu, 7);
        this.menu.setPosition(renderer.getWidth() - this.menu.width - (this.padding << 1), renderer.getHeight() - this.menu.height - this.padding - 1);
    }
    
    /**
     * Pause menu: resume (120), briefing (67) only in the campaign, the music toggle when a track
     * exists, and quit to main menu (33). Its items are ordered so the music row is at index 1, or
     * 2 in the campaign, which the key handler uses to restore focus.
     */
    private void buildOptionsMenu() {
        int itemCount = 2;
        if (this.strings.getResult(0) != -1) {
            ++itemCount;
        }
        if (this.mode == 2) {
            ++itemCount;
        }
        this.menu.initialize(itemCount, this.menuFont, 0, 0, -1, Math.min((this.menuFont.getTotalHeight() + 2) * itemCount, renderer.getHeight() - (this.metrics.getTotalHeight() + (this.padding << 1)) - (this.metrics.getTotalHeight() + (this.padding << 3) + 4)), renderer);
        this.menu.addItem(this.strings.getStageText(120), 120, null);
        if (this.mode == 2) {
            this.menu.addItem(this.strings.getStageText(67), 67, null);
        }
        if (this.strings.getResult(0) != -1) {
            this.menu.addItem(this.strings.getStageText(this.musicOn ? 15 : 16), this.musicOn ? 15 : 16, null);
        }
        this.menu.addItem(this.strings.getStageText(33), 33, null);
        this.menu.alignment = 0;
        this.fitMenuWidth(this.menu, 38 + this.player.player);
        this.menu.center();
        this.menu.originY = (this.metrics.getTotalHeight() << 1) + (this.padding << 3);
    }
    
    private void drawPanelFrame(final int labelId) {
        // The frame is drawn one pixel outside the menu, with header text labelId above it, before
        // the menu paints over it.
        this.drawBox(this.menu.originX - 1, this.menu.originY - 1, this.menu.width + 2, this.menu.height + 2, labelId, null, null, -1, -1, true);
        this.menu.paint();
    }
    
    /**
     * Moves a panel one page forward or back and returns false when there is no page in that
     * direction, so callers can leave the screen instead. With 12 lines and 5 visible, offsets go
     * 0, 5, 10, and from 10 a further forward step is refused because 15 is not below 12.
     */
    private boolean movePanel(final TextWrapper panel, final boolean next) {
        if (next) {
            if (panel.scrollOffset + panel.visibleLines < panel.lineCount) {
                panel.scrollOffset += panel.visibleLines;
                renderer.setClipRect(0, 0, renderer.getWidth(), renderer.getHeight());
                this.updatePageLabels(panel);
                return true;
            }
        } else if (panel.scrollOffset - panel.visibleLines >= 0) {
            panel.scrollOffset -= panel.visibleLines;
            renderer.setClipRect(0, 0, renderer.getWidth(), renderer.getHeight());
            this.updatePageLabels(panel);
            return true;
        }
        return false;
    }
    
    public void handleDialogKey(final int keyCode) {
        int result;
        // A result of -1 cancels to the play menu through the loading screen.
        if ((result = this.dialog.handleKey(keyCode)) == -1) {
            this.nextScreen = 19;
            this.replaceTop(3);
        } else if (result == 2) {
            int itemId = this.dialog.findFreeItem();
            // When findFreeItem returns -1 the entered name is stored. The table is shifted down
            // from slot 3 to rankIndex, dropping slot 4, then the new score and name fill slot
            // rankIndex. With rankIndex 1, slots 3, 2 and 1 move to 4, 3 and 2.
            if (itemId == -1) {
                if (StarWars_BFTR.rankIndex != -1) {
                    for (int i = 3; i >= StarWars_BFTR.rankIndex; --i) {
                        StarWars_BFTR.highScores[i + 1] = StarWars_BFTR.highScores[i];
                        StarWars_BFTR.highNames[i + 1] = StarWars_BFTR.highNames[i];
                    }
                    StarWars_BFTR.highScores[StarWars_BFTR.rankIndex] = this.lastScore;
                    StarWars_BFTR.highNames[StarWars_BFTR.rankIndex] = this.dialog.findItemById(1).getText();
                    this.lastName = StarWars_BFTR.highNames[StarWars_BFTR.rankIndex];
                }
                // Settings and the table are saved, then the high-score animation opens once
                // loading screen 3 completes.
                this.saveData(this.saveState());
                this.nextScreen = 41;
                this.push(3);
            } else {
                // Otherwise the item findFreeItem returned is selected and a prompt, text 217 for
                // item 1 and 49 for other items, is shown on screen 43.
                this.dialog.setSelected(itemId);
                this.pendingText = this.strings.getStageText((itemId == 1) ? 217 : 49);
                this.push(43);
            }
        } else if (this.dialog.findItemById(1).getActive()) {
            canvas.setLabels(this.strings.getStageText(118), this.strings.getStageText(121));
        } else {
            canvas.setLabels(this.strings.getStageText(118), this.strings.getStageText(120));
        }
    }
    
    private void updatePageLabels(final TextWrapper panel) {
        // The left label reads 119 while more pages follow and 123 on the last page.
        if (panel.scrollOffset + panel.visibleLines < panel.lineCount) {
            canvas.setLabels(this.strings.getStageText(119), this.strings.getStageText(120));
        } else {
            canvas.setLabels(this.strings.getStageText(123), this.strings.getStageText(120));
        }
    }
    
    private void chooseLevel(int level) {
        // Levels up to 16 open their briefing, and anything higher returns to the play menu
        // through the loading screen.
        if (level <= 16) {
            StarWars_BFTR.selectedIndex = level;
            this.replaceTop(36);
        } else {
            this.nextScreen = 19;
            this.replaceTop(3);
        }
    }
    
    /**
     * Handles a released key for the top screen; the return value is false on every path. Keys are
     * ignored until loading reaches 100. The first switch lets any key skip the splash screens,
     * leaving screen 52 on top, which starts loader stage 2.
     */
    public boolean onKeyReleased(final int keyCode) {
        boolean blocked = true;
        if (canvas.getLoadProgress() != 100) {
            return false;
        }
        switch (this.peek(0)) {
            case 1: {
                this.replaceTop(2);
                this.replaceTop(54);
                this.replaceTop(52);
                break;
            }
            case 2: {
                this.replaceTop(54);
                this.replaceTop(52);
                break;
            }
            case 54: {
                if (this.isConfirmKey(keyCode)) {
                    this.replaceTop(52);
                }
                break;
            }
        }
        // Key 14 first gets a per-screen action. Screens not listed at the end of this switch
        // return here; the listed ones clear blocked so the key also reaches the general switch
        // below.
        if (keyCode == 14) {
            switch (this.peek(0)) {
                case 5: {
                    // Pausing is refused while the human's movesMade is 8.
                    if (this.game.movesMade[this.player.player] != 8) {
                        this.replaceTop(6);
                    }
                    break;
                }
                case 6: {
                    this.replaceTop(5);
                    break;
                }
                case 7: {
                    // Cancelling aim puts the cursor back on the stored target, clears a pending
                    // code 7 and reopens the action menu.
                    this.player.setCursor(this.game.targetRow[this.player.player], this.game.targetCol[this.player.player]);
                    if (this.game.movesMade[this.player.player] == 7) {
                        this.game.movesMade[this.player.player] = 0;
                    }
                    this.replaceTop(8);
                    break;
                }
                case 8: {
                    this.game.resetSides();
                    this.replaceTop(5);
                    break;
                }
                case 9:
                case 10:
                case 27:
                case 28:
                case 30:
                case 31:
                case 32:
                case 33:
                case 40:
                case 43:
                case 56: {
                    blocked = false;
                    break;
                }
                case 11: {
                    this.replaceTop(21);
                    break;
                }
                case 17: {
                    this.nextScreen = 19;
                    this.replaceTop(3);
                    break;
                }
                case 19:
                case 26:
                case 34: {
                    this.replaceTop(18);
                    break;
                }
                case 20: {
                    this.replaceTop(19);
                    break;
                }
                case 21: {
                    this.replaceTop(19);
                    break;
                }
                case 22:
                case 23:
                case 24: {
                    this.replaceTop(21);
                    break;
                }
                case 29: {
                    this.replaceTop(26);
                    break;
                }
                case 35: {
                    this.pop();
                    break;
                }
                case 36: {
                    if (!this.movePanel(this.messagePanel, false)) {
                        // Out of pages, the briefing either returns to a pause menu beneath it or
                        // goes back to the level list.
                        if (this.peek(1) == 6) {
                            this.pop();
                            break;
                        }
                        this.nextScreen = 20;
                        this.replaceTop(3);
                    }
                    break;
                }
                case 37:
                case 38: {
                    // Key 14 on the confirm menu counts as the second answer.
                    this.confirmAnswer = 37;
                    this.pop();
                    break;
                }
                case 41: {
                    // Leaving the high-score table opened from the name-entry screen goes on to
                    // the play menu.
                    this.pop();
                    if (this.peek(0) == 40) {
                        this.nextScreen = 19;
                        this.replaceTop(3);
                    }
                    break;
                }
                case 42: {
                    // Over the sound menu the language screen just closes; elsewhere a quit
                    // confirm opens on top of it, and onStackChanged quits on a yes.
                    if (this.peek(1) == 34) {
                        this.pop();
                        break;
                    }
                    this.push(37);
                    break;
                }
                default: {
                    // On screens with no listed action key 14 opens the quit confirm.
                    this.push(37);
                    break;
                }
            }
            if (blocked) {
                return false;
            }
        }
        switch (this.peek(0)) {
            case 5: {
                // A result of 1 opens the action menu and offers hint steps 1, 5 and 10. At most
                // the one matching hintStep is shown.
                if (this.player.handleTap(keyCode, 0) == 1) {
                    // Three hint steps are offered, and advanceMessage shows only the one equal to
                    // hintStep.
                    this.advanceMessage(1);
                    this.advanceMessage(5);
                    this.advanceMessage(10);
                    this.game.movesMade[this.player.player] = 0;
                    this.replaceTop(8);
                }
                break;
            }
            case 6: {
                switch (this.menu.handleKey(keyCode)) {
                    case 15:
                    case 16: {
                        this.musicOn = !this.musicOn;
                        this.saveData(this.saveState());
                        // After rebuilding, the scroll position is restored and focus goes back to
                        // the music row, index 1, or 2 when the briefing row is present.
                        int topIndex = this.menu.getTopIndex();
                        this.buildOptionsMenu();
                        int focusIndex = 1;
                        if (this.mode == 2) {
                            focusIndex = 2;
                        }
                        this.menu.setSelectedIndex(focusIndex);
                        this.menu.setTopIndex(topIndex);
                        if (this.musicOn) {
                            canvas.playTrack(this.strings.getResult(1));
                        }
                        renderer.setClipRect(0, 0, renderer.getWidth(), renderer.getHeight());
                        break;
                    }
                    case 33: {
                        this.message = "";
                        this.nextScreen = 18;
                        this.replaceTop(3);
                        break;
                    }
                    case 67: {
                        // The briefing opens over the pause menu, so leaving it pops back here.
                        this.push(36);
                        break;
                    }
                    case 120: {
                        this.replaceTop(5);
                        break;
                    }
                }
                break;
            }
            case 7: {
                this.player.handleTap(keyCode, 1);
                break;
            }
            case 8: {
                switch (this.menu.handleKey(keyCode)) {
                    // Each action first resets sides and clears the human's hull value, then
                    // stores an action code in movesMade: 40 gives 3, 69 gives 4, 71 gives 5, 70
                    // gives 6, 72 gives 7 and 73 gives 1. Most also store the cursor as target and
                    // set resolved before play resumes.
                    case 40: {
                        this.game.resetSides();
                        this.game.setHullPoints(this.player.player, 0);
                        this.game.movesMade[this.player.player] = 3;
                        this.game.resolved[this.player.player] = true;
                        this.replaceTop(5);
                        break;
                    }
                    case 69: {
                        this.advanceMessage(6);
                        this.game.resetSides();
                        this.game.setHullPoints(this.player.player, 0);
                        this.game.movesMade[this.player.player] = 4;
                        this.game.targetRow[this.player.player] = this.player.getCursorX();
                        this.game.targetCol[this.player.player] = this.player.getCursorY();
                        this.game.resolved[this.player.player] = true;
                        this.replaceTop(5);
                        break;
                    }
                    case 70: {
                        this.advanceMessage(14);
                        this.game.resetSides();
                        this.game.setHullPoints(this.player.player, 0);
                        this.game.movesMade[this.player.player] = 6;
                        this.game.targetRow[this.player.player] = this.player.getCursorX();
                        this.game.targetCol[this.player.player] = this.player.getCursorY();
                        this.game.resolved[this.player.player] = true;
                        this.replaceTop(5);
                        break;
                    }
                    case 71: {
                        this.advanceMessage(11);
                        this.game.resetSides();
                        this.game.setHullPoints(this.player.player, 0);
                        this.game.movesMade[this.player.player] = 5;
                        this.game.targetRow[this.player.player] = this.player.getCursorX();
                        this.game.targetCol[this.player.player] = this.player.getCursorY();
                        this.game.resolved[this.player.player] = true;
                        this.replaceTop(5);
                        break;
                    }
                    // Codes 7 and 1 leave resolved unset and open aiming screen 7, where key 14
                    // returns to this menu.
                    case 72: {
                        this.advanceMessage(12);
                        this.game.resetSides();
                        this.game.setHullPoints(this.player.player, 0);
                        this.game.movesMade[this.player.player] = 7;
                        this.game.targetRow[this.player.player] = this.player.getCursorX();
                        this.game.targetCol[this.player.player] = this.player.getCursorY();
                        this.replaceTop(7);
                        break;
                    }
                    case 73: {
                        this.advanceMessage(2);
                        this.game.resetSides();
                        this.game.setHullPoints(this.player.player, 0);
                        this.game.movesMade[this.player.player] = 1;
                        this.game.targetRow[this.player.player] = this.player.getCursorX();
                        this.game.targetCol[this.player.player] = this.player.getCursorY();
                        this.player.updateSelection();
                        this.replaceTop(7);
                        break;
                    }
                    case 120: {
                        this.replaceTop(5);
                        break;
                    }
                }
                break;
            }
            case 10: {
                // Any key on screen 10 switches to screen 9.
                this.replaceTop(9);
                break;
            }
            case 17: {
                this.player.handleTap(keyCode, 0);
                // Confirm during the tally sets stepTimer to 1 so the next tick ends the current
                // step; after step 8 it leaves the results screen.
                if (this.isConfirmKey(keyCode)) {
                    if (this.mode == 2) {
                        // After a won level in mode 2, confirm moves on to the next level's
                        // briefing. From level 16 this becomes 17, which chooseLevel sends back to
                        // the menu.
                        if (this.game.winner == this.player.player && StarWars_BFTR.selectedIndex > 0) {
                            this.chooseLevel(StarWars_BFTR.selectedIndex + 1);
                            break;
                        }
                        this.nextScreen = 19;
                        this.replaceTop(3);
                        break;
                    }
                    if (this.stage == 8) {
                        // Mode 1 goes to screen 45, a win that earned no slot to the play menu,
                        // and a qualifying win to name entry.
                        if (this.mode == 1) {
                            this.nextScreen = 45;
                        } else if (StarWars_BFTR.rankIndex == -1) {
                            this.nextScreen = 19;
                        } else {
                            this.nextScreen = 40;
                        }
                        this.replaceTop(3);
                        break;
                    }
                    this.stepTimer = 1;
                }
                break;
            }
            case 18: {
                switch (this.menu.handleKey(keyCode)) {
                    case 5: {
                        this.replaceTop(19);
                        break;
                    }
                    case 6: {
                        this.replaceTop(26);
                        break;
                    }
                    case 7: {
                        this.replaceTop(34);
                        break;
                    }
                    case 12: {
                        this.push(35);
                        break;
                    }
                    case 17: {
                        this.push(41);
                        break;
                    }
                    case 122: {
                        this.push(37);
                        break;
                    }
                    case 214: {
                        this.replaceTop(45);
                        break;
                    }
                }
                break;
            }
            case 19: {
                switch (this.menu.handleKey(keyCode)) {
                    case 9: {
                        // The intro briefing plays as side 0 and its text is laid out here, so the
                        // later replaceTop needs none.
                        this.mode = 2;
                        StarWars_BFTR.selectedIndex = 0;
                        this.playerSide = 0;
                        this.messagePanel.layout(this.strings.getStageText(32), this.metrics, renderer);
                        this.replaceTop(36);
                        break;
                    }
                    case 10: {
                        this.mode = 2;
                        this.replaceTop(20);
                        break;
                    }
                    case 11: {
                        this.mode = 0;
                        this.replaceTop(21);
                        break;
                    }
                    case 120: {
                        this.replaceTop(18);
                        break;
                    }
                    case 213: {
                        // Mode 1 continues on screen 49.
                        this.mode = 1;
                        this.replaceTop(49);
                        break;
                    }
                }
                break;
            }
            case 20: {
                int level = this.menu.handleKey(keyCode);
                // Negative results are ignored; level ids go to chooseLevel.
                if (level >= 0) {
                    this.chooseLevel(level);
                }
                break;
            }
            case 21: {
                switch (this.menu.handleKey(keyCode)) {
                    // Row ids map back to their sub-menu whichever option is current.
                    case 38:
                    case 39: {
                        this.replaceTop(22);
                        break;
                    }
                    case 57:
                    case 58:
                    case 59:
                    case 60: {
                        this.replaceTop(23);
                        break;
                    }
                    case 61:
                    case 62: {
                        this.replaceTop(24);
                        break;
                    }
                    case 88: {
                        canvas.stopTrack();
                        // Non-campaign games use scenario index 101 plus the map choice, 101 to
                        // 104, which stays clear of the 0 to 16 range used for levels.
                        StarWars_BFTR.selectedIndex = 101 + this.mapChoice;
                        if (this.mode == 1) {
                            this.replaceTop(11);
                            break;
                        }
                        // Mode 1 skips the loading screen and goes to screen 11, while other modes
                        // load the game assets through screen 50.
                        this.replaceTop(50);
                        break;
                    }
                    case 120: {
                        this.replaceTop(19);
                        break;
                    }
                }
                break;
            }
            case 22: {
                int choice = this.menu.handleKey(keyCode);
                switch (choice) {
                    case 38:
                    case 39: {
                        // Subtracting the base id gives the option; for example choice 59 on the
                        // map menu gives mapChoice 2. The choice is saved at once.
                        this.playerSide = choice - 38;
                        this.saveData(this.saveState());
                        this.replaceTop(21);
                        break;
                    }
                    case 120: {
                        this.replaceTop(21);
                        break;
                    }
                }
                break;
            }
            case 23: {
                int choice = this.menu.handleKey(keyCode);
                switch (choice) {
                    case 57:
                    case 58:
                    case 59:
                    case 60: {
                        this.mapChoice = choice - 57;
                        this.saveData(this.saveState());
                        this.replaceTop(21);
                        break;
                    }
                    case 120: {
                        this.replaceTop(21);
                        break;
                    }
                }
                break;
            }
            case 24: {
                int choice = this.menu.handleKey(keyCode);
                switch (choice) {
                    case 61:
                    case 62: {
                        this.aiSpeed = choice - 61;
                        this.saveData(this.saveState());
                        this.replaceTop(21);
                        break;
                    }
                    case 120: {
                        this.replaceTop(21);
                        break;
                    }
                }
                break;
            }
            case 26: {
                switch (this.menu.handleKey(keyCode)) {
                    case 20: {
                        this.replaceTop(27);
                        break;
                    }
                    case 21: {
                        this.replaceTop(28);
                        break;
                    }
                    case 22: {
                        this.replaceTop(29);
                        break;
                    }
                    case 120: {
                        this.replaceTop(18);
                        break;
                    }
                    case 221: {
                        this.replaceTop(56);
                        break;
                    }
                }
                break;
            }
            case 27:
            case 28:
            case 56: {
                if (this.keyDirection(keyCode) == 0) {
                    this.replaceTop(26);
                }
                break;
            }
            case 29: {
                switch (this.menu.handleKey(keyCode)) {
                    case 23: {
                        this.replaceTop(30);
                        break;
                    }
                    case 24: {
                        this.replaceTop(31);
                        break;
                    }
                    case 25: {
                        this.replaceTop(32);
                        break;
                    }
                    case 26: {
                        this.replaceTop(33);
                        break;
                    }
                    case 120: {
                        this.replaceTop(26);
                        break;
                    }
                }
                break;
            }
            case 30:
            case 31:
            case 32:
            case 33: {
                if (this.keyDirection(keyCode) == 0) {
                    this.replaceTop(29);
                }
                break;
            }
            case 34: {
                switch (this.menu.handleKey(keyCode)) {
                    case 13:
                    case 14: {
                        // Sound toggles are saved at once; turning sound on plays the menu track
                        // and turning it off stops any track.
                        StarWars_BFTR.soundOn = !StarWars_BFTR.soundOn;
                        this.saveData(this.saveState());
                        int topIndex = this.menu.getTopIndex();
                        this.buildSoundMenu();
                        this.menu.setSelectedIndex(0);
                        this.menu.setTopIndex(topIndex);
                        renderer.setClipRect(0, 0, renderer.getWidth(), renderer.getHeight());
                        if (canvas.isReady() && StarWars_BFTR.soundOn) {
                            StarWars_BFTR.soundId = this.strings.getResult(2);
                            canvas.playTrack(StarWars_BFTR.soundId);
                        }
                        if (!StarWars_BFTR.soundOn) {
                            canvas.stopTrack();
                        }
                        break;
                    }
                    case 15:
                    case 16: {
                        this.musicOn = !this.musicOn;
                        this.saveData(this.saveState());
                        int topIndex = this.menu.getTopIndex();
                        this.buildSoundMenu();
                        // Focus returns to the music row, index 1.
                        this.menu.setSelectedIndex(1);
                        this.menu.setTopIndex(topIndex);
                        renderer.setClipRect(0, 0, renderer.getWidth(), renderer.getHeight());
                        break;
                    }
                    case 18: {
                        // Opens the language screen over the sound menu.
                        this.push(42);
                        break;
                    }
                    case 19: {
                        // Opens the confirm menu; a yes restores defaults through onStackChanged.
                        this.push(37);
                        break;
                    }
                }
                break;
            }
            case 36: {
                // Confirm pages forward. On the last page it returns to the pause menu when opened
                // from there or starts loading the game, stopping the current track either way.
                if (this.isConfirmKey(keyCode) && !this.movePanel(this.messagePanel, true)) {
                    if (this.peek(1) == 6) {
                        this.pop();
                    } else {
                        this.replaceTop(50);
                    }
                    canvas.stopTrack();
                }
                break;
            }
            case 37:
            case 38: {
                // The answer is stored before popping so onStackChanged can act on it.
                switch (this.menu.handleKey(keyCode)) {
                    case 36: {
                        this.confirmAnswer = 36;
                        this.pop();
                        break;
                    }
                    case 37: {
                        this.confirmAnswer = 37;
                        this.pop();
                        break;
                    }
                }
                break;
            }
            case 40: {
                this.handleDialogKey(keyCode);
                break;
            }
            case 41: {
                if (this.keyDirection(keyCode) != -1) {
                    // With entryCount 5 the last stage is 9. A key there leaves the table, and on
                    // other stages it cuts the current step short.
                    if (this.stage == (this.entryCount << 1) - 1) {
                        this.pop();
                        if (this.peek(0) == 40) {
                            this.replaceTop(19);
                        }
                        break;
                    }
                    this.stepTimer = 1;
                }
                break;
            }
            case 42: {
                int choice = this.menu.handleKey(keyCode);
                // A choice above 0 selects stage choice - 1 and refits dialog item 2 to the new
                // text 8 before closing.
                if (choice > 0) {
                    StarWars_BFTR.savedLocale = choice - 1;
                    this.strings.setStage(StarWars_BFTR.savedLocale);
                    this.dialog.findItemById(2).boxWidth = this.metrics.getTextWidth(this.strings.getStageText(8)) + 2;
                    this.dialog.findItemById(2).setText(this.strings.getStageText(8));
                    this.pop();
                }
                break;
            }
            case 43: {
                // Any key closes the prompt.
                this.pop();
                break;
            }
            case 54: {
                if (this.isConfirmKey(keyCode)) {
                    this.replaceTop(52);
                }
                break;
            }
        }
        this.updateMessage();
        return false;
    }
    
    /**
     * deltaMs is taken off every countdown here and passed to the game and message ticks. It uses
     * the same units as the 500, 1000, 2000 and 4000 timer values.
     */
    public void onTick(int deltaMs) {
        // Counts down the 1000 set by onResume and resets the clip to the whole screen once when
        // it expires.
        if (this.flashTimer > 0) {
            this.flashTimer -= deltaMs;
            if (this.flashTimer <= 0) {
                renderer.setClipRect(0, 0, renderer.getWidth(), renderer.getHeight());
                this.flashTimer = 0;
            }
        }
        if (canvas.getLoadProgress() != 100) {
            // While loading, only the progress bar strip at the bottom is redrawn.
            final int barHeight = this.metrics.getTotalHeight() + 3;
            final int barTop = renderer.getHeight() - barHeight;
            renderer.setClipRect(0, barTop, renderer.getWidth(), barHeight);
        } else {
            this.scrollMessage(deltaMs);
            // The first tick after reaching the pause menu following an interruption redraws the
            // whole screen and clears the flag.
            if (this.interrupted && this.peek(0) == 6) {
                renderer.setClipRect(0, 0, renderer.getWidth(), renderer.getHeight());
                this.interrupted = false;
            }
            switch (this.peek(0)) {
                case 1:
                case 2:
                case 51: {
                    if (StarWars_BFTR.timer > 0) {
                        StarWars_BFTR.timer -= deltaMs;
                        if (StarWars_BFTR.timer <= 0) {
                            StarWars_BFTR.timer = 0;
                            switch (this.peek(0)) {
                                case 1: {
                                    this.replaceTop(2);
                                    break;
                                }
                                case 2: {
                                    // When the two logos cannot fit stacked, screen 51 shows the
                                    // second one alone before screen 54.
                                    if (this.strings.getItem(1).getTileHeight() + this.strings.getItem(2).getTileHeight() > renderer.getHeight()) {
                                        this.replaceTop(51);
                                        break;
                                    }
                                    this.replaceTop(54);
                                    break;
                                }
                                case 51: {
                                    this.replaceTop(54);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                // A pending interruption sends play to screen 6. Otherwise both sides tick, except on
                // screen 6 outside mode 1, where the game stays frozen.
                case 5:
                case 6:
                case 7:
                case 8: {
                    if (this.interrupted) {
                        this.replaceTop(6);
                        break;
                    }
                    if (this.mode == 1 || this.peek(0) != 6) {
                        this.game.tickTimers(deltaMs);
                        for (int playerIndex = 0; playerIndex < 2; ++playerIndex) {
                            StarWars_BFTR.players[playerIndex].update(deltaMs);
                            if (StarWars_BFTR.players[playerIndex].mode == 1) {
                                StarWars_BFTR.players[playerIndex].updateUnit(playerIndex);
                            }
                        }
                        // Play ends on screen 5 only when isGameOver holds, both hull values are 0
                        // and neither side is destroyed; the results screen then opens.
                        if (this.game.isGameOver() && this.peek(0) == 5 && this.game.getHullPoints(0) == 0 && this.game.getHullPoints(1) == 0 && !this.game.destroyed[0] && !this.game.destroyed[1]) {
                            this.replaceTop(17);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 9:
                case 10:
                case 17: {
                    this.game.tickTimers(deltaMs);
                    this.player.update(deltaMs);
                    // The tally runs only outside the campaign and until step 8. Odd steps 1, 3, 5
                    // and 7 count one category up over 4000 time units; reaching an even step adds
                    // that category's full value to bonusDisplay and zeroes scoreDisplay, and each
                    // even step is a 1000 pause.
                    if (this.mode != 2 && this.stage < 8) {
                        if (this.stepTimer > 0) {
                            this.stepTimer -= deltaMs;
                            if (this.stepTimer <= 0) {
                                this.stepTimer = 0;
                                ++this.stage;
                                switch (this.stage) {
                                    case 2: {
                                        StarWars_BFTR.scoreDisplay[0] = 0;
                                        StarWars_BFTR.bonusDisplay[0] += this.game.score[0] * 100;
                                        StarWars_BFTR.scoreDisplay[1] = 0;
                                        StarWars_BFTR.bonusDisplay[1] += this.game.score[1] * 100;
                                        break;
                                    }
                                    case 4: {
                                        StarWars_BFTR.scoreDisplay[0] = 0;
                                        StarWars_BFTR.bonusDisplay[0] += this.game.bonus[0] * 300;
                                        StarWars_BFTR.scoreDisplay[1] = 0;
                                        StarWars_BFTR.bonusDisplay[1] += this.game.bonus[1] * 300;
                                        break;
                                    }
                                    case 6: {
                                        StarWars_BFTR.scoreDisplay[0] = 0;
                                        StarWars_BFTR.bonusDisplay[0] += this.game.kills[0] * 400;
                                        StarWars_BFTR.scoreDisplay[1] = 0;
                                        StarWars_BFTR.bonusDisplay[1] += this.game.kills[1] * 400;
                                        break;
                                    }
                                    case 8: {
                                        StarWars_BFTR.scoreDisplay[0] = 0;
                                        StarWars_BFTR.bonusDisplay[0] += this.game.hits[0] * 1000;
                                        StarWars_BFTR.scoreDisplay[1] = 0;
                                        StarWars_BFTR.bonusDisplay[1] += this.game.hits[1] * 1000;
                                        break;
                                    }
                                }
                            }
                            if (this.stepTimer == 0) {
                                if (this.stage % 2 == 1) {
                                    this.stepTimer = 4000;
                                } else {
                                    this.stepTimer = 1000;
                                }
                            } else {
                                switch (this.stage) {
                                    case 1: {
                                        // scoreDisplay grows linearly with elapsed time. For
                                        // example, score 5 with stepTimer 1000 left shows 500 *
                                        // 3000 / 4000 = 375.
                                        StarWars_BFTR.scoreDisplay[0] = this.game.score[0] * 100 * (4000 - this.stepTimer) / 4000;
                                        StarWars_BFTR.scoreDisplay[1] = this.game.score[1] * 100 * (4000 - this.stepTimer) / 4000;
                                        break;
                                    }
                                    case 3: {
                                        StarWars_BFTR.scoreDisplay[0] = this.game.bonus[0] * 300 * (4000 - this.stepTimer) / 4000;
                                        StarWars_BFTR.scoreDisplay[1] = this.game.bonus[1] * 300 * (4000 - this.stepTimer) / 4000;
                                        break;
                                    }
                                    case 5: {
                                        StarWars_BFTR.scoreDisplay[0] = this.game.kills[0] * 400 * (4000 - this.stepTimer) / 4000;
                                        StarWars_BFTR.scoreDisplay[1] = this.game.kills[1] * 400 * (4000 - this.stepTimer) / 4000;
                                        break;
                                    }
                                    case 7: {
                                        StarWars_BFTR.scoreDisplay[0] = this.game.hits[0] * 1000 * (4000 - this.stepTimer) / 4000;
                                        StarWars_BFTR.scoreDisplay[1] = this.game.hits[1] * 1000 * (4000 - this.stepTimer) / 4000;
                                        break;
                                    }
                                }
                            }
                        }
                        renderer.setClipRect(0, 0, renderer.getWidth(), renderer.getHeight());
                        break;
                    }
                    break;
                }
                case 40: {
                    // Gives the name-entry dialog the elapsed time.
                    this.dialog.broadcast(deltaMs);
                    break;
                }
                case 46:
                case 41: {
                    if (this.stepTimer > 0) {
                        this.stepTimer -= deltaMs;
                        if (this.stepTimer <= 0) {
                            this.stepTimer = 0;
                            ++this.stage;
                            // The step never passes entryCount * 2 - 1, which is 9 for five
                            // entries, so the table stops on the last step until a key leaves it.
                            if (this.stage == this.entryCount << 1) {
                                --this.stage;
                            }
                        }
                    }
                    if (this.stepTimer == 0) {
                        if (this.stage % 2 == 1) {
                            this.stepTimer = 4000;
                        } else {
                            this.stepTimer = 1000;
                        }
                    }
                    renderer.setClipRect(0, 0, renderer.getWidth(), renderer.getHeight());
                    break;
                }
                case 54: {
                    // Counts up and advances the panel each time the count passes 1000. After
                    // advance returns true it waits for the count to pass 3000 and then opens
                    // screen 52; after false it repaints and restarts the count from 0.
                    StarWars_BFTR.timer += deltaMs;
                    if (StarWars_BFTR.timer > 1000) {
                        if (this.infoPanel.advance()) {
                            if (StarWars_BFTR.timer > 3000) {
                                this.replaceTop(52);
                            }
                            return;
                        }
                        renderer.setClipRect(0, 0, renderer.getWidth(), renderer.getHeight());
                        StarWars_BFTR.timer = 0;
                        return;
                    }
                    break;
                }
            }
        }
    }
    
    private void drawBottomPanel(int labelId, TileSheet icon, int iconCol, int iconRow) {
        // Draws a list screen's framed box under a header strip sized like layoutListPanel's, then
        // the list text inside it.
        int textY = Math.max((icon == null) ? this.metrics.getTotalHeight() : icon.getTileHeight(), this.metrics.getTotalHeight()) + this.padding * 3;
        this.drawBox(this.padding, textY, renderer.getWidth() - (this.padding << 1), renderer.getHeight() - textY - this.padding, labelId, null, icon, iconCol, iconRow, true);
        this.listPanel.paint();
    }
    
    /**
     * Draws the same box as drawBottomPanel but writes helpText directly with the device font
     * instead of a panel.
     */
    private void drawPanel(int labelId, TileSheet icon, int iconCol, int iconRow) {
        int textY = Math.max((icon == null) ? this.metrics.getTotalHeight() : icon.getTileHeight(), this.metrics.getTotalHeight()) + this.padding * 3;
        this.drawBox(this.padding, textY, renderer.getWidth() - (this.padding << 1), renderer.getHeight() - textY - this.padding, labelId, null, icon, iconCol, iconRow, true);
        // The first line starts at x 7 and y 25, and every later line starts at x 4, one font
        // height lower.
        int x = 7;
        int y = 25;
        GameCanvas.currentGraphics.setClip(0, 0, renderer.getWidth(), renderer.getHeight());
        GameCanvas.currentGraphics.setFont(GameCanvas.defaultFont);
        GameCanvas.currentGraphics.setColor(16777215);
        // '|' in the help text starts a new line
        for (int i = 0; i < this.helpText.length(); ++i) {
            if (this.helpText.charAt(i) == '|') {
                x = 4;
                y += this.font.getHeight();
            } else {
                GameCanvas.currentGraphics.drawSubstring(this.helpText, i, 1, x, y, Graphics.LEFT | Graphics.TOP);
                // Every character advances by the width of one fixed glyph, so text lines up as a
                // grid.
                x += this.font.stringWidth("我");
            }
        }
    }
    
    public void drawBackground() {
        // Fills the screen with a dark color, then draws image 3 over it when that item is loaded.
        renderer.setColorRgb(11, 11, 11);
        renderer.fillRectClipped(0, 0, renderer.getWidth(), renderer.getHeight());
        if (null != this.strings.getItem(3)) {
            renderer.drawImage(this.strings.getItem(3), 0, 0);
        }
    }
    
    public void drawHighScores(final String[] names, final int[] scores) {
        // entryCount 10 selects the longer layout with a third row and header 214. Otherwise
        // header 17 is used and the name list needs at least entryCount entries.
        boolean longLayout = this.entryCount == 10;
        int rowCount = longLayout ? 3 : 2;
        int maxText = 0;
        // Widest name among the first entryCount entries, plus the width of a rank prefix, gives
        // the box width; the result is at least the header's width and at most the screen width
        // less two paddings and 2 pixels.
        for (int i = 0; i < this.entryCount; ++i) {
            if (this.metrics.getTextWidth(names[i]) > maxText) {
                maxText = this.metrics.getTextWidth(names[i]);
            }
        }
        int w = longLayout ? (maxText + this.metrics.getTextWidth("#10 ")) : (maxText + this.metrics.getTextWidth("#0 "));
        w = (this.padding << 1) + Math.max(w, this.metrics.getTextWidth(this.strings.getStageText(longLayout ? 214 : 17)));
        // Height for rowCount text lines with a padding above, between and below them, plus one
        // padding more in the long layout.
        int h = this.metrics.getTotalHeight() * rowCount + this.padding * (rowCount + 1);
        int x = renderer.getWidth() >> 1;
        int y = (renderer.getHeight() >> 1) - this.metrics.getTotalHeight() - this.padding;
        w = Math.min(w, renderer.getWidth() - (this.padding << 1) - 2);
        if (longLayout) {
            h += this.padding;
        }
        this.metrics.color = 16777215;
        this.drawBackground();
        this.drawBox(x - (w >> 1), y, w, h, longLayout ? 214 : 17, null, null, -1, -1, true);
        int colorScale = 255;
        // Fade value on every step but the last: stepTimer * 255 / 500, capped at 255, then
        // inverted on even steps. An odd 4000 step stays bright until its last 500 and fades out;
        // an even 1000 step stays dark, then fades in. With 250 left, an odd step gives 127 and an
        // even one 128.
        if (this.stage < (this.entryCount << 1) - 1) {
            colorScale = this.stepTimer * 255 / 500;
            if (this.stepTimer >= 500) {
                colorScale = 255;
            }
            if (this.stage % 2 == 0) {
                colorScale = 255 - colorScale;
            }
        }
        // Below 55 the entry is not drawn at all.
        if (colorScale >= 55) {
            this.metrics.color = ScreenPainter.rgb(colorScale, colorScale, colorScale);
            if (this.stage < this.entryCount << 1) {
                // Shows one entry at a time from the bottom of the table up, two stages per entry.
                // For example, with entryCount 5, stages 0 and 1 show #5 and stages 8 and 9 show
                // #1.
                int idx = this.entryCount - 1 - (this.stage >> 1);
                int textY = y + this.padding;
                this.metrics.drawText(renderer, new StringBuffer().append("#").append(idx + 1).append(" ").append(names[idx]).toString(), x, textY, 2);
                textY += this.metrics.getTotalHeight() + this.padding;
                this.metrics.drawText(renderer, new StringBuffer().append(scores[idx]).toString(), x, textY, 2);
            }
        }
    }
    
    /**
     * Draws the loading bar while loading, otherwise the top screen, and then the message strip
     * over it.
     */
    public void onPaint() {
        if (canvas.getLoadProgress() < 100) {
            final int barHeight = this.metrics.getTotalHeight() + 3;
            final int barTop = renderer.getHeight() - barHeight;
            final int barWidth = renderer.getWidth();
            renderer.setColor(0);
            renderer.fillRectClipped(0, 0, barWidth, barTop);
            renderer.setColor(0);
            renderer.fillRectClipped(0, barTop, barWidth, barHeight);
            renderer.setColorRgb(123, 225, 255);
            renderer.drawRectOutline(0, barTop, barWidth, barHeight);
            renderer.setColorRgb(39, 71, 80);
            // The bar's inside fills in proportion to progress; on a 176-pixel screen at 50
            // percent it is 174 * 50 / 100 = 87 pixels.
            renderer.fillRectClipped(1, barTop + 1, (barWidth - 2) * canvas.getLoadProgress() / 100, barHeight - 2);
            this.metrics.drawText(renderer, this.strings.getStageText(34), renderer.getWidth() >> 1, barTop + 3, 2);
            return;
        }
        switch (this.peek(0)) {
            case 1: {
                renderer.setColorRgb(37, 44, 43);
                renderer.fillRectClipped(0, 0, renderer.getWidth(), renderer.getHeight());
                renderer.drawImageCentered(this.strings.getItem(0));
                break;
            }
            case 2: {
                final TileSheet icon = this.strings.getItem(1);
                final TileSheet icon2 = this.strings.getItem(2);
                // This splash clip and fill extend one font height below the renderer's height.
                renderer.graphics.setClip(0, 0, renderer.getWidth(), renderer.getHeight() + this.font.getHeight());
                renderer.setColor(16777215);
                renderer.graphics.fillRect(0, 0, renderer.getWidth(), renderer.getHeight() + this.font.getHeight());
                if (icon.getTileHeight() + icon2.getTileHeight() > renderer.getHeight()) {
                    renderer.drawImageCentered(icon);
                    break;
                }
                // Two logos stacked with equal gaps above, between and below. With a height of 208
                // and logos 80 and 40 high, the gap is 29.
                final int gap = (renderer.getHeight() - icon.getTileHeight() - icon2.getTileHeight()) / 3;
                int imageX = renderer.getWidth() - icon.getTileWidth() >> 1;
                renderer.drawImage(icon, imageX, gap);
                imageX = renderer.getWidth() - icon2.getTileWidth() >> 1;
                renderer.drawImage(icon2, imageX, renderer.getHeight() - icon2.getTileHeight() - gap);
                break;
            }
            case 5:
            case 7:
            case 9: {
                this.player.redrawBoard();
                break;
            }
            case 6: {
                this.player.redrawBoard();
                // The pause box's header is the human side's name text.
                this.drawPanelFrame(38 + this.player.player);
                break;
            }
            case 8: {
                this.player.redrawBoard();
                this.drawPanelFrame(74);
                break;
            }
            case 10: {
                this.player.paint();
                break;
            }
            case 17: {
                this.player.redrawBoard();
                if (this.mode == 2) {
                    // Campaign results show a small box whose header is text 108 for a human win
                    // and 109 otherwise, with text 116 or 117 for the winning side inside it.
                    int w = this.padding << 1;
                    String text = this.strings.getStageText((this.game.winner == 0) ? 116 : 117);
                    w = Math.max(this.metrics.getTextWidth(text), this.metrics.getTextWidth(this.strings.getStageText((this.game.winner == this.player.player) ? 108 : 109))) + w;
                    int h = this.metrics.getTotalHeight() + this.padding;
                    int y = renderer.getHeight() - h >> 1;
                    int x = (renderer.getWidth() - w >> 1) - this.padding;
                    this.drawBox(x, y - this.padding, w + (this.padding << 1), h + (this.padding << 1), (this.game.winner == this.player.player) ? 108 : 109, null, null, -1, -1, true);
                    this.metrics.drawText(renderer, text, renderer.getWidth() >> 1, renderer.getHeight() - h >> 1, 2);
                    break;
                }
                // tallyBoxWidth is the box width. It only ever grows, to fit the widest
                // of the result labels plus padding.
                this.tallyBoxWidth = Math.max(this.tallyBoxWidth, (this.padding << 1) + this.metrics.getTextWidth(this.strings.getStageText(112)));
                this.tallyBoxWidth = Math.max(this.tallyBoxWidth, (this.padding << 1) + this.metrics.getTextWidth(this.strings.getStageText(113)));
                this.tallyBoxWidth = Math.max(this.tallyBoxWidth, (this.padding << 1) + this.metrics.getTextWidth(this.strings.getStageText(115)));
                this.tallyBoxWidth = Math.max(this.tallyBoxWidth, (this.padding << 1) + this.metrics.getTextWidth(this.strings.getStageText(116)));
                this.tallyBoxWidth = Math.max(this.tallyBoxWidth, (this.padding << 1) + this.metrics.getTextWidth(this.strings.getStageText(117)));
                // The tally box holds a header line and two score bars; the bars are placed from
                // the box bottom, player 0 above player 1.
                int height = this.padding * 8 + this.metrics.getTotalHeight() * 3;
                int barWidth = this.tallyBoxWidth - this.metrics.getTextWidth("000000") - (this.padding << 1);
                int panelX = renderer.getWidth() - this.tallyBoxWidth >> 1;
                int panelY = renderer.getHeight() - height + (this.metrics.getTotalHeight() + (this.padding << 1)) >> 1;
                int rowY = 0;
                this.metrics.color = 16777215;
                this.drawBox(panelX, panelY, this.tallyBoxWidth, height, 47, null, null, -1, -1, true);
                rowY = this.metrics.getTotalHeight() << 1;
                rowY += this.padding * 6;
                this.drawScoreBar(this.tallyBoxWidth, panelX, panelY + height - rowY, barWidth, 0);
                rowY = this.metrics.getTotalHeight() + this.padding * 3;
                this.drawScoreBar(this.tallyBoxWidth, panelX, panelY + height - rowY, barWidth, 1);
                // Same fade formula as drawHighScores, over the eight tally steps.
                int colorScale = 255;
                if (this.stage < 8) {
                    colorScale = this.stepTimer * 255 / 500;
                    if (this.stepTimer >= 500) {
                        colorScale = 255;
                    }
                    if (this.stage % 2 == 0) {
                        colorScale = 255 - colorScale;
                    }
                }
                if (colorScale >= 55) {
                    this.metrics.color = ScreenPainter.rgb(colorScale, colorScale, colorScale);
                    // The header names the category counted in each pair of steps, texts 112 to
                    // 115, then 116 plus the winner after step 8.
                    if (this.stage < 2) {
                        this.metrics.drawText(renderer, this.strings.getStageText(112), panelX + (this.tallyBoxWidth >> 1), panelY + this.padding, 2);
                    } else if (this.stage >= 2 && this.stage < 4) {
                        this.metrics.drawText(renderer, this.strings.getStageText(113), panelX + (this.tallyBoxWidth >> 1), panelY + this.padding, 2);
                    } else if (this.stage >= 4 && this.stage < 6) {
                        this.metrics.drawText(renderer, this.strings.getStageText(114), panelX + (this.tallyBoxWidth >> 1), panelY + this.padding, 2);
                    } else if (this.stage >= 6 && this.stage < 8) {
                        this.metrics.drawText(renderer, this.strings.getStageText(115), panelX + (this.tallyBoxWidth >> 1), panelY + this.padding, 2);
                    } else {
                        this.metrics.drawText(renderer, this.strings.getStageText(116 + this.game.winner), panelX + (this.tallyBoxWidth >> 1), panelY + this.padding, 2);
                    }
                }
                break;
            }
            case 18: {
                this.drawBackground();
                this.drawPanelFrame(4);
                break;
            }
            case 19: {
                this.drawBackground();
                this.drawPanelFrame(5);
                break;
            }
            case 20: {
                // Frame height for at most five rows of the level list.
                int rows = Math.min(StarWars_BFTR.rank + 2, 16);
                int listHeight = (this.menuFont.getTotalHeight() + 2) * Math.min(rows, 5);
                this.drawBackground();
                this.drawBox(this.menu.originX, this.menu.originY, this.menu.width, listHeight, 10, null, null, -1, -1, true);
                this.menu.paint();
                break;
            }
            case 21: {
                this.drawBackground();
                this.drawPanelFrame(83);
                break;
            }
            case 22: {
                this.drawBackground();
                this.drawPanelFrame(84);
                break;
            }
            case 23: {
                this.drawBackground();
                this.drawPanelFrame(85);
                break;
            }
            case 24: {
                this.drawBackground();
                this.drawPanelFrame(86);
                break;
            }
            case 26: {
                this.drawBackground();
                this.drawPanelFrame(6);
                break;
            }
            case 27: {
                this.drawBottomPanel(20, null, -1, -1);
                break;
            }
            case 28: {
                this.drawBottomPanel(21, null, -1, -1);
                break;
            }
            case 29: {
                this.drawBackground();
                this.drawPanelFrame(22);
                break;
            }
            case 30: {
                this.drawBottomPanel(23, this.strings.getItem(13), 0, 0);
                break;
            }
            case 31: {
                this.drawBottomPanel(24, this.strings.getItem(13), 0, 1);
                break;
            }
            case 32: {
                this.drawBottomPanel(25, this.strings.getItem(10), -1, -1);
                break;
            }
            case 33: {
                this.drawBottomPanel(26, this.strings.getItem(23), -1, -1);
                break;
            }
            case 34: {
                this.drawBackground();
                this.drawPanelFrame(7);
                break;
            }
            case 35: {
                int y = this.metrics.getTotalHeight() + this.padding * 3;
                this.drawBox(0, y, renderer.getWidth(), renderer.getHeight() - y, 12, null, null, -1, -1, true);
                this.infoPanel.paint();
                break;
            }
            case 36: {
                int y = this.metrics.getTotalHeight() + this.padding * 3;
                this.drawBox(0, y, renderer.getWidth(), renderer.getHeight() - y, -1, this.strings.getStageText(67), null, -1, -1, true);
                this.messagePanel.paint();
                break;
            }
            case 37: {
                this.drawBackground();
                this.drawPanelFrame(56);
                break;
            }
            case 40: {
                final TextEditor name = this.dialog.findItemById(1);
                // The frame spans from a header line above the name field down to the bottom of
                // item 2, with spacing and paddings added. Tier 0 draws no header strip and uses
                // text 63 as the inline label, while other tiers show text 63 as the header and 82
                // inline.
                final int lastY = this.dialog.findItemById(2).posY + this.dialog.findItemById(2).boxHeight;
                final int boxHeight = lastY - name.posY + this.metrics.getTotalHeight() + this.padding * 3 + (this.dialog.getSpacing() << 1);
                int boxX = name.posX - this.dialog.getSpacing() - this.padding;
                int boxY = name.posY - this.dialog.getSpacing() - this.metrics.getTotalHeight() - (this.padding << 1);
                final int boxWidth = Math.max(name.boxWidth + (this.dialog.getSpacing() << 1) + (this.padding << 1), this.metrics.getTextWidth(this.strings.getStageText(63)) + (this.padding << 1));
                this.drawBackground();
                this.metrics.color = 16777215;
                this.drawBox(boxX, boxY, boxWidth, boxHeight, (this.screenTier == 0) ? -1 : 63, null, null, -1, -1, true);
                this.metrics.drawText(renderer, this.strings.getStageText((this.screenTier == 0) ? 63 : 82), name.posX, name.posY - this.dialog.getSpacing() - this.metrics.getTotalHeight() - this.padding, 0);
                // Sunken boxes are drawn one pixel outside each item before the dialog paints its
                // items over them.
                renderer.drawButton(name.posX - 1, name.posY - 1, name.boxWidth + 2, name.boxHeight + 2, ScreenPainter.rgb(50, 50, 50), true);
                final TextEditor country = this.dialog.findItemById(2);
                renderer.drawButton(country.posX - 1, country.posY - 1, country.boxWidth + 2, country.boxHeight + 2, ScreenPainter.rgb(50, 50, 50), false);
                this.dialog.paint();
                break;
            }
            case 41: {
                this.drawHighScores(StarWars_BFTR.highNames, StarWars_BFTR.highScores);
                break;
            }
            case 42: {
                renderer.setColorRgb(70, 70, 70);
                renderer.fillRectClipped(0, 0, renderer.getWidth(), renderer.getHeight());
                this.drawPanelFrame(1);
                break;
            }
            case 43: {
                // The prompt gets a tiled background one padding larger than its text on each
                // side.
                drawTiledImage(this.dialogPanel.x - this.padding, this.dialogPanel.y - this.padding, this.dialogPanel.width + (this.padding << 1), this.dialogPanel.lineCount * this.metrics.getTotalHeight() + (this.padding << 1), 22, true);
                this.dialogPanel.paint();
                break;
            }
            case 51: {
                renderer.setColor(16777215);
                renderer.fillRectClipped(0, 0, renderer.getWidth(), renderer.getHeight());
                renderer.drawImageCentered(this.strings.getItem(2));
                break;
            }
            case 54: {
                renderer.setColor(0);
                renderer.fillRectClipped(0, 0, renderer.getWidth(), renderer.getHeight());
                // After filling the screen black, painting this screen switches to screen 52.
                this.replaceTop(52);
                break;
            }
            case 56: {
                this.drawPanel(221, null, -1, -1);
                break;
            }
        }
        if (this.message.length() > 0) {
            // Top-aligned hints appear only on the play screens 5, 6, 7 and 8 and have no
            // background. Bottom messages get a tiled strip first.
            if (this.messageY == this.padding) {
                if (this.peek(0) == 5 || this.peek(0) == 8 || this.peek(0) == 6 || this.peek(0) == 7) {
                    this.metrics.drawText(renderer, this.message, (this.scrollOffset >> 16) + this.padding, this.messageY + this.padding, 0);
                    if (this.message.length() > 0 && this.overflowMessage.length() > 0) {
                        // The second part is drawn right after the first part's width, so the two
                        // read as one line while scrolling.
                        this.metrics.drawText(renderer, this.overflowMessage, (this.scrollOffset >> 16) + this.padding + this.metrics.getTextWidth(this.message), this.messageY + this.padding, 0);
                    }
                }
            } else {
                drawTiledImage(0, this.messageY, renderer.getWidth(), (this.padding << 1) + this.metrics.getTotalHeight(), 22, true);
                this.metrics.drawText(renderer, this.message, (this.scrollOffset >> 16) + this.padding, this.messageY + this.padding, 0);
                if (this.message.length() > 0 && this.overflowMessage.length() > 0) {
                    this.metrics.drawText(renderer, this.overflowMessage, (this.scrollOffset >> 16) + this.padding + this.metrics.getTextWidth(this.message), this.messageY + this.padding, 0);
                }
            }
        }
    }
    
    /**
     * The header strip sits above the box at boxY minus padding*3 and the icon or text height.
     * The box is widened to fit the header text when that is wider.
     */
    public void drawBox(int boxX, int boxY, int boxWidth, int boxHeight, int headerLabelId, String headerText, final TileSheet headerIcon, int iconCol, int iconRow, boolean highlighted) {
        int iconHeight = Math.max((headerIcon == null) ? this.metrics.getTotalHeight() : headerIcon.getTileHeight(), this.metrics.getTotalHeight());
        // Offset from the box top up to the header text. With an icon taller than the text, the
        // text is moved down by half the difference so it sits centred against the icon.
        int textY = (this.padding << 1) + iconHeight - ((headerIcon == null) ? 0 : (iconHeight - this.metrics.getTotalHeight() >> 1));
        if (headerLabelId >= 0 || headerText != null) {
            // The header and body grow to fit the header text when that is wider than boxWidth.
            boxWidth = Math.max(boxWidth, this.metrics.getTextWidth((headerLabelId == -1) ? headerText : this.strings.getStageText(headerLabelId)) + (this.padding << 1));
            drawTiledImage(boxX - this.padding, boxY - this.padding * 3 - iconHeight, boxWidth + (this.padding << 1), iconHeight + (this.padding << 1), highlighted ? 22 : -1, true);
            this.metrics.drawText(renderer, (headerLabelId == -1) ? headerText : this.strings.getStageText(headerLabelId), boxX + (boxWidth + this.padding >> 1), boxY - textY, 2);
        }
        drawTiledImage(boxX - this.padding, boxY - this.padding - 1, boxWidth + (this.padding << 1), boxHeight + (this.padding << 1) + 1, highlighted ? 22 : -1, true);
        if (headerIcon != null) {
            // With both tile coordinates set, one tile of the sheet is drawn; otherwise the whole
            // image is.
            if (iconCol != -1 && iconRow != -1) {
                renderer.drawTile(headerIcon, boxX, boxY - (this.padding << 1) - iconHeight, iconCol, iconRow);
            } else {
                renderer.drawImage(headerIcon, boxX, boxY - (this.padding << 1) - iconHeight);
            }
        }
    }
    
    // Fills the area with the given tile image, clipping the last row and column; draws an outline when the image is missing.
    public static void drawTiledImage(int x, int y, int w, int h, int tileId, boolean border) {
        if (tileId != -1) {
            TileSheet tile = strings.getItem(tileId);
            if (tile != null) {
                // Full tiles fill cols by rows, then the rightmost column and bottom row are drawn
                // clipped to the remainder, then the corner piece. With w 50 and a 16-pixel tile,
                // 3 full columns and a 2-pixel strip are drawn.
                int cols = w / tile.getTileWidth();
                int rows = h / tile.getTileHeight();
                for (int row = 0; row < rows; ++row) {
                    for (int col = 0; col < cols; ++col) {
                        renderer.drawImage(tile, x + col * tile.getTileWidth(), y + row * tile.getTileHeight());
                    }
                }
                int restWidth = w - cols * tile.getTileWidth();
                for (int row = 0; row < rows; ++row) {
                    renderer.drawImageClipped(tile, x + cols * tile.getTileWidth(), y + row * tile.getTileHeight(), restWidth, tile.getTileHeight(), 0, 0);
                }
                int restHeight = h - rows * tile.getTileHeight();
                for (int col = 0; col < cols; ++col) {
                    renderer.drawImageClipped(tile, x + col * tile.getTileWidth(), y + rows * tile.getTileHeight(), tile.getTileWidth(), restHeight, 0, 0);
                }
                renderer.drawImageClipped(tile, x + cols * tile.getTileWidth(), y + rows * tile.getTileHeight(), restWidth, restHeight, 0, 0);
            } else {
                // When the tile image is not loaded, only a dark outline marks the area.
                renderer.setColor(ScreenPainter.rgb(39, 71, 80));
                renderer.drawRectOutline(x, y, w, h);
            }
        }
        // The light outline is drawn last, over the tiles or the fallback outline.
        if (border) {
            renderer.setColor(ScreenPainter.rgb(123, 225, 255));
            renderer.drawRectOutline(x, y, w, h);
        }
    }
    
    private void drawScoreBar(int width, int x, int y, int barWidth, final int playerIndex) {
        int fill;
        // The bar fills in proportion to the shown total against the winner's total, and stays
        // empty when lastScore is 0. With barWidth 60, lastScore 2500 and a shown total of 1250,
        // it fills 30 pixels.
        if (this.lastScore == 0) {
            fill = this.lastScore;
        } else {
            fill = (StarWars_BFTR.scoreDisplay[playerIndex] + StarWars_BFTR.bonusDisplay[playerIndex]) * barWidth / this.lastScore;
        }
        renderer.setColor(this.game.colorFor(playerIndex, false, true));
        renderer.fillRectClipped(x, y, fill, this.metrics.getTotalHeight() + (this.padding << 1));
        renderer.setColor(16777215);
        renderer.drawRectOutline(x, y, barWidth, this.metrics.getTotalHeight() + (this.padding << 1));
        // The label in the bar shows the category count times its weight for the current pair of
        // steps and nothing after step 8.
        if (this.stage < 2) {
            this.metrics.drawText(renderer, new StringBuffer().append(this.game.score[playerIndex]).append("x").append(100).toString(), x + (barWidth >> 1), y + this.padding, 2);
        } else if (this.stage >= 2 && this.stage < 4) {
            this.metrics.drawText(renderer, new StringBuffer().append(this.game.bonus[playerIndex]).append("x").append(300).toString(), x + (barWidth >> 1), y + this.padding, 2);
        } else if (this.stage >= 4 && this.stage < 6) {
            this.metrics.drawText(renderer, new StringBuffer().append(this.game.kills[playerIndex]).append("x").append(400).toString(), x + (barWidth >> 1), y + this.padding, 2);
        } else if (this.stage >= 6 && this.stage < 8) {
            this.metrics.drawText(renderer, new StringBuffer().append(this.game.hits[playerIndex]).append("x").append(1000).toString(), x + (barWidth >> 1), y + this.padding, 2);
        }
        // The running total is drawn right-aligned one padding from the box's right edge.
        this.metrics.drawText(renderer, new StringBuffer().append(StarWars_BFTR.scoreDisplay[playerIndex] + StarWars_BFTR.bonusDisplay[playerIndex]).toString(), x + width - this.padding, y + this.padding, 1);
    }
    
    public void startGame(final int playerIndex, final int shieldSide, final boolean quickStart) {
        // The other player's index: 0 gives 1 and 1 gives 0.
        int otherIndex = playerIndex + 1 & 0x1;
        // The human's GameAi is created once and reused with its index changed, while the opponent
        // is always created fresh and reset.
        if (this.player == null) {
            this.player = new GameAi(0, playerIndex, canvas, renderer, this.strings, this.game, this);
        } else {
            this.player.setPlayer(playerIndex);
        }
        StarWars_BFTR.players[playerIndex] = this.player;
        this.message = "";
        this.hintStep = -1;
        this.game.turnCount = 0;
        this.game.spawnCount = -1;
        this.game.spawnDelay = -1;
        StarWars_BFTR.players[otherIndex] = new GameAi(1, otherIndex, canvas, renderer, this.strings, this.game, this);
        this.otherPlayer = StarWars_BFTR.players[otherIndex];
        StarWars_BFTR.players[otherIndex].resetState();
        // The scenario is set up from selectedIndex before the starting side is set and the board
        // is reset with shieldSide, and the view is centred last.
        this.game.startScenario(StarWars_BFTR.selectedIndex, otherIndex);
        this.game.currentSide = otherIndex;
        this.game.resetBoard(shieldSide);
        this.player.centerView(false);
    }
    
    public void drawCenteredText(int labelId, int x, int y, boolean background, boolean highlighted) {
        if (background) {
            this.drawBackground();
        }
        int w = this.metrics.getTextWidth(this.strings.getStageText(labelId));
        int h = this.metrics.getTotalHeight();
        // An x of -1 centres the box on the screen in both directions.
        if (x == -1) {
            x = renderer.getWidth() >> 1;
            y = renderer.getHeight() - h >> 1;
        }
        // Shifts x so the box ends one padding inside the right edge. On a 176-pixel screen with
        // text 100 wide, padding 2 and x 150, the right edge would be 202, so x moves 28 to 122.
        if (x - this.padding - (w >> 1) + w + (this.padding << 1) > renderer.getWidth()) {
            x -= x - this.padding - (w >> 1) + (w + (this.padding << 1)) - renderer.getWidth() + this.padding;
        }
        // If the box starts left of the screen, x moves right until its left edge sits at one
        // padding.
        if (x - this.padding - (w >> 1) < 0) {
            x -= x - this.padding - (w >> 1) - this.padding;
        }
        this.drawBox(x - this.padding - (w >> 1), y - this.padding, w + (this.padding << 1), h + (this.padding << 1), -1, null, null, -1, -1, highlighted);
        this.metrics.drawText(renderer, this.strings.getStageText(labelId), x, y, 2);
    }
    
    /**
     * Continues the boot chain when a stage of this loader finishes: 0 goes on to stage 1 or to
     * language choice, 1 starts the splash, 2 sets up menu images and opens the main menu, 3 opens
     * nextScreen, and 4 sets up game sheets and starts the game.
     */
    public void onStageLoaded(final AssetLoader loader, final int id) {
        if (loader == this.strings) {
            renderer.setClipRect(0, 0, renderer.getWidth(), renderer.getHeight());
            if (id == 0) {
                if (this.localeAuto) {
                    // Language choice is offered only when none is saved and more than one stage
                    // exists.
                    if (StarWars_BFTR.savedLocale != -1 || this.strings.getStageCount() <= 1) {
                        canvas.startLoader(this.strings, 1);
                    } else {
                        this.push(42);
                    }
                } else {
                    canvas.startLoader(this.strings, 1);
                }
            } else if (id == 1) {
                this.replaceTop(1);
            } else if (id == 2) {
                // Item 13 is cut into a 2 by 2 grid, which the list screens draw single tiles
                // from.
                this.strings.getItem(13).setGrid(2, 2);
                final TileSheet icon = this.strings.getItem(21);
                if (icon != null) {
                    icon.setGrid(2, 1);
                }
                this.nextScreen = 18;
                this.replaceTop(3);
            } else if (id == 3) {
                this.replaceTop(this.nextScreen);
            } else if (id == 4) {
                // Sheets 17 and 16 are both 4 by 4 when 17 exists; otherwise 16 alone is split 8
                // by 4.
                TileSheet icon = this.strings.getItem(17);
                if (icon != null) {
                    icon.setGrid(4, 4);
                    icon = this.strings.getItem(16);
                    if (icon != null) {
                        icon.setGrid(4, 4);
                    }
                } else {
                    icon = this.strings.getItem(16);
                    if (icon != null) {
                        icon.setGrid(8, 4);
                    }
                }
                this.strings.getItem(4).setGrid(10, 1);
                this.strings.getItem(9).setGrid(2, 1);
                this.strings.getItem(18).setGrid(7, 2);
                this.strings.getItem(8).setGrid(4, 4);
                icon = this.strings.getItem(12);
                if (icon != null) {
                    icon.setGrid(2, 2);
                }
                this.strings.getItem(11).setGrid(2, 1);
                this.strings.getItem(7).setGrid(2, 1);
                this.strings.getItem(6).setGrid(4, 1);
                this.replaceTop(4);
                // An interruption during loading sends the new game straight to the pause menu.
                if (this.interrupted) {
                    this.replaceTop(6);
                }
            }
        }
    }
    
    /**
     * Restores default settings, progress and high scores and saves them: sound and music on, rank
     * 0, scores 10000 down to 6000 with names from texts 50 to 54, and all menu choices at 0.
     */
    public void resetGame() {
        StarWars_BFTR.saveMagic = -1341456374;
        StarWars_BFTR.savedLocale = -1;
        StarWars_BFTR.soundOn = true;
        this.musicOn = true;
        StarWars_BFTR.rank = 0;
        for (int i = 0; i < 5; ++i) {
            StarWars_BFTR.highScores[i] = 10000 - i * 1000;
            StarWars_BFTR.highNames[i] = this.strings.getStageText(50 + i);
        }
        this.lastName = (this.playerName = "MYNAME");
        this.playerSide = 0;
        this.mapChoice = 0;
        this.aiSpeed = 0;
        this.saveData(this.saveState());
    }
    
    /**
     * Reads fields in the order saveState writes them. Null data or a first int other than the
     * expected header gives the defaults from resetGame; if reading fails midway, fields read so
     * far keep their new values and the rest keep their old ones.
     */
    public void loadState(final byte[] data) {
        if (data == null) {
            this.resetGame();
            return;
        }
        final ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
        final DataInputStream d = new DataInputStream(byteIn);
        try {
            StarWars_BFTR.saveMagic = d.readInt();
            if (StarWars_BFTR.saveMagic != -1341456374) {
                this.resetGame();
                return;
            }
            StarWars_BFTR.savedLocale = d.readInt();
            StarWars_BFTR.soundOn = d.readBoolean();
            this.musicOn = d.readBoolean();
            // rank is stored as one signed byte.
            StarWars_BFTR.rank = d.readByte();
            for (int i = 0; i < 5; ++i) {
                StarWars_BFTR.highScores[i] = d.readInt();
                StarWars_BFTR.highNames[i] = d.readUTF();
            }
            this.playerName = d.readUTF();
            this.lastName = d.readUTF();
            this.playerSide = d.readInt();
            this.mapChoice = d.readInt();
            this.aiSpeed = d.readInt();
        } catch (final Exception ex) {}
    }
    
    /**
     * Writes the header int, locale int, sound and music flags, rank as a byte, five score and
     * name pairs, two names and three choice ints; loadState must read the same order.
     */
    public byte[] saveState() {
        final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(byteOut);
        try {
            d.writeInt(StarWars_BFTR.saveMagic);
            d.writeInt(StarWars_BFTR.savedLocale);
            d.writeBoolean(StarWars_BFTR.soundOn);
            d.writeBoolean(this.musicOn);
            d.writeByte(StarWars_BFTR.rank);
            for (int i = 0; i < 5; ++i) {
                d.writeInt(StarWars_BFTR.highScores[i]);
                d.writeUTF(StarWars_BFTR.highNames[i]);
            }
            d.writeUTF(this.playerName);
            d.writeUTF(this.lastName);
            d.writeInt(this.playerSide);
            d.writeInt(this.mapChoice);
            d.writeInt(this.aiSpeed);
        } catch (final Exception ex) {}
        return byteOut.toByteArray();
    }
}
