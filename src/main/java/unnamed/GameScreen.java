/*
 * Presents a fixed 176×208 game view centered on the real canvas. Each frame is drawn into a
 * static back buffer, then copied to the screen at EffectManager's shake offset. paint draws the
 * loading screen while showLoading is set; otherwise it draws the overlay popup if one is set,
 * else the scene, else GameThread's own drawing. Key presses become small action codes kept in
 * action and passed to the overlay or else the scene, and a key release resets action to -1.
 */
package unnamed;

import game.PMMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas {
	public int action = -1;//none
	private static Image backBuffer;
	private int offsetX, offsetY;
	private static MainMenu scene;
	private static Popup overlay;

	public final MainMenu getScene() {
		return GameScreen.scene;
	}

	public final void setScene(MainMenu scene) {
		GameScreen.scene = scene;
	}

	public final Popup getOverlay() {
		return GameScreen.overlay;
	}

	public final void setOverlay(Popup overlay) {
		GameScreen.overlay = overlay;
	}

	/**
	 * getWidth and getHeight report the logical view size; code that needs the real canvas size
	 * calls the super versions.
	 */
	public final int getHeight() {
		return 208;
	}

	public final int getWidth() {
		return 176;
	}

	public final void fillBackground(Graphics gr, int fillColor) {
		gr.setColor(fillColor);
		gr.fillRect(0, 0, getWidth(), getHeight());
	}
	public boolean showLoading = false;
	private static boolean fullRepaint;

	public final void clearBackground(Graphics gr) {
		gr.setColor(0x511F02);
		gr.fillRect(0, 0, super.getWidth() + 50, super.getHeight());
	}

	static {
		GameScreen.backBuffer = Image.createImage(176, 208);
	}

	public static final Graphics getBufferGraphics() {
		return backBuffer.getGraphics();
	}

	public GameScreen(final PMMidlet midlet) {
		super.setFullScreenMode(true);
		final int ow = super.getWidth();
		final int oh = super.getHeight();
		final int h = this.getHeight();
		final int w = this.getWidth();
		// Centers the view: on a 240×320 canvas dx is 120 - 88 = 32 and dy is 160 - 104 = 56.
		int dx = ow / 2 - w / 2;
		int dy = oh / 2 - h / 2;

		// Only a canvas more than 4 pixels smaller than the view pins it to the edge; a 174-wide
		// canvas still gives dx = 87 - 88 = -1.
		if (ow + 4 < w) {
			dx = 0;
		}
		if (oh + 4 < h) {
			dy = 0;
		}
		this.offsetX = dx;
		this.offsetY = dy;
		fullRepaint = true;
	}

	private void applyClip(Graphics g) {
		g.setClip(this.offsetX, this.offsetY, this.getWidth(), this.getHeight());
		g.translate(this.offsetX, this.offsetY);
	}

	public static final void requestFullRepaint() {
		GameScreen.fullRepaint = true;
	}

	@Override
	public final void paint(final Graphics gr) {
		if (fullRepaint) {
			// Clearing comes before applyClip and uses the real canvas size, so it covers the
			// borders around the view too.
			clearBackground(gr);
			fullRepaint = false;
		}
		try {
			this.applyClip(gr);
			if (GameScreen.backBuffer == null) {
				return;
			}
			if (this.showLoading) {
				GameThread.paintLoading(GameScreen.getBufferGraphics());
			} else {
				if (GameScreen.overlay != null) {
					GameScreen.overlay.paint(GameScreen.getBufferGraphics());
				} else if (GameScreen.scene != null) {
					GameScreen.scene.paint(GameScreen.getBufferGraphics());
				} else {
					GameThread.paint(GameScreen.getBufferGraphics());
				}
			}

			// The copy lands in the translated, clipped area, so a shake offset moves the picture
			// without spilling past the view.
			gr.drawImage(GameScreen.backBuffer,
					EffectManager.getInstance().shakeX,
					EffectManager.getInstance().shakeY,
					Graphics.TOP | Graphics.LEFT);
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void clearAction() {
		this.action = -1;
	}

	@Override
	public final void keyPressed(final int keyCode) {
		boolean processKeyCode = false;
		switch (this.getGameAction(keyCode)) {
			case LEFT:
				this.action = 2;
				break;
			case RIGHT:
				this.action = 0;
				break;
			case FIRE:

				this.action = 4;
				break;
			case DOWN:

				this.action = 3;
				break;
			case UP:

				this.action = 1;
				break;
			default:
				processKeyCode = true;
				break;
		}

		// keys without a game action are mapped by their key code
		if (processKeyCode) {
			switch (keyCode) {

				case KEY_NUM1:
					this.action = 10;
					break;
				case KEY_NUM4:
					this.action = 2;
					break;
				case KEY_NUM7:
					this.action = 9;
					break;
				case KEY_NUM2:
					this.action = 1;
					break;
				case KEY_NUM5:
					this.action = 4;
					break;
				case KEY_NUM8:
					this.action = 3;
					break;
				case KEY_STAR:
					this.action = 8;
					break;
				case KEY_NUM0:
				case KEY_POUND:
					this.action = 7;
					break;
				case '3':
					this.action = 11;
					break;
				case KEY_NUM6:
					this.action = 0;
					break;
			}


		}

		// An open overlay takes the key instead of the scene.
		if (overlay != null) {
			overlay.moveCursor(action);
		} else if (scene != null) {

			scene.handleKey(action);
		}
	}

	@Override
	public final void keyReleased(final int keyCode) {
		this.action = -1;

	}
}
