package game;
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameCanvas extends FullCanvas implements TickListener, Runnable

{

    TickTask tic;

    /**
     * This is the number of milliseconds the game loop sleeps per pass. It is also the amount
     * added to the FLAG_W counters each pass.
     */
    int tickStep = 100;

    int levelCap = 100;

    int expTable2[] = {

        0, 0, 0, 76827, 51488, 12802, 10939, 0, 0, 0, 48889

    };

    int cellWidth2 = 37;

    int attackRange = 25;

    int rowCount;

    int colCount;

    int stepSize = 6;

    String itemNames[] = {

        "\u7ea2\u5b9d\u77f3", "\u8fd8\u9b42\u8349", "\u94c1\u77ff", "\u5929\u67a2", "\u5929\u7487", "\u5929\u7391", "\u5929\u6743", "\u7389\u8861", "\u5f00\u9633", "\u7476\u5149"

    };

    byte settings[] = {

        10, 1, 0x10, 0

    };

    byte itemCount = 10;

    int viewX;

    int scrollY;

    int screenWidth;

    int screenHeight;

    boolean soundEnabled = true;

    boolean debugMode = false;

    String debugText = "";

    int[] bgOffset;

    int NPCx[] = new int[4];

    int SELECT_KEY = 8;

    int margin = 6;

    int cellSize = 16;

    int lineHeight = 18;

    String resourcePath = "/tgcs";

    public boolean paused = false;

    Random random;

    public static Timer timer;

    public static final int STATE_NONE = 0;

    public static final int COLOR_RED_GEM = 9568256;

    public static final int COLOR_IRON = 9633792;

    public static final int COLOR_STEEL = 9699328;

    public static final int FLAG_A = 65536;

    public static final int FLAG_B = 65537;

    public static final int FLAG_C = 65538;

    public static final int FLAG_D = 131328;

    public static final int FLAG_E = 131584;

    public static final int FLAG_F = 131840;

    public static final int FLAG_G = 132096;

    public static final int FLAG_H = 132352;

    public static final int FLAG_I = 132608;

    public static final int FLAG_J = 132864;

    public static final int FLAG_K = 133120;

    public static final int FLAG_L = 196608;

    public static final int FLAG_M = 262144;

    public static final int FLAG_N = 327680;

    public static final int FLAG_O = 327936;

    public static final int FLAG_P = 393216;

    public static final int FLAG_Q = 458752;

    public static final int FLAG_R = 459008;

    public static final int FLAG_S = 524288;

    public static final int FLAG_T = 589824;

    public static final int FLAG_U = 655360;

    public static final int FLAG_V = 720896;

    public static final int FLAG_W = 786432;

    public static final int FLAG_X = 786688;

    public static final int FLAG_Y = 852224;

    public static final int FLAG_Z = 917504;

    public static final int FLAG_AA = 983040;

    public static final int FLAG_AB = 1048576;

    public static final int FLAG_AC = 0x200000;

    public static final int FLAG_AD = 0x980000;

    public static final int FLAG_AE = 10027008;

    public static final int RED_COLOR = 0xFF0000;

    public static final int MODE_0 = 0;

    public static final int MODE_1 = 1;

    public static final int MODE_2 = 2;

    public static final int MODE_3 = 3;

    byte[] rawData;

    int speedLevel = 5;

    int scale = 2;

    int[] paletteColors = {

        6006542, 312576, 12682528, 15983707, 10920624, 10920624, 4826353, 15001015, 11709319, 13382400, 13382400

    };

    int[] textColors = {

        26163, 16764006, 11440657, 15983707, 4826353, 174482227, 174482227, 16724736, 7568508, 174482227,

        174482227, 16711680, 65280, 16711680, 13408563, 16724940, 7367262, 11056024, 11056024, 63231, 10517322,

        11503676, 8817792, 63231, 9989409, 9989409, 16777215, 16777215, 2720062

    };

    Hashtable resourceTable;

    Thread gameThread;

    Font font;

    int centerX;

    int centerY;

    int elapsedTicks;

    int frameCount;

    /**
     * This is the accumulated tickStep, in the FLAG_W state, between automatic saves; 180000 is
     * three minutes of nominal ticks.
     */
    int timeLimit = 180000;

    int messageDuration = 5000;

    int screenState = 0;

    int prevState;

    int nextState;

    public boolean gameRunning;

    long lastTick;

    long frameTime;

    int animSpeed = 10;

    int lastKeyTime = -1000;

    boolean loading = false;

    int[] keyBuffer;

    int frameCounter = 0;

    boolean keyLocked = false;

    int historySize = 50;

    int[] history = new int[historySize];

    int historyHead = 0;

    int historyCount = 0;

    boolean cheatActive;

    // key codes '#', '5', '3', '4', '9', '*'
    int[] cheatKeys = {

        35, 53, 51, 52, 57, 42

    };

    int cheatIndex = 0;

    String message;

    /**
     * These are the Nokia FullCanvas soft key codes: -6 is the left soft key and -7 is the right.
     */
    int softKeyLeft = -6;

    int softKeyRight = -7;

    int[] gameActions = {

        5, 1, 2, 6

    };

    boolean keyHeld = false;

    int keyState = 0;

    String[] textLines;

    int textLineCount;

    int lineLimit = 20;

    int boxX;

    int boxY;

    int boxWidth;

    int boxHeight;

    int scrollOffset;

    int scrollMax;

    String[] menuItems;

    int menuIndex;

    boolean menuOpen = false;

    public int cursorX;

    public int cursorY;

    int mapWidth;

    int mapHeight;

    byte[][] mapData;

    public int mapOffsetX;

    public int mapOffsetY;

    public static final byte BIT_64 = 64;

    public static final byte BIT_32 = 32;

    public static final byte BIT_16 = 16;

    public byte[][][] mapLayers;

    int panelX = 38;

    int panelY = 132;

    int panelWidth = 100;

    int panelPadding = 10;

    int selectedIndex;

    boolean needRepaint = true;

    int pageIndex = 0;

    int pageCount = 0;

    int itemIndex;

    int[] itemCounts;

    int[][] itemTable;

    Image backgroundImage;

    int[][] npcData;

    int[][] npcFrames;

    int[][][] animations;

    int[] frameIndices;

    int[] frameTimers;

    int[] frameOffsets;

    int[][] spriteData = new int[10][];

    int[][] spriteRects;

    int[][] spriteSizes = {

        {25, 37}, {63, 58}, {26, 37}, {25, 35}

    };

    int[][] slotPositions;

    int[][] slotSizes;

    int[][] equipSlotPositions = {

        {47, 92}, {12, 109}, {47, 126}, {82, 109}, {12, 143}, {47, 161}

    };

    boolean equipMode = false;

    TickTask tac;

    boolean shopOpen = false;

    int shopIndex = 0;

    int shopScroll = 0;

    int shopCount = 0;

    int gridCols = 3;

    int gridRows = 4;

    int gridIndex = 0;

    int[][] questData;

    int[][] questState;

    int[][] effects = new int[0][];

    int[] playerStats;

    int[] playerBaseStats;

    int[] playerBonus;

    int[] equipment;

    int[] skillLevels;

    int[] skillCooldowns;

    int[][] inventory;

    GameData gameData;

    String[] equipSlotNames = {

        "\u5934\u76d4", "\u5251", "\u94e0\u7532", "\u62ab\u98ce", "\u624b\u5957", "\u9774"

    };

    int[] rarityColors = {

        16777215, 255, 65280, 14526993, 16776960

    };

    int[][] itemIdGroups = {

        {578, 579}, {580, 581, 582}, {583, 584, 585, 586, 587}, {588, 589, 590, 591, 592, 593, 594, 595},

        {596, 597, 598, 599, 600, 601}

    };

    int[][] monsterData;

    int[][] monsterStats;

    int[][] monsterPositions;

    int[][] monsterDrops;

    int[][][] monsterAnimations;

    int[][] bulletData;

    TickTask menu;

    String[] dialogLines;

    int[] dialogIds;

    int[][] eventTriggers;

    int[][] eventData;

    int[] codeTable = {

        333330, 593510, 992320, 229940, 555508, 353515, 337725, 939330, 993310, 339920, 445713, 559915, 992505

    };

    int[][] codeGrid;

    int selectedCode = -1;

    Vector[] entityLists;

    int[] teamColors = {

        16711680, 65280, 26367, 16776960

    };

    int[] statWeights = {

        18, 20, 25, 12, 8, 7

    };

    int battleTurn;

    int battleTarget;

    int battleDamage;

    int battleResult;

    int battleTimer;

    int[] battleOrder;

    int[][] battleUnits;

    int[][][] battleFrames;

    boolean battleOver;

    int battlePhase = 0;

    Player musicPlayer;

    int currentMusic = -1;

    int pendingMusic = -1;

    int volume = 100;

    int volumeStep = 25;

    boolean musicPaused = false;

    Hashtable imageCache;

    Image[] images;

    Image bufferImage;

    int imageCount = 27;

    byte[][] imageData;

    int[][][] imageRegions;

    int loadStep = 20;

    int loadProgress;

    int loadTotal;

    int[][] saveSlots = {

        {0, 0, 0, 0, 0, 0, 1}

    };

    int saveIndex = 0;

    byte[][] saveData;

    int[] priceTable = {

        10, 15, 100, 10000

    };

    boolean saving = false;

    String[][] textTable;

    Image logoImage;

    int logoX;

    int logoY;

    int logoTimer = 0;

    int[] randomPool;

    int randomIndex;

    boolean firstRun = true;

    boolean gameOver = false;

    boolean showIntro = true;

    int introStep = 0;

    public GameCanvas()

    {

        font = Font.getFont(Font.FACE_SYSTEM,

                             Font.STYLE_PLAIN,

                             Font.SIZE_SMALL);

        // The timer is static, so each new canvas replaces the shared Timer.
        timer = new Timer();

        random = new Random(System.currentTimeMillis());

        screenWidth = GameCanvas.this.getWidth();

        screenHeight = GameCanvas.this.getHeight();

        // When no stored options load, the current defaults are written back so the next start
        // finds them. Display config is applied only after the options are settled.
        if (!loadOptions())

        {

            saveOptions();

        }

        applyDisplayConfig();

        images = new Image[imageCount];

        loadMidi(10, false);

        loadMidi(6, false);

        playMusic(0, -1, true);

        // The thread starts before setSteps below, so the first passes of run can happen before
        // that call completes.
        gameThread = new Thread(this);

        gameThread.start();

        setSteps(new int[]{-1, -2, -3});
    }

    public void run()

    {

        // This is set on the game thread itself, so clearing gameRunning before the thread reaches
        // this line does not stop it.
        gameRunning = true;

        while (gameRunning)

        {

            // Any exception, including interruption of the sleep, is swallowed and the loop goes
            // on. Only clearing gameRunning ends the thread.
            try

            {

                if (paused || loading)

                {

                }

                else

                {

                    repaint();

                    frameCounter++;

                    if (frameCounter > 100)

                    {

                        // This runs once every 101 repainted frames, and dividing the elapsed
                        // milliseconds by 100 gives an approximate time per frame; for example,
                        // 101 frames over 10100 ms gives 101. lastTick starts at 0, so the first
                        // value is measured from the epoch rather than from the start of the loop.
                        frameTime = (System.currentTimeMillis() - lastTick) / 100;

                        lastTick = System.currentTimeMillis();

                        frameCounter = 0;

                    }

                }

                // This hints the collector when fewer than 200000 bytes are free. It is checked on
                // every pass, paused or not.
                if (Runtime.getRuntime().freeMemory() < 200000)

                {

                    System.gc();

                }

                // This switch sits outside the pause check, so the FLAG_W timers keep advancing
                // while paused or loading.
                switch (screenState)

                {

                    // FLAG_W is used here as a screenState value; it is the only state with
                    // per-tick work in this loop.
                    case FLAG_W:

                        {

                            // periodic save once the time limit has elapsed in this state
                            elapsedTicks += tickStep;

                            // frameCount is never reset here, so it keeps growing for as long as
                            // the state stays FLAG_W.
                            frameCount += tickStep;

                            // elapsedTicks adds the nominal tick, not measured time. With tickStep
                            // 100 and timeLimit 180000, the save fires after 1800 passes, and real
                            // time runs longer by whatever each pass spends before sleeping.
                            if (elapsedTicks >= timeLimit)

                            {

                                elapsedTicks = 0;

                                saveGame(5);

                            }

                            break;

                        }

                    default:

                        {

                        }

                }

                Thread.sleep(tickStep);

            }

            catch (Exception ex)

            {

            }

        }

    }

}
