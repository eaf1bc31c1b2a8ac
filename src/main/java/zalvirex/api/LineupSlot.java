package zalvirex.api;

/**
 * One of the eleven positions drawn by LineupView: its centre on the field, and the player placed
 * there (filled, name, the name split on spaces, shirt number, player id).
 */
public class LineupSlot {

    public int x;
    public int y;
    public boolean filled;
    public String name;
    // Set by LineupView.setplayer.
    public String[] nameParts;
    public String shirtNumber;
    public String playerId;

    public LineupSlot(int x, int y, String name, String shirtNumber, String unused, boolean filled, String playerId) {
        this.x = x;
        this.y = y;
        this.name = name;
        this.shirtNumber = shirtNumber;
        this.filled = filled;
        this.playerId = playerId;
    }
}
