/*
 * Starts the game with no get more games attributes and checks that it moves from state 116 to
 * state 111 after FIRE, leaving five menu items.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsLanguagesThenSplashThenMainMenu() throws Exception {
        BaseGameCanvas canvas = Phone.start();
        assertTrue(canvas instanceof AddledMenu);
        assertEquals(116, Phone.await(canvas, "state", new Integer(116), 5000));
        Phone.press(canvas.getKeyCode(Canvas.FIRE));
        assertEquals(111, Phone.await(canvas, "state", new Integer(111), 8000));
        // This JAD has no GMG-Mode and GMG-URL: no "get more games" item.
        assertEquals(5, ((java.util.Vector) Phone.field(Phone.menu(), "labels")).size());
    }
}
