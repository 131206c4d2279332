/*
 * Runs a lander game in which a rocket falls under gravity over random terrain, steered with the
 * arrow keys and started with S. Terrain lives in the ground image, where any nonzero pixel counts
 * as solid. regenerateBG composites the backdrop, the ground and the score into bg, which the
 * canvas shares as its background. A game thread steps the physics about every 33 ms and tests for
 * touchdown. It then either blasts a crater or stamps the rocket into the ground and builds
 * structures, then resets the rocket to the top.
 */
package org.syroro.thomas.marsland2001;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.Random;

import javax.swing.JFrame;

public class marsland extends JFrame implements Runnable, MouseListener, KeyListener {
	
	/**
	 * Sprite passes this as its image observer, so sprites must be created only after main has
	 * assigned it.
	 */
	public static marsland program;
	
	public static void main(String args[]) { program = new marsland(); }
	
	// Constants *******************************************************************************
	static final int SIZEX=800, SIZEY=600;
	static final int ROCKBORDER=3;
	static final String basepath = "org/syroro/thomas/marsland2001/";
	static final String bgpic = "backgrounds/distortion.jpg";
	static final String rockpic = "textures/rock1.jpg";
	static final String rocketpic = "objects/rocket.png";
	static final String rocketfirepic = "objects/fire.png";
	static final String housepic = "objects/house.png";
	static final String house2pic = "objects/house2.png";
	static final String airportpic = "objects/airport.png";
	static final String factorypic = "objects/factory.png";
	static final float THRUSTX = 0.3f;
	static final float THRUSTY = 0.5f;
	static final float AIRFRICTION = 0.97f;
	static final float GRAVITY=0.15f;
	static final float LANDINGSPEEDX = 0.5f;
	static final float LANDINGSPEEDY = 3.0f;
	static final int EXPLOSIONRADIUS = 25;
	/**
	 * Inside this radius (21) ground is cleared; the ring out to 25 is only darkened.
	 */
	static final int EXPLOSIONRADIUS2 = EXPLOSIONRADIUS-4;
	
	// Images **********************************************************************************
	Image bgimage, rocket, rocketfire, house, house2, airport, factory;
	/**
	 * Frames 0-7 play before the crater is cut and frames 8-14 after it.
	 */
	Image[] explosion = new Image[15];
	
	BufferedImage ground = new BufferedImage(SIZEX, SIZEY, BufferedImage.TYPE_INT_ARGB);
	/**
	 * Handed to the canvas below and redrawn in place by regenerateBG, so the canvas sees each
	 * update without being rebuilt.
	 */
	BufferedImage bg = new BufferedImage(SIZEX, SIZEY, BufferedImage.TYPE_INT_ARGB); 
	BufferedImage rock; 
	
	Random r = new Random();
	
	UpdatedCanvas canvas = new UpdatedCanvas(bg);
	
	/**
	 * running keeps S from starting a second game thread once run has begun.
	 */
	boolean running=false, controlled=false;
	boolean vkleft=false, vkright=false, vkup=false;
	int score=0, landings=0;
	float rx, ry; // ship coordinates
	float gx, gy; // velocities
	
	public marsland() {
		super("marsland2001");

		initImages();
								
		canvas.setPreferredSize(new Dimension(SIZEX, SIZEY));
		getContentPane().add(canvas);
		addMouseListener(this);
		addKeyListener(this);
		
	    pack();
	    show();
	}
	
	void startGame() {
		new Thread(this).start();
	}
	
	public void run() {
		running=true;
		Sprite s = new Sprite(rocket);
		// Integer division centres the rocket horizontally, using the sprite width.
		rx = SIZEX/2-s.getW()/2;
		ry = 0;
		gx = 0; gy=0;
		s.setXY(Math.round(rx), Math.round(ry));
		canvas.addSprite(s);
		canvas.drawSprites();
				
		long targetTime = System.currentTimeMillis();
		controlled=true;
		
		// main loop
		while(true) {
			// Sleeps 33 ms less the time since targetTime; a negative sleep throws
			// IllegalArgumentException, which is caught, so the step runs at once.
			long timeNow = System.currentTimeMillis();
			
			// wait nicely until time is up
			try { Thread.sleep(33+targetTime-timeNow); } catch(Exception e) {};
			targetTime=timeNow;
			
			// Position advances with the previous velocity before gravity and thrust change it.
			rx+=gx; ry+=gy;
			gy+=GRAVITY;
			
			if(vkleft) gx-=THRUSTX;
			if(vkright) gx+=THRUSTX;
			if(vkup) gy-=THRUSTY;
						
			// Horizontal motion is damped harder: 0.97*0.98, about 0.95 per frame.
			gx=gx*AIRFRICTION*0.98f;
			gy*=AIRFRICTION;
			
			int irx=Math.round(rx), iry=Math.round(ry);
			boolean touchdown=false;
			// Probes row iry+27 in columns irx+1 to irx+14 for any solid pixel.
			for(int lx=1; lx<15; lx++) {
				if (checkGround(irx+lx, iry+27)) { touchdown=true; break; }
			}
			
			if (touchdown) {
				// A crash happens when |gx| > 0.5, when the downward speed gy > 3.0, or when any
				// column from irx+1 to irx+15 has no ground in rows iry+27 to iry+30.
				if ((Math.abs(gx)>LANDINGSPEEDX) || (gy>LANDINGSPEEDY) || (!checkEvenGround(irx+1,iry+27, irx+15,iry+30))) {					
					score-=500;
					explode(irx+7, iry+15);
				} else {
					// The landed rocket is stamped into the ground and becomes solid terrain for
					// later landings.
					ground.getGraphics().drawImage(rocket, irx, iry, this);									
					score+=1000;
					landings++;
					checkConstruction();
					regenerateBG();
					canvas.repaint();
				}
				 
				// restart				
				rx=SIZEX/2-s.getW()/2;
				ry=0;
				gx=0; gy=0;
			}
			
			canvas.moveSprite(s, irx, iry);
		}	
	}
	
	boolean checkEvenGround(int x1, int y1, int x2, int y2) { // check that every column of the given area contains "ground"
		boolean ok = true;
		for (int ix=x1; ix<=x2; ix++) {
			boolean theresground=false;
			for (int iy=y1; iy<=y2; iy++) theresground=theresground||checkGround(ix,iy);
			ok=ok&&theresground;
			if (!ok) break;
		}
		return ok;
	}
	
	/**
	 * Off-screen points count as air, so the rocket can leave the sides without touching down.
	 */
	boolean checkGround(int x, int y) { 
		if (x<0 || y<0 || x>=SIZEX || y>=SIZEY) return false;
		return ground.getRGB(x,y)!=0; 
	}
	
	void explode(int x, int y) {
		showAnim(x,y,explosion,0,8,30);
		float r2 = EXPLOSIONRADIUS2, r1 = EXPLOSIONRADIUS;
		int r = EXPLOSIONRADIUS;
		for (int ix=x-r; ix<=x+r; ix++)
			for (int iy=y-r; iy<=y+r; iy++) {
				float d=dist(x,y,ix,iy);
				// Example: a pixel 23 from the centre lies in the ring and is darkened, while one
				// 10 away is cleared to transparent air.
				if (d<r2) { if (checkGround(ix,iy)) ground.setRGB(ix, iy, 0); }
				else if(d<r1&&checkGround(ix,iy)) {
					ground.setRGB(ix,iy, darkenColor(ground.getRGB(ix,iy)));
				}
			}
		regenerateBG();
		canvas.repaint();
		
		showAnim(x,y,explosion,8,15,30);
		
		// delete image from canvas
		canvas.getGraphics().drawImage(bg, x-50,y-50,x+50,y+50, x-50,y-50,x+50,y+50, this);
	}
	
	float dist(float x1, float y1, float x2, float y2) { return (float) Math.sqrt(sqr(x2-x1)+sqr(y2-y1)); }
	float sqr(float x) { return x*x; }
	
	/**
	 * Quarters each colour channel and keeps alpha, so 0xFF808080 becomes 0xFF202020.
	 */
	int darkenColor(int i) {
		return	(i&0xff000000) +
				((((i&0x00ff0000)>>16)/4)<<16) +
				((((i&0x0000ff00)>>8)/4)<<8) +
				(i&0x000000ff)/4;
	}
	
	/**
	 * Draws directly on the canvas and blocks the game thread. Eight frames at 30 fps use a 33 ms
	 * delay, about 264 ms in all. Each frame first restores a 100x100 background square around (x,
	 * y).
	 */
	void showAnim(int x, int y, Image[] anim, int st, int end, int fps) {
		Graphics g = canvas.getGraphics();
		int delay = 1000/fps;
		for (int ia=st; ia<end; ia++) {
			int w=anim[ia].getWidth(this), h=anim[ia].getHeight(this);
			int cx=x-w/2, cy=y-h/2;
			g.drawImage(bg, x-50,y-50,x+50,y+50, x-50,y-50,x+50,y+50, this);
			g.drawImage(anim[ia], cx, cy, this);
			
			try { Thread.sleep(delay); } catch(Exception e) {};

		}
	}
	
	/**
	 * Larger structures are placed first. Landing 14 builds a factory and a house, and landing 30
	 * builds an airport, house2 and a house.
	 */
	void checkConstruction() {		
		// build from great to small
		if (landings % 7 == 0) build(factory);
		if (landings % 5 == 0) build(airport);
		if (landings % 3 == 0) build(house2);
		if (landings % 2 == 0) build(house);
	}
	
	void build(Image i) {
		// construction site
		int w = i.getWidth(this), h = i.getHeight(this); 
		Point p = buildConstructionSite(w,h);
		
		// The image is drawn with its bottom edge at the pad row returned by
		// buildConstructionSite.
		ground.getGraphics().drawImage(i, p.x, p.y-h, this);
	}
	
	Point buildConstructionSite(int w, int h) {
		int x,y;
				
		// Picks x from 1 to SIZEX-w-2; this needs w < SIZEX-2, or nextInt rejects its bound.
		x = r.nextInt(SIZEX-w-2)+1;
		
		int mx = x+w/2;
		// Scans up the centre column. The post-decrement leaves y one row above the first empty
		// pixel; if row 450 is the first air, y is 449.
		y=SIZEY-1; while(checkGround(mx,y--));
		
		// Fill construction site
		for (int ix=x; ix<x+w; ix++) {
			// The pad is three grey rows starting at y.
			for(int iy=y; iy<y+3; iy++) { ground.setRGB(ix,iy,0xff808080); } // 808080
		}
			
		// Construction labels
		for(int ix=x; ix<x+w; ix++) {
			// For each column, counts the empty pixels below the pad and paints that many dark
			// pixels directly under it, giving the pad a solid strip of the same height.
			int dy=y+3;
			for(int iy=dy; iy<SIZEY; iy++) {
				if (checkGround(ix,iy)==false) {
					ground.setRGB(ix, dy++, 0xff505050);
				}
			}			
		}
		
		// carve out house
		// - above construction site
		for (int ix=x; ix<x+w; ix++)
			for (int iy=y-1; iy>y-h-1; iy--) if(checkGround(ix,iy)) ground.setRGB(ix, iy, 0x00000000);
						
		return new Point(x,y);
	}
	
	// ***************************************************************
	// Initilization
	// ***************************************************************
	
	void initImages() {
		try {
			Toolkit tk = getToolkit();
			MediaTracker mt = new MediaTracker(this);
			
			bgimage = tk.getImage(basepath+bgpic); 
			Image rockimage = tk.getImage(basepath+rockpic);
			rocket = tk.getImage(basepath+rocketpic);
			rocketfire = tk.getImage(basepath+rocketfirepic);
			house = tk.getImage(basepath+housepic);
			house2 = tk.getImage(basepath+house2pic);
			airport = tk.getImage(basepath+airportpic); 
			factory = tk.getImage(basepath+factorypic);			
			mt.addImage(bgimage, 0);
			mt.addImage(rockimage, 1);
			mt.addImage(rocket, 2);
			mt.addImage(rocketfire, 3);
			for (int i=0; i<explosion.length; i++) { explosion[i] = tk.getImage(basepath+"animations/explosion"+(i+1)+".png"); mt.addImage(explosion[i],4+i); }
			mt.addImage(house, 19);
			mt.addImage(house2, 20);
			mt.addImage(airport, 21); 
			mt.addImage(factory, 22);
			
			// Blocks until all 23 tracked images (ids 0-22) have loaded, so later width and height
			// reads are valid.
			for(int i=0; i<23; i++) mt.waitForID(i);
					
			// Copies the rock texture into a BufferedImage so calcMountainColor can read its
			// pixels with getRGB.
			rock = new BufferedImage(rockimage.getWidth(this), rockimage.getHeight(this), BufferedImage.TYPE_INT_RGB);
			Graphics g = rock.getGraphics();
			g.drawImage(rockimage, 0, 0, this);										
						 
			initGround();
			regenerateBG();
		} catch (Exception e) { e.printStackTrace(); System.exit(0); }
	}
	
	void initGround() {
		// yr holds the surface row for each column; both end columns start at a random row from
		// 420 to 579.
		int[] yr = new int[SIZEX];
		yr[0]=420+r.nextInt(160);
		yr[SIZEX-1]=420+r.nextInt(160);
		calcMountain(yr, 0, SIZEX-1);
		for (int ix=0; ix<SIZEX; ix++) {
			for (int iy=0; iy<yr[ix]; iy++)
				ground.setRGB(ix,iy,0);
			for(int iy=yr[ix]; iy<SIZEY; iy++) {
				ground.setRGB(ix,iy, calcMountainColor(ix,iy,yr[ix],SIZEY));
			}
		}
	}
	
	/**
	 * Midpoint displacement sets the midpoint to the average of its ends plus a random offset in
	 * [-mrange/2, mrange/2), clamped to rows 400 to 580. For 0..799 the offset is about ±199.
	 * Recursion stops when an interval has no interior column, which also keeps mrange at least 1.
	 */
	void calcMountain(int[] yr, int left, int right) {
		int x = (left+right)/2;		
		if(x==left || x==right) return;
		int mrange = (right-left)/2; 
		int y = (yr[left]+yr[right])/2+r.nextInt(mrange)-mrange/2;
			if (y<400) y=400;
			if (y>580) y = 580;
		yr[x]=y;
		calcMountain(yr, left, x);
		calcMountain(yr, x, right);
	}
	
	/**
	 * The top three rows are grey shades 0xd0, 0xb0 and 0x90; deeper rows tile the rock texture by
	 * modulo.
	 */
	int calcMountainColor(int x, int y, int yr, int sy) {
		if (y<yr+ROCKBORDER) { 
			int b = 0xd0-(y-yr)*0x20;
			return 0xff000000 + (b<<16) + (b<<8) + b; 
		}
		else return rock.getRGB(x%rock.getWidth(), y%rock.getHeight());
	}
	
	void regenerateBG() {
		Graphics g = bg.getGraphics();
		g.drawImage(bgimage, 0, 0, this);
		g.drawImage(ground, 0, 0, this);
			
		g.drawString("Score: "+score, 10,20);
		g.drawString("Landings: "+landings, 10,40);
	}
	
	// MouseListener
	public void mouseClicked(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
	
	// KeyListener
	public void keyPressed(KeyEvent e) {
		switch(e.getKeyCode()) {
			case KeyEvent.VK_UP: vkright=false; vkleft=false; vkup=true; break;
			case KeyEvent.VK_LEFT: vkright=false; vkleft=true; vkup=false; break;
			case KeyEvent.VK_RIGHT: vkright=true; vkleft=false; vkup= false; break;
			case KeyEvent.VK_S: if(running==false) startGame(); break; 
		}
	}
	public void keyReleased(KeyEvent e) {
		switch(e.getKeyCode()) {
			case KeyEvent.VK_UP: vkup=false; break;
			case KeyEvent.VK_LEFT: vkleft=false; break;
			case KeyEvent.VK_RIGHT: vkright=false; break;
		}
	}
	public void keyTyped(KeyEvent e) {}	
}
