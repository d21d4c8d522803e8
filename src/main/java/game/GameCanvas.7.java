package game;

import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

public class GameCanvas extends FullCanvas implements TickListener, Runnable {
	int screenState = 0;

	int frameDelay = 100;

	Random random;

	public static Timer timer;

	int[][] cellGrid = new int[10][];
	int[][] frames;

	int[] itemMasks;

	// item ids grouped by tier
	int[][] itemTiers = { { 578, 579 }, { 580, 581, 582 }, { 583, 584, 585, 586, 587 },
			{ 588, 589, 590, 591, 592, 593, 594, 595 }, { 596, 597, 598, 599, 600, 601 } };

	int[][] anchors;

	int[][] animFrames;

	int[][] offsetTable;

	int currentState = -1;

	int animOffset;

	int dialogOffsetY;

	int dialogTimer;

	int animStart;

	int animEnd;

	int animIndex;

	TickTask helpDialog;

	int[] baseDamage = { 18, 20, 25, 12, 8, 7 };
	int[] expTable = { 333330, 593510, 992320, 229940, 555508, 353515, 337725, 939330, 993310,
			339920, 445713, 559915, 992505
	};

	int[][][] scripts;

	int[][] currentScript;

	int currentTrack = -1;

	boolean allyPresent;

	int lastSound = -1;

	int dialogType = 0;

	void advanceEvent(int code) {
		// Restores the track saved by startBattle and stops the battle tick before the story moves
		// on. A negative code does only this.
		playMusic(lastSound, -1, false);

		helpDialog.cancel();
		if (0 <= code) {

			switch (dialogType) {
			case 20:
				dialogType = 85;
				setFlag(0, 0x10, true);
				animOffset = 0;
				dialogOffsetY = 0;

				animStart = -35;
				animEnd = 31;
				currentScript = scripts[21];
				// -1 makes advanceScript start at the first step.
				animIndex = -1;
				advanceScript();

				break;

			case 33:
				dialogType = -1;
				setFlag(0, 0x1b, true);

				screenState = 786432;

				break;
			case 34:
				dialogType = -1;
				setFlag(0, 0x1d, true);
				compactCell(0x2c, 0x45);

				animStart = 0;
				animEnd = 0;
				animOffset = -36;
				dialogOffsetY = 39;
				currentScript = scripts[38];
				animIndex = -1;
				advanceScript();

				break;
			case 43:
				dialogType = 44;
				setFlag(0, 0x24, true);

				animOffset = -31;
				dialogOffsetY = 41;

				currentScript = new int[][] { { 244, 0, 0 } };

				animIndex = -1;
				advanceScript();
				break;
			case 51:
				compactCell(0x22, 0x21);
				addObjectRef(0x22, 0x21, 7);
				dialogType = 52;
				setFlag(0, 0x27, true);

				animOffset = -31;
				dialogOffsetY = 41 + 1;

				animStart = 0;
				animEnd = 0;

				currentScript = scripts[53];
				animIndex = -1;
				advanceScript();

				break;
			case 58:
				compactCell(0x16, 56);
				addObjectRef(0x16, 56, 7);
				dialogType = 59;
				setFlag(0, 0x29, true);

				animOffset = -31;
				dialogOffsetY = 41 + 2;

				animStart = -35;
				animEnd = 38;

				currentScript = scripts[59];
				animIndex = -1;
				advanceScript();
				break;
			case 64:
				compactCell(0xf, 44);
				addObjectRef(0xf, 44, 7);
				dialogType = 65;
				setFlag(0, 0x2b, true);

				animOffset = -31;
				dialogOffsetY = 41 + 3;

				animStart = 0;
				animEnd = 0;

				currentScript = scripts[65];
				animIndex = -1;
				advanceScript();
				break;
			case 70:
				dialogType = 71;
				compactCell(10, 31);
				addObjectRef(10, 31, 7);
				setFlag(0, 0x2d, true);

				animOffset = -31;
				dialogOffsetY = 41 + 4;
				animStart = 0;
				animEnd = 0;

				currentScript = scripts[71];
				animIndex = -1;
				advanceScript();
				break;
			case 73:
				dialogType = 74;
				compactCell(7, 7);
				addObjectRef(7, 7, 7);
				setFlag(0, 0x2e, true);

				animOffset = 0;
				dialogOffsetY = 0;
				animStart = -31;
				animEnd = 47;
				currentScript = scripts[74];
				animIndex = -1;
				advanceScript();
				break;
			case 78:
				dialogType = 79;
				compactCell(0x27, 89);
				addObjectRef(0x27, 89, 7);
				setFlag(0, 0x30, true);

				animOffset = 0;
				dialogOffsetY = 0;

				animStart = -31;
				animEnd = 48;
				currentScript = scripts[78];
				animIndex = -1;
				advanceScript();
				break;
			case 88:
				dialogType = 89;

				animOffset = -31;
				dialogOffsetY = 41 + 10;
				animStart = 0;
				animEnd = 0;
				currentScript = scripts[84];
				animIndex = -1;
				advanceScript();
				break;
			default:
				dialogType = -1;
				screenState = 786432;
				break;
			}
		}
	}

	int eventCount = 0;

	int candidateSceneId;

	int[] itemSlots;

	void growStats(int[] dst, int characterId) {
		dst[0]++;

		for (int i = 0; i < 4; ++i) {
			// The remainder can be negative, so growth may fall below the base. The second value
			// of each pair must be nonzero.
			dst[5 + i] += frames[characterId][2 * i] + random.nextInt() % frames[characterId][2 * i + 1];
		}

		// Example: dst[5]=100 at level 12 gives 100*33*2/10 = 660.
		dst[15] = dst[5] * 33 * (1 + dst[0] / 10) / 10;
	}

	int[][][] cutsceneData;
	int[][] flagMap;

	int[] createUnit(int type, int characterId, int level) {
		int mode = -1;
		switch (characterId) {
		case -1: {
			// pick a random item from the current scene's item mask
			int idx = findIndex(9, encodeId(chapter, dialogTimer, 0));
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
				numBonus = characterId;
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
		return (tryAll != false ? 1 : 0);
	}

	public int chapter;

	int[] dialogCounts;

	public int allyCount;

	int[] heroStats;

	int gold = 0;

	int[][] attackMap;

	int cursorX = 0;

	void setFlags(int[] delta, boolean set) {
		for (int i = 0; i < 5; ++i) {
			if (set) {
				chapterStart[i] |= delta[i];
			} else {
				chapterStart[i] &= ~delta[i];
			}
		}
	}

	int historyIndex = 0;

	void resetBattle() {
		chapterNames = new String[] { "攻击", "左移", "物品", "右移", "防御" };
		// Clears bit 32 on all five menu entries.
		setFlags(new int[] { 32, 32, 32, 32, 32 }, false);
		allyPresent = false;

		historyIndex = 0;
	}

	int flagBits;

	byte[][] flagBits2;

	int[][] altLayout;

	void initGame() {
		flagBits2 = new byte[4][];
		flagBits2[0] = new byte[10];
		flagBits2[1] = new byte[40];
		flagBits2[2] = new byte[10];
		flagBits2[3] = new byte[50];

		dialogType = 0;

		dialogCounts = new int[10];
		heroStats = new int[16];

		chapter = 75;
		allyCount = 0;
		dialogTimer = 99;

		dialogCounts[0] = 4;
		dialogCounts[1] = 39;

		gold = 0;

		flagBits = 1;

		for (int i = 0; i < 1; ++i) {
			growStats(heroStats, 0);
		}

		equipment = new int[][] { { 10, 17, 0, 0 }, { 11, 21, 0, 0 }, { 12, 23, 0, 0 }, { 13, 14, 0, 0 }, { 14, 9, 0, 0 }, { 15, 6, 11, 0 } };
		computeStats(heroStats, equipment);
		heroStats[2] = heroStats[3];
		candidateSceneId = -1;

		itemSlots = null;
		cursorX = 0;

		eventCount = chapter;

		altLayout = new int[0][];
		loadStage(0);
	}

	int[][] equipment;

	int[] colorTable;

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
	String[] chapterNames;
	int[] chapterStart;

	int[][] choiceMap;

	int[][] fighters;

	void startBattle(int characterId) {
		currentState = characterId;
		screenState = 327680;

		if (anchors == null) {
			anchors = new int[][] { { 113, 69 }, { 62, 78 }, { 30, 112 }, { 127, 121 }, { 151, 145 }, { 95, 145 }, { 159, 97 } };
		}

		if (arcPoints == null) {
			arcPoints = new int[][] { { 0, 0 }, { -20, 0 }, { 20, 0 }, { -10, 7 }, { 10, -7 }, { 10, 7 }, { -10, -7 }, { 0, 11 }, { 0, -11 } };
		}
		chapterNames = new String[] { "攻击", "左移", "物品", "右移", "防御" };
		chapterStart = new int[] { 16, 0, 16, 0, 0 };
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

		cutsceneData = new int[4][][];
		flagMap = new int[4][];

		// Slot 3 is the player and shares the live equipment and heroStats arrays. The loop below
		// builds only slots 0..2.
		cutsceneData[3] = this.equipment;
		flagMap[3] = this.heroStats;


		switch (characterId) {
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

			int sceneKey = encodeId(chapter, dialogTimer, 0);

			// Flag 29 is set by advanceEvent case 34, so this scripted fight happens once only.
			if (790000 == sceneKey && 3 == attackMap[cellGrid[characterId][7]][3] && !hasFlag(0, 29)) {
				dialogType = 34;
				fighters[1][0] = 2;
				fighters[0][0] = 3;
				fighters[2][0] = 3;
				break;
			}
			int idx13 = findIndex(9, sceneKey);
			if (idx13 >= 0) {
				// deal enemy types from the scene's type mask, highest first
				int[] bonuses = { 2, 0, 1 };

				// Enemy types are dealt into slots 2, 0, 1 from the highest set bit down, each
				// with about even odds. Slots left over get the lowest set bit seen, or 13 if the
				// mask is empty.
				int i = 0;
				int lastType = 13;
				for (int k = 13; k >= 0; --k) {
					if ((colorTable[idx13] & 1 << k) != 0) {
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

		int levelIdx = findIndex(9, encodeId(chapter, dialogTimer, 0));
		int leveltmp = levelTable[levelIdx];
		for (int k = 0; k < 3; ++k) {
			if (fighters[k] == null) {
				continue;
			}

			// fighters[k][0] must be 1..13 here.
			fighters[k][11] = expTable[fighters[k][0] - 1];

			flagMap[k] = new int[16];

			for (int i = 0; i < leveltmp; ++i) {
				growStats(flagMap[k], fighters[k][0]);
			}

			cutsceneData[k] = new int[6][];
			for (int i = 10; i < 16; ++i) {
				cutsceneData[k][i - 10] = createUnit(i, -1, flagMap[k][0]);
			}

			computeStats(flagMap[k], cutsceneData[k]);
			flagMap[k][2] = flagMap[k][3];

		}

		for (int k = 0; k < fighters.length; ++k) {
			if (fighters[k] == null) {
				continue;
			}
			// flagMap[k][12] must be nonzero. The result is clamped to 15..50.
			fighters[k][5] = 15 + flagMap[k][0] * flagMap[k][14] / (2 * flagMap[k][12]);

			if (fighters[k][5] < 15) {
				fighters[k][5] = 15;
			}
			if (fighters[k][5] > 50) {
				fighters[k][5] = 50;
			}

			// At level 20 the thresholds are 680, 890, 480 and 140 before their floors.
			fighters[k][8] = 800 - flagMap[k][0] * 6;
			if (fighters[k][8] < 500) {
				fighters[k][8] = 500;
			}
			fighters[k][10] = 950 - flagMap[k][0] * 3;
			if (fighters[k][10] < 800) {
				fighters[k][10] = 800;
			}

			fighters[k][13] = 600 - flagMap[k][0] * 6;
			if (fighters[k][13] < 300) {
				fighters[k][13] = 300;
			}
			fighters[k][14] = 200 - flagMap[k][0] * 3;
			if (fighters[k][14] < 50) {
				fighters[k][14] = 50;
			}
		}

		floatTexts = new Vector[4];
		for (int k = 0; k < floatTexts.length; ++k) {
			floatTexts[k] = new Vector();
		}

		attackSlots = new int[4][];
		attackSlots[3] = new int[3];
		resetBattle();

		helpDialog = new TickTask(this);
		helpDialog.eventId = 9997;
		timer.schedule(helpDialog, 0, frameDelay);

		// The previous track is saved so advanceEvent can restore it.
		lastSound = currentTrack;
		playMusic(3, -1, false);
	}

	int[][] attackSlots;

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
					// For the player, 10|6 is 14, applied to menu entries 0 and 2.
					setFlags(new int[] { 10 | 6, 0, 10 | 6, 0, 0 }, false);
					chapterNames[0] = "必杀";
				}
			} else if ((fighters[i][4]) >= (fighters[i][8])) {
				fighters[i][9] |= 0x00000001;
				if (i == 3) {
					setFlags(new int[] { 10 | 6, 0, 10 | 6, 0, 0 }, false);
					chapterNames[0] = "攻击";
				}
			} else if ((fighters[i][9] & 0x00000003) != 0) {
				--fighters[i][6];
				if ((fighters[i][6]) <= (-5)) {
					fighters[i][9] &= ~(0x00000003);
					if (i == 3) {
						setFlags(new int[] { 10 | 6, 0, 10 | 6, 0, 0 }, true);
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
				int dmg = (flagMap[i][12] * flagMap[i][12] / flagMap[fighters[i][12]][13] / (i < 3 ? 5 : 1));

				if ((fighters[i][9] & 0x00000004) != 0) {
					dmg = dmg * 3 / 2;
				}

				if (fighters[targets[k]][7] == 34) {
					dmg /= 2;
				}

				// Entries are {amount, 0, kind}, where kind 3 is the plain hit and 0..2 are the
				// elemental bytes.
				floatTexts[targets[k]].addElement(new int[] { -dmg, 0, 3 });
				flagMap[targets[k]][2] -= dmg;

				if (flagMap[targets[k]][2] <= 0) {
					isDead = true;
				}

			}

			if ((fighters[i][9] & 8) != 0) {
				for (int j = 0; j < 3; ++j) {
					int atk = (cutsceneData[i][1][3] >> (j * 8)) & 0xff;
					if (atk == 0) {
						continue;
					}
					if (!defended) {
						// Without bit 16 the elemental byte is halved plus one, so 10 becomes 6.
						// With attack 30 and defence 20 that gives 30*6*80/500 = 28.
						atk = atk / 2 + 1;
					}

					int def = flagMap[targets[k]][9 + j];

					atk = flagMap[i][12] * atk * (100 - def) / 500;

					if (fighters[targets[k]][7] == 34) {
						atk /= 2;
					}

					floatTexts[targets[k]].addElement(new int[] { -atk, 0, j });
					flagMap[targets[k]][2] -= atk;

					if (flagMap[targets[k]][2] <= 0) {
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

	Vector[] floatTexts;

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

		// fighters[i][11] is a decimal-packed entry from expTable. For 593510 the attack chance is
		// 1 in 10 (last two digits), the special is 1 in 9 (fifth digit) and the bit-16 upgrade is
		// 1 in 5 (sixth digit). The last two digits must not be 00.
		final int base = r % 100;
		if (random.nextInt() % base != 0) {
			return;
		}
		r /= 10000;

		if ((r % 10) != 0 && random.nextInt() % (r % 10) == 0) {
			if ((cutsceneData[i][1][3] & 0x00ffffff) != 0) {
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

}
