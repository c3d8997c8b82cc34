/*
 * Stand-in for the device AWT's sun.awt.AWTSecurityManager (JDK 17 has none); patched into
 * java.desktop. The device's AWT asked checkAwtEventQueueAccess() before it handed out an event
 * queue; JDK 17's asks checkPermission(AWTPermission "accessEventQueue"), so that check is
 * handed to checkAwtEventQueueAccess, which subclasses override.
 */
package sun.awt;

import java.awt.AWTPermission;
import java.security.Permission;

public class AWTSecurityManager extends SecurityManager {

    public void checkAwtEventQueueAccess() {
        super.checkPermission(new AWTPermission("accessEventQueue"));
    }

    public void checkPermission(Permission perm) {
        if (perm instanceof AWTPermission && "accessEventQueue".equals(perm.getName())) {
            checkAwtEventQueueAccess();
        } else {
            super.checkPermission(perm);
        }
    }
}
