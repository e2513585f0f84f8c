/*
 * Holds the colors a graph draws with: one background color, a 16-entry palette and a 256-entry
 * image ramp. It converts them between Color objects, a flat RGB int array and XML. Every
 * constructor fills both arrays to full length, so the lookup methods can index them without
 * bounds checks of their own. In the int-array form, triple 0 is the background, triples 1 to 16
 * are the palette and triples 17 to 272 are the image colors. getInts writes exactly this layout
 * and the int-array constructor reads it back.
 */
package com.cyvitix.gdevice;

import java.awt.Color;
import java.awt.image.IndexColorModel;
import java.io.PrintWriter;
import java.io.Serializable;

/**
 * SPlus Graphics color scheme
 */
public class ColorScheme implements Serializable {

    public static final int NUMBER_PALETTE_COLORS = 16;
    public static final int NUMBER_IMAGE_COLORS = 256;
    private String m_name;
    private Color m_backgroundColor;
    private Color m_paletteColors[];
    private Color m_imageColors[];

    public ColorScheme() {
        m_name = "default color scheme";
        m_backgroundColor = Color.white;
        m_paletteColors = new Color[]{
                Color.black, new Color(0, 64, 128), new Color(128, 0, 64), new Color(0, 128, 0), new Color(255, 128, 0), new Color(0, 128, 255), new Color(128, 64, 0), new Color(192, 0, 0), new Color(198, 255, 255), new Color(255, 198, 255), new Color(200, 255, 200), new Color(255, 209, 143), new Color(169, 226, 255), new Color(255, 255, 195), new Color(255, 140, 138), new Color(110, 110, 100)
        };
        // The default image ramp is a grey scale: entry i is (i, i, i), so image color 1 is black
        // and image color 256 is white.
        m_imageColors = new Color[NUMBER_IMAGE_COLORS];
        for (int i = 0; i < NUMBER_IMAGE_COLORS; i++) {
            m_imageColors[i] = new Color(i, i, i);
        }
    }

    public ColorScheme(String name, Color backgroundColor, Color paletteColors[], Color imageColors[]) {
        m_name = name;
        // A null background becomes white; null or short palette and image arrays are padded, the
        // palette with black and image slots with the matching grey, so both arrays always end up
        // full length.
        m_backgroundColor = (backgroundColor == null) ? Color.white : backgroundColor;

        m_paletteColors = new Color[NUMBER_PALETTE_COLORS];
        m_imageColors = new Color[NUMBER_IMAGE_COLORS];

        for (int i = 0; i < NUMBER_PALETTE_COLORS; i++) {
            m_paletteColors[i] = (paletteColors != null && i < paletteColors.length) ? paletteColors[i] : Color.black;
        }
        for (int i = 0; i < NUMBER_IMAGE_COLORS; i++) {
            m_imageColors[i] = (imageColors != null && i < imageColors.length) ? imageColors[i] : new Color(i, i, i);
        }
    }

    public ColorScheme(String name, int colorInts[]) {
        m_name = name;
        // Palette entry i reads triple 1 + i and image entry i reads triple 17 + i, so for example
        // palette entry 2 comes from ints 9, 10 and 11.
        m_backgroundColor = getColorFromColorInts(colorInts, 0);
        m_paletteColors = new Color[NUMBER_PALETTE_COLORS];
        m_imageColors = new Color[NUMBER_IMAGE_COLORS];

        for (int i = 0; i < NUMBER_PALETTE_COLORS; i++) {
            m_paletteColors[i] = getColorFromColorInts(colorInts, 1 + i);
        }
        for (int i = 0; i < NUMBER_IMAGE_COLORS; i++) {
            m_imageColors[i] = getColorFromColorInts(colorInts, 1 + NUMBER_PALETTE_COLORS + i);
        }
    }

    /**
     * Each component is clamped into 0 to 255, so c[3] = 300 at index 1 gives red 255; a null
     * array or one too short for the triple gives black instead of an exception.
     */
    private Color getColorFromColorInts(int c[], int index) {
        int r = 0;
        int g = 0;
        int b = 0;
        int i = 3 * index;

        if (c != null && i >= 0 && c.length > i + 2) {
            r = Math.max(0, Math.min(255, c[i]));
            g = Math.max(0, Math.min(255, c[i + 1]));
            b = Math.max(0, Math.min(255, c[i + 2]));
        }
        return new Color(r, g, b);
    }

    /**
     * A null or too-short array is left untouched without error.
     */
    private void setColorIntsFromColor(int c[], int index, Color color) {
        int i = 3 * index;
        if (c != null && i >= 0 && c.length > i + 2) {
            c[i] = color.getRed();
            c[i + 1] = color.getGreen();
            c[i + 2] = color.getBlue();
        }
    }

    public String getName() {
        return m_name;
    }

    public int[] getInts() {
        // Sized for 1 + 16 + 256 = 273 triples, which is 819 ints.
        int ints[] = new int[3 * (1 + NUMBER_PALETTE_COLORS + NUMBER_IMAGE_COLORS)];
        setColorIntsFromColor(ints, 0, m_backgroundColor);

        for (int i = 0; i < NUMBER_PALETTE_COLORS; i++) {
            setColorIntsFromColor(ints, 1 + i, m_paletteColors[i]);
        }
        for (int i = 0; i < NUMBER_IMAGE_COLORS; i++) {
            setColorIntsFromColor(ints, 1 + NUMBER_PALETTE_COLORS + i, m_imageColors[i]);
        }
        return ints;
    }

    public Color getBackgroundColor() {
        return m_backgroundColor;
    }

    /**
     * Palette numbers are 1-based and wrap: 0 or below gives the background, 1 the first entry,
     * and 17 the first again, since (17 - 1) % 16 = 0.
     */
    public Color getPaletteColor(int i) {
        if (i < 1) {
            return getBackgroundColor();
        }
        i = (i - 1) % NUMBER_PALETTE_COLORS;
        return m_paletteColors[i];
    }

    public Color[] getPaletteColors() {
        Color colors[] = new Color[NUMBER_PALETTE_COLORS];
        for (int i = 0; i < NUMBER_PALETTE_COLORS; i++) {
            colors[i] = m_paletteColors[i];
        }
        return colors;
    }

    public Color getImageColor(int i) {
        // Image numbers are 1-based and clamped instead of wrapped: below 1 gives entry 1, above
        // 256 gives entry 256.
        if (i < 1) {
            i = 1;
        }
        if (i > NUMBER_IMAGE_COLORS) {
            i = NUMBER_IMAGE_COLORS;
        }
        return m_imageColors[i - 1];
    }

    public Color[] getImageColors() {
        Color colors[] = new Color[NUMBER_IMAGE_COLORS];
        for (int i = 0; i < NUMBER_IMAGE_COLORS; i++) {
            colors[i] = m_imageColors[i];
        }
        return colors;
    }

    /**
     * Pixel value p maps to image color p + 1; if construction throws, the trace is printed and
     * null is returned, so callers must handle null.
     */
    public IndexColorModel getImageIndexColorModel() {
        byte r[] = new byte[NUMBER_IMAGE_COLORS];
        byte g[] = new byte[NUMBER_IMAGE_COLORS];
        byte b[] = new byte[NUMBER_IMAGE_COLORS];
        Color c;
        for (int i = 0; i < NUMBER_IMAGE_COLORS; i++) {
            c = getImageColor(i + 1);
            r[i] = (byte) c.getRed();
            g[i] = (byte) c.getGreen();
            b[i] = (byte) c.getBlue();
        }
        IndexColorModel icm = null;
        try {
            icm = new IndexColorModel(8, NUMBER_IMAGE_COLORS, r, g, b);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
        return icm;
    }

    // write XML:
    public void writeXML(PrintWriter pw, String ID) {
        pw.print("<COLORSCHEME");
        XML.writeProperty(pw, "ID", ID);
        XML.writeProperty(pw, "NAME", getName());
        pw.print(">\n");
        XML.writeData(pw, "BACKGROUND", m_backgroundColor);
        XML.writeData(pw, "PALETTE", m_paletteColors);
        XML.writeData(pw, "IMAGE", m_imageColors);
        pw.print("</COLORSCHEME>\n");
    }

    // create object from XML.XMLElement:
    public static ColorScheme createFromXML(XML.XMLElement xmlElement) {
        // The ID written by writeXML is not read back; the first background entry goes through the
        // padding constructor.
        String name = XML.getStringProperty(xmlElement, "NAME");
        Color backgroundColor[] = 
                        XML.getColorData(xmlElement, "BACKGROUND", 1);
        Color paletteColors[] = 
                        XML.getColorData(xmlElement, "PALETTE", NUMBER_PALETTE_COLORS);
        Color imageColors[] = 
                        XML.getColorData(xmlElement, "IMAGE", NUMBER_IMAGE_COLORS);
        return (new ColorScheme(name, backgroundColor[0], paletteColors, imageColors));
    }
}
