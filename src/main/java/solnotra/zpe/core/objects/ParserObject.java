/*
 * Lets a script split text into numbered tokens, using a word-to-number map the script supplies.
 * set_tokens stores that map. read or load then builds a ZenithParsingEngine, over a given string
 * or over a file's UTF-8 contents. has_next and parse step through that engine, and each parse
 * returns a ParseValueObject holding the symbol and its word. The engine gets a SimpleTokeniser
 * bound to this object, whose lookups read the tokenMap field, so parsing depends on set_tokens
 * having run. has_next and parse always use the engine from the latest read or load.
 */
package solnotra.zpe.core.objects;

import solnotra.helpers.FileHelperFunctions;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZPEComment;
import solnotra.zpe.parser.v6.ZenithParsingEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ParserObject extends ZPEStructure {
  private static final long serialVersionUID = 1194414315008940360L;
  /**
   * Script-visible methods, keyed by the names scripts call. getStaticNativeMethods hands this one
   * shared map to every instance, so each command reaches its own instance's state only through
   * the parent argument.
   */
  private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createStaticNativeMethods(
      "set_tokens", new set_tokens_Command(),
      "load", new load_Command(),
      "read", new read_Command(),
      "parse", new parse_Command(),
      "has_next", new has_next_Command()
  );

  /**
   * Inner rather than static, so each instance belongs to the ParserObject that created it and
   * reads that object's tokenMap. Words are split on space, carriage return and line feed only,
   * and it offers no quote characters, bound words, subsequent characters or comment forms.
   */
  public class SimpleTokeniser implements Tokeniser {

    // Looks the word up in the user-supplied token map; -1 when it is not a known token
    @Override
    public byte stringToByteCode(String word) {
      if (tokenMap.containsKey(new ZPEString(word))) {
        // The stored number is narrowed by a byte cast that keeps its low eight bits, so values
        // outside -128 to 127 wrap; for example, 300 arrives as 44.
        return (byte) ((ZPENumber) tokenMap.get(new ZPEString(word))).intValue();
      }
      return -1;
    }

    @Override
    public String symbolToString(int symbol) {
      // No symbol is turned back into text; every symbol maps to the empty string.
      return "";
    }

    @Override
    public String delimiterCharacters() {
      return " \r\n";
    }

    @Override
    public String[] listOfSubsequentCharacters() {
      return new String[0];
    }

    @Override
    public String quoteTypes() {
      return null;
    }

    @Override
    public String[] listOfBoundWords() {
      return new String[0];
    }

    @Override
    public String[] listOfWhitespaces() {
      // Besides the ASCII whitespace characters, the list includes the non-breaking space and the
      // platform line separator.
      return new String[]{" ", "\n", "\r", "\r\n", "\t",
          "\u00A0", System.lineSeparator()};
    }

    @Override
    public ArrayList<ZPEComment> listOfComments() {
      return new ArrayList<>();
    }
  }

  /**
   * Result of one parse call: the symbol number and the word it came from. parse fills both fields
   * after construction, and scripts read them only through the bytecode and text methods, which
   * return the stored instances themselves.
   */
  public static class ParseValueObject extends ZPEStructure {
    private static final long serialVersionUID = 1194414315008940360L;
    private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS =
        createStaticNativeMethods(
            "bytecode", new bytecode_Command(),
            "text", new text_Command());

    protected ParseValueObject(ZPERuntimeEnvironment runtimeEnvironment, ZPEPropertyWrapper parent) {
      super(runtimeEnvironment, parent, "ParseValueObject");
    }

    @Override
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
      return STATIC_NATIVE_METHODS;
    }

    ZPENumber byteCode;
    ZPEString text;

    @Override
    public String toString() {
      return "{bytecode : " + byteCode + ", text : " + text + "}";
    }

    private static final class bytecode_Command implements ZPEObjectNativeMethod {
      @Override
      public String[] getParameterNames() {
        return new String[0];
      }

      @Override
      public String[] getParameterTypes() {
        return new String[0];
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        return ((ParseValueObject) parent).byteCode;
      }

      @Override
      public int getRequiredPermissionLevel() {
        return 0;
      }

      @Override
      public String getName() {
        return "bytecode";
      }

      @Override
      public byte[] returnTypes() {
        return new byte[]{120};
      }
    }

    private static final class text_Command implements ZPEObjectNativeMethod {
      @Override
      public String[] getParameterNames() {
        return new String[0];
      }

      @Override
      public String[] getParameterTypes() {
        return new String[0];
      }

      @Override
      public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
        return ((ParseValueObject) parent).text;
      }

      @Override
      public int getRequiredPermissionLevel() {
        return 0;
      }

      @Override
      public String getName() {
        return "text";
      }

      @Override
      public byte[] returnTypes() {
        return new byte[]{119};
      }
    }
  }

  /**
   * Engine built by the latest read or load; each of those replaces it, dropping any earlier
   * position. Null until one of them has succeeded.
   */
  ZenithParsingEngine parser = null;

  /**
   * Word-to-number map set by set_tokens and consulted by SimpleTokeniser on every lookup; null
   * until set_tokens runs.
   */
  ZPEMap tokenMap = null;

  ZPERuntimeEnvironment runtime;

  public ParserObject(ZPERuntimeEnvironment runtimeEnvironment, ZPEPropertyWrapper parent)
      throws ZPERuntimeException {
    super(runtimeEnvironment, parent, "ParserObject");
    this.runtime = runtimeEnvironment;
  }

  @Override
  protected Map<String, ZPEVariable> getStaticNativeMethods() {
    return STATIC_NATIVE_METHODS;
  }

  private static final class set_tokens_Command implements ZPEObjectNativeMethod {
    @Override
    public String[] getParameterNames() {
      return new String[]{"token_map"};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{"list"};
    }

    /**
     * Stores the object found under token_map as it is, without copying it here, and always
     * returns true.
     */
    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      ((ParserObject) parent).tokenMap = (ZPEMap) parameters.get("token_map");
      return new ZPEBoolean(true);
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "set_tokens";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{121};
    }
  }

  private static final class load_Command implements ZPEObjectNativeMethod {
    @Override
    public String[] getParameterNames() {
      return new String[]{"filename"};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{"string"};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      ParserObject parserObject = (ParserObject) parent;
      ZPEString filename = (ZPEString) parameters.get("filename");
      try {
        // The field is assigned only after the file has been read, so an IOException leaves the
        // previous engine in place, prints a warning and returns false.
        parserObject.parser = new ZenithParsingEngine(
            FileHelperFunctions.readFileAsString(filename.toString(), "utf-8"),
            false, parserObject.new SimpleTokeniser());
      } catch (IOException e) {
        ZPE.printWarning("File could not be loaded into ZenithParser.");
        return new ZPEBoolean(false);
      }
      return new ZPEBoolean(true);
    }

    @Override
    public int getRequiredPermissionLevel() {
      // Reading a file asks for permission level 4, while read, which takes text directly, asks
      // for 0.
      return 4;
    }

    @Override
    public String getName() {
      return "load";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{121};
    }
  }

  private static final class read_Command implements ZPEObjectNativeMethod {
    @Override
    public String[] getParameterNames() {
      return new String[]{"text"};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{"string"};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      ParserObject parserObject = (ParserObject) parent;
      ZPEString text = (ZPEString) parameters.get("text");
      // Replaces any earlier engine, so tokenising restarts at the beginning of the given text,
      // with a fresh SimpleTokeniser bound to this object each time.
      parserObject.parser =
          new ZenithParsingEngine(text.toString(), false, parserObject.new SimpleTokeniser());
      return new ZPEBoolean(true);
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "read";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{121};
    }
  }

  private static final class parse_Command implements ZPEObjectNativeMethod {
    @Override
    public String[] getParameterNames() {
      return new String[0];
    }

    @Override
    public String[] getParameterTypes() {
      return new String[0];
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      ParserObject parserObject = (ParserObject) parent;
      // A new result object on every call, with this ParserObject as its parent.
      ParseValueObject p = new ParseValueObject(parserObject.runtime, parent);
      // The symbol is fetched first and the word second, so the word is read from the engine after
      // getNextSymbol has run.
      p.byteCode = new ZPENumber(parserObject.parser.getNextSymbol());
      p.text = new ZPEString(parserObject.parser.getCurrentWord());
      return p;
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "parse";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{125};
    }
  }

  private static final class has_next_Command implements ZPEObjectNativeMethod {
    @Override
    public String[] getParameterNames() {
      return new String[0];
    }

    @Override
    public String[] getParameterTypes() {
      return new String[0];
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      // Asks the current engine directly, so the answer follows the text of the latest read or
      // load.
      return new ZPEBoolean(((ParserObject) parent).parser.hasNext());
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "has_next";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{121};
    }
  }
}
