/** Something that advances by one frame of the main loop. */
public interface Tickable {
    void update();
}
