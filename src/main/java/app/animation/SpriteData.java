/*
 * Holds one actor's sprite layout parsed from a binary stream and draws frames from it. readFrom
 * fills part rectangles (source x, y, width, height in the actor's image) and command lists that
 * place parts with flip bits. For each action it also reads a list of (command-list index,
 * duration) pairs plus flags and offsets. drawCommandList draws every part of one list relative to
 * an anchor, combining the actor-level flip with each part's own flip. It skips parts that are off
 * screen and draws the rest through Nokia DirectGraphics with the matching transform.
 */
package app.animation;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteData {
	public static final int ROTATE_NONE = 0;
	public static final int ROTATE_90 = 90;
	public static final int ROTATE_180 = 180;
	public static final int ROTATE_270 = 270;
	public static final int FLIP_H = 8192;
	public static final int FLAG_A = FLIP_H | ROTATE_90;
	public static final int FLIP_V = 16384;
	public static final int FLAG_B = FLIP_H | ROTATE_270;

	static final int MARK_A = 2;
	static final int MARK_B = 4;
	static final int MARK_C = 4;
	static final int MARK_D = 4;
	static final int MARK_E = 4;
	static final int MARK_F = 4;

	int actorId;

	byte[][] frameImages;
	byte[] frameCounts;

	short[] actionOffsets;
	byte[] actionFlags;

	byte[][] commandLists;
	byte[] commandListOrigins;
	byte[] commandListSizes;

	short[] partRects;

	public SpriteData() {
	}

	public void readFrom(DataInputStream stream, int actorId) throws Exception {
		int i = 0;

		int partCount = 0;

		this.actorId = actorId;

		// Two header shorts are read and discarded before the part count.
		stream.readUnsignedShort();

		stream.readUnsignedShort();

		partCount = stream.readUnsignedShort();
		this.partRects = new short[partCount * 4];

		for (i = 0; i < partCount; ++i) {
			this.partRects[4 * i] = (short) (stream.readByte() & 0xFF);
			this.partRects[4 * i + 1] = (short) (stream.readByte() & 0xFF);
			this.partRects[4 * i + 2] = (short) (stream.readByte() & 0xFF);
			this.partRects[4 * i + 3] = (short) (stream.readByte() & 0xFF);
		}

		int commandListCount = stream.readUnsignedShort();

		this.commandListOrigins = new byte[commandListCount * 4];
		this.commandListSizes = new byte[commandListCount * 4];
		this.commandLists = new byte[commandListCount][];

		for (i = 0; i < commandListCount; ++i) {

			// Each command list is a skipped byte, a count of 4-byte commands, the commands, then
			// four origin and four size bytes stored for that list at index i * 4.
			stream.readUnsignedByte();
			int cmdLength = stream.readUnsignedByte();
			this.commandLists[i] = new byte[cmdLength * 4];
			stream.readFully(this.commandLists[i], 0, cmdLength * 4);
			stream.readFully(this.commandListOrigins, i << 2, 4);
			stream.readFully(this.commandListSizes, i << 2, 4);
		}

		int actionCount = stream.readUnsignedShort();

		System.out.println("  count=" + actionCount);
		this.frameCounts = new byte[actionCount];
		this.frameImages = new byte[actionCount][];
		this.actionFlags = new byte[actionCount];

		actionOffsets = new short[actionCount * 4];

		for (i = 0; i < actionCount; ++i) {
			int totalSize = stream.readUnsignedByte();
			int frameCount = stream.readUnsignedByte();

			this.frameCounts[i] = (byte) frameCount;

			this.frameImages[i] = new byte[frameCount * 2];
			stream.readFully(this.frameImages[i], 0, frameCount * 2);

			this.actionFlags[i] = (byte) stream.readUnsignedByte();

			// The bytes after the flags are read as shorts: totalSize 14 with 2 frames gives (14 -
			// 1 - 4 - 1) / 2 = 4 shorts, filling this action's four slots.
			int shortCount =
					(totalSize - 1 - frameCount * 2 - 1) / 2;

			for (int j = 0; j < shortCount; ++j) {
				this.actionOffsets[i * 4 + j] = stream.readShort();
			}
		}
	}

	public int getFrameImage(int actionId, int frame) {
		if (actionId < 0 || actionId >= this.frameCounts.length) {
			return -1;
		}

		if (frame < 0 || frame >= this.frameCounts[actionId]) {
			return -1;
		}

		// Even bytes of a frame pair hold the index, read unsigned (0 to 255); odd bytes hold the
		// duration that ActorAnimation reads.
		return this.frameImages[actionId][frame << 1] & 0xFF;
	}

	public void drawCommandList(Graphics graphics, int x, int y, boolean flipH,
	                       boolean flipV, int commandList) {
		byte[] commands = this.commandLists[commandList];

		int flags = 0;

		for (int index = 0; index < commands.length; index += 4) {

			// Commands are 4 bytes: part index, flag bits (1 mirrors horizontally, 2 vertically),
			// and signed x and y offsets from the anchor; the part index is scaled by 4 to reach
			// its rectangle.
			int partIndex = (commands[index] & 0xFF) << 2;
			flags = commands[index + 1] & 0xFF;

			short srcX = this.partRects[partIndex];
			short srcY = this.partRects[partIndex + 1];
			short width = this.partRects[partIndex + 2];
			short height = this.partRects[partIndex + 3];

			boolean effectiveFlipH = flipH ^ ((flags & 1) != 0);
			boolean effectiveFlipV = flipV ^ ((flags & 2) != 0);

			int cmdOffX = commands[index + 2];
			int cmdOffY = commands[index + 3];

			int offsetX = x;
			int offsetY = y;

			// Offsets mirror with the actor-level flip only, while the per-part flag only flips
			// the image.
			if (flipH) {
				offsetX -= cmdOffX;
			} else {
				offsetX += cmdOffX;
			}

			if (flipV) {
				offsetY -= cmdOffY;
			} else {
				offsetY += cmdOffY;
			}

			// A flipped part is anchored by its right edge: x 100, offset 10, width 16 and the
			// actor flipped give offsetX 90 and drawX 74, spanning 74 to 90, the mirror of 110 to
			// 126 unflipped.
			int drawX = offsetX - (effectiveFlipH ? width : 0);
			int drawY = offsetY - (effectiveFlipV ? height : 0);


			int transform = getTransform(effectiveFlipH, effectiveFlipV);

			// only draw parts that overlap the screen
			if (drawY <= ActorManager.screenHeight) {
				if (drawY + height >= 0) {
					if (drawX <= ActorManager.screenWidth) {
						if (drawX + width >= 0) {
							// Only vertical overflow is trimmed here: drawY -5 with height 20
							// clips to y 0 with height 15.
							if (drawY + height > ActorManager.screenHeight) {
								graphics.setClip(drawX, drawY, width,
										ActorManager.screenHeight - drawY);
							} else if (drawY < 0) {
								graphics.setClip(drawX, 0, width,
										height + drawY);
							} else {
								graphics.setClip(drawX, drawY, width, height);
							}

							this.drawBankImage(graphics, this.actorId,
									0, srcX, srcY, width, height, transform,
									drawX, drawY);
						}
					}
				}
			}
		}
	}

	static int getTransform(boolean flipH, boolean flipV) {
		if (!flipH && !flipV) {
			return ROTATE_NONE;
		}

		if (flipH && !flipV) {
			return FLIP_H;
		}

		if (!flipH && flipV) {
			return FLIP_V;
		}

		// Flipping both axes equals a 180 degree rotation.
		return ROTATE_180;
	}

	private void drawImagePart(Graphics graphics, Image image, int srcX,
	                           int srcY, int w, int h, int transform, int dstX,
	                           int dstY) {
		if (image == null || graphics == null) {
			return;
		}

		if (transform == ROTATE_NONE) {
			// Without a transform, the whole image is drawn shifted so (srcX, srcY) lands on the
			// destination, and the clip leaves only the part visible.
			graphics.setClip(dstX, dstY, w, h);
			graphics.drawImage(image, dstX - srcX, dstY - srcY,
					Graphics.TOP | Graphics.LEFT);
			return;
		}

		// mirror the source rectangle to match the transformed image
		if (transform == FLIP_H) {
			// The transform applies to the whole image, so the source rectangle is mirrored within
			// it: width 100, srcX 10 and w 20 give srcX 70.
			srcX = image.getWidth() - srcX - w;
		} else if (transform == FLIP_V) {
			srcY = image.getHeight() - srcY - h;
		} else if (transform == ROTATE_180) {
			srcX = image.getWidth() - srcX - w;
			srcY = image.getHeight() - srcY - h;
		}

		graphics.setClip(dstX, dstY, w, h);
		graphics.clipRect(dstX, dstY, w, h);
		DirectUtils.getDirectGraphics(graphics).drawImage(image, dstX - srcX,
				dstY - srcY, Graphics.TOP | Graphics.LEFT, transform);
	}

	void drawBankImage(Graphics graphics, int bankIndex, int imageIndex,
	                   int srcX, int srcY, int w, int h, int transform, int dstX,
	                   int dstY) {
		// The image is chosen by bankIndex alone, which drawCommandList passes as actorId;
		// imageIndex is not read.
		this.drawImagePart(graphics, ActorManager.actorImages[bankIndex], srcX, srcY, w, h,
				transform, dstX, dstY);
	}

	void onBeforePart(int bankIndex, int imageIndex, int srcX, int srcY, int w,
	                  int h, int transform, int dstX, int dstY) {
	}

	void onAfterPart(int bankIndex, int imageIndex, int srcX, int srcY, int w,
	                 int h, int transform, int dstX, int dstY) {
	}

	void onPart(int bankIndex, int imageIndex, int srcX, int srcY, int w,
	            int h, int transform, int dstX, int dstY) {
	}
}
