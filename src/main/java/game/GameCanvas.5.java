package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Timer;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing and state-changing methods synchronize on this canvas so they do not interleave.
 */
public class GameCanvas extends FullCanvas implements TickListener, Runnable {

    /**
     * Also used as the tick task period in milliseconds.
     */
    int levelCap = 100;
    /**
     * Together with attackRange this sets the tile grid: columns 36 pixels apart, rows attackRange
     * / 2 = 12 pixels apart, half a column is 18.
     */
    int cellWidth = 37;
    int attackRange = 25;
    int screenHeight;
    int[] bgOffset;
    int[] playerPos = new int[4];
    String resourcePath = "/tgcs";
    public static Timer timer;
    Font font;
    int elapsedTicks;
    int frameCount;
    int screenState = 0;
    boolean hasWeapon = false;
    int direction = 0;
    String[] menuItems;
    int mapWidth2;
    int mapHeight2;
    int mapOffsetX;
    int mapOffsetY;
    int menuCount;
    int itemEnabledMask;
    String[] headNames;
    int selectedIndex;
    boolean armorOn = false;
    public int chapter;
    public int allyCount;
    int dialogTimer;
    byte[][] tileData;
    public int mapWidth;
    public int mapHeight;
    int levelIndex;
    boolean idle = true;
    int cursorX = 0;
    int eventCount = 0;
    int candidateSceneId;
    int[] itemSlots;
    int[][] frameRects;
    int[][] animFrames2;
    int[][] heightMap;
    int[][][] layerMap;
    int[] extraRows;
    int[] dialogCounts;
    /**
     * Entry 0 is the one that drives the view and autoPlay.
     */
    int[][] cellGrid = new int[10][];
    TickTask dialogBox;
    boolean autoPlay = false;
    int bagCursor = 0;
    int[][] activeLayout;
    int[] damageList;
    int[] colorTable;
    int[] buffList;
    int[] cellTiles;
    int[] costList;
    int[][] itemData;
    int[][][] scripts;
    Image[] images;
    byte[][] dataBlocks;
    int[][][] blockIndex;
    int dialogType = 0;

    synchronized boolean tryMove(int dir, int index) {
        int[] state = this.cellGrid[index];
        // Only entry 0 affects autoPlay. It is cleared first, so a blocked step leaves it false.
        if (index == 0) {
            this.autoPlay = false;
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
                offX = -this.cellWidth / 2;
                offY = this.attackRange / 2;
                break;
            case 2:
                anim = 20;
                if (y % 2 != 0) {
                    x--;
                }
                y--;
                offX = this.cellWidth / 2;
                offY = this.attackRange / 2;
                break;
            case 5:
                anim = 0;
                if (y % 2 == 0) {
                    x++;
                }
                y++;
                offX = -this.cellWidth / 2;
                offY = -this.attackRange / 2;
                break;
            case 6:
                anim = 30;
                if (y % 2 != 0) {
                    x--;
                }
                y++;
                offX = this.cellWidth / 2;
                offY = -this.attackRange / 2;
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
                this.autoPlay = true;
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
    synchronized void setPosition(int[] state, int dir) {
        int col = state[0];
        int row = state[1];
        int offX = state[2];
        int offY = state[3];
        int halfH = this.attackRange / 2;
        int bgH = bgOffset[3] / 2;
        int cellW = this.cellWidth - 1;
        int bgW = bgOffset[2] / 2;
        int dyPix = (mapHeight - 1 - row) * halfH + 1 - offY;
        boolean shifted = false;

        if (dyPix <= bgH) {
            // Clamps so the bottom map edge meets the screen bottom: with mapHeight 40, bgH 100
            // and halfH 12, row becomes 39 - 8 = 31 and offY becomes 100 % 12 = 4.
            row = mapHeight - 1 - bgH / halfH;
            // Parity is taken from the original row in state[1]. When the clamped row has the
            // other parity, the horizontal offset is shifted by attackRange / 2 to make up for the
            // half-cell stagger.
            if (state[1] % 2 == 0) {
                if (row % 2 == 1) {
                    offX += this.attackRange / 2;
                }
            } else if (row % 2 == 0) {
                offX -= this.attackRange / 2;
            }
            offY = bgH % halfH;
            shifted = true;
        }

        if (row * halfH + 1 + offY <= bgH) {
            row = bgH / halfH;
            if (state[1] % 2 == 0) {
                if (row % 2 == 1) {
                    offX += this.attackRange / 2;
                }
            } else if (row % 2 == 0) {
                offX -= this.attackRange / 2;
            }
            // Unary minus applies before %, so the offset is negative: with bgH 100 and halfH 12
            // this gives -4, putting the target above the row centre.
            offY = -bgH % halfH;
            shifted = true;
        }

        // Columns are cellWidth - 1 = 36 pixels apart. On even rows the right margin grows by half
        // a cell (18), and on odd rows the left margin does, which matches the row stagger.
        int dxPix = (mapWidth - 1 - col) * cellW + this.cellWidth / 2 + 1 - offX;
        if (row % 2 == 0) {
            bgW += this.cellWidth / 2;
        }
        if (dxPix <= bgW) {
            col = mapWidth - 1 - bgW / cellW;
            offX = this.cellWidth / 2 - bgW % cellW;
            shifted = true;
        }

        // Reset because the right-edge check may have widened bgW for the other row parity.
        bgW = bgOffset[2] / 2;
        int pixX = col * cellW + offX + this.cellWidth / 2 + 1;
        if (row % 2 == 1) {
            bgW += this.cellWidth / 2;
        }
        if (pixX <= bgW) {
            col = bgW / cellW;
            offX = bgW % cellW - this.cellWidth / 2;
            shifted = true;
        }

        if (shifted) {
            // When nothing was clamped, playerPos becomes the same array as state rather than a
            // copy, so later writes to that entry also move the view. A clamped target is a new
            // array that no longer follows it.
            playerPos = new int[]{col, row, offX, offY};
        } else {
            playerPos = state;
        }

        direction = dir;
        hasWeapon = true;
    }

    void showMenu(int kind, int enabledMask) {
        this.screenState = kind;
        this.itemEnabledMask = enabledMask;

        // Only some menus reset selectedIndex. Kinds not listed keep the previous layout.
        switch (kind) {
            case 131328:
                this.setMenuLayout(53, 70, 70, 20, new String[]{"开始新游戏", "读取进度", "游戏设置", "游戏帮助", "关于", "退出游戏"});
                break;
            case 131584:
                this.setMenuLayout(53, 14, 70, 20, new String[]{"返回游戏", "保存进度", "游戏地图", "人物状态", "物品管理", "游戏设置", "游戏帮助", "回主菜单", "退出游戏"});
                break;
            case 131840:
                // Reads the low byte of the bag entry under bagCursor, so activeLayout and
                // bagCursor must be valid before this menu opens. Values below 10 get the first
                // label.
                this.setMenuLayout(53, 64, 70, 20, new String[]{"查  看", (this.activeLayout[this.bagCursor][0] & 0xFF) < 10 ? "使  用" : "装  备", "返  回", "丢  弃"});
                break;
            case 132096:
            case 132864:
                // The menuItems list must be set before this call. It is centred vertically: for 5
                // items, y = (screenHeight - 100) / 2.
                this.setMenuLayout(20, (this.screenHeight - this.menuItems.length * 20) / 2, 132, 20, this.menuItems);
                this.selectedIndex = 0;
                break;
            case 132352:
                this.setMenuLayout(53, 74, 70, 20, new String[]{" 买点什么 ", " 卖点什么 ", " 没有兴趣 "});
                this.selectedIndex = 0;
                break;
            case 132608:
                this.setMenuLayout(53, 74, 70, 20, new String[]{"查  看", "交  易", "返  回"});
                this.selectedIndex = 0;
                break;
            case 133120:
                this.setMenuLayout(53, 44, 70, 20, new String[]{"返回上级", "剧情简介", "游戏简介", "操作方法", "制作人员", "游戏攻略"});
                break;
            default:
                break;
        }
    }

    void setMenuLayout(int x, int y, int w, int gap, String[] items) {
        this.mapWidth2 = x;
        this.mapHeight2 = y;
        this.mapOffsetX = w;
        this.mapOffsetY = gap;
        this.headNames = items;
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
        int x = this.mapWidth2;
        int y = this.mapHeight2;
        for (int idx = 0; idx < this.menuCount; idx++) {
            int off = 0;
            // Only while armorOn is set is the selected item nudged one pixel down and right. Rows
            // are gap + 1 pixels apart.
            if (this.selectedIndex == idx && this.armorOn) {
                off = 1;
            }
            // The last argument is true when bit idx of itemEnabledMask is clear.
            this.drawMenuItem(graphics, x + off, y + off, this.mapOffsetX, this.headNames[idx], (this.itemEnabledMask & 1 << idx) == 0);
            y += this.mapOffsetY + 1;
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
    void setCommand(int cmd) {
        this.idle = false;
        this.levelIndex = cmd;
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
                    this.screenState = 196608;
                    this.setCommand(5);
                    return;
                case 5:
                    if (this.tileData == null) {
                        os = (Object[]) this.readResource(0);
                        length = os.length;
                        this.tileData = new byte[length][];

                        for (i = 0; i < length; ++i) {
                            this.tileData[i] = (byte[]) os[i];
                        }
                    }

                    if (this.damageList == null) {
                        this.damageList = (int[]) this.readResource(3);
                    }

                    if (this.colorTable == null) {
                        this.colorTable = (int[]) this.readResource(4);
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

                    this.setCommand(10);
                    return;
                case 10:
                    if (this.buffList == null) {
                        this.buffList = (int[]) this.readResource(6);
                    }

                    if (this.cellTiles == null) {
                        this.cellTiles = (int[]) this.readResource(7);
                    }

                    if (this.costList == null) {
                        this.costList = (int[]) this.readResource(8);
                    }

                    if (this.itemData == null) {
                        os = (Object[]) this.readResource(9);
                        length = os.length;
                        this.itemData = new int[length][];

                        for (i = 0; i < length; ++i) {
                            this.itemData[i] = (int[]) os[i];
                        }
                    }

                    this.setCommand(30);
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

                    this.setCommand(50);
                    return;
                case 50:
                    if (this.animFrames2 == null) {
                        os = (Object[]) this.readResource(1);
                        length = os.length;
                        this.animFrames2 = new int[length][];

                        for (i = 0; i < length; ++i) {
                            this.animFrames2[i] = (int[]) os[i];
                        }

                        // Layout: one unsigned count byte, then for each entry two signed bytes
                        // into heightMap, an unsigned pair count, and that many pairs of signed
                        // bytes. A missing resource makes the stream null, and the exception stops
                        // loading at this stage.
                        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append(this.resourcePath).append("/65").toString()));
                        length = stream.readUnsignedByte();
                        this.heightMap = new int[length][];
                        this.layerMap = new int[length][][];

                        for (i = 0; i < length; ++i) {
                            this.heightMap[i] = new int[]{stream.readByte(), stream.readByte()};
                            int pairCount = stream.readUnsignedByte();
                            this.layerMap[i] = new int[pairCount][];

                            for (j = 0; j < pairCount; ++j) {
                                this.layerMap[i][j] = new int[]{stream.readByte(), stream.readByte()};
                            }
                        }

                        stream.close();
                    }

                    if (this.extraRows == null) {
                        this.extraRows = new int[0];
                    }

                    this.setCommand(60);
                    return;
                case 60:
                    if (this.dataBlocks[3] == null) {
                        this.loadMidi(3, false);
                    }

                    this.setCommand(70);
                    return;
                case 70:
                    this.autoPlay = false;
                    int[] hit = this.loadLevel(this.cursorX, this.eventCount);
                    if (this.cursorX > 0) {
                        // The values are read after loadLevel returns.
                        this.candidateSceneId = this.cursorX;
                        this.itemSlots = new int[]{this.dialogCounts[0], this.dialogCounts[1]};
                    }

                    // A null result from loadLevel makes the entry start at the first two
                    // dialogCounts values.
                    this.setSprite(0, hit == null ? this.dialogCounts[0] : hit[0], hit == null ? this.dialogCounts[1] : hit[1], 0, 0, 0);
                    this.setCommand(90);
                    return;
                case 90:
                    this.refreshSprites(this.dialogCounts[0], this.dialogCounts[1]);
                    this.setPosition(this.cellGrid[0], 0);
                    // The tick task is created and scheduled only once and survives later reloads.
                    // Its period is levelCap, which is 100 ms.
                    if (this.dialogBox == null) {
                        this.dialogBox = new TickTask(this);
                        this.dialogBox.eventId = 9998;
                        timer.schedule(this.dialogBox, 0L, this.levelCap);
                    }

                    this.elapsedTicks = 0;
                    this.frameCount = 0;
                    this.setCommand(100);
                    return;
                case 100:
                    // allyCount 0 selects track 1, 101 to 107 selects track 2, and anything else
                    // selects track 4.
                    this.playMusic(this.allyCount == 0 ? 1 : (this.allyCount >= 101 && this.allyCount < 108 ? 2 : 4), -1, false);
                    // Checks run in this order. The first handleEvent that returns true leaves
                    // screenState unchanged, and otherwise the stage ends by setting screenState.
                    if (this.handleEvent(this.dialogType)) {
                        return;
                    }

                    switch (this.encodeId(this.chapter, this.dialogTimer, 0)) {
                        case 779900:
                            if (this.handleEvent(21)) {
                                return;
                            }
                            break;
                        default:
                            break;
                    }

                    switch (this.eventCount) {
                        case 75:
                            if (this.handleEvent(0)) {
                                return;
                            }

                            if (this.cursorX == 94 && this.handleEvent(3)) {
                                return;
                            }
                            break;
                        case 76:
                            this.handleEvent(5);
                            break;
                        default:
                            break;
                    }

                    this.screenState = 786432;
                    return;
                default:
            }
        } catch (Exception e) {
        }
    }

}
