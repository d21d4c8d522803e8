package game;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * A full-screen canvas whose whole user interface is one state machine. screenState holds the
 * current screen, and all states whose top 16 bits are 0x0002 are list menus sharing one handler.
 */
public class GameCanvas extends FullCanvas implements TickListener, Runnable {
    /**
     * settings[1] to settings[3] are edited in the options screen. The values here must stay
     * within those ranges: 0 or 1 for indices 1 and 3, and 0 to 20 for index 2.
     */
    byte[] settings = new byte[]{10, 1, 16, 0};
    int screenWidth;
    int screenHeight;
    boolean debugMode = false;
    String debugText = "";
    int[] playerPos = new int[4];
    public boolean paused = false;
    Random random;
    byte[] optionsBackup;
    int cellWidth = 5;
    int cellHeight = 2;
    Font font;
    int mapX;
    int mapY;
    int screenState = 0;
    int battleX;
    int battleY;
    int animFrame = 10;
    int historySize = 50;
    /**
     * The buffer is sized once from historySize when the object is built. Changing historySize
     * later does not resize it, and the cap in the battle handler relies on the two agreeing.
     */
    int[] historyBuffer = new int[this.historySize];
    int historyIndex = 0;
    int score = 0;
    boolean allyPresent;
    // Key codes of the cheat sequence "#5349*".
    int[] cheatSequence = new int[]{35, 53, 51, 52, 57, 42};
    int cheatIndex = 0;
    String cheatText;
    /**
     * These are key codes, not coordinates. A key equal to minX acts as FIRE and a key equal to
     * minY leaves the current screen.
     */
    int minX = -6;
    int minY = -7;
    String[] menuItems;
    int menuCount;
    int selectedIndex;
    public int chapter;
    public int allyCount;
    int dialogTimer;
    int flagBits;
    public int mapWidth;
    public int mapHeight;
    public byte[][][] cellData;
    int cursorX = 0;
    int eventCount = 0;
    int candidateSceneId;
    int[] dialogCounts;
    int[] heroStats;
    int[][] cellGrid = new int[10][];
    int[][] frames;
    int[][] equipment;
    boolean frozen = false;
    boolean autoPlay = false;
    int dragX = 0;
    int dragY = 0;
    int bagCursor = 0;
    int gridCols = 3;
    int gridRows = 4;
    int gold = 0;
    int[][] activeLayout;
    int[][] altLayout;
    int[][] deferredQueue = new int[0][];
    TextBox dialog;
    int[][] fighters;
    int[][][] cutsceneData;
    String[] chapterNames;
    int[] chapterStart;
    Vector[] floatTexts;
    int animOffset;
    int dialogOffsetY;
    int animStart;
    int animEnd;
    int animIndex;
    int[][] currentScript;
    int[][][] scripts;
    int dialogKind = 0;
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
                        // The current state is kept in battleY so that leaving the cheat screen
                        // returns to it.
                        this.battleY = this.screenState;
                        // 16711680 is 0xFF0000. It lies outside the 0x20000 group, so the menu
                        // handler below never sees it.
                        this.screenState = 16711680;
                        return;
                    }
                } else {
                    this.cheatIndex = 0;
                }
            }

            // Menu screens share the 0x20000 state range.
            if ((this.screenState & -65536) == 131072) {
                // The key code in minY (-7) leaves the current screen throughout this method, and
                // the key code in minX (-6) counts as FIRE.
                if (keyCode == this.minY) {
                    switch (this.screenState) {
                        case 131584:
                            this.screenState = 786432;
                            return;
                        case 131840:
                            this.screenState = 262144;
                            return;
                        case 132352:
                            this.dialogType = -1;
                            this.screenState = 786432;
                            return;
                        case 132608:
                            this.screenState = 262144;
                            return;
                        case 132864:
                            this.screenState = 262144;
                            return;
                        case 133120:
                            this.showMenu(this.battleX, 0);
                            // Selection returns to the entry that opened 133120: 3 on 131328, 6 on
                            // 131584.
                            this.selectedIndex = this.battleX == 131328 ? 3 : 6;
                            return;
                        default:
                            break;
                    }
                }

                switch (keyCode == this.minX ? FIRE : this.getGameAction(keyCode)) {
                    case UP:
                        this.prevItem();
                        return;
                    case DOWN:
                        this.nextItem();
                        return;
                    case FIRE:
                        switch (this.screenState) {
                            case 131328:
                                switch (this.selectedIndex) {
                                    case 0:
                                        this.initGame();
                                        return;
                                    case 1:
                                        this.loadSaveSlots();
                                        this.menuCount = 6;
                                        this.selectedIndex = 0;
                                        this.screenState = 2097152;
                                        return;
                                    case 2:
                                        this.snapshotState();
                                        return;
                                    case 3:
                                        // battleX remembers which menu opened 133120, so leaving
                                        // it goes back to the right one.
                                        this.battleX = this.screenState;
                                        this.showMenu(133120, 0);
                                        this.selectedIndex = 1;
                                        return;
                                    case 4:
                                        this.showNotice(0, 3);
                                        return;
                                    case 5:
                                        this.stopMusic();
                                        ((MIDlet) Game.instance).notifyDestroyed();
                                        return;
                                    default:
                                        return;
                                }
                            case 131584:
                                switch (this.selectedIndex) {
                                    case 1:
                                        this.loadSaveSlots();
                                        this.menuCount = 5;
                                        this.screenState = 1048576;
                                        return;
                                    case 2:
                                        // This centers the map view on the player. With a screen
                                        // width of 176, playerPos[0] of 10 and cellWidth of 5,
                                        // mapX is 88 - 50 = 38.
                                        this.mapX = this.screenWidth / 2 - this.playerPos[0] * this.cellWidth;
                                        this.mapY = this.screenHeight / 2 - this.playerPos[1] * this.cellHeight;
                                        this.screenState = 589824;
                                        return;
                                    case 3:
                                        this.selectedIndex = 0;
                                        this.menuCount = 6;
                                        this.screenState = 393216;
                                        return;
                                    case 4:
                                        this.activeLayout = this.altLayout;
                                        this.dialogType = 8;
                                        this.bagCursor = 0;
                                        this.dragY = 0;
                                        this.screenState = 262144;
                                        return;
                                    case 5:
                                        this.snapshotState();
                                        return;
                                    case 6:
                                        this.battleX = this.screenState;
                                        this.showMenu(133120, 0);
                                        this.selectedIndex = 1;
                                        return;
                                    case 7:
                                        this.selectedIndex = 0;
                                        this.showMenu(131328, 0);
                                        this.playMusic(0, -1, false);
                                        return;
                                    case 8:
                                        this.stopMusic();
                                        ((MIDlet) Game.instance).notifyDestroyed();
                                        return;
                                    default:
                                        this.screenState = 786432;
                                        return;
                                }
                            case 131840:
                                switch (this.selectedIndex) {
                                    case 0:
                                        this.dialog = new TextBox(this.font, 16, 80, 144, 100);
                                        this.screenState = 459008;
                                        return;
                                    case 1: {
                                        // The first int of a bag entry packs the kind in its low
                                        // byte and the stack count in the bits above it, so one
                                        // unit is 256. Kinds below 10 are consumed, kinds 10 to 19
                                        // go into equipment[kind - 10], and any other kind does
                                        // nothing here.
                                        int kind = this.activeLayout[this.bagCursor][0] & 255;
                                        if (kind < 10) {
                                            String message = null;
                                            boolean used = false;
                                            switch (kind) {
                                                case 0: {
                                                    int amount = this.heroStats[3] / 3;
                                                    if (this.heroStats[2] > amount) {
                                                        amount = this.heroStats[3] - this.heroStats[2];
                                                    }
                                                    this.heroStats[2] += amount;
                                                    message = "生命恢复" + amount + "点!";
                                                    used = true;
                                                    break;
                                                }
                                                case 1: {
                                                    int amount = this.heroStats[3] * 2 / 3;
                                                    if (this.heroStats[2] > amount) {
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
                                                    // frames[0] holds a base and spread pair for each
                                                    // stat. nextInt() % spread lies between -(spread -
                                                    // 1) and spread - 1, so a base of 5 with a spread of
                                                    // 3 gives 3 to 7. A zero spread throws
                                                    // ArithmeticException, the outer catch swallows it,
                                                    // and no message is shown.
                                                    int amount = this.frames[0][stat * 2] + this.random.nextInt() % this.frames[0][stat * 2 + 1];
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
                                                this.activeLayout[this.bagCursor][0] -= 256;
                                                if (this.activeLayout[this.bagCursor][0] < 256) {
                                                    this.removeEvent(this.bagCursor, 0);
                                                }
                                            }

                                            // The result message stays up in state 655360 until
                                            // minY, minX or FIRE returns to the list.
                                            this.dialog = new TextBox(this.font, 30, 98, 116, 16);
                                            this.dialog.start(message, 0, 0, 65280, 3);
                                            this.screenState = 655360;
                                        } else if (kind < 20) {
                                            kind -= 10;
                                            int[] previous = this.equipment[kind];
                                            // Equipping swaps the item in the slot with the item
                                            // in the bag. Stats are then recomputed from the new
                                            // equipment.
                                            this.equipment[kind] = this.activeLayout[this.bagCursor];
                                            this.activeLayout[this.bagCursor] = previous;
                                            this.computeStats(this.heroStats, this.equipment);
                                            this.screenState = 262144;
                                        }
                                        return;
                                    }
                                    case 2:
                                        this.screenState = 262144;
                                        return;
                                    case 3:
                                        this.removeEvent(this.bagCursor, 0);
                                        this.screenState = 262144;
                                        return;
                                    default:
                                        return;
                                }
                            case 132096:
                                switch (this.dialogType) {
                                    case 5:
                                        this.dialogType = -1;
                                        if (this.selectedIndex == 3) {
                                            this.screenState = 786432;
                                            return;
                                        }

                                        this.animOffset = -33;
                                        this.dialogOffsetY = 16;
                                        // Choices 0 to 2 run script 40 + selectedIndex; choice 3
                                        // only closes the dialog. animIndex is set to -1 before
                                        // every advanceScript call here.
                                        this.currentScript = new int[][]{{40 + this.selectedIndex, 0, 0}};
                                        this.animIndex = -1;
                                        this.advanceScript();
                                        return;
                                    case 9:
                                        this.dialogType = 10;
                                        switch (this.selectedIndex) {
                                            case 0:
                                                this.addGold(1000);
                                                this.setFlag(0, 8, true);
                                                this.animOffset = 0;
                                                this.dialogOffsetY = 0;
                                                this.animStart = -37;
                                                this.animEnd = 17;
                                                this.currentScript = this.scripts[11];
                                                this.animIndex = -1;
                                                this.advanceScript();
                                                return;
                                            case 1:
                                                this.setFlag(0, 9, true);
                                                this.animOffset = 0;
                                                this.dialogOffsetY = 0;
                                                this.animStart = -37;
                                                this.animEnd = 17;
                                                this.currentScript = this.scripts[11];
                                                this.animIndex = -1;
                                                this.advanceScript();
                                                return;
                                            case 2:
                                                this.screenState = 786432;
                                                return;
                                            default:
                                                return;
                                        }
                                    case 24: {
                                        this.setFlag(0, 19, true);
                                        this.dialogType = 25;
                                        this.animOffset = -35;
                                        this.dialogOffsetY = 31;
                                        int scriptId = 152;
                                        // Payment happens only for choice 0 with at least 1000
                                        // gold. Otherwise script 152 runs and flag 20 stays unset.
                                        if (this.selectedIndex == 0 && this.gold >= 1000) {
                                            this.addGold(-1000);
                                            scriptId = 151;
                                            this.setFlag(0, 20, true);
                                        }

                                        this.currentScript = new int[][]{{scriptId, 0, 0}};
                                        this.animIndex = -1;
                                        this.advanceScript();
                                        return;
                                    }
                                    case 32:
                                        this.dialogType = -1;
                                        if (this.gold >= 100 && this.selectedIndex == 0) {
                                            this.addGold(-100);
                                            // The teleport target depends on whether
                                            // cellGrid[0][1] is above 22.
                                            if (this.cellGrid[0][1] > 22) {
                                                this.setSprite(0, 20, 15, 0, 0, 1);
                                            } else {
                                                this.setSprite(0, 24, 31, 0, 0, 1);
                                            }

                                            this.setPosition(this.cellGrid[0], 0);
                                        }

                                        this.screenState = 786432;
                                        return;
                                    case 92:
                                    case 93:
                                        switch (this.selectedIndex) {
                                            case 0:
                                                this.dialogTimer = 99;
                                                this.cursorX = -1;
                                                // dialogType 92 and 93 load different stage values:
                                                // 77 or 89, 2 or 7, and 16 or 51.
                                                this.eventCount = this.dialogType == 92 ? 77 : 89;
                                                this.chapter = this.eventCount;
                                                this.allyCount = 0;
                                                this.candidateSceneId = -1;
                                                this.dialogCounts[0] = this.dialogType == 92 ? 2 : 7;
                                                this.dialogCounts[1] = this.dialogType == 92 ? 16 : 51;
                                                this.dialogType = -1;
                                                this.loadStage(0);
                                                return;
                                            case 1:
                                                this.dialogType = -1;
                                                this.screenState = 786432;
                                                return;
                                            default:
                                                return;
                                        }
                                    default:
                                        return;
                                }
                            case 132352:
                                switch (this.selectedIndex) {
                                    case 0:
                                        if (this.dialogType == 7) {
                                            // In this packing, 25344 is 99 << 8, so this offers
                                            // kinds 0, 1 and 2 with a count of 99 each.
                                            this.activeLayout = new int[][]{{25344}, {25345}, {25346}};
                                        } else {
                                            this.activeLayout = this.deferredQueue;
                                        }

                                        this.bagCursor = 0;
                                        this.dragY = 0;
                                        this.screenState = 262144;
                                        return;
                                    case 1:
                                        this.activeLayout = this.altLayout;
                                        this.bagCursor = 0;
                                        this.dragY = 0;
                                        this.screenState = 262144;
                                        return;
                                    case 2:
                                        // dialogType 6 uses offsets -34 and 25; every other type
                                        // uses -32 and 26. The same pair appears where 262144 is
                                        // left with minY.
                                        this.animOffset = this.dialogType == 6 ? -34 : -32;
                                        this.dialogOffsetY = this.dialogType == 6 ? 25 : 26;
                                        this.dialogType = -1;
                                        this.currentScript = new int[][]{{58, 0, 0}};
                                        this.animIndex = -1;
                                        this.advanceScript();
                                        return;
                                    default:
                                        return;
                                }
                            case 132608:
                                switch (this.selectedIndex) {
                                    case 0:
                                        this.dialog = new TextBox(this.font, 16, 80, 144, 100);
                                        this.screenState = 459008;
                                        return;
                                    case 1: {
                                        // When activeLayout is altLayout the player is selling,
                                        // and the offer is a tenth of calcPrice (integer
                                        // division). Otherwise the player pays the full price.
                                        int price = this.calcPrice(this.activeLayout[this.bagCursor]) / (this.activeLayout == this.altLayout ? 10 : 1);
                                        // Only buying checks gold, and only for a single unit.
                                        // Selling never looks at gold.
                                        if (this.activeLayout != this.altLayout && this.gold < price) {
                                            this.dialog = new TextBox(this.font, 30, 98, 116, 16);
                                            this.dialog.start("凑够" + price + "块钱再来!", 0, 0, 65280, 3);
                                            this.screenState = 655360;
                                            return;
                                        }

                                        if ((this.activeLayout[this.bagCursor][0] & 255) < 10) {
                                            int count = this.activeLayout[this.bagCursor][0] >> 8;
                                            if (this.activeLayout != this.altLayout) {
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
                                            // is always last. The handler for 132864 tells it
                                            // apart by that position.
                                            this.menuItems = new String[lastOption + 2];
                                            int[] amounts = new int[]{1, 5, 10};

                                            for (int option = 0; option <= lastOption; ++option) {
                                                this.menuItems[option] = price * amounts[option] + (this.activeLayout == this.altLayout ? "块卖" : "块买") + amounts[option] + "份!";
                                            }
                                        } else {
                                            this.menuItems = new String[2];
                                            this.menuItems[0] = price + (this.activeLayout == this.altLayout ? "块卖" : "块买") + "了!";
                                        }

                                        this.menuItems[this.menuItems.length - 1] = "没有兴趣!";
                                        this.showMenu(132864, 0);
                                        return;
                                    }
                                    case 2:
                                        this.screenState = 262144;
                                        return;
                                    default:
                                        return;
                                }
                            case 132864: {
                                // The last menu entry is always the decline entry built earlier.
                                if (this.selectedIndex == this.menuItems.length - 1) {
                                    this.screenState = 262144;
                                    return;
                                }

                                int kind = this.activeLayout[this.bagCursor][0] & 255;
                                int[] amounts = new int[]{1, 5, 10};
                                // The total is charged at full calcPrice times the chosen amount.
                                // A sale credits a tenth of that total.
                                int total = this.calcPrice(this.activeLayout[this.bagCursor]) * amounts[this.selectedIndex];
                                if (this.activeLayout == this.altLayout) {
                                    this.addGold(total / 10);
                                    if (kind < 10) {
                                        this.activeLayout[this.bagCursor][0] -= amounts[this.selectedIndex] << 8;
                                        if (this.activeLayout[this.bagCursor][0] < 256) {
                                            this.removeEvent(this.bagCursor, 0);
                                        }
                                        return;
                                    }
                                    this.removeEvent(this.bagCursor, 0);
                                    return;
                                }

                                this.addGold(-total);
                                if (kind < 10) {
                                    // Buying a stackable kind adds a new bag entry holding the
                                    // bought amount, then takes the same amount from the shop
                                    // entry.
                                    this.addEvent(new int[]{(this.activeLayout[this.bagCursor][0] & 255) | amounts[this.selectedIndex] << 8}, 0);
                                    this.activeLayout[this.bagCursor][0] -= amounts[this.selectedIndex] << 8;
                                    if (this.activeLayout[this.bagCursor][0] < 256) {
                                        this.removeEvent(this.bagCursor, 2);
                                    }
                                } else {
                                    this.addEvent(this.activeLayout[this.bagCursor], 0);
                                    this.removeEvent(this.bagCursor, 1);
                                    // activeLayout is read again from deferredQueue after the
                                    // removal, so it refers to the field's current array.
                                    this.activeLayout = this.deferredQueue;
                                }

                                this.screenState = 262144;
                                return;
                            }
                            case 133120: {
                                String string = "";
                                switch (this.selectedIndex) {
                                    case 0:
                                        this.showMenu(this.battleX, 0);
                                        this.selectedIndex = this.battleX == 131328 ? 3 : 5;
                                        return;
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                        // Selection 5 opens notice 6; selections 1 to 4 open the
                                        // notice with the same number. Only notice 4 gets a second
                                        // argument of 4.
                                        this.showNotice(this.selectedIndex == 5 ? 6 : this.selectedIndex, this.selectedIndex == 4 ? 4 : 3);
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
                case 65536:
                    // Any key here restarts the animation from frame 0 and moves on to 65537.
                    this.animFrame = 0;
                    this.screenState = 65537;
                    break;
                case 262144:
                    if (keyCode == this.minY) {
                        // Type 8 is the bag opened from menu entry 4 of 131584, so leaving
                        // reselects that entry. Other types leave through script 58.
                        if (this.dialogType == 8) {
                            this.selectedIndex = 4;
                            this.showMenu(131584, 0);
                        } else {
                            this.animOffset = this.dialogType == 6 ? -34 : -32;
                            this.dialogOffsetY = this.dialogType == 6 ? 25 : 26;
                            this.dialogType = -1;
                            this.currentScript = new int[][]{{58, 0, 0}};
                            this.animIndex = -1;
                            this.advanceScript();
                        }
                        return;
                    }

                    switch (keyCode == this.minX ? FIRE : this.getGameAction(keyCode)) {
                        case UP:
                            // bagCursor is an absolute index into activeLayout. dragY is the index
                            // of the first visible slot and only ever moves by gridCols. The
                            // window is gridCols * gridRows slots (12 with the defaults).
                            if (this.bagCursor >= this.gridCols) {
                                this.bagCursor -= this.gridCols;
                                if (this.bagCursor < this.dragY) {
                                    this.dragY -= this.gridCols;
                                }
                            }
                            break;
                        case LEFT:
                            if (this.bagCursor > 0) {
                                this.bagCursor--;
                                if (this.bagCursor < this.dragY) {
                                    this.dragY -= this.gridCols;
                                }
                            }
                            break;
                        case RIGHT:
                            // Inside the window the cursor may step past the end of activeLayout.
                            // FIRE below only acts on slots that exist.
                            if (this.bagCursor - this.dragY < this.gridCols * this.gridRows - 1) {
                                this.bagCursor++;
                                break;
                            }
                            if (this.activeLayout != null && this.bagCursor < this.activeLayout.length - 1) {
                                this.bagCursor++;
                                this.dragY += this.gridCols;
                            }
                            break;
                        case DOWN:
                            if ((this.bagCursor - this.dragY) / this.gridCols < this.gridRows - 1) {
                                this.bagCursor += this.gridCols;
                                break;
                            }
                            // This scrolls only if another row exists, where the row count is the
                            // length rounded up to whole rows. For example, length 14 gives 5
                            // rows, so from cursor 9 (9 + 3) / 3 = 4 < 5 and the view scrolls to
                            // cursor 12 with dragY 3.
                            if (this.activeLayout != null && (this.activeLayout.length + this.gridCols - 1) / this.gridCols > (this.bagCursor + this.gridCols) / this.gridCols) {
                                this.bagCursor += this.gridCols;
                                this.dragY += this.gridCols;
                            }
                            break;
                        case FIRE:
                            if (this.activeLayout != null && this.bagCursor < this.activeLayout.length) {
                                this.selectedIndex = 0;
                                // Type 8 opens the bag action menu 131840; any other type opens
                                // the shop action menu 132608.
                                this.showMenu(this.dialogType == 8 ? 131840 : 132608, 0);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 327680: {
                    int action = keyCode == this.minX ? FIRE : this.getGameAction(keyCode);
                    // Every key in this state is recorded at historyIndex before any check. The
                    // index moves on only after an accepted command, or in fighter states 30, 31,
                    // 35 and 37.
                    this.historyBuffer[this.historyIndex] = action;
                    // fighters[3][7] decides how keys are read. At 0, historyIndex 0 takes the
                    // first command and historyIndex 1 takes the second. The listed values only
                    // record keys.
                    switch (this.fighters[3][7]) {
                        case 0:
                            switch (this.historyIndex) {
                                case 0:
                                    switch (action) {
                                        case UP:
                                            // Each direction is gated by its own chapterStart
                                            // slot: UP 0, LEFT 1, FIRE 2, RIGHT 3, DOWN 4. A
                                            // nonzero slot ignores the key.
                                            if (this.chapterStart[0] != 0) {
                                                return;
                                            }

                                            this.allyPresent = true;
                                            this.chapterNames[0] = "中";
                                            this.chapterNames[1] = "左";
                                            this.chapterNames[2] = "施法";
                                            this.chapterNames[3] = "右";
                                            this.setFlags(new int[]{0, 0, (this.cutsceneData[3][1][3] & 16777215) == 0 ? 32 : 0, 0, 32}, true);
                                            ++this.historyIndex;
                                            break;
                                        case LEFT:
                                            if (this.chapterStart[1] != 0) {
                                                return;
                                            }

                                            // When applyEffect refuses, the fighter does not
                                            // change, but the key stays recorded in
                                            // historyBuffer[0].
                                            if (!this.applyEffect(3, -100, 4)) {
                                                return;
                                            }

                                            this.fighters[3][7] = 33;
                                            this.fighters[3][6] = 10;
                                            this.fighters[3][12] = 5;
                                            this.setFlags(new int[]{32, 32, 32, 32, 32}, true);
                                            break;
                                        case RIGHT:
                                            if (this.chapterStart[3] != 0) {
                                                return;
                                            }

                                            if (!this.applyEffect(3, -100, 4)) {
                                                return;
                                            }

                                            this.fighters[3][7] = 33;
                                            this.fighters[3][6] = 10;
                                            this.fighters[3][12] = 6;
                                            this.setFlags(new int[]{32, 32, 32, 32, 32}, true);
                                            break;
                                        case DOWN:
                                            if (this.chapterStart[4] != 0) {
                                                return;
                                            }

                                            if (!this.applyEffect(3, -50, 4)) {
                                                return;
                                            }

                                            this.fighters[3][7] = 34;
                                            this.fighters[3][6] = 10;
                                            this.fighters[3][12] = 4;
                                            this.fighters[3][1] = 0;
                                            this.setFlags(new int[]{32, 32, 32, 32, 32}, true);
                                            break;
                                        case FIRE:
                                            if (this.chapterStart[2] != 0) {
                                                return;
                                            }

                                            this.menuCount = 3;
                                            this.selectedIndex = 0;
                                            this.activeLayout = this.altLayout;
                                            this.screenState = 327936;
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
                                            // resetBattle instead of leaving the first step half
                                            // done.
                                            if (this.chapterStart[0] == 0 && this.applyEffect(3, -this.fighters[3][14], 21)) {
                                                this.fighters[3][7] = 30;
                                                this.fighters[3][12] = 1;
                                                this.fighters[3][6] = 5;
                                                this.chapterNames[2] = "剑招";
                                                this.chapterStart[2] = 0;
                                                this.score = 2;
                                                ++this.historyIndex;
                                                break;
                                            }
                                            this.resetBattle();
                                            return;
                                        case LEFT:
                                            if (this.chapterStart[1] == 0 && this.applyEffect(3, -this.fighters[3][14], 21)) {
                                                this.fighters[3][7] = 30;
                                                this.fighters[3][12] = 2;
                                                this.fighters[3][6] = 5;
                                                this.chapterNames[2] = "剑招";
                                                this.chapterStart[2] = 0;
                                                this.score = 2;
                                                ++this.historyIndex;
                                                break;
                                            }
                                            this.resetBattle();
                                            return;
                                        case RIGHT:
                                            if (this.chapterStart[3] == 0 && this.applyEffect(3, -this.fighters[3][14], 21)) {
                                                this.fighters[3][7] = 30;
                                                this.fighters[3][12] = 0;
                                                this.fighters[3][6] = 5;
                                                this.chapterNames[2] = "剑招";
                                                this.chapterStart[2] = 0;
                                                this.score = 2;
                                                ++this.historyIndex;
                                                break;
                                            }
                                            this.resetBattle();
                                            return;
                                        case FIRE:
                                            if (this.chapterStart[2] == 0 && this.applyEffect(3, -50, 25)) {
                                                this.fighters[3][7] = 35;
                                                this.fighters[3][12] = 3;
                                                this.fighters[3][6] = 5;
                                                this.fighters[3][1] = 0;
                                                this.fighters[3][9] |= 4;
                                                this.setFlags(new int[]{32, 32, 0, 32, 32, 32}, true);
                                                this.score = 2;
                                                ++this.historyIndex;
                                                break;
                                            }
                                            this.resetBattle();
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
                            if (this.historyIndex < this.historySize - 1) {
                                ++this.historyIndex;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 327936:
                    if (keyCode == this.minY) {
                        this.screenState = 327680;
                        return;
                    }

                    switch (keyCode == this.minX ? FIRE : this.getGameAction(keyCode)) {
                        case LEFT:
                            this.prevItem();
                            break;
                        case RIGHT:
                            this.nextItem();
                            break;
                        case FIRE:
                            // This guards against a selection past the end of the item list.
                            if (this.activeLayout != null && this.selectedIndex < this.activeLayout.length) {
                                int kind = this.activeLayout[this.selectedIndex][0] & 255;
                                if (kind < 10) {
                                    boolean used = false;
                                    switch (kind) {
                                        case 0: {
                                            int amount = this.heroStats[3] / 3;
                                            if (this.heroStats[2] > amount) {
                                                amount = this.heroStats[3] - this.heroStats[2];
                                            }
                                            this.heroStats[2] += amount;
                                            this.floatTexts[3].addElement(new int[]{amount, 0, 1});
                                            used = true;
                                            break;
                                        }
                                        case 1: {
                                            int amount = this.heroStats[3] * 2 / 3;
                                            if (this.heroStats[2] > amount) {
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
                                        this.activeLayout[this.selectedIndex][0] -= 256;
                                        if (this.activeLayout[this.selectedIndex][0] < 256) {
                                            this.removeEvent(this.selectedIndex, 0);
                                        }
                                    }

                                    // Only kinds below 10 close the picker. Selecting any other
                                    // kind leaves it open.
                                    this.screenState = 327680;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 393216:
                    if (keyCode == this.minY) {
                        this.showMenu(131584, 0);
                        this.selectedIndex = 3;
                        return;
                    }

                    switch (keyCode == this.minX ? FIRE : this.getGameAction(keyCode)) {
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
                            this.screenState = 458752;
                            break;
                        default:
                            break;
                    }
                    break;
                case 458752:
                case 459008:
                    if (keyCode == this.minY) {
                        if (this.screenState == 458752) {
                            this.screenState = 393216;
                        } else {
                            // This returns to the action menu that opened the text box, using the
                            // same dialogType rule as the bag's FIRE.
                            this.showMenu(this.dialogType == 8 ? 131840 : 132608, 0);
                        }
                        return;
                    }
                    break;
                case 524288:
                    if (keyCode == this.minY) {
                        this.advanceEvent(0);
                        return;
                    }
                    break;
                case 589824:
                    if (keyCode == this.minY) {
                        this.showMenu(131584, 0);
                        return;
                    }

                    switch (keyCode == this.minX ? FIRE : this.getGameAction(keyCode)) {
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
                case 655360:
                    // Only minY, minX or FIRE closes the message; other keys are ignored.
                    if (keyCode != this.minY && keyCode != this.minX && this.getGameAction(keyCode) != FIRE) {
                        break;
                    }

                    this.screenState = 262144;
                    return;
                case 720896:
                    if (keyCode == this.minY) {
                        this.showMenu(131328, 0);
                        this.playMusic(0, -1, false);
                        this.selectedIndex = 0;
                        return;
                    }
                    break;
                case 786432:
                    if (keyCode == this.minY) {
                        this.showMenu(131584, 0);
                        return;
                    }

                    // dragX keeps the last direction even during autoPlay, but a move is only
                    // attempted when autoPlay is off.
                    this.dragX = keyCode == this.minX ? FIRE : this.getGameAction(keyCode);
                    if (!this.autoPlay) {
                        this.tryMove(this.dragX, 0);
                    }
                    return;
                case 852224:
                    if (keyCode == this.minY) {
                        this.advanceScript();
                        return;
                    }

                    switch (keyCode == this.minX ? FIRE : this.getGameAction(keyCode)) {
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
                case 917504:
                    if (keyCode != this.minY && keyCode != this.minX && this.getGameAction(keyCode) != FIRE) {
                        break;
                    }

                    this.screenState = 786432;
                    return;
                case 983040: {
                    if (keyCode == this.minY) {
                        // Leaving without confirming puts back the settings from optionsBackup and
                        // applies them before returning.
                        this.settings = this.optionsBackup;
                        this.applyDisplayConfig();
                        this.showMenu(this.battleX, 0);
                        // Selection returns to the entry that calls snapshotState: 2 on 131328, 5
                        // on 131584.
                        this.selectedIndex = this.battleX == 131328 ? 2 : 5;
                        break;
                    }

                    int action = keyCode == this.minX ? FIRE : this.getGameAction(keyCode);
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
                            // When the options were opened from 131584, the player's position is
                            // refreshed after the new settings are applied.
                            if (this.battleX == 131584) {
                                this.setPosition(this.cellGrid[0], 0);
                            }

                            this.showMenu(this.battleX, 0);
                            this.selectedIndex = this.battleX == 131328 ? 2 : 5;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 1048576:
                case 2097152:
                    if (keyCode == this.minY) {
                        // Leaving saving (1048576) returns to 131584 and leaving loading (2097152)
                        // returns to 131328. Entry 1 opened both.
                        this.showMenu(this.screenState == 1048576 ? 131584 : 131328, 0);
                        this.selectedIndex = 1;
                        return;
                    }

                    switch (keyCode == this.minX ? FIRE : this.getGameAction(keyCode)) {
                        case UP:
                            this.prevItem();
                            break;
                        case DOWN:
                            this.nextItem();
                            break;
                        case FIRE:
                            if (this.screenState == 1048576) {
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
                case 10027008: {
                    int action;
                    if (keyCode == this.minY) {
                        // minY is mapped to RIGHT, which is how a notice is closed.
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
                            // dialogKind picks where the notice returns to. Kind 0 was opened from
                            // 131328, and kinds 1 to 4 and 6 from 133120. Any other kind stays on
                            // the notice.
                            switch (this.dialogKind) {
                                case 0:
                                    this.showMenu(131328, 0);
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 6:
                                    this.showMenu(133120, 0);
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
                case 16711680:
                    if (keyCode == this.minY) {
                        this.cheatIndex = 0;
                        this.screenState = this.battleY;
                        return;
                    }

                    // Key codes 48 to 57 are the characters '0' to '9'. Only digits are appended.
                    if (keyCode >= 48 && keyCode <= 57) {
                        this.cheatText = this.cheatText + (keyCode - 48);
                        return;
                    }

                    switch (keyCode == this.minX ? FIRE : this.getGameAction(keyCode)) {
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
                                            this.flagBits = 0;
                                        } else if (bit == 99) {
                                            // A bit of 0 clears every flag and 99 sets bits 0 to
                                            // 19 (1048575 is 0xFFFFF), so bit 0 can never be
                                            // toggled on its own. Java masks an int shift distance
                                            // to five bits, so bit 33 toggles bit 1.
                                            this.flagBits = 1048575;
                                        } else if ((this.flagBits & 1 << bit) != 0) {
                                            this.flagBits &= ~(1 << bit);
                                        } else {
                                            this.flagBits |= 1 << bit;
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
                                        this.dialogTimer = 99;
                                        // cursorX keeps the stage being left, taken from allyCount
                                        // when it is set and from chapter otherwise.
                                        this.cursorX = this.allyCount == 0 ? this.chapter : this.allyCount;
                                        this.eventCount = Integer.parseInt(this.cheatText.substring(2));
                                        this.chapter = this.eventCount;
                                        this.allyCount = 0;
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
     * A cell is walkable only if it lies inside the map, handleKeyInput reports nothing for it,
     * and its first byte passes the bit tests below.
     */
    boolean isWalkable(int x, int y, int z) {
        // Bounds are checked before cellData is indexed, so positions off the map return false
        // instead of throwing. cellData is indexed as [y][x].
        if (x < this.mapWidth && y < this.mapHeight && x >= 0 && y >= 0) {
            int i = this.cellData[y][x][0] & 112;
            // A z of 0 checks handleKeyInput with mask 112 (0x70); any other z uses 32 (0x20)
            // only.
            if (this.handleKeyInput(x, y, z, z == 0 ? 112 : 32) != 0) {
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
}
