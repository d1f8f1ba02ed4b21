import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * A full-screen Nokia canvas with an empty paint method.
 *
 * @see javax.microedition.lcdui.Canvas
 * @see com.nokia.mid.ui.FullCanvas
 * @see javax.microedition.lcdui.Graphics
 */
public class MinefieldCanvas extends FullCanvas{
    /**
     * Draws nothing.
     * @param g 
     */
    public void paint(Graphics g)
    {
    }
}
