/*
 * Reads a text file line by line for scripts, keeping the next unread line in current. open closes
 * any earlier reader, opens the file and reads the first line ahead. has_next checks current for
 * null, read_line returns current and reads the following line, and get_current returns current
 * without moving. Reaching the end, or hitting a read error, sets current to null and closes the
 * reader, which ends iteration.
 */
package solnotra.zpe.core.objects;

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
import solnotra.zpe.core.types.ZPEString;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("PublicInnerClass")
public class SequentialFileObject extends ZPEStructure {
  private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createStaticNativeMethods(
      "open", new open_Command(),
      "has_next", new has_next_Command(),
      "read_line", new read_line_Command(),
      "get_current", new get_current_Command()
  );
  private static final long serialVersionUID = 258448201218703335L;

  public SequentialFileObject(ZPERuntimeEnvironment runtimeEnvironment, ZPEPropertyWrapper parent)
      throws ZPERuntimeException {
    super(runtimeEnvironment, parent, "SequentialFileObject");
  }

  @Override
  protected Map<String, ZPEVariable> getStaticNativeMethods() {
    return STATIC_NATIVE_METHODS;
  }

  /**
   * Reader for the file last opened; it stays assigned after being closed and is replaced by the
   * next successful open.
   */
  BufferedReader br = null;

  /**
   * The line read_line will return next; null before open, after the last line or after a read
   * error.
   */
  String current = null;

  // Reads ahead one line; current becomes null at the end of the file or on error, and the reader
  // is then closed
  private void getNext() {
    try {
      // Before any open, br is null, and the NullPointerException from readLine falls into the
      // catch, leaving current null. Past the end the reader is already closed, so readLine throws
      // IOException and the result is null again.
      current = br.readLine();
    } catch (Exception e) {
      current = null;
    }
    if (current == null) {
      close();
    }
  }

  // Closes the reader, if one was opened
  private void close() {
    try {
      if (br != null) {
        br.close();
      }
    } catch (IOException e) {
      // Nothing more is read from it
    }
  }

  @SuppressWarnings("SameReturnValue")
  public boolean open(String file) throws FileNotFoundException {
    // Cleared before opening, so a failed reopen leaves has_next false instead of returning a line
    // from the old file. The previous reader is closed first.
    this.current = null;
    close();
    // FileReader decodes with the platform's default charset. A missing file throws
    // FileNotFoundException here, before br is replaced.
    this.br = new BufferedReader(new FileReader(file));
    // Reads the first line ahead, so an empty file gives has_next false at once and its reader is
    // already closed.
    getNext();
    return true;
  }

  private static final class open_Command implements ZPEObjectNativeMethod {
    @Override
    public String[] getParameterNames() {
      return new String[]{"file"};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{"string"};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      String file = parameters.get("file").toString();
      // Any exception from open, such as a missing file, is logged by its message and reported to
      // the script as false.
      try {
        return new ZPEBoolean(((SequentialFileObject) parent).open(file));
      } catch (Exception e) {
        ZPE.log(e.getMessage());
      }
      return new ZPEBoolean(false);
    }

    @Override
    public int getRequiredPermissionLevel() {
      // Opening a file asks for permission level 4, while the reading methods ask for 0.
      return 4;
    }

    @Override
    public String getName() {
      return "open";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{121};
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
      return new ZPEBoolean(((SequentialFileObject) parent).current != null);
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

  private static final class read_line_Command implements ZPEObjectNativeMethod {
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
      SequentialFileObject file = (SequentialFileObject) parent;
      // The line is captured before getNext overwrites current. For a file with lines a and b,
      // read_line gives a, then b, and has_next turns false after b.
      String line = file.current;
      file.getNext();
      return new ZPEString(line);
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "read_line";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{119};
    }
  }

  private static final class get_current_Command implements ZPEObjectNativeMethod {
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
      // Does not advance; repeated calls return the same line until read_line is called.
      return new ZPEString(((SequentialFileObject) parent).current);
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "get_current";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{119};
    }
  }
}
