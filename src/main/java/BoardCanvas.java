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
    private int cursor;
    private int previousCursor;
    private Timer timer;
    private int themeIndex;
    private int screenState;
    private Graphics backBufferGraphics;
    private Image tiles[];
    private byte paletteData[][];
    private boolean transitionDone;
    private int direction;
    private DiamondMIDlet midlet;
    private DirectGraphics directBackBuffer;
    private boolean onMainMenu;
    private boolean pendingAction;
    private boolean cpuTurn;
    private int frameCounter;
    private int pixelBuffer[] = new int[80]; // 16 sparkles, 5 ints each
    private int stepCounter;
    private int idleCounter;
    private int selectedPiece = 3;
    private int phase = 1; // see drawStage()
    /**
     * Indexed by a slotTable tile row, then by the state in slotTable column 1 (0 to 3); the
     * result is an index into tiles.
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
    public static final int pieceSlots[][] = {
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
     * shown, and rotatePiece and setSlotOrder move it between pairs.
     */
    private int boardLayout[][] = {
            {5, 1, 6, 0, 7, 0, 8, 0},
            {4, 1, 9, 0},
            {10, 1, 11, 3, 9, 3}};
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
     * Pairs of (pieceVariant, tile row): variant 0 is tile row 5, up to variant 3 at row 8,
     * matching pieceSlots[6]. FIRE on piece 0 uses it to turn the chosen tile row back into a
     * variant.
     */
    public static final int reorderTable[] = {0, 5, 1, 6, 2, 7, 3, 8};
    int progress; // splash screen progress steps
    private int loadStep;
    private boolean loading;
    Image splash;
    private int shineIndex;
    private int shineTick;
    public boolean stopRequested;
    public static final int shineColors[] = {
            // translucent red with rising alpha
            0x55ff0000, 0x99ff0000, 0xccff0000
    };
    private int offsetY; // y of the sliding bottom bar
    private short cropPixels[];
    private int pieceVariant = 0;
    private Image stageImage;
    private Image nextStageImage;
    private int slideStep;
    private static final int slideOffsets[] = {
            0, 5, 15, 30, 45, 65, 80, 88, 120};
    public static final int slideSteps = slideOffsets.length;
    public static final int bounceOffsets[] = {
            0, 10, 30, 50, 80, 120, 150, 165, 176, 184, 190, 184, 176};
    public static final int bounceSteps = bounceOffsets.length;
    private int bounceIndex = 1;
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
    private static final int jumpOffsets[] = {1, 3, 5, 7, 8, 10, 12, 14, 15, 20, 30};
    private int jumpCount = jumpOffsets.length;
    private int slideCounter;
    private int slideHeight;
    private int slidePos;
    private boolean running;
    private byte animState = 3;
    private static int randomSeed;
    public static short sparkleSprites[];
    private int swapCounter; // bottom bar slide counter
    private int moveState = 2;
    private int gamePhase = 4;
    private boolean showHud = true;
    private int hudTicks; // ticks until hiding hud
    private long startTime;
    private long elapsedTime;
    public static final int borderColors[] = {
            // full screen polygon: x0..x3, y0..y3
            0, 176, 176, 0,
            0, 0, 208, 208
    };
    public static final int fadeSteps[] = {
            8, 15, 8, 8,
            60, 8, 8, 10000, 8
    };
    private Image splashImage;
    private byte backgroundData[][];
    private int fadeColor;
    private int backgroundIndex = 0;
    private int fadePhase;
    private int zoom = 10000;
    private int moveOrder[] = {0, 2, 1, 3};
    private int pixelStep;
    private int drawState = 0; // see animateMove()
    public short stageBuffer[];
    private short screenBuffer[];
    DirectGraphics pixelGraphics;
    Image stageCanvasImage;
    Image renderImage;
    Graphics renderGraphics;
    Graphics stageGraphics;
    private int lastState;
    private int blinkCounter;              // for blinking icon animation
    private int viewX = 88 + 9;
    private int viewY = 104 + 11;
    private int maxViewX = 1950000 / zoom - 88;   // 1950000 = 195*10000
    private int maxViewY = 2300000 / zoom - 104;  // 2300000 = 230*10000
    private int scrollStep = 1;
    private int scrollCount;
    private short iconPixels[]; // arrow icons
    int centerX = 88;
    int centerY = 104;
    private Image cellImage;
    private Graphics cellGraphics;
    private DirectGraphics cellDirect;
    private short cellPixels[] = new short[462];
    int rotation;
    int previousRotation;
    private boolean solved;
    private int bufferMode = 1; // 0 = pixel buffer, 1 = image
    private int menuIndex = 0;
    private int fadeStep;
    private boolean fadingIn = true;
    private int buttonImages[][] = {
            new int[]{34, 35},
            new int[]{33, 36}
    };
    private boolean queued;
    private int activeSlot;
    private boolean keyDown;
    private int lastKeyCode;
    private int gameAction;
    private int lastKeyRelease;
    private boolean idle;

    public void advanceProgress() {
        animState = 1;
        // 52 is the total number of load steps: 2 buffer allocations, 2 backgrounds, 8 stage
        // images and 40 tiles. The cap keeps the bar drawn in paint at most 144 pixels wide.
        progress = progress + (progress < 52 ? 1 : 0);
        repaint();
        serviceRepaints();
    }

    public void loadResources() {
        try {
            // The resource is read strictly in this order, each blob prefixed by an unsigned-short
            // length: splash image, two background pictures, eight stage images, 40 tiles, then
            // the icon and sparkle pixel tables. Any failure quits.
            DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream("/r"));
            byte[] imageData;
            inputStream.readFully(imageData = new byte[inputStream.readUnsignedShort()]);
            splash = Image.createImage(imageData, 0, imageData.length);
            imageData = null; // GC
            loading = true;
            DiamondMIDlet.display.setCurrent(this);

            // Waits until the platform has called showNotify after setCurrent, before any splash
            // frames are forced below.
            while (!running) {
                Thread.yield();
            }
            // The body sees loadStep 7 down to 1, so the white overlay in paint fades from opaque
            // to faint over 7 frames of 45 ms. The loop further down runs 1 up to 7 to fade back
            // to white.
            for (loadStep = 8; loadStep-- > 1; ) {
                Thread.sleep(45L);
                animState = 1;
                repaint();
                serviceRepaints();
            }
            loading = false;
            cellImage = Image.createImage(21, 21);
            cellGraphics = cellImage.getGraphics();
            cellDirect = DirectUtils.getDirectGraphics(cellGraphics);
            // These are two mutable stage-sized images. loadStageImage decodes into
            // stageCanvasImage through renderGraphics, and drawStage copies the outgoing stage
            // into renderImage through stageGraphics. 195x230 is larger than the 176x208 screen so
            // the view can scroll. At viewX 97 and viewY 115 the image sits at (-9, -11).
            renderImage = Image.createImage(195, 230);
            stageCanvasImage = Image.createImage(195, 230);
            stageGraphics = renderImage.getGraphics();
            renderGraphics = stageCanvasImage.getGraphics();
            // The loop has an empty body and advances i in its condition. cursor ends as the
            // cursor index of the first slotTable row in state 1; that is row 1 here, so cursor is
            // 1.
            for (int i = 0; slotTable[i++][1] != 1; cursor = i - (i > 1 ? 1 : 0)) ;
            cropPixels = new short[462];
            stageBuffer = new short[195 * 231];
            advanceProgress();
            screenBuffer = new short[176 * 209];
            advanceProgress();
            backgroundData = new byte[2][];
            for (int i = 0; i < 2; i++) {
                inputStream.readFully(backgroundData[i] = new byte[inputStream.readUnsignedShort()]);
                advanceProgress();
            }
            loadBoard(inputStream);
            loading = true;
            for (loadStep = 0; loadStep++ < 7; ) {
                Thread.sleep(45L);
                animState = 1;
                repaint();
                serviceRepaints();
            }
            screenState = 2;
            splash = null;
            return;
        } catch (Exception _ex) {
            DiamondMIDlet.quit();
        }
    }

    public BoardCanvas(int screen, Display display, DiamondMIDlet midlet) {
        this.screenState = screen;
        this.midlet = midlet;
        onMainMenu = true;
        loadResources();
        showNotify();
    }

    public final void requestStop() {
        stopRequested = true;
    }

    public final void drawShineBar(DirectGraphics directGraphics, int shineX) {
        shineIndex = 2 - Math.abs(shineTick % 4 - 2);
        int y = onMainMenu ? ((offsetY + 2)) : 182 + 4;
        int x = onMainMenu ? slotTable[shineX][4] : 0 + 1;
        directGraphics.fillPolygon(
                new int[]{
                        x, x + 20, x + 20, x,
                        y, y, y + 20, y + 20},
                0,
                new int[]{
                        x, x + 20, x + 20, x,
                        y, y, y + 20, y + 20},
                4, 4, shineColors[shineIndex]);
        if (shineTick++ >= 4) {
            shineTick = 0;
            stopRequested = false;
        }
    }

    public final void drawSlot(Graphics graphics, DirectGraphics directGraphics, int idx) {
        // Maps a cursor index to a slotTable row. Indices above 1 skip one row, because rows 1 and
        // 2 share the second position (both at x 26). A row whose layout flag is not 1 is stepped
        // over, so selectMode decides which of the two is shown. Cursor 1 reads row 1, or row 2
        // after selectMode(0).
        int ii = idx > 1 ? idx + 1 : idx;
        ii += slotTable[ii][2] == 1 ? 0 : 1;
        graphics.drawImage(tiles[tileIndexTable[slotTable[ii][0]][slotTable[ii][1]]], slotTable[ii][4], slotTable[ii][5], 0);
        if (cursor == idx) {
            renderPiece(selectedPiece, 0x8000);
        }
    }

    public final void setClipRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        g.clipRect(x, y, width, height);
    }

    public final void drawStage(Graphics g, DirectGraphics g1) {
        switch (phase) {
            case 1:
                phase = 2;
                if (onMainMenu) {
                    g.drawImage(tiles[32], 0, 182, 0);
                }
                break;
            case 2: // keep the current stage, load the next one
                bufferMode = 1;
                nextStageImage = null;
                // stageImage still holds the outgoing stage here. It is copied into renderImage,
                // which serves as nextStageImage, before loadStageImage replaces stageImage with
                // the incoming theme.
                stageGraphics.drawImage(stageImage, 0, 0, 0);
                nextStageImage = renderImage;

                loadStageImage();
                // Falls through so the first transition frame is drawn in this same paint.
                phase = 3;
            case 3: // run the selected transition
                switch (pieceVariant) {
                    case 0:
                        drawBounce(g);
                        break;

                    case 1:
                        drawSlideTransition(g, g1);
                        break;

                    case 2:
                        drawSlidePanels(g, g1, 8, 1);
                        break;

                    case 3:
                        drawSpiralReveal(g, g1, enabled);
                        break;
                }
                setClipRect(g, 0, 0, 176, 208);
                drawFrame(g, g1);
                if (onMainMenu) {
                    g.drawImage(tiles[32], 0, 182, 0);
                }
                if (transitionDone) {
                    viewX = 88 + 9;
                    viewY = 104 + 11;
                    transitionDone = false;
                    phase = 1;
                    gamePhase = 1;
                    zoom = 10000;
                    screenState = 3;
                    // A FIRE pressed during the transition on screen 5 was queued in pendingAction
                    // and is applied now.
                    if (pendingAction) {
                        handleState(g, g1);
                        pendingAction = false;
                        idle = true;
                    }
                    // idle stays false until the key is released. While the key that started the
                    // move is held, the next move in the same direction begins: key 1 started
                    // direction 1 and key 3 direction -1.
                    if (!idle && (gameAction == Canvas.FIRE ||
                            ((lastKeyCode == Canvas.KEY_NUM1) && direction == 1) ||
                            ((lastKeyCode == Canvas.KEY_NUM3) && direction == -1))) {
                        handleKey(lastKeyCode, gameAction, g, g1);
                    } else if (cursor == 2 || cursor == 0) {
                        slotTable[activeSlot][1] = 1;
                        drawSlot(backBufferGraphics, directBackBuffer, cursor);
                    }
                }
                break;
        }
    }

    public final void drawSlideTransition(Graphics g, DirectGraphics g1) {
        if (++slideStep < slideSteps) {
            // Direction 1 reads slideOffsets from the end, so the gap between the halves shrinks
            // from 88 to 0. Direction -1 reads forward, so the gap opens from 5 to 120. slideStep
            // runs 1 to 8 while drawing.
            int i = direction == 1 ? (slideOffsets.length - 1) : 0;
            int i1 = slideOffsets[i - direction * slideStep];
            if (direction == 1) {
                g.drawImage(nextStageImage, 0 - viewX + 88, 0 - viewY + 104, 0);
                setClipRect(g, 0, 0, 88 - i1, 208);
                g.drawImage(stageImage, -9, -11, 0);
                setClipRect(g, 88 + i1, 0, 88 - i1, 208);
                g.drawImage(stageImage, -9, -11, 0);
            } else {
                g.drawImage(stageImage, -9, -11, 0);
                setClipRect(g, 0, 0, 88 - i1, 208);
                g.drawImage(nextStageImage, 0 - viewX + 88, 0 - viewY + 104, 0);
                setClipRect(g, 88 + i1, 0, 88 - i1, 208);
                g.drawImage(nextStageImage, 0 - viewX + 88, 0 - viewY + 104, 0);
            }
            // The two 3-pixel dark strips mark the inner edges of the halves. With direction 1
            // they are skipped on the last step, where the offset is 0.
            if (slideStep < slideSteps && (slideStep < slideSteps - 1 || direction == -1)) {
                int in = 88 - i1;
                setClipRect(g, 0, 0, 176, 208);
                g1.fillPolygon(
                        new int[]{
                                in, in + 3, in + 3, in,
                                0, 0, 208, 208},
                        0,
                        new int[]{
                                in, in + 3, in + 3, in,
                                0, 0, 208, 208},
                        4, 4, 0x77000000
                );
                int s = 88 + i1;
                g1.fillPolygon(
                        new int[]{
                                s - 3, s, s, s - 3, 0, 0, 208, 208},
                        0,
                        new int[]{
                                s - 3, s, s, s - 3, 0, 0, 208, 208},
                        4, 4, 0x77000000);
            }
        } else {
            slideStep = 0;
            transitionDone = true;
        }
    }

    public final void drawBounce(Graphics g) {
        // bounceIndex runs 1 to 12. The offset overshoots to 190 before settling at 176, one
        // screen width. At 176, or -176, stageImage lands at x -9, its resting position.
        int i1 = direction * bounceOffsets[bounceIndex];
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(nextStageImage, i1 + 0 - viewX + 88, 0 - viewY + 104, 0);
        g.drawImage(stageImage, i1 - direction * 176 - 97 + 88 + 0, -11, 0);
        if (++bounceIndex >= bounceSteps) {
            bounceIndex = 1;
            transitionDone = true;
        }
    }

    public final void drawSpiralReveal(Graphics g, DirectGraphics g1, boolean flag) {
        if (spiralIndex < spiralLength) {
            if (direction == 1) {
                // Direction 1 walks spiralOrder backwards, from the middle cells outwards.
                currentSpiralCell = spiralOrder[spiralLength - spiralIndex++ - 1];
            } else {
                currentSpiralCell = spiralOrder[spiralIndex++];
            }
            // 16 cells of 44x52 tile the 176x208 screen in a 4x4 grid. For example, cell 6 is
            // column 2, row 1, at (88, 52). Only the new cell is drawn each frame.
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

    public final void drawSlidePanels(Graphics graphics, DirectGraphics g1, int steps, int inc) {
        slideHeight = inc == 0 ? 195 : 230;
        // Steps are 8 pixels over 230 rows. Direction -1 moves the edge down from 0 until it
        // passes 230. Direction 1 moves it up from 222 until it passes -24, by which point the
        // 11-row band has left the top.
        slidePos = direction == -1 ? (slideCounter++ * steps) : (slideHeight - (++slideCounter * steps));
        if ((slidePos <= slideHeight && direction == -1) || (slidePos >= (-3 * steps) && direction == 1)) {
            int[] i2 = new int[]{
                    0, 195, 195, 0, 0 + slidePos + jumpCount - 1, 0 + slidePos + jumpCount - 1, 0 + slidePos + jumpCount + 3,
                    0 + slidePos + jumpCount + 3
            };
            switch (direction) {
                case 1:
                    for (int j2 = 0; j2 < jumpCount; j2++) {
                        setClipRect(graphics, 0, 0 + slidePos + j2, 195, 1);
                        // Each of the 11 rows past the edge shows the image shifted up by
                        // jumpOffsets[j], giving a stretched band between the two images.
                        graphics.drawImage(nextStageImage, 0 - viewX + 88, 0 - jumpOffsets[j2] - viewY + 104, 0);
                    }

                    setClipRect(graphics, 0, 0 + slidePos + jumpCount, 195, 230 + slidePos);
                    break;

                case -1:
                    for (int k2 = 0; k2 < jumpCount; k2++) {
                        setClipRect(graphics, 0, 0 + slidePos + k2, 195, 1);
                        graphics.drawImage(stageImage, 0 - viewX + 88, 0 - jumpOffsets[k2] - viewY + 104, 0);
                    }

                    setClipRect(graphics, 0, 0, 195, 0 + slidePos);
                    break;
            }
            graphics.drawImage(stageImage, -9, -11, 0);
            setClipRect(graphics, 0, 0, 176, 208);
            // Draws a dark strip from row slidePos+10 to slidePos+14 over the band.
            g1.fillPolygon(i2, 0, i2, 4, 4, 0x77000000);
        } else {
            transitionDone = true;
            slideCounter = 0;
        }
    }

    public final void drawRegion(Graphics g, DirectGraphics g1, int offset, int scanlength, int x, int y, int width, int height) {
        switch (bufferMode) {
            case 0:
                // Pixel mode blits the zoomed screenBuffer. Image mode draws the whole stage at
                // the view offset and ignores offset, scanlength and the rectangle.
                g1.drawPixels(screenBuffer, true, offset, scanlength, x, y, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                break;
            case 1:
                g.drawImage(stageImage, 0 - viewX + 88, 0 - viewY + 104, 0);
                break;
        }
        drawFrame(g, g1);
    }

    public final void drawFrame(Graphics g, DirectGraphics g1) {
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
        // The corner tile is drawn rotated by 0, 90, 180 and 270 degrees. The bottom-left pair is
        // skipped while the HUD icon uses that corner.
        g1.drawImage(tiles[31], 1, 1, 0, 0);
        g1.drawImage(tiles[31], 1, 1, 0, DirectGraphics.ROTATE_90);
        g1.drawImage(tiles[31], 174, 1, 0, 0);
        g1.drawImage(tiles[31], 165, 1, 0, DirectGraphics.ROTATE_270);
        if (!showHud) {
            g1.drawImage(tiles[31], 1, 197, 0, DirectGraphics.ROTATE_180);
            g1.drawImage(tiles[31], 1, 206, 0, DirectGraphics.ROTATE_90);
        }
        g1.drawImage(tiles[31], 174, 197, 0, DirectGraphics.ROTATE_180);
        g1.drawImage(tiles[31], 165, 206, 0, DirectGraphics.ROTATE_270);
    }

    public final void selectMode(int number) {
        switch (number) {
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
        moveState = 2;
        stepCounter = 0;
    }

    public final void drawGameState(Graphics graphics, DirectGraphics g1) {
        switch (gamePhase) {
            case 0:
                break;
            case 1: // first handle cpu, then player events
                if (onMainMenu) {
                    graphics.drawImage(tiles[32], 0, 182, 0);
                    if (selectedPiece != 3) { // draw column
                        drawPieceColumn(graphics, g1, selectedPiece);
                    }
                }
                if (moveState != 2) {
                    int i = moveState == 0 ? 1 : 2;
                    // The pressed state (2) is shown for 4 frames before selectMode applies the
                    // move.
                    if (stepCounter++ < 4) {
                        slotTable[i][1] = 2;
                    } else {
                        cpuTurn = moveState == 0;
                        selectMode(moveState);
                    }
                    drawSlot(backBufferGraphics, directBackBuffer, cursor);
                } else {
                    // While cpuTurn holds, a new theme slides in every 35 frames, about 1.6 s at
                    // 45 ms per frame.
                    if (cpuTurn && ++idleCounter >= 35) {
                        screenState = 5;
                        themeIndex = ++themeIndex % 8;
                        direction = -1;
                        idleCounter = 0;
                    }
                }
                return;

            case 2: // slide the bottom bar back in
                slotTable[7][1] = 2;
                drawSlot(backBufferGraphics, directBackBuffer, 6);
                drawRegion(graphics, g1, 182 * 176 + 0, 176, 0, 182, 176, 208 - 182);

                // The bar is 26 rows (182 to 208). Over swapCounter 1 to 5 its top goes 188, 193,
                // 198, 203, 208.
                offsetY = 208 - (208 - 182) * (5 - ++swapCounter) / 5;
                graphics.drawImage(tiles[32], 0, offsetY, 0);
                if (swapCounter >= 5) {
                    slotTable[7][1] = cursor == 6 ? 1 : 0;
                    renderPiece(selectedPiece, 0x8000);
                    swapCounter = 0;
                    if (lastState == 7) {
                        updateScale();
                        screenState = 7;
                        lastState = 0;
                    }
                    gamePhase = 1;
                }
                return;

            case 4:
                loadStageImage();
                drawRegion(graphics, g1, 0, 176, 0, 0, 176, 208);
                for (int i = 0; i < 7; i++) {
                    drawSlot(backBufferGraphics, directBackBuffer, i);
                }
                gamePhase = 0;
                break;

            default:
                return;
        }
        // slide the bottom bar out
        if (swapCounter == 0) {
            // The 21x21 block under the HUD icon is saved once, on the first step. paint restores
            // it each frame before the icon is redrawn, so the translucent icon does not build up.
            g1.getPixels(cellPixels, 0, 21, 1, 186, 21, 21, DirectGraphics.TYPE_USHORT_444_RGB);
        }
        drawFrame(graphics, g1);
        // Over swapCounter 1 to 5 the bar top goes 203, 198, 193, 188, 182.
        offsetY = 208 - (208 - 182) * ++swapCounter / 5;
        graphics.drawImage(tiles[32], 0, offsetY, 0);
        if (swapCounter >= 5) {
            swapCounter = 0;
            if (lastState == 7) {
                updateScale();
                screenState = 7;
                lastState = 0;
            }
            slotTable[7][1] = cursor == 6 ? 1 : 0;
            drawSlot(backBufferGraphics, directBackBuffer, 6);
            gamePhase = 1;
        }
    }

    public final void resetGame() {
        zoom = 10000;
        gamePhase = 4;
        screenState = 3;
        swapCounter = 0;
    }

    public void accumulateTime(long time) {
        elapsedTime += time - startTime;
        startTime = time;
    }

    public final void resetTimer() {
        elapsedTime = 0;
        hudTicks = 0;
        showHud = true;
        startTime = System.currentTimeMillis();
    }

    public final void drawHudFade(Graphics graphics, DirectGraphics g1) {
        // Fades the HUD icon's alpha nibble from 8 to 0 over 10 frames: hudTicks 0 gives 0x8000, 5
        // gives 0x4000, and 10 gives 0.
        int alpha = ((8 * (10 - hudTicks++) / 10)) << 12;

        renderPiece(selectedPiece, alpha);
    }

    public void updateHud(Graphics graphics, DirectGraphics g1) {
        // Any key resets the hide timer. The icon is first redrawn opaque if it was hidden or
        // partly faded.
        if (keyDown || !idle) {
            if (idle || !showHud) {
                renderPiece(selectedPiece, 0x8000);
            }
            resetTimer();
        }
        // hide after 5 seconds
        if (!onMainMenu) {
            accumulateTime(System.currentTimeMillis());
            // elapsedTime only accumulates off the main menu. After 5000 ms without a key the icon
            // fades out.
            if (elapsedTime > 5000) {
                showHud = false;
                if (hudTicks <= 10) {
                    drawHudFade(graphics, g1);
                }
            }
        }
    }

    public final void loadBoard(DataInputStream inputStream) {
        paletteData = new byte[8][];
        int i = 0;
        try {
            while (i < 8) {
                inputStream.readFully(paletteData[i] = new byte[inputStream.readUnsignedShort()]);
                advanceProgress();
                i++;
            }

            loadImages(inputStream);
            // The count is stored in bytes, two per pixel, and the pixels are stored last first.
            iconPixels = new short[inputStream.readShort() >> 1];
            for (int n = iconPixels.length; n-- > 0; ) {
                iconPixels[n] = inputStream.readShort();
            }

            int spriteCount = inputStream.readShort() >> 1;
            // This leaves room for the sprite sheet plus six masked copies. updateSparkles places
            // variants 105 pixels apart (three 7x5 frames of 35), so the copies line up only when
            // spriteCount is 105.
            sparkleSprites = new short[spriteCount * 7];

            int j = 0;
            while (j < spriteCount) {
                sparkleSprites[j++] = inputStream.readShort();
            }
            // six colour-masked copies of the first 105 sprite pixels
            int[] masks = new int[]{
                    0xfff0, 0xff0f, 0xff00, 0xf0ff, 0xf0f0, 0xf00f
            };
            // Each mask keeps the alpha nibble and clears one or more colour nibbles of the 4444
            // pixels, giving tinted copies.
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

    private final void drawSplash(Graphics graphics) {
        if (splashImage != null) {
            // Shift binds looser than minus, so this is (176 - width) / 2, which centres the
            // picture.
            graphics.drawImage(splashImage, 176 - splashImage.getWidth() >> 1, 208 - splashImage.getHeight() >> 1, 0);
        } else {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 176, 208);
        }
    }

    public final void drawFade(Graphics graphics, DirectGraphics directGraphics) {
        switch (fadePhase) {
            case 0: // load the picture
                splashImage = Image.createImage(backgroundData[backgroundIndex], 0, backgroundData[backgroundIndex].length);
                fadePhase = 1;
            case 1: // fade in
            case 3: // fade out
                drawSplash(graphics);
                // During fade-in the white overlay's alpha falls toward 0; during fade-out it
                // rises to 255. With 8 steps, frame 1 of the fade-in gives 255*7/8 = 223.
                fadeColor = fadePhase == 1 ?
                        ((255 * (fadeSteps[fadePhase - 1] - ++frameCounter) / fadeSteps[fadePhase - 1]) << 24) | 0xffffff :
                        ((255 * ++frameCounter / fadeSteps[fadePhase - 1]) << 24) | 0xffffff;
                directGraphics.fillPolygon(borderColors, 0, borderColors, 4, 4, fadeColor);
                // fadeSteps holds one triple per picture: fade in, hold, fade out. Picture 0 uses
                // 8, 15, 8 frames and picture 1 uses 8, 60, 8, so at 45 ms picture 1 holds about
                // 2.7 s.
                if (frameCounter >= fadeSteps[backgroundIndex * 3 + (fadePhase - 1)]) {
                    fadePhase = fadePhase == 1 ? 2 : 4;
                    frameCounter = 0;
                }
                break;
            case 2: // hold
                drawSplash(graphics);
                if (backgroundIndex == 1) {
                    // Picture 1 gets sparkles over the whole screen, with respawn delays of 1 to
                    // 15 frames.
                    updateSparkles(directGraphics, pixelBuffer, 16, false, 0, 0, 176, 208, 1, 15);
                }
                if (frameCounter++ >= fadeSteps[backgroundIndex * 3 + 1]) {
                    fadePhase = 3;
                    frameCounter = 0;
                }
                break;
            case 4: // next picture or start the game
                splashImage = null;
                fadePhase = 0;
                frameCounter = 0;
                // Picture 0 is followed by picture 1; after picture 1 the game starts and the
                // index returns to 0.
                switch (backgroundIndex) {
                    case 0:
                        backgroundIndex = 1;
                        break;

                    case 1:
                    case 2:
                        backgroundIndex = 0;
                        resetGame();
                        break;
                }
                break;
        }
        // Any key skips the intro and goes straight to the game.
        if (keyDown) {
            resetGame();
            splashImage = null;
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 176, 208);
        }
    }

    /**
     * The old image is dropped and collected before the next theme is decoded, so two decoded
     * stages are not held at once. The result is copied into stageCanvasImage, so stageImage
     * always ends up as the mutable 195x230 image.
     */
    public void loadStageImage() {
        stageImage = null;
        System.gc();
        stageImage = Image.createImage(paletteData[themeIndex], 0, paletteData[themeIndex].length);
        renderGraphics.drawImage(stageImage, 0, 0, 0);
        stageImage = stageCanvasImage;
    }

    public final void animateMove(Graphics graphics, DirectGraphics g1, int origin) {
        switch (drawState) {
            case 0:
                pixelStep = 0;
                // This runs once per zoom sequence. The stage is read into stageBuffer and the
                // visible window into screenBuffer. bufferMode 0 then makes drawRegion blit
                // screenBuffer instead of the image. stageImage must be mutable for getGraphics,
                // which loadStageImage ensures.
                if (bufferMode != 0) { // copy the stage image into the pixel buffers
                    pixelGraphics = DirectUtils.getDirectGraphics(stageImage.getGraphics());
                    pixelGraphics.getPixels(stageBuffer, 0, 195, 0, 0, 195, 230, DirectGraphics.TYPE_USHORT_4444_ARGB);

                    pixelGraphics.getPixels(screenBuffer, 0, 176, 0 + (viewX - centerX), 0 + (viewY - centerY), 176, 208, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    pixelGraphics = null;
                    bufferMode = 0;
                }
                drawState = 1;
            case 1:
                if (pixelStep < 4) {
                    // scale every other pixel per pass, four interleaved passes
                    int order = moveOrder[pixelStep++ % 4];
                    int offsetX = order % 2;
                    int offsetY = order / 2;

                    // x1 and y1 are the top-left of the sampled window in stage pixels. At zoom
                    // 10000 and viewX 97, x1 = 97 - 88 = 9, the same offset as the -9 used when
                    // the stage is drawn as an image.
                    int x1 = viewX - ((176 * origin / 10000) >> 1);
                    int y1 = viewY - ((208 * origin / 10000) >> 1);
                    // A sample outside stageBuffer throws and ends this pass early. Catching it
                    // here keeps paint's catch-all from quitting the MIDlet.
                    try {
                        for (int y = offsetY; y < 208; y += 2) {
                            int x = (y1 + ((origin * y) / 10000)) * 195;
                            int newX = (origin << 8) / 10000;
                            int height = y * 176;
                            for (int x2 = offsetX; x2 < 176; x2 += 2) {
                                // Nearest-neighbour scaling in fixed point, where zoom 10000 means
                                // 1:1. newX is zoom in 8.8 form: at zoom 5000 it is 128, so screen
                                // column 100 reads source column 100*128>>8 = 50, a 2x
                                // magnification. OR-ing 0xf000 sets the alpha nibble to opaque.
                                screenBuffer[height + x2] = (short) (stageBuffer[x1 + (newX * x2 >> 8) + x] | 0xf000);
                            }
                        }
                    } catch (Exception e) {
                    }
                    drawRegion(graphics, g1, 0, 176, 0, 0, 176, 208);
                    if (onMainMenu) {
                        graphics.drawImage(tiles[32], 0, 182, 0);
                    }
                } else {
                    // After the four passes, a held FIRE on the zoom slot repeats the zoom step.
                    // Otherwise screen 6 is left unless scrolling on screen 7.
                    if (screenState == 7 || pixelStep >= 4) {
                        if (!idle && gameAction == Canvas.FIRE && cursor == 3) {
                            pixelStep = 0;
                            handleKey(lastKeyCode, gameAction, graphics, g1);
                            break;
                        }
                        if (screenState != 7) {
                            if (lastState == 5) {
                                screenState = cursor == 1 && !queued ? 3 : 5;
                                queued = false;
                                stepCounter = 4;
                                lastState = 3;
                                gamePhase = 1;
                                resetLevel();
                            } else {
                                screenState = 3;
                            }
                            drawState = 0;
                        }
                        pixelStep = 0;
                        if (cursor == 3) {
                            slotTable[activeSlot][1] = 1;
                            drawSlot(backBufferGraphics, directBackBuffer, cursor);
                        }
                    }
                }
                break;
        }
    }

    public final void resetLevel() {
        solved = false;
        drawState = 0;
        zoom = 10000;
        viewX = 88 + 9;
        viewY = 104 + 11;
        clampView();
    }

    public final void handleState(Graphics g, DirectGraphics g1) {
        switch (screenState) {
            case 3:
                if (gamePhase == 1) {
                    // Leaving the main menu uses gamePhase 2, which moves the bar down to 208.
                    // Entering it uses 0, which brings the bar up to 182.
                    gamePhase = onMainMenu ? 2 : 0;
                    onMainMenu = !onMainMenu;
                    if (selectedPiece != 3) {
                        drawRegion(g, g1, 354, 176, 2, 2, 176 - 4, 180);
                        clearPiece(rotation);
                    }
                }
                break;

            case 5: // wait for the transition to finish
                pendingAction = true;
                break;

            case 7:
                drawBoardButtonsFrame(g, g1);
                blinkCounter = 10;
                pendingAction = false;
                lastState = 7;
                screenState = 3;
                gamePhase = onMainMenu ? 2 : 0;
                onMainMenu = !onMainMenu;
                break;
        }
        if (!onMainMenu) {
            resetTimer();
            if (screenState != 5) {
                renderPiece(selectedPiece, 0x8000);
            }
        } else {
            slotTable[7][1] = 2;
        }
    }

    public final void drawBoardButtonsFrame(Graphics graphics, DirectGraphics g1) {
        int topX = onMainMenu ? 104 - 13 : 104;
        int bottomY = onMainMenu ? 199 - 26 : 199;
        // left and right arrows
        drawRegion(graphics, g1, topX * 176 + 2, 176, 2, topX, 7, 9);
        drawRegion(graphics, g1, topX * 176 + 176 - 2 - 7, 176, 167, topX, 7, 9);
        // bottom and top arrows
        drawRegion(graphics, g1, bottomY * 176 + 84, 176, 84, bottomY, 9, 7);
        drawRegion(graphics, g1, 2 * 176 + 84, 176, 84, 2, 9, 7);
    }

    public final void drawSparkles(Graphics graphics, DirectGraphics g1) {
        // Positions are scaled to zoom 10000 with 8 fractional bits. viewX*10000<<8 stays within
        // int only while viewX is below 838.
        int normalizedX = (((viewX * 10000) << 8) / zoom) >> 8;
        int normalizedY = (((viewY * 10000) << 8) / zoom) >> 8;
        animateMove(graphics, g1, zoom);
        // The arrows show for 8 of every 16 frames.
        if ((blinkCounter++ & 0xf) < 8) { // blinking scroll arrows

            if (normalizedX < maxViewX) {
                int x = onMainMenu ? 104 - 13 : 104;
                g1.drawPixels(iconPixels, true, 0, 7, 176 - 9, x, 7, 9, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }

            if (normalizedY > centerY) {
                g1.drawPixels(iconPixels, true, 0, 7, (176 / 2) - 4, 2, 7, 9, DirectGraphics.ROTATE_90, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }

            if (normalizedX > centerX) {
                int x = onMainMenu ? 104 - 13 : 104;
                // FLIP_HORIZONTAL mirrors the right arrow to point left.
                g1.drawPixels(iconPixels, true, 0, 7, 0 + 2, x, 7, 9, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }

            if (normalizedY < maxViewY) {
                int x = onMainMenu ? 199 - 26 : 199;
                g1.drawPixels(iconPixels, true, 0, 7, (176 / 2) - 4, x, 7, 9, DirectGraphics.ROTATE_270, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
        }
        if (!idle && ((gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT ||
                gameAction == Canvas.UP || gameAction == Canvas.DOWN))) {
            // Scroll speed grows while the key is held: scrollCount 0 to 2 gives 2 pixels, each
            // further 3 frames add one, and 8 is reached at scrollCount 18. keyReleased resets it.
            scrollStep = Math.min(Math.abs(scrollCount++ / 3) + 2, 8);
            handleKey(lastKeyCode, gameAction, graphics, g1);
        }
    }

    /**
     * This is the largest view centre, in magnified-stage pixels, that keeps the 176x208 window
     * inside the stage. At zoom 10000 it is 107 and 126; at zoom 5000 it is 302 and 356.
     */
    private final void updateScale() {
        maxViewX = ((195 * 10000) / zoom) - 88;
        maxViewY = ((230 * 10000) / zoom) - 104;
    }

    public final void renderPiece(int selected, int alpha) {
        int ii = cursor > 1 ? cursor + 1 : cursor;
        ii += slotTable[ii][2] == 1 ? 0 : 1;
        Image img = selectedPiece == 3
                ? (tiles[tileIndexTable[slotTable[ii][0]][slotTable[ii][1]]])
                : (tiles[tileIndexTable[boardLayout[selected][rotation << 1]][boardLayout[selected][(rotation << 1) + 1]]]);
        cellGraphics.drawImage(img, 0, 0, 0);
        cellDirect.getPixels(cropPixels, 0, 21, 0, 0, 21, 21, DirectGraphics.TYPE_USHORT_4444_ARGB);
        for (int p = 0; p < (21 * 21); p++) {
            // Keeps the 12 colour bits of each 4444 pixel and replaces the alpha nibble; 0x8000 is
            // about half opacity.
            cropPixels[p] = (short) (cropPixels[p] & 0xfff | alpha);
        }
    }

    public final void drawHudIcons(Graphics graphics, DirectGraphics g1) {
        if (!onMainMenu) {
            g1.getPixels(cellPixels, 0, 21, 1, 182 + 4, 21, 21, DirectGraphics.TYPE_USHORT_444_RGB);
            drawFrame(graphics, g1);
            g1.drawPixels(cropPixels, true, 0, 21, 1, 182 + 4, 21, 21, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    public final void moveCursor(Graphics graphics, DirectGraphics directGraphics) {
        previousCursor = cursor;
        int k1 = cursor > 1 ? 1 : 0;
        slotTable[previousCursor + k1][1] = 0;
        cursor = gameAction == Canvas.LEFT ? (7 + cursor - 1) % 7 : (cursor + 1) % 7;
        k1 = cursor > 1 ? 1 : 0;
        slotTable[cursor + k1][1] = 1;
        drawSlot(backBufferGraphics, directBackBuffer, previousCursor);
        drawSlot(backBufferGraphics, directBackBuffer, cursor);
    }

    public final void drawPieceColumn(Graphics graphics, DirectGraphics directGraphics, int drag) {
        for (int i = 0; i < pieceSlots[activeSlot].length; i++) {
            graphics.drawImage(tiles[tileIndexTable[boardLayout[drag][i << 1]][boardLayout[drag][(i << 1) + 1]]], slotTable[activeSlot][4], 182 - (i * 21) + slotTable[activeSlot][5], 0);
        }
    }

    /**
     * Moves pair node of boardLayout row from to the front with state 1, and mirrors it into the
     * slotTable row for cli. The other tile rows of that slot's pieceSlots entry are written
     * behind it with state 0, filling from the last pair backwards.
     */
    public final void setSlotOrder(int from, int node, int cli) {
        int drawPiece = cli > 1 ? cli + 1 : cli;
        int piecesLength = pieceSlots[drawPiece].length;
        node <<= 1;
        slotTable[drawPiece][0] = boardLayout[from][0] = boardLayout[from][node];
        boardLayout[from][1] = 1;
        slotTable[drawPiece][1] = 1;
        node = piecesLength - 1;
        for (int j1 = piecesLength - 1; j1 >= 0; j1--) {
            if (boardLayout[from][0] != pieceSlots[drawPiece][j1]) {
                boardLayout[from][node << 1] = pieceSlots[drawPiece][j1];
                boardLayout[from][(node-- << 1) + 1] = 0;
            }
        }

    }

    /**
     * Cycles rotation through the active slot's pieceSlots entries, forward on UP and back
     * otherwise, and moves the state 1 marker in boardLayout row dist. A rotation of -1 counts as
     * 0 when the marker is cleared.
     */
    public final void rotatePiece(int dist) {
        int piecesLength = pieceSlots[activeSlot].length;
        previousRotation = rotation >= 0 ? rotation : 0;
        rotation = gameAction == Canvas.UP ?
                (rotation + 1) % piecesLength :
                (rotation + piecesLength - 1) % piecesLength;
        boardLayout[dist][(previousRotation << 1) + 1] = 0;
        boardLayout[dist][(rotation << 1) + 1] = 1;
        if (rotation != previousRotation) {
            if (!onMainMenu) {
                renderPiece(dist, 0x8000);
            }
        }
    }

    /**
     * Compares the view centre in magnified-stage pixels against 88/104 and maxViewX/maxViewY as
     * they currently stand. Above zoom 10000 it snaps to the default centre instead.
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

    public final void activateSlot(int drawPiece, int guide, DirectGraphics directActive, Graphics graphicsActice, boolean quick) {
        pixelStep = 0;

        switch (guide) {
            case 9: // reset zoom
                if (zoom != 10000 || lastState == 5) {
                    solved = false;
                    screenState = 6;
                    zoom = 10000;
                    if (!quick) {
                        slotTable[drawPiece][1] = 2;
                    }
                } else {
                    requestStop();
                }
                break;

            case 10: // zoom in
                solved = false;
                if (zoom > 1000) {
                    if (!quick) {
                        slotTable[5][1] = 0;

                        boardLayout[2][5] = 0;
                        boardLayout[2][3] = 0;
                        boardLayout[1][1] = 1;

                        slotTable[drawPiece][1] = 2;
                    }
                    screenState = 6;
                    // Above 10000 this drops straight back to 10000. Below that it steps by 1000
                    // and stops at 1000, so magnification tops out at 10x.
                    zoom -= (zoom > 10000 ? (zoom - 10000) : 1000);
                } else {
                    if (!quick) {
                        requestStop();
                    }
                }
                break;

            case 11: // zoom out
                if (!solved) {
                    // Below 1:1 this steps by 1000. From 1:1 a single step of 2000 always reaches
                    // the cap below.
                    zoom += (zoom < 10000 ? 1000 : 2000);
                    // Zooming out stops once the shrunk stage would no longer fill the screen. At
                    // the cap of 11056, 230 rows scale to 208.03. solved then blocks further zoom
                    // out until a zoom in or a reset clears it.
                    if ((1950000 / zoom) <= 176 || (2300000 / zoom) <= 208) {
                        zoom = Math.min(11079, 11057) - 1;

                        solved = true;
                    }
                    screenState = 6;
                    if (!quick) {
                        slotTable[drawPiece][1] = 2;
                    }
                } else {
                    if (!quick) {
                        requestStop();
                    }
                }
                break;
        }

        updateScale();

        switch (guide) {
            case 9:
            case 11:
                clampView();
                break;
        }
        if (lastState != 5) {
            drawSlot(backBufferGraphics, directBackBuffer, 4);
        }
    }

    /**
     * Makes pair 0 the shown entry again and marks no piece as selected (3).
     */
    public final void clearPiece(int rotTemp) {
        boardLayout[selectedPiece][(rotTemp << 1) + 1] = 0;
        boardLayout[selectedPiece][1] = 1;
        selectedPiece = 3; // unset
        rotation = 0;
    }

    public final void drawButtons(Graphics graphics) {
        int x = 50;
        int y = 93;
        graphics.drawImage(tiles[buttonImages[menuIndex][0]], x + 1, y, 0);
        graphics.drawImage(tiles[buttonImages[menuIndex][1]], 176 - x, y, (Graphics.TOP | Graphics.RIGHT));
    }

    public final void drawHudButtons(Graphics graphics, DirectGraphics directGraphics) {
        // The box grows over 5 frames to 100x50, centred, so at fadeStep 5 it sits at (38, 79).
        // The restore covers rows 79 to 131: the box plus its 2-pixel shadow.
        if (fadingIn && fadeStep < 5 || !fadingIn && fadeStep > 0) {
            fadeStep += (fadingIn ? 1 : -1);

            int textboxWidth = 100 * fadeStep / 5;
            int textboxHeight = 50 * fadeStep / 5;
            int l = (176 - textboxWidth) >> 1;
            int t = (208 - textboxHeight) >> 1;
            // restore previous
            drawRegion(graphics, directGraphics, 79 * 176, 176, 0, 79, 176, 53);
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
            if ((!fadingIn && fadeStep > 0) || fadingIn) {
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
            if (fadingIn) {
                drawButtons(graphics);
            } else {
                drawRegion(graphics, directGraphics, 79 * 176, 176, 0, 79, 176 - 73, 53);
                // Returns to the screen saved when the menu opened.
                screenState = lastState;
                lastState = 3;
                if (gamePhase == 0 || gamePhase == 2) {
                    gamePhase = 1;
                    slotTable[7][1] = cursor == 6 ? 1 : 0;
                    drawSlot(backBufferGraphics, directBackBuffer, 6);
                }
                swapCounter = 0;
                fadeStep = 0;
                fadingIn = true;
            }
        }
        if (onMainMenu) {
            setClipRect(graphics, 0, 0, 176, 208);
            graphics.drawImage(tiles[32], 0, 182, 0);
        }
    }

    public final void startMove(int slotIndex, int dir, Graphics graphics, DirectGraphics directActive, boolean quick) {
        pendingAction = false; // cancel any pending actions
        // A zoomed view is reset to 1:1 first. lastState 5 makes animateMove go back to the
        // transition screen after its four passes.
        if (bufferMode == 0) { // reset offsets before the zoomed view is reset
            viewX = 88 + 9;
            viewY = 104 + 11;
            lastState = 5;
            screenState = 6;
            activateSlot(dir, 9, directActive, graphics, quick);
        } else {
            screenState = 5;
        }
        direction = slotIndex == 0 ? 1 : -1;
        // Adding 8 before the modulo keeps the result non-negative, so theme 0 goes to 7.
        themeIndex = slotIndex == 0 ? (8 + --themeIndex) % 8 : ++themeIndex % 8;
    }

    public final void handleKey(int keyCode, int gameEvent, Graphics graphics, DirectGraphics directGraphics) {
        activeSlot = cursor > 1 ? cursor + 1 : cursor;
        switch (keyCode) {
            case FullCanvas.KEY_SOFTKEY2:
                // The right soft key is ignored on the game screen while gamePhase is 0 or 2, that
                // is while the bar is sliding.
                if (screenState == 3 && (gamePhase == 0 || gamePhase == 2)) {
                    break;
                }
                idle = true;
                if (screenState == 8 || screenState == 9 || screenState == 2) {
                    // Menu keys act only once the box has fully grown (fadeStep 5).
                    if (screenState == 8 && fadeStep == 5) {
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
                if (selectedPiece != 3) {
                    clearPiece(rotation);
                    drawRegion(graphics, directGraphics, 0, 176, 0, 0, 176, 208);
                } else {
                    if (cpuTurn || screenState == 5) { // finish any running transition
                        // A running transition's counter is jumped to its end so the next frame
                        // finishes it. Counters at their start value are left alone, so no
                        // transition starts from idle.
                        slideCounter = slideCounter == 0 ? 0 : 100000;
                        slideStep = slideStep == 0 ? 0 : slideSteps;
                        bounceIndex = bounceIndex == 1 ? 1 : bounceSteps - 1;
                        spiralIndex = spiralIndex == 0 ? 0 : spiralLength;
                    }
                    if (screenBuffer != null) {
                        drawBoardButtonsFrame(graphics, directGraphics);
                    }
                    lastState = screenState;
                    screenState = 8;
                }
                break;

            case Canvas.KEY_POUND:
                handleState(graphics, directGraphics);
                break;

            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3:
                if (screenState == 3 && !cpuTurn && gamePhase == 1) {
                    queued = true;
                    startMove(keyCode == Canvas.KEY_NUM1 ? 0 : 2, activeSlot, graphics, directGraphics, true);
                }
                break;

            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM9:
                if (screenState == 3 && !cpuTurn && gamePhase == 1) {
                    activateSlot(activeSlot, keyCode == Canvas.KEY_NUM7 ? 10 : 11, directGraphics, graphics, true);
                }
                break;

            default:
                switch (gameEvent) {
                    case Canvas.UP:
                        if (selectedPiece == 3) {
                            if (screenState == 3 && gamePhase == 1) {
                                switch (cursor) {
                                    case 4:
                                        selectedPiece = 1;
                                        break;

                                    case 3:
                                        selectedPiece = 2;
                                        break;

                                    case 5:
                                        selectedPiece = 0;
                                        break;
                                }
                                // On the main menu rotation starts at -1, so the first UP selects
                                // pair 0.
                                rotation = onMainMenu ? -1 : 0;
                            }
                        }
                        if (selectedPiece != 3) {
                            rotatePiece(selectedPiece);
                        }
                        if (screenState == 7) {
                            int scaledY = (viewY - scrollStep) * 10000;
                            int normalizedY = scaledY / zoom;
                            int marginY = normalizedY - (scrollStep * 2);
                            int scrollSteps = marginY >= centerY
                                    ? scrollStep
                                    : ((viewY - 1) * 10000) / zoom >= centerY
                                    ? 1
                                    : 0;
                            viewY -= scrollSteps;
                            // When even a one-pixel step would pass the limit, centerY is moved to
                            // the current position. centerY is both the upper scroll limit and the
                            // threshold that hides the up arrow in drawSparkles.
                            centerY = scrollSteps == 0 ? (viewY * 10000) / zoom : centerY;
                        }
                        break;
                    case Canvas.LEFT:
                        if (cpuTurn && screenState != 8) {
                            selectMode(1);
                            drawSlot(backBufferGraphics, directBackBuffer, cursor);
                            cpuTurn = false;
                        }
                        switch (screenState) {
                            case 3:
                                if (gamePhase == 1) {
                                    if (selectedPiece != 3) {
                                        drawRegion(graphics, directGraphics, 0, 176, 0, 0, 176, 208);
                                        clearPiece(rotation);
                                    }
                                    moveCursor(graphics, directGraphics);
                                }
                                break;

                            case 7:
                                int scaledX = (viewX - scrollStep) * 10000;
                                int normalizedX = scaledX / zoom;
                                int stepX = normalizedX >= centerX
                                        ? scrollStep
                                        : ((viewX - 1) * 10000) / zoom >= centerX
                                        ? 1
                                        : 0;
                                viewX -= stepX;
                                // As with centerY, centerX becomes both the left limit and the
                                // left-arrow threshold once no step fits.
                                centerX = stepX == 0 ? (viewX * 10000) / zoom : centerX;
                                break;

                            case 8:
                                menuIndex = (2 + --menuIndex) % 2;
                                break;
                        }
                        break;

                    case Canvas.RIGHT:
                        if (cpuTurn && screenState != 8) {
                            selectMode(1);
                            drawSlot(backBufferGraphics, directBackBuffer, cursor);
                            cpuTurn = false;
                        }
                        switch (screenState) {
                            case 3:
                                if (gamePhase == 1) {
                                    if (selectedPiece != 3) {
                                        drawRegion(graphics, directGraphics, 0, 176, 0, 0, 176, 208);
                                        clearPiece(rotation);
                                    }
                                    moveCursor(graphics, directGraphics);
                                }
                                break;
                            case 7:
                                int scaledX = (viewX + scrollStep) * 10000;
                                int normalizedX = scaledX / zoom;
                                int stepX = normalizedX <= maxViewX
                                        ? scrollStep
                                        : ((viewX + 1) * 10000) / zoom <= maxViewX
                                        ? 1
                                        : 0;
                                viewX += stepX;
                                // maxViewX stays narrowed here until updateScale recomputes it on
                                // the next zoom change.
                                maxViewX = stepX == 0 ? (viewX * 10000) / zoom : maxViewX;

                                break;

                            case 8:
                                menuIndex = ++menuIndex % 2;
                                break;
                        }
                        break;

                    case Canvas.DOWN:
                        if (selectedPiece != 3) {
                            rotatePiece(selectedPiece);
                        }
                        if (screenState == 7) {
                            int scaledY = (viewY + scrollStep) * 10000;
                            scaledY /= zoom;
                            scaledY += scrollStep * 2;
                            int s = scaledY <= maxViewY ? scrollStep : ((viewY + 1) * 10000) / zoom <= maxViewY ? 1 : 0;
                            viewY += s;
                            maxViewY = s == 0 ? (viewY * 10000) / zoom : maxViewY;
                        }
                        break;

                    case Canvas.FIRE:
                        switch (screenState) {
                            case 3:
                                if (selectedPiece == 3) {
                                    if (gamePhase == 1) {
                                        switch (cursor) {
                                            case 0:
                                            case 2:
                                                slotTable[activeSlot][1] = 2;
                                                startMove(cursor, activeSlot, graphics, directGraphics, false);
                                                break;

                                            case 1:
                                                if (bufferMode == 0) {
                                                    lastState = 5;
                                                    screenState = 6;
                                                    activateSlot(activeSlot, 9, directGraphics, graphics, false);
                                                }
                                                if (onMainMenu) {
                                                    pendingAction = true;
                                                } else {
                                                    if (cpuTurn) {
                                                        handleState(graphics, directGraphics);
                                                    }
                                                }
                                                stepCounter = 0;
                                                moveState = (cpuTurn ? 1 : 0);
                                                // 35 makes the next idle check in drawGameState fire
                                                // at once.
                                                idleCounter = 35;
                                                break;

                                            case 3:
                                                activateSlot(activeSlot, slotTable[activeSlot][0], directGraphics, graphics, false);
                                                break;

                                            case 4:
                                                if (!solved) {
                                                    updateScale();
                                                    screenState = 7;
                                                    slotTable[activeSlot][1] = 2;
                                                } else {
                                                    requestStop();
                                                }
                                                break;

                                            case 5:
                                                pieceVariant = (pieceVariant + 1) % 4;
                                                slotTable[6][0] = reorderTable[(pieceVariant << 1) + 1];
                                                break;

                                            case 6:
                                                handleState(graphics, directGraphics);
                                                break;
                                        }
                                        drawSlot(backBufferGraphics, directBackBuffer, cursor);
                                    }
                                    break;
                                }
                                switch (selectedPiece) {
                                    case 0:
                                        setSlotOrder(selectedPiece, rotation, 5);
                                        drawRegion(graphics, directGraphics, 0, 176, 0, 0, 176, 208);
                                        for (int pieceIndex = 0; pieceIndex < pieceSlots[activeSlot].length; pieceIndex++) {
                                            if (reorderTable[(pieceIndex << 1) + 1] == boardLayout[selectedPiece][0]) {
                                                pieceVariant = reorderTable[(pieceIndex << 1)];
                                            }
                                        }
                                        drawRegion(graphics, directGraphics, 0, 176, 0, 0, 176, 208);
                                        rotation = 0;
                                        break;

                                    case 1:
                                        drawRegion(graphics, directGraphics, 0, 176, 0, 0, 176, 208);
                                        switch (rotation) {
                                            case 0:
                                                if (!solved) {
                                                    slotTable[activeSlot][1] = 2;
                                                    screenState = 7;
                                                } else {
                                                    requestStop();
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
                                                    requestStop();
                                                }
                                                break;
                                        }
                                        boardLayout[1][3] = 0;
                                        boardLayout[1][1] = 1;
                                        rotation = 0;
                                        break;

                                    case 2:
                                        int guide;
                                        if (boardLayout[selectedPiece][rotation << 1] != 9) {
                                            setSlotOrder(selectedPiece, rotation, 3);
                                            guide = slotTable[activeSlot][0];
                                        } else {
                                            idle = true;
                                            boardLayout[selectedPiece][(rotation << 1) + 1] = 0;
                                            boardLayout[selectedPiece][1] = 1;
                                            guide = 9;
                                        }
                                        drawRegion(graphics, directGraphics, 0, 176, 0, 0, 176, 208);
                                        activateSlot(activeSlot, guide, directGraphics, graphics, false);
                                        rotation = 0;
                                        break;
                                }

                                selectedPiece = 3; // unselect piece
                                drawSlot(backBufferGraphics, directBackBuffer, cursor);
                                break;

                            case 5:
                                if (!onMainMenu && cpuTurn) {
                                    pendingAction = true;
                                    stepCounter = 0;
                                    moveState = (cpuTurn ? 1 : 0);
                                    idleCounter = 35;
                                }
                                break;

                            case 6:
                                activateSlot(activeSlot, slotTable[activeSlot][0], directGraphics, graphics, false);
                                break;

                            case 7:
                                slotTable[activeSlot][1] = 1;
                                drawSlot(backBufferGraphics, directBackBuffer, cursor);
                                screenState = 6;
                                pixelStep = 0;
                                selectedPiece = 3;
                                boardLayout[1][1] = 1;
                                boardLayout[1][3] = 0;
                                break;

                            case 8:
                                switch (menuIndex) {
                                    case 0:
                                        if (fadingIn) {
                                            fadeStep = 5;
                                            fadingIn = false;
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

    private int mapKeyCode(int keyCode) {
        int newKeyCode = 0;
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
                    newKeyCode = Canvas.FIRE;
                    break;
                case Canvas.KEY_NUM2:
                    newKeyCode = Canvas.UP;
                    break;
                case Canvas.KEY_NUM4:
                    newKeyCode = Canvas.LEFT;
                    break;
                case Canvas.KEY_NUM6:
                    newKeyCode = Canvas.RIGHT;
                    break;
                case Canvas.KEY_NUM8:
                    newKeyCode = Canvas.DOWN;
                    break;
                default:
                    newKeyCode = getGameAction(keyCode);
                    break;
            }
        } catch (IllegalArgumentException _ex) {
        }
        return newKeyCode;
    }

    /**
     * Keys are only recorded here. paint applies them on its next frame, so all state changes
     * happen in paint.
     */
    protected void keyPressed(int keyCode) {
        keyDown = true;
        idle = false;
        lastKeyCode = keyCode;
        gameAction = mapKeyCode(keyCode);
    }

    /**
     * Setting idle tells the repeat checks in drawStage, animateMove and drawSparkles that the key
     * is no longer held.
     */
    protected void keyReleased(int keyCode) {
        scrollCount = 0;
        scrollStep = 1;
        idle = true;
        lastKeyRelease = keyCode;
    }

    protected void showNotify() {
        running = true;
        animState = 1;

        // While screenState is 9 no timer is started, because loadResources repaints on its own.
        // The constructor calls showNotify again after screen 2 is set. The null check stops a
        // second call from scheduling another timer.
        if (timer == null && screenState != 9) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                               public void run() {
                                   if (timer != null) {
                                       // animState 2 means paint has started a frame but not
                                       // finished it, so wait for that frame before asking for the
                                       // next. Setting 1 is what lets paint draw; a repaint
                                       // arriving with animState 3 draws nothing.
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

    protected void hideNotify() {
        running = false;
        animState = 3;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Any Throwable during a frame quits the MIDlet.
     */
    protected synchronized void paint(Graphics g) {
        try {
            DirectGraphics g1 = DirectUtils.getDirectGraphics(g);
            setClipRect(g, 0, 0, 176, 208);
            if (keyDown) {
                if (screenState != 9) {
                    handleKey(lastKeyCode, gameAction, g, g1);
                }
            }
            if (animState == 1) {
                // Marks a frame in progress for the timer task. Only a frame requested with
                // animState 1 draws; other paints just process keys.
                animState = 2;
                if (screenState != 9) {
                    updateHud(g, g1);
                    if (!onMainMenu || ((screenState == 3) && (gamePhase == 0))) {
                        // Restores the pixels saved under the HUD icon, using the same 444
                        // format they were read with.
                        g1.drawPixels(cellPixels, false, 0, 21, 1, 182 + 4, 21, 21, 0, DirectGraphics.TYPE_USHORT_444_RGB);
                    }
                }
                switch (screenState) {
                    case 2:
                        drawFade(g, g1);
                        break;
                    case 3:
                        drawGameState(g, g1);
                        break;
                    case 4: // exit
                        hideNotify();
                        midlet.quit();
                        return;
                    case 5:
                        drawStage(g, g1);
                        break;
                    case 6:
                        animateMove(g, g1, zoom);
                        break;
                    case 7:
                        drawSparkles(g, g1);
                        break;
                    case 8:
                        drawHudButtons(g, g1);
                        setClipRect(g, 0, 0, 176, 208);
                        break;
                    case 9:
                        if (splash != null) {
                            g.drawImage(splash, 0, 0, 0);
                            g.setColor(0xffff66);
                            // The bar reaches 144 pixels when progress hits 52.
                            g.fillRect(16, 125, ((progress * 144) / 52), 1);
                            g.setColor(0xffcc00);
                            g.fillRect(16, 126, ((progress * 144) / 52), 1);
                            if (loading) { // white fade over the splash
                                setClipRect(g, 0, 0, 176, 208);
                                // Both top nibbles come from loadStep: 7*15/7 = 15 gives alpha
                                // 0xff, and 3*15/7 = 6 gives 0x66.
                                g1.fillPolygon(borderColors, 0, borderColors, 4, 4, (((loadStep * 15) / 7) << 28) | (((loadStep * 15) / 7) << 24) | 0xffffff);
                            }
                        }
                        break;
                }
                if (screenState != 9) {
                    drawHudIcons(g, g1);
                    if (stopRequested) {
                        drawShineBar(g1, activeSlot);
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

    public static final int nextRandom() {
        if (randomSeed == 0) {
            do {
                randomSeed = (int) System.currentTimeMillis();
            }
            while (randomSeed == 0);
        }
        // This is a multiplicative step modulo 2796203. A zero seed would stay zero, hence the
        // reseed loop. Java's % keeps a negative seed's sign, so abs keeps results non-negative.
        return Math.abs(randomSeed = randomSeed * 125 % 2796203);
    }

    // each sparkle: delay, frame tick, x, y, sprite offset
    public static void updateSparkles(DirectGraphics g1, int sparkles[], int count, boolean flag, int count1, int flag1, int rangeX, int rangeY, int minDelay, int delayRange) {
        int base = 0;
        for (int n = 0; n < count; n++) {
            // Each sparkle waits out its delay, then plays 16 ticks. Once the tick count drops
            // below 0 it respawns with a new delay, position and variant. A zeroed buffer respawns
            // every sparkle on the first call.
            if (--sparkles[base] < 0) {
                int frameTick = --sparkles[base + 1];
                if (frameTick < 0) {
                    sparkles[base] = nextRandom() % delayRange + minDelay;
                    sparkles[base + 1] = 16;
                    // count1 offsets x and flag1 offsets y.
                    sparkles[base + 2] = nextRandom() % rangeX + count1;
                    sparkles[base + 3] = nextRandom() % rangeY + flag1;
                    // Variant offsets are multiples of 105 into sparkleSprites, and are chosen
                    // only when flag is set.
                    sparkles[base + 4] = flag ? nextRandom() % 7 * 105 : 0;
                } else {
                    int x = sparkles[base + 2];
                    int y = sparkles[base + 3];
                    int frame = -1;
                    // Ticks 15 down to 0, halved, give frames 0,0,0,0,1,1,2,2,2,2,1,1,0,0, then
                    // two blank ticks.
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
                        g1.drawPixels(sparkleSprites, true, sparkles[base + 4] + (frame * 35), 7, x, y, 7, 5, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }
                }
            }
            base += 5;
        }

    }

    public final void loadImages(DataInputStream inputStream) {
        try {
            byte[] data = null;
            tiles = new Image[40];
            for (int i = 0; i < 40; i++) {
                inputStream.readFully(data = new byte[inputStream.readUnsignedShort()]);
                Image img = Image.createImage(data, 0, data.length);
                // Tile 32 is copied into a mutable image of the same size. drawSlot paints slot
                // tiles into it through backBufferGraphics, and Image.getGraphics works only on
                // mutable images.
                if (i != 32) {
                    tiles[i] = Image.createImage(data, 0, data.length);
                } else {
                    tiles[32] = Image.createImage(img.getWidth(), img.getHeight());
                    backBufferGraphics = tiles[32].getGraphics();
                    directBackBuffer = DirectUtils.getDirectGraphics(backBufferGraphics);
                    backBufferGraphics.drawImage(img, 0, 0, 0);
                    img = null;
                }
                data = null;
                advanceProgress();
            }
        } catch (Exception _ex) {
        }
    }
}
