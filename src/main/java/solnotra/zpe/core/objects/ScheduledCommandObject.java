/*
 * Gives scripts a handle on the CronJob passed in at construction, exposing a single method,
 * interupt, that calls cancel on it.
 */
package solnotra.zpe.core.objects;

import solnotra.zpe.core.CronJob;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("PublicInnerClass")
public class ScheduledCommandObject extends ZPEStructure {
  private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createStaticNativeMethods(
      "interupt", new interupt_Command()
  );
  private static final long serialVersionUID = -9018875900253391603L;

  public ScheduledCommandObject(
      ZPERuntimeEnvironment runtimeEnvironment,
      ZPEPropertyWrapper parent,
      CronJob cronJob
  ) throws ZPERuntimeException {
    super(runtimeEnvironment, parent, "ScheduledCommand");
    this.job = cronJob;
  }

  @Override
  protected Map<String, ZPEVariable> getStaticNativeMethods() {
    return STATIC_NATIVE_METHODS;
  }

  /**
   * Set once by the constructor; interupt calls cancel on this same job each time.
   */
  CronJob job;

  private static final class interupt_Command implements ZPEObjectNativeMethod {
    @Override
    public String[] getParameterNames() {
      return new String[0];
    }

    @Override
    public String[] getParameterTypes() {
      return new String[0];
    }

    /**
     * Returns true once cancel has returned, whatever state the job was in.
     */
    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      ((ScheduledCommandObject) parent).job.cancel();
      return new ZPEBoolean(true);
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "interupt";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{121};
    }
  }
}
