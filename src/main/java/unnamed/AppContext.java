package unnamed;

/**
 * The context handed to the ResourceLoader with the MIDlet. The loader keeps none of it, so it
 * holds nothing.
 */
public final class AppContext {
}
