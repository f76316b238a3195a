/*
 * Keeps static arrays of animations and images indexed by actor id; allocate must run before
 * loadActor, and every other call forwards to the actor at that id. SpriteData reads the image
 * array and screen size to pick an actor's image and to cull parts.
 */
package app.animation;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ActorManager {
	public static short screenWidth = 240;
	public static short screenHeight = 320;

	private static ActorAnimation[] actors;
	public static Image[] actorImages;

	public static void allocate(int count) {
		actors = new ActorAnimation[count];
		actorImages = new Image[count];
	}

	public static void loadActor(int actorId, String dataPath, Image image) {
		try {
			System.out.print("actorId=" + actorId + " dataPath=" + dataPath);
			actors[actorId] = new ActorAnimation();
			actors[actorId].loadSpriteData(dataPath, actorId);
			actors[actorId].setBaseId(actorId);

			// On a failed load the stack trace is printed, the image slot is left unchanged and
			// the half-built actor stays in its slot.
			actorImages[actorId] = image;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setAction(int actorId, int actionId) {
		actors[actorId].setAction(actionId);
	}

	public static void setActionFrame(int actorId, int action, int frame) {
		actors[actorId].setActionFrame(action, frame);
	}

	public static boolean renderActor(Graphics graphics, int actorId, int x,
	                                  int y) {
		return actors[actorId].renderFrame(graphics, x, y);
	}

	public static int getFrameIndex(int actorId) {
		return actors[actorId].getFrameIndex();
	}
}
