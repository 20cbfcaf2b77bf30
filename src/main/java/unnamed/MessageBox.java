/*
 * Shows a text box sized to its message, closes it on a timer or a key press, and reports each
 * close through listener.invoke(actionId, 0, 0). show() measures the text with ScreenCanvas.font
 * to set the width, line count and position. update() and handleInput() both clear shown before
 * firing the listener, and paint() draws the box from the fields show() computed. 模式 selects
 * layout and style: 2 places the box around the upper third of the screen, and 1 draws whether or
 * not shown is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 消息窗口 UI。
 *
 * 显示文本的消息窗口，支持定时自动关闭。
 */
public final class MessageBox extends SceneNode {

    /**
     * These are defaults only: show() recomputes 收宽, 偏移, left and top on every call.
     */
    public MessageBox() {
        收宽 = ScreenCanvas.canvasWidth - 36;
        内边距 = 6;
        行间距 = 6;
        偏移 = 0;
        top = ScreenCanvas.canvasHeight / 2 - 24;
        left = (36 - (内边距 << 1)) / 2;
        shown = false;
    }

    /**
     * When set, paint draws this border over four tinted strips; when null, a queued rectangle is
     * drawn instead.
     */
    public FrameSkin 面板;
    private String text;
    private char[] 字符数组;
    boolean shown;
    private int top;
    private int left;
    private int 行高;
    private int 行数;
    private int 收宽;
    private int 内边距;
    private int 行间距;
    private int 偏移;
    private int 字符数;
    private long 开始时间;
    private int 时长毫秒;
    private int 等待时间;
    public int 模式;
    /**
     * Set by show and cleared by the first key press that comes before 等待时间 has passed, so that
     * press is swallowed.
     */
    private boolean 刚显示 = false;

    /**
     * 显示消息窗口。
     *
     * 重置窗口位置/大小，启动显示计时器。
     *
     * @param text       消息文本
     * @param durationSec 显示时长（秒，0 = 不自动关闭）
     * @param delayMs    按键关闭前的最短等待时间（毫秒）
     */
    public final void show(String text, int durationSec, int delayMs) {
        shown = true;
        this.text = text;
        刚显示 = true;
        收宽 = ScreenCanvas.canvasWidth - 36;
        偏移 = 0;
        // The timed close and the key wait both measure from this moment.
        开始时间 = System.currentTimeMillis();
        // Kept in milliseconds: 3 seconds is stored as 3000, and 0 disables auto-close in update().
        时长毫秒 = durationSec * 1000;
        等待时间 = delayMs;
        字符数组 = text.toCharArray();
        行数 = 1;
        字符数 = 字符数组.length;
        // Each line is 4 px taller than the font height.
        行高 = ScreenCanvas.fontHeight + 4;
        // Text that fits on one line shrinks the box to the text width plus 8 px on each side,
        // centred. For example, with canvasWidth 240 and text width 100, 收宽 becomes 116 and left is (240 -
        // 128) / 2 = 56.
        if (收宽 > ScreenCanvas.font.charsWidth(字符数组, 0, 字符数组.length)) {
            偏移 = 8;
            收宽 = ScreenCanvas.font.charsWidth(字符数组, 0, 字符数组.length) + (偏移 << 1);
            left = (ScreenCanvas.canvasWidth - (收宽 + (内边距 << 1))) / 2;
        } else {
            int 累积宽度 = 0;
            for (int i = 0; i < 字符数; i++) {
                累积宽度 += ScreenCanvas.font.charWidth(字符数组[i]);
                if (累积宽度 >= 收宽) { 行数++; 累积宽度 = ScreenCanvas.font.charWidth(字符数组[i]); }
            }
            // More than three lines widens the box to canvasWidth - 8, and the lines are counted again.
            if (行数 <= 3) {
                // With 收宽 = canvasWidth - 36 the box is canvasWidth - 24 wide, and left = (36 -
                // 12) / 2 = 12 centres it.
                left = (36 - (内边距 << 1)) / 2;
            } else {
                // The wider box is canvasWidth + 4 wide, with left = (8 - 12) / 2 = -2.
                left = (8 - (内边距 << 1)) / 2;
                收宽 = ScreenCanvas.canvasWidth - 8;
                行数 = 1;
                累积宽度 = 0;
                for (int i = 0; i < 字符数; i++) {
                    累积宽度 += ScreenCanvas.font.charWidth(字符数组[i]);
                    if (累积宽度 >= 收宽) { 行数++; 累积宽度 = ScreenCanvas.font.charWidth(字符数组[i]); }
                }
            }
        }
        // Centres the text block vertically: its height is 行高 per line plus 行间距 above and below.
        // For example, with canvasHeight 320, 行高 20 and 2 lines, top is 160 - (40 + 12) / 2 = 134.
        top = ScreenCanvas.canvasHeight / 2 - (行高 * 行数 + (行间距 << 1)) / 2;
        if (模式 == 2) {
            // Mode 2 centres the block on the upper third line instead.
            top = ScreenCanvas.canvasHeight / 3 - (行高 * 行数 + (行间距 << 1)) / 2;
        }
    }

    /**
     * 每帧更新消息框自动关闭计时器。
     *
     * 根据 mode 调度自动关闭逻辑。
     */
    public final void update() {
        if (模式 == 0) {
            // Auto-close fires once: shown is cleared before the listener is called, so later
            // frames skip this check.
            if (shown && 时长毫秒 != 0 && System.currentTimeMillis() - 开始时间 > 时长毫秒) {
                shown = false;
                if (listener != null) listener.invoke(actionId, 0, 0);
            }
        } else if (模式 == 1) {
            // Modes 1 and 2 use the same timed close as mode 0.
            if (shown && 时长毫秒 != 0 && System.currentTimeMillis() - 开始时间 > 时长毫秒) {
                shown = false;
                if (listener != null) listener.invoke(actionId, 0, 0);
            }
        } else if (模式 == 2) {
            if (shown && 时长毫秒 != 0 && System.currentTimeMillis() - 开始时间 > 时长毫秒) {
                shown = false;
                if (listener != null) listener.invoke(actionId, 0, 0);
            }
        }
    }

    /**
     * 渲染消息框。
     *
     * 绘制半透明背景 + 文字内容。
     *
     * @param g 图形上下文
     */
    public final void paint(Graphics g) {
        if (模式 == 0) {
            if (shown) {
                if (面板 != null) {
                    // The tint is split into four strips side by side, each a quarter of the box
                    // width less 10. They sit 5 px inside the border and are 10 px shorter than
                    // the box.
                    Image frame1 = UiUtil.createColorImage((收宽 + (内边距 << 1) - 10) / 4, 行高 * 行数 + 行间距 * (2 + 行数 / 2) - 10, 0x14384C, 0xAA);
                    for (int i = 0; i < 4; i++) {
                        DrawQueue.queueImage(frame1, left + i * frame1.getWidth() + 5, top + 5, 20);
                    }
                    // Box height is 行高 per line plus 行间距 times (2 + lines / 2). For example, 3
                    // lines of 行高 20 give 60 + 6 * 3 = 78.
                    面板.draw(left, top, 收宽 + (内边距 << 1), 行高 * 行数 + 行间距 * (2 + 行数 / 2));
                } else {
                    DrawQueue.queueRect((byte) 1, left, top, 收宽 + (内边距 << 1), 行高 * 行数 + 行间距 * (2 + 行数 / 2), true, 0, 0, 2000);
                }
                g.setColor(0xFFFFFF);
                // Text starts 内边距 plus 偏移 inside the box, so single-line messages get the extra 8
                // px margin set in show.
                UiUtil.drawTextLines(text, left + 内边距 + 偏移, top + 行间距, 收宽, 0);
            }
        } else if (模式 == 1) {
            // Mode 1 draws whether or not shown is set.
            FrameSkin.drawFrame(left, top, 收宽 + (内边距 << 1), 行高 * 行数 + 行间距 * (2 + 行数 / 2));
            g.setColor(0xFFFFFF);
            UiUtil.drawTextLines(text, left + 内边距 + 偏移, top + 行间距, 收宽, 0);
        } else if (模式 == 2 && shown) {
            if (面板 != null) {
                Image img2 = UiUtil.createColorImage((收宽 + (内边距 << 1) - 10) / 4, 行高 * 行数 + 行间距 * (2 + 行数 / 2) - 10, 0x000000, 0xAE);
                for (int i = 0; i < 4; i++) {
                    DrawQueue.queueImage(img2, left + i * img2.getWidth() + 5, top + 5, 20);
                }
                面板.draw(left, top, 收宽 + (内边距 << 1), 行高 * 行数 + 行间距 * (2 + 行数 / 2));
            } else {
                DrawQueue.queueRect((byte) 1, left, top, 收宽 + (内边距 << 1), 行高 * 行数 + 行间距 * (2 + 行数 / 2), true, 0, 0, 2000);
            }
            g.setColor(0xFFFFFF);
            UiUtil.drawTextLines(text, left + 内边距 + 偏移, top + 行间距, 收宽, 0);
        }
    }

    /**
     * 处理按键关闭。
     *
     * 超过等待时间后按键即关闭；否则显示后的第一次按键被忽略，之后的按键关闭窗口。
     */
    public final void handleInput() {
        if (shown) {
            if (System.currentTimeMillis() - 开始时间 > 等待时间 && KeyState.anyKeyPressed()) {
                shown = false;
                if (listener != null) listener.invoke(actionId, 0, 0);
            } else if (KeyState.anyKeyPressed()) {
                // Before the wait has passed, a first press only clears the flag, and a second
                // press closes the box.
                if (刚显示) {
                    刚显示 = false;
                } else {
                    shown = false;
                    if (listener != null) listener.invoke(actionId, 0, 0);
                }
            }
        }
    }
}
