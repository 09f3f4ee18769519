package com.sorrent.game;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

import unnamed.AppContext;
import unnamed.GameConfig;
import unnamed.GameEngine;
import unnamed.GameScreen;
import unnamed.ResourceLoader;

/**
 * Starts the game: loads the resources, shows the splash and the menu, and starts, pauses and
 * resumes play.
 */
public final class GameMIDletZUMA extends MIDlet implements CommandListener {
   public static ResourceLoader resourceLoader;
   public static GameEngine gameController;
   public int splashStep;
   public boolean splashSkipped;
   public int gameState;
   private GameScreen screen;
   /**
    * Priority 2 puts it on the left soft key (GameScreen.addCommand).
    */
   private final Command menuCommand = new Command("Menu", Command.SCREEN, 2);

   public final void startApp() {
      // startApp also runs when the phone resumes the MIDlet. Everything is built once.
      if (this.screen == null) {
         GameConfig config = new GameConfig();
         gameController = new GameEngine();
         this.screen = new GameScreen(gameController, this, config);
         resourceLoader = new ResourceLoader(this, new AppContext());
         resourceLoader.startLoading();
      } else if (this.screen.isPaused()) {
         this.showMenu(true);
      }
   }

   public final void pauseApp() {
      this.setPaused(true);
   }

   public final void destroyApp(boolean unconditional) {
   }

   public static final void playSound(int code) {
      try {
         Manager.createPlayer(new ByteArrayInputStream(resourceLoader.getBytes(2, code)), "audio/midi").start();
      } catch (Exception e) {
      }
   }

   public final void onResourcesLoaded(int status, Image image) {
      if (status == 0) {
         this.splashStep = 0;
         this.screen.advanceSplash();
      } else {
         // The status tells what failed (see ResourceLoader.run). The game goes no further.
         resourceLoader.showForm("Loading failed: " + status, null, null);
      }
   }

   public final void onSplashFinished() {
      this.showMenu(false);
   }

   public final void showMenu(boolean inGame) {
      List menu = new List((String)null, List.IMPLICIT);
      menu.append(inGame ? "Resume" : "Play", null);
      menu.append("Exit", null);
      menu.setCommandListener(this);
      Display.getDisplay(this).setCurrent(menu);
   }

   public final void setPaused(boolean paused) {
      if (paused) {
         this.screen.stopThread();
      } else {
         this.screen.resumeIfPaused();
      }
   }

   public final void commandAction(Command command, Displayable displayable) {
      // The screen's only command is Menu, which does what '#' does in GameScreen.keyPressed.
      if (displayable == this.screen) {
         gameController.suspend();
         this.setPaused(true);
         this.showMenu(true);
      } else if (((List)displayable).getSelectedIndex() == 0) {
         this.screen.mode = 2;
         // In state 24 the command bar slides away (GameScreen.drawCommandBar).
         this.gameState = 24;
         this.screen.addCommand(this.menuCommand);
         this.screen.enterGame();
         Display.getDisplay(this).setCurrent(this.screen);
         if (this.screen.isPaused()) {
            this.setPaused(false);
         } else {
            this.screen.startThread();
         }
      } else {
         this.destroyApp(true);
         this.notifyDestroyed();
      }
   }
}
