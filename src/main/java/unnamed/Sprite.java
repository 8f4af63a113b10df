package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Unit whose stats come from the attribute table for its type. Strength starts at stat 2 and is a
 * separate copy after that.
 */
public final class Sprite {
  public boolean ready = true;
  public int id;
  public int type;
  public int owner;
  public int mode;
  public int strength;
  public int targetRow, targetCol, size, targetId;
  private int[] stats;

  public Sprite(int t, int id, int owner) {
    this.id = id;
    this.type = t;
    this.owner = owner;
    this.stats = ResourceManager.getInstance().getUnitAttributes(t);
    this.strength = this.stats[2];
  }

  public final boolean isActive() {
    // Type 28 is never active, ready or not.
    if (this.type == 28) return false;
    return this.ready;
  }

  public final int getStat(int idx) {
    return this.stats[idx];
  }

  public final int getAttackRange() {
    return this.stats[15];
  }

  public final int[] getMoveCosts() {
    return ResourceManager.getInstance().getUnitCosts(this.type);
  }

  /**
   * mode 1 follows the unit with id leaderId; mode 2 moves to a target point.
   */
  public final void follow(int leaderId) {
    this.targetId = leaderId;
    this.mode = 1;
  }

  public final void moveTo(int row, int col) {
    this.targetRow = row;
    this.targetCol = col;
    this.mode = 2;
  }

  public final boolean isMobile() {
    // Mobile types are 16 to 27 inclusive; the mine and the buildings are 28 to 36.
    if (type >= 16 && type <= 27) {
      return true;
    }
    return false;
  }

  public final boolean isBuilding() {
    if (this.type >= 28 && this.type <= 36) return true;
    return false;
  }

  public final boolean isFactory() {
    // A factory is a building with stat 13 equal to 1.
    if (this.isBuilding() && this.getStat(13) == 1) {
      return true;
    }
    return false;
  }

  public final void draw(Graphics g, int dx, int dy) {
    this.drawAt(g, dx, dy, Graphics.HCENTER | Graphics.VCENTER);
  }

  /**
   * Draws the type image, then overlay 42 + owner, then image 58 when the unit is not ready,
   * all at one anchor.
   */
  public final void drawAt(Graphics g, int dx, int dy, int f) {
    g.drawImage(ResourceManager.getInstance().getResImage(this.type, 0), dx, dy, f);
    g.drawImage(ResourceManager.getInstance().getResImage(42 + this.owner, 0), dx, dy, f);
    if (!this.ready) {
      g.drawImage(ResourceManager.getInstance().getResImage(58, 0), dx, dy, f);
    }
  }
}
