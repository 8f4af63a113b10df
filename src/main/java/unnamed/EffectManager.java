/*
 * Drives short visual effects through one lazily created shared instance: a list of up to 40
 * animated particles, a camera slide that walks a sprite between cells, and a screen shake. Each
 * update call advances particle frames at their own speeds, advances a pending motion during its
 * first 400 ms, and flips the shake offsets. slideSprite blocks its caller while it moves
 * GameThread's camera, and paintSprite draws the sprite only while that slide still has steps
 * left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EffectManager {
  private static EffectManager instance = null;
  private long lastTick;
  private Sprite sprite;
  private int remaining;
  private int stepCol, stepRow;
  private Motion pending = null;
  private AnimatedSprite[] particles = new AnimatedSprite[40];
  private int particleCount = 0;
  public int shakeX, shakeY;
  private long startTime;
  private long duration;

  public static final EffectManager getInstance() {
    if (instance == null) {
      instance = new EffectManager();
    }
    return instance;
  }

  public final void update() {
    long now = System.currentTimeMillis();
    // Each particle moves to its next frame once its own speed in ms has passed since its timer
    // was last reset, then restarts that timer.
    for (int i = 0; i < this.particleCount; i++) {
      AnimatedSprite p = this.particles[i];
      if (now - p.lastFrameTime >= p.speed) {
        p.nextFrame();
        p.resetTimer();
      }
    }
    if (this.pending != null && System.currentTimeMillis() - this.pending.timestamp < 400L) {
      this.pending.advance();
    }
    // The shake lasts duration ms from startShake; before that, each call negates the offsets, so
    // they alternate between 1 and -1 on each axis. After it, stopShake zeroes them and asks for a
    // full repaint.
    if (now - this.startTime >= this.duration) {
      this.stopShake();
      return;
    } else {
      this.shakeX = -this.shakeX;
      this.shakeY = -this.shakeY;
    }
  }

  public final void paintSprite(Graphics g) {
    if (this.remaining > 0) {
      this.sprite.draw(g, GameThread.toViewX(GameThread.cameraX), GameThread.toViewY(GameThread.cameraY));
    }
  }

  // Blocks the calling thread while the camera scrolls from (fromRow, fromCol) to (toRow, toCol).
  public final void slideSprite(int fromRow, int fromCol, int toRow, int toCol, Sprite s, Thread ui) {
    GameThread.setSelection(fromRow, fromCol);
    // Step count is the larger axis delta × 22 / 4. For example, deltas of 3 and 1 cells give
    // 66 / 4 = 16 steps.
    this.remaining = Math.max(Math.abs(toCol - fromCol) * 22, Math.abs(toRow - fromRow) * 22) / 4;
    this.stepCol = toCol - fromCol;
    this.stepRow = toRow - fromRow;
    this.sprite = s;
    this.lastTick = System.currentTimeMillis();
    for (;;) {
      long now = System.currentTimeMillis();
      // One step a frame, at the game thread's 30 ms.
      if (now - this.lastTick >= 30L) {
        this.lastTick = now;
        if (this.remaining <= 0) {
          GameThread.setSelection(toRow, toCol);
          GameThread.repaintCanvas();
          return;
        }
        this.remaining--;
        // Each step shifts the camera by 4 times the whole cell delta on each axis, so deltas of 3
        // columns and 1 row add 12 to cameraX and 4 to cameraY per step.
        GameThread.cameraX += this.stepCol * 4;
        GameThread.cameraY += this.stepRow * 4;
        GameThread.repaintCanvas();
      }
      Thread.yield();
    }
  }

  public final void paintEffects(Graphics g) {
    if (this.sprite != null) {
      this.sprite.draw(g, GameThread.toViewX(GameThread.cameraX), GameThread.toViewY(GameThread.cameraY));
    }
  }

  public final void addParticle(AnimatedSprite p, int speed) {
    // When all 40 slots are used, the particle is dropped without notice.
    if (this.particles.length <= this.particleCount) return;
    this.particles[this.particleCount] = p;
    p.resetTimer();
    p.speed = speed;
    this.particleCount++;
  }

  public final void clearParticles() {
    while (this.particleCount > 0) {
      // Removing slot 0 moves the last particle into it, so the loop empties the list one removal
      // at a time.
      removeParticle(this.particles[0]);
    }
  }

  public final void removeParticle(AnimatedSprite sprite) {
    int i = 0;
    while (i < this.particleCount && sprite != this.particles[i]) {
      i++;
    }
    if (i == this.particleCount)
      return;
    // The last particle fills the freed slot, so particle order is not kept; a sprite that is not
    // in the list is ignored.
    this.particles[i] = particles[this.particleCount - 1];
    --this.particleCount;
  }

  public final void startShake(long duration) {
    this.shakeX = 1;
    this.shakeY = 1;
    this.duration = duration;
    this.startTime = System.currentTimeMillis();
  }

  public final void stopShake() {
    this.shakeX = this.shakeY = 0;
    GameScreen.requestFullRepaint();
  }
}
