/*
 * Draws a resizable framed box from one skin image: four fixed corner pieces, four edge strips
 * repeated to fill the sides, and an optional background that is either a solid rectangle or a
 * repeated ground tile. loadSkin reads each piece's sheet offset and size from a named sprite
 * sheet, and setColor switches to a plain fill color instead. draw works out where each corner
 * sits in the given box and how many whole edge tiles fit. It then queues fill, ground, edges and
 * corners on DrawQueue in that order, and a cut-down last piece closes each edge.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class FrameSkin {

	// 源皮肤信息
	private Image image;

	// 皮肤类型：0 -- 普通皮肤
	private int state = 0;
	// 目标位置信息
	private int drawX;
	private int drawY;

	/**
	 * Scratch positions filled by each draw call: leftX and leftBottomY place the bottom-left
	 * corner, and the rightTop and rightBottom pairs place the two right corners; only draw reads
	 * them.
	 */
	private int leftX;
	private int leftBottomY;
	private int rightTopX;
	private int rightTopY;
	private int rightBottomX;
	private int rightBottomY;

	// 皮肤信息
	private int leftTopAngleX;
	private int leftTopAngleY;
	private int leftTopAngleWidth;
	private int leftTopAngleHeight;
	private int leftDownAngleX;
	private int leftDownAngleY;
	private int leftDownAngleWidth;
	private int leftDownAngleHeight;
	private int rightTopAngleX;
	private int rightTopAngleY;
	private int rightTopAngleWidth;
	private int rightTopAngleHeight;
	private int rightDownAngleX;
	private int rightDownAngleY;
	private int rightDownAngleWidth;
	private int rightDownAngleHeight;

	/**
	 * Each edge has a sheet offset, a tile size and a count; the count is not loaded but
	 * recomputed by draw as the number of whole tiles that fit between that edge's two corners.
	 */
	private int leftBorderX;
	private int leftBorderY;
	private int leftBorderWidth;
	private int leftBorderHeight;
	private int leftBorderCount;

	private int topBorderX;
	private int topBorderY;
	private int topBorderWidth;
	private int topBorderHeight;
	private int topBorderCount;

	private int downBorderX;
	private int downBorderY;
	private int downBorderWidth;
	private int downBorderHeight;
	private int downBorderCount;

	private int rightBorderX;
	private int rightBorderY;
	private int rightBorderWidth;
	private int rightBorderHeight;
	private int rightBorderCount;

	/**
	 * The ground tile region is only drawn when groundMode is 3; groundCountX and groundCountY are
	 * derived by draw from the box size.
	 */
	private int groundX;
	private int groundY;
	private int groundWidth;
	private int groundHeight;
	private int groundCountX;

	private int groundCountY;

	/**
	 * 0 means no background. Any other value queues a full-box fill, white for -1 and fillColor
	 * otherwise. Value 3 then adds the tiled ground, while other nonzero values add an inner
	 * fillColor rectangle.
	 */
	public int groundMode;

	private int colorR;
	private int colorG;
	private int colorB;
	private int colorR2;
	private int colorG2;
	private int colorB2;
	/**
	 * Starts as an empty array; the copy constructor's states 1 and 2 share the source's array
	 * reference rather than duplicating it.
	 */
	private int[] tileIds = new int[0];
	private int fillColor;

	private int tileIndex;

	// =======================================================================================

	public FrameSkin() {

	}

	/**
	 * Copies according to the source's state: state 0 takes the image and every piece offset and
	 * size, states 1 and 2 take only tileIndex, tileIds, groundMode and fillColor, and any other
	 * state leaves a default skin with nothing copied.
	 */
	public FrameSkin(FrameSkin f) {
		if (f.state == 0) {
			state = 0;
			image = f.image;
			leftTopAngleX = f.leftTopAngleX;
			leftTopAngleY = f.leftTopAngleY;
			leftTopAngleWidth = f.leftTopAngleWidth;
			leftTopAngleHeight = f.leftTopAngleHeight;
			leftDownAngleX = f.leftDownAngleX;
			leftDownAngleY = f.leftDownAngleY;
			leftDownAngleWidth = f.leftDownAngleWidth;
			leftDownAngleHeight = f.leftDownAngleHeight;
			rightTopAngleX = f.rightTopAngleX;
			rightTopAngleY = f.rightTopAngleY;
			rightTopAngleWidth = f.rightTopAngleWidth;
			rightTopAngleHeight = f.rightTopAngleHeight;
			rightDownAngleX = f.rightDownAngleX;
			rightDownAngleY = f.rightDownAngleY;
			rightDownAngleWidth = f.rightDownAngleWidth;
			rightDownAngleHeight = f.rightDownAngleHeight;

			leftBorderX = f.leftBorderX;
			leftBorderY = f.leftBorderY;
			leftBorderWidth = f.leftBorderWidth;
			leftBorderHeight = f.leftBorderHeight;

			topBorderX = f.topBorderX;
			topBorderY = f.topBorderY;
			topBorderWidth = f.topBorderWidth;
			topBorderHeight = f.topBorderHeight;

			downBorderX = f.downBorderX;
			downBorderY = f.downBorderY;
			downBorderWidth = f.downBorderWidth;
			downBorderHeight = f.downBorderHeight;

			rightBorderX = f.rightBorderX;
			rightBorderY = f.rightBorderY;
			rightBorderWidth = f.rightBorderWidth;
			rightBorderHeight = f.rightBorderHeight;
			groundMode = f.groundMode;

			groundX = f.groundX;
			groundY = f.groundY;
			groundWidth = f.groundWidth;
			groundHeight = f.groundHeight;
			groundCountX = f.groundCountX;
			groundCountY = f.groundCountY;
			colorR = f.colorR;
			colorG = f.colorG;
			colorB = f.colorB;
			colorR2 = f.colorR2;
			colorG2 = f.colorG2;
			colorB2 = f.colorB2;
			fillColor = f.fillColor;

		} else if (f.state == 1) {
			state = 1;
			tileIndex = f.tileIndex;
			tileIds = f.tileIds;
			groundMode = f.groundMode;
			fillColor = f.fillColor;
		} else if (f.state == 2) {
			state = 2;
			tileIndex = f.tileIndex;
			tileIds = f.tileIds;
			groundMode = f.groundMode;
			fillColor = f.fillColor;
		}
	}

	/**
	 * Resets to state 0, then reads each piece from the sheet with 0 for any missing key; a
	 * missing Image key falls back to the name "a".
	 */
	public final void loadSkin(String sheetName) {
		state = 0;
		SpriteSheet sheet = DrawQueue.getSheet(sheetName);
		String imageName = (String) sheet.values.get("Image");
		if (imageName == null) {
			imageName = "a";
		}
		Image image = DrawQueue.getImageByName(imageName);
		// On a missing image this returns early with the old image and geometry kept, and the
		// sheet is released as on the normal path.
		if (image == null) {
			DebugLog.log("Skin loadIni wrong:" + imageName);
			sheet.release();
			return;
		}
		this.image = image;

		leftTopAngleX = sheet.getInt("LEFT_TOP_ANGLE_X", 0);
		leftTopAngleY = sheet.getInt("LEFT_TOP_ANGLE_Y", 0);
		leftTopAngleWidth = sheet.getInt("LEFT_TOP_ANGLE_WIDTH", 0);
		leftTopAngleHeight = sheet.getInt("LEFT_TOP_ANGLE_HEIGHT", 0);

		leftDownAngleX = sheet.getInt("LEFT_DOWN_ANGLE_X", 0);
		leftDownAngleY = sheet.getInt("LEFT_DOWN_ANGLE_Y", 0);
		leftDownAngleWidth = sheet.getInt("LEFT_DOWN_ANGLE_WIDTH", 0);
		leftDownAngleHeight = sheet.getInt("LEFT_DOWN_ANGLE_HEIGHT", 0);

		rightTopAngleX = sheet.getInt("RIGHT_TOP_ANGLE_X", 0);
		rightTopAngleY = sheet.getInt("RIGHT_TOP_ANGLE_Y", 0);
		rightTopAngleWidth = sheet.getInt("RIGHT_TOP_ANGLE_WIDTH", 0);
		rightTopAngleHeight = sheet.getInt("RIGHT_TOP_ANGLE_HEIGHT", 0);

		rightDownAngleX = sheet.getInt("RIGHT_DOWN_ANGLE_X", 0);
		rightDownAngleY = sheet.getInt("RIGHT_DOWN_ANGLE_Y", 0);
		rightDownAngleWidth = sheet.getInt("RIGHT_DOWN_ANGLE_WIDTH", 0);
		rightDownAngleHeight = sheet.getInt("RIGHT_DOWN_ANGLE_HEIGHT", 0);

		leftBorderX = sheet.getInt("LEFT_BORDER_X", 0);
		leftBorderY = sheet.getInt("LEFT_BORDER_Y", 0);
		leftBorderWidth = sheet.getInt("LEFT_BORDER_WIDTH", 0);
		leftBorderHeight = sheet.getInt("LEFT_BORDER_HEIGHT", 0);
		topBorderX = sheet.getInt("TOP_BORDER_X", 0);
		topBorderY = sheet.getInt("TOP_BORDER_Y", 0);
		topBorderWidth = sheet.getInt("TOP_BORDER_WIDTH", 0);
		topBorderHeight = sheet.getInt("TOP_BORDER_HEIGHT", 0);
		downBorderX = sheet.getInt("DOWN_BORDER_X", 0);
		downBorderY = sheet.getInt("DOWN_BORDER_Y", 0);
		downBorderWidth = sheet.getInt("DOWN_BORDER_WIDTH", 0);
		downBorderHeight = sheet.getInt("DOWN_BORDER_HEIGHT", 0);
		rightBorderX = sheet.getInt("RIGHT_BORDER_X", 0);
		rightBorderY = sheet.getInt("RIGHT_BORDER_Y", 0);
		rightBorderWidth = sheet.getInt("RIGHT_BORDER_WIDTH", 0);
		rightBorderHeight = sheet.getInt("RIGHT_BORDER_HEIGHT", 0);

		// ISGROUND sets groundMode, so a sheet picks its background mode; fillColor is not read
		// here and keeps its earlier value.
		groundMode = sheet.getInt("ISGROUND", 0);
		groundX = sheet.getInt("GROUND_X", 0);
		groundY = sheet.getInt("GROUND_Y", 0);
		groundWidth = sheet.getInt("GROUND_WIDTH", 0);
		groundHeight = sheet.getInt("GROUND_HEIGHT", 0);

		colorR = sheet.getInt("COLOR_R", 0);
		colorG = sheet.getInt("COLOR_G", 0);
		colorB = sheet.getInt("COLOR_B", 0);
		colorR2 = sheet.getInt("COLOR_R2", 0);
		colorG2 = sheet.getInt("COLOR_G2", 0);
		colorB2 = sheet.getInt("COLOR_B2", 0);
		sheet.release();
	}

	/**
	 * Switches to a plain fill: groundMode 1 makes draw queue a full-box rectangle and an inner
	 * rectangle in this color, while edges and corners still come from the current image, so a
	 * skin must already be loaded.
	 */
	public final void setColor(int color) {
		state = 0;
		groundMode = 1;
		fillColor = color;
	}

	/**
	 * leftBorderHeight, topBorderWidth, downBorderWidth and rightBorderHeight must be nonzero or
	 * the count division throws ArithmeticException; a box smaller than its two corners gives a
	 * negative count, so that edge queues no whole tiles.
	 */
	public final void draw(int x, int y, int width, int height) {
		if (groundMode != 0) {
			// The local copy lets mode -1 use white for this rectangle only; the inner rectangle
			// further down reads the field.
			int fillColor = this.fillColor;
			if (groundMode == -1)
				fillColor = 0xFFFFFF;
			DrawQueue.queueRect((byte) 1, x, y, width, height, true, 0,
					fillColor, 2000);
		}

		drawX = x;
		drawY = y;
		// 左下角
		leftX = x;
		// Right and bottom pieces subtract their own size from the far edge, so they end flush
		// with x + width and y + height.
		leftBottomY = y + height - leftDownAngleHeight;

		// 右上角
		rightTopX = x + width - rightTopAngleWidth;
		rightTopY = y;

		// 右下角
		rightBottomX = x + width - rightDownAngleWidth;
		rightBottomY = y + height - rightDownAngleHeight;

		// 边框的数量
		leftBorderCount = (height - leftTopAngleHeight - leftDownAngleHeight)
				/ leftBorderHeight;
		// Every edge uses the same rule, rounded down: for example height 100, corner heights 10
		// and 12 and leftBorderHeight 20 give (100 - 22) / 20 = 3 left tiles.
		topBorderCount = (width - leftTopAngleWidth - rightTopAngleWidth)
				/ topBorderWidth;
		downBorderCount = (width - leftDownAngleWidth - rightDownAngleWidth)
				/ downBorderWidth;
		rightBorderCount = (height - rightTopAngleHeight - rightDownAngleHeight)
				/ rightBorderHeight;

		// groundHeight is divided only when groundWidth is set, so a skin without a ground region
		// skips both; a nonzero groundWidth needs a nonzero groundHeight too.
		if (groundWidth != 0) {
			groundCountX = width / groundWidth;
			groundCountY = height / groundHeight;
		}

		int top = y;
		int left = x;

		if (groundMode != 0) {
			if (groundMode == 3) {
				// Whole ground tiles go first, row by row, then cut-down pieces fill the leftover
				// right column, bottom row and corner; width 100 with groundWidth 30 gives 3 tiles
				// ending at x + 90 and right pieces 10 wide.
				for (int j = 0; j < groundCountY; j++) {
					for (int i = 0; i < groundCountX; i++) {
						DrawQueue.queueImageAnchored(image, left + (groundWidth
								* i)
								- groundX, top + (groundHeight * j) - groundY,
								left + (groundWidth * i), top + (groundHeight
										* j), groundWidth, groundHeight, 20);
					}
				}
				// 平铺后剩余部分的起点
				int restLeft = left + groundWidth * groundCountX;
				int restTop = top + groundHeight * groundCountY;
				int w = x + width - restLeft;
				int h = y + height - restTop;
				for (int j = 0; j < groundCountY; j++) {
					DrawQueue
							.queueImageAnchored(image, restLeft - groundX, top
									+ (groundHeight * j) - groundY, restLeft, top
									+ (groundHeight * j), w, groundHeight, 20);
				}
				for (int i = 0; i < groundCountX; i++) {
					DrawQueue.queueImageAnchored(image, left
							+ (groundWidth * i)
							- groundX, restTop - groundY, left + (groundWidth * i),
							restTop, groundWidth, h, 20);
				}
				DrawQueue.queueImageAnchored(image, restLeft - groundX, restTop
						- groundY, restLeft, restTop, w, h, 20);
			} else {
				// The inner fill starts after the left and top border pieces, and its size
				// subtracts the whole skin image width and height while adding back the right and
				// bottom border offsets.
				DrawQueue.queueRect(
						(byte) 1,
						x + this.leftBorderX + this.leftBorderWidth,
						y + this.topBorderY + this.topBorderHeight,
						width - this.leftBorderWidth - this.leftBorderX
								- this.image.getWidth() + this.rightBorderX,
						height - this.topBorderHeight - this.topBorderY
								- this.image.getHeight() + this.downBorderY,
						true, 0, fillColor, 2000);
			}
		}

		// 左边
		int currentY = top + this.leftTopAngleHeight;
		// Whole left tiles start below the top-left corner, then one piece is trimmed to reach
		// leftBottomY; in the example above that piece starts at y + 70 and is 88 - 70 = 18 high.
		for (int i = 0; i < this.leftBorderCount; i++) {
			DrawQueue.queueImageAnchored(this.image, left - this.leftBorderX,
					currentY - this.leftBorderY, left, currentY,
					this.leftBorderWidth, this.leftBorderHeight, 20);
			currentY += this.leftBorderHeight;
		}
		DrawQueue.queueImageAnchored(this.image, left - this.leftBorderX,
				currentY - this.leftBorderY, left, currentY,
				this.leftBorderWidth, this.leftBottomY - currentY, 20);

		// 上边
		int currentX = left + this.leftTopAngleWidth;
		// Top tiles run from after the top-left corner, and the last piece is cut to end at
		// rightTopX, where the top-right corner begins.
		for (int i = 0; i < this.topBorderCount; i++) {
			DrawQueue.queueImageAnchored(this.image, currentX
					- this.topBorderX, top - this.topBorderY, currentX, top,
					this.topBorderWidth, this.topBorderHeight, 20);
			currentX += this.topBorderWidth;
		}
		DrawQueue.queueImageAnchored(this.image, currentX - this.topBorderX,
				top - this.topBorderY, currentX, top, this.rightTopX
						- currentX, this.topBorderHeight, 20);

		// 下边
		currentX = left + this.leftDownAngleWidth;
		// The bottom edge sits at y + height - downBorderHeight, so its pieces end flush with the
		// box bottom.
		for (int i = 0; i < this.downBorderCount; i++) {
			DrawQueue.queueImageAnchored(this.image, currentX
					- this.downBorderX, top + height - this.downBorderHeight
					- this.downBorderY, currentX, top + height
					- this.downBorderHeight, this.downBorderWidth,
					this.downBorderHeight, 20);
			currentX += this.downBorderWidth;
		}
		DrawQueue.queueImageAnchored(this.image, currentX - this.downBorderX,
				top + height - this.downBorderHeight - this.downBorderY,
				currentX, top + height - this.downBorderHeight, this.rightBottomX
						- currentX, this.downBorderHeight, 20);
		// 右边
		currentY = top + this.rightTopAngleHeight;
		// Right pieces are placed at x + width - rightBorderWidth, so their right side meets the
		// box edge.
		for (int i = 0; i < this.rightBorderCount; i++) {
			DrawQueue.queueImageAnchored(this.image, left + width
					- this.rightBorderWidth - this.rightBorderX, currentY
					- this.rightBorderY, left + width - this.rightBorderWidth,
					currentY, this.rightBorderWidth, this.rightBorderHeight, 20);
			currentY += this.rightBorderHeight;
		}
		// The corners come after every edge piece in the queue; only the top-left one uses
		// queueImageFull with the extra 0 and 2000 arguments.
		DrawQueue.queueImageAnchored(this.image, left + width
				- this.rightBorderWidth - this.rightBorderX, currentY
				- this.rightBorderY, left + width - this.rightBorderWidth,
				currentY, this.rightBorderWidth, this.rightBottomY - currentY,
				20);
		// 左上角
		DrawQueue.queueImageFull(this.image,
				this.drawX - this.leftTopAngleX, this.drawY
						- this.leftTopAngleY, this.drawX, this.drawY,
				this.leftTopAngleWidth, this.leftTopAngleHeight, 20, 0, 2000);

		// 左下角
		DrawQueue.queueImageAnchored(this.image, this.leftX
				- this.leftDownAngleX, this.leftBottomY - this.leftDownAngleY,
				this.leftX, this.leftBottomY, this.leftDownAngleWidth,
				this.leftDownAngleHeight, 20);

		// 右上角
		DrawQueue.queueImageAnchored(this.image, this.rightTopX
				- this.rightTopAngleX, this.rightTopY - this.rightTopAngleY,
				this.rightTopX, this.rightTopY, this.rightTopAngleWidth,
				this.rightTopAngleHeight, 20);

		// 右下角
		DrawQueue.queueImageAnchored(this.image, this.rightBottomX
				- this.rightDownAngleX, this.rightBottomY
				- this.rightDownAngleY, this.rightBottomX,
				this.rightBottomY, this.rightDownAngleWidth,
				this.rightDownAngleHeight, 20);
	}

	// 横向平铺四次图片后绘制圆角矩形轮廓
	public static void drawImageTiles(int x, int y, int w, int h, int s,
			int padY, boolean vertical, int bgColor, Image frameImg,
			int padX, int anchor) {
		// Each copy sits one image width further right, starting 1 pixel in from x, and the
		// outline is queued after all four.
		for (int i = 0; i < 4; i++) {
			DrawQueue.queueImage(frameImg,
					x + (i * frameImg.getWidth()) + 1, y, 20);
		}
		// 矩形
		DrawQueue.queueRoundRect(0, x, y, w, h, 6, 6, false,
				20, bgColor, 2000);
	}

	/**
	 * Builds a color image a quarter of the frame wide and as tall as it, tiles it four times
	 * across and outlines the box with corner arcs of 6.
	 */
	public static void drawFrame(int x, int y, int width, int height) {
		// 底色
		int bgColor = 0xAE5C42;
		// Width 99 gives (99 + 1) / 4 = 25-pixel tiles, so the four copies cover x + 1 to x + 101.
		Image frameImg = UiUtil.createColorImage((width + 1) / 4,
				height, 0, 0xAE);

		int cornerRadius = 6;
		// 边框
		drawImageTiles(x, y, width, height, cornerRadius, 6, false,
				bgColor, frameImg, 4, 20);
	}
}
