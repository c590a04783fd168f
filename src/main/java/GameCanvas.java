/*
 * Runs the game loop on a full-screen canvas and owns input, sound and the staged asset load. run
 * waits out the rest of frameDelay, turns key events into held and released bit masks, and
 * advances either the intro count or the asset load plus the midlet's tick. It then repaints and
 * queues itself again with callSerially. paint shows the logo for the first 20 intro frames, a
 * pause screen while hidden, and otherwise lends its Graphics to the ScreenPainter for the
 * midlet's onPaint. Sounds are MMAPI players kept in a Vector whose indexes serve as track ids.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public boolean introShowing = true;
    public int introFrames = 0;
    public Image logo = null;

    public static int screenWidth = 176;
    public static int screenHeight = 220;
    public static String leftLabel = "";
    public static String rightLabel = "";

    public Player selectedPlayer = null;
    public Player themePlayer = null;
    /**
     * Static; set by hideNotify when it stops a playing track, so the resume key in keyPressed
     * knows to start it again.
     */
    public static boolean pausedByHide = false;
    public static boolean hidden = false;
    public static Graphics currentGraphics = null;

    /**
     * Minimum milliseconds between frames (33 is about 30 per second); maxFrameTime caps the delta
     * passed to onTick.
     */
    public int frameDelay = 33;
    public int maxFrameTime = 200;

    private MainMidlet midlet;
    private ScreenPainter screen;

    private TextRenderer normalRenderer;
    private TextRenderer largeRenderer;
    private TextRenderer smallRenderer;

    private AssetLoader loader;
    private int loadingIndex = -1;
    private boolean loadJustStarted;

    /**
     * Key state as bit masks, bit n for mapped key n: newKeys gathers presses since the last
     * frame, pressedKeys holds keys down, releasedKeys marks releases of held keys, and
     * pendingReleases marks keys let go before run had merged their press.
     */
    private int pressedKeys;
    private int newKeys;
    private int releasedKeys;
    private int pendingReleases;

    private int areaHeight;
    private long lastFrameTime;
    private boolean firstStart;
    private boolean stopRequested;
    private boolean quitRequested;
    private Vector players;
    private Player activePlayer = null;

    public GameCanvas(MainMidlet midlet) {
        setFullScreenMode(true);
        normalRenderer = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        largeRenderer = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        smallRenderer = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.midlet = midlet;
        String override = midlet.getAppProperty("Scr_H_Override");

        if (override != null) {
            // The usable height leaves room for a label strip one font line plus two pixels high;
            // with a 220 pixel screen and a 14 pixel font it is 204.
            areaHeight = Integer.parseInt(override) - defaultFont.getHeight() - 2;
        } else {
            areaHeight = getHeight() - defaultFont.getHeight() - 2;
        }

        pressedKeys = 0;
        newKeys = 0;
        releasedKeys = 0;
        pendingReleases = 0;
        String offset = midlet.getAppProperty("FontHeightOffset");

        if (offset != null) {
            normalRenderer.verticalOffset = Integer.parseInt(offset);
            largeRenderer.verticalOffset = Integer.parseInt(offset);
            smallRenderer.verticalOffset = Integer.parseInt(offset);
        }

        players = new Vector();
        stopRequested = false;
        firstStart = true;

        try {
            logo = Image.createImage("/cmcc.png");
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public void setScreen(ScreenPainter s) {
        screen = s;
    }

    public void run() {
        if (!hidden && !stopRequested) {
            long now = System.currentTimeMillis();
            long delta = now - lastFrameTime;

            // Sleeps out the rest of the frame: a 20 ms gap with frameDelay 33 sleeps 13 ms, and
            // the delta is then measured again.
            if (delta < frameDelay) {
                try {
                    Thread.sleep(frameDelay - delta);
                } catch (Exception ex) {
                }

                now = System.currentTimeMillis();
                delta = now - lastFrameTime;
            }

            lastFrameTime = now;
            pressedKeys |= newKeys;
            newKeys = 0;

            // Held key bits 1-18 released this frame go to onKeyReleased; bit 0, used for unmapped
            // keys, is skipped.
            for (int i = 1; i < 19; i++) {
                if ((pressedKeys & (releasedKeys | pendingReleases) & 1 << i) != 0)
                    midlet.onKeyReleased(i);
            }

            // Released held keys are dropped before onTick, but keys in pendingReleases stay set
            // through this frame's tick, so a tap shorter than a frame is still seen once.
            pressedKeys &= ~releasedKeys;
            releasedKeys = 0;

            // Returning here skips the callSerially below, which ends the loop for good.
            if (quitRequested)
                return;

            if (introShowing) {
                introFrames++;
            } else {
                updateLoader();
                // A stall longer than maxFrameTime is cut down to it, so with the default 200 a
                // 450 ms gap reaches onTick as 200.
                midlet.onTick(Math.min((int) delta, maxFrameTime));
            }

            if (ScreenPainter.stackDepth > 0)
                repaint();

            pressedKeys &= ~pendingReleases;
            pendingReleases = 0;
        }

        // Runs even while hidden or stopped, so the loop keeps going and resumes its work as soon
        // as those flags clear; after the first call from the thread, later frames run on the
        // display's event thread.
        Display.getDisplay(midlet).callSerially(this);
    }

    public int getAreaWidth() {
        return getWidth();
    }

    public int getViewHeight() {
        return areaHeight + 2;
    }

    public int getContentHeight() {
        return areaHeight + 2;
    }

    public void setLabels(String left, String right) {
        leftLabel = left;
        rightLabel = right;
    }

    public void drawLabels(Graphics g) {
        // Uses the static screenWidth and screenHeight, not the canvas size, and draws white text
        // on a black strip one font line high at the bottom; the right label is right-aligned one
        // pixel from the edge.
        if (leftLabel != null || rightLabel != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, screenHeight - defaultFont.getHeight(), screenWidth, defaultFont.getHeight());
            g.setColor(0xFFFFFF);
            g.setFont(defaultFont);
            g.drawString(leftLabel, 1, screenHeight - defaultFont.getHeight(), Graphics.LEFT | Graphics.TOP);
            g.drawString(rightLabel, screenWidth - defaultFont.stringWidth(rightLabel) - 1,
                    screenHeight - defaultFont.getHeight(), Graphics.LEFT | Graphics.TOP);
        }
    }

    public boolean isReady() {
        return true;
    }

    public boolean canPlayMusic() {
        return true;
    }

    public boolean isMuted() {
        return false;
    }

    public int playTrack(int track) {
        if (track >= 0 && !isLocked()) {
            // The theme sound id selects the shared themePlayer, created lazily from /theme.mid on
            // first use; any other id must be one returned by loadTrack.
            if (track != StarWars_BFTR.soundId)
                selectedPlayer = (Player) players.elementAt(track);
            else
                selectedPlayer = themePlayer;

            if (track == StarWars_BFTR.soundId && themePlayer == null) {
                try {
                    themePlayer = Manager.createPlayer(getClass().getResourceAsStream("/theme.mid"),
                            "audio/midi");
                    selectedPlayer = themePlayer;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (selectedPlayer != null) {
                // Restarting the same player skips the deallocate and prefetch that a switch
                // needs.
                if (selectedPlayer == activePlayer) {
                    // A track already playing is left running.
                    if (activePlayer.getState() == Player.STARTED)
                        return 0;

                    try {
                        // The player is stopped first because MMAPI does not allow setLoopCount on
                        // a started player.
                        activePlayer.stop();
                    } catch (Exception ex) {
                        return 1;
                    }
                } else {
                    if (activePlayer != null) {
                        try {
                            activePlayer.stop();
                        } catch (Exception ex) {
                            return 1;
                        }

                        activePlayer.deallocate();
                    }

                    activePlayer = selectedPlayer;

                    try {
                        activePlayer.prefetch();
                    } catch (Exception ex) {
                        return 1;
                    }
                }

                try {
                    if (track == StarWars_BFTR.soundId) {
                        // -1 loops the theme without end and other tracks play once. The method
                        // returns 0 on success or when nothing was selected, and 1 on a negative
                        // track or any player error.
                        activePlayer.setLoopCount(-1);
                    } else {
                        activePlayer.setLoopCount(1);
                    }

                    activePlayer.start();
                } catch (Exception ex) {
                    return 1;
                }
            }

            return 0;
        }

        return 1;
    }

    public int stopTrack() {
        try {
            // Any player error is swallowed, and the method always returns 0.
            activePlayer.stop();
            activePlayer.deallocate();
            activePlayer = null;
            if (themePlayer != null)
                themePlayer.close();
            themePlayer = null;
        } catch (Exception ex) {
        }

        return 0;
    }

    public boolean isLocked() {
        return false;
    }

    public int loadTrack(String path) {
        Player player = null;

        try {
            InputStream in = getClass().getResourceAsStream(path);
            if (in != null) {
                // The MIME type comes from the extension; a missing resource, a name ending in
                // neither .amr nor .mid, or a failed realize all yield -1.
                if (path.endsWith(".amr")) {
                    player = Manager.createPlayer(in, "audio/amr");
                } else if (path.endsWith(".mid")) {
                    player = Manager.createPlayer(in, "audio/midi");
                }
            }

            if (player == null)
                return -1;

            player.realize();
        } catch (Exception ex) {
            return -1;
        }

        // The track id is the player's index in the Vector, so ids count up from 0 in load order.
        players.addElement(player);
        return players.size() - 1;
    }

    public void unloadTrack(int track) {
        if (track < 0)
            return;

        Player player = (Player) players.elementAt(track);

        if (player != null) {
            if (activePlayer == player) {
                try {
                    player.stop();
                    player.deallocate();
                    activePlayer = null;
                } catch (Exception ex) {
                }
            }

            player.close();
            // The slot is set to null rather than removed, so later tracks keep their ids.
            players.setElementAt(null, track);
        }
    }

    public void showNotify() {
    }

    /**
     * An exception here is printed and does not stop hidden from being set; hidden makes run skip
     * its work and paint show the pause screen.
     */
    public void hideNotify() {
        try {
            if (activePlayer.getState() == Player.STARTED) {
                activePlayer.stop();
                pausedByHide = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        hidden = true;
    }

    public void paint(Graphics graphics) {
        currentGraphics = graphics;

        // run counts introFrames only while introShowing, so the logo shows for 20 frames unless a
        // key press ends the intro early by setting it to 21.
        if (introFrames < 20) {
            graphics.setClip(0, 0, screen.getWidth(), screen.getHeight());
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, screen.getWidth(), screen.getHeight());
            graphics.drawImage(logo,
                    (screen.getWidth() - logo.getWidth()) / 2,
                    (screen.getHeight() - logo.getHeight()) / 2,
                    Graphics.LEFT | Graphics.TOP);
            return;
        }

        introFrames = 21;
        introShowing = false;

        if (hidden) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xFFFFFF);
            graphics.drawString("按中间键继续",
                    (screenWidth - defaultFont.stringWidth("按确定键继续")) / 2,
                    (screenHeight - defaultFont.getHeight()) / 2,
                    Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.setClip(0, 0, screen.getWidth(), screen.getHeight());
            // The Graphics is lent to the ScreenPainter only during onPaint; outside it drawText
            // finds none and draws nothing.
            screen.setGraphics(graphics);
            midlet.onPaint();
            screen.setGraphics(null);
            drawLabels(graphics);
        }
    }

    /**
     * Raw codes are checked before game actions, so a number key always maps to its digit (0 maps
     * to 10), and both -6 and FIRE give 13. Keys matching neither give 0, the bit that run's
     * release loop skips.
     */
    private int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -7:
                return 14;
            case -6:
                return 13;
            case KEY_POUND:
                return 11;
            case KEY_STAR:
                return 12;
            case KEY_NUM0:
                return 10;
            case KEY_NUM1:
                return 1;
            case KEY_NUM2:
                return 2;
            case KEY_NUM3:
                return 3;
            case KEY_NUM4:
                return 4;
            case KEY_NUM5:
                return 5;
            case KEY_NUM6:
                return 6;
            case KEY_NUM7:
                return 7;
            case KEY_NUM8:
                return 8;
            case KEY_NUM9:
                return 9;
        }

        switch (getGameAction(keyCode)) {
            case UP:
                return 15;
            case LEFT:
                return 17;
            case RIGHT:
                return 18;
            case DOWN:
                return 16;
            case FIRE:
                return 13;
        }

        return 0;
    }

    public void keyPressed(int keyCode) {
        // -11 is treated as -7, so both set bit 14.
        if (keyCode == -11)
            keyCode = -7;

        if (hidden) {
            // While hidden, only code -5 resumes: it restarts a track stopped by hideNotify,
            // resets the clip to the full screen and repaints; every other key is dropped.
            if (keyCode == -5) {
                try {
                    if (pausedByHide && activePlayer.getState() != Player.STARTED) {
                        activePlayer.start();
                        pausedByHide = false;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                screen.setClipRect(0, 0, screen.getWidth(), screen.getHeight());
                hidden = false;
                repaint();
            }

            return;
        }

        if (introShowing) {
            introFrames = 21;
            introShowing = false;
        }

        // For example, KEY_NUM5 maps to 5 and sets bit 1 << 5 = 32 in newKeys until the next frame
        // merges it.
        int mapped = mapKeyCode(keyCode);
        int bit = 1 << mapped;
        newKeys |= bit;
    }

    public void keyReleased(int keyCode) {
        if (keyCode == -11)
            keyCode = -7;

        int mapped = mapKeyCode(keyCode);
        int bit = 1 << mapped;

        // A key still only in newKeys, pressed and released within one frame, goes to
        // pendingReleases, so run reports its press for one frame before clearing it.
        if ((pressedKeys & bit) != 0) {
            releasedKeys |= bit;
        } else {
            pendingReleases |= bit;
        }
    }

    public TextRenderer getRenderer(int size) {
        // All three renderers are built from the same small system font with the same offset, so
        // the size only picks which instance is used.
        switch (size) {
            case 1:
                return largeRenderer;
            case 2:
                return smallRenderer;
            default:
                return normalRenderer;
        }
    }

    public void startLoader(AssetLoader loader, int stageIndex) {
        if (this.loader == null) {
            loadJustStarted = true;
            this.loader = loader;
            loadingIndex = stageIndex;
        }
    }

    private void updateLoader() {
        if (loader != null) {
            // The first frame after startLoader does no loading; work begins on the next frame.
            if (loadJustStarted) {
                loadJustStarted = false;
                return;
            }

            long startTime = System.currentTimeMillis();

            // Loads assets for about 100 ms at most per frame, stopping early when the stage is
            // complete or a pause is requested; each loadNext call loads one asset.
            while (loader.getProgress(loadingIndex) != 100 &&
                    System.currentTimeMillis() - startTime < 100L &&
                    !stopRequested) {
                loader.loadNext(loadingIndex);
            }

            if (loader.getProgress(loadingIndex) == 100) {
                AssetLoader finished = loader;
                int finishedIndex = loadingIndex;
                // Cleared before onStageLoaded so the callback can start another load.
                loader = null;
                loadingIndex = -1;
                midlet.onStageLoaded(finished, finishedIndex);
            }
        }
    }

    public int getLoadProgress() {
        return loader != null ? loader.getProgress(loadingIndex) : 100;
    }

    public void requestQuit() {
        quitRequested = true;
    }

    public void pauseGame() {
        // stopRequested halts run's per-frame work and the load loop until startGame clears it.
        stopRequested = true;
        midlet.onHide();
    }

    public void startGame() {
        // The thread is created only on the first start; later calls resume through onResume.
        if (firstStart) {
            firstStart = false;
            midlet.onCreate();
            new Thread(this).start();
        } else {
            midlet.onResume();
        }

        Display.getDisplay(midlet).setCurrent(this);
        // Key masks are cleared and lastFrameTime is reset, so keys held across the pause do not
        // linger and the first delta does not include the paused time.
        pressedKeys = 0;
        newKeys = 0;
        releasedKeys = 0;
        pendingReleases = 0;
        stopRequested = false;
        lastFrameTime = System.currentTimeMillis();
    }
}
