/*
 * Reads a named static boolean field from a class by reflection, throwing NoSuchFieldException
 * when the field has another type or is not static, before making it accessible.
 */
package io.github.drabera.honor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class CapabilityFields {
  public static boolean readStaticBoolean(Class<?> owner, String name)
      throws ReflectiveOperationException {
    Field field = owner.getDeclaredField(name);
    if (field.getType() != boolean.class
        || !Modifier.isStatic(field.getModifiers())) {
      throw new NoSuchFieldException(name + ": expected static boolean");
    }
    field.setAccessible(true);
    return field.getBoolean(null);
  }
}
