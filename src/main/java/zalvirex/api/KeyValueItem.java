package zalvirex.api;

/**
 * One entry of the opponent spinner in LineupFragment. The spinner's ArrayAdapter shows
 * toString(), which is the value (the opponent name); the key is not kept.
 */
public class KeyValueItem {

    public String value;

    public KeyValueItem(String key, String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
