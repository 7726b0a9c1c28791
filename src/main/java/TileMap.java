/** The tile values of a level's play layer, row by row (see Collider for the bits). */
public final class TileMap {
    /** The value of tile (col, row) is data[row * cols + col]. */
    public int[] data;

    public TileMap(int[] data) {
        this.data = data;
    }
}
