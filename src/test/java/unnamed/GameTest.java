package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sorrent.game.GameMIDletZUMA;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

/**
 * The game as the phone runs it: one MIDlet in the headless emulator for the whole class, driven by
 * the keys and list choices the phone would deliver. The tests run in name order, each going on from
 * where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
   static GameMIDletZUMA midlet;
   static GameScreen screen;
   static Display display;

   @BeforeClass
   public static void startGame() {
      // The system class loader lets the tests see the game's own classes and statics.
      Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "com.sorrent.game.GameMIDletZUMA"});
      waitFor(() -> GameMIDletZUMA.resourceLoader != null);
      midlet = GameMIDletZUMA.resourceLoader.midlet;
      // The emulator makes a MIDlet's Display on the first call from any thread, unguarded, so the
      // tests take the one the game has shown something on.
      waitFor(() -> Display.getDisplay(midlet).getCurrent() != null);
      display = Display.getDisplay(midlet);
   }

   static void waitFor(BooleanSupplier condition) {
      long end = System.currentTimeMillis() + 5000;
      while(!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            fail("timed out");
         }

         Thread.yield();
      }
   }

   static int frameCount() {
      return GameMIDletZUMA.gameController.frameCount;
   }

   static String menuItem() {
      waitFor(() -> display.getCurrent() instanceof List);
      return ((List)display.getCurrent()).getString(0);
   }

   static void choose(int index) {
      List menu = (List)display.getCurrent();
      menu.setSelectedIndex(index, true);
      midlet.commandAction(List.SELECT_COMMAND, menu);
   }

   static void assertLoopRuns() {
      int start = frameCount();
      waitFor(() -> frameCount() > start + 2);
   }

   static int pixel(Image image) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
      return rgb[0] & 0xffffff;
   }

   @Test
   public void t1_startShowsSplashThenMenu() {
      waitFor(() -> display.getCurrent() instanceof GameScreen && ((GameScreen)display.getCurrent()).mode == 1);
      screen = (GameScreen)display.getCurrent();
      ResourceLoader loader = GameMIDletZUMA.resourceLoader;
      // The loading form held image 1, the message and the gauge, and every resource was counted on
      // the gauge. Loading reported success: the splash shows image 2.
      assertEquals(3, loader.form.size());
      assertEquals(loader.resourceBaseIndex[0], loader.loadedCount);
      assertSame(loader.getImage(2), screen.splashImage);
      // Any key skips the splash.
      screen.keyPressed(Canvas.KEY_NUM5);
      assertEquals("Play", menuItem());
   }

   @Test
   public void t2_loaderReadsFilesArchiveAndPalettes() throws IOException {
      ResourceLoader loader = GameMIDletZUMA.resourceLoader;
      assertEquals(48, loader.getImage(1).getWidth());
      assertEquals(96, loader.getImage(2).getWidth());
      assertEquals(176, loader.getImage(3).getWidth());
      // Palette 1 recolours the raw image 3; the kept bytes stay in their own colours.
      assertEquals(0x603090, pixel(loader.getImage(65536 | 3)));
      assertEquals(0x308030, pixel(loader.getImage(3)));
      DataInput palette = loader.getDataInput(6, 1);
      assertEquals(0x603090, palette.readUnsignedShort() << 8 | palette.readUnsignedByte());
      Image splash = loader.getImage(2);
      loader.unload(1, 2);
      Image reloaded = loader.getImage(2);
      assertTrue(reloaded != splash && reloaded.getWidth() == 96);
      // An archive stream may hand over fewer bytes than asked for in one read.
      loader.unload(1, 2);
      loader.currentStream = new FilterInputStream(GameTest.class.getResourceAsStream("/2.rpk")) {
         public int read(byte[] bytes, int offset, int length) throws IOException {
            return super.read(bytes, offset, Math.min(length, 16));
         }
      };
      loader.currentData = new DataInputStream(loader.currentStream);
      assertEquals(96, loader.getImage(2).getWidth());
   }

   @Test
   public void t3_recordStoreLoadsAndBlanksBadRecords() throws Exception {
      byte[] png = new byte[85];
      InputStream input = GameTest.class.getResourceAsStream("/1.png");
      assertEquals(85, input.read(png));
      RecordStore store = RecordStore.openRecordStore("res1", true);
      store.addRecord(new byte[]{1, 2, 3}, 0, 3);
      store.addRecord(png, 0, png.length);
      ResourceLoader loader = GameMIDletZUMA.resourceLoader;
      // Resource index 1 is record 2.
      loader.loadFromRecordStore(null, 1, 1);
      assertEquals(48, ((Image)loader.resources[1][1]).getWidth());
      try {
         loader.loadFromRecordStore(null, 1, 0);
         fail("a record that is no image is an error");
      } catch (IllegalArgumentException e) {
      }

      // The loader closed the store it opened; the emulator closes a store on its first close.
      store = RecordStore.openRecordStore("res1", false);
      assertEquals(1, store.getRecordSize(1));
      assertEquals(0, store.getRecord(1)[0]);
   }

   @Test
   public void t4_playRunsTheLoopWithMenuOnLeftSoftKey() {
      choose(0);
      waitFor(() -> display.getCurrent() == screen);
      assertEquals(2, screen.mode);
      assertLoopRuns();
      screen.keyPressed(-21);
      assertEquals("Resume", menuItem());
      assertTrue(screen.isPaused());
   }

   @Test
   public void t5_keysSetAndClearEngineBits() {
      choose(0);
      assertLoopRuns();
      GameEngine engine = GameMIDletZUMA.gameController;
      // A suspended engine keeps this frame's presses and releases, so they can be read.
      engine.suspend();
      screen.keyPressed(screen.getKeyCode(Canvas.UP));
      screen.keyPressed(Canvas.KEY_NUM1);
      assertEquals(1 | 32, engine.keysPressed);
      assertEquals(1 | 32, engine.keysHeld);
      screen.keyReleased(screen.getKeyCode(Canvas.UP));
      screen.keyReleased(Canvas.KEY_NUM1);
      assertEquals(1 | 32, engine.keysReleased);
      assertEquals(0, engine.keysHeld);
      // '#' stops the loop and opens the menu; its bit is set after the stop cleared the others.
      screen.keyPressed(Canvas.KEY_POUND);
      assertEquals("Resume", menuItem());
      assertTrue(screen.isPaused());
      assertEquals(32768, engine.keysHeld);
      int paused = frameCount();
      choose(0);
      assertLoopRuns();
      assertTrue(paused < frameCount());
      // A running engine ends each frame's presses; held keys stay until released.
      waitFor(() -> engine.keysPressed == 0);
      assertEquals(32768, engine.keysHeld);
   }

   @Test
   public void t6_softKeysDispatchLeftAndRightCommands() {
      // No right command yet: the key does nothing.
      screen.keyPressed(-22);
      assertSame(screen, display.getCurrent());
      assertFalse(screen.isPaused());
      screen.addCommand(new Command("Back", Command.BACK, 1));
      int[] keys = new int[]{22, -22, 21};
      for(int i = 0; i < keys.length; ++i) {
         screen.keyPressed(keys[i]);
         assertEquals("Resume", menuItem());
         choose(0);
         waitFor(() -> display.getCurrent() == screen);
      }
   }

   @Test
   public void t7_loadingEndsAndShowsFailures() throws InterruptedException {
      // A record-store resource not yet in its store is queued for readChunk; loading still ends.
      GameData.resourceFlags[0] = 1;
      Thread loading = new Thread(new ResourceLoader(midlet, new AppContext()));
      loading.start();
      loading.join(5000);
      GameData.resourceFlags[0] = 0;
      assertFalse(loading.isAlive());
      midlet.onResourcesLoaded(2, null);
      waitFor(() -> display.getCurrent() instanceof Form);
      assertTrue(((Form)display.getCurrent()).get(0).toString().length() > 0);
   }
}
