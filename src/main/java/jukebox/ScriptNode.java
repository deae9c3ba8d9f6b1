package jukebox;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ScriptNode
{
    public static ScriptNode[] entries[];
    protected static int globals[];
    public static int lineWidths[];
    public static int textSize[];
    
    protected static short order[];
    protected static short orderCount;
    protected static int globalCounter;
    protected static ScriptNode timedNodes[];
    protected static int timedCount;
    protected static ScriptNode current;
    protected int type;
    protected short links[];
    protected int data[];
    protected boolean flags[];
    protected int state[];
    protected Object values[];

    /* Font currently selected for text operations */
    static ScriptNode currentNode;
    static ResourceCache.FontData font;
    static int spacing;
    static int lineGap;
    static int lineHeight;
    
    /* Normal constructor */
    private ScriptNode(int type)
    {
        this.type = type;
    }
    
    /* Check if an entry of specified type and number exists */
    private static boolean isEmptyAt(int type, int idx)
    {
        try{
            if(entries[type][idx] == null) return true;
        }catch(Throwable t){
            return true;
        }
        return false;
    }
    
    /* Sets current entry (do not use if receiving nulls) */
    private static boolean selectAt(int type, int num)
    {
        try{
            current = entries[type][num];
            return true;
        }catch(Throwable t){
            return false;
        }
    }
    
    /* Load parameters, create arrays and allocate fonts, images */
    public static void load(DataInputStream reader)
    {
        globalCounter = 0;
        timedCount = 0;
        /* Create type list */
        entries = new ScriptNode[7][];

        try{
            for(int type=0; type<entries.length; type++){
                /* Get type ID from file, construct entry list */
                byte typeID = reader.readByte();
                // The type ID comes from the stream, not the loop counter, so the seven lists may
                // arrive in any order. An ID outside 0..6 throws, and the catch below abandons the
                // rest of loading.
                entries[typeID] = new ScriptNode[(int)reader.readShort()];
                
                /* Construct entries and load parameters */
                for(int entry=0; entry<entries[typeID].length; entry++){
                    entries[typeID][entry] = new ScriptNode(typeID);
                    entries[typeID][entry].readData(reader);
                }
            }

            /* Resolve entries */
            for(int type=0; type<entries.length; type++){
                for(int entry=0; entry<entries[type].length; entry++){
                    // Resolution runs only after every type is read, because a node may refer to
                    // an entry of a later type. A failed node becomes null, so every lookup
                    // through entries must tolerate null slots.
                    if(!entries[type][entry].resolve()){
                        entries[type][entry] = null;
                    }
                }
            }
        }catch(Throwable t){}
        
        /* Init global variables */
        if(globals == null) globals = new int[globalCounter];
    }
    
    /* Free parameter dependencies and arrays */
    public static void unload()
    {
        entries = null;
        timedNodes = null;
        current = null;
        currentNode = null;
        font = null;
    }
    
    /* Reset all runtime data */
    public static void reset()
    {
        clearTimers();
        orderCount = 0;
        computeActive((int[][])null);
    }
    
    /* Update runtime data */
    public static void update(int delta)
    {
        advanceTimers(delta);
        tickTimers(delta);
        rebuildOrder();
    }
    
    /* Read param data from file */
    private void readData(DataInputStream reader)
    {
        try{
            /* First byte tells whether dependency links follow */
            byte depCount = reader.readByte();
            data = new int[(int)reader.readByte()];
            /* Read param array */
            for(int s=0; s<data.length; s++){
                data[s] = reader.readInt();
            }
            
            /* For each dependency... */
            if(depCount != 0){
                // A non-zero first byte means data[0] is the dependency count. Example: depCount 1
                // with data[0] = 3 reads three shorts as node numbers.
                links = new short[data[0]];
                /* ...get node num */
                for(int s=0; s<links.length; s++){
                    links[s] = reader.readShort();
                }
            }
            
            switch(type){
                case 0:
                /* Font, or generated spritesheet (1) */
                if(data[0] == 1){
                    values = new Object[2];
                    /* If spritesheet has a label (string) */
                    if(data[1] != -1){
                        values[1] = (String)ResourceCache.get(5, data[1]);
                    }
                }
                else{
                    values = new Object[data[5]];
                    /* Get loaded font binary */
                    ResourceCache.FontData fontData = (ResourceCache.FontData)ResourceCache.get(3, data[2]);
                    /* Generate main image */
                    values[0] = ImageUtil.createImageWithPalette(fontData.data, 0, fontData.data.length, null);
                    
                    /* Generate recolored images */
                    int pal[] = new int[data[6]];
                    // The palette table starts after the data[6] value slots that follow index 6.
                    // Each recolored image then consumes data[6] entries in order, so data must
                    // hold 7 + data[6] + (values.length - 1) * data[6] ints.
                    int offset = 6 + data[6] + 1;
                    for(int s=1; s<values.length; s++){
                        for(int t=0; t<pal.length; t++) pal[t] = data[offset++];
                        values[s] = ImageUtil.createImageWithPalette(fontData.data, 0, fontData.data.length, pal);
                    }
                }
                break;
                
                case 1:
                switch(data[0]){
                    case 3:
                    /* Timer: register in list of timed nodes */
                    if(timedNodes == null) timedNodes = new ScriptNode[entries[type].length];
                    timedNodes[timedCount++] = this;
                    /* Allocate runtime storage */
                    state = new int[1];
                    break;
                
                    case 4:
                    /* Compare function bound to global */
                    /* Set last param to counter value, increment */
                    data[1] = globalCounter++;
                }
                break;
                
                case 2:
                /* Timer */
                /* Multiply to preserve precision */
                data[7] *= 256;
                data[8] *= 256;
                data[13] *= 256;
                data[14] *= 256;
                /* Allocate runtime storage */
                state = new int[15];
                /* Keep initial value */
                state[6] = data[7];
                // The initial direction comes from the starting position, or from the start speed
                // when the position is zero. Example: data[7] = 0 and data[8] = -5 give a
                // direction of -1.
                if(state[6] == 0){
                    state[4] = ImageUtil.sign(data[8]);
                }
                else{
                    state[4] = ImageUtil.sign(data[7]);
                }
                /* Keep initial value */
                state[11] = data[13];
                if(state[11] == 0){
                    state[9] = ImageUtil.sign(data[14]);
                }
                else{
                    state[9] = ImageUtil.sign(data[13]);
                }
                break;
                
                case 3:
                // Dependency nodes carry links instead of text, so no string is read for them.
                if(depCount != 0) break;
                /* String */
                values = new Object[1];
                byte data[] = new byte[(int)reader.readShort()];
                reader.readFully(data);
                values[0] = new String(data);
                break;
                
                case 4:
                flags = new boolean[2];
                // flags is allocated before this return so that computeActive and evaluateNode can
                // use it on every type-4 node, dependent or not.
                if(depCount != 0) return;
                /* Compare function bound to string */
                values = new Object[1];
                // This assigns to the byte[] local declared in case 3, not to the int field data.
                // The node's int params stay intact.
                data = new byte[(int)reader.readShort()];
                reader.readFully(data);
                values[0] = new String(data);
            }
        }catch(Throwable t){}
    }

    /* Check dependencies: if these are not found, free this entry */
    private boolean resolve()
    {
        switch(type){
            case 0:
            /* Generated spritesheet */
            if(data[0] == 1){
                Sprite result = getSprite(data[2]);
                values[0] = result;
                
                /* If dependencies were not found*/
                if(result == null) return false;
                /* If spritesheet has a label */
                if(values[1] != null){
                    result.charset = (String)values[1];
                    result.useCharset = true;
                }
                /* Try to init all frames now */
                for(int f=0; f < result.pageCount; f++){
                    // Frames are initialised here at load time, before any drawing.
                    result.renderPage(f, 0, -1, -1);
                }
            }
            break;

            case 4:
            /* Referenced interaction must exist */
            if(isEmptyAt(1, data[0])) return false;
        }

        return true;
    }
    
    /* Set current entry: fonts */
    private static boolean select(int global)
    {
        // This throws when global is out of range. drawText checks isEmptyAt first for that
        // reason.
        currentNode = entries[0][global];
        /* If font does not exist */
        if(currentNode == null) return false;

        /* If generated spritesheet */
        if(currentNode.data[0] == 1){
            /* If not found */
            if(currentNode.values[0] == null) return false;
            else return true;
        }

        /* Normal font */
        font = (ResourceCache.FontData)ResourceCache.get(3, currentNode.data[2]);
        if(font == null) return false;
        spacing = currentNode.data[3];
        lineGap = currentNode.data[4];
        lineHeight = font.lineHeight;
        return true;
    }

    /* Returns size of string in pixels depending on style: fonts */
    protected static int measureText(int global, String s, int offset, int length)
    {
        /* If generated spritesheet */
        if(currentNode.data[0] == 1){
            Sprite result = (Sprite)currentNode.values[0];
            result.measureText(ImageUtil.toUtf8Bytes(s));
            return Sprite.maxLineWidth;
        }

        /* Normal font */
        if(textSize == null){
            textSize = new int[2];
        }
        if(lineWidths == null){
            lineWidths = new int[32];
        }

        /* If font does not exist, return error */
        if(!select(global)) return -1;

        int line = 0, max = 0;
        lineWidths[line] = 0;

        /* For each char in substring */
        char[] temp = s.toCharArray();
        // Example: with spacing 1 and glyph widths 4 and 5, "ab" gives (4+1)+(5+1)-1 = 10. The
        // trailing spacing is removed at the end of each line.
        for(int c=offset; c<offset+length; c++){
            int char_ = (int)temp[c];
            int[] charData = font.glyphs[char_];

            /* Special chars */
            if(char_ == '|' && line < 31){
                lineWidths[line] -= spacing;
                if(lineWidths[line] > max){
                    max = lineWidths[line];
                }

                lineWidths[++line] = 0;
                continue;
            }
            else if(char_ == 0 || char_ == 1) continue;
            else if(char_ == ' '){
                // The spacing is subtracted before the glyph adds it back, so a space adds only
                // its own width.
                lineWidths[line] -= spacing;
            }

            /* If char exists in font map */
            if(charData != null){
                lineWidths[line] += (charData[2] + spacing);
            }
        }
        lineWidths[line] -= spacing;
        if(lineWidths[line] > max){ max = lineWidths[line]; }
        textSize[0] = max;
        // Example: 3 lines with lineHeight 10 and lineGap 2 give 3*10 + 2*2 = 34.
        textSize[1] = (line + 1) * lineHeight + line*lineGap;
        /* Return width of widest line */
        return max;
    }

    /* Draws text wrapped to the given width */
    static void drawWrapped( Graphics g, int global, int state, String str, int offset, int length, int x, int y, int wrap, int anchor)
    {
        /* If font does not exist, abort */
        if(!select(global)) return;

        /* If spritesheet */
        if(currentNode.data[0] == 1){
            Sprite sprite = (Sprite)currentNode.values[0];
            sprite.setPage(state);

            Sprite.setGraphics(g);
            byte bytes[] = ImageUtil.toUtf8Bytes(str);
            sprite.drawLines(bytes, sprite.wrapText(bytes, wrap), x, y, 0, 255, anchor);
            return;
        }

        /* If string empty, abort */
        if(length == 0) return;

        /* Temporary string for rendering */
        char[] buffer = new char[length*2];

        /* If font was not used before */
        if(lineWidths == null){
            lineWidths = new int[32];
        }

        int end, start, last, curWidth;
        end = 0;
        start = last = offset;
        curWidth = 0;
        lineWidths[0] = 0;
        /* For each char in substring */
        char[] temp = str.toCharArray();
        int c;
        for(c=offset; c<offset+length; c++){
            int char_ = (int)temp[c];
            int charData[] = font.glyphs[char_];

            /* If new line mark, reset width to zero */
            if(char_ == '|'){
                last = c;
                lineWidths[0] = 0;
                curWidth = 0;
                continue;
            }
            /* If invalid, skip */
            else if(char_ == 1 || char_ == 0 || charData == null){
                continue;
            }
            /* If space, update last known break position */
            else if(char_ == ' '){
                last = c;
                lineWidths[0] -= spacing;
                curWidth = 0;
            }
            else{
                curWidth += (charData[2] + spacing);
            }

            /* If line too wide and break is possible */
            if(lineWidths[0] + charData[2] > wrap & last > start){
                System.arraycopy(temp, start, buffer, end, last-start);
                end += (last - start);
                /* Move start after space, add new line mark */
                buffer[end++] = '|';
                // The break skips the space itself. The new line starts with the partial word
                // already measured in curWidth.
                start = ++last;
                /* Width of the word moved to the new line */
                lineWidths[0] = curWidth - (charData[2] + spacing);
            }

            lineWidths[0] += (charData[2] + spacing);
        }
        /* Copy tail */
        if(c > start){
            System.arraycopy(temp, start, buffer, end, c - start);
            end += (c - start);
        }
        /* Null terminator for correct font rendering */
        buffer[end++] = (char)0;

        drawText(g, global, state, new String(buffer), 0, end, x, y, anchor);
    }

    /* Draws text with the given font and anchor */
    public static void drawText(Graphics g, int global, int state, String s, int offset, int length, int x, int y, int anchor)
    {
        /* If nonexistent or empty string, do not draw */
        if(isEmptyAt(0, global) || s.length() <= 0) return;

        /* If font was not loaded, abort */
        if(!select(global)) return;

        /* If spritesheet */
        if(currentNode.data[0] == 1){
            Sprite sprite = (Sprite)currentNode.values[0];
            sprite.setPage(state);
            sprite.drawText(g, ImageUtil.toUtf8Bytes(s), x, y, anchor);
            return;
        }

        // state selects a recolored image. Index 0 is the original palette, and indexes up to
        // data[5]-1 hold the recolored versions.
        Image image = (Image)currentNode.values[state];
        /* If image for this state is missing */
        if(image == null) return;

        /* Keep old clip */
        int[] clip = new int[]{
            g.getClipX(),
            g.getClipY(),
            g.getClipWidth(),
            g.getClipHeight(),
        };

        try{
            /* Calculate full string size in pixels */
            measureText(global, s, offset, length);

            /* Adjust for vertical anchor */
            if((anchor & Graphics.BOTTOM) != 0){
                // Widths come from measureText, so both functions must treat '|', spaces and
                // spacing the same way.
                y -= textSize[1];
            }
            else if((anchor & Graphics.VCENTER) != 0){
                y -= textSize[1] >> 1;
            }
            int xOriginal = x;

            /* End of each line: keep offset to recalculate later */
            int line = 0;
            /* Start of each line: adjust depending on alignment */
            boolean lineStart = true;
            /* For each char in substring */
            char[] temp = s.toCharArray();
            for(int c=offset; c<offset+length; c++){
                int char_ = (int)temp[c];
                int charData[] = font.glyphs[char_];

                /* If it's new line... */
                if(lineStart){
                    x = xOriginal;

                    /* Anchor right */
                    if((anchor & Graphics.RIGHT) != 0){
                        x -= lineWidths[line];
                    }
                    /* Anchor center */
                    else if((anchor & Graphics.HCENTER) != 0){
                        x -= lineWidths[line] >> 1;
                    }
                    /* Left side is default */

                    /* Only runs once */
                    lineStart = false;
                }

                /* Special chars */
                if(char_ == '|' && line < 31){
                    // The '|' check here must match measureText's line < 31 rule, or the line
                    // offsets drift out of step with lineWidths.
                    y += (lineHeight + lineGap);
                    line++;
                    lineStart = true;
                    continue;
                }
                else if(char_ == ' '){
                    x -= spacing;
                }

                /* Characters 130 and 131 are drawn 2 pixels lower */
                if(char_ == 130 || char_ == 131){
                    y += 2;
                }

                /* If char exists in font map */
                if(charData != null){
                    int clipX, clipY, clipSizeX, clipSizeY;
                    clipX = g.getClipX();
                    clipY = g.getClipY();
                    clipSizeX = g.getClipWidth();
                    clipSizeY = g.getClipHeight();
                    /* Only draw if completely inside the clip */
                    if(clipX <= x & clipY <= y &
                    clipX + clipSizeX >= x + charData[2] &
                    clipY + clipSizeY >= y + lineHeight){
                        try{
                            g.drawRegion(image, charData[0], charData[1],
                            charData[2], lineHeight,
                            0, x, y, 0);
                        }catch(Throwable t){}
                    }

                    x += (charData[2] + spacing);
                }

                /* Restore vertical position */
                if(char_ == 130 || char_ == 131){
                    y -= 2;
                }
            }

        }catch(Exception e){}
        
        /* Restore clip */
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /* Returns isEnabled state of specified interaction */
    private static boolean isEnabled(int interaction)
    {
        /* Possible interaction missing just in case */
        if(!selectAt(1, interaction)) return false;

        switch(current.data[0]){
            /* Default is true */
            default: return true;

            case 6:
            return false;
        }
    }
    
    /* Perform comparison between specified interaction data and value */
    private static boolean evaluate(int interaction, int operator, String value)
    {
        /* Possible interaction missing just in case */
        if(!selectAt(1, interaction)) return false;

        switch(current.data[0]){
            case 1:
            /* Compare variable with value */
            /* Read saved byte (a number), compare with operator. */
            if(compareInt(readValue(current), operator, value)){
                return true;
            }
            break;
            
            case 2:
            switch(current.data[1]){
                case 0:
                return compareBool(PlayerCanvas.transitioning, operator, value);
                
                case 1:
                return compareBool(PlayerCanvas.soundEnabled, operator, value);

                case 2:
                return compareBool(ViewNode.progressDone, operator, value);

                case 3:
                return compareBool(PlayerCanvas.dirty, operator, value);
            }
            break;
            
            case 3:
            /* Relative timer */
            if(compareInt(current.state[0], operator, value)){
                return true;
            }
            break;

            case 5:
            {
                long k = 0;
                /* Key mask */
                long key = KeyCodes.keyBits[current.data[1]];
                /* operator 0 reads held keys, others repeated keys */
                k = (operator == 0) ? PlayerCanvas.heldKeys : PlayerCanvas.repeatedKeys;

                /* If key is pressed, remove it from active keys */
                final boolean r = (k & key) != 0;
                if(r){
                    // A matched key is consumed, so in one pass only the first node testing that
                    // key sees it.
                    PlayerCanvas.clearKeys(key);
                }
                
                return r;
            }

            case 6:
            /* Check for pointer */
            if(PlayerCanvas.hasPointerAt(operator)){
                if(PlayerCanvas.currentControl.contains(PlayerCanvas.pointerX(), PlayerCanvas.pointerY())){
                    PlayerCanvas.discardPointer();
                    return true;
                }
            }
            break;
        }
        return false;
    }
    
    /* Compare bool to string */
    private static boolean compareBool(boolean a, int operator, String b)
    {
        // Any string other than "true" (in any case) counts as false. Only operators 2 and 3 can
        // ever match.
        final boolean bLogic = (b.toLowerCase().compareTo("true") == 0) ? true : false;
        if(operator == 2){
            if(a == bLogic) return true;
        }
        else if(operator == 3){
            if(a != bLogic) return true;
        }
        return false;
    }

    /* Compare integer to string */
    private static boolean compareInt(int a, int operator, String b)
    {
        /* Convert string to integer */
        final int bValue = ImageUtil.parseIntOrZero(b);
        /* Compare numbers */
        switch(operator){
            /* Smaller than */
            case 0:
            if(a < bValue) return true;
            break;

            /* Smaller than or equal */
            case 1:
            if(a <= bValue) return true;
            break;

            /* Equal */
            case 2:
            if(a == bValue) return true;
            break;

            /* Non equal */
            case 3:
            if(a != bValue) return true;
            break;

            /* Bigger than or equal */
            case 4:
            if(a >= bValue) return true;
            break;

            /* Bigger than */
            case 5:
            if(a > bValue) return true;
            break;
        }

        return false;
    }
    
    /* Read comparison result from interaction */
    public static int getValue(int interaction)
    {
        if(selectAt(1, interaction)) return readValue(current);
        else return 0;
    }
    
    /* Helper function: read comparison result from a specified node */
    private static int readValue(ScriptNode node)
    {
        if(node == null) return 0;
        
        switch((int)node.data[0]){
            case 1:
            /* Saved byte */
            return (int)PlayerCanvas.getSavedByte((int)node.data[1]);

            case 4:
            /* Global variable */
            return globals[(int)node.data[1]];
        }
        return 0;
    }
    
    /* Write comparison result to current interaction */
    public static void setValue(int interaction, int value)
    {
        if(!selectAt(1, interaction)) return;
        
        switch((int)current.data[0]){
            case 4:
            /* Global variable */
            globals[(int)current.data[1]] = value;
            return;
        }
    }
    
    /* Read var to string */
    public static String getString(int interaction)
    {
        /* Errors are not harmful, but may terminate execution */
        try{
            if(!selectAt(1, interaction)) return "?";

            int out;
            switch((int)current.data[0]){
                /* Attributes */
                case 0:
                return ((MIDlet)cMIDlet.instance).getAppProperty(ManifestKeys.manifestKeys[(int)current.data[1]]);

                /* Saved byte */
                case 1:
                out = (int)PlayerCanvas.getSavedByte((int)current.data[1]);
                return "" + out;
                
                /* Global variable */
                case 4:
                return "" + globals[(int)current.data[1]];
            }
        }catch(Throwable t){}
        
        return "?";
    }
    
    /* Timer functions */
    private static void clearTimers()
    {
        /* Return if no timers exist */
        if(timedNodes == null) return;
        /* Clear all time states */
        for(int t=0; t<timedCount; t++){
            timedNodes[t].state[0] = 0;
        }
    }

    private static void tickTimers(int delta)
    {
        /* Return if no timers exist */
        if(timedNodes == null) return;
        /* Advance all time states */
        for(int t=0; t<timedCount; t++){
            timedNodes[t].state[0] += delta;
        }
    }
    
    /* Reset timer state */
    public static void resetTimer(int timer, int loopCount)
    {
        /* Reset specified timer */
        if(!selectAt(2, timer)) return;

        /* If looping is enabled, reset loop state */
        if(current.data[0] != 0){
            /* Reset runtime storage */
            current.state[1] = 0;
            current.state[2] = loopCount;
            current.state[0] = 0;
        }
        /* If it's in Blink mode */
        if(current.data[2] != 0){
            /* Reset phase */
            current.state[3] = 0;
        }
    }
    
    public static int getFrame(int timer)
    {
        try{
            // Out-of-range or null timers read as frame 0, without an exception.
            return entries[2][timer].state[1];
        }catch(Throwable t){
            return 0;
        }
    }
    
    /* Move graphics context by the animated offset of the timer */
    public static void applyTranslate(Graphics g, int num, boolean add)
    {
        if(!selectAt(2, num)) return;
        
        int dx = current.state[8];
        int dy = current.state[13];
        if(!add){
            dx = -dx; dy = -dy;
        }
        g.translate(dx, dy);
    }
    
    /* Return if rendering of specified timer is enabled depending on Blink mode */
    public static boolean isPhaseOn(int timer)
    {
        // Timers that are missing or have blink disabled always render.
        if(!selectAt(2, timer) || current.data[2] == 0){ return true; }
        if(current.state[14] != 0){ return true; }
        else{ return false; }
    }

    /* Advances all timer entries */
    private static void advanceTimers(int delta)
    {
        /* Read from timers */
        if(!selectAt(2, 0)) return;
    
        ScriptNode[] timers = entries[2]; 
        for(int p=0; p<timers.length; p++){
            int[] data = timers[p].data;
            int[] state = timers[p].state;

            /* If looping is enabled... */
            if(data[0] != 0){
                /* ...and number of loops is specified */
                if(state[2] > 0){
                    /* If end time has come... */
                    if(state[0] >= data[1]){
                        /* Increment loop counter */
                        state[1]++;
                        state[0] = 0;
                        /* If current loop is the last one... */
                        if(state[1] == state[2]){
                            /* Restart self */
                            state[0] = 0;
                        }
                        /* If loops were exceeded */
                        else if(state[1] > state[2]){
                            /* Clear loop counter */
                            state[1] = 0;
                            /* Restart self */
                            state[0] = 0;
                        }
                    }
                    /* Else, advance time */
                    else{
                        state[0] += delta;
                    }
                }
            }

            /* If Blink is enabled... */
            if(data[2] != 0){
                /* Advance Blink phase */
                state[3] += delta;
                /* If cycle is done... */
                if(state[3] >= data[3]){
                    /* Set Blink value to the rest of current delta */
                    state[3] = state[3] % data[3];
                    if(state[14] == 0) state[14] = 1;
                    else state[14] = 0;
                }
            }

            /* If Animation Unit X is enabled... */
            if(data[4] != 0){
                stepAnimation(data, 4, state, 4);
            }

            /* If Animation Unit Y is enabled... */
            if(data[10] != 0){
                stepAnimation(data, 10, state, 9);
            }
        }
    }

    /* Animation update */
    private static void stepAnimation(int[] data, int dataAt, int[] state, int stateAt)
    {
        /* Read animation parameters following dataAt */
        dataAt++; final int min = data[dataAt];
        dataAt++; final int max = data[dataAt];
        /* Skip over to next field */
        dataAt++; dataAt++;
        final int acceleration = data[dataAt];
        dataAt++;
        final int bounce = data[dataAt];

        /* State field indices */
        final int _dir = stateAt++;
        final int _pos = stateAt++;
        final int _vel = stateAt++;
        final int _done = stateAt++;
        final int _result = stateAt;

        /* Apply velocity */
        state[_pos] += state[_vel];
        if(acceleration != 0){
            /* Bounce variator: trajectory reading from zero will flip sign */
            int s = acceleration;
            if(bounce != 0 && state[_dir] < 0) s = -s;

            /* Apply trajectory acceleration */
            state[_vel] += s;
            /* Extra speed */
            state[_pos] += s / 2;
        }

        /* Get rounded result */
        state[_done] = 1;
        // min and max are compared against whole units after the /256, not against the fixed-point
        // position.
        state[_result] = state[_pos] / 256;

        /* Clamp min/max values to range */
        if(state[_result] < min){
            state[_result] = min;
        }
        else if(state[_result] > max){
            state[_result] = max;
        }
        /* Iterator continues */
        else{
            state[_done] = 0;
        }

        /* Check when min/max reached */
        if(state[_done] != 0){
            /* Flip sign */
            state[_dir] = -state[_dir];
            if(bounce == 0){
                /* Reverse velocity */
                state[_vel] = -state[_vel];
            }
        }
    }

    /* Call reaction corresponding to interaction */
    public static void applyNode(int reaction)
    {
        if(!selectAt(3, reaction)) return;
        
        /* If reaction has dependencies... */
        short[] dep;
        if((dep = current.links) != null){
            /* ...invoke them instead */
            for(int d=0; d<dep.length; d++){
                // Links are reaction numbers applied recursively. A reaction that links to itself
                // recurses without end.
                applyNode(dep[d]);
            }
            return;
        }
        
        /* data[0] is the command, data[1] its parameter */
        int cmd = (int)current.data[0], p = (int)current.data[1];
        if(cmd == 10){
            /* Load string */
            String arg = (String)current.values[0];
            /* Free number (parse valid strings only) */
            if(arg != null && arg.length() > 0){
                setValue(p, ImageUtil.parseIntOrZero(arg));
            }
        }
        else{
            /* Control search: run if control exists */
            if(PlayerCanvas.currentControl != null){
                if(cmd == 1){
                    // Only the first reaction with command 1 per cycle is kept, and later ones are
                    // ignored until pendingControl returns to -1.
                    if(PlayerCanvas.pendingControl == -1) PlayerCanvas.pendingControl = (short)reaction;
                    return;
                }
                else if(PlayerCanvas.currentControl.handleEvent(cmd, p)) return;
            }
            /* Handle general events */
            PlayerCanvas.instance.handleEvent(cmd, current.data);
        }
    }
    
    /* Binds all enabled interactions from given list */
    public static void computeActive(int[][] interactions)
    {
        ScriptNode[] nodes = entries[4];
        /* If no bindings remain, clear order and flags */
        if(orderCount == 0){
            order = null;
            /* Reset all flags */
            for(short n=0; n<nodes.length; n++){
                if(nodes[n] == null) continue;
                nodes[n].flags[0] = false;
                nodes[n].flags[1] = false;
            }
        }

        if(interactions == null) return;

        for(short i=0; i<interactions.length; i++){
            /* interactions[i][0] is the node index */
            final ScriptNode node = nodes[interactions[i][0]];
            boolean flags[] = node.flags;
            /* If interaction is enabled and was not bound before, bind */
            if(isEnabled(node.data[0]) && !flags[0]){
                flags[0] = true;
                orderCount++;
                
                /* Also bind dependencies */
                short[] dep;
                if((dep = node.links) != null){
                    for(short d=0; d<dep.length; d++){
                        // A dependency bound here counts toward orderCount but is not itself
                        // checked for being enabled.
                        flags = nodes[dep[d]].flags;
                        if(!flags[0]){
                            flags[0] = true;
                            orderCount++;
                        }
                    }
                }
            }
        }
    }
    
    /* Rebuilds the bound entry list and evaluates all bound entries */
    private static void rebuildOrder()
    {
        /* If no bindings can exist, return */
        if(isEmptyAt(4, 0)) return;

        ScriptNode[] nodes = entries[4];
        /* Construct node traversal order */
        if(order == null){
            /* First normal nodes, then dependencies */
            short n = 0;
            short dep = (short)(orderCount - 1);
            // orderCount must equal the number of flagged nodes. Otherwise the two cursors overlap
            // or leave slots at their default of 0.
            order = new short[orderCount];

            for(short t=0; t<nodes.length; t++){
                ScriptNode current;
                if((current = nodes[t]) != null && current.flags[0]){
                    /* Single entries from the start, combined ones from the end */
                    if(current.links == null){
                        // Simple nodes fill the array from the front and combined nodes fill it
                        // from the back. This lets the leaf results be cached before the combined
                        // nodes that read them.
                        order[n++] = t;
                    }
                    else{
                        order[dep--] = t;
                    }
                }
            }
        }

        /* Evaluate in order */
        for(short n=0; n<orderCount; n++){
            short node;
            evaluateNode(node = order[n], false);
        }
    }

    /* Evaluate specified interaction reaction entry and store the result */
    public static boolean evaluateNode(int num, boolean outputStored)
    {
        if(!selectAt(4, num)) return false;
        /* If out is already active in bindings cache... */
        if(outputStored && current.flags[0]){
            return current.flags[1];
        }

        /* Interactions involved with the entry, include subtypes */
        boolean result = false;
        ScriptNode r;
        /* If is single interaction... */
        if((r = current).links == null){
            /* Evaluate entry */
            result = evaluate(r.data[0], r.data[1], (String)r.values[0]);
        }
        /* Or multiple dependencies */
        else if(r.links.length > 0){
            // An empty links array keeps the result false, because this branch needs at least one
            // link.
            result = true;
            for(short p=0; p<r.links.length; p++){
                /* Proceed only if all results were true */
                result = result && evaluateNode(r.links[p], true);
            }
        }
        
        /* Cache result */
        r.flags[1] = result;
        return result;
    }
    
    public static int[] getData(int number)
    {
        try{
            return entries[5][number].data;
        }catch(Throwable t){
            /* Return null instead of crashing */
            return null;
        }
    }
    
    public static Sprite getSprite(int num)
    {
        if(!selectAt(6, num)) return null;
        return (Sprite)ResourceCache.get(4, current.data[0]);
    }
}
