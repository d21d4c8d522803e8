package game;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Timer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameCanvas extends FullCanvas
        implements TickListener, Runnable {
    int rowCount;

    int colCount;

    byte[] settings = {10, 1, 16, 0};

    boolean soundEnabled = true;

    // 常用的图片
    Image[] images;

    // 当前分辨率的参数
    int[] bgOffset;
    int selectedIndex2 = 8;
    int spacing = 6;
    int gap = 16;
    int lineHeight = 18;

    public static Timer timer;

    // 全局的状态控制变量
    int screenState = 0;

    int animFrame = 10;
    public final static int RED_COLOR = 0x00ff0000;

    public int chapter;

    // 动态的关卡配置信息
    int[][] heightMap;
    //各种动画帧
    int[][] frames;

    int[] itemMasks;

    // 音乐控制
    Player player;
    int currentTrack = -1;

    Hashtable messages;

    Image arrowImage;

    byte[][] dataBlocks;

    int[][][] blockIndex;

    Image backBuffer;

    int overlayX;
    int overlayY;

    int counter = 0;

    int[] fadeTable;
    int fadeTarget;
    boolean active = true;

    boolean busy = false;
    boolean phaseDone = true;
    int lastResult = 0;

    // 重新读取游戏设置的情况。
    void applyDisplayConfig() {
        try {
            if (settings[1] != 0 && player == null) {
                playMusic(currentTrack, -1, false);
            } else if (settings[1] == 0 && player != null) {
                stopMusic();
            } else if (player != null) {
                ((VolumeControl) ((Controllable) player).getControl("VolumeControl")).setLevel(settings[2] * 5);
            }
            // Layout 0 keeps a 180x144 back buffer and layout 1 drops it. Other values leave the
            // current layout in place.
            switch (settings[3]) {
                case 0:
                    rowCount = 5;
                    colCount = 12;
                    bgOffset = new int[]{-2, -3, 180, 144};
                    selectedIndex2 = 6;
                    spacing = 4;
                    gap = 10;
                    lineHeight = 12;

                    backBuffer = Image.createImage(bgOffset[2], bgOffset[3]);
                    break;
                case 1:
                    rowCount = 5;
                    colCount = 18;
                    bgOffset = new int[]{-2, -4, 180, 216};
                    selectedIndex2 = 6;
                    spacing = 4;
                    gap = 12;
                    lineHeight = 14;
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
            switch (fadeTable[fadeTarget]) {
                case -5: {
                    loadMidi(4, true);
                    loadMidi(5, true);

                    if (frames == null) {
                        // The parsed group arrives as Object[] and is copied element by element
                        // into int[][].
                        Object[] fx = (Object[]) readResource(2);
                        int length = fx.length;
                        frames = new int[length][];
                        for (int j = 0; j < length; j++) {
                            frames[j] = (int[]) fx[j];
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
                    screenState = 0x00930000;
                    counter = 0;
                    TickTask tt = new TickTask(this);
                    timer.schedule(tt, 2000);
                    break;
                case -3:
                    images[25] = Image.createImage(dataBlocks[10], blockIndex[10][25][0], blockIndex[10][25][1]);
                    images[26] = Image.createImage(dataBlocks[10], blockIndex[10][26][0], blockIndex[10][26][1]);

                    ++counter;
                    // A second pass through this step moves the sequence on to step -4.
                    if (counter > 1) {
                        setSteps(new int[]{-4});
                    }
                    break;
                case -2:
                    screenState = 0x00920000;
                    counter = 0;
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
                    overlayX = 0x00010002;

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
        fadeTable = steps;
        fadeTarget = 0;
        lastResult = 0;
        runPhase();
    }

    boolean hasNextStep() {
        // True only while a step remains after the current one.
        return (fadeTable != null && fadeTarget < fadeTable.length - 1);
    }


    boolean advanceStep() {
        ++fadeTarget;
        if (fadeTable != null && fadeTarget < fadeTable.length) {
            lastResult = 0;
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
            switch (lastResult) {
                case 0:
                    busy = true;
                    // Only steps of 0 or above hide the screen, saving the current state in
                    // overlayY the first time.
                    if (fadeTable[fadeTarget] >= 0) {
                        active = false;
                        if (screenState != 0x00980000) {
                            overlayY = screenState;
                            screenState = 0x00980000;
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
                        // fadeTarget is already past the end here, so this looks at the last step
                        // that ran; when it was non-negative the state left in overlayX by step 6
                        // is restored.
                        if (fadeTable[fadeTarget - 1] >= 0) {
                            active = true;
                            screenState = overlayX;
                            overlayX = 0;
                        }
                        lastResult = 0;
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    void setPhase(int phase) {
        phaseDone = false;
        lastResult = phase;
    }

    // 首字节: 低4位为维数, 高4位为元素类型; 次字节: 固定长度(0 表示长度随数据给出)
    Object parseData(byte[] buf, int pos, int len) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(buf, pos, len);
            DataInputStream dis = new DataInputStream(bais);

            int flag = dis.readUnsignedByte();
            int objType = flag & 0x0F;
            int len1 = flag >> 4;
            int objSubType = dis.readUnsignedByte();


            return readValue(dis, objType, len1, objSubType);
        } catch (Exception t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Each level above 1 reads an unsigned 16-bit count and recurses, so nested data comes back as
     * Object[] of byte[] or int[]; a count or length of 0 gives null, never an empty array.
     */
    Object readValue(DataInputStream dis, int objType, int objSubType, int staticLen)
            throws Exception {
        if (objType > 1) {
            int n = dis.readUnsignedShort();
            if (n < 1) {
                return null;
            }
            Object[] obj = new Object[n];
            for (int i = 0; i < n; ++i) {
                obj[i] = readValue(dis, objType - 1, objSubType, staticLen);
            }
            return obj;
        }

        int n = staticLen > 0 ? staticLen : dis.readUnsignedShort();
        if (n < 1) {
            return null;
        }

        switch (objSubType) {
            case 0: {
                byte[] fi = new byte[n];
                dis.read(fi);
                return fi;
            }
            case 1: {
                int[] ls = new int[n];
                for (int i = 0; i < n; ++i) {
                    ls[i] = dis.readInt();
                }
                return ls;
            }
        }
        // Any element type other than 0 (bytes) or 1 (big-endian ints) ends the whole parse, and
        // parseData then returns null.
        throw new Exception("没有实现的类型:" + objSubType);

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
}
