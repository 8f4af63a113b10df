package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Unit whose stats come from the attribute table for its type. Speed starts at stat 2 and is a
 * separate copy after that.
 */
public final class Sprite {
  public boolean visible = true;
  public int posX;
  public int type;
  public int variant;
  public int mode;
  public int speed;
  public int targetX, targetY, size, targetIndex;
  private int[] stats;

  public Sprite(int t, int idx, int v) {
    this.posX = idx;
    this.type = t;
    this.variant = v;
    this.stats = ResourceManager.getInstance().getUnitAttributes(t);
    this.speed = this.stats[2];
  }

  public final boolean isActive() {
    // Type 28 is never active, whatever its visibility.
    if (this.type == 28) return false;
    return this.visible;
  }

  public final int getStat(int idx) {
    return this.stats[idx];
  }

  public final int getHealth() {
    return this.stats[15];
  }

  public final int[] getAnimation() {
    return ResourceManager.getInstance().getUnitCosts(this.type);
  }

  /**
   * mode 1 follows the unit at leaderIdx; mode 2 moves to a target point.
   */
  public final void follow(int leaderIdx) {
    this.targetIndex = leaderIdx;
    this.mode = 1;
  }

  public final void moveTo(int tx, int ty) {
    this.targetX = tx;
    this.targetY = ty;
    this.mode = 2;
  }

  public final boolean isShip() {
    // Ship types are 16 to 27 inclusive; enemy types are 28 to 36.
    if (type >= 16 && type <= 27) {
      return true;
    }
    return false;
  }

  public final boolean isEnemy() {
    if (this.type >= 28 && this.type <= 36) return true;
    return false;
  }

  public final boolean isElite() {
    // Elite means an enemy with stat 13 equal to 1.
    if (this.isEnemy() && this.getStat(13) == 1) {
      return true;
    }
    return false;
  }

  public final void draw(Graphics g, int dx, int dy) {
    this.drawAt(g, dx, dy, Graphics.HCENTER | Graphics.VCENTER);
  }

  /**
   * Draws the type image, then overlay 42 + variant, then image 58 when the unit is not visible,
   * all at one anchor.
   */
  public final void drawAt(Graphics g, int dx, int dy, int f) {
    g.drawImage(ResourceManager.getInstance().getResImage(this.type, 0), dx, dy, f);
    g.drawImage(ResourceManager.getInstance().getResImage(42 + this.variant, 0), dx, dy, f);
    if (!this.visible) {
      g.drawImage(ResourceManager.getInstance().getResImage(58, 0), dx, dy, f);
    }
  }
}
