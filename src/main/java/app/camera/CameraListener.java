/*
 * Empty type with no members; CameraDevice2 throws when handed a non-null one.
 */
package app.camera;

public class CameraListener {
}
