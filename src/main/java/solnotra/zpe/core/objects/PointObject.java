/*
 * Script-side point: _construct fills a java.awt.Point from its x and y arguments, and Java
 * callers read it back through getPoint.
 */
package solnotra.zpe.core.objects;

import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;

import java.awt.Point;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("PublicInnerClass")
public class PointObject extends ZPEStructure {
  private static final long serialVersionUID = -2752529375666084798L;
  private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createStaticNativeMethods(
      "_construct", new _construct_Command()
  );

  public PointObject(ZPERuntimeEnvironment runtimeEnvironment, ZPEPropertyWrapper parent)
      throws ZPERuntimeException {
    super(runtimeEnvironment, parent, "Point");
  }

  @Override
  protected Map<String, ZPEVariable> getStaticNativeMethods() {
    return STATIC_NATIVE_METHODS;
  }

  /**
   * Created on the first _construct; getPoint returns null before that.
   */
  Point point;

  public Point getPoint() {
    return this.point;
  }

  @Override
  public String toString() {
    // Uses java.awt.Point's own format, for example java.awt.Point[x=3,y=4].
    return this.point.toString();
  }

  private static final class _construct_Command implements ZPEObjectNativeMethod {
    @Override
    public String[] getParameterNames() {
      return new String[]{"x", "y"};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{"string"};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
      // An argument absent from the parameter map leaves its coordinate at 0.
      int x = 0;
      int y = 0;
      if (parameters.containsKey("x")) {
        // Each argument goes through its toString form and HelperFunctions.stringToInteger,
        // whatever its script type.
        x = HelperFunctions.stringToInteger(
            parameters.get("x").toString());
      }
      if (parameters.containsKey("y")) {
        y = HelperFunctions.stringToInteger(
            parameters.get("y").toString());
      }
      PointObject pointObject = (PointObject) parent;
      // An existing Point is reused and overwritten, so a reference already taken through getPoint
      // sees the new coordinates.
      if (pointObject.point == null) {
        pointObject.point = new Point();
      }

      pointObject.point.x = x;
      pointObject.point.y = y;

      // Returns the object itself, so the construct call evaluates to this point object.
      return parent;
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "_construct";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{125};
    }
  }
}
