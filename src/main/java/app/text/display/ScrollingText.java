/*
 * Scrolls a block of text upward through a clipped rectangle, moving it pixelsMove pixels each
 * time delay milliseconds pass, with an optional one-pixel shadow. drawScrolling is called every
 * frame and keeps the top row position and tick time in static fields. Once the last row has
 * passed above the area it sets visibility to HIDDEN, and later calls draw nothing until reset.
 * drawWrapped cuts the text into fixed-width rows, after wrapText inserts hyphens when wrapMode is
 * MODE_WRAP, and draws the shadow pass before the main colour.
 */
package app.text.display;

import javax.microedition.lcdui.Graphics;

public class ScrollingText
{   
    public static final byte
            MODE_PLAIN = 0x00,
            MODE_WRAP = 0x01;
    public static byte wrapMode = MODE_PLAIN;
    
    private static int
            shadowColor=0x000000,
            lastColor=0x000000;
    /**
     * Set by setShadowColor and cleared at the end of every drawScrolling call, so the shadow
     * lasts one frame unless setShadowColor is called again each frame.
     */
    private static boolean shadowEnabled = false;
    
    public static byte lineHeight = 20;
    
    public static final byte
            HIDDEN = 0x00,
            VISIBLE = 0x01;
    public static byte visibility = VISIBLE;
    
    /**
     * -1000 marks the start position as not yet set; drawScrolling replaces it with the bottom
     * edge of the area.
     */
    private static int scrollY = -1000; //current y position of the first line of text
    private static long lastTick = 0; //last tick when the text was moved


    /**
     * Needed before scrolling a new text, since position and visibility are static and HIDDEN
     * stops all drawing.
     */
    public static void reset()
    {
        scrollY = -1000;
        lastTick = 0;    
        visibility = VISIBLE;
    }
    
    //you must to call to drawScrolling method each tick to get animation 
    public static void setShadowColor(int color)
    {
        shadowEnabled = true;
        shadowColor = color;
    }
    
    /**
     * 
     * @param g Graphics
     * @param color the text color
     * @param text the text to draw
     * @param x the text x coordinate
     * @param y the text y coordinate
     * @param width the width of the visible area
     * @param height the height of the visible area
     * @param lineWidth the max characters in a line
     * @param delay milliseconds to wait for move the text
     * @param pixelsMove amount of pixels that the text will be moved when the "delay" time pass
     */
    public static void drawScrolling(Graphics g, int color, String text, int x, int y, int width, int height, int lineWidth, long delay, int pixelsMove)
    {
        if(visibility == HIDDEN)
        {
            return;
        }
        // The clip keeps rows outside the area from showing and stays set on g after the call
        // returns.
        g.setClip(x, y, width, height);    
        if(scrollY == -1000)
        {
            // Starting at y+height places the first row just below the area, so the text scrolls
            // in from the bottom.
            scrollY = y+height;
        }
        int rows = drawWrapped(g, color, text, x, scrollY, lineWidth);
        // The text is hidden once every row is above the top; with y 0 and 3 rows of 20 pixels,
        // that happens when scrollY drops below -60.
        if(scrollY < y-rows*lineHeight)
        {
            visibility = HIDDEN;    
            shadowEnabled = false;
            return;
        }
        if(lastTick==0)
        {
            lastTick = System.currentTimeMillis();
        }
        // The position moves at most once per call, so the speed also depends on how often
        // drawScrolling is called.
        if(System.currentTimeMillis()-lastTick>=delay)
        {            
            scrollY += -(pixelsMove);
            lastTick=0;
        }
        shadowEnabled = false;
        visibility = ScrollingText.VISIBLE;
    }
    
    /**
     * Returns the number of rows drawn. Text that fits one row is drawn here before either colour
     * is set, so it uses the colour already on g and gets no shadow.
     */
    public static int drawWrapped(Graphics g, int color, String text, int x, int y, int lineLength)
    {
        if(text == null) { text = ""; }
        String wrappedText = "";
        if (ScrollingText.wrapMode == MODE_WRAP)
        {
            wrappedText = wrapText(new String(text), lineLength);
        }
        else if (ScrollingText.wrapMode == MODE_PLAIN)
        {
            wrappedText = text;
        }    
        int textLength = wrappedText.length();
        if(textLength <= lineLength)
        {
            g.drawString(wrappedText, x, y, 0);
            return 1;
        }
        int rows = 0;
        int NoOfRows = (wrappedText.length()/lineLength);
        
        if( (wrappedText.length() % lineLength) != 0 )
        {
            NoOfRows++;
        }
        
        // The shadow is offset one pixel right and down and drawn first, so the main text covers
        // all but its edge.
        if(shadowEnabled)
        {
            g.setColor(shadowColor);
            for(int lineIndex=0; lineIndex<NoOfRows; lineIndex++)
            {
                int endIndex = (lineIndex*lineLength) + lineLength;
                
                if(endIndex>textLength)
                {
                    g.drawString(wrappedText.substring(lineIndex*lineLength, textLength), x+1, y+1+lineIndex*ScrollingText.lineHeight, 0);
                }
                else
                {
                    g.drawString(wrappedText.substring(lineIndex*lineLength, endIndex), x+1, y+1+lineIndex*ScrollingText.lineHeight, 0);
                }
            }
            rows = 0;
        }        
        
        g.setColor(color);
        for(int lineIndex=0; lineIndex<NoOfRows; lineIndex++)
        {
            int endIndex = (lineIndex*lineLength) + lineLength;
            if(endIndex>textLength)
            {
                g.drawString(wrappedText.substring(lineIndex*lineLength, textLength), x, y+lineIndex*ScrollingText.lineHeight, 0);
            }
            else
            {
                g.drawString(wrappedText.substring(lineIndex*lineLength, endIndex), x, y+lineIndex*ScrollingText.lineHeight, 0);
            }
            rows++;
        }
        return rows;
    }    
    
    /**
     * Cuts the text into rows like the paged drawer: a cut with a space or hyphen on either side
     * keeps the row, otherwise the row ends in "-" and its last character moves on, and the row
     * count is recomputed as the text grows. With lineLength 4, "ab cdefg" becomes "ab -cde-fg"
     * and after the cleanup "ab  cde-fg", giving rows "ab  ", "cde-" and "fg".
     */
    private static String wrapText(String text, int lineLength)
    {
        int NoOfRows;
        String wrappedText = "";
        String bufferString = "";
        String additionalSpace = "";
        int lineLengthIncreased = 1;
    
        if (text.length() % lineLength == 0){
            NoOfRows = text.length()/lineLength;
        }
        else{
            NoOfRows = text.length()/lineLength + 1;
        }
        for(int j=0; j<NoOfRows; j++)
        {
            if((j<NoOfRows-1) ){
    
                //aqui se fija si puede hacer un buen hyphennation o no
                String sample1 = text.substring( ((j+1)*lineLength)-1, (j+1)*lineLength);
                String sample2 = text.substring( ((j+1))*lineLength, ((j+1))*lineLength+1);
    
                if (sample1.equals(" ") || sample2.equals(" ") || sample1.equals("-") || sample2.equals("-")){
                    bufferString = text.substring( (j)*lineLength, ((j+1)*lineLength));
                    wrappedText += bufferString;
                    text = wrappedText + text.substring( ((j+1)*lineLength));
                }
                else{
                    bufferString = text.substring( (j)*lineLength, ((j+1)*lineLength-1)) + "-";
                    wrappedText += bufferString;
                    text = wrappedText + text.substring( ((j+1)*lineLength-1));
                }
                lineLengthIncreased--;
    
                int newNoOfRows = 0;
                if (text.length() % lineLength == 0){
                    newNoOfRows = text.length()/lineLength;
                }
                else{
                    newNoOfRows = text.length()/lineLength + 1;
                }
                if (newNoOfRows > NoOfRows){
                    NoOfRows = newNoOfRows;
                }
            }
            else{
                wrappedText += text.substring( (j)*lineLength);
            }
        }
    
        // Turning " -" into two spaces drops a hyphen that follows a space and keeps the length,
        // so the row cuts stay aligned.
        while(wrappedText.indexOf(" -")>-1){
            wrappedText = wrappedText.substring(0,wrappedText.indexOf(" -")+1)
            + " "
            + wrappedText.substring(wrappedText.indexOf(" -")+2);
        }
    
        return (wrappedText);
    }    
}
