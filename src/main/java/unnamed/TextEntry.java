/*
 * Holds one text string paired with an integer index; the constructor ignores its owner argument.
 */
package unnamed;

/** 文本条目：一个文本字符串及其索引。 */
public final class TextEntry {
    /** 文本内容 */
    public String text;

    /** 索引 */
    public int index;

    public TextEntry(Context owner) {}
}
