/*
 * Shows a dialog box that grows open over a few frames, then types its text page by page with
 * colored characters and inline icons. setText strips the color tags into a color array that runs
 * beside the text. setMode must be called before setBounds, because setBounds reads mode to pick
 * the animation steps. start sets the opening flag, and update runs the animation; when it ends,
 * update splits the text into lines and pages. paint draws the box and the current page, and
 * handleInput turns pages or, on the last page, calls the listener with the stored action id.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogText extends SceneNode{
	
	// background
	private int leftMargin;
	private int topMargin;
	private int boxWidth;
	private int boxHeight;
	/**
	 * Shared by every instance. When it is set, paint draws tinted strips with this frame around
	 * them; otherwise paint draws a tiled dark background.
	 */
	private static FrameSkin overlay;
	
	private int actionId2;
	private TimedCallback listener2;
	
	// text format
	private String text;
	/**
	 * Holds the current color while parsing. Because it is a field, the color at the end of one
	 * setText call carries into the next.
	 */
	private int color = 16777215;
	private int whiteColor = 16777215;
	private int redColor = 13963270;
	private int greenColor = 782086;
	private int yellowColor = 15988231;
	/**
	 * Holds one color per character of text, so index k colors text.charAt(k).
	 */
	private int[] colorMap;
	private boolean colorSet;
	/**
	 * Both values come from the font height, so each character takes a square cell.
	 */
	private static int charWidth = ScreenCanvas.fontHeight,
				lineHeight = ScreenCanvas.fontHeight;
	
	// page status
	private boolean pageReady;
	private int firstLine,
				linesPerPage;
	/**
	 * Static, so all instances share one set of split lines. update rebuilds it each time an
	 * opening animation ends.
	 */
	private static String[] lines;
	
	
	private int charIndex;
	/**
	 * Lines before this index are finished. paint increments it as each line is queued, and
	 * handleInput compares it with the line count.
	 */
	private int typedLines;
	
	// animation
	private int stepX, stepY, sizeStepW, sizeStepH;
	/**
	 * While this is true, paint draws only the box and handleInput ignores keys.
	 */
	private boolean animating;
	private int frame = 0;
	
	// inline icons
	private Sprite digitSprite;
	/**
	 * Holds icons created while typing. paint animates and redraws them every frame, and
	 * handleInput clears them on each page turn or close.
	 */
	private Vector spriteList = new Vector();
	
	public final void setActionId(int i) {
		this.actionId2 = i;
	}
	
	public final void setListener(TimedCallback l) {
		this.listener2 = l;
	}
	
	public final void setText(String text) {
		/*
		 * Parses the #W, #R, #G and #Y color tags out of the text.
		 */
		
		char[] oldChars = text.toCharArray();
		char[] newChars = new char[oldChars.length];
		int[] colorTags = new int[oldChars.length];
		int charCount = 0;
		// Example: "#Rab#3" gives the text "ab#3" with all four colors red. '3' is not a color
		// letter, so both the '#' and the '3' are kept.
		for (int i = 0; i < oldChars.length; i++) {
			if (oldChars[i] == '#') {
				colorSet = true;
				continue;
			}

			if (!colorSet) {
				newChars[charCount] = oldChars[i];
				colorTags[charCount] = color;
				charCount++;
			} else {
				if (oldChars[i] == 'W') // white
					color = whiteColor;
				else if (oldChars[i] == 'R') // red
					color = redColor;
				else if (oldChars[i] == 'G') // green
					color = greenColor;
				else if (oldChars[i] == 'Y') // yellow
					color = yellowColor;
				else {
					// A '#' followed by any other character stays in the text together with that
					// character, and paint later reads the pair as an icon tag.
					newChars[charCount] = '#';
					colorTags[charCount] = color;
					charCount++;
					newChars[charCount] = oldChars[i];
					colorTags[charCount] = color;
					charCount++;
				}
				colorSet = false;
			}
		}

		colorMap = new int[charCount];
		System.arraycopy(colorTags, 0, colorMap, 0, charCount);
		char[] charArray = new char[charCount];
		System.arraycopy(newChars, 0, charArray, 0, charCount);
		
		this.text = new String(charArray);
	}
	
	public final void setBounds(int leftMargin, int topMargin, int boxWidth, int boxHeight) {
		/*
		 * Sets the start position of the box and the per-frame steps of the opening animation.
		 */
		
		this.leftMargin = leftMargin;
		this.topMargin = topMargin;
		baseY = topMargin;
		// The box starts at 20 by 20 and grows by sizeStepW and sizeStepH each frame. With a
		// 240-wide canvas in mode 0, the step is (240 - 40) / 3 = 66, so three frames reach 218
		// before update snaps the width to 220.
		this.boxWidth = 20;
		this.boxHeight = 20;
		// An unknown mode leaves the steps at their previous values.
		if (mode == 0) {
			stepX = (leftMargin - 10) / 3;
			stepY = 5;
			sizeStepW = (ScreenCanvas.canvasWidth - 20 - 20) / 3;
			sizeStepH = (ScreenCanvas.canvasHeight / 5 - 20) / 3;
		}
		else if (mode == 1) {
			stepX = (leftMargin - 10) / 3;
			sizeStepW = (ScreenCanvas.canvasWidth - 20 - 20) / 3;
			stepY = -30;
			sizeStepH = (ScreenCanvas.canvasHeight / 5 - 20) / 3;
		}
		else if (mode == 2) {
			stepX = leftMargin / 3;
			sizeStepW = (ScreenCanvas.canvasWidth - 20) / 3;
			stepY = ScreenCanvas.canvasHeight / 6 / 3;
			sizeStepH = (ScreenCanvas.canvasHeight / 6 - 20) / 3;
		}
	}
	
	/**
	 * Keeps the requested top margin, so update can compute the final top from it after the
	 * animation has moved topMargin.
	 */
	private int baseY;


	public DialogText() {
		/*
		 * Loads the sprite used for inline icons.
		 */
		if (digitSprite == null)
			digitSprite = DrawQueue.getSprite("/ui/dlo.sprite",
							"/ui/dlo.png");
	}
	
	public static void setOverlay(FrameSkin overlay) {
		/*
		 * Sets the frame skin drawn around the dialog box.
		 * This is a static function.
		 */
		DialogText.overlay = overlay;
	}
	
	/**
	 * Begins the opening animation; the flag is set whatever the argument is.
	 */
	public final void start(boolean start) {
		animating = true;
	}
	
	public final void paint(Graphics g) {
		if (ScreenCanvas.paused)
			return;
		// Four translucent strips, each a quarter of the inner width, cover the box. The overlay
		// frame and the inner frame from DrawQueue.config3 are then drawn on top.
		if (overlay != null) {
			Image frameImg = UiUtil.createColorImage((boxWidth - 10) / 4, 
					boxHeight - 10, 1325132, 170);
			for (int i = 0; i < 4; i++) {
				DrawQueue.queueImage(frameImg, leftMargin + i * 
						frameImg.getWidth() + 5, topMargin + 5, 20);
			}

			overlay.draw(leftMargin, topMargin, boxWidth, boxHeight);
			FrameSkin fs = DrawQueue.config3;
			fs.groundMode = 0;
			fs.draw(leftMargin + 7, topMargin + 7, 
					boxWidth - 14, boxHeight - 14);
		} 
		
		else {
			Image background = UiUtil.createColorImage((boxWidth + 1) / 4, 
					boxHeight, 0, 174);
			FrameSkin.drawImageTiles(leftMargin, topMargin, boxWidth, boxHeight, 
					6, 6, false, 11426882, background, 4, 20);
		}
		if (animating)
			return;
		// The page runs from firstLine for linesPerPage lines and is cut off at the end of the
		// text.
		int lastLine = Math.min(firstLine + linesPerPage,
				lines.length);
		for (int i = firstLine; i < lastLine; i++) {
			// Lines below typedLines are drawn whole, line typedLines is typed one character per
			// paint, and later lines wait.
			if (i <= typedLines) {
				String s = lines[i];
				char[] c = s.toCharArray();
				for (int j = 0; j < c.length; j++) {
					// Every line except the last holds exactly lines[0].length() characters, so
					// this index maps back to the character's position in text and colorMap.
					int color = colorMap[i * lines[0].length() + j];
					if (i < typedLines)
						DrawQueue.queueCharStyled(c[j], leftMargin + 12 + j * charWidth,
								topMargin + 9 + (i - firstLine) * lineHeight, 
								leftMargin, topMargin + 6, boxWidth, boxHeight, 
								20, color, 2000);
					else {
						if (c[j] == 35) {
							// The digit after '#' picks the icon frame; the pair is then replaced
							// by two spaces in lines[i], so the icon is created only once per
							// line.
							// A '#' that ends a wrapped line takes its digit from the start of the
							// next line, which then gives it up for a space.
							int iconFrame = Integer.parseInt(new StringBuffer().append(j + 1 < c.length ? c[j + 1] : lines[i + 1].charAt(0)).append("").toString());
							Sprite icon = new Sprite(digitSprite);
							icon.setFrame(iconFrame);
							icon.draw(
									leftMargin + 12 + j * charWidth + 8, 
									topMargin + 9 + (i - firstLine) * lineHeight + 5, 
									2000);
							spriteList.addElement(icon);
							// indexOf finds the first '#' still in the line, which is the one
							// being drawn, because earlier tags in the line were already replaced.
							int charPos = s.indexOf(35);
							if (charPos == c.length - 1)
								lines[i + 1] = new StringBuffer().append(' ').append(lines[i + 1].substring(1)).toString();
							// The replacement keeps the line length, so the colorMap index for
							// later characters stays aligned.
							lines[i] = new StringBuffer().append(s.substring(0, charPos)).append(charPos == c.length - 1 ? " " : "  ").append(s.substring(Math.min(charPos + 2, s.length()), s.length())).toString();
						} else {
							DrawQueue.queueChar(c[j], leftMargin + 12 + j * charWidth, 
									topMargin + 9 + (i - firstLine) * lineHeight, 
									20, color, 2000);
							charIndex = j;
						}
						// Each line that reaches this branch is queued whole in this pass and
						// counted at its last character. Later lines on the page are therefore
						// reached in the same paint.
						if (charIndex >= c.length - 1) {
							charIndex = 0;
							typedLines++;
						}
					}
				}
			}
			// pageReady is set only when more text follows this page. The last page is instead
			// closed through the typedLines check in handleInput.
			if (typedLines >= lastLine && lastLine != lines.length)
				pageReady = true;
		}		
		
		// Keeps the pointer icon inside the box. Example: with leftMargin 10 and width 220, any x
		// above 205 becomes 202, and any x below 20 becomes 25.
		int iconX = pointerX + 10;
		if (iconX > leftMargin + boxWidth - 25)
			iconX = leftMargin + boxWidth - 28;
		if (iconX < leftMargin + 10)
			iconX = leftMargin + 15;
		// Mode 0 puts the pointer above the box and other modes put it below. The half of the
		// screen the pointer is in selects the sprite's transform.
		if (mode == 0) {
			if (iconX > ScreenCanvas.canvasWidth / 2)
				DrawQueue.queueTransformedSprite(297, iconX, 
						topMargin - 8, 20, 3, 2000);
			else
				DrawQueue.queueTransformedSprite(297, iconX, 
						topMargin - 8, 20, 1, 2000);
		}
		else {
			if (pointerX + 10 > ScreenCanvas.canvasWidth / 2)
				DrawQueue.queueTransformedSprite(297, iconX, 
						topMargin + boxHeight - 8, 20, 2, 2000);
			else
				DrawQueue.queueWholeSprite(297, iconX, 
						topMargin + boxHeight - 8, 20);
		}
		if (spriteList != null) {
			int size = spriteList.size();
			for (int i = 0; i < size; i++) {
				Sprite iconSpt = (Sprite) spriteList.elementAt(i);
				iconSpt.advance();
				iconSpt.draw(iconSpt.getX(), iconSpt.getY(), 2000);
			}
		}
	}

	/**
	 * Each opening frame moves the box left by stepX and moves its top by 2 * stepY / frame.
	 * Example: mode 0 with stepY 5 moves the top by 10, 5 and 3, then clamps it at baseY + 15.
	 */
	public final void update() {
		if (animating) {
			frame++;
			if (boxHeight < ScreenCanvas.canvasHeight / 6 && frame < 4) {
				leftMargin -= stepX;
				
				
				if (mode == 0) {
					topMargin += (stepY << 1) / frame;
					topMargin = Math.min(topMargin, baseY + 15);
				}
				else if (mode == 1) {
					topMargin += (stepY << 1) / frame;
					topMargin = Math.max(topMargin, baseY - 15 - 
							ScreenCanvas.canvasHeight / 5);
				}
				else if (mode == 2) {
					topMargin += (stepY << 1) / frame;
					topMargin = Math.min(topMargin, baseY - 30 + 
							ScreenCanvas.canvasHeight / 6);
				}
				
				boxWidth += sizeStepW;
				boxHeight += sizeStepH;
			} 
			else {
				// Once the box reaches a sixth of the canvas height or three frames have passed,
				// the final geometry is set outright, so rounding in the steps never shows.
				boxHeight = ScreenCanvas.canvasHeight / 5;
				boxWidth = ScreenCanvas.canvasWidth - 20;
				leftMargin = 10;
				
				
				if (mode == 0)
					topMargin = baseY + 15;
				else if (mode == 1)
					topMargin = baseY - 15 - ScreenCanvas.canvasHeight / 5;
				else if (mode == 2) {
					topMargin = baseY - 30 + ScreenCanvas.canvasHeight / 6;
				}
				
				animating = false;
				
				frame = 0;
				stepX = 0;stepY=0;
				// 分页部分
				// E.g. a width of 220 with charWidth 16 gives 13 characters per line.
				int charsPerLine = Math.max(1, (boxWidth - 12)
						/ charWidth);
				// Rounds up: 30 characters at 13 per line give 3 lines, the last holding 4.
				int lineCount = text.toCharArray().length / charsPerLine;
				if (text.toCharArray().length % charsPerLine != 0)
					lineCount++;
				lines = new String[lineCount];
				for (int i = 0; i < lines.length; i++)
					lines[i] = text.substring(i * charsPerLine,
							Math.min((i + 1) * charsPerLine, text.length()));
				// Example: a box height of 64 with lineHeight 16 gives (64 - 12) / 16 = 3 lines
				// per page. At least one line per page is always kept.
				linesPerPage = (boxHeight - 12)
						/ lineHeight;
				linesPerPage = Math.max(linesPerPage, 1);

				// 索引复位
				firstLine = 0;
				charIndex = 0;
				typedLines = 0;
			}
		}
	}
	
	public final void handleInput() {
		/*
		 * Handles key presses: turns the page or closes the dialog.
		 */
		if (ScreenCanvas.paused)
			return;
		if (animating)
			return;
		// Any of five key masks turns the page or closes the dialog.
		if (KeyState.isPressed(131136) || KeyState.isPressed(16896)
				|| KeyState.isPressed(8200)
				|| KeyState.isPressed(32800) || KeyState.isPressed(65664)) {
			// On the last page, the dialog closes only after every line has been typed. Closing
			// clears the icons and calls the listener with actionId2.
			if (firstLine + linesPerPage >= lines.length) {
				if (typedLines >= lines.length) {
					spriteList.removeAllElements();
					listener2.invoke(actionId2, 0, 0);
				}
			} 
			else if (pageReady) {
				spriteList.removeAllElements();
				firstLine += linesPerPage;
				// Clamped so firstLine stays a valid index into lines.
				firstLine = Math.min(firstLine, lines.length - 1);
				pageReady = false;
				
				// A final page holding just one character is not shown; the dialog closes at once
				// instead.
				if (lines.length - firstLine == 1 && 
						lines[lines.length - 1].length() == 1){
					spriteList.removeAllElements();
					listener2.invoke(actionId2, 0, 0);
				}
			}
		}
	}
	
	/**
	 * Values 0, 1 and 2 choose where the box settles relative to baseY and whether the pointer is
	 * drawn above or below it.
	 */
	private int mode;
	public final void setMode(int mode) {
		/*
		 * Sets the placement mode of the box (0, 1 or 2).
		 */
		this.mode = mode;
	}
	
	private int pointerX;
	public final void setPointerX(int pointerX) {
		/*
		 * Sets the x position the box's pointer icon aims at.
		 */
		this.pointerX = pointerX;
	}
}
