/**
 * Implements both the javax.microedition and the javax.tv Xlet interface with empty lifecycle
 * methods.
 */
public class PbpXlet implements javax.microedition.xlet.Xlet, javax.tv.xlet.Xlet {

    public void initXlet(javax.tv.xlet.XletContext ctx) {
    }

    public void startXlet() {
    }

    public void pauseXlet() {
    }

    public void destroyXlet(boolean unconditional) {
    }
}
