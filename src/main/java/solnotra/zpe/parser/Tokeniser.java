package solnotra.zpe.parser;

import java.util.ArrayList;

/**
 * The rules a ZenithParsingEngine splits text by: which words are codes, which strings are
 * symbols, quotes, bound words, whitespace and comments.
 */
public interface Tokeniser {

    /** The code of a keyword or symbol, or -1 for any other word. */
    byte stringToByteCode(String word);

    /** The word a code stands for, for messages. */
    String symbolToString(int symbol);

    /** The characters that end a word. */
    String delimiterCharacters();

    /** The symbols, each a word of its own even when nothing separates it from its neighbours. */
    String[] listOfSubsequentCharacters();

    /** The characters that open (and close) a quoted word, or null when there are none. */
    String quoteTypes();

    /** Pairs of words, joined by one space, that are read as one word. */
    String[] listOfBoundWords();

    /** The strings skipped between words. */
    String[] listOfWhitespaces();

    /** The comments skipped between words. */
    ArrayList<ZPEComment> listOfComments();
}
