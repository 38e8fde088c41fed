package solnotra.zpe.parser.v6;

import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZPEComment;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Splits a text into words by the rules of a Tokeniser and gives each word's code.
 * <p>
 * Between words, whitespace and comments are skipped. A word is then a quoted string (quotes
 * kept), a symbol (the longest that matches), or the characters up to a delimiter or the start of
 * a symbol. Two words that make a bound word come back as one word, joined by one space.
 */
public class ZenithParsingEngine {

    private final String text;
    private final boolean ignoreCase;
    private final Tokeniser tokeniser;
    private final String[] symbols;
    private final String[] whitespaces;
    private final List<ZPEComment> comments;
    private final String quotes;
    private final String delimiters;
    private final Set<String> boundWords = new HashSet<>();

    private int position;
    private String currentWord = "";
    private int wordStart;
    private int wordEnd;

    /**
     * @param text       the text to split
     * @param ignoreCase whether words are lower-cased before their code is looked up
     * @param tokeniser  the rules
     */
    public ZenithParsingEngine(String text, boolean ignoreCase, Tokeniser tokeniser) {
        this.text = text;
        this.ignoreCase = ignoreCase;
        this.tokeniser = tokeniser;
        // Cloned so that the sort below does not reorder the tokeniser's own array.
        this.symbols = tokeniser.listOfSubsequentCharacters().clone();
        // Longest first, so that "==" wins over "=" and "..." over any shorter symbol
        Arrays.sort(this.symbols, Comparator.comparingInt(String::length).reversed());
        this.whitespaces = tokeniser.listOfWhitespaces();
        this.comments = tokeniser.listOfComments();
        this.quotes = tokeniser.quoteTypes();
        this.delimiters = tokeniser.delimiterCharacters();
        for (String bound : tokeniser.listOfBoundWords()) {
            // Lower-cased here because getNextSymbol lower-cases the joined pair before the
            // lookup.
            boundWords.add(ignoreCase ? bound.toLowerCase() : bound);
        }
        // Skipped up front so that position always rests on a word's first character, and a text
        // of only whitespace and comments has no words.
        skipIgnored();
    }

    /** Whether a word is left. */
    public boolean hasNext() {
        return position < text.length();
    }

    /**
     * Reads the next word and returns its code (-1 for a word that is no keyword or symbol, and
     * when no word is left).
     */
    public byte getNextSymbol() {
        if (!hasNext()) {
            currentWord = "";
            wordStart = wordEnd = text.length();
            return -1;
        }
        wordStart = position;
        String word = readWord();
        wordEnd = position;
        skipIgnored();
        // Only one word is looked ahead, so a bound word joins exactly two words. Whatever
        // whitespace or comments lay between them becomes one space.
        if (hasNext() && !boundWords.isEmpty()) {
            // Peek at the following word and put it back unless the two form a bound word
            int afterFirst = position;
            String joined = word + " " + readWord();
            if (boundWords.contains(ignoreCase ? joined.toLowerCase() : joined)) {
                word = joined;
                wordEnd = position;
                skipIgnored();
            } else {
                // Back to the second word's start; the whitespace already skipped stays skipped,
                // as skipIgnored would leave it.
                position = afterFirst;
            }
        }
        currentWord = word;
        // Only the lookup is lower-cased; currentWord keeps the case of the text.
        return tokeniser.stringToByteCode(ignoreCase ? word.toLowerCase() : word);
    }

    /** The word read by the last getNextSymbol call. */
    public String getCurrentWord() {
        return currentWord;
    }

    /** The offset in the text of the first character of the current word. */
    public int getCurrentWordStart() {
        return wordStart;
    }

    /** The offset in the text just after the last character of the current word. */
    public int getCurrentWordEnd() {
        return wordEnd;
    }

    private String readWord() {
        int start = position;
        char first = text.charAt(position);
        // A quote closes only at the same character that opened it. An unclosed quote runs to the
        // end of the text, and a trailing backslash can step past that end, hence the Math.min
        // below.
        if (quotes != null && quotes.indexOf(first) >= 0) {
            int index = position + 1;
            // A backslash keeps the next character in the string, so an escaped quote does not
            // end it; the escapes themselves are left for the compiler to decode.
            while (index < text.length() && text.charAt(index) != first) {
                index += text.charAt(index) == '\\' ? 2 : 1;
            }
            position = Math.min(index + 1, text.length());
            return text.substring(start, position);
        }
        String symbol = symbolAt(position);
        if (symbol != null) {
            position += symbol.length();
            return symbol;
        }
        // A delimiter at position stops the loop at once; Math.max below still takes one
        // character, so reading never stalls.
        int index = position;
        while (index < text.length() && delimiters.indexOf(text.charAt(index)) < 0
                && symbolAt(index) == null) {
            index++;
        }
        // A delimiter that is not whitespace becomes a word of one character
        position = Math.max(index, position + 1);
        return text.substring(start, position);
    }

    private String symbolAt(int index) {
        for (String symbol : symbols) {
            // Empty symbols are passed over: startsWith matches one everywhere, and readWord would
            // then return empty words without moving.
            if (!symbol.isEmpty() && text.startsWith(symbol, index)) {
                return symbol;
            }
        }
        return null;
    }

    /** Skips whitespace and comments up to the next word or the end of the text. */
    private void skipIgnored() {
        boolean skipped = true;
        while (skipped && position < text.length()) {
            skipped = false;
            for (String whitespace : whitespaces) {
                // An empty string would match at every position without advancing, so the loop
                // would never end.
                if (!whitespace.isEmpty() && text.startsWith(whitespace, position)) {
                    position += whitespace.length();
                    skipped = true;
                    break;
                }
            }
            for (int i = 0; !skipped && i < comments.size(); i++) {
                ZPEComment comment = comments.get(i);
                if (text.startsWith(comment.getStart(), position)) {
                    int end = text.indexOf(comment.getEnd(), position + comment.getStart().length());
                    position = end < 0 ? text.length() : end + comment.getEnd().length();
                    skipped = true;
                }
            }
        }
    }
}
