/*
 * Empty abstract base that leaves compareTo to its subclasses.
 */
package app.camera;

public abstract class ComparableDevice implements Comparable<ComparableDevice> {

}
