package game;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements TickListener, Runnable {
	int cellWidth2 = 37;
	int attackRange = 25;
	int rowCount;
	int colCount;
	int[] bgOffset;
	int[] playerPos = new int[4];
	int selectedIndex2 = 8;
	int rightRange = 6;
	int cursorY = 16;
	int lineHeight = 18;
	Random random;
	public static final int RED_COLOR = 16711680;
	Hashtable itemTable;
	int animFrame = 10;
	int frameCounter = 0;
	boolean armorOn = false;
	public int stage;
	public int entryCount;
	int area;
	public int mapWidth;
	public int mapHeight;
	/**
	 * Per cell, byte 0 is the tile: its low 4 bits pick images[6 + n], 0x10 means it is under an
	 * object footprint, 0x20 means a sprite stands here, and 0x40 means a kind/value pair was
	 * added. A negative tile byte is not drawn. Later bytes: a negative byte is an object
	 * reference -(objectIndex + 1), 0..15 is a kind followed by one value byte, and 64 and up is a
	 * sprite reference 64 | slot. Any walker must skip the value byte after a kind, because the
	 * value can itself be negative.
	 */
	public byte[][][] cellData;
	int candidateSceneId;
	int[] savedPos;
	int[][] animFrames2;
	int[][] heightMap;
	int[][][] layerMap;
	int[] playerSprite;
	int[] heroStats;
	int[][] secondGrid = new int[10][];
	int[][] frameSizes = {{25, 37}, {63, 58}, {26, 37}, {25, 35}};
	int[][] attackMap;
	boolean frozen = false;
	int[][] deferredQueue = new int[0][];
	int[] eventObjects;
	int[][] groupSizes = {{578, 579}, {580, 581, 582}, {583, 584, 585, 586, 587}, {588, 589, 590, 591, 592, 593, 594, 595},
			{596, 597, 598, 599, 600, 601}};
	Image[] images;
	byte[][] dataBlocks;
	int[][][] blockIndex;
	boolean hardMode = false;
	boolean active = true;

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
			this.itemTable = new Hashtable();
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
												this.itemTable.put(Integer.toString(value), new int[]{col, row});
												continue;
											}
										case 4:
											{
												// Flag-gated events: continue drops the entry or
												// puts object 7 in its place, and break keeps it.
												int event = this.eventCode(this.stage, this.area, value);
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
												grown[length] = (byte) this.eventObjects[index * 2];
												this.cellData[row][col] = grown;
												// This is break, not continue, so the event's object
												// reference is followed by the raw kind/value pair
												// below.
												break;
											}
										case 5:
											{
												int index = this.findIndex(5, this.eventCode(this.stage, this.area, value));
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
											if (this.entryCount > 0 && entryId >= 0) {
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
			this.attackMap = new int[size][];
			for (int k = 0; k < size; k++) {
				this.attackMap[k] = (int[]) spawns.elementAt(k);
			}
			// Mark the cells covered by each placed object's footprint.
			for (int row = 0; row < this.mapHeight; row++) {
				for (int col = 0; col < this.mapWidth; col++) {
					int length = this.cellData[row][col].length;
					for (int k = 1; k < length; k++) {
						if (this.cellData[row][col][k] < 0) {
							int objectIndex = Math.abs(this.cellData[row][col][k]) - 1;
							int count = this.layerMap[objectIndex].length;
							boolean oddRow = false;
							if (row % 2 != 0) {
								oddRow = true;
							}
							for (int n = 0; n < count; n++) {
								int x = this.layerMap[objectIndex][n][0] + col;
								int y = this.layerMap[objectIndex][n][1] + row;
								// Rows are staggered: from an odd row, odd vertical offsets land
								// one column further left. Cells outside the map are ignored.
								if (oddRow && this.layerMap[objectIndex][n][1] % 2 != 0) {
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
			Enumeration keys = this.itemTable.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				int[] pos = (int[]) this.itemTable.get(key);
				int flag = this.flagIndex(Integer.parseInt(key));
				// Object 12 if flag 3 is set for the item, else object 11.
				this.addObjectRef(pos[0], pos[1], this.hasFlag(3, flag) ? 12 : 11);
			}
			// Slot 0 is the player. Every other sprite slot from the previous map is dropped.
			this.secondGrid = new int[1][];
			this.secondGrid[0] = this.playerSprite;
			// Returning to candidateSceneId uses savedPos in place of any entry marker.
			if (mapId == this.candidateSceneId && entryId >= 0) {
				result = this.savedPos;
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
					this.deferredQueue = new int[6][];
					for (int slot = 10; slot < 16; slot++) {
						int unitType = 0;
						if (fixedType < 0) {
							// The type base is the sum of the earlier group sizes 2, 3, 5, 8, 6.
							// Group 3 starts at 2 + 3 + 5 = 10.
							for (int k = 0; k < group; k++) {
								unitType += this.groupSizes[k].length;
							}
							for (int k = 0; k < this.groupSizes[group].length; k++) {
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
						this.deferredQueue[slot - 10] = this.createUnit(slot, unitType > 21 ? 21 : unitType, this.hardMode ? this.heroStats[0] : level);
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
			graphics.setClip(this.bgOffset[0], this.bgOffset[1], this.bgOffset[2] + 1, this.bgOffset[3] + 1);
			graphics.setColor(0);
			graphics.fillRect(this.bgOffset[0], this.bgOffset[1], this.bgOffset[2], this.bgOffset[3]);
			// Rows overlap by half: 25 / 2 = 12 px down per row and 36 px across per column.
			int rowStep = this.attackRange / 2;
			int colStep = this.cellWidth2 - 1;
			int lastCol = this.playerPos[0] + this.rightRange;
			int firstCol = this.playerPos[0] - this.selectedIndex2;
			if (firstCol <= 0) {
				firstCol = 0;
			}

			if (lastCol >= this.mapWidth - 1) {
				lastCol = this.mapWidth - 1;
			}

			int lastRow = this.playerPos[1] + this.lineHeight;
			int firstRow = this.playerPos[1] - this.cursorY;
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
			int evenRowX = this.bgOffset[2] / 2 - (colsLeft * colStep + this.cellWidth2 / 2 + 1) - this.playerPos[2];
			int y = this.bgOffset[3] / 2 - rowsAbove * rowStep - rowStep - 1 - this.playerPos[3];
			// If firstRow has the other parity from the player's row, the even-row origin moves
			// half a cell (18 px) to keep the stagger.
			if (rowsAbove % 2 == 1) {
				if (this.playerPos[1] % 2 == 0) {
					evenRowX -= this.cellWidth2 / 2;
				} else {
					evenRowX += this.cellWidth2 / 2;
				}
			}

			// Alternate rows of the staggered grid are shifted by half a cell.
			int oddRowX = evenRowX + (firstRow % 2 == 0 ? -1 : 1) * (this.cellWidth2 / 2);
			int rowHeight = rowStep;
			boolean shifted = false;
			Vector overlays = new Vector();
			// Negative lower bounds let tiles that are partly off the left or top edge still be
			// drawn.
			int[] bounds = new int[]{-this.cellWidth2, -this.attackRange, this.bgOffset[2], this.bgOffset[3]};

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
					// A row of animFrames2 longer than 4 switches to the source position in [6],
					// [7] while frameCounter % [4] >= [5].
					if (this.animFrames2[objectIndex].length > 4 && this.frameCounter % this.animFrames2[objectIndex][4] >= this.animFrames2[objectIndex][5]) {
						frameOffset = 6;
					}

					this.drawClippedImage(graphics, this.images[objectIndex < 30 || objectIndex == 44 || objectIndex == 47 ? 18 : 17], entry[1] - this.heightMap[objectIndex][0], entry[2] - this.heightMap[objectIndex][1], this.animFrames2[objectIndex][frameOffset], this.animFrames2[objectIndex][frameOffset + 1], this.animFrames2[objectIndex][2], this.animFrames2[objectIndex][3], 0);
				} else {
					int[] sprite = null;
					entry[0] -= 64;
					int srcX = -1;
					sprite = this.secondGrid[entry[0]];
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
							this.drawClippedImage(graphics, this.images[20 + (sprite[4] > 0 ? 1 : 0)], entry[1] + sprite[2] - (frameWidth - this.cellWidth2) / 2, entry[2] - frameHeight + this.attackRange * 3 / 4 + sprite[3], srcX, srcY, frameWidth, frameHeight, 0);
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
			int[] sprite = this.secondGrid[index];
			if (mode > 0) {
				// -33 clears the 0x20 bit.
				this.cellData[sprite[1]][sprite[0]][0] &= -33;

				byte[] cell = this.cellData[sprite[1]][sprite[0]];
				int length = cell.length;

				for(int k = 1; k < length; ++k) {
					if (cell[k] > 0) {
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
		length = this.layerMap[objectIndex].length;
		boolean oddRow = false;
		if (y % 2 != 0) {
			oddRow = true;
		}

		for(int k = 0; k < length; ++k) {
			int cellX = this.layerMap[objectIndex][k][0] + x;
			int cellY = this.layerMap[objectIndex][k][1] + y;
			if (oddRow && this.layerMap[objectIndex][k][1] % 2 != 0) {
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
			if (cell[k] > 0) {
				if (cell[k] < 16) {
					++k;
				}
			} else if (cell[k] == -(objectIndex + 1)) {
				this.removeBytes(x, y, k, 1);
				length = this.layerMap[objectIndex].length;
				boolean oddRow = false;
				if (y % 2 != 0) {
					oddRow = true;
				}

				for(int n = 0; n < length; ++n) {
					int cellX = this.layerMap[objectIndex][n][0] + x;
					int cellY = this.layerMap[objectIndex][n][1] + y;
					if (oddRow && this.layerMap[objectIndex][n][1] % 2 != 0) {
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
			if (cell[k] > 0) {
				if (cell[k] < 16) {
					this.removeBytes(x, y, k, 2);
					this.cellData[y][x][0] &= ~0;
					--k;
					this.animFrame -= 2;
				}
			} else if (cell[k] < 0) {
				this.removeBytes(x, y, k, 1);
				// This clears 0x10 on this cell only, not across the object's footprint.
				this.cellData[y][x][0] = (byte)(this.cellData[y][x][0] & -17);
				--k;
				--this.animFrame;
			}
		}

	}

	void refreshSprites(int x, int y) {
		if (!this.frozen) {
			int count = this.attackMap.length;

			for(int k = 0; k < count; ++k) {
				int dx = x - this.attackMap[k][0];
				int dy = y - this.attackMap[k][1];
				// The window is the drawn area plus 5 cells: dx from -10 to 12 and dy from -22 to
				// 20.
				if (dx < this.selectedIndex2 + 5 && dx > -this.rightRange - 5 && dy < this.cursorY + 5 && dy > -this.lineHeight - 5) {
					// A [2] of 0 means no slot, since slot 0 is the player and is never freed. A
					// spawn on the player's cell waits.
					if (this.attackMap[k][2] == 0 && (this.attackMap[k][0] != this.secondGrid[0][0] || this.attackMap[k][1] != this.secondGrid[0][1])) {
						// A negative spawn value takes getPageSize() as its type. The sprite
						// starts in state 1 with frame toggle 0.
						int[] sprite = new int[]{this.attackMap[k][0], this.attackMap[k][1], 0, 0, this.attackMap[k][3] < 0 ? this.getPageSize() : this.attackMap[k][3], 1, 0, k};
						int slots = this.secondGrid.length;
						boolean placed = false;

						for(int slot = 0; slot < slots; ++slot) {
							if (this.secondGrid[slot] == null) {
								this.secondGrid[slot] = sprite;
								this.attackMap[k][2] = slot;
								placed = true;
								break;
							}
						}

						if (!placed) {
							int[][] grown = new int[slots + 1][];
							System.arraycopy(this.secondGrid, 0, grown, 0, slots);
							grown[slots] = sprite;
							this.attackMap[k][2] = slots;
							this.secondGrid = grown;
						}

						this.setSprite(this.attackMap[k][2], this.attackMap[k][0], this.attackMap[k][1], 0, 0, 0);
					}
				} else if (this.attackMap[k][2] != 0) {
					if (this.secondGrid[this.attackMap[k][2]] == null) {
						this.attackMap[k][2] = 0;
					} else {
						int distX = Math.abs(x - this.secondGrid[this.attackMap[k][2]][0]);
						int distY = Math.abs(y - this.secondGrid[this.attackMap[k][2]][1]);
						// Despawns only beyond rowCount columns or colCount rows from (x, y). The
						// spawn record is reset, so it can reappear at its spawn cell.
						if (distX > this.rowCount || distY > this.colCount) {
							this.setSprite(this.attackMap[k][2], 0, 0, 0, 0, 2);
							this.secondGrid[this.attackMap[k][2]] = null;
							this.attackMap[k][2] = 0;
						}
					}
				}
			}

		}
	}
}
