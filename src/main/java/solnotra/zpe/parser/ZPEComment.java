package solnotra.zpe.parser;

/**
 * A kind of comment: the text from a start string up to and including an end string is skipped.
 */
public class ZPEComment {

    private final String start;
    /**
     * An end that never appears makes the comment run to the end of the text.
     */
    private final String end;

    public ZPEComment(String start, String end) {
        this.start = start;
        this.end = end;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }
}
