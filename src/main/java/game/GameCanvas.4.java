package game;

import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Font;

/**
 * This part runs the command bytes stored in map cells and checks whether a unit stands on or next
 * to another.
 */
public class GameCanvas extends FullCanvas implements TickListener, Runnable {
	public static final int RED_COLOR = 0xFF0000;
	int frameCount;
	/**
	 * frameCount must exceed this before the meeting check in handleKeyInput runs.
	 */
	int frameLimit = 5000;
	int[] cellTiles;
	int[] extraValues;
	/**
	 * Indexed by chapter - 75 and then by a command-7 argument. The byte read becomes the new
	 * allyCount.
	 */
	byte[][] tileData;
	/**
	 * Indexed [row][column]. Byte 0 of a cell is a header whose 0x10 and 0x40 bits decide which
	 * calls process it, followed by command and argument bytes. A cell may be replaced at run time
	 * by a longer array.
	 */
	public byte[][][] cellData;
	/**
	 * Ten unit slots, null until filled. Field 0 is the column and field 1 the row. A field-5
	 * value with a last digit of 2 keeps a unit out of meeting checks, and slot 0 is the unit
	 * matched against all the others.
	 */
	int[][] cellGrid = new int[10][];
	int[][][] scripts;
	int screenWidth;
	int screenHeight;
	public int chapter;
	public int allyCount;
	int dialogTimer;
	int candidateSceneId;
	/**
	 * Bit n lets command 8 move to stage 75 + n.
	 */
	int flagBits;
	int screenState = 0;
	int eventCount = 0;
	int cursorX = 0;
	TextBox dialog;
	Font font;
	int dialogType = 0;
	int dialogOffsetY;
	int animOffset;
	int animIndex;
	int animEnd;
	int animStart;
	/**
	 * Indexes 3–9 are used by command 2 as 3 + seal index, one per seal.
	 */
	String[] itemNames = {"红宝石", "还魂草", "铁矿", "天枢", "天璇", "天玑", "天权", "玉衡", "开阳", "瑶光"};
	Hashtable itemTable;
	Random random;
	int[][] currentScript;
	boolean active = true;

	/**
	 * Runs the triggers stored in the cell at column state, row kc for the kinds selected in flag;
	 * with 0x20 set it then looks for a unit standing on or next to the unit at unitIndex.
	 * Returns 1 when a battle starts, 2 on a stage change, 3, 4 or 5 when a script, message or
	 * switch was run, otherwise 0 (or -1).
	 */
int handleKeyInput(int state, int kc, int unitIndex, int flag)
{
    // && binds tighter than ||, so the cell is processed when flag and the cell header share 0x10,
    // or when they share 0x40. Byte 0 of every cell is this header, and command and argument bytes
    // follow it. The index order is cellData[kc][state], row first.
    if (((0x10 & flag) != 0) && ((this.cellData[kc][state][0] & 0x10) != 0) || ((flag & 0x40) != 0 && ((this.cellData[kc][state][0] & 0x40) != 0)))
    {
        byte[] cell = this.cellData[kc][state];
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
                                            this.dialog.start("\u9700\u8981" + this.itemNames[3 + sealIndex] + "\u4e4b\u5319!", 0, 0, 65280, 3);
                                            this.screenState = 917504;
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
                                        this.dialog.start("\u5408\u6210" + this.itemNames[3 + sealIndex] + "\u4e4b\u5319!", 0, 0, 65280, 3);
                                        this.setFlag(2, 45 + sealIndex, true);
                                        this.screenState = 917504;
                                    }
                                }
                                // The table key is the raw argument byte as a decimal string, with
                                // a leading minus for a negative byte. It is not keyId from
                                // remapIndex.
                                int[] position = (int[])this.itemTable.get(Integer.toString(cell[k]));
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
                                switch (this.encodeId(this.chapter, this.dialogTimer, cell[k]))
                                {
                                    case 759900:
                                        if (!this.hasFlag(0, 46))
                                        {
                                            this.animOffset = 0;
                                            this.dialogOffsetY = 0;
                                            // Scripts built inline like this leave animStart and
                                            // animEnd at their previous values. Only the branches
                                            // that assign them reset them.
                                            this.currentScript = new int[][]{{0,0,0}};
                                            this.animIndex = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        if (!this.hasFlag(0, 47))
                                        {
                                            this.setFlag(0, 47, true);
                                            this.animOffset = 0;
                                            this.dialogOffsetY = 0;
                                            this.currentScript = new int[][]{{357,0,0}};
                                            this.animIndex = -1;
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
                                            this.dialogOffsetY = 31;
                                            this.animStart = 0;
                                            this.animEnd = 0;
                                            this.currentScript = this.scripts[18];
                                            this.dialogType = 19;
                                            this.animIndex = -1;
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
                                            this.dialogOffsetY = 31;
                                            this.animStart = 0;
                                            this.animEnd = 0;
                                            this.currentScript = this.scripts[19];
                                            this.animIndex = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        continue;
                                    case 779900:
                                        if (this.hasFlag(0, 12) && !this.hasFlag(0, 13))
                                        {
                                            this.addObjectRef(30, 21, 34);
                                            this.animOffset = -35;
                                            this.dialogOffsetY = 31;
                                            this.animStart = 0;
                                            this.animEnd = 0;
                                            this.currentScript = this.scripts[17];
                                            this.dialogType = 18;
                                            this.animIndex = -1;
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
                                            this.dialogOffsetY = 0;
                                            this.animStart = -35;
                                            this.animEnd = 31;
                                            this.currentScript = this.scripts[29];
                                            this.animIndex = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        continue;
                                    case 780002:
                                        if (!this.hasFlag(0, 27))
                                        {
                                            this.dialogType = 33;
                                            this.animOffset = 0;
                                            this.dialogOffsetY = 0;
                                            this.currentScript = new int[][]{{35,0,0}};
                                            this.animIndex = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        continue;
                                    case 790001:
                                        if (!this.hasFlag(0, 31))
                                        {
                                            this.setFlag(0, 31, true);
                                            this.animOffset = -36;
                                            this.dialogOffsetY = 39;
                                            this.animStart = 0;
                                            this.animEnd = 0;
                                            this.currentScript = this.scripts[37];
                                            this.animIndex = -1;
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
                                            this.dialogOffsetY = 38;
                                            this.animStart = 0;
                                            this.animEnd = 0;
                                            this.currentScript = this.scripts[36];
                                            this.animIndex = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        continue;
                                    case 799901:
                                        if (!this.hasFlag(0, 32))
                                        {
                                            this.animOffset = -46;
                                            this.dialogOffsetY = 34;
                                            this.currentScript = new int[][]{{212,0,0}};
                                            this.animIndex = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        if (this.hasFlag(0, 33) && !this.hasFlag(0, 34))
                                        {
                                            this.addObjectRef(13, 23, 35);
                                            this.addObjectRef(11, 19, 34);
                                            this.dialogType = 40;
                                            this.animOffset = 0;
                                            this.dialogOffsetY = 0;
                                            this.animStart = -36;
                                            this.animEnd = 39;
                                            this.currentScript = this.scripts[43];
                                            this.animIndex = -1;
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
                                            this.dialogOffsetY = 39;
                                            this.animStart = 0;
                                            this.animEnd = 0;
                                            this.currentScript = this.scripts[49];
                                            this.animIndex = -1;
                                            this.advanceScript();
                                        }
                                        continue;
                                    case 799902:
                                        if (!this.hasFlag(0, 34))
                                        {
                                            this.animOffset = 0;
                                            this.dialogOffsetY = 0;
                                            this.currentScript = new int[][]{{0,0,0}};
                                            this.animIndex = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        if (!this.hasFlag(0, 35))
                                        {
                                            this.addObjectRef(6, 33, 34);
                                            this.dialogType = 42;
                                            this.animOffset = -35;
                                            this.dialogOffsetY = 38;
                                            this.animStart = 0;
                                            this.animEnd = 0;
                                            this.currentScript = this.scripts[45];
                                            this.animIndex = -1;
                                            this.advanceScript();
                                        }
                                        continue;
                                    case 839900:
                                        if (!this.hasFlag(0, 36))
                                        {
                                            this.animOffset = 0;
                                            this.dialogOffsetY = 0;
                                            this.currentScript = new int[][]{{0,0,0}};
                                            this.animIndex = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        if (!this.hasFlag(0, 38))
                                        {
                                            this.addObjectRef(20, 8, 34);
                                            this.dialogType = 50;
                                            this.animOffset = -35;
                                            this.dialogOffsetY = 38;
                                            this.animStart = 0;
                                            this.animEnd = 0;
                                            this.currentScript = this.scripts[51];
                                            this.animIndex = -1;
                                            this.advanceScript();
                                        }
                                        continue;
                                    case 849900:
                                        if (!this.hasFlag(0, 39))
                                        {
                                            this.animOffset = 0;
                                            this.dialogOffsetY = 0;
                                            this.currentScript = new int[][]{{0,0,0}};
                                            this.animIndex = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        if (!this.hasFlag(0, 40))
                                        {
                                            this.addObjectRef(9, 28, 34);
                                            this.dialogType = 55;
                                            this.animOffset = -35;
                                            this.dialogOffsetY = 38;
                                            this.animStart = 0;
                                            this.animEnd = 0;
                                            this.currentScript = this.scripts[56];
                                            this.animIndex = -1;
                                            this.advanceScript();
                                        }
                                        continue;
                                    case 869900:
                                        if (!this.hasFlag(0, 41))
                                        {
                                            this.animOffset = 0;
                                            this.dialogOffsetY = 0;
                                            this.currentScript = new int[][]{{0,0,0}};
                                            this.animIndex = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        if (!this.hasFlag(0, 42))
                                        {
                                            this.addObjectRef(4, 38, 34);
                                            this.dialogType = 63;
                                            this.animOffset = 0;
                                            this.dialogOffsetY = 0;
                                            this.animStart = -35;
                                            this.animEnd = 38;
                                            this.currentScript = this.scripts[63];
                                            this.animIndex = -1;
                                            this.advanceScript();
                                        }
                                        continue;
                                    case 929900:
                                        if (!this.hasFlag(0, 50))
                                        {
                                            this.addObjectRef(7, 47, 35);
                                            this.addObjectRef(4, 46, 34);
                                            this.animOffset = -35;
                                            this.dialogOffsetY = 46;
                                            this.animStart = 0;
                                            this.animEnd = 0;
                                            this.dialogType = 87;
                                            this.currentScript = this.scripts[82];
                                            this.animIndex = -1;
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
                                int eventId = this.encodeId(this.chapter, this.dialogTimer, cell[k]);
                                switch (eventId)
                                {
                                    case 750003:
                                    {
                                        this.dialogType = 2;
                                        this.animOffset = 0;
                                        this.dialogOffsetY = 0;
                                        this.currentScript = this.scripts[3];
                                        this.animStart = -37;
                                        this.animEnd = 17;
                                        this.animIndex = -1;
                                        this.advanceScript();
                                        return 3;
                                    }
                                    case 750100:
                                    {
                                        if (!this.hasFlag(0, 48))
                                        {
                                            this.animOffset = -31;
                                            this.dialogOffsetY = 48;
                                            this.animStart = 0;
                                            this.animEnd = 0;
                                            this.dialogType = 78;
                                            this.currentScript = this.scripts[77];
                                            this.animIndex = -1;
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
                                        this.dialogOffsetY = 25;
                                        this.animIndex = -1;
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
                                        this.dialogOffsetY = 26;
                                        this.animIndex = -1;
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
                                                this.dialogOffsetY = 30;
                                                this.animStart = -37;
                                                this.animEnd = 17;
                                                this.currentScript = this.scripts[10];
                                            }
                                            else
                                            {
                                                this.animOffset = -38;
                                                this.dialogOffsetY = 30;
                                                this.animStart = 0;
                                                this.animEnd = 0;
                                                this.currentScript = this.scripts[12];
                                            }
                                            this.animIndex = -1;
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
                                            this.dialogOffsetY = 0;
                                            this.currentScript = this.scripts[2];
                                            this.animStart = -33;
                                            this.animEnd = 16;
                                        }
                                        else if (this.hasFlag(0, 2) && !this.hasFlag(0, 4))
                                        {
                                            this.setFlag(0, 4, true);
                                            this.animOffset = 0;
                                            this.dialogOffsetY = 0;
                                            this.currentScript = this.scripts[5];
                                            this.animStart = -33;
                                            this.animEnd = 16;
                                            // This sets bits 1 and 2 of flagBits. Command 8 tests
                                            // bit (target - 75), so this opens targets 76 and 77.
                                            this.flagBits |= 6;
                                        }
                                        else
                                        {
                                            this.animOffset = -33;
                                            this.dialogOffsetY = 16;
                                            this.currentScript = new int[][]{{39,0,0}};
                                            this.dialogType = 5;
                                        }
                                        this.animIndex = -1;
                                        this.advanceScript();
                                        return 3;
                                    }
                                    case 759904:
                                    case 759905:
                                    {
                                        this.animOffset = -41;
                                        this.dialogOffsetY = 15;
                                        this.currentScript = this.scripts[9];
                                        this.animStart = -42;
                                        this.animEnd = 14;
                                        this.animIndex = -1;
                                        this.advanceScript();
                                        return 3;
                                    }
                                    case 760004:
                                    {
                                        if (!this.hasFlag(0, 7))
                                        {
                                            this.dialogType = 4;
                                            this.animOffset = -27;
                                            this.dialogOffsetY = 19;
                                            this.currentScript = this.scripts[8];
                                            this.animStart = 0;
                                            this.animEnd = 0;
                                            this.animIndex = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        break;
                                    }
                                    case 769900:
                                    {
                                        this.startEvent(6);
                                        return 3;
                                    }
                                    case 770009:
                                    {
                                        if (this.hasFlag(0, 15) && !this.hasFlag(0, 16))
                                        {
                                            this.animOffset = 0;
                                            this.dialogOffsetY = 0;
                                            this.animStart = 1;
                                            this.animEnd = 4;
                                            this.currentScript = this.scripts[20];
                                            this.dialogType = 20;
                                            this.animIndex = -1;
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
                                            this.dialogOffsetY = 31;
                                            this.animStart = 0;
                                            this.animEnd = 0;
                                            this.currentScript = this.scripts[30];
                                            this.animIndex = -1;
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
                                            this.dialogOffsetY = 35;
                                            this.currentScript = new int[][]{{147,0,0}};
                                            this.animIndex = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        if (this.hasFlag(0, 19))
                                        {
                                            // 0x18 is bits 3 and 4, which opens targets 78 and 79
                                            // for command 8.
                                            this.flagBits |= 0x18;
                                            this.addObjectRef(11, 15, 34);
                                            this.dialogType = 26;
                                            this.animOffset = -43;
                                            this.dialogOffsetY = 35;
                                            this.animStart = 0;
                                            this.animEnd = 0;
                                            this.currentScript = this.scripts[27];
                                            this.animIndex = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        if (this.hasFlag(0, 18))
                                        {
                                            this.animOffset = -43;
                                            this.dialogOffsetY = 35;
                                            this.currentScript = new int[][]{{147,0,0}};
                                            this.animIndex = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        if (this.hasFlag(0, 17))
                                        {
                                            this.dialogType = 22;
                                            this.animOffset = -35;
                                            this.dialogOffsetY = 31;
                                            this.animStart = 0;
                                            this.animEnd = 0;
                                            this.currentScript = this.scripts[23];
                                            this.animIndex = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        if (this.hasFlag(0, 12))
                                        {
                                            this.animOffset = -43;
                                            this.dialogOffsetY = 35;
                                            this.currentScript = new int[][]{{101,0,0}};
                                            this.animIndex = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        if (this.hasFlag(0, 11))
                                        {
                                            this.dialogType = 14;
                                            this.animOffset = -43;
                                            this.dialogOffsetY = 35;
                                            this.animStart = -35;
                                            this.animEnd = 31;
                                            this.currentScript = this.scripts[14];
                                            this.animIndex = -1;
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
                                            // dialogOffsetY from the packed value and always runs
                                            // script 138.
                                            int tileIndex = this.findIndex(4, eventId) * 2;
                                            this.animOffset = this.cellTiles[tileIndex];
                                            this.dialogOffsetY = this.cellTiles[tileIndex + 1] / 100000;
                                            this.currentScript = new int[][]{{138,0,0}};
                                            this.animIndex = -1;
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
                                            this.dialogOffsetY = 33;
                                            this.currentScript = new int[][]{{384,0,0}};
                                            this.animIndex = -1;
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
                                            this.dialogOffsetY = 35;
                                            this.animStart = -35;
                                            this.animEnd = 31;
                                            this.currentScript = this.scripts[26];
                                            this.animIndex = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        // After this script starts, break leads into the tile
                                        // lookup below, which may start the tile's own script in
                                        // its place.
                                        this.animOffset = -39;
                                        this.dialogOffsetY = 35;
                                        this.currentScript = new int[][]{{148,0,0}};
                                        this.animIndex = -1;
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
                                            this.dialogOffsetY = 33;
                                            this.animStart = -35;
                                            this.animEnd = 31;
                                            this.currentScript = this.scripts[13];
                                            this.animIndex = -1;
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
                                        this.dialogOffsetY = 37;
                                        this.animStart = 0;
                                        this.animEnd = 0;
                                        this.dialogType = 93;
                                        this.currentScript = new int[][]{{725,0,0}};
                                        this.animIndex = -1;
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
                                        this.dialogOffsetY = 37;
                                        this.animStart = 0;
                                        this.animEnd = 0;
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
                                            this.dialogOffsetY = 0;
                                            this.animStart = -43;
                                            this.animEnd = 37;
                                            this.currentScript = this.scripts[33];
                                        }
                                        else if (!this.hasFlag(0, 49))
                                        {
                                            this.animOffset = -43;
                                            this.dialogOffsetY = 37;
                                            this.currentScript = new int[][]{{179,0,0}};
                                        }
                                        else
                                        {
                                            this.dialogType = 32;
                                            this.currentScript = new int[][]{{180,0,0}};
                                        }
                                        this.animIndex = -1;
                                        this.advanceScript();
                                        return 3;
                                    }
                                    case 789901:
                                    {
                                        this.animOffset = -37;
                                        this.dialogOffsetY = 18;
                                        this.animStart = 0;
                                        this.animEnd = 0;
                                        this.dialogType = 32;
                                        this.currentScript = new int[][]{{180,0,0}};
                                        this.animIndex = -1;
                                        this.advanceScript();
                                        return 3;
                                    }
                                    case 790101:
                                    {
                                        if (!this.hasFlag(0, 36))
                                        {
                                            this.animOffset = -31;
                                            this.dialogOffsetY = 41;
                                            this.animStart = 0;
                                            this.animEnd = 0;
                                            this.dialogType = 43;
                                            this.currentScript = this.scripts[46];
                                            this.animIndex = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        break;
                                    }
                                    case 799900:
                                    {
                                        this.animOffset = -46;
                                        this.dialogOffsetY = 34;
                                        if (!this.hasFlag(0, 28))
                                        {
                                            this.setFlag(0, 28, true);
                                            this.animStart = 0;
                                            this.animEnd = 0;
                                            this.currentScript = this.scripts[34];
                                            this.animIndex = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        if (!this.hasFlag(0, 29))
                                        {
                                            this.currentScript = new int[][]{{389,0,0}};
                                            this.animIndex = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        if (!this.hasFlag(0, 32))
                                        {
                                            this.addObjectRef(24, 38, 35);
                                            // 0x20 is bit 5, which opens target 80 for command 8.
                                            this.flagBits |= 0x20;
                                            this.animStart = 0;
                                            this.animEnd = 0;
                                            this.dialogType = 35;
                                            this.currentScript = this.scripts[39];
                                            this.animIndex = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        if (!this.hasFlag(0, 33))
                                        {
                                            this.currentScript = new int[][]{{208,0,0}};
                                            this.animIndex = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        break;
                                    }
                                    case 799908:
                                    {
                                        this.animOffset = -46;
                                        this.dialogOffsetY = 34;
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
                                        this.animIndex = -1;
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
                                            this.dialogOffsetY = 40;
                                            this.animStart = 0;
                                            this.animEnd = 0;
                                            this.dialogType = 37;
                                            this.currentScript = this.scripts[40];
                                            this.animIndex = -1;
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
                                            this.dialogOffsetY = 42;
                                            this.animStart = 0;
                                            this.animEnd = 0;
                                            this.dialogType = 51;
                                            this.currentScript = this.scripts[52];
                                            this.animIndex = -1;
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
                                            this.dialogOffsetY = 43;
                                            this.animStart = 0;
                                            this.animEnd = 0;
                                            this.dialogType = 56;
                                            this.currentScript = this.scripts[57];
                                            this.animIndex = -1;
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
                                            this.dialogOffsetY = 44;
                                            this.animStart = 0;
                                            this.animEnd = 0;
                                            this.dialogType = 64;
                                            this.currentScript = this.scripts[64];
                                            this.animIndex = -1;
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
                                            this.dialogOffsetY = 45;
                                            this.animStart = 0;
                                            this.animEnd = 0;
                                            this.dialogType = 70;
                                            this.currentScript = this.scripts[70];
                                            this.animIndex = -1;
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
                                            this.dialogOffsetY = 0;
                                            this.animStart = -31;
                                            this.animEnd = 47;
                                            this.dialogType = 73;
                                            this.currentScript = this.scripts[73];
                                            this.animIndex = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        break;
                                    }
                                    case 899902:
                                    {
                                        this.animOffset = -37;
                                        this.dialogOffsetY = 37;
                                        this.animStart = 0;
                                        this.animEnd = 0;
                                        if (!this.hasFlag(0, 46))
                                        {
                                            this.currentScript = new int[][]{{724,0,0}};
                                        }
                                        else
                                        {
                                            this.dialogType = 92;
                                            this.currentScript = new int[][]{{725,0,0}};
                                        }
                                        this.animIndex = -1;
                                        this.advanceScript();
                                        return 3;
                                    }
                                    case 920000:
                                    {
                                        this.animOffset = -31;
                                        this.dialogOffsetY = 51;
                                        this.animStart = 0;
                                        this.animEnd = 0;
                                        this.dialogType = 88;
                                        this.currentScript = this.scripts[83];
                                        this.animIndex = -1;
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
                                // cellTiles holds two ints per entry, animOffset and then the
                                // packed value, so entry n starts at index n * 2.
                                int offset = tileIndex * 2;
                                this.animOffset = this.cellTiles[offset];
                                offset++;
                                this.dialogOffsetY = this.cellTiles[offset] / 100000;
                                // The packed value holds three parts: dialogOffsetY in the digits
                                // above 100000, a one-digit kind, and a four-digit script id.
                                // Example: 3520147 gives dialogOffsetY 35, kind 2 and script 147.
                                int scriptKind = this.cellTiles[offset] % 100000 / 10000;
                                int scriptId = this.cellTiles[offset] % 10000;
                                // The tile's script always starts as {scriptId, 0, 0}, and
                                // animStart and animEnd keep whatever values they already had.
                                this.currentScript = new int[][]{{scriptId,0,0}};
                                this.animIndex = -1;
                                this.advanceScript();
                                break;
                            }
                            case 5:
                            {
                                // Once group-1 flag rewardId is set, this event shows nothing and
                                // the scan moves on.
                                int rewardId = this.findIndex(5, this.encodeId(this.chapter, this.dialogTimer, cell[k]));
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
                                    this.dialog.start(string, 0, 0, 65280, 3);
                                    this.screenState = 917504;
                                    return 4;
                                }
                                break;
                            }
                            case 7:
                            {
                                // Here the argument takes dialogTimer's place in encodeId, and 0
                                // fills the last position.
                                switch (this.encodeId(this.chapter, cell[k], 0))
                                {
                                    case 770000:
                                        if (!this.hasFlag(0, 12))
                                        {
                                            this.animOffset = 0;
                                            this.dialogOffsetY = 0;
                                            this.currentScript = new int[][]{{552,0,1}};
                                            this.animStart = 0;
                                            this.animIndex = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        break;
                                    case 790000:
                                        if (!this.hasFlag(0, 28))
                                        {
                                            this.animOffset = -46;
                                            this.dialogOffsetY = 34;
                                            this.currentScript = new int[][]{{191,0,0}};
                                            this.animIndex = -1;
                                            this.advanceScript();
                                            return 3;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // 99 must be tested before the general >= 0 branch below, which
                                // would otherwise catch it. The target comes from
                                // candidateSceneId. Below 94 it becomes the chapter and allyCount
                                // is cleared; at 94 or above it only replaces allyCount and
                                // chapter is kept.
                                if (cell[k] == 99)
                                {
                                    this.dialogTimer = cell[k];
                                    // cursorX keeps the location being left: allyCount when it is
                                    // non-zero, otherwise chapter.
                                    this.cursorX = this.allyCount == 0 ? this.chapter : this.allyCount;
                                    this.eventCount = this.candidateSceneId;
                                    if (this.candidateSceneId < 94)
                                    {
                                        this.chapter = this.eventCount;
                                        this.allyCount = 0;
                                    }
                                    else
                                    {
                                        this.allyCount = this.eventCount;
                                    }
                                    this.loadStage(0);
                                    return 2;
                                }
                                if (cell[k] >= 0)
                                {
                                    this.dialogTimer = cell[k];
                                    this.cursorX = this.allyCount == 0 ? this.chapter : this.allyCount;
                                    // tileData is indexed by chapter - 75, so chapter must be at
                                    // least 75 here, and the argument picks the entry in that row.
                                    // chapter stays the same and only allyCount changes.
                                    this.eventCount = this.tileData[this.chapter - 75][cell[k]];
                                    this.allyCount = this.eventCount;
                                    this.loadStage(0);
                                    return 2;
                                }
                                // A negative argument changes no stage. Script 59 plays and the
                                // scan goes on.
                                this.animOffset = 0;
                                this.dialogOffsetY = 0;
                                this.currentScript = new int[][]{{59,0,0}};
                                this.animIndex = -1;
                                this.advanceScript();
                                break;
                            }
                            case 8:
                            {
                                // The subtraction binds tighter than <<, and << binds tighter than
                                // &, so this tests bit (cell[k] - 75). Example: target 78 needs
                                // bit 3, which is 0x08.
                                if (cell[k] > 0 && (this.flagBits & 1 << cell[k] - 75) != 0)
                                {
                                    // One exception: moving from chapter 77 to 76 while flag 22 is
                                    // set and flag 23 is not plays a scene and returns 3 instead
                                    // of changing stage.
                                    if (this.chapter == 77 && cell[k] == 76 && this.hasFlag(0, 22) && !this.hasFlag(0, 23))
                                    {
                                        this.addObjectRef(36, 68, 34);
                                        this.dialogType = 31;
                                        this.animOffset = 0;
                                        this.dialogOffsetY = 0;
                                        this.animStart = -35;
                                        this.animEnd = 31;
                                        this.currentScript = this.scripts[31];
                                        this.animIndex = -1;
                                        this.advanceScript();
                                        return 3;
                                    }
                                    // This is a direct stage change: chapter becomes the target
                                    // and allyCount is cleared. dialogTimer is set to the same 99
                                    // that command 7 treats as its special argument.
                                    this.dialogTimer = 99;
                                    this.cursorX = this.allyCount == 0 ? this.chapter : this.allyCount;
                                    this.eventCount = cell[k];
                                    this.chapter = cell[k];
                                    this.allyCount = 0;
                                    this.loadStage(0);
                                    return 2;
                                }
                                this.animOffset = 0;
                                this.dialogOffsetY = 0;
                                // When the target is not open, script 0 with last field 1 plays
                                // and the scan goes on.
                                this.currentScript = new int[][]{{0,0,1}};
                                this.animStart = 0;
                                this.animIndex = -1;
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
                    // 327680 is 0x50000, so this blocks battles only while both 0x40000 and
                    // 0x10000 are set in screenState. The test does not depend on i, so while it
                    // holds no unit can match. Empty slots and units whose field 5 has a last
                    // digit of 2 are skipped.
                    if (this.cellGrid[i] == null || this.cellGrid[i][5] % 10 == 2 || this.cellGrid[i][0] != nx || this.cellGrid[i][1] != ny || (this.screenState & 0x50000) == 327680) continue;
                    this.startBattle(i);
                    return 1;
                }
                continue;
            }
            // Any other unit is matched only against unit 0, and the battle is started with the
            // moving unit's index. Slot 0 is read with no null check here, so it must be filled.
            if (this.cellGrid[0][5] % 10 == 2 || this.cellGrid[0][0] != nx || this.cellGrid[0][1] != ny || (this.screenState & 0x50000) == 327680) continue;
            this.startBattle(unitIndex);
            return 1;
        }
        // No unit was found in any of the five cells checked.
        return 0;
    }
    return 0;
}

}
