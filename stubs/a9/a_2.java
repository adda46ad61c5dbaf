package a9;

/**
 * Stand-in for the player SDK's callback to the app (shrunk name a9.a_2): type 0 play (result 0 or
 * an error), 1 end, 2 record end.
 */
public interface a_2 {
    void a(int type, int result);
}
