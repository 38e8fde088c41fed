/*
 * Wraps a java.lang.Process supplied through setProcess so that scripts can stop or query it. stop
 * forcibly ends the process. info returns a map of the process's command, arguments, user and
 * total CPU time. Both read the process field, so setProcess must run before either one.
 */
package solnotra.zpe.core.objects;

import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("PublicInnerClass")
public class ProcessObject extends ZPEStructure {
  private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createStaticNativeMethods(
      "stop", new stop_Command(),
      "info", new info_Command()
  );

  public ProcessObject(ZPERuntimeEnvironment runtimeEnvironment, ZPEPropertyWrapper parent) {
    super(runtimeEnvironment, parent, "ProcessObject");
  }

  @Override
  protected Map<String, ZPEVariable> getStaticNativeMethods() {
    return STATIC_NATIVE_METHODS;
  }

  /**
   * Set only through setProcess; null until then.
   */
  Process process;

  public void setProcess(Process process) {
    this.process = process;
  }

  private static final class stop_Command implements ZPEObjectNativeMethod {
    @Override
    public String[] getParameterNames() {
      return new String[0];
    }

    @Override
    public String[] getParameterTypes() {
      return new String[0];
    }

    /**
     * destroyForcibly requests termination without waiting for the process to exit, and true is
     * returned whatever the outcome.
     */
    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      ((ProcessObject) parent).process.destroyForcibly();

      return new ZPEBoolean(true);
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "stop";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{121};
    }
  }

  private static final class info_Command implements ZPEObjectNativeMethod {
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
      // A new map is built on every call, so each call reflects the process as it is at that
      // moment.
      ZPEMap info = new ZPEMap();
      Process process = ((ProcessObject) parent).process;
      // ProcessHandle.Info gives each field as an Optional, and the stored text is that Optional's
      // toString: Optional[...] around the value, or Optional.empty when the platform supplies
      // none. The four keys are therefore present on every call.
      String cmd = process.info().command().toString();
      String args = process.info().arguments().toString();
      String cpu = process.info().totalCpuDuration().toString();

      info.put(new ZPEString("command"), new ZPEString(cmd));
      info.put(new ZPEString("arguments"), new ZPEString(args));
      info.put(new ZPEString("user"), new ZPEString(process.info().user().toString()));
      info.put(new ZPEString("cpu_duration"), new ZPEString(cpu));

      return info;
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "info";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{119};
    }
  }
}
