/*
 * Moves each of the first count entries one step per advance call, adding spins to angles and
 * deltas to positions.
 */
package unnamed;

public final class Motion {
    private int[] positions;
    private int[] angles;
    private int count;    
    public long timestamp;    
    public int[] deltas;
    public int[] spins;
    
    public final void advance() {
        for (int i = 0; i < this.count; ++i) {
           this.angles[i] += this.spins[i];
	   this.positions[i] += this.deltas[i];
        }
    }     
    
}
