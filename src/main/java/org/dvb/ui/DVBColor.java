package org.dvb.ui;

import java.awt.Color;

/**
 * A colour with an alpha value.
 */
public class DVBColor extends Color {

    public DVBColor(int r, int g, int b, int a) {
        // Each component runs from 0 to 255. Alpha 255 is opaque and 0 is fully transparent.
        super(r, g, b, a);
    }
}
