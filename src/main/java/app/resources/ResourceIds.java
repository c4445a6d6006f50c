/*
 * Holds one public, reassignable static int used as a style resource id.
 */
package app.resources;

public abstract class ResourceIds {
   public static int styleResId = 2131951711;
}
