/*
 * Reveals a string one character per delay interval, a page at a time, drawing the revealed part
 * each frame. drawPaged keeps its progress (page start, reveal index, tick time) in static fields,
 * so it must be called repeatedly with the same text and layout, and reset must run before a new
 * text. When lineWidth*rows characters of a page are shown, it either moves on by itself or waits
 * in STATE_WAITING until requestAdvance is called. drawWrapped cuts the visible part into
 * fixed-width rows, after wrapText inserts hyphens when wrapMode is MODE_WRAP.
 */
package app.text.display;

import javax.microedition.lcdui.Graphics;

public class PagedText
{
    public static final byte 
            STATE_FINISHED = 0x00,
            STATE_WAITING = 0x01,
            STATE_RUNNING = 0x02;
    //states
    public static byte state = STATE_RUNNING;
    
    public static final byte 
            MODE_PLAIN = 0x00,
            MODE_WRAP = 0x01;
    /**
     * Read by drawWrapped; any value other than the two modes leaves the text to draw empty.
     */
    public static byte wrapMode = MODE_PLAIN;
    
    public static byte lineHeight = 15;
    
    /**
     * pageStart is the index of the first character of the current page, and charIndex is one past
     * the last revealed character.
     */
    private static int 
            pageStart = 0,
            charIndex = 0;
    /**
     * 0 means the delay timer is not running; the next drawPaged call starts it.
     */
    private static long lastTick = 0;
    private static boolean advancePending = false;

    
    public static void reset()
    {
        pageStart = 0;
        charIndex = 0;
        lastTick = 0;    
        advancePending = false;
        state = STATE_RUNNING;
    }
    
    /**
     * The flag is used only once the current page is full and autoAdvance is false; until then, or
     * until reset, it stays set.
     */
    public static void requestAdvance()
    {
        advancePending = true;
        // drawPaged never leaves STATE_WAITING or STATE_FINISHED by itself, so this, or reset, is
        // what lets characters resume.
        state = STATE_RUNNING;
    }
    
    /**
     * 
     * @param g Graphics object to draw the text
     * @param text text that will be written in pages
     * @param x the text x coordinate
     * @param y the text y coordinate
     * @param lineWidth max characters in a line
     * @param rows number of rows of text data
     * @param delay time in milliseconds for getting the next character
     * @param autoAdvance advance to the next page without waiting for requestAdvance
     * @return 
     *          the current state
     */
    public static byte drawPaged(Graphics g, String text, int x, int y, int lineWidth, int rows, int delay, boolean autoAdvance)
    {
        // Once all characters are revealed, the last page is drawn whole and FINISHED is returned
        // on every call until reset.
        if(charIndex >= text.length()) 
        {
            drawWrapped(g, text.substring(pageStart, charIndex), x, y, lineWidth);
            state = STATE_FINISHED;
            return state;
        }
        // With lineWidth 10 and rows 3, a page is full when 30 characters past pageStart are
        // revealed; the next page then begins at pageStart+30 with none revealed.
        if(charIndex-pageStart >= lineWidth*rows)
        {
            if( autoAdvance )
            {
                pageStart += lineWidth*rows;
                charIndex = pageStart;                    
                lastTick = 0;                    
            }
            else if( advancePending )
            {
                pageStart += lineWidth*rows;
                charIndex = pageStart;                    
                lastTick = 0;             
                advancePending = false;                    
            }
            else
            {
                // While waiting, the full page keeps being drawn, but charIndex stops because the
                // step below needs STATE_RUNNING.
                state = STATE_WAITING;
            }
        }
            
        if(lastTick == 0)
        {
            lastTick = System.currentTimeMillis();
        }
        // At most one character is revealed per call, so the reveal speed is also limited by how
        // often drawPaged is called.
        if((System.currentTimeMillis()-lastTick >= delay) && state==STATE_RUNNING )
        {
            charIndex++;
            lastTick = 0;
        }
                
        drawWrapped(g, text.substring(pageStart, charIndex), x, y, lineWidth);
        return state;
    }
    
    /**
     * Returns the number of rows drawn. Text that fits one row, including empty text, is drawn as
     * a single row and returns 1. Anchor 0 is taken as TOP|LEFT.
     */
    public static int drawWrapped(Graphics g, String text, int x, int y, int lineLength)
   {
    if(text == null) { text = ""; }

    String wrappedText = "";
     if (PagedText.wrapMode == MODE_WRAP)
     {
      wrappedText = new String(wrapText(new String(text), lineLength));
     }
     else if (PagedText.wrapMode == MODE_PLAIN)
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
    // Ceiling division: 23 characters with lineLength 10 give 3 rows, 0-10, 10-20 and 20-23, drawn
    // at y, y+15 and y+30.
    int NoOfRows = (wrappedText.length()/lineLength);

    if( (wrappedText.length() % lineLength) != 0 ){
     NoOfRows++;
    }
    for(int j=0; j<NoOfRows; j++){
     int endIndex = (j*lineLength) + lineLength;
     if(endIndex>textLength)
      g.drawString(wrappedText.substring(j*lineLength, textLength), x, y+j*PagedText.lineHeight, 0);
     else
      g.drawString(wrappedText.substring(j*lineLength, endIndex), x, y+j*PagedText.lineHeight, 0);

     rows++;
    }
    return rows;
   }
   /**
    * Walks the text in fixed-width rows. At each cut except the last, the row is kept when a space
    * or hyphen lies on either side of the cut; otherwise its last character is replaced by "-" and
    * pushed to the next row, which lengthens the text, so the row count is recomputed. The text is
    * rebuilt as output so far plus remainder, keeping indexes aligned. With lineLength 5,
    * "abcdefgh" becomes "abcd-efgh".
    */
   private static String wrapText(String text, int lineLength)
   {
    int NoOfRows = 0;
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

    for(int j=0; j<NoOfRows; j++){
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

    // Every space followed by a hyphen, including ones in the input, becomes two spaces, so the
    // length and the row cuts do not change.
    while(wrappedText.indexOf(" -")>-1){
     wrappedText =   wrappedText.substring(0,wrappedText.indexOf(" -")+1)
       + " "
       + wrappedText.substring(wrappedText.indexOf(" -")+2);
    }

    return (wrappedText);
   }    
}
