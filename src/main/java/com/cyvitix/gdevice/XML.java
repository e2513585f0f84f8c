/*
 * Converts lists of canvas objects to and from a gzip-compressed XML text and carries a small XML
 * parser for reading it back. On writing, writeCanvasVector gathers the display-list commands of
 * every SCanvasAWT, keeps one per distinct set of rect properties, then emits the root element,
 * the first canvas's color scheme, one DEFINE per kept command and then each canvas. On reading,
 * readCanvasVector unzips the stream and readCanvasVectorFromXML loads the bytes as chars and
 * parses them into an XMLElement tree. It then walks the root's children in order, filling an
 * IDHash from DEFINE and COLORSCHEME elements so that later CANVAS elements can resolve IDs.
 * Failures at any stage turn into an error canvas appended to the result instead of an exception,
 * and the static get* helpers pull attributes, comma lists and colors out of parsed elements.
 */
package com.cyvitix.gdevice;

import java.awt.Color;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** a set of static variables, constants and utility methods 
 * to facilitate transfers between XML text format and canvas
 * objects
 */ 
public class XML {
//------------------------- define basic constants ---------------------

public static final String		MULTICANVAS_TAG = "MULTICANVAS";
/**
 * Attribute on the root element; its value is written unquoted, e.g. VERSION=1.0, which the parser
 * accepts because digits and '.' count as identifier characters. On reading, the value is only
 * printed and never compared.
 */
public static final String		MULTICANVAS_VERSION_PROP_TAG = "VERSION";
public static final String		MULTICANVAS_VERSION = "1.0";

/**
 * Attribute holding the payload of a data element written by writeData: a comma-separated float
 * list or a single quoted string, read back by getFloatArrayData and getStringArrayData.
 */
public static final String		DATA_PROP_TAG = "D";
/**
 * Attribute names must be upper case, because the parser upper-cases every attribute key it reads;
 * the same holds for all the property tags here.
 */
public static final String		COLOR_RED_PROP_TAG= "R";
public static final String		COLOR_GREEN_PROP_TAG= "G";
public static final String		COLOR_BLUE_PROP_TAG = "B";

/**
 * A DEFINE element carries an ID; other elements can point at it with REF, and getStringProperty
 * then takes any attribute they lack from the referenced DEFINE.
 */
public static final String		DEFINE_TAG = "DEFINE";
public static final String		DEFINE_ID_PROP_TAG = "ID";
public static final String		DEFINE_REF_PROP_TAG = "REF";

public static final String		IDENTIFY_TAG = "IDENTIFY";

public static final String		IMAGE_TAG = "IMAGE";

public static final String		LINES_TAG = "LINES";
public static final String		POINTS_TAG = "POINTS";
public static final String		POLYGON_TAG = "POLYGON";
public static final String		SEGMENTS_TAG = "SEGMENTS";
public static final String		TEXT_TAG = "TEXT";

//------------------------- writing SPJ files --------------------

public static final String		CANVAS_TAG = "CANVAS";
public static final String		COLORSCHEME_TAG = "COLORSCHEME";

/**
 * Linear search returning the index of the first element whose rect properties match oCmd, or -1.
 * Because the returned index also becomes the DEFINE ID through getDefineRectTag, the vector's
 * order must stay fixed between writing the DEFINE elements and writing the canvases. Calling this
 * once per command makes collecting n commands cost on the order of n squared comparisons.
 */
public static int indexOfMatchingRects(Vector v, SGraphCommand oCmd) {
    int nRefs = v.size();
    for (int iRef = 0; iRef < nRefs; ++iRef) {
        SGraphCommand oRef = (SGraphCommand) v.elementAt(iRef);
        if (oCmd.sameRectProps(oRef))
            return iRef;
    };
    return -1; // no match found
};

/**
 * Index 3 gives "R3"; the same index therefore always names the same DEFINE element within one
 * write.
 */
public static String getDefineRectTag(int iIndex) {
    return "R" + iIndex;
};

/**
 * Output is gzip-compressed; closing the PrintWriter also closes the gzip stream, which writes its
 * trailer, and the file. A null vector returns before any file is created, and exceptions are
 * printed to System.out instead of being thrown.
 */
public static void writeCanvasVector(String sFilePath, Vector v) {
    if (v == null)
        return;
    try {
        FileOutputStream fos = new FileOutputStream(sFilePath);
        GZIPOutputStream gos = new GZIPOutputStream(fos);
        PrintWriter pw = new PrintWriter(gos);
        writeCanvasVector(pw, v);
        pw.close();
    } catch (Exception z) {
        z.printStackTrace(System.out);
    };
};

/**
 * Makes two passes over v: the first collects commands and the color scheme, the second writes the
 * canvases. Elements that are not SCanvasAWT are skipped in both passes, and when none is present
 * nothing at all is written, not even the root element.
 */
public static void writeCanvasVector(PrintWriter pw, Vector v) {
    if (v == null)
        return;

    // collect GraphCommands out of all canvases into a single vector
    ColorScheme oColorScheme = null;
    Vector vCommands = new Vector();
    for (int iCanvas = 0; iCanvas < v.size(); ++iCanvas) {
        Object oCanvas = v.elementAt(iCanvas);
        if (oCanvas instanceof SCanvasAWT) {
            SCanvasAWT oCanvasAWT = (SCanvasAWT) oCanvas;
            // Only the first canvas's color scheme is kept; every canvas is later written against
            // the single ID used below.
            if (oColorScheme == null)
                oColorScheme = oCanvasAWT.getColorScheme();
            // The display list is read directly and each element must be an SGraphCommand,
            // otherwise the cast throws out of this method.
            Enumeration iter = oCanvasAWT.m_displayList.elements();
            while (iter.hasMoreElements()) {
                SGraphCommand oCommand = (SGraphCommand) iter.nextElement();
                // A command whose rect properties equal those of one already collected is not
                // added, so vCommands holds one representative per distinct property set.
                int iMatch = indexOfMatchingRects(vCommands, oCommand);
                if (iMatch < 0)
                    vCommands.addElement(oCommand);
            };
        };
    };
    if (oColorScheme == null)
        return; // there must be at least one color scheme

    // Produces e.g. <MULTICANVAS VERSION=1.0> followed by a newline; the closing tag is written at
    // the end of the method.
    pw.print("<"+MULTICANVAS_TAG+" "+MULTICANVAS_VERSION_PROP_TAG+'='+MULTICANVAS_VERSION+">\n");

    // write the color scheme:
    String sColorSchemeID = "CS1";
    // Fixed ID: there is only ever one scheme per file, and canvases are written referring to this
    // same string.
    oColorScheme.writeXML(pw, sColorSchemeID);

    // write out the defined rects:
    for (int iRect = 0; iRect < vCommands.size(); ++iRect) {
        SGraphCommand oRect = (SGraphCommand) vCommands.elementAt(iRect);
        String sRectID = getDefineRectTag(iRect);
        // The first collected command yields <DEFINE ID=R0 followed by its rect attributes; the ID
        // is unquoted, which the parser accepts as an identifier.
        pw.print("<"+DEFINE_TAG+" "+DEFINE_ID_PROP_TAG+'='+sRectID);
        oRect.writeXMLRectProps(pw);
        pw.print("/>\n");
    };

    //write out the canvases
    for (int iCanvas = 0; iCanvas < v.size(); ++iCanvas) {
        Object oCanvas = v.elementAt(iCanvas);
        if (oCanvas instanceof SCanvasAWT) {
            SCanvasAWT oCanvasAWT = (SCanvasAWT) oCanvas;
            // vCommands is passed so the canvas can relate its commands to the DEFINE IDs; it must
            // be the same vector whose indices produced those IDs.
            oCanvasAWT.writeXML(pw, sColorSchemeID, vCommands);
        };
    };

    pw.print("</"+MULTICANVAS_TAG+">\n");
};

/**
 * Writes a leading space and an unquoted value, e.g. " W=2.5", so it is meant to be called while
 * an element's start tag is still open.
 */
static public void writeProperty(PrintWriter pw, String sTag, float fValue) {
    pw.print(" "+sTag+ '=' + fValue);
};

static public void writeProperty(PrintWriter pw, String sTag, int iValue) {
    pw.print(" "+sTag + '=' + iValue);
};

/**
 * Unlike the numeric overloads, the value goes through writeString and is therefore always quoted
 * and escaped.
 */
static public void writeProperty(PrintWriter pw, String sTag, String sValue) {
    pw.print(" "+sTag + "=");
    writeString(pw, sValue);
};


/**
 * Splits the array into child elements of at most ten values each, so 23 values give three
 * elements holding 10, 10 and 3. Integral values are printed without a fraction: 3.0f prints "3"
 * and 2.5f prints "2.5". A value outside int range saturates the cast, fails the equality test and
 * prints as a float. An empty array writes nothing; getFloatArrayData rejoins all matching
 * children in document order.
 */
static public void writeData(PrintWriter pw, String sTag, float[] fData) {
    if (fData == null)
        return;
    final int ITEMS_PER_LINE = 10;
    for (int i0 = 0; i0 < fData.length; i0 += ITEMS_PER_LINE) {
        pw.print("  <"+sTag+" "+DATA_PROP_TAG+"=\"");
        for (int i1 = i0; (i1 < fData.length) && (i1 < (i0 + ITEMS_PER_LINE)); ++i1) {
            pw.print((i1 > i0) ? "," : "");
            float f = fData[i1];
            int i = (int) f;
            if (f == i)
                pw.print(i);
            else
                pw.print(f);
        };
        pw.print("\"/>\n");
    };
};

/**
 * One element per string, e.g. <TEXT D="abc"/>; a null entry is written as D="", and
 * getStringArrayData reads the strings back in the same order.
 */
static public void writeData(PrintWriter pw, String sTag, String[] sData) {
    if (sData == null)
        return;
    for (int i = 0; i < sData.length; ++i) {
        String s = sData[i];
        pw.print("  <"+sTag+" "+DATA_PROP_TAG+"=");
        writeString(pw, s);
        pw.print("/>\n");
    };
};

/**
 * Null entries in the array are skipped by the single-color overload, so they leave no element and
 * shift later colors down by one on reading.
 */
static public void writeData(PrintWriter pw, String sTag, Color[] oData) {
    if (oData == null)
        return;
    for (int i = 0; i < oData.length; ++i) {
        Color oColor = oData[i];
        writeData(pw, sTag, oColor);
    };
};

/**
 * Pure red is written as R=255 G=0 B=0 with unquoted integers; alpha is not written, so colors
 * come back opaque from getColorData.
 */
static public void writeData(PrintWriter pw, String sTag, Color oData) {
    if (oData == null)
        return;
    pw.print("  <"+sTag+" "+COLOR_RED_PROP_TAG+'='+ oData.getRed()
                                 + " "+COLOR_GREEN_PROP_TAG+'='+ oData.getGreen()
                                 + " "+COLOR_BLUE_PROP_TAG+'='+ oData.getBlue()+"/>\n");
};

/**
 * The value is always quoted, the five XML special chars are escaped and non-ASCII chars are
 * written as numeric references. A null string is written as "".
 */
static public void writeString(PrintWriter pw, String s) {
    if (s == null)
        s = "";
    pw.print('\"');
    for (int i = 0, nchars = s.length(); i < nchars ; ++i) {
        char ch = s.charAt(i);
        switch (ch) {
            case '"':
                pw.print("&quot;");
                break;
            case '&':
                pw.print("&amp;");
                break;
            case '\'':
                pw.print("&apos;");
                break;
            case '<':
                pw.print("&lt;");
                break;
            case '>':
                pw.print("&gt;");
                break;
            default:
                // Read back byte by byte, so non-ASCII chars go as numeric references.
                if (ch > 127)
                    pw.print("&#"+(int)ch+';');
                else
                    pw.print(ch);
        };
    };
    pw.print('\"');
};

/**
 * Serialises the element tree with no whitespace between elements; text contents are not part of
 * the output, only tags, attributes and children.
 */
public static String getXMLString(XMLElement xml) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    writeElt(pw, xml);
    pw.flush();
    pw.close();
    return sw.toString();
};

/**
 * Attribute order follows the Properties hashtable enumeration, not the order they were parsed in.
 * Children are written recursively, so the call depth equals the tree depth; an element without
 * children is closed as <TAG .../>.
 */
public static void writeElt(PrintWriter pw, XMLElement xml) {
    if ((pw == null) || (xml == null))
        return;

    pw.print('<'+xml.getTagName());
    for (Enumeration iter = xml.enumeratePropertyNames(); iter.hasMoreElements(); ) {
        String sPropName = (String) iter.nextElement();
        pw.print(" "+sPropName+'=');
        String sPropValue = xml.getProperty(sPropName);
        writeString(pw, sPropValue);
    };
    if (xml.countChildren() < 1) {
        pw.print("/>");
    } else {
        pw.print('>');
        for (Enumeration iter = xml.enumerateChildren(); iter.hasMoreElements(); ) {
            XMLElement subXML = (XMLElement) iter.nextElement();
            writeElt(pw, subXML);
        };
        pw.print("</"+xml.getTagName()+">");
    };
};

//------------ reading SPJ files --------------------

public static Vector readCanvasVector(String sFilePath) {
    if (sFilePath == null)
        return new Vector();
    try {
        FileInputStream fis = new FileInputStream(sFilePath);
        Vector v = readCanvasVector(fis);
        fis.close();
        return v;
        
    } catch (Exception z) {
        z.printStackTrace(System.out);
        Vector v = new Vector();
        v.addElement(SCanvasAWT.createErrorCanvas("Error opening SPJ file: "+z.getLocalizedMessage()));
        return v;
    }
};

/**
 * The stream must be gzip data; anything else makes the GZIPInputStream constructor throw, which
 * becomes an error canvas.
 */
public static Vector readCanvasVector(InputStream is) {
    if (is == null)
        return new Vector();
    try {
        GZIPInputStream gis = new GZIPInputStream(is);
        return readCanvasVectorFromXML(gis);
        
    } catch (Exception z) {
        z.printStackTrace(System.out);
        Vector v = new Vector();
        v.addElement(SCanvasAWT.createErrorCanvas("Error reading SPJ file: "+z.getLocalizedMessage()));
        return v;
    }
};

/**
 * Work proceeds in two phases, each with its own catch, and the second runs only when loading and
 * parsing succeeded. Canvases read before a failure in the second phase are kept, and the error
 * canvas is appended after them.
 */
public static Vector readCanvasVectorFromXML(InputStream is) {
    if (is == null)
        return new Vector();
    Vector vCanvases = new Vector();
    XMLElement oXML = new XMLElement();

    String sError = null; // error message at the top level

    // load file into buffer:
    try {
        long tStart = System.currentTimeMillis();
        // The char buffer starts at 4096 and doubles when a read would overflow it; since one read
        // returns at most 4096 bytes and the buffer is never smaller than that, a single doubling
        // always makes room, e.g. 4000 chars held plus 200 read grows 4096 to 8192.
        int nBufferSize = 4096;
        char[] cData = new char[nBufferSize];
        int nchars = 0;
        byte[] bBuffer = new byte[nBufferSize];
        // The loop ends only when read returns -1; a read of 0 skips the copy but still passes the
        // loop test and reads again.
        for (int nread = 0; nread >= 0; ) {
            nread = is.read(bBuffer, 0, bBuffer.length);
            if (nread < 1)
                continue;
            if ((nchars + nread) > cData.length) {
                char[] tempData = cData;
                cData = new char[ 2 * tempData.length];
                System.arraycopy(tempData, 0, cData, 0, tempData.length);
                tempData = null;
            };
            for (int i = 0; i < nread; ++i) {
                byte b = bBuffer[i];
                // Each byte maps to one char in 0 to 255, e.g. byte -23 becomes 233; multi-byte
                // encodings are not decoded, which matches the writer's use of numeric references
                // for non-ASCII chars.
                cData[nchars + i] = (char) ((b < 0) ? (256 + b) : b);
            };
            nchars += nread;
        };
        long tEndRead = System.currentTimeMillis();
        System.out.println("read "+nchars+" characters in "+((tEndRead - tStart)/1000.0)+" seconds");

        // Only the first nchars entries are parsed, since the buffer is usually larger than the
        // data. Parse errors are XMLParseException, a RuntimeException, and land in the generic
        // catch below.
        oXML.parseCharArray(cData, 0, nchars, 1);
        long tEndParse = System.currentTimeMillis();
        System.out.println("parsed XML in "+((tEndParse - tEndRead)/1000.0)+" seconds");
    } catch (OutOfMemoryError z) {
        z.printStackTrace(System.out);
        sError = "Error: Out of memory";
    } catch (Exception z) {
        z.printStackTrace(System.out);
        String sMsg = z.getLocalizedMessage();
        sError = "Error: "+sMsg;
    };

    if (sError == null) {
        // extract canvas from SPJ file:
        try {
            String sTag = oXML.getTagName();
            // The root tag is compared without regard to case; any other root aborts with "Bad SPJ
            // File Format".
            if ((sTag == null) || (!sTag.equalsIgnoreCase(MULTICANVAS_TAG)))
                throw new Exception("Bad SPJ File Format");
            String sVersion = oXML.getProperty(MULTICANVAS_VERSION_PROP_TAG);
            System.out.println("Graphlet version="+MULTICANVAS_VERSION+", SPJ file version="+sVersion);
            // Entries are added while the children are walked in document order, so DEFINE and
            // COLORSCHEME elements must come before the CANVAS elements that refer to them, which
            // is the order the writer uses. A repeated ID replaces the earlier entry.
            IDHash oIDHash = new IDHash();

            Enumeration iter = oXML.enumerateChildren();
            while (iter.hasMoreElements()) {
                XMLElement oChild = (XMLElement) iter.nextElement();
                sTag = oChild.getTagName();
                if (sTag == null)
                    continue;
                if (sTag.equalsIgnoreCase(DEFINE_TAG)) {
                    String sID = oChild.getProperty(DEFINE_ID_PROP_TAG);
                    if (sID != null)
                        oIDHash.put(sID, oChild);

                } else if (sTag.equalsIgnoreCase(COLORSCHEME_TAG)) {
                    String sID = oChild.getProperty(DEFINE_ID_PROP_TAG);
                    // Hashtable.put rejects a null value, so a null result from createFromXML
                    // would throw here and be reported through the catch as an error canvas.
                    if (sID != null)
                        oIDHash.put(sID, ColorScheme.createFromXML(oChild));

                } else if (sTag.equalsIgnoreCase(CANVAS_TAG)) {
                    SCanvasAWT oCanvasAWT = SCanvasAWT.createFromXML(oChild, oIDHash);
                    if (oCanvasAWT != null) {
                        vCanvases.addElement(oCanvasAWT);
                        String sMsg1;
                        String sCanvasTitle = oCanvasAWT.getTitle();
                        // A canvas titled "#" is logged without a title.
                        if ((sCanvasTitle != null) && sCanvasTitle.equals("#"))
                            sMsg1 = "";
                        else
                            sMsg1 = " \""+oCanvasAWT.getTitle()+"\"";
                        System.out.println("read canvas"+sMsg1+" with "+oCanvasAWT.m_displayList.size()+" commands");
                    };
                };
            };
        } catch (OutOfMemoryError z) {
            z.printStackTrace(System.out);
            sError = "Error: Out of memory";
        } catch (Exception z) {
            z.printStackTrace(System.out);
            String sMsg = z.getLocalizedMessage();
            sError = "Error: "+sMsg;
        };
    };

    // An error from either phase adds exactly one error canvas at the end of the result.
    if (sError != null)
        vCanvases.addElement(SCanvasAWT.createErrorCanvas(sError));
    
    return vCanvases;
};

//-------- DATA structures --------------------

public static class IDHash extends Hashtable {
    // NOTE: this associates objects with the ID attribute
    // of a tag. This may be something in a library section (e.g. Color scheme definitions) or it may be
    // an element that is referenced elsewhere

    public ColorScheme getColorScheme(String sID) {
        // A null ID returns null before the lookup because Hashtable.get rejects a null key; an ID
        // that maps to an XMLElement instead of a ColorScheme also gives null.
        if (sID == null)
            return null;
        Object o = get(sID);
        if (o instanceof ColorScheme) {
            return (ColorScheme) o;
        };
        return null;
    };

    /**
     * Returns only entries stored from DEFINE elements; an ID that names a color scheme yields
     * null.
     */
    public XMLElement getXMLElement(String sID) {
        if (sID == null)
            return null;
        Object o = get(sID);
        if (o instanceof XMLElement) {
            return (XMLElement) o;
        };
        return null;
    };

};

//==== minimal XML parser classes

public static class XMLParseException extends RuntimeException {

  /**
   * Line of the error, or -1 when the exception was built without one.
   */
  private int lineNr;


  /**
   * Builds e.g. "XML Parse Exception during parsing of a CANVAS-tag: ..."; a null tag, as happens
   * before a tag name is read, gives "the XML definition" instead.
   */
  public XMLParseException( String tag, String message )
  {
    super( "XML Parse Exception during "
           + "parsing of " + ( tag == null ? "the XML definition"
                                           : "a " + tag + "-tag" )
           + ": " + message );
    this.lineNr = -1;
  }


  /**
   * The line-number form inserts " at line N" before the message text.
   */
  public XMLParseException( String tag, int lineNr, String message )
  {
    super( "XML Parse Exception during "
           + "parsing of " + ( tag == null ? "the XML definition"
                                           : "a " + tag + "-tag" )
           + " at line " + lineNr
           + ": " + message );
    this.lineNr = lineNr;
  }


  public int getLineNr()
  {
    return this.lineNr;
  }

};


/**
 * One parsed element: tag name, upper-cased attributes, child elements and, when there are no
 * children, decoded text. A single call to parseCharArray fills the element and recursively builds
 * its children. Throughout the parser, the length parameter of the scanning methods is an
 * exclusive end index into the array, not a count.
 */
public static class XMLElement
{

  public static final int NANOXML_MINOR_VERSION = 5;


  public static final int NANOXML_MAJOR_VERSION = 1;


  /**
   * Null until a parse has read the tag name; error messages use it, so errors raised while
   * scanning the name fall back to the "XML definition" wording.
   */
  private String tagName;


  /**
   * Keys are stored upper case and values already entity-decoded, so lookups must use upper-case
   * names.
   */
  private Properties attributes;


  private Vector children;


  /**
   * Text of the element, kept only when it has no child elements; any text mixed with children is
   * dropped and this stays null.
   */
  private String contents;


  /**
   * Entity-name to replacement map; children receive this same Properties object, so one table
   * serves the whole tree.
   */
  private Properties conversionTable;


  /**
   * When true, content is trimmed at both ends and processContents drops indentation after line
   * breaks; the public no-argument constructor leaves it false.
   */
  private boolean skipLeadingWhitespace;


  /**
   * Line on which the tag name ended, counted from the starting line given to the parse.
   */
  private int lineNr;


  public XMLElement()
  {
    // Default form: a fresh entity table, content whitespace kept as it is.
    this( new Properties(), false, true );
  }


  /**
   * The caller's table is filled in place with the five basic entities, so the passed Properties
   * object is modified.
   */
  public XMLElement( Properties conversionTable )
  {
    this( conversionTable, false, true );
  }


  public XMLElement( boolean skipLeadingWhitespace )
  {
    this( new Properties(), skipLeadingWhitespace, true );
  }


  public XMLElement( Properties conversionTable,
                     boolean skipLeadingWhitespace )
  {
    this( conversionTable, skipLeadingWhitespace, true );
  }


  /**
   * Children are built through this form with fillBasicConversionTable false, because they share
   * their parent's already filled table.
   */
  private XMLElement( Properties conversionTable,
                      boolean skipLeadingWhitespace,
                      boolean fillBasicConversionTable )
  {
    this.skipLeadingWhitespace = skipLeadingWhitespace;
    this.tagName = null;
    this.contents = null;
    this.attributes = new Properties();
    this.children = new Vector();
    this.conversionTable = conversionTable;
    this.lineNr = 0;

    if ( fillBasicConversionTable ) {
      this.conversionTable.put( "lt", "<" );
      this.conversionTable.put( "gt", ">" );
      this.conversionTable.put( "quot", "\"" );
      this.conversionTable.put( "apos", "'" );
      this.conversionTable.put( "amp", "&" );
    }

  }


  public int countChildren() {
    return children.size();
  }


  public Enumeration enumeratePropertyNames() {
    return attributes.keys();
  }


  public Enumeration enumerateChildren() {
    return children.elements();
  }


  /**
   * Returns the element's own Vector, so changes made by the caller alter this element's children.
   */
  public Vector getChildren() {
    return children;
  }


  public String getContents()
  {
    return this.contents;
  }


  public int getLineNr()
  {
    return this.lineNr;
  }


  /**
   * Maps the attribute value through possibleValues, whose values must be Integer. A missing
   * attribute uses defaultKey; a key absent from the table throws invalidValue, and a non-Integer
   * value surfaces as ClassCastException and becomes invalidValueSet.
   */
  public int getIntProperty( String name,
                             Hashtable possibleValues,
                             String defaultKey )
  {
    String key = this.attributes.getProperty( name );
    if ( key == null ) {
      key = defaultKey;
    }

    Integer intValue = null;
    try {
      intValue = (Integer) possibleValues.get( key );
    } catch ( ClassCastException e ) {
      throw this.invalidValueSet( name );
    }

    if ( intValue == null ) {
      throw this.invalidValue( name, key, this.lineNr );
    }

    return intValue.intValue();
  }


  /**
   * Since keys were upper-cased while parsing, a lower-case name never matches here.
   */
  public String getProperty( String name )
  {
    return this.attributes.getProperty( name );
  }


  public String getProperty( String name,
                             String defaultValue )
  {
    return this.attributes.getProperty( name, defaultValue );
  }


  /**
   * "12" returns 12; "1.5" or "abc" throws XMLParseException instead of returning the default,
   * which applies only when the attribute is absent.
   */
  public int getProperty( String name,
                          int defaultValue )
  {
    String val = this.attributes.getProperty( name );
    if ( val == null ) {
      return defaultValue;
    }

    try {
      return Integer.parseInt( val );
    } catch ( NumberFormatException e ) {
      throw this.invalidValue( name, val, this.lineNr );
    }
  }


  /**
   * Parses with Double.valueOf, so forms such as "1e3" are accepted as 1000.0.
   */
  public double getProperty( String name,
                             double defaultValue )
  {
    String val = this.attributes.getProperty( name );
    if ( val == null ) {
      return defaultValue;
    }

    try {
      return Double.valueOf( val ).doubleValue();
    } catch ( NumberFormatException e ) {
      throw this.invalidValue( name, val, this.lineNr );
    }
  }


  /**
   * Matching is exact and case-sensitive; a present value equal to neither string throws rather
   * than falling back to defaultValue.
   */
  public boolean getProperty( String name,
                              String trueValue,
                              String falseValue,
                              boolean defaultValue )
  {
    String str = this.attributes.getProperty( name );
    if ( str == null ) {
      return defaultValue;
    }

    if ( str.equals( trueValue ) ) {
      return true;
    }

    if ( str.equals( falseValue ) ) {
      return false;
    }

    throw this.invalidValue( name, str, this.lineNr );
  }


  /**
   * Same lookup as getIntProperty but returns the mapped object uncast, so the table may hold any
   * value type.
   */
  public Object getProperty( String name,
                             Hashtable possibleValues,
                             String defaultKey )
  {
    String key = this.attributes.getProperty( name );

    if ( key == null ) {
      key = defaultKey;
    }

    Object value = possibleValues.get( key );

    if ( value == null ) {
      throw this.invalidValue( name, key, this.lineNr );
    }

    return value;
  }


  public String getStringProperty( String name,
                                   Hashtable possibleValues,
                                   String defaultKey )
  {
    String key = this.attributes.getProperty( name );

    if ( key == null ) {
      key = defaultKey;
    }

    String value = null;
    try {
      value = (String) possibleValues.get( key );
    } catch ( ClassCastException e ) {
      throw this.invalidValueSet( name );
    }

    if ( value == null ) {
      throw this.invalidValue( name, key, this.lineNr );
    }

    return value;
  }


  /**
   * Tries the table first and then the key itself as an int: with a table mapping "auto" to -1,
   * "auto" gives -1, "7" gives 7 and "x" throws invalidValue.
   */
  public int getSpecialIntProperty( String name,
                                    Hashtable possibleValues,
                                    String defaultKey )
  {
    String key = this.attributes.getProperty( name );
    if ( key == null ) {
      key = defaultKey;
    }

    Integer val = null;

    try {
      val = (Integer) possibleValues.get( key );
    } catch ( ClassCastException e ) {
      throw this.invalidValueSet( name );
    }

    if ( val == null ) {
      // not one of the possible values: parse the key itself
      try {
        return Integer.parseInt( key );
      } catch ( NumberFormatException f ) {
        throw this.invalidValue( name, key, this.lineNr );
      }
    }

    return val.intValue();
  }


  /**
   * As getSpecialIntProperty but with Double values and Double.valueOf as the fallback parse, so
   * "2.5" not in the table gives 2.5.
   */
  public double getSpecialDoubleProperty( String name,
                                          Hashtable possibleValues,
                                          String defaultKey )
  {
    String key = this.attributes.getProperty( name );
    if ( key == null ) {
      key = defaultKey;
    }

    Double val = null;
    try {
      val = (Double) possibleValues.get( key );
    } catch ( ClassCastException e ) {
      throw this.invalidValueSet( name );
    }

    if ( val == null ) {
      // not one of the possible values: parse the key itself
      try {
        val = Double.valueOf( key );
      } catch ( NumberFormatException f ) {
        throw this.invalidValue( name, key, this.lineNr );
      }
    }

    return val.doubleValue();
  }


  public String getTagName()
  {
    return this.tagName;
  }


  /**
   * ASCII letters, digits and the four chars . - _ : form identifiers, so unquoted values such as
   * 1.0, -2.5 or R0 scan as a single token, while a '+' or a quote ends the run.
   */
  private boolean isIdentifierChar( char ch )
  {
    if ( ( ch >= 'A' ) && ( ch <= 'Z' ) ||
         ( ch >= 'a' ) && ( ch <= 'z' ) ||
         ( ch >= '0' ) && ( ch <= '9' ) ||
         ( ".-_:".indexOf( ch ) >= 0 ) ) {
      return true;
    }

    return false;
  }


  public void parseFromReader( Reader reader ) throws IOException,
      XMLParseException
  {
    this.parseFromReader( reader, 1 );
  }


  /**
   * Reads while the reader reports ready, growing the buffer by one 8000-char block per pass. A
   * reader that is not ready at the start leaves the buffer null and zero chars read, and parsing
   * then throws unexpected end of data without touching the array.
   */
  public void parseFromReader( Reader reader, int startingLineNr )
      throws IOException, XMLParseException
  {
    int blockSize = 8000;
    char[] cData = null;
    int nchars = 0;
    System.out.println("parseFromReader start");
    while (reader.ready()) {
        if (cData == null) {
            cData = new char[blockSize];
        } else {
            char[] tempData = cData; // hold on to smaller size array for the duration
            System.out.print("[input:"+(cData.length + blockSize)+"]"); System.out.flush();
            cData = new char[cData.length + blockSize]; // grow by one block
            System.arraycopy(tempData, 0, cData, 0, tempData.length);
            System.out.print("[arraycopy:"+(tempData.length)+"]"); System.out.flush();
            tempData = null;
        };
        // now read in the block:
        char[] tempData = new char[blockSize]; // smaller array for intermediate data
        int nread = reader.read(tempData);
        System.out.print("[read:"+(nread)+"]"); System.out.flush();
        if (nread < 0)
            break;
        // The whole block is copied at the current fill position; positions past nchars hold
        // nothing read and are either overwritten next pass or lie outside the parsed range.
        System.arraycopy(tempData, 0, cData, nchars, blockSize);
        nchars += nread;
    };
    System.out.println("parseFromReader file read"); System.out.flush();
    parseCharArray( cData, 0, nchars, startingLineNr );
  }


  public void parseString( String string ) throws XMLParseException
  {
    parseCharArray( string.toCharArray(), 0, string.length(), 1);
  }


  /**
   * Starts at offset and uses the string's length as the end bound; returns the index just past
   * the parsed element.
   */
  public int parseString( String string, int offset ) throws XMLParseException
  {
    return parseCharArray( string.toCharArray(), offset, string.length(), 1);
  }


  /**
   * The third argument is passed on as the exclusive end index, so parseString(s, 5, 10) parses
   * s[5..10) rather than ten chars from index 5.
   */
  public int parseString( String string, int offset, int length )
      throws XMLParseException
  {
    return parseCharArray (string.toCharArray(), offset, length,1);
  }


  public int parseString (String string, int offset, int length, int startingLineNr)
      throws XMLParseException
  {
    return parseCharArray (string.toCharArray(), offset, length, startingLineNr);
  }


  public int parseCharArray (char[] input, int offset, int length)
      throws XMLParseException
  {
    return parseCharArray (input, offset, length, 1);
  }


  /**
   * Wraps the line counter in a one-element array so that every nested scanner can advance the
   * same counter by reference.
   */
  public int parseCharArray( char[] input, int offset, int length,
                             int startingLineNr ) throws XMLParseException
  {
    int[] lineNr = new int[1];
    lineNr[ 0 ] = startingLineNr;
    return parseCharArray( input, offset, length, lineNr );
  }


  /**
   * Skips whitespace and any declarations, reads the tag name, records the line, reads attributes
   * up to '/' or '>', and lets scanContent find the matching end tag. Non-empty content is first
   * tried as child elements; only if none are found is it decoded as text. For the 17 chars <A
   * X="1"><B/></A> this gives tag A, attribute X = "1", one child B, contents null, and returns
   * 17.
   */
  private int parseCharArray( char[] input, int offset, int length,
                              int[] lineNr ) throws XMLParseException
  {
    offset = skipWhitespace( input, offset, length, lineNr );
    offset = skipPreamble( input, offset, length, lineNr );
    offset = scanTagName( input, offset, length, lineNr );
    this.lineNr = lineNr[ 0 ];
    offset = scanAttributes( input, offset, length, lineNr );
    int[] contentOffsetA = new int[ 1 ];
    int[] contentLengthA = new int[ 1 ];
    int startingLineNr = lineNr[ 0 ];
    offset = scanContent( input, offset, length, contentOffsetA, contentLengthA,
                          lineNr );
    int contentOffset = contentOffsetA[ 0 ];
    int contentLength = contentLengthA[ 0 ];

    if ( contentLength > 0 ) {
      // Children restart line counting at the line where content scanning began, not where it
      // ended.
      this.scanChildren( input, contentOffset, contentLength, startingLineNr );
      if ( this.children.size() > 0 ) {
        this.contents = null;
      } else {
        this.processContents( input, contentOffset, contentLength,
                              startingLineNr );
      }

    }

    return offset;
  }

  private void processContents( char[] input, int offset, int length,
                                int startingLineNr ) throws XMLParseException
  {
    int[] lineNr = new int[ 1 ];
    lineNr[ 0 ] = startingLineNr;

    // Without the flag the raw text is entity-decoded in one step, line breaks and indentation
    // included.
    if ( ! this.skipLeadingWhitespace ) {
      this.contents = this.decodeString( new String( input, offset, length ),
                                         lineNr[ 0 ] );
      return;
    }

    StringBuffer contents = new StringBuffer( length );
    int endPos = offset + length;

    // With the flag, "a\n   b" becomes "a\n b": the break and the char right after it are kept,
    // later spaces and tabs are dropped, and each break advances the line count.
    for ( int i = offset; i < endPos; ++i ) {
      char ch = input[ i ];
      while ( ( ch == '\r' ) || ( ch == '\n' ) ) {
        ++lineNr[ 0 ];
        contents.append( ch );
        ++i;
        ch = input[ i ];
        if ( ch != '\n' ) {
          contents.append( ch );
        }

        do {
          ++i;
          ch = input[ i ];
        } while ( ( ch == ' ' ) || ( ch == '\t' ) );
      }

      if ( i < endPos ) {
        contents.append( ch );
      }

    }

    this.contents = this.decodeString( contents.toString(), lineNr[ 0 ] );
  }


  /**
   * Each pass skips whitespace and scans one name=value pair; it stops on '/' or '>' without
   * consuming it, leaving that char for scanContent.
   */
  private int scanAttributes( char[] input, int offset, int length,
                              int[] lineNr ) throws XMLParseException
  {
    while ( true ) {
      offset = skipWhitespace( input, offset, length, lineNr );
      char ch = input[ offset ];

      if ( ch == '/' ) {
        return offset;
      }

      if ( ch == '>' ) {
        return offset;
      }

      offset = this.scanOneAttribute( input, offset, length, lineNr );
    }
  }


  /**
   * Parses consecutive child elements between offset and offset+length. Hitting the end during
   * whitespace skipping is caught and ends the scan, which permits trailing whitespace; a non-'<'
   * char also ends it, so text around children is not parsed.
   */
  private void scanChildren( char[] input, int offset, int length,
                             int startingLineNr ) throws XMLParseException
  {
    int endPos = offset + length;
    int pos = offset;
    int[] lineNr = new int[ 1 ];
    lineNr[ 0 ] = startingLineNr;

    while ( pos < endPos ) {
      try {
        pos = this.skipWhitespace( input, pos, endPos, lineNr );
      } catch ( XMLParseException ex ) {
        return;
      }

      if ( input[ pos ] != '<' ) {
        return;
      }

      XMLElement child = new XMLElement( this.conversionTable,
                                         this.skipLeadingWhitespace,
                                         false );
      pos = child.parseCharArray( input, pos, endPos, lineNr );
      this.children.addElement( child );
    }
  }


  /**
   * For "/>" the content length is 0 and the returned offset lies just past it. Otherwise it scans
   * for the closing tag, counting nested elements with the same name in level: "<A><A></A></A>"
   * takes level from 0 to 1, back to 0, then to -1, where the loop stops. The content runs from
   * after '>' up to that last closing tag.
   */
  private int scanContent( char[] input, int offset, int length,
                           int[] contentOffset, int[] contentLength,
                           int[] lineNr ) throws XMLParseException
  {
    if ( input[ offset ] == '/' ) {
      contentLength[ 0 ] = 0;
      if ( input[ offset + 1 ] != '>' ) {
        throw this.expectedInput( "'>'", lineNr[ 0 ] );
      }

      return offset + 2;
    }

    if ( input[ offset ] != '>' ) {
      throw this.expectedInput( "'>'", lineNr[ 0 ] );
    }

    if ( this.skipLeadingWhitespace ) {
      offset = this.skipWhitespace( input, offset+1, length, lineNr );
    } else {
      offset++;
    }

    int startPos = offset;
    contentOffset[ 0 ] = startPos;

    int level = 0;
    char[] tagName = this.tagName.toCharArray();
    // Stopping early leaves room to compare "</" plus the tag name without reading past the end
    // bound.
    int endPos = length - ( tagName.length + 2 );

    while ( ( offset < endPos ) && ( level >= 0 ) ) {
      if ( input[ offset ] == '<' ) {
        boolean isStart = true;

        for ( int i = 0; isStart && ( i < tagName.length ); i++ ) {
          isStart &= input[ offset + i + 1 ] == tagName[ i ];
        }

        if ( isStart ) {
          // a nested element with the same tag name opens another level
          int endOffset = offset + tagName.length + 1;
          offset = this.skipWhitespace( input, endOffset, endPos, lineNr );
          // Only a same-name start tag that is open raises the level: "<A>" and "<A x=1>" count,
          // but "<AB>", "<A/>" and "<A />" do not.
          if ( ( input[ offset ] == '>' ) || ( endOffset != offset ) &&
               ( input[ offset ] != '/' ) ) {
            level++;
          }
          continue;
        }

        if ( input[ offset + 1 ] == '/' ) {
          boolean isEnd = true;

          for ( int i = 0; isEnd && ( i < tagName.length ); i++ ) {
            isEnd &= input[ offset + i + 2 ] == tagName[ i ];
          }

          if ( isEnd ) {
            // Updated at every same-name closing tag, so the value that survives is the one set at
            // the tag that drives the level below zero.
            contentLength[ 0 ] = offset - contentOffset[ 0 ];
            offset = this.skipWhitespace( input,
                                          offset + tagName.length + 2,
                                          endPos, lineNr );
            if ( input[ offset ] == '>' ) {
              level--;
              offset++;
            }
            continue;
          }
        }
      }

      if ( input[ offset ] == '\r' ) {
        ++lineNr[ 0 ];
        if ( ( offset != endPos ) && ( input[ offset + 1 ] == '\n' ) ) {
          ++offset;
        }

      } else if ( input[ offset ] == '\n' ) {
        ++lineNr[ 0 ];
      }

      ++offset;
    }

    // Reaching the scan limit with the level still at zero or above means no closing tag was
    // found.
    if ( level >= 0 ) {
      throw this.unexpectedEndOfData( lineNr[ 0 ] );
    }

    // Trims trailing chars up to and including space from the content, matching the leading skip
    // done above.
    if ( this.skipLeadingWhitespace ) {
      int pos = contentOffset[ 0 ] + contentLength[ 0 ] - 1;
      while ( contentLength[ 0 ] >= 0 && ( input[ pos ] <= ' ' ) ) {
        pos--;
        contentLength[ 0 ]--;
      }
    }

    return offset;
  }


  /**
   * Returns null when there is no identifier char at offset or when the run reaches the end bound,
   * so a name touching the end is rejected.
   */
  private String scanIdentifier( char[] input, int offset, int length )
  {
    int startPos = offset;

    while ( ( offset < length ) && this.isIdentifierChar( input[ offset ] ) ) {
      offset++;
    }

    if ( ( offset == length ) || ( offset == startPos ) ) {
      return null;
    }

    return new String( input, startPos, offset - startPos );
  }


  /**
   * Reads name, '=', and a value that is either double-quoted or a bare identifier; single quotes
   * are not accepted as delimiters and raise a syntax error. Names are upper-cased, so "x" and "X"
   * are the same key. For d="1,2" the stored pair is D = "1,2" and the offset ends past the
   * closing quote: 2 for the quotes plus 3 for the text.
   */
  private int scanOneAttribute( char[] input, int offset, int length,
                                int[] lineNr ) throws XMLParseException
  {
    String name = this.scanIdentifier( input, offset, length );

    if ( name == null ) {
      throw this.syntaxError( "an attribute key", lineNr[ 0 ] );
    }

    offset = this.skipWhitespace( input, offset + name.length(), length,
                                  lineNr );
    name = name.toUpperCase();

    if ( input[ offset ] != '=' ) {
      throw this.valueMissingForAttribute( name, lineNr[ 0 ] );
    }

    offset = this.skipWhitespace( input, offset + 1, length, lineNr );
    String value = this.scanString( input, offset, length, lineNr );
    if ( value == null ) {
      throw this.syntaxError( "an attribute value", lineNr[ 0 ] );
    }

    if ( value.charAt( 0 ) == '"' ) {
      value = value.substring( 1, value.length() - 1 );
      offset += 2;
    }

    this.attributes.put( name, this.decodeString( value, lineNr[ 0 ] ) );

    offset += value.length();
    return offset;
  }


  /**
   * A quoted result keeps both quotes; a missing closing quote before the end bound returns null,
   * which the caller reports as a syntax error.
   */
  private String scanString( char[] input, int offset, int length,
                             int[] lineNr )
      throws XMLParseException
  {
    char delimiter = input[ offset ];
    if ( delimiter == '"' ) {
      int startPos = offset;
      ++offset;

      while ( ( offset < length ) && ( input[ offset ] != delimiter ) ) {
        if ( input[ offset ] == '\r' ) {
          ++lineNr[ 0 ];
          if ( ( offset != length ) && ( input[ offset + 1 ] == '\n' ) ) {
            ++offset;
          }

        } else if ( input[ offset ] == '\n' ) {
          lineNr[ 0 ]++;
        }

        offset++;
      }

      if ( offset == length ) {
        return null;
      }

      return new String( input, startPos, offset - startPos + 1 );
    }

    return this.scanIdentifier( input, offset, length );
  }


  private int scanTagName( char[] input, int offset, int length,
                           int[] lineNr )
      throws XMLParseException
  {
    this.tagName = this.scanIdentifier( input, offset, length );

    if ( this.tagName == null ) {
      throw this.syntaxError( "a tag name", lineNr[ 0 ] );
    }

    offset += this.tagName.length();
    return offset;
  }


  /**
   * Called with offset on the '!' or '?' after '<'. For "<!--" it skips to the next "-->" and
   * returns past it. Otherwise it counts '<' and '>' from level 1, so "<!DOCTYPE x [<!ENTITY y
   * 'z'>]>" ends at the final '>', and "<?xml version="1.0"?>" ends at its only '>'.
   */
  private int skipBogusTag( char[] input, int offset, int length,
                            int[] lineNr )
  {
    if ( ( input[ offset + 1 ] == '-' ) && ( input[ offset + 2 ] == '-' ) ) {
      while ( ( offset < length ) &&
              ( ( input[ offset ] != '-' ) ||
                ( input[ offset + 1 ] != '-' ) ||
                ( input[ offset + 2 ] != '>' ) ) ) {
        if ( input[ offset ] == '\r' ) {
          ++lineNr[ 0 ];
          if ( ( offset != length ) && ( input[ offset + 1 ] == '\n' ) ) {
            ++offset;
          }

        } else if ( input[ offset ] == '\n' ) {
          ++lineNr[ 0 ];
        }

        offset++;
      }

      if ( offset == length ) {
        throw this.unexpectedEndOfData( lineNr[ 0 ] );
      }

      return offset + 3;
    }

    int level = 1;
    while ( offset < length ) {
      switch ( input[ offset++ ] ) {
        case '>':
          --level;
          if ( level == 0 ) {
            return offset;
          }
          break;

        case '<':
          ++level;
          break;

        case '\n':
          ++lineNr[ 0 ];
          break;

        case '\r':
          if ( ( offset < length ) && ( input[ offset ] == '\n' ) ) {
            ++offset;
          }

          ++lineNr[ 0 ];
          break;
      }
    }

    throw this.unexpectedEndOfData( lineNr[ 0 ] );
  }


  /**
   * Repeats over leading declarations and comments and returns the index of the root tag name's
   * first char, just after its '<'; a first non-whitespace char other than '<' throws.
   */
  private int skipPreamble( char[] input, int offset, int length, int[] lineNr )
      throws XMLParseException
  {
    while ( true ) {
      offset = this.skipWhitespace( input, offset, length, lineNr );
      if ( ( input[ offset ] != '<' ) ) {
          throw this.expectedInput("'<'",lineNr[0]);
      }

      ++offset;
      if ( offset >= length ) {
        throw this.unexpectedEndOfData( lineNr[ 0 ] );
      }

      char ch = input[ offset ];
      if ( ch == '!' || ch == '?' ) {
        offset = this.skipBogusTag( input, offset, length, lineNr );
      } else {
        if ( this.isIdentifierChar( ch ) ) {
          return offset;
        }
      }
    }
  }


  /**
   * Every char up to and including space counts as whitespace. CR, LF and CRLF each add one line.
   * Reaching the end bound throws, so callers that may legitimately hit the end must catch it, as
   * scanChildren does.
   */
  private int skipWhitespace( char[] input, int offset, int length,
                              int[] lineNr )
  {
    while ( offset < length && input[offset] <= ' ' ) {
      if ( input[ offset ] == '\r' ) {
        lineNr[ 0 ]++;
        if ( ( offset != length ) && ( input[ offset + 1 ] == '\n' ) ) {
          offset++;
        }

      } else if ( input[ offset ] == '\n' ) {
        lineNr[ 0 ]++;
      }
      offset++;
    }

    if ( offset == length ) {
      throw this.unexpectedEndOfData( lineNr[ 0 ] );
    }

    return offset;
  }


  private String decodeString( String cdata, int lineNr )
  {
    StringBuffer result = new StringBuffer( cdata.length() );
    int offset = 0;

    // The '&' appended here is a sentinel, so indexOf always finds one. posAmp equal to
    // cdata.length() means only the sentinel is left. Example: "a&lt;b&#x41;" decodes to "a<bA".
    // Unknown names stay as "&name;", and an '&' with no later ';' is copied as it stands.
    String tmp = cdata + '&';
    int posAmp = tmp.indexOf( '&', offset );

    while ( offset >= 0 ) {
      result.append( cdata.substring( offset, posAmp ) );
      if ( posAmp == cdata.length() ) {
        offset = -1;
      } else {
        int posSem = cdata.indexOf( ';', posAmp );
        if ( posSem >= 0 ) {
          String subStr = cdata.substring( posAmp + 1, posSem );
          if ( subStr.charAt( 0 ) == '#' ) {
            if ( subStr.charAt( 1 ) == 'x' ) {
              // The numeric value is cast to char, so only its low 16 bits are kept.
              char ch = (char) Integer.parseInt( subStr.substring( 2 ), 16 );
              result.append( ch );
            } else {
              char ch = (char) Integer.parseInt( subStr.substring( 1 ), 10 );
              result.append( ch );
            }

          } else {
            // Named entities come from the shared table; an unknown name such as &foo; is copied
            // back unchanged.
            String newStr = this.conversionTable.getProperty( subStr,
                                                              "&" + subStr +
                                                              ';' );
            result.append( newStr );
          }

          offset = posSem + 1;
        } else {
          result.append( cdata.substring( posAmp ) );
          offset = -1;
        }
      }

      posAmp = tmp.indexOf( '&', offset );
    }
    return result.toString();
  }


  /**
   * These factories return the exception instead of throwing it, so callers write throw
   * this.x(...); each message carries the current tag name.
   */
  private XMLParseException invalidValueSet( String name )
  {
    String msg = "Invalid value set (key = \"" + name + "\")";
    return new XMLParseException( this.getTagName(), msg );
  }


  private XMLParseException invalidValue( String name,
                                          String value,
                                          int lineNr )
  {
    String msg = "Attribute \"" + name + "\" does not contain a valid "
                 + "value (\"" + value + "\")";
    return new XMLParseException( this.getTagName(), lineNr, msg );
  }


  private XMLParseException unexpectedEndOfData( int lineNr )
  {
    String msg = "Unexpected end of data reached";
    return new XMLParseException( this.getTagName(), lineNr, msg );
  }


  private XMLParseException syntaxError( String context, int lineNr )
  {
    String msg = "Syntax error while parsing " + context;
    return new XMLParseException( this.getTagName(), lineNr, msg );
  }


  private XMLParseException expectedInput( String charSet, int lineNr )
  {
    String msg = "Expected: " + charSet;
    return new XMLParseException( this.getTagName(), lineNr, msg );
  }

  private XMLParseException valueMissingForAttribute( String name,
                                                      int lineNr )
  {
    String msg = "Value missing for attribute with key \"" + name + "\"";
    return new XMLParseException (this.getTagName(), lineNr, msg );
  }

}; //XMLElement


//------------- utility methods for reading -------------

static public float[] getFloatArrayData(XMLElement oXML, String sTag) {
    // parse contained tags with tag name sTag and return a float vector
    // of their contens
    int nItems = 0;
    // Two passes over children whose tag matches sTag case-insensitively: the first sizes the
    // array as commas plus one for each D attribute, the second parses. Children with D="1,2,3"
    // and D="4,5" give five floats. An item that fails to parse is skipped and later values move
    // up, leaving zeros at the end: D="1,x,3" gives [1, 3, 0].
    for (Enumeration iter = oXML.enumerateChildren(); iter.hasMoreElements(); ) {
        XMLElement oChild = (XMLElement) iter.nextElement();
        String sChildTag = oChild.getTagName();
        if ((sChildTag == null) || (!sChildTag.equalsIgnoreCase(sTag)))
            continue;
        String sData = getStringProperty(oChild, DATA_PROP_TAG);
        if (sData == null)
            continue;
        // count the number of data items in this line:
        int nLineItems = 0;
        // count items:
        int pos = sData.indexOf(',');
        // A trailing comma still counts an item: "1,2," sizes three slots, and since parsing stops
        // at the end of the string, the third stays 0.
        while ((pos >= 0) && (pos < sData.length())) {
            ++nLineItems;
            ++pos;
            pos = sData.indexOf(',', pos);
        };
        ++nLineItems; // +1 for last item
        nItems += nLineItems;
    };
    float[] fData = new float[nItems];
    nItems = 0;
    for (Enumeration iter = oXML.enumerateChildren(); 
         (nItems < fData.length) && iter.hasMoreElements(); ) {
        XMLElement oChild = (XMLElement) iter.nextElement();
        String sChildTag = oChild.getTagName();
        if ((sChildTag == null) || (!sChildTag.equalsIgnoreCase(sTag)))
            continue;
        String sData = getStringProperty(oChild, DATA_PROP_TAG);
        if (sData == null)
            continue;
        int pos = 0;
        while ((nItems < fData.length) && (pos < sData.length())) {
            String sItem = "";
            int pos1 = sData.indexOf(',', pos);
            if (pos1 >= 0) {
                sItem = sData.substring(pos, pos1);
                pos = pos1+1;
            } else {
                sItem = sData.substring(pos);
                pos = sData.length();
            };
            try {
                Float Fitem = Float.valueOf(sItem);
                fData[nItems++] = Fitem.floatValue();
            } catch (Exception ze) {};
        };
    };
    return fData;
};

/**
 * Always returns exactly iItems colors, defaulting to black; extra matching children are ignored.
 * A missing component defaults to 0 and values are clamped, so R=300 gives 255. If one component
 * fails to parse, the components after it stay 0.
 */
static public Color[] getColorData(XMLElement oXML, String sTag, int iItems) {
    // parse contained tags with tag name sTag and return a Color array
    // of their contens
    Color[] oData = new Color[iItems];
    for (int i = 0; i < iItems; ++i) {
        oData[i] = Color.black;
    };
    int iItem = 0;
    for (Enumeration iter = oXML.enumerateChildren(); (iItem < iItems) && iter.hasMoreElements(); ) {
        XMLElement oChild = (XMLElement) iter.nextElement();
        String sChildTag = oChild.getTagName();
        if ((sChildTag == null) || (!sChildTag.equalsIgnoreCase(sTag)))
            continue;
        // parse the RGB values:
        int iRed = 0;
        int iGreen = 0;
        int iBlue = 0;
        try {
            iRed = Integer.parseInt(oChild.getProperty(COLOR_RED_PROP_TAG, "0"));
            iGreen = Integer.parseInt(oChild.getProperty(COLOR_GREEN_PROP_TAG, "0"));
            iBlue = Integer.parseInt(oChild.getProperty(COLOR_BLUE_PROP_TAG, "0"));
        } catch (Exception e) {};
        oData[iItem++] = new Color(Math.max(0, Math.min(255, iRed)),
                                   Math.max(0, Math.min(255, iGreen)),
                                   Math.max(0, Math.min(255, iBlue)));
                                   
    };
    return oData;
};

/**
 * Counts the matching children that have a D attribute, then fills the array with those values in
 * document order; matching children without D are left out of both passes.
 */
static public String[] getStringArrayData(XMLElement oXML, String sTag) {
    // parse contained tags with tag name sTag and return a string array
    // of their contens
    int nLines = 0;
    for (Enumeration iter = oXML.enumerateChildren(); iter.hasMoreElements(); ) {
        XMLElement oChild = (XMLElement) iter.nextElement();
        String sChildTag = oChild.getTagName();
        if ((sChildTag == null) || (!sChildTag.equalsIgnoreCase(sTag)))
            continue;
        String sData = getStringProperty(oChild, DATA_PROP_TAG);
        if (sData == null)
            continue;
        ++nLines;
    };
    String[] sData = new String[nLines];
    nLines = 0;
    for (Enumeration iter = oXML.enumerateChildren(); 
            (nLines < sData.length) && iter.hasMoreElements(); ) {
        XMLElement oChild = (XMLElement) iter.nextElement();
        String sChildTag = oChild.getTagName();
        if ((sChildTag == null) || (!sChildTag.equalsIgnoreCase(sTag)))
            continue;
        String sTestData = getStringProperty(oChild, DATA_PROP_TAG);
        if (sTestData == null)
            continue;
        sData[nLines++] = sTestData;
    };
    return sData;
};

static public String getStringProperty(XMLElement oXML, String sTag) {
    return getStringProperty(oXML, sTag, null);
};

/**
 * Upper-cases sTag to match the parser's keys. When the attribute is absent and an IDHash is
 * given, it looks up the REF attribute's DEFINE element and reads the attribute there. The
 * recursive call passes no IDHash, so references are followed one level only.
 */
static public String getStringProperty(XMLElement oXML, String sTag, IDHash oIDHash) {
    sTag = sTag.toUpperCase();
    String sAttrib = oXML.getProperty(sTag);
    if ((sAttrib == null) && (oIDHash != null)) {
        // try reference attribute:
        String sRef = oXML.getProperty(DEFINE_REF_PROP_TAG);
        if (sRef != null) {
            XMLElement oRefXML = oIDHash.getXMLElement(sRef);
            if (oRefXML != null) {
                // recursive call to this method with ref XML:
                sAttrib = getStringProperty(oRefXML, sTag);
            };
        };
    };
    return sAttrib;
};

/**
 * Returns 0 both when the attribute is absent and when it does not parse as an int.
 */
static public int getIntProperty(XMLElement oXML, String sTag, IDHash oIDHash) {
    String sValue = getStringProperty(oXML, sTag, oIDHash);
    try {
        return Integer.parseInt(sValue);
    } catch (Exception z) {
        return 0; // default
    }
};

/**
 * Returns 0 for a missing or unparseable value, so 0 cannot be told apart from an error.
 */
static public float getFloatProperty(XMLElement oXML, String sTag, IDHash oIDHash) {
    String sValue = getStringProperty(oXML, sTag, oIDHash);
    try {
        Float floatvalue = Float.valueOf(sValue);
        return floatvalue.floatValue();
    } catch (Exception z) {
        return 0; // default
    }
};

/**
 * A missing attribute becomes "", which yields a one-element array holding 0. The first item that
 * fails to parse ends the whole loop through the outer catch, so "1,x,3" gives [1, 0, 0], unlike
 * getFloatArrayData, which skips bad items.
 */
static public float[] getFloatArrayProperty(XMLElement oXML, String sTag, IDHash oIDHash) {
    // parse the comma separated property sTag and return a float vector
    // of its contents
    String sData = getStringProperty(oXML, sTag, oIDHash);
    if (sData == null)
        sData = "";
    // count the number of data items in this line:
    int nItems = 0;
    // count items:
    int pos = sData.indexOf(',');
    while ((pos >= 0) && (pos < sData.length())) {
        ++nItems;
        ++pos;
        pos = sData.indexOf(',', pos);
    };
    ++nItems; // +1 for last item
    float[] fData = new float[nItems];
    try {
        nItems = 0;
        pos = 0;
        while ((nItems < fData.length) && (pos < sData.length())) {
            String sItem = "";
            int pos1 = sData.indexOf(',', pos);
            if (pos1 >= 0) {
                sItem = sData.substring(pos, pos1);
                pos = pos1+1;
            } else {
                sItem = sData.substring(pos);
                pos = sData.length();
            };
            Float Fitem = Float.valueOf(sItem);
            fData[nItems++] = Fitem.floatValue();
        };
    } catch (Exception ze) {};
    return fData;
};

};
