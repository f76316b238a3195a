package app.transition;

import javax.microedition.lcdui.Graphics;

public class CurtainTransition {
	public static byte STATE_IDLE = 0;
	public static byte STATE_FULL = 1;
	public static byte STATE_SHRINKING = 2;
	public static byte STATE_GROWING = 3;

	public static byte state = STATE_IDLE;

	/**
	 * Latched from the first call's height and never cleared, not even by reset.
	 */
	public static int screenHeight = 0;

	private static int progress = 0;
	private static int remaining = 0;

	public CurtainTransition() {
	}

	/**
	 * Each call grows bands from the top and bottom edges by step. For example, h 320 with step 16
	 * takes eleven growing calls, and the twelfth reports STATE_FULL.
	 */
	public static void drawBandsGrow(Graphics graphics, int color,
	                                 int step, int w, int h) {

		if (screenHeight == 0) {
			screenHeight = h;
		}

		if (progress > h / 2) {
			state = STATE_FULL;
			graphics.setColor(color);
			graphics.fillRect(0, 0, w, h / 2);
			graphics.fillRect(0, screenHeight - h / 2, w, h / 2);
		} else {
			graphics.setColor(color);
			graphics.fillRect(0, 0, w, progress);
			graphics.fillRect(0, screenHeight - progress, w, progress);
			progress += step;
			state = STATE_IDLE;
		}
	}

	/**
	 * Leaves state FULL once the bands meet. While they are still growing it is GROWING.
	 */
	public static void drawCurtain(Graphics graphics, int color,
	                               int step, int w, int h) {
		drawBandsGrow(graphics, color, step, w, h);

		if (state != STATE_FULL) {
			state = STATE_GROWING;
		}
	}

	public static void setRemaining(int value) {
		remaining = value / 2;
	}

	/**
	 * Starts from half the height when idle after FULL. If openFully is false, bands stop at the
	 * edges of a centred opening of height h. Once remaining drops to 0 or below it stays there
	 * until reset.
	 */
	public static void drawBandsShrink(Graphics graphics, int color,
	                                   int step, int w, int h, boolean openFully) {
		if (screenHeight == 0) {
			screenHeight = h;
		}

		if (remaining == 0) {
			if (state == STATE_FULL) {
				remaining = h / 2;
			}
		}

		if (remaining > 0) {
			graphics.setColor(color);

			if (openFully) {
				graphics.fillRect(0, 0, w, remaining);
				graphics.fillRect(0, screenHeight - remaining, w, remaining);
			} else {
				graphics.fillRect(0, 0, w,
						remaining + screenHeight / 2 - h / 2);
				graphics.fillRect(0, screenHeight / 2 + h / 2 - remaining, w,
						remaining + screenHeight / 2 - h / 2);
			}

			remaining -= step;
			state = STATE_SHRINKING;
		} else {
			graphics.setColor(color);
			if (!openFully) {
				graphics.fillRect(0, 0, w, screenHeight / 2 - h / 2);
				graphics.fillRect(0, screenHeight / 2 + h / 2, w,
						screenHeight / 2 - h / 2);
			}

			// Kept below 0, so a finish that lands on exactly 0 is not taken for a reset.
			remaining = -1;
			state = STATE_FULL;
		}
	}

	/**
	 * Sets STATE_FULL so the next shrink starts from half the height.
	 */
	public static void reset() {
		progress = 0;
		remaining = 0;
		state = STATE_FULL;
	}
}
