/*
 * Holds an image with its top-left position and the size read once at construction; UpdatedCanvas
 * uses the size to draw the sprite and to erase its old rectangle.
 */
package org.syroro.thomas.marsland2001;

import java.awt.Image;

class Sprite {
	Image i;
	int x, y, w, h;
	
	public Sprite(Image i, int x, int y) {
		this.i = i;
		this.x = x;
		this.y = y;
		w = i.getWidth(marsland.program); 
		h = i.getHeight(marsland.program);
	}

	public Sprite(Image i) {
		this(i, 0, 0);
	}
	
	public void setXY(int x, int y) {
		this.x = x;
		this.y = y;
	}
	
	public Image getI() { return i; }
	public int getX() { return x; }
	public int getY() { return y; }
	public int getW() { return w; }
	public int getH() { return h; }
}
