package game;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * A full-screen canvas whose whole user interface is one state machine. screenState holds the
 * current screen, and all states whose top 16 bits are 0x0002 are list menus sharing one handler.
 */
public class GameCanvas extends FullCanvas implements TickListener, Runnable

{

    TickTask loadTick;

    /**
     * This is the number of milliseconds the game loop sleeps per pass. It is also the amount
     * added to the STATE_MAP timers each pass.
     */
    int tickStep = 100;


    /**
     * Also used as the tick task period in milliseconds.
     */
    
    int tickPeriod = 100;

    int expTable2[] = {

        0, 0, 0, 76827, 51488, 12802, 10939, 0, 0, 0, 48889

    };


    /**
     * Together with tileHeight this sets the tile grid: columns 36 pixels apart, rows tileHeight
     * / 2 = 12 pixels apart, half a column is 18.
     */
    
    int tileWidth = 37;

    int tileHeight = 25;

    int rowCount;

    int colCount;

    int stepSize = 6;


	/**
	 * Indexes 3–9 are used by command 2 as 3 + seal index, one per seal.
	 */
	
    String itemNames[] = {

        "\u7ea2\u5b9d\u77f3", "\u8fd8\u9b42\u8349", "\u94c1\u77ff", "\u5929\u67a2", "\u5929\u7487", "\u5929\u7391", "\u5929\u6743", "\u7389\u8861", "\u5f00\u9633", "\u7476\u5149"

    };


    /**
     * settings[1] to settings[3] are edited in the options screen. The values here must stay
     * within those ranges: 0 or 1 for indices 1 and 3, and 0 to 20 for index 2.
     */
    
    /**
     * [0] record marker matching saveMarker, [1] music on when at least 1, [2] volume step.
     */
    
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


    // 当前分辨率的参数
    
    int[] sceneRect;

    int NPCx[] = new int[4];

    int SELECT_KEY = 8;

    int margin = 6;

    int cellSize = 16;

    int viewDown = 18;

    String resourcePath = "/tgcs";

    public boolean paused = false;

    Random random;

    public static Timer timer;

    public static final int STATE_NONE = 0;

    public static final int STATE_SPLASH = 9568256;

    public static final int STATE_SPLASH_2 = 9633792;

    public static final int COLOR_STEEL = 9699328;

    public static final int STATE_TITLE = 65536;

    public static final int STATE_TITLE_OUT = 65537;

    public static final int STATE_TITLE_IN = 65538;

    public static final int STATE_MAIN_MENU = 131328;

    public static final int STATE_GAME_MENU = 131584;

    public static final int STATE_BAG_MENU = 131840;

    public static final int STATE_CHOICE_MENU = 132096;

    public static final int STATE_SHOP_MENU = 132352;

    public static final int STATE_GOODS_MENU = 132608;

    public static final int STATE_AMOUNT_MENU = 132864;

    public static final int STATE_HELP_MENU = 133120;

    public static final int STATE_LOADING = 196608;

    public static final int STATE_ITEMS = 262144;

    public static final int STATE_BATTLE = 327680;

    public static final int STATE_BATTLE_ITEMS = 327936;

    public static final int STATE_STATUS = 393216;

    public static final int STATE_EQUIPMENT_TEXT = 458752;

    public static final int STATE_ITEM_TEXT = 459008;

    public static final int STATE_BATTLE_RESULT = 524288;

    public static final int STATE_MAP_VIEW = 589824;

    public static final int STATE_ITEM_MESSAGE = 655360;

    public static final int STATE_GAME_OVER = 720896;

    public static final int STATE_MAP = 786432;

    public static final int STATE_SCRIPTED_WALK = 786688;

    public static final int STATE_SPEECH = 852224;

    public static final int STATE_MAP_MESSAGE = 917504;

    public static final int STATE_OPTIONS = 983040;

    public static final int STATE_SAVE = 1048576;

    public static final int STATE_LOAD = 0x200000;

    public static final int STATE_STEPS = 0x980000;

    public static final int STATE_NOTICE = 10027008;

    public static final int STATE_CONSOLE = 0xFF0000;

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
     * This is the accumulated tickStep, in the STATE_MAP state, between automatic saves; 180000 is
     * three minutes of nominal ticks.
     */
    int timeLimit = 180000;

    int messageDuration = 5000;


    // 全局的状态控制变量
    
    int screenState = STATE_NONE;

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

    public int previousMap;

    int mapWidth;

    int mapHeight;

    byte[][] mapData;

    public int menuWidth;

    public int menuGap;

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


    // 常用的图片
    
    Image[] images;

    Image bufferImage;

    int imageCount = 27;

    byte[][] imageData;

    int[][][] imageRegions;

    int loadStep = 20;

    int loadProgress;

    int loadTotal;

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

        loadBlocks(10, false);

        loadBlocks(6, false);

        playTrack(0, -1, true);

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

                // This switch sits outside the pause check, so the STATE_MAP timers keep advancing
                // while paused or loading.
                switch (screenState)

                {

                    // STATE_MAP is the only state with per-tick work in this loop.
                    case STATE_MAP:

                        {

                            // periodic save once the time limit has elapsed in this state
                            elapsedTicks += tickStep;

                            // frameCount is never reset here, so it keeps growing for as long as
                            // the state stays STATE_MAP.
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

  int returnMenu;
  int[] resultValues;
  int resultIndex=0;
  boolean handlingKey=false;
  // queued key commands: filled up to queueEnd, consumed at queueRead
    /**
     * The buffer is sized once from historySize when the object is built. Changing historySize
     * later does not resize it, and the cap in the battle handler relies on the two agreeing.
     */
    
  int commandQueue[]=new int[historySize];
  int queueEnd=0;
  int queueRead=0;
  boolean allyPresent;
  int keypadDirection[]={5,1,2,6};
  int[] heroStats;
  int [][]spawnPoints;
  int currentTrack=-1;
  int resumeTrack=-1;

  public synchronized void onEvent(int event, Object sender) {
    try
    {
    switch (event)
    {
      // Battle tick. Slot 3 is the hero and slots 0 to 2 are enemies. Each battler's [7] holds its
      // state, [6] counts down ticks within that state, and [12] is the slot it targets.
      case 9997: // battle animation tick
        if (screenState!=STATE_BATTLE_ITEMS && !paused)
        {
          for (int i=0;i<4;i++)
          {
            if (fighters[i]!=null)
            {
              switch (fighters[i][7])
              {
                case 0:
                  if (i<3 || !allyPresent)
                  {
                    applyEffect(i,fighters[i][5],0);
                  }
                  rollSkill(i);
                  break;
                case 30:
                case 37:
                {
                  fighters[i][6]--;
                  int step=5-fighters[i][6];
                  if (fighters[i][6]==0)
                  {
                    int damage;
                    if (fighters[i][7]==30)
                    {
                      damage=-fighters[i][13];
                      if (i==3)
                      {
                        if (queueEnd>queueRead)
                        {
                          switch (commandQueue[queueRead])
                          {
                            case 8:
                              queueRead++;
                              fighters[i][9] |= 4;
                              // Damage is negative, so a crit of -20 becomes -30.
                              damage=damage*150/100;
                              // A second queued 8 right after the first escalates to bit 8. Bit
                              // 0x10 is added only if bit 2 is already set.
                              if (queueEnd>queueRead && commandQueue[queueRead]==8)
                              {
                                queueRead++;
                                fighters[i][9] |= 8;
                                if ((fighters[i][9] & 2)!=0)
                                {
                                  fighters[i][9] |= 0x10;
                                }
                              }
                              break;
                            default:
                              break;
                          }
                        }
                      }
                      else
                      {
                        // Decimal digits of [11] encode odds. In 52300, the hundreds digit 3 gives
                        // a crit about 1 in 3 and the ten-thousands digit 5 gives the follow-up
                        // about 1 in 5. A digit of 0 disables the roll.
                        int odds=fighters[i][11]/100;
                        int chance=odds%10;
                        // nextInt can be negative, but the remainder is still 0 about once in
                        // every chance values.
                        if (chance!=0 && random.nextInt()%chance==0)
                        {
                          fighters[i][9] |= 4;
                          damage=damage*150/100;
                          int chance2=odds/100%10;
                          if (chance2!=0 && random.nextInt()%chance2==0
                              && (battlerItems[i][1][3] & 0xffffff)!=0)
                          {
                            fighters[i][9] |= 8;
                            if ((fighters[i][9] & 2)!=0)
                            {
                              fighters[i][9] |= 0x10;
                            }
                          }
                        }
                      }
                    }
                    else
                    {
                      damage=-fighters[i][14];
                    }
                    applyEffect(i,damage,5);
                    fighters[i][1]=0;
                    fighters[i][7]=31;
                    fighters[i][6]=5;
                    if (fighters[i][12]>=0 && fighters[fighters[i][12]]!=null)
                    {
                      if (fighters[fighters[i][12]][7]==0)
                      {
                        if (fighters[i][12]==3)
                        {
                          for (int k=0;k<5;k++)
                          {
                            // Enemy slots 0, 1 and 2 map to distinct bits 1, 2 and 4. The same bit
                            // must be cleared when the action ends.
                            commandFlags[k] |= i==0 ? 1 : i*2;
                          }
                          resetCommands();
                        }
                        // A target state of 91 or above counts how many attackers are engaging it.
                        // Every increment here must be undone when the action ends, or the target
                        // never returns to idle state 0.
                        fighters[fighters[i][12]][7]=91;
                      }
                      else if (fighters[fighters[i][12]][7]>=91)
                      {
                        fighters[fighters[i][12]][7]++;
                      }
                    }
                  }
                  // The step runs from 1 to 5 as [6] counts down from 4 to 0, so the weight runs
                  // 2, 9, 28, 65, 126. For example, with the target 100 px away, the offsets are
                  // 1, 4, 14, 32, 63, easing toward the target.
                  int weight=1+step*step*step;
                  fighters[i][2]=weight*(battlerPos[fighters[i][12]][0]-battlerPos[i][0])/200;
                  fighters[i][3]=weight*(battlerPos[fighters[i][12]][1]-battlerPos[i][1])/200;
                  break;
                }
                case 31:
                  fighters[i][6]--;
                  if (fighters[i][6]==0)
                  {
                    applyAttacks(i);
                    fighters[i][1]=1;
                    if (fighters[i][12]>=0 && fighters[fighters[i][12]]!=null)
                    {
                      if (fighters[i][12]==3)
                      {
                        for (int k=0;k<5;k++)
                        {
                          commandFlags[k] &= ~(i==0 ? 1 : i*2);
                        }
                      }
                      // This releases one engagement. Only when the last attacker leaves does the
                      // target drop from 91 back to idle.
                      if (fighters[fighters[i][12]][7]>91)
                      {
                        fighters[fighters[i][12]][7]--;
                      }
                      else if (fighters[fighters[i][12]][7]==91)
                      {
                        fighters[fighters[i][12]][7]=0;
                      }
                      // Follow-up actions and hero input are considered only when this effect
                      // reports true. Otherwise the battler just returns via state 32.
                      if (applyEffect(i,-fighters[i][14],21))
                      {
                        if (i==3)
                        {
                          // Hero commands queued in commandQueue are read here between attacks.
                          // Commands 1, 2 and 5 attack slots 1, 2 and 0. Command 8 needs a nonzero
                          // item value and is left unconsumed otherwise.
                          if (queueEnd>queueRead)
                          {
                            switch (commandQueue[queueRead])
                            {
                              case 1:
                                fighters[i][7]=37;
                                fighters[i][6]=2;
                                fighters[i][12]=1;
                                queueRead++;
                                // This return leaves onEvent entirely, so later slots skip this
                                // tick. For the hero (slot 3) nothing follows, so nothing is
                                // skipped.
                                return;
                              case 2:
                                fighters[i][7]=37;
                                fighters[i][6]=2;
                                fighters[i][12]=2;
                                queueRead++;
                                return;
                              case 5:
                                fighters[i][7]=37;
                                fighters[i][6]=2;
                                fighters[i][12]=0;
                                queueRead++;
                                return;
                              case 8:
                                if ((battlerItems[i][1][3] & 0xffffff)==0)
                                {
                                  break;
                                }
                                queueRead++;
                                fighters[i][9] |= 8;
                                if (queueEnd>queueRead && commandQueue[queueRead]==8)
                                {
                                  queueRead++;
                                  if ((fighters[i][9] & 2)!=0)
                                  {
                                    fighters[i][9] |= 0x10;
                                  }
                                }
                                fighters[i][7]=38;
                                fighters[i][6]=5;
                                fighters[i][1]=1;
                                fighters[i][12]=3;
                                return;
                              default:
                                break;
                            }
                          }
                          resetCommands();
                          setCommandFlags(new int[]{32,32,32,32,32},true);
                        }
                        else
                        {
                          // This reads the thousands digit (counterattack odds), then the
                          // ten-thousands and hundred-thousands digits for the special attack and
                          // its upgrade.
                          int odds=fighters[i][11]/1000;
                          int chance=odds%10;
                          if (chance!=0 && random.nextInt()%chance==0)
                          {
                            fighters[i][7]=37;
                            fighters[i][6]=2;
                            fighters[i][12]=3;
                            // Returning here skips every higher slot, including the hero, for the
                            // rest of this tick.
                            return;
                          }
                          if ((battlerItems[i][1][3] & 0xffffff)!=0)
                          {
                            int odds2=odds/10;
                            int chance2=odds2%10;
                            if (chance2!=0 && random.nextInt()%chance2==0)
                            {
                              fighters[i][9] |= 8;
                              applyEffect(i,-50,8);
                              int chance3=odds2/10%10;
                              if ((fighters[i][9] & 2)!=0 && chance3!=0
                                  && random.nextInt()%chance3==0)
                              {
                                fighters[i][9] |= 0x10;
                                applyEffect(i,-100,8);
                              }
                              fighters[i][7]=38;
                              fighters[i][6]=5;
                              fighters[i][1]=1;
                              fighters[i][12]=i;
                              return;
                            }
                          }
                        }
                      }
                      else if (i==3)
                      {
                        resetCommands();
                        setCommandFlags(new int[]{32,32,32,32,32},true);
                      }
                      fighters[i][7]=32;
                      fighters[i][6]=5;
                    }
                  }
                  break;
                case 32:
                {
                  fighters[i][6]--;
                  // The step falls from 4 to 0, so the offset shrinks back. At weight 1, any gap
                  // under 200 px ends at offset 0.
                  int step=fighters[i][6];
                  if (fighters[i][6]==0)
                  {
                    fighters[i][7]=0;
                    // The return finished, so bits 4, 8 and 0x10 from the crit and special attacks
                    // are cleared before the next action.
                    fighters[i][9] &= ~0x1c;
                    if (i==3)
                    {
                      setCommandFlags(new int[]{32,32,32,32,32},false);
                    }
                  }
                  int weight=1+step*step*step;
                  fighters[i][2]=weight*(battlerPos[fighters[i][12]][0]-battlerPos[i][0])/200;
                  fighters[i][3]=weight*(battlerPos[fighters[i][12]][1]-battlerPos[i][1])/200;
                  break;
                }
                case 33:
                case 34:
                {
                  fighters[i][6]--;
                  // For a counter counting down through 5, the step climbs to 5 when the counter
                  // reaches 5 and falls back to 0, giving an out-and-back lunge.
                  int step=5-Math.abs(fighters[i][6]-5);
                  if (fighters[i][6]==0)
                  {
                    if (fighters[i][7]==34)
                    {
                      fighters[i][1]=1;
                    }
                    fighters[i][7]=0;
                    if (i==3)
                    {
                      resetCommands();
                      setCommandFlags(new int[]{32,32,32,32,32},false);
                    }
                  }
                  int weight=1+step*step*step;
                  fighters[i][2]=weight*(battlerPos[fighters[i][12]][0]-battlerPos[i][0])/200;
                  fighters[i][3]=weight*(battlerPos[fighters[i][12]][1]-battlerPos[i][1])/200;
                  break;
                }
                case 35:
                case 38:
                {
                  fighters[i][6]--;
                  int step=fighters[i][6];
                  if (fighters[i][6]==0)
                  {
                    fighters[i][9] &= ~4;
                    if (fighters[i][7]==35)
                    {
                      fighters[i][9] |= 8;
                      if (queueEnd>queueRead && commandQueue[queueRead]==8)
                      {
                        queueRead++;
                        if ((fighters[i][9] & 2)!=0)
                        {
                          fighters[i][9] |= 0x10;
                        }
                      }
                    }
                    else
                    {
                      fighters[i][1]=0;
                      fighters[i][9] |= 4;
                    }
                    fighters[i][7]=36;
                    fighters[i][6]=5;
                    int[] targets;
                    if (i<3)
                    {
                      targets=new int[]{3};
                    }
                    else
                    {
                      targets=new int[]{0,1,2};
                    }
                    for (int k=0;k<targets.length;k++)
                    {
                      if (fighters[targets[k]]!=null)
                      {
                        if (fighters[targets[k]][7]==0)
                        {
                          if (targets[k]==3)
                          {
                            for (int m=0;m<5;m++)
                            {
                              commandFlags[m] |= i==0 ? 1 : i*2;
                            }
                            resetCommands();
                          }
                          fighters[targets[k]][7]=91;
                        }
                        else if (fighters[targets[k]][7]>=91)
                        {
                          fighters[targets[k]][7]++;
                        }
                      }
                    }
                    // The self effect is -100 when bit 0x10 is set and -50 otherwise, matching the
                    // charge taken in the enemy branch above.
                    applyEffect(i,(fighters[i][9] & 0x10)!=0 ? -100 : -50,8);
                  }
                  int weight=1+step*step*step;
                  fighters[i][2]=weight*(battlerPos[fighters[i][12]][0]-battlerPos[i][0])/200;
                  fighters[i][3]=weight*(battlerPos[fighters[i][12]][1]-battlerPos[i][1])/200;
                  break;
                }
                case 36:
                  fighters[i][6]--;
                  if (fighters[i][6]==0)
                  {
                    applyAttacks(i);
                    fighters[i][1]=1;
                    int[] targets;
                    if (i<3)
                    {
                      targets=new int[]{3};
                    }
                    else
                    {
                      targets=new int[]{0,1,2};
                    }
                    for (int k=0;k<targets.length;k++)
                    {
                      if (fighters[targets[k]]!=null)
                      {
                        if (targets[k]==3)
                        {
                          for (int m=0;m<5;m++)
                          {
                            commandFlags[m] &= ~(i==0 ? 1 : i*2);
                          }
                        }
                        if (fighters[targets[k]][7]>91)
                        {
                          fighters[targets[k]][7]--;
                        }
                        else if (fighters[targets[k]][7]==91)
                        {
                          fighters[targets[k]][7]=0;
                        }
                      }
                    }
                    if (i==3)
                    {
                      resetCommands();
                      setCommandFlags(new int[]{32,32,32,32,32},true);
                    }
                    fighters[i][7]=32;
                    fighters[i][6]=5;
                  }
                  break;
                case 40:
                  fighters[i][6]--;
                  if (fighters[i][6]==0)
                  {
                    fighters[i][7]=41;
                    if (i==3)
                    {
                      // Keeps the tens digit (facing) and sets the units digit to 2. The map tick
                      // later removes that sprite or, for the hero, ends the game.
                      cellGrid[0][5]=cellGrid[0][5]/10*10+2;
                      cellGrid[0][6]=0;
                      endBattle(-1);
                      screenState=STATE_MAP;
                      break;
                    }
                    // pick the loot dropped by this enemy
                    if (random.nextInt()%50==0)
                    {
                      battleRewards[i]=new int[]{259};
                    }
                    else if (i!=1 && random.nextInt()%20!=0)
                    {
                      if (random.nextInt()%5==0)
                      {
                        battleRewards[i]=new int[]{258};
                      }
                      else if (random.nextInt()%2==0)
                      {
                        battleRewards[i]=new int[]{257};
                      }
                      else if (random.nextInt()>0)
                      {
                        battleRewards[i]=new int[]{256};
                      }
                    }
                    else
                    {
                      // The remainder is in -5..5, so the index is 0..5.
                      battleRewards[i]=battlerItems[i][Math.abs(random.nextInt()%6)];
                    }
                    // This uses integer division. For example, with info 4 and [0] 6, money gains
                    // 120/6 = 20 and experience gains 5+24/6 = 9.
                    battleRewards[3][0] += 10*battlerStats[i][0]*3/fighters[i][0];
                    battleRewards[3][1] += 5+battlerStats[i][0]*6/fighters[i][0];
                    for (int k=0;k<3;k++)
                    {
                      if (fighters[k]!=null && fighters[k][7]!=41)
                      {
                        // Returns until all three enemy slots are null or in state 41. Later slots
                        // skip this tick, and rewards are handed out only once the last enemy
                        // finishes.
                        return;
                      }
                    }
                    // all enemies down: hand out the rewards
                    screenState=STATE_BATTLE_RESULT;
                    addMoney(battleRewards[3][0]);
                    heroStats[1] += battleRewards[3][1];
                    // Level-up resets experience to 0 without carrying the surplus and refills [2]
                    // from [3].
                    if (heroStats[1]>=heroStats[15])
                    {
                      growStats(heroStats,0);
                      computeStats(heroStats,battlerItems[3]);
                      heroStats[2]=heroStats[3];
                      heroStats[1]=0;
                      battleRewards[3][2] |= 8;
                    }
                    gridItems=bagItems;
                    for (int k=0;k<3;k++)
                    {
                      if (battleRewards[k]!=null && !addEvent(battleRewards[k],0))
                      {
                        // Bit k marks a reward that addEvent could not take.
                        battleRewards[3][2] |= 1<<k;
                      }
                    }
                    if (enemySpriteIndex>=0)
                    {
                      cellGrid[enemySpriteIndex][5]=cellGrid[enemySpriteIndex][5]/10*10+2;
                      cellGrid[enemySpriteIndex][6]=0;
                    }
                  }
                  break;
                default:
                  break;
              }
            }
          }
          break;
        }
        return;
      case 9998: // map movement tick
        if (paused)
        {
          return;
        }
        // Any sub-state of STATE_MAP (0xC0000) passes this mask, such as STATE_SCRIPTED_WALK, which
        // is 0xC0000 plus 0x100.
        if ((screenState & 0xff0000)!=STATE_MAP)
        {
          break;
        }
        for (int i=0;i<cellGrid.length;i++)
        {
          boolean stepDone=false;
          int[] sprite=cellGrid[i];
          if (sprite!=null)
          {
            // Units digit 2 means dying. After [6] reaches 3 the sprite is cleared, or for the
            // hero the result screen opens.
            if (sprite[5]%10==2)
            {
              if (sprite[6]>=3)
              {
                setSprite(i,0,0,0,0,2);
                if (i==0)
                {
                  screenState=STATE_GAME_OVER;
                  resultValues=new int[3];
                  resultIndex=0;
                  return;
                }
                cellGrid[i]=null;
              }
            }
            else if (i!=0 || sprite[2]!=0 && sprite[5]%10==1)
            {
              // An enemy picks a new direction only when it is not mid-step.
              if (i!=0 && (sprite[2]==0 || sprite[5]%10!=1))
              {
                int d=sprite[5]/10;
                int range=Math.abs(sprite[0]-spawnPoints[sprite[7]][0]);
                int range2=Math.abs(sprite[1]-spawnPoints[sprite[7]][1]);
                // Within 8 by 15 of its home point in spawnPoints, the enemy chases the hero when
                // within 3 by 5, else it turns at random. Outside that box it turns by two.
                if (range<=8 && range2<=15)
                {
                  int heroRange=Math.abs(cellGrid[0][0]-sprite[0]);
                  int heroRange2=Math.abs(cellGrid[0][1]-sprite[1]);
                  if (heroRange<3 && heroRange2<5)
                  {
                    if (sprite[0]>cellGrid[0][0])
                    {
                      if (sprite[1]>cellGrid[0][1])
                      {
                        d=2;
                      }
                      else
                      {
                        d=3;
                      }
                    }
                    else if (sprite[1]>cellGrid[0][1])
                    {
                      d=1;
                    }
                    else
                    {
                      d=0;
                    }
                  }
                  else if (random.nextInt()>0)
                  {
                    if (random.nextInt()%5==0)
                    {
                      d-=2;
                    }
                    else if (random.nextInt()>0)
                    {
                      d--;
                    }
                    else
                    {
                      d++;
                    }
                  }
                }
                else
                {
                  d-=2;
                }
                // Any negative result becomes 3 and anything above 3 becomes 0. So subtracting 2
                // from either 0 or 1 gives 3.
                if (d<0)
                {
                  d=3;
                }
                else if (d>3)
                {
                  d=0;
                }
                // If the move is refused, the sprite's step is not animated this tick.
                if (!tryMove(keypadDirection[d],i))
                {
                  continue;
                }
              }
              // Facings 0 and 1 carry a negative offset that rises to 0. Facings 2 and 3 carry a
              // positive offset that falls to 0.
              if (sprite[5]<20)
              {
                sprite[2]+=stepSize;
                if (sprite[2]>=0)
                {
                  sprite[2]=0;
                  if (i==0)
                  {
                    stepDone=true;
                  }
                }
                else if (i==0)
                {
                  heroMoving=true;
                }
              }
              else
              {
                sprite[2]-=stepSize;
                if (sprite[2]<=0)
                {
                  sprite[2]=0;
                  if (i==0)
                  {
                    stepDone=true;
                  }
                }
                else if (i==0)
                {
                  heroMoving=true;
                }
              }
              if (sprite[5]>=10 && sprite[5]<30)
              {
                // The second offset scales as 25/37 of the first, for example 18 px gives 12. It
                // is positive for facings 1 and 2.
                sprite[3]=Math.abs(sprite[2])*tileHeight/tileWidth;
              }
              else
              {
                sprite[3]=-Math.abs(sprite[2])*tileHeight/tileWidth;
              }
              if (i==0)
              {
                setPosition(cellGrid[0],0);
                if (stepDone)
                {
                  if (screenState==STATE_SCRIPTED_WALK)
                  {
                    stepWalk();
                  }
                  else if (heldDirection!=0)
                  {
                    tryMove(heldDirection,0);
                  }
                  else
                  {
                    heroMoving=false;
                    sprite[5]=sprite[5]/10*10;
                    sprite[6]=0;
                  }
                }
              }
            }
          }
        }
        break;
      default:
        switch (screenState)
        {
          case STATE_LOADING:
            tickLoading(event);
            break;
          case STATE_SPLASH:
            // waitTicks is not reset here, so steps are set on every tick after the first.
            waitTicks++;
            if (waitTicks>1)
            {
              setSteps(new int[]{-4});
            }
            break;
          case STATE_SPLASH_2:
            setSteps(new int[]{-5});
            break;
          case STATE_NOTICE:
            switch (noticeType)
            {
              case 4:
              case 5:
                showMenu(returnMenu,0);
                break;
              default:
                break;
            }
            break;
          default:
            break;
        }
        break;
    }
    } catch (Exception e)
    {
        // The exception is caught so that one failed tick does not escape the event callback. The
        // tick's remaining work is dropped.
        e.printStackTrace();
    }
  }

  public void showNotify() {
    if (paused) {
        Game.instance.resumeRequest();
        paused = false;
        // This replays the track saved by hideNotify, unless it was -1.
        if (resumeTrack >= 0) playTrack(resumeTrack, -1, false);
    }
  }

  public void hideNotify() {
    Game.instance.notifyPaused();
    // The playing track must be saved before stopTrack so that showNotify can resume it.
    resumeTrack=currentTrack;
    stopTrack();
    // stopTrack clears paused, so it is set after it.
    paused = true;
  }

  public void keyPressed(int key) {
    // Guards against re-entrant key handling while onKey runs.
    if (handlingKey) return;
    handlingKey=true;
    onKey(key);
    handlingKey=false;
  }

  public void keyReleased(int key) {
    switch (screenState)
    {
      // Releasing a key on the map stops the held-direction repeat.
      case STATE_MAP: heldDirection=0; break;
      default: break;
    }
  }
    int[] playerPos = new int[4];
    byte[] optionsBackup;
    int cellWidth = 5;
    int cellHeight = 2;
    int mapX;
    int mapY;
    int consoleReturn;
    int animFrame = 10;
    // Key codes of the cheat sequence "#5349*".
    int[] cheatSequence = new int[]{35, 53, 51, 52, 57, 42};
    String cheatText;
    /**
     * These are the Nokia FullCanvas soft key codes. A key equal to softKeyLeft acts as FIRE and a
     * key equal to softKeyRight leaves the current screen.
     */
    int softKeyLeft = -6;
    int softKeyRight = -7;
    int menuCount;
    public int chapter;
    public int interiorMap;
    int entrance;

	/**
	 * Bit n lets command 8 move to stage 75 + n.
	 */
	
    int openStages;

	/**
	 * Indexed [row][column]. Byte 0 of a cell is a header whose 0x10 and 0x40 bits decide which
	 * calls process it, followed by command and argument bytes. A cell may be replaced at run time
	 * by a longer array.
	 */
	
	/**
	 * Per cell, byte 0 is the tile: its low 4 bits pick images[6 + n], 0x10 means it is under an
	 * object footprint, 0x20 means a sprite stands here, and 0x40 means a kind/value pair was
	 * added. A negative tile byte is not drawn. Later bytes: a negative byte is an object
	 * reference -(objectIndex + 1), 0..15 is a kind followed by one value byte, and 64 and up is a
	 * sprite reference 64 | slot. Any walker must skip the value byte after a kind, because the
	 * value can itself be negative.
	 */
	
    public byte[][][] cellData;
    int mapToLoad = 0;
    int returnMap;
    int[] playerSprite;

	/**
	 * Ten unit slots, null until filled. Field 0 is the column and field 1 the row. A field-5
	 * value with a last digit of 2 keeps a unit out of meeting checks, and slot 0 is the unit
	 * matched against all the others.
	 */
	
    /**
     * Entry 0 is the one that drives the view and heroMoving.
     */
    
    int[][] cellGrid = new int[10][];

    //各种动画帧
    
    int[][] growthTable;
    int[][] equipment;
    boolean frozen = false;
    boolean heroMoving = false;
    int heldDirection = 0;
    int gridTop = 0;
    int bagCursor = 0;
    int gold = 0;
    int[][] gridItems;
    int[][] bagItems;
    int[][] shopGoods = new int[0][];
    TextBox dialog;
    int[][] fighters;
    int[][][] battlerItems;
    String[] commandNames;
    int[] commandFlags;
    Vector[] floatTexts;
    int animOffset;
    int sceneSpeaker;
    int animStart;
    int otherSpeaker;
    int scriptRow;
    int[][] currentScript;
    int[][][] scripts;
    int noticeType = 0;
    int dialogType = 0;
    boolean active = true;


    /**
     * Key handling is one state machine keyed on screenState. Each key changes at most one screen
     * and then returns. The method is synchronized, so it never interleaves with the other
     * synchronized methods of this canvas.
     */
    public synchronized void onKey(int keyCode) {
        try {
            // While paused every key is dropped, including progress through the cheat sequence.
            if (this.paused) {
                return;
            }
            // After a full match cheatIndex stays at 6, so the sequence is no longer checked until
            // it is reset. A key that breaks the sequence restarts matching without being tried as
            // the first code.
            if (this.cheatIndex < 6) {
                if (keyCode == this.cheatSequence[this.cheatIndex]) {
                    ++this.cheatIndex;
                    if (this.cheatIndex == 6) {
                        this.cheatText = "";
                        // The current state is kept in consoleReturn so that leaving the cheat screen
                        // returns to it.
                        this.consoleReturn = this.screenState;
                        // STATE_CONSOLE is 0xFF0000. It lies outside the 0x20000 group, so the menu
                        // handler below never sees it.
                        this.screenState = STATE_CONSOLE;
                        return;
                    }
                } else {
                    this.cheatIndex = 0;
                }
            }

            // Menu screens share the 0x20000 state range.
            if ((this.screenState & -65536) == 131072) {
                // The key code in softKeyRight (-7) leaves the current screen throughout this method, and
                // the key code in softKeyLeft (-6) counts as FIRE.
                if (keyCode == this.softKeyRight) {
                    switch (this.screenState) {
                        case STATE_GAME_MENU:
                            this.screenState = STATE_MAP;
                            return;
                        case STATE_BAG_MENU:
                            this.screenState = STATE_ITEMS;
                            return;
                        case STATE_SHOP_MENU:
                            this.dialogType = -1;
                            this.screenState = STATE_MAP;
                            return;
                        case STATE_GOODS_MENU:
                            this.screenState = STATE_ITEMS;
                            return;
                        case STATE_AMOUNT_MENU:
                            this.screenState = STATE_ITEMS;
                            return;
                        case STATE_HELP_MENU:
                            this.showMenu(this.returnMenu, 0);
                            // Selection returns to the entry that opened STATE_HELP_MENU: 3 on STATE_MAIN_MENU, 6 on
                            // STATE_GAME_MENU.
                            this.selectedIndex = this.returnMenu == STATE_MAIN_MENU ? 3 : 6;
                            return;
                        default:
                            break;
                    }
                }

                switch (keyCode == this.softKeyLeft ? FIRE : this.getGameAction(keyCode)) {
                    case UP:
                        this.prevItem();
                        return;
                    case DOWN:
                        this.nextItem();
                        return;
                    case FIRE:
                        switch (this.screenState) {
                            case STATE_MAIN_MENU:
                                switch (this.selectedIndex) {
                                    case 0:
                                        this.initGame();
                                        return;
                                    case 1:
                                        this.loadSaveSlots();
                                        this.menuCount = 6;
                                        this.selectedIndex = 0;
                                        this.screenState = STATE_LOAD;
                                        return;
                                    case 2:
                                        this.openOptions();
                                        return;
                                    case 3:
                                        // returnMenu remembers which menu opened STATE_HELP_MENU, so leaving
                                        // it goes back to the right one.
                                        this.returnMenu = this.screenState;
                                        this.showMenu(STATE_HELP_MENU, 0);
                                        this.selectedIndex = 1;
                                        return;
                                    case 4:
                                        this.showNotice(0, TextBox.MODE_PAGED);
                                        return;
                                    case 5:
                                        this.stopTrack();
                                        Game.instance.notifyDestroyed();
                                        return;
                                    default:
                                        return;
                                }
                            case STATE_GAME_MENU:
                                switch (this.selectedIndex) {
                                    case 1:
                                        this.loadSaveSlots();
                                        this.menuCount = 5;
                                        this.screenState = STATE_SAVE;
                                        return;
                                    case 2:
                                        // This centers the map view on the player. With a screen
                                        // width of 176, playerPos[0] of 10 and cellWidth of 5,
                                        // mapX is 88 - 50 = 38.
                                        this.mapX = this.screenWidth / 2 - this.playerPos[0] * this.cellWidth;
                                        this.mapY = this.screenHeight / 2 - this.playerPos[1] * this.cellHeight;
                                        this.screenState = STATE_MAP_VIEW;
                                        return;
                                    case 3:
                                        this.selectedIndex = 0;
                                        this.menuCount = 6;
                                        this.screenState = STATE_STATUS;
                                        return;
                                    case 4:
                                        this.gridItems = this.bagItems;
                                        this.dialogType = 8;
                                        this.bagCursor = 0;
                                        this.gridTop = 0;
                                        this.screenState = STATE_ITEMS;
                                        return;
                                    case 5:
                                        this.openOptions();
                                        return;
                                    case 6:
                                        this.returnMenu = this.screenState;
                                        this.showMenu(STATE_HELP_MENU, 0);
                                        this.selectedIndex = 1;
                                        return;
                                    case 7:
                                        this.selectedIndex = 0;
                                        this.showMenu(STATE_MAIN_MENU, 0);
                                        this.playTrack(0, -1, false);
                                        return;
                                    case 8:
                                        this.stopTrack();
                                        Game.instance.notifyDestroyed();
                                        return;
                                    default:
                                        this.screenState = STATE_MAP;
                                        return;
                                }
                            case STATE_BAG_MENU:
                                switch (this.selectedIndex) {
                                    case 0:
                                        this.dialog = new TextBox(this.font, 16, 80, 144, 100);
                                        this.screenState = STATE_ITEM_TEXT;
                                        return;
                                    case 1: {
                                        // The first int of a bag entry packs the kind in its low
                                        // byte and the stack count in the bits above it, so one
                                        // unit is 256. Kinds below 10 are consumed, kinds 10 to 19
                                        // go into equipment[kind - 10], and any other kind does
                                        // nothing here.
                                        int kind = this.gridItems[this.bagCursor][0] & 255;
                                        if (kind < 10) {
                                            String message = null;
                                            boolean used = false;
                                            switch (kind) {
                                                case 0: {
                                                    int amount = this.heroStats[3] / 3;
                                                    if (this.heroStats[2] + amount > this.heroStats[3]) {
                                                        amount = this.heroStats[3] - this.heroStats[2];
                                                    }
                                                    this.heroStats[2] += amount;
                                                    message = "生命恢复" + amount + "点!";
                                                    used = true;
                                                    break;
                                                }
                                                case 1: {
                                                    int amount = this.heroStats[3] * 2 / 3;
                                                    if (this.heroStats[2] + amount > this.heroStats[3]) {
                                                        amount = this.heroStats[3] - this.heroStats[2];
                                                    }
                                                    this.heroStats[2] += amount;
                                                    message = "生命恢复" + amount + "点!";
                                                    used = true;
                                                    break;
                                                }
                                                case 2:
                                                    this.heroStats[2] = this.heroStats[3];
                                                    message = "生命全恢复!";
                                                    used = true;
                                                    break;
                                                case 3: {
                                                    used = true;
                                                    // Math.abs keeps the index between 0 and 3, matching
                                                    // the four messages below and the heroStats slots 5
                                                    // to 8.
                                                    int stat = Math.abs(this.random.nextInt() % 4);
                                                    // growthTable[0] holds a base and spread pair for each
                                                    // stat. nextInt() % spread lies between -(spread -
                                                    // 1) and spread - 1, so a base of 5 with a spread of
                                                    // 3 gives 3 to 7. A zero spread throws
                                                    // ArithmeticException, the outer catch swallows it,
                                                    // and no message is shown.
                                                    int amount = this.growthTable[0][stat * 2] + this.random.nextInt() % this.growthTable[0][stat * 2 + 1];
                                                    this.heroStats[5 + stat] += amount;
                                                    switch (stat) {
                                                        case 0:
                                                            message = "生命上限提升" + amount + "点!";
                                                            break;
                                                        case 1:
                                                            message = "攻击提升" + amount + "点!";
                                                            break;
                                                        case 2:
                                                            message = "防御提升" + amount + "点!";
                                                            break;
                                                        case 3:
                                                            message = "敏捷提升" + amount + "点!";
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    this.computeStats(this.heroStats, this.equipment);
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }

                                            if (used) {
                                                // This removes one unit. A value below 256 means the
                                                // count has reached zero, so the entry leaves the
                                                // list.
                                                this.gridItems[this.bagCursor][0] -= 256;
                                                if (this.gridItems[this.bagCursor][0] < 256) {
                                                    this.removeEvent(this.bagCursor, 0);
                                                }
                                            }

                                            // The result message stays up in state STATE_ITEM_MESSAGE until
                                            // softKeyRight, softKeyLeft or FIRE returns to the list.
                                            this.dialog = new TextBox(this.font, 30, 98, 116, 16);
                                            this.dialog.start(message, 0, 0, 65280, TextBox.MODE_PAGED);
                                            this.screenState = STATE_ITEM_MESSAGE;
                                        } else if (kind < 20) {
                                            kind -= 10;
                                            int[] previous = this.equipment[kind];
                                            // Equipping swaps the item in the slot with the item
                                            // in the bag. Stats are then recomputed from the new
                                            // equipment.
                                            this.equipment[kind] = this.gridItems[this.bagCursor];
                                            this.gridItems[this.bagCursor] = previous;
                                            this.computeStats(this.heroStats, this.equipment);
                                            this.screenState = STATE_ITEMS;
                                        }
                                        return;
                                    }
                                    case 2:
                                        this.screenState = STATE_ITEMS;
                                        return;
                                    case 3:
                                        this.removeEvent(this.bagCursor, 0);
                                        this.screenState = STATE_ITEMS;
                                        return;
                                    default:
                                        return;
                                }
                            case STATE_CHOICE_MENU:
                                switch (this.dialogType) {
                                    case 5:
                                        this.dialogType = -1;
                                        if (this.selectedIndex == 3) {
                                            this.screenState = STATE_MAP;
                                            return;
                                        }

                                        this.animOffset = -33;
                                        this.sceneSpeaker = 16;
                                        // Choices 0 to 2 run script 40 + selectedIndex; choice 3
                                        // only closes the dialog. scriptRow is set to -1 before
                                        // every advanceScript call here.
                                        this.currentScript = new int[][]{{40 + this.selectedIndex, 0, 0}};
                                        this.scriptRow = -1;
                                        this.advanceScript();
                                        return;
                                    case 9:
                                        this.dialogType = 10;
                                        switch (this.selectedIndex) {
                                            case 0:
                                                this.addMoney(1000);
                                                this.setFlag(0, 8, true);
                                                this.animOffset = 0;
                                                this.sceneSpeaker = 0;
                                                this.animStart = -37;
                                                this.otherSpeaker = 17;
                                                this.currentScript = this.scripts[11];
                                                this.scriptRow = -1;
                                                this.advanceScript();
                                                return;
                                            case 1:
                                                this.setFlag(0, 9, true);
                                                this.animOffset = 0;
                                                this.sceneSpeaker = 0;
                                                this.animStart = -37;
                                                this.otherSpeaker = 17;
                                                this.currentScript = this.scripts[11];
                                                this.scriptRow = -1;
                                                this.advanceScript();
                                                return;
                                            case 2:
                                                this.screenState = STATE_MAP;
                                                return;
                                            default:
                                                return;
                                        }
                                    case 24: {
                                        this.setFlag(0, 19, true);
                                        this.dialogType = 25;
                                        this.animOffset = -35;
                                        this.sceneSpeaker = 31;
                                        int scriptId = 152;
                                        // Payment happens only for choice 0 with at least 1000
                                        // gold. Otherwise script 152 runs and flag 20 stays unset.
                                        if (this.selectedIndex == 0 && this.gold >= 1000) {
                                            this.addMoney(-1000);
                                            scriptId = 151;
                                            this.setFlag(0, 20, true);
                                        }

                                        this.currentScript = new int[][]{{scriptId, 0, 0}};
                                        this.scriptRow = -1;
                                        this.advanceScript();
                                        return;
                                    }
                                    case 32:
                                        this.dialogType = -1;
                                        if (this.gold >= 100 && this.selectedIndex == 0) {
                                            this.addMoney(-100);
                                            // The teleport target depends on whether
                                            // cellGrid[0][1] is above 22.
                                            if (this.cellGrid[0][1] > 22) {
                                                this.setSprite(0, 20, 15, 0, 0, 1);
                                            } else {
                                                this.setSprite(0, 24, 31, 0, 0, 1);
                                            }

                                            this.setPosition(this.cellGrid[0], 0);
                                        }

                                        this.screenState = STATE_MAP;
                                        return;
                                    case 92:
                                    case 93:
                                        switch (this.selectedIndex) {
                                            case 0:
                                                this.entrance = 99;
                                                this.previousMap = -1;
                                                // dialogType 92 and 93 load different stage values:
                                                // 77 or 89, 2 or 7, and 16 or 51.
                                                this.mapToLoad = this.dialogType == 92 ? 77 : 89;
                                                this.chapter = this.mapToLoad;
                                                this.interiorMap = 0;
                                                this.returnMap = -1;
                                                this.playerSprite[0] = this.dialogType == 92 ? 2 : 7;
                                                this.playerSprite[1] = this.dialogType == 92 ? 16 : 51;
                                                this.dialogType = -1;
                                                this.loadStage(0);
                                                return;
                                            case 1:
                                                this.dialogType = -1;
                                                this.screenState = STATE_MAP;
                                                return;
                                            default:
                                                return;
                                        }
                                    default:
                                        return;
                                }
                            case STATE_SHOP_MENU:
                                switch (this.selectedIndex) {
                                    case 0:
                                        if (this.dialogType == 7) {
                                            // In this packing, 25344 is 99 << 8, so this offers
                                            // kinds 0, 1 and 2 with a count of 99 each.
                                            this.gridItems = new int[][]{{25344}, {25345}, {25346}};
                                        } else {
                                            this.gridItems = this.shopGoods;
                                        }

                                        this.bagCursor = 0;
                                        this.gridTop = 0;
                                        this.screenState = STATE_ITEMS;
                                        return;
                                    case 1:
                                        this.gridItems = this.bagItems;
                                        this.bagCursor = 0;
                                        this.gridTop = 0;
                                        this.screenState = STATE_ITEMS;
                                        return;
                                    case 2:
                                        // dialogType 6 uses offsets -34 and 25; every other type
                                        // uses -32 and 26. The same pair appears where STATE_ITEMS is
                                        // left with softKeyRight.
                                        this.animOffset = this.dialogType == 6 ? -34 : -32;
                                        this.sceneSpeaker = this.dialogType == 6 ? 25 : 26;
                                        this.dialogType = -1;
                                        this.currentScript = new int[][]{{58, 0, 0}};
                                        this.scriptRow = -1;
                                        this.advanceScript();
                                        return;
                                    default:
                                        return;
                                }
                            case STATE_GOODS_MENU:
                                switch (this.selectedIndex) {
                                    case 0:
                                        this.dialog = new TextBox(this.font, 16, 80, 144, 100);
                                        this.screenState = STATE_ITEM_TEXT;
                                        return;
                                    case 1: {
                                        // When gridItems is bagItems the player is selling,
                                        // and the offer is a tenth of calcPrice (integer
                                        // division). Otherwise the player pays the full price.
                                        int price = this.calcPrice(this.gridItems[this.bagCursor]) / (this.gridItems == this.bagItems ? 10 : 1);
                                        // Only buying checks gold, and only for a single unit.
                                        // Selling never looks at gold.
                                        if (this.gridItems != this.bagItems && this.gold < price) {
                                            this.dialog = new TextBox(this.font, 30, 98, 116, 16);
                                            this.dialog.start("凑够" + price + "块钱再来!", 0, 0, 65280, TextBox.MODE_PAGED);
                                            this.screenState = STATE_ITEM_MESSAGE;
                                            return;
                                        }

                                        if ((this.gridItems[this.bagCursor][0] & 255) < 10) {
                                            int count = this.gridItems[this.bagCursor][0] >> 8;
                                            if (this.gridItems != this.bagItems) {
                                                // The early return above guarantees price <= gold
                                                // here, so affordable is at least 1 and the quantity
                                                // never drops to zero.
                                                int affordable = this.gold / price;
                                                if (affordable < count) {
                                                    count = affordable;
                                                }
                                            }
                                            // Offered quantities are 1, 5 and 10. An option is
                                            // shown only when count reaches it. A count of 4
                                            // offers 1; a count of 7 offers 1 and 5; 10 or more
                                            // offers all three.
                                            int lastOption = count / 5;
                                            if (lastOption > 2) {
                                                lastOption = 2;
                                            }

                                            // There is one extra slot for the decline entry, which
                                            // is always last. The handler for STATE_AMOUNT_MENU tells it
                                            // apart by that position.
                                            this.menuItems = new String[lastOption + 2];
                                            int[] amounts = new int[]{1, 5, 10};

                                            for (int option = 0; option <= lastOption; ++option) {
                                                this.menuItems[option] = price * amounts[option] + (this.gridItems == this.bagItems ? "块卖" : "块买") + amounts[option] + "份!";
                                            }
                                        } else {
                                            this.menuItems = new String[2];
                                            this.menuItems[0] = price + (this.gridItems == this.bagItems ? "块卖" : "块买") + "了!";
                                        }

                                        this.menuItems[this.menuItems.length - 1] = "没有兴趣!";
                                        this.showMenu(STATE_AMOUNT_MENU, 0);
                                        return;
                                    }
                                    case 2:
                                        this.screenState = STATE_ITEMS;
                                        return;
                                    default:
                                        return;
                                }
                            case STATE_AMOUNT_MENU: {
                                // The last menu entry is always the decline entry built earlier.
                                if (this.selectedIndex == this.menuItems.length - 1) {
                                    this.screenState = STATE_ITEMS;
                                    return;
                                }

                                int kind = this.gridItems[this.bagCursor][0] & 255;
                                int[] amounts = new int[]{1, 5, 10};
                                // The total is charged at full calcPrice times the chosen amount.
                                // A sale credits a tenth of that total.
                                int total = this.calcPrice(this.gridItems[this.bagCursor]) * amounts[this.selectedIndex];
                                if (this.gridItems == this.bagItems) {
                                    this.addMoney(total / 10);
                                    if (kind < 10) {
                                        this.gridItems[this.bagCursor][0] -= amounts[this.selectedIndex] << 8;
                                        if (this.gridItems[this.bagCursor][0] < 256) {
                                            this.removeEvent(this.bagCursor, 0);
                                        }
                                        this.screenState = STATE_ITEMS;
                                        return;
                                    }
                                    this.removeEvent(this.bagCursor, 0);
                                    this.screenState = STATE_ITEMS;
                                    return;
                                }

                                this.addMoney(-total);
                                if (kind < 10) {
                                    // Buying a stackable kind adds a new bag entry holding the
                                    // bought amount, then takes the same amount from the shop
                                    // entry.
                                    this.addEvent(new int[]{(this.gridItems[this.bagCursor][0] & 255) | amounts[this.selectedIndex] << 8}, 0);
                                    this.gridItems[this.bagCursor][0] -= amounts[this.selectedIndex] << 8;
                                    if (this.gridItems[this.bagCursor][0] < 256) {
                                        this.removeEvent(this.bagCursor, 2);
                                    }
                                } else {
                                    this.addEvent(this.gridItems[this.bagCursor], 0);
                                    this.removeEvent(this.bagCursor, 1);
                                    // gridItems is read again from shopGoods after the
                                    // removal, so it refers to the field's current array.
                                    this.gridItems = this.shopGoods;
                                }

                                this.screenState = STATE_ITEMS;
                                return;
                            }
                            case STATE_HELP_MENU: {
                                switch (this.selectedIndex) {
                                    case 0:
                                        this.showMenu(this.returnMenu, 0);
                                        this.selectedIndex = this.returnMenu == STATE_MAIN_MENU ? 3 : 6;
                                        return;
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                        // Selection 5 opens notice 6; selections 1 to 4 open the
                                        // notice with the same number. Only notice 4 scrolls centred;
                                        // the others are paged.
                                        this.showNotice(this.selectedIndex == 5 ? 6 : this.selectedIndex, this.selectedIndex == 4 ? TextBox.MODE_SCROLL_CENTERED : TextBox.MODE_PAGED);
                                        return;
                                    default:
                                        return;
                                }
                            }
                            default:
                                return;
                        }
                    default:
                        return;
                }
            }

            switch (this.screenState) {
                case STATE_TITLE:
                    // Any key here restarts the animation from frame 0 and moves on to STATE_TITLE_OUT.
                    this.animFrame = 0;
                    this.screenState = STATE_TITLE_OUT;
                    break;
                case STATE_ITEMS:
                    if (keyCode == this.softKeyRight) {
                        // Type 8 is the bag opened from menu entry 4 of STATE_GAME_MENU, so leaving
                        // reselects that entry. Other types leave through script 58.
                        if (this.dialogType == 8) {
                            this.selectedIndex = 4;
                            this.showMenu(STATE_GAME_MENU, 0);
                        } else {
                            this.animOffset = this.dialogType == 6 ? -34 : -32;
                            this.sceneSpeaker = this.dialogType == 6 ? 25 : 26;
                            this.dialogType = -1;
                            this.currentScript = new int[][]{{58, 0, 0}};
                            this.scriptRow = -1;
                            this.advanceScript();
                        }
                        return;
                    }

                    switch (keyCode == this.softKeyLeft ? FIRE : this.getGameAction(keyCode)) {
                        case UP:
                            // bagCursor is an absolute index into gridItems. gridTop is the index
                            // of the first visible slot and only ever moves by gridCols. The
                            // window is gridCols * gridRows slots (12 with the defaults).
                            if (this.bagCursor >= this.gridCols) {
                                this.bagCursor -= this.gridCols;
                                if (this.bagCursor < this.gridTop) {
                                    this.gridTop -= this.gridCols;
                                }
                            }
                            break;
                        case LEFT:
                            if (this.bagCursor > 0) {
                                this.bagCursor--;
                                if (this.bagCursor < this.gridTop) {
                                    this.gridTop -= this.gridCols;
                                }
                            }
                            break;
                        case RIGHT:
                            // Inside the window the cursor may step past the end of gridItems.
                            // FIRE below only acts on slots that exist.
                            if (this.bagCursor - this.gridTop < this.gridCols * this.gridRows - 1) {
                                this.bagCursor++;
                                break;
                            }
                            if (this.gridItems != null && this.bagCursor < this.gridItems.length - 1) {
                                this.bagCursor++;
                                this.gridTop += this.gridCols;
                            }
                            break;
                        case DOWN:
                            if ((this.bagCursor - this.gridTop) / this.gridCols < this.gridRows - 1) {
                                this.bagCursor += this.gridCols;
                                break;
                            }
                            // This scrolls only if another row exists, where the row count is the
                            // length rounded up to whole rows. For example, length 14 gives 5
                            // rows, so from cursor 9 (9 + 3) / 3 = 4 < 5 and the view scrolls to
                            // cursor 12 with gridTop 3.
                            if (this.gridItems != null && (this.gridItems.length + this.gridCols - 1) / this.gridCols > (this.bagCursor + this.gridCols) / this.gridCols) {
                                this.bagCursor += this.gridCols;
                                this.gridTop += this.gridCols;
                            }
                            break;
                        case FIRE:
                            if (this.gridItems != null && this.bagCursor < this.gridItems.length) {
                                this.selectedIndex = 0;
                                // Type 8 opens the bag action menu STATE_BAG_MENU; any other type opens
                                // the shop action menu STATE_GOODS_MENU.
                                this.showMenu(this.dialogType == 8 ? STATE_BAG_MENU : STATE_GOODS_MENU, 0);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case STATE_BATTLE: {
                    int action = keyCode == this.softKeyLeft ? FIRE : this.getGameAction(keyCode);
                    // Every key in this state is recorded at queueEnd before any check. The
                    // index moves on only after an accepted command, or in fighter states 30, 31,
                    // 35 and 37.
                    this.commandQueue[this.queueEnd] = action;
                    // fighters[3][7] decides how keys are read. At 0, queueEnd 0 takes the
                    // first command and queueEnd 1 takes the second. The listed values only
                    // record keys.
                    switch (this.fighters[3][7]) {
                        case 0:
                            switch (this.queueEnd) {
                                case 0:
                                    switch (action) {
                                        case UP:
                                            // Each direction is gated by its own commandFlags
                                            // slot: UP 0, LEFT 1, FIRE 2, RIGHT 3, DOWN 4. A
                                            // nonzero slot ignores the key.
                                            if (this.commandFlags[0] != 0) {
                                                return;
                                            }

                                            this.allyPresent = true;
                                            this.commandNames[0] = "中";
                                            this.commandNames[1] = "左";
                                            this.commandNames[2] = "施法";
                                            this.commandNames[3] = "右";
                                            this.setCommandFlags(new int[]{0, 0, (this.battlerItems[3][1][3] & 16777215) == 0 ? 32 : 0, 0, 32}, true);
                                            ++this.queueEnd;
                                            break;
                                        case LEFT:
                                            if (this.commandFlags[1] != 0) {
                                                return;
                                            }

                                            // When applyEffect refuses, the fighter does not
                                            // change, but the key stays recorded in
                                            // commandQueue[0].
                                            if (!this.applyEffect(3, -100, 4)) {
                                                return;
                                            }

                                            this.fighters[3][7] = 33;
                                            this.fighters[3][6] = 10;
                                            this.fighters[3][12] = 5;
                                            this.setCommandFlags(new int[]{32, 32, 32, 32, 32}, true);
                                            break;
                                        case RIGHT:
                                            if (this.commandFlags[3] != 0) {
                                                return;
                                            }

                                            if (!this.applyEffect(3, -100, 4)) {
                                                return;
                                            }

                                            this.fighters[3][7] = 33;
                                            this.fighters[3][6] = 10;
                                            this.fighters[3][12] = 6;
                                            this.setCommandFlags(new int[]{32, 32, 32, 32, 32}, true);
                                            break;
                                        case DOWN:
                                            if (this.commandFlags[4] != 0) {
                                                return;
                                            }

                                            if (!this.applyEffect(3, -50, 4)) {
                                                return;
                                            }

                                            this.fighters[3][7] = 34;
                                            this.fighters[3][6] = 10;
                                            this.fighters[3][12] = 4;
                                            this.fighters[3][1] = 0;
                                            this.setCommandFlags(new int[]{32, 32, 32, 32, 32}, true);
                                            break;
                                        case FIRE:
                                            if (this.commandFlags[2] != 0) {
                                                return;
                                            }

                                            this.menuCount = 3;
                                            this.selectedIndex = 0;
                                            this.gridItems = this.bagItems;
                                            this.screenState = STATE_BATTLE_ITEMS;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 1:
                                    switch (action) {
                                        case UP:
                                            // The second step costs fighters[3][14] and needs the
                                            // direction's slot to be open. Any refusal calls
                                            // resetCommands instead of leaving the first step half
                                            // done.
                                            if (this.commandFlags[0] == 0 && this.applyEffect(3, -this.fighters[3][14], 21)) {
                                                this.fighters[3][7] = 30;
                                                this.fighters[3][12] = 1;
                                                this.fighters[3][6] = 5;
                                                this.commandNames[2] = "剑招";
                                                this.commandFlags[2] = 0;
                                                this.queueRead = 2;
                                                ++this.queueEnd;
                                                break;
                                            }
                                            this.resetCommands();
                                            return;
                                        case LEFT:
                                            if (this.commandFlags[1] == 0 && this.applyEffect(3, -this.fighters[3][14], 21)) {
                                                this.fighters[3][7] = 30;
                                                this.fighters[3][12] = 2;
                                                this.fighters[3][6] = 5;
                                                this.commandNames[2] = "剑招";
                                                this.commandFlags[2] = 0;
                                                this.queueRead = 2;
                                                ++this.queueEnd;
                                                break;
                                            }
                                            this.resetCommands();
                                            return;
                                        case RIGHT:
                                            if (this.commandFlags[3] == 0 && this.applyEffect(3, -this.fighters[3][14], 21)) {
                                                this.fighters[3][7] = 30;
                                                this.fighters[3][12] = 0;
                                                this.fighters[3][6] = 5;
                                                this.commandNames[2] = "剑招";
                                                this.commandFlags[2] = 0;
                                                this.queueRead = 2;
                                                ++this.queueEnd;
                                                break;
                                            }
                                            this.resetCommands();
                                            return;
                                        case FIRE:
                                            if (this.commandFlags[2] == 0 && this.applyEffect(3, -50, 25)) {
                                                this.fighters[3][7] = 35;
                                                this.fighters[3][12] = 3;
                                                this.fighters[3][6] = 5;
                                                this.fighters[3][1] = 0;
                                                this.fighters[3][9] |= 4;
                                                this.setCommandFlags(new int[]{32, 32, 0, 32, 32, 32}, true);
                                                this.queueRead = 2;
                                                ++this.queueEnd;
                                                break;
                                            }
                                            this.resetCommands();
                                            return;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 30:
                        case 31:
                        case 35:
                        case 37:
                            // The cap at historySize - 1 (49) keeps the write above inside the
                            // buffer. Once there, the last slot keeps being overwritten.
                            if (this.queueEnd < this.historySize - 1) {
                                ++this.queueEnd;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case STATE_BATTLE_ITEMS:
                    if (keyCode == this.softKeyRight) {
                        this.screenState = STATE_BATTLE;
                        return;
                    }

                    switch (keyCode == this.softKeyLeft ? FIRE : this.getGameAction(keyCode)) {
                        case LEFT:
                            this.prevItem();
                            break;
                        case RIGHT:
                            this.nextItem();
                            break;
                        case FIRE:
                            // This guards against a selection past the end of the item list.
                            if (this.gridItems != null && this.selectedIndex < this.gridItems.length) {
                                int kind = this.gridItems[this.selectedIndex][0] & 255;
                                if (kind < 10) {
                                    boolean used = false;
                                    switch (kind) {
                                        case 0: {
                                            int amount = this.heroStats[3] / 3;
                                            if (this.heroStats[2] + amount > this.heroStats[3]) {
                                                amount = this.heroStats[3] - this.heroStats[2];
                                            }
                                            this.heroStats[2] += amount;
                                            this.floatTexts[3].addElement(new int[]{amount, 0, 1});
                                            used = true;
                                            break;
                                        }
                                        case 1: {
                                            int amount = this.heroStats[3] * 2 / 3;
                                            if (this.heroStats[2] + amount > this.heroStats[3]) {
                                                amount = this.heroStats[3] - this.heroStats[2];
                                            }
                                            this.heroStats[2] += amount;
                                            this.floatTexts[3].addElement(new int[]{amount, 0, 1});
                                            used = true;
                                            break;
                                        }
                                        case 2:
                                            // The healed amount is recorded before HP is set to
                                            // its maximum, because afterwards the difference would
                                            // be zero.
                                            this.floatTexts[3].addElement(new int[]{this.heroStats[3] - this.heroStats[2], 0, 1});
                                            this.heroStats[2] = this.heroStats[3];
                                            used = true;
                                            break;
                                        default:
                                            break;
                                    }

                                    if (used) {
                                        // The result of applyEffect is ignored here; the item is
                                        // used up either way.
                                        this.applyEffect(3, -100, 0);
                                        this.gridItems[this.selectedIndex][0] -= 256;
                                        if (this.gridItems[this.selectedIndex][0] < 256) {
                                            this.removeEvent(this.selectedIndex, 0);
                                        }
                                    }

                                    // Only kinds below 10 close the picker. Selecting any other
                                    // kind leaves it open.
                                    this.screenState = STATE_BATTLE;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case STATE_STATUS:
                    if (keyCode == this.softKeyRight) {
                        this.showMenu(STATE_GAME_MENU, 0);
                        this.selectedIndex = 3;
                        return;
                    }

                    switch (keyCode == this.softKeyLeft ? FIRE : this.getGameAction(keyCode)) {
                        case UP:
                        case LEFT:
                            this.prevItem();
                            break;
                        case RIGHT:
                        case DOWN:
                            this.nextItem();
                            break;
                        case FIRE:
                            this.dialog = new TextBox(this.font, 16, 80, 144, 100);
                            this.screenState = STATE_EQUIPMENT_TEXT;
                            break;
                        default:
                            break;
                    }
                    break;
                case STATE_EQUIPMENT_TEXT:
                case STATE_ITEM_TEXT:
                    if (keyCode == this.softKeyRight) {
                        if (this.screenState == STATE_EQUIPMENT_TEXT) {
                            this.screenState = STATE_STATUS;
                        } else {
                            // This returns to the action menu that opened the text box, using the
                            // same dialogType rule as the bag's FIRE.
                            this.showMenu(this.dialogType == 8 ? STATE_BAG_MENU : STATE_GOODS_MENU, 0);
                        }
                        return;
                    }
                    break;
                case STATE_BATTLE_RESULT:
                    if (keyCode == this.softKeyRight) {
                        this.endBattle(0);
                        return;
                    }
                    break;
                case STATE_MAP_VIEW:
                    if (keyCode == this.softKeyRight) {
                        this.showMenu(STATE_GAME_MENU, 0);
                        return;
                    }

                    switch (keyCode == this.softKeyLeft ? FIRE : this.getGameAction(keyCode)) {
                        case UP:
                            // Panning moves the map origin against the key by 20, so UP shows
                            // content further up.
                            this.mapY += 20;
                            break;
                        case LEFT:
                            this.mapX += 20;
                            break;
                        case RIGHT:
                            this.mapX -= 20;
                            break;
                        case DOWN:
                            this.mapY -= 20;
                            break;
                        default:
                            break;
                    }
                    break;
                case STATE_ITEM_MESSAGE:
                    // Only softKeyRight, softKeyLeft or FIRE closes the message; other keys are ignored.
                    if (keyCode != this.softKeyRight && keyCode != this.softKeyLeft && this.getGameAction(keyCode) != FIRE) {
                        break;
                    }

                    this.screenState = STATE_ITEMS;
                    return;
                case STATE_GAME_OVER:
                    if (keyCode == this.softKeyRight) {
                        this.showMenu(STATE_MAIN_MENU, 0);
                        this.playTrack(0, -1, false);
                        this.selectedIndex = 0;
                        return;
                    }
                    break;
                case STATE_MAP:
                    if (keyCode == this.softKeyRight) {
                        this.showMenu(STATE_GAME_MENU, 0);
                        return;
                    }

                    // heldDirection keeps the last direction even during heroMoving, but a move is only
                    // attempted when heroMoving is off.
                    this.heldDirection = keyCode == this.softKeyLeft ? FIRE : this.getGameAction(keyCode);
                    if (!this.heroMoving) {
                        this.tryMove(this.heldDirection, 0);
                    }
                    return;
                case STATE_SPEECH:
                    if (keyCode == this.softKeyRight) {
                        this.advanceScript();
                        return;
                    }

                    switch (keyCode == this.softKeyLeft ? FIRE : this.getGameAction(keyCode)) {
                        case DOWN:
                        case FIRE:
                            // Confirm goes through every page of the text before the script
                            // advances.
                            if (this.dialog.hasNextPage()) {
                                this.dialog.nextPage();
                                break;
                            }
                            this.advanceScript();
                            break;
                        default:
                            break;
                    }
                    break;
                case STATE_MAP_MESSAGE:
                    if (keyCode != this.softKeyRight && keyCode != this.softKeyLeft && this.getGameAction(keyCode) != FIRE) {
                        break;
                    }

                    this.screenState = STATE_MAP;
                    return;
                case STATE_OPTIONS: {
                    if (keyCode == this.softKeyRight) {
                        // Leaving without confirming puts back the settings from optionsBackup and
                        // applies them before returning.
                        this.settings = this.optionsBackup;
                        this.applyDisplayConfig();
                        this.showMenu(this.returnMenu, 0);
                        // Selection returns to the entry that calls openOptions: 2 on STATE_MAIN_MENU, 5
                        // on STATE_GAME_MENU.
                        this.selectedIndex = this.returnMenu == STATE_MAIN_MENU ? 2 : 5;
                        break;
                    }

                    int action = keyCode == this.softKeyLeft ? FIRE : this.getGameAction(keyCode);
                    switch (action) {
                        case UP:
                            this.prevItem();
                            break;
                        case LEFT:
                        case RIGHT:
                            switch (this.selectedIndex) {
                                case 0:
                                case 2:
                                    // Rows 0 to 2 edit settings[1] to settings[3]; settings[0] is
                                    // never changed here. Rows 0 and 2 toggle between 0 and 1, and
                                    // row 1 steps within 0 to 20.
                                    this.settings[this.selectedIndex + 1] = this.settings[this.selectedIndex + 1] > 0 ? (byte) 0 : (byte) 1;
                                    this.applyDisplayConfig();
                                    break;
                                case 1:
                                    if (action == LEFT && this.settings[this.selectedIndex + 1] > 0) {
                                        this.settings[this.selectedIndex + 1]--;
                                    } else if (action == RIGHT && this.settings[this.selectedIndex + 1] < 20) {
                                        this.settings[this.selectedIndex + 1]++;
                                    }

                                    this.applyDisplayConfig();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case DOWN:
                            this.nextItem();
                            break;
                        case FIRE:
                            this.saveOptions();
                            this.applyDisplayConfig();
                            // When the options were opened from STATE_GAME_MENU, the player's position is
                            // refreshed after the new settings are applied.
                            if (this.returnMenu == STATE_GAME_MENU) {
                                this.setPosition(this.cellGrid[0], 0);
                            }

                            this.showMenu(this.returnMenu, 0);
                            this.selectedIndex = this.returnMenu == STATE_MAIN_MENU ? 2 : 5;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case STATE_SAVE:
                case STATE_LOAD:
                    if (keyCode == this.softKeyRight) {
                        // Leaving saving (STATE_SAVE) returns to STATE_GAME_MENU and leaving loading (STATE_LOAD)
                        // returns to STATE_MAIN_MENU. Entry 1 opened both.
                        this.showMenu(this.screenState == STATE_SAVE ? STATE_GAME_MENU : STATE_MAIN_MENU, 0);
                        this.selectedIndex = 1;
                        return;
                    }

                    switch (keyCode == this.softKeyLeft ? FIRE : this.getGameAction(keyCode)) {
                        case UP:
                            this.prevItem();
                            break;
                        case DOWN:
                            this.nextItem();
                            break;
                        case FIRE:
                            if (this.screenState == STATE_SAVE) {
                                // The slots are reloaded after saving so the list shows the new
                                // save.
                                this.saveGame(this.selectedIndex);
                                this.loadSaveSlots();
                                break;
                            }
                            this.loadGame(this.selectedIndex);
                            break;
                        default:
                            break;
                    }
                    break;
                case STATE_NOTICE: {
                    int action;
                    if (keyCode == this.softKeyRight) {
                        // softKeyRight is mapped to RIGHT, which is how a notice is closed.
                        action = RIGHT;
                    } else {
                        action = this.getGameAction(keyCode);
                    }

                    switch (action) {
                        case UP:
                            if (this.dialog.hasPrevPage()) {
                                this.dialog.prevPage();
                            }
                            break;
                        case RIGHT:
                            // noticeType picks where the notice returns to. Kind 0 was opened from
                            // STATE_MAIN_MENU, and kinds 1 to 4 and 6 from STATE_HELP_MENU. Any other kind stays on
                            // the notice.
                            switch (this.noticeType) {
                                case 0:
                                    this.showMenu(STATE_MAIN_MENU, 0);
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 6:
                                    this.showMenu(STATE_HELP_MENU, 0);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case DOWN:
                            if (this.dialog.hasNextPage()) {
                                this.dialog.nextPage();
                            }
                            break;
                        case FIRE:
                            this.dialog.fast = !this.dialog.fast;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case STATE_CONSOLE:
                    if (keyCode == this.softKeyRight) {
                        this.cheatIndex = 0;
                        this.screenState = this.consoleReturn;
                        return;
                    }

                    // Key codes 48 to 57 are the characters '0' to '9'. Only digits are appended.
                    if (keyCode >= 48 && keyCode <= 57) {
                        this.cheatText = this.cheatText + (keyCode - 48);
                        return;
                    }

                    switch (keyCode == this.softKeyLeft ? FIRE : this.getGameAction(keyCode)) {
                        case LEFT:
                            if (this.cheatText.length() > 0) {
                                this.cheatText = this.cheatText.substring(0, this.cheatText.length() - 1);
                            }
                            break;
                        case FIRE:
                            try {
                                // The command number comes from the first two characters, but a
                                // leading '0' makes it the single second digit, so "05" means
                                // command 5. Arguments always start at index 2. For example,
                                // "050100" is command 5 with sign 0 and amount 100, which adds 100
                                // gold. Text that is too short or not numeric throws; the catch
                                // below swallows it, and cheatText is still cleared afterwards.
                                switch (Integer.parseInt(this.cheatText.charAt(0) == '0' ? this.cheatText.substring(1, 2) : this.cheatText.substring(0, 2))) {
                                    case 0: {
                                        // The group is the single digit at index 2 and the flag
                                        // number is the rest. For example, "00112" toggles flag 12
                                        // of group 1.
                                        int group = Integer.parseInt(this.cheatText.substring(2, 3));
                                        int flag = Integer.parseInt(this.cheatText.substring(3));
                                        this.setFlag(group, flag, !this.hasFlag(group, flag));
                                        break;
                                    }
                                    case 1: {
                                        int bit = Integer.parseInt(this.cheatText.substring(2));
                                        if (bit == 0) {
                                            this.openStages = 0;
                                        } else if (bit == 99) {
                                            // A bit of 0 clears every flag and 99 sets bits 0 to
                                            // 19 (1048575 is 0xFFFFF), so bit 0 can never be
                                            // toggled on its own. Java masks an int shift distance
                                            // to five bits, so bit 33 toggles bit 1.
                                            this.openStages = 1048575;
                                        } else if ((this.openStages & 1 << bit) != 0) {
                                            this.openStages &= ~(1 << bit);
                                        } else {
                                            this.openStages |= 1 << bit;
                                        }
                                        break;
                                    }
                                    case 2:
                                        this.frozen = !this.frozen;
                                        break;
                                    case 3: {
                                        int direction = Integer.parseInt(this.cheatText.substring(2, 3));
                                        int distance = Integer.parseInt(this.cheatText.substring(3));
                                        int x = this.cellGrid[0][0];
                                        int y = this.cellGrid[0][1];
                                        switch (direction) {
                                            case 0:
                                                x += distance;
                                                break;
                                            case 1:
                                                y -= distance;
                                                break;
                                            case 2:
                                                x -= distance;
                                                break;
                                            case 3:
                                                y += distance;
                                                break;
                                            case 4:
                                                x = distance / 1000;
                                                // Direction 4 packs the target cell into one number
                                                // as x * 1000 + y. For example, "034012034" parses
                                                // distance 12034 and teleports to x 12, y 34.
                                                y = distance % 1000;
                                                break;
                                            default:
                                                break;
                                        }

                                        this.setSprite(0, x, y, 0, 0, 1);
                                        this.setPosition(this.cellGrid[0], 0);
                                        break;
                                    }
                                    case 4:
                                        this.entrance = 99;
                                        // previousMap keeps the stage being left, taken from interiorMap
                                        // when it is set and from chapter otherwise.
                                        this.previousMap = this.interiorMap == 0 ? this.chapter : this.interiorMap;
                                        this.mapToLoad = Integer.parseInt(this.cheatText.substring(2));
                                        this.chapter = this.mapToLoad;
                                        this.interiorMap = 0;
                                        this.cellGrid[0][0] = 10;
                                        this.cellGrid[0][1] = 10;
                                        // cheatIndex is reset so the sequence can be entered again
                                        // after the jump.
                                        this.cheatIndex = 0;
                                        this.loadStage(0);
                                        break;
                                    case 5: {
                                        // Only a sign digit of 0 adds; any other digit subtracts.
                                        // Nothing keeps gold from going negative.
                                        int sign = Integer.parseInt(this.cheatText.substring(2, 3));
                                        int amount = Integer.parseInt(this.cheatText.substring(3));
                                        if (sign == 0) {
                                            this.gold += amount;
                                            break;
                                        }
                                        this.gold -= amount;
                                        break;
                                    }
                                    case 6:
                                        this.debugMode = !this.debugMode;
                                        break;
                                    case 7:
                                        this.debugText = this.readString(Integer.parseInt(this.cheatText.substring(2)));
                                        System.out.println(this.debugText);
                                        break;
                                    case 8: {
                                        int levels = Integer.parseInt(this.cheatText.substring(2));

                                        // Growth runs once per level, while the derived stats are
                                        // recomputed only once at the end.
                                        for (int level = 0; level < levels; ++level) {
                                            this.growStats(this.heroStats, 0);
                                        }

                                        this.computeStats(this.heroStats, this.equipment);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            } catch (Exception e) {
                            }

                            this.cheatText = "";
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }



    /**
     * A cell is walkable only if it lies inside the map, runCellCommands reports nothing for it,
     * and its first byte passes the bit tests below.
     */
    boolean isWalkable(int x, int y, int z) {
        // Bounds are checked before cellData is indexed, so positions off the map return false
        // instead of throwing. cellData is indexed as [y][x].
        if (x < this.mapWidth && y < this.mapHeight && x >= 0 && y >= 0) {
            // A z of 0 checks runCellCommands with mask 112 (0x70); any other z uses 32 (0x20)
            // only.
            if (this.runCellCommands(x, y, z, z == 0 ? 112 : 32) != 0) {
                return false;
            } else {
                // The byte must be non-negative (high bit clear), its low nibble must not be 6,
                // and bits 0x30 must be clear.
                return this.cellData[y][x][0] >= 0 && (this.cellData[y][x][0] & 15) != 6 && (this.cellData[y][x][0] & 48) == 0;
            }
        } else {
            return false;
        }
    }

/**
 * This part runs the command bytes stored in map cells and checks whether a unit stands on or next
 * to another.
 */
	/**
	 * frameCount must exceed this before the meeting check in runCellCommands runs.
	 */
	int frameLimit = 5000;
	int[] eventScripts;
	int[] extraValues;
	/**
	 * Indexed by chapter - 75 and then by a command-7 argument. The byte read becomes the new
	 * interiorMap.
	 */
	byte[][] doorTargets;
	Hashtable switchCells;

	/**
	 * Runs the triggers stored in the cell at column x, row y for the kinds selected in flag;
	 * with 0x20 set it then looks for a unit standing on or next to the unit at unitIndex.
	 * Returns 1 when a battle starts, 2 on a stage change, 3, 4 or 5 when a script, message or
	 * switch was run, otherwise 0 (or -1).
	 */
int runCellCommands(int x, int y, int unitIndex, int flag)
{
    // && binds tighter than ||, so the cell is processed when flag and the cell header share 0x10,
    // or when they share 0x40. Byte 0 of every cell is this header, and command and argument bytes
    // follow it. The index order is cellData[y][x], row first.
    if (((0x10 & flag) != 0) && ((this.cellData[y][x][0] & 0x10) != 0) || ((flag & 0x40) != 0 && ((this.cellData[y][x][0] & 0x40) != 0)))
    {
        byte[] cell = this.cellData[y][x];
        int cellLength = cell.length;

        if (cellLength > 1)
        {
            for (int k = 1; k < cellLength; ++k)
            {
                // A byte counts as a command only if it is below 0x10, and a negative one counts
                // only when flag lacks 0x10. A command uses up the byte after it as its argument,
                // through k++ here plus the loop's ++k. Any byte that fails this test is skipped
                // on its own, one position at a time.
                if ((cell[k] >= 0 || (flag & 0x10) == 0) && cell[k] < 0x10)
                {
                    byte command = cell[k++];
                    // Commands act only when flag carries 0x40. With only 0x10, the loop still
                    // walks the cell but skips every command, so the call in effect goes straight
                    // to the battle check.
                    if ((flag & 0x40) != 0)
                    {
                        switch (command)
                        {
                            case 2:
                            {
                                // Ids not listed in this switch leave sealIndex at -1, which skips
                                // the piece checks and goes straight to the toggle.
                                int keyId = this.remapIndex(cell[k]);
                                int sealIndex = -1;
                                switch (keyId)
                                {
                                    case 66:
                                    {
                                        sealIndex = 3;
                                        break;
                                    }
                                    case 74:
                                    {
                                        sealIndex = 4;
                                        break;
                                    }
                                    case 82:
                                    case 96:
                                    {
                                        sealIndex = 5;
                                        break;
                                    }
                                    case 90:
                                    case 174:
                                    {
                                        sealIndex = 6;
                                        break;
                                    }
                                    case 126:
                                    {
                                        sealIndex = 0;
                                        break;
                                    }
                                    case 134:
                                    {
                                        sealIndex = 1;
                                        break;
                                    }
                                    case 149:
                                    case 198:
                                    {
                                        sealIndex = 2;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                if (sealIndex >= 0)
                                {
                                    // Each seal needs six pieces, held in group-2 flags 3 +
                                    // sealIndex * 6 through five more. Seal 0 uses 3–8 and seal 6
                                    // uses 39–44. The first missing piece shows the message and
                                    // returns 3 without toggling anything.
                                    for (int i = 0; i < 6; ++i)
                                    {
                                        if (!this.hasFlag(2, 3 + sealIndex * 6 + i))
                                        {
                                            // The box is centred vertically with a 20-pixel margin
                                            // on each side. For a screen 176 wide and 208 high, y
                                            // is (208 - 16) / 2 = 96 and the width is 136.
                                            this.dialog = new TextBox(this.font, 20, (this.screenHeight - 16) / 2, this.screenWidth - 40, 16);
                                            // itemNames[3 + sealIndex] covers indexes 3–9, one per
                                            // seal.
                                            this.dialog.start("\u9700\u8981" + this.itemNames[3 + sealIndex] + "\u4e4b\u5319!", 0, 0, 65280, TextBox.MODE_PAGED);
                                            this.screenState = STATE_MAP_MESSAGE;
                                            return 3;
                                        }
                                    }
                                    // Group-2 flags 45–51 record a combined seal, at 45 +
                                    // sealIndex. The combine message appears only once. Unlike the
                                    // missing-piece path this does not return, so the toggle below
                                    // still happens in the same call.
                                    if (!this.hasFlag(2, 45 + sealIndex))
                                    {
                                        this.dialog = new TextBox(this.font, 20, (this.screenHeight - 16) / 2, this.screenWidth - 40, 16);
                                        this.dialog.start("\u5408\u6210" + this.itemNames[3 + sealIndex] + "\u4e4b\u5319!", 0, 0, 65280, TextBox.MODE_PAGED);
                                        this.setFlag(2, 45 + sealIndex, true);
                                        this.screenState = STATE_MAP_MESSAGE;
                                    }
                                }
                                // The table key is the raw argument byte as a decimal string, with
                                // a leading minus for a negative byte. It is not keyId from
                                // remapIndex.
                                int[] position = (int[])this.switchCells.get(Integer.toString(cell[k]));
                                // Order matters. The object removed (12 when group-3 flag keyId is
                                // set, otherwise 11) must be chosen before the flag flips. The one
                                // added afterwards then matches the new state.
                                this.removeObjectRef(position[0], position[1], this.hasFlag(3, keyId) ? 12 : 11);
                                this.setFlag(3, keyId, !this.hasFlag(3, keyId));
                                this.addObjectRef(position[0], position[1], this.hasFlag(3, keyId) ? 12 : 11);
                                // This returns 5 even when the combine message was just shown.
                                return 5;
                            }
                            case 3:
                                // For command 3, continue resumes the scan of this cell, so later
                                // commands in the same cell still run and may replace
                                // currentScript. Only return ends the call. Every branch ends in
                                // return or continue, so control never falls into case 4.
                                switch (this.encodeId(this.chapter, this.entrance, cell[k]))
                                {
                                    case 759900:
                                        if (!this.hasFlag(0, 46))
                                        {
                                            this.animOffset = 0;
                                            this.sceneSpeaker = 0;
                                            // Scripts built inline like this leave animStart and
                                            // otherSpeaker at their previous values. Only the branches
                                            // that assign them reset them.
                                            this.currentScript = new int[][]{{0,0,0}};
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        if (!this.hasFlag(0, 47))
                                        {
                                            this.setFlag(0, 47, true);
                                            this.animOffset = 0;
                                            this.sceneSpeaker = 0;
                                            this.currentScript = new int[][]{{357,0,0}};
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                        }
                                        // This starts script 357 but continues the scan instead of
                                        // returning.
                                        continue;
                                    case 770000:
                                        if (this.hasFlag(0, 12) && !this.hasFlag(0, 14))
                                        {
                                            this.addObjectRef(4, 41, 34);
                                            this.animOffset = -35;
                                            this.sceneSpeaker = 31;
                                            this.animStart = 0;
                                            this.otherSpeaker = 0;
                                            this.currentScript = this.scripts[18];
                                            this.dialogType = 19;
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        continue;
                                    case 770001:
                                        if (this.hasFlag(2, 1) && !this.hasFlag(0, 15))
                                        {
                                            this.setFlag(0, 15, true);
                                            int col = 37;
                                            int row = 61;
                                            // These are the same column and row as col and row,
                                            // written as literals.
                                            this.addObjectRef(37, 61, 34);
                                            // This appends a command-4 pair with argument 9 to the
                                            // cell at column 37, row 61. It copies into a new
                                            // array because a Java array cannot grow. The local
                                            // cell variable of this call still refers to the old
                                            // array.
                                            int oldLength = this.cellData[row][col].length;
                                            byte[] grown = new byte[oldLength + 2];
                                            System.arraycopy(this.cellData[row][col], 0, grown, 0, oldLength);
                                            grown[oldLength] = 4;
                                            grown[oldLength + 1] = 9;
                                            this.cellData[row][col] = grown;
                                            // Setting header bit 0x40 makes calls that pass flag
                                            // 0x40 reach the new pair on a later visit.
                                            this.cellData[row][col][0] = (byte)(this.cellData[row][col][0] | 64);
                                            this.animOffset = -35;
                                            this.sceneSpeaker = 31;
                                            this.animStart = 0;
                                            this.otherSpeaker = 0;
                                            this.currentScript = this.scripts[19];
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        continue;
                                    case 779900:
                                        if (this.hasFlag(0, 12) && !this.hasFlag(0, 13))
                                        {
                                            this.addObjectRef(30, 21, 34);
                                            this.animOffset = -35;
                                            this.sceneSpeaker = 31;
                                            this.animStart = 0;
                                            this.otherSpeaker = 0;
                                            this.currentScript = this.scripts[17];
                                            this.dialogType = 18;
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        continue;
                                    case 779901:
                                        if (this.hasFlag(0, 21) && !this.hasFlag(0, 22))
                                        {
                                            this.dialogType = 28;
                                            this.addObjectRef(32, 60, 34);
                                            this.animOffset = 0;
                                            this.sceneSpeaker = 0;
                                            this.animStart = -35;
                                            this.otherSpeaker = 31;
                                            this.currentScript = this.scripts[29];
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        continue;
                                    case 780002:
                                        if (!this.hasFlag(0, 27))
                                        {
                                            this.dialogType = 33;
                                            this.animOffset = 0;
                                            this.sceneSpeaker = 0;
                                            this.currentScript = new int[][]{{35,0,0}};
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        continue;
                                    case 790001:
                                        if (!this.hasFlag(0, 31))
                                        {
                                            this.setFlag(0, 31, true);
                                            this.animOffset = -36;
                                            this.sceneSpeaker = 39;
                                            this.animStart = 0;
                                            this.otherSpeaker = 0;
                                            this.currentScript = this.scripts[37];
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        continue;
                                    case 799900:
                                        if (this.hasFlag(0, 28) && !this.hasFlag(0, 30))
                                        {
                                            this.addObjectRef(32, 17, 34);
                                            // Unit 0's field 5 becomes 10. 10 % 10 is 0, so the
                                            // battle check's "% 10 == 2" exclusion does not cover
                                            // it.
                                            this.cellGrid[0][5] = 10;
                                            this.setFlag(0, 30, true);
                                            this.dialogType = 84;
                                            this.animOffset = -35;
                                            this.sceneSpeaker = 38;
                                            this.animStart = 0;
                                            this.otherSpeaker = 0;
                                            this.currentScript = this.scripts[36];
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        continue;
                                    case 799901:
                                        if (!this.hasFlag(0, 32))
                                        {
                                            this.animOffset = -46;
                                            this.sceneSpeaker = 34;
                                            this.currentScript = new int[][]{{212,0,0}};
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        if (this.hasFlag(0, 33) && !this.hasFlag(0, 34))
                                        {
                                            this.addObjectRef(13, 23, 35);
                                            this.addObjectRef(11, 19, 34);
                                            this.dialogType = 40;
                                            this.animOffset = 0;
                                            this.sceneSpeaker = 0;
                                            this.animStart = -36;
                                            this.otherSpeaker = 39;
                                            this.currentScript = this.scripts[43];
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            // Unlike the first branch of this case, this one
                                            // starts a script and keeps scanning, so a later
                                            // command in the same cell can replace currentScript.
                                            continue;
                                        }
                                        if (this.hasFlag(0, 36) && !this.hasFlag(0, 37))
                                        {
                                            this.addObjectRef(13, 23, 35);
                                            this.addObjectRef(11, 19, 34);
                                            this.dialogType = 47;
                                            this.animOffset = -36;
                                            this.sceneSpeaker = 39;
                                            this.animStart = 0;
                                            this.otherSpeaker = 0;
                                            this.currentScript = this.scripts[49];
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                        }
                                        continue;
                                    case 799902:
                                        if (!this.hasFlag(0, 34))
                                        {
                                            this.animOffset = 0;
                                            this.sceneSpeaker = 0;
                                            this.currentScript = new int[][]{{0,0,0}};
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        if (!this.hasFlag(0, 35))
                                        {
                                            this.addObjectRef(6, 33, 34);
                                            this.dialogType = 42;
                                            this.animOffset = -35;
                                            this.sceneSpeaker = 38;
                                            this.animStart = 0;
                                            this.otherSpeaker = 0;
                                            this.currentScript = this.scripts[45];
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                        }
                                        continue;
                                    case 839900:
                                        if (!this.hasFlag(0, 36))
                                        {
                                            this.animOffset = 0;
                                            this.sceneSpeaker = 0;
                                            this.currentScript = new int[][]{{0,0,0}};
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        if (!this.hasFlag(0, 38))
                                        {
                                            this.addObjectRef(20, 8, 34);
                                            this.dialogType = 50;
                                            this.animOffset = -35;
                                            this.sceneSpeaker = 38;
                                            this.animStart = 0;
                                            this.otherSpeaker = 0;
                                            this.currentScript = this.scripts[51];
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                        }
                                        continue;
                                    case 849900:
                                        if (!this.hasFlag(0, 39))
                                        {
                                            this.animOffset = 0;
                                            this.sceneSpeaker = 0;
                                            this.currentScript = new int[][]{{0,0,0}};
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        if (!this.hasFlag(0, 40))
                                        {
                                            this.addObjectRef(9, 28, 34);
                                            this.dialogType = 55;
                                            this.animOffset = -35;
                                            this.sceneSpeaker = 38;
                                            this.animStart = 0;
                                            this.otherSpeaker = 0;
                                            this.currentScript = this.scripts[56];
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                        }
                                        continue;
                                    case 869900:
                                        if (!this.hasFlag(0, 41))
                                        {
                                            this.animOffset = 0;
                                            this.sceneSpeaker = 0;
                                            this.currentScript = new int[][]{{0,0,0}};
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        if (!this.hasFlag(0, 42))
                                        {
                                            this.addObjectRef(4, 38, 34);
                                            this.dialogType = 63;
                                            this.animOffset = 0;
                                            this.sceneSpeaker = 0;
                                            this.animStart = -35;
                                            this.otherSpeaker = 38;
                                            this.currentScript = this.scripts[63];
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                        }
                                        continue;
                                    case 929900:
                                        if (!this.hasFlag(0, 50))
                                        {
                                            this.addObjectRef(7, 47, 35);
                                            this.addObjectRef(4, 46, 34);
                                            this.animOffset = -35;
                                            this.sceneSpeaker = 46;
                                            this.animStart = 0;
                                            this.otherSpeaker = 0;
                                            this.dialogType = 87;
                                            this.currentScript = this.scripts[82];
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                        }
                                        continue;
                                    default:
                                    {
                                        continue;
                                    }
                                }
                            case 4:
                            {
                                // In this switch, break leaves only the inner switch. Control then
                                // reaches the tile lookup after it instead of leaving command 4,
                                // and only a return skips that lookup.
                                int eventId = this.encodeId(this.chapter, this.entrance, cell[k]);
                                switch (eventId)
                                {
                                    case 750003:
                                    {
                                        this.dialogType = 2;
                                        this.animOffset = 0;
                                        this.sceneSpeaker = 0;
                                        this.currentScript = this.scripts[3];
                                        this.animStart = -37;
                                        this.otherSpeaker = 17;
                                        this.scriptRow = -1;
                                        this.advanceScript();
                                        return 3;
                                    }
                                    case 750100:
                                    {
                                        if (!this.hasFlag(0, 48))
                                        {
                                            this.animOffset = -31;
                                            this.sceneSpeaker = 48;
                                            this.animStart = 0;
                                            this.otherSpeaker = 0;
                                            this.dialogType = 78;
                                            this.currentScript = this.scripts[77];
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        break;
                                    }
                                    case 750403:
                                    case 771203:
                                    case 790303:
                                    case 820303:
                                    case 890303:
                                    {
                                        this.dialogType = 6;
                                        // Java's % keeps the sign of nextInt(), so the added term
                                        // is -1, 0 or 1, and the script id is 54, 55 or 56.
                                        this.currentScript = new int[][]{{55 + this.random.nextInt() % 2,0,0}};
                                        this.animOffset = -34;
                                        this.sceneSpeaker = 25;
                                        this.scriptRow = -1;
                                        this.advanceScript();
                                        return 3;
                                    }
                                    case 750602:
                                    case 771002:
                                    case 790202:
                                    case 820602:
                                    case 890402:
                                    {
                                        this.dialogType = 7;
                                        // As above, the script id here is 51, 52 or 53.
                                        this.currentScript = new int[][]{{52 + this.random.nextInt() % 2,0,0}};
                                        this.animOffset = -32;
                                        this.sceneSpeaker = 26;
                                        this.scriptRow = -1;
                                        this.advanceScript();
                                        return 3;
                                    }
                                    case 759900:
                                    case 759901:
                                    {
                                        if (this.hasFlag(0, 2))
                                        {
                                            if (!this.hasFlag(0, 8) && !this.hasFlag(0, 9))
                                            {
                                                this.dialogType = 9;
                                                this.animOffset = -38;
                                                this.sceneSpeaker = 30;
                                                this.animStart = -37;
                                                this.otherSpeaker = 17;
                                                this.currentScript = this.scripts[10];
                                            }
                                            else
                                            {
                                                this.animOffset = -38;
                                                this.sceneSpeaker = 30;
                                                this.animStart = 0;
                                                this.otherSpeaker = 0;
                                                this.currentScript = this.scripts[12];
                                            }
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        break;
                                    }
                                    case 759902:
                                    {
                                        if (!this.hasFlag(0, 1))
                                        {
                                            this.setFlag(0, 1, true);
                                            this.animOffset = 0;
                                            this.sceneSpeaker = 0;
                                            this.currentScript = this.scripts[2];
                                            this.animStart = -33;
                                            this.otherSpeaker = 16;
                                        }
                                        else if (this.hasFlag(0, 2) && !this.hasFlag(0, 4))
                                        {
                                            this.setFlag(0, 4, true);
                                            this.animOffset = 0;
                                            this.sceneSpeaker = 0;
                                            this.currentScript = this.scripts[5];
                                            this.animStart = -33;
                                            this.otherSpeaker = 16;
                                            // This sets bits 1 and 2 of openStages. Command 8 tests
                                            // bit (target - 75), so this opens targets 76 and 77.
                                            this.openStages |= 6;
                                        }
                                        else
                                        {
                                            this.animOffset = -33;
                                            this.sceneSpeaker = 16;
                                            this.currentScript = new int[][]{{39,0,0}};
                                            this.dialogType = 5;
                                        }
                                        this.scriptRow = -1;
                                        this.advanceScript();
                                        return 3;
                                    }
                                    case 759904:
                                    case 759905:
                                    {
                                        this.animOffset = -41;
                                        this.sceneSpeaker = 15;
                                        this.currentScript = this.scripts[9];
                                        this.animStart = -42;
                                        this.otherSpeaker = 14;
                                        this.scriptRow = -1;
                                        this.advanceScript();
                                        return 3;
                                    }
                                    case 760004:
                                    {
                                        if (!this.hasFlag(0, 7))
                                        {
                                            this.dialogType = 4;
                                            this.animOffset = -27;
                                            this.sceneSpeaker = 19;
                                            this.currentScript = this.scripts[8];
                                            this.animStart = 0;
                                            this.otherSpeaker = 0;
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        break;
                                    }
                                    case 769900:
                                    {
                                        this.handleEvent(6);
                                        return 3;
                                    }
                                    case 770009:
                                    {
                                        if (this.hasFlag(0, 15) && !this.hasFlag(0, 16))
                                        {
                                            this.animOffset = 0;
                                            this.sceneSpeaker = 0;
                                            this.animStart = 1;
                                            this.otherSpeaker = 4;
                                            this.currentScript = this.scripts[20];
                                            this.dialogType = 20;
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        // This is the only -1 return. When the flags do not match,
                                        // the whole call ends here, with no tile lookup and no
                                        // battle check.
                                        return -1;
                                    }
                                    case 770602:
                                    {
                                        if (this.hasFlag(0, 22))
                                        {
                                            this.animOffset = -35;
                                            this.sceneSpeaker = 31;
                                            this.animStart = 0;
                                            this.otherSpeaker = 0;
                                            this.currentScript = this.scripts[30];
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                    }
                                    // otherwise handled like 770600
                                    case 770600:
                                    {
                                        // Flags are tested from 21 down to 11, and the first one
                                        // set decides the script. Reordering these tests changes
                                        // which script plays.
                                        if (this.hasFlag(0, 21))
                                        {
                                            this.animOffset = -43;
                                            this.sceneSpeaker = 35;
                                            this.currentScript = new int[][]{{147,0,0}};
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        if (this.hasFlag(0, 19))
                                        {
                                            // 0x18 is bits 3 and 4, which opens targets 78 and 79
                                            // for command 8.
                                            this.openStages |= 0x18;
                                            this.addObjectRef(11, 15, 34);
                                            this.dialogType = 26;
                                            this.animOffset = -43;
                                            this.sceneSpeaker = 35;
                                            this.animStart = 0;
                                            this.otherSpeaker = 0;
                                            this.currentScript = this.scripts[27];
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        if (this.hasFlag(0, 18))
                                        {
                                            this.animOffset = -43;
                                            this.sceneSpeaker = 35;
                                            this.currentScript = new int[][]{{147,0,0}};
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        if (this.hasFlag(0, 17))
                                        {
                                            this.dialogType = 22;
                                            this.animOffset = -35;
                                            this.sceneSpeaker = 31;
                                            this.animStart = 0;
                                            this.otherSpeaker = 0;
                                            this.currentScript = this.scripts[23];
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        if (this.hasFlag(0, 12))
                                        {
                                            this.animOffset = -43;
                                            this.sceneSpeaker = 35;
                                            this.currentScript = new int[][]{{101,0,0}};
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        if (this.hasFlag(0, 11))
                                        {
                                            this.dialogType = 14;
                                            this.animOffset = -43;
                                            this.sceneSpeaker = 35;
                                            this.animStart = -35;
                                            this.otherSpeaker = 31;
                                            this.currentScript = this.scripts[14];
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        break;
                                    }
                                    case 770601:
                                    case 770604:
                                    case 770605:
                                    case 770606:
                                    {
                                        if (this.hasFlag(0, 17))
                                        {
                                            // This uses the same two-ints-per-entry layout as the
                                            // tile lookup after this switch. It takes only
                                            // sceneSpeaker from the packed value and always runs
                                            // script 138.
                                            int tileIndex = this.findIndex(4, eventId) * 2;
                                            this.animOffset = this.eventScripts[tileIndex];
                                            this.sceneSpeaker = this.eventScripts[tileIndex + 1] / 100000;
                                            this.currentScript = new int[][]{{138,0,0}};
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        break;
                                    }
                                    case 770603:
                                    {
                                        if (this.hasFlag(0, 17))
                                        {
                                            this.animOffset = -38;
                                            this.sceneSpeaker = 33;
                                            this.currentScript = new int[][]{{384,0,0}};
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        break;
                                    }
                                    case 771600:
                                    {
                                        if (this.hasFlag(0, 18) && !this.hasFlag(0, 19))
                                        {
                                            this.addObjectRef(7, 23, 34);
                                            this.dialogType = 24;
                                            this.animOffset = -39;
                                            this.sceneSpeaker = 35;
                                            this.animStart = -35;
                                            this.otherSpeaker = 31;
                                            this.currentScript = this.scripts[26];
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        // After this script starts, break leads into the tile
                                        // lookup below, which may start the tile's own script in
                                        // its place.
                                        this.animOffset = -39;
                                        this.sceneSpeaker = 35;
                                        this.currentScript = new int[][]{{148,0,0}};
                                        this.scriptRow = -1;
                                        this.advanceScript();
                                        break;
                                    }
                                    case 779900:
                                    case 779901:
                                    case 779902:
                                    {
                                        if (!this.hasFlag(0, 11))
                                        {
                                            this.dialogType = 12;
                                            this.animOffset = -38;
                                            this.sceneSpeaker = 33;
                                            this.animStart = -35;
                                            this.otherSpeaker = 31;
                                            this.currentScript = this.scripts[13];
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        // Returning 0 here stops the scan of this cell and also
                                        // skips the battle check.
                                        return 0;
                                    }
                                    case 779915:
                                    {
                                        this.animOffset = -39;
                                        this.sceneSpeaker = 37;
                                        this.animStart = 0;
                                        this.otherSpeaker = 0;
                                        this.dialogType = 93;
                                        this.currentScript = new int[][]{{725,0,0}};
                                        this.scriptRow = -1;
                                        this.advanceScript();
                                        return 3;
                                    }
                                    case 780301:
                                    {
                                        if (this.hasFlag(0, 25) && !this.hasFlag(0, 49))
                                        {
                                            // This only records flag 49. break still leads into
                                            // the tile lookup below.
                                            this.setFlag(0, 49, true);
                                        }
                                        break;
                                    }
                                    case 789900:
                                    {
                                        this.animOffset = -43;
                                        this.sceneSpeaker = 37;
                                        this.animStart = 0;
                                        this.otherSpeaker = 0;
                                        if (!this.hasFlag(0, 24))
                                        {
                                            this.setFlag(0, 24, true);
                                            this.currentScript = this.scripts[32];
                                        }
                                        else if (!this.hasFlag(2, 2))
                                        {
                                            this.currentScript = new int[][]{{177,0,0}};
                                        }
                                        else if (!this.hasFlag(0, 25))
                                        {
                                            this.setFlag(0, 25, true);
                                            this.animOffset = 0;
                                            this.sceneSpeaker = 0;
                                            this.animStart = -43;
                                            this.otherSpeaker = 37;
                                            this.currentScript = this.scripts[33];
                                        }
                                        else if (!this.hasFlag(0, 49))
                                        {
                                            this.animOffset = -43;
                                            this.sceneSpeaker = 37;
                                            this.currentScript = new int[][]{{179,0,0}};
                                        }
                                        else
                                        {
                                            this.dialogType = 32;
                                            this.currentScript = new int[][]{{180,0,0}};
                                        }
                                        this.scriptRow = -1;
                                        this.advanceScript();
                                        return 3;
                                    }
                                    case 789901:
                                    {
                                        this.animOffset = -37;
                                        this.sceneSpeaker = 18;
                                        this.animStart = 0;
                                        this.otherSpeaker = 0;
                                        this.dialogType = 32;
                                        this.currentScript = new int[][]{{180,0,0}};
                                        this.scriptRow = -1;
                                        this.advanceScript();
                                        return 3;
                                    }
                                    case 790101:
                                    {
                                        if (!this.hasFlag(0, 36))
                                        {
                                            this.animOffset = -31;
                                            this.sceneSpeaker = 41;
                                            this.animStart = 0;
                                            this.otherSpeaker = 0;
                                            this.dialogType = 43;
                                            this.currentScript = this.scripts[46];
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        break;
                                    }
                                    case 799900:
                                    {
                                        this.animOffset = -46;
                                        this.sceneSpeaker = 34;
                                        if (!this.hasFlag(0, 28))
                                        {
                                            this.setFlag(0, 28, true);
                                            this.animStart = 0;
                                            this.otherSpeaker = 0;
                                            this.currentScript = this.scripts[34];
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        if (!this.hasFlag(0, 29))
                                        {
                                            this.currentScript = new int[][]{{389,0,0}};
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        if (!this.hasFlag(0, 32))
                                        {
                                            this.addObjectRef(24, 38, 35);
                                            // 0x20 is bit 5, which opens target 80 for command 8.
                                            this.openStages |= 0x20;
                                            this.animStart = 0;
                                            this.otherSpeaker = 0;
                                            this.dialogType = 35;
                                            this.currentScript = this.scripts[39];
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        if (!this.hasFlag(0, 33))
                                        {
                                            this.currentScript = new int[][]{{208,0,0}};
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        break;
                                    }
                                    case 799908:
                                    {
                                        this.animOffset = -46;
                                        this.sceneSpeaker = 34;
                                        if (!this.hasFlag(0, 28))
                                        {
                                            this.currentScript = new int[][]{{191,0,0}};
                                        }
                                        else if (!this.hasFlag(0, 29))
                                        {
                                            this.currentScript = new int[][]{{192,0,0}};
                                        }
                                        else
                                        {
                                            this.currentScript = new int[][]{{390,0,0}};
                                        }
                                        this.scriptRow = -1;
                                        this.advanceScript();
                                        return 3;
                                    }
                                    case 809900:
                                    {
                                        if (!this.hasFlag(0, 33))
                                        {
                                            this.addObjectRef(5, 30, 34);
                                            this.addObjectRef(7, 28, 35);
                                            this.animOffset = -33;
                                            this.sceneSpeaker = 40;
                                            this.animStart = 0;
                                            this.otherSpeaker = 0;
                                            this.dialogType = 37;
                                            this.currentScript = this.scripts[40];
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        break;
                                    }
                                    case 830002:
                                    {
                                        if (!this.hasFlag(0, 39))
                                        {
                                            this.animOffset = -31;
                                            this.sceneSpeaker = 42;
                                            this.animStart = 0;
                                            this.otherSpeaker = 0;
                                            this.dialogType = 51;
                                            this.currentScript = this.scripts[52];
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        break;
                                    }
                                    case 840003:
                                    {
                                        if (!this.hasFlag(0, 41))
                                        {
                                            this.addObjectRef(21, 56, 34);
                                            this.animOffset = -31;
                                            this.sceneSpeaker = 43;
                                            this.animStart = 0;
                                            this.otherSpeaker = 0;
                                            this.dialogType = 56;
                                            this.currentScript = this.scripts[57];
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        break;
                                    }
                                    case 860004:
                                    {
                                        if (!this.hasFlag(0, 43))
                                        {
                                            this.addObjectRef(14, 44, 34);
                                            this.animOffset = -31;
                                            this.sceneSpeaker = 44;
                                            this.animStart = 0;
                                            this.otherSpeaker = 0;
                                            this.dialogType = 64;
                                            this.currentScript = this.scripts[64];
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        break;
                                    }
                                    case 880005:
                                    {
                                        if (!this.hasFlag(0, 45))
                                        {
                                            this.animOffset = -31;
                                            this.sceneSpeaker = 45;
                                            this.animStart = 0;
                                            this.otherSpeaker = 0;
                                            this.dialogType = 70;
                                            this.currentScript = this.scripts[70];
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        break;
                                    }
                                    case 890006:
                                    {
                                        if (!this.hasFlag(0, 46))
                                        {
                                            this.animOffset = 0;
                                            this.sceneSpeaker = 0;
                                            this.animStart = -31;
                                            this.otherSpeaker = 47;
                                            this.dialogType = 73;
                                            this.currentScript = this.scripts[73];
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        break;
                                    }
                                    case 899902:
                                    {
                                        this.animOffset = -37;
                                        this.sceneSpeaker = 37;
                                        this.animStart = 0;
                                        this.otherSpeaker = 0;
                                        if (!this.hasFlag(0, 46))
                                        {
                                            this.currentScript = new int[][]{{724,0,0}};
                                        }
                                        else
                                        {
                                            this.dialogType = 92;
                                            this.currentScript = new int[][]{{725,0,0}};
                                        }
                                        this.scriptRow = -1;
                                        this.advanceScript();
                                        return 3;
                                    }
                                    case 920000:
                                    {
                                        this.animOffset = -31;
                                        this.sceneSpeaker = 51;
                                        this.animStart = 0;
                                        this.otherSpeaker = 0;
                                        this.dialogType = 88;
                                        this.currentScript = this.scripts[83];
                                        this.scriptRow = -1;
                                        this.advanceScript();
                                        return 3;
                                    }
                                    default:
                                        break;
                                }
                                // fall back to the tile's own script
                                int tileIndex = this.findIndex(4, eventId);
                                // findIndex gives -1 when the event has no entry. Then no script
                                // starts here and the scan moves to the next command.
                                if (tileIndex == -1)
                                {
                                    break;
                                }
                                // eventScripts holds two ints per entry, animOffset and then the
                                // packed value, so entry n starts at index n * 2.
                                int offset = tileIndex * 2;
                                this.animOffset = this.eventScripts[offset];
                                offset++;
                                this.sceneSpeaker = this.eventScripts[offset] / 100000;
                                // The packed value holds three parts: sceneSpeaker in the digits
                                // above 100000, a one-digit kind, and a four-digit script id.
                                // Example: 3520147 gives sceneSpeaker 35, kind 2 and script 147.
                                int scriptKind = this.eventScripts[offset] % 100000 / 10000;
                                int scriptId = this.eventScripts[offset] % 10000;
                                // The tile's script always starts as {scriptId, 0, 0}, and
                                // animStart and otherSpeaker keep whatever values they already had.
                                this.currentScript = new int[][]{{scriptId,0,0}};
                                this.scriptRow = -1;
                                this.advanceScript();
                                break;
                            }
                            case 5:
                            {
                                // Once group-1 flag rewardId is set, this event shows nothing and
                                // the scan moves on.
                                int rewardId = this.findIndex(5, this.encodeId(this.chapter, this.entrance, cell[k]));
                                if (rewardId != -1 && !this.hasFlag(1, rewardId))
                                {
                                    String string = this.describeReward(rewardId);
                                    if (string != null)
                                    {
                                        // This rewrites the first -2 found at a command position
                                        // to -48. cell is the array held in cellData, so the
                                        // change persists. Like the main loop, the scan steps over
                                        // an argument after every byte below 16, negative bytes
                                        // included.
                                        for (int i = 1; i < cellLength; ++i)
                                        {
                                            if (cell[i] == -2)
                                            {
                                                cell[i] = -48;
                                                break;
                                            }
                                            if (cell[i] < 16)
                                            {
                                                i++;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // When describeReward returns null, this fixed message is
                                        // shown instead, the cell is left unchanged, and the call
                                        // still returns 4.
                                        string = "\u7269\u54c1\u5df2\u6ee1!";
                                    }
                                    this.dialog = new TextBox(this.font, 20, (this.screenHeight - 16) / 2, this.screenWidth - 40, 16);
                                    this.dialog.start(string, 0, 0, 65280, TextBox.MODE_PAGED);
                                    this.screenState = STATE_MAP_MESSAGE;
                                    return 4;
                                }
                                break;
                            }
                            case 7:
                            {
                                // Here the argument takes entrance's place in encodeId, and 0
                                // fills the last position.
                                switch (this.encodeId(this.chapter, cell[k], 0))
                                {
                                    case 770000:
                                        if (!this.hasFlag(0, 12))
                                        {
                                            this.animOffset = 0;
                                            this.sceneSpeaker = 0;
                                            this.currentScript = new int[][]{{552,0,1}};
                                            this.animStart = 0;
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        break;
                                    case 790000:
                                        if (!this.hasFlag(0, 28))
                                        {
                                            this.animOffset = -46;
                                            this.sceneSpeaker = 34;
                                            this.currentScript = new int[][]{{191,0,0}};
                                            this.scriptRow = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // 99 must be tested before the general >= 0 branch below, which
                                // would otherwise catch it. The target comes from
                                // returnMap. Below 94 it becomes the chapter and interiorMap
                                // is cleared; at 94 or above it only replaces interiorMap and
                                // chapter is kept.
                                if (cell[k] == 99)
                                {
                                    this.entrance = cell[k];
                                    // previousMap keeps the location being left: interiorMap when it is
                                    // non-zero, otherwise chapter.
                                    this.previousMap = this.interiorMap == 0 ? this.chapter : this.interiorMap;
                                    this.mapToLoad = this.returnMap;
                                    if (this.returnMap < 94)
                                    {
                                        this.chapter = this.mapToLoad;
                                        this.interiorMap = 0;
                                    }
                                    else
                                    {
                                        this.interiorMap = this.mapToLoad;
                                    }
                                    this.loadStage(0);
                                    return 2;
                                }
                                if (cell[k] >= 0)
                                {
                                    this.entrance = cell[k];
                                    this.previousMap = this.interiorMap == 0 ? this.chapter : this.interiorMap;
                                    // doorTargets is indexed by chapter - 75, so chapter must be at
                                    // least 75 here, and the argument picks the entry in that row.
                                    // chapter stays the same and only interiorMap changes.
                                    this.mapToLoad = this.doorTargets[this.chapter - 75][cell[k]];
                                    this.interiorMap = this.mapToLoad;
                                    this.loadStage(0);
                                    return 2;
                                }
                                // A negative argument changes no stage. Script 59 plays and the
                                // scan goes on.
                                this.animOffset = 0;
                                this.sceneSpeaker = 0;
                                this.currentScript = new int[][]{{59,0,0}};
                                this.scriptRow = -1;
                                this.advanceScript();
                                break;
                            }
                            case 8:
                            {
                                // The subtraction binds tighter than <<, and << binds tighter than
                                // &, so this tests bit (cell[k] - 75). Example: target 78 needs
                                // bit 3, which is 0x08.
                                if (cell[k] > 0 && (this.openStages & 1 << cell[k] - 75) != 0)
                                {
                                    // One exception: moving from chapter 77 to 76 while flag 22 is
                                    // set and flag 23 is not plays a scene and returns 3 instead
                                    // of changing stage.
                                    if (this.chapter == 77 && cell[k] == 76 && this.hasFlag(0, 22) && !this.hasFlag(0, 23))
                                    {
                                        this.addObjectRef(36, 68, 34);
                                        this.dialogType = 31;
                                        this.animOffset = 0;
                                        this.sceneSpeaker = 0;
                                        this.animStart = -35;
                                        this.otherSpeaker = 31;
                                        this.currentScript = this.scripts[31];
                                        this.scriptRow = -1;
                                        this.advanceScript();
                                        return 3;
                                    }
                                    // This is a direct stage change: chapter becomes the target
                                    // and interiorMap is cleared. entrance is set to the same 99
                                    // that command 7 treats as its special argument.
                                    this.entrance = 99;
                                    this.previousMap = this.interiorMap == 0 ? this.chapter : this.interiorMap;
                                    this.mapToLoad = cell[k];
                                    this.chapter = cell[k];
                                    this.interiorMap = 0;
                                    this.loadStage(0);
                                    return 2;
                                }
                                this.animOffset = 0;
                                this.sceneSpeaker = 0;
                                // When the target is not open, script 0 with last field 1 plays
                                // and the scan goes on.
                                this.currentScript = new int[][]{{0,0,1}};
                                this.animStart = 0;
                                this.scriptRow = -1;
                                this.advanceScript();
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }
    // The meeting check runs whenever flag has 0x20 and frameCount has passed frameLimit, whether
    // or not the cell header matched above.
    if ((flag & 0x20) != 0 && this.frameCount > this.frameLimit)
    {
        // checks the unit's own cell and its four neighbours
        for (int dir = 0; dir < 5; dir++)
        {
            // The position is read again for each direction, so the offset from the previous
            // direction does not carry over. Field 0 is the column and field 1 the row.
            int nx = this.cellGrid[unitIndex][0];
            int ny = this.cellGrid[unitIndex][1];
            switch (dir)
            {
                // Rows are staggered: stepping to another row shifts one column right from an even
                // row and one column left from an odd row. From (4,6) the five cells checked are
                // (4,6), (5,7), (5,5), (4,5) and (4,7). From (4,7) they are (4,7), (4,8), (4,6),
                // (3,6) and (3,8). Same-row neighbours are never checked. -1 % 2 is -1 in Java, so
                // a negative row counts as odd in both tests.
                case 1:
                    if (ny % 2 == 0)
                    {
                        nx += 1;
                    }
                    ny += 1;
                    break;
                case 2:
                    if (ny % 2 == 0)
                    {
                        nx += 1;
                    }
                    ny -= 1;
                    break;
                case 3:
                    if (ny % 2 != 0)
                    {
                        nx -= 1;
                    }
                    ny -= 1;
                    break;
                case 4:
                    if (ny % 2 != 0)
                    {
                        nx -= 1;
                    }
                    ny += 1;
                    break;
                default:
                    break;
            }
            // A negative unitIndex already fails at the cellGrid lookup above, so only unit 0
            // reaches this branch. It is matched against slots 1 up to cellGrid.length - 1, which
            // is 1–9 with the initial ten slots. The first match in index order starts the battle.
            if (unitIndex <= 0)
            {
                for (int i = 1; i < this.cellGrid.length; ++i)
                {
                    // STATE_BATTLE is 0x50000, so this blocks battles only while both 0x40000 and
                    // 0x10000 are set in screenState. The test does not depend on i, so while it
                    // holds no unit can match. Empty slots and units whose field 5 has a last
                    // digit of 2 are skipped.
                    if (this.cellGrid[i] == null || this.cellGrid[i][5] % 10 == 2 || this.cellGrid[i][0] != nx || this.cellGrid[i][1] != ny || (this.screenState & 0x50000) == STATE_BATTLE) continue;
                    this.startBattle(i);
                    return 1;
                }
                continue;
            }
            // Any other unit is matched only against unit 0, and the battle is started with the
            // moving unit's index. Slot 0 is read with no null check here, so it must be filled.
            if (this.cellGrid[0][5] % 10 == 2 || this.cellGrid[0][0] != nx || this.cellGrid[0][1] != ny || (this.screenState & 0x50000) == STATE_BATTLE) continue;
            this.startBattle(unitIndex);
            return 1;
        }
        // No unit was found in any of the five cells checked.
        return 0;
    }
    return 0;
}

/**
 * Drawing and state-changing methods synchronize on this canvas so they do not interleave.
 */
    boolean hasWeapon = false;
    int direction = 0;
    int menuX;
    int menuY;
    int itemEnabledMask;
    String[] menuLabels;
    boolean armorOn = false;
    int queuedStage;
    boolean idle = true;
    int[] returnPos;
    int[][] frameRects;
    int[][] objectRects;

    // 动态的关卡配置信息
    
    int[][] objectOffsets;
    int[][][] footprints;
    int[] extraRows;
    TickTask mapTick;
    int[] battleKeys;
    int[] enemyMasks;
    int[] eventKeys;
    int[] chestKeys;
    int[][] itemData;
    byte[][] dataBlocks;
    int[][][] blockIndex;

    synchronized boolean tryMove(int dir, int index) {
        int[] state = this.cellGrid[index];
        // Only entry 0 affects heroMoving. It is cleared first, so a blocked step leaves it false.
        if (index == 0) {
            this.heroMoving = false;
        }

        int x = state[0];
        int y = state[1];
        int anim = 0;
        int offX = 0;
        int offY = 0;

        // Odd rows are shifted half a cell, so diagonal steps change the column only on some rows.
        switch (dir) {
            case 1:
                anim = 10;
                if (y % 2 == 0) {
                    x++;
                }
                y--;
                // The offsets point back toward the cell being left, half a column (18) and half a
                // row (12).
                offX = -this.tileWidth / 2;
                offY = this.tileHeight / 2;
                break;
            case 2:
                anim = 20;
                if (y % 2 != 0) {
                    x--;
                }
                y--;
                offX = this.tileWidth / 2;
                offY = this.tileHeight / 2;
                break;
            case 5:
                anim = 0;
                if (y % 2 == 0) {
                    x++;
                }
                y++;
                offX = -this.tileWidth / 2;
                offY = -this.tileHeight / 2;
                break;
            case 6:
                anim = 30;
                if (y % 2 != 0) {
                    x--;
                }
                y++;
                offX = this.tileWidth / 2;
                offY = -this.tileHeight / 2;
                break;
            // Unsupported directions return without touching state[5].
            case 8:
                return false;
            default:
                return false;
        }

        // For entry 0, the sprites are refreshed before setSprite, and the view is recentred from
        // state only after it.
        if (this.isWalkable(x, y, index)) {
            if (index == 0) {
                this.refreshSprites(x, y);
            }
            this.setSprite(index, x, y, offX, offY, 1);
            if (index == 0) {
                this.setPosition(state, 0);
                this.heroMoving = true;
            }
            // The facing animation is stored even when the step is blocked. Only the low digit
            // differs: 1 when moved, 0 when blocked.
            state[5] = anim + 1;
            return true;
        }

        state[5] = anim + 0;
        return false;
    }

    // Keeps the view target far enough from the map edges that the screen stays inside the map.
    synchronized void setPosition(int[] sprite, int dir) {
        int col = sprite[0];
        int row = sprite[1];
        int offX = sprite[2];
        int offY = sprite[3];
        int halfH = this.tileHeight / 2;
        int bgH = sceneRect[3] / 2;
        int cellW = this.tileWidth - 1;
        int bgW = sceneRect[2] / 2;
        int dyPix = (mapHeight - 1 - row) * halfH + 1 - offY;
        boolean shifted = false;

        if (dyPix <= bgH) {
            // Clamps so the bottom map edge meets the screen bottom: with mapHeight 40, bgH 100
            // and halfH 12, row becomes 39 - 8 = 31 and offY becomes 100 % 12 = 4.
            row = mapHeight - 1 - bgH / halfH;
            // Parity is taken from the original row in sprite[1]. When the clamped row has the
            // other parity, the horizontal offset is shifted by tileHeight / 2 to make up for the
            // half-cell stagger.
            if (sprite[1] % 2 == 0) {
                if (row % 2 == 1) {
                    offX += this.tileHeight / 2;
                }
            } else if (row % 2 == 0) {
                offX -= this.tileHeight / 2;
            }
            offY = bgH % halfH;
            shifted = true;
        }

        if (row * halfH + 1 + offY <= bgH) {
            row = bgH / halfH;
            if (sprite[1] % 2 == 0) {
                if (row % 2 == 1) {
                    offX += this.tileHeight / 2;
                }
            } else if (row % 2 == 0) {
                offX -= this.tileHeight / 2;
            }
            // Unary minus applies before %, so the offset is negative: with bgH 100 and halfH 12
            // this gives -4, putting the target above the row centre.
            offY = -bgH % halfH;
            shifted = true;
        }

        // Columns are cellWidth - 1 = 36 pixels apart. On even rows the right margin grows by half
        // a cell (18), and on odd rows the left margin does, which matches the row stagger.
        int dxPix = (mapWidth - 1 - col) * cellW + this.tileWidth / 2 + 1 - offX;
        if (row % 2 == 0) {
            bgW += this.tileWidth / 2;
        }
        if (dxPix <= bgW) {
            col = mapWidth - 1 - bgW / cellW;
            offX = this.tileWidth / 2 - bgW % cellW;
            shifted = true;
        }

        // Reset because the right-edge check may have widened bgW for the other row parity.
        bgW = sceneRect[2] / 2;
        int pixX = col * cellW + offX + this.tileWidth / 2 + 1;
        if (row % 2 == 1) {
            bgW += this.tileWidth / 2;
        }
        if (pixX <= bgW) {
            col = bgW / cellW;
            offX = bgW % cellW - this.tileWidth / 2;
            shifted = true;
        }

        if (shifted) {
            // When nothing was clamped, playerPos becomes the same array as sprite rather than a
            // copy, so later writes to that entry also move the view. A clamped target is a new
            // array that no longer follows it.
            playerPos = new int[]{col, row, offX, offY};
        } else {
            playerPos = sprite;
        }

        direction = dir;
        hasWeapon = true;
    }

    void showMenu(int kind, int enabledMask) {
        this.screenState = kind;
        this.itemEnabledMask = enabledMask;

        // Only some menus reset selectedIndex. Kinds not listed keep the previous layout.
        switch (kind) {
            case STATE_MAIN_MENU:
                this.setMenuLayout(53, 70, 70, 20, new String[]{"开始新游戏", "读取进度", "游戏设置", "游戏帮助", "关于", "退出游戏"});
                break;
            case STATE_GAME_MENU:
                this.setMenuLayout(53, 14, 70, 20, new String[]{"返回游戏", "保存进度", "游戏地图", "人物状态", "物品管理", "游戏设置", "游戏帮助", "回主菜单", "退出游戏"});
                break;
            case STATE_BAG_MENU:
                // Reads the low byte of the bag entry under bagCursor, so gridItems and
                // bagCursor must be valid before this menu opens. Values below 10 get the first
                // label.
                this.setMenuLayout(53, 64, 70, 20, new String[]{"查  看", (this.gridItems[this.bagCursor][0] & 0xFF) < 10 ? "使  用" : "装  备", "返  回", "丢  弃"});
                break;
            case STATE_CHOICE_MENU:
            case STATE_AMOUNT_MENU:
                // The menuItems list must be set before this call. It is centred vertically: for 5
                // items, y = (screenHeight - 100) / 2.
                this.setMenuLayout(20, (this.screenHeight - this.menuItems.length * 20) / 2, 132, 20, this.menuItems);
                this.selectedIndex = 0;
                break;
            case STATE_SHOP_MENU:
                this.setMenuLayout(53, 74, 70, 20, new String[]{" 买点什么 ", " 卖点什么 ", " 没有兴趣 "});
                this.selectedIndex = 0;
                break;
            case STATE_GOODS_MENU:
                this.setMenuLayout(53, 74, 70, 20, new String[]{"查  看", "交  易", "返  回"});
                this.selectedIndex = 0;
                break;
            case STATE_HELP_MENU:
                this.setMenuLayout(53, 44, 70, 20, new String[]{"返回上级", "剧情简介", "游戏简介", "操作方法", "制作人员", "游戏攻略"});
                break;
            default:
                break;
        }
    }

    void setMenuLayout(int x, int y, int w, int gap, String[] items) {
        this.menuX = x;
        this.menuY = y;
        this.menuWidth = w;
        this.menuGap = gap;
        this.menuLabels = items;
        // menuCount changes only for a non-null list.
        if (items != null) {
            this.menuCount = items.length;
        }
    }

    /**
     * Wraps past the last item to 0.
     */
    public void nextItem() {
        this.selectedIndex++;
        if (this.selectedIndex >= this.menuCount) {
            this.selectedIndex = 0;
        }
    }

    /**
     * Wraps below 0 to the last item.
     */
    public void prevItem() {
        this.selectedIndex--;
        if (this.selectedIndex < 0) {
            this.selectedIndex = this.menuCount - 1;
        }
    }

    synchronized void paintMenu(Graphics graphics) {
        int x = this.menuX;
        int y = this.menuY;
        for (int idx = 0; idx < this.menuCount; idx++) {
            int off = 0;
            // Only while armorOn is set is the selected item nudged one pixel down and right. Rows
            // are gap + 1 pixels apart.
            if (this.selectedIndex == idx && this.armorOn) {
                off = 1;
            }
            // The last argument is true when bit idx of itemEnabledMask is clear.
            this.drawMenuItem(graphics, x + off, y + off, this.menuWidth, this.menuLabels[idx], (this.itemEnabledMask & 1 << idx) == 0);
            y += this.menuGap + 1;
        }
    }

    synchronized void drawMenuItem(Graphics graphics, int x, int y, int w, String text, boolean selected) {
        graphics.setColor(9989392);
        // The band spans y to y + 18, drawn inside the 8-pixel caps at each end.
        graphics.drawLine(x + 8, y, x + w - 8, y);
        graphics.setColor(14135621);
        graphics.drawLine(x + 8, y + 1, x + w - 8, y + 1);
        graphics.drawLine(x + 8, y + 17, x + w - 8, y + 17);
        graphics.setColor(7163928);
        graphics.drawLine(x + 8, y + 2, x + w - 8, y + 2);
        graphics.drawLine(x + 8, y + 16, x + w - 8, y + 16);
        graphics.drawLine(x + 8, y + 18, x + w - 8, y + 18);
        graphics.setColor(3355443);
        graphics.fillRect(x + 8, y + 3, w - 16, 13);

        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        directGraphics.drawImage(this.images[2], x, y, Graphics.TOP | Graphics.LEFT, 0);
        // The right cap is the left cap image mirrored.
        directGraphics.drawImage(this.images[2], x + w - 8, y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);

        // Text wider than w starts left of x.
        int textX = x + (w - this.font.stringWidth(text)) / 2;
        int textY = y + 4;
        graphics.setColor(selected ? 65280 : 8947848);
        graphics.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
    }

    synchronized void drawPanel(Graphics graphics, int x, int y, int w, int h, boolean flag, int style) {
        // The translate is undone at the end, so the caller's origin is kept.
        graphics.translate(x, y);
        switch (style) {
            case 0:
                graphics.setColor(0);
                graphics.fillRect(0, 0, w, h);
                break;
            case 1:
                // Tiles are placed every 36 pixels, and the last row or column may run past w or
                // h.
                for (int row = 0; row < h; row += 36) {
                    for (int col = 0; col < w; col += 36) {
                        graphics.drawImage(this.images[4], col, row, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            default:
                break;
        }

        graphics.setColor(7105644);
        graphics.drawRoundRect(0, 0, w - 1, h - 1, 10, 10);
        graphics.setColor(13872411);
        graphics.drawRoundRect(3, 3, w - 7, h - 7, 9, 9);
        graphics.translate(-x, -y);
    }

    public void drawClippedImage(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int w, int h, int flags) {
        try {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // One extra pixel is passed because clipRect returns inclusive right and bottom edges.
            // With x 10 and w 5, the right edge is 15, so the clip width is 15 - 10 = 5.
            int[] clip = this.clipRect(clipX, clipY, clipWidth, clipHeight, x, y, w + 1, h + 1);
            if (clip == null) {
                return;
            }

            graphics.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
            if (flags == 0) {
                // The whole image is drawn shifted by the source offset, so only the w by h region
                // starting at (srcX, srcY) falls inside the clip.
                graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
            } else {
                // DirectGraphics mirrors the whole image, so the source region is mirrored too
                // before the image is offset.
                if ((flags & DirectGraphics.FLIP_HORIZONTAL) == DirectGraphics.FLIP_HORIZONTAL) {
                    srcX = image.getWidth() - srcX - w;
                }
                if ((flags & DirectGraphics.FLIP_VERTICAL) == DirectGraphics.FLIP_VERTICAL) {
                    srcY = image.getHeight() - srcY - h;
                }

                DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                graphics.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
                directGraphics.drawImage(image, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP, flags);
            }

            // The caller's clip is restored after both the plain and the flipped path.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        } catch (Exception e) {
            return;
        }
    }

    // Intersects the rectangle with the clip area; returns {left, top, right, bottom} or null if they do not overlap.
    int[] clipRect(int clipX, int clipY, int clipW, int clipH, int x, int y, int w, int h) {
        int left = x;
        int right = x + w - 1;
        int top = y;
        int bottom = y + h - 1;
        int clipRight = clipX + clipW - 1;
        int clipBottom = clipY + clipH - 1;

        if (left > clipRight || right < clipX || top > clipBottom || bottom < clipY) {
            return null;
        }

        if (left < clipX) left = clipX;
        if (right > clipRight) right = clipRight;
        if (top < clipY) top = clipY;
        if (bottom > clipBottom) bottom = clipBottom;

        return new int[]{left, top, right, bottom};
    }

    /**
     * Queues the next load stage. idle is cleared so the stage is picked up.
     */
    void queueStage(int cmd) {
        this.idle = false;
        this.queuedStage = cmd;
        // The loading state has no tick of its own: loadTick runs the queued stages until none is left.
        if (this.loadTick == null) {
            this.loadTick = new TickTask(this);
            timer.schedule(this.loadTick, 0L, this.tickPeriod);
        }
    }

    // Runs the load stage queued by queueStage; once a stage queues no other, the tick stops.
    void tickLoading(int event) {
        if (!this.idle) {
            this.idle = true;
            this.loadStage(this.queuedStage);
        }
        if (this.idle && this.loadTick != null) {
            this.loadTick.cancel();
            this.loadTick = null;
        }
    }

    // Loads the game data in steps; each step queues the next one.
    void loadStage(int stage) {
        try {
            Object[] os;
            int length;
            int i;
            int j;
            switch (stage) {
                case 0:
                    this.screenState = STATE_LOADING;
                    this.queueStage(5);
                    return;
                case 5:
                    if (this.doorTargets == null) {
                        os = (Object[]) this.readResource(0);
                        length = os.length;
                        this.doorTargets = new byte[length][];

                        for (i = 0; i < length; ++i) {
                            this.doorTargets[i] = (byte[]) os[i];
                        }
                    }

                    if (this.battleKeys == null) {
                        this.battleKeys = (int[]) this.readResource(3);
                    }

                    if (this.enemyMasks == null) {
                        this.enemyMasks = (int[]) this.readResource(4);
                    }

                    if (this.frameRects == null) {
                        os = (Object[]) this.readResource(11);
                        length = os.length;
                        this.frameRects = new int[length][];

                        for (i = 0; i < length; ++i) {
                            this.frameRects[i] = (int[]) os[i];
                        }
                    }

                    if (this.scripts == null) {
                        os = (Object[]) this.readResource(10);
                        length = os.length;
                        this.scripts = new int[length][][];

                        for (i = 0; i < length; ++i) {
                            Object[] group = (Object[]) os[i];
                            int groupLength = group.length;
                            this.scripts[i] = new int[groupLength][];

                            for (j = 0; j < groupLength; ++j) {
                                this.scripts[i][j] = (int[]) group[j];
                            }
                        }
                    }

                    this.queueStage(10);
                    return;
                case 10:
                    if (this.eventKeys == null) {
                        this.eventKeys = (int[]) this.readResource(6);
                    }

                    if (this.eventScripts == null) {
                        this.eventScripts = (int[]) this.readResource(7);
                    }

                    if (this.chestKeys == null) {
                        this.chestKeys = (int[]) this.readResource(8);
                    }

                    if (this.itemData == null) {
                        os = (Object[]) this.readResource(9);
                        length = os.length;
                        this.itemData = new int[length][];

                        for (i = 0; i < length; ++i) {
                            this.itemData[i] = (int[]) os[i];
                        }
                    }

                    this.queueStage(30);
                    return;
                case 30:
                    this.images[1] = null;
                    if (this.images[4] == null) {
                        for (i = 4; i < 24; ++i) {
                            // Images 4 to 23 are cut from block 10 using an offset and length pair
                            // per image. The block is released afterwards, so this only works
                            // while images[4] is still null.
                            this.images[i] = Image.createImage(this.dataBlocks[10], this.blockIndex[10][i][0], this.blockIndex[10][i][1]);
                        }

                        this.dataBlocks[10] = null;
                    }

                    this.queueStage(50);
                    return;
                case 50:
                    if (this.objectRects == null) {
                        os = (Object[]) this.readResource(1);
                        length = os.length;
                        this.objectRects = new int[length][];

                        for (i = 0; i < length; ++i) {
                            this.objectRects[i] = (int[]) os[i];
                        }

                        // Layout: one unsigned count byte, then for each entry two signed bytes
                        // into objectOffsets, an unsigned pair count, and that many pairs of signed
                        // bytes. A missing resource makes the stream null, and the exception stops
                        // loading at this stage.
                        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append(this.resourcePath).append("/65").toString()));
                        length = stream.readUnsignedByte();
                        this.objectOffsets = new int[length][];
                        this.footprints = new int[length][][];

                        for (i = 0; i < length; ++i) {
                            this.objectOffsets[i] = new int[]{stream.readByte(), stream.readByte()};
                            int pairCount = stream.readUnsignedByte();
                            this.footprints[i] = new int[pairCount][];

                            for (j = 0; j < pairCount; ++j) {
                                this.footprints[i][j] = new int[]{stream.readByte(), stream.readByte()};
                            }
                        }

                        stream.close();
                    }

                    if (this.extraRows == null) {
                        this.extraRows = new int[0];
                    }

                    this.queueStage(60);
                    return;
                case 60:
                    if (this.dataBlocks[3] == null) {
                        this.loadBlocks(3, false);
                    }

                    this.queueStage(70);
                    return;
                case 70:
                    this.heroMoving = false;
                    int[] hit = this.loadLevel(this.previousMap, this.mapToLoad);
                    if (this.previousMap > 0) {
                        // The values are read after loadLevel returns.
                        this.returnMap = this.previousMap;
                        this.returnPos = new int[]{this.playerSprite[0], this.playerSprite[1]};
                    }

                    // A null result from loadLevel makes the entry start at the first two
                    // playerSprite values.
                    this.setSprite(0, hit == null ? this.playerSprite[0] : hit[0], hit == null ? this.playerSprite[1] : hit[1], 0, 0, 0);
                    this.queueStage(90);
                    return;
                case 90:
                    this.refreshSprites(this.playerSprite[0], this.playerSprite[1]);
                    this.setPosition(this.cellGrid[0], 0);
                    // The tick task is created and scheduled only once and survives later reloads.
                    // Its period is tickPeriod, which is 100 ms.
                    if (this.mapTick == null) {
                        this.mapTick = new TickTask(this);
                        this.mapTick.eventId = 9998;
                        timer.schedule(this.mapTick, 0L, this.tickPeriod);
                    }

                    this.elapsedTicks = 0;
                    this.frameCount = 0;
                    this.queueStage(100);
                    return;
                case 100:
                    // interiorMap 0 selects track 1, 101 to 107 selects track 2, and anything else
                    // selects track 4.
                    this.playTrack(this.interiorMap == 0 ? 1 : (this.interiorMap >= 101 && this.interiorMap < 108 ? 2 : 4), -1, false);
                    // Checks run in this order. The first handleEvent that returns true leaves
                    // screenState unchanged, and otherwise the stage ends by setting screenState.
                    if (this.handleEvent(this.dialogType)) {
                        return;
                    }

                    switch (this.encodeId(this.chapter, this.entrance, 0)) {
                        case 779900:
                            if (this.handleEvent(21)) {
                                return;
                            }
                            break;
                        default:
                            break;
                    }

                    switch (this.mapToLoad) {
                        case 75:
                            if (this.handleEvent(0)) {
                                return;
                            }

                            if (this.previousMap == 94 && this.handleEvent(3)) {
                                return;
                            }
                            break;
                        case 76:
                            // Event 5 only places an object and starts no scene, so the stage
                            // still ends by setting screenState.
                            this.handleEvent(5);
                            break;
                        default:
                            break;
                    }

                    this.screenState = STATE_MAP;
                    return;
                default:
            }
        } catch (Exception e) {
        }
    }
	int viewLeft = 8;
	int viewUp = 16;
	int[][] frameSizes = {{25, 37}, {63, 58}, {26, 37}, {25, 35}};
	boolean hardMode = false;

	/**
	 * Parses map mapId from data block 3, where map ids start at 75, and returns the start cell
	 * {col, row} or null. Any exception keeps what was built so far and returns the current
	 * result.
	 */
	int[] loadLevel(int entryId, int mapId) {
		int[] result = null;
		try {
			ByteArrayInputStream stream = new ByteArrayInputStream(this.dataBlocks[3], this.blockIndex[3][mapId - 75][0], this.blockIndex[3][mapId - 75][1]);
			DataInputStream in = new DataInputStream(stream);
			this.mapWidth = in.readUnsignedByte();
			this.mapHeight = in.readUnsignedByte();
			this.cellData = new byte[this.mapHeight][this.mapWidth][];
			byte tile = in.readByte();
			Vector spawns = new Vector();
			this.switchCells = new Hashtable();
			for (int row = 0; row < this.mapHeight; row++) {
				for (int col = 0; col < this.mapWidth; col++) {
					this.cellData[row][col] = new byte[]{tile};
					// Running out of bytes throws inside this try. The cell keeps what it has, and
					// every later cell gets the last tile with no entries.
					try {
						// Each cell is its tile byte followed by -2-prefixed entries until the next tile byte.
						while (true) {
							byte code = in.readByte();
							// Any byte from -1 up starts the next cell. Codes below -2 are
							// skipped.
							if (code >= -1) {
								tile = code;
								break;
							}
							if (code == -2) {
								byte kind = in.readByte();
								if (kind < 0) {
									int length = this.cellData[row][col].length;
									byte[] grown = new byte[length + 1];
									System.arraycopy(this.cellData[row][col], 0, grown, 0, length);
									grown[length] = kind;
									this.cellData[row][col] = grown;
									continue;
								}
								// Kinds of 16 and above have no value byte and are dropped.
								if (kind < 16) {
									byte value = in.readByte();
									switch (kind) {
										case 1:
											{
												// A duplicate value overwrites the earlier position.
												// The table becomes object references only after the
												// whole map is read.
												this.switchCells.put(Integer.toString(value), new int[]{col, row});
												continue;
											}
										case 4:
											{
												// Flag-gated events: continue drops the entry or
												// puts object 7 in its place, and break keeps it.
												int event = this.encodeId(this.chapter, this.entrance, value);
												switch (event) {
													case 750003:
														if (this.hasFlag(0, 2)) {
															continue;
														}
														break;
													case 750100:
														if (this.hasFlag(0, 48)) {
															this.addObjectRef(col, row, 7);
															continue;
														}
														break;
													case 759900:
														if (!this.hasFlag(0, 2)) {
															continue;
														}
														break;
													case 760004:
														if (this.hasFlag(0, 7)) {
															continue;
														}
														break;
													case 770009:
														if (this.hasFlag(0, 15) && !this.hasFlag(0, 16)) {
															break;
														}
														continue;
													case 770101:
														if (this.hasFlag(0, 46)) {
															continue;
														}
														break;
													case 770601:
													case 770605:
													case 770606:
														if (this.hasFlag(0, 18)) {
															continue;
														}
														break;
													case 770602:
														if (this.hasFlag(0, 11) && (!this.hasFlag(0, 18) || this.hasFlag(0, 23))
																&& (!this.hasFlag(0, 12) || this.hasFlag(0, 17))) {
															break;
														}
														continue;
													case 770603:
													case 770604:
														if (this.hasFlag(0, 11) && !this.hasFlag(0, 18)) {
															break;
														}
														continue;
													case 779900:
													case 779901:
													case 779902:
														if (this.hasFlag(0, 11)) {
															continue;
														}
														break;
													case 779915:
														if (!this.hasFlag(0, 46)) {
															continue;
														}
														break;
													case 790000:
													case 790001:
													case 790002:
													case 790003:
													case 790004:
													case 790005:
													case 790006:
													case 790007:
													case 790008:
														if (this.hasFlag(0, 29)) {
															continue;
														}
														break;
													case 790101:
														if (this.hasFlag(0, 36)) {
															this.addObjectRef(col, row, 7);
															continue;
														}
														break;
													case 830002:
														if (this.hasFlag(0, 39)) {
															this.addObjectRef(col, row, 7);
															continue;
														}
														break;
													case 840003:
														if (this.hasFlag(0, 41)) {
															this.addObjectRef(col, row, 7);
															continue;
														}
														break;
													case 860004:
														if (this.hasFlag(0, 43)) {
															this.addObjectRef(col, row, 7);
															continue;
														}
														break;
													case 880005:
														if (this.hasFlag(0, 45)) {
															this.addObjectRef(col, row, 7);
															continue;
														}
														break;
													case 890006:
														if (this.hasFlag(0, 46)) {
															this.addObjectRef(col, row, 7);
															continue;
														}
														break;
													default:
														break;
												}
												int index = this.findIndex(4, event);
												if (index == -1) {
													continue;
												}
												int length = this.cellData[row][col].length;
												byte[] grown = new byte[length + 1];
												System.arraycopy(this.cellData[row][col], 0, grown, 0, length);
												grown[length] = (byte) this.eventScripts[index * 2];
												this.cellData[row][col] = grown;
												// This is break, not continue, so the event's object
												// reference is followed by the raw kind/value pair
												// below.
												break;
											}
										case 5:
											{
												int index = this.findIndex(5, this.encodeId(this.chapter, this.entrance, value));
												if (index == -1) {
													continue;
												}
												int length = this.cellData[row][col].length;
												byte[] grown = new byte[length + 1];
												System.arraycopy(this.cellData[row][col], 0, grown, 0, length);
												if (this.hasFlag(1, index)) {
													// -48 refers to object 47 and -2 to object 1. Only
													// the -2 case also keeps the kind/value pair.
													grown[length] = -48;
													this.cellData[row][col] = grown;
													continue;
												}
												grown[length] = -2;
												this.cellData[row][col] = grown;
												break;
											}
										case 7:
											// A later marker in the map overwrites an earlier one.
											if (this.interiorMap > 0 && entryId >= 0) {
												result = new int[]{col, row};
											}
											break;
										case 8:
											if (entryId == value) {
												result = new int[]{col, row};
											}
											break;
										case 9:
											// A third field of 0 means no sprite slot yet.
											// refreshSprites fills it in.
											spawns.addElement(new int[]{col, row, 0, value});
											continue;
										default:
											break;
									}
									int length = this.cellData[row][col].length;
									byte[] grown = new byte[length + 2];
									System.arraycopy(this.cellData[row][col], 0, grown, 0, length);
									grown[length] = kind;
									grown[length + 1] = value;
									this.cellData[row][col] = grown;
									this.cellData[row][col][0] |= 0x40;
								}
							}
						}
					} catch (Exception e) {
					}
				}
			}
			int size = spawns.size();
			this.spawnPoints = new int[size][];
			for (int k = 0; k < size; k++) {
				this.spawnPoints[k] = (int[]) spawns.elementAt(k);
			}
			// Mark the cells covered by each placed object's footprint.
			for (int row = 0; row < this.mapHeight; row++) {
				for (int col = 0; col < this.mapWidth; col++) {
					int length = this.cellData[row][col].length;
					for (int k = 1; k < length; k++) {
						if (this.cellData[row][col][k] < 0) {
							int objectIndex = Math.abs(this.cellData[row][col][k]) - 1;
							int count = this.footprints[objectIndex].length;
							boolean oddRow = false;
							if (row % 2 != 0) {
								oddRow = true;
							}
							for (int n = 0; n < count; n++) {
								int x = this.footprints[objectIndex][n][0] + col;
								int y = this.footprints[objectIndex][n][1] + row;
								// Rows are staggered: from an odd row, odd vertical offsets land
								// one column further left. Cells outside the map are ignored.
								if (oddRow && this.footprints[objectIndex][n][1] % 2 != 0) {
									x--;
								}
								if (x >= 0 && y >= 0 && x < this.mapWidth && y < this.mapHeight) {
									this.cellData[y][x][0] |= 0x10;
								}
							}
						} else if (this.cellData[row][col][k] < 16) {
							// Skip the value byte so it is not read as an object reference.
							k++;
						}
					}
				}
			}
			Enumeration keys = this.switchCells.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				int[] pos = (int[]) this.switchCells.get(key);
				int flag = this.remapIndex(Integer.parseInt(key));
				// Object 12 if flag 3 is set for the item, else object 11.
				this.addObjectRef(pos[0], pos[1], this.hasFlag(3, flag) ? 12 : 11);
			}
			// Slot 0 is the player. Every other sprite slot from the previous map is dropped.
			this.cellGrid = new int[1][];
			this.cellGrid[0] = this.playerSprite;
			// Returning to returnMap uses returnPos in place of any entry marker.
			if (mapId == this.returnMap && entryId >= 0) {
				result = this.returnPos;
			}
			stream.close();
			if (entryId >= 0 && entryId < 94) {
				int group = -1;
				int fixedType = -1;
				int level = 1;
				switch (mapId) {
					case 75:
						group = 0;
						level = 1;
						fixedType = 0;
						break;
					case 77:
						group = 1;
						level = 10;
						break;
					case 79:
						group = 2;
						level = 20;
						break;
					case 82:
						group = 3;
						level = 30;
						break;
					case 89:
						group = 4;
						level = 50;
						break;
					default:
						break;
				}
				if (group >= 0) {
					this.shopGoods = new int[6][];
					for (int slot = 10; slot < 16; slot++) {
						int unitType = 0;
						if (fixedType < 0) {
							// The type base is the sum of the earlier group sizes 2, 3, 5, 8, 6.
							// Group 3 starts at 2 + 3 + 5 = 10.
							for (int k = 0; k < group; k++) {
								unitType += this.itemTiers[k].length;
							}
							for (int k = 0; k < this.itemTiers[group].length; k++) {
								// Each step picks k with even odds, so k = 1, 2, ... come out with
								// chance 1/4, 1/8, ... and the rest goes to the base type.
								if (this.random.nextInt() > 0) {
									unitType += k;
									break;
								}
							}
						}
						// Types are capped at 21, since group 4 could reach 18 + 5 = 23. In
						// hardMode the map level is replaced by heroStats[0].
						this.shopGoods[slot - 10] = this.createUnit(slot, unitType > 21 ? 21 : unitType, this.hardMode ? this.heroStats[0] : level);
					}
					return result;
				}
			}
			return result;
		} catch (Exception e) {
		}
		return result;
	}

	public synchronized void paintScene(Graphics graphics) {
		try {
			graphics.setClip(this.sceneRect[0], this.sceneRect[1], this.sceneRect[2] + 1, this.sceneRect[3] + 1);
			graphics.setColor(0);
			graphics.fillRect(this.sceneRect[0], this.sceneRect[1], this.sceneRect[2], this.sceneRect[3]);
			// Rows overlap by half: 25 / 2 = 12 px down per row and 36 px across per column.
			int rowStep = this.tileHeight / 2;
			int colStep = this.tileWidth - 1;
			int lastCol = this.playerPos[0] + this.viewRight;
			int firstCol = this.playerPos[0] - this.viewLeft;
			if (firstCol <= 0) {
				firstCol = 0;
			}

			if (lastCol >= this.mapWidth - 1) {
				lastCol = this.mapWidth - 1;
			}

			int lastRow = this.playerPos[1] + this.viewDown;
			int firstRow = this.playerPos[1] - this.viewUp;
			if (firstRow <= 0) {
				firstRow = 0;
			}

			if (lastRow >= this.mapHeight - 1) {
				lastRow = this.mapHeight - 1;
			}

			int rowsAbove = this.playerPos[1] - firstRow;
			int colsLeft = this.playerPos[0] - firstCol;
			// Puts the player's cell centre at the screen centre. With 8 columns to the left that
			// is 8 * 36 + 18 + 1 = 307 px left of centre, minus the pixel offset playerPos[2].
			int evenRowX = this.sceneRect[2] / 2 - (colsLeft * colStep + this.tileWidth / 2 + 1) - this.playerPos[2];
			int y = this.sceneRect[3] / 2 - rowsAbove * rowStep - rowStep - 1 - this.playerPos[3];
			// If firstRow has the other parity from the player's row, the even-row origin moves
			// half a cell (18 px) to keep the stagger.
			if (rowsAbove % 2 == 1) {
				if (this.playerPos[1] % 2 == 0) {
					evenRowX -= this.tileWidth / 2;
				} else {
					evenRowX += this.tileWidth / 2;
				}
			}

			// Alternate rows of the staggered grid are shifted by half a cell.
			int oddRowX = evenRowX + (firstRow % 2 == 0 ? -1 : 1) * (this.tileWidth / 2);
			int rowHeight = rowStep;
			boolean shifted = false;
			Vector overlays = new Vector();
			// Negative lower bounds let tiles that are partly off the left or top edge still be
			// drawn.
			int[] bounds = new int[]{-this.tileWidth, -this.tileHeight, this.sceneRect[2], this.sceneRect[3]};

			for(int row = firstRow; row <= lastRow; y += rowHeight) {
				int x = shifted ? oddRowX : evenRowX;

				for(int col = firstCol; col <= lastCol; x += colStep) {
					if (this.cellData[row][col][0] >= 0 && x >= bounds[0] && x < bounds[2] && y >= bounds[1] && y < bounds[3]) {
						// 16 | 4 is Graphics.TOP | Graphics.LEFT.
						graphics.drawImage(this.images[6 + (this.cellData[row][col][0] & 15)], x, y, 16 | 4);
					}

					int length = this.cellData[row][col].length;
					if (length > 1) {
						for(int k = 1; k < length; ++k) {
							if (this.cellData[row][col][k] >= 0 && this.cellData[row][col][k] < 64) {
								if (this.cellData[row][col][k] < 16) {
									++k;
								}
							} else {
								// Objects and sprites are queued and drawn after all tiles, in row
								// order, so later rows paint over earlier ones.
								overlays.addElement(new int[]{this.cellData[row][col][k], x, y});
							}
						}
					}

					++col;
				}

				shifted = !shifted;
				++row;
			}

			Enumeration entries = overlays.elements();

			while(entries.hasMoreElements()) {
				int[] entry = (int[])entries.nextElement();
				if (entry[0] < 0) {
					int objectIndex = -entry[0] - 1;
					int frameOffset = 0;
					// A row of objectRects longer than 4 switches to the source position in [6],
					// [7] while frameCounter % [4] >= [5].
					if (this.objectRects[objectIndex].length > 4 && this.frameCounter % this.objectRects[objectIndex][4] >= this.objectRects[objectIndex][5]) {
						frameOffset = 6;
					}

					this.drawClippedImage(graphics, this.images[objectIndex < 30 || objectIndex == 44 || objectIndex == 47 ? 18 : 17], entry[1] - this.objectOffsets[objectIndex][0], entry[2] - this.objectOffsets[objectIndex][1], this.objectRects[objectIndex][frameOffset], this.objectRects[objectIndex][frameOffset + 1], this.objectRects[objectIndex][2], this.objectRects[objectIndex][3], 0);
				} else {
					int[] sprite = null;
					entry[0] -= 64;
					int srcX = -1;
					sprite = this.cellGrid[entry[0]];
					if (sprite != null) {
						int frameWidth = this.frameSizes[sprite[4]][0];
						int frameHeight = this.frameSizes[sprite[4]][1];
						int srcY = 0;
						// The ones digit of sprite[5] is the mode and the tens digit picks the
						// column group.
						switch(sprite[5] % 10) {
						case 0:
							// Only slot 0 gets a still frame here. Other sprites fall through to
							// the two-frame walk.
							if (entry[0] == 0) {
								srcX = sprite[5] / 10 * frameWidth;
								break;
							}
						case 1:
							srcX = (4 + sprite[5] / 10 * 2 + sprite[6]) * frameWidth;
							if (sprite[6] == 0) {
								// The toggle flips on every paint, so painting itself advances the
								// walk.
								sprite[6] = 1;
							} else {
								sprite[6] = 0;
							}
							break;
						case 2:
							if (this.armorOn) {
								// While armorOn is set, mode-2 sprites are not drawn (srcX stays
								// -1).
								break;
							}

							++sprite[6];
							if (entry[0] == 0) {
								srcX = sprite[5] / 10 * frameWidth;
							} else {
								srcX = (4 + sprite[5] / 10 * 2) * frameWidth;
							}
						}

						if (srcX >= 0) {
							// Centres the frame on the cell and stands it 25 * 3 / 4 = 18 px below
							// the cell top. A 63x58 frame lands 13 px left of and 40 px above the
							// cell origin.
							this.drawClippedImage(graphics, this.images[20 + (sprite[4] > 0 ? 1 : 0)], entry[1] + sprite[2] - (frameWidth - this.tileWidth) / 2, entry[2] - frameHeight + this.tileHeight * 3 / 4 + sprite[3], srcX, srcY, frameWidth, frameHeight, 0);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * mode 0 only places, 1 moves, 2 only removes. This is synchronized with paintScene so a paint
	 * never sees a half-moved sprite.
	 */
	synchronized void setSprite(int index, int x, int y, int offsetX, int offsetY, int mode) {
		try {
			int[] sprite = this.cellGrid[index];
			if (mode > 0) {
				// -33 clears the 0x20 bit.
				this.cellData[sprite[1]][sprite[0]][0] &= -33;

				byte[] cell = this.cellData[sprite[1]][sprite[0]];
				int length = cell.length;

				for(int k = 1; k < length; ++k) {
					if (cell[k] >= 0) {
						if (cell[k] < 16) {
							++k;
						} else if ((cell[k] & 64) != 0 && (cell[k] & 63) == index) {
							this.removeBytes(sprite[0], sprite[1], k, 1);
							break;
						}
					}
				}
			}

			if (mode < 2) {
				this.cellData[y][x][0] = (byte)(this.cellData[y][x][0] | 32);
				this.appendBytes(x, y, new byte[]{(byte)(64 | index)});
				sprite[0] = x;
				sprite[1] = y;
				sprite[2] = offsetX;
				sprite[3] = offsetY;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Requires start + count to be no more than the cell length.
	 */
	void removeBytes(int x, int y, int start, int count) {
		byte[] shrunk = new byte[this.cellData[y][x].length - count];
		if (start > 0) {
			System.arraycopy(this.cellData[y][x], 0, shrunk, 0, start);
		}

		start += count;
		if (this.cellData[y][x].length > start) {
		}

		System.arraycopy(this.cellData[y][x], start, shrunk, start - count, this.cellData[y][x].length - start);
		this.cellData[y][x] = shrunk;
	}

	void appendBytes(int x, int y, byte[] extra) {
		byte[] grown = new byte[this.cellData[y][x].length + extra.length];
		System.arraycopy(this.cellData[y][x], 0, grown, 0, this.cellData[y][x].length);
		System.arraycopy(extra, 0, grown, this.cellData[y][x].length, extra.length);
		this.cellData[y][x] = grown;
	}

	/**
	 * The reference is stored negated, so objectIndex 7 becomes -8. Every footprint cell gets
	 * 0x10.
	 */
	void addObjectRef(int x, int y, int objectIndex) {
		int length = this.cellData[y][x].length;
		byte[] grown = new byte[length + 1];
		System.arraycopy(this.cellData[y][x], 0, grown, 0, length);
		grown[length] = (byte)(-(objectIndex + 1));
		this.cellData[y][x] = grown;
		length = this.footprints[objectIndex].length;
		boolean oddRow = false;
		if (y % 2 != 0) {
			oddRow = true;
		}

		for(int k = 0; k < length; ++k) {
			int cellX = this.footprints[objectIndex][k][0] + x;
			int cellY = this.footprints[objectIndex][k][1] + y;
			if (oddRow && this.footprints[objectIndex][k][1] % 2 != 0) {
				--cellX;
			}

			if (cellX >= 0 && cellY >= 0 && cellX < this.mapWidth && cellY < this.mapHeight) {
				this.cellData[cellY][cellX][0] = (byte)(this.cellData[cellY][cellX][0] | 16);
			}
		}

	}

	/**
	 * Removes only the first matching reference, then clears 0x10 across its footprint.
	 */
	void removeObjectRef(int x, int y, int objectIndex) {
		byte[] cell = this.cellData[y][x];
		int length = cell.length;

		for(int k = 1; k < length; ++k) {
			if (cell[k] >= 0) {
				if (cell[k] < 16) {
					++k;
				}
			} else if (cell[k] == -(objectIndex + 1)) {
				this.removeBytes(x, y, k, 1);
				length = this.footprints[objectIndex].length;
				boolean oddRow = false;
				if (y % 2 != 0) {
					oddRow = true;
				}

				for(int n = 0; n < length; ++n) {
					int cellX = this.footprints[objectIndex][n][0] + x;
					int cellY = this.footprints[objectIndex][n][1] + y;
					if (oddRow && this.footprints[objectIndex][n][1] % 2 != 0) {
						--cellX;
					}

					if (cellX >= 0 && cellY >= 0 && cellX < this.mapWidth && cellY < this.mapHeight) {
						this.cellData[cellY][cellX][0] = (byte)(this.cellData[cellY][cellX][0] & -17);
					}
				}

				return;
			}
		}

	}

	void compactCell(int x, int y) {
		byte[] cell = this.cellData[y][x];
		this.animFrame = cell.length;

		for(int k = 1; k < this.animFrame; ++k) {
			if (cell[k] >= 0) {
				if (cell[k] < 16) {
					this.removeBytes(x, y, k, 2);
					cell = this.cellData[y][x];
					this.cellData[y][x][0] &= ~64;
					--k;
					this.animFrame -= 2;
				}
			} else if (cell[k] < 0) {
				this.removeBytes(x, y, k, 1);
				cell = this.cellData[y][x];
				// This clears 0x10 on this cell only, not across the object's footprint.
				this.cellData[y][x][0] = (byte)(this.cellData[y][x][0] & -17);
				--k;
				--this.animFrame;
			}
		}

	}

	void refreshSprites(int x, int y) {
		if (!this.frozen) {
			int count = this.spawnPoints.length;

			for(int k = 0; k < count; ++k) {
				int dx = x - this.spawnPoints[k][0];
				int dy = y - this.spawnPoints[k][1];
				// The window is the drawn area plus 5 cells: dx from -10 to 12 and dy from -22 to
				// 20.
				if (dx < this.viewLeft + 5 && dx > -this.viewRight - 5 && dy < this.viewUp + 5 && dy > -this.viewDown - 5) {
					// A [2] of 0 means no slot, since slot 0 is the player and is never freed. A
					// spawn on the player's cell waits.
					if (this.spawnPoints[k][2] == 0 && (this.spawnPoints[k][0] != this.cellGrid[0][0] || this.spawnPoints[k][1] != this.cellGrid[0][1])) {
						// A negative spawn value takes getPageSize() as its type. The sprite
						// starts in state 1 with frame toggle 0.
						int[] sprite = new int[]{this.spawnPoints[k][0], this.spawnPoints[k][1], 0, 0, this.spawnPoints[k][3] < 0 ? this.getPageSize() : this.spawnPoints[k][3], 1, 0, k};
						int slots = this.cellGrid.length;
						boolean placed = false;

						for(int slot = 0; slot < slots; ++slot) {
							if (this.cellGrid[slot] == null) {
								this.cellGrid[slot] = sprite;
								this.spawnPoints[k][2] = slot;
								placed = true;
								break;
							}
						}

						if (!placed) {
							int[][] grown = new int[slots + 1][];
							System.arraycopy(this.cellGrid, 0, grown, 0, slots);
							grown[slots] = sprite;
							this.spawnPoints[k][2] = slots;
							this.cellGrid = grown;
						}

						this.setSprite(this.spawnPoints[k][2], this.spawnPoints[k][0], this.spawnPoints[k][1], 0, 0, 0);
					}
				} else if (this.spawnPoints[k][2] != 0) {
					if (this.cellGrid[this.spawnPoints[k][2]] == null) {
						this.spawnPoints[k][2] = 0;
					} else {
						int distX = Math.abs(x - this.cellGrid[this.spawnPoints[k][2]][0]);
						int distY = Math.abs(y - this.cellGrid[this.spawnPoints[k][2]][1]);
						// Despawns only beyond rowCount columns or colCount rows from (x, y). The
						// spawn record is reset, so it can reappear at its spawn cell.
						if (distX > this.rowCount || distY > this.colCount) {
							this.setSprite(this.spawnPoints[k][2], 0, 0, 0, 0, 2);
							this.cellGrid[this.spawnPoints[k][2]] = null;
							this.spawnPoints[k][2] = 0;
						}
					}
				}
			}

		}
	}

	int frameDelay = 100;

	int[] itemMasks;

	// item ids grouped by tier
	int[][] itemTiers = { { 578, 579 }, { 580, 581, 582 }, { 583, 584, 585, 586, 587 },
			{ 588, 589, 590, 591, 592, 593, 594, 595 }, { 596, 597, 598, 599, 600, 601 } };

	int[][] battlerPos;

	int[][] animFrames;

	int[][] offsetTable;

	int enemySpriteIndex = -1;

	TickTask battleTick;

	int[] baseDamage = { 18, 20, 25, 12, 8, 7 };
	int[] enemyOdds = { 333330, 593510, 992320, 229940, 555508, 353515, 337725, 939330, 993310,
			339920, 445713, 559915, 992505
	};

	void endBattle(int code) {
		// Restores the track saved by startBattle and stops the battle tick before the story moves
		// on. A negative code does only this.
		playTrack(resumeTrack, -1, false);

		battleTick.cancel();
		if (0 <= code) {

			switch (dialogType) {
			case 20:
				dialogType = 85;
				setFlag(0, 0x10, true);
				animOffset = 0;
				sceneSpeaker = 0;

				animStart = -35;
				otherSpeaker = 31;
				currentScript = scripts[21];
				// -1 makes advanceScript start at the first step.
				scriptRow = -1;
				advanceScript();

				break;

			case 33:
				dialogType = -1;
				setFlag(0, 0x1b, true);

				screenState = STATE_MAP;

				break;
			case 34:
				dialogType = -1;
				setFlag(0, 0x1d, true);
				compactCell(0x2c, 0x45);

				animStart = 0;
				otherSpeaker = 0;
				animOffset = -36;
				sceneSpeaker = 39;
				currentScript = scripts[38];
				scriptRow = -1;
				advanceScript();

				break;
			case 43:
				dialogType = 44;
				setFlag(0, 0x24, true);

				animOffset = -31;
				sceneSpeaker = 41;

				currentScript = new int[][] { { 244, 0, 0 } };

				scriptRow = -1;
				advanceScript();
				break;
			case 51:
				compactCell(0x22, 0x21);
				addObjectRef(0x22, 0x21, 7);
				dialogType = 52;
				setFlag(0, 0x27, true);

				animOffset = -31;
				sceneSpeaker = 41 + 1;

				animStart = 0;
				otherSpeaker = 0;

				currentScript = scripts[53];
				scriptRow = -1;
				advanceScript();

				break;
			case 58:
				compactCell(0x16, 56);
				addObjectRef(0x16, 56, 7);
				dialogType = 59;
				setFlag(0, 0x29, true);

				animOffset = -31;
				sceneSpeaker = 41 + 2;

				animStart = -35;
				otherSpeaker = 38;

				currentScript = scripts[59];
				scriptRow = -1;
				advanceScript();
				break;
			case 64:
				compactCell(0xf, 44);
				addObjectRef(0xf, 44, 7);
				dialogType = 65;
				setFlag(0, 0x2b, true);

				animOffset = -31;
				sceneSpeaker = 41 + 3;

				animStart = 0;
				otherSpeaker = 0;

				currentScript = scripts[65];
				scriptRow = -1;
				advanceScript();
				break;
			case 70:
				dialogType = 71;
				compactCell(10, 31);
				addObjectRef(10, 31, 7);
				setFlag(0, 0x2d, true);

				animOffset = -31;
				sceneSpeaker = 41 + 4;
				animStart = 0;
				otherSpeaker = 0;

				currentScript = scripts[71];
				scriptRow = -1;
				advanceScript();
				break;
			case 73:
				dialogType = 74;
				compactCell(7, 7);
				addObjectRef(7, 7, 7);
				setFlag(0, 0x2e, true);

				animOffset = 0;
				sceneSpeaker = 0;
				animStart = -31;
				otherSpeaker = 47;
				currentScript = scripts[74];
				scriptRow = -1;
				advanceScript();
				break;
			case 78:
				dialogType = 79;
				compactCell(0x27, 89);
				addObjectRef(0x27, 89, 7);
				setFlag(0, 0x30, true);

				animOffset = 0;
				sceneSpeaker = 0;

				animStart = -31;
				otherSpeaker = 48;
				currentScript = scripts[78];
				scriptRow = -1;
				advanceScript();
				break;
			case 88:
				dialogType = 89;

				animOffset = -31;
				sceneSpeaker = 41 + 10;
				animStart = 0;
				otherSpeaker = 0;
				currentScript = scripts[84];
				scriptRow = -1;
				advanceScript();
				break;
			default:
				dialogType = -1;
				screenState = STATE_MAP;
				break;
			}
		}
	}

	void growStats(int[] dst, int characterId) {
		dst[0]++;

		for (int i = 0; i < 4; ++i) {
			// The remainder can be negative, so growth may fall below the base. The second value
			// of each pair must be nonzero.
			dst[5 + i] += growthTable[characterId][2 * i] + random.nextInt() % growthTable[characterId][2 * i + 1];
		}

		// Example: dst[5]=100 at level 12 gives 100*33*2/10 = 660.
		dst[15] = dst[5] * 33 * (1 + dst[0] / 10) / 10;
	}
	int[][] battlerStats;

	int[] createUnit(int type, int characterId, int level) {
		int mode = -1;
		switch (characterId) {
		case -1: {
			// pick a random item from the current scene's item mask
			int idx = findIndex(9, encodeId(chapter, entrance, 0));
			if (idx == -1) {
				return null;
			}
			int itemFlags = itemMasks[idx];

			int firstMask = -1;
			// Each set bit is taken with about even odds, lowest first. If none is taken, the
			// lowest set bit is used.
			for (int j = 0; j < 31; ++j) {
				if ((itemFlags & 1 << j) != 0) {
					if (firstMask == -1) {
						firstMask = j;
					}

					if (random.nextInt() > 0) {
						characterId = j;
						break;
					}
				}
			}

			if (characterId == -1) {
				characterId = firstMask;
			}
			break;
		}
		default:
			break;
		}

		// split the item index into its tier and the index inside that tier
		int unitIndex = 0;
		// Turns a flat item index into a tier and an index inside it. For 6: tier 0 takes 2, tier
		// 1 takes 3, leaving index 1 in tier 2.
		for (; unitIndex < 5 && characterId >= itemTiers[unitIndex].length; ++unitIndex) {
			characterId -= itemTiers[unitIndex].length;
		}

		int[] dst = new int[4];
		int value = 0;

		{
			// If level is not above 10 per tier step, value stays 0. Level 35 at tier 1 gives up
			// to 7, and each k is tried with about 1 in (maxExtra-k+2) chance.
			final int maxExtra = (level - 10 * (unitIndex + 1)) / 2;
			for (int k = 1; k <= maxExtra; ++k) {
				if (random.nextInt() % (maxExtra - k + 2) == 0) {
					value = k;
					break;
				}
			}

		}

		// type must be 10..15 to index baseDamage. The random term spreads the result by under
		// half either way.
		dst[1] = (1 << unitIndex) * baseDamage[type - 10] + value * baseDamage[type - 10];
		dst[1] += random.nextInt() % (dst[1] / 2);

		if (type == 15) {
			dst[2] = (1 << unitIndex) * baseDamage[type - 10] * 2 + value * baseDamage[type - 10] * 2;
			dst[2] += random.nextInt() % (dst[1] / 2);
		}

		switch (mode) {
		case 5:
			dst[0] = type + 1024 + 10240 + (value << 16);

			if (type == 11) {
				dst[3] = 1678050565;
			} else {
				dst[3] = 1679037460;
			}
			return dst;
		default: {
			// Packing: type in the low byte, tier from bit 8, index from bit 11 (added last) and
			// value from bit 16.
			dst[0] = type + (unitIndex << 8) + (value << 16);

			// The first item of each tier gets no bonus bytes.
			if (characterId == 0) {
				return dst;
			}

			int numBonus = 0;

			switch (unitIndex) {
			case 0:
				numBonus = rollLevel(4, true);
				break;
			case 1:
				numBonus = (characterId == 1 ? 2 : 0) + rollLevel(2, true);
				break;
			case 2:
			case 4:
				// At most one bonus for each of the four bytes of dst[3].
				numBonus = characterId > 4 ? 4 : characterId;
				break;
			case 3:
				numBonus = (characterId + 1) / 2;
				break;
			default:
				break;

			}

			// bonus bytes of dst[3], each type picked at most once
			int[] bonusTypes = { 0, 1, 2, 3 };

			for (; numBonus > 0; --numBonus) {
				int r2 = Math.abs(random.nextInt()) % numBonus;
				if (bonusTypes[r2] != 3 && type == 11) {
					for (int k2 = unitIndex + 1; k2 > 0; --k2) {
						if (random.nextInt() % k2 == 0) {
							dst[3] += k2 << bonusTypes[r2] * 8;
							break;
						}
					}

				} else {
					int base = (bonusTypes[r2] == 3 ? 10 : 2) * (unitIndex + 1);

					for (int spread = base; spread > 0; --spread) {
						int r = random.nextInt();
						if (r % (spread / 2 + 1) == 0) {
							// The shift binds after the addition, so the whole value, base plus or
							// minus spread, goes into the chosen byte. It ranges from 0 to 2*base.
							dst[3] += base + (r > 0 ? spread : -spread) << bonusTypes[r2] * 8;
							break;
						}
					}
				}

				// Swap-remove: the used bonus type is replaced by the last live one, so no byte is
				// rolled twice in one unit.
				bonusTypes[r2] = bonusTypes[numBonus - 1];
			}

			dst[0] += characterId << 11;
			return dst;
		}
		}
	}

	int rollLevel(int maxLevel, boolean tryAll) {
		for (int k = maxLevel; k > 0; --k) {
			// Level k is returned with about 1 in 2^k chance, trying the highest first.
			if (Math.abs(random.nextInt()) % (1 << k) == 0) {
				return k;
			}
		}
		return (tryAll ? 1 : 0);
	}

	void setCommandFlags(int[] delta, boolean set) {
		for (int i = 0; i < 5; ++i) {
			if (set) {
				commandFlags[i] |= delta[i];
			} else {
				commandFlags[i] &= ~delta[i];
			}
		}
	}

	void resetCommands() {
		commandNames = new String[] { "攻击", "左移", "物品", "右移", "防御" };
		// Clears bit 32 on all five menu entries.
		setCommandFlags(new int[] { 32, 32, 32, 32, 32 }, false);
		allyPresent = false;

		queueEnd = 0;
	}


    /**
     * [group][byte], seven flags per byte: group 0 story, 1 rewards taken, 2 items obtained.
     */
    
	byte[][] flagGroups;

	void initGame() {
		flagGroups = new byte[4][];
		flagGroups[0] = new byte[10];
		flagGroups[1] = new byte[40];
		flagGroups[2] = new byte[10];
		flagGroups[3] = new byte[50];

		dialogType = 0;

		playerSprite = new int[10];
		heroStats = new int[16];

		chapter = 75;
		interiorMap = 0;
		entrance = 99;

		playerSprite[0] = 4;
		playerSprite[1] = 39;

		gold = 0;

		openStages = 1;

		for (int i = 0; i < 1; ++i) {
			growStats(heroStats, 0);
		}

		equipment = new int[][] { { 10, 17, 0, 0 }, { 11, 21, 0, 0 }, { 12, 23, 0, 0 }, { 13, 14, 0, 0 }, { 14, 9, 0, 0 }, { 15, 6, 11, 0 } };
		computeStats(heroStats, equipment);
		heroStats[2] = heroStats[3];
		returnMap = -1;

		returnPos = null;
		previousMap = 0;

		mapToLoad = chapter;

		bagItems = new int[0][];
		loadStage(0);
	}

	void computeStats(int[] dst, int[][] equip) {
		int factor = 100;
		dst[12] = dst[6];
		dst[13] = dst[7];
		dst[14] = dst[8];

		dst[9] = 0;
		dst[10] = 0;
		dst[11] = 0;

		for (int i = 0; i < 6; ++i) {
			if (i == 1) {
				dst[12] += equip[i][1];
			} else {
				dst[13] += equip[i][1];

				dst[9] += equip[i][3] & 0xff;
				dst[10] += equip[i][3] >> 8 & 0xff;
				dst[11] += equip[i][3] >> 16 & 0xff;
			}

			// Byte 3 of every slot adds percent to the dst[5] scale. Bytes 0..2 count for every
			// slot except slot 1.
			factor += equip[i][3] >> 24 & 0xff;

			if (i == 5) {
				dst[14] += equip[i][2];
			}
		}

		// Computed in long so a large product does not overflow. Example: 200 at factor 130 gives
		// 260.
		dst[3] = (int) ((long) dst[5] * factor / 100L);

		// Current value never exceeds the new maximum.
		if (dst[2] > dst[3]) {
			dst[2] = dst[3];
		}

	}

	int[][] arcPoints;

	int[][] choiceMap;

	void startBattle(int slot) {
		enemySpriteIndex = slot;
		screenState = STATE_BATTLE;

		if (battlerPos == null) {
			battlerPos = new int[][] { { 113, 69 }, { 62, 78 }, { 30, 112 }, { 127, 121 }, { 151, 145 }, { 95, 145 }, { 159, 97 } };
		}

		if (arcPoints == null) {
			arcPoints = new int[][] { { 0, 0 }, { -20, 0 }, { 20, 0 }, { -10, 7 }, { 10, -7 }, { 10, 7 }, { -10, -7 }, { 0, 11 }, { 0, -11 } };
		}
		commandNames = new String[] { "攻击", "左移", "物品", "右移", "防御" };
		commandFlags = new int[] { 16, 0, 16, 0, 0 };
		allyPresent = false;
		choiceMap = new int[][] { { 101, 149 }, { 65, 169 }, { 101, 169 }, { 137, 169 }, { 101, 189 } };

		fighters = new int[4][];

		fighters[0] = new int[] { 3, 1, 0, 0, Math.abs(random.nextInt() % 200), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

		fighters[1] = new int[] { 3, 1, 0, 0, Math.abs(random.nextInt() % 200), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

		fighters[2] = new int[] { 3, 1, 0, 0, Math.abs(random.nextInt() % 200), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

		fighters[3] = new int[] { 0,
				1, 0,
				0, Math.abs(random.nextInt() % 200),
				0, 0, 0, 0, 0, 0,
				0, 0, 0, 0 };

		if (animFrames == null) {
			if (animFrames == null) {
				Object[] objArray = (Object[]) readResource(12);
				animFrames = new int[objArray.length][];
				for (int i = 0; i < animFrames.length; i++) {
					animFrames[i] = (int[]) objArray[i];
				}
			}

			offsetTable = new int[][] { { -9 - 23, -9 - 30 }, { -30, -30 }, { -18, -21 } };
		}

		int[] levelTable = { 1, 2, 3, 5, 6, 8, 9, 11, 12, 14, 16, 17, 19, 20, 22, 23, 27, 25, 28, 32, 30, 33, 35, 36, 40, 38, 41, 43, 44, 46, 47, 51, 49, 54, 55, 60, 57, 53 };

		battlerItems = new int[4][][];
		battlerStats = new int[4][];

		// Slot 3 is the player and shares the live equipment and heroStats arrays. The loop below
		// builds only slots 0..2.
		battlerItems[3] = this.equipment;
		battlerStats[3] = this.heroStats;


		switch (slot) {
		case -1:
			switch (dialogType) {
			case 20:
				fighters[1][0] = 3;
				fighters[0][0] = 4;
				fighters[2][0] = 5;
				break;
			case 33:
				fighters[1][0] = 3;
				fighters[0][0] = 3;
				fighters[2][0] = 3;
				break;
			case 43:
			case 51:
			case 58:
			case 64:
			case 70:
			case 73:
			case 78:
			case 88:
				fighters[1][0] = 1;
				fighters[0][0] = 2;
				fighters[2][0] = 2;
				break;
			default:
				break;
			}

			break;
		default:

			int sceneKey = encodeId(chapter, entrance, 0);

			// Flag 29 is set by endBattle case 34, so this scripted fight happens once only.
			if (790000 == sceneKey && 3 == spawnPoints[cellGrid[slot][7]][3] && !hasFlag(0, 29)) {
				dialogType = 34;
				fighters[1][0] = 2;
				fighters[0][0] = 3;
				fighters[2][0] = 3;
				break;
			}
			int keyIndex = findIndex(9, sceneKey);
			if (keyIndex >= 0) {
				// deal enemy types from the scene's type mask, highest first
				int[] bonuses = { 2, 0, 1 };

				// Enemy types are dealt into slots 2, 0, 1 from the highest set bit down, each
				// with about even odds. Slots left over get the lowest set bit seen, or 13 if the
				// mask is empty.
				int i = 0;
				int lastType = 13;
				for (int k = 13; k >= 0; --k) {
					if ((enemyMasks[keyIndex] & 1 << k) != 0) {
						lastType = k;
						for (; i < bonuses.length && random.nextInt() <= 0; i++) {
							fighters[bonuses[i]][0] = k;
						}
						if (i == bonuses.length) {
							break;
						}
					}
				}

				for (; i < bonuses.length; ++i) {
					fighters[bonuses[i]][0] = lastType;
				}
			}

			break;
		}

		int levelIdx = findIndex(9, encodeId(chapter, entrance, 0));
		int enemyLevel = levelTable[levelIdx];
		for (int k = 0; k < 3; ++k) {
			if (fighters[k] == null) {
				continue;
			}

			// fighters[k][0] must be 1..13 here.
			fighters[k][11] = enemyOdds[fighters[k][0] - 1];

			battlerStats[k] = new int[16];

			for (int i = 0; i < enemyLevel; ++i) {
				growStats(battlerStats[k], fighters[k][0]);
			}

			battlerItems[k] = new int[6][];
			for (int i = 10; i < 16; ++i) {
				battlerItems[k][i - 10] = createUnit(i, -1, battlerStats[k][0]);
			}

			computeStats(battlerStats[k], battlerItems[k]);
			battlerStats[k][2] = battlerStats[k][3];

		}

		for (int k = 0; k < fighters.length; ++k) {
			if (fighters[k] == null) {
				continue;
			}
			// battlerStats[k][12] must be nonzero. The result is clamped to 15..50.
			fighters[k][5] = 15 + battlerStats[k][0] * battlerStats[k][14] / (2 * battlerStats[k][12]);

			if (fighters[k][5] < 15) {
				fighters[k][5] = 15;
			}
			if (fighters[k][5] > 50) {
				fighters[k][5] = 50;
			}

			// At level 20 the thresholds are 680, 890, 480 and 140 before their floors.
			fighters[k][8] = 800 - battlerStats[k][0] * 6;
			if (fighters[k][8] < 500) {
				fighters[k][8] = 500;
			}
			fighters[k][10] = 950 - battlerStats[k][0] * 3;
			if (fighters[k][10] < 800) {
				fighters[k][10] = 800;
			}

			fighters[k][13] = 600 - battlerStats[k][0] * 6;
			if (fighters[k][13] < 300) {
				fighters[k][13] = 300;
			}
			fighters[k][14] = 200 - battlerStats[k][0] * 3;
			if (fighters[k][14] < 50) {
				fighters[k][14] = 50;
			}
		}

		floatTexts = new Vector[4];
		for (int k = 0; k < floatTexts.length; ++k) {
			floatTexts[k] = new Vector();
		}

		battleRewards = new int[4][];
		battleRewards[3] = new int[3];
		resetCommands();

		battleTick = new TickTask(this);
		battleTick.eventId = 9997;
		timer.schedule(battleTick, 0, frameDelay);

		// The previous track is saved so endBattle can restore it.
		resumeTrack = currentTrack;
		playTrack(3, -1, false);
	}

	int[][] battleRewards;

	synchronized boolean applyEffect(int i, int delta, int a) {
		// Negative delta: flag 1 needs any charge bit, flag 2 needs bit 2, and flag 8 treats delta
		// as a percent of the gauge.
		if (delta < 0) {
			if (fighters[i][4] <= 0) {
				return (false);
			}
			if ((a & 0x00000001) != 0) {
				if ((fighters[i][9] & 0x00000003) == 0) {
					return (false);

				}
			} else if ((a & 0x00000002) != 0) {

				if ((fighters[i][9] & 0x00000002) == 0) {
					return (false);
				}
			}

			int value;

			if ((a & 0x00000008) != 0) {
				value = fighters[i][4] + fighters[i][4] * delta / 100;
			} else {
				value = fighters[i][4] + delta;
			}

			if ((a & 0x00000010) != 0) {
				if ((a & 0x00000004) != 0 && value < 0) {
					return (false);
				}
				return (true);
			}

			if (value < 0) {
				fighters[i][4] = 0;
			} else {
				fighters[i][4] = value;
			}

		} else {
			// Gauge is capped at 1000. Charge bits are set at thresholds [10] and [8] and drop
			// after [6] has counted down to -5 below both.
			fighters[i][4] += delta;

			if (fighters[i][4] > 1000) {
				fighters[i][4] = 1000;
			}

			if ((fighters[i][4]) >= (fighters[i][10])) {
				fighters[i][9] |= 0x00000002;
				if (i == 3) {
					// For the player, bit 16 greys menu entries 0 and 2 (attack and items) until charged.
					setCommandFlags(new int[] { 16, 0, 16, 0, 0 }, false);
					commandNames[0] = "必杀";
				}
			} else if ((fighters[i][4]) >= (fighters[i][8])) {
				fighters[i][9] |= 0x00000001;
				if (i == 3) {
					setCommandFlags(new int[] { 16, 0, 16, 0, 0 }, false);
					commandNames[0] = "攻击";
				}
			} else if ((fighters[i][9] & 0x00000003) != 0) {
				--fighters[i][6];
				if ((fighters[i][6]) <= (-5)) {
					fighters[i][9] &= ~(0x00000003);
					if (i == 3) {
						setCommandFlags(new int[] { 16, 0, 16, 0, 0 }, true);
					}
				}
			}

		}

		return (true);
	}

	void applyAttacks(int i) {
		int[] targets;
		boolean isOwn = false;
		// A fighter targeting itself hits every opponent: the player hits all three enemies, and
		// an enemy hits the player.
		if (fighters[i][12] == i) {
			if (i == 3) {
				targets = new int[] { 0, 1, 2 };
			} else {
				targets = new int[] { 3 };
			}
			isOwn = true;
		} else {
			targets = new int[] { fighters[i][12] };
		}
		boolean defended = false;
		if ((fighters[i][9] & 0x00000010) != 0) {
			defended = true;
		}
		for (int k = 0; k < targets.length; ++k) {
			if (fighters[targets[k]] == null) {
				continue;
			}
			if (fighters[targets[k]][7] < 90 && fighters[targets[k]][7] != 34) {
				continue;
			}

			boolean isDead = false;

			if (!isOwn) {
				// Example: attack 30 against defence 20 gives 45, and an enemy attacker divides by
				// 5 to give 9.
				int dmg = (battlerStats[i][12] * battlerStats[i][12] / battlerStats[fighters[i][12]][13] / (i < 3 ? 5 : 1));

				if ((fighters[i][9] & 0x00000004) != 0) {
					dmg = dmg * 3 / 2;
				}

				if (fighters[targets[k]][7] == 34) {
					dmg /= 2;
				}

				// Entries are {amount, 0, kind}, where kind 3 is the plain hit and 0..2 are the
				// elemental bytes.
				floatTexts[targets[k]].addElement(new int[] { -dmg, 0, 3 });
				battlerStats[targets[k]][2] -= dmg;

				if (battlerStats[targets[k]][2] <= 0) {
					isDead = true;
				}

			}

			if ((fighters[i][9] & 8) != 0) {
				for (int j = 0; j < 3; ++j) {
					int atk = (battlerItems[i][1][3] >> (j * 8)) & 0xff;
					if (atk == 0) {
						continue;
					}
					if (!defended) {
						// Without bit 16 the elemental byte is halved plus one, so 10 becomes 6.
						// With attack 30 and defence 20 that gives 30*6*80/500 = 28.
						atk = atk / 2 + 1;
					}

					int def = battlerStats[targets[k]][9 + j];

					atk = battlerStats[i][12] * atk * (100 - def) / 500;

					if (fighters[targets[k]][7] == 34) {
						atk /= 2;
					}

					floatTexts[targets[k]].addElement(new int[] { -atk, 0, j });
					battlerStats[targets[k]][2] -= atk;

					if (battlerStats[targets[k]][2] <= 0) {
						isDead = true;
					}
				}

			}

			if (isDead) {
				fighters[targets[k]][7] = 40;
				fighters[targets[k]][6] = 5;
				fighters[targets[k]][1] = 1;
			}
		}

	}

	void rollSkill(int i) {
		if (i >= 3) {
			return;
		}

		// This is a check only: flag 16 makes applyEffect report without changing the gauge. It
		// passes only when the fighter is charged and the gauge can pay fighters[i][13].
		if (!applyEffect(i, -fighters[i][13], 0x00000001 | 0x00000004 | 0x00000010)) {
			return;
		}

		int r = fighters[i][11];

		// fighters[i][11] is a decimal-packed entry from enemyOdds. For 593510 the attack chance is
		// 1 in 10 (last two digits), the special is 1 in 9 (fifth digit) and the bit-16 upgrade is
		// 1 in 5 (sixth digit). The last two digits must not be 00.
		final int base = r % 100;
		if (random.nextInt() % base != 0) {
			return;
		}
		r /= 10000;

		if ((r % 10) != 0 && random.nextInt() % (r % 10) == 0) {
			if ((battlerItems[i][1][3] & 0x00ffffff) != 0) {
				fighters[i][9] |= 8;
			} else {
				fighters[i][7] = 30;

				fighters[i][12] = 3;
				fighters[i][6] = 5;
				return;
			}

			if ((r / 10) % 10 != 0 && random.nextInt() % ((r / 10) % 10) == 0) {
				fighters[i][9] |= 16;
			}

			fighters[i][7] = 35;

			// Targeting itself marks an area attack, which applyAttacks turns into hitting the
			// opposing side.
			fighters[i][12] = i;
			fighters[i][6] = 5;

			fighters[i][1] = 0;

			fighters[i][9] |= 4;
			return;
		}

		fighters[i][7] = 30;

		fighters[i][12] = 3;
		fighters[i][6] = 5;
	}
	final static int DELTA = 10;
	int speechBox[];
	boolean sceneSpeech;
	
	
	/////////////////////////////////////// 事件地图管理 ///////////////////////////////////////
	
	/**
	 * 在指定位置添加新事件 - 有则递加、无则置入
	 */
	boolean addEvent(int[] param, int mode) {
		int[][] list, newMap;
		switch (mode) {
		case 0: list = bagItems; break;
		default: list = gridItems;
		}
		// Low byte of param[0] is the event id and the bits above it are a count; for example
		// 0x0203 is event 3 with count 2.
		int event=param[0]&0xFF, i=0; // 获得事件编号
		// Event 8 is accepted without being stored.
		if (event == 0x08) return true;
		// A null list counts as empty, which matters because removeEvent leaves null after
		// deleting the last entry.
		int len = list==null ? 0 : list.length; // 获得事件数
		// At 99 entries the list is full and the add is refused, even for ids that would only
		// stack or add money.
		if (len >= 0x63) return false; // 事件最大99条
		if (event < 8) {
			// Ids below 8 are kept in ascending order within the first four slots only. The scan
			// stops at the first id not smaller than the new one, which gives the insert position.
			int front = len>4 ? 4 : len;
			while (i<front && (list[i][0]&0xFF)<event) i++; // 检测靠前4个事件
			// Same id found: counts are summed in the upper bits instead of adding a new entry.
			// For example 0x0503 plus 0x0203 gives 0x0703.
			if (i<front && (list[i][0]&0xFF)==event) { // 若已有相同事件则累加(上限99)
				// A count already at 99 or more cannot take more, so the add is refused.
				if (list[i][0]>>8>=0x63) return false;
				list[i][0]+=param[0]&~0xFF;
				// A sum above 99 is clamped to 0x6300 with the id kept. For example 0x6203 plus
				// 0x0503 gives 0x6303.
				if ((list[i][0]&~0xFF)>0x6300) list[i][0]=0x6300|event;
				return true;
			}
		} else if (event == 0x09) { // 生币
			// Event 9 is turned into money at once and never enters the list.
			addMoney(param[0]>>8);
			return true;
		} else i = len; // 其余事件追加到末尾
		
		// 插入新事件
		newMap = new int[len+1][];
		if (len>i) System.arraycopy(list, i, newMap, i+1, len-i);
		if (i>0) System.arraycopy(list, 0, newMap, 0, i);
		// The new entry gets its own copy, so later changes to param do not reach the list.
		newMap[i] = new int[param.length];
		System.arraycopy(param, 0, newMap[i], 0, param.length);
		switch (mode) {
		case 0: bagItems = newMap; break;
		default: gridItems = newMap;
		}
		return true;
	}
	/**
	 * 删除指定位置事件
	 */
	void removeEvent(int index, int layer) {
		int[][] list;
		switch (layer) {
		case 0: list=bagItems; break;
		case 1: list=shopGoods; break;
		default: list=gridItems;
		}
		int len = list.length-1; // 获得事件数
		// Removing the only entry leaves null, not an empty array.
		int[][] newLayout = len==0 ? null : new int[len][];
		if (index>0) System.arraycopy(list, 0, newLayout, 0, index);
		if (index<len) System.arraycopy(list, index+1, newLayout, index, len-index);
		// gridItems follows the list only when it showed that list.
		if (gridItems == list) gridItems = newLayout;
		list = newLayout;
		switch (layer) {
		case 0: bagItems=list; break;
		case 1: shopGoods=list;
		}
		// 调整事件窗口
		if (bagCursor >= len && bagCursor > 0) {
			bagCursor--; // 光标上移
			if (bagCursor<gridTop) gridTop-=gridCols; // 首行上移一行
		}
	}
	
	int getPageSize() {
		return 3;
	}

	/**
	 * 显示场景角色对话
	 */
	void showSpeech(int stringId, boolean isScene, int bgFlags) {
		String text = "";
		// The text for speaker 0x4F depends on flags 0/8 and 0/9. With neither set, only the first
		// sentence is shown.
		if (stringId==0x4F) // 红宝石对话按标志追加内容
			text = "    小七，我在洞中找到一块红宝石，"+(hasFlag(0, 8)?"1000块卖给你吧！":(hasFlag(0, 9)?"送给你吧！":""));
		else text = "    "+readString(stringId);
		speechBox = new int[3];
		sceneSpeech = isScene;
		// Top of the dialog area. The box itself starts 10 pixels lower and is 56 high.
		speechBox[1] = screenHeight-70;
		speechBox[2] = bgFlags;
		// 对话框位于屏幕底部
		dialog = new TextBox(font, DELTA*6, speechBox[1]+10, screenWidth-DELTA*8, 56);
		// 说话者名称 + 对话内容, 绿字
		dialog.start(readString(0x29B+(isScene?sceneSpeaker:otherSpeaker))+"："+"\n"+text, 200, 5, 0xFF00, TextBox.MODE_PAGED);
		screenState = STATE_SPEECH; // 进入对话状态
	}
	
	/**
	 * 显示全屏说明文字
	 */
	void showNotice(int type, int mode) {
		noticeType = type;
		dialog = new TextBox(font, DELTA*2, DELTA*2, screenWidth-DELTA*5, screenHeight-DELTA*5);
		// 绑定监听器
		dialog.listener = this;
		// Type 6 shows fixed text; other types read string 568+type.
		dialog.start((type==6
				?"请用手机访问： \nhttp://games.example":readString(568+type))
						, 100, 2, 0xFF00, mode);
		screenState=STATE_NOTICE;
	}
	
	/**
	 * 剧情脚本模拟: 逐句播放当前脚本, 播完后按dialogType执行后续处理
	 */
	void advanceScript() {
		// Each script row is {string id, 0 for a scene speaker, background flags}. The index is
		// moved before the check, so a chained script that sets it to -1 starts at row 0.
		scriptRow++;
		// Past the last row, dialogType picks what follows: chain another script, open a menu,
		// start a stage or a battle, or return to state 0xC0000.
		if (scriptRow >= currentScript.length) {
			switch (dialogType) {
			case 0:
				// Every chaining case changes dialogType before recursing. If it stayed the same,
				// an empty script would re-enter this case without end.
				dialogType++;
				currentScript = scripts[1];
				animStart=-41;
				otherSpeaker=15;
				scriptRow = -1;
				advanceScript();
				// Each breakCase label only labels its own break; control leaves the switch as a
				// plain break would.
				break;
				
			case 2:
				setFlag(0, 2, true);
				compactCell(18, 53);
				// After -1 the next finished script falls to default and returns to state 0xC0000.
				dialogType = -1;
				screenState = STATE_MAP;
				break;
				
			case 3:
				setFlag(0, 3, true);
				removeObjectRef(6, 9, 36);
				dialogType = -1;
				screenState = STATE_MAP;
				break;
				
			case 4:
				setFlag(0, 7, true);
				compactCell(2, 88);
				dialogType = -1;
				screenState = STATE_MAP;
				break;
				
			case 5:
				// menuItems is filled before the menu is opened.
				menuItems=new String[]{"  战斗画面？  ", "  如何战斗？  ", "  初级技能？  ", "  都知道了！  "};
				showMenu(STATE_CHOICE_MENU, 0);
				break;
				
			case 6: case 7:
				showMenu(STATE_SHOP_MENU, 0);
				break;
				
			case 9:
				// The sale menu appears only with flag 2/0; without it the script just ends.
				if (hasFlag(2, 0))
				{
					menuItems=new String[]{" 1000块卖出红宝石 ", " 送出红宝石 ", " 不关我事 "};
					showMenu(STATE_CHOICE_MENU, 0);
				}
				else screenState = STATE_MAP;
				break;
				
			case 10:
				dialogType++;
				animOffset = -38;
				sceneSpeaker = DELTA*3;
				animStart = 0;
				otherSpeaker = 0;
				currentScript = scripts[12];
				scriptRow = -1;
				advanceScript();
				break;
				
			case 11:
				dialogType = -1;
				// The money message shows only when flag 0/8 is set; state 0xE0000 displays that
				// box.
				if (hasFlag(0, 8)){
					dialog=new TextBox(font, DELTA*2, (screenHeight-16)/2, screenWidth-DELTA*4, DELTA+6);
					dialog.start("金钱+1000！", 0, 0, 0xFF00, TextBox.MODE_PAGED);
					screenState = STATE_MAP_MESSAGE;
				}else screenState = STATE_MAP;
				break;
			
			case 12:
				dialogType = 13;
				animOffset=0;
				sceneSpeaker=0;
				animStart = -35;
				otherSpeaker = 31;
				currentScript = new int[][] {{35,0,0},{35,1,0}};
				scriptRow = -1;
				advanceScript();
				break;
				
			case 13:
				setFlag(0, 11, true);
				compactCell(29,56);
				compactCell(30,56);
				compactCell(31,55);
				dialogType = -1;
				screenState = STATE_MAP;
				break;
				
			case 14:
				dialogType = 15;
				animOffset=0;
				sceneSpeaker=0;
				currentScript = new int[][] {{95,0,1}};
				scriptRow = -1;
				advanceScript();
				break;
				
			case 15:
				dialogType = 16;
				animOffset=-DELTA*4-3;
				sceneSpeaker=DELTA*3-1;
				animStart=-35;
				otherSpeaker=31;
				currentScript = scripts[15];
				scriptRow = -1;
				advanceScript();
				break;
				
			case 16:
				dialogType = 17;
				animOffset=0;
				sceneSpeaker=0;
				currentScript = new int[][] {{98,0,1}};
				scriptRow = -1;
				advanceScript();
				break;
				
			case 17:
				compactCell(11,15);
				setFlag(0, 12, true);
				// dialogType is cleared before one more script is played, so that script ends in
				// default.
				dialogType = -1;
				animOffset=-DELTA*4-3;
				sceneSpeaker=DELTA*3-1;
				animStart=-35;
				otherSpeaker=31;
				currentScript = scripts[16];
				scriptRow = -1;
				advanceScript();
				break;
				
			case 18:
				compactCell(30,21);
				dialogType = -1;
				setFlag(0, 13, true);
				screenState = STATE_MAP;
				break;
				
			case 19:
				compactCell(4,41);
				dialogType = -1;
				setFlag(0, 14, true);
				screenState = STATE_MAP;
				break;
				
			case 21:
				compactCell(35,5);
				dialogType = -1;
				screenState = STATE_MAP;
				break;
				
			case 22:
				// This chain runs out of numeric order: 22 goes to 86, and 86 goes back to 23.
				dialogType = 86;
				animOffset=-DELTA*4-3;
				sceneSpeaker=DELTA*3+5;
				currentScript = scripts[24];
				scriptRow = -1;
				advanceScript();
				break;
				
			case 23:
				compactCell(11,15);
				setFlag(0, 18, true);
				dialogType = -1;
				animOffset=-DELTA*4-3;
				sceneSpeaker=DELTA*3+5;
				currentScript=new int[][] {{147,0,0}};
				scriptRow = -1;
				advanceScript();
				break;
				
			case 24:
				menuItems=new String[]{" 很漂亮,值1000块 ", " 这件不太合身 "};
				showMenu(STATE_CHOICE_MENU, 0);
				break;
				
			case 25:
				compactCell(7,23);
				dialogType = -1;
				if (hasFlag(0, 20)){
					dialog=new TextBox(font, DELTA*2, (screenHeight-16)/2, screenWidth-DELTA*4, DELTA+6);
					dialog.start("金钱-1000！", 0, 0, 0xFF00, TextBox.MODE_PAGED);
					screenState = STATE_MAP_MESSAGE;
				}else screenState = STATE_MAP;
				break;
				
			case 26:
				dialogType = 27;
				animOffset=-35;
				sceneSpeaker=31;
				currentScript = scripts[28];
				scriptRow = -1;
				advanceScript();
				break;
				
			case 27:
				dialogType=-1;
				compactCell(11,15);
				setFlag(0, 21, true);
				screenState = STATE_MAP;
				break;
				
			case 28:
				dialogType=-1;
				compactCell(32,60);
				setFlag(0, 22, true);
				screenState = STATE_MAP;
				break;
				
			// This stage start sets previousMap to 77 and chapter to 76. It does not touch
			// returnMap or playerSprite, unlike the later stage starts.
			case 31:
				setFlag(0, 23, true);
				dialogType = -1;
				entrance = 99;
				previousMap = 77;
				mapToLoad = 76;
				chapter = 76;
				interiorMap = 0;
				loadStage(0);
				break;
				
			case 32:
				menuItems=new String[]{gold>=100?"100块，过河！":"钱不够100块，等等！", "再等等！"};
				showMenu(STATE_CHOICE_MENU, 0);
				break;
				
			case 35:
				dialogType = 36;
				animOffset=-DELTA*3-6;
				sceneSpeaker=DELTA*3+9;
				currentScript = new int[] [] {{211,0,0}};
				scriptRow = -1;
				advanceScript();
				break;
				
			case 36:
				compactCell(24,38);
				// Money is added before the message box is shown.
				addMoney(50000); // 加金钱50000
				setFlag(0, 32, true);
				dialogType=-1;
				dialog= new TextBox(font, DELTA*2, (screenHeight-16)/2, screenWidth-DELTA*4, DELTA+6);
				dialog.start("金钱+50000！", 0, 0, 0xFF00, TextBox.MODE_PAGED);
				screenState = STATE_MAP_MESSAGE;
				break;
				
			case 37:
				dialogType = 38;
				animOffset=-35;
				sceneSpeaker=DELTA*4-2;
				currentScript=scripts[41];
				scriptRow = -1;
				advanceScript();
				break;
				
			case 38:
				dialogType = 39;
				animOffset=-DELTA*3-6;
				sceneSpeaker=DELTA*3+9;
				animStart = -33;
				otherSpeaker = 40;
				currentScript=scripts[42];
				scriptRow = -1;
				advanceScript();
				break;
				
			case 39:
				dialogType=-1;
				setFlag(0, 33, true);
				compactCell(7, 28);
				compactCell(5, 30);
				screenState = STATE_MAP;
				break;
				
			case 40:
				dialogType = 41;
				animOffset=-35;
				sceneSpeaker=DELTA*4-2;
				animStart = -36;
				otherSpeaker = 39;
				currentScript=scripts[44];
				scriptRow = -1;
				advanceScript();
				break;
				
			case 41:
				dialogType=-1;
				setFlag(0, 34, true);
				compactCell(13, 23);
				compactCell(11, 19);
				screenState = STATE_MAP;
				break;
				
			case 42:
				dialogType=-1;
				setFlag(0, 35, true);
				compactCell(0, 64);
				screenState = STATE_MAP;
				break;
				
			case 44:
				compactCell(44,54);
				addObjectRef(44, 54, 7);
				addObjectRef(43, 54, 34);
				dialogType=45;
				animOffset=0;
				sceneSpeaker=0;
				animStart=-35;
				otherSpeaker=38;
				currentScript = scripts[47];
				scriptRow = -1;
				advanceScript();
				break;
			
			case 45:
				entrance = 99;
				previousMap = -1;
				mapToLoad = 80;
				// chapter is copied from mapToLoad. playerSprite must already exist, since both
				// of its first two slots are written before loadStage.
				chapter = mapToLoad;
				interiorMap = 0;
				returnMap = -1;
				playerSprite[0] = 7;
				playerSprite[1] = 29;
				loadStage(0);
				break;
				
			case 46:
				compactCell(5,30);
				dialogType=-1;
				screenState = STATE_MAP;
				break;
				
			case 47:
				dialogType=48;
				animOffset=-35;
				sceneSpeaker=38;
				currentScript = new int[][] {{262,0,0}};
				scriptRow = -1;
				advanceScript();
				break;
				
			case 48:
				dialogType=49;
				animOffset=-DELTA*3-6;
				sceneSpeaker=DELTA*3+9;
				animStart = 0;
				otherSpeaker = 0;
				currentScript=scripts[50];
				scriptRow = -1;
				advanceScript();
				break;
			
			case 49:
				dialogType=-1;
				compactCell(13, 23);
				compactCell(11, 19);
				setFlag(0, 37, true);
				// Sets three flag bits at once. Later cases OR in their own masks, so earlier bits
				// are kept.
				openStages |= 0x1c0;
				screenState = STATE_MAP;
				break;
				
			case 50:
				dialogType=-1;
				setFlag(0, 38, true);
				compactCell(20, 8);
				screenState = STATE_MAP;
				break;
			
			case 52:
				entrance = 99;
				previousMap = -1;
				mapToLoad = 83;
				chapter = mapToLoad;
				interiorMap = 0;
				returnMap = -1;
				playerSprite[0] = 0x15;
				playerSprite[1] = 9;
				loadStage(0);
				break;
				
			case 53:
				addObjectRef(22, 10, 35);
				dialogType++;
				animOffset=-DELTA*3-6;
				sceneSpeaker=DELTA*3+9;
				animStart = 0;
				otherSpeaker = 0;
				currentScript=scripts[55];
				scriptRow = -1;
				advanceScript();
				break;
				
			case 54:
				compactCell(22, 10);
				compactCell(20, 8);
				openStages |= 0x200;
				dialogType=-1;
				screenState = STATE_MAP;
				break;
				
			case 55:
				compactCell(9, 28);
				setFlag(0, 40, true);
				dialogType=-1;
				screenState = STATE_MAP;
				break;
				
			case 56:
				dialogType=57;
				animOffset=-35;
				sceneSpeaker=38;
				currentScript = new int [][] {{285,0,0}};
				scriptRow = -1;
				advanceScript();
				break;
				
			case 57:
				dialogType=58;
				animOffset=-31;
				sceneSpeaker=43;
				animStart = 0;
				otherSpeaker = 0;
				currentScript=scripts[58];
				scriptRow = -1;
				advanceScript();
				break;
				
			case 59:
				dialogType=60;
				animOffset=0;
				sceneSpeaker=0;
				animStart=-31;
				otherSpeaker=43;
				currentScript = scripts[60];
				scriptRow = -1;
				advanceScript();
				break;
				
			case 60:
				entrance = 99;
				previousMap = -1;
				mapToLoad = 84;
				chapter = mapToLoad;
				interiorMap = 0;
				returnMap = -1;
				playerSprite[0] = 10;
				playerSprite[1] = 29;
				loadStage(0);
				break;
				
			case 61:
				addObjectRef(11,30,35);
				dialogType++;
				animOffset=-DELTA*3-6;
				sceneSpeaker=DELTA*3+9;
				animStart = 0;
				otherSpeaker = 0;
				currentScript=scripts[62];
				scriptRow = -1;
				advanceScript();
				break;
				
			case 62:
				compactCell(11, 30);
				compactCell(9, 28);
				openStages |= 0xc00;
				dialogType=-1;
				screenState = STATE_MAP;
				break;
				
			case 63:
				compactCell(4, 38);
				setFlag(0, 42, true);
				dialogType=-1;
				screenState = STATE_MAP;
				break;
				
			case 65:
				entrance = 99;
				previousMap = -1;
				mapToLoad = 86;
				chapter = mapToLoad;
				interiorMap = 0;
				returnMap = -1;
				playerSprite[0] = 5;
				playerSprite[1] = 39;
				loadStage(0);
				break;
				
			case 66:
				dialogType=67;
				animOffset=-35;
				sceneSpeaker=38;
				animStart = 0;
				otherSpeaker = 0;
				currentScript=scripts[67];
				scriptRow = -1;
				advanceScript();
				break;
				
			case 67:
				dialogType++;
				animOffset=-DELTA*3-6;
				sceneSpeaker=DELTA*3+9;
				animStart=-35;
				otherSpeaker=38;
				currentScript=scripts[68];
				scriptRow = -1;
				advanceScript();
				break;
				
			case 68:
				dialogType++;
				animOffset=0;
				sceneSpeaker=0;
				currentScript = new int[][] {{319,0,2}};
				scriptRow = -1;
				advanceScript();
				break;
				
			case 69:
				compactCell(4, 38);
				compactCell(6, 40);
				openStages |= 0x3000;
				dialogType=-1;
				screenState = STATE_MAP;
				break;
				
			case 71:
				entrance = 99;
				previousMap = -1;
				mapToLoad = 90;
				chapter = mapToLoad;
				interiorMap = 0;
				returnMap = -1;
				playerSprite[0] = 0x07;
				playerSprite[1] = 29;
				openStages |= 0xc000;
				loadStage(0);
				break;
				
			case 72:
				compactCell(6, 28);
				dialogType=-1;
				screenState = STATE_MAP;
				break;
				
			case 74:
				entrance = 99;
				previousMap = -1;
				mapToLoad = 89;
				chapter = mapToLoad;
				interiorMap = 0;
				returnMap = -1;
				playerSprite[0] = 27;
				playerSprite[1] = 6;
				loadStage(0);
				break;
				
			case 75:
				addObjectRef(27, 5, 34);
				dialogType++;
				animOffset=-35;
				sceneSpeaker=46;
				animStart = -36;
				otherSpeaker = 39;
				currentScript=scripts[76];
				scriptRow = -1;
				advanceScript();
				break;
				
			case 76:
				dialogType++;
				animOffset=0;
				sceneSpeaker=0;
				currentScript = new int[][] {{356,0,0}};
				scriptRow = -1;
				advanceScript();
				break;
				
			case 77:
				compactCell(27, 5);
				compactCell(29, 7);
				dialogType=-1;
				screenState = STATE_MAP;
				break;
				
			case 79:
				entrance = 99;
				previousMap = -1;
				mapToLoad = 75;
				chapter = mapToLoad;
				interiorMap = 0;
				returnMap = -1;
				playerSprite[0] = 25;
				playerSprite[1] = 12;
				loadStage(0);
				break;
				
			case 80:
				addObjectRef(24,14,46);
				dialogType++;
				animOffset=-47;
				sceneSpeaker=34;
				animStart = -35;
				otherSpeaker = 46;
				currentScript = scripts[80];
				scriptRow = -1;
				advanceScript();
				break;
				
			case 81:
				dialogType++;
				animOffset=0;
				sceneSpeaker=0;
				animStart = -36;
				otherSpeaker = 39;
				currentScript = scripts[81];
				scriptRow = -1;
				advanceScript();
				break;
				
			case 82:
				dialogType++;
				animOffset=-35;
				sceneSpeaker=46;
				currentScript = new int[][] {{370,0,0}};
				scriptRow = -1;
				advanceScript();
				break;
				
			case 83:
				compactCell(24, 14);
				compactCell(26, 13);
				compactCell(25, 11);
				openStages |= 0x30000;
				dialogType=-1;
				screenState = STATE_MAP;
				break;
				 
			case 84:
				compactCell(32,17);
				dialogType=-1;
				screenState = STATE_MAP;
				break;
				
			case 85:
				compactCell(37,61);
				dialogType=-1;
				screenState = STATE_MAP;
				break;
				
			case 86:
				dialogType=23;
				animOffset=-35;
				sceneSpeaker=31;
				animStart=0;
				otherSpeaker=0;
				currentScript=scripts[25];
				scriptRow = -1;
				advanceScript();
				break;
				
			case 87:
				compactCell(7,47);
				compactCell(4,46);
				setFlag(0, 50, true);
				dialogType=-1;
				screenState = STATE_MAP;
				break;
				
			case 89:
				compactCell(19, 51);
				addObjectRef(20,49,35);
				addObjectRef(18,51,34);
				dialogType=90;
				animOffset=-DELTA*3-6;
				sceneSpeaker=DELTA*3+9;
				animStart = -35;
				otherSpeaker = 46;
				currentScript=scripts[85];
				scriptRow = -1;
				advanceScript();
				break;
				
			case 90:
				entrance = 99;
				previousMap = -1;
				mapToLoad = 90;
				chapter = mapToLoad;
				interiorMap = 0;
				returnMap = -1;
				playerSprite[0] = 7;
				playerSprite[1] = 29;
				loadStage(0);
				break;
				
			case 91:
				// returnMenu is set before the notice opens.
				returnMenu = STATE_MAIN_MENU;
				showNotice(5, TextBox.MODE_SCROLL);
				break;
				
			// All these types end their script by starting a battle with -1.
			case 20: case 33: case 43: case 51: case 58: case 64: case 70: case 73: case 78: case 88: // 进入战斗
				startBattle(-1);
				break;
				
			case 92: case 93: // 目的地
				// The first menu label depends on which of the two types is running.
				menuItems=new String[]{dialogType==92?"去落日镇！":"去夕阳城", "再等等！"};
				showMenu(STATE_CHOICE_MENU, 0);
				break;
				
			default:
				screenState = STATE_MAP;
			}
		}else { // 显示下一句对话
			// A 0 in column 1 marks a scene speaker, so showSpeech takes its name from
			// sceneSpeaker.
			showSpeech(currentScript[scriptRow][0], currentScript[scriptRow][1]==0, currentScript[scriptRow][2]);
		}
	}
    /**
     * File size in bytes of each resource type, used to size its data block.
     */
    int[] resourceSizes = {0, 0, 0, 76827, 51488, 12802, 10939, 0, 0, 0, 48889};
    byte saveMarker = 10;
    /**
     * Maps script command 0..3 to a tryMove direction.
     */
    int[] laneDirs = {5, 1, 2, 6};
    String[] armorNames = {"头盔", "剑", "铠甲", "披风", "手套", "靴"};

    // 音乐控制
    
    Player player;
    Hashtable messages;
    int resourceCount = 20;
    int walkIndex;
    int walkStep;
    int[][] walkScripts = {{0, 0, 0, 0, 0, 0, 1}};
    int[] priceSteps = {10, 15, 100, 10000};
    String[][] saveSlots;

    /** 播放资源6中的MIDI曲目 */
    void playTrack(int track, int loopCount, boolean deferStart) {
        try {
            currentTrack = track;
            // The requested track is recorded before this check, so it is known even when music is
            // off or muted.
            if (settings[1] < 1 || track < 0 || !soundEnabled) {
                return;
            }
            if (player != null) {
                // Only one player exists at a time; the previous one is closed first.
                stopTrack();
            }
            player = Manager.createPlayer(new ByteArrayInputStream(dataBlocks[6], blockIndex[6][track][0], blockIndex[6][track][1]), "audio/midi");
            player.realize();
            player.prefetch();
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(settings[2] * 5);
            player.setLoopCount(loopCount);
            // With deferStart the player is prefetched but left for the caller to start.
            if (!deferStart) {
                player.start();
            }
        } catch (Exception e) {
        }
    }

    void stopTrack() {
        try {
            if (player != null && soundEnabled) {
                player.close();
                player = null;
            }
            // paused is cleared even when sound is disabled.
            paused = false;
        } catch (Exception e) {
        }
    }

    /** [type][index][0=start|1=len] */
    void loadBlocks(int type, boolean inGame) {
        try {
            if (dataBlocks == null) {
                // Tables are allocated once with resourceCount slots, so every resource type must be
                // below resourceCount.
                dataBlocks = new byte[resourceCount][];
                blockIndex = new int[resourceCount][][];
            }
            InputStream is = getClass().getResourceAsStream(resourcePath + "/" + type);
            DataInputStream dis = new DataInputStream(is);
            int index = inGame ? dis.readShort() : dis.readInt();
            blockIndex[type] = new int[index][2];
            if (type != 4) {
                for (int i = 0; i < index; i++) {
                    blockIndex[type][i][0] = dis.readInt();
                    blockIndex[type][i][1] = inGame ? dis.readShort() : dis.readInt();
                }
                // The data size is the file size minus the header. In game format each entry takes
                // 4 + 2 bytes after a 2-byte count, so 10 entries leave resourceSizes[type] - 62.
                // Otherwise entries take 8 bytes after a 4-byte count, leaving resourceSizes[type]
                // - 84.
                dataBlocks[type] = new byte[resourceSizes[type] - (inGame ? index * 6 + 2 : index * 8 + 4)];
                // One read may stop short of the block, so reading goes on to the block's or the
                // file's end.
                int n = 0, r;
                while (n < dataBlocks[type].length && (r = dis.read(dataBlocks[type], n, dataBlocks[type].length - n)) > 0) {
                    n += r;
                }
            } else {
                // 资源4为以0结尾的字符串串联
                int v = resourceSizes[4] - 2;
                dataBlocks[type] = new byte[v];
                int n = 0, r;
                while (n < v && (r = dis.read(dataBlocks[type], n, v - n)) > 0) {
                    n += r;
                }
                int block = 0;
                int cur = 0;
                for (int i = 0; i < v && block < index; i++) {
                    if (dataBlocks[type][i] == 0) {
                        blockIndex[type][block][0] = cur;
                        blockIndex[type][block][1] = i - cur;
                        cur = i + 1;
                        block++;
                    }
                }
            }
            is.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** 读取组 */
    int[] readIntPairs(DataInputStream dis) throws Exception {
        int count = dis.readInt();
        int[] ret = new int[count * 2];
        for (int i = 0; i < count * 2; i += 2) {
            ret[i] = dis.readInt();
            ret[i + 1] = dis.readInt();
        }
        return ret;
    }

    void stepWalk() {
        if (walkStep >= walkScripts[walkIndex].length) {
            heroMoving = false;
            // Rounds down to a multiple of ten, for example 47 becomes 40.
            cellGrid[0][5] = cellGrid[0][5] / 10 * 10;
            cellGrid[0][6] = 0;
            switch (walkIndex) {
                case 0:
                    // Setting flag 0 stops event 0 from replaying this scene.
                    setFlag(0, 0, true);
                    animOffset = 0;
                    sceneSpeaker = 0;
                    currentScript = scripts[0];
                    animStart = -42;
                    otherSpeaker = 14;
                    scriptRow = -1;
                    advanceScript();
                    break;
            }
        } else if (tryMove(laneDirs[walkScripts[walkIndex][walkStep]], 0)) {
            walkStep++;
        }
    }

    /** 事件处理 */
    boolean handleEvent(int id) {
        switch (id) {
            case -1:
                switch (encodeId(chapter, entrance, 0)) {
                    case 880000:
                        if (!hasFlag(0, 44)) {
                            setFlag(0, 44, true);
                            animOffset = 0;
                            sceneSpeaker = 0;
                            currentScript = scripts[69];
                            scriptRow = -1;
                            advanceScript();
                            return true;
                        }
                        return false;
                    default:
                        return false;
                }
            case 0:
                // Scene 0 starts only until stepWalk sets flag (0, 0) at its end.
                if (!hasFlag(0, 0)) {
                    walkIndex = 0;
                    walkStep = 0;
                    screenState = STATE_SCRIPTED_WALK;
                    stepWalk();
                    return true;
                }
                break;
            case 3:
                if (hasFlag(0, 2) && !hasFlag(0, 3)) {
                    addObjectRef(6, 9, 36);
                    dialogType = 3;
                    animOffset = -37;
                    sceneSpeaker = 17;
                    currentScript = scripts[4];
                    animStart = 0;
                    otherSpeaker = 0;
                    scriptRow = -1;
                    advanceScript();
                    return true;
                }
                break;
            case 5:
                if (!hasFlag(0, 5)) {
                    addObjectRef(6, 37, 4);
                }
                // Reports the event as handled even after flag (0, 5) is set.
                return true;
            case 6:
                // Flags 6, 7 and 5 step this event through four states. The third state clears the
                // object reference added by event 5.
                if (!hasFlag(0, 6)) {
                    setFlag(0, 6, true);
                    animOffset = -37;
                    sceneSpeaker = 18;
                    currentScript = scripts[6];
                    animStart = 0;
                    otherSpeaker = 0;
                } else if (!hasFlag(0, 7)) {
                    animOffset = -37;
                    sceneSpeaker = 18;
                    currentScript = new int[][]{{31, 0, 0}};
                } else if (hasFlag(0, 7) && !hasFlag(0, 5)) {
                    setFlag(0, 5, true);
                    removeObjectRef(6, 37, 4);
                    animOffset = 0;
                    sceneSpeaker = 0;
                    currentScript = scripts[7];
                    animStart = -37;
                    otherSpeaker = 17;
                } else {
                    animOffset = -37;
                    sceneSpeaker = 17;
                    currentScript = new int[][]{{36, 0, 0}};
                }
                scriptRow = -1;
                advanceScript();
                break;
            case 21:

                if (hasFlag(0, 16) && !hasFlag(0, 17)) {
                    setFlag(0, 17, true);
                    dialogType = id;
                    addObjectRef(35, 5, 34);
                    animOffset = -35;
                    sceneSpeaker = 31;
                    currentScript = scripts[22];
                    animStart = 0;
                    otherSpeaker = 0;
                    scriptRow = -1;
                    advanceScript();
                    return true;
                }
                break;
            case 45:
                addObjectRef(5, 30, 34);
                dialogType = 46;
                animOffset = 0;
                sceneSpeaker = 0;
                currentScript = scripts[48];
                animStart = -33;
                otherSpeaker = 40;
                scriptRow = -1;
                advanceScript();
                return true;
            case 52:
                addObjectRef(20, 8, 34);
                dialogType = 53;
                animOffset = 0;
                sceneSpeaker = 0;
                animStart = -35;
                otherSpeaker = 38;
                currentScript = scripts[54];
                scriptRow = -1;
                advanceScript();
                return true;
            case 60:
                addObjectRef(9, 28, 34);
                dialogType = 61;
                animOffset = 0;
                sceneSpeaker = 0;
                animStart = -35;
                otherSpeaker = 38;
                currentScript = scripts[61];
                scriptRow = -1;
                advanceScript();
                return true;
            case 65:
                addObjectRef(6, 40, 35);
                addObjectRef(4, 38, 34);
                dialogType = 66;
                animOffset = -36;
                sceneSpeaker = 39;
                animStart = 0;
                otherSpeaker = 0;
                currentScript = scripts[66];
                scriptRow = -1;
                advanceScript();
                return true;
            case 71:
                addObjectRef(6, 28, 34);
                dialogType = 72;
                animOffset = -35;
                sceneSpeaker = 46;
                animStart = 0;
                otherSpeaker = 0;
                currentScript = scripts[72];
                scriptRow = -1;
                advanceScript();
                return true;
            case 74:
                addObjectRef(29, 7, 35);
                dialogType = 75;
                animOffset = -36;
                sceneSpeaker = 39;
                animStart = 0;
                otherSpeaker = 0;
                currentScript = scripts[75];
                scriptRow = -1;
                advanceScript();
                return true;
            case 79:
                addObjectRef(26, 13, 35);
                addObjectRef(25, 11, 34);
                dialogType = 80;
                animOffset = -36;
                sceneSpeaker = 39;
                animStart = 0;
                otherSpeaker = 0;
                currentScript = scripts[79];
                scriptRow = -1;
                advanceScript();
                return true;
            case 90:
                addObjectRef(6, 28, 34);
                dialogType = 91;
                animOffset = 0;
                sceneSpeaker = 0;
                animStart = -35;
                otherSpeaker = 46;
                currentScript = scripts[86];
                scriptRow = -1;
                advanceScript();
                return true;
        }
        return false;
    }

    /** 每个字节存放7个标志位 */
    boolean hasFlag(int type, int id) {
        // Flags pack seven to a byte, using bits 0 to 6 only, so stored bytes stay within 0..127.
        // Id 44 lives in byte 44 / 7 = 6 at bit 44 % 7 = 2.
        if ((flagGroups[type][id / 7] & (1 << (id % 7))) != 0) {
            return true;
        } else {
            return false;
        }
    }

    void setFlag(int type, int id, boolean b) {
        if (b) {
            flagGroups[type][id / 7] |= 1 << (id % 7);
        } else {
            flagGroups[type][id / 7] &= ~(1 << (id % 7));
        }
    }

    int encodeId(int chapter, int entrance, int value) {
        // Packs chapter and entrance into one switch key, for example chapter 88 and entrance 0 give
        // 880000. Keys stay distinct only while the second and third arguments are below 100.
        return chapter * 10000 + entrance * 100 + value;
    }

    /** 获取指定table索引 */
    int findIndex(int i, int j) {
        int[] table = null;
        switch (i) {
            case 4:
                table = eventKeys;
                break;
            case 9:
                table = battleKeys;
                break;
            case 5:
                table = chestKeys;
                break;
        }
        // Only 4, 9 and 5 map to a table; any other i leaves table null and throws. Returns the
        // first match, or -1 when j is absent.
        int max = table.length;
        for (int k = 0; k < max; k++) {
            if (table[k] == j) {
                return k;
            }
        }
        return -1;
    }

    /** 执行事件 */
    String describeReward(int start) {
        // itemData[n][0] keeps the type in the low 8 bits and an amount or index above them.
        int type = itemData[start][0] & 0xff;
        // addEvent works on bagItems through gridItems.
        gridItems = bagItems;
        if (addEvent(itemData[start], 0)) {
            // Flag group 1 records each collected reward so it is granted only once.
            setFlag(1, start, true);
            if (type == 8) {
                int idx = itemData[start][0] >> 8;
                // Flag group 2 records which type 8 items were obtained.
                setFlag(2, idx, true);
                String item;
                if (idx < 3)
                    item = itemNames[idx];
                else
                    item = itemNames[3 + (idx - 3) / 6] + "之石" + ((idx - 3) % 6 + 1);
                return "得到“" + item + "”!";
            } else if (type == 9) {
                return "金钱+" + (itemData[start][0] >> 8) + "!";
            } else if (type < 9) {
                String item = readString(574 + type);
                int cut = item.indexOf(":");
                // The text before ':' is the item name; a string without ':' throws here.
                return "得到" + item.substring(0, cut) + "x" + (itemData[start][0] >> 8) + "!";
            } else {
                // Bits 8..10 pick the itemTiers row, bits 11..15 the entry, and type - 10 the
                // armorNames slot.
                int tier = (itemData[start][0] >> 8) & 7;
                String item = readString(itemTiers[tier][(itemData[start][0] >> 11) & 0x1f]);
                int cut = item.indexOf(":");
                int val = itemData[start][0] >> 16;
                return "得到" + item.substring(0, cut) + armorNames[type - 10] + (val == 0 ? "" : ("+" + val)) + "!";
            }
        }
        // null means addEvent refused the reward.
        return null;
    }

    /** 计算物品价格 */
    int calcPrice(int[] item) {
        int type = item[0] & 0xff;
        // Types below 10 take a fixed price from priceSteps by type.
        if (type < 10)
            return priceSteps[type];
        int priceBase = (item[1] + item[2]) * 7;
        int priceLevel = 0;
        if (type == 11) {
            for (int i = 0; i < 3; i++) {
                // For type 11 each level byte counts five times.
                priceLevel += (item[3] >> (i * 8) & 255) * 5;
            }
        } else {
            for (int i = 0; i < 3; i++) {
                priceLevel += (item[3] >> (i * 8) & 255);
            }
        }
        // Example: item[1] 3 and item[2] 2 give base 35. Low bytes 1, 2, 0 give level 3, and a top
        // byte of 5 gives 35 * (10 + 30 + 5) / 10 = 157.
        return (priceBase * (10 + priceLevel * 10 + (item[3] >> 24 & 255))) / 10;
    }

    void addMoney(int amount) {
        gold += amount;
        // Gold is kept within 0..99999999.
        if (gold > 99999999) {
            gold = 99999999;
        } else if (gold < 0) {
            gold = 0;
        }
    }

    void openOptions() {
        // The copy allows the options screen to restore settings on cancel.
        optionsBackup = new byte[settings.length];
        System.arraycopy(settings, 0, optionsBackup, 0, settings.length);
        selectedIndex = 0;
        menuCount = 3;
        // returnMenu holds the screen to return to.
        returnMenu = screenState;
        screenState = STATE_OPTIONS;
    }

    /** 保存配置 */
    void saveOptions() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.write(settings);
            try {
                // Recreating the store keeps the settings at record id 1, which is the id
                // loadOptions reads.
                RecordStore.deleteRecordStore("tgcs.Options");
            } catch (Exception ex) {
            }
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("tgcs.Options", true);
                byte[] tmp = baos.toByteArray();
                rs.addRecord(tmp, 0, tmp.length);
                rs.closeRecordStore();
            } catch (Exception ex) {
                // A failed add still closes the store, so that the next save can delete it.
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        } catch (Exception ex) {
        }
    }

    /** 读取配置 */
    boolean loadOptions() {
        try {
            RecordStore rs = RecordStore.openRecordStore("tgcs.Options", false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            // A record whose first byte differs from saveMarker is ignored and the current
            // settings stay. An accepted record replaces the settings array with its own length.
            if (data[0] == saveMarker) {
                settings = data;
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /** 保存游戏 */
    synchronized void saveGame(int index) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Field order here must match loadGame exactly. The first five fields must also match
            // the header that loadSaveSlots reads.
            dos.writeInt(chapter);
            dos.writeInt(interiorMap);
            dos.writeLong(System.currentTimeMillis());
            dos.writeByte(hardMode ? 1 : 0);
            dos.writeInt(entrance);
            dos.writeInt(openStages);
            dos.writeInt(returnMap);
            int len = returnPos == null ? 0 : returnPos.length;
            // Counts are written as one byte and read back as a signed byte, so they round-trip
            // only up to 127. A count of 0 or a null array both load back as null.
            dos.writeByte(len);
            for (int i = 0; i < len; i++) {
                dos.writeInt(returnPos[i]);
            }
            len = playerSprite == null ? 0 : playerSprite.length;
            dos.writeByte(len);
            for (int i = 0; i < len; i++) {
                dos.writeInt(playerSprite[i]);
            }
            len = heroStats == null ? 0 : heroStats.length;
            dos.writeByte(len);
            for (int i = 0; i < len; i++) {
                dos.writeInt(heroStats[i]);
            }
            for (int m = 0; m < 6; m++) {
                for (int i = 0; i < 4; i++) {
                    // equipment must be a non-null 6 x 4 table.
                    dos.writeInt(equipment[m][i]);
                }
            }
            dos.writeInt(gold);
            len = bagItems == null ? 0 : bagItems.length;
            dos.writeByte(len);
            for (int i = 0; i < len; i++) {
                int entryLength = bagItems[i].length;
                for (int j = 0; j < 4; j++) {
                    // Every row is written as exactly four ints: short rows are padded with 0 and
                    // longer rows are cut.
                    dos.writeInt(j < entryLength ? bagItems[i][j] : 0);
                }
            }
            len = shopGoods == null ? 0 : shopGoods.length;
            dos.writeByte(len);
            for (int i = 0; i < len; i++) {
                int entryLength = shopGoods[i].length;
                for (int j = 0; j < 4; j++) {
                    dos.writeInt(j < entryLength ? shopGoods[i][j] : 0);
                }
            }
            len = flagGroups == null ? 0 : flagGroups.length;
            dos.writeByte(len);
            for (int i = 0; i < len; i++) {
                dos.writeByte(flagGroups[i].length);
                dos.write(flagGroups[i]);
            }
            try {
                // The old store is deleted first so the new single record gets id 1, which is the
                // id loadSaveSlots and loadGame read.
                RecordStore.deleteRecordStore("tgcs.p" + index);
            } catch (Exception ex) {
            }
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("tgcs.p" + index, true);
                byte[] tmp = baos.toByteArray();
                rs.addRecord(tmp, 0, tmp.length);
                rs.closeRecordStore();
                return;
            } catch (Exception ex) {
                // A failed add still closes the store, so that the next save can delete it.
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
                return;
            }
        } catch (Exception ex) {
        }
    }

    /** 读取存档列表 */
    void loadSaveSlots() {
        saveSlots = new String[6][];
        for (int i = 0; i < 6; i++) {
            try {
                RecordStore rs = RecordStore.openRecordStore("tgcs.p" + i, false);
                byte[] data = rs.getRecord(1);
                rs.closeRecordStore();
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                int savedChapter = dis.readInt();
                int savedMap = dis.readInt();
                long savedTime = dis.readLong();
                byte mode = dis.readByte();
                int savedEntrance = dis.readInt();
                String[] s = new String[3];
                // When savedEntrance is 99 only the first message is shown.
                s[0] = (String) messages.get(Integer.toString(savedChapter)) + (savedEntrance == 99 ? "" : (String) messages.get(Integer.toString(savedMap)));
                Calendar c = Calendar.getInstance();
                c.setTime(new Date(savedTime));
                s[1] = (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH) + " " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
                // A non-null third entry marks a hard-mode save.
                s[2] = mode == 1 ? "1" : null;
                saveSlots[i] = s;
            } catch (Exception ex) {
            }
        }
    }

    /** 读档 */
    void loadGame(int index) {
        try {
            // Requires loadSaveSlots to have run; an empty slot loads nothing.
            if (saveSlots[index] == null) {
                return;
            }
            RecordStore rs = RecordStore.openRecordStore("tgcs.p" + index, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            chapter = dis.readInt();
            interiorMap = dis.readInt();
            // The save timestamp is only used for the slot list and is skipped here.
            dis.readLong();
            hardMode = dis.readByte() == 1;
            entrance = dis.readInt();
            openStages = dis.readInt();
            returnMap = dis.readInt();
            byte len = dis.readByte();
            if (len > 0) {
                returnPos = new int[len];
                for (int i = 0; i < len; i++) {
                    returnPos[i] = dis.readInt();
                }
            } else {
                returnPos = null;
            }
            len = dis.readByte();
            if (len > 0) {
                playerSprite = new int[len];
                for (int i = 0; i < len; i++) {
                    playerSprite[i] = dis.readInt();
                }
            } else {
                playerSprite = null;
            }
            len = dis.readByte();
            if (len > 0) {
                heroStats = new int[len];
                for (int i = 0; i < len; i++) {
                    heroStats[i] = dis.readInt();
                }
            } else {
                heroStats = null;
            }
            equipment = new int[6][4];
            for (int m = 0; m < 6; m++) {
                for (int i = 0; i < 4; i++) {
                    equipment[m][i] = dis.readInt();
                }
            }
            gold = dis.readInt();
            len = dis.readByte();
            if (len > 0) {
                bagItems = new int[len][4];
                for (int i = 0; i < len; i++) {
                    for (int j = 0; j < 4; j++) {
                        bagItems[i][j] = dis.readInt();
                    }
                }
            } else {
                bagItems = null;
            }
            len = dis.readByte();
            if (len > 0) {
                shopGoods = new int[len][4];
                for (int i = 0; i < len; i++) {
                    for (int j = 0; j < 4; j++) {
                        shopGoods[i][j] = dis.readInt();
                    }
                }
            } else {
                shopGoods = null;
            }
            len = dis.readByte();
            flagGroups = new byte[len][];
            for (int i = 0; i < len; i++) {
                byte entryLength = dis.readByte();
                flagGroups[i] = new byte[entryLength];
                dis.read(flagGroups[i]);
            }
            // A read failure is swallowed, and fields assigned before it keep their new values.
            previousMap = -1;
            mapToLoad = interiorMap == 0 ? chapter : interiorMap;
            dialogType = -1;
            loadStage(0);
        } catch (Exception ex) {
        }
    }
    int viewRight = 6;

    Image arrowImage;

    Image backBuffer;

    int pendingState;
    int savedState;

    int waitTicks = 0;

    int[] stepList;
    int stepIndex;

    boolean busy = false;
    boolean phaseDone = true;
    int currentPhase = 0;

    // 重新读取游戏设置的情况。
    void applyDisplayConfig() {
        try {
            if (settings[1] != 0 && player == null) {
                playTrack(currentTrack, -1, false);
            } else if (settings[1] == 0 && player != null) {
                stopTrack();
            } else if (player != null) {
                ((VolumeControl) player.getControl("VolumeControl")).setLevel(settings[2] * 5);
            }
            // Layout 0 keeps a 180x144 back buffer and layout 1 drops it. Other values leave the
            // current layout in place.
            switch (settings[3]) {
                case 0:
                    rowCount = 5;
                    colCount = 12;
                    sceneRect = new int[]{-2, -3, 180, 144};
                    viewLeft = 6;
                    viewRight = 4;
                    viewUp = 10;
                    viewDown = 12;

                    backBuffer = Image.createImage(sceneRect[2], sceneRect[3]);
                    break;
                case 1:
                    rowCount = 5;
                    colCount = 18;
                    sceneRect = new int[]{-2, -4, 180, 216};
                    viewLeft = 6;
                    viewRight = 4;
                    viewUp = 12;
                    viewDown = 14;
                    backBuffer = null;
                    break;
            }
        } catch (Exception e) {
        }
    }


    String readString(int index) {
        try {
            // Gives null when the index is out of range or the bytes cannot be decoded.
            return new String(dataBlocks[4], blockIndex[4][index][0], blockIndex[4][index][1], "UTF-8");
        } catch (Exception t) {
        }
        return null;
    }

    String readText(int level) {
        return readString(574 + level);
    }


    Object readResource(int groupIndex) {
        return parseData(dataBlocks[5], blockIndex[5][groupIndex][0], blockIndex[5][groupIndex][1]);
    }


    boolean executeStep() {
        try {
            switch (stepList[stepIndex]) {
                case -5: {
                    loadBlocks(4, true);
                    loadBlocks(5, true);

                    if (growthTable == null) {
                        // The parsed group arrives as Object[] and is copied element by element
                        // into int[][].
                        Object[] fx = (Object[]) readResource(2);
                        int length = fx.length;
                        growthTable = new int[length][];
                        for (int j = 0; j < length; j++) {
                            growthTable[j] = (int[]) fx[j];
                        }
                    }

                    if (itemMasks == null) {
                        itemMasks = (int[]) readResource(5);
                    }

                    if (messages == null) {
                        messages = new Hashtable();
                        for (int i = 626; i < 667; ++i) {
                            String s = readString(i);
                            if (s != null) {
                                // Keys are the text indices offset by 551, so string 626 is stored
                                // under "75". Strings that fail to read are left out.
                                messages.put(Integer.toString(i - 551), s);
                            }
                        }
                    }

                    for (int i = 0; i < 4; ++i) {
                        images[i] = Image.createImage(dataBlocks[10], blockIndex[10][i][0], blockIndex[10][i][1]);
                    }

                    arrowImage = Image.createImage(11, 9);
                    Graphics g = arrowImage.getGraphics();
                    g.setColor(0x00000000);
                    g.fillRect(0, 0, 11, 9);
                    drawClippedImage(g, images[3], 0, 0, 1, 11, 11, 9, 0);

                    // This nested setSteps restarts the sequence at step 6, and returning false
                    // keeps runPhase from overwriting the phase that call just set.
                    setSteps(new int[]{6});
                }
                return false;
                case -4:
                    screenState = STATE_SPLASH_2;
                    waitTicks = 0;
                    TickTask tt = new TickTask(this);
                    timer.schedule(tt, 2000);
                    break;
                case -3:
                    images[25] = Image.createImage(dataBlocks[10], blockIndex[10][25][0], blockIndex[10][25][1]);
                    images[26] = Image.createImage(dataBlocks[10], blockIndex[10][26][0], blockIndex[10][26][1]);

                    ++waitTicks;
                    // A second pass through this step moves the sequence on to step -4, and
                    // returning false keeps runPhase from overwriting the phase that call just set.
                    if (waitTicks > 1) {
                        setSteps(new int[]{-4});
                        return false;
                    }
                    break;
                case -2:
                    screenState = STATE_SPLASH;
                    waitTicks = 0;
                    tt = new TickTask(this);
                    timer.schedule(tt, 1500);

                    break;

                case -1:
                    images[24] =
                            Image.createImage(dataBlocks[10],
                                    blockIndex[10][24][0],
                                    blockIndex[10][24][1]);
                    break;


                case 6: {
                    animFrame = 1;
                    try {
                        if (settings[1] == 1) {
                            player.start();
                        }
                    } catch (Exception t) {
                        // If the player fails to start, sound is switched off rather than aborting
                        // the step.
                        soundEnabled = false;
                    }
                    pendingState = STATE_TITLE_IN;

                    // 释放资源
                    images[24] = null;
                    images[25] = null;
                    images[26] = null;
                }
                break;

            }
        } catch (Exception t) {
            t.printStackTrace();
        }
        return true;
    }

    void setSteps(int[] steps) {
        stepList = steps;
        stepIndex = 0;
        currentPhase = 0;
        runPhase();
    }

    boolean hasNextStep() {
        // True only while a step remains after the current one.
        return (stepList != null && stepIndex < stepList.length - 1);
    }


    boolean advanceStep() {
        ++stepIndex;
        if (stepList != null && stepIndex < stepList.length) {
            currentPhase = 0;
            runPhase();
            return true;
        }
        return false;
    }

    /**
     * Each call advances one stage, 0, 10, 40 and then 100, so the sequence needs repeated calls
     * to move on.
     */
    void runPhase() {
        try {
            switch (currentPhase) {
                case 0:
                    busy = true;
                    // Only steps of 0 or above hide the screen, saving the current state in
                    // savedState the first time.
                    if (stepList[stepIndex] >= 0) {
                        active = false;
                        if (screenState != STATE_STEPS) {
                            savedState = screenState;
                            screenState = STATE_STEPS;
                        }
                    }
                    setPhase(10);
                    break;
                case 10:
                    System.gc();
                    setPhase(40);
                    break;
                case 40:
                    if (executeStep()) {
                        setPhase(100);
                    }
                    break;
                case 100:
                    if (!advanceStep()) {
                        busy = false;
                        // stepIndex is already past the end here, so this looks at the last step
                        // that ran; when it was non-negative the state left in pendingState by step 6
                        // is restored.
                        if (stepList[stepIndex - 1] >= 0) {
                            active = true;
                            screenState = pendingState;
                            pendingState = 0;
                        }
                        currentPhase = 0;
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    void setPhase(int phase) {
        phaseDone = false;
        currentPhase = phase;
    }

    // 首字节: 低4位为维数, 高4位为元素类型; 次字节: 固定长度(0 表示长度随数据给出)
    Object parseData(byte[] buf, int pos, int len) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(buf, pos, len);
            DataInputStream dis = new DataInputStream(bais);

            int flag = dis.readUnsignedByte();
            int dims = flag & 0x0F;
            int elementType = flag >> 4;
            int fixedLength = dis.readUnsignedByte();


            return readValue(dis, dims, elementType, fixedLength);
        } catch (Exception t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Each level above 1 reads an unsigned 16-bit count and recurses, so nested data comes back as
     * Object[] of byte[] or int[]; a count or length of 0 gives null, never an empty array.
     */
    Object readValue(DataInputStream dis, int dims, int elementType, int staticLen)
            throws Exception {
        if (dims > 1) {
            int n = dis.readUnsignedShort();
            if (n < 1) {
                return null;
            }
            Object[] obj = new Object[n];
            for (int i = 0; i < n; ++i) {
                obj[i] = readValue(dis, dims - 1, elementType, staticLen);
            }
            return obj;
        }

        int n = staticLen > 0 ? staticLen : dis.readUnsignedShort();
        if (n < 1) {
            return null;
        }

        switch (elementType) {
            case 0: {
                byte[] bytes = new byte[n];
                dis.read(bytes);
                return bytes;
            }
            case 1: {
                int[] ints = new int[n];
                for (int i = 0; i < n; ++i) {
                    ints[i] = dis.readInt();
                }
                return ints;
            }
        }
        // Any element type other than 0 (bytes) or 1 (big-endian ints) ends the whole parse, and
        // parseData then returns null.
        throw new Exception("没有实现的类型:" + elementType);

    }

    int remapIndex(int levelIndex) {
        int index = levelIndex;
        if (index >= 50) {
            index += 200;
        } else if (index > 13) {
            int[] endLevels = {75, 79, 83, 84, 86, 88, 89};
            int endAdj = 0;
            for (int i = 0; i < endLevels.length; ++i) {
                if (endLevels[i] == chapter) {
                    endAdj = i;
                    break;
                }
            }
            // Indices 14 to 49 get seven slots each, one per chapter in endLevels. For example,
            // index 15 in chapter 79 gives 14 + 7 + 1 = 22. A chapter not in the list uses slot 0,
            // and indices below 14 stay unchanged.
            index = 14 + (index - 14) * endLevels.length + endAdj;
        }


        return index;
    }


    public void paint(Graphics graphics) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.setFont(this.font);
        int anchor = Graphics.TOP | Graphics.LEFT;
        int mid = Graphics.TOP | Graphics.HCENTER;
        try {
            switch (this.screenState) {
                case STATE_SPLASH:
                    if (this.images[24] != null) {
                        graphics.drawImage(this.images[24], this.screenWidth / 2, this.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    break;
                case STATE_SPLASH_2:
                    if (this.images[25] != null) {
                        graphics.drawImage(this.images[25], this.screenWidth / 2, this.screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
                        graphics.drawImage(this.images[26], this.screenWidth / 2, this.screenHeight / 2, mid);
                    }
                    break;
                case STATE_STEPS:
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString("\u8bf7\u7a0d\u5019...", this.screenWidth / 2, this.screenHeight / 2, mid);
                    break;
                case STATE_TITLE_IN:
                case STATE_TITLE:
                case STATE_TITLE_OUT:
                    graphics.drawImage(this.images[0], 0, 0, anchor);
                    int titleY = this.screenState == STATE_TITLE_IN ? this.animFrame * 8 : (this.screenState == STATE_TITLE_OUT ? 80 - this.animFrame * 8 : 80);
                    graphics.drawImage(this.images[1], this.screenWidth / 2, titleY, Graphics.VCENTER | Graphics.HCENTER);
                    if (this.screenState == STATE_TITLE_IN && ++this.animFrame > 10) {
                        this.screenState = STATE_TITLE;
                    } else if (this.screenState == STATE_TITLE) {
                        graphics.setColor(0xFFFFFF);
                        graphics.drawString("请按任意键", this.screenWidth / 2, this.screenHeight - 40, mid);
                    } else if (this.screenState == STATE_TITLE_OUT && ++this.animFrame > 10) {
                        this.showMenu(STATE_MAIN_MENU, 0);
                        this.selectedIndex = 0;
                    }
                    break;
                case STATE_LOADING:
                    this.drawPanel(graphics, 0, 0, this.screenWidth, this.screenHeight, false, 0);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString("载入中...", this.screenWidth / 2, this.screenHeight / 2 - 24, mid);
                    graphics.drawRect(20, this.screenHeight / 2, this.screenWidth - 40, 8);
                    graphics.setColor(0xFF00);
                    graphics.fillRect(21, this.screenHeight / 2 + 1, (this.screenWidth - 41) * this.queuedStage / 100, 7);
                    break;
                case STATE_MAP:
                case STATE_SCRIPTED_WALK:
                case STATE_SPEECH:
                case STATE_MAP_MESSAGE:
                    this.paintMap(graphics);
                    if (this.screenState == STATE_SPEECH) {
                        this.drawPanel(graphics, 2, this.speechBox[1], this.screenWidth - 4, 68, false, 0);
                        this.dialog.paint(graphics);
                    } else if (this.screenState == STATE_MAP_MESSAGE) {
                        this.drawDialogPanel(graphics);
                        this.dialog.paint(graphics);
                    }
                    break;
                case STATE_MAP_VIEW:
                    // The map view: one block a cell, the hero's cell in red.
                    for (int row = 0; row < this.mapHeight; row++) {
                        for (int col = 0; col < this.mapWidth; col++) {
                            byte tile = this.cellData[row][col][0];
                            graphics.setColor(tile < 0 || (tile & 15) == 6 || (tile & 48) != 0 ? 0x204060 : 0x60A060);
                            graphics.fillRect(this.mapX + col * this.cellWidth + (row % 2 == 0 ? 0 : this.cellWidth / 2), this.mapY + row * this.cellHeight, this.cellWidth, this.cellHeight);
                        }
                    }
                    graphics.setColor(0xFF0000);
                    graphics.fillRect(this.mapX + this.playerPos[0] * this.cellWidth - 1, this.mapY + this.playerPos[1] * this.cellHeight - 1, this.cellWidth + 2, this.cellHeight + 2);
                    break;
                case STATE_ITEMS:
                case STATE_ITEM_MESSAGE:
                case STATE_ITEM_TEXT:
                    this.paintGrid(graphics);
                    if (this.screenState == STATE_ITEM_TEXT) {
                        this.drawItemText(graphics, this.gridItems[this.bagCursor]);
                    } else if (this.screenState == STATE_ITEM_MESSAGE) {
                        this.drawDialogPanel(graphics);
                        this.dialog.paint(graphics);
                    }
                    break;
                case STATE_STATUS:
                case STATE_EQUIPMENT_TEXT:
                    this.drawPanel(graphics, 0, 0, this.screenWidth, this.screenHeight, false, 1);
                    graphics.setColor(0xFFFFFF);
                    int[] hero = this.heroStats;
                    String[] lines = {"\u7b49\u7ea7 " + hero[0], "\u7ecf\u9a8c " + hero[1] + "/" + hero[15], "\u751f\u547d " + hero[2] + "/" + hero[3],
                        "\u653b\u51fb " + hero[12], "\u9632\u5fa1 " + hero[13], "\u901f\u5ea6 " + hero[14]};
                    for (int k = 0; k < lines.length; k++) {
                        graphics.drawString(lines[k], 12 + k % 2 * 84, 10 + k / 2 * 18, anchor);
                    }
                    for (int k = 0; k < 6; k++) {
                        graphics.setColor(k == this.selectedIndex ? 0xFFFF00 : 0xFFFFFF);
                        graphics.drawString(this.armorNames[k] + ": " + this.itemText(this.equipment[k], false), 12, 70 + k * 18, anchor);
                    }
                    if (this.screenState == STATE_EQUIPMENT_TEXT) {
                        this.drawItemText(graphics, this.equipment[this.selectedIndex]);
                    }
                    break;
                case STATE_BATTLE:
                case STATE_BATTLE_ITEMS:
                    graphics.setColor(0x304030);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    for (int k = 0; k < 4; k++) {
                        int[] fighter = this.fighters[k];
                        if (fighter == null || fighter[7] == 41) {
                            continue;
                        }
                        int x = this.battlerPos[k][0] + fighter[2];
                        int y = this.battlerPos[k][1] + fighter[3];
                        int[] size = this.frameSizes[k == 3 ? 0 : 1];
                        this.drawClippedImage(graphics, this.images[k == 3 ? 20 : 21], x - size[0] / 2, y - size[1], 0, 0, size[0], size[1], 0);
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        graphics.setColor(0x400000);
                        graphics.fillRect(x - 15, y + 2, 30, 3);
                        graphics.setColor(0xFF0000);
                        graphics.fillRect(x - 15, y + 2, 30 * Math.max(0, this.battlerStats[k][2]) / Math.max(1, this.battlerStats[k][3]), 3);
                        graphics.setColor(0x0080FF);
                        graphics.fillRect(x - 15, y + 6, 30 * Math.min(1000, Math.max(0, fighter[4])) / 1000, 2);
                        for (int n = this.floatTexts[k].size() - 1; n >= 0; n--) {
                            int[] text = (int[]) this.floatTexts[k].elementAt(n);
                            graphics.setColor(text[0] < 0 ? 0xFF4040 : 0x40FF40);
                            graphics.drawString(Integer.toString(Math.abs(text[0])), x, y - size[1] - 14 - text[1] * 2, mid);
                            if (++text[1] > 10) {
                                this.floatTexts[k].removeElementAt(n);
                            }
                        }
                    }
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString("\u751f\u547d " + this.heroStats[2] + "/" + this.heroStats[3], 4, 4, anchor);
                    for (int k = 0; k < 5; k++) {
                        graphics.setColor(this.commandFlags[k] != 0 ? 0x707070 : 0xFFFF00);
                        graphics.drawString(this.commandNames[k], this.choiceMap[k][0], this.choiceMap[k][1], mid);
                    }
                    if (this.screenState == STATE_BATTLE_ITEMS) {
                        this.drawPanel(graphics, 4, 150, this.screenWidth - 8, 30, false, 0);
                        for (int k = 0; k < this.menuCount; k++) {
                            graphics.setColor(k == this.selectedIndex ? 0xFFFF00 : 0xFFFFFF);
                            if (this.gridItems != null && k < this.gridItems.length) {
                                graphics.drawString(this.itemText(this.gridItems[k], true) + "x" + (this.gridItems[k][0] >> 8), 34 + k * 54, 158, mid);
                            }
                        }
                    }
                    break;
                case STATE_BATTLE_RESULT:
                    this.drawPanel(graphics, 0, 0, this.screenWidth, this.screenHeight, false, 1);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString("\u91d1\u94b1+" + this.battleRewards[3][0], 20, 20, anchor);
                    graphics.drawString("\u7ecf\u9a8c+" + this.battleRewards[3][1], 20, 40, anchor);
                    if ((this.battleRewards[3][2] & 8) != 0) {
                        graphics.drawString("\u5347\u7ea7!", 20, 60, anchor);
                    }
                    for (int k = 0, y = 80; k < 3; k++) {
                        if (this.battleRewards[k] != null) {
                            graphics.drawString("\u5f97\u5230" + this.itemText(this.battleRewards[k], false) + ((this.battleRewards[3][2] & 1 << k) != 0 ? " (\u7269\u54c1\u5df2\u6ee1)" : ""), 20, y, anchor);
                            y += 20;
                        }
                    }
                    break;
                case STATE_GAME_OVER:
                    this.paintMap(graphics);
                    graphics.setColor(0xFF0000);
                    graphics.drawString("GAME OVER", this.screenWidth / 2, this.screenHeight / 2, mid);
                    break;
                case STATE_OPTIONS:
                    this.drawPanel(graphics, 0, 0, this.screenWidth, this.screenHeight, false, this.images[4] == null ? 0 : 1);
                    String[] options = {"\u97f3\u4e50: " + (this.settings[1] == 0 ? "\u5173" : "\u5f00"), "\u97f3\u91cf: " + this.settings[2], "\u753b\u9762: " + this.settings[3]};
                    for (int k = 0; k < 3; k++) {
                        graphics.setColor(k == this.selectedIndex ? 0xFFFF00 : 0xFFFFFF);
                        graphics.drawString(options[k], this.screenWidth / 2, 60 + k * 24, mid);
                    }
                    break;
                case STATE_SAVE:
                case STATE_LOAD:
                    this.drawPanel(graphics, 0, 0, this.screenWidth, this.screenHeight, false, this.images[4] == null ? 0 : 1);
                    for (int k = 0; k < this.menuCount; k++) {
                        String[] slot = this.saveSlots[k];
                        graphics.setColor(k == this.selectedIndex ? 0xFFFF00 : 0xFFFFFF);
                        graphics.drawString((k + 1) + ". " + (slot == null ? "" : slot[0] + " " + slot[1]), 12, 20 + k * 24, anchor);
                    }
                    break;
                case STATE_CONSOLE:
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString("> " + this.cheatText, 8, this.screenHeight / 2, anchor);
                    break;
                case STATE_NOTICE:
                    this.drawPanel(graphics, 0, 0, this.screenWidth, this.screenHeight, false, this.images[4] == null ? 0 : 1);
                    this.dialog.paint(graphics);
                    break;
                default:
                    if ((this.screenState & -65536) == 0x20000) {
                        if (this.screenState == STATE_MAIN_MENU || this.cellData == null) {
                            graphics.drawImage(this.images[0], 0, 0, anchor);
                        } else if (this.screenState == STATE_BAG_MENU || this.screenState == STATE_GOODS_MENU || this.screenState == STATE_AMOUNT_MENU) {
                            this.paintGrid(graphics);
                        } else {
                            this.paintMap(graphics);
                        }
                        this.paintMenu(graphics);
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        graphics.drawImage(this.arrowImage, this.menuX - 12, this.menuY + this.selectedIndex * (this.menuGap + 1) + 5, anchor);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The start-up steps move on one phase once a frame of the phase set last has been painted.
        if (this.busy) {
            if (this.phaseDone) {
                this.runPhase();
            } else {
                this.phaseDone = true;
            }
        }
    }

    // The item grid of the bag or the shop, with the name under the cursor and the gold.
    void paintGrid(Graphics graphics) {
        int anchor = Graphics.TOP | Graphics.LEFT;
        int mid = Graphics.TOP | Graphics.HCENTER;
        this.drawPanel(graphics, 0, 0, this.screenWidth, this.screenHeight, false, 1);
        for (int k = 0; k < this.gridCols * this.gridRows; k++) {
            int index = this.gridTop + k;
            int x = 16 + k % this.gridCols * 50;
            int y = 14 + k / this.gridCols * 30;
            graphics.setColor(index == this.bagCursor ? 0xFFFF00 : 0x808080);
            graphics.drawRect(x, y, 44, 24);
            if (this.gridItems != null && index < this.gridItems.length) {
                graphics.setColor(0xFFFFFF);
                graphics.drawString(this.itemText(this.gridItems[index], true), x + 22, y + 6, mid);
            }
        }
        graphics.setColor(0xFFFFFF);
        if (this.gridItems != null && this.bagCursor < this.gridItems.length) {
            int[] item = this.gridItems[this.bagCursor];
            graphics.drawString(this.itemText(item, true) + ((item[0] & 0xFF) < 10 ? " x" + (item[0] >> 8) : "") + (this.dialogType == 8 ? "" : "  " + this.calcPrice(item)), 16, 140, anchor);
        }
        graphics.drawString("\u91d1\u94b1: " + this.gold, 16, 160, anchor);
    }

    // An item's string, "name:text": consumables by type, equipment by its tier and index.
    String itemString(int[] item) {
        int type = item[0] & 0xff;
        return this.readString(type < 10 ? 574 + type : this.itemTiers[(item[0] >> 8) & 7][(item[0] >> 11) & 0x1f]);
    }

    // An item's name, cut before ':'; equipment adds its slot name, and brief drops the bonus.
    String itemText(int[] item, boolean brief) {
        int type = item[0] & 0xff;
        String name = this.itemString(item);
        name = name.substring(0, name.indexOf(":"));
        return type < 10 ? name : name + this.armorNames[type - 10] + (brief || (item[0] >> 16) == 0 ? "" : "+" + (item[0] >> 16));
    }

    // The item text screens: the item's string after ':' in the box the key handler made.
    void drawItemText(Graphics graphics, int[] item) {
        String text = this.itemString(item);
        this.drawDialogPanel(graphics);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(this.itemText(item, false), this.dialog.left, this.dialog.top, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text.substring(text.indexOf(":") + 1), this.dialog.left, this.dialog.top + 20, Graphics.TOP | Graphics.LEFT);
    }

    // A plain panel around the current dialog box.
    void drawDialogPanel(Graphics graphics) {
        this.drawPanel(graphics, this.dialog.left - 6, this.dialog.top - 6, this.dialog.width + 12, this.dialog.height + 12, false, 0);
    }

    // Draws the map, through backBuffer when the layout keeps one.
    void paintMap(Graphics graphics) {
        if (this.backBuffer == null) {
            this.paintScene(graphics);
        } else {
            Graphics buffer = this.backBuffer.getGraphics();
            buffer.translate(-this.sceneRect[0], -this.sceneRect[1]);
            this.paintScene(buffer);
            graphics.drawImage(this.backBuffer, this.sceneRect[0], this.sceneRect[1], Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }
}
