/*
 * Stand-in for the device profile's (PBP) javax.microedition.xlet.Xlet: the runtime only names
 * the type, to refuse PBP Xlets.
 */
package javax.microedition.xlet;

public interface Xlet {
}
