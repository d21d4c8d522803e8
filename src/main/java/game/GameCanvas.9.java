package game;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements TickListener, Runnable {
    /**
     * File size in bytes of each resource type, used to size its data block.
     */
    int[] resourceSizes = {0, 0, 0, 76827, 51488, 12802, 10939, 0, 0, 0, 48889};
    String[] itemNames = {"红宝石", "还魂草", "铁矿", "天枢", "天璇", "天玑", "天权",
                          "玉衡", "开阳", "瑶光"};
    /**
     * [0] record marker matching saveMarker, [1] music on when at least 1, [2] volume step.
     */
    byte[] settings = {10, 1, 16, 0};
    byte saveMarker = 10;
    boolean soundEnabled = true;
    String resourcePath = "/tgcs";
    public static final int RED_COLOR = 0xff0000;
    byte[] optionsBackup;
    int screenState = 0;
    int battleX;
    /**
     * Maps script command 0..3 to a tryMove direction.
     */
    int[] laneDirs = {5, 1, 2, 6};
    int menuCount;
    int selectedIndex;
    public int chapter;
    public int allyCount;
    int dialogTimer;
    int flagBits;
    int cursorX = 0;
    int cursorY = 0;
    int candidateSceneId;
    int[] itemSlots;
    int[] dialogCounts;
    int[] heroStats;
    int[][] cellGrid = new int[10][];
    int[][] equipment;
    boolean autoPlay = false;
    int gold = 0;
    int[][] activeLayout;
    int[][] altLayout;
    int[][] deferredQueue = new int[0][];
    int[] damageList;
    int[] buffList;
    int[] costList;
    int[][] itemData;
    String[] armorNames = {"头盔", "剑", "铠甲", "披风", "手套", "靴"};
    int[][] groupSizes = {{578, 579}, {580, 581, 582}, {583, 584, 585, 586, 587}, {588, 589, 590, 591, 592, 593, 594, 595}, {596, 597, 598, 599, 600, 601}};
    int animOffset;
    int dialogOffsetY;
    int animStart;
    int animEnd;
    int animIndex;
    int[][] currentScript;
    int[][][] scripts;
    Player player;
    int currentTrack = -1;
    boolean paused = false;
    Hashtable messages;
    byte[][] dataBlocks;
    int[][][] blockIndex;
    int trackCount = 20;
    int cameraX;
    int cameraY;
    int[][] scriptCommands = {{0, 0, 0, 0, 0, 0, 1}};
    int dialogType = 0;
    /**
     * [group][byte], seven flags per byte: group 0 story, 1 rewards taken, 2 items obtained.
     */
    byte[][] flagBits2;
    int[] damageSteps = {10, 15, 100, 10000};
    boolean hardMode = false;
    String[][] saveSlots;
    boolean active = true;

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
    void loadMidi(int type, boolean inGame) {
        try {
            if (dataBlocks == null) {
                // Tables are allocated once with trackCount slots, so every resource type must be
                // below trackCount.
                dataBlocks = new byte[trackCount][];
                blockIndex = new int[trackCount][][];
            }
            InputStream is = getClass().getResourceAsStream(resourcePath + "/" + type);
            DataInputStream dis = new DataInputStream(is);
            int index = inGame ? (int) dis.readShort() : dis.readInt();
            blockIndex[type] = new int[index][2];
            if (type != 4) {
                for (int i = 0; i < index; i++) {
                    blockIndex[type][i][0] = dis.readInt();
                    blockIndex[type][i][1] = inGame ? (int) dis.readShort() : dis.readInt();
                }
                // The data size is the file size minus the header. In game format each entry takes
                // 4 + 2 bytes after a 2-byte count, so 10 entries leave resourceSizes[type] - 62.
                // Otherwise entries take 8 bytes after a 4-byte count, leaving resourceSizes[type]
                // - 84.
                dataBlocks[type] = new byte[resourceSizes[type] - (inGame ? index * 6 + 2 : index * 8 + 4)];
                dis.read(dataBlocks[type]);
            } else {
                // 资源4为以0结尾的字符串串联
                int v = resourceSizes[4] - 2;
                dataBlocks[type] = new byte[v];
                dis.read(dataBlocks[type]);
                int si = 0;
                int cur = 0;
                for (int i = 0; i < v && si < index; i++) {
                    if (dataBlocks[type][i] == 0) {
                        blockIndex[type][si][0] = cur;
                        blockIndex[type][si][1] = i - cur;
                        cur = i + 1;
                        si++;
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
        int siz = dis.readInt();
        int[] ret = new int[siz * 2];
        for (int i = 0; i < siz * 2; i += 2) {
            ret[i] = dis.readInt();
            ret[i + 1] = dis.readInt();
        }
        return ret;
    }

    void runScene() {
        if (cameraY >= scriptCommands[cameraX].length) {
            autoPlay = false;
            // Rounds down to a multiple of ten, for example 47 becomes 40.
            cellGrid[0][5] = cellGrid[0][5] / 10 * 10;
            cellGrid[0][6] = 0;
            switch (cameraX) {
                case 0:
                    // Setting flag 0 stops event 0 from replaying this scene.
                    setFlag(0, 0, true);
                    animOffset = 0;
                    dialogOffsetY = 0;
                    currentScript = scripts[0];
                    animStart = -42;
                    animEnd = 14;
                    animIndex = -1;
                    advanceScript();
                    break;
            }
        } else if (tryMove(laneDirs[scriptCommands[cameraX][cameraY]], 0)) {
            cameraY++;
        }
    }

    /** 事件处理 */
    boolean handleEvent(int id) {
        switch (id) {
            case -1:
                switch (encodeId(chapter, dialogTimer, 0)) {
                    case 880000:
                        if (!hasFlag(0, 44)) {
                            setFlag(0, 44, true);
                            animOffset = 0;
                            dialogOffsetY = 0;
                            currentScript = scripts[69];
                            animIndex = -1;
                            advanceScript();
                            return true;
                        }
                        return false;
                    default:
                        return false;
                }
            case 0:
                // Scene 0 starts only until runScene sets flag (0, 0) at its end.
                if (!hasFlag(0, 0)) {
                    cameraX = 0;
                    cameraY = 0;
                    screenState = 786688;
                    runScene();
                    return true;
                }
                break;
            case 3:
                if (hasFlag(0, 2) && !hasFlag(0, 3)) {
                    addObjectRef(6, 9, 36);
                    dialogType = 3;
                    animOffset = -37;
                    dialogOffsetY = 17;
                    currentScript = scripts[4];
                    animStart = 0;
                    animEnd = 0;
                    animIndex = -1;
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
                    dialogOffsetY = 18;
                    currentScript = scripts[6];
                    animStart = 0;
                    animEnd = 0;
                } else if (!hasFlag(0, 7)) {
                    animOffset = -37;
                    dialogOffsetY = 18;
                    currentScript = new int[][]{{31, 0, 0}};
                } else if (hasFlag(0, 7) && !hasFlag(0, 5)) {
                    setFlag(0, 5, true);
                    removeObjectRef(6, 37, 4);
                    animOffset = 0;
                    dialogOffsetY = 0;
                    currentScript = scripts[7];
                    animStart = -37;
                    animEnd = 17;
                } else {
                    animOffset = -37;
                    dialogOffsetY = 17;
                    currentScript = new int[][]{{36, 0, 0}};
                }
                animIndex = -1;
                advanceScript();
                break;
            case 21:

                if (hasFlag(0, 16) && !hasFlag(0, 17)) {
                    setFlag(0, 17, true);
                    dialogType = id;
                    addObjectRef(35, 5, 34);
                    animOffset = -35;
                    dialogOffsetY = 31;
                    currentScript = scripts[22];
                    animStart = 0;
                    animEnd = 0;
                    animIndex = -1;
                    advanceScript();
                    return true;
                }
                break;
            case 45:
                addObjectRef(5, 30, 34);
                dialogType = 46;
                animOffset = 0;
                dialogOffsetY = 0;
                currentScript = scripts[48];
                animStart = -33;
                animEnd = 40;
                animIndex = -1;
                advanceScript();
                return true;
            case 52:
                addObjectRef(20, 8, 34);
                dialogType = 53;
                animOffset = 0;
                dialogOffsetY = 0;
                animStart = -35;
                animEnd = 38;
                currentScript = scripts[54];
                animIndex = -1;
                advanceScript();
                return true;
            case 60:
                addObjectRef(9, 28, 34);
                dialogType = 61;
                animOffset = 0;
                dialogOffsetY = 0;
                animStart = -35;
                animEnd = 38;
                currentScript = scripts[61];
                animIndex = -1;
                advanceScript();
                return true;
            case 65:
                addObjectRef(6, 40, 35);
                addObjectRef(4, 38, 34);
                dialogType = 66;
                animOffset = -36;
                dialogOffsetY = 39;
                animStart = 0;
                animEnd = 0;
                currentScript = scripts[66];
                animIndex = -1;
                advanceScript();
                return true;
            case 71:
                addObjectRef(6, 28, 34);
                dialogType = 72;
                animOffset = -35;
                dialogOffsetY = 46;
                animStart = 0;
                animEnd = 0;
                currentScript = scripts[72];
                animIndex = -1;
                advanceScript();
                return true;
            case 74:
                addObjectRef(29, 7, 35);
                dialogType = 75;
                animOffset = -36;
                dialogOffsetY = 39;
                animStart = 0;
                animEnd = 0;
                currentScript = scripts[75];
                animIndex = -1;
                advanceScript();
                return true;
            case 79:
                addObjectRef(26, 13, 35);
                addObjectRef(25, 11, 34);
                dialogType = 80;
                animOffset = -36;
                dialogOffsetY = 39;
                animStart = 0;
                animEnd = 0;
                currentScript = scripts[79];
                animIndex = -1;
                advanceScript();
                return true;
            case 90:
                addObjectRef(6, 28, 34);
                dialogType = 91;
                animOffset = 0;
                dialogOffsetY = 0;
                animStart = -35;
                animEnd = 46;
                currentScript = scripts[86];
                animIndex = -1;
                advanceScript();
                return true;
        }
        return false;
    }

    /** 每个字节存放7个标志位 */
    boolean hasFlag(int type, int id) {
        // Flags pack seven to a byte, using bits 0 to 6 only, so stored bytes stay within 0..127.
        // Id 44 lives in byte 44 / 7 = 6 at bit 44 % 7 = 2.
        if ((flagBits2[type][id / 7] & (1 << (id % 7))) != 0) {
            return true;
        } else {
            return false;
        }
    }

    void setFlag(int type, int id, boolean b) {
        if (b) {
            flagBits2[type][id / 7] |= 1 << (id % 7);
        } else {
            flagBits2[type][id / 7] &= ~(1 << (id % 7));
        }
    }

    int encodeId(int dialogType, int dialogTimer, int zero) {
        // Packs chapter and timer into one switch key, for example chapter 88 and timer 0 give
        // 880000. Keys stay distinct only while the second and third arguments are below 100.
        return dialogType * 10000 + dialogTimer * 100 + zero;
    }

    /** 获取指定table索引 */
    int findIndex(int i, int j) {
        int[] table = null;
        switch (i) {
            case 4:
                table = buffList;
                break;
            case 9:
                table = damageList;
                break;
            case 5:
                table = costList;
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
        // addEvent works on altLayout through activeLayout.
        activeLayout = altLayout;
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
                    item = itemNames[3 + (idx - 3) / 6] + "之石" + (idx % 6 + 1);
                return "得到“" + item + "”!";
            } else if (type == 9) {
                return "金钱+" + (itemData[start][0] >> 8) + "!";
            } else if (type < 9) {
                String item = readString(574 + type);
                int cut2 = item.indexOf(":");
                // The text before ':' is the item name; a string without ':' throws here.
                return "得到" + item.substring(0, cut2) + "x" + (itemData[start][0] >> 8) + "!";
            } else {
                // Bits 8..10 pick the groupSizes row, bits 11..15 the entry, and type - 10 the
                // armorNames slot.
                int vT = (itemData[start][0] >> 8) & 7;
                String item = readString(groupSizes[vT][(itemData[start][0] >> 11) & 0x1f]);
                int cut2 = item.indexOf(":");
                int val = itemData[start][0] >> 16;
                return "得到" + item.substring(0, cut2) + armorNames[type - 10] + ((val >> 16) == 0 ? "" : ("+" + val)) + "!";
            }
        }
        // null means addEvent refused the reward.
        return null;
    }

    /** 计算物品价格 */
    int calcPrice(int[] item) {
        int type = item[0] & 0xff;
        // Types below 10 take a fixed price from damageSteps by type.
        if (type < 10)
            return damageSteps[type];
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

    void snapshotState() {
        // The copy allows the options screen to restore settings on cancel.
        optionsBackup = new byte[settings.length];
        System.arraycopy(settings, 0, optionsBackup, 0, settings.length);
        selectedIndex = 0;
        menuCount = 3;
        // battleX holds the screen to return to.
        battleX = screenState;
        screenState = 983040;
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
            try {
                RecordStore rs = RecordStore.openRecordStore("tgcs.Options", true);
                byte[] tmp = baos.toByteArray();
                rs.addRecord(tmp, 0, tmp.length);
                rs.closeRecordStore();
            } catch (Exception ex) {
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
            dos.writeInt(allyCount);
            dos.writeLong(System.currentTimeMillis());
            dos.writeByte(hardMode ? 1 : 0);
            dos.writeInt(dialogTimer);
            dos.writeInt(flagBits);
            dos.writeInt(candidateSceneId);
            int len = itemSlots == null ? 0 : itemSlots.length;
            // Counts are written as one byte and read back as a signed byte, so they round-trip
            // only up to 127. A count of 0 or a null array both load back as null.
            dos.writeByte((byte) len);
            for (int i = 0; i < len; i++) {
                dos.writeInt(itemSlots[i]);
            }
            len = dialogCounts == null ? 0 : dialogCounts.length;
            dos.writeByte((byte) len);
            for (int i = 0; i < len; i++) {
                dos.writeInt(dialogCounts[i]);
            }
            len = heroStats == null ? 0 : heroStats.length;
            dos.writeByte((byte) len);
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
            len = altLayout == null ? 0 : altLayout.length;
            dos.writeByte(len);
            for (int i = 0; i < len; i++) {
                int namLen = altLayout[i].length;
                for (int j = 0; j < 4; j++) {
                    // Every row is written as exactly four ints: short rows are padded with 0 and
                    // longer rows are cut.
                    dos.writeInt(j < namLen ? altLayout[i][j] : 0);
                }
            }
            len = deferredQueue == null ? 0 : deferredQueue.length;
            dos.writeByte(len);
            for (int i = 0; i < len; i++) {
                int namLen = deferredQueue[i].length;
                for (int j = 0; j < 4; j++) {
                    dos.writeInt(j < namLen ? deferredQueue[i][j] : 0);
                }
            }
            len = flagBits2 == null ? 0 : flagBits2.length;
            dos.writeByte(len);
            for (int i = 0; i < len; i++) {
                dos.writeByte(flagBits2[i].length);
                dos.write(flagBits2[i]);
            }
            try {
                // The old store is deleted first so the new single record gets id 1, which is the
                // id loadSaveSlots and loadGame read.
                RecordStore.deleteRecordStore("tgcs.p" + index);
            } catch (Exception ex) {
            }
            try {
                RecordStore rs = RecordStore.openRecordStore("tgcs.p" + index, true);
                byte[] tmp = baos.toByteArray();
                rs.addRecord(tmp, 0, tmp.length);
                rs.closeRecordStore();
                return;
            } catch (Exception ex) {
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
                int rc = dis.readInt();
                int rn = dis.readInt();
                long sb = dis.readLong();
                byte mode = dis.readByte();
                int br = dis.readInt();
                String[] s = new String[3];
                // When br is 99 only the first message is shown.
                s[0] = (String) messages.get(Integer.toString(rc)) + (br == 99 ? "" : (String) messages.get(Integer.toString(rn)));
                Calendar c = Calendar.getInstance();
                c.setTime(new Date(sb));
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
            allyCount = dis.readInt();
            // The save timestamp is only used for the slot list and is skipped here.
            dis.readLong();
            hardMode = dis.readByte() == 1;
            dialogTimer = dis.readInt();
            flagBits = dis.readInt();
            candidateSceneId = dis.readInt();
            byte len = dis.readByte();
            if (len > 0) {
                itemSlots = new int[len];
                for (int i = 0; i < len; i++) {
                    itemSlots[i] = dis.readInt();
                }
            } else {
                itemSlots = null;
            }
            len = dis.readByte();
            if (len > 0) {
                dialogCounts = new int[len];
                for (int i = 0; i < len; i++) {
                    dialogCounts[i] = dis.readInt();
                }
            } else {
                dialogCounts = null;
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
                altLayout = new int[len][4];
                for (int i = 0; i < len; i++) {
                    for (int j = 0; j < 4; j++) {
                        altLayout[i][j] = dis.readInt();
                    }
                }
            } else {
                altLayout = null;
            }
            len = dis.readByte();
            if (len > 0) {
                deferredQueue = new int[len][4];
                for (int i = 0; i < len; i++) {
                    for (int j = 0; j < 4; j++) {
                        deferredQueue[i][j] = dis.readInt();
                    }
                }
            } else {
                deferredQueue = null;
            }
            len = dis.readByte();
            flagBits2 = new byte[len][];
            for (int i = 0; i < len; i++) {
                byte namLen = dis.readByte();
                flagBits2[i] = new byte[namLen];
                dis.read(flagBits2[i]);
            }
            // A read failure is swallowed, and fields assigned before it keep their new values.
            cursorX = -1;
            cursorY = allyCount == 0 ? chapter : allyCount;
            dialogType = -1;
            loadStage(0);
        } catch (Exception ex) {
        }
    }
}
