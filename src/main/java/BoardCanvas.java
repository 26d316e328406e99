/*
 * Runs a full-screen picture viewer on a 176x208 canvas: a splash and loading sequence, two intro
 * pictures, then eight stage images. The stages can be stepped through with animated transitions,
 * played as a slideshow, zoomed and panned. Outside the splash, a 45 ms timer sets animState and
 * requests a repaint. On each tick paint first handles the last key recorded by keyPressed, then
 * dispatches on screenState to one draw routine, which advances its own counters and changes
 * screenState when it finishes. A bottom bar of seven slots, described by slotTable and
 * tileIndexTable and driven by cursor, offers pop-up lists for three slots. Stages are drawn from
 * a mutable image or, once a zoom has run, from 16-bit pixel buffers that drawZoom resamples, all
 * read in a fixed order from one resource stream.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BoardCanvas extends FullCanvas {
    /**
     * Bar position 0 to 6. Position n reads slotTable row n for n up to 1 and row n+1 above that,
     * so positions 2 to 6 reach rows 3 to 7, while position 1 is row 1 or row 2 depending on their
     * layout flags.
     */
    private int cursor;
    private int previousCursor;
    private Timer timer;
    private int stageIndex;
    /**
     * Selects the paint routine: 2 intro, 3 viewer with bar, 4 quit, 5 stage transition, 6 zoom
     * render, 7 panning, 8 exit box, 9 splash while loading.
     */
    private int screenState;
    private Graphics barGraphics;
    private Image tiles[];
    /**
     * Encoded image bytes of the eight stages, decoded one at a time by loadStageImage.
     */
    private byte stageData[][];
    private boolean transitionDone;
    /**
     * 1 when stepping back to the previous stage, -1 when going forward; each transition uses it
     * to pick the side or end the incoming stage enters from.
     */
    private int direction;
    private DiamondMIDlet midlet;
    private DirectGraphics directBarGraphics;
    private boolean barShown;
    /**
     * Set when a bar toggle is asked for while a transition runs; drawTransition acts on it once
     * the transition ends.
     */
    private boolean pendingAction;
    private boolean slideshowRunning;
    private int frameCounter;
    private int introSparkles[] = new int[80]; // 16 sparkles, 5 ints each
    private int stepCounter;
    private int slideshowCounter;
    /**
     * Which popUpEntries row is open as a pop-up; 3 means none.
     */
    private int openPopUp = 3;
    private int transitionPhase = 1; // see drawTransition()
    /**
     * Maps a tile row and a state (column 0 to 3) to an index into tiles. Columns 0 and 3 are
     * equal in every row, and some rows repeat a column, so several states can share one picture.
     */
    public static final int tileIndexTable[][] = {
            {0, 1, 2, 0},
            {37, 38, 39, 37},
            {3, 4, 5, 3},
            {6, 6, 7, 6},
            {19, 20, 21, 19},
            {8, 9, 9, 8},
            {10, 11, 11, 10},
            {12, 13, 13, 12},
            {14, 15, 15, 14},
            {16, 17, 18, 16},
            {22, 23, 24, 22},
            {25, 26, 27, 25},
            {28, 29, 30, 28}
    };
    /**
     * Indexed by slotTable row, lists the tile rows a slot's pop-up offers; drawPopUp and
     * movePopUpIndex take their entry count from here, and setSlotOrder writes the other choices
     * back in this order.
     */
    public static final int slotChoices[][] = {
            {1},
            {2},
            {3},
            {0},
            {10, 11, 9},
            {4, 9},
            {5, 6, 7, 8},
            {12}
    };
    /**
     * Each row holds pairs of (tileIndexTable row, state). State 1 marks the entry currently
     * shown, and movePopUpIndex and setSlotOrder move it between pairs.
     */
    private int popUpEntries[][] = {
            {5, 1, 6, 0, 7, 0, 8, 0},
            {4, 1, 9, 0},
            {10, 1, 11, 3, 9, 3}};
    /**
     * Rows are bar slots. Column 1 is the tileIndexTable state, set to 1 for the slot under the
     * cursor and 2 while a slot is pressed; column 2 set to 1 makes the row the one drawn at its
     * bar position.
     */
    public int slotTable[][] = {
            // tile row, state, layout flag, -, x, y, -
            {1, 0, 1, 0, 2, 2, 0},
            {2, 1, 1, 0, 26, 2, 0},
            {3, 0, 0, 0, 26, 2, 0},
            {0, 0, 1, 0, 50, 2, 0},
            {10, 0, 1, 0, 81, 2, 0},
            {4, 3, 1, 0, 105, 2, 0},
            {5, 0, 1, 0, 129, 2, 0},
            {12, 0, 1, 0, 153, 2, 0}
    };
    /**
     * Pairs of (transitionIndex, tile row): variant 0 is tile row 5, up to variant 3 at row 8,
     * matching slotChoices[6]. FIRE in pop-up 0 uses it to turn the chosen tile row back into a
     * variant.
     */
    public static final int transitionRows[] = {0, 5, 1, 6, 2, 7, 3, 8};
    int progress; // splash screen progress steps
    private int loadStep;
    private boolean loading;
    Image splash;
    private int shineIndex;
    private int shineTick;
    public boolean shineRequested;
    public static final int shineColors[] = {
            // translucent red with rising alpha
            0x55ff0000, 0x99ff0000, 0xccff0000
    };
    private int barY; // y of the sliding bottom bar
    /**
     * The 21x21 HUD icon in 4444 ARGB, rebuilt by renderIcon and drawn by drawHudIcon while the
     * bar is hidden.
     */
    private short iconPixels[];
    private int transitionIndex = 0;
    private Image stageImage;
    private Image outgoingStageImage;
    private int slideStep;
    /**
     * Half-widths of the centre gap for drawSlideTransition, read forwards for direction -1 and
     * backwards for direction 1.
     */
    private static final int slideOffsets[] = {
            0, 5, 15, 30, 45, 65, 80, 88, 120};
    public static final int slideSteps = slideOffsets.length;
    /**
     * Horizontal shift per bounce frame. It passes 176 up to 190 and settles back on 176, one
     * screen width, where the incoming stage lands at its rest position.
     */
    public static final int bounceOffsets[] = {
            0, 10, 30, 50, 80, 120, 150, 165, 176, 184, 190, 184, 176};
    public static final int bounceSteps = bounceOffsets.length;
    private int bounceIndex = 1;
    /**
     * Cells of a 4x4 grid numbered row by row, each 44x52, together covering 176x208; the order
     * runs round the edge inwards.
     */
    public static final int spiralOrder[] = { // moving into a spiral
            0, 1, 2, 3,
            7, 11, 15, 14,
            13, 12, 8, 4,
            5, 6, 10, 9
    };
    private static final int spiralLength = spiralOrder.length; // 16
    private boolean usedCells[] = new boolean[spiralLength];
    private int spiralIndex;
    private boolean enabled;
    int currentSpiralCell;
    /**
     * Upward shift of each of the 11 stretched rows drawn at the moving edge in drawSlidePanels.
     */
    private static final int stretchOffsets[] = {1, 3, 5, 7, 8, 10, 12, 14, 15, 20, 30};
    private int stretchRows = stretchOffsets.length;
    private int slideCounter;
    private int slideHeight;
    private int slidePos;
    private boolean running;
    /**
     * Frame handshake: 1 means a frame is requested, 2 that paint is drawing it, 3 that it is done
     * or painting is stopped. paint only draws when it finds 1.
     */
    private byte animState = 3;
    private static int randomSeed;
    public static short sparkleSprites[];
    private int barStep; // bottom bar slide counter
    /**
     * Slideshow change waiting in drawBar: 0 start, 1 stop, 2 none.
     */
    private int pendingSlideshowMode = 2;
    /**
     * Bar animation step for drawBar: 0 sliding up, 1 still, 2 sliding down, 4 first viewer frame,
     * which loads the stage and then starts the slide up; other values draw nothing.
     */
    private int barPhase = 4;
    private boolean showHud = true;
    private int hudTicks; // ticks until hiding hud
    private long startTime;
    private long elapsedTime;
    public static final int fullScreenPolygon[] = {
            // full screen polygon: x0..x3, y0..y3
            0, 176, 176, 0,
            0, 0, 208, 208
    };
    /**
     * Frame counts per intro picture in threes: fade in, hold, fade out. drawIntro reads from
     * index introIndex*3.
     */
    public static final int fadeSteps[] = {
            8, 15, 8, 8,
            60, 8, 8, 10000, 8
    };
    private Image introImage;
    private byte introData[][];
    private int fadeColor;
    private int introIndex = 0;
    private int fadePhase;
    /**
     * Scale in units of 1/10000: stage pixels per screen pixel times 10000. 10000 is 1:1, smaller
     * values magnify down to the limit 1000 (ten times), larger ones shrink.
     */
    private int zoom = 10000;
    /**
     * Order of the four interleaved pixel phases. Phase p starts at column p%2 and row p/2, so the
     * passes fill (0,0), (0,1), (1,0) and (1,1) of each 2x2 block.
     */
    private int passOrder[] = {0, 2, 1, 3};
    private int zoomPass;
    private int zoomState = 0; // see drawZoom()
    /**
     * The whole 195x230 stage in 4444 ARGB with a stride of 195 shorts, filled by drawZoom and
     * sampled on every zoom pass.
     */
    public short stageBuffer[];
    /**
     * The 176x208 screen image that drawView copies in bufferMode 0, 176 shorts per row, so
     * drawView's offset argument is y*176+x of the area to redraw.
     */
    private short screenBuffer[];
    DirectGraphics pixelGraphics;
    Image stageCanvas;
    Image outgoingCanvas;
    Graphics stageCanvasGraphics;
    Graphics outgoingGraphics;
    private int lastState;
    private int blinkCounter;              // for blinking icon animation
    /**
     * Stage column shown at screen column 88. At 1:1 the stage image is drawn at 88-viewX,
     * 104-viewY, so 97 and 115 place it at (-9, -11), centring the 195x230 stage.
     */
    private int viewX = 88 + 9;
    private int viewY = 104 + 11;
    private int maxViewX = 1950000 / zoom - 88;   // 1950000 = 195*10000
    private int maxViewY = 2300000 / zoom - 104;  // 2300000 = 230*10000
    private int scrollStep = 1;
    private int scrollCount;
    private short arrowPixels[]; // arrow icons
    /**
     * Lowest normalized view centre before scrolling stops. The scroll handlers in handleKey raise
     * it to the current position when no step fits.
     */
    int minViewX = 88;
    int minViewY = 104;
    private Image iconImage;
    private Graphics iconGraphics;
    private DirectGraphics directIconGraphics;
    private short pixelsUnderIcon[] = new short[462];
    int popUpIndex;
    int previousPopUpIndex;
    private boolean fullyZoomedOut;
    private int bufferMode = 1; // 0 = pixel buffer, 1 = image
    private int menuIndex = 0;
    private int boxStep;
    private boolean boxOpening = true;
    /**
     * Tile indices of the two exit-box buttons; each menuIndex value has its own pair.
     */
    private int buttonImages[][] = {
            new int[]{34, 35},
            new int[]{33, 36}
    };
    /**
     * Marks a stage change started by the 1 or 3 key, so drawZoom continues to the transition even
     * when cursor is 1.
     */
    private boolean queued;
    private int activeSlot;
    private boolean keyDown;
    private int lastKeyCode;
    private int gameAction;
    private int lastKeyRelease;
    /**
     * Cleared by keyPressed. Handlers that should act only once per press, such as the right soft
     * key and the zoom reset entry, set it themselves.
     */
    private boolean idle;

    /**
     * Called once per loaded asset: 2 buffers, 2 intro pictures, 8 stages and 40 tiles make 52
     * calls, matching the cap, so the splash bar reaches its full 144 pixels. serviceRepaints
     * makes the frame draw at once on the loading thread.
     */
    public void advanceProgress() {
        animState = 1;
        progress = progress + (progress < 52 ? 1 : 0);
        repaint();
        serviceRepaints();
    }

    public void loadResources() {
        try {
            // Reads one bundled resource as a sequence of blocks, each preceded by an unsigned
            // 16-bit length: the splash, two intro pictures, eight stages, then what loadStages
            // and loadTiles read.
            DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream("/r"));
            byte[] imageData;
            inputStream.readFully(imageData = new byte[inputStream.readUnsignedShort()]);
            splash = Image.createImage(imageData, 0, imageData.length);
            imageData = null; // GC
            loading = true;
            // Showing the canvas makes the system call showNotify, which sets running; the loop
            // below holds loading until then.
            DiamondMIDlet.display.setCurrent(this);

            while (!running) {
                Thread.yield();
            }
            // Counts loadStep 7 down to 1. The overlay in paint has alpha 255 at 7 and 34 at 1, so
            // the splash fades in from white; clearing loading afterwards removes the overlay.
            for (loadStep = 8; loadStep-- > 1; ) {
                Thread.sleep(45L);
                animState = 1;
                repaint();
                serviceRepaints();
            }
            loading = false;
            // Scratch image where renderIcon draws a tile so its pixels can be read back.
            iconImage = Image.createImage(21, 21);
            iconGraphics = iconImage.getGraphics();
            directIconGraphics = DirectUtils.getDirectGraphics(iconGraphics);
            // These are two mutable stage-sized images. loadStageImage decodes into
            // stageCanvas through stageCanvasGraphics, and drawTransition copies the outgoing stage
            // into outgoingCanvas through outgoingGraphics. 195x230 is larger than the 176x208 screen so
            // the view can scroll. At viewX 97 and viewY 115 the image sits at (-9, -11).
            outgoingCanvas = Image.createImage(195, 230);
            stageCanvas = Image.createImage(195, 230);
            outgoingGraphics = outgoingCanvas.getGraphics();
            stageCanvasGraphics = stageCanvas.getGraphics();
            // Sets cursor to the bar position of the first slotTable row in state 1. A match at
            // row k leaves cursor k, or k-1 for k above 1; with the table as shown it stops at row
            // 1 and cursor is 1.
            for (int i = 0; slotTable[i++][1] != 1; cursor = i - (i > 1 ? 1 : 0)) ;
            iconPixels = new short[462];
            stageBuffer = new short[195 * 231];
            advanceProgress();
            screenBuffer = new short[176 * 209];
            advanceProgress();
            // The two intro pictures stay as bytes until drawIntro decodes each in turn.
            introData = new byte[2][];
            for (int i = 0; i < 2; i++) {
                inputStream.readFully(introData[i] = new byte[inputStream.readUnsignedShort()]);
                advanceProgress();
            }
            loadStages(inputStream);
            loading = true;
            // Counts loadStep 1 up to 7, fading the splash back to white; the first intro picture
            // then fades in from white.
            for (loadStep = 0; loadStep++ < 7; ) {
                Thread.sleep(45L);
                animState = 1;
                repaint();
                serviceRepaints();
            }
            // Hands over to the intro; the splash image is no longer drawn, so it is released.
            screenState = 2;
            splash = null;
            return;
        } catch (Exception _ex) {
            // Any failure while loading ends the application.
            DiamondMIDlet.quit();
        }
    }

    /**
     * Loads every asset before returning, with barShown set first so the viewer starts with the
     * bar visible. showNotify then starts the frame timer, which it skips while screenState is 9.
     */
    public BoardCanvas(int screen, Display display, DiamondMIDlet midlet) {
        this.screenState = screen;
        this.midlet = midlet;
        barShown = true;
        loadResources();
        showNotify();
    }

    public final void requestShine() {
        shineRequested = true;
    }

    /**
     * Flashes a translucent red 21-pixel square over a bar slot, or over the HUD icon when the bar
     * is hidden, for five frames: shineTick 0 to 4 gives shineColors index 0, 1, 2, 1, 0.
     * fillPolygon reads x from offset 0 and y from offset 4 of each array.
     */
    public final void drawShine(DirectGraphics directGraphics, int slot) {
        shineIndex = 2 - Math.abs(shineTick % 4 - 2);
        int y = barShown ? ((barY + 2)) : 182 + 4;
        int x = barShown ? slotTable[slot][4] : 0 + 1;
        directGraphics.fillPolygon(
                new int[]{
                        x, x + 20, x + 20, x,
                        y, y, y + 20, y + 20},
                0,
                new int[]{
                        x, x + 20, x + 20, x,
                        y, y, y + 20, y + 20},
                4, 4, shineColors[shineIndex]);
        // Ends after the frame drawn at shineTick 4 and clears the request.
        if (shineTick++ >= 4) {
            shineTick = 0;
            shineRequested = false;
        }
    }

    /**
     * Paints one bar slot through the graphics it is given; every caller passes barGraphics, so
     * the slot is painted into the mutable bar tile tiles[32] and shows wherever that tile is next
     * drawn.
     */
    public final void drawSlot(Graphics graphics, DirectGraphics directGraphics, int cursorIndex) {
        // Maps a cursor index to a slotTable row. Indices above 1 skip one row, because rows 1 and
        // 2 share the second position (both at x 26). A row whose layout flag is not 1 is stepped
        // over, so setSlideshowMode decides which of the two is shown. Cursor 1 reads row 1, or row 2
        // after setSlideshowMode(0).
        int row = cursorIndex > 1 ? cursorIndex + 1 : cursorIndex;
        row += slotTable[row][2] == 1 ? 0 : 1;
        graphics.drawImage(tiles[tileIndexTable[slotTable[row][0]][slotTable[row][1]]], slotTable[row][4], slotTable[row][5], 0);
        if (cursor == cursorIndex) {
            // Keeps the HUD icon in step with the slot under the cursor, at alpha 8 of 15.
            renderIcon(openPopUp, 0x8000);
        }
    }

    /**
     * Sets the clip to exactly the given rectangle.
     */
    public final void setClipRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        g.clipRect(x, y, width, height);
    }

    /**
     * Draws one frame of a stage change per call. Phase 1 only redraws the bar and defers the work
     * to the next frame. Phase 2 snapshots the outgoing stage, decodes the incoming one and falls
     * through to 3, which draws one frame of the transition picked by transitionIndex until that
     * routine sets transitionDone. The end recentres the view at 1:1 and returns to the viewer.
     */
    public final void drawTransition(Graphics g, DirectGraphics directGraphics) {
        switch (transitionPhase) {
            case 1:
                transitionPhase = 2;
                if (barShown) {
                    g.drawImage(tiles[32], 0, 182, 0);
                }
                break;
            case 2: // keep the current stage, load the next one
                // Back to drawing from the image, since the pixel buffers still hold the outgoing
                // stage.
                bufferMode = 1;
                outgoingStageImage = null;
                // stageImage still holds the outgoing stage here. It is copied into outgoingCanvas,
                // which serves as outgoingStageImage, before loadStageImage replaces stageImage with
                // the incoming stage.
                outgoingGraphics.drawImage(stageImage, 0, 0, 0);
                outgoingStageImage = outgoingCanvas;

                loadStageImage();
                transitionPhase = 3;
            case 3: // run the selected transition
                switch (transitionIndex) {
                    case 0:
                        drawBounce(g);
                        break;

                    case 1:
                        drawSlideTransition(g, directGraphics);
                        break;

                    case 2:
                        drawSlidePanels(g, directGraphics, 8, 1);
                        break;

                    case 3:
                        drawSpiralReveal(g, directGraphics, enabled);
                        break;
                }
                // Transitions leave the clip on part of the screen; the full clip is restored
                // before the frame border and bar are drawn over them.
                setClipRect(g, 0, 0, 176, 208);
                drawFrame(g, directGraphics);
                if (barShown) {
                    g.drawImage(tiles[32], 0, 182, 0);
                }
                if (transitionDone) {
                    viewX = 88 + 9;
                    viewY = 104 + 11;
                    transitionDone = false;
                    transitionPhase = 1;
                    barPhase = 1;
                    zoom = 10000;
                    screenState = 3;
                    // A bar toggle requested mid-transition runs now; idle is set so the held key
                    // is not replayed below.
                    if (pendingAction) {
                        toggleBar(g, directGraphics);
                        pendingAction = false;
                        idle = true;
                    }
                    // While the key that started the change is still held, it is handled again:
                    // FIRE, 1 after a backward step (direction 1) or 3 after a forward one, so
                    // holding it keeps stepping through stages. Otherwise the slot at position 0
                    // or 2 goes back from pressed to state 1.
                    if (!idle && (gameAction == Canvas.FIRE ||
                            ((lastKeyCode == Canvas.KEY_NUM1) && direction == 1) ||
                            ((lastKeyCode == Canvas.KEY_NUM3) && direction == -1))) {
                        handleKey(lastKeyCode, gameAction, g, directGraphics);
                    } else if (cursor == 2 || cursor == 0) {
                        slotTable[activeSlot][1] = 1;
                        drawSlot(barGraphics, directBarGraphics, cursor);
                    }
                }
                break;
        }
    }

    /**
     * Splits the screen at column 88. For direction -1 the gap grows 5, 15, 30 up to 88 and 120 as
     * the outgoing stage, drawn only outside it, parts to reveal the incoming one. For direction 1
     * it shrinks from 88 to 0 as the incoming stage closes in from both sides. Eight frames are
     * drawn and the ninth call ends it.
     */
    public final void drawSlideTransition(Graphics g, DirectGraphics directGraphics) {
        if (++slideStep < slideSteps) {
            int start = direction == 1 ? (slideOffsets.length - 1) : 0;
            int gap = slideOffsets[start - direction * slideStep];
            if (direction == 1) {
                g.drawImage(outgoingStageImage, 0 - viewX + 88, 0 - viewY + 104, 0);
                setClipRect(g, 0, 0, 88 - gap, 208);
                g.drawImage(stageImage, -9, -11, 0);
                setClipRect(g, 88 + gap, 0, 88 - gap, 208);
                g.drawImage(stageImage, -9, -11, 0);
            } else {
                g.drawImage(stageImage, -9, -11, 0);
                setClipRect(g, 0, 0, 88 - gap, 208);
                g.drawImage(outgoingStageImage, 0 - viewX + 88, 0 - viewY + 104, 0);
                setClipRect(g, 88 + gap, 0, 88 - gap, 208);
                g.drawImage(outgoingStageImage, 0 - viewX + 88, 0 - viewY + 104, 0);
            }
            // Darkens a 3-pixel band at each edge of the gap; for direction 1 the last frame,
            // where the gap is 0, gets none.
            if (slideStep < slideSteps && (slideStep < slideSteps - 1 || direction == -1)) {
                int leftEdge = 88 - gap;
                setClipRect(g, 0, 0, 176, 208);
                directGraphics.fillPolygon(
                        new int[]{
                                leftEdge, leftEdge + 3, leftEdge + 3, leftEdge,
                                0, 0, 208, 208},
                        0,
                        new int[]{
                                leftEdge, leftEdge + 3, leftEdge + 3, leftEdge,
                                0, 0, 208, 208},
                        4, 4, 0x77000000
                );
                int rightEdge = 88 + gap;
                directGraphics.fillPolygon(
                        new int[]{
                                rightEdge - 3, rightEdge, rightEdge, rightEdge - 3, 0, 0, 208, 208},
                        0,
                        new int[]{
                                rightEdge - 3, rightEdge, rightEdge, rightEdge - 3, 0, 0, 208, 208},
                        4, 4, 0x77000000);
            }
        } else {
            slideStep = 0;
            transitionDone = true;
        }
    }

    /**
     * Moves both stages sideways by bounceOffsets, the incoming one a screen width behind the
     * outgoing. At the last index the shift is 176, so for direction -1 the incoming stage sits at
     * -176+176-9 = -9, its rest position, after overshooting by 14 at 190. Indices 1 to 12 are
     * drawn, then bounceIndex returns to 1.
     */
    public final void drawBounce(Graphics g) {
        int offset = direction * bounceOffsets[bounceIndex];
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(outgoingStageImage, offset + 0 - viewX + 88, 0 - viewY + 104, 0);
        g.drawImage(stageImage, offset - direction * 176 - 97 + 88 + 0, -11, 0);
        if (++bounceIndex >= bounceSteps) {
            bounceIndex = 1;
            transitionDone = true;
        }
    }

    /**
     * Draws the incoming stage into one more grid cell per frame over what is already on screen:
     * direction 1 takes spiralOrder from the centre out, -1 from the edge in. Cell 7, for example,
     * is column 3 and row 1, clip (132, 52). After 16 cells the next call ends it.
     */
    public final void drawSpiralReveal(Graphics g, DirectGraphics directGraphics, boolean flag) {
        if (spiralIndex < spiralLength) {
            if (direction == 1) {
                currentSpiralCell = spiralOrder[spiralLength - spiralIndex++ - 1];
            } else {
                currentSpiralCell = spiralOrder[spiralIndex++];
            }
            setClipRect(g,
                    0 + ((currentSpiralCell % 4) * 44),
                    0 + ((currentSpiralCell / 4) * 52),
                    44, 52);
            g.drawImage(stageImage, -9, -11, 0);
        } else {
            transitionDone = true;
            currentSpiralCell = 0;
            spiralIndex = 0;
        }
    }

    /**
     * Moves a horizontal edge 8 pixels (steps) per frame, with an 11-row stretched band just past
     * it and a 4-row shadow. For direction -1 the incoming stage grows down from the top as
     * slidePos rises 0, 8 up to 224. For direction 1 it is uncovered from the bottom as slidePos
     * falls 222, 214 down to -18, with the band taken from the outgoing stage. The next call ends
     * it.
     */
    public final void drawSlidePanels(Graphics graphics, DirectGraphics directGraphics, int steps, int inc) {
        slideHeight = inc == 0 ? 195 : 230;
        slidePos = direction == -1 ? (slideCounter++ * steps) : (slideHeight - (++slideCounter * steps));
        if ((slidePos <= slideHeight && direction == -1) || (slidePos >= (-3 * steps) && direction == 1)) {
            int[] strip = new int[]{
                    0, 195, 195, 0, 0 + slidePos + stretchRows - 1, 0 + slidePos + stretchRows - 1, 0 + slidePos + stretchRows + 3,
                    0 + slidePos + stretchRows + 3
            };
            switch (direction) {
                case 1:
                    for (int row = 0; row < stretchRows; row++) {
                        setClipRect(graphics, 0, 0 + slidePos + row, 195, 1);
                        // Each of the 11 rows past the edge shows the image shifted up by
                        // stretchOffsets[row], giving a stretched band between the two images.
                        graphics.drawImage(outgoingStageImage, 0 - viewX + 88, 0 - stretchOffsets[row] - viewY + 104, 0);
                    }

                    setClipRect(graphics, 0, 0 + slidePos + stretchRows, 195, 230 + slidePos);
                    break;

                case -1:
                    for (int row = 0; row < stretchRows; row++) {
                        setClipRect(graphics, 0, 0 + slidePos + row, 195, 1);
                        graphics.drawImage(stageImage, 0 - viewX + 88, 0 - stretchOffsets[row] - viewY + 104, 0);
                    }

                    setClipRect(graphics, 0, 0, 195, 0 + slidePos);
                    break;
            }
            graphics.drawImage(stageImage, -9, -11, 0);
            setClipRect(graphics, 0, 0, 176, 208);
            // The shadow strip spans x 0 to 195 and rows slidePos+10 to slidePos+14, read as x
            // from offset 0 and y from offset 4.
            directGraphics.fillPolygon(strip, 0, strip, 4, 4, 0x77000000);
        } else {
            transitionDone = true;
            slideCounter = 0;
        }
    }

    /**
     * Redraws screen content from the current stage. In bufferMode 0 it copies the given rectangle
     * from screenBuffer starting at offset with stride scanlength, e.g. 91*176+167 for the right
     * arrow area. In mode 1 it draws the whole stage image at the view position, bounded only by
     * the clip. The frame border is redrawn on top either way.
     */
    public final void drawView(Graphics g, DirectGraphics directGraphics, int offset, int scanlength, int x, int y, int width, int height) {
        switch (bufferMode) {
            case 0:
                directGraphics.drawPixels(screenBuffer, true, offset, scanlength, x, y, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                break;
            case 1:
                g.drawImage(stageImage, 0 - viewX + 88, 0 - viewY + 104, 0);
                break;
        }
        drawFrame(g, directGraphics);
    }

    /**
     * Draws a two-pixel border, a dark inner line and a light outer one, with tile 31 rotated into
     * the corners. With the HUD shown, the inner left line stops at row 185, the inner bottom line
     * starts at x 22 and the bottom-left corner tiles are left out, keeping clear of the 21x21
     * icon at (1, 186).
     */
    public final void drawFrame(Graphics g, DirectGraphics directGraphics) {
        g.setColor(0);
        int bottom = showHud ? 186 : 208;
        int left = showHud ? 1 + 21 : 0;
        g.drawLine(1, 10, 1, bottom - 1);
        g.drawLine(174, 0, 174, 208);
        g.drawLine(2, 1, 174, 1);
        g.drawLine(left, 206, 176, 206);
        g.setColor(0xb7bfff);
        g.drawLine(0, 0, 0, 208);
        g.drawLine(175, 0, 175, 208);
        g.drawLine(0, 0, 176, 0);
        g.drawLine(0, 207, 176, 207);
        directGraphics.drawImage(tiles[31], 1, 1, 0, 0);
        directGraphics.drawImage(tiles[31], 1, 1, 0, DirectGraphics.ROTATE_90);
        directGraphics.drawImage(tiles[31], 174, 1, 0, 0);
        directGraphics.drawImage(tiles[31], 165, 1, 0, DirectGraphics.ROTATE_270);
        if (!showHud) {
            directGraphics.drawImage(tiles[31], 1, 197, 0, DirectGraphics.ROTATE_180);
            directGraphics.drawImage(tiles[31], 1, 206, 0, DirectGraphics.ROTATE_90);
        }
        directGraphics.drawImage(tiles[31], 174, 197, 0, DirectGraphics.ROTATE_180);
        directGraphics.drawImage(tiles[31], 165, 206, 0, DirectGraphics.ROTATE_270);
    }

    /**
     * Chooses which of slotTable rows 1 and 2 fills bar position 1 through their layout flags and
     * puts the newly shown row in state 1: mode 0 shows row 2, used while the slideshow runs, and
     * mode 1 shows row 1 again. It also clears the request drawBar was holding.
     */
    public final void setSlideshowMode(int mode) {
        switch (mode) {
            case 0:
                slotTable[2][1] = 1;
                slotTable[2][2] = 1;
                slotTable[1][2] = 0;
                break;
            case 1:
                slotTable[1][1] = 1;
                slotTable[2][2] = 0;
                slotTable[1][2] = 1;
                break;
        }
        pendingSlideshowMode = 2;
        stepCounter = 0;
    }

    /**
     * Paints the viewer for one frame according to barPhase and owns the slideshow timing. Phases
     * 0 and 4 break out of the switch into the slide-up code at the end, so phase 4 draws the full
     * view and all seven slots and starts the slide in the same frame; phases 1 and 2 return from
     * inside the switch.
     */
    public final void drawBar(Graphics graphics, DirectGraphics directGraphics) {
        switch (barPhase) {
            case 0:
                break;
            case 1: // the bar stands still
                if (barShown) {
                    graphics.drawImage(tiles[32], 0, 182, 0);
                    if (openPopUp != 3) { // draw the pop-up
                        drawPopUp(graphics, directGraphics, openPopUp);
                    }
                }
                if (pendingSlideshowMode != 2) {
                    // Row 1 is the slot shown while stopped and row 2 the one shown while running,
                    // so i is the row currently on screen.
                    int i = pendingSlideshowMode == 0 ? 1 : 2;
                    // The pressed state (2) is shown for 4 frames before setSlideshowMode applies the
                    // move.
                    if (stepCounter++ < 4) {
                        slotTable[i][1] = 2;
                    } else {
                        slideshowRunning = pendingSlideshowMode == 0;
                        setSlideshowMode(pendingSlideshowMode);
                    }
                    drawSlot(barGraphics, directBarGraphics, cursor);
                } else {
                    // While slideshowRunning holds, a new stage slides in every 35 frames, about 1.6 s at
                    // 45 ms per frame.
                    if (slideshowRunning && ++slideshowCounter >= 35) {
                        screenState = 5;
                        // stageIndex wraps from 7 to 0; direction -1 runs the transition as a
                        // forward step.
                        stageIndex = ++stageIndex % 8;
                        direction = -1;
                        slideshowCounter = 0;
                    }
                }
                return;

            case 2: // slide the bar down out of sight
                // The bar toggle slot, row 7 at position 6, shows pressed while the bar slides
                // down.
                slotTable[7][1] = 2;
                drawSlot(barGraphics, directBarGraphics, 6);
                // Erases rows 182 to 207 from the stage before drawing the bar lower; offset
                // 182*176 is the start of row 182 in screenBuffer.
                drawView(graphics, directGraphics, 182 * 176 + 0, 176, 0, 182, 176, 208 - 182);

                // The bar is 26 rows (182 to 208). Over barStep 1 to 5 its top goes 188, 193,
                // 198, 203, 208.
                barY = 208 - (208 - 182) * (5 - ++barStep) / 5;
                graphics.drawImage(tiles[32], 0, barY, 0);
                if (barStep >= 5) {
                    // The toggle slot returns to 1 if the cursor is on it, else 0, and the icon is
                    // rebuilt now that the bar is gone.
                    slotTable[7][1] = cursor == 6 ? 1 : 0;
                    renderIcon(openPopUp, 0x8000);
                    barStep = 0;
                    // A toggle made while panning left lastState 7; the limits are recomputed and
                    // panning resumes.
                    if (lastState == 7) {
                        updateScale();
                        screenState = 7;
                        lastState = 0;
                    }
                    barPhase = 1;
                }
                return;

            case 4:
                loadStageImage();
                drawView(graphics, directGraphics, 0, 176, 0, 0, 176, 208);
                for (int i = 0; i < 7; i++) {
                    drawSlot(barGraphics, directBarGraphics, i);
                }
                barPhase = 0;
                break;

            default:
                return;
        }
        // slide the bar up into view
        if (barStep == 0) {
            // Before the first step up, saves the 21x21 area where the HUD icon sits; paint writes
            // it back each frame while barPhase is 0, removing the icon from under the rising bar.
            directGraphics.getPixels(pixelsUnderIcon, 0, 21, 1, 186, 21, 21, DirectGraphics.TYPE_USHORT_444_RGB);
        }
        drawFrame(graphics, directGraphics);
        // Over barStep 1 to 5 the bar top goes 203, 198, 193, 188, 182.
        barY = 208 - (208 - 182) * ++barStep / 5;
        graphics.drawImage(tiles[32], 0, barY, 0);
        if (barStep >= 5) {
            barStep = 0;
            if (lastState == 7) {
                updateScale();
                screenState = 7;
                lastState = 0;
            }
            slotTable[7][1] = cursor == 6 ? 1 : 0;
            drawSlot(barGraphics, directBarGraphics, 6);
            barPhase = 1;
        }
    }

    /**
     * Enters the viewer at 1:1 with barPhase 4, so the next drawBar loads the stage and slides the
     * bar in.
     */
    public final void startViewer() {
        zoom = 10000;
        barPhase = 4;
        screenState = 3;
        barStep = 0;
    }

    /**
     * Adds the time since the previous call; resetHudTimer sets startTime before the first one.
     */
    public void accumulateTime(long time) {
        elapsedTime += time - startTime;
        startTime = time;
    }

    public final void resetHudTimer() {
        elapsedTime = 0;
        hudTicks = 0;
        showHud = true;
        startTime = System.currentTimeMillis();
    }

    /**
     * Rebuilds the icon with alpha 8*(10-hudTicks)/10: 8 at tick 0, 4 at tick 5, 0 at tick 10. The
     * shift by 12 puts it in the top nibble of the 4444 ARGB pixel, where renderIcon ORs it in.
     */
    public final void drawHudFade(Graphics graphics, DirectGraphics directGraphics) {
        int alpha = ((8 * (10 - hudTicks++) / 10)) << 12;

        renderIcon(openPopUp, alpha);
    }

    public void updateHud(Graphics graphics, DirectGraphics directGraphics) {
        // A fresh press or a held key restores the icon at alpha 8 if it had faded and restarts
        // the hide timer.
        if (keyDown || !idle) {
            if (idle || !showHud) {
                renderIcon(openPopUp, 0x8000);
            }
            resetHudTimer();
        }
        // hide after 5 seconds
        if (!barShown) {
            accumulateTime(System.currentTimeMillis());
            // elapsedTime only accumulates while the bar is hidden. After 5000 ms without a key the icon
            // fades out.
            if (elapsedTime > 5000) {
                showHud = false;
                if (hudTicks <= 10) {
                    drawHudFade(graphics, directGraphics);
                }
            }
        }
    }

    /**
     * Continues the resource stream after the intro pictures: eight stages, the 40 tiles, the
     * arrow sprite, then the sparkle sprite. Each pixel block is preceded by its size in bytes,
     * halved to a count of shorts.
     */
    public final void loadStages(DataInputStream inputStream) {
        stageData = new byte[8][];
        int i = 0;
        try {
            while (i < 8) {
                inputStream.readFully(stageData[i] = new byte[inputStream.readUnsignedShort()]);
                advanceProgress();
                i++;
            }

            loadTiles(inputStream);
            arrowPixels = new short[inputStream.readShort() >> 1];
            // Fills arrowPixels from the last index down, so the first short in the stream lands
            // at the end.
            for (int n = arrowPixels.length; n-- > 0; ) {
                arrowPixels[n] = inputStream.readShort();
            }

            int spriteCount = inputStream.readShort() >> 1;
            // Room for seven blocks of spriteCount: the sprite as read plus six tinted copies of
            // 105 pixels starting at index spriteCount. updateSparkles addresses variant v at
            // v*105, so the layout lines up when the stream gives 105 shorts, three 7x5 frames of
            // 35 pixels.
            sparkleSprites = new short[spriteCount * 7];

            int j = 0;
            while (j < spriteCount) {
                sparkleSprites[j++] = inputStream.readShort();
            }
            // six colour-masked copies of the first 105 sprite pixels
            int[] masks = new int[]{
                    0xfff0, 0xff0f, 0xff00, 0xf0ff, 0xf0f0, 0xf00f
            };
            // Each mask keeps alpha and clears one or two 4-bit colour channels; 0xf00f, for
            // example, keeps alpha and blue and clears red and green.
            for (int maskIndex = 0; maskIndex < 6; maskIndex++) {
                int mask = masks[maskIndex];
                for (int pixel = 0; pixel < 105; pixel++) {
                    sparkleSprites[j++] = (short) (sparkleSprites[pixel] & mask);
                }
            }
            inputStream.close();
            inputStream = null;
        } catch (IOException _ex) {
            DiamondMIDlet.quit();
        }
    }

    private final void drawIntroImage(Graphics graphics) {
        if (introImage != null) {
            // The shift binds after the subtraction, so this is (176 - width) / 2, centring the
            // picture.
            graphics.drawImage(introImage, 176 - introImage.getWidth() >> 1, 208 - introImage.getHeight() >> 1, 0);
        } else {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 176, 208);
        }
    }

    /**
     * Plays each intro picture as fade in, hold and fade out under a white overlay, one step per
     * frame, then moves to the next picture or to the viewer. fadePhase 0 decodes the picture and
     * falls through into fading on the same frame.
     */
    public final void drawIntro(Graphics graphics, DirectGraphics directGraphics) {
        switch (fadePhase) {
            case 0: // load the picture
                introImage = Image.createImage(introData[introIndex], 0, introData[introIndex].length);
                fadePhase = 1;
            case 1: // fade in
            case 3: // fade out
                drawIntroImage(graphics);
                // Fade in: alpha 255*(8-n)/8 for frames n 1 to 8, so the white cover thins from
                // 223 to 0; fade out: 255*n/8 rises to 255. The value goes in the top byte of the
                // ARGB colour.
                fadeColor = fadePhase == 1 ?
                        ((255 * (fadeSteps[fadePhase - 1] - ++frameCounter) / fadeSteps[fadePhase - 1]) << 24) | 0xffffff :
                        ((255 * ++frameCounter / fadeSteps[fadePhase - 1]) << 24) | 0xffffff;
                directGraphics.fillPolygon(fullScreenPolygon, 0, fullScreenPolygon, 4, 4, fadeColor);
                // Ends the fade after fadeSteps frames: index introIndex*3 for fade in,
                // introIndex*3+2 for fade out.
                if (frameCounter >= fadeSteps[introIndex * 3 + (fadePhase - 1)]) {
                    fadePhase = fadePhase == 1 ? 2 : 4;
                    frameCounter = 0;
                }
                break;
            case 2: // hold
                drawIntroImage(graphics);
                // Only the second picture gets sparkles: 16 of them anywhere on screen, with
                // delays of 1 to 15 frames and no tinted variants.
                if (introIndex == 1) {
                    updateSparkles(directGraphics, introSparkles, 16, false, 0, 0, 176, 208, 1, 15);
                }
                // frameCounter is compared before it is incremented, so picture 0 holds for 16
                // frames and picture 1 for 61.
                if (frameCounter++ >= fadeSteps[introIndex * 3 + 1]) {
                    fadePhase = 3;
                    frameCounter = 0;
                }
                break;
            case 4: // next picture or start the viewer
                introImage = null;
                fadePhase = 0;
                frameCounter = 0;
                // Picture 0 is followed by picture 1; after picture 1 the viewer starts and the
                // index returns to 0.
                switch (introIndex) {
                    case 0:
                        introIndex = 1;
                        break;

                    case 1:
                    case 2:
                        introIndex = 0;
                        startViewer();
                        break;
                }
                break;
        }
        // Any key skips the intro and goes straight to the viewer.
        if (keyDown) {
            startViewer();
            introImage = null;
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 176, 208);
        }
    }

    /**
     * The old image is dropped and collected before the next stage is decoded, so two decoded
     * stages are not held at once. The result is copied into stageCanvas, so stageImage
     * always ends up as the mutable 195x230 image.
     */
    public void loadStageImage() {
        stageImage = null;
        System.gc();
        stageImage = Image.createImage(stageData[stageIndex], 0, stageData[stageIndex].length);
        stageCanvasGraphics.drawImage(stageImage, 0, 0, 0);
        stageImage = stageCanvas;
    }

    /**
     * Renders the stage at scale origin into screenBuffer in four interleaved passes, one per
     * frame, each filling every second pixel of every second row, so the new view sharpens over
     * four frames. The call after the fourth pass replays a held FIRE on the zoom slot, continues
     * to a pending stage change or returns to the viewer. While panning it only resets the pass
     * count, so drawPan keeps re-rendering.
     */
    public final void drawZoom(Graphics graphics, DirectGraphics directGraphics, int origin) {
        switch (zoomState) {
            case 0:
                zoomPass = 0;
                // This runs once per zoom sequence. The stage is read into stageBuffer and the
                // visible window into screenBuffer. bufferMode 0 then makes drawView blit
                // screenBuffer instead of the image. stageImage must be mutable for getGraphics,
                // which loadStageImage ensures.
                if (bufferMode != 0) { // copy the stage image into the pixel buffers
                    pixelGraphics = DirectUtils.getDirectGraphics(stageImage.getGraphics());
                    pixelGraphics.getPixels(stageBuffer, 0, 195, 0, 0, 195, 230, DirectGraphics.TYPE_USHORT_4444_ARGB);

                    pixelGraphics.getPixels(screenBuffer, 0, 176, 0 + (viewX - minViewX), 0 + (viewY - minViewY), 176, 208, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    pixelGraphics = null;
                    bufferMode = 0;
                }
                zoomState = 1;
            case 1:
                if (zoomPass < 4) {
                    // scale every other pixel per pass, four interleaved passes
                    int order = passOrder[zoomPass++ % 4];
                    int offsetX = order % 2;
                    int offsetY = order / 2;

                    // Top-left of the sampled area, half of 176*origin/10000 columns left of
                    // viewX. At origin 10000 and viewX 97 this is column 9 (row 11 likewise), the
                    // same placement as drawing the image at (-9, -11).
                    int x1 = viewX - ((176 * origin / 10000) >> 1);
                    int y1 = viewY - ((208 * origin / 10000) >> 1);
                    try {
                        for (int y = offsetY; y < 208; y += 2) {
                            // Start of the source row: screen row y reads stage row y1 +
                            // origin*y/10000, times the stride 195.
                            int x = (y1 + ((origin * y) / 10000)) * 195;
                            // Source step per screen column in 8.8 fixed point: origin 5000 gives
                            // 128, half a stage pixel per column, a twofold magnification.
                            int newX = (origin << 8) / 10000;
                            int height = y * 176;
                            for (int x2 = offsetX; x2 < 176; x2 += 2) {
                                // ORing 0xf000 sets full alpha, so every resampled pixel is drawn
                                // opaque.
                                screenBuffer[height + x2] = (short) (stageBuffer[x1 + (newX * x2 >> 8) + x] | 0xf000);
                            }
                        }
                    } catch (Exception e) {
                    }
                    drawView(graphics, directGraphics, 0, 176, 0, 0, 176, 208);
                    if (barShown) {
                        graphics.drawImage(tiles[32], 0, 182, 0);
                    }
                } else {
                    if (screenState == 7 || zoomPass >= 4) {
                        // A FIRE still held on the zoom slot (position 3) applies the same zoom
                        // again at once.
                        if (!idle && gameAction == Canvas.FIRE && cursor == 3) {
                            zoomPass = 0;
                            handleKey(lastKeyCode, gameAction, graphics, directGraphics);
                            break;
                        }
                        if (screenState != 7) {
                            // lastState 5 marks a zoom reset made ahead of a stage change. It
                            // continues to the transition, except when cursor is 1 and the 1 or 3
                            // key did not queue it, when it returns to the viewer. stepCounter 4
                            // lets a waiting slideshow change in drawBar apply on its next frame.
                            if (lastState == 5) {
                                screenState = cursor == 1 && !queued ? 3 : 5;
                                queued = false;
                                stepCounter = 4;
                                lastState = 3;
                                barPhase = 1;
                                resetZoom();
                            } else {
                                screenState = 3;
                            }
                            // bufferMode stays 0, so the next sequence skips the buffer copy and
                            // resamples the same stageBuffer.
                            zoomState = 0;
                        }
                        zoomPass = 0;
                        // After a zoom from position 3 the slot goes back from pressed to state 1.
                        if (cursor == 3) {
                            slotTable[activeSlot][1] = 1;
                            drawSlot(barGraphics, directBarGraphics, cursor);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Returns to 1:1, centred, and makes the next drawZoom start a new sequence.
     */
    public final void resetZoom() {
        fullyZoomedOut = false;
        zoomState = 0;
        zoom = 10000;
        viewX = 88 + 9;
        viewY = 104 + 11;
        clampView();
    }

    /**
     * Starts hiding or showing the bar according to screenState: in the viewer only when the bar
     * is still, during a transition by deferring through pendingAction, and while panning by
     * leaving pan with lastState 7 so drawBar resumes it once the slide ends.
     */
    public final void toggleBar(Graphics g, DirectGraphics directGraphics) {
        switch (screenState) {
            case 3:
                if (barPhase == 1) {
                    // Hiding the bar uses barPhase 2, which moves the bar down to 208.
                    // Showing it uses 0, which brings the bar up to 182.
                    barPhase = barShown ? 2 : 0;
                    barShown = !barShown;
                    if (openPopUp != 3) {
                        // Offset 354 is row 2, column 2 of screenBuffer, so the area inside the
                        // frame above the bar is redrawn to remove the open pop-up.
                        drawView(g, directGraphics, 354, 176, 2, 2, 176 - 4, 180);
                        closePopUp(popUpIndex);
                    }
                }
                break;

            case 5: // wait for the transition to finish
                pendingAction = true;
                break;

            case 7:
                clearArrows(g, directGraphics);
                // blinkCounter 10 makes (10 & 15) < 8 false, so drawPan keeps the arrows hidden
                // for its first six frames after returning.
                blinkCounter = 10;
                pendingAction = false;
                lastState = 7;
                screenState = 3;
                barPhase = barShown ? 2 : 0;
                barShown = !barShown;
                break;
        }
        if (!barShown) {
            resetHudTimer();
            if (screenState != 5) {
                renderIcon(openPopUp, 0x8000);
            }
        } else {
            // The toggle slot shows pressed while the bar comes up; drawBar sets its final state
            // when the slide ends.
            slotTable[7][1] = 2;
        }
    }

    /**
     * Redraws the four arrow areas (7x9 at the sides, 9x7 at top and bottom) from the view. The
     * side and bottom ones sit 13 and 26 pixels higher while the bar is shown, matching where
     * drawPan puts them.
     */
    public final void clearArrows(Graphics graphics, DirectGraphics directGraphics) {
        int sideY = barShown ? 104 - 13 : 104;
        int bottomY = barShown ? 199 - 26 : 199;
        // left and right arrows
        drawView(graphics, directGraphics, sideY * 176 + 2, 176, 2, sideY, 7, 9);
        drawView(graphics, directGraphics, sideY * 176 + 176 - 2 - 7, 176, 167, sideY, 7, 9);
        // bottom and top arrows
        drawView(graphics, directGraphics, bottomY * 176 + 84, 176, 84, bottomY, 9, 7);
        drawView(graphics, directGraphics, 2 * 176 + 84, 176, 84, 2, 9, 7);
    }

    /**
     * Draws one panning frame: a zoom pass at the current scale, scroll arrows that are on for 8
     * frames of every 16, and, while a direction key is held, one more scroll step through
     * handleKey. Each arrow shows only while the normalized centre, view position*10000/zoom, is
     * inside the limit on that side.
     */
    public final void drawPan(Graphics graphics, DirectGraphics directGraphics) {
        int normalizedX = (((viewX * 10000) << 8) / zoom) >> 8;
        int normalizedY = (((viewY * 10000) << 8) / zoom) >> 8;
        drawZoom(graphics, directGraphics, zoom);
        if ((blinkCounter++ & 0xf) < 8) { // blinking scroll arrows

            if (normalizedX < maxViewX) {
                int y = barShown ? 104 - 13 : 104;
                directGraphics.drawPixels(arrowPixels, true, 0, 7, 176 - 9, y, 7, 9, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }

            if (normalizedY > minViewY) {
                directGraphics.drawPixels(arrowPixels, true, 0, 7, (176 / 2) - 4, 2, 7, 9, DirectGraphics.ROTATE_90, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }

            if (normalizedX > minViewX) {
                int y = barShown ? 104 - 13 : 104;
                // FLIP_HORIZONTAL mirrors the right arrow to point left.
                directGraphics.drawPixels(arrowPixels, true, 0, 7, 0 + 2, y, 7, 9, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }

            if (normalizedY < maxViewY) {
                int y = barShown ? 199 - 26 : 199;
                directGraphics.drawPixels(arrowPixels, true, 0, 7, (176 / 2) - 4, y, 7, 9, DirectGraphics.ROTATE_270, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
        }
        if (!idle && ((gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT ||
                gameAction == Canvas.UP || gameAction == Canvas.DOWN))) {
            // The step grows while the key is held: 2 for scrollCount 0 to 2, 3 for 3 to 5, up to
            // 8 from 18; keyReleased sets it back to 1.
            scrollStep = Math.min(Math.abs(scrollCount++ / 3) + 2, 8);
            handleKey(lastKeyCode, gameAction, graphics, directGraphics);
        }
    }

    /**
     * Limits of the normalized centre at the current zoom: stage size times 10000/zoom less half
     * the screen. At 1:1 they are 107 and 126; at zoom 5000, 302 and 356.
     */
    private final void updateScale() {
        maxViewX = ((195 * 10000) / zoom) - 88;
        maxViewY = ((230 * 10000) / zoom) - 104;
    }

    /**
     * Builds the 21x21 HUD icon from the tile for the current choice: the cursor slot's tile when
     * no pop-up is open, else the pop-up entry at popUpIndex. The tile is drawn into iconImage,
     * read back as 4444 ARGB, and each pixel keeps its 12 colour bits with alpha ORed in, e.g.
     * 0x8000 for alpha 8 of 15.
     */
    public final void renderIcon(int popUp, int alpha) {
        int row = cursor > 1 ? cursor + 1 : cursor;
        row += slotTable[row][2] == 1 ? 0 : 1;
        Image img = openPopUp == 3
                ? (tiles[tileIndexTable[slotTable[row][0]][slotTable[row][1]]])
                : (tiles[tileIndexTable[popUpEntries[popUp][popUpIndex << 1]][popUpEntries[popUp][(popUpIndex << 1) + 1]]]);
        iconGraphics.drawImage(img, 0, 0, 0);
        directIconGraphics.getPixels(iconPixels, 0, 21, 0, 0, 21, 21, DirectGraphics.TYPE_USHORT_4444_ARGB);
        for (int p = 0; p < (21 * 21); p++) {
            iconPixels[p] = (short) (iconPixels[p] & 0xfff | alpha);
        }
    }

    /**
     * Saves the pixels under the icon spot before drawing the frame and the translucent icon;
     * paint writes them back at the start of the next frame, so the icon blends with fresh content
     * each time.
     */
    public final void drawHudIcon(Graphics graphics, DirectGraphics directGraphics) {
        if (!barShown) {
            directGraphics.getPixels(pixelsUnderIcon, 0, 21, 1, 182 + 4, 21, 21, DirectGraphics.TYPE_USHORT_444_RGB);
            drawFrame(graphics, directGraphics);
            directGraphics.drawPixels(iconPixels, true, 0, 21, 1, 182 + 4, 21, 21, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    /**
     * Moves the cursor one position with wrap-around over the seven positions, e.g. LEFT from 0
     * gives (7+0-1)%7 = 6, clears the old slot's state, marks the new one and repaints both.
     */
    public final void moveCursor(Graphics graphics, DirectGraphics directGraphics) {
        previousCursor = cursor;
        int skip = cursor > 1 ? 1 : 0;
        slotTable[previousCursor + skip][1] = 0;
        cursor = gameAction == Canvas.LEFT ? (7 + cursor - 1) % 7 : (cursor + 1) % 7;
        skip = cursor > 1 ? 1 : 0;
        slotTable[cursor + skip][1] = 1;
        drawSlot(barGraphics, directBarGraphics, previousCursor);
        drawSlot(barGraphics, directBarGraphics, cursor);
    }

    /**
     * Stacks the active slot's choices upward from the slot, 21 pixels apart: entry 0 at the
     * slot's own place (y 184), entry i at 184-21*i, each with the state stored in its pair.
     */
    public final void drawPopUp(Graphics graphics, DirectGraphics directGraphics, int popUp) {
        for (int i = 0; i < slotChoices[activeSlot].length; i++) {
            graphics.drawImage(tiles[tileIndexTable[popUpEntries[popUp][i << 1]][popUpEntries[popUp][(i << 1) + 1]]], slotTable[activeSlot][4], 182 - (i * 21) + slotTable[activeSlot][5], 0);
        }
    }

    /**
     * Moves pair entry of popUpEntries row popUp to the front with state 1, and mirrors it into the
     * slotTable row for cursorIndex. The other tile rows of that slot's slotChoices entry are written
     * behind it with state 0, filling from the last pair backwards.
     */
    public final void setSlotOrder(int popUp, int entry, int cursorIndex) {
        int slot = cursorIndex > 1 ? cursorIndex + 1 : cursorIndex;
        int choices = slotChoices[slot].length;
        entry <<= 1;
        slotTable[slot][0] = popUpEntries[popUp][0] = popUpEntries[popUp][entry];
        popUpEntries[popUp][1] = 1;
        slotTable[slot][1] = 1;
        entry = choices - 1;
        // Example: pop-up 2 holds {10,1,11,3,9,3}, entry 1 is chosen and slot 4 offers {10,11,9}.
        // The front pair becomes (11,1), then 9 is written to pair 2 and 10 to pair 1, giving
        // {11,1,10,0,9,0}.
        for (int i = choices - 1; i >= 0; i--) {
            if (popUpEntries[popUp][0] != slotChoices[slot][i]) {
                popUpEntries[popUp][entry << 1] = slotChoices[slot][i];
                popUpEntries[popUp][(entry-- << 1) + 1] = 0;
            }
        }

    }

    /**
     * Cycles popUpIndex through the active slot's slotChoices entries, forward on UP and back
     * otherwise, and moves the state 1 marker in popUpEntries row popUp. A popUpIndex of -1 counts as
     * 0 when the marker is cleared.
     */
    public final void movePopUpIndex(int popUp) {
        int choices = slotChoices[activeSlot].length;
        previousPopUpIndex = popUpIndex >= 0 ? popUpIndex : 0;
        // Adding choices before the modulo keeps a backward step non-negative: with 3 choices DOWN
        // from 0 gives 2 and from -1 gives 1, while UP from -1 gives 0.
        popUpIndex = gameAction == Canvas.UP ?
                (popUpIndex + 1) % choices :
                (popUpIndex + choices - 1) % choices;
        popUpEntries[popUp][(previousPopUpIndex << 1) + 1] = 0;
        popUpEntries[popUp][(popUpIndex << 1) + 1] = 1;
        if (popUpIndex != previousPopUpIndex) {
            if (!barShown) {
                renderIcon(popUp, 0x8000);
            }
        }
    }

    /**
     * Pulls the view centre back inside the limits at the current zoom. At or below 1:1 a centre
     * past a limit becomes that limit scaled back by zoom/10000: at zoom 5000, viewX 40 normalizes
     * to 80, below 88, so viewX becomes 44. Zoomed out past 1:1, the centre resets to 97 or 115.
     */
    public final void clampView() {
        int normalizedX = (viewX * 10000) / zoom;
        int normalizedY = (viewY * 10000) / zoom;
        if (normalizedX <= 88) {
            viewX = zoom <= 10000
                    ? (88 * zoom) / 10000
                    : 88 + 9;
        } else {
            if (normalizedX >= maxViewX) {
                viewX = zoom <= 10000
                        ? (maxViewX * zoom) / 10000
                        : 88 + 9;
            }
        }
        if (normalizedY <= 104) {
            viewY = zoom <= 10000
                    ? (104 * zoom) / 10000
                    : 104 + 11;
        } else {
            if (normalizedY > maxViewY) {
                viewY = zoom <= 10000
                        ? (maxViewY * zoom) / 10000
                        : 104 + 11;
            }
        }
    }

    /**
     * Applies a zoom action given as a tile row: 9 resets to 1:1, 10 zooms in, 11 zooms out. Each
     * sets screenState 6 so drawZoom renders the result, or requests a shine when nothing can
     * change. quick, passed for the 7, 9, 1 and 3 keys, leaves the slot and pop-up states alone.
     */
    public final void applyZoom(int slot, int action, DirectGraphics directGraphics, Graphics graphics, boolean quick) {
        zoomPass = 0;

        switch (action) {
            case 9: // reset zoom
                if (zoom != 10000 || lastState == 5) {
                    fullyZoomedOut = false;
                    screenState = 6;
                    zoom = 10000;
                    if (!quick) {
                        slotTable[slot][1] = 2;
                    }
                } else {
                    requestShine();
                }
                break;

            case 10: // zoom in
                fullyZoomedOut = false;
                if (zoom > 1000) {
                    if (!quick) {
                        // Sets the pan slot back to 0, clears the markers on pairs 1 and 2 of
                        // pop-up 2 and marks pair 0 of pop-up 1.
                        slotTable[5][1] = 0;

                        popUpEntries[2][5] = 0;
                        popUpEntries[2][3] = 0;
                        popUpEntries[1][1] = 1;

                        slotTable[slot][1] = 2;
                    }
                    screenState = 6;
                    // Steps down by 1000 to the 1000 limit; from a zoomed-out value it goes
                    // straight to 10000, so 11056 becomes 10000 and 10000 becomes 9000.
                    zoom -= (zoom > 10000 ? (zoom - 10000) : 1000);
                } else {
                    if (!quick) {
                        requestShine();
                    }
                }
                break;

            case 11: // zoom out
                if (!fullyZoomedOut) {
                    // From 10000 the next value is 12000, which fails the fill test (1950000/12000
                    // = 162) and is capped, so the cap is the only zoom-out level; below 1:1 it
                    // steps back by 1000.
                    zoom += (zoom < 10000 ? 1000 : 2000);
                    // Zooming out stops once the shrunk stage would no longer fill the screen. At
                    // the cap of 11056, 230 rows scale to 208.03. fullyZoomedOut then blocks further zoom
                    // out until a zoom in or a reset clears it.
                    if ((1950000 / zoom) <= 176 || (2300000 / zoom) <= 208) {
                        zoom = Math.min(11079, 11057) - 1;

                        fullyZoomedOut = true;
                    }
                    screenState = 6;
                    if (!quick) {
                        slotTable[slot][1] = 2;
                    }
                } else {
                    if (!quick) {
                        requestShine();
                    }
                }
                break;
        }

        updateScale();

        switch (action) {
            case 9:
            case 11:
                clampView();
                break;
        }
        // During a stage change (lastState 5) the pan slot at position 4 is not repainted.
        if (lastState != 5) {
            drawSlot(barGraphics, directBarGraphics, 4);
        }
    }

    /**
     * Makes pair 0 the shown entry again and marks no pop-up as open (3).
     */
    public final void closePopUp(int index) {
        popUpEntries[openPopUp][(index << 1) + 1] = 0;
        popUpEntries[openPopUp][1] = 1;
        openPopUp = 3; // none
        popUpIndex = 0;
    }

    /**
     * Draws the two exit-box buttons at y 93, one 51 pixels from the left and one right-aligned 50
     * from the right, taking the tile pair for the current menuIndex.
     */
    public final void drawButtons(Graphics graphics) {
        int x = 50;
        int y = 93;
        graphics.drawImage(tiles[buttonImages[menuIndex][0]], x + 1, y, 0);
        graphics.drawImage(tiles[buttonImages[menuIndex][1]], 176 - x, y, (Graphics.TOP | Graphics.RIGHT));
    }

    /**
     * Grows or shrinks the translucent box one step per frame while boxStep moves toward 5 or 0,
     * first repainting the band it covers from the view. Once open it keeps drawing the buttons;
     * once closed it restores that band, returns to lastState and settles the bar.
     */
    public final void drawExitBox(Graphics graphics, DirectGraphics directGraphics) {
        // The box grows over 5 frames to 100x50, centred, so at boxStep 5 it sits at (38, 79).
        // The restore covers rows 79 to 131: the box plus its 2-pixel shadow.
        if (boxOpening && boxStep < 5 || !boxOpening && boxStep > 0) {
            boxStep += (boxOpening ? 1 : -1);

            int textboxWidth = 100 * boxStep / 5;
            int textboxHeight = 50 * boxStep / 5;
            int l = (176 - textboxWidth) >> 1;
            int t = (208 - textboxHeight) >> 1;
            // restore previous
            drawView(graphics, directGraphics, 79 * 176, 176, 0, 79, 176, 53);
            setClipRect(graphics, 0, 0, 176, 208);
            // translucent box
            directGraphics.fillPolygon(
                    new int[]{
                            l, l + textboxWidth, l + textboxWidth, l,
                            t, t, t + textboxHeight, t + textboxHeight},
                    0,
                    new int[]{
                            l, l + textboxWidth, l + textboxWidth, l,
                            t, t, t + textboxHeight, t + textboxHeight},
                    4, 4, 0x99111177);
            // Skips the border and shadow on the closing frame where boxStep reaches 0.
            if ((!boxOpening && boxStep > 0) || boxOpening) {
                // shadow
                graphics.setColor(0);
                graphics.drawRect(l + 1, t + 1, textboxWidth, textboxHeight);
                graphics.drawRect(l + 2, t + 2, textboxWidth, textboxHeight);
                // border
                graphics.setColor(0xb7bfff);
                graphics.drawRect(l, t, textboxWidth, textboxHeight);
            }
            // clip to the box
            setClipRect(graphics, l, t, textboxWidth + 1, textboxHeight + 1);
            drawButtons(graphics);
        } else {
            if (boxOpening) {
                drawButtons(graphics);
            } else {
                drawView(graphics, directGraphics, 79 * 176, 176, 0, 79, 176 - 73, 53);
                screenState = lastState;
                lastState = 3;
                // If the box interrupted a bar slide, the bar is settled as still and the toggle
                // slot repainted.
                if (barPhase == 0 || barPhase == 2) {
                    barPhase = 1;
                    slotTable[7][1] = cursor == 6 ? 1 : 0;
                    drawSlot(barGraphics, directBarGraphics, 6);
                }
                barStep = 0;
                boxStep = 0;
                boxOpening = true;
            }
        }
        if (barShown) {
            setClipRect(graphics, 0, 0, 176, 208);
            graphics.drawImage(tiles[32], 0, 182, 0);
        }
    }

    /**
     * Starts a step to the previous stage (position 0, direction 1) or the next (direction -1).
     * From a zoomed view it first resets the zoom, with lastState 5 telling drawZoom to go on to
     * the transition; otherwise the transition starts on the next frame.
     */
    public final void changeStage(int cursorIndex, int slot, Graphics graphics, DirectGraphics directGraphics, boolean quick) {
        pendingAction = false; // cancel any pending actions
        // A zoomed view is reset to 1:1 first. lastState 5 makes drawZoom go back to the
        // transition screen after its four passes.
        if (bufferMode == 0) { // reset offsets before the zoomed view is reset
            viewX = 88 + 9;
            viewY = 104 + 11;
            lastState = 5;
            screenState = 6;
            applyZoom(slot, 9, directGraphics, graphics, quick);
        } else {
            screenState = 5;
        }
        direction = cursorIndex == 0 ? 1 : -1;
        // Adding 8 before the modulo keeps the result non-negative, so stage 0 goes to 7.
        stageIndex = cursorIndex == 0 ? (8 + --stageIndex) % 8 : ++stageIndex % 8;
    }

    /**
     * Acts on one key press, and runs again from the repeat paths while a key is held. Raw codes
     * for the right soft key, #, 1, 3, 7 and 9 come first; other keys go by game action. In the
     * viewer FIRE acts on the cursor's slot: 0 and 2 step back or forward, 1 starts or stops the
     * slideshow, 3 zooms, 4 pans, 5 cycles the transition and 6 toggles the bar.
     */
    public final void handleKey(int keyCode, int gameEvent, Graphics graphics, DirectGraphics directGraphics) {
        // activeSlot is the cursor's slotTable row without the layout-flag step drawSlot adds, so
        // position 1 reads row 1.
        activeSlot = cursor > 1 ? cursor + 1 : cursor;
        switch (keyCode) {
            case FullCanvas.KEY_SOFTKEY2:
                // The right soft key is ignored on the viewer screen while barPhase is 0 or 2, that
                // is while the bar is sliding.
                if (screenState == 3 && (barPhase == 0 || barPhase == 2)) {
                    break;
                }
                idle = true;
                // The intro, the splash and the exit box take the key only as a menu key on the
                // fully open box.
                if (screenState == 8 || screenState == 9 || screenState == 2) {
                    // Menu keys act only once the box has fully grown (boxStep 5).
                    if (screenState == 8 && boxStep == 5) {
                        switch (menuIndex) {
                            case 0:
                                menuIndex = 1;
                                break;

                            case 1:
                                screenState = 4;
                                break;
                        }
                    }
                    break;
                }
                // With a pop-up open the soft key only closes it and repaints the screen.
                if (openPopUp != 3) {
                    closePopUp(popUpIndex);
                    drawView(graphics, directGraphics, 0, 176, 0, 0, 176, 208);
                } else {
                    if (slideshowRunning || screenState == 5) { // finish any running transition
                        // Pushes any transition already under way to its end so the next call
                        // finishes it, while counters still at their start are left alone;
                        // slideCounter 100000, for example, puts slidePos far past either end.
                        slideCounter = slideCounter == 0 ? 0 : 100000;
                        slideStep = slideStep == 0 ? 0 : slideSteps;
                        bounceIndex = bounceIndex == 1 ? 1 : bounceSteps - 1;
                        spiralIndex = spiralIndex == 0 ? 0 : spiralLength;
                    }
                    if (screenBuffer != null) {
                        clearArrows(graphics, directGraphics);
                    }
                    // Opens the exit box and remembers the screen to return to.
                    lastState = screenState;
                    screenState = 8;
                }
                break;

            case Canvas.KEY_POUND:
                toggleBar(graphics, directGraphics);
                break;

            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3:
                // 1 and 3 step stages directly, but only on the still viewer outside a slideshow.
                if (screenState == 3 && !slideshowRunning && barPhase == 1) {
                    queued = true;
                    changeStage(keyCode == Canvas.KEY_NUM1 ? 0 : 2, activeSlot, graphics, directGraphics, true);
                }
                break;

            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM9:
                if (screenState == 3 && !slideshowRunning && barPhase == 1) {
                    applyZoom(activeSlot, keyCode == Canvas.KEY_NUM7 ? 10 : 11, directGraphics, graphics, true);
                }
                break;

            default:
                switch (gameEvent) {
                    case Canvas.UP:
                        if (openPopUp == 3) {
                            if (screenState == 3 && barPhase == 1) {
                                // Position 4 opens pop-up 1, position 3 opens pop-up 2 and
                                // position 5 opens pop-up 0; other positions open none.
                                switch (cursor) {
                                    case 4:
                                        openPopUp = 1;
                                        break;

                                    case 3:
                                        openPopUp = 2;
                                        break;

                                    case 5:
                                        openPopUp = 0;
                                        break;
                                }
                                // While the bar is shown popUpIndex starts at -1, so the first UP selects
                                // pair 0.
                                popUpIndex = barShown ? -1 : 0;
                            }
                        }
                        if (openPopUp != 3) {
                            movePopUpIndex(openPopUp);
                        }
                        if (screenState == 7) {
                            // Scrolls up by scrollStep when that keeps a margin of 2*scrollStep
                            // inside minViewY, else by one pixel if that fits, else not at all.
                            int scaledY = (viewY - scrollStep) * 10000;
                            int normalizedY = scaledY / zoom;
                            int marginY = normalizedY - (scrollStep * 2);
                            int stepY = marginY >= minViewY
                                    ? scrollStep
                                    : ((viewY - 1) * 10000) / zoom >= minViewY
                                    ? 1
                                    : 0;
                            viewY -= stepY;
                            // When even a one-pixel step would pass the limit, minViewY is moved to
                            // the current position. minViewY is both the upper scroll limit and the
                            // threshold that hides the up arrow in drawPan.
                            minViewY = stepY == 0 ? (viewY * 10000) / zoom : minViewY;
                        }
                        break;
                    case Canvas.LEFT:
                        // A direction key stops a running slideshow, except in the exit box.
                        if (slideshowRunning && screenState != 8) {
                            setSlideshowMode(1);
                            drawSlot(barGraphics, directBarGraphics, cursor);
                            slideshowRunning = false;
                        }
                        switch (screenState) {
                            case 3:
                                if (barPhase == 1) {
                                    if (openPopUp != 3) {
                                        drawView(graphics, directGraphics, 0, 176, 0, 0, 176, 208);
                                        closePopUp(popUpIndex);
                                    }
                                    moveCursor(graphics, directGraphics);
                                }
                                break;

                            case 7:
                                // Same rule as UP without the margin: a full step, one pixel, or
                                // none.
                                int scaledX = (viewX - scrollStep) * 10000;
                                int normalizedX = scaledX / zoom;
                                int stepX = normalizedX >= minViewX
                                        ? scrollStep
                                        : ((viewX - 1) * 10000) / zoom >= minViewX
                                        ? 1
                                        : 0;
                                viewX -= stepX;
                                // As with minViewY, minViewX becomes both the left limit and the
                                // left-arrow threshold once no step fits.
                                minViewX = stepX == 0 ? (viewX * 10000) / zoom : minViewX;
                                break;

                            case 8:
                                // Cycles menuIndex between 0 and 1; adding 2 keeps the result
                                // non-negative.
                                menuIndex = (2 + --menuIndex) % 2;
                                break;
                        }
                        break;

                    case Canvas.RIGHT:
                        if (slideshowRunning && screenState != 8) {
                            setSlideshowMode(1);
                            drawSlot(barGraphics, directBarGraphics, cursor);
                            slideshowRunning = false;
                        }
                        switch (screenState) {
                            case 3:
                                if (barPhase == 1) {
                                    if (openPopUp != 3) {
                                        drawView(graphics, directGraphics, 0, 176, 0, 0, 176, 208);
                                        closePopUp(popUpIndex);
                                    }
                                    moveCursor(graphics, directGraphics);
                                }
                                break;
                            case 7:
                                // Mirrors LEFT; when no step fits, maxViewX is pinned to the
                                // current position, which also hides the right arrow in drawPan.
                                int scaledX = (viewX + scrollStep) * 10000;
                                int normalizedX = scaledX / zoom;
                                int stepX = normalizedX <= maxViewX
                                        ? scrollStep
                                        : ((viewX + 1) * 10000) / zoom <= maxViewX
                                        ? 1
                                        : 0;
                                viewX += stepX;
                                maxViewX = stepX == 0 ? (viewX * 10000) / zoom : maxViewX;

                                break;

                            case 8:
                                menuIndex = ++menuIndex % 2;
                                break;
                        }
                        break;

                    case Canvas.DOWN:
                        if (openPopUp != 3) {
                            movePopUpIndex(openPopUp);
                        }
                        if (screenState == 7) {
                            // Mirrors UP, with the 2*scrollStep margin added on the way down.
                            int scaledY = (viewY + scrollStep) * 10000;
                            scaledY /= zoom;
                            scaledY += scrollStep * 2;
                            int stepY = scaledY <= maxViewY ? scrollStep : ((viewY + 1) * 10000) / zoom <= maxViewY ? 1 : 0;
                            viewY += stepY;
                            maxViewY = stepY == 0 ? (viewY * 10000) / zoom : maxViewY;
                        }
                        break;

                    case Canvas.FIRE:
                        switch (screenState) {
                            case 3:
                                if (openPopUp == 3) {
                                    if (barPhase == 1) {
                                        switch (cursor) {
                                            case 0:
                                            case 2:
                                                slotTable[activeSlot][1] = 2;
                                                changeStage(cursor, activeSlot, graphics, directGraphics, false);
                                                break;

                                            case 1:
                                                // A zoomed view goes back to 1:1 before the
                                                // slideshow starts or stops, with lastState 5 as in
                                                // changeStage.
                                                if (bufferMode == 0) {
                                                    lastState = 5;
                                                    screenState = 6;
                                                    applyZoom(activeSlot, 9, directGraphics, graphics, false);
                                                }
                                                // With the bar shown, pendingAction hides it when
                                                // the next transition ends.
                                                if (barShown) {
                                                    pendingAction = true;
                                                } else {
                                                    if (slideshowRunning) {
                                                        toggleBar(graphics, directGraphics);
                                                    }
                                                }
                                                stepCounter = 0;
                                                pendingSlideshowMode = (slideshowRunning ? 1 : 0);
                                                // 35 makes the next slideshow check in drawBar fire
                                                // at once.
                                                slideshowCounter = 35;
                                                break;

                                            case 3:
                                                // The slot's tile row doubles as the zoom action: 9,
                                                // 10 or 11.
                                                applyZoom(activeSlot, slotTable[activeSlot][0], directGraphics, graphics, false);
                                                break;

                                            case 4:
                                                if (!fullyZoomedOut) {
                                                    updateScale();
                                                    screenState = 7;
                                                    slotTable[activeSlot][1] = 2;
                                                } else {
                                                    requestShine();
                                                }
                                                break;

                                            case 5:
                                                transitionIndex = (transitionIndex + 1) % 4;
                                                // transitionRows pairs each variant with its tile
                                                // row; the odd entry is the row, so the slot shows
                                                // the new variant's tile.
                                                slotTable[6][0] = transitionRows[(transitionIndex << 1) + 1];
                                                break;

                                            case 6:
                                                toggleBar(graphics, directGraphics);
                                                break;
                                        }
                                        drawSlot(barGraphics, directBarGraphics, cursor);
                                    }
                                    break;
                                }
                                switch (openPopUp) {
                                    case 0:
                                        setSlotOrder(openPopUp, popUpIndex, 5);
                                        drawView(graphics, directGraphics, 0, 176, 0, 0, 176, 208);
                                        for (int choice = 0; choice < slotChoices[activeSlot].length; choice++) {
                                            // Finds the variant whose tile row is now at the front
                                            // of pop-up 0, the reverse of the lookup made by FIRE
                                            // on position 5.
                                            if (transitionRows[(choice << 1) + 1] == popUpEntries[openPopUp][0]) {
                                                transitionIndex = transitionRows[(choice << 1)];
                                            }
                                        }
                                        drawView(graphics, directGraphics, 0, 176, 0, 0, 176, 208);
                                        popUpIndex = 0;
                                        break;

                                    case 1:
                                        drawView(graphics, directGraphics, 0, 176, 0, 0, 176, 208);
                                        switch (popUpIndex) {
                                            case 0:
                                                if (!fullyZoomedOut) {
                                                    slotTable[activeSlot][1] = 2;
                                                    screenState = 7;
                                                } else {
                                                    requestShine();
                                                }
                                                break;

                                            case 1:
                                                if (viewX != 88 + 9 || viewY != 104 + 11) {
                                                    viewX = 88 + 9;
                                                    viewY = 104 + 11;
                                                    clampView();
                                                    updateScale();
                                                    slotTable[activeSlot][1] = 1;
                                                    screenState = 6;
                                                } else {
                                                    requestShine();
                                                }
                                                break;
                                        }
                                        popUpEntries[1][3] = 0;
                                        popUpEntries[1][1] = 1;
                                        popUpIndex = 0;
                                        break;

                                    case 2:
                                        int action;
                                        // The reset entry (tile row 9) is applied without
                                        // reordering; idle stops a held FIRE repeating it, and the
                                        // marker returns to pair 0.
                                        if (popUpEntries[openPopUp][popUpIndex << 1] != 9) {
                                            setSlotOrder(openPopUp, popUpIndex, 3);
                                            action = slotTable[activeSlot][0];
                                        } else {
                                            idle = true;
                                            popUpEntries[openPopUp][(popUpIndex << 1) + 1] = 0;
                                            popUpEntries[openPopUp][1] = 1;
                                            action = 9;
                                        }
                                        drawView(graphics, directGraphics, 0, 176, 0, 0, 176, 208);
                                        applyZoom(activeSlot, action, directGraphics, graphics, false);
                                        popUpIndex = 0;
                                        break;
                                }

                                openPopUp = 3; // close the pop-up
                                drawSlot(barGraphics, directBarGraphics, cursor);
                                break;

                            case 5:
                                // During a slideshow transition with the bar hidden, FIRE queues
                                // showing the bar and stopping the slideshow, acted on when the
                                // transition ends.
                                if (!barShown && slideshowRunning) {
                                    pendingAction = true;
                                    stepCounter = 0;
                                    pendingSlideshowMode = (slideshowRunning ? 1 : 0);
                                    slideshowCounter = 35;
                                }
                                break;

                            case 6:
                                // FIRE while a zoom is rendering applies the slot's action again.
                                applyZoom(activeSlot, slotTable[activeSlot][0], directGraphics, graphics, false);
                                break;

                            case 7:
                                // FIRE ends panning: the pan slot returns to state 1 and one more
                                // zoom render runs before drawZoom hands back to the viewer.
                                slotTable[activeSlot][1] = 1;
                                drawSlot(barGraphics, directBarGraphics, cursor);
                                screenState = 6;
                                zoomPass = 0;
                                openPopUp = 3;
                                popUpEntries[1][1] = 1;
                                popUpEntries[1][3] = 0;
                                break;

                            case 8:
                                switch (menuIndex) {
                                    case 0:
                                        if (boxOpening) {
                                            // Jumping boxStep to 5 with boxOpening false starts
                                            // closing the box from full size.
                                            boxStep = 5;
                                            boxOpening = false;
                                        }
                                        break;

                                    case 1:
                                        screenState = 4;
                                        break;
                                }
                                break;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Turns a key code into a game action, with keypad 2, 4, 5, 6 and 8 fixed to UP, LEFT, FIRE,
     * RIGHT and DOWN and the left soft key also as FIRE. getGameAction throws
     * IllegalArgumentException for a code that is not a key, which leaves the action at 0.
     */
    private int mapKeyCode(int keyCode) {
        int action = 0;
        try {
            lastKeyCode = keyCode;
            // These keys keep game action 0 so handleKey dispatches on the raw code.
            switch (keyCode) {
                case FullCanvas.KEY_SOFTKEY2:
                case Canvas.KEY_POUND:
                case Canvas.KEY_STAR:
                case Canvas.KEY_NUM0:
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM9:
                    break;
                case FullCanvas.KEY_SOFTKEY1:
                case Canvas.KEY_NUM5:
                    action = Canvas.FIRE;
                    break;
                case Canvas.KEY_NUM2:
                    action = Canvas.UP;
                    break;
                case Canvas.KEY_NUM4:
                    action = Canvas.LEFT;
                    break;
                case Canvas.KEY_NUM6:
                    action = Canvas.RIGHT;
                    break;
                case Canvas.KEY_NUM8:
                    action = Canvas.DOWN;
                    break;
                default:
                    action = getGameAction(keyCode);
                    break;
            }
        } catch (IllegalArgumentException _ex) {
        }
        return action;
    }

    /**
     * Only records the key; the next paint, requested by the timer, handles it through handleKey
     * and clears keyDown.
     */
    protected void keyPressed(int keyCode) {
        keyDown = true;
        idle = false;
        lastKeyCode = keyCode;
        gameAction = mapKeyCode(keyCode);
    }

    /**
     * Setting idle tells the repeat checks in drawTransition, drawZoom and drawPan that the key
     * is no longer held.
     */
    protected void keyReleased(int keyCode) {
        scrollCount = 0;
        scrollStep = 1;
        idle = true;
        lastKeyRelease = keyCode;
    }

    /**
     * Starts a timer that requests a frame every 45 ms, except during the splash, where
     * advanceProgress and loadResources paint directly. running tells loadResources that the
     * canvas is on screen.
     */
    protected void showNotify() {
        running = true;
        animState = 1;

        if (timer == null && screenState != 9) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                               public void run() {
                                   if (timer != null) {
                                       // If the previous frame is still being drawn, waits for it
                                       // before requesting the next one.
                                       if (animState == 2) {
                                           serviceRepaints();
                                       }
                                       animState = 1;
                                       repaint(0, 0, 176, 208);
                                   }
                               }
                           }
                    , 1L, 45L);
        }
        idle = true;
    }

    /**
     * Stops the frame timer and sets animState 3, so a paint arriving later draws nothing until
     * showNotify requests a frame again.
     */
    protected void hideNotify() {
        running = false;
        animState = 3;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Draws one frame when animState is 1: the pending key, then the HUD timer and the area under
     * the icon, then the routine for screenState, then the icon and any shine. Setting animState
     * to 3 and clearing keyDown at the end handles each requested frame and each press once. Any
     * error ends the application.
     */
    protected synchronized void paint(Graphics g) {
        try {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
            setClipRect(g, 0, 0, 176, 208);
            if (keyDown) {
                if (screenState != 9) {
                    handleKey(lastKeyCode, gameAction, g, directGraphics);
                }
            }
            if (animState == 1) {
                animState = 2;
                // The HUD is left alone during the splash.
                if (screenState != 9) {
                    updateHud(g, directGraphics);
                    if (!barShown || ((screenState == 3) && (barPhase == 0))) {
                        // Restores the pixels saved under the HUD icon, using the same 444
                        // format they were read with.
                        directGraphics.drawPixels(pixelsUnderIcon, false, 0, 21, 1, 182 + 4, 21, 21, 0, DirectGraphics.TYPE_USHORT_444_RGB);
                    }
                }
                switch (screenState) {
                    case 2:
                        drawIntro(g, directGraphics);
                        break;
                    case 3:
                        drawBar(g, directGraphics);
                        break;
                    case 4: // exit
                        hideNotify();
                        midlet.quit();
                        return;
                    case 5:
                        drawTransition(g, directGraphics);
                        break;
                    case 6:
                        drawZoom(g, directGraphics, zoom);
                        break;
                    case 7:
                        drawPan(g, directGraphics);
                        break;
                    case 8:
                        drawExitBox(g, directGraphics);
                        setClipRect(g, 0, 0, 176, 208);
                        break;
                    case 9:
                        if (splash != null) {
                            g.drawImage(splash, 0, 0, 0);
                            g.setColor(0xffff66);
                            // Progress 0 to 52 maps to a bar 0 to 144 pixels wide drawn as two
                            // rows in two shades; 26 steps give 72 pixels.
                            g.fillRect(16, 125, ((progress * 144) / 52), 1);
                            g.setColor(0xffcc00);
                            g.fillRect(16, 126, ((progress * 144) / 52), 1);
                            if (loading) { // white fade over the splash
                                setClipRect(g, 0, 0, 176, 208);
                                // The same value fills both nibbles of the alpha byte: loadStep 7
                                // gives 15 and alpha 0xff, fully white.
                                directGraphics.fillPolygon(fullScreenPolygon, 0, fullScreenPolygon, 4, 4, (((loadStep * 15) / 7) << 28) | (((loadStep * 15) / 7) << 24) | 0xffffff);
                            }
                        }
                        break;
                }
                if (screenState != 9) {
                    drawHudIcon(g, directGraphics);
                    if (shineRequested) {
                        drawShine(directGraphics, activeSlot);
                    }
                }
                animState = 3;
                keyDown = false;
            }
        } catch (Throwable _ex) {
            midlet.quit();
            return;
        }
    }

    /**
     * Multiplicative generator: the seed is multiplied by 125, reduced modulo 2796203 and returned
     * as a magnitude. It is seeded once from the clock, looping until non-zero, as a zero seed
     * would yield only zero.
     */
    public static final int nextRandom() {
        if (randomSeed == 0) {
            do {
                randomSeed = (int) System.currentTimeMillis();
            }
            while (randomSeed == 0);
        }
        return Math.abs(randomSeed = randomSeed * 125 % 2796203);
    }

    // each sparkle: delay, frame tick, x, y, sprite offset
    public static void updateSparkles(DirectGraphics directGraphics, int sparkles[], int count, boolean variants, int offsetX, int offsetY, int rangeX, int rangeY, int minDelay, int delayRange) {
        // Each sparkle waits out its delay, then plays 16 ticks counting down. When the tick
        // passes 0 it respawns with a delay from minDelay to minDelay+delayRange-1, a position in
        // the given range and, if variants is set, one of seven sprite blocks. A zeroed array
        // respawns every sparkle on the first call.
        int base = 0;
        for (int n = 0; n < count; n++) {
            if (--sparkles[base] < 0) {
                int frameTick = --sparkles[base + 1];
                if (frameTick < 0) {
                    sparkles[base] = nextRandom() % delayRange + minDelay;
                    sparkles[base + 1] = 16;
                    // offsetX and offsetY move the area they appear in.
                    sparkles[base + 2] = nextRandom() % rangeX + offsetX;
                    sparkles[base + 3] = nextRandom() % rangeY + offsetY;
                    // Variant offsets are multiples of 105 into sparkleSprites, and are chosen
                    // only when variants is set.
                    sparkles[base + 4] = variants ? nextRandom() % 7 * 105 : 0;
                } else {
                    int x = sparkles[base + 2];
                    int y = sparkles[base + 3];
                    int frame = -1;
                    // Ticks 15 to 12 show frame 0, 11 and 10 frame 1, 9 to 6 frame 2, 5 and 4
                    // frame 1, 3 and 2 frame 0, and 1 and 0 nothing, so the sparkle grows and
                    // shrinks again.
                    switch (frameTick >> 1) {
                        case 1:
                        case 6:
                        case 7:
                            frame = 0;
                            break;
                        case 2:
                        case 5:
                            frame = 1;
                            break;
                        case 3:
                        case 4:
                            frame = 2;
                            break;
                    }
                    if (frame >= 0) {
                        // Frame f of a block starts 35*f shorts in: 7x5 pixels with a stride of 7.
                        directGraphics.drawPixels(sparkleSprites, true, sparkles[base + 4] + (frame * 35), 7, x, y, 7, 5, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }
                }
            }
            base += 5;
        }

    }

    /**
     * Reads the 40 tiles that follow the stages in the stream, one length-prefixed image each,
     * advancing the splash bar per tile.
     */
    public final void loadTiles(DataInputStream inputStream) {
        try {
            byte[] data = null;
            tiles = new Image[40];
            for (int i = 0; i < 40; i++) {
                inputStream.readFully(data = new byte[inputStream.readUnsignedShort()]);
                Image img = Image.createImage(data, 0, data.length);
                // Tile 32 is copied into a mutable image of the same size. drawSlot paints slot
                // tiles into it through barGraphics, and Image.getGraphics works only on
                // mutable images.
                if (i != 32) {
                    tiles[i] = Image.createImage(data, 0, data.length);
                } else {
                    tiles[32] = Image.createImage(img.getWidth(), img.getHeight());
                    barGraphics = tiles[32].getGraphics();
                    directBarGraphics = DirectUtils.getDirectGraphics(barGraphics);
                    barGraphics.drawImage(img, 0, 0, 0);
                    img = null;
                }
                data = null;
                advanceProgress();
            }
        } catch (Exception _ex) {
        }
    }
}
