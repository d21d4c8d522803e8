package game;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;

public class GameCanvas extends FullCanvas implements TickListener, Runnable {
	final static int DELTA = 10;

	int screenWidth, screenHeight;
	Font font;
	int screenState = 0;
	int battleX;
	String[] menuItems;

	public int chapter, allyCount;
	
	int dialogTimer, flagBits;
	int cursorX = 0, eventCount = 0;
	int candidateSceneId;
	int[] dialogCounts;
	int dragY = 0, bagCursor = 0, gridCols = 3, gold = 0; // 首次显示项、当前光标、列数、当前钱
	
	int[][] activeLayout, altLayout, deferredQueue = new int[][]{};
	TextBox dialog;
	int animOffset, dialogOffsetY, animStart, animEnd, animIndex, cursorPos[];
	int currentScript[][], scripts[][][];
	boolean boolean_item;
	
	int dialogKind = 0, dialogType = 0;
	
	
	/////////////////////////////////////// 事件地图管理 ///////////////////////////////////////
	
	/**
	 * 在指定位置添加新事件 - 有则递加、无则置入
	 */
	boolean addEvent(int[] param, int mode) {
		int[][] pstrMap, newMap;
		switch (mode) {
		case 0: pstrMap = altLayout; break;
		default: pstrMap = activeLayout;
		}
		// Low byte of param[0] is the event id and the bits above it are a count; for example
		// 0x0203 is event 3 with count 2.
		int event=param[0]&0xFF, i=0; // 获得事件编号
		// Event 8 is accepted without being stored.
		if (event == 0x08) return true;
		// A null list counts as empty, which matters because removeEvent leaves null after
		// deleting the last entry.
		int len = pstrMap==null ? 0 : pstrMap.length; // 获得事件数
		// At 99 entries the list is full and the add is refused, even for ids that would only
		// stack or add money.
		if (len >= 0x63) return false; // 事件最大99条
		if (event < 8) {
			// Ids below 8 are kept in ascending order within the first four slots only. The scan
			// stops at the first id not smaller than the new one, which gives the insert position.
			int len_9view = len>4 ? 4 : len;
			while (i<len_9view && (pstrMap[i][0]&0xFF)<event) i++; // 检测靠前4个事件
			// Same id found: counts are summed in the upper bits instead of adding a new entry.
			// For example 0x0503 plus 0x0203 gives 0x0703.
			if (i<len_9view && (pstrMap[i][0]&0xFF)==event) { // 若已有相同事件则累加(上限99)
				// A count already at 99 or more cannot take more, so the add is refused.
				if (pstrMap[i][0]>>8>=0x63) return false;
				pstrMap[i][0]+=param[0]&~0xFF;
				// A sum above 99 is clamped to 0x6300 with the id kept. For example 0x6203 plus
				// 0x0503 gives 0x6303.
				if ((pstrMap[i][0]&~0xFF)>0x6300) pstrMap[i][0]=0x6300|event;
				return true;
			}
		} else if (event == 0x09) { // 生币
			// Event 9 is turned into money at once and never enters the list.
			addMoney(param[0]>>8);
			return true;
		} else i = len; // 其余事件追加到末尾
		
		// 插入新事件
		newMap = new int[len+1][];
		if (len>i) System.arraycopy(pstrMap, i, newMap, i+1, len-i);
		if (i>0) System.arraycopy(pstrMap, 0, newMap, 0, i);
		// The new entry gets its own copy, so later changes to param do not reach the list.
		newMap[i] = new int[param.length];
		System.arraycopy(param, 0, newMap[i], 0, param.length);
		switch (mode) {
		case 0: altLayout = newMap; break;
		default: activeLayout = newMap;
		}
		return true;
	}
	/**
	 * 删除指定位置事件
	 */
	void removeEvent(int index, int layer) {
		int[][] pstrMap;
		switch (layer) {
		case 0: pstrMap=altLayout; break;
		case 1: pstrMap=deferredQueue; break;
		default: pstrMap=activeLayout;
		}
		int len = pstrMap.length-1; // 获得事件数
		// Removing the only entry leaves null, not an empty array.
		int[][] newLayout = len==0 ? null : new int[len][];
		if (index>0) System.arraycopy(pstrMap, 0, newLayout, 0, index);
		if (index<len) System.arraycopy(pstrMap, index+1, newLayout, index, len-index);
		pstrMap = activeLayout = newLayout;
		switch (layer) {
		case 0: altLayout=pstrMap; break;
		case 1: deferredQueue=pstrMap;
		}
		// 调整事件窗口
		if (bagCursor >= len && bagCursor > 0) {
			bagCursor--; // 光标上移
			if (bagCursor<dragY) dragY-=gridCols; // 首行上移一行
		}
	}
	
	int getPageSize() {
		return 3;
	}

	/**
	 * 显示场景角色对话
	 */
	void showSpeech(int customer, boolean isScene, int bgFlags) {
		String dlg_str = "";
		// The text for speaker 0x4F depends on flags 0/8 and 0/9. With neither set, only the first
		// sentence is shown.
		if (customer==0x4F) // 红宝石对话按标志追加内容
			dlg_str = "    小七，我在洞中找到一块红宝石，"+(hasFlag(0, 8)?"1000块卖给你吧！":(hasFlag(0, 9)?"送给你吧！":""));
		else dlg_str = "    "+readString(customer);
		cursorPos = new int[3];
		boolean_item = isScene;
		// Top of the dialog area. The box itself starts 10 pixels lower and is 56 high.
		cursorPos[1] = screenHeight-70;
		cursorPos[2] = bgFlags;
		// 对话框位于屏幕底部
		dialog = new TextBox(font, DELTA*6, cursorPos[1]+10, screenWidth-DELTA*8, 56);
		// 说话者名称 + 对话内容, 绿字
		dialog.start(readString(0x29B+(isScene?dialogOffsetY:animEnd))+"："+"\n"+dlg_str, 200, 5, 0xFF00, 3);
		screenState = 0xD0100; // 进入对话状态
	}
	
	/**
	 * 显示全屏说明文字
	 */
	void showNotice(int type, int level) {
		dialogKind = type;
		dialog = new TextBox(font, DELTA*2, DELTA*2, screenWidth-DELTA*5, screenHeight-DELTA*5);
		// 绑定监听器
		dialog.listener = this;
		// Type 6 shows fixed text; other types read string 568+type.
		dialog.start((type==6
				?"请用手机访问： \nhttp://games.example":readString(568+type))
						, 100, 2, 0xFF00, level);
		screenState=0x990000;
	}
	
	/**
	 * 剧情脚本模拟: 逐句播放当前脚本, 播完后按dialogType执行后续处理
	 */
	void advanceScript() {
		// Each script row is {string id, 0 for a scene speaker, background flags}. The index is
		// moved before the check, so a chained script that sets it to -1 starts at row 0.
		animIndex++;
		// Past the last row, dialogType picks what follows: chain another script, open a menu,
		// start a stage or a battle, or return to state 0xC0000.
		if (animIndex >= currentScript.length) {
			switch (dialogType) {
			case 0:
				// Every chaining case changes dialogType before recursing. If it stayed the same,
				// an empty script would re-enter this case without end.
				dialogType++;
				currentScript = scripts[1];
				animStart=-41;
				animEnd=15;
				animIndex = -1;
				advanceScript();
				// Each breakCase label only labels its own break; control leaves the switch as a
				// plain break would.
				breakCase:break;
				
			case 2:
				setFlag(0, 2, true);
				compactCell(18, 53);
				// After -1 the next finished script falls to default and returns to state 0xC0000.
				dialogType = -1;
				screenState = 0xC0000;
				breakCase:break;
				
			case 3:
				setFlag(0, 3, true);
				removeObjectRef(6, 9, 36);
				dialogType = -1;
				screenState = 0xC0000;
				breakCase:break;
				
			case 4:
				setFlag(0, 7, true);
				compactCell(2, 88);
				dialogType = -1;
				screenState = 0xC0000;
				breakCase:break;
				
			case 5:
				// menuItems is filled before the menu is opened.
				menuItems=new String[]{"  战斗画面？  ", "  如何战斗？  ", "  初级技能？  ", "  都知道了！  "};
				showMenu(0x20400, 0);
				breakCase:break;
				
			case 6: case 7:
				showMenu(0x20500, 0);
				breakCase:break;
				
			case 9:
				// The sale menu appears only with flag 2/0; without it the script just ends.
				if (hasFlag(2, 0))
				{
					menuItems=new String[]{" 1000块卖出红宝石 ", " 送出红宝石 ", " 不关我事 "};
					showMenu(0x20400, 0);
				}
				else screenState = 0xC0000;
				breakCase:break;
				
			case 10:
				dialogType++;
				animOffset = -38;
				dialogOffsetY = DELTA*3;
				animStart = 0;
				animEnd = 0;
				currentScript = scripts[12];
				animIndex = -1;
				advanceScript();
				breakCase:break;
				
			case 11:
				dialogType = -1;
				// The money message shows only when flag 0/8 is set; state 0xE0000 displays that
				// box.
				if (hasFlag(0, 8)){
					dialog=new TextBox(font, DELTA*2, (screenHeight-16)/2, screenWidth-DELTA*4, DELTA+6);
					dialog.start("金钱+1000！", 0, 0, 0xFF00, 3);
					screenState = 0xE0000;
				}else screenState = 0xC0000;
				breakCase:break;
			
			case 12:
				dialogType = 13;
				animOffset=0;
				dialogOffsetY=0;
				animStart = -35;
				animEnd = 31;
				currentScript = new int[][] {{35,0,0},{35,1,0}};
				animIndex = -1;
				advanceScript();
				breakCase:break;
				
			case 13:
				setFlag(0, 11, true);
				compactCell(29,56);
				compactCell(30,56);
				compactCell(31,55);
				dialogType = -1;
				screenState = 0xC0000;
				breakCase:break;
				
			case 14:
				dialogType = 15;
				animOffset=0;
				dialogOffsetY=0;
				currentScript = new int[][] {{95,0,1}};
				animIndex = -1;
				advanceScript();
				breakCase:break;
				
			case 15:
				dialogType = 16;
				animOffset=-DELTA*4-3;
				dialogOffsetY=DELTA*3-1;
				animStart=-35;
				animEnd=31;
				currentScript = scripts[15];
				animIndex = -1;
				advanceScript();
				breakCase:break;
				
			case 16:
				dialogType = 17;
				animOffset=0;
				dialogOffsetY=0;
				currentScript = new int[][] {{98,0,1}};
				animIndex = -1;
				advanceScript();
				breakCase:break;
				
			case 17:
				compactCell(11,15);
				setFlag(0, 12, true);
				// dialogType is cleared before one more script is played, so that script ends in
				// default.
				dialogType = -1;
				animOffset=-DELTA*4-3;
				dialogOffsetY=DELTA*3-1;
				animStart=-35;
				animEnd=31;
				currentScript = scripts[16];
				animIndex = -1;
				advanceScript();
				breakCase:break;
				
			case 18:
				compactCell(30,21);
				dialogType = -1;
				setFlag(0, 13, true);
				screenState = 0xC0000;
				breakCase:break;
				
			case 19:
				compactCell(4,41);
				dialogType = -1;
				setFlag(0, 14, true);
				screenState = 0xC0000;
				breakCase:break;
				
			case 21:
				compactCell(35,5);
				dialogType = -1;
				screenState = 0xC0000;
				breakCase:break;
				
			case 22:
				// This chain runs out of numeric order: 22 goes to 86, and 86 goes back to 23.
				dialogType = 86;
				animOffset=-DELTA*4-3;
				dialogOffsetY=DELTA*3+5;
				currentScript = scripts[24];
				animIndex = -1;
				advanceScript();
				breakCase:break;
				
			case 23:
				compactCell(11,15);
				setFlag(0, 18, true);
				dialogType = -1;
				animOffset=-DELTA*4-3;
				dialogOffsetY=DELTA*3+5;
				currentScript=new int[][] {{147,0,0}};
				animIndex = -1;
				advanceScript();
				breakCase:break;
				
			case 24:
				menuItems=new String[]{" 很漂亮,值1000块 ", " 这件不太合身 "};
				showMenu(0x20400, 0);
				breakCase:break;
				
			case 25:
				compactCell(7,23);
				dialogType = -1;
				if (hasFlag(0, 20)){
					dialog=new TextBox(font, DELTA*2, (screenHeight-16)/2, screenWidth-DELTA*4, DELTA+6);
					dialog.start("金钱-1000！", 0, 0, 0xFF00, 3);
					screenState = 0xE0000;
				}else screenState = 0xC0000;
				breakCase:break;
				
			case 26:
				dialogType = 27;
				animOffset=-35;
				dialogOffsetY=31;
				currentScript = scripts[28];
				animIndex = -1;
				advanceScript();
				breakCase:break;
				
			case 27:
				dialogType=-1;
				compactCell(11,15);
				setFlag(0, 21, true);
				screenState = 0xC0000;
				breakCase:break;
				
			case 28:
				dialogType=-1;
				compactCell(32,60);
				setFlag(0, 22, true);
				screenState = 0xC0000;
				breakCase:break;
				
			// This stage start sets cursorX to 77 and chapter to 76. It does not touch
			// candidateSceneId or dialogCounts, unlike the later stage starts.
			case 31:
				setFlag(0, 23, true);
				dialogType = -1;
				dialogTimer = 99;
				cursorX = 77;
				eventCount = 76;
				chapter = 76;
				allyCount = 0;
				loadStage(0);
				breakCase:break;
				
			case 32:
				menuItems=new String[]{gold>=100?"100块，过河！":"钱不够100块，等等！", "再等等！"};
				showMenu(0x20400, 0);
				breakCase:break;
				
			case 35:
				dialogType = 36;
				animOffset=-DELTA*3-6;
				dialogOffsetY=DELTA*3+9;
				currentScript = new int[] [] {{211,0,0}};
				animIndex = -1;
				advanceScript();
				breakCase:break;
				
			case 36:
				compactCell(24,38);
				// Money is added before the message box is shown.
				addMoney(50000); // 加金钱50000
				setFlag(0, 32, true);
				dialogType=-1;
				dialog= new TextBox(font, DELTA*2, (screenHeight-16)/2, screenWidth-DELTA*4, DELTA+6);
				dialog.start("金钱+50000！", 0, 0, 0xFF00, 3);
				screenState = 0xE0000;
				breakCase:break;
				
			case 37:
				dialogType = 38;
				animOffset=-35;
				dialogOffsetY=DELTA*4-2;
				currentScript=scripts[41];
				animIndex = -1;
				advanceScript();
				breakCase:break;
				
			case 38:
				dialogType = 39;
				animOffset=-DELTA*3-6;
				dialogOffsetY=DELTA*3+9;
				animStart = -33;
				animEnd = 40;
				currentScript=scripts[42];
				animIndex = -1;
				advanceScript();
				breakCase:break;
				
			case 39:
				dialogType=-1;
				setFlag(0, 33, true);
				compactCell(7, 28);
				compactCell(5, 30);
				screenState = 0xC0000;
				breakCase:break;
				
			case 40:
				dialogType = 41;
				animOffset=-35;
				dialogOffsetY=DELTA*4-2;
				animStart = -36;
				animEnd = 39;
				currentScript=scripts[44];
				animIndex = -1;
				advanceScript();
				breakCase:break;
				
			case 41:
				dialogType=-1;
				setFlag(0, 34, true);
				compactCell(13, 23);
				compactCell(11, 19);
				screenState = 0xC0000;
				breakCase:break;
				
			case 42:
				dialogType=-1;
				setFlag(0, 35, true);
				compactCell(0, 64);
				screenState = 0xC0000;
				breakCase:break;
				
			case 44:
				compactCell(44,54);
				addObjectRef(44, 54, 7);
				addObjectRef(43, 54, 34);
				dialogType=45;
				animOffset=0;
				dialogOffsetY=0;
				animStart=-35;
				animEnd=38;
				currentScript = scripts[47];
				animIndex = -1;
				advanceScript();
				breakCase:break;
			
			case 45:
				dialogTimer = 99;
				cursorX = -1;
				eventCount = 80;
				// chapter is copied from eventCount. dialogCounts must already exist, since both
				// of its first two slots are written before loadStage.
				chapter = eventCount;
				allyCount = 0;
				candidateSceneId = -1;
				dialogCounts[0] = 7;
				dialogCounts[1] = 29;
				loadStage(0);
				breakCase:break;
				
			case 46:
				compactCell(5,30);
				dialogType=-1;
				screenState = 0xC0000;
				breakCase:break;
				
			case 47:
				dialogType=48;
				animOffset=-35;
				dialogOffsetY=38;
				currentScript = new int[][] {{262,0,0}};
				animIndex = -1;
				advanceScript();
				breakCase:break;
				
			case 48:
				dialogType=49;
				animOffset=-DELTA*3-6;
				dialogOffsetY=DELTA*3+9;
				animStart = 0;
				animEnd = 0;
				currentScript=scripts[50];
				animIndex = -1;
				advanceScript();
				breakCase:break;
			
			case 49:
				dialogType=-1;
				compactCell(13, 23);
				compactCell(11, 19);
				setFlag(0, 37, true);
				// Sets three flag bits at once. Later cases OR in their own masks, so earlier bits
				// are kept.
				flagBits |= 0x1c0;
				screenState = 0xC0000;
				breakCase:break;
				
			case 50:
				dialogType=-1;
				setFlag(0, 38, true);
				compactCell(20, 8);
				screenState = 0xC0000;
				breakCase:break;
			
			case 52:
				dialogTimer = 99;
				cursorX = -1;
				eventCount = 83;
				chapter = eventCount;
				allyCount = 0;
				candidateSceneId = -1;
				dialogCounts[0] = 0x15;
				dialogCounts[1] = 9;
				loadStage(0);
				breakCase:break;
				
			case 53:
				addObjectRef(22, 10, 35);
				dialogType++;
				animOffset=-DELTA*3-6;
				dialogOffsetY=DELTA*3+9;
				animStart = 0;
				animEnd = 0;
				currentScript=scripts[55];
				animIndex = -1;
				advanceScript();
				breakCase:break;
				
			case 54:
				compactCell(22, 10);
				compactCell(20, 8);
				flagBits |= 0x200;
				dialogType=-1;
				screenState = 0xC0000;
				breakCase:break;
				
			case 55:
				compactCell(9, 28);
				setFlag(0, 40, true);
				dialogType=-1;
				screenState = 0xC0000;
				breakCase:break;
				
			case 56:
				dialogType=57;
				animOffset=-35;
				dialogOffsetY=38;
				currentScript = new int [][] {{285,0,0}};
				animIndex = -1;
				advanceScript();
				breakCase:break;
				
			case 57:
				dialogType=58;
				animOffset=-31;
				dialogOffsetY=43;
				animStart = 0;
				animEnd = 0;
				currentScript=scripts[58];
				animIndex = -1;
				advanceScript();
				breakCase:break;
				
			case 59:
				dialogType=60;
				animOffset=0;
				dialogOffsetY=0;
				animStart=-31;
				animEnd=43;
				currentScript = scripts[60];
				animIndex = -1;
				advanceScript();
				breakCase:break;
				
			case 60:
				dialogTimer = 99;
				cursorX = -1;
				eventCount = 84;
				chapter = eventCount;
				allyCount = 0;
				candidateSceneId = -1;
				dialogCounts[0] = 10;
				dialogCounts[1] = 29;
				loadStage(0);
				breakCase:break;
				
			case 61:
				addObjectRef(11,30,35);
				dialogType++;
				animOffset=-DELTA*3-6;
				dialogOffsetY=DELTA*3+9;
				animStart = 0;
				animEnd = 0;
				currentScript=scripts[62];
				animIndex = -1;
				advanceScript();
				breakCase:break;
				
			case 62:
				compactCell(11, 30);
				compactCell(9, 28);
				flagBits |= 0xc00;
				dialogType=-1;
				screenState = 0xC0000;
				breakCase:break;
				
			case 63:
				compactCell(4, 38);
				setFlag(0, 42, true);
				dialogType=-1;
				screenState = 0xC0000;
				breakCase:break;
				
			case 65:
				dialogTimer = 99;
				cursorX = -1;
				eventCount = 86;
				chapter = eventCount;
				allyCount = 0;
				candidateSceneId = -1;
				dialogCounts[0] = 5;
				dialogCounts[1] = 39;
				loadStage(0);
				breakCase:break;
				
			case 66:
				dialogType=67;
				animOffset=-35;
				dialogOffsetY=38;
				animStart = 0;
				animEnd = 0;
				currentScript=scripts[67];
				animIndex = -1;
				advanceScript();
				breakCase:break;
				
			case 67:
				dialogType++;
				animOffset=-DELTA*3-6;
				dialogOffsetY=DELTA*3+9;
				animStart=-35;
				animEnd=38;
				currentScript=scripts[68];
				animIndex = -1;
				advanceScript();
				breakCase:break;
				
			case 68:
				dialogType++;
				animOffset=0;
				dialogOffsetY=0;
				currentScript = new int[][] {{319,0,2}};
				animIndex = -1;
				advanceScript();
				breakCase:break;
				
			case 69:
				compactCell(4, 38);
				compactCell(6, 40);
				flagBits |= 0x3000;
				dialogType=-1;
				screenState = 0xC0000;
				breakCase:break;
				
			case 71:
				dialogTimer = 99;
				cursorX = -1;
				eventCount = 90;
				chapter = eventCount;
				allyCount = 0;
				candidateSceneId = -1;
				dialogCounts[0] = 0x07;
				dialogCounts[1] = 29;
				flagBits |= 0xc000;
				loadStage(0);
				breakCase:break;
				
			case 72:
				compactCell(6, 28);
				dialogType=-1;
				screenState = 0xC0000;
				breakCase:break;
				
			case 74:
				dialogTimer = 99;
				cursorX = -1;
				eventCount = 89;
				chapter = eventCount;
				allyCount = 0;
				candidateSceneId = -1;
				dialogCounts[0] = 27;
				dialogCounts[1] = 6;
				loadStage(0);
				breakCase:break;
				
			case 75:
				addObjectRef(27, 5, 34);
				dialogType++;
				animOffset=-35;
				dialogOffsetY=46;
				animStart = -36;
				animEnd = 39;
				currentScript=scripts[76];
				animIndex = -1;
				advanceScript();
				breakCase:break;
				
			case 76:
				dialogType++;
				animOffset=0;
				dialogOffsetY=0;
				currentScript = new int[][] {{356,0,0}};
				animIndex = -1;
				advanceScript();
				breakCase:break;
				
			case 77:
				compactCell(27, 5);
				compactCell(29, 7);
				dialogType=-1;
				screenState = 0xC0000;
				breakCase:break;
				
			case 79:
				dialogTimer = 99;
				cursorX = -1;
				eventCount = 75;
				chapter = eventCount;
				allyCount = 0;
				candidateSceneId = -1;
				dialogCounts[0] = 25;
				dialogCounts[1] = 12;
				loadStage(0);
				breakCase:break;
				
			case 80:
				addObjectRef(24,14,46);
				dialogType++;
				animOffset=-47;
				dialogOffsetY=34;
				animStart = -35;
				animEnd = 46;
				currentScript = scripts[80];
				animIndex = -1;
				advanceScript();
				breakCase:break;
				
			case 81:
				dialogType++;
				animOffset=0;
				dialogOffsetY=0;
				animStart = -36;
				animEnd = 39;
				currentScript = scripts[81];
				animIndex = -1;
				advanceScript();
				breakCase:break;
				
			case 82:
				dialogType++;
				animOffset=-35;
				dialogOffsetY=46;
				currentScript = new int[][] {{370,0,0}};
				animIndex = -1;
				advanceScript();
				breakCase:break;
				
			case 83:
				compactCell(24, 14);
				compactCell(26, 13);
				compactCell(25, 11);
				flagBits |= 0x30000;
				dialogType=-1;
				screenState = 0xC0000;
				breakCase:break;
				 
			case 84:
				compactCell(32,17);
				dialogType=-1;
				screenState = 0xC0000;
				breakCase:break;
				
			case 85:
				compactCell(37,61);
				dialogType=-1;
				screenState = 0xC0000;
				breakCase:break;
				
			case 86:
				dialogType=23;
				animOffset=-35;
				dialogOffsetY=31;
				animStart=0;
				animEnd=0;
				currentScript=scripts[25];
				animIndex = -1;
				advanceScript();
				breakCase:break;
				
			case 87:
				compactCell(7,47);
				compactCell(4,46);
				setFlag(0, 50, true);
				dialogType=-1;
				screenState = 0xC0000;
				breakCase:break;
				
			case 89:
				compactCell(19, 51);
				addObjectRef(20,49,35);
				addObjectRef(18,51,34);
				dialogType=90;
				animOffset=-DELTA*3-6;
				dialogOffsetY=DELTA*3+9;
				animStart = -35;
				animEnd = 46;
				currentScript=scripts[85];
				animIndex = -1;
				advanceScript();
				breakCase:break;
				
			case 90:
				dialogTimer = 99;
				cursorX = -1;
				eventCount = 90;
				chapter = eventCount;
				allyCount = 0;
				candidateSceneId = -1;
				dialogCounts[0] = 7;
				dialogCounts[1] = 29;
				loadStage(0);
				breakCase:break;
				
			case 91:
				// battleX is set before the notice opens.
				battleX = 0x20100;
				showNotice(5, 2);
				breakCase:break;
				
			// All these types end their script by starting a battle with -1.
			case 20: case 33: case 43: case 51: case 58: case 64: case 70: case 73: case 78: case 88: // 进入战斗
				startBattle(-1);
				breakCase:break;
				
			case 92: case 93: // 目的地
				// The first menu label depends on which of the two types is running.
				menuItems=new String[]{dialogType==92?"去落日镇！":"去夕阳城", "再等等！"};
				showMenu(0x20400, 0);
				breakCase:break;
				
			default:
				screenState = 0xC0000;
			}
		}else { // 显示下一句对话
			// A 0 in column 1 marks a scene speaker, so showSpeech takes its name from
			// dialogOffsetY.
			showSpeech(currentScript[animIndex][0], currentScript[animIndex][1]==0, currentScript[animIndex][2]);
		}
	}
	
}
