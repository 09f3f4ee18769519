package unnamed;

/**
 * The resource table. Counts are by type, as ResourceLoader.extensions, and include the unused
 * index 0. Flags run type after type, from index 0 of each type (ResourceLoader.resourceBaseIndex).
 */
public final class GameData {
   public static final int[] resourceCounts = new int[]{0, 4, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0};
   /**
    * Flag bits as in ResourceLoader's class comment, plus 4 load behind the loading screen and 16
    * already in its record store. Images: 1 the loading screen's (standalone file), 2 the splash
    * (archive), 3 the play field's background (archive, raw bytes so a palette can be applied).
    * Palette 1 (archive) gives image 3 other colours.
    */
   public static final byte[] resourceFlags = new byte[]{0, 2, 68, 100, 0, 68};
   public static final String loadingMessage = "Loading...";
}
