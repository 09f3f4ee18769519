/*
 * Drives a full-screen canvas in two roles: a timed splash display and the game loop with key
 * input for a GameEngine. run() branches on mode. In mode 1 it plays an optional sound, repaints,
 * waits and then advances the splash. Otherwise it calls state.update() in a loop, paced to at
 * least 50 ms per frame, for as long as it is the thread stored in gameThread. Key events become
 * bit flags in the engine's keysPressed, keysHeld and keysReleased masks, set under the engine's
 * inputLock. Two soft-key command slots are drawn as a bar at the bottom and dispatched to the
 * midlet.
 */
package unnamed;

import com.sorrent.game.GameMIDletZUMA;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
   private GameEngine state;
   private GameMIDletZUMA midlet;
   private GameConfig config;
   /**
    * The loop thread re-reads this field on every iteration, and stopThread nulls it from another
    * thread. volatile makes that change visible, so the loop ends after its current update.
    */
   private volatile Thread gameThread = null;
   /**
    * Static and shared. stopThread sets it only when a loop thread existed; startThread and reset
    * clear it. keyPressed drops game keys while it is true.
    */
   public static boolean paused;
   public static int mapWidth;
   public static int mapHeight;
   public static int screenWidth;
   public static int screenHeight;
   public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   /**
    * 1 shows the splash, and 2 paints the engine clipped to the map area. 0 paints only the
    * command bar and ignores game keys.
    */
   public int mode = 0;
   /**
    * Sound code played by the splash run before its repaint; a negative value plays nothing.
    */
   private int pendingCode;
   private int delayMs;
   public Image splashImage;
   /**
    * Counts paints of the command bar while it slides away; addCommand resets it so the bar shows
    * again.
    */
   private int scrollOffset = 0;
   private Command leftCommand;
   private Command rightCommand;
   /**
    * Non-null only while a command is being dispatched, so a soft key pressed during commandAction
    * is not dispatched a second time.
    */
   private Command activeCommand;
   private TextRenderer textRenderer;

   public GameScreen(GameEngine engine, GameMIDletZUMA midlet, GameConfig config) {
      this.config = config;
      this.setFullScreenMode(true);
      this.textRenderer = GameConfig.textRenderer;
      screenWidth = this.getWidth();
      // screenHeight is 23 pixels more than the reported canvas height; it sizes the splash fill
      // and the full-screen clip in paint.
      screenHeight = this.getHeight() + 23;
      mapWidth = config.mapWidth;
      mapHeight = config.mapHeight;
      config.screen = this;
      this.midlet = midlet;
      // A null engine leaves state unset, but enterGame, the game loop and key handling all
      // dereference state.
      if (engine != null) {
         this.state = engine;
      }

   }

   public final void enterGame() {
      this.state.setActive(true);
      this.state.setScreen(this);
   }

   /**
    * Steps on midlet.splashStep. At 0 it loads image 2, moves to step 1 and starts a 3000 ms
    * splash with no sound. At any other step except -1 it marks the splash finished, wakes a
    * waiting splash thread and reports to the midlet. At -1 it does nothing, so repeated calls
    * after the end are harmless.
    */
   public final void advanceSplash() {
      if (this.midlet.splashStep == 0) {
         this.splashImage = GameMIDletZUMA.resourceLoader.getImage(2);
         ++this.midlet.splashStep;
         this.showWithDelay(-1, 3000);
      } else if (this.midlet.splashStep != -1) {
         this.midlet.splashStep = -1;

         try {
            // notifyAll needs this object's monitor, the same one run waits on.
            synchronized(this) {
               this.notifyAll();
            }
         } catch (Exception e) {
         }

         this.midlet.onSplashFinished();
      }
   }

   public final void run() {
      if (this.mode == 1) {
         try {
            if (this.pendingCode >= 0) {
               GameMIDletZUMA.playSound(this.pendingCode);
            }

            this.repaint();
            this.serviceRepaints();
            synchronized(this) {
               // The wait ends early when advanceSplash calls notifyAll, so a skipped splash does
               // not sit out its full delay.
               this.wait(this.delayMs);
            }

            // A key press has already called advanceSplash, so the flag is cleared here instead of
            // advancing a second time.
            if (this.midlet.splashSkipped) {
               this.midlet.splashSkipped = false;
            } else {
               this.advanceSplash();
            }
         } catch (Exception e) {
         }

      } else {
         // Comparing against gameThread ends the loop as soon as stopThread or reset replaces or
         // nulls the field.
         Thread current = Thread.currentThread();

         try {
            while(current == this.gameThread) {
               long now = System.currentTimeMillis();
               // Example: lastFrameTime 1000 and now 1030 give frameTime 30, so the thread sleeps
               // 20 ms below.
               this.state.frameTime = now - this.state.lastFrameTime;
               this.state.lastFrameTime = now;
               ++this.state.frameCount;
               this.state.update();
               // keep at least 50 ms per frame
               if (this.state.frameTime < 50L) {
                  try {
                     Thread.sleep(50L - this.state.frameTime);
                  } catch (InterruptedException e) {
                  }
               }
            }
         } catch (Exception e) {
         }

      }
   }

   /**
    * Clears all three key masks so no key stays pressed across the stop. The loop thread is not
    * interrupted; it exits at its next check.
    */
   public final void stopThread() {
      if (this.state != null) {
         this.state.keysPressed = 0;
         this.state.keysHeld = 0;
         this.state.keysReleased = 0;
      }

      if (this.gameThread != null) {
         this.gameThread = null;
         paused = true;
      }

   }

   public final void resumeIfPaused() {
      if (paused) {
         // Resetting lastFrameTime keeps the paused interval out of the first frameTime after
         // resuming.
         this.state.lastFrameTime = System.currentTimeMillis();
         this.startThread();
      }

   }

   public final boolean isPaused() {
      return paused;
   }

   /**
    * A thread is created only when none is stored. If the old thread is still finishing an update
    * after stopThread, it exits at its next identity check.
    */
   public final void startThread() {
      paused = false;
      if (this.gameThread == null) {
         this.gameThread = new Thread(this);
         this.gameThread.start();
      }

   }

   public final void paint(Graphics graphics) {
      try {
         if (this.mode == 1) {
            graphics.setColor(0xcd0000);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(this.splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            return;
         }

         if (this.mode == 2) {
            // The engine draws clipped to the map area; the clip is then widened again for the
            // command bar.
            graphics.setClip(0, 0, mapWidth, mapHeight);
            this.state.paint(graphics);
         }

         graphics.setClip(0, 0, screenWidth, screenHeight);
         if (this.config.showCommandBar) {
            this.drawCommandBar(graphics, true);
         }
      } catch (Throwable e) {
      }

   }

   public final void reset() {
      paused = false;
      this.gameThread = null;
      this.mode = 0;
   }

   public final void hideNotify() {
   }

   /**
    * Soft keys are checked first, so commands work even while paused or on the splash. Any other
    * key on the splash skips it.
    */
   public final void keyPressed(int keyCode) {
      try {
         if (this.dispatchSoftKey(keyCode, this)) {
            return;
         }

         if (paused) {
            return;
         }

         if (this.mode == 1) {
            this.midlet.splashSkipped = true;
            this.advanceSplash();
            return;
         }

         // Mode 1 has already returned above, so only mode 0 stops here.
         if (this.mode == 1 || this.mode == 0) {
            return;
         }

         synchronized(this.state.inputLock) {
            int gameAction = this.getGameAction(keyCode);
            // Pound suspends the game and opens the menu, and its bit is still recorded below.
            if (keyCode == KEY_POUND) {
               GameMIDletZUMA.gameController.suspend();
               this.midlet.setPaused(true);
               this.midlet.showMenu(true);
            }

            // Game-action bits: UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 16. keysPressed records the
            // press and keysHeld stays set until release.
            switch(gameAction) {
            case UP:
               this.state.keysPressed |= 1;
               this.state.keysHeld |= 1;
               break;
            case LEFT:
               this.state.keysPressed |= 4;
               this.state.keysHeld |= 4;
               break;
            case RIGHT:
               this.state.keysPressed |= 8;
               this.state.keysHeld |= 8;
               break;
            case DOWN:
               this.state.keysPressed |= 2;
               this.state.keysHeld |= 2;
               break;
            case FIRE:
               this.state.keysPressed |= 16;
               this.state.keysHeld |= 16;
            }

            // Keys 1 to 9 set bits 32 to 8192, 0 sets 16384, pound 32768 and star 65536. A digit
            // that the device maps to a game action sets both bits.
            switch(keyCode) {
            case KEY_POUND:
               this.state.keysPressed |= 32768;
               this.state.keysHeld |= 32768;
               return;
            case KEY_STAR:
               this.state.keysPressed |= 65536;
               this.state.keysHeld |= 65536;
               break;
            case KEY_NUM0:
               this.state.keysPressed |= 16384;
               this.state.keysHeld |= 16384;
               break;
            case KEY_NUM1:
               this.state.keysPressed |= 32;
               this.state.keysHeld |= 32;
               break;
            case KEY_NUM2:
               this.state.keysPressed |= 64;
               this.state.keysHeld |= 64;
               break;
            case KEY_NUM3:
               this.state.keysPressed |= 128;
               this.state.keysHeld |= 128;
               break;
            case KEY_NUM4:
               this.state.keysPressed |= 256;
               this.state.keysHeld |= 256;
               break;
            case KEY_NUM5:
               this.state.keysPressed |= 512;
               this.state.keysHeld |= 512;
               break;
            case KEY_NUM6:
               this.state.keysPressed |= 1024;
               this.state.keysHeld |= 1024;
               break;
            case KEY_NUM7:
               this.state.keysPressed |= 2048;
               this.state.keysHeld |= 2048;
               break;
            case KEY_NUM8:
               this.state.keysPressed |= 4096;
               this.state.keysHeld |= 4096;
               break;
            case KEY_NUM9:
               this.state.keysPressed |= 8192;
               this.state.keysHeld |= 8192;
            }

         }
      } catch (Throwable e) {
      }
   }

   /**
    * Mirrors keyPressed without the soft-key, pause and splash checks. It records a release bit
    * and clears the matching held bit.
    */
   public final void keyReleased(int keyCode) {
      try {
         if (this.mode == 1 || this.mode == 0) {
            return;
         }

         synchronized(this.state.inputLock) {
            switch(this.getGameAction(keyCode)) {
            case UP:
               this.state.keysReleased |= 1;
               // -2 is the complement of 1, so only the UP bit is cleared; each mask below is the
               // complement of its bit.
               this.state.keysHeld &= -2;
               break;
            case LEFT:
               this.state.keysReleased |= 4;
               this.state.keysHeld &= -5;
               break;
            case RIGHT:
               this.state.keysReleased |= 8;
               this.state.keysHeld &= -9;
               break;
            case DOWN:
               this.state.keysReleased |= 2;
               this.state.keysHeld &= -3;
               break;
            case FIRE:
               this.state.keysReleased |= 16;
               this.state.keysHeld &= -17;
            }

            switch(keyCode) {
            case KEY_POUND:
               this.state.keysReleased |= 32768;
               this.state.keysHeld &= -32769;
               return;
            case KEY_STAR:
               this.state.keysReleased |= 65536;
               this.state.keysHeld &= -65537;
               break;
            case KEY_NUM0:
               this.state.keysReleased |= 16384;
               this.state.keysHeld &= -16385;
               break;
            case KEY_NUM1:
               this.state.keysReleased |= 32;
               this.state.keysHeld &= -33;
               break;
            case KEY_NUM2:
               this.state.keysReleased |= 64;
               this.state.keysHeld &= -65;
               break;
            case KEY_NUM3:
               this.state.keysReleased |= 128;
               this.state.keysHeld &= -129;
               break;
            case KEY_NUM4:
               this.state.keysReleased |= 256;
               this.state.keysHeld &= -257;
               break;
            case KEY_NUM5:
               this.state.keysReleased |= 512;
               this.state.keysHeld &= -513;
               break;
            case KEY_NUM6:
               this.state.keysReleased |= 1024;
               this.state.keysHeld &= -1025;
               break;
            case KEY_NUM7:
               this.state.keysReleased |= 2048;
               this.state.keysHeld &= -2049;
               break;
            case KEY_NUM8:
               this.state.keysReleased |= 4096;
               this.state.keysHeld &= -4097;
               break;
            case KEY_NUM9:
               this.state.keysReleased |= 8192;
               this.state.keysHeld &= -8193;
            }

         }
      } catch (Throwable e) {
      }
   }

   /**
    * Switches to splash mode and makes this canvas current. Only a positive delay starts a thread
    * that runs the timed splash branch of run.
    */
   public final void showWithDelay(int code, int delay) {
      Display.getDisplay(this.midlet).setCurrent(this);
      this.pendingCode = code;
      this.delayMs = delay;
      this.mode = 1;
      if (delay > 0) {
         (new Thread(this)).start();
      }

   }

   public final void clearCommands() {
      this.rightCommand = null;
      this.leftCommand = null;
   }

   /**
    * Priority 2 fills the left slot and priority 1 the right; other priorities and null are
    * ignored.
    */
   public final void addCommand(Command command) {
      this.scrollOffset = 0;
      if (command != null) {
         int priority;
         if ((priority = command.getPriority()) == 2) {
            this.leftCommand = command;
         } else if (priority == 1) {
            this.rightCommand = command;
         }
      }

   }

   /**
    * Matches by identity, so only the same Command object clears a slot.
    */
   public final void removeCommand(Command command) {
      if (this.leftCommand == command) {
         this.leftCommand = null;
      }

      if (this.rightCommand == command) {
         this.rightCommand = null;
      }

   }

   /**
    * No listener is stored; commands go to the midlet's commandAction through dispatchSoftKey.
    */
   public final void setCommandListener(CommandListener listener) {
   }

   /**
    * Codes 21 and -21 select the left command, 22 and -22 the right. It returns true only when a
    * command was dispatched.
    */
   public final boolean dispatchSoftKey(int keyCode, Displayable displayable) {
      Command command = null;
      switch(keyCode) {
      case -22:
      case 22:
         command = this.rightCommand;
         break;
      case -21:
      case 21:
         command = this.leftCommand;
      }

      if (command != null && this.activeCommand == null) {
         this.activeCommand = command;
         this.midlet.commandAction(this.activeCommand, displayable);
         this.activeCommand = null;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Draws a 14-pixel bar at the bottom of the map area. With fullWidth false it is inset 8 pixels
    * on each side and raised 8. Example: map 176x208 gives a full bar 176 wide at y 194, or an
    * inset bar 160 wide at y 186.
    */
   public final void drawCommandBar(Graphics graphics, boolean fullWidth) {
      int margin = fullWidth ? 0 : 8;
      int barWidth = mapWidth - margin * 2;
      int barY = mapHeight - 14 - margin;
      // In game state 24 the bar stays put for 20 paints and then drops one pixel per paint. With
      // mapHeight 208 and barY 194, an offset of 35 moves it to 209, and it is no longer drawn.
      if (fullWidth && this.midlet.gameState == 24) {
         // slide the bar down out of view
         if (this.scrollOffset > 20) {
            barY += this.scrollOffset - 20;
         }

         if (barY > mapHeight) {
            return;
         }

         ++this.scrollOffset;
      }

      // Clipping to the bar cuts off labels longer than the bar.
      graphics.setClip(margin, barY, barWidth, 14);
      graphics.setColor(0x0050a0);
      graphics.fillRect(margin, barY, barWidth, 14);
      String leftLabel = null;
      String rightLabel = null;
      if (this.leftCommand != null) {
         leftLabel = this.leftCommand.getLabel();
      }

      if (this.rightCommand != null) {
         rightLabel = this.rightCommand.getLabel();
      }

      if (leftLabel != null) {
         this.textRenderer.drawString(graphics, leftLabel, margin + 3, barY + 1, Graphics.TOP | Graphics.LEFT);
      }

      if (rightLabel != null) {
         // The right label is anchored by its right edge, 3 pixels inside the bar.
         this.textRenderer.drawString(graphics, rightLabel, mapWidth - 3 - margin, barY + 1, Graphics.TOP | Graphics.RIGHT);
      }

   }
}
