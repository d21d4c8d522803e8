/*
 * Wraps a string into lines that fit the box width and draws them as one static line, as pages, or
 * scrolling upward. start wraps the text and resets the position. Outside paged mode, start also
 * schedules a TickTask whose ticks reach onEvent, which grows scrollOffset and, in the scroll
 * modes, stops the timer and calls listener once every line has left the top. paint draws from
 * scrollOffset, or from lineIndex as moved by nextPage and prevPage.
 */
package game;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBox implements TickListener {

	public int left, top, width, height;
	Font font;

	public int mode = 0;

	public static final int MODE_SCROLL   = 2;
	public static final int MODE_PAGED    = 3;
	public static final int MODE_SCROLL_CENTERED = 4;

	public TickListener listener;

	public String text;

	int align;  // text align
	public static final int ALIGN_LEFT      = 0;
	public static final int ALIGN_CENTER    = 1;
	public static final int ALIGN_RIGHT     = 2;

	boolean fast;
	boolean finished = false;

	String[] lines;

	Timer timer;

	int lineIndex;            // index of first line to draw (used for paged mode)
	int firstLine;            // first line to render for scroll mode
	int scrollOffset;         // offset in pixels for scrolling
	int scrollStep;
	int color;
	
	// number of lines drawn on the current page
	int visibleCount = 0;
	int pageSize = 9;
	
	boolean shadow = false;
	int shadowColor = 0;

	public TextBox(Font font, int x, int y, int width, int height) {
		this.left = x;
		this.top = y;
		this.width = width;
		this.height = height;
		this.font = font;
		// Integer division: a 50 px box with a 12 px font gives 4 lines per page.
		pageSize = height/font.getHeight();
	}

	/**
	 * speed is the timer delay and period in milliseconds; steps is the number of pixels added to
	 * scrollOffset per tick. Mode 0 draws the text field, which start does not set.
	 */
	public void start(String text, int speed, int steps, int color, int mode) {
		wrapText(text);
		this.scrollStep = steps;
		this.color = color;
		lineIndex = 0;
		firstLine = 0;
		visibleCount = 0;
		scrollOffset = 0;
		fast = false;
		finished = false;
		this.mode = mode;
		if (mode != MODE_PAGED) {
			// A scroll still running stops, so that one timer alone ticks the box.
			if (timer != null) timer.cancel();
			timer = new Timer();
			timer.schedule(new TickTask(this), speed, speed);
		}
	}

	/**
	 * Breaks at each newline and before the first symbol that would push a line past the box
	 * width, even mid-word; a trailing newline adds no empty line. With width 30 and 10 px
	 * symbols, "abcd" becomes "abc" and "d".
	 */
	void wrapText(String text) {
		final int xL = 0, xR = width;
		int xS = 0;  // first symbol index
		int length = text.length();
		Vector vec = new Vector();
		for (int k = 0; k < length; k++) {
			char ch = text.charAt(k);
			if (ch == '\n') {
				if (k != length - 1) {
					vec.addElement(text.substring(xS,k));
					text = text.substring(k + 1);
					length = text.length();
					// restart scanning from the beginning of the remaining text
					k = -1;
					xS = 0;
				} else {   // carriage return at the end
					text = text.substring(0, k);
				}
			} else if (k > 0 && font.substringWidth(text, xS, k + 1) > xR - xL) {
				// Symbols xS..k-1 fit and symbol k would not.
				vec.addElement(text.substring(xS,k));
				text = text.substring(k);
				length = text.length();
				// restart scanning from the beginning of the remaining text
				k = -1;
				xS = 0;
			}
		}
		// The rest of the text becomes the last line even when it is empty, so lines always gets
		// at least one entry.
		vec.addElement(text);  // add last line
		int count =vec.size();
		if (count==0) {
			lines = null;
		} else {
			lines = new String[count];
			for (int k=0; k < count; k++) {
				lines[k] = (String)vec.elementAt(k);
			}
		}
	}

	/* implements TickListener */
	public synchronized void onEvent(int eventid, Object eventobj) {
		if (fast) {
			scrollOffset += scrollStep*10;
		} else {
			scrollOffset += scrollStep;
		}
		switch (this.mode) {
		case MODE_SCROLL:
		case MODE_SCROLL_CENTERED:
			// The scroll ends once scrollOffset passes the height of all lines plus the box: 3
			// lines of 10 px in a 50 px box end at 80. listener gets event 0 with this box as the
			// object.
			if (finished || lines == null || scrollOffset >= lines.length * font.getHeight() + height) {
				timer.cancel();
				if (listener != null) {
					listener.onEvent(0, this);
				}
			}
			break;
		
		}
    }

	public boolean hasNextPage() {
		if (lines == null) {
			return false;
		}
		// True when more than pageSize lines remain from lineIndex: with 20 lines and pageSize 9,
		// it is true at 0 and 9 and false at 18.
		if ((lines.length - lineIndex) > pageSize) {
			return true;
		}
		return false;
	}

	boolean nextPage() {
		if (hasNextPage()) {
			lineIndex += pageSize;
			return true;
		}
		return false;
	}

	public boolean hasPrevPage() {
		if (lines == null) {
			return false;
		}
		if (lineIndex >= pageSize) {
			return true;
		}
		return false;
	}

	boolean prevPage() {
		if (hasPrevPage()) {
			lineIndex -= pageSize;
			return true;
		}
		return false;
	}

	public void setShadow(boolean enable, int color) {
		shadow = enable;
		shadowColor = color;
	}

	public void paint(Graphics g) {
		if (finished) {
			return;
		}
		// The clip reaches 20 px past the right and bottom edges of the box.
		g.setClip(left, top, width + 20, height + 20);

		int sx = left, sy = top;
		int anchor = Graphics.TOP | Graphics.LEFT;

		switch (mode) { 

		case 0: {  // single line of static text
			if (text == null) return;

			switch (align) {
			case ALIGN_LEFT:
				sy = top + (height - font.getHeight())/2;
				break;
			case ALIGN_CENTER:
				sx = left + (width - font.stringWidth(text))/2;
				sy = top + (height - font.getHeight())/2;
				break;
			case ALIGN_RIGHT:
				sx = left + width;
				sy = top + (height - font.getHeight())/2;
				anchor = Graphics.TOP | Graphics.RIGHT;
				break;
			}

			if (shadow) {
				g.setColor(shadowColor);
				g.drawString(text, sx+1, sy+1, anchor);
			}
			g.setColor(color);
			g.drawString(text, sx, sy, anchor);
			break;}

		case MODE_SCROLL_CENTERED: 
		case MODE_SCROLL:{
			if (lines == null) return;

			if (scrollOffset <= height) {
				firstLine = 0;
				sy = height - scrollOffset;
			} else {
				firstLine = (scrollOffset - height) / font.getHeight();
				sy = -(scrollOffset - height) % font.getHeight();
			}

			while (firstLine < lines.length && sy < height) {
				sx = left;
				if (mode == MODE_SCROLL_CENTERED) {
					sx += (width - font.stringWidth(lines[firstLine]))/2;
				}

				// fade lines out towards the top and bottom edges
				int alpha = 100;
				// dif is the distance of the line top from the middle as a percent of half the
				// height, and alpha falls with its cube. In a 50 px box, a top at 10 gives dif 60
				// and alpha 79.
				int dif = 100*(Math.abs( sy - height/2 )*2)/height;
				if (dif > 100) dif = 100;
				alpha = 100 - dif*dif*dif/10000;

				if (shadow) {
					g.setColor(blend(shadowColor, alpha));
					g.drawString(lines[firstLine], sx+1, top+sy+1, anchor);
				}
				g.setColor(blend(color, alpha));
				g.drawString(lines[firstLine], sx, top+sy, anchor);
				sy += font.getHeight();
				firstLine++;
			}
			break;}

		case MODE_PAGED:
			if (lines==null) return;
			int line = lineIndex;
			// A line starts only where it fits whole in the box, so a page shows pageSize lines.
			int lastTop = top + this.height - font.getHeight();
			visibleCount = 0;
			
			while (line < lines.length && sy <= lastTop) {
				if (shadow) {
					g.setColor(shadowColor);
					g.drawString(lines[line], sx+1, sy+1, anchor);
				}
				g.setColor(color);
				g.drawString(lines[line], sx, sy, anchor);
				sy += font.getHeight();
				line++;
				visibleCount++;
			}
			break;
		}
	}

	/**
	 * Scales each RGB channel by p percent toward black and drops bits above the low 24: 0xFF8040
	 * at 50 gives 0x7F4020.
	 */
	int blend(int c, int p) {
		return
		((((c&0xFF0000)>>16)*p/100)<<16) +
		((((c&0x00FF00)>>8 )*p/100)<<8) +
		((c&0x0000FF)*p/100);
	}
}
