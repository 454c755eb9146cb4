package net.veltedor.radio.pair;

/**
 * Two strings stored together in the rating database: the rating and the comment.
 */
public class StringPair {

    private String first;
    private String second;

    /**
     * The database reads values back through a no-argument constructor.
     */
    public StringPair() {
    }

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }
}
