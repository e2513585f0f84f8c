/*
 * Draws a text string at a data-coordinate anchor with justification, font size, font number and
 * rotation in degrees, and stores those settings as XML properties. Near-horizontal text is drawn
 * directly with drawString. Any other angle goes through getRotatedTextInfo, which renders the
 * string unrotated into an offscreen image, grabs its pixels, and resamples them into a rotated
 * 0/1 mask plus a rectangle whose x and y give the anchor's offset inside the mask. display turns
 * that mask into a two-color indexed image, while print fills one rectangle per set pixel.
 */
package com.cyvitix.gdevice;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.PrintWriter;

class SGraphTextAWT extends SGraphCommand {

    public SGraphTextAWT(String txt,float x,float y,float rot,
                         float just,float fontsize,float fontnum) {
        m_x = x;
        m_y = y;
        m_txt = txt;
        // Normalizes the angle into [0,360): -30 becomes 330 and 370 becomes 10, so the range
        // checks below need only one interval.
        m_degrees_rotation = (float)(rot%360.0);
        if(m_degrees_rotation<0)
            m_degrees_rotation += 360;
        m_fontSize = fontsize;
        m_justification = just;
        m_fontNumber = fontnum;
    }

    /**
     * Always uses the pixel mask, even for unrotated text, and centers vertically on the anchor.
     */
    void print(SCanvasAWT canvas, Graphics g) {
        setColor(canvas, g);

        Font font = canvas.getFont(m_fontSize, m_fontNumber);
        String str = canvas.getFontText(m_txt, m_fontNumber);
        g.setFont(font);

        int x = valToWindowX(canvas, m_x);
        int y = valToWindowY(canvas, m_y);

        paintTextPixels(g, str, x, y, 
                        m_degrees_rotation, m_justification, true);
    }
    
    void display(SCanvasAWT canvas, Graphics g) {
        setColor(canvas,g);

        Font font = canvas.getFont(m_fontSize, m_fontNumber);
        String str = canvas.getFontText(m_txt, m_fontNumber);
        g.setFont(font);

        int x = valToWindowX(canvas,m_x);
        int y = valToWindowY(canvas,m_y);

        FontMetrics fm = g.getFontMetrics();
        int ascent = fm.getAscent();
        int descent = fm.getDescent();
        int height = fm.getHeight();
        int swidth = fm.stringWidth(str);
        
        // Half of ascent plus descent is the vertical middle of the glyphs, so y-vcenter+ascent
        // puts the baseline where the text centers on the anchor.
        int vcenter = (int)Math.floor(0.5*(ascent+descent));

        float ROTATION_THRESH = 3.0f;
        float rot = m_degrees_rotation;
        float just = m_justification;
        // Within 3 degrees of horizontal the text is drawn unrotated; a justification of 0 puts
        // the anchor at the left end, 1 at the right end and 0.5 at the middle.
        if(rot<ROTATION_THRESH || rot>360-ROTATION_THRESH) {
            g.drawString(str,
                         x+(int)(-swidth*just),
                         y-vcenter+ascent);
        } else {
            Object[] returned = getRotatedTextInfo(font, str, swidth, height,
                                          rot, just, true);
            byte[] pixels = (byte[])returned[0];
            Rectangle bound = (Rectangle)returned[1];
            
            if(pixels!=null && bound!=null) {
                Color c = canvas.getPaletteColor(getColorInt());
                // Two-entry color model with transparent index 0, so mask zeros show the
                // background and ones take the palette color.
                IndexColorModel cmdl = 
                    new IndexColorModel(8,2,
                                        
                                        new byte[] {
                        (byte)(0xff),
                        (byte)(0x00), (byte)(0x00),
                        (byte)(c.getRed()),
                        (byte)(c.getGreen()),
                        (byte)(c.getBlue())},
                                        0, false, 0);
                // Subtracting the bound's offset places the anchor point of the mask exactly at
                // (x,y).
                g.drawImage(SGraphCommand.createImage
                        (new MemoryImageSource(bound.width,bound.height,
                                               cmdl,pixels,
                                               0,bound.width)),
                           x-bound.x,y-bound.y,null);
            }
        }
    }

    /** Used for printing rotated text */
    static void paintTextPixels(Graphics g, String str, int x, int y, 
                         float rot, float just, boolean center) {
        // Uses the font already set on g, so the caller must call setFont first.
        Font font = g.getFont();
        FontMetrics fm = g.getFontMetrics();
        int height = fm.getHeight();
        int swidth = fm.stringWidth(str);
        
        Object[] returned = getRotatedTextInfo(font, str, swidth, height,
                                               rot, just, center);
        byte[] pixels = (byte[])returned[0];
        Rectangle bound = (Rectangle)returned[1];
        if(pixels!=null && bound!=null) {
            x = x - bound.x;
            y = y - bound.y;
            int ax = bound.width;
            int ay = bound.height;
            int pixoffset = 0;
            // The mask is stored row by row with bound.width entries per row, hence pixoffset
            // advancing by ax.
            for(int iy=0; iy<ay; ++iy) {
                for(int ix=0; ix<ax; ++ix) {
                    if(pixels[pixoffset + ix]!=0)
                        g.fillRect(x+ix,y+iy,1,1);
                }
                pixoffset += ax;
            }
        }

    }

    /**
     * Returns a two-element array: the byte mask (1 where text ink lies) and a Rectangle whose
     * width and height are the mask size and whose x,y are the anchor's position inside the mask.
     * Angles within 3 degrees of 0 or 90 are handled by plain copying or transposing; all others
     * by inverse-rotation sampling.
     */
    static Object[] getRotatedTextInfo(Font font,String txt,
                                       int swidth,int height,
                                       float rot,float just, boolean center) {

           // Make padding around width
            int padded = swidth + 5;
   
            // Create font image
            int ascent, descent, vcenter;
            double vcenterExact;
            {
                Image img = 
                    SGraphCommand.createImage(padded,height);
                Graphics ig = img.getGraphics();
                ig.setFont(font);
                FontMetrics fm = ig.getFontMetrics();
                ascent = fm.getAscent();
                descent = fm.getDescent();                
                // When center is false the anchor sits on the top of the text instead of its
                // vertical middle.
                vcenterExact = center ? 0.5*(ascent+descent) : ascent;
                vcenter = (int)Math.floor(vcenterExact);
                Color col = Color.black;
                ig.setColor(Color.white);
                ig.fillRect(0,0,padded,height);
                ig.setColor(col);
                // The baseline is drawn at y=ascent so the glyphs fill the image from the top.
                ig.drawString(txt,0,ascent);
                ig.dispose();
           
                // Get pixels
                int w = padded;
                int h = height;
                int pixels[] = new int[w*h];
                PixelGrabber pg = new PixelGrabber(img,0,0,w,h,pixels,0,w);
                try {
                    pg.grabPixels();
                } catch(Exception e) {}

            byte pix[] = null;
            Rectangle bound = null;
            // The top-right pixel lies in the padding, so its value is taken as the background;
            // every other value counts as ink.
            int bgcolor = pixels[w-1];
            if(rot<3.0f || rot>360-3.0f) { // treat rotation as effectively 0
                // Copy pixels to pix buffer
                pix = new byte[w*h];
                for(int i=0,ae=w*h; i<ae; ++i) {
                    if(pixels[i]!=bgcolor)
                        pix[i] = 1;
                }

                // The anchor is shifted left by the justified share of the string width, and down
                // by vcenter.
                bound = new Rectangle((int)(swidth*just),
                                       vcenter,
                                       w,h);
                return new Object[] {pix, bound};
            } else if(rot<95.0f && rot>85.0f) {
                // treat rotation as effectively 90 degrees
                // Copy pixels to pix buffer
                pix = new byte[w*h];
                // Rotates 90 degrees counterclockwise: source (x,y) goes to column y, row w-1-x in
                // a mask h wide, e.g. with w=10,h=4 source (0,0) lands at index 4*9+0, the
                // bottom-left.
                for(int y=0; y<h; ++y) {
                    for(int x=0; x<w; ++x) {
                    if(pixels[w*y+x]!=bgcolor)
                        pix[h*(w-1-x)+y] = 1;
                    }
                }

                // Width and height swap; the x offset is vcenter, and the y offset counts the
                // unjustified share of the string plus the 5 padding columns from the bottom.
                bound = new Rectangle(vcenter, (int)(swidth*(1-just))+5, h,w);
                return new Object[] {pix, bound};
            } else {
                double radrot = Math.PI*rot/180;
                double cos = Math.cos(radrot);
                double sin = Math.sin(radrot);
               // Set w,h as new bounding box
                w = (int)(swidth*Math.abs(cos)) + 2*ascent;
                h = (int)(swidth*Math.abs(sin)) + 2*ascent;
                int cx, cy;
                // The pivot is placed at the corner the baseline starts from, inset by ascent, so
                // the rotated text grows into the box for each quadrant.
                if(rot<=90) {
                    cx = ascent;
                    cy = h-ascent;
                } else if(rot<=180) {
                    cx = w-ascent;
                    cy = h-ascent;
                } else if(rot<=270) {
                    cx = w-ascent;
                    cy = ascent;
                } else {
                    cx = ascent;
                    cy = ascent;
                }

                // Copy pixels to pix buffer
                pix = new byte[w*h];
                for(int y=0; y<h; ++y) {
                    for(int x=0; x<w; ++x) {
                        int tx = x - cx;
                        int ty = y - cy;
                        // Each destination pixel is mapped back into the unrotated image by the
                        // inverse rotation about the pivot, so the pivot samples source
                        // (0,ascent), the start of the baseline.
                        int ix = (int)Math.round(cos*tx - sin*ty);
                        int iy = ascent -(int)Math.round(-sin*tx - cos*ty);
                        // Destination pixels that map outside the source image stay 0.
                        if(ix>=0 && ix<padded && iy>=0 && iy<height) {
                            int pix_index = w*y+x;
                            if( pixels[ix+padded*iy]!=bgcolor )
                                pix[pix_index] = 1;
                        }
                    }
                }
                // Moves from the pivot to the anchor by rotating the justified offset along the
                // baseline and the baseline-to-center offset across it.
                int bx = cx - (int)Math.round(-cos*swidth*just + sin*(ascent-vcenterExact));
                int by = cy - (int)Math.round(sin*swidth*just + cos*(ascent-vcenterExact));

                bound = new Rectangle(bx, by, w,h);
                return new Object[] {pix, bound};
            }
        }

    }

    public String getXMLTag() {
        return "TEXT";
    }

    /**
     * ROT is written after normalization to [0,360).
     */
    public void writeXMLProperties(PrintWriter out) {
        XML.writeProperty(out,"X",m_x);
        XML.writeProperty(out,"Y",m_y);
        XML.writeProperty(out,"TEXT",m_txt);
        XML.writeProperty(out,"FONTSIZE",m_fontSize);
        XML.writeProperty(out,"FONTNUMBER",m_fontNumber);
        XML.writeProperty(out,"JUST",m_justification);
        XML.writeProperty(out,"ROT",m_degrees_rotation);
    }

    public static SGraphCommand createFromXML(XML.XMLElement el,XML.IDHash idhash) {
        float x = XML.getFloatProperty(el, "X",idhash);
        float y = XML.getFloatProperty(el, "Y",idhash);
        String txt = XML.getStringProperty(el, "TEXT",idhash);
        float fontSize = XML.getFloatProperty(el, "FONTSIZE",idhash);
        float fontNumber = XML.getFloatProperty(el, "FONTNUMBER",idhash);
        float justification = XML.getFloatProperty(el, "JUST",idhash);
        float degrees_rotation = XML.getFloatProperty(el, "ROT",idhash);
        // The constructor takes rotation, justification, font size and font number in that order,
        // which differs from the read order above.
        return new SGraphTextAWT(txt,x,y,degrees_rotation,justification,fontSize,fontNumber);
    }

    String m_txt;
    float m_degrees_rotation;
    float m_fontSize;
    float m_x;
    float m_y;
    float m_justification;
    float m_fontNumber;
}
