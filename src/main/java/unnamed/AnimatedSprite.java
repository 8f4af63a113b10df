/*
 * Draws one animation frame centered at its setup position, taking images from ResourceManager,
 * where frame n of animation id sits at slot id plus n; nextFrame wraps the frame by that id's
 * loop length.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
	public long lastFrameTime;
	public int speed;
	private int posX;
	private int posY;
	private int animId;
	private int frame = 0;

	public final void resetTimer() {
		this.lastFrameTime = System.currentTimeMillis();
	}

	public AnimatedSprite() {
	}

	public AnimatedSprite(int x, int y, int id, int frame) {
		this.setup(x, y, id, frame);
	}

	public final void setup(int x, int y, int id, int frame) {
		this.posX = x;
		this.posY = y;
		this.animId = id;
		this.frame = frame;
		// An id of -1 sets up an empty sprite and skips the image check.
		if (id == -1) {
			return;
		}

		// reports the animation id when its frame image is missing
		try {
			ResourceManager.getInstance().getResImage(this.animId, this.frame)
					.getHeight();
		} catch (final Exception ex) {
			System.out.println(this.animId);
		}
	}

	public final void setAnimation(final int id) {
		this.animId = id;
		this.frame = 0;
	}

	public final void nextFrame() {
		// With a loop length of 3, frames run 0, 1, 2, 0.
		this.frame = (this.frame + 1)
				% ResourceManager.getInstance().getLoopLength(this.animId);
	}

	public final void draw(final Graphics pg) {

		final Image image = ResourceManager.getInstance().getResImage(this.animId, this.frame);

		try {
			pg.drawImage(image, this.posX, this.posY, Graphics.VCENTER | Graphics.HCENTER);
		} catch (final Exception ex) {
		}
	}
}
