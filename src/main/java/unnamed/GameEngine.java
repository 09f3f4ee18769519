package unnamed;

import com.sorrent.game.GameMIDletZUMA;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's controller: the frame clock and key bits that GameScreen fills, and the play field.
 */
public final class GameEngine {
   public long frameTime;
   public long lastFrameTime;
   public int frameCount;
   public int keysPressed;
   public int keysHeld;
   public int keysReleased;
   public final Object inputLock = new Object();
   private GameScreen screen;
   private boolean active;
   private Image background;

   public final void setScreen(GameScreen screen) {
      this.screen = screen;
   }

   public final void setActive(boolean active) {
      this.active = active;
   }

   public final void suspend() {
      this.active = false;
   }

   public final void update() {
      if (this.active) {
         // Presses and releases last one frame. keysHeld stays until the key is released.
         synchronized(this.inputLock) {
            this.keysPressed = 0;
            this.keysReleased = 0;
         }

         this.screen.repaint();
      }
   }

   public final void paint(Graphics graphics) {
      // Image 3 is kept as raw bytes, so each getImage decodes it anew: decode it once, not every
      // frame.
      if (this.background == null) {
         this.background = GameMIDletZUMA.resourceLoader.getImage(3);
      }

      // The background fills the map from its top left corner.
      graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
   }
}
