package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's own text, such as the soft-key labels on the command bar.
 */
public final class TextRenderer {
   public final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
      graphics.setFont(GameScreen.font);
      // white, to read on the dark bar
      graphics.setColor(0xffffff);
      graphics.drawString(text, x, y, anchor);
   }
}
