/*
 * An empty class in package secret, loaded by tests of package restriction.
 */
package secret;

public class Thing {
}
