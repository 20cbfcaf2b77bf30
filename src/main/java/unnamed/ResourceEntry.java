package unnamed;

/**
 * A script function: its name, the stack slots its locals take, and its instructions, one byte
 * array each.
 */
public final class ResourceEntry {
    String name;
    int frameSize;
    byte[][] instructions;
}
