package unnamed;

/**
 * Named resource holding a version number and raw frame byte arrays.
 */
public final class ResourceEntry {
    String name;
    int version;
    byte[][] frames;
}
