package unnamed;

/**
 * The game's settings: the play area and whether the game draws its own soft-key labels.
 */
public final class GameConfig {
   public static TextRenderer textRenderer = new TextRenderer();
   /**
    * The play area is the phone's full screen, 176 x 220 on the emulator's default device.
    */
   public int mapWidth = 176;
   public int mapHeight = 220;
   public GameScreen screen;
   /**
    * Commands never reach the phone's own soft-key labels (GameScreen keeps them), so the game
    * draws them.
    */
   public boolean showCommandBar = true;
}
