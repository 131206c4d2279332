/*
 * JUnit tests that build a togo board, place stones and read back its state. Stones are set up
 * with occupyField, and beginPlayBeing picks the computer's colour. Button clicks then make the
 * human moves. Each test checks the field array, button colours, tooltips, score, the stones list
 * or printed output. Captures are traced through the score, which falls by one for each white
 * stone removed and rises by one for each black stone removed.
 */
package org.syroro.thomas.togo;

import static org.junit.Assert.*;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Opens the board as main does and plays it by clicking its buttons.
 */
public class TogoTest {
  togo game;

  /**
   * Each test gets a fresh board.
   */
  @Before public void open() { game = new togo(); }

  /**
   * Disposes the window that holds the buttons, found from any button.
   */
  @After public void close() { SwingUtilities.getWindowAncestor( game.button[ 0][ 0]).dispose(); }

  /**
   * doClick with time 0 fires the button's action listeners on the calling thread.
   */
  void click( int x, int y) { game.button[ x][ y].doClick( 0); }

  int count( byte color) {
    int n = 0;
    for ( byte[] column : game.field) for ( byte f : column) if ( f == color) ++n;
    return n;
  }

  @Test public void clickPlacesBlackAndComputerAnswers() {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Stdout is captured with autoflush and restored in finally, so a failing click never leaves
    // it redirected.
    System.setOut( new PrintStream( printed, true));
    try {
      game.beginPlayBeing( togo.WHITE);
      click( 9, 9);
    } finally {
      System.setOut( out);
    }
    assertEquals( togo.BLACK, game.field[ 9][ 9]);
    assertEquals( togo.BLACK_COLOR, game.button[ 9][ 9].getBackground());
    assertEquals( 1, count( togo.BLACK));
    assertEquals( 1, count( togo.WHITE));
    // One score line is printed per move, once for the human and once for the computer's answer.
    // Carriage returns are stripped so the check also holds with Windows line endings.
    assertEquals( "Score: 5.5\nScore: 5.5\n", printed.toString().replace( "\r", ""));
  }

  @Test public void computerOpensAsBlack() {
    game.beginPlayBeing( togo.BLACK);
    assertEquals( 1, count( togo.BLACK));
    assertEquals( 0, count( togo.WHITE));
    assertTrue( game.playing);
  }

  @Test public void clickOnOccupiedFieldDoesNothing() {
    game.beginPlayBeing( togo.WHITE);
    click( 9, 9);
    int stones = game.stones.size();
    click( 9, 9);
    // The second click on the same field must add no stone to the stones list.
    assertEquals( stones, game.stones.size());
    assertEquals( 1, count( togo.WHITE));
  }

  @Test public void captureRemovesStoneAndMovesScore() {
    game.occupyField( 0, 0, togo.WHITE);
    game.occupyField( 1, 0, togo.BLACK);
    game.beginPlayBeing( togo.WHITE);
    // Black at (0,1) takes the last liberty of white at (0,0). The score drops from 5.5 to 4.5.
    click( 0, 1);
    assertEquals( togo.EMPTY, game.field[ 0][ 0]);
    assertNotEquals( togo.WHITE_COLOR, game.button[ 0][ 0].getBackground());
    assertNull( game.button[ 0][ 0].getToolTipText());
    assertEquals( 4.5f, game.score, 0);
  }

  @Test public void captureFreesTheCapturingStone() {
    game.occupyField( 1, 0, togo.WHITE);
    game.occupyField( 0, 1, togo.WHITE);
    game.occupyField( 2, 0, togo.BLACK);
    game.occupyField( 1, 1, togo.BLACK);
    game.occupyField( 0, 2, togo.BLACK);
    game.beginPlayBeing( togo.WHITE);
    // Black at (0,0) has no liberty itself, but it takes the last liberty of both white stones.
    // Removing them frees it again, and the score goes 5.5 − 2 = 3.5.
    click( 0, 0);
    assertEquals( "the stone on the last liberty stays", togo.BLACK, game.field[ 0][ 0]);
    assertEquals( "both white stones are taken", 3.5f, game.score, 0);
  }

  @Test public void emptyFieldsTakeTheColourOfTheNearestStone() {
    game.beginPlayBeing( togo.WHITE);
    click( 3, 3);
    for ( int x = 0; x < togo.BOARDSIZE; ++x) {
      for ( int y = 0; y < togo.BOARDSIZE; ++y) {
        if ( game.field[ x][ y] != togo.EMPTY) continue;
        double black = nearest( x, y, togo.BLACK), white = nearest( x, y, togo.WHITE);
        // Nearest is measured by straight-line distance. Fields equally near to both colours are
        // skipped.
        Color expected = black < white ? togo.BLACKENED_COLOR : togo.WHITENED_COLOR;
        if ( black != white) assertEquals( x + "/" + y, expected, game.button[ x][ y].getBackground());
      }
    }
  }

  /**
   * Brute-force search for the nearest stone. It returns Double.MAX_VALUE when no stone of that
   * colour is on the board.
   */
  double nearest( int x, int y, byte color) {
    double d = Double.MAX_VALUE;
    for ( int c = 0; c < togo.BOARDSIZE; ++c)
      for ( int r = 0; r < togo.BOARDSIZE; ++r)
        if ( game.field[ c][ r] == color) d = Math.min( d, Math.hypot( c - x, r - y));
    return d;
  }

  @Test public void stonesShowTheirDangerLevel() {
    game.occupyField( 9, 9, togo.BLACK);
    game.occupyField( 9, 10, togo.WHITE);
    // one opposing neighbour, three liberties
    assertEquals( "" + 1f / 3, game.button[ 9][ 9].getToolTipText());
    // The white stone shows the same ratio as the black one.
    assertEquals( "" + 1f / 3, game.button[ 9][ 10].getToolTipText());
    assertNull( game.button[ 9][ 8].getToolTipText());
  }

  @Test public void fullBoardEndsTheGame() {
    game.beginPlayBeing( togo.WHITE);
    for ( int x = 0; x < togo.BOARDSIZE; ++x)
      for ( int y = 0; y < togo.BOARDSIZE; ++y) game.field[ x][ y] = (x + y) % 2 == 0 ? togo.BLACK : togo.WHITE;
    game.move();
    assertFalse( game.playing);
    game.field[ 0][ 0] = togo.EMPTY;
    click( 0, 0);
    // The game is over, so clicking the freed field places nothing.
    assertEquals( togo.EMPTY, game.field[ 0][ 0]);
  }

  @Test public void groupsAreCapturedTogetherAndSuicideIsRemoved() {
    game.occupyField( 0, 0, togo.WHITE);
    game.occupyField( 1, 0, togo.WHITE);
    game.occupyField( 2, 0, togo.BLACK);
    game.occupyField( 0, 1, togo.BLACK);
    game.beginPlayBeing( togo.WHITE);
    // White (0,0) and (1,0) form one group whose last liberty is (1,1). Both are removed at once:
    // 5.5 − 2 = 3.5.
    click( 1, 1);
    assertEquals( togo.EMPTY, game.field[ 0][ 0]);
    assertEquals( togo.EMPTY, game.field[ 1][ 0]);
    assertEquals( 3.5f, game.score, 0);

    game.occupyField( 17, 18, togo.WHITE);
    game.occupyField( 18, 17, togo.WHITE);
    // Black at (18,18) sits between two white stones and is removed, raising the score to 4.5.
    click( 18, 18);
    assertEquals( "a black stone without liberties is taken", 4.5f, game.score, 0);
  }

  @Test public void killedBalanceCountsForTheComputersColour() {
    game.beginPlayBeing( togo.WHITE);
    // UndoData and Stone are inner classes, so they are created through the game instance.
    togo.UndoData undo = game.new UndoData();
    undo.stonesRemoved = new Vector();
    undo.stonesRemoved.add( game.new Stone( 0, 0, togo.BLACK));
    // With the computer as white, each removed black counts +1 and each removed white counts −1.
    // So 1 − 2 = −1.
    assertEquals( 1f, game.getKilledBalance( undo), 0);
    undo.stonesRemoved.add( game.new Stone( 1, 0, togo.WHITE));
    undo.stonesRemoved.add( game.new Stone( 2, 0, togo.WHITE));
    assertEquals( -1f, game.getKilledBalance( undo), 0);
  }
}
