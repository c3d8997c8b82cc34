/*
 * Checks that AlphaColor's brighter, darker and toString keep the alpha of 128, returning DVBColor
 * values.
 */
package javax.tv.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import org.dvb.ui.DVBColor;
import org.junit.Test;

public class AlphaColorTest {

    @Test
    public void brighterAndDarkerKeepAlpha() {
        AlphaColor c = new AlphaColor(100, 150, 200, 128);
        Color[] made = { c.brighter(), c.darker() };
        Color[] opaque = { new Color(100, 150, 200).brighter(), new Color(100, 150, 200).darker() };
        for (int i = 0; i < made.length; i++) {
            assertTrue(made[i] instanceof DVBColor);
            assertEquals(128, made[i].getAlpha());
            // Masking with 0xffffff drops the alpha byte, so only red, green and blue are compared
            // with the opaque Color.
            assertEquals(opaque[i].getRGB() & 0xffffff, made[i].getRGB() & 0xffffff);
        }
        assertEquals("javax.tv.graphics.AlphaColor[r=100,g=150,b=200,a=128]", c.toString());
    }
}
