/*
 * Checks FontHandler's three sources of a font. It can hold bytes as given, read a file URL that
 * must lie in AUXDATA under the disc root named by bluray.vfs.root, or give the default font,
 * which a test replaces and then puts back.
 */
package misc.bluray.jvmbi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.awt.BDFont;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

public class FontHandlerTest {

    /**
     * Seven bytes after the four-letter OTTO tag; the tests only check that they come back
     * unchanged.
     */
    private static final byte[] DATA = { 'O', 'T', 'T', 'O', 1, 2, 3 };

    @Test
    public void fontFromBytesHoldsThem() throws Exception {
        URL url = new URL("file:/BDMV/AUXDATA/00000.otf");
        BDFont font = (BDFont) FontHandler.createFont(DATA, url, "Dialog", Font.BOLD, 20);
        assertSame(DATA, font.getData());
        assertSame(url, font.getURL());
    }

    @Test
    public void fontFileIsReadOnlyFromTheDiscsAuxdata() throws Exception {
        // BDFont turns an absolute path into a backslash path, so here root and URL are relative.
        File file = new File("target/disc/BDMV/AUXDATA/00000.otf");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), DATA);
        // Sets a property for the whole VM, which stays set for later tests run in it.
        System.setProperty("bluray.vfs.root", "target/disc");
        BDFont font = (BDFont) FontHandler.createFont(new URL("file:" + file.getPath()),
                                                      "Dialog", Font.PLAIN, 12);
        assertArrayEquals(DATA, font.getData());

        // Refused in turn are a scheme other than file, a file outside AUXDATA, and a path that
        // climbs out with .. even though it lands back in AUXDATA.
        String[] refused = { "http://host/target/disc/BDMV/AUXDATA/00000.otf",
                             "file:target/disc/BDMV/00000.otf",
                             "file:target/disc/BDMV/AUXDATA/../AUXDATA/00000.otf" };
        for (int i = 0; i < refused.length; i++) {
            try {
                FontHandler.createFont(new URL(refused[i]), "Dialog", Font.PLAIN, 12);
                // fail throws an AssertionError, which the IOException catch does not take, so an
                // accepted URL fails the test with that URL as its message.
                fail(refused[i]);
            } catch (IOException e) {
            }
        }
    }

    @Test
    public void defaultFontCanBeReplaced() {
        Font before = FontHandler.getDefaultFont();
        Font font = new Font("Serif", Font.ITALIC, 18);
        FontHandler.setDefaultFont(font);
        assertSame(font, FontHandler.getDefaultFont());
        // Puts the earlier default back so that other tests in the VM see it.
        FontHandler.setDefaultFont(before);
    }
}
