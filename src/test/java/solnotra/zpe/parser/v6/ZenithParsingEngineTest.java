/*
 * Checks how ZenithParsingEngine splits text into words and maps each to a byte code from
 * YASSByteCodes, read by calling hasNext, then getNextSymbol, then getCurrentWord. The tests cover
 * comments, quoted strings, multi-word keywords, case folding and the offsets of a word.
 */
package solnotra.zpe.parser.v6;

import org.junit.jupiter.api.Test;
import solnotra.zpe.core.YASSByteCodes;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class ZenithParsingEngineTest {

    /** Reads every word as "word=code". */
    private static List<String> words(String text, boolean ignoreCase) {
        // When ignoreCase is set, words are lowered for the code lookup.
        ZenithParsingEngine engine = new ZenithParsingEngine(text, ignoreCase, new YASSByteCodes());
        List<String> out = new ArrayList<>();
        while (engine.hasNext()) {
            // getNextSymbol has to come first, since getCurrentWord gives the word it has just
            // read.
            byte code = engine.getNextSymbol();
            out.add(engine.getCurrentWord() + "=" + code);
        }
        return out;
    }

    @Test
    void splitsWordsByTheLanguageRules() {
        // Comments skipped, quoted string whole (escaped quote inside), longest symbol first,
        // bound words joined, names and numbers unknown (-1), "~" and "." inside words
        assertEquals(List.of("$x=-1", "+==48", "\"a \\\" // b\"=-1", "===34", "->=66",
                "Math~f=-1", "...=-7", "1.5=-1", "for each=61", "else if=23", "end=17", "for=32"),
            words("$x += /* c */ \"a \\\" // b\" == -> // to end\n"
                + "Math~f ... 1.5 for\t each else  if end for", false));
    }

    @Test
    void ignoreCaseLowersWordsBeforeLookupOnly() {
        // With ignoreCase, "IF" finds code 21 but the word is still reported as typed; without
        // ignoreCase it gets -1.
        assertEquals(List.of("IF=21", "For Each=61"), words("IF For Each", true));
        assertEquals(List.of("IF=-1"), words("IF", false));
    }

    @Test
    void offsetsAndEndOfText() {
        // In "  ab(  // x" the word ab starts after two spaces.
        ZenithParsingEngine engine = new ZenithParsingEngine("  ab(  // x", false,
            new YASSByteCodes());
        engine.getNextSymbol();
        assertEquals(2, engine.getCurrentWordStart());
        // The end is exclusive: start 2 plus the two letters gives 4.
        assertEquals(4, engine.getCurrentWordEnd());
        // The "(" right after the word is read on its own, with code 18.
        assertEquals(18, engine.getNextSymbol());
        // Only a comment is left, so no word is
        assertFalse(engine.hasNext());
    }
}
