import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * The game screen: draws the board and the cursor, takes the humans' moves from the keys, plays
 * the computers' and keeps the turn. Players are numbered humans first, then computers; player n
 * plays Board.SQUARE_PLAYERn. The board's thread calls UpdatePlayers, and waits for iPainted
 * while an explosion is shown.
 */
class AtomicGUI extends Canvas {
  
  /**
   * Cells along each side of the square board.
   */
  public static final int SIZE = 6;
  
  private static final int[] COLOURS = { 0xFF0000, 0x0000FF, 0x00A000, 0xFF8000 };
  
  volatile boolean iPainted;
  volatile boolean iMakingMove;
  
  private Display iDisplay;
  private Form iForm;
  private Board iBoard;
  
  private int iNumHumanPlayers;
  private int iNumPlayers;
  private int iAIIntelligence;
  
  private int iTurn;
  private int iMoves;
  private boolean iGameOver;
  private int iX, iY;
  private Random iRandom = new Random();
  
  AtomicGUI(Display aDisplay, Form aForm, int aHumans, int aComputers, int aIntelligence) {
    iDisplay = aDisplay;
    iForm = aForm;
    iNumHumanPlayers = aHumans;
    iNumPlayers = aHumans + aComputers;
    iAIIntelligence = aIntelligence;
    
    iBoard = new Board(SIZE, SIZE);
    iBoard.SetGui(this);
    iBoard.Init();
  }
  
  private int Colour(int aPlayer) {
    
    int n = 0;
    while ((Board.SQUARE_PLAYER1 << n) != aPlayer)
      n++;
    return COLOURS[n];
  }
  
  protected void keyPressed(int aKeyCode) {
    
    int action = getGameAction(aKeyCode);
    
    if (action == LEFT && iX > 0) {
      iX--;
    } else if (action == RIGHT && iX < SIZE-1) {
      iX++;
    } else if (action == UP && iY > 0) {
      iY--;
    } else if (action == DOWN && iY < SIZE-1) {
      iY++;
    } else if (action == FIRE && iTurn < iNumHumanPlayers && !iMakingMove) {
      MakeMove(iX, iY);
    }
    repaint();
  }
  
  /**
   * Plays a cell for the player whose turn it is. A refused cell leaves the turn where it was.
   */
  private void MakeMove(int aX, int aY) {
    
    if (iBoard.AddAtom(Board.SQUARE_PLAYER1 << iTurn, aX, aY)) {
      iMakingMove = true;
      iMoves++;
      iTurn = (iTurn + 1) % iNumPlayers;
      repaint();
    }
  }
  
  protected void paint(Graphics aGraphics) {
    
    int cell = Math.min(getWidth(), getHeight()) / SIZE;
    
    aGraphics.setColor(255, 255, 255);
    aGraphics.fillRect(0, 0, getWidth(), getHeight());
    
    for (int x=0; x<SIZE; x++) {
      for (int y=0; y<SIZE; y++) {
        
        int px = x*cell;
        int py = y*cell;
        int num = iBoard.NumAtoms(x, y);
        
        if ((iBoard.board[x][y] & Board.SQUARE_BLANK) != 0) {
          aGraphics.setColor(192, 192, 192);
          aGraphics.fillRect(px, py, cell, cell);
        } else if ((num & Board.SQUARE_BANG) == Board.SQUARE_BANG) {
          aGraphics.setColor(Colour(iBoard.Player(x, y)));
          aGraphics.fillRect(px, py, cell, cell);
        } else {
          for (int a=0; a<num; a++) {
            aGraphics.setColor(Colour(iBoard.Player(x, y)));
            aGraphics.fillArc(px + 2 + (a%2)*cell/2, py + 2 + (a/2)*cell/2, cell/2 - 3, cell/2 - 3, 0, 360);
          }
        }
        aGraphics.setColor(128, 128, 128);
        aGraphics.drawRect(px, py, cell, cell);
      }
    }
    
    aGraphics.setColor(COLOURS[iTurn]);
    aGraphics.drawRect(iX*cell + 1, iY*cell + 1, cell - 2, cell - 2);
    aGraphics.drawRect(iX*cell + 2, iY*cell + 2, cell - 4, cell - 4);
    
    iPainted = true;
  }
  
  /**
   * Called by the board's thread. Once every player has moved once, a player who owns no cell
   * is out and is skipped; when one is left, the game ends and the options form returns. On a
   * computer's turn, once the board is stable, the computer moves.
   */
  public void UpdatePlayers() {
    
    if (iGameOver)
      return;
    
    if (iMoves >= iNumPlayers) {
      int left = 0, winner = 0;
      for (int p=iNumPlayers-1; p>=0; p--) {
        if (iBoard.Score(Board.SQUARE_PLAYER1 << p) > 0) {
          left++;
          winner = p;
        }
      }
      
      if (left <= 1) {
        iGameOver = true;
        iBoard.Stop();
        iDisplay.setCurrent(new Alert("Game over", "Player " + (winner+1) + " wins", null, AlertType.INFO), iForm);
        return;
      }
      
      while (iBoard.Score(Board.SQUARE_PLAYER1 << iTurn) == 0) {
        iTurn = (iTurn + 1) % iNumPlayers;
        repaint();
      }
    }
    
    // Only while no move settles and no reaction runs: Board.run clears iMakingMove just after
    // Stable() calls this, so a move is started by the call that follows.
    if (iTurn >= iNumHumanPlayers && !iMakingMove && !iBoard.iReacting)
      ComputerMove();
  }
  
  /**
   * Tries each cell that AddAtom takes for the player on a copy of the board, lets the copy react
   * until it is stable, and plays the cell whose copy scores best for that player, plus a random
   * amount from 0 to iAIIntelligence.
   */
  private void ComputerMove() {
    
    int player = Board.SQUARE_PLAYER1 << iTurn;
    Move best = null;
    
    for (int x=0; x<SIZE; x++) {
      for (int y=0; y<SIZE; y++) {
        Board copy = iBoard.Copy();
        if (copy.AddAtom(player, x, y)) {
          // A crowded board can react for ever.
          for (int n=0; n<SIZE*SIZE && !copy.Stable(); n++)
            copy.Reaction();
          int score = copy.Score(player) + iRandom.nextInt(iAIIntelligence + 1);
          if (best == null || score > best.score)
            best = new Move(x, y, score);
        }
      }
    }
    MakeMove(best.x, best.y);
  }
}
