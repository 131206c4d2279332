/*
 * Plays Go on a 19 by 19 grid of buttons: the person clicks a point, that stone is placed and
 * captured groups are removed, and the program then picks its own reply by trying every empty
 * point. The board is kept twice, in field (BLACK 1, WHITE -1, EMPTY 0 per point) and in the
 * stones vector, and every path that places or removes stones updates both. move tries each
 * candidate with simulateOccupyField, scores the resulting position from nearest-stone influence,
 * a danger ratio per stone and the capture balance, then reverses it with undoOccupyField before
 * the next try. The unchecked array is shared scratch space for the recursive group searches and
 * is all true between calls.
 */
package org.syroro.thomas.togo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;

//
// plays in a cheap way
//
// To Do
//
//    - rewrite of NO LIBS
//    - dangerLevel
//    - influence vom groupScore abhängig machen, nicht von Steinen
//    - Loop detection
//    - procedures aufteilen, kürzer!

public class togo implements ActionListener {

  /**
   * With no argument or "b" the program takes WHITE, so the person plays BLACK and clicks first;
   * any other first argument makes the program BLACK, and it opens with a move at once.
   */
  public static void main( String[] args) {

    togo togo = new togo();

    if ( args.length == 0 || args[0].equals( "b")) {
      togo.beginPlayBeing( WHITE);
    } else {
      // BLACK = 1 beginnt
      togo.beginPlayBeing( BLACK);
    }
  }

  /**
   * Colours are signed so that opposite is plain negation and sums of colours give a balance:
   * BLACK counts +1, WHITE -1, EMPTY 0.
   */
  protected static final byte EMPTY = 0;
  protected static final byte BLACK = 1;
  protected static final byte WHITE = -1;
  protected static final char EMPTY_SYMBOL = '+';
  protected static final char BLACK_SYMBOL = '*';
  protected static final char WHITE_SYMBOL = 'o';
  protected static final Color EMPTY_COLOR = new Color( 0x805000);
  protected static final Color BLACK_COLOR = Color.black;
  protected static final Color WHITE_COLOR = Color.white;
  protected static final Color BLACKENED_COLOR = new Color( 0x707070);
  protected static final Color WHITENED_COLOR = new Color( 0x909090);
  protected static final Color EQUAL_COLOR = new Color( 0x808080);
  protected static final int BOARDSIZE = 19;
  /**
   * Preferred width and height in pixels of each point's button.
   */
  protected static final int GRIDSIZE = 8;
  /**
   * Weights for the three terms in move: each point of influence counts 1, each unit of danger
   * ratio 100 and each captured stone 200.
   */
  protected static final float INFLUENCE_FAKTOR = 1.0F;
  protected static final float DANGERLEVEL_FAKTOR = 100.0F;
  protected static final float KILLED_FAKTOR = 200.0F;
    
  /**
   * Indexed [column][row]; must agree with stones at all times outside a single update.
   */
  protected byte field[][] = new byte[ BOARDSIZE][ BOARDSIZE];
  protected JButton button[][] = new JButton[ BOARDSIZE][ BOARDSIZE];
  /**
   * Marks points not on the current search path of hasLiberties or countLiberties; each search
   * clears a mark on entry and sets it back before returning.
   */
  protected boolean unchecked[][] = new boolean[ BOARDSIZE][ BOARDSIZE];
  protected byte MINE;
  protected byte HIS;
  protected boolean playing = false;
  /**
   * Changed only by real placements through adjustScores; simulations leave it alone.
   */
  protected float score = 5.5F;
  /**
   * Every stone on the board in the order added; removed stones leave it, and undo appends them
   * again at the end.
   */
  protected Vector stones = new Vector();
  
   
  /**
   * Enough to reverse one simulated placement: the stone placed and the stones it caused to be
   * removed.
   */
  class UndoData {
    Stone stoneAdded;
    Vector stonesRemoved;
  }
  
  /**
   * A stone on the board; removeDeadStones sets alive in its judging loop and removes every stone
   * whose flag is false in its second loop.
   */
  class Stone {
    int column;
    int row;
    byte color;
    // BItte fertig prüfen und zurückgetragen
    boolean alive = true;
    
    public Stone( int column, int row, byte color) {
      this.column = column;
      this.row = row;
      this.color = color;
    }
  }
  
  /**
   * Builds one button per point at grid column x, row y, all sharing this listener, and sets each
   * unchecked mark to true as the searches require.
   */
  public togo() {
    JFrame f = new JFrame( "togo.");
    Container c = f.getContentPane();

    c.setLayout( new GridBagLayout());
    
    for ( int x = 0; x < BOARDSIZE; ++x) {
      for ( int y = 0; y < BOARDSIZE; ++y) {
        JButton b = button[ x][ y] = new JButton();
        b.setBackground( EMPTY_COLOR);
        b.setPreferredSize( new Dimension( GRIDSIZE, GRIDSIZE));
        constrain( c, b, x, y, 1, 1);
        b.addActionListener( this);
        unchecked[ x][ y] = true;
      }
    }

    f.pack();
    f.show();
  }

  /**
   * The program moves first when it is BLACK; playing is set only afterwards, so clicks before
   * that are ignored.
   */
  public void beginPlayBeing( byte myColor) {
    MINE = myColor;
    HIS = opposite( MINE);

    if ( MINE == BLACK) {
      move();
    }

    playing = true;
  }

  /**
   * Clicks on occupied points are dropped; otherwise the person's stone is placed and the program
   * replies at once within the same click.
   */
  protected void buttonPressed( int x, int y) {
    if ( !playing) return;
    if ( field[ x][ y] != EMPTY) {
      // no double moves are allowed
      return;
    }

    occupyField( x, y, HIS);
    move();
  }

  protected void occupyField( int x, int y, byte color) {
    Stone stone = new Stone( x, y, color);
    stones.add( stone);
    field[ x][ y] = color;
    button[ x][ y].setBackground( colorOf( color));
    
    // Captures are resolved before redrawing, so showInfluences repaints the points just emptied,
    // since it gives every empty point a new background.
    adjustScores( removeDeadStones());
    
    showInfluences();
    showDangers();
    getInfluence();
    getDangerLevel();
    
    System.out.println( "Score: " + score);
  }

  /**
   * A removed BLACK stone adds 1 and a removed WHITE stone subtracts 1; for example capturing two
   * WHITE stones lowers 5.5 to 3.5.
   */
  protected void adjustScores( Vector stonesRemoved) {
    for ( int i = 0; i < stonesRemoved.size(); ++i) {
      Stone stone = (Stone)stonesRemoved.elementAt( i);
      score += stone.color;
    }
  }

  /**
   * Same board change as occupyField but without buttons, score or output, so move can try a point
   * and reverse it.
   */
  protected UndoData simulateOccupyField( int x, int y, byte color) {
    UndoData undoData = new UndoData();
    Stone occupyingStone = new Stone( x, y, color);
    stones.add( occupyingStone);
    undoData.stoneAdded = occupyingStone;
    field[ x][ y] = color;
    undoData.stonesRemoved = removeDeadStones();
    
    return undoData;
  }
  
  /**
   * Reverses in opposite order: removed stones return first, then the placed stone leaves.
   * Restored stones go to the end of stones, so their order there can differ from before, which
   * matters where getInfluence breaks ties by order.
   */
  protected void undoOccupyField( UndoData undoData) {
    for ( int i = 0; i < undoData.stonesRemoved.size(); ++i) {
      Stone stone = (Stone)undoData.stonesRemoved.elementAt( i);
      stones.add( stone);
      stone.alive = true;
      field[ stone.column][ stone.row] = stone.color;
    }
    
    Stone occupyingStone = undoData.stoneAdded;
    stones.remove( occupyingStone);
    field[ occupyingStone.column][ occupyingStone.row] = EMPTY;
  }

  /**
   * Shades each empty point by its nearest stone: darker grey for BLACK, lighter grey for WHITE,
   * middle grey only when there are no stones at all.
   */
  protected void showInfluences() {
    for ( int x = 0; x < BOARDSIZE; ++x) {
      for ( int y = 0; y < BOARDSIZE; ++y) {
        if ( field[ x][ y] == EMPTY) {
          float influence = getInfluence( x, y);
          button[ x][ y].setBackground( influence > 0 ? BLACKENED_COLOR : influence < 0 ? WHITENED_COLOR : EQUAL_COLOR);
        }
      }
    }
  }

  /**
   * Occupied points get their danger ratio as tooltip; empty points lose theirs.
   */
  protected void showDangers() {
    for ( int x = 0; x < BOARDSIZE; ++x) {
      for ( int y = 0; y < BOARDSIZE; ++y) {
        button[ x][ y].setToolTipText( field[ x][ y] == EMPTY ? null : "" + getDangerLevel( x, y));
      }
    }
  }
  
  /**
   * The result lists the opponent's removed stones first; if the placed group still has no liberty
   * after captures, it is removed too.
   */
  protected Vector removeDeadStones() {
    Vector stonesRemoved = new Vector();
    // The stone just placed is the last one in stones. Its opponent's stones are judged and
    // removed first, so a capture frees the placed stone before its own colour is judged.
    byte placedColor = ((Stone)stones.lastElement()).color;

    for ( int pass = 0; pass < 2; ++pass) {
      byte judgedColor = pass == 0 ? opposite( placedColor) : placedColor;
      // Every stone of a colour is judged before any is removed, so one removal cannot change
      // another stone's result in the same pass.
      for ( int i = 0; i < stones.size(); ++i) {
        Stone stone = (Stone)stones.elementAt( i);
        if ( stone.color == judgedColor) stone.alive = hasLiberties( stone.column, stone.row);
      }

      for ( int i = 0; i < stones.size(); ++i) {
        Stone stone = (Stone)stones.elementAt( i);
        if ( ! stone.alive) {
          // Stone does not override equals, so this removes this very object.
          stones.removeElement( stone);
          stonesRemoved.add( stone);
          field[ stone.column][ stone.row] = EMPTY;
          // the following stone has moved to index i
          --i;
        }
      }
    }
    
    return stonesRemoved;
  }
  
  /**
   * Depth-first search over the same-coloured group: the point is marked as on the path, each
   * neighbour is asked through isLiberty, and the mark is restored on every exit. A lone stone
   * beside one empty point returns true there; one boxed in by edges and the other colour returns
   * false.
   */
  protected boolean hasLiberties( int column, int row) {
    unchecked[ column][ row] = false;

    if ( isLiberty( column - 1, row, column, row)) {
      unchecked[ column][ row] = true;
      return true;
    }
    if ( isLiberty( column + 1, row, column, row)) {
      unchecked[ column][ row] = true;
      return true;
    }
    if ( isLiberty( column, row - 1, column, row)) {
      unchecked[ column][ row] = true;
      return true;
    }
    if ( isLiberty( column, row + 1, column, row)) {
      unchecked[ column][ row] = true;
      return true;
    }
    unchecked[ column][ row] = true;
  
    return false;
  }

  /**
   * The checks run in order off-board, empty, on-path, colour, so an empty point counts whatever
   * the origin's colour and only unvisited stones of the origin's colour are searched further.
   */
  protected boolean isLiberty( int column, int row, int originColumn, int originRow) {
    if ( column < 0 || row < 0 || column >= BOARDSIZE || row >= BOARDSIZE) return false;
    if ( field[ column][ row] == EMPTY) return true;
    // Stein ist auf dem Pfad mich zu erreichen
    if ( ! unchecked[ column][ row]) return false;
    
    if ( field[ originColumn][ originRow] != field[ column][ row]) return false;
      
    return hasLiberties( column, row);
  }

  /**
  * Returns the number of liberties this stone has.
  */
  protected int countLiberties( int c, int r, byte color) {
    // color is the opposing colour, which stops the walk; it spreads through the starting stone's
    // group adding 1 per empty point reached. Marks are reset on return, so an empty point reached
    // from two group stones or along two paths counts more than once. A lone stone in the open
    // gives 4, in a corner 2.
    int libertyCount = 0;

    if ( c < 0 || r < 0 || c >= BOARDSIZE || r >= BOARDSIZE) return libertyCount;
    if ( field[ c][ r] == EMPTY) return ++libertyCount;
    // Stein ist von meiner Ausgangsfarbe
    if ( field[ c][ r] == color) return libertyCount;
    // Stein ist auf dem Pfad in den Kessel rein
    if ( ! unchecked[ c][ r]) return libertyCount;
    
    unchecked[ c][ r] = false;
    
    libertyCount += countLiberties( c - 1, r, color);
    libertyCount += countLiberties( c + 1, r, color);
    libertyCount += countLiberties( c, r - 1, color);
    libertyCount += countLiberties( c, r + 1, color);
    
    unchecked[ c][ r] = true;
    
    return libertyCount;
  }

  /**
  * Returns the number of neighbours this stone has in the given color.
  */
  protected int countNeighbours( int c, int r, byte color) {
    // Counts orthogonal neighbours of the given colour, skipping sides past the edge, so the
    // result is 0 to 4.
    int count = 0;

    if ( c > 0 && color == field[ c - 1][ r]) ++count;
    if ( c < BOARDSIZE - 1 && color == field[ c + 1][ r]) ++count;
    if ( r > 0 && color == field[ c][ r - 1]) ++count;
    if ( r < BOARDSIZE - 1 && color == field[ c][ r + 1]) ++count;

    return count;
  }

  /**
   * Ties keep the earliest point in column-then-row order, since only a strictly greater score
   * replaces the best; a NaN score never compares greater and so is never chosen.
   */
  protected void move() {
    // Starting at the lowest int value lets the first real score win.
    float bestScore = Integer.MIN_VALUE;
    int bestPosition[] = null;

    for ( int x = 0; x < field.length; ++x) {
      for ( int y = 0; y < field[ 0].length; ++y) {
        if ( field[ x][ y] != EMPTY) continue;
        
        UndoData undoData = simulateOccupyField( x, y, MINE);
      
        // ToDo
        // sehe ich, dass andere gekillt werden, ist das super
        // sehe ich, dass ich gekillt werde, ist das schlecht
        // sehe ich gar nichts, ist das auch doof
        float currentScore = 0;
        currentScore += getInfluence() * INFLUENCE_FAKTOR;
        currentScore -= getDangerLevel() * DANGERLEVEL_FAKTOR;
        currentScore += getKilledBalance( undoData) * KILLED_FAKTOR;
        
        undoOccupyField( undoData);
        
        if ( currentScore > bestScore) {
          bestScore = currentScore;
          bestPosition = new int[ 2];
          bestPosition[ 0] = x;
          bestPosition[ 1] = y;
        }
      }
    }

    // No point was chosen, so play ends and later clicks are ignored.
    if ( bestPosition == null) {
      playing = false;
      return;
    }

    occupyField( bestPosition[ 0], bestPosition[ 1], MINE);
      
  }

  /**
   * Sums the colours of removed stones and signs the sum for MINE: with MINE WHITE and two BLACK
   * stones removed, killed is 2 and the result is -2 * -1 = 2; losing own stones gives a negative
   * result.
   */
  protected float getKilledBalance( UndoData undoData) {
    int killed = 0;
    
    for ( int j = 0; j < undoData.stonesRemoved.size(); ++j) {
      Stone cs = (Stone)undoData.stonesRemoved.elementAt( j);
      killed += cs.color;
    }
    
    // Killed must be positive!
    return -killed * MINE;
  }
  
  /**
   * Own stones add their ratio and opposing stones subtract theirs, so move, which subtracts the
   * result, avoids threatened own stones and favours threatened opposing ones.
   */
  protected float getDangerLevel() {
    float dangerLevel = 0;
    
    for ( int j = 0; j < stones.size(); ++j) {
      Stone cs = (Stone)stones.elementAt( j);
      
      // Multiplikation mit MINE, damit dangerLevel bei der kalkulierten Farbe positiv ist
      // Multiplikation mit Farbe des Steins, damit bei eigenen Schwellen gegen die Gefahr
      // generiert wird und bei gegnerischen dafür, die Gefahr zu erzeugen
      
      dangerLevel += getDangerLevel( cs.column, cs.row) * MINE * cs.color;
    }
    
    return dangerLevel;
  }
  
  /**
   * Opposing neighbours over counted liberties: 3 neighbours and 1 liberty give 3.0, a free stone
   * 0 / 4 = 0. With no liberty the board is printed row by row, and float division then yields
   * infinity, or NaN when there are no opposing neighbours either.
   */
  protected float getDangerLevel( int c, int r) {
    byte opponent = opposite( field[ c][ r]);
    
    float neighbours = countNeighbours( c, r, opponent);
    float liberties = countLiberties( c, r, opponent);

    // Wie kann es sein, dass der Stein keine Libertys mehr hat???
    
    if ( liberties == 0) {
      System.out.println( "NO LIBS AT " + c + "/" + r);
      
      for ( int y = 0; y < BOARDSIZE; ++y) {
        for ( int x = 0; x < BOARDSIZE; ++x) {
          System.out.print( symbolOf( field[ x][ y]));
        }
        System.out.println();
      }
    }

    return neighbours / liberties;
  }

  /**
  * Returns the number of fields nearest to own stones minus the number of fields
  * nearest to opposing stones.
  */
  /* Ideen:
       - Nur positive Influences anchechnen (also Schlagmöglichkeiten)
       - Netze berücksichtigen
       - Gekettete Steine ähnlich wie Netze
   */
  protected float getInfluence() {
    // Each point, occupied ones included, adds +1 if its nearest stone has MINE's colour and -1
    // for the other; with MINE BLACK and one BLACK stone alone the total is 361.
    float influence = 0;
    
    for ( int x = 0; x < field.length; ++x) {
      for ( int y = 0; y < field[ 0].length; ++y) {
        float fieldInfluence = getInfluence( x, y);
        influence += fieldInfluence * MINE > 0 ? 1 : fieldInfluence * MINE < 0 ? -1 : 0;
      }
    }

    return influence;
  }
    
  /**
   * Colour of the nearest stone by straight-line distance, or 0 with no stones; on equal distance
   * the stone earlier in stones wins, since only a strictly shorter distance replaces it.
   */
  protected float getInfluence( int c, int r) {
      float influence = 0;
      float nearestDistance = Integer.MAX_VALUE;
      
      for ( int i = 0; i < stones.size(); ++i) {
        Stone stone = (Stone)stones.elementAt( i);
        float d = distance( stone.column, stone.row, c, r);
        
        if ( d < nearestDistance) {
          nearestDistance = d;
          influence = stone.color;
        }
      }

      return influence;
    }
    
   /**
    * Euclidean distance; from (0,0) to (3,4) it is 5.
    */
   protected float distance( int xs, int ys, int xe, int ye) {
     float xm = xs - xe;
     float ym = ys - ye;
   
     return (float)Math.sqrt( xm * xm + ym * ym);
   }
    
   /**
    * Any value other than EMPTY and WHITE maps to black.
    */
   protected Color colorOf( byte color) {
    return color == EMPTY ? EMPTY_COLOR : color == WHITE ? WHITE_COLOR : BLACK_COLOR;
   }

   /**
    * Any value other than EMPTY and WHITE prints as BLACK_SYMBOL.
    */
   protected char symbolOf( byte color) {
    return color == EMPTY ? EMPTY_SYMBOL : color == WHITE ? WHITE_SYMBOL : BLACK_SYMBOL;
   }

  /**
   * Finds the clicked button by scanning the grid and passes its column and row on; a source
   * outside the grid is ignored.
   */
  public void actionPerformed( ActionEvent evt) {
    Object o = evt.getSource();

    for ( int x = 0; x < button.length; ++x) {
      for ( int y = 0; y < button[ 0].length; ++y) {
        if ( o.equals( button[ x][ y])) {
          buttonPressed( x, y); return;
        }
      }
    }
  }

  /**
   * Negation swaps BLACK and WHITE and leaves EMPTY as EMPTY.
   */
  protected byte opposite( byte color) {
    return (byte)-color;
  }

  /**
   * Defaults the fill to BOTH.
   */
  protected static void constrain( Container container, Component component, int column, int row, int width, int height) {
    constrain( container, component, column, row, width, height, GridBagConstraints.BOTH);
  }

  /**
   * Places the component at the given cell with weight 1 both ways, anchored top-left, without
   * insets or padding; the container must already use GridBagLayout or the cast fails.
   */
  protected static void constrain( Container container, Component component, int column, int row, int width, int height, int fill) {
    ((GridBagLayout)container.getLayout()).setConstraints( component, new GridBagConstraints( column, row, width, height, 1, 1, GridBagConstraints.NORTHWEST, fill, new Insets( 0, 0, 0, 0), 0, 0));
    container.add( component);
  }

}
