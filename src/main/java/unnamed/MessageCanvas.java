/*
 * Shows a message in a bordered box, revealing it one character at a time on a worker thread, and
 * offers a grid picker for inserting emoticons. setText resets the shared static state and starts
 * run(), which raises visibleCount once every delay milliseconds and requests repaints. paint
 * draws incrementally: it resumes from offset, penX and penY, so each call adds only the
 * characters revealed since the last call. When the pen passes the bottom of the box, pageFull
 * stops the reveal and an icon blinks until DOWN calls resume, which starts the next page at
 * endIndex. Codes of the form "+xx" in the text are drawn as sprites through the EMOTICONS table.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.Main;

public class MessageCanvas extends Canvas implements Runnable {
    /**
     * Set by the key handlers and resume, and consumed by run(), which performs the actual
     * repaint.
     */
    public static boolean needsRepaint = false;
    public static String text = "";
    public static boolean finished = false;
    public static boolean pageFull = false;
    /**
     * Count of characters of the current page already drawn, relative to startIndex; zero tells
     * paint to redraw the background and header.
     */
    public static int offset = 0;
    /**
     * Text index where the current page begins; endIndex is where a full page stopped, and resume
     * copies it here.
     */
    public static int startIndex = 0;
    public static int endIndex = 0;
    /**
     * Drawing position carried across paint calls so that incremental drawing continues where it
     * left off.
     */
    public static int penX = 0;
    public static int penY = 0;
    /**
     * The header icon is drawn as frame iconIndex + 1 of sprite 10, so the default -1 gives frame
     * 0.
     */
    public static int iconIndex = -1;
    /**
     * Toggled by run() between -1 and 211 every 500 ms while a page is full.
     */
    public static int blinkIcon = -1;
    
    /**
     * Characters of the current page revealed so far; paint never draws past startIndex +
     * visibleCount.
     */
    public static int visibleCount = 0;
    
    /**
     * Milliseconds between reveals: 100 normally, 30 while DOWN or FIRE is held.
     */
    public static int delay = 100;
    public static long lastTick = 0L;
    public static long lastBlink = 0L;
    
    public static Main main = null;
    public static Thread worker = null;
    
    public static String title = "";
    
    public static boolean pickerMode = false;
    
    /**
     * page is the 1-based grid row shown at the top of the picker; cursor is the 1-based emoticon
     * number, as is the entry order in EMOTICONS.
     */
    public int page = 1;
    public int cursor = 1;
    /**
     * Set in the constructor from the screen size in 17-pixel cells.
     */
    public int columns = 1;
    public int rows = 1;
    
    /**
     * Matches the 33 four-character entries in EMOTICONS.
     */
    public int itemCount = 33;
    
    private static final String EMOTICONS = ":)01:[02:=03:A04:b05:O06:%07:F08:L09:-10:?11:+12:H13:X14:Q15:*16:G17:D18:<19:@20:_21:!22:P23:B24:(25:>26:827:|28:C29:$30:K31:V32:E33";
    
    // Looks up a two-character emoticon code; each code is followed by its two-digit sprite frame.
    public static final int emoticonIndex(String p) {
        // Entries are four characters wide, so a hit at index i has its frame at i+2..i+4. For
        // example, ":[" sits at index 4 and yields frame 2. Hits off an entry's start are skipped.
        int i = EMOTICONS.indexOf(p);
        while (i != -1 && i % 4 != 0)
            i = EMOTICONS.indexOf(p, i + 1);
        if (i != -1)
            return Integer.parseInt(EMOTICONS.substring(i + 2, i + 4));
        
        return -1;
    }
    
    public void paint(Graphics g) {
        if (pickerMode) {
            drawPicker(g);
            return;
        }
        
        if (finished)
            return;
        
        if (!pageFull) {
            // A fresh page: tile the background, draw the box and the header, and put the pen at
            // the top-left of the text area.
            if (offset == 0) {
                int x = 0;
                int y = 158;
                // Tiles sprite 2 in 46-by-24 steps, from the bottom row upward, until a row would
                // lie wholly above the screen.
                while (y + 24 > 0) {
                    while (x - 46 < 160) {
                        SpritePainter.drawSprite(
                                g, 2, -1, x, y,
                                Graphics.LEFT | Graphics.TOP);
                        x += 46;
                    }
                    y -= 24; x = 0;
                }
                
                g.setColor(0, 0, 0);
                g.fillRect(0, 36, 160, 182);
                
                g.setColor(230, 230, 250);
                g.fillRect(1, 37, 158, 144);
                
                g.setColor(0, 0, 0);
                SpritePainter.drawSprite(g, 10, iconIndex + 1, 1, 1, Graphics.LEFT | Graphics.TOP);
                g.drawString(title, 40, 5, Graphics.LEFT | Graphics.TOP);
                penX = 4; penY = 40;
            }
            
            Font f = g.getFont();
            int i = offset + startIndex;
            int step = 3;
            // Stops at the bottom of the box (pen below 161), at the last revealed character or at
            // the end of the text, whichever comes first.
            while (penY <= 161 && i < startIndex + visibleCount && i < text.length()) {
                char currentChar = text.charAt(i);
                
                // A '+' with at least two characters after it is tested as an emoticon code; for
                // example "+:)" draws frame 1 and skips all three characters.
                if (currentChar == '+' && i < text.length() - 2) {
                    int index = emoticonIndex(text.substring(i + 1, i + 3));
                    if (index != -1) {
                        SpritePainter.drawSprite(
                                g, 229, index, penX,
                                penY - ((17 - f.getHeight())),
                                Graphics.LEFT | Graphics.TOP);
                        
                        penX += 17;
                        // Wraps when the pen comes within 17 pixels of the right edge; each line
                        // advances by 17 + step = 20 pixels.
                        if (penX >= Main.screenWidth - 17) {
                            penX = 4; penY += 17 + step;
                        }
                        
                        i += 3;
                        continue;
                    }
                }
                
                g.drawString(currentChar + "", penX, penY, Graphics.LEFT | Graphics.TOP);
                penX += f.charWidth(currentChar);
                if (penX >= Main.screenWidth - 17) {
                    penX = 4; penY += 17 + step;
                }
                
                i++;
            }
            
            // Saved so that the next paint continues from here instead of redrawing the page.
            offset = i - startIndex;
            // The end of the text is checked first, so text that ends exactly at the bottom of a
            // page finishes rather than waiting for DOWN.
            if (i >= text.length()) {
                finished = true;
            } else if (penY > 161) {
                endIndex = i;
                pageFull = true;
            }
        } else {
            g.setColor(230, 230, 250);
            g.fillRect(1, 176, 158, 5);
            
            g.setColor(0, 0, 0);
            SpritePainter.drawSprite(
                    g, blinkIcon, -1,
                    Main.screenWidth / 2 - 17 / 2, 176,
                    Graphics.LEFT | Graphics.TOP);
        }
    }
    
    public void drawPicker(Graphics g) {
        int x = 0;
        int y = 0;
        
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 160, 182);
        
        g.setColor(0, 0, 0);
        g.drawString("插入表情", 1, 0, Graphics.LEFT | Graphics.TOP);
        
        // start is the first item on grid row page; end is the last item on the last visible row.
        // For example, with 9 columns, 10 rows and page 2 this gives 10 to 99, which is capped to
        // 33.
        int start = (page - 1) * columns + 1;
        int end = (page + rows - 1) * columns;
        if (end > itemCount)
            end = itemCount;
        for (int i = start; i <= end; i++) {
            // The frame number is read straight from the two digits of entry i - 1 in the table.
            SpritePainter.drawSprite(
                    g, 229, Integer.parseInt(
                            EMOTICONS
                                    .substring((i - 1) * 4 + 2,
                                            (i - 1) * 4 + 4)),
                            5 + x * 17, 15 + y * 17, Graphics.LEFT | Graphics.TOP);
            
            // The selected cell gets a dotted frame one pixel larger than the sprite.
            if (cursor == i) {
                g.setStrokeStyle(Graphics.DOTTED);
                g.drawRect(x * 17 + 4, 14 + y  * 17, 17, 17);
                g.setStrokeStyle(Graphics.SOLID);
            }
            
            x++;
            if (x > columns - 1) {
                x = 0;
                y++;
            }
        }
    }
    
    public MessageCanvas(Main main) {
        visibleCount = 0;
        MessageCanvas.main = main;
        columns = Main.screenWidth / 17;
        rows = Main.screenHeight / 17;
    }
    
    public void setText(String s) {
        text = s;
        startIndex = 0;
        visibleCount = 0;
        offset = 0;
        
        // Clearing both flags lets paint draw again and keeps run() looping.
        pageFull = (finished = false);
        // Only one worker runs at a time; one that is already alive picks up the reset state.
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(this);
            worker.start();
        }
    }
    
    public void resume() {
        startIndex = endIndex;
        visibleCount = 0;
        offset = 0;
        
        pageFull = false;
        // Because offset is 0, the next paint redraws the background before the new page.
        needsRepaint = true;
    }
    
    protected void keyPressed(int keyCode) {
        if (pickerMode) {
            switch (getGameAction(keyCode)) {
                case Canvas.UP:
                    // Moving up from the first row is undone; the page scrolls up once the cursor
                    // goes above the first visible row.
                    cursor -= columns;
                    if (cursor <= 0)
                        cursor += columns;
                    if ((page - 1) * columns + 1 > cursor)
                        page--;
                    break;
                case Canvas.DOWN:
                    // Moves down only if that cell exists, and scrolls when the cursor passes the
                    // last visible row.
                    if (cursor + columns <= itemCount)
                        cursor += columns;
                    if (cursor > itemCount)
                        cursor = itemCount;
                    if ((page + rows - 1) * columns < cursor)
                        page++;
                    break;
                case Canvas.LEFT:
                    // Keeps the cursor within its row: with 9 columns, cursor 10 gives 10 % 9 ==
                    // 1, so LEFT stops there.
                    if (cursor % columns != 1)
                        cursor--;
                    break;
                case Canvas.RIGHT:
                    if (cursor % columns != 0 && cursor < itemCount)
                        cursor++;
                    break;
                case Canvas.FIRE:
                    // Sends "+" and the two-character code, the same form that paint decodes back
                    // into a sprite.
                    int i = (cursor - 1) * 4;
                    main.sendText(
                            "+" + EMOTICONS.substring(i,
                                    i + 2));
                    break;
            }
        } else {
            switch (getGameAction(keyCode)) {
                case Canvas.UP:
                    // Restarts the message from its first page, but only when a later page is
                    // shown.
                    if (startIndex > 0) {
                        setText(text);
                        
                        needsRepaint = true;
                        delay = 100;
                    }
                    break;
                case Canvas.DOWN:
                    if (finished)
                        break;
                    
                    delay = 30;
                    
                    // When a page is full, DOWN turns the page and resets the speed.
                    if (pageFull) {
                        resume(); delay = 100;
                    }
                    break;
                case Canvas.FIRE:
                    if (finished)
                        break;
                    
                    delay = 30;
                    break;
            }
        }
        
        repaint();
        serviceRepaints();
    }
    
    protected void keyReleased(int keyCode) {
        switch (getGameAction(keyCode)) {
            case DOWN:
            case FIRE:
                delay = 100;
                break;
        }
    }
    
    // Reveals one more character per tick and blinks the "more" icon once a page is full.
    public void run() {
        while (Records.running && !finished) {
            // The first pass starts both timers and forces an initial repaint.
            if (lastTick == 0L) {
                lastTick = System.currentTimeMillis();
                lastBlink = lastTick;
                needsRepaint = true;
            }
            
            // The reveal pauses while a page is full, so visibleCount cannot run past the page.
            if (System.currentTimeMillis() - lastTick > delay && !pageFull) {
                visibleCount++;
                lastTick = System.currentTimeMillis();
                
                needsRepaint = true;
            }
            
            if (System.currentTimeMillis() - lastBlink > 500L && pageFull) {
                blinkIcon = (blinkIcon == 211) ? -1 : 211;
                lastBlink = System.currentTimeMillis();
                needsRepaint = true;
            }
            
            if (needsRepaint) {
                needsRepaint = false;
                repaint();
                serviceRepaints();
            } else {
                // Nothing is due yet, so the loop polls again after yielding the processor.
                Thread.yield();
            }
        }
    }
}
