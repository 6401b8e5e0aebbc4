/*
 * A base canvas that draws boxed dialogs and panels and keeps a Vector of its Commands. addCommand
 * and removeCommand update the Vector and the platform's list together, so the Vector matches what
 * the canvas shows. Main's table menu uses the Vector's order to build its List.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A canvas that draws boxed dialogs and panels, and keeps the list of its Commands. */
public abstract class UiPainter extends Canvas {
	public Vector commands = new Vector();

	/** A boxed one-line message centred on (cx, cy). */
	public void drawDialog(Graphics g, String text, int cx, int cy) {
		Font f = g.getFont();
		// The box is 8 pixels wider than the text on each side and 6 pixels taller than a line
		// above and below.
		int w = f.stringWidth(text) + 16;
		int h = f.getHeight() + 12;
		g.setColor(255, 255, 255);
		g.fillRect(cx - w / 2, cy - h / 2, w, h);
		g.setColor(0, 0, 0);
		g.drawRect(cx - w / 2, cy - h / 2, w - 1, h - 1);
		g.drawString(text, cx, cy - f.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
	}

	/** The panel under the stats and result text of a w x h screen; leaves the colour black. */
	public void drawPanel(Graphics g, int w, int h) {
		g.setColor(255, 255, 230);
		g.fillRect(12, 16, w - 24, h - 36);
		g.setColor(0, 0, 0);
		// Width and height are one less than the fill, so the border lies on the fill's outer
		// pixels.
		g.drawRect(12, 16, w - 25, h - 37);
	}

	public void addCommand(Command command) {
		// Adding a Command twice leaves one entry, so menu indexes do not shift.
		if (!commands.contains(command)) {
			commands.addElement(command);
		}
		super.addCommand(command);
	}

	public void removeCommand(Command command) {
		commands.removeElement(command);
		super.removeCommand(command);
	}
}
