/*
 * Plays one actor's frame animation over a SpriteData. loadSpriteData parses the resource and
 * primes action 0, and setAction or setActionFrame choose what plays. Each renderFrame call draws
 * the current frame and counts one tick toward that frame's duration. After the last frame's
 * duration runs out, playback wraps to frame 0 and finished stays true until another action or
 * frame is chosen.
 */
package app.animation;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

class ActorAnimation {
	public static final int MAX_SLOTS = 15;
	static final int NONE = 0;

	public static final int FLAG_OFFSET_X = 1;
	public static final int FLAG_OFFSET_Y = 2;
	public static final int FLAG_BOUNDS_W = 4;
	public static final int FLAG_BOUNDS_H = 8;

	private int posX;
	private int posY;
	private int reserved;

	private int offsetX;
	private int offsetY;
	private int boundsW;
	private int boundsH;

	private SpriteData spriteData;

	private int baseId;
	private int currentAction;
	private int actionTicks;
	private boolean finished;
	private int frameImage;
	private int frameIndex;
	private byte frameTicks;

	private boolean[] flipFlags;

	private byte[] buffer;

	private int reserved1;
	private int reserved2;
	private int reserved3;
	private int reserved4;
	private boolean reserved5;
	private byte reserved6;
	private byte reserved7;

	int reserved8;

	public ActorAnimation() {
		this.reserved8 = 0;
		this.buffer = new byte[15];
		// Only index 0 is read in this class, as the horizontal flip used for drawing and for
		// negating offsetX.
		this.flipFlags = new boolean[4];
	}

	public void setBaseId(int baseId) {
		this.baseId = baseId;
		this.posY = 0;
		this.posX = 0;
	}

	public void loadSpriteData(String path, int actorId) throws Exception {
		this.spriteData = new SpriteData();

		DataInputStream stream =
				new DataInputStream(path.getClass().getResourceAsStream(path));
		try {
			this.spriteData.readFrom(stream, actorId);
		} finally {
			stream.close();
		}
		// A fresh actor already holds action 0, which setAction will not set again: take its
		// first frame and offsets here.
		frameImage = spriteData.getFrameImage(currentAction, frameIndex);
		applyActionFlags();
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	public void setAction(int actionId) {
		// Asking again for the running action is ignored, so calling this every tick keeps the
		// animation playing instead of restarting it.
		if (actionId == currentAction) {
			return;
		}

		actionTicks = 0;
		finished = false;
		currentAction = actionId;
		frameIndex = 0;
		frameTicks = 0;
		frameImage = spriteData.getFrameImage(currentAction, frameIndex);

		applyActionFlags();
	}

	public void setActionFrame(int action, int frame) {
		finished = false;
		currentAction = action;
		frameIndex = frame;
		frameTicks = 0;

		// Unlike setAction, this always restarts, and a frame past the end wraps: with 3 frames,
		// frame 5 becomes frame 0 with finished set.
		if (frameIndex > spriteData.frameCounts[currentAction] - 1) {
			frameIndex = 0;
			finished = true;
		}

		frameImage = spriteData.getFrameImage(currentAction, frameIndex);

		applyActionFlags();
	}

	private void applyActionFlags() {
		try {
			// Each action owns four shorts in actionOffsets (x offset, y offset, bounds width,
			// bounds height), so action 2 reads indexes 8 to 11; a field whose flag bit is clear
			// keeps the previous action's value.
			byte flags = spriteData.actionFlags[currentAction];

			if ((flags & FLAG_OFFSET_X) != 0) {
				offsetX = spriteData.actionOffsets[currentAction << 2];
				if (flipFlags[0]) {
					offsetX = -offsetX;
				}
			}

			if ((flags & FLAG_OFFSET_Y) != 0) {
				offsetY = spriteData.actionOffsets[(currentAction << 2) + 1];
			}

			if ((flags & FLAG_BOUNDS_W) != 0) {
				boundsW = spriteData.actionOffsets[(currentAction << 2) + 2];
			}

			if ((flags & FLAG_BOUNDS_H) != 0) {
				boundsH = spriteData.actionOffsets[(currentAction << 2) + 3];
			}
		} catch (Exception e) {
			System.out.println(spriteData.actionFlags.length + " & m_currentActionID=" + currentAction);
		}
	}

	public boolean renderFrame(Graphics graphics, int x, int y) {
		try {
			// positions are kept in 8.8 fixed point
			int drawX = (posX >> 8) - x;
			int drawY = (posY >> 8) - y;

			spriteData.drawCommandList(graphics, drawX, drawY, flipFlags[0], false,
					frameImage);

			frameTicks++;

			// each frame entry is a pair of (image index, duration in ticks)
			if (frameTicks < spriteData.frameImages[currentAction][(frameIndex << 1) + 1]) {
				return finished;
			}

			// Example: durations 3 and 2 show frame 0 for three calls and frame 1 for two; the
			// fifth call wraps to frame 0 and returns true.
			frameIndex++;

			if (frameIndex > spriteData.frameCounts[currentAction] - 1) {
				frameIndex = 0;
				finished = true;
			}

			frameImage = spriteData.getFrameImage(currentAction, frameIndex);

			frameTicks = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return finished;
	}
}
