package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void helpAndAboutNoticesOpenPageAndReturn() throws Exception {
        GameCanvas canvas = Phone.mainMenu(3);
        assertEquals(GameCanvas.STATE_HELP_MENU, canvas.screenState);
        // 操作方法 is paged: DOWN and UP move, the right soft key returns to help
        Phone.action(Phone.DOWN);
        Phone.action(Phone.DOWN);
        Phone.fire();
        assertEquals(GameCanvas.STATE_NOTICE, canvas.screenState);
        assertEquals(canvas.readString(571).substring(0, 4), canvas.dialog.lines[0]);
        Phone.action(Phone.DOWN);
        assertEquals(canvas.dialog.pageSize, canvas.dialog.lineIndex);
        Phone.action(Phone.UP);
        assertEquals(0, canvas.dialog.lineIndex);
        Phone.back();
        assertEquals(GameCanvas.STATE_HELP_MENU, canvas.screenState);
        // 制作人员 scrolls and returns by itself to the menu that opened help
        Phone.action(Phone.DOWN);
        Phone.fire();
        assertEquals(TextBox.MODE_SCROLL_CENTERED, canvas.dialog.mode);
        Phone.action(Canvas.FIRE);
        assertTrue(canvas.dialog.fast);
        assertTrue(Phone.waitFor(GameCanvas.STATE_MAIN_MENU, 15000));
        // 返回上级 comes back to the main menu with the cursor on 游戏帮助
        Phone.mainMenu(3);
        Phone.action(Phone.UP);
        Phone.fire();
        assertEquals(GameCanvas.STATE_MAIN_MENU, canvas.screenState);
        assertEquals(3, canvas.selectedIndex);
        // 关于 shows string 568 and the right soft key closes it
        Phone.action(Phone.DOWN);
        Phone.fire();
        assertEquals(GameCanvas.STATE_NOTICE, canvas.screenState);
        assertEquals(0, canvas.noticeType);
        Phone.back();
        assertEquals(GameCanvas.STATE_MAIN_MENU, canvas.screenState);
    }

    @Test
    public void optionsKeptByFireAreStoredAndOptionsLeftWithBackAreUndone() throws Exception {
        GameCanvas canvas = Phone.mainMenu(2);
        assertEquals(GameCanvas.STATE_OPTIONS, canvas.screenState);
        Phone.action(Phone.RIGHT);
        assertEquals(0, canvas.settings[1]);
        Phone.action(Phone.DOWN);
        Phone.action(Phone.LEFT);
        assertEquals(15, canvas.settings[2]);
        Phone.fire();
        assertEquals(GameCanvas.STATE_MAIN_MENU, canvas.screenState);
        byte[] kept = (byte[]) canvas.settings.clone();
        canvas.settings = new byte[]{10, 1, 16, 0};
        assertTrue(canvas.loadOptions());
        assertArrayEquals(kept, canvas.settings);
        // a change left with the right soft key is undone
        Phone.mainMenu(2);
        Phone.action(Phone.DOWN);
        Phone.action(Phone.RIGHT);
        assertEquals(16, canvas.settings[2]);
        Phone.back();
        assertArrayEquals(kept, canvas.settings);
        assertEquals(GameCanvas.STATE_MAIN_MENU, canvas.screenState);
    }
}
