/*
 * Holds the game grid and resolves chain reactions on a background thread. Each cell packs its
 * atom count into the low three bits, one owner flag in bits 5 to 8, and blank and frame markers
 * in higher bits; the static masks split them apart. Init allocates the grid and starts run, which
 * repeatedly calls Stable and, while any cell is over capacity, Reaction; with a GUI attached,
 * each explosion blocks in forceRepaint until the GUI sets iPainted. rows and columns are static,
 * so every Board, copies included, shares one size.
 */
import javax.microedition.lcdui.Canvas;

class Board implements Runnable {
  
  public int[][] board;
  public static int rows, columns;
  
  public static final int SQUARE_EMPTY = 0;
  public static final int SQUARE_ONE_ATOM = 1;
  public static final int SQUARE_TWO_ATOMS = 2;
  public static final int SQUARE_THREE_ATOMS = 3;
  public static final int SQUARE_FOUR_ATOMS = 4;
  /**
   * Shares the low bits with the atom count, so ORing it into a cell makes NumAtoms read 5 or 7.
   */
  public static final int SQUARE_BANG = 5;

  public static final int SQUARE_PLAYER1 = (1<<5);
  public static final int SQUARE_PLAYER2 = (1<<6);
  public static final int SQUARE_PLAYER3 = (1<<7);
  public static final int SQUARE_PLAYER4 = (1<<8);
  
  public static final int SQUARE_BLANK = (1<<10);
  
  public static final int SQUARE_FRAME_1 = (1<<11);
  public static final int SQUARE_FRAME_2 = (1<<12);
  public static final int SQUARE_FRAME_3 = (1<<13);
  
  public static final int PLAYER_MASK =  (15<<5);
  public static final int ATOM_COUNT_MASK = (7);
  public static final int FRAME_MASK = (7<<11);
  
  private Thread iExplosionThread;
  private boolean iThreadRun = true;
  
  private AtomicGUI iGUI;
  
  public Board() {
  }
  
  public Board(int numRows, int numColumns) {
    
    rows = numRows;
    columns = numColumns;
  }
  
  public synchronized boolean AddAtom(int aPlayer, int aX, int aY) {
    
    // Rejects a cell occupied by another owner; an empty cell or one already holding aPlayer's bit
    // passes. Example: a cell of SQUARE_PLAYER2 plus 1 atom refuses SQUARE_PLAYER1.
    if ((board[aX][aY] != SQUARE_EMPTY) & !((aPlayer & board[aX][aY]) == aPlayer)) {
      iReacting = false;
      return false;
    }
    
    board[aX][aY] |= aPlayer;
    // The increment lands in the count bits, so an empty cell becomes SQUARE_PLAYER1 | 1 after its
    // first atom.
    board[aX][aY]++;
    // clear players frame
    board[aX][aY] = (board[aX][aY] & ~FRAME_MASK);
    // Frame bits lie outside both PLAYER_MASK and ATOM_COUNT_MASK, so NumAtoms and Player ignore
    // them.
    board[aX][aY] |= SQUARE_FRAME_1;
    
    return true;
  }
  
  public boolean AtomStable(int x, int y) {
    
    if ((board[x][y] & SQUARE_BANG) == SQUARE_BANG)  // don't recheck if about to explode
      return false;
    
    int num = NumAtoms(x, y);
    
    // Capacity is 2 in a corner, 3 on an edge and 4 inside; corners are tested first because they
    // also count as edges.
    if (num >= 4)
      return false;
    if (Corner(x,y) & num >= 2) {
      return false;
    } else if (Edge(x,y) & num >= 3) {
      return false;
    }
    
    return true;
  }
  
  private void Bang(int x, int y) {
    
    board[x][y] |= SQUARE_BANG; // check explosion
    // Each forceRepaint waits for a frame, so an explosion shows the bang state and then the blank
    // state before the scan moves on.
    forceRepaint();
    board[x][y] = SQUARE_BLANK; // clear color
    
    forceRepaint();
  }
  
  /**
   * A new Board with its own copy of the cells, and no GUI or thread.
   */
  public Board Copy() {
    
    Board copy = new Board();
    // Sized by the static rows and columns, which the copy shares with this board.
    copy.board = new int[rows][columns];
    for (int i=0; i<rows; i++)
      System.arraycopy(board[i], 0, copy.board[i], 0, columns);
    
    return copy;
  }
  
  public boolean Corner(int i, int j) {
    
    // i is compared with rows and j with columns, matching the board[i][j] layout.
    return ((i==0 & j==0)
        |(i==0 & j==columns-1)
        |(i==rows-1 & j==0)
        |(i==rows-1 & j==columns-1));
  }
  
  public boolean Edge(int i, int j) {
    
    return ((i==0)|(j==0)|(i==rows-1)|(j==columns-1));
  }
  
  public void Init() {
    
    int i, j;
    
    board = new int[rows][columns];
    
    for (i=0; i<rows; i++) {
      for (j=0; j<columns; j++) {
        board[i][j] = SQUARE_EMPTY;
      }
    }
    
    // Only Init starts a thread, so a board made by Copy never reacts on its own.
    iExplosionThread = new Thread(this);
    iExplosionThread.start();
  }
  
  public final int NumAtoms(int x, int y) {
    
    return (board[x][y] & (ATOM_COUNT_MASK));
  }
  
  public final int Player(int x, int y) {
    
    return board[x][y] & (PLAYER_MASK);
  }
  
  public void Reaction() {
    
    int i, j;
    
    // for each square, place atoms on neighbours if atom count is greater than the square reacts to
    for (i=0; i<rows; i++) {
      // One pass runs top-left to bottom-right, so a cell raised by an earlier explosion can fire
      // later in the same pass.
      for (j=0; j<columns; j++) {
        
        int num = NumAtoms(i, j);
        int player = Player(i, j);
        
        // Checks run corner, edge, interior, and each firing branch ends with continue, so an edge
        // branch only sees a non-corner edge cell and the interior branch only an interior cell,
        // which keeps every neighbour index in range.
        if (Corner(i, j) & num >= 2) {
          if ((i==0) & (j==0)) {
            // A neighbour is rewritten as its count plus one with the exploding owner's bit,
            // capturing it and dropping frame or blank bits. Example: (0,0) holding 2 for player 1
            // gives (1,0) and (0,1) one more atom each and player 1's bit, then turns blank.
            board[i+1][j] = (NumAtoms(i+1, j) + 1) | player;
            board[i][j+1] = (NumAtoms(i, j+1) + 1) | player;
            
            Bang(i, j);
            continue;
          } else if ((i==0) & (j==columns-1)) {
            board[i+1][j] = (NumAtoms(i+1, j) + 1) | player;
            board[i][j-1] = (NumAtoms(i, j-1) + 1) | player;
            
            Bang(i, j);
            continue;
          } else if ((i==rows-1) & (j==0)) {
            board[i-1][j] = (NumAtoms(i-1, j) + 1) | player;
            board[i][j+1] = (NumAtoms(i, j+1) + 1) | player;
            
            Bang(i, j);
            continue;
          } else if ((i==rows-1) & (j==columns-1)) {
            board[i-1][j] = (NumAtoms(i-1, j) + 1) | player;
            board[i][j-1] = (NumAtoms(i, j-1) + 1) | player;
            
            Bang(i, j);
            continue;
          }
        }
        if (Edge(i, j) & num >= 3) {
          
          if (j==0) {
            board[i+1][j] = (NumAtoms(i+1, j) + 1) | player;
            board[i-1][j] = (NumAtoms(i-1, j) + 1) | player;
            forceRepaint();
            board[i][j+1] = (NumAtoms(i, j+1) + 1) | player;
            
            Bang(i, j);
            continue;
          } else if (j==columns-1) {
            board[i+1][j] = (NumAtoms(i+1, j) + 1) | player;
            board[i-1][j] = (NumAtoms(i-1, j) + 1) | player;
            forceRepaint();
            board[i][j-1] = (NumAtoms(i, j-1) + 1) | player;
            
            Bang(i, j);
            continue;
          } else if (i==0) {
            board[i][j+1] = (NumAtoms(i, j+1) + 1) | player;
            board[i][j-1] = (NumAtoms(i, j-1) + 1) | player;
            forceRepaint();
            board[i+1][j] = (NumAtoms(i+1, j) + 1) | player;
            
            Bang(i, j);
            continue;
          } else if (i==rows-1) {
            board[i][j+1] = (NumAtoms(i, j+1) + 1) | player;
            board[i][j-1] = (NumAtoms(i, j-1) + 1) | player;
            forceRepaint();
            board[i-1][j] = (NumAtoms(i-1, j) + 1) | player;
            
            Bang(i, j);
            continue;
          }
        }
        if (num >= 4) {
          board[i][j-1] = (NumAtoms(i, j-1) + 1) | player;
          board[i+1][j] = (NumAtoms(i+1, j) + 1) | player;
          forceRepaint();
          board[i][j+1] = (NumAtoms(i, j+1) + 1) | player;
          board[i-1][j] = (NumAtoms(i-1, j) + 1) | player;
          
          Bang(i, j);
        }
      }
    }
    
    // Leaves iPainted false after the pass, as forceRepaint does before each wait.
    if (iGUI != null)
      iGUI.iPainted = false;
  }
  
  public int Score(int aPlayer) {
    
    int score = 0;
    for (int i=0; i<rows; i++) {
      for (int j=0; j<columns; j++) {
        // Counts only cells whose owner bits equal aPlayer exactly; each adds its atoms plus 3 for
        // an owned corner with no atoms or 2 for 2 or 3 atoms. Example: an interior cell with 3
        // atoms scores 5.
        if (Player(i, j) == aPlayer) {
          int num = NumAtoms(i,j);
          int mult = 0;
          if (Corner(i,j) & num == 0) {
            mult = 3;
          } else if (num == 2 | num == 3) {
            mult = 2;
          }
          score += (num+mult);
        }
      }
    }
    return score;
  }
  
  public void SetGui(AtomicGUI aGUI) {
    iGUI = aGUI;
  }
  
  /**
   * Shares the board's monitor with AddAtom, so a placement cannot interleave with this scan.
   */
  public synchronized boolean Stable() {
    
    for (int i=0; i<rows; i++) {
      for (int j=0; j<columns; j++) {
        if (!AtomStable(i,j)) {
          return false;
        }
      }
    }
    
    // Reached only once every cell is within capacity.
    if (iGUI != null)
      iGUI.UpdatePlayers();
    
    return true;         
  }
  
  public void Stop() {
    
    // run checks the flag at entry and after each 100 ms sleep, so the thread ends within one
    // loop.
    iThreadRun = false;
  }
  
  private final void forceRepaint()
  {
    if (iGUI != null) {
      iGUI.iPainted = false;
      iGUI.repaint();
      try {
        // Polls every 20 ms until the GUI reports a paint; with no GUI it returns at once, so an
        // unattached board reacts without pausing. An interrupt ends the wait early.
        while (!iGUI.iPainted) {
          Thread.sleep(20);
          iGUI.repaint();
        }
      } catch (InterruptedException ex) {
        ;
      }
    }
  }
  
  /**
   * True while run is resolving a reaction; cleared once the board is stable or when AddAtom
   * rejects a move.
   */
  public boolean iReacting = false;
  
  public void run() {
    
    if (!iThreadRun)
      return;
    
    while (true) {
      
      // Each unstable loop runs one Reaction and pauses 50 ms; once stable, the GUI's iMakingMove
      // is cleared.
      if (!Stable()) {
        iReacting = true;
        Reaction();
        
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {}
        if (iGUI != null)
          iGUI.UpdatePlayers();
        
      } else {
        if (iGUI != null)
          iGUI.iMakingMove = false;
        iReacting = false;
      }
      
      if (iGUI != null)
        iGUI.UpdatePlayers();
      
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {}      
      
      if (!iThreadRun)
        break;
    }
    
  }
  
}
