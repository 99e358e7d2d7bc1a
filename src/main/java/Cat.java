/*
 * Runs the whole game as static state and static methods: a four-by-four flip board scored over
 * rounds, the intro screens, a tree of menus, a modal message box with multi-tap text entry, a
 * top-ten score table, scrolling help and about text, MIDI playback and the animated scenery
 * behind menus. No method here synchronizes, and all shared data lives in public static fields.
 * Update methods change those fields once per tick and paint methods draw them, though several
 * paint methods also move their animations. Keys are queued by pushInput and replayed by
 * processInput inside waitForResult, which runs its own update loop while a dialog waits for an
 * answer. Settings, best score and the score table are stored together in one record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Game logic, menus, drawing helpers and persistent settings of Flip-Flop.
 */
public final class Cat {
    /**
     * Track indexes into midiData and soundNames. loadSounds builds each file name from soundNames
     * in this order, so these values must stay in step with that name list.
     */
    static final byte MUSIC_INTRO = 0;
    static final byte MUSIC_CONGRATULATION = 1;
    static final byte MUSIC_TURN = 2;
    static final byte MUSIC_BAD = 3;
    static final byte MUSIC_CURSOR = 4;
    static final byte MUSIC_DIALOG = 5;
    /**
     * A flip pushes a tile's timer this far below zero and updateGame counts it back up by one per
     * tick, so each flip animation lasts six ticks unless flips overlap.
     */
    static final int FLIP_FRAMES = 6;
    /**
     * Both delays are divided by 100 to get ticks: a player flip in the first two rounds postpones
     * the next random flip by 30 ticks, and tickTiles waits 70 ticks between random flips.
     */
    static final int FLIP_DURATION_MS = 3000;
    static final int MOVE_DELAY_MS = 7000;
    /**
     * PRIMARY_MENU and MAIN_MENU appear only as parent ids in the second column of menuItems and
     * never as an item's own action, so selectParentMenu finds no parent for these two lists.
     */
    static final int PRIMARY_MENU = 98;
    /**
     * Used twice in menuItems: as the action of the language item in the options list and as the
     * parent id of the language items 33 to 42.
     */
    static final byte OPTIONS_LANGUAGE = 32;
    static final byte OPTIONS_SOUND_ON = 21;
    static final byte OPTIONS_VIBRATE_ON = 22;
    static final byte MAIN_MENU = 99;
    /**
     * Index into the image name list; layoutBoard cuts the tile animation frames from this sheet.
     */
    static final byte OBJECTS_IMAGE = 6;
    /**
     * Upper bound passed to randomInt when updateBonus picks the bonus sprite's speed, which is
     * then one more than that random value.
     */
    static final int RACUSH_STEP = 2;
    /**
     * The bonus sprite parks this far beyond either screen edge; the clamp in updateBonus stops it
     * at exactly these x values, which is how the turn step tells which edge it is resting at.
     */
    static final int RA_WIDTH = 16;
    /**
     * Zero, so every "+ SPACING" in the layout arithmetic adds nothing now; changing it moves text
     * in every layout that uses it, and fieldTapKey repeats paintMessage's arithmetic, so the two
     * must change together.
     */
    private static final int SPACING = 0;

    public static String[] soundNames;
    public static byte[][] midiData;
    /**
     * currentTrack is the track whose player was last created, or -1; pendingTrack is a request
     * from game logic that playTrack consumes and resets to -1.
     */
    public static int currentTrack;
    public static int pendingTrack;
    public static Player player;
    public static int spareValue = 0;
    /**
     * particleSpawnPoints holds up to five {x, y} points; particleTtl holds rising bubbles as {x,
     * y, age counter, sideways drift}.
     */
    public static Vector particleSpawnPoints;
    public static Vector particleTtl;
    public static int particlePathTicks;
    public static int particleSpawnTicks;
    public static String titleText;
    /**
     * bonusPhase is 0 before the first update, 1 while the sprite moves and 2 while it waits;
     * bonusSpawnTicks counts down both the run and the wait, and bonusLaneOffset picks the
     * animation frame.
     */
    public static int bonusPhase;
    public static int bonusDirection;
    public static int bonusLaneOffset;
    public static int bonusWorldX;
    public static int bonusSpawnTicks;
    public static int bonusSpeed;
    /**
     * cursorX and cursorY ease toward targetX and targetY in moveCursorTowardTarget; setCursor
     * sets both pairs at once so the cursor jumps.
     */
    public static int cursorX;
    public static int cursorY;
    public static int targetX;
    public static int targetY;
    /**
     * A negative shakeCounter counts the ticks left before the cursor animation plays; from 0
     * upward it indexes the frame sequence that shakeMode chooses in cursorFrame.
     */
    public static int shakeCounter;
    public static int shakeMode;
    /**
     * messageLines is non-null while a message box is shown; messageSize holds its wrapped width
     * and text height; messageDeadline is -1 for a box that waits for input instead of timing out.
     */
    public static String[] messageLines;
    public static short[] messageSize;
    public static long messageDeadline;
    public static int messageMode;
    public static boolean messageActive;
    public static boolean messageAsksInput;
    public static Vector bugTtls;
    public static int bugSpawnTicks;
    /**
     * Sixteen entries each, indexed row * 4 + column. tileOn is the face shown; tileTimers drive
     * animation (negative while a flip plays); solution marks the tiles whose press would undo the
     * scramble; selectedTiles is the demo's remaining press list.
     */
    public static boolean[] tileOn;
    public static int[] tileTimers;
    public static boolean[] selectedTiles;
    public static boolean[] solution;
    public static int tileSize;
    public static int tileGap;
    public static Image tileImage;
    public static int tileImageSize;
    /**
     * flipCount counts the player's flips in the current round and lowers the round bonus;
     * roundCount counts completed rounds, three per game.
     */
    public static int flipCount;
    public static int score;
    public static int roundCount;
    /**
     * 1 is play, 2 the demo replaying the solution, 3 the solved-board celebration and 4 the
     * moment a round is scored.
     */
    public static int gameState;
    public static int boardX;
    public static int boardY;
    public static int boardWidth;
    /**
     * movesLeft is how many random flips tickTiles may still make before the player flips again;
     * moveTimer is the tick countdown to the next one.
     */
    public static int movesLeft;
    public static int moveTimer;
    public static int cursorCol;
    public static int cursorRow;
    public static int tilesPerRow;
    public static String[] imageNames;
    public static Image[] images;
    /**
     * Multi-tap entry: letterGroups holds the letters for each key, pendingLetterIndex is the key
     * whose letter is still being chosen (-1 if none) and letterIndex is the letter within that
     * group.
     */
    public static String[] letterGroups;
    public static String textInput;
    public static int maxTextLength;
    public static int pendingLetterIndex;
    public static int letterIndex;
    public static boolean letterCommitted;
    public static boolean textInputDigits;
    public static int textHeight;
    public static Vector effects;
    public static int[] menuCommandIds;
    /**
     * Each row is {action, parent action}; rows sharing a parent form one menu list in table
     * order, and menuSelection indexes a row, not a visible line.
     */
    public static byte[][] menuItems;
    public static int menuSelection;
    public static int[] menuLabelIds;
    public static int menuScroll;
    public static int[] visibleMenuItems;
    /**
     * Ring buffer of packed key events written by pushInput at eventTail and read by processInput
     * at eventHead; equal indexes mean empty.
     */
    public static int[] eventQueue;
    public static int eventTail;
    public static int eventHead;
    public static Vector bootSnowflakes;
    public static Vector sprites;
    public static int spriteTimer;
    public static int rowHeight;
    public static int scrollOffset;
    /**
     * Vector of Object[] {String name, Integer score}, sorted by score from highest, at most ten
     * entries; highscoreIndex is the row to blink or -1.
     */
    public static Vector highscores;
    public static int highscoreIndex;
    public static boolean soundOn;
    public static boolean vibrateOn;
    public static byte language;
    public static byte settingsFlag;
    public static int playerId;
    public static String playerName;
    public static int bestScore;
    public static int localeCount;
    public static boolean[] localeAvailable;
    /**
     * Two entries, left and right soft key, each an action index into menuCommandIds or -1 for no
     * label and no action.
     */
    public static int[] softKeyActions;
    public static int lastMenuFlags;
    public static int keyTimer;
    public static boolean finished;
    public static long startTime;
    public static int screen;
    public static int screenTimer;
    public static boolean introDone;
    public static boolean introShown;
    public static String[] strings;
    /**
     * creditScroll is the pixel offset of the text; creditMaxScroll is the total content height;
     * creditScrollDown selects the self-scrolling mode that leaves the screen at the end.
     */
    public static String[] creditLines;
    public static int creditScroll;
    public static int creditLineHeight;
    public static int creditMaxScroll;
    public static boolean creditScrollDown;
    public static int creditHeaderHeight;

    public static void loadSounds() {
        if (soundNames == null) {
            // One name per MUSIC_ constant, in the same order; splitLines splits only at the
            // newlines.
            soundNames = splitLines("intro\ncongratulation\nturn\nbad\ncursor\ndialog");
        }
        pendingTrack = -1;
        currentTrack = -1;

        try {
            // Six slots, one per track. readResource returns null for a missing file, and
            // playTrack checks for null before it builds a player.
            midiData = new byte[6][];
            for (int i = 0; i < midiData.length; ++i) {
                midiData[i] = readResource("/snd_" + soundNames[i] + ".mid");
            }
        }
        catch (Exception e) {
        }

        currentTrack = -1;
    }

    public static void playTrack() {
        // The request is cleared before anything else, so a start that is skipped or fails is not
        // retried on a later call.
        int trackId = pendingTrack;
        pendingTrack = -1;
        if (soundOn && trackId >= 0) {
            // Only the intro track may start while the canvas is in state 1 or 2.
            if (trackId == MUSIC_INTRO || (GameCanvas.state != 2 && GameCanvas.state != 1)) {
                try {
                    // stopTrack returns early when currentTrack is -1, but releasePlayer(trackId)
                    // always acts because trackId is non-negative here, so any player still held
                    // is closed before the new one is created.
                    stopTrack();
                    releasePlayer(trackId);
                    if (midiData[trackId] != null) {
                        player = Manager.createPlayer(
                                new ByteArrayInputStream(midiData[trackId]),
                                "audio/midi");
                        // While the game is paused the player is only created; currentTrack still
                        // records it.
                        if (!GameCanvas.paused) {
                            player.start();
                        }
                    }
                    // Set even when the MIDI slot is null, so currentTrack can name a track that
                    // has no player.
                    currentTrack = trackId;
                }
                catch (Exception e) {
                }
            }
        }
    }

    public static void stopTrack() {
        releasePlayer(currentTrack);
    }

    public static void releasePlayer(int trackId) {
        // Only the sign of trackId matters; a non-negative value closes whatever player is held,
        // whichever track it plays.
        if (trackId < 0) {
            return;
        }
        try {
            if (player != null) {
                player.deallocate();
                player.close();
            }
            player = null;
            System.gc();
        }
        catch (Exception e) {
        }
        // Runs after the catch, so currentTrack is reset even when deallocate or close throws.
        currentTrack = -1;
    }

    public static void vibrate() {
        if (!vibrateOn) {
            return;
        }
        try {
            GameCanvas.display.vibrate(100);
        }
        catch (Throwable e) {
            // Not all implementations support vibration.
        }
    }

    /** Per-frame update of the menu background animation. */
    public static void updateFrame() {
        // Only moves animations; bugs and effect frames are moved by their paint methods instead.
        updateParticles();
        updateSprites();
        spawnBugs();
        updateBonus();
    }

    /** Paints the menu background and its animations. */
    public static void paintFrame(Graphics g) {
        // A full-screen clip first, because earlier painting may have left a smaller clip and
        // drawImageAligned only narrows it.
        g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        g.drawImage(getImage(17), GameCanvas.centerX, GameCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER);//background
        paintParticles(g);
        paintSprites(g);
        paintBugs(g);
        paintBonus(g);
    }

    /** Draws the rising bubble particles. */
    public static void paintParticles(Graphics g) {
        if (particleTtl == null) {
            return;
        }
        g.setColor(0xffffff);
        for (int i = particleTtl.size() - 1; i >= 0; --i) {
            int[] particle = (int[])particleTtl.elementAt(i);
            // Drawn one pixel wide at the start x plus the sideways drift.
            g.fillRect(particle[0] + particle[3], particle[1], 1, 1);
        }
    }

    /** Moves the bubbles up and occasionally adds spawn points and bubbles. */
    public static void updateParticles() {
        // Spawn points appear on a random timer; while there are fewer than two, the next comes
        // after 10 ticks so the scene fills quickly after start.
        if (--particleSpawnTicks <= 0) {
            addSpawnPoint();
            particleSpawnTicks = 10 + GameCanvas.randomInt(50);
            if (particleSpawnPoints.size() < 2) {
                particleSpawnTicks = 10;
            }
        }
        if (--particlePathTicks <= 0) {
            // A bubble is added after each short random delay at one of the spawn points.
            spawnParticle();
            particlePathTicks = GameCanvas.randomInt(3) + 1;
        }
        if (particleTtl == null) {
            return;
        }
        for (int i = particleTtl.size() - 1; i >= 0; --i) {
            int[] particle = (int[])particleTtl.elementAt(i);
            // A bubble rises by half its age counter, so it speeds up: ages 0, 1, 2, 3 move it 0,
            // 0, 1 and 1 pixels.
            particle[1] -= (particle[2] / 2);
            // Removed once it has risen above the top edge.
            if (particle[1] < 0) {
                particleTtl.removeElementAt(i);
                continue;
            }
            ++particle[2];
            // The drift limit grows with age, age / 5 pixels each side: zero for the first five
            // ticks, then ±1, ±2, while the drift itself random-walks by at most one per tick.
            int side = particle[2] / 5;
            particle[3] = Math.max(-side, Math.min(particle[3] + GameCanvas.randomInt(3) - 1, side));
        }
    }

    public static void spawnParticle() {
        if (particleSpawnPoints == null || particleSpawnPoints.size() == 0) {
            return;
        }
        // Each bubble starts at rest with no drift at a randomly chosen spawn point.
        int randomSpawnPoint = GameCanvas.randomInt(particleSpawnPoints.size());
        int[] point = (int[])particleSpawnPoints.elementAt(randomSpawnPoint);
        if (particleTtl == null) {
            particleTtl = new Vector();
        }
        particleTtl.addElement(new int[] { point[0], point[1], 0, 0 });
    }

    public static void addSpawnPoint() {
        if (particleSpawnPoints == null) {
            particleSpawnPoints = new Vector();
        }
        // The five points are kept in insertion order, so removing index 0 drops the oldest and
        // the bubble sources wander slowly.
        if (particleSpawnPoints.size() >= 5) {
            // drop the oldest point
            particleSpawnPoints.removeElementAt(0);
        }
        // x stays at least 5 pixels in from the left edge; y starts at centerY, and its random
        // span is reduced by the soft-key panel height and 5 more pixels.
        int x = 5 + GameCanvas.randomInt(GameCanvas.width - 10);
        int y = GameCanvas.centerY + GameCanvas.randomInt(GameCanvas.centerY - valueFontHeight() - 5);
        particleSpawnPoints.addElement(new int[] { x, y });
    }

    public static int titleHeight() {
        // Zero when no title is set, so board and menu layouts only reserve a title band while
        // titleText is non-null.
        return titleText != null ? GameCanvas.menuFont.getHeight() + SPACING : 0;
    }

    public static void paintTitle(Graphics g) {
        // The title image is anchored by its bottom-left corner at the bottom of the title band,
        // so it fills the band above that line.
        g.drawImage(getImage(18), 0, titleHeight(), Graphics.BOTTOM | Graphics.LEFT);
        g.setFont(GameCanvas.menuFont);
        drawOutlinedText(g, titleText, GameCanvas.centerX, 0, Graphics.TOP | Graphics.HCENTER, 6619224,
                16777215);
    }

    /**
     * Returns the scroll actually used, which is negative when a short list is centered.
     */
    public static int paintScrollList(Graphics g, final String[] items, int left, int top, int width,
            int height, int contentHeight, int scrollPos, int textColor,
            boolean centerIfSmall) {
        g.setClip(left, top, width, height);
        final int lineHeight = GameCanvas.textFont.getHeight() + SPACING;
        // A negative contentHeight means the height is computed from the item count.
        if (contentHeight < 0) {
            contentHeight = items != null ? items.length * lineHeight : 0;
        }
        // Centering case: height 100, content 60 gives scroll -20, so text starts 20 pixels down.
        // Otherwise the clamp keeps scroll between 0 and contentHeight - height: content 300,
        // height 100, scrollPos 250 gives 200.
        final int scroll = (centerIfSmall && contentHeight <= height)
                ? -(height - contentHeight) / 2
                : Math.max(0, Math.min(scrollPos, contentHeight - height));
        // Returns 0 when everything fits, else 3, and the text centre moves left by that width.
        final int scrollbarW = paintScrollbar(g, left + width, top, height, scroll, contentHeight);
        if (items != null) {
            final int x = left + width / 2 - scrollbarW;
            int y = top - scroll + SPACING;
            // Drawing stops at the first line below the bottom of the area, so long lists cost
            // only the visible lines.
            for (int i = 0; i < items.length  &&  y <= top + height; i++, y += lineHeight) {
                if (y >= -lineHeight) {
                    // A dark copy one pixel down and right is drawn first as a shadow, then the
                    // text itself in textColor.
                    g.setColor(1198505);
                    g.drawString(items[i], x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
                    g.setColor(textColor);
                    g.drawString(items[i], x,     y,     Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        return scroll;
    }

    public static void fillGradient(Graphics g, int x, int y, int width, int height, int color1, int color2) {
        // Each channel is interpolated on its own with integer division, so the last row only
        // approaches color2: red 0 to 255 over four rows gives 0, 63, 127 and 191.
        final int r1 = (color1 >> 16) & 0xff;
        final int g1 = (color1 >>  8) & 0xff;
        final int b1 = (color1      ) & 0xff;
        final int rd = ((color2 >> 16) & 0xff) - r1;
        final int gd = ((color2 >>  8) & 0xff) - g1;
        final int bd = ((color2      ) & 0xff) - b1;
        // A height of 0 or less draws nothing.
        for (int i = 0; i < height; i++) {
            g.setColor(r1 + rd * i / height, g1 + gd * i / height, b1 + bd * i / height);
            g.fillRect(x, y + i, width, 1);
        }
    }

    public static void drawOutlinedText(Graphics g, final String s, int x, int y, int anchor, int outlineColor,
            int textColor) {
        if (s == null) {
            return;
        }
        // Four copies shifted one pixel left, right, up and down form the outline under the final
        // text.
        g.setColor(outlineColor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(s, x, y, anchor);
    }

    public static void drawShadowText(Graphics g, final String s, int x, int y, int anchor) {
        // The caller's color is restored for the main text, so it is drawn in whatever color was
        // set before the call.
        final int previousColor = g.getColor();
        g.setColor(1198505);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(previousColor);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Reads a whole bundle resource into memory; returns null when it is missing or unreadable.
     */
    public static byte[] readResource(final String resourceName) {
        InputStream istr = null;
        try {
            istr = GameCanvas.midlet.getClass().getResourceAsStream(resourceName);
            final ByteArrayOutputStream ostr = new ByteArrayOutputStream();
            // Copies the stream one byte at a time until read returns a negative value.
            int byt = istr.read();
            while (byt >= 0) {
                ostr.write(byt);
                byt = istr.read();
            }
            return ostr.toByteArray();
        }
        catch (Exception e) {
            return null;
        }
        finally {
            try {
                // Runs on every path; a failing or impossible close is swallowed, so the method's
                // result depends only on the read.
                istr.close();
            }
            catch (Exception e) {
            }
        }
    }

    public static void sleepMs(long delay) {
        // Zero or negative delays return at once, which lets waitForResult pass a frame remainder
        // that has already run out.
        if (delay <= 0) {
            return;
        }
        Thread.yield();
        try {
            Thread.sleep(delay);
        }
        catch (Exception e) {
        }
    }

    public static void closeStore(RecordStore rs) {
        try {
            // Every exception is swallowed, including the NullPointerException from a store that
            // was never opened, so callers can pass null after a failed open.
            rs.closeRecordStore();
        }
        catch (Exception e) {
        }
    }

    public static String fitText(String text, final Font f, final int maxWidth) {
        // Tries the whole text first, then ever shorter prefixes with "..." appended: "abcdef" too
        // wide becomes "abcde...", then "abcd...", until one fits.
        for (int i = text.length(); i > 0; --i) {
            String ellipsized = (i == text.length())
                    ? text : text.substring(0, i) + "...";
            if (f.stringWidth(ellipsized) <= maxWidth) {
                return ellipsized;
            }
        }
        // Reached when not even one character plus "..." fits, and also for an empty text, where
        // the loop never runs.
        return "???";
    }

    /**
     * Splits text into lines no wider than maxWidth; coord, if given, receives the widest line's
     * width and the total height.
     */
    public static String[] wrapText(final String text, final Font f, final int maxWidth, short[] coord) {
        String[] lines = null;
        final Vector wrappedLines = new Vector();
        final char[] chars = text.toCharArray();
        int max = 0;
        int pos = 0;
        int nLines = 0;
        while (pos < chars.length) {
            final int lineStart = pos;
            int width = 0;
            int breakAfter = -1, breakAt = -1;
            boolean breakFound = false;
            // Scans one line: the last space or newline is a break point that is dropped, the last
            // of . - \ / is a break point kept on this line, and the character that overflows ends
            // the scan.
            while (width <= maxWidth) {
                if (maxWidth > 0) {
                    // With maxWidth 0 no width is added, so the scan never overflows and only
                    // newlines and the end of the text split lines.
                    width += ((f != null) ? f.charWidth(chars[pos]) : 0);
                }
                if (chars[pos] == ' ') {
                    breakAt = pos;
                }
                else if (".-\\/".indexOf(chars[pos]) >= 0) {
                    breakAfter = pos;
                }
                else if (chars[pos] == '\n') {
                    breakAt = pos;
                    breakFound = true;
                    break;
                }
                // The overflowing character is counted but pos is not advanced past it, so without
                // any break point it begins the next line.
                if (width > maxWidth) {
                    break;
                }
                if (++pos >= chars.length) {
                    breakAt = pos;
                    break;
                }
            }
            // Worked case, each char one unit wide, maxWidth 4, text "ab cd": the space sets
            // breakAt 2, 'd' overflows, so length is 2 and "ab" is emitted; pos then skips the
            // space and "cd" follows.
            final int length = ((breakAt >= 0) ? breakAt : ((breakAfter >= 0) ? (breakAfter + 1) : pos)) - lineStart;
            String string = (length != 0) ? new String(chars, lineStart, length) : "";
            wrappedLines.addElement(string);
            if (maxWidth > 0) {
                max = Math.max(max, (f != null) ? f.stringWidth(string) : 0);
            }
            pos = lineStart + length;
            ++nLines;
            if (breakAt >= 0) {
                // Skips the space or newline the line broke on; for the end of text this moves pos
                // past the last index and ends the loop.
                ++pos;
            }
            if (f != null) {
                // Leading spaces are dropped only when a font is given, so splitLines keeps them,
                // which is how the " #" letter group keeps its leading space.
                while (pos < chars.length && chars[pos] == ' ') {
                    ++pos;
                }
            }
        }
        // Empty text makes no lines, so the result is null, not an empty array.
        if (nLines > 0) {
            lines = new String[nLines];
            for (int k = 0; k < nLines; ++k) {
                lines[k] = (String)wrappedLines.elementAt(k);
            }
        }
        if (coord != null) {
            coord[0] = (short)max;
            int h = (f != null) ? f.getHeight() : 0;
            coord[1] = (short)(lines.length * h);
        }
        return lines;
    }

    public static String[] splitLines(final String text) {
        // No font and zero width means the text is split only at newlines and every space is kept.
        return wrapText(text, null, 0, null);
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
    }

    public static void drawImageAligned(Graphics g, final Image image, int x, int y, int clipX, int clipY,
            int clipW, int clipH, int anchor) {
        // The anchor is applied to the frame size, not the whole sheet: HCENTER|VCENTER at (50,
        // 50) with a 40 by 40 frame puts the frame at 30..70 on both axes.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= clipW / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            x -= clipW;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= clipH / 2;
        }
        else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= clipH;
        }
        // clipRect intersects with the clip already set, so a cell clip set by the caller still
        // applies; the final resetClip means callers must set their clip again before each call.
        g.clipRect(x, y, clipW, clipH);
        g.drawImage(image, x - clipX, y - clipY, Graphics.LEFT | Graphics.TOP);
        resetClip(g);
    }

    public static int clamp(int min, int value, int max) {
        // Argument order is min, value, max; when min is greater than max, the min test runs first
        // and wins.
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    public static int paintScrollbar(final Graphics g, final int x0, final int y0, final int h,
            final int position, final int viewHeight) {
        // No scrollbar when the content fits; returns the width it used, 0 or 3, which callers
        // subtract from their text area.
        if (viewHeight <= h) {
            return 0;
        }
        final Image scrollbarCursor = getImage(19);
        final int cursorHeight = scrollbarCursor.getWidth(); // square image
        final int scrollX = x0 - (1 + cursorHeight / 2);
        final int scrollY = y0 + cursorHeight / 2;
        // The track is shortened by one thumb so the thumb stays inside the area; thumb offset is
        // scrollH * position / (viewHeight - h): h 100 and a 10 pixel thumb give a 90 pixel track,
        // content 300 at position 100 gives 45.
        final int scrollH = h - cursorHeight;
        g.setColor(9305);
        g.fillRect(scrollX + 1, scrollY + 1, 1, scrollH);
        g.setColor(4225464);
        g.fillRect(scrollX, scrollY, 1, scrollH);
        g.drawImage(scrollbarCursor, scrollX + 1, scrollY + clamp(0, scrollH * position / (viewHeight - h), scrollH - 1), Graphics.HCENTER | Graphics.VCENTER);
        return 3;
    }

    public static void updateBonus() {
        // The first call parks the sprite off the left edge and puts it in the waiting phase; the
        // large starting frame counter stays positive while leftward runs decrease it, so the
        // frame index from % 4 is never negative.
        if (bonusPhase == 0) { //init
            bonusPhase = 2;
            bonusWorldX = -RA_WIDTH;
            bonusLaneOffset = 100000;
        }
        --bonusSpawnTicks;
        if (bonusPhase == 1) { //move
            // The clamp stops the sprite exactly at a parking spot so the turn step can recognise
            // which edge it is at.
            bonusWorldX = clamp(-RA_WIDTH, bonusWorldX + bonusDirection * bonusSpeed, GameCanvas.width + RA_WIDTH);
            bonusLaneOffset += bonusDirection;
            // When the run budget is used up the sprite stops where it is and waits a short random
            // time.
            if (bonusSpawnTicks < 0) {
                bonusPhase = 2;
                bonusSpawnTicks = GameCanvas.randomInt(1000) / 100;
            }
        }
        if (bonusPhase == 2  &&  bonusSpawnTicks < 0) { // turn
            bonusPhase = 1;
            // From the left parking spot it always heads right, from the right one always left,
            // and from mid-screen the direction is random.
            if (bonusWorldX == -RA_WIDTH) {
                bonusDirection = 1;
            }
            else if (bonusWorldX == GameCanvas.width + RA_WIDTH) {
                bonusDirection = -1;
            }
            else {
                bonusDirection = (GameCanvas.randomInt(2) == 0) ? -1 : 1;
            }
            bonusSpeed = 1 + GameCanvas.randomInt(RACUSH_STEP);
            // The run lasts a random share of the screen width divided by speed, so faster sprites
            // get fewer ticks.
            bonusSpawnTicks = GameCanvas.randomInt(GameCanvas.width) / bonusSpeed;
        }
    }

    public static void paintBonus(Graphics g) {
        if (bonusPhase == 0) {
            return;
        }
        // The bonus image is a vertical strip of four equal frames.
        final Image raush = getImage(21);
        final int quadWidth = raush.getWidth();
        final int quadHeight = raush.getHeight() / 4;
        // The sprite's bottom rests on the top of the soft-key panel.
        final int y = GameCanvas.height - valueFontHeight();
        // bonusLaneOffset only changes while moving, so the sprite animates only while it travels.
        drawImageAligned(g, raush, bonusWorldX, y, 0, (bonusLaneOffset % 4) * quadHeight, quadWidth, quadHeight, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public static void paintCursor(Graphics g) {
        // Hidden while a message box is shown.
        if (messageLines != null) {
            return;
        }
        Image cursor = getImage(12);
        final int w = cursor.getWidth();
        // The cursor image holds three frames stacked vertically; the -1 and -4 offsets place it
        // relative to the point it marks.
        final int h = cursor.getHeight() / 3;
        int frame = cursorFrame();
        drawImageAligned(g, cursor, cursorX - 1, cursorY - 4, 0, frame * h, w, h, Graphics.TOP | Graphics.LEFT);
    }

    public static int cursorFrame() {
        // Negative counter means the animation is still waiting, so frame 0 shows.
        if (shakeCounter < 0) {
            return 0;
        }
        // Mode 0 plays frames 0, 1, 2, 0; mode 1 plays 0, 1, 2, 0, 1, 2; any later counter value
        // shows frame 0 until the next shake is scheduled.
        if (shakeMode == 0) {
            switch (shakeCounter) {
            case 0: return 0;
            case 1: return 1;
            case 2: return 2;
            case 3: return 0;
            }
        }
        else {
            switch (shakeCounter) {
            case 0: return 0;
            case 1: return 1;
            case 2: return 2;
            case 3: return 0;
            case 4: return 1;
            case 5: return 2;
            }
        }
        return 0;
    }

    /**
     * Schedules the next cursor shake.
     *
     * @param delay in millis before the animation
     * @param mode the animation variant
     */
    public static void startShake(int delay, int mode) {
        // Milliseconds become a negative tick count at 100 ms per tick: a 1000 ms delay gives -10,
        // so the animation starts ten ticks later.
        shakeCounter = -delay / 100;
        shakeMode = mode;
        GameCanvas.resetFrameTimer();
    }

    public static void startShakeRandom() {
        // A delay of 5000 ms plus a random extra up to 5000 ms, in either mode.
        startShake(5000 + GameCanvas.randomInt(5000), GameCanvas.randomInt(2));
    }

    public static void moveCursorTowardTarget() {
        // schedule another shake once the current animation is over
        if (shakeCounter++ > 10) {
            // The counter keeps rising after the frame sequence ends; past 10 a new random wait is
            // scheduled.
            startShakeRandom();
        }
        int diffX = targetX - cursorX;
        int diffY = targetY - cursorY;
        if (diffX == 0 && diffY == 0) {
            return;
        }
        // Each tick moves one sixth of the larger distance plus one along that axis and a
        // proportional share on the other: a gap of (60, 30) moves by (11, 5). Small gaps shrink
        // by at least one pixel on the larger axis, so the cursor always arrives.
        int max = Math.max(Math.abs(diffX), Math.abs(diffY));
        int next = max / 6 + 1;
        cursorX += diffX * next / max;
        cursorY += diffY * next / max;
    }

    public static void handleKeyUp(int keyCode) {
        // Releasing a key before its letter is committed clears letterCommitted, so commitLetter
        // then adds the letter; a key still held when the commit happens adds its digit instead.
        if (messageLines != null && messageActive && messageAsksInput) {
            letterCommitted = false;
        }
    }

    public static boolean handleKey(int keyCode) {
        // While a message is active every key is consumed here and the caller must not pass it on;
        // a text key may change whether the text is empty, so the soft keys are recomputed.
        if (messageLines != null && messageActive) {
            if (messageAsksInput && handleTextKey(keyCode)) {
                showDefaultMessage();
            }
            return true;
        }
        return false;
    }

    public static void showDefaultMessage() {
        if (messageAsksInput) {
            // A prompt with text gets flags 0x03, an empty one 0x02, so the prompt's soft-key
            // actions change with whether anything has been typed.
            setMenuFlags(textLength() > 0 ? 0x03 : 0x02);
            titleText = getString(60);
        }
        else {
            setMenuFlags(messageMode);
        }
    }

    public static void updateMessage() {
        if (messageLines == null || !messageActive) {
            return;
        }
        if (messageAsksInput) {
            // Each update may commit a pending multi-tap letter once enough time has passed since
            // the last text key.
            commitPendingLetter();
        }
        // A deadline of -1 means the box stays until dismissMessage is called.
        if (messageDeadline == -1) {
            return;
        }
        if (System.currentTimeMillis() > messageDeadline) {
            dismissMessage(0);
        }
    }

    public static boolean dismissMessage(int value) {
        if (messageLines == null || !messageActive) {
            return false;
        }
        // Setting result is what ends waitForResult's loop; the box must be active, otherwise
        // false is returned and nothing changes.
        result = value;
        messageLines = null;
        messageActive = false;
        // Queued keys are dropped so none reach the screen under the box after it closes.
        clearInput();
        GameCanvas.refreshState();
        return true;
    }

    public static void paintMessage(Graphics g) {
        if (messageLines == null || messageSize == null) {
            return;
        }
        g.setFont(GameCanvas.hintFont);
        // The box size includes 5 pixels of padding each side and room for the text field when
        // prompting; fieldTapKey repeats this arithmetic to hit-test the field.
        int w = messageSize[0] + 10;
        int h = messageSize[1] + messageLines.length * SPACING + 10;
        if (messageAsksInput) {
            h += 2 + textLineHeight();
        }
        int x = (GameCanvas.width - w) / 2;
        int y = (GameCanvas.height - h) / 2;
        int lineHeight = g.getFont().getHeight() + SPACING;
        y += 5 + SPACING + SPACING;
        g.setColor(0xffffff);
        for (int i = 0; i < messageLines.length; i++) {
            drawShadowText(g, messageLines[i], GameCanvas.centerX, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }
        if (messageAsksInput) {
            y += 2;
            paintTextField(g, (GameCanvas.width - messageSize[0]) / 2, y, messageSize[0]);
        }
    }

    public static void showMessage(String text, int flags, int duration) {
        messageMode = flags;
        // Text wraps at 90% of the screen width and wrapText stores the measured size into
        // messageSize.
        int maxWidth = GameCanvas.width * 90 / 100;
        if (messageSize == null) {
            messageSize = new short[2];
        }
        messageLines = wrapText(text, GameCanvas.hintFont, maxWidth, messageSize);
        // A positive duration sets an absolute deadline for updateMessage to check; anything else
        // waits for input.
        messageDeadline = (duration > 0) ? (System.currentTimeMillis() + duration) : -1;
        showDefaultMessage();
    }

    /**
     * timeout is passed to showMessage. Callers pass -1, so the dialog waits for input.
     */
    public static int showMessageAndWait(String text, int flags, int duration, int timeout) {
        // The box must be active before the nested loop starts, since dismissMessage ignores
        // inactive boxes.
        messageActive = true;
        showMessage(text, flags, timeout);
        clearInput();
        // Blocks here, running updates and input through waitForResult until a result is set or
        // the game thread is cleared, in which case the value is -1.
        int value = waitForResult();
        ++GameCanvas.frameCount;
        messageActive = false;
        return value;
    }

    public static boolean confirm(String msg) {
        // True only when the box is dismissed with result 6.
        return showMessageAndWait(msg, 192, 5, -1) == 6;
    }

    public static void alert(String msg) {
        showMessageAndWait(msg, 1, 5, -1);
    }

    public static String promptText(String title, int length, String text) {
        // Set before showMessage so showDefaultMessage picks the prompt's soft keys and title; a
        // result of 0 accepts and returns the text with any pending letter committed, any other
        // result gives null.
        messageAsksInput = true;
        initText(text, length, false);
        showMessage(title, 0, -1);
        int value = showMessageAndWait(title, 3, -1, -1);
        messageAsksInput = false;
        return (value == 0) ? getText() : null;
    }

    public static void spawnBugs() {
        // The first flock comes 50 ticks after the first call; later flocks come every 130 ticks.
        if (bugTtls == null) {
            bugTtls = new Vector();
            bugSpawnTicks = 50;
        }
        if (bugSpawnTicks > 0) {
            bugSpawnTicks--;
            return;
        }
        bugSpawnTicks = 130;
        // A flock of at least five bugs starts 20 pixels beyond one side and heads across, each
        // scattered around a random height.
        int count = 5 + GameCanvas.randomInt(6);
        int direction = GameCanvas.randomInt(2) == 0 ? -1 : 1;
        int x = direction > 0 ? -20 : GameCanvas.width + 20;
        int y = 20 + GameCanvas.randomInt(GameCanvas.height - 40);
        for (int i = 0; i < count; i++) {
            addBug(x + GameCanvas.randomInt(40) - 20, y + GameCanvas.randomInt(40) - 20, direction);
        }
    }

    public static void addBug(int x, int y, int direction) {
        // Once more than 100 bugs are alive new ones are dropped, which bounds the vector.
        if (bugTtls.size() > 100) {
            return;
        }
        int frame = GameCanvas.randomInt(3);
        // A bug is {x, y, direction, animation counter, vertical jitter}.
        int[] bug = { x, y, direction, frame, 0 };
        bugTtls.addElement(bug);
    }

    public static void paintBugs(Graphics g) {
        if (bugTtls == null) {
            return;
        }
        Image img = getImage(20);
        for (int i = bugTtls.size() - 1; i >= 0; --i) {
            final int[] ttl = (int[])bugTtls.elementAt(i);
            // The sheet has 6-pixel-high frames: three rightward frames at y 0, 6 and 12, and
            // leftward frames 18 pixels lower. Painting also advances the counter and the
            // position.
            int animationId = ttl[3]++ % 3 * 6;
            if (ttl[2] > 0) {
                // Bugs move 2 pixels per paint and are removed 8 pixels past the far edge.
                if ((ttl[0] += 2) > GameCanvas.width + 8) {
                    bugTtls.removeElementAt(i);
                    continue;
                }
            }
            else {
                if ((ttl[0] -= 2) < -8) {
                    bugTtls.removeElementAt(i);
                    continue;
                }
                else {
                    animationId += 18;
                }
            }
            if (GameCanvas.randomInt(3) == 0) {
                // On roughly one paint in three the jitter steps by at most one, kept within ±3
                // pixels.
                ttl[4] = clamp(-3, ttl[4] + GameCanvas.randomInt(3) - 1, 3);
            }
            drawImageAligned(g, img, ttl[0], ttl[1] + ttl[4], 0, animationId, 16, 6,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public static boolean handleDpad(int keyCode) {
        // Only the player state takes d-pad input; there it returns true even when nothing moved,
        // so the key is consumed.
        if (gameState != 1) {
            return false;
        }
        int x = 0, y = 0;
        // Action bits 1 and 2 move left and right, 4 and 8 up and down.
        if ((GameCanvas.lastKeyAction & 1) != 0) {
            --x;
        }
        if ((GameCanvas.lastKeyAction & 2) != 0) {
            ++x;
        }
        if ((GameCanvas.lastKeyAction & 4) != 0) {
            --y;
        }
        if ((GameCanvas.lastKeyAction & 8) != 0) {
            ++y;
        }
        if (x != 0 || y != 0) {
            // Adding 4 before % 4 wraps the cursor: column 0 moving left goes to column 3.
            setCursor((cursorCol + x + 4) % 4, (cursorRow + y + 4) % 4);
        }
        return true;
    }

    public static void setGameState(int value) {
        gameState = value;
        updateTitle();
    }

    public static void shuffleSolution() {
        // Pressing every tile flips each tile seven times, so pressing the complement of a
        // solution turns the board into the opposite uniform colour, which isBoardSolved also
        // accepts; when more than 8 tiles are marked the complement is taken so the demo needs at
        // most 8 presses.
        System.arraycopy(solution, 0, selectedTiles, 0, 16);
        int count = 0;
        for (int i = 0; i < 16; ++i) {
            if (selectedTiles[i]) {
                count++;
            }
        }
        if (count > 8) {
            for (int j = 0; j < 16; ++j) {
                selectedTiles[j] = !selectedTiles[j];
            }
        }
        setGameState(2);
    }

    public static void updateTitle() {
        if (gameState == 1) {
            // Measured with three-digit placeholders: if that fits the screen the spaced format is
            // used, else the compact one without spaces after the labels.
            final String label = getString(62) + " 999  " + getString(63) + " 999";
            if (GameCanvas.menuFont.stringWidth(label) <= GameCanvas.width) {
                titleText = getString(62) + " " + flipCount + "  " +
                        getString(63) + " " + score;
            }
            else {
                titleText = getString(62) + flipCount + " " +
                        getString(63) + score;
            }
            setMenuFlags(0x1020);
        }
        if (gameState == 3  ||  gameState == 4) {
            titleText = getString(66);
            setMenuFlags(0x100);
        }
    }

    public static void onCommand(int action) {
        // Action 5 returns to the in-game menu, 12 flips the tile under the cursor, 1 resumes play
        // and 8 during the celebration skips to scoring.
        if (action == 5) {
            selectMenuByCommand(MAIN_MENU, true);
            GameCanvas.setState(3);
        }
        if (action == 12) {
            pendingTrack = MUSIC_TURN;
            toggleTile(cursorRow * 4 + cursorCol);
            // In the first two rounds, a player flip postpones the next random flip to
            // FLIP_DURATION_MS/100 = 30 ticks. flipCount counts the flips made this round and
            // lowers the round bonus.
            if (roundCount < 2) {
                moveTimer = FLIP_DURATION_MS / 100;
            }
            // Every player flip refills the random-flip budget to three.
            movesLeft = 3;
            ++flipCount;
            vibrate();
            updateTitle();
        }
        if (action == 1) {
            setGameState(1);
        }
        if (action == 8 && gameState == 3) {
            // The next updateGame raises the timer to 41, which passes the > 40 check and scores
            // the round at once.
            tileTimers[0] = 40;
        }
    }

    public static boolean isBoardSolved(boolean checkTimers) {
        // Solved means all sixteen tiles show the same face, either face; with checkTimers it also
        // requires that no tile is still animating.
        final boolean firstTileOn = tileOn[0];
        for (int i = 0; i < 16; i++) {
            if (checkTimers && tileTimers[i] != 0) {
                return false;
            }
            if (tileOn[i] != firstTileOn) {
                return false;
            }
        }
        return true;
    }

    public static boolean isBoardSolvedDefault() {
        return isBoardSolved(true);
    }

    public static void finishGame() {
        bestScore = Math.max(bestScore, score);
        // The game ends in the primary menu; addRecordToTable may prompt for a name, and a placed
        // score opens the score table and saves.
        selectMenuByCommand(PRIMARY_MENU, true);
        int nplace = addRecordToTable(null, score);
        if (nplace >= 0) {
            GameCanvas.setState(9);
            saveSettings();
        }
        else {
            GameCanvas.setState(3);
        }
    }

    public static void tickTiles() {
        if (gameState != 1) {
            return;
        }
        // No random flips in the first round.
        if (roundCount == 0) {
            return;
        }
        // only while no tile is animating
        boolean idle = true;
        for (int i = 0; i < 16; ++i) {
            if (tileTimers[i] != 0) {
                idle = false;
                break;
            }
        }
        if (!idle) {
            return;
        }
        if (moveTimer > 0) {
            --moveTimer;
            return;
        }
        // Only reached when the wait has run out; the timer restarts even when no flips are left.
        moveTimer = MOVE_DELAY_MS / 100;
        if (movesLeft <= 0) {
            return;
        }
        int tileIndex;
        // Flips a single random tile and undoes it whenever that would leave the board solved, so
        // a random flip never hands the player a win.
        for (;;) {
            tileIndex = GameCanvas.randomInt(16);
            int x = boardX + (tileIndex % 4) * (tileSize + tileGap);
            int y = boardY + (tileIndex / 4) * (tileSize + tileGap);
            int explosionSize = tileImageSize * 80 / 100;
            spawnBurst(x +(tileSize - explosionSize) / 2,
                       y +(tileSize - explosionSize) / 2,
                            explosionSize);
            tileOn[tileIndex] = !tileOn[tileIndex];
            if (!isBoardSolved(false)) {
                break;
            }
            tileOn[tileIndex] = !tileOn[tileIndex];
        }
        // A single tile flips when all seven tiles of its row and column are pressed, since that
        // tile gets seven flips, others in its row or column four and the rest two; marking those
        // seven in solution keeps it the set of presses that clears the board.
        for (int i = 0; i < 16; ++i) {
            if (i % 4 == tileIndex % 4 || i / 4 == tileIndex / 4) {
                solution[i] = !solution[i];
            }
        }
        // Only the one flipped tile animates.
        tileTimers[tileIndex] -= FLIP_FRAMES;
        pendingTrack = MUSIC_BAD;
        vibrate();
        --movesLeft;
    }

    public static void setCursor(int col, int row) {
        cursorCol = col;
        cursorRow = row;
        int newX, newY;
        // The tile centre; both the shown position and the target are set, so the cursor jumps
        // instead of easing.
        newX = boardX + col * (tileSize + tileGap) + tileSize / 2;
        newY = boardY + row * (tileSize + tileGap) + tileSize / 2;
        cursorX = targetX = newX;
        cursorY = targetY = newY;
    }

    public static void setCursorIndex(int index) {
        setCursor(index % 4, index / 4);
    }

    /**
     * Negative timers count up one step per tick until 0. In state 3 every timer keeps counting
     * past 0. idle stays true only when no timer was advanced, that is, when no tile is
     * animating.
     */
    public static void updateGame() {
        // idle stays true only when no timer was advanced this tick.
        boolean idle = true;
        for (int i = 0; i < 16; ++i) {
            if (gameState == 3 || tileTimers[i] < 0) {
                ++tileTimers[i];
                idle = false;
            }
        }
        tickTiles();
        moveCursorTowardTarget();
        // The win check only runs with no animation playing; every tile then flips once more as
        // the celebration starts.
        if (((gameState == 1) || (gameState == 2)) && idle && isBoardSolvedDefault()) {
            setGameState(3);
            pendingTrack = MUSIC_CONGRATULATION;
            for (int i = 0; i < 16; ++i) {
                tileOn[i] = !tileOn[i]; tileTimers[i] -= FLIP_FRAMES;
            }
            return;
        }
        if (gameState == 3) {
            // board solved: play the celebration, then score the round
            if (tileTimers[0] == 4) {
                // Timers count up every tick in state 3, so this fires once, when tile 0's timer
                // passes 4.
                spawnSparkles();
            }
            if (tileTimers[0] > 40) {
                // celebration finished
                gameState = 4;
                // roundCount is raised first, so the bonus is 200 - flips, then 300 - 2 * flips,
                // then 400 - 3 * flips, never below 0: a third round with 20 flips adds 340.
                roundCount++;
                int bonus = Math.max((roundCount + 1) * 100 - flipCount * roundCount, 0);
                score += bonus;
                alert(getString(59) + "\n" +
                        getString(61) + " " + flipCount + "\n" +
                        getString(64) + bonus + "\n" + getString(65) + score);
                // A game has three rounds. The score carries over; flipCount restarts in
                // newGame.
                if (roundCount < 3) {
                    // After a round ends, play continues with a fresh board; the third round ends
                    // the game instead.
                    newGame();
                    updateTitle();
                }
                else {
                    finishGame();
                }
            }
        }
        else if (gameState == 2 && idle) {
            // demo: flip the next tile of the stored solution
            final int[] matchingTiles = new int[16];
            // Each idle tick of the demo presses one remaining marked tile at random through the
            // same command as the player, and the win check fires once the last one is pressed.
            int matchingTilesNum = 0;
            for (int i = 0; i < 16; ++i) {
                if (selectedTiles[i]) {
                    matchingTiles[matchingTilesNum++] = i;
                }
            }
            int tileIndex = matchingTiles[GameCanvas.randomInt(matchingTilesNum)];
            setCursorIndex(tileIndex);
            onCommand(12);
            selectedTiles[tileIndex] = false;
        }
    }

    public static void spawnSparkles() {
        // Pairs of x, y points on a 55-unit tile outline, scaled to tileSize; the random pick is
        // drawn from the pairs before the last, and the last pair gets a sparkle of its own on
        // every tile.
        final int[] coords = { 2, 36, 1, 32, 1, 27, 1, 23, 3, 18, 6, 14, 10, 10, 14, 7, 18, 4, 23, 3, 30, 3,
                36, 4, 41, 7, 45, 11, 49, 15, 51, 19, 53, 23, 53, 29, 52, 34, 50, 38, 46, 42, 24, 36 };

        for (int cellIndex = 0; cellIndex < 16; ++cellIndex) {
            int x = boardX + (cellIndex % 4) * (tileSize + tileGap);
            int y = boardY + (cellIndex / 4) * (tileSize + tileGap);
            int pointIndex = GameCanvas.randomInt(coords.length / 2 - 1) * 2;
            addEffect(x + tileSize * coords[pointIndex] / 55,
                      y + tileSize * coords[pointIndex + 1] / 55,
                                           3, 20);
            pointIndex = coords.length - 2;
            addEffect(x + tileSize * coords[pointIndex] / 55,
                      y + tileSize * coords[pointIndex + 1] / 55,
                                           3, 10);
        }
    }

    public static void paintBoard(Graphics g) {
        for (int i = 0; i < 16; i++) {
            int x = boardX + (i % 4) * (tileSize + tileGap);
            int y = boardY + (i / 4) * (tileSize + tileGap);
            int centerX = x + tileSize / 2;
            int centerY = y + tileSize / 2;
            int objectIndex;
            // In the celebration frames run from 12 up to a cap of 18 as the timer climbs.
            if (gameState == 3 && tileTimers[i] > -3) {
                objectIndex = Math.min(12 + tileTimers[i] + 3, 18);
            }
            else {
                int base = tileOn[i] ? 0 : 6;
                // Otherwise the frame is (base + timer) mod 12, with 768 added to keep the sum
                // positive: a tile just turned on has timer -6 and shows frame 6, then 7 to 11,
                // and lands on frame 0; a tile turned off moves from 0 to 6.
                tileTimers[i] %= 12;
                objectIndex = (base + 768 + tileTimers[i]) % 12;
            }
            // Clipping to the cell keeps a frame larger than tileSize inside its cell, since
            // drawImageAligned only narrows the clip.
            g.setClip(x, y, tileSize, tileSize);
            int j, k;
            j = objectIndex / tilesPerRow;
            k = objectIndex % tilesPerRow;
            drawImageAligned(g, tileImage, centerX, centerY, k * tileImageSize, j * tileImageSize, tileImageSize, tileImageSize, Graphics.VCENTER | Graphics.HCENTER);
        }
        paintEffects(g);
        if (gameState == 1) {
            // The cursor is snapped to its tile on every paint, so it never eases on the board.
            setCursor(cursorCol, cursorRow);
            paintCursor(g);
        }
    }

    public static void toggleTile(int i) {
        // Flips all seven tiles in the tile's row and column and records the press in solution;
        // two presses of the same tile cancel out.
        final int col = i % 4;
        final int row = i / 4;
        for (int j = 0; j < 16; ++j) {
            if (j % 4 == col || j / 4 == row) {
                tileOn[j] = !tileOn[j]; tileTimers[j] -= FLIP_FRAMES;
            }
        }
        solution[i] = !solution[i];
    }

    public static void resetScore() {
        roundCount = 0;
        score = 0;
        newGame();
    }

    public static void newGame() {
        flipCount = 0;
        for (int i = 0; i < 16; i++) {
            // Starting from a blank board and only pressing tiles keeps every generated board
            // solvable.
            tileOn[i] = solution[i] = false;
        }
        GameCanvas.rng.setSeed(System.currentTimeMillis());
        for (int i = 0; i < 40; ++i) {
            toggleTile(GameCanvas.randomInt(16));
        }

        // Extra random presses until at least three tiles show each face, so the board does not
        // start almost solved.
        while (true) {
            int on = 0;
            for (int i = 0; i < 16; ++i) {
                if (tileOn[i]) {
                    on++;
                }
            }
            if (on >= 3 && (16 - on) >= 3) {
                break;
            }
            toggleTile(GameCanvas.randomInt(16));
        }

        for (int i = 0; i < 16; ++i) {
            // Each tile starts at a different negative timer, so the tiles animate in one after
            // another.
            tileTimers[i] = -GameCanvas.randomInt(15) - 4;
        }
        cursorRow = cursorCol = 1;
        setGameState(1);
        effects = null;
        movesLeft = 3;
        moveTimer = MOVE_DELAY_MS / 100;
    }

    public static void layoutBoard() {
        tileImage = getImage(OBJECTS_IMAGE);
        tileImageSize = 40;
        // Frames are 40-pixel squares laid out in rows; tilesPerRow is how many fit across the
        // sheet.
        tilesPerRow = tileImage.getWidth() / tileImageSize;

        int size = Math.min(GameCanvas.width, GameCanvas.clipHeight);
        tileGap = 0;

        // Tiles shrink to fit the smaller of the screen width and the play height, but never grow
        // past 40 pixels; the spare space is split into five gaps. With size 176 a tile would be
        // 44, so it is 40 and the gap (176 - 160) / 5 = 3.
        tileSize = (size - (tileGap * 5)) / 4;
        if (tileSize > tileImageSize) {
            tileSize = tileImageSize;
            tileGap = (size - (tileSize * 4)) / 5;
        }

        // Only the three inner gaps count in the board width; the rest is margin, and the board
        // top stays at least 2 pixels under the title.
        boardWidth = tileSize * 4 + tileGap * 3;
        boardX = (GameCanvas.width - boardWidth) / 2;
        int y0 = (GameCanvas.clipHeight - boardWidth) / 2;
        boardY = titleHeight() + ((y0 > 2) ? y0 : 2);
    }

    public static void releaseImage(int n) {
        // getImage reloads a released image on its next call.
        if (images != null) {
            images[n] = null;
        }
    }

    public static Image getImage(int n) {
        if (imageNames == null) {
            // The image number is the position in this list, 25 names for the 25 slots.
            imageNames = splitLines(
                    "1C\nintro_back\nintro_crab\nintro_l\nintro_r\nintro_text\nobject\npattern\ncrab\nra\nracush\ncorner\ncursor"
                    + "\nmagic\nmagic2\nmagic3\nmagic4\nback\ncaption\nscroller\nfish\ncrabik\nbarbus\nmeduza\nclock");
        }
        if (images == null) {
            images = new Image[25];
        }
        // Images load on first use; a failed load leaves the slot null, so the load is tried again
        // on the next call.
        if (images[n] == null && imageNames[n].length() != 0) {
            try {
                images[n] = Image.createImage("/" + imageNames[n] + ".png");
            }
            catch (Exception e) {
            }
        }
        return images[n];
    }

    public static boolean handleTextKey(int keyCode) {
        int digit = -1;
        // Keys 0 to 9 pick letter groups 0 to 9, and star picks group 10.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            digit = keyCode - Canvas.KEY_NUM0;
        }
        else if (keyCode == Canvas.KEY_STAR) {
            digit = 10;
        }
        if (digit >= 0) {
            // Pressing the same key again cycles through its group and wraps to its first letter.
            if (digit == pendingLetterIndex) {
                if (++letterIndex >= letterGroups[digit].length()) {
                    letterIndex = 0;
                }
            }
            else if (textInput.length() < maxTextLength - (pendingLetterIndex >= 0 ? 1 : 0)) {
                commitLetter();
                pendingLetterIndex = digit;
                letterIndex = 0;
            }
            // Steps past any space or '#' in the group so they are never offered as a letter.
            while (" #".indexOf(letterGroups[digit].charAt(letterIndex)) >= 0) {
                if (++letterIndex >= letterGroups[digit].length()) {
                    letterIndex = 0;
                }
            }
            letterCommitted = true;
        }
        else if (keyCode == -8  || GameCanvas.lastKeyAction == 1) {
            // Key code -8 or action 1 deletes.
            deleteChar();
        }
        if (textInputDigits) {
            // In digit-only mode each press is committed at once; because letterCommitted was just
            // set, a number key adds its digit.
            commitLetter();
        }
        GameCanvas.resetFrameTimer();
        return true;
    }

    public static void deleteChar() {
        // A pending letter is cancelled before any committed character is removed.
        if (pendingLetterIndex >= 0) {
            pendingLetterIndex = -1;
        }
        else if (textInput.length() > 0) {
            textInput = textInput.substring(0, textInput.length() - 1);
        }
    }

    public static int textLength() {
        // Counts the pending letter as a character, which keeps the soft keys and the length limit
        // consistent with what is shown.
        return (textInput != null ? textInput.length() : 0) + (pendingLetterIndex >= 0 ? 1 : 0);
    }

    private static void commitLetter() {
        if (pendingLetterIndex >= 0) {
            // letterCommitted still true means the key was held until this commit, so its digit is
            // added instead of the chosen letter.
            if (letterCommitted  &&  pendingLetterIndex <= 9) {
                textInput += pendingLetterIndex;
            }
            else {
                textInput += letterGroups[pendingLetterIndex].charAt(letterIndex);
            }
            pendingLetterIndex = -1;
        }
    }

    public static int textLineHeight() {
        return GameCanvas.hintFont.getHeight() + SPACING + 2;
    }

    public static String getText() {
        commitLetter();
        return textInput;
    }

    public static void commitPendingLetter() {
        // GameCanvas.elapsed is reset by handleTextKey's resetFrameTimer call, so a pending letter
        // is committed more than a second after the last text key.
        if (GameCanvas.elapsed > 1000) {
            commitLetter();
        }
    }

    public static void paintTextField(Graphics g, int x, int y, int textWidth) {
        g.setColor(10551295);
        g.fillRect(x, y, textWidth, textLineHeight());
        g.setColor(4175);
        g.drawRect(x, y, textWidth, textLineHeight());
        y++;

        g.setColor(13712640);
        g.setFont(GameCanvas.hintFont);
        int textW = GameCanvas.hintFont.stringWidth(textInput), cursorX, startX = x;
        // Text is centred while it fits with room for one 'W'; once longer, it is right-aligned
        // with that room left for the cursor, so the end of the text stays in view.
        if (textW + GameCanvas.hintFont.stringWidth("W") < textWidth) {
            x += ((textWidth - textW) >> 1);
        }
        else {
            x += (textWidth - textW) - GameCanvas.hintFont.stringWidth("W");
        }
        g.setClip(startX + 1, y + 1, textWidth - 2, textHeight);
        g.drawString(textInput, x, y, Graphics.LEFT | Graphics.TOP);
        cursorX = x + textW;
        // A pending letter is shown highlighted after the text; otherwise a cursor bar blinks, on
        // for the first 500 ms of each second.
        if (pendingLetterIndex >= 0) {
            String curLetter = letterGroups[pendingLetterIndex].substring(letterIndex, letterIndex + 1);
            g.setColor(6619224);
            g.fillRect(cursorX, y, GameCanvas.hintFont.stringWidth(curLetter),
                            GameCanvas.hintFont.getHeight() + SPACING);
            g.setColor(16777215);
            g.drawString(curLetter, cursorX, y, Graphics.LEFT | Graphics.TOP);
        }
        else if (GameCanvas.elapsed % 1000 < 500) {
            g.setColor(6619224);
            g.fillRect(cursorX, y, 2, textHeight);
        }
        resetClip(g);
    }

    public static void initText(String initText, int maxLength, boolean onlyDigits) {
        textInputDigits = onlyDigits;
        // Twelve groups for splitLines; each group ends in its key's own digit or symbol, which
        // digit mode and long presses add directly.
        letterGroups = splitLines(
                "0+\n_,@.-':!?/1\nabcABC2\ndefDEF3\nghiGHI4\njklJKL5\nmnoMNO6\npqrsPQRS7" +
                "\ntuvTUV8\nwxyzWXYZ9\n*\n #");
        textInput = initText;
        maxTextLength = maxLength;
        textHeight = GameCanvas.hintFont.getHeight() + SPACING;
        pendingLetterIndex = -1;
        letterIndex = 0;
    }

    public static void paintEffects(Graphics g) {
        if (effects == null) {
            return;
        }
        for (int i = effects.size() - 1; i >= 0; --i) {
            // An effect is {x, y, type, frame}; type picks image 13 plus type, a vertical strip of
            // square frames.
            int[] p = (int[])effects.elementAt(i);
            Image img = getImage(13 + p[2]);
            int size = img.getWidth();
            int quads = img.getHeight() / size;
            // A negative frame is a start delay: nothing is drawn but the counter still advances,
            // and the effect is removed after its last frame.
            if (p[3] >= 0) {
                drawImageAligned(g, img, p[0], p[1], 0, size * p[3], size, size,
                                 Graphics.HCENTER | Graphics.VCENTER);
            }
            if (++p[3] >= quads) {
                effects.removeElementAt(i);
            }
        }
    }

    public static void spawnBurst(int x, int y, int size) {
        for (int i = 0; i < 10; ++i) {
            // Ten small effects scattered inside the square of the given size at (x, y).
            addEffect(x + GameCanvas.randomInt(size), y + GameCanvas.randomInt(size), 0, 10);
        }
    }

    public static void addEffect(int x, int y, int type, int frameOffsetMod) {
        if (effects == null) {
            effects = new Vector();
        }
        // The random negative start frame staggers effects added in the same tick.
        int[] ttl = new int[] { x, y, type, -GameCanvas.randomInt(frameOffsetMod) };
        effects.addElement(ttl);
    }

    /**
     * Up/down move one item and left/right up to 10 items. dy is the repeat count. Movement stays
     * inside the current list: it stops at the first neighbour with a different parent
     * (menuParentAt returns -1 past either end) and steps over locked items. There is no
     * wrap-around.
     */
    public static boolean moveMenu(int keyCode) {
        int dx = 0, dy = 0;
        // Up and down step one item, left and right up to ten.
        if (GameCanvas.lastKeyAction == 4) {
            dx = -1; dy = 1;
        }
        if (GameCanvas.lastKeyAction == 8) {
            dx = 1; dy = 1;
        }
        if (GameCanvas.lastKeyAction == 1) {
            dx = -1; dy = 10;
        }
        if (GameCanvas.lastKeyAction == 2) {
            dx = 1; dy = 10;
        }
        boolean selected = false;
        // Returns true if any step moved the selection.
        for (int i = 0; i < dy; i++) {
            for (int j = menuSelection; j < menuItems.length; j += dx) {
                int k = j + dx;
                if (menuParentAt(k) != menuParentAt(menuSelection)) {
                    break;
                }
                if (isMenuItemLocked(menuItems[k][0])) {
                    continue;
                }
                menuSelection = k;
                selected = true;
                break;
            }
        }
        return selected;
    }

    public static void updateMenuTitle() {
        // The title is the label of the parent item when the current list has one, else a fixed
        // string; the primary list gets different soft keys from all others.
        titleText = selectParentMenu(false) ?
                getString(menuCommandIds[menuParentAt(menuSelection)]) : "Flip-Flop";
        if (menuParentAt(menuSelection) == PRIMARY_MENU) {
            setMenuFlags(0x18);
        }
        else {
            setMenuFlags(0x0c);
        }
    }

    public static void onMenuAction(int action) {
        // Select: an item that is the parent of a list opens that list, otherwise its own action
        // is run through this method again.
        if (action == 3 && !selectMenuByCommand(menuItems[menuSelection][0], true)) {
            onMenuAction(menuItems[menuSelection][0]);
        }
        if (action == 2) {
            // Back from the primary list asks to quit; back from a list without a parent item, the
            // in-game menu, resumes play.
            if (menuParentAt(menuSelection) == PRIMARY_MENU) {
                onMenuAction(4);
            } else if (!selectParentMenu(true)) {
                onMenuAction(25);
            }
        }
        if (action == 25) {
            GameCanvas.setState(4);
        }
        if (action == 4 && confirm(getString(52))) {
            GameCanvas.setState(0);
            // Clearing gameThread also ends waitForResult's loop.
            GameCanvas.gameThread = null;
        }
        // Ending a game is only offered from the in-game menu, after confirmation.
        if (action == 24 && menuParentAt(menuSelection) == MAIN_MENU && confirm(getString(54))) {
            finishGame();
        }
        if (action == 20) {
            // Help text scrolls by hand; the about text gets the header image.
            initCredits(getString(46), 0);
            GameCanvas.setState(8);
        }
        if (action == 23) {
            initCredits(getString(47) + "01.01.16" + getString(48), CREDITS_HEADER);
            GameCanvas.setState(8);
        }
        if (action == 17) {
            resetScore();
            GameCanvas.setState(4);
        }
        if (action == 26) {
            GameCanvas.setState(4);
            shuffleSolution();
        }
        if (action == OPTIONS_SOUND_ON) {
            // Each toggle is saved at once; turning sound on requests the dialog track through
            // playTrack.
            soundOn = !soundOn;
            if (soundOn) {
                pendingTrack = MUSIC_DIALOG;
            }
            else {
                stopTrack();
            }
            saveSettings();
        }
        if (action == OPTIONS_VIBRATE_ON) {
            vibrateOn = !vibrateOn;
            if (vibrateOn) {
                vibrate();
            }
            saveSettings();
        }
        if (action == 27) {
            highscoreIndex = -1;
            // With no records an alert is shown instead of an empty table.
            if (recordCount() == 0) {
                alert(getString(71));
            }
            else {
                GameCanvas.setState(9);
            }
        }
        if (action == 28) {
            // Cancelling the prompt keeps the old name.
            final String userName = promptText(getString(51), 10, playerName);
            if (userName != null) {
                playerName = userName;
            }
        }
        if (action == 31) {
            ScoreBoard.submitScore(playerId, playerName, bestScore);
        }
        if (action >= 33 && action <= 42) {
            // The language index is the action minus 33, the same order as AVAILABLE_LANGUAGES;
            // lastMenuFlags is cleared so the next setMenuFlags call is not skipped as unchanged.
            language = (byte)(action - 33);
            loadStrings();
            lastMenuFlags = 0;
            updateMenuTitle();
            saveSettings();
        }
    }

    public static void updateMenu() {
        moveCursorTowardTarget();
    }

    public static boolean selectMenuByCommand(int action, boolean apply) {
        for (byte i = 0; i < menuItems.length; ++i) {
            // Looks for the first item whose parent is action; with apply it selects that item,
            // steps past locked ones, and in the language list moves down by the current language
            // so it starts selected.
            if (menuItems[i][1] == action) {
                if (apply) {
                    menuSelection = i;
                    while (isMenuItemLocked(menuItems[menuSelection][0])) {
                        ++menuSelection;
                    }
                    if (action == OPTIONS_LANGUAGE) {
                        menuSelection += language;
                    }
                    updateMenuTitle();
                }
                // Returns whether the list exists, so apply false works as a test.
                return true;
            }
        }
        return false;
    }

    public static boolean selectParentMenu(boolean apply) {
        for (byte i = 0; i < menuItems.length; ++i) {
            // The parent is the row whose action equals the current row's parent id.
            if (menuItems[i][0] == menuItems[menuSelection][1]) {
                if (apply) {
                    menuSelection = i;
                    updateMenuTitle();
                }
                return true;
            }
        }
        return false;
    }

    public static byte menuParentAt(int menuIndex) {
        // Indexes outside the table give -1, which is never a parent id, so moveMenu stops at the
        // ends of the table.
        if (menuIndex < 0  ||  menuIndex >= menuItems.length) {
            return -1;
        }
        return menuItems[menuIndex][1];
    }

    public static String menuLabel(int action) {
        String label = getString(menuLabelIds[action]);
        // Sound and vibration labels get an on or off word appended from strings 42 and 43.
        if (action == OPTIONS_SOUND_ON) {
            label += " " + getString(soundOn ? 42 : 43);
        }
        if (action == OPTIONS_VIBRATE_ON) {
            label += " " + getString(vibrateOn ? 42 : 43);
        }
        return label;
    }

    public static String currentMenuLabel() {
        return menuLabel(menuItems[menuSelection][0]);
    }

    public static void paintMenu(Graphics g) {
        byte currentMenu = menuParentAt(menuSelection);
        int itemCount, selected;
        itemCount = selected = 0;
        // Collects the unlocked items of the current list into visibleMenuItems and finds the
        // selected one's visible position.
        for (int i = 0; i < menuItems.length; ++i) {
            if (menuItems[i][1] != currentMenu || isMenuItemLocked(menuItems[i][0])) {
                continue;
            }
            visibleMenuItems[itemCount] = menuItems[i][0];
            if (i == menuSelection) {
                selected = itemCount;
            }
            itemCount++;
        }
        g.setFont(GameCanvas.labelFont);
        final int fontHeight = GameCanvas.labelFont.getHeight() + SPACING;
        final int spacing = fontHeight;
        final int viewHeight = itemCount * spacing;
        final int selectedY = selected * spacing;
        // Scroll keeps the selected row visible: rows 20 high, play height 100 and the eighth row
        // selected give a scroll of at least 60, so the row sits at the bottom.
        menuScroll = Math.min(menuScroll, selectedY);
        menuScroll = Math.max(menuScroll, selectedY - (GameCanvas.clipHeight - spacing));
        int y = GameCanvas.topY - menuScroll;
        if (viewHeight < GameCanvas.clipHeight) {
            // Lists shorter than the play area are centred instead of scrolled.
            y = GameCanvas.topY + (GameCanvas.clipHeight - viewHeight) / 2;
        }
        int scrollbarW = paintScrollbar(g, GameCanvas.width, GameCanvas.topY, GameCanvas.clipHeight, menuScroll, viewHeight);
        g.setClip(0, GameCanvas.topY, GameCanvas.width, GameCanvas.clipHeight);
        for (int i = 0; i < itemCount && y <= GameCanvas.topY + GameCanvas.clipHeight; ++i, y += spacing) {
            if (y >= GameCanvas.topY - spacing) {
                final String itemName = menuLabel(visibleMenuItems[i]);
                int stringWidth = GameCanvas.labelFont.stringWidth(itemName);
                int x = (GameCanvas.width - stringWidth - scrollbarW) / 2;
                int textY = y + (spacing - fontHeight) / 2 + SPACING + SPACING;
                if (i == selected) {
                    drawOutlinedText(g, itemName, x, textY, Graphics.LEFT | Graphics.TOP,
                            13712640, 16777215);
                    // The cursor eases toward the end of the selected label through updateMenu.
                    targetX = x + stringWidth - 2;
                    targetY = y + fontHeight / 2 + SPACING;
                }
                else {
                    g.setColor(10551295);
                    g.drawString(itemName, x, textY, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        paintCursor(g);
    }

    public static boolean isMenuItemLocked(int action) {
        if (action >= 33 && action <= 42) {
            // A language item is locked when its string file was not found by loadSettings.
            return !localeAvailable[action - 33];
        }
        // The language item is hidden when fewer than two languages are present.
        if (action == OPTIONS_LANGUAGE && localeCount < 2) {
            return true;
        }
        return false;
    }

    public static void initMenus() {
        // Maps an action index to a string id for titles and soft-key labels.
        menuCommandIds = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 42, 43, 16, 17, 18, 19,
                20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41 };

        // Rows are {action, parent}; the first five form the primary list, then come options
        // (parent 18), scores (parent 19), the in-game menu (parent 99) and the ten language items
        // (parent 32).
        menuItems = new byte[][] { { 17, 98 }, { 18, 98 }, { 19, 98 }, { 20, 98 }, { 4, 98 },
                { 21, 18 }, { 22, 18 }, { 32, 18 }, { 23, 18 },
                { 27, 19 }, { 28, 19 }, { 31, 19 },
                { 25, 99 }, { 26, 99 }, { 20, 99 }, { 21, 99 }, { 22, 99 }, { 24, 99 },
                { 33, 32 }, { 34, 32 }, { 35, 32 }, { 36, 32 }, { 37, 32 }, { 38, 32 }, { 39, 32 },
                { 40, 32 }, { 41, 32 }, { 42, 32 } };

        // Room for the longest list, the ten language items.
        visibleMenuItems = new int[15];

        menuSelection = 0;
    }

    /**
     * The first argument fills the low byte, which processInput reads as the event kind: 0
     * handleKeyPress, 1 handleKeyRelease, 2 dispatchKey. The second argument is stored above it and
     * read back as the key. The queue is a ring of 100 slots.
     */
    public static void pushInput(int kind, int key) {
        if (eventQueue == null) {
            eventQueue = new int[100];
            eventHead = eventTail = 0;
        }
        // Kinds below 256 fit the low byte; processInput's signed shift restores negative keys: -6
        // packs to -1536 and comes back as -6.
        eventQueue[eventTail++] = kind + (key << 8);
        if (eventTail >= 100) {
            eventTail = 0;
        }
    }

    public static void clearInput() {
        // Pending events are discarded by making head and tail equal.
        if (eventQueue != null) {
            eventHead = eventTail = 0;
        }
    }

    private static boolean processInput() {
        // One event per call; waitForResult keeps calling until it returns false.
        if (eventQueue != null && eventTail != eventHead) {
            int event = eventQueue[eventHead++];
            if (eventHead >= 100) {
                eventHead = 0;
            }
            final int key = (event >> 8);
            switch (event & 0xff) {
            case 0:
                GameCanvas.handleKeyPress(key);
                break;
            case 1:
                GameCanvas.handleKeyRelease(key);
                break;
            case 2:
                GameCanvas.dispatchKey(key);
                break;
            }
            return true;
        }
        return false;
    }

    /**
     * result is set by dismissMessage and read by waitForResult; -1 means still waiting.
     */
    public static int result;
    public static long frameStart;

    public static int waitForResult() {
        result = -1;
        frameStart = System.currentTimeMillis();
        // Runs until a result arrives or the game thread is cleared; each pass drains the input
        // queue, runs one update and sleeps the rest of a 100 ms frame, so an update taking 30 ms
        // is followed by 70 ms of sleep.
        while (GameCanvas.gameThread != null) {
            try {
                while (processInput()) {}

                if (result < 0) {
                    GameCanvas.update();
                    sleepMs(Math.min(100L - (System.currentTimeMillis() - frameStart), 100L));
                    frameStart = System.currentTimeMillis();
                }
                else {
                    break;
                }
            }
            catch (Exception e) {
            }
        }
        int value = result;
        result = -1;
        return value;
    }

    /** Spawns a sparkle on the intro background. */
    public static void spawnSnowflake() {
        if (bootSnowflakes == null) {
            bootSnowflakes = new Vector();
        }
        // Capped at 100 live sparkles.
        if (bootSnowflakes.size() >= 100) {
            return;
        }
        final Image bar = getImage(1);
        final int h = bar.getHeight();
        final int topY = 68;
        final int bottomY = 131;
        final int barHeight = bottomY - topY;
        final int[] p = new int[4];
        p[0] = GameCanvas.randomInt(GameCanvas.width);  // x
        // Sparkles appear in a fixed band of rows on the intro background.
        p[1] = topY + GameCanvas.randomInt(barHeight);  // base y
        // A sparkle is {x, base y, age, lifetime}; the negative age delays its start.
        p[2] = -GameCanvas.randomInt(5);  // age, starts delayed
        p[3] = GameCanvas.randomInt(7) + 5;  // lifetime in ticks
        bootSnowflakes.addElement(p);
    }

    public static void paintSnowflakes(Graphics g) {
        if (bootSnowflakes == null) {
            return;
        }
        for (int i = bootSnowflakes.size() - 1; i >= 0; --i) {
            final int[] p = (int[])bootSnowflakes.elementAt(i);
            // Painting also ages the sparkle.
            ++p[2];
            final int frm = p[3];
            int age = p[2];
            if (age < 0) {
                continue;
            }
            if (age >= frm) {
                bootSnowflakes.removeElementAt(i);
                continue;
            }
            // The line grows and then shrinks: lifetime 8 gives widths 1, 2, 3, 4, 5, 4, 3, 2
            // before removal.
            if (age > frm / 2) {
                age = frm - age;
            }
            g.setColor(0xffffff);
            g.fillRect(p[0] - age / 2, p[1], age + 1, 1);
        }
    }

    public static void updateSprites() {
        if (sprites == null) {
            return;
        }
        if (spriteTimer-- > 0) {
            return;
        }
        // Each time the timer runs out, one random sprite may advance its frame and gets a new
        // offset.
        spriteTimer = (100 + GameCanvas.randomInt(100)) / 100;
        int index = GameCanvas.randomInt(sprites.size());
        final int[] p = (int[])sprites.elementAt(index);
        if (GameCanvas.randomInt(2) == 1) {
            p[4]++;  // animation frame
        }
        final int maxSpeed = p[7];
        // p[2] and p[3] are offsets from the home position, not speeds, so each sprite jiggles
        // around its place within ±maxSpeed; with maxSpeed 0 it never moves.
        p[2] = clamp(-maxSpeed, p[2] + GameCanvas.randomInt(3) - 1, maxSpeed);
        p[3] = clamp(-maxSpeed, p[3] + GameCanvas.randomInt(3) - 1, maxSpeed);
    }

    /**
     * @param frames number of animation frames; positive for a vertical strip, negative for a horizontal one
     */
    public static void addSprite(int x, int y, int imageIndex, int frames, int maxSpeed) {
        if (sprites == null) {
            sprites = new Vector();
        }
        // y is raised to at least 20 plus half the image height.
        final int position = Math.max(y, 20 + getImage(imageIndex).getHeight() / 2);
        final int[] p = { x, position, 0, 0, 0, frames, imageIndex, maxSpeed };
        sprites.addElement(p);
    }

    public static void paintSprites(Graphics g) {
        if (sprites == null) {
            // The three sprites are created on the first paint: one with a five-frame horizontal
            // strip that stays still, and two with a three-frame vertical strip.
            addSprite(GameCanvas.width * 15 / 100, GameCanvas.topY + GameCanvas.clipHeight * 25 / 100, 23, -5, 0);
            addSprite(GameCanvas.width * 75 / 100, GameCanvas.topY + GameCanvas.clipHeight * 50 / 100, 22, 3, 3);
            addSprite(GameCanvas.width * 85 / 100, GameCanvas.topY + GameCanvas.clipHeight * 60 / 100, 22, 3, 3);
        }
        for (int i = 0; i < sprites.size(); ++i) {
            final int[] p = (int[])sprites.elementAt(i);
            int x = p[0] + p[2];
            int y = p[1] + p[3];
            final int quadNum = p[4];
            final int frames = p[5];
            final Image bug = getImage(p[6]);
            if (bug != null) {
                int w = bug.getWidth();
                int h = bug.getHeight();
                int ix, iy;
                ix = iy = 0;
                if (frames > 0) {
                    h /= frames;
                    iy = (quadNum % frames) * h;
                }
                else {
                    int quads = (-frames);
                    w /= quads;
                    ix = (quadNum % quads) * w;
                }
                // Reset before each sprite because drawImageAligned only narrows the current clip.
                resetClip(g);
                drawImageAligned(g, bug, x, y, ix, iy, w, h, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    public static int recordCount() {
        return (highscores != null) ? highscores.size() : 0;
    }

    public static boolean handleScroll(int keyCode) {
        // Every key scrolls the table; paintRecords clamps the offset.
        scrollRecords();
        return true;
    }

    public static void showRecordsTitle() {
        titleText = getString(26);
        setMenuFlags(8192);
    }

    public static void onRecordsCommand(int keyCode) {
        if (keyCode == 13) {
            // Only when the just-added record is first place is submitting offered; accepting
            // submits and leaves the screen as it is, any other case returns to the menu.
            if (highscoreIndex == 0  && confirm(getString(70))) {
                ScoreBoard.submitScore(playerId, playerName, bestScore);
            }
            else {
                GameCanvas.setState(3);
            }
            highscoreIndex = -1;
        }
    }

    public static void scrollRecords() {
        // Up and down move one text line, left and right one page, with no limit here.
        if (GameCanvas.lastKeyAction == 4) {
            scrollOffset -= GameCanvas.textFont.getHeight();
        }
        if (GameCanvas.lastKeyAction == 8) {
            scrollOffset += GameCanvas.textFont.getHeight();
        }
        if (GameCanvas.lastKeyAction == 1) {
            scrollOffset -= GameCanvas.clipHeight;
        }
        if (GameCanvas.lastKeyAction == 2) {
            scrollOffset += GameCanvas.clipHeight;
        }
    }

    public static void paintRecordList(Graphics g, int rowWidth, int y, Vector records) {
        if (records == null) {
            return;
        }
        g.setColor(16777176);
        y += SPACING;
        for (int i = 0; i < records.size() && y <= GameCanvas.topY + GameCanvas.clipHeight; ++i, y += rowHeight) {
            if (y >= -rowHeight) {
                // The newly added row blinks, highlighted during the second half of each second.
                g.setColor((highscoreIndex == i && (GameCanvas.elapsed % 1000) >= 500) ? 15425792 : 0xffffff);
                Object[] record = (Object[])records.elementAt(i);
                paintRecordRow(g, 0, y, rowWidth, i + 1, (String)record[0], ((Integer)record[1]).intValue());
            }
        }
    }

    public static void paintRecords(Graphics g) {
        g.setFont(GameCanvas.textFont);
        g.setClip(0, GameCanvas.topY, GameCanvas.width, GameCanvas.clipHeight);
        final int viewHeight = highscores.size() * rowHeight;
        // Clamped on every paint so scrollRecords can overshoot safely.
        scrollOffset = Math.max(0, Math.min(scrollOffset, viewHeight - GameCanvas.clipHeight));
        final int scrollbarW = paintScrollbar(g, GameCanvas.width, GameCanvas.topY, GameCanvas.clipHeight, scrollOffset, viewHeight);
        paintRecordList(g, GameCanvas.width - scrollbarW, GameCanvas.topY - scrollOffset, highscores);
    }

    public static void paintCell(Graphics g, final String text, int x, int y,
            int cellWidth, int cellHeight, int align) {
        // Each cell is inset 2 pixels on both sides before alignment.
        x += 2; cellWidth -= 4;
        if ((align & Graphics.HCENTER) != 0) x += cellWidth / 2;
        if ((align & Graphics.RIGHT  ) != 0) x += cellWidth;
        drawShadowText(g, text, x, y + SPACING, align);
    }

    public static void paintRecordRow(Graphics g, int x, int y, int rowWidth, int position,
            final String userName, int scores) {
        final int PADDING = 2;
        final int BORDER_WIDTH = 3;
        // Place and score columns are sized for two and three digits; the name takes the rest and
        // is shortened with fitText.
        int w = rowWidth - PADDING * 4 - BORDER_WIDTH;
        final int nplaceW = GameCanvas.textFont.stringWidth("00") + 4;
        final int scoresW = GameCanvas.textFont.stringWidth("000") + 4;
        final int usernameW = w - nplaceW - scoresW;
        int nplaceX = x + PADDING;
        int usernameX = nplaceX + nplaceW + PADDING;
        int scoresX = usernameX + usernameW + PADDING;
        String userNameEllipsized = fitText(userName, GameCanvas.textFont, usernameW - 2);
        paintCell(g, "" + position, nplaceX, y, nplaceW, rowHeight, Graphics.TOP | Graphics.RIGHT);
        paintCell(g, userNameEllipsized, usernameX, y, usernameW, rowHeight, Graphics.TOP | Graphics.LEFT);
        paintCell(g, "" + scores, scoresX, y, scoresW, rowHeight, Graphics.TOP | Graphics.RIGHT);
    }

    public static int addRecord(Vector topRecords, String userName, int scores) {
        // Scores of zero or less are never recorded.
        if (scores <= 0) {
            return -1;
        }
        int nplace = topRecords.size();
        // Scans from the bottom while the new score is strictly higher, so ties go below existing
        // equal scores: [500, 300, 300] with 300 gives place 3, with 400 place 1.
        for (int i = topRecords.size() - 1; i >= 0; i--) {
            if (scores > ((Integer)((Object[])topRecords.elementAt(i))[1]).intValue()) {
                nplace = i;
            }
            else {
                break;
            }
        }
        if (nplace >= 10) {
            return -1;
        }
        // A null name means a live game: congratulate, then prompt; cancelling adds nothing.
        if (userName == null) {
            alert(getString(67) + scores + getString(68));
            userName = promptText(getString(69), 10, playerName);
            if (userName == null) {
                return -1;
            }
            playerName = userName;
        }
        final Object[] result = { userName, new Integer(scores) };
        topRecords.insertElementAt(result, nplace);
        // The list is trimmed back to ten.
        if (topRecords.size() > 10) {
            topRecords.removeElementAt(topRecords.size() - 1);
        }
        return nplace;
    }

    public static int addRecordToTable(String userName, int scores) {
        if (highscores == null) {
            highscores = new Vector();
        }
        // highscoreIndex also marks the row to blink, or -1.
        highscoreIndex = addRecord(highscores, userName, scores);
        return highscoreIndex;
    }

    public static void readRecords(DataInputStream dis) throws IOException {
        // Each stored record goes back through addRecord, so the order and the ten-record cap
        // apply again; the names are non-null, so no prompt appears.
        highscores = null; // reset previous table if any
        final byte nRecords = dis.readByte();
        for (int i = 0; i < nRecords; ++i) {
            final String userName = dis.readUTF();
            final int score = dis.readShort();
            addRecordToTable(userName, score);
        }
    }

    public static void writeRecords(DataOutputStream dos) throws IOException {
        final int nRecords = (highscores != null) ? highscores.size() : 0;
        // Same layout readRecords expects: a count byte, then a UTF name and a 16-bit score per
        // record.
        dos.writeByte(nRecords);
        for (int i = 0; i < nRecords; ++i) {
            Object[] record = (Object[])highscores.elementAt(i);
            String userName = (String)record[0];
            int score = ((Integer)record[1]).intValue();
            dos.writeUTF(userName);
            dos.writeShort(score);
        }
    }

    public static void resetRecordScroll() {
        highscoreIndex = -1;
        rowHeight = GameCanvas.textFont.getHeight() + SPACING;
    }

    /** Returns the two-letter code of the language with the given index. */
    public static String localeCode(int index) {
        // Each language takes two characters, so index 3 reads characters 6 and 7.
        return AVAILABLE_LANGUAGES.substring(index * 2, index * 2 + 2);
    }

    public static String currentLocaleCode() {
        return localeCode(language);
    }

    public static boolean loadSettings() {
        // Defaults are set first; the stored record then overrides them field by field.
        boolean successful = true;
        soundOn = true;
        vibrateOn = true;
        language = 0;
        settingsFlag = 0;
        playerId = 0;
        playerName = "Player";
        bestScore = 0;

        highscores = null;

        // Language files are probed once per run; each one found counts toward localeCount.
        if (localeAvailable == null) {
            localeAvailable = new boolean[AVAILABLE_LANGUAGES.length() / 2];
            localeCount = 0;
            for (int index = 0; index < localeAvailable.length; index++) {
                final InputStream probe = GameCanvas.midlet.getClass().getResourceAsStream(localeCode(index) + ".str");
                if (probe != null) {
                    localeAvailable[index] = true;
                    localeCount++;
                    try {
                        probe.close();
                    }
                    catch (IOException e) {
                    }
                }
            }
        }

        // Language is chosen from the application property, then the platform locale, then the
        // fallback, comparing the first two letters in lower case; with no match it stays 0.
        String locale = GameCanvas.midlet.getAppProperty("Locale");
        if (locale == null || locale.length() < 2) {
            locale = System.getProperty("microedition.locale");
        }
        if (locale == null || locale.length() < 2) {
            locale = LOCALE_CODE_FALLBACK;
        }
        locale = locale.substring(0, 2).toLowerCase();
        for (int index = 0; index < AVAILABLE_LANGUAGES.length() / 2; index++) {
            if (locale.compareTo(localeCode(index)) == 0) {
                language = (byte)index;
                break;
            }
        }

        RecordStore rs = null;
        settingsFlag = 0;
        try {
            rs = RecordStore.openRecordStore("settings", false);
            // The last record added holds the settings.
            byte[] record = rs.getRecord(rs.getNextRecordID() - 1);
            final ByteArrayInputStream bais = new ByteArrayInputStream(record);
            final DataInputStream dis = new DataInputStream(bais);

            soundOn = dis.readBoolean();
            vibrateOn = dis.readBoolean();
            language = dis.readByte();
            settingsFlag = dis.readByte();
            playerId = dis.readInt();
            playerName = dis.readUTF();
            bestScore = dis.readInt();

            // Field order must match saveSettings. Any failure, such as a missing store, returns
            // false; fields already read keep their stored values and the rest keep defaults.
            readRecords(dis);
        }
        catch (final Exception e) {
            successful = false;
        }

        closeStore(rs);
        return successful;
    }

    public static void saveSettings() {
        RecordStore rs = null;

        try {
            // Serialises everything first, then opens the store, creating it if needed, so a
            // failure while writing touches nothing.
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);

            dos.writeBoolean(soundOn);
            dos.writeBoolean(vibrateOn);
            dos.writeByte(language);
            dos.writeByte(settingsFlag);
            dos.writeInt(playerId);
            dos.writeUTF(playerName);
            dos.writeInt(bestScore);

            writeRecords(dos);

            byte[] record = baos.toByteArray();

            rs = RecordStore.openRecordStore("settings", true);
            // Overwrites the last record when there is one, else adds the first; errors are
            // ignored.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(rs.getNextRecordID() - 1, record, 0, record.length);
            } else {
                rs.addRecord(record, 0, record.length);
            }
        } catch (final Exception e) {
        }
        closeStore(rs);
    }

    public static boolean handleSoftKey(int keyCode) {
        // Codes -6 and 6 are the left soft key and -7 and 7 the right; they are consumed even when
        // that key has no action.
        if (keyCode == -6  ||  keyCode == 6) {
            if (softKeyActions[0] >= 0) {
                GameCanvas.dispatchKey(softKeyActions[0]);
            }
            return true;
        }
        if (keyCode == -7  ||  keyCode == 7) {
            if (softKeyActions[1] >= 0) {
                GameCanvas.dispatchKey(softKeyActions[1]);
            }
            return true;
        }
        // Action 16 also triggers the left soft key when it has an action.
        if (GameCanvas.lastKeyAction == 16 && softKeyActions[0] >= 0) {
            GameCanvas.dispatchKey(softKeyActions[0]);
            return true;
        }
        return false;
    }

    public static void paintHud(Graphics g) {
        resetClip(g);
        // The panel is drawn only in states above 2, and the label colour changes with it.
        if (GameCanvas.state > 2) {
            GameCanvas.drawPanel(g, GameCanvas.height - valueFontHeight(), valueFontHeight());
        }
        g.setFont(GameCanvas.valueFont);
        for (byte i = 0; i < 2; ++i) {
            if (softKeyActions[i] < 0) {
                continue;
            }
            final String s = getString(menuCommandIds[softKeyActions[i]]);
            int x = g.getFont().stringWidth(s);
            // Left label at x 1, right label ending one pixel from the right edge.
            x = (i == 0) ? 1 : (GameCanvas.width - x - 1);
            int y = GameCanvas.height - g.getFont().getHeight() - SPACING;
            if (GameCanvas.state > 2) {
                g.setColor(10551295);
            }
            else {
                g.setColor(0);
            }
            g.drawString(s, x, y + SPACING, Graphics.LEFT | Graphics.TOP);
        }
    }

    public static void setMenuFlags(int flags) {
        // Repeating the same flags does nothing, so callers can call this every tick.
        if (flags == lastMenuFlags  ||  softKeyActions == null) {
            return;
        }
        lastMenuFlags = flags;
        for (int j = 0; j < 2; j++) {
            // the bits of 47945 belong to the left soft key, all others to the right one
            int flag = lastMenuFlags & ((j == 0) ? 47945 : -47946);
            // ~47945 equals -47946, so the two masks share out every bit; each soft key gets the
            // lowest set bit of its share as its action, or -1.
            softKeyActions[j] = -1;
            for (int i = 0; i < 32; ++i) {
                if ((flag & (1 << i)) != 0) {
                    softKeyActions[j] = i;
                    break;
                }
            }
        }
    }

    /**
     * A tap on the left or right half of the bottom panel, where paintHud draws the soft-key
     * labels, is that soft key when it has an action.
     */
    public static int pointKey(int x, int y) {
        // Otherwise returns -12345.
        if (y >= GameCanvas.height - valueFontHeight()) {
            int i = (x < GameCanvas.centerX) ? 0 : 1;
            if (softKeyActions[i] >= 0) {
                return (i == 0) ? -6 : -7;
            }
        }
        return -12345;
    }

    /**
     * A tap on the prompt's text field, laid out as paintMessage draws it, acts as the clear key.
     */
    public static int fieldTapKey(int x, int y) {
        // Repeats paintMessage's layout: the box top plus 5, the message lines and 2 more pixels
        // give the field top.
        int h = messageSize[1] + messageLines.length * SPACING + 10 + 2 + textLineHeight();
        int fieldX = (GameCanvas.width - messageSize[0]) / 2;
        int fieldY = (GameCanvas.height - h) / 2 + 5 + SPACING + SPACING + messageLines.length * (GameCanvas.hintFont.getHeight() + SPACING) + 2;
        if (x >= fieldX && x <= fieldX + messageSize[0] && y >= fieldY && y <= fieldY + textLineHeight()) {
            // The tap deletes at once and -8 is returned as the key.
            handleTextKey(-8);
            return -8;
        }
        return -12345;
    }

    /** Menu: a tap above the selected row is up (key 2), any other tap is down (key 8). */
    public static int menuTapKey(int x, int y) {
        return (y < targetY) ? Canvas.KEY_NUM2 : Canvas.KEY_NUM8;
    }

    /** Board: a tap above the cursor's tile is up (key 2), any other tap is down (key 8). */
    public static int boardTapKey(int x, int y) {
        return (y < cursorY) ? Canvas.KEY_NUM2 : Canvas.KEY_NUM8;
    }

    /** Help and about text: a tap in the upper half scrolls up, in the lower half down. */
    public static int textTapKey(int x, int y) {
        return (y < GameCanvas.topY + GameCanvas.clipHeight / 2) ? Canvas.KEY_NUM2 : Canvas.KEY_NUM8;
    }

    public static int valueFontHeight() {
        // Height of the bottom soft-key band, used by the panel, tap tests and scenery.
        return GameCanvas.valueFont.getHeight() + SPACING;
    }

    public static boolean advanceScreenOnKey(int key) {
        // Any key skips to the next intro screen.
        setScreen(screen + 1);
        return true;
    }

    public static void resetMenuFlags() {
        setMenuFlags(272);
    }

    public static void onIntroCommand(int i) {
        // Command 8 advances the intro and 4 quits by clearing the game thread.
        if (i == 8) {
            setScreen(screen + 1);
        }
        if (i == 4) {
            GameCanvas.gameThread = null;
        }
    }

    public static void updateIntro() {
        // Each screen lasts 50 ticks.
        if (screenTimer-- <= 0) {
            setScreen(screen + 1);
        }
        // The intro track is requested once, on the first update after paintIntro has drawn.
        if (!introDone  &&  introShown) {
            pendingTrack = MUSIC_INTRO;
            introDone = true;
        }
        moveCursorTowardTarget();
        spawnSnowflake();
    }

    public static void paintIntro(Graphics g) {
        resetClip(g);
        if (screen != 0) {
            Image img;
            img = getImage(1);
            // When the screen is taller than the background, the space above it is filled with a
            // plain colour.
            int y = GameCanvas.height - img.getHeight();
            if (y > 0) {
                g.setColor(1076887);
                g.fillRect(0, 0, GameCanvas.width, y);
            }
            g.drawImage(img, 0, y, Graphics.LEFT | Graphics.TOP);
            paintSnowflakes(g);
            y = GameCanvas.height - 1;

            g.drawImage(getImage(4), GameCanvas.width - 1, y, Graphics.BOTTOM | Graphics.RIGHT);
            img = getImage(2);
            int x = 1;
            y -= img.getHeight();
            // Target equals position, so the cursor stays put while its shake animation plays.
            targetY = cursorY = y;
            targetX = cursorX = x + 44;
            paintCursor(g);
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
        introShown = true;
    }

    public static void setScreen(int newScreen) {
        if (newScreen == 1) {
            // Screen 1 plays the six-frame shake after 10 ticks.
            startShake(1000, 1);
        }
        if (newScreen < 2) {
            screen = newScreen;
            screenTimer = 50;
        }
        else {
            // Leaving the intro goes to the menu and releases the intro images and the cursor;
            // getImage reloads the cursor when next needed.
            GameCanvas.setState(3);
            releaseImage(1);
            releaseImage(4);
            releaseImage(2);
            releaseImage(12);
        }
    }

    public static void prepareIntro() {
        // Preloads the images before the intro starts.
        getImage(1);
        getImage(4);
        getImage(2);
        getImage(12);
        setScreen(1);
        resetMenuFlags();
    }

    public static String getString(int n) {
        try {
            // Out-of-range ids, or no table at all, give an empty string because the exception is
            // caught.
            return strings[n];
        }
        catch (final Exception e) {
            return "";
        }
    }

    public static void loadStrings() {
        try {
            byte[] data = readResource(currentLocaleCode() + ".str");
            int offset = 0;
            // A two-byte big-endian count, then zero-terminated entries.
            int stringsCount = (data[offset++] << 8) | data[offset++];
            strings = new String[stringsCount];
            int position = offset;
            for (int i = 0; i < stringsCount; ++i) {
                // Entries are searched for their terminator within 5000 bytes; failures end
                // loading silently.
                for (int j = 0; j < 5000; ++j) {
                    if (data[position + j] == 0) {
                        strings[i] = decodeString(data, position, j, i);
                        position += (j + 1);
                        break;
                    }
                }
            }
        }
        catch (final Exception e) {
        }
    }

    /**
     * Decodes a byte array storing a string.
     *
     * @param data source array of bytes
     * @param pos the starting position of the string
     * @param length the length of the string
     * @param nstring index of the string
     * @return decoded string
     */
    public static String decodeString(final byte[] data, final int pos, final int length,
            final int nstring) {
        final StringBuffer result = new StringBuffer();
        for (int j = 0; j < length; ++j) {
            int c = data[pos + j];
            // a byte with the high bit set is combined with the following byte
            if ((c & 0x80) != 0 && ++j < length) {
                // Keeps the low six bits of each byte: 0xC3 then 0xA9 gives 0x0C0 | 0x29,
                // character 0xE9.
                c = ((c << 6) & 0xfc0) | (data[pos + j] & 0x3f);
            }
            result.append((char)c);
        }
        return result.toString();
    }

    public static boolean onCreditsKey(int keyCode) {
        // Each key scrolls; paintCredits clamps the offset.
        scrollCredits();
        return true;
    }

    public static void showMenuTitle() {
        titleText = currentMenuLabel();
        setMenuFlags(8192);
    }

    public static void onCreditsCommand(int action) {
        if (action == 13) {
            // Returns to the menu and releases the header image.
            GameCanvas.setState(3);
            releaseImage(0);
        }
    }

    public static void scrollCredits() {
        // In self-scrolling mode each call adds 3 pixels and leaves once past the end.
        if (creditScrollDown) {
            creditScroll += 3;
            if (creditScroll > creditMaxScroll) {
                onCreditsCommand(13);
            }
        }
        if (GameCanvas.lastKeyAction == 4) {
            creditScroll -= GameCanvas.textFont.getHeight();
        }
        if (GameCanvas.lastKeyAction == 8) {
            creditScroll += GameCanvas.textFont.getHeight();
        }
        if (GameCanvas.lastKeyAction == 1) {
            creditScroll -= GameCanvas.clipHeight;
        }
        if (GameCanvas.lastKeyAction == 2) {
            creditScroll += GameCanvas.clipHeight;
        }
    }

    public static void paintCredits(Graphics g) {
        g.setFont(GameCanvas.textFont);
        if (creditScrollDown) {
            // Self-scrolling text may start half a screen low and scroll fully off; hand-scrolled
            // text is clamped to full pages, so its start from -clipHeight is raised to 0 on the
            // first paint.
            creditScroll = Math.max(-GameCanvas.clipHeight / 2, Math.min(creditScroll,
                            creditMaxScroll));
        }
        else {
            creditScroll = Math.max(0, Math.min(creditScroll,
                            creditMaxScroll - GameCanvas.clipHeight));
        }
        int x = GameCanvas.centerX;
        x -= paintScrollbar(g, GameCanvas.width, GameCanvas.topY, GameCanvas.clipHeight, creditScroll, creditMaxScroll);
        int y = GameCanvas.topY - creditScroll;
        // With a header the image is drawn first and the text starts below it.
        if (creditHeaderHeight > 0) {
            final Image credits = getImage(0);
            g.drawImage(credits, x, y + 1, Graphics.HCENTER | Graphics.TOP);
            y += (credits.getHeight() + 6 - 2);
        }
        g.setColor(16777176);
        for (int i = 0; i < creditLines.length && y <= GameCanvas.topY + GameCanvas.clipHeight; ++i, y += creditLineHeight) {
            if (y >= -creditLineHeight) {
                drawShadowText(g, creditLines[i], x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    public static void initCredits(String text, int flags) {
        // Help passes 0 and about passes CREDITS_HEADER, so neither scrolls by itself.
        creditScrollDown = (flags == CREDITS_SCROLL_DOWN);
        // Wrapped 8 pixels narrower than the screen to leave room for the scrollbar.
        creditLines = wrapText(text, GameCanvas.textFont, GameCanvas.width - 3 * 2 - 2, null);
        creditLineHeight = GameCanvas.textFont.getHeight();
        creditHeaderHeight = ((flags == CREDITS_HEADER)) ? (getImage(0).getHeight() + 4) : 0;
        final int contentSpacing = 2;
        // Total height of header, lines and 2 pixels; it starts one page above so the text begins
        // off-screen.
        creditMaxScroll = creditHeaderHeight + creditLines.length * creditLineHeight + contentSpacing;
        creditScroll = -GameCanvas.clipHeight;
    }

    /**
     * Ten two-letter codes; an index here is the language byte in settings and action 33 plus the
     * index.
     */
    public static final String AVAILABLE_LANGUAGES = "enfrdeitnlplroskesru";
    /**
     * Used when neither locale property gives two characters.
     */
    public static final String LOCALE_CODE_FALLBACK = "ru";
    private static final int CREDITS_HEADER = 0x1;
    private static final int CREDITS_SCROLL_DOWN = 0x2;
}
