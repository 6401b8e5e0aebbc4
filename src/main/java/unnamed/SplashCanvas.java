/*
 * Shows the loading screen and the main menu on one canvas, choosing between them by menuReady.
 * When menuReady is true, paint draws one of three full-screen sprites chosen by state; in state 2
 * this is the menu, with a cursor drawn at baseY + spacing * selected. Otherwise paint draws a
 * progress bar and, when redraw is set, the framed background, the message and the text of one
 * item from Records.items. showMessage and showNotify start run(), which repaints every 50 ms
 * while the canvas is shown; each repaint advances the bar. keyPressed moves the selection over
 * five entries, and FIRE hands control to Main.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.Main;

public class SplashCanvas extends Canvas implements Runnable {
    public String message = "";
    public Main app = null;
    /**
     * Stops a second animation thread from starting; run() clears it once the canvas is hidden.
     */
    public static boolean threadRunning = false;
    /**
     * Width in pixels of the bar's filled part; each paint adds one, and it returns to 0 at 138,
     * so the bar fills and restarts.
     */
    public static int progress = 0;
    /**
     * Background, message and item text are drawn only when this is set; paint clears it, so later
     * frames redraw just the bar.
     */
    public static boolean redraw = false;
    public static boolean menuReady = false;
    /**
     * Menu entry under the cursor, from 0 to 4; keyPressed wraps it at both ends.
     */
    public static byte selected = 0;
    public static byte selectionLimit = 3;
    /**
     * Position of the menu cursor: entry n sits at baseY + spacing * n, for example entry 2 at 95.
     */
    public static int baseY = 45;
    public static int baseX = 102;
    public static int spacing = 25;
    /**
     * When set, paint always shows the last item instead of the one at Records.index.
     */
    public static boolean showLast = false;
    /**
     * Width of a wide glyph, kept as a right margin when item text is wrapped.
     */
    public static byte charWidth;
    
    /**
     * 0 and 1 select the intro screens and 2 selects the menu; showMenu sets 2.
     */
    public static byte state = 0;
    
    public void paint(Graphics graphics) {
        try {
            if (menuReady) {
                if (state == 0) {
                    SpritePainter.drawSprite(
                            graphics, 8, -1, 0, 0,
                            Graphics.LEFT | Graphics.TOP);
                } else if (state == 1) {
                    SpritePainter.drawSprite(
                            graphics, 13, -1, 0, 0,
                            Graphics.LEFT | Graphics.TOP);
                } else {
                    SpritePainter.drawSprite(
                            graphics, 7, -1, 0, 0,
                            Graphics.LEFT | Graphics.TOP);
                    
                    SpritePainter.drawSprite(
                            graphics, 192, 2, baseX,
                            baseY + spacing * selected,
                            Graphics.LEFT | Graphics.TOP);
                    
                    // Without Records.items, sprite 4 covers the first two menu entries and a
                    // connecting notice is drawn; FIRE refuses those two entries in the same case.
                    if (Records.items == null) {
                        SpritePainter.drawSprite(
                                graphics, 4, -1,
                                baseX + 25,
                                baseY + spacing
                                        * 0 - 1,
                                Graphics.LEFT | Graphics.TOP);
                        
                        SpritePainter.drawSprite(
                                graphics, 4, -1,
                                baseX + 25,
                                baseY + spacing
                                        * 1 - 1,
                                Graphics.LEFT | Graphics.TOP);
                        
                        graphics.setColor(255, 255, 255);
                        graphics.drawString(
                                "...正在连接服务器...",
                                Main.screenWidth / 2,
                                Main.screenHeight / 2 + 5,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        
                        // The red copy sits one pixel up and left of the white one, so the white
                        // shows as a shadow.
                        graphics.setColor(255, 0, 0);
                        graphics.drawString(
                                "...正在连接服务器...",
                                Main.screenWidth / 2 - 1,
                                Main.screenHeight / 2 + 4,
                                Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("1.3", 38, 161, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString("--五子棋", 58, 32, Graphics.LEFT | Graphics.TOP);
                }
                
                return;
            }
            
            if (redraw) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 160, 182);
                
                graphics.setColor(0, 128, 128);
                graphics.fillRect(1, 1, 158, 180);
                
                graphics.setColor(0, 0, 0);
                graphics.drawString("【星辰阁】网络精品", 80, 2, Graphics.TOP | Graphics.HCENTER);
                
                graphics.setColor(255, 0, 0);
                graphics.drawString(message, 80, 33, Graphics.TOP | Graphics.HCENTER);
                
                if (Records.items != null
                        && Records.items.size() >= 1) {
                    // The index is checked against the list size before elementAt, and an index at
                    // or past the end shows no text.
                    if (Records.index < Records.items.size()) {
                        if (showLast)
                            Records.index = Records.items.size() - 1;
                        
                        String[] item = (String[]) Records.items
                                .elementAt(Records.index);
                        
                        graphics.setColor(255, 255, 255);
                        Font f = graphics.getFont();
                        
                        charWidth = (byte) f.charWidth('移');
                        int x = 5, y = 50, i = 0;
                        
                        // Fills rows 20 pixels apart from y = 50 until y reaches 172 or the third
                        // field of the item is used up; each row stops within charWidth of the
                        // right edge.
                        while (y < 172 && i < item[2].length()) {
                            while (x < 160 - charWidth
                                    && i < item[2].length()) {
                                char currentChar = item[2].charAt(i);
                                
                                graphics.drawString(currentChar + "", x, y, Graphics.LEFT | Graphics.TOP);
                                
                                x += f.charWidth(currentChar);
                                i++;
                            }
                            
                            x = 5;
                            y += 20;
                        }
                    }
                }
            }
            
            // The bar frame and fill are drawn on every paint, whatever redraw is.
            graphics.setColor(0, 0, 0);
            graphics.fillRect(10, 20, 140, 10);
            
            graphics.setColor(255, 255, 255);
            graphics.fillRect(11, 21, 138, 8);
            
            graphics.setColor(255, 0, 0);
            graphics.fillRect(12, 22, (progress < 140) ? progress : 136, 6);
            
            progress += 1;
            if (progress >= 138) {
                progress = 0;
            }
            
            // Cleared only after the text has been drawn, so an exception above leaves the full
            // redraw pending for the next paint.
            redraw = false;
        } catch (Exception e) {
            return;
        }
    }
    
    public SplashCanvas(Main main) {
        if (main != null)
            app = main;
    }
    
    public void showMenu() {
        try {
            // Calls reset on Main before the menu images are loaded.
            app.reset();
            
            menuReady = true;
            state = 2;
            
            // state is forced to 2, so the intro screens below are skipped
            if (state == 0) {
                app.loadImage("8");
                SpritePainter.loadSplash(app, this);
                
                repaint();
                serviceRepaints();
                
                Thread.sleep(2500L);
                
                app.dropImage("8");
                
                state++;
                app.loadImage("13");
                
                repaint();
                serviceRepaints();
                
                Thread.sleep(2500L);
                app.dropImage("13");
                
                state++;
            }
            
            // The menu always opens with the first entry selected.
            selected = 0;
            
            // Images for the menu background, the cursor and the greyed-entry sprite are loaded
            // before the canvas is made current.
            app.loadImage("7");
            app.loadImage("192");
            app.loadImage("4");
            
            Main.display.setCurrent(this);
            
            repaint();
            serviceRepaints();
            
            // Tells Main which screen is in front.
            Main.currentScreen = "cover";
        } catch (Exception e) {
            return;
        }
    }
    
    public void showMessage(String s) {
        // Restarts the bar at zero for the new message.
        progress = 0;
        app.prepareMessage();
        message = s;
        
        redraw = true;
        
        repaint();
        
        Main.display.setCurrent(this);
        serviceRepaints();
        // Starts the animation thread only if none is running.
        if (!threadRunning) {
            threadRunning = true;
            new Thread(this).start();
        }
    }
    
    protected void keyPressed(int keyCode) {
        if (menuReady) {
            // Keys are ignored during the first intro screen.
            if (state == 0)
                return;
            
            switch (getGameAction(keyCode)) {
                case Canvas.UP:
                    // selected is a byte, so moving up from 0 goes to -1 and then wraps to 4;
                    // moving down from 4 wraps to 0.
                    selected--;
                    if (selected < 0)
                        selected = 4;
                    
                    repaint();
                    serviceRepaints();
                    break;
                case Canvas.DOWN:
                    selected++;
                    if (selected > 4)
                        selected = 0;
                    
                    repaint();
                    serviceRepaints();
                    break;
                case Canvas.FIRE:
                    // The first two entries need Records.items, so FIRE does nothing on them while
                    // it is null.
                    if (Records.items == null && selected < 2)
                        break;
                    
                    // The background and cursor images are dropped, and garbage is collected,
                    // before the next screen is entered.
                    app.dropImage("7");
                    app.dropImage("192");
                    
                    System.gc();
                    
                    if (selected == 0)
                        app.startGame();
                    else if (selected == 1)
                        app.showRules();
                    else if (selected == 2)
                        app.showOnline();
                    else if (selected == 3)
                        app.showSettings();
                    else if (selected == 4)
                        app.showAbout();
                    
                    // Menu keys stay inactive until showMenu sets this flag again.
                    menuReady = false;
                    break;
            }
        }
    }
    
    public void requestRedraw() {
        redraw = true;
        
        repaint();
        serviceRepaints();
    }
    
    public void run() {
        try {
            // Waits until the canvas is on screen, because the loop below ends as soon as it is
            // hidden.
            while (!isShown())
                Thread.yield();
            
            while (threadRunning) {
                // Clearing the flag ends the loop after one more repaint and lets a later
                // showNotify start a new thread.
                if (!isShown())
                    threadRunning = false;
                
                repaint();
                serviceRepaints();
                Thread.sleep(50L);
            }
            
            // Advance to the next item for the next time the screen is shown
            Records.index++;
            if (Records.items != null)
                if (Records.index >= Records.items.size() - 1)
                    Records.index = 0;
        } catch (Exception e) {
            return;
        }
    }
    
    protected void showNotify() {
        // Restarts the animation when the canvas is shown again, forcing a full redraw.
        if (!threadRunning) {
            threadRunning = true;
            redraw = true;
            new Thread(this).start();
        }
    }
}
