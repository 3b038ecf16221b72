/*
 * Runs the whole game on one canvas and thread: run steps a numeric screenState machine once per
 * frame and then repaints, and paint draws what that state shows. The key handlers only set held
 * flags, which the states read and mostly clear with clearKeys so that a press acts once. In play
 * (state 6) each frame scrolls, moves shots, tests shots and crows for hits, recycles bushes and
 * spawns new rows ahead. drawField then projects all of this between the pillar rows that
 * updateLayout places. Scores and a run count persist in a RecordStorage; the run count sends
 * later starts to a purchase screen.
 */
package unnamed;

import Container.GameMidlet;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameScreen extends Canvas implements Runnable {

    /**
     * Menu-style screens in paint draw only while this is true and then clear it; the state
     * machine sets it whenever such a screen changes. Play, loading, logo and title screens
     * repaint every frame regardless.
     */
    public boolean needsRedraw = true;

    public GameMidlet midlet = null;
    public Thread gameThread = null;
    public BitmapFont textRenderer = null;
    public PakReader resourceLoader = null;
    public RecordStorage recordStore = null;

    /**
     * Set by stop and by the quit choices; the loop in run ends at its next check once this is
     * true.
     */
    public boolean finished = false;

    /**
     * Shared by randomInt; the constructor seeds it again from the clock.
     */
    public static Random random = new Random(System.currentTimeMillis());

    /**
     * Eight bushes, kept sorted farthest first by sortBushes so nearer ones are painted over
     * farther ones.
     */
    public Bush[] bushes = new Bush[8];
    /**
     * Fixed pools in which null slots are free. A new batch of rows fills the first free slots.
     * Objects that have fallen behind scrollDistance are cleared only when a batch is spawned.
     */
    public Shot[] shots = new Shot[80];
    public Crow[] crows = new Crow[50];

    /**
     * Player sub-state during play: 0 running, 1 jumping, 2 and 3 moving one lane left or right, 4
     * hit. Jump and lane input are accepted only in 0 (or 5), and shots can hit only in 0.
     */
    public int gameState = 0;
    /**
     * A shot hit adds one and a crow hit takes one off, never below zero. Above 3, the hit
     * animation ends the run.
     */
    public int hitCount = 0;
    /**
     * Distance travelled this run. The score is 50 * scrollDistance / trackLength, so 12345 with
     * trackLength 1000 scores 617.
     */
    public int scrollDistance = 0;
    /**
     * Frame counter of the current gameState, restarted at each change; advanceTime and drawPlayer
     * read it as the animation frame.
     */
    public int stateTimer = 0;
    /**
     * Added to scrollDistance each frame. resetLevel puts it back to 20, and spawning raises it to
     * 20 + shotSpawnCount / 5 while it is below 100. It is static and read by every Shot and Crow
     * hit test.
     */
    public static int scrollSpeed = 20;
    /**
     * How far a shot moves back per frame (tripled near the player), and how far shotSpawnDist
     * moves back on each play frame.
     */
    public static int shotStep = 5;

    /**
     * Length of one segment between pillar rows. phase = scrollDistance % trackLength places the
     * view inside the segment, and most projections divide by this value.
     */
    public int trackLength = 1000;
    /**
     * Height of the far pillar row above the player's baseline horizonY, before sway is
     * subtracted.
     */
    public int rise = 120;
    public int horizonY = 170;

    /**
     * Player's lane, 0 to 3. laneX holds each lane's screen x at the player row and also anchors
     * the near ends of the drawn wires.
     */
    public int laneIndex = 1;
    public int[] laneX = {15, 49, 83, 118};

    /**
     * Vertical bob that is 0 at the segment ends and peaks at 10 midway: 40 * 500 * 500 / 1000000
     * with trackLength 1000. The background, the bushes and both pillar rows are shifted up by it.
     */
    public int sway = 0;

    /**
     * The two draw distances are scratch values of drawField. The spawn distances are where the
     * next shot and crow rows go, and the counts step the ten-row cycles of both.
     */
    public int crowDrawDist = 0;
    public int shotDrawDist = 0;
    public int shotSpawnDist = 0;
    public int shotSpawnCount = 0;

    public int crowSpawnDist = 0;
    public int crowSpawnCount = 0;

    /**
     * Screen y and size of the next pillar row, which moves from the far row toward the player as
     * phase rises. The four edges sit at ±1/2 and ±1/6 of pillarSize around x 66, the centre of
     * the 132-pixel screen, and mark where the four wires meet that row.
     */
    public int groundY = 0;
    public int pillarSize = 0;
    public int edgeA;
    public int edgeB;
    public int edgeC;
    public int edgeD;

    /**
     * Far-end counterparts of groundY, pillarSize and the edges, also recomputed by updateLayout.
     */
    public int baseY = 0;
    public int farPillarSize = 0;
    public int farEdgeA;
    public int farEdgeB;
    public int farEdgeC;
    public int farEdgeD;

    /**
     * Scratch values of drawField, set by each of its loops before they are read. prevLeft and
     * prevRight carry the previous point so that consecutive drawLine calls join into one curve.
     */
    public int slope;
    public int span;
    public int bulge;
    public int prevLeft;
    public int prevRight;
    public int prevLeftY;
    public int prevRightY;
    public int dx;
    public int dy;
    public int pointY;
    public int pointY2;

    /**
     * Scratch frame number written by drawField and by the draw methods of Bush, Crow and Shot.
     * Each writer reads it back at once, so nothing relies on an earlier value.
     */
    public int frameIndex;

    /**
     * Indexed by row kind 0 to 4: each entry lists lane masks with that many lanes set.
     */
    public boolean[][][] patterns = new boolean[][][]{
        {{false, false, false, false}},
        {{true, false, false, false}, {false, true, false, false}, {false, false, true, false}, {false, false, false, true}},
        {{true, true, false, false}, {true, false, true, false}, {true, false, false, true}, {false, true, true, false}, {false, true, false, true}, {false, false, true, true}},
        {{true, true, true, false}, {true, true, false, true}, {true, false, true, true}, {false, true, true, true}},
        {{true, true, true, true}}
    };

    public static Image logoImage = null;
    public static Image titleImage = null;
    public static Image menuBackground = null;
    public static Image menuFrame = null;
    public static Image arrowImage = null;
    /**
     * sprites holds the 46 images of the images pak and pillarImages the 37 images of the pillar
     * pak, both in pak order. A slot whose image fails to load is left as it was.
     */
    public Image[] sprites = new Image[46];
    public Image[] pillarImages = new Image[37];

    /**
     * Per-frame placement of the pillar images, indexed by pillar frame 0 to 6. sideOffset has
     * five entries because its image is drawn only for frames below 5.
     */
    public static final int[] pillarOffsetX = {3, 5, 6, 7, 7, 8, 9};
    public static final int[] pillarDropY = {2, 2, 2, 3, 4, 5, 5};
    public static final int[] sideOffset = {8, 10, 11, 13, 17};
    public static final int[] centerOffsetY = {16, 18, 20, 25, 30, 37, 44};

    /**
     * Current screen: 1 logo load, 2 logo, 3 title, 41 menu load, 5 menu, 7 credits, 8 records, 9
     * help, 51 purchase text, 52 SMS send, 53 and 54 sent or failed, 61 level load, 6 play, 62
     * pause, 63 game over, 64 name entry; 10 quits.
     */
    public int screenState = 1;
    public int menuIndex = 0;
    /**
     * Text tables filled by loadTexts in file order. Their lengths fix how many lines each section
     * reads.
     */
    public static String[] menuItems = new String[6];
    public int pauseIndex = 0;
    public String[] pauseMenuItems = new String[3];
    public static String[] helpLines = new String[10];
    public static String[] creditLines = new String[20];
    public String gameOverText = "";
    public String highScoreText = "";
    public String recordText = "";
    public String scoreText = "";
    public String nameAlphabet = "";

    /**
     * Held flags set by keyPressed and cleared by keyReleased or clearKeys; run reads them once
     * per frame.
     */
    public boolean backKeyHeld = false;
    public boolean upKeyHeld = false;
    public boolean downKeyHeld = false;
    public boolean rightKeyHeld = false;
    public boolean leftKeyHeld = false;
    public boolean fireKeyHeld = false;
    public boolean helpKeyHeld = false;

    /**
     * Byte count found by the first pass of loadTexts, used to size the buffer of the second pass.
     */
    public int fileLength = 0;
    public DataInputStream textStream = null;
    public int lineIndex = 0;

    /**
     * Holds the bytes of the current pak entry between readNext and Image.createImage. loadedCount
     * drives the progress bar of the level load.
     */
    public byte[] pakBuffer = null;
    public int loadedCount = 0;

    /**
     * A frame runs once nowMillis reaches nextFrameMillis, which is then set frameDelay (62 ms,
     * about 16 frames a second) ahead. stateFrames counts the frames of the logo and title
     * screens.
     */
    public long nowMillis = 0L;
    public long nextFrameMillis = 0L;
    public long frameDelay = 62L;
    public long sleepMillis = 0L;
    public long stateFrames = 0L;

    /**
     * nameCursor indexes nameAlphabet and nameIndex picks one of the five nameChars. nameText is
     * the five chars joined, and it is what gets saved into the table.
     */
    public int nameCursor;
    public int nameIndex = 0;
    public String nameText;
    public char nameChar;
    public char[] nameChars = {'\u0410', '\u0410', '\u0410', '\u0410', '\u0410'};
    /**
     * Table slot the finished run earned, or -1; set in state 63 and used in state 64.
     */
    public int newRecordSlot = -1;
    /**
     * Cycles from 0 to 11; blinkTimer / 2 picks one of six 7-pixel arrow frames.
     */
    public int blinkTimer = 0;

    /**
     * Five-entry table kept highest first, loaded from and saved to records 2 + 2i (name) and 3 +
     * 2i (score).
     */
    public String[] highScoreNames = new String[5];
    public int[] highScores = new int[5];
    /**
     * First credit line shown, kept between 0 and creditLines.length - 5.
     */
    public int creditScroll = 0;
    public static String smsCode;
    public static String shortNumber;
    public static String demoMessage;
    /**
     * Selected button on the purchase screen: true for buy, false for menu.
     */
    public boolean buyChosen = false;
    /**
     * Started runs, capped at 4 and kept in record 1. Once it reaches 4, the start menu item and
     * the end of name entry both lead to the purchase screen. A game over without a record
     * restarts play regardless.
     */
    public int runCount = 0;
    /**
     * Vertical offset of the purchase text: 0 at the top, negative when scrolled down.
     */
    public int demoScroll;

    /**
     * ARGB overlay rows for the logo (120 x 54 = 6480) and the title (112 x 101 = 11312). The
     * alpha values set how dark each overlay is.
     */
    public int[] logoPixels = new int[6480];
    public int logoAlpha = 255;
    public int[] titlePixels = new int[11312];
    public int titleAlpha = 255;

    /**
     * Reads the purchase properties, loads or creates the stored table and loads the font. The
     * game thread is started only by start.
     */
    public GameScreen(GameMidlet midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;

        // Short-Number is the number the purchase SMS goes to and Code is its text. Both must be
        // set for demoMessage to be built.
        shortNumber = this.midlet.getAppProperty("Short-Number");
        smsCode = this.midlet.getAppProperty("Code");

        // demoMessage stays null when either property is missing.
        if ((shortNumber != null) && (smsCode != null)) {
            demoMessage = new StringBuffer().append("Демо версия! \n Для того чтобы купить полную версию игры отправьте СМС c кодом ").append(smsCode).append(" на номер ").append(shortNumber).append("\n Стоимость игры 150 руб. + НДС").toString();
        }

        random.setSeed(System.currentTimeMillis());

        resourceLoader = new PakReader();
        textRenderer = new BitmapFont();
        recordStore = new RecordStorage("I_volt_demo_");

        // An empty store is filled in the order the else branch reads it back: the run count
        // first, then a name and a score for each of the five entries.
        if (recordStore.getRecordCount() == 0) {
            runCount = 0;
            recordStore.addInt(runCount);
            for (int index = 0; index < 5; index++) {
                recordStore.addString("---");
                recordStore.addInt(0);
                highScoreNames[index] = "---";
                highScores[index] = 0;
            }
        } else {
            runCount = recordStore.readInt(1);

            System.out.println(new StringBuffer().append("num_run = ").append(runCount).toString());
            for (int index = 0; index < 5; index++) {
                highScoreNames[index] = recordStore.readString(2 * index + 2);
                highScores[index] = recordStore.readInt(2 * index + 3);
            }
        }
        try {
            // A font failure is printed and construction continues without it. On success, later
            // text uses font 0 with colour 0xFFFFFFFF.
            textRenderer.load("/Res/fonts/font_small_yellow.ini", Image.createImage("/Res/fonts/font_small_yellow.png"), 0, getClass());
            textRenderer.selectFont(0);
            textRenderer.setColor(0xFFFFFFFF);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Load font: ").append(e).toString());
        }
    }

    /**
     * Frame loop of the game thread. An exception that escapes a frame is printed and ends the
     * loop, so the game stops updating.
     */
    public final void run() {
        try {
            while (!finished) {
                nowMillis = System.currentTimeMillis();
                if (nowMillis >= nextFrameMillis) {
                    nextFrameMillis = nowMillis + frameDelay;
                    // One step of the screen state machine per frame
                    switch (screenState) {
                        // Loads the logo and title images, then moves on even if loading failed.
                        case 1:
                            try {
                                resourceLoader.open("/Res/logo.pak", (byte) 26, getClass());
                                pakBuffer = resourceLoader.readNext();
                                logoImage = Image.createImage(pakBuffer, 0, pakBuffer.length);
                                pakBuffer = resourceLoader.readNext();
                                titleImage = Image.createImage(pakBuffer, 0, pakBuffer.length);
                                pakBuffer = null;
                                resourceLoader.close();
                                System.gc();
                            } catch (Exception ex) {
                                System.out.println(new StringBuffer().append("Load logo: ").append(ex).toString());
                            }
                            screenState = 2;
                            break;
                        case 2:
                            stateFrames += 1L;
                            // Leaves after 80 frames (about five seconds at 62 ms) or on fire.
                            // logoPixels is dropped because only state 2 draws with it.
                            if ((stateFrames >= 80L) || (fireKeyHeld)) {
                                stateFrames = 0L;
                                screenState = 3;
                                logoPixels = null;
                                System.gc();
                                fireKeyHeld = false;
                                clearKeys();
                            }
                            break;
                        case 3:
                            stateFrames += 1L;
                            // The title screen leads to the menu load in state 41.
                            if ((stateFrames >= 80L) || (fireKeyHeld)) {
                                stateFrames = 0L;
                                screenState = 41;
                                System.gc();
                                fireKeyHeld = false;
                                clearKeys();
                            }
                            break;
                        case 5:
                            // Up and down move the selection with wrap-around; clearKeys at the
                            // end makes each press move it once.
                            if (upKeyHeld) {
                                needsRedraw = true;
                                menuIndex -= 1;
                            }
                            if (downKeyHeld) {
                                menuIndex += 1;
                                needsRedraw = true;
                            }
                            if (menuIndex >= menuItems.length) {
                                menuIndex = 0;
                            }
                            if (menuIndex < 0) {
                                menuIndex = menuItems.length - 1;
                            }
                            // Start runs resetLevel first, which counts the run. From a fresh
                            // store the first three starts load the level. The fourth, with
                            // runCount now 4, opens the purchase screen instead.
                            if (fireKeyHeld) {
                                needsRedraw = true;
                                switch (menuIndex) {
                                    case 0:
                                        resetLevel();
                                        if (runCount < 4) {
                                            screenState = 61;
                                        } else {
                                            screenState = 51;
                                        }
                                        break;
                                    case 1:
                                        screenState = 51;
                                        break;
                                    case 2:
                                        creditScroll = 0;
                                        screenState = 7;
                                        break;
                                    case 3:
                                        screenState = 8;
                                        break;
                                    case 4:
                                        screenState = 9;
                                        break;
                                    case 5:
                                        finished = true;
                                        midlet.quit();
                                        break;
                                }
                            }
                            clearKeys();
                            break;
                        case 7:
                            // Fire returns to the menu; up and down scroll one line per press
                            // within 0 to creditLines.length - 5.
                            if (fireKeyHeld) {
                                needsRedraw = true;
                                screenState = 5;
                                clearKeys();
                            }
                            if (upKeyHeld) {
                                needsRedraw = true;
                                creditScroll -= 1;
                                if (creditScroll < 0) {
                                    creditScroll = 0;
                                }
                                clearKeys();
                            }
                            if (downKeyHeld) {
                                needsRedraw = true;
                                creditScroll += 1;
                                if (creditScroll > creditLines.length - 5) {
                                    creditScroll = (creditLines.length - 5);
                                }
                                clearKeys();
                            }
                            break;
                        case 8:
                        case 9:
                            if (fireKeyHeld) {
                                needsRedraw = true;
                                screenState = 5;
                                clearKeys();
                            }
                            break;
                        case 10:
                            midlet.quit();
                            break;
                        case 41:
                            // Frees the earlier images and sprites before loading the menu
                            // background, frame and arrow. On failure the state stays 41 and the
                            // load is tried again next frame. A successful load goes to the
                            // purchase screen 51, not to the menu.
                            logoImage = null;
                            titleImage = null;
                            menuBackground = null;
                            for (int index = 0; index < sprites.length; index++) {
                                sprites[index] = null;
                            }
                            System.gc();
                            try {
                                resourceLoader.open("/Res/Siemens_132x176/menu_Siemens_132x176.pak", (byte) 26, getClass());
                                pakBuffer = resourceLoader.readNext();
                                menuBackground = Image.createImage(pakBuffer, 0, pakBuffer.length);
                                pakBuffer = resourceLoader.readNext();
                                menuFrame = Image.createImage(pakBuffer, 0, pakBuffer.length);
                                pakBuffer = resourceLoader.readNext();
                                arrowImage = Image.createImage(pakBuffer, 0, pakBuffer.length);
                                pakBuffer = null;
                                resourceLoader.close();
                                System.gc();
                                screenState = 51;
                            } catch (Exception ex) {
                                System.out.println(new StringBuffer().append("Load menu: ").append(ex).toString());
                            }
                            break;
                        case 51:
                            // Left or right toggles the selected button.
                            if ((leftKeyHeld) || (rightKeyHeld)) {
                                needsRedraw = true;
                                buyChosen = !buyChosen;
                                clearKeys();
                            }
                            // Down scrolls a quarter line per frame while held, as long as
                            // demoScroll is above -(3 + lines) * lineHeight + 140. With lineHeight
                            // 12 and ten lines that limit is -16, so scrolling in steps of 3 stops
                            // at -18.
                            if (downKeyHeld && (demoScroll > -(3 + textRenderer.countLines(demoMessage)) * textRenderer.getLineHeight() + 140)) {
                                demoScroll -= textRenderer.getLineHeight() / 4;
                                needsRedraw = true;
                            }
                            // Up scrolls back toward the top, never above 0.
                            if (upKeyHeld) {
                                demoScroll += textRenderer.getLineHeight() / 4;
                                if (demoScroll > 0) {
                                    demoScroll = 0;
                                }
                                needsRedraw = true;
                            }
                            // Fire sends the SMS when buy is selected and otherwise returns to the
                            // menu.
                            if (fireKeyHeld) {
                                screenState = (buyChosen ? 52 : 5);
                                needsRedraw = true;
                                clearKeys();
                            }
                            break;
                        case 52:
                            MessageConnection connection = null;
                            try {
                                needsRedraw = true;
                                // Sends the text from the Code property to the number from the
                                // Short-Number property. Any failure, including missing values,
                                // ends in state 54 and closes the connection if it was opened.
                                connection = (MessageConnection) Connector.open(new StringBuffer().append("sms://").append(shortNumber).toString());
                                TextMessage textMessage = (TextMessage) connection.newMessage("text");
                                textMessage.setPayloadText(smsCode);
                                connection.send(textMessage);
                                connection.close();
                                screenState = 53;
                            } catch (Exception ex) {
                                System.out.println(new StringBuffer().append("send SMS: ").append(ex).toString());
                                screenState = 54;
                                try {
                                    if (connection != null) {
                                        connection.close();
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                            break;
                        case 53:
                        case 54:
                            // Fire returns from either result screen to the menu.
                            if (fireKeyHeld) {
                                screenState = 5;
                                needsRedraw = true;
                                clearKeys();
                            }
                            break;
                        case 61:
                            // Drops the menu images, then loads all pillar images and sprites,
                            // repainting after each so that the progress bar in paint advances. A
                            // failed image is skipped and not counted. The level starts in state 6
                            // with whatever loaded.
                            menuBackground = null;
                            menuFrame = null;
                            loadedCount = 0;
                            try {
                                resourceLoader.open("/Res/Siemens_132x176/stolby_Siemens_132x176.pak", (byte) 26, getClass());
                                for (int index = 0; index < pillarImages.length; index++) {
                                    try {
                                        pakBuffer = resourceLoader.readNext();
                                        pillarImages[index] = Image.createImage(pakBuffer, 0, pakBuffer.length);
                                        loadedCount += 1;
                                        repaint();
                                        serviceRepaints();
                                    } catch (Exception ignored) {
                                    }
                                }
                                pakBuffer = null;
                                resourceLoader.close();
                                try {
                                    // The sprite pak is loaded after the pillars. Together they
                                    // make 37 + 46 = 83 images.
                                    resourceLoader.open("/Res/Siemens_132x176/images_Siemens_132x176.pak", (byte) 26, getClass());
                                    for (int index = 0; index < sprites.length; index++) {
                                        try {
                                            pakBuffer = resourceLoader.readNext();
                                            sprites[index] = Image.createImage(pakBuffer, 0, pakBuffer.length);
                                            loadedCount += 1;
                                            repaint();
                                            serviceRepaints();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                                System.gc();
                                pakBuffer = null;
                                resourceLoader.close();
                                System.gc();
                            } catch (Exception ex) {
                                System.out.println(new StringBuffer().append("Load images: ").append(ex).toString());
                            }
                            screenState = 6;
                            break;
                        case 6:
                            // Back switches to the pause screen, yet the simulation below still
                            // runs for this frame unless help is also held.
                            if (backKeyHeld) {
                                needsRedraw = true;
                                screenState = 62;
                                clearKeys();
                            }
                            // This break leaves the switch with the frame unsimulated; state 63 is
                            // the game over screen, whose fire finds the record slot.
                            if (helpKeyHeld) {
                                screenState = 63;
                                needsRedraw = true;
                                break;
                            } else {
                                // Order matters. Scroll and timers advance first and shots move,
                                // then hits are tested against the new scrollDistance. Input is
                                // read last, so a new jump or lane move is drawn with stateTimer
                                // 0.
                                advanceTime();
                                for (int index = 0; index < shots.length; index++) {
                                    if (shots[index] != null) {
                                        shots[index].advance();
                                    }
                                }
                                // shotSpawnDist is where the next shot row spawns. It moves back
                                // each frame as the shots do, so new rows stay in step with the
                                // ones already placed.
                                shotSpawnDist -= shotStep;
                                // Shots hit only while the player runs straight (gameState 0), so
                                // a jump or lane move passes over them. Each shot that hits in the
                                // same frame adds one to hitCount.
                                if (gameState == 0) {
                                    for (int index = 0; index < shots.length; index++) {
                                        if ((shots[index] != null) && (shots[index].isHit())) {
                                            gameState = 4;
                                            stateTimer = 0;
                                            hitCount += 1;
                                        }
                                    }
                                }
                                // Crows are picked up in any player state and take a hit away,
                                // with hitCount floored at 0.
                                for (int index = 0; index < crows.length; index++) {
                                    if ((crows[index] != null) && (crows[index].isHit())) {
                                        hitCount -= 1;
                                        if (hitCount < 0) {
                                            hitCount = 0;
                                        }
                                        crows[index].setState(1);
                                    }
                                }
                                // Jump, left and right start only from gameState 0 or 5. The lane
                                // bounds keep the finished move inside lanes 0 to 3.
                                if (((upKeyHeld) || (fireKeyHeld)) && ((gameState == 0) || (gameState == 5))) {
                                    stateTimer = 0;
                                    gameState = 1;
                                    clearKeys();
                                }
                                if ((leftKeyHeld) && (laneIndex > 0) && ((gameState == 0) || (gameState == 5))) {
                                    gameState = 2;
                                    stateTimer = 0;
                                    clearKeys();
                                }
                                if ((rightKeyHeld) && (laneIndex < 3) && ((gameState == 0) || (gameState == 5))) {
                                    gameState = 3;
                                    stateTimer = 0;
                                    clearKeys();
                                }
                                // Layout is recomputed from the new scrollDistance before bushes
                                // and paint use it. Only play recomputes it, so pause and name
                                // entry draw the last layout.
                                updateLayout();
                                for (int index = 0; index < bushes.length; index++) {
                                    // A passed bush jumps 1.5 track lengths ahead on its own side
                                    // with a new x and kind. With trackLength 1000, a bush at 900
                                    // passed at scrollDistance 920 moves to 2400. The array is
                                    // re-sorted so the draw order stays farthest first.
                                    if (bushes[index].distance < scrollDistance) {
                                        if (bushes[index].baseX < 66) {
                                            bushes[index].baseX = (30 + randomInt(20));
                                        } else {
                                            bushes[index].baseX = (126 + randomInt(20));
                                        }
                                        bushes[index].distance += 3 * trackLength / 2;
                                        bushes[index].kind = randomInt(2);
                                        sortBushes();
                                    }
                                }
                                // Spawning starts when the next row point is less than 1.5 track
                                // lengths ahead and fills rows until it is 3.5 ahead. Passed shots
                                // are cleared first to free their slots.
                                if (shotSpawnDist - scrollDistance < 3 * trackLength / 2) {
                                    for (int index = 0; index < shots.length; index++) {
                                        if ((shots[index] != null) && (shots[index].shotX < scrollDistance)) {
                                            shots[index] = null;
                                        }
                                    }
                                    // Row spacing for the whole batch, taken from the place in the
                                    // ten-row cycle when the batch starts. With trackLength 1000
                                    // it is 500 at places 0 and 1, 333 at 2 and 3, 250 at 4 and 5,
                                    // 200 at 6 and 7, and 166 at 8 and 9.
                                    int spawnStep = trackLength / (2 + 5 * (shotSpawnCount % 10) / 10);
                                    int kind = 0;
                                    int crowSlot = 0;
                                    // shotSlot carries over between lanes and rows of a batch, so
                                    // each search resumes where the last one stopped. A lane that
                                    // finds no free slot gets no shot.
                                    int shotSlot = 0;
                                    while (shotSpawnDist - scrollDistance < 7 * trackLength / 2) {
                                        // The roll picks how many lanes the row blocks (0 to 4),
                                        // with odds set by the row's place in the ten-row cycle.
                                        // Three-lane rows appear only at places 7 to 9 and
                                        // four-lane rows at 8 and 9. At place 8, roll 3 gives 4
                                        // lanes, 10 gives 3, 30 gives 2, 60 gives 1 and 90 gives
                                        // none.
                                        int roll = randomInt(100);
                                        switch (shotSpawnCount % 10) {
                                            case 0:
                                                if (roll < 40) {
                                                    kind = 1;
                                                } else {
                                                    kind = 0;
                                                }
                                                break;
                                            case 1:
                                                if (roll < 40) {
                                                    kind = 1;
                                                } else if (roll < 60) {
                                                    kind = 2;
                                                } else {
                                                    kind = 0;
                                                }
                                                break;
                                            case 2:
                                                if (roll < 40) {
                                                    kind = 2;
                                                } else if (roll < 85) {
                                                    kind = 1;
                                                } else {
                                                    kind = 0;
                                                }
                                                break;
                                            case 3:
                                                if (roll < 50) {
                                                    kind = 2;
                                                } else if (roll < 85) {
                                                    kind = 1;
                                                } else {
                                                    kind = 0;
                                                }
                                                break;
                                            case 4:
                                                if (roll < 40) {
                                                    kind = 2;
                                                } else if (roll < 85) {
                                                    kind = 1;
                                                } else {
                                                    kind = 0;
                                                }
                                                break;
                                            case 5:
                                                if (roll < 30) {
                                                    kind = 2;
                                                } else if (roll < 85) {
                                                    kind = 1;
                                                } else {
                                                    kind = 0;
                                                }
                                                break;
                                            case 6:
                                                if (roll < 40) {
                                                    kind = 2;
                                                } else if (roll < 85) {
                                                    kind = 1;
                                                } else {
                                                    kind = 0;
                                                }
                                                break;
                                            case 7:
                                                if (roll < 30) {
                                                    kind = 3;
                                                } else if (roll < 50) {
                                                    kind = 2;
                                                } else if (roll < 85) {
                                                    kind = 1;
                                                } else {
                                                    kind = 0;
                                                }
                                                break;
                                            case 8:
                                                if (roll < 5) {
                                                    kind = 4;
                                                } else if (roll < 15) {
                                                    kind = 3;
                                                } else if (roll < 45) {
                                                    kind = 2;
                                                } else if (roll < 85) {
                                                    kind = 1;
                                                } else {
                                                    kind = 0;
                                                }
                                                break;
                                            case 9:
                                                if (roll < 10) {
                                                    kind = 4;
                                                } else if (roll < 25) {
                                                    kind = 3;
                                                } else if (roll < 55) {
                                                    kind = 2;
                                                } else if (roll < 85) {
                                                    kind = 1;
                                                } else {
                                                    kind = 0;
                                                }
                                                break;
                                        }
                                        // A random lane mask with that many lanes set; each set
                                        // lane gets a shot one spawnStep past the current spawn
                                        // point.
                                        int variant = randomInt(patterns[kind].length);
                                        for (int lane = 0; lane < 4; lane++) {
                                            if (patterns[kind][variant][lane]) {
                                                for (; shotSlot < shots.length; shotSlot++) {
                                                    if (shots[shotSlot] == null) {
                                                        shots[shotSlot] = new Shot(this, lane, shotSpawnDist + spawnStep);
                                                        break;
                                                    } else if (shotSlot == shots.length - 1) {
                                                        System.out.println("        Slot ne naiden !!!!!!!!!");
                                                    }
                                                }
                                            }
                                        }
                                        // Advances the spawn point and the cycle place; every ten
                                        // rows the spacing and the odds start over.
                                        shotSpawnDist += spawnStep;
                                        shotSpawnCount += 1;
                                    }
                                    // The speed follows the rows spawned so far: 100 rows give 20
                                    // + 100 / 5 = 40. It is updated only while it is still below
                                    // 100.
                                    if (scrollSpeed < 100) {
                                        scrollSpeed = 20 + shotSpawnCount / 5;
                                    }
                                }
                                // Crow rows follow the same scheme with their own counter. They
                                // are spaced trackLength / (2 + 6 * place / 10) and filled to 2.5
                                // track lengths ahead.
                                if (crowSpawnDist - scrollDistance < 3 * trackLength / 2) {
                                    for (int index = 0; index < crows.length; index++) {
                                        if ((crows[index] != null) && (crows[index].crowX < scrollDistance)) {
                                            crows[index] = null;
                                        }
                                    }
                                    int spawnStep = trackLength / (2 + 6 * (crowSpawnCount % 10) / 10);
                                    int kind = 0;
                                    int crowSlot = 0;
                                    while (crowSpawnDist - scrollDistance < 5 * trackLength / 2) {
                                        int roll = randomInt(100);
                                        switch (crowSpawnCount % 10) {
                                            case 0:
                                                if (roll < 40) {
                                                    kind = 1;
                                                }
                                                else {
                                                    kind = 0;
                                                }
                                                break;
                                            case 1:
                                                if (roll < 40) {
                                                    kind = 1;
                                                }
                                                else if (roll < 60) {
                                                    kind = 2;
                                                }
                                                else {
                                                    kind = 0;
                                                }
                                                break;
                                            case 2:
                                                if (roll < 40) {
                                                    kind = 2;
                                                }
                                                else if (roll < 85) {
                                                    kind = 1;
                                                } else {
                                                    kind = 0;
                                                }
                                                break;
                                            case 3:
                                                if (roll < 50) {
                                                    kind = 2;
                                                }
                                                else if (roll < 85) {
                                                    kind = 1;
                                                } else {
                                                    kind = 0;
                                                }
                                                break;
                                            case 4:
                                                if (roll < 40) {
                                                    kind = 2;
                                                }
                                                else if (roll < 85) {
                                                    kind = 1;
                                                } else {
                                                    kind = 0;
                                                }
                                                break;
                                            case 5:
                                                if (roll < 30) {
                                                    kind = 2;
                                                }
                                                else if (roll < 85) {
                                                    kind = 1;
                                                } else {
                                                    kind = 0;
                                                }
                                                break;
                                            case 6:
                                                if (roll < 40) {
                                                    kind = 2;
                                                }
                                                else if (roll < 85) {
                                                    kind = 1;
                                                } else {
                                                    kind = 0;
                                                }
                                                break;
                                            case 7:
                                                if (roll < 30) {
                                                    kind = 3;
                                                }
                                                else if (roll < 50) {
                                                    kind = 2;
                                                }
                                                else if (roll < 85) {
                                                    kind = 1;
                                                }
                                                else {
                                                    kind = 0;
                                                }
                                                break;
                                            case 8:
                                                if (roll < 5) {
                                                    kind = 4;
                                                }
                                                else if (roll < 15) {
                                                    kind = 3;
                                                }
                                                else if (roll < 45) {
                                                    kind = 2;
                                                }
                                                else if (roll < 85) {
                                                    kind = 1;
                                                }
                                                else {
                                                    kind = 0;
                                                }
                                                break;
                                            case 9:
                                                if (roll < 10) {
                                                    kind = 4;
                                                }
                                                else if (roll < 25) {
                                                    kind = 3;
                                                }
                                                else if (roll < 55) {
                                                    kind = 2;
                                                }
                                                else if (roll < 85) {
                                                    kind = 1;
                                                }
                                                else {
                                                    kind = 0;
                                                }
                                                break;
                                        }
                                        // Scales the lane count by 3/4, so 4 becomes 3, 3 becomes
                                        // 2, 2 becomes 1, and a one-lane roll gives an empty row.
                                        // Crow rows therefore block at most three lanes.
                                        kind = kind * 3 / 4;

                                        int variant = randomInt(patterns[kind].length);
                                        for (int lane = 0; lane < 4; lane++) {
                                            if (patterns[kind][variant][lane]) {
                                                for (; crowSlot < crows.length; crowSlot++) {
                                                    if (crows[crowSlot] == null) {
                                                        // Nothing here moves a crow afterwards; it waits at
                                                        // crowX until the scroll reaches it.
                                                        crows[crowSlot] = new Crow(this, crowSpawnDist + spawnStep, lane);
                                                        break;
                                                    }
                                                    if (crowSlot == crows.length - 1) {
                                                        System.out.println("        Slot dlya vorony ne naiden !!!!!!!!!");
                                                    }
                                                }
                                            }
                                        }
                                        crowSpawnDist += spawnStep;
                                        crowSpawnCount += 1;
                                    }
                                }
                                break;
                            }
                        case 62:
                            // The simulation is stopped here: only the blink timer and the pause
                            // menu run. Option 0 resumes play, option 1 reloads the menu images
                            // (leading to the purchase screen) and option 2 quits.
                            blinkTimer += 1;
                            if (blinkTimer >= 12) {
                                blinkTimer = 0;
                            }
                            if (upKeyHeld) {
                                needsRedraw = true;
                                clearKeys();
                                pauseIndex -= 1;
                            }
                            if (downKeyHeld) {
                                needsRedraw = true;
                                clearKeys();
                                pauseIndex += 1;
                            }
                            if (pauseIndex < 0) {
                                pauseIndex = pauseMenuItems.length - 1;
                            }
                            if (pauseIndex >= pauseMenuItems.length) {
                                pauseIndex = 0;
                            }
                            if (fireKeyHeld) {
                                needsRedraw = true;
                                clearKeys();
                                switch (pauseIndex) {
                                    case 0:
                                        screenState = 6;
                                        break;
                                    case 1:
                                        screenState = 41;
                                        break;
                                    case 2:
                                        finished = true;
                                        midlet.quit();
                                        break;
                                }
                            }
                            break;
                        case 63:
                            if (fireKeyHeld) {
                                // Find the first table slot the final score beats
                                newRecordSlot = -1;
                                for (int index = 0; index < highScores.length; index++) {
                                    // A score beats an entry only when it is strictly greater.
                                    // With scores 500, 300, 200, 0, 0, a score of 250 takes slot
                                    // 2, while a tie at 200 lands in slot 3.
                                    if (50 * scrollDistance / trackLength > highScores[index]) {
                                        newRecordSlot = index;
                                        break;
                                    }
                                }
                                // With a record the game goes to name entry. Without one, a new
                                // run is counted and play restarts at once, without the menu.
                                if (newRecordSlot >= 0) {
                                    needsRedraw = true;
                                    screenState = 64;
                                } else {
                                    resetLevel();
                                    needsRedraw = true;
                                    screenState = 6;
                                }
                                clearKeys();
                            }
                            break;
                        case 64:
                            blinkTimer += 1;
                            if (blinkTimer >= 12) {
                                blinkTimer = 0;
                            }
                            // Up and down step through nameAlphabet. Left and right pick one of
                            // five positions, wrapping around, and move the cursor to the letter
                            // already at that position.
                            if (upKeyHeld) {
                                needsRedraw = true;
                                nameCursor += 1;
                                clearKeys();
                            }
                            if (downKeyHeld) {
                                needsRedraw = true;
                                nameCursor -= 1;
                                clearKeys();
                            }
                            if (rightKeyHeld) {
                                needsRedraw = true;
                                nameIndex += 1;
                                if (nameIndex > 4) {
                                    nameIndex = 0;
                                }
                                nameCursor = nameAlphabet.indexOf(nameChars[nameIndex]);
                                clearKeys();
                            }
                            if (leftKeyHeld) {
                                needsRedraw = true;
                                nameIndex -= 1;
                                if (nameIndex < 0) {
                                    nameIndex = 4;
                                }
                                nameCursor = nameAlphabet.indexOf(nameChars[nameIndex]);
                                clearKeys();
                            }
                            // An out-of-range cursor wraps around, so a letter not found in
                            // nameAlphabet (indexOf gives -1) becomes its last character.
                            if (nameCursor > nameAlphabet.length() - 1) {
                                nameCursor = 0;
                            }
                            if (nameCursor < 0) {
                                nameCursor = (nameAlphabet.length() - 1);
                            }
                            // Every frame writes the letter under the cursor into the selected
                            // position and rebuilds nameText from all five letters.
                            nameChar = nameAlphabet.charAt(nameCursor);
                            nameChars[nameIndex] = nameChar;
                            nameText = "";
                            for (int index = 0; index < 5; index++) {
                                nameText = new StringBuffer().append(nameText).append(nameChars[index]).toString();
                            }
                            if (fireKeyHeld) {
                                clearKeys();
                                // Shifts the entries from the new slot down one place, dropping
                                // the fifth. For slot 2, entry 3 moves to 4 and entry 2 to 3, then
                                // slot 2 takes the new name and score. The whole table is then
                                // written back.
                                for (int index = 3; index >= newRecordSlot; index--) {
                                    highScoreNames[(index + 1)] = highScoreNames[index];
                                    highScores[(index + 1)] = highScores[index];
                                }
                                highScoreNames[newRecordSlot] = nameText;
                                highScores[newRecordSlot] = (50 * scrollDistance / trackLength);
                                for (int index = 0; index < highScoreNames.length; index++) {
                                    recordStore.writeString(2 + 2 * index, highScoreNames[index]);
                                    recordStore.writeInt(3 + 2 * index, highScores[index]);
                                }
                                // Counts a new run. Once the count exceeds 3, the menu reload
                                // leads to the purchase screen; otherwise play restarts.
                                resetLevel();
                                if (runCount > 3) {
                                    screenState = 41;
                                } else {
                                    screenState = 6;
                                }
                                needsRedraw = true;
                            }
                            break;
                    }
                    // serviceRepaints waits until paint has run, so each frame's drawing finishes
                    // before the next update changes shared fields.
                    if (!finished) {
                        repaint();
                        serviceRepaints();
                    }
                }
                // Sleeps until about 1 ms before the next frame is due. With 2 ms or less left,
                // the loop spins instead.
                sleepMillis = (nextFrameMillis - System.currentTimeMillis());
                try {
                    if (sleepMillis > 2L) {
                        Thread.sleep(sleepMillis - 1L);
                    }
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("Try to sleep: ").append(ex).toString());
                }
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Run: ").append(ex).toString());
        }
    }

    /**
     * Draws the current screenState; states without a case draw nothing. Exceptions are printed
     * and go no further.
     */
    public final void paint(Graphics g) {
        try {
            textRenderer.setGraphics(g);
            switch (screenState) {
                case 7:
                    if (needsRedraw) {
                        g.drawImage(menuBackground, 0, 0, 0);
                        drawPanel(g);
                        // Shows up to 11 lines from creditScroll, 12 pixels apart.
                        for (int index = creditScroll; (index < creditLines.length) && (index - creditScroll < 11); index++) {
                            textRenderer.drawString(creditLines[index], 16, 22 + (index - creditScroll) * 12, 20);
                        }
                        needsRedraw = false;
                    }
                    break;
                case 8:
                    if (needsRedraw) {
                        g.drawImage(menuBackground, 0, 0, 20);
                        drawPanel(g);
                        textRenderer.drawString(highScoreText, 66, 27, 3);
                        for (int index = 0; index < 5; index++) {
                            // Names are left-aligned at x 23 and scores right-aligned at x 109,
                            // one row every 15 pixels.
                            textRenderer.drawString(highScoreNames[index], 23, 57 + 15 * index, 6);
                            textRenderer.drawString(new StringBuffer().append("").append(highScores[index]).toString(), 109, 57 + 15 * index, 10);
                        }
                        needsRedraw = false;
                    }
                    break;
                case 9:
                    if (needsRedraw) {
                        g.drawImage(menuBackground, 0, 0, 20);
                        drawPanel(g);
                        for (int index = 0; index < helpLines.length; index++) {
                            textRenderer.drawString(helpLines[index], 18, 27 + 12 * index, 20);
                        }
                        needsRedraw = false;
                    }
                    break;
                case 51:
                    if (needsRedraw) {
                        g.drawImage(menuBackground, 0, 0, 0);
                        drawPanel(g);
                        int lineHeight = textRenderer.getLineHeight();
                        // Text is confined to a box inside the panel above the two buttons, and
                        // drawText shifts it by demoScroll.
                        textRenderer.setTextBounds(13 + lineHeight, 17 + lineHeight / 2, 105 - 5 * lineHeight / 2, 140 - 5 * lineHeight / 2);
                        textRenderer.drawText(demoMessage, demoScroll, 17, true);
                        // A blue fill marks the selected button: the left half for buy, the right
                        // half for menu.
                        g.setColor(255);
                        if (buyChosen) {
                            g.fillRect(13, 157 - 3 * lineHeight / 2, 52, 3 * lineHeight / 2);
                        } else {
                            g.fillRect(65, 157 - 3 * lineHeight / 2, 52, 3 * lineHeight / 2);
                        }
                        g.setColor(16777215);
                        g.drawRect(13, 157 - 3 * lineHeight / 2, 105, 3 * lineHeight / 2);
                        g.drawRect(13, 157 - 3 * lineHeight / 2, 52, 3 * lineHeight / 2);
                        textRenderer.drawString("Купить", 39, 157 - 5 * lineHeight / 4, 3);
                        textRenderer.drawString("Меню", 91, 157 - 5 * lineHeight / 4, 3);
                        needsRedraw = false;
                    }
                    break;
                case 53:
                    if (needsRedraw) {
                        g.drawImage(menuBackground, 0, 0, 0);
                        drawPanel(g);
                        textRenderer.setGraphics(g);
                        textRenderer.setColor(-1);
                        textRenderer.drawString("Отправлено", 66, 88, 1);
                        needsRedraw = false;
                    }
                    break;
                case 54:
                    if (needsRedraw) {
                        g.drawImage(menuBackground, 0, 0, 0);
                        drawPanel(g);
                        textRenderer.setColor(-1);
                        textRenderer.drawString("Отправка не удалась", 66, 88, 3);
                        needsRedraw = false;
                    }
                    break;
                case 61:
                    g.setColor(0);
                    g.fillRect(0, 0, 132, 176);
                    g.setColor(16777215);
                    // The fill below grows to 107 pixels when all images have loaded; after 40
                    // images it is 107 * 40 / 83 = 51 pixels wide.
                    g.drawRect(10, 155, 112, 9);
                    g.setColor(16711680);
                    // 83 is the expected image count; loadedCount counts only images that loaded.
                    g.fillRect(13, 158, 107 * loadedCount / 83, 4);
                    break;
                case 62:
                    if (needsRedraw) {
                        // A full redraw shows the frozen field with the current pause option in a
                        // box at the bottom right. Later frames redraw only the blinking arrows.
                        drawField(g, scrollDistance % trackLength);
                        g.setColor(0);
                        g.fillRect(72, 154, 60, 22);
                        g.setColor(16777215);
                        g.drawRect(72, 154, 60, 22);
                        textRenderer.drawString(pauseMenuItems[pauseIndex], 102, 159, 17);
                        // The clip is 7 pixels wide, so shifting arrowImage left by blinkTimer / 2
                        // * 7 shows one 7-pixel column of it; blinkTimer 5 shows column 2. The
                        // lower arrow uses the column six further on, 42 pixels.
                        g.setClip(99, 156, 7, 4);
                        g.drawImage(arrowImage, 102 - blinkTimer / 2 * 7 - 3, 156, 0);
                        g.setClip(99, 172, 7, 4);
                        g.drawImage(arrowImage, 102 - blinkTimer / 2 * 7 - 42 - 3, 172, 0);
                        needsRedraw = false;
                    } else {
                        g.setClip(99, 156, 7, 4);
                        g.drawImage(arrowImage, 102 - blinkTimer / 2 * 7 - 3, 156, 0);
                        g.setClip(99, 172, 7, 4);
                        g.drawImage(arrowImage, 102 - blinkTimer / 2 * 7 - 42 - 3, 172, 0);
                    }
                    break;
                case 63:
                    if (needsRedraw) {
                        drawPanel(g);
                        // The game-over text is drawn on the panel over the field left from the
                        // last play frame.
                        textRenderer.drawString(gameOverText, 66, 88, 17);
                        needsRedraw = false;
                    }
                    break;
                case 64:
                    if (needsRedraw) {
                        // Name entry over the frozen field shows the score, the record label and
                        // the five letters 12 pixels apart, with arrows above and below the
                        // selected letter. Text colour is 0 for this screen and is set back to
                        // 0xFFFFFFFF afterwards.
                        drawField(g, scrollDistance % trackLength);
                        textRenderer.setColor(0);
                        drawPanel(g);
                        textRenderer.drawString(scoreText, 66, 37, 17);
                        textRenderer.drawString(new StringBuffer().append("").append(50 * scrollDistance / trackLength).toString(), 66, 57, 17);
                        textRenderer.drawString(recordText, 66, 77, 17);
                        for (int index = 0; index < 5; index++) {
                            textRenderer.drawString(new StringBuffer().append("").append(nameChars[index]).toString(), 36 + 12 * index, 109, 20);
                        }
                        g.setClip(37 + 12 * nameIndex, 105, 7, 4);
                        g.drawImage(arrowImage, 37 + 12 * nameIndex - blinkTimer / 2 * 7, 105, 0);

                        g.setClip(37 + 12 * nameIndex, 123, 7, 4);
                        g.drawImage(arrowImage, 37 + 12 * nameIndex - blinkTimer / 2 * 7 - 42, 123, 0);
                        textRenderer.setColor(0xFFFFFFFF);
                        needsRedraw = false;
                    } else {
                        g.setClip(37 + 12 * nameIndex, 105, 7, 4);
                        g.drawImage(arrowImage, 37 + 12 * nameIndex - blinkTimer / 2 * 7, 105, 0);

                        g.setClip(37 + 12 * nameIndex, 123, 7, 4);
                        g.drawImage(arrowImage, 37 + 12 * nameIndex - blinkTimer / 2 * 7 - 42, 123, 0);
                    }
                    break;
                case 3:
                    // The title repaints every frame so that its fade animates.
                    drawTitle(g);
                    break;
                case 5:
                    if (needsRedraw) {
                        g.drawImage(menuBackground, 0, 0, 0);
                        textRenderer.setColor(-1);
                        textRenderer.setGraphics(g);
                        // The menu shows one item at a time, centred on the frame image near the
                        // bottom right.
                        g.drawImage(menuFrame, 99, 158, 3);
                        textRenderer.drawString(menuItems[menuIndex], 99, 151, 3);
                        needsRedraw = false;
                    }
                    break;
                case 6:
                    // Play repaints fully every frame: the field, the player, then the score and
                    // hit meter on top.
                    drawField(g, scrollDistance % trackLength);
                    drawPlayer(g);
                    drawHud(g);
                    break;
                case 2:
                    textRenderer.setGraphics(g);
                    drawLogo(g);
                    break;
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Paint: ").append(e).toString());
        }
    }

    /**
     * Texts are loaded before the thread starts, so the first frames already have their menu and
     * help strings.
     */
    public final void start() {
        gameThread = new Thread(this);
        loadTexts();
        menuIndex = 0;
        gameThread.start();
    }

    /**
     * The loop exits at its next check of finished; the thread is not interrupted.
     */
    public final void stop() {
        finished = true;
        gameThread = null;
    }

    /**
     * Reads the text resource into nine CR-split sections, in the fixed order menu, pause, help,
     * credits, game-over title, high-score heading, score label, record label and name alphabet.
     */
    private void loadTexts() {
        try {
            int index = 0;
            fileLength = 0;
            // First pass only counts the bytes of the text resource
            textStream = new DataInputStream(getClass().getResourceAsStream("/Res/Siemens_132x176/resours_Siemens_132x176.txt"));
            try {
                while (true) {
                    textStream.readByte();
                    fileLength += 1;
                }
            } catch (Exception ex) {
                textStream.close();
            }
            byte[] bytes = new byte[fileLength];
            try {
                textStream = new DataInputStream(getClass().getResourceAsStream("/Res/Siemens_132x176/resours_Siemens_132x176.txt"));
                textStream.readFully(bytes);
                textStream.close();
            } catch (Exception ex) {
                System.out.println(new StringBuffer().append("Opening res.txt: ").append(ex).toString());
            }
            // Sections are split by CR; the byte following each CR is skipped
            lineIndex = 0;
            menuItems[0] = "";
            // Skips the first byte of the file before reading the menu section.
            index++;

            for (; index < bytes.length; index++) {
                if (bytes[index] == 13) {
                    // At a CR, the byte after it is stepped over, so the loop's own increment
                    // lands on the first byte of the next line. When a section ends, index is left
                    // on that skipped byte, and the next section's index++ moves past it.
                    lineIndex += 1;
                    index++;
                    // An array section ends after as many lines as its array holds: 6 menu, 3
                    // pause, 10 help and 20 credit lines.
                    if (lineIndex >= menuItems.length) {
                        break;
                    }
                    menuItems[lineIndex] = "";
                } else {
                    // Each byte is turned into a character by BitmapFont.decode and appended to
                    // the current line.
                    menuItems[lineIndex] = new StringBuffer().append(menuItems[lineIndex]).append(BitmapFont.decode(bytes[index])).toString();
                }
            }
            lineIndex = 0;
            pauseMenuItems[0] = "";
            index++;
            for (; index < bytes.length; index++) {
                if (bytes[index] == 13) {
                    lineIndex += 1;
                    index++;
                    if (lineIndex >= pauseMenuItems.length) {
                        break;
                    }
                    pauseMenuItems[lineIndex] = "";
                } else {
                    pauseMenuItems[lineIndex] = new StringBuffer().append(pauseMenuItems[lineIndex]).append(BitmapFont.decode(bytes[index])).toString();
                }
            }
            lineIndex = 0;
            helpLines[0] = "";
            index++;
            for (; index < bytes.length; index++) {
                if (bytes[index] == 13) {
                    lineIndex += 1;
                    index++;
                    if (lineIndex >= helpLines.length) {
                        break;
                    }
                    helpLines[lineIndex] = "";
                } else {
                    helpLines[lineIndex] = new StringBuffer().append(helpLines[lineIndex]).append(BitmapFont.decode(bytes[index])).toString();
                }
            }
            lineIndex = 0;
            creditLines[0] = "";
            index++;
            for (; index < bytes.length; index++) {
                if (bytes[index] == 13) {
                    lineIndex += 1;
                    index++;
                    if (lineIndex >= creditLines.length) {
                        break;
                    }
                    creditLines[lineIndex] = "";
                } else {
                    creditLines[lineIndex] = new StringBuffer().append(creditLines[lineIndex]).append(BitmapFont.decode(bytes[index])).toString();
                }
            }
            // The next five sections hold one line each.
            gameOverText = "";
            index++;
            for (; index < bytes.length; index++) {
                if (bytes[index] == 13) {
                    index++;
                    break;
                }
                gameOverText = new StringBuffer().append(gameOverText).append(BitmapFont.decode(bytes[index])).toString();
            }
            highScoreText = "";
            index++;
            for (; index < bytes.length; index++) {
                if (bytes[index] == 13) {
                    index++;
                    break;
                }
                highScoreText = new StringBuffer().append(highScoreText).append(BitmapFont.decode(bytes[index])).toString();
            }
            scoreText = "";
            index++;
            for (; index < bytes.length; index++) {
                if (bytes[index] == 13) {
                    index++;
                    break;
                }
                scoreText = new StringBuffer().append(scoreText).append(BitmapFont.decode(bytes[index])).toString();
            }
            recordText = "";
            index++;
            for (; index < bytes.length; index++) {
                if (bytes[index] == 13) {
                    index++;
                    break;
                }
                recordText = new StringBuffer().append(recordText).append(BitmapFont.decode(bytes[index])).toString();
            }
            nameAlphabet = "";
            index++;
            // The alphabet runs to the next CR or to the end of the file.
            for (; index < bytes.length; index++) {
                if (bytes[index] == 13) {
                    break;
                }
                nameAlphabet = new StringBuffer().append(nameAlphabet).append(BitmapFont.decode(bytes[index])).toString();
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Open text: ").append(e).toString());
        }
    }

    /**
     * Starts a new run: counts and saves it, resets the player, speed and distance, lays out the
     * bushes and clears all shots and crows.
     */
    private void resetLevel() {
        runCount += 1;
        if (runCount > 4) {
            runCount = 4;
        }
        // runCount is saved at every start, so the demo limit survives restarts of the
        // application.
        recordStore.writeInt(1, runCount);
        stateTimer = 0;
        gameState = 0;
        scrollSpeed = 20;
        scrollDistance = 0;
        hitCount = 0;
        laneIndex = 1;
        // With trackLength 1000, the left bushes go to 0, 250, 500 and 750 with x from 30 to 49.
        // The right bushes go to 1125, 1375, 1625 and 1875 with x from 126 to 145. sortBushes then
        // puts them farthest first.
        for (int index = 0; index < bushes.length / 2; index++) {
            bushes[index] = new Bush(this, randomInt(2), index * trackLength / 4, 30 + randomInt(20));
        }
        for (int index = bushes.length / 2; index < bushes.length; index++) {
            bushes[index] = new Bush(this, randomInt(2), trackLength / 8 + index * trackLength / 4, 126 + randomInt(20));
        }
        sortBushes();
        // The first shot row lands one spawnStep past 1.5 track lengths (2000 with trackLength
        // 1000), while crow rows begin one step past 0.
        shotSpawnDist = 3 * trackLength / 2;
        shotSpawnCount = 0;

        crowSpawnDist = 0;
        crowSpawnCount = 0;
        for (int index = 0; index < shots.length; index++) {
            shots[index] = null;
        }
        for (int index = 0; index < crows.length; index++) {
            crows[index] = null;
        }
    }

    /**
     * Derives both pillar rows from phase; it is called on each play frame before drawing. With
     * trackLength 1000 and phase 500: sway is 10, groundY is 170 - (120 - 15) - 10 = 55,
     * pillarSize is (30 + 60 + 1) * 2 / 3 = 60, baseY is 40 and farPillarSize is (21 + 2) * 2 / 3
     * = 15.
     */
    private void updateLayout() {
        int phase = scrollDistance % trackLength;
        sway = 40 * phase * (trackLength - phase) / (trackLength * trackLength);
        // The near row starts rise above horizonY at phase 0 and closes on horizonY along a cubic
        // in phase, with each factor truncated in turn.
        groundY = horizonY - (rise - rise * phase / 1000 * phase / 1000 * phase / 1000) - sway;
        // pillarSize grows from 20 at phase 0 to about 100 at the end of the segment.
        pillarSize = (30 + 120 * phase / trackLength + 1) * 2 / 3;
        edgeA = (66 - pillarSize / 2);
        edgeB = (66 - pillarSize / 6);
        edgeC = (66 + pillarSize / 6);
        edgeD = (66 + pillarSize / 2);
        baseY = (horizonY - rise - sway);
        farPillarSize = (21 + 11 * (phase * phase) / (trackLength * trackLength)) * 2 / 3;
        farEdgeA = (66 - farPillarSize / 2);
        farEdgeB = (66 - farPillarSize / 6);
        farEdgeC = (66 + farPillarSize / 6);
        farEdgeD = (66 + farPillarSize / 2);
    }

    /**
     * Paints the field back to front: background and bushes, then wires and pillars at the far
     * row. Next come the far-to-near wires with the next segment's shots and crows, then the near
     * pillar row. Last are the wires from the player row and the current segment's shots and
     * crows, so nearer things cover farther ones.
     */
    private void drawField(Graphics g, int phase) {
        g.setColor(1, 183, 82);
        g.fillRect(0, 0, 132, 176);
        g.drawImage(sprites[0], 0, -sway, 0);
        for (int index = 0; index < bushes.length; index++) {
            bushes[index].draw(g);
        }
        g.setColor(212, 220, 255);
        // Past a third of the segment, short wire pieces from the far row are drawn as well, in
        // 100-unit steps.
        if (phase > trackLength / 3) {
            slope = 3 + 3 * (phase * phase) / (trackLength * trackLength);
            span = 0;
            prevLeft = prevRight = 0;
            prevLeftY = prevRightY = baseY;
            for (int offset = 0; offset < trackLength; offset += 100) {
                dx = slope * offset / trackLength;
                dy = slope * offset / (trackLength * 3);
                pointY = pointY2 = (baseY - span * offset / trackLength + 30 * phase / trackLength * 4 * offset * (trackLength - offset) / (trackLength * trackLength) * 2 / 3);
                g.drawLine(farEdgeA + prevLeft, prevLeftY, farEdgeA + dx, pointY);
                g.drawLine(farEdgeD - prevLeft, prevLeftY, farEdgeD - dx, pointY);
                prevLeft = dx;
                prevLeftY = pointY;
            }
            g.drawLine(farEdgeA + prevLeft, prevLeftY, farEdgeA + 6, baseY);
            g.drawLine(farEdgeD - prevLeft, prevLeftY, farEdgeD - 6, baseY);
        }
        // The far pillar row always uses frame 0, with each half clipped to its own side of x 66.
        g.setClip(farEdgeA - pillarOffsetX[0], 0, farPillarSize / 2 + pillarOffsetX[0], 176);
        g.drawImage(pillarImages[4], (farEdgeA - pillarOffsetX[0]), (baseY + pillarDropY[0]), 20);
        g.setClip(66, 0, farPillarSize / 2 + pillarOffsetX[0], 176);
        g.drawImage(pillarImages[11], (farEdgeD + pillarOffsetX[0]), (baseY + pillarDropY[0]), 24);
        g.setClip(0, baseY + pillarDropY[0], 132, 3 * farPillarSize / 2);
        g.drawImage(pillarImages[18], 66, (baseY + 3 * farPillarSize / 2 - centerOffsetY[0]), 33);
        g.setClip(0, 0, 132, 176);
        g.drawImage(pillarImages[25], (66 - sideOffset[0]), (baseY + 3 * farPillarSize / 2), 36);
        g.setClip(0, 0, 132, 176);
        g.drawImage(pillarImages[30], 66, baseY, 17);
        g.setClip(0, 0, 132, 176);
        // Small dots mark where the four wires meet the far row.
        g.fillRect(farEdgeA - 1, baseY - 1, 3, 3);
        g.fillRect(farEdgeB - 1, baseY - 1, 3, 3);
        g.fillRect(farEdgeC - 1, baseY - 1, 3, 3);
        g.fillRect(farEdgeD - 1, baseY - 1, 3, 3);

        slope = (pillarSize - farPillarSize) / 2;
        span = (groundY - baseY);
        prevLeft = (prevRight = 0);
        prevLeftY = (prevRightY = groundY);
        // The curve step is 200 at phase 0 and shrinks toward 100 as the near row approaches,
        // giving more line pieces.
        int roadStep = 100 + 100 * (trackLength - phase) / trackLength;
        for (int offset = 0; offset < trackLength; offset += roadStep) {
            // bulge sags the middle of each wire and is zero at both rows, since offset *
            // (trackLength - offset) is zero there. Outer wires get half of it sideways and inner
            // ones a quarter.
            bulge = 20 * phase / trackLength * 4 * offset * (trackLength - offset) / (trackLength * trackLength) * 2 / 3;
            dx = slope * offset / trackLength + bulge / 2;
            dy = slope * offset / (trackLength * 3) + bulge / 4;
            pointY = (pointY2 = groundY - span * offset / trackLength + bulge + 30 * (trackLength - phase) / trackLength * 4 * offset * (trackLength - offset) / (trackLength * trackLength) * 2 / 3);
            g.drawLine(edgeA + prevLeft, prevLeftY, edgeA + dx, pointY);
            g.drawLine(edgeD - prevLeft, prevLeftY, edgeD - dx, pointY);
            prevLeft = dx;
            prevLeftY = pointY;
            g.drawLine(edgeB + prevRight, prevRightY, edgeB + dy, pointY2);
            g.drawLine(edgeC - prevRight, prevRightY, edgeC - dy, pointY2);
            prevRight = dy;
            prevRightY = pointY2;
        }

        // Closing pieces join the last curve point to the far row's edges.
        g.drawLine(edgeA + prevLeft, prevLeftY, farEdgeA, baseY);
        g.drawLine(edgeD - prevLeft, prevLeftY, farEdgeD, baseY);
        g.drawLine(edgeB + prevRight, prevRightY, farEdgeB, baseY);
        g.drawLine(edgeC - prevRight, prevRightY, farEdgeC, baseY);

        for (int index = 0; index < shots.length; index++) {
            // Objects one segment ahead are placed on the far-to-near curves with the same
            // formulas, at their offset inside that segment.
            if ((shots[index] != null) && (shots[index].shotX / trackLength == scrollDistance / trackLength + 1)) {
                shotDrawDist = (shots[index].shotX % trackLength);
                slope = (pillarSize - farPillarSize) / 2;
                span = (groundY - baseY);

                bulge = 20 * phase / trackLength * 4 * shotDrawDist * (trackLength - shotDrawDist) / (trackLength * trackLength) * 2 / 3;
                dx = slope * shotDrawDist / trackLength + bulge / 2;
                dy = slope * shotDrawDist / (trackLength * 3) + bulge / 4;
                pointY = (pointY2 = groundY - span * shotDrawDist / trackLength + bulge + 30 * (trackLength - phase) / trackLength * 4 * shotDrawDist * (trackLength - shotDrawDist) / (trackLength * trackLength));
                // Lanes 0 and 3 follow the outer wires (dx) and lanes 1 and 2 the inner ones (dy).
                switch (shots[index].shotLane) {
                    case 0:
                        shots[index].draw(g, edgeA + dx, pointY);
                        break;
                    case 1:
                        shots[index].draw(g, edgeB + dy, pointY2);
                        break;
                    case 2:
                        shots[index].draw(g, edgeC - dy, pointY2);
                        break;
                    case 3:
                        shots[index].draw(g, edgeD - dx, pointY);
                        break;
                }
            }
        }
        for (int index = 0; index < crows.length; index++) {
            if ((crows[index] != null) && (crows[index].crowX / trackLength == scrollDistance / trackLength + 1)) {
                crowDrawDist = (crows[index].crowX % trackLength);
                slope = (pillarSize - farPillarSize) / 2;
                span = (groundY - baseY);

                bulge = 20 * phase / trackLength * 4 * crowDrawDist * (trackLength - crowDrawDist) / (trackLength * trackLength) * 2 / 3;
                dx = slope * crowDrawDist / trackLength + bulge / 2;
                dy = slope * crowDrawDist / (trackLength * 3) + bulge / 4;
                pointY = (pointY2 = groundY - span * crowDrawDist / trackLength + bulge + 30 * (trackLength - phase) / trackLength * 4 * crowDrawDist * (trackLength - crowDrawDist) / (trackLength * trackLength));
                switch (crows[index].laneIndex) {
                    case 0:
                        crows[index].draw(g, edgeA + dx, pointY);
                        break;
                    case 1:
                        crows[index].draw(g, edgeB + dy, pointY2);
                        break;
                    case 2:
                        crows[index].draw(g, edgeC - dy, pointY2);
                        break;
                    case 3:
                        crows[index].draw(g, edgeD - dx, pointY);
                        break;
                }
            }
        }
        // Near pillar frame from phase: 0 at the start of a segment, up to 6 near its end.
        frameIndex = 7 * phase / trackLength;

        g.setClip(0, 0, 132, 176);
        // Frames 3 to 6 draw cap images 0 to 3 at the four edges; earlier frames draw only dots.
        if (frameIndex > 2) {
            g.drawImage(pillarImages[frameIndex - 3], edgeA, groundY, 3);
            g.drawImage(pillarImages[frameIndex - 3], edgeB, groundY, 3);
            g.drawImage(pillarImages[frameIndex - 3], edgeC, groundY, 3);
            g.drawImage(pillarImages[frameIndex - 3], edgeD, groundY, 3);
        } else {
            g.fillRect(edgeA - 1, groundY - 1, 3, 3);
            g.fillRect(edgeB - 1, groundY - 1, 3, 3);
            g.fillRect(edgeC - 1, groundY - 1, 3, 3);
            g.fillRect(edgeD - 1, groundY - 1, 3, 3);
        }
        // The near row uses pillarImages 4 to 10, 11 to 17, 18 to 24, 25 to 29 and 30 to 36 by
        // frame, offset per frame from the tables above.
        g.setClip(edgeA - pillarOffsetX[frameIndex], 0, pillarSize / 2 + pillarOffsetX[frameIndex], 176);
        g.drawImage(pillarImages[4 + frameIndex], edgeA - pillarOffsetX[frameIndex], groundY + pillarDropY[frameIndex], 20);
        g.setClip(66, 0, pillarSize / 2 + pillarOffsetX[frameIndex], 176);
        g.drawImage(pillarImages[11 + frameIndex], edgeD + pillarOffsetX[frameIndex], groundY + pillarDropY[frameIndex], 24);

        g.setClip(0, groundY + pillarDropY[frameIndex], 132, 3 * pillarSize / 2);
        g.drawImage(pillarImages[18 + frameIndex], 66, groundY + 3 * pillarSize / 2 - centerOffsetY[frameIndex], 33);
        if (frameIndex < 5) {
            g.setClip(0, 0, 132, 176);
            g.drawImage(pillarImages[25 + frameIndex], 66 - sideOffset[frameIndex], groundY + 3 * pillarSize / 2, 36);
        }
        g.setClip(0, 0, 132, 176);
        g.drawImage(pillarImages[30 + frameIndex], 66, groundY + pillarDropY[frameIndex], 17);

        // Wires from the player row (horizonY, at laneX) to the near row. The loop below first
        // extends them below horizonY by up to phase units, stopping once they leave the 176-pixel
        // screen.
        slope = 60 * (trackLength - phase) / trackLength * 2 / 3;
        span = (horizonY - groundY);
        prevLeft = (prevRight = 0);
        prevLeftY = prevRightY = horizonY;
        // Wires already passed, drawn below the horizon line
        for (int offset = 0; offset > -phase; offset -= 50) {
            bulge = 20 * (trackLength - phase) / trackLength * 4 * offset * (trackLength - offset) / (trackLength * trackLength) * 2 / 3;
            dx = slope * offset / trackLength + bulge / 2;
            dy = slope * offset / (trackLength * 3) + bulge / 4;
            pointY = (pointY2 = horizonY - span * offset / trackLength + bulge);
            g.drawLine(laneX[0] + prevLeft, prevLeftY, laneX[0] + dx, pointY);
            g.drawLine(laneX[3] - prevLeft, prevLeftY, laneX[3] - dx, pointY);
            prevLeft = dx;
            prevLeftY = pointY;
            g.drawLine(laneX[1] + prevRight, prevRightY, laneX[1] + dy, pointY2);
            g.drawLine(laneX[2] - prevRight, prevRightY, laneX[2] - dy, pointY2);
            prevRight = dy;
            prevRightY = pointY2;
            if (prevRightY > 176) {
                break;
            }
        }
        // In the first half of the segment, while the passed row is still on screen, its pillar
        // images are drawn at the ends of the passed wires.
        if ((pointY < 176) && (phase < trackLength / 2)) {
            g.drawImage(pillarImages[3], laneX[0] + prevLeft, prevLeftY, 3);
            g.drawImage(pillarImages[3], laneX[3] - prevLeft, prevLeftY, 3);
            g.drawImage(pillarImages[3], laneX[1] + prevRight, prevLeftY, 3);
            g.drawImage(pillarImages[3], laneX[2] - prevRight, prevLeftY, 3);
            if (prevRightY + pillarDropY[6] < 176) {
                g.drawImage(pillarImages[10], 0, (prevLeftY + pillarDropY[6]), 20);
                g.drawImage(pillarImages[17], 132, (prevLeftY + pillarDropY[6]), 24);
                g.drawImage(pillarImages[36], 66, (prevLeftY + pillarDropY[6]), 17);
            }
        }
        prevLeft = (prevRight = 0);
        prevLeftY = prevRightY = horizonY;
        // Forward wires from horizonY to the near row, in steps of 100 at phase 0 growing to 250
        // near the end of the segment.
        int sideStep = 100 + 150 * phase / trackLength;
        for (int offset = 0; offset <= trackLength; offset += sideStep) {
            bulge = 20 * (trackLength - phase) / trackLength * 4 * offset * (trackLength - offset) / (trackLength * trackLength) * 2 / 3;
            dx = slope * offset / trackLength + bulge / 2;
            dy = slope * offset / (trackLength * 3) + bulge / 4;
            pointY = (pointY2 = horizonY - span * offset / trackLength + bulge);
            g.drawLine(laneX[0] + prevLeft, prevLeftY, laneX[0] + dx, pointY);
            g.drawLine(laneX[3] - prevLeft, prevLeftY, laneX[3] - dx, pointY);
            prevLeft = dx;
            prevLeftY = pointY;
            g.drawLine(laneX[1] + prevRight, prevRightY, laneX[1] + dy, pointY2);
            g.drawLine(laneX[2] - prevRight, prevRightY, laneX[2] - dy, pointY2);
            prevRight = dy;
            prevRightY = pointY2;
        }
        g.drawLine(laneX[0] + prevLeft, prevLeftY, edgeA, groundY);
        g.drawLine(laneX[3] - prevLeft, prevLeftY, edgeD, groundY);
        g.drawLine(laneX[1] + prevRight, prevRightY, edgeB, groundY);
        g.drawLine(laneX[2] - prevRight, prevRightY, edgeC, groundY);

        slope = 60 * (trackLength - phase) / trackLength * 2 / 3;

        span = (horizonY - groundY);
        for (int index = 0; index < shots.length; index++) {
            if (shots[index] != null) {
                shotDrawDist = (shots[index].shotX % trackLength);
                // Objects in the current segment are placed by their share of the way from the
                // player to the near row. With phase 200, an object 600 into the segment has t =
                // 1000 * 400 / 800 = 500. It is drawn half of span above horizonY, plus the sag.
                if (shots[index].shotX / trackLength == scrollDistance / trackLength) {
                    bulge = 20 * (trackLength - phase) / trackLength * 4 * trackLength * (shotDrawDist - phase) / (trackLength - phase) * (trackLength - trackLength * (shotDrawDist - phase) / (trackLength - phase)) / (trackLength * trackLength) * 2 / 3;
                    switch (shots[index].shotLane) {
                        case 0:
                            shots[index].draw(g, laneX[0] + slope * trackLength * (shotDrawDist - phase) / (trackLength - phase) / trackLength + bulge / 2, horizonY - span * trackLength * (shotDrawDist - phase) / (trackLength - phase) / trackLength + bulge);
                            break;
                        case 1:
                            shots[index].draw(g, laneX[1] + slope * trackLength * (shotDrawDist - phase) / (trackLength - phase) / (trackLength * 3) + bulge / 4, horizonY - span * trackLength * (shotDrawDist - phase) / (trackLength - phase) / trackLength + bulge);
                            break;
                        case 2:
                            shots[index].draw(g, laneX[2] - slope * trackLength * (shotDrawDist - phase) / (trackLength - phase) / (trackLength * 3) - bulge / 4, horizonY - span * trackLength * (shotDrawDist - phase) / (trackLength - phase) / trackLength + bulge);
                            break;
                        case 3:
                            shots[index].draw(g, laneX[3] - slope * trackLength * (shotDrawDist - phase) / (trackLength - phase) / trackLength - bulge / 2, horizonY - span * trackLength * (shotDrawDist - phase) / (trackLength - phase) / trackLength + bulge);
                    }
                }
            }
        }
        slope = 60 * (trackLength - phase) / trackLength * 2 / 3;

        span = (horizonY - groundY);
        // Crows in the current segment use the same projection as the shots above.
        for (int index = 0; index < crows.length; index++) {
            if (crows[index] != null) {
                crowDrawDist = (crows[index].crowX % trackLength);
                if (crows[index].crowX / trackLength == scrollDistance / trackLength) {
                    bulge = 20 * (trackLength - phase) / trackLength * 4 * trackLength * (crowDrawDist - phase) / (trackLength - phase) * (trackLength - trackLength * (crowDrawDist - phase) / (trackLength - phase)) / (trackLength * trackLength) * 2 / 3;
                    switch (crows[index].laneIndex) {
                        case 0:
                            crows[index].draw(g, laneX[0] + slope * trackLength * (crowDrawDist - phase) / (trackLength - phase) / trackLength + bulge / 2, horizonY - span * trackLength * (crowDrawDist - phase) / (trackLength - phase) / trackLength + bulge);
                            break;
                        case 1:
                            crows[index].draw(g, laneX[1] + slope * trackLength * (crowDrawDist - phase) / (trackLength - phase) / (trackLength * 3) + bulge / 4, horizonY - span * trackLength * (crowDrawDist - phase) / (trackLength - phase) / trackLength + bulge);
                            break;
                        case 2:
                            crows[index].draw(g, laneX[2] - slope * trackLength * (crowDrawDist - phase) / (trackLength - phase) / (trackLength * 3) - bulge / 4, horizonY - span * trackLength * (crowDrawDist - phase) / (trackLength - phase) / trackLength + bulge);
                            break;
                        case 3:
                            crows[index].draw(g, laneX[3] - slope * trackLength * (crowDrawDist - phase) / (trackLength - phase) / trackLength - bulge / 2, horizonY - span * trackLength * (crowDrawDist - phase) / (trackLength - phase) / trackLength + bulge);
                    }
                }
            }
        }
    }

    /**
     * Draws the top bar: the score as six zero-padded digits, then a meter whose needle points one
     * of four ways for hitCount 0 to 3. At 4 or more the meter is not drawn.
     */
    private void drawHud(Graphics g) {
        g.drawImage(sprites[44], 0, 0, 0);
        int divisor = 100000;
        // Digits come from dividing by 100000 down to 10, and the last from % 10, so score 617
        // shows as 000617, one digit every 8 pixels from x 16.
        for (int index = 1; index < 7; index++) {
            if (index < 6) {
                textRenderer.drawString(new StringBuffer().append("").append(50 * scrollDistance / trackLength / divisor % 10).toString(), 16 + (index - 1) * 8, 0, 24);
            } else {
                textRenderer.drawString(new StringBuffer().append("").append(50 * scrollDistance / trackLength % 10).toString(), 16 + (index - 1) * 8, 0, 24);
            }
            divisor /= 10;
        }
        if (hitCount < 4) {
            g.drawImage(sprites[45], 132, 0, 24);
            switch (hitCount) {
                case 0:
                    g.setColor(255);
                    // Four lines starting at x 110 to 113 make the needle thick.
                    for (int index = -1; index < 3; index++) {
                        g.drawLine(111 + index, 5, 104, 11);
                    }
                    break;
                case 1:
                    g.setColor(255);
                    for (int index = -1; index < 3; index++) {
                        g.drawLine(111 + index, 5, 107, 14);
                    }
                    break;
                case 2:
                    g.setColor(255);
                    for (int index = -1; index < 3; index++) {
                        g.drawLine(111 + index, 5, 115, 14);
                    }
                    break;
                case 3:
                    g.setColor(255);
                    for (int index = -1; index < 3; index++) {
                        g.drawLine(111 + index, 5, 119, 9);
                    }
                    break;
            }
        }
    }

    /**
     * Per-frame player timing. Scrolling continues through ordinary hits and stops only during the
     * final hit animation, when hitCount is above 3.
     */
    private void advanceTime() {
        if ((gameState != 4) || (hitCount <= 3)) {
            scrollDistance += scrollSpeed;
        }
        stateTimer += 1;
        switch (gameState) {
            case 0:
                // The run cycle: stateTimer 0 to 5 selects drawPlayer's sprites 1 + stateTimer /
                // 2.
                if (stateTimer > 5) {
                    stateTimer = 0;
                }
                break;
            case 1:
                // A jump shows stateTimer 0 to 4, five frames in which shots cannot hit, then
                // running resumes.
                if (stateTimer > 4) {
                    gameState = 0;
                    stateTimer = 0;
                }
                break;
            case 2:
                // A lane move lasts three frames, then laneIndex changes; drawPlayer uses
                // laneIndex±1 on the last frame, and the checks at input keep that in range.
                if (stateTimer > 2) {
                    gameState = 0;
                    stateTimer = 0;
                    laneIndex -= 1;
                }
                break;
            case 3:
                if (stateTimer > 2) {
                    gameState = 0;
                    stateTimer = 0;
                    laneIndex += 1;
                }

                break;
            case 4:
                // The hit animation shows four frames. The run then ends in state 63 if hitCount
                // is above 3; otherwise running resumes.
                if (stateTimer > 3) {
                    stateTimer = 0;
                    if (hitCount > 3) {
                        screenState = 63;
                    } else {
                        gameState = 0;
                    }
                    needsRedraw = true;
                }

                break;
        }
    }

    /**
     * Draws the player in its lane on horizonY by gameState and stateTimer, and returns at once
     * outside play.
     */
    private void drawPlayer(Graphics g) {
        if (screenState != 6) {
            return;
        }
        switch (gameState) {
            case 0:
                g.drawImage(sprites[(1 + stateTimer / 2)], laneX[laneIndex], horizonY, 33);
                break;
            case 1:
                // Jump arc of 12, 20, 26, 20 and 12 pixels up for stateTimer 0 to 4, using sprite
                // 3 at the top.
                switch (stateTimer) {
                    case 0:
                    case 4:
                        g.drawImage(sprites[2], laneX[laneIndex], horizonY - 12, 33);
                        break;
                    case 1:
                    case 3:
                        g.drawImage(sprites[2], laneX[laneIndex], horizonY - 20, 33);
                        break;
                    case 2:
                        g.drawImage(sprites[3], laneX[laneIndex], horizonY - 26, 33);
                }

                break;
            case 2:
                // A lane move hops 25 pixels sideways on its middle frame and is drawn at the next
                // lane on its last frame, before advanceTime updates laneIndex.
                switch (stateTimer) {
                    case 0:
                        g.drawImage(sprites[2], laneX[laneIndex], horizonY - 10, 33);
                        break;
                    case 1:
                        g.drawImage(sprites[3], laneX[laneIndex] - 25, horizonY - 16, 33);
                        break;
                    case 2:
                        g.drawImage(sprites[2], laneX[(laneIndex - 1)], horizonY - 10, 33);
                }
                break;
            case 3:
                switch (stateTimer) {
                    case 0:
                        g.drawImage(sprites[2], laneX[laneIndex], horizonY - 10, 33);
                        break;
                    case 1:
                        g.drawImage(sprites[3], laneX[laneIndex] + 25, horizonY - 16, 33);
                        break;
                    case 2:
                        g.drawImage(sprites[2], laneX[(laneIndex + 1)], horizonY - 10, 33);
                }
                break;

            case 4:
                // The final hit plays sprites 4 to 7. An ordinary hit alternates those with
                // running frames, so the player flashes.
                if (hitCount > 3) {
                    g.drawImage(sprites[(4 + stateTimer)], laneX[laneIndex], horizonY, 33);
                } else if (stateTimer % 2 == 0) {
                    g.drawImage(sprites[4 + stateTimer], laneX[laneIndex], horizonY, 33);
                } else {
                    g.drawImage(sprites[(1 + stateTimer % 3)], laneX[laneIndex], horizonY, 33);
                }

        }

    }

    // Bubble sort, farthest bush first
    private void sortBushes() {
        // Stops after the first pass without a swap.
        boolean swapped = true;
        while (swapped) {
            swapped = false;
            for (int index = 0; index < bushes.length - 1; index++) {
                if (bushes[index + 1].distance > bushes[index].distance) {
                    Bush temp = bushes[index];
                    bushes[index] = bushes[index + 1];
                    bushes[index + 1] = temp;
                    swapped = true;
                }
            }
        }
    }

    /**
     * Draws the centred logo under a black overlay that fades it in over the first 16 frames and
     * out after frame 64. The alpha is computed after drawing, so each frame uses the previous
     * frame's value; at frame 8 the next alpha is (16 - 8) * 255 / 16 = 127.
     */
    private void drawLogo(Graphics g) {
        g.setClip(0, 0, 132, 176);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 132, 176);
        g.drawImage(logoImage, 66, 88, 3);
        for (int index = 0; index < 6480; index++) {
            logoPixels[index] = (logoAlpha << 24);
        }
        g.drawRGB(logoPixels, 0, 0, (132 - logoImage.getWidth()) / 2, (176 - logoImage.getHeight()) / 2, 120, 54, true);
        if (stateFrames < 16L) {
            logoAlpha = ((16 - (int) stateFrames) * 255 / 16);
        } else if (stateFrames > 64L) {
            logoAlpha = (((int) stateFrames - 64) * 255 / 16);
        } else {
            logoAlpha = 0;
        }
    }

    /**
     * Same fade as drawLogo for the title image, with its 112 x 101 overlay one pixel lower.
     */
    private void drawTitle(Graphics g) {
        g.setClip(0, 0, 132, 176);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 132, 176);
        g.drawImage(titleImage, 66, 88, 3);
        for (int index = 0; index < 11312; index++) {
            titlePixels[index] = (titleAlpha << 24);
        }
        g.drawRGB(titlePixels, 0, 0, (132 - titleImage.getWidth()) / 2, (176 - titleImage.getHeight()) / 2 + 1, 112, 101, true);
        if (stateFrames < 16L) {
            titleAlpha = ((16 - (int) stateFrames) * 255 / 16);
        } else if (stateFrames > 64L) {
            titleAlpha = (((int) stateFrames - 64) * 255 / 16);
        } else {
            titleAlpha = 0;
        }
    }

    /**
     * Fills the 105 x 140 panel at (13, 17) one row at a time from a single prepared row of ARGB
     * pixels with alpha processing on, then outlines it in white. Several menu-style screens and
     * name entry draw on it.
     */
    private static void drawPanel(Graphics g) {
        g.setClip(0, 0, 132, 176);
        int[] alphaPixels = new int[105];
        for (int index = 0; index < 105; index++) {
            alphaPixels[index] = -819978208;
        }
        for (int index = 0; index < 140; index++) {
            g.drawRGB(alphaPixels, 0, 0, 13, 17 + index, 105, 1, true);
        }
        g.setColor(255, 255, 255);
        g.drawRect(13, 17, 105, 140);
    }

    /**
     * Maps both the game actions and the number keys 2, 4, 5, 6 and 8 to the same flags. Key 1 is
     * help, and -1, -4, star and pound all set back.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == -1) {
            backKeyHeld = true;
        }
        if (keyCode == -4) {
            backKeyHeld = true;
        }
        if (getGameAction(keyCode) == UP) {
            upKeyHeld = true;
        }
        if (getGameAction(keyCode) == DOWN) {
            downKeyHeld = true;
        }
        if (getGameAction(keyCode) == RIGHT) {
            rightKeyHeld = true;
        }
        if (getGameAction(keyCode) == LEFT) {
            leftKeyHeld = true;
        }
        if (getGameAction(keyCode) == FIRE) {
            fireKeyHeld = true;
        }
        if (keyCode == KEY_NUM1) {
            helpKeyHeld = true;
        }
        if (keyCode == KEY_NUM2) {
            upKeyHeld = true;
        }
        if (keyCode == KEY_NUM4) {
            leftKeyHeld = true;
        }
        if (keyCode == KEY_NUM5) {
            fireKeyHeld = true;
        }
        if (keyCode == KEY_NUM6) {
            rightKeyHeld = true;
        }
        if (keyCode == KEY_NUM8) {
            downKeyHeld = true;
        }
        if (keyCode == KEY_STAR) {
            backKeyHeld = true;
        }
        if (keyCode == KEY_POUND) {
            backKeyHeld = true;
        }
    }

    /**
     * Clears exactly the flags keyPressed sets, so a flag stays true until its key is released or
     * the state machine calls clearKeys.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode == -1) {
            backKeyHeld = false;
        }
        if (keyCode == -4) {
            backKeyHeld = false;
        }
        if (getGameAction(keyCode) == UP) {
            upKeyHeld = false;
        }
        if (getGameAction(keyCode) == DOWN) {
            downKeyHeld = false;
        }
        if (getGameAction(keyCode) == RIGHT) {
            rightKeyHeld = false;
        }
        if (getGameAction(keyCode) == LEFT) {
            leftKeyHeld = false;
        }
        if (getGameAction(keyCode) == FIRE) {
            fireKeyHeld = false;
        }
        if (keyCode == KEY_NUM1) {
            helpKeyHeld = false;
        }
        if (keyCode == KEY_NUM2) {
            upKeyHeld = false;
        }
        if (keyCode == KEY_NUM4) {
            leftKeyHeld = false;
        }
        if (keyCode == KEY_NUM5) {
            fireKeyHeld = false;
        }
        if (keyCode == KEY_NUM6) {
            rightKeyHeld = false;
        }
        if (keyCode == KEY_NUM8) {
            downKeyHeld = false;
        }
        if (keyCode == KEY_STAR) {
            backKeyHeld = false;
        }
        if (keyCode == KEY_POUND) {
            backKeyHeld = false;
        }
    }

    /**
     * Drops every held flag so that a press acts once; a key still held must be pressed again to
     * act.
     */
    private void clearKeys() {
        upKeyHeld = false;
        downKeyHeld = false;
        leftKeyHeld = false;
        rightKeyHeld = false;
        fireKeyHeld = false;
        backKeyHeld = false;
        helpKeyHeld = false;
    }

    /**
     * Returns 0 to range - 1. nextInt() % range lies strictly between -range and range, and abs
     * folds it into that span; a range of 0 or less gives 0.
     */
    private static int randomInt(int range) {
        if (range <= 0) {
            return 0;
        }
        return Math.abs(random.nextInt() % range);
    }
}
