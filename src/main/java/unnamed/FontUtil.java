/*
 * Parses an XML-like document from a Reader into a tree of FontUtil nodes, and separately draws
 * strings with bitmap-font sprites and scales packed RGB pixel arrays. Parsing starts with parse
 * on the root: parseDocument skips prolog items, then parseElement recurses, reading names,
 * attributes, text, CDATA and children one character at a time through readChar. The root's
 * reader, pushedChar, line and swap hold all the parse state, while child nodes only store tag,
 * attributes, text and children and share the root's entity table. The static font arrays are
 * filled by initFonts and must be set before drawString, drawChar, getFontHeight or getFontAdvance
 * are used.
 */
package unnamed;

import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * <code>FontUtil</code> is used to parse an XML document and build
 * a tree structure representing the contents of the document.
 * It also draws text with bitmap fonts.
 */
public final class FontUtil {
    
    /**
     * Maps entity names to char[] replacements; the same table object is shared by the root and
     * every child made by newChild.
     */
    public Hashtable entities;
    /**
     * Both are true for the root and copied into each child; ignoreCase upper-cases attribute
     * names on both store and lookup, and trimText trims element text.
     */
    public boolean ignoreCase, trimText;
    /**
     * One character of pushback; 0 means nothing is held, so readChar goes to the reader.
     */
    public char pushedChar;
    public Reader reader;
    /**
     * Current line number, starting at 1 and raised on each newline read from the stream.
     */
    public int line;
    public Hashtable attributes; // key,value = hashtable of String,String
    public Vector children;      // element = FontUtil
    /**
     * Element name exactly as read; attribute names are case-folded but the tag is not.
     */
    public String tag;
    /**
     * Element text; it stays empty when the element has child elements or no content.
     */
    public String text;

    /**
     * @return the value of the specified attribute or <code>null</code>
     */
    public final String attr(String name) {
    	 return getStringAttribute(name, null);
    }
    /**
     * @return the value of the specified attribute or 0
     * @throws Throwable when the attribute cannot be converted
     */
    public final int intAttr(String name) throws Throwable {
    	return getIntAttribute(name, 0);
    }


    /**
     * Parses the document from a <code>Reader</code> resource.
     *
     * @throws Throwable when the document is malformed
     */
    public final void parse(Reader reader) throws Throwable {
        parseDocument(reader, 1);        
    }

    /**
     * the parsing of a document and set up the root element with the parameters
     *
     */
    private void parseDocument(Reader reader, int line) throws Throwable {
        
        pushedChar = 0;
        this.reader = reader;
        this.line = line;
        
        // Skips each leading "<?...>" or "<!...>" item; the first '<' followed by any other
        // character starts the root, and that character is pushed back so readName sees it.
        // Anything but '<' here is a syntax error.
        while (true) {
            char c;

            if ((c = skipWhitespace()) != '<') {
                throw syntaxError();
            }
            
            if ((c = readChar()) != '!' && c != '?') {
                pushedChar = c;
                break;
            }
            
            skipDeclaration(0);
        }
        
        parseElement(this);
    }

    /**
     * Adds a child element during the parsing of the document.
     */
    private void addChild(FontUtil child) {
        children.addElement(child);
    }
    
   
    /**
     * Parses a CDATA section into the buffer, or skips a declaration.
     *
     * @return <code>true</code> when a CDATA section was read
     */
    private boolean parseCdata(StringBuffer buffer) throws Throwable {
        char c;
        
        // Called after "<!" has been consumed; anything other than '[' means a comment or
        // declaration, which is skipped without adding text.
        if ((c = readChar()) != '[') {
            // Not "<![", the rest is skipped as a declaration
            pushedChar = c;
            skipDeclaration(0);
            return false;
        }

        // CDATA section
        if (!expect("CDATA[")) {
            // A "<![" that is not "<![CDATA[" is skipped with token 1, as if already inside one
            // bracket.
            skipDeclaration(1);
            return false;
        }

        // n counts the pending ']' characters
        int n = 0;
        // Trace of "a]]>": 'a' is appended with n 0, two ']' raise n to 2, then '>' sets n to 3
        // and ends the loop, leaving "a" in the buffer.
        while (n < 3) {
            switch (c = readChar()) {
                // potential end of CDATA section
                case '>':
                    // With fewer than two pending brackets, "]>" is plain text, so the held ']'
                    // characters and the '>' are appended.
                    if (n < 2) {
                        // Push back all others as text of the document
                        for (int i = 0; i < n; i++) {
                            buffer.append(']');
                        }
                        buffer.append('>');
                        n = 0;
                    } else {
                        n = 3;
                    }
                    break;
                // potential end of CDATA section
                case ']':    
                    if (n < 2) {
                        n++;
                    } else {
                        buffer.append(']');
                        buffer.append(']');
                        n = 0;
                    }
                    break;
                default:    
                    // Push back all others as text of the document
                    for (int i = 0; i < n; i++) {
                        buffer.append(']');
                    }
                    buffer.append(c);
                    n = 0;
                    break;
            }
        }
        return true;
    }
    
    /**
     * Checks that the next characters match the given string.
     * @param s the expected characters
     */
    private boolean expect (String s) throws Throwable {
        // Consumes characters up to the first mismatch, which is consumed too, so after false the
        // stream is past the point of divergence.
        int l = s.length();
        for (int i = 0; i < l; i++) {
            if (readChar() != s.charAt(i)) {
                return false;
            } 
        }
        return true;
    }
    /**
     * create a child element with the parameters of the parent element
     */
    private FontUtil newChild() throws Throwable {
        // Children inherit entities, trimText and ignoreCase but pass false for addEntities so the
        // shared table is not refilled; swap is not passed because only the root reads the stream.
        return new FontUtil(entities, trimText, false, ignoreCase);
    }
    
    private char readChar() throws Throwable {
        int c;
        // A pushed-back character returns without counting lines again, so each newline raises
        // line once.
        if (pushedChar != 0) {
            c = pushedChar;
            pushedChar = 0;
        } else {
			
			if (swap)
			{
			  // Swap each nibble; the end of the stream stays -1
			  c = reader.read();
			  // Exchanges the high and low four bits of each byte, e.g. 0x3A becomes 0xA3; -1 from
			  // the end of the stream is left alone so the check below still sees it.
			  if (c >= 0) c = ((c & 0xF0) >> 4 | (c & 0x0F) << 4) & 0xFF;
			}
			else
			{
              c = reader.read();
			}
			
            // Reaching the end of input anywhere inside the document is an error, because every
            // caller still expects more characters.
            if (c < 0) {
                throw eofError();
            } else if (c == '\n') {
                line++;
                return '\n';
            }
        }
        return (char)c;
    }
    
    private void parseEntity(StringBuffer buffer) throws Throwable {
        char[] chars;
        StringBuffer b = new StringBuffer();
        char c;
        
        // Parse an entity reference
        while ((c = readChar()) != ';') {
            b.append(c);
        }

        String key = b.toString();
        
        if (key.charAt(0) == '#') {
            // Parse a numeric character reference
            try {
                // A "#x" key is hexadecimal and "#" alone decimal: "#x41" and "#65" both append
                // 'A'; the value is cast to char, so anything above 0xFFFF keeps only its low 16
                // bits.
                c = (key.charAt(1) == 'x')
                        ? (char)Integer.parseInt(key.substring(2), 16)
                        : (char)Integer.parseInt(key.substring(1), 10); 
            } catch (NumberFormatException e) {
                throw entityError();
            }
            buffer.append(c);   
            return;
        }
        
        // Named entities must be present in the shared table as char[]; the constructor converts
        // any String values to that form.
        if ((chars = (char[])entities.get(key)) == null) {

            throw entityError();
        }
        buffer.append(chars);
    }
  
    /**
     * Runs on the root parser using its stream state and fills the given node; it is entered after
     * '<' with the name's first character pushed back.
     */
    private void parseElement(FontUtil element) throws Throwable {
        char c;
        StringBuffer b = new StringBuffer();
        String tag;

        // Get element name
        readName(b);
        tag = b.toString();
        element.tag = tag;
        
        // Get all attributes
        while ((c = skipWhitespace()) != '>' && c != '/') {
            String k;
            
            b.setLength(0);
            pushedChar = c;
            readName(b);
            k = b.toString();
            if ((c = skipWhitespace()) != '=') {
                throw syntaxError();
            }
            pushedChar = skipWhitespace();
            b.setLength(0);
            readAttrValue(b);
            element.putAttribute(k, b);
        }
        
        // "/>" closes an empty element with no text and no children.
        if (c == '/') {
            if (readChar() != '>') {
                throw syntaxError();
            }
            return;
        }
        
        b.setLength(0);
        // Leading whitespace is kept in b in case text follows; it is dropped if a child element
        // comes first.
        c = readWhitespace(b);

        if (c != '<') {
            pushedChar = c;
            readText(b);
        } else {
            // Maybe a CDATA section
            while (true) {
                if ((c = readChar()) != '!') {
                    // A child element follows, the whitespace is dropped
                    b.setLength(0);
                    break;
                }
                
                if (parseCdata(b)) {
                    readText(b);
                    break;
                }
                
                if ((c = readWhitespace(b)) != '<') {
                    // OR parse element text
                    pushedChar = c;
                    readText(b);
                    break;
                }
            }
        }

        // An element holds either text or children: text followed by a child fails the '/' check
        // below. For "<a></a>", b is cleared, c is '/', the loop is skipped and text stays empty.
        if (b.length() == 0) {
            // No text: parse child elements
            for (; c != '/'; c = readChar()) {
                
                // c is the character after '<'; "<!--" is a comment between children, any other
                // character starts a child element.
                if (c == '!') {
                    if (readChar() != '-' || readChar() != '-') {
                        throw syntaxError();
                    }
                    skipComment();
                } else {
                    pushedChar = c;
                    FontUtil child = newChild();
                    parseElement(child);
                    element.addChild(child);
                }
                
                if (skipWhitespace() != '<') {
                    throw syntaxError();
                }
            }           
            // Puts back the '/' of the closing tag so the check below reads it.
            pushedChar = c;
            
        } else {
            element.text = trimText ? b.toString().trim() : b.toString(); 
        }
        
        if ((c = readChar()) != '/') {
            throw syntaxError();
        }
        // Whitespace may sit between "</" and the name and before '>'; the name must match the
        // start tag exactly.
        pushedChar = skipWhitespace();
        if (!expect(tag)) {
            throw syntaxError();
        }
        if (skipWhitespace() != '>') {
            throw syntaxError();
        }
    }

    private void readName(StringBuffer buffer) throws Throwable {
        char c;
        // Accepts ASCII letters, digits, '_', '.', ':', '-' and any character above '~'; the first
        // other character is pushed back, so a name may come out empty.
        while (((c = readChar()) >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                || (c >= '0' && c <= '9') || c == '_' 
                || c == '.' || c == ':' || c == '-' || c > '~') {
            buffer.append(c);
        }
        pushedChar = c;
    }

    private void readText(StringBuffer buffer) throws Throwable {
        char c;
        while (true) {
            // Stops at '<' followed by anything but '!', pushing that character back; "<!" inside
            // text is either a CDATA section appended to the buffer or a skipped comment.
            if ((c = readChar()) == '<') {
                if ((c = readChar()) == '!') {
                    parseCdata(buffer);
                } else {
                    pushedChar = c;
                    break;
                }
            } else if (c == '&') {
                parseEntity(buffer);
            } else {
                buffer.append(c);
            }            
        }
    }

    private void readAttrValue(StringBuffer buffer) throws Throwable {
        char quote, c;
        // Either quote may open the value and only the same quote closes it, so an apostrophe
        // inside double quotes is kept; entity references are expanded.
        if ((quote = readChar()) != '\'' && quote != '"') {
            throw syntaxError();
        }
        while ((c = readChar()) != quote) {
            if (c == '&') {
                parseEntity(buffer);
            } else {
                buffer.append(c);
            }
        }
    }

    private void putAttribute(String name, Object value) {
        if (ignoreCase) {
            name = name.toUpperCase();
        }
        // Values are stored as Strings, so the StringBuffer that parseElement reuses and resets is
        // not held.
        attributes.put(name, value.toString());
    }

    private Object getAttribute(String name, Object defaultValue) {
        name = (ignoreCase ? name.toUpperCase() : name);
        Object v = attributes.get(name);
        return v != null ? v : defaultValue;       
    }

    private void skipComment() throws Throwable {
        char c;
        // Called after "<!--"; n counts the consecutive '-' still needed and resets to 2 on any
        // other character, and "--" must then be followed by '>'.
        for (int n = 2; n > 0; ) {
            if ((c = readChar()) != '-') {
                n = 2;
            } else {
                n--;
            }
        }
        if ((c = readChar()) != '>') {
            throw syntaxError();
        }        
    }
    
    /**
     * token tracks open '[' brackets and n open '<' with n starting at 1 for the '<' already read;
     * inside brackets '<' and '>' are not counted, and quoted text is skipped.
     */
    private void skipDeclaration(int token) throws Throwable {
        char c, p = 0; 
        
        if (token == 0) {
            // First token after "<!"
            if ((c = readChar()) == '[') {
                token++;
            } else if (c == '-') {
                if ((c = readChar()) == '[') {
                    token++;
                } else if (c == ']') {
                    token--;
                } else if (c == '-') {
                    skipComment();
                    return;
                }
            }
        }
        
        for (int n = 1; n > 0; ) {
            c = readChar();
            
            // p holds the opening quote while inside a quoted string; characters up to the
            // matching quote are ignored.
            if (p == 0) {                
                if (c == '"' || c == '\'') {                    
                    p = c;
                } else if (token <= 0) {
                    if (c == '<') {
                        ++n;
                    } else if (c == '>') {
                        --n;
                    }
                }       
                if (c == '[' ) {
                    ++token;
                } else if (c == ']') {
                    --token;
                }
            } else if (c == p) {
                p = 0;
            }
        }
    }

    /**
     * Only the root's value matters, since the root's readChar applies it to every byte of the
     * stream.
     */
    public boolean swap=false;
    
    public FontUtil(boolean swapNibbles) {
    	// The root gets its own entity table, trims text, registers its entity entries and folds
    	// attribute names to upper case.
    	this(new Hashtable(), true, true, true);
    	swap=swapNibbles;
    }
    private FontUtil(Hashtable entities, boolean trimText, boolean addEntities, boolean ignoreCase){
    	this.trimText = trimText;
        this.ignoreCase = ignoreCase;
        this.tag = null;
        this.text = "";
        this.attributes = new Hashtable();
        this.children = new Vector();
        this.entities = entities;
        // Any String value already in the table is replaced by its char[] form, which parseEntity
        // expects.
        for (Enumeration e = this.entities.keys(); e.hasMoreElements();) {
        	Object key=e.nextElement();
        	Object value=this.entities.get(key);
        	if (value instanceof String) {
        		char[] chars=((String)value).toCharArray();
        		this.entities.put(key, chars);
        	}
        }
        if (addEntities) {
	        this.entities.put("", new char[]{});
	        this.entities.put("quot", new char[]{});
	        this.entities.put("apos", new char[]{});
	        this.entities.put("", new char[]{});
	        this.entities.put("", new char[]{});
        }
    }

    /**
     * All four error factories return a bare Throwable without a message, so the error kinds
     * cannot be told apart once thrown.
     */
    private static Throwable eofError() {
        return new Throwable();
    }

    private static Throwable entityError() {
        return new Throwable();
    }

    private static Throwable syntaxError() {
        return new Throwable();
    }

    private static Throwable attributeError() {
        return new Throwable();
    }

    /**
     * Returns the first character that is not space, newline, carriage return or tab; that
     * character is consumed, so callers push it back when needed.
     */
    private char skipWhitespace() throws Throwable {
    	while (true) {
        char c = readChar();
        switch (c) {
        case ' ': case '\n': case '\r': case '\t': continue;
        }
        return c;
    	}
    }

    private char readWhitespace(StringBuffer b) throws Throwable {
        while (true) {
        char c = readChar();
        switch (c) {
        // Space, tab and newline are appended and fall through to continue; a carriage return is
        // skipped without being kept.
        case ' ': case '\t': case '\n': b.append(c); 
        case '\r':
        continue;
        }
        return c;
    }
    }

   	/**
   	 * @return the number of child elements
   	 */
   	public final int childCount() { return children.size(); }
   	/**
   	 * @return the child elements
   	 */
   	public final Enumeration children() { return children.elements(); }
   	
   	/**
	 * @param name2 the name of the child element
	 * @return the first child element with this name or <code>null</code>
	 */
	public final FontUtil findChild(String name2) {
        // Returns the first child whose tag equals name2 exactly; tags are not case-folded, unlike
        // attribute names.
        for (int i = 0; i < children.size(); i++) {
        	FontUtil element = (FontUtil)children.elementAt(i);
            if (element.tag.equals(name2)) {
                return element;
            }
        }
        return null;
    }


   	/**
	 * @param name the attribute name
	 * @param trueValue the value meaning <code>true</code>
	 * @param falseValue the value meaning <code>false</code>
	 * @param defaultValue returned when the attribute does not exist
	 * @throws Throwable when the value is neither of the two
	 */
	public final boolean boolAttr(String name, String trueValue, String falseValue, boolean defaultValue) throws Throwable {
		// The name is folded like putAttribute, but the value is compared with trueValue and
		// falseValue case-sensitively; any third value throws.
		name = ignoreCase ? name.toUpperCase() : name;
        Object v = attributes.get(name);
        if (v==null) return defaultValue;
        if (v.equals(trueValue)) return true;
        if (v.equals(falseValue)) return false;
        throw attributeError();
    }

    /**
     * @return the integer value of the attribute or <code>def</code>
     */
    private int getIntAttribute(String o,int def) throws Throwable {
        o = (ignoreCase ? o.toUpperCase() : o);
        String av = (String)attributes.get(o);
        // A missing attribute returns def; a value Integer.parseInt rejects, such as "12px",
        // throws.
        if (av==null) return  def;
        try { 
			return Integer.parseInt(av); 
		} 
        catch (NumberFormatException e){
        	throw attributeError();
        }
        
    }

    /**
     * @return the value of the specified attribute or <code>def</code>
     */
    private String getStringAttribute(String o,String def) {
    	 return (String)getAttribute(o, def);
    }
    
    /**
     * Glyph sprites, advance widths and heights per font, all indexed by font index and replaced
     * together by initFonts.
     */
    public static Sprite[][] fonts;
    public static int[] fontWidths, fontHeights;
    
    /**
     * @param maps the font tile maps
     */
    public static void initFonts(TileMap[] maps) {
        // Font index i always refers to maps[i] in all three arrays.
        int len = maps.length;
        fonts = new Sprite[len][];
        fontWidths = new int[len];
        fontHeights = new int[len];
        
        for (int i = 0; i < len; i++) {
            TileMap map = maps[i];
            map.draw(Graphics.LEFT, Graphics.TOP);
            fonts[i] = map.tiles;
            fontWidths[i] = map.width;
            fontHeights[i] = map.height;
        }
    }
    
    /**
     * @param i font index
     * @return the font height
     */
    public static int getFontHeight(int i) {
        return fontHeights[i];
    }
    
    /**
     * @param i font index
     * @return the character advance of the font
     */
    public static int getFontAdvance(int i) {
        return fontWidths[i];
    }

    private static void drawChar(Graphics g, char c, int fontindex, int x, int y, int clipy) {
        // Glyphs cover characters 33 ('!') through 96 ('`') in order, so 'A' (65) uses sprite 32;
        // a space or anything outside that range draws nothing, though drawString still advances
        // x.
        int i = (int)c - 33;
        if (i < 0 || i >= 64) {
            return;
        }
        Sprite s = fonts[fontindex][i];
        int sy = s.offsetY;
        // clipy is a vertical cut measured against the glyph's offsetY: negative keeps rows above
        // -clipy, zero draws everything, positive keeps rows from clipy down.
        if (clipy < 0) {
            int ty = -clipy;
            // With offsetY 2 and height 8, clipy -5 gives ty 5, so a region from row 0 with height
            // 3 is drawn; clipy -12 draws the whole glyph.
            if (ty > sy + s.height) {
                s.draw(g, x, y);
                return;
            }
            if (ty > sy) {
                s.drawRegion(g, x, y, 0, 0, s.width, ty - sy);
            }
        } else if (clipy == 0 || clipy <= sy) {
            s.draw(g, x, y);
        } else if (clipy >= sy && clipy < sy + s.height) {
            int ty = Math.max(clipy - sy, 0);
            s.drawRegion(g, x, y, 0, ty, s.width, s.height - ty);
        }
    }
    
    /**
     * @param g
     * @param s
     * @param fontindex
     * @param x
     * @param y
     * @param align
     * @param clipy
     */
    public static void drawString(Graphics g, String s, int fontindex, int x, int y, 
            int align, int clipy) {
        // align 0 starts at x, 1 centres on x, 2 ends at x: 5 characters of advance 8 with align 1
        // give len 20, so the first glyph sits at x - 20. Every character advances by the same
        // fixed width.
        int len = s.length() * fontWidths[fontindex] * align / 2;
        for (int i = 0; i < s.length(); i++) {
            drawChar(g, s.charAt(i), fontindex, x + i * fontWidths[fontindex] - len,
                        y, clipy);
        }
    }
    
    /**
     * @param g
     * @param s
     * @param fontindex
     * @param x
     * @param y
     * @param align
     */
    public static void drawStringPlain(Graphics g, String s, int fontindex, int x, int y, 
            int align) {
        // clipy 0 draws every glyph uncut.
        drawString(g, s, fontindex, x, y, align, 0);
    }

    private static int divFixed(int a, int b) {
        // 16.16 fixed-point division with a 64-bit intermediate: divFixed(1 << 16, 2 << 16) is
        // 0x8000, i.e. 0.5; b of 0 throws ArithmeticException.
        return (int)(((long)a << 32) / b >> 16);
    }

    private static int mulFixed(int a, int b) {
        // 16.16 fixed-point product, e.g. mulFixed(2 << 16, 3 << 16) is 6 << 16.
        return (int)((long)a * b >> 16);
    }

    /**
     * @param src
     * @param w
     * @param h
     * @param nw
     * @param nh
     * @param bilinear
     * @return the scaled pixels or <code>null</code> on failure
     */
    public static int[] scaleImage(int[] src, int w, int h, int nw, int nh, boolean bilinear)
    {
        // Any failure, such as an OutOfMemoryError for nw * nh pixels or an index error from a
        // short src, prints the trace and returns null.
        try {
            int[] dest = new int[nw * nh];

            int pos = 0;
            if (bilinear) { // bilinear filtering
                int red, green, blue;
                // xMax and yMax are the last source column and row and x2Max and y2Max the
                // destination size, all in 16.16, so x runs from 0 toward w - 1 across a row.
                int xMax = (w << 16) - (1 << 16);
                int x2Max = (nw << 16);
                int yMax = (h << 16) - (1 << 16);
                int y2Max = (nh << 16);
                
                for (int y2 = 0; y2 < nh; ++y2) {
                    for(int x2 = 0; x2 < nw; ++x2) {
                        // With w 4 and nw 8, x2 3 maps to 3 * 3 / 8 = 1.125 in 16.16: integer part
                        // 1, fraction 0x2000 after the mask below.
                        int x = divFixed(mulFixed(x2 << 16, xMax), x2Max);
                        int y = divFixed(mulFixed(y2 << 16, yMax), y2Max);
    
                        // Index of the top-left pixel of the 2x2 neighbourhood: row (y2 * (h - 1))
                        // / nh times w plus column (x2 * (w - 1)) / nw, using integer division.
                        int xSrc = (x2 * (w - 1)) / nw + (y2 * (h - 1)) / nh * w;
                        x &= 0xffff;
                        y &= 0xffff;
                        // The four weights are products of the fractional distances and sum to
                        // about 1 << 16; weightA belongs to the top-left pixel and weightD to the
                        // bottom-right.
                        int xi = (1 << 16) - x;
                        int yi = (1 << 16) - y;
                        int weightA = mulFixed(xi, yi);
                        int weightB = mulFixed(x, yi);
                        int weightC = mulFixed(xi, y);
                        int weightD = mulFixed(x, y);
                        int aPacked = src[xSrc];
                        int bPacked = src[(xSrc + 1)];
                        int cPacked = src[(xSrc + w)];
                        int dPacked = src[(xSrc + w + 1)];
    
                        // Each channel is moved up to bits 16-23 before weighting so the fraction
                        // keeps precision, then shifted back into place; alpha bits are not
                        // carried into the result.
                        red = ((mulFixed((aPacked & 0xff0000), weightA)
                                + mulFixed((bPacked & 0xff0000), weightB)
                                + mulFixed((cPacked & 0xff0000), weightC)
                                + mulFixed((dPacked & 0xff0000), weightD) >> 16) << 16);

                        green = ((mulFixed(((aPacked & 0xff00) << 8), weightA)
                                + mulFixed(((bPacked & 0xff00) << 8), weightB)
                                + mulFixed(((cPacked & 0xff00) << 8), weightC) 
                                + mulFixed(((dPacked & 0xff00) << 8), weightD) >> 16) << 8);
                        blue = mulFixed(((aPacked & 0xff) << 16), weightA)
                                + mulFixed(((bPacked & 0xff) << 16), weightB)
                                + mulFixed(((cPacked & 0xff) << 16), weightC) 
                                + mulFixed(((dPacked & 0xff) << 16), weightD) >> 16;

                        dest[pos++] = (red | green | blue);
                    }
                }
            } else {            
                for (int y2 = 0; y2 < nh; ++y2) {
                    for(int x2 = 0; x2 < nw; ++x2) {                        
                        // Nearest neighbour: the same integer source index as above, without
                        // blending.
                        dest[pos++] = src[(x2 * (w - 1)) / nw + (y2 * (h - 1)) / nh * w];
                    }
                }   
            }
            return dest;
        }
        catch (Throwable e) {
        	e.printStackTrace();
        	return null;
        }
    }



}
