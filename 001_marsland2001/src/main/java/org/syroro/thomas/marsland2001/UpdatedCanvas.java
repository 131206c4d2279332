/*
 * Draws sprites over a background image by compositing them into an offscreen buffer and copying
 * only the changed rectangles to the panel. Each update cycle first erases every sprite's current
 * rectangle from the buffer with background pixels and records it. It then redraws all sprites and
 * records their new rectangles, and finally copies every recorded area to the screen. The areas
 * list is shared state and is cleared at the start of each cycle.
 */
package org.syroro.thomas.marsland2001;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JPanel;

class UpdatedCanvas extends JPanel {
	BufferedImage bg, buffer;
	Vector sprites = new Vector();
	Vector areas = new Vector();
	
	public UpdatedCanvas(BufferedImage bg) {
		super();
		this.bg = bg;
		buffer = new BufferedImage(bg.getWidth(), bg.getHeight(), BufferedImage.TYPE_INT_RGB);
	}
	
	public void addSprite(Sprite s) {
		sprites.addElement(s);
		refreshSprites();
	}
	
	/**
	 * Erasing happens before removal, so the removed sprite's rectangle is still restored from the
	 * background and copied out.
	 */
	public synchronized void removeSprite(Sprite s) {
		resetAreas(); 
		removeSprites(); 
		sprites.removeElement(s); 
		drawSprites();
		copyBuffer();
	}

	/**
	 * The old rectangle is recorded before setXY, so both the vacated and the new position reach
	 * the screen.
	 */
	public synchronized void moveSprite(Sprite s, int newx, int newy) {
		resetAreas();
		removeSprites();
		s.setXY(newx, newy);
		drawSprites(); 
		copyBuffer();
	}
	
	public synchronized void refreshSprites() {
		resetAreas();
		removeSprites();
		drawSprites();
		copyBuffer();
	}
	
	/**
	 * A full repaint rebuilds the whole buffer from the background before sprites are drawn again,
	 * so any stale buffer content is discarded.
	 */
	public synchronized void paint(Graphics g) {
		if (bg == null) super.paint(g);
		else {
			g.drawImage(bg, 0, 0, this);
			buffer.getGraphics().drawImage(bg, 0, 0, this);			
			resetAreas();	
			drawSprites();
			copyBuffer();
		}		
	}
	
	void resetAreas() { areas.clear(); }
	
	void removeSprites() {
		Graphics g = buffer.getGraphics();
		for (int iv = 0; iv < sprites.size(); iv++) {
			Sprite s = (Sprite) sprites.elementAt(iv);
			Rectangle r = crop2vis(s.getX(), s.getY(), s.getW(), s.getH());
 			g.drawImage(bg, r.x, r.y, r.x+r.width, r.y+r.height, r.x, r.y,  r.x+r.width, r.y+r.height, this);
			areas.addElement(r);
		}
		g.dispose();
	}
	
	public synchronized void drawSprites() {
		Graphics g = buffer.getGraphics();
		for (int iv = 0; iv < sprites.size(); iv++) {
			Sprite s = (Sprite) sprites.elementAt(iv);
			int x = s.getX(), y = s.getY();
			g.drawImage(s.getI(), x, y, this);
			areas.addElement(crop2vis(x, y, s.getW(), s.getH()));
		}
		g.dispose();
	}
	
	/**
	 * Clips a rectangle to the 800x600 field and stops one pixel short of the right and bottom
	 * edges. For example, x=-10 with w=30 gives x=0, w=20, and x=790 with w=30 gives w=9. A
	 * rectangle starting past the right or bottom edge, or with no size, becomes empty.
	 */
	Rectangle crop2vis(int x, int y, int w, int h) {
		if (x >= marsland.SIZEX || y >= marsland.SIZEY || w <= 0 || h <= 0) return new Rectangle(0,0,0,0);
		if (x < 0) { w += x; x = 0; }
		if (y < 0) { h += y; y = 0; }
		if (x + w >= marsland.SIZEX) w = marsland.SIZEX - x - 1;
		if (y + h >= marsland.SIZEY) h = marsland.SIZEY - y - 1;
		return new Rectangle(x, y, w, h);
	}
	
	/**
	 * Copies only the recorded areas from the buffer to the panel, so sprites that did not move
	 * are copied again but the rest of the screen is untouched.
	 */
	void copyBuffer() {
		Graphics g = getGraphics();
		for (int ia = 0; ia < areas.size(); ia++) {
			Rectangle r = (Rectangle) areas.elementAt(ia);
	  		g.drawImage(buffer, r.x, r.y, r.x+r.width, r.y+r.height, r.x, r.y,  r.x+r.width, r.y+r.height, this);
		}
		g.dispose();
	}
	
}
