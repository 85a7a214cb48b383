/*
 * Each test starts the Atomic MIDlet in MicroEmulator's headless host, reaches the options form
 * with the Start command, sets its gauges with keys and presses Play, then drives the game screen
 * with arrow keys and FIRE. Private state is read by reflection. Board rules are tested on bare
 * boards built by emptyBoard. Because screen changes and key events are handled on other threads,
 * key, shown and await wait for them before any assertion.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host and drives it with commands and keys.
 */
public class AtomicTest {

  private Atomic.AtomicIntro iIntro;

  @Before
  public void startMIDlet() throws Exception {
    System.setProperty("java.awt.headless", "true");
    // The system class loader is used so that the casts to Atomic.AtomicIntro, AtomicGUI and Board
    // in these tests match the MIDlet's own classes; record stores are kept in memory.
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Atomic"});
    iIntro = shown(Atomic.AtomicIntro.class);
  }

  @Test
  public void introIsPaintedAndStartShowsOptions() throws Exception {
    Image image = Image.createImage(iIntro.getWidth(), iIntro.getHeight());
    iIntro.paint(image.getGraphics());
    // The pixels read are those on the diagonal, (0,0) to (3,3). getRGB also returns alpha, so
    // only the low 24 bits are compared.
    int[] frames = {0xFF0000, 0xFFFF00, 0x00FF00, 0x0000FF};
    int[] rgb = new int[1];
    for (int i = 0; i < frames.length; i++) {
      image.getRGB(rgb, 0, 1, i, i, 1, 1);
      assertEquals(frames[i], rgb[0] & 0xFFFFFF);
    }
    Form form = options();
    assertEquals("Atomic Options", form.getTitle());
    assertEquals("Humans", form.get(0).getLabel());
    assertEquals("Computers", form.get(1).getLabel());
    assertEquals("Computers Intelligence", form.get(2).getLabel());
  }

  @Test
  public void editingComputersMovesHumansAStep() throws Exception {
    Form form = options();
    key(Canvas.DOWN);
    key(Canvas.RIGHT);
    key(Canvas.RIGHT);
    key(Canvas.FIRE);
    assertEquals(4, ((Gauge) form.get(1)).getValue());
    assertEquals(0, ((Gauge) form.get(0)).getValue());
  }

  @Test
  public void moreThanFourPlayersShowAnAlertAndNoGame() throws Exception {
    Form form = options();
    key(Canvas.RIGHT);
    key(Canvas.RIGHT);
    key(Canvas.RIGHT);
    key(Canvas.FIRE);
    assertEquals(1, ((Gauge) form.get(1)).getValue());
    command("Play");
    Alert alert = shown(Alert.class);
    assertEquals("Max of 4 players allowed", alert.getTitle());
    // Dismissing the alert must bring back the very same form, so the gauge values survive a
    // refused Play.
    display().commandAction(Alert.DISMISS_COMMAND, alert);
    assertSame(form, shown(Form.class));
  }

  @Test
  public void playShowsTheGameWithTheChosenPlayers() throws Exception {
    AtomicGUI gui = play(Canvas.DOWN, Canvas.DOWN, Canvas.RIGHT);
    assertEquals(1, field(gui, "iNumHumanPlayers"));
    assertEquals(3, field(gui, "iNumPlayers"));
    assertEquals(0, field(gui, "iAIIntelligence"));
  }

  @Test
  public void quitEndsTheMIDlet() throws Exception {
    options();
    command("Quit");
    await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Atomic));
  }

  @Test
  public void fireTakesACellForThePlayerWhoseTurnItIs() throws Exception {
    // The cursor starts at (0,0).
    AtomicGUI gui = twoHumans();
    Board board = (Board) field(gui, "iBoard");
    fire(gui);
    assertEquals(Board.SQUARE_PLAYER1, board.Player(0, 0));
    assertEquals(1, board.NumAtoms(0, 0));
    assertEquals(1, field(gui, "iTurn"));
    // (0,0) now belongs to player 1, so AddAtom refuses it for player 2 and MakeMove leaves the
    // turn at 1.
    fire(gui);
    assertEquals(1, field(gui, "iTurn"));
    key(Canvas.RIGHT);
    fire(gui);
    assertEquals(Board.SQUARE_PLAYER2, board.Player(1, 0));
    // With two players the turn wraps: (1 + 1) % 2 = 0.
    assertEquals(0, field(gui, "iTurn"));
  }

  @Test
  public void explosionCapturesAndTheLastPlayerLeftWins() throws Exception {
    AtomicGUI gui = twoHumans();
    Board board = (Board) field(gui, "iBoard");
    fire(gui);
    key(Canvas.RIGHT);
    fire(gui);
    key(Canvas.LEFT);
    // The corner (0,0) now holds 2 atoms, its critical mass. It explodes into (1,0), which becomes
    // player 1's with 1 + 1 = 2 atoms, and into (0,1), which gets 1. Player 2 then owns no cell,
    // and after three moves with two players the game ends.
    fire(gui);
    Alert alert = shown(Alert.class);
    assertEquals("Player 1 wins", alert.getString());
    assertEquals(Board.SQUARE_BLANK, board.board[0][0]);
    assertEquals(Board.SQUARE_PLAYER1 | 2, board.board[1][0]);
    assertEquals(Board.SQUARE_PLAYER1 | 1, board.board[0][1]);
    display().commandAction(Alert.DISMISS_COMMAND, alert);
    shown(Form.class);
    command("Play");
    // A new game builds a new AtomicGUI rather than reusing the old one.
    assertNotSame(gui, shown(AtomicGUI.class));
  }

  @Test
  public void computersAlonePlayToAWinnerAndTheFormReturns() throws Exception {
    play(Canvas.LEFT, Canvas.DOWN, Canvas.DOWN, Canvas.RIGHT);
    Alert alert = shown(Alert.class);
    assertTrue(alert.getString().endsWith(" wins"));
    display().commandAction(Alert.DISMISS_COMMAND, alert);
    shown(Form.class);
  }

  @Test
  public void topIntelligencePlaysTheCaptureAndTriesCellsOnACopy() throws Exception {
    AtomicGUI gui = play(Canvas.DOWN, Canvas.LEFT, Canvas.DOWN, Canvas.RIGHT);
    Board board = (Board) field(gui, "iBoard");
    // The human plays player 1 and the computer plays player 2. The computer's corner (5,5) is one
    // atom short of exploding, and its neighbours hold player 1's atoms.
    board.board[5][5] = Board.SQUARE_PLAYER2 | 1;
    board.board[4][5] = Board.SQUARE_PLAYER1 | 1;
    board.board[5][4] = Board.SQUARE_PLAYER1 | 1;
    fire(gui);
    // Waits for the computer's reply: (5,5) explodes and leaves a blank cell.
    await(() -> board.board[5][5] == Board.SQUARE_BLANK && !gui.iMakingMove);
    assertEquals(Board.SQUARE_PLAYER2 | 2, board.board[4][5]);
    assertEquals(Board.SQUARE_PLAYER2 | 2, board.board[5][4]);
    int taken = 0;
    for (int[] column : board.board)
      for (int cell : column)
        if (cell != Board.SQUARE_EMPTY)
          taken++;
    // The cells taken are the human's (0,0), the two captured cells and the blank (5,5). A count
    // of exactly 4 shows that trial moves made on copies never reached the real board.
    assertEquals(4, taken);
    assertEquals(0, field(gui, "iTurn"));
  }

  @Test
  public void criticalMassIsTwoInACornerThreeOnAnEdgeFourInside() {
    Board board = emptyBoard(6, 6);
    int[][] cells = {{0, 0, 2}, {5, 5, 2}, {0, 3, 3}, {3, 5, 3}, {2, 2, 4}};
    for (int[] c : cells) {
      // The low bits of a cell hold its atom count, so the cell is filled one short of critical
      // mass, then given one more.
      board.board[c[0]][c[1]] = Board.SQUARE_PLAYER1 | (c[2] - 1);
      assertTrue(board.AtomStable(c[0], c[1]));
      board.board[c[0]][c[1]]++;
      assertFalse(board.AtomStable(c[0], c[1]));
    }
  }

  @Test
  public void explosionsSpreadToEachNeighbourAndLeaveABlankCell() {
    Board board = emptyBoard(6, 6);
    // The inner cell (2,2) has 4 atoms, the corner (5,5) has 2 and the edge cell (5,2) has 3, so
    // all three are at critical mass and explode in the one Reaction call.
    board.board[2][2] = Board.SQUARE_PLAYER2 | 4;
    board.board[5][5] = Board.SQUARE_PLAYER2 | 2;
    board.board[5][2] = Board.SQUARE_PLAYER2 | 3;
    board.Reaction();
    int[][] neighbours = {{1, 2}, {3, 2}, {2, 1}, {2, 3}, {4, 5}, {5, 4}, {5, 1}, {5, 3}, {4, 2}};
    for (int[] n : neighbours)
      assertEquals(Board.SQUARE_PLAYER2 | 1, board.board[n[0]][n[1]]);
    assertEquals(Board.SQUARE_BLANK, board.board[5][5]);
    assertFalse(board.AddAtom(Board.SQUARE_PLAYER1, 2, 2));
    assertTrue(board.Stable());

    // This board is 4 by 5, so the first index runs 0 to 3 and the second 0 to 4, which tests
    // corners and edges that are not symmetric.
    board = emptyBoard(4, 5);
    int[][] bangs = {{0, 4, 2}, {2, 4, 3}, {3, 0, 2}, {3, 2, 3}};
    for (int[] b : bangs)
      board.board[b[0]][b[1]] = Board.SQUARE_PLAYER1 | b[2];
    board.Reaction();
    for (int[] b : bangs)
      assertEquals(Board.SQUARE_BLANK, board.board[b[0]][b[1]]);
    neighbours = new int[][] {{0, 3}, {3, 4}, {2, 3}, {2, 0}, {3, 3}, {2, 2}};
    for (int[] n : neighbours)
      assertEquals(Board.SQUARE_PLAYER1 | 1, board.board[n[0]][n[1]]);
    // (1,4) is next to both (0,4) and (2,4), and (3,1) is next to both (3,0) and (3,2), so each
    // receives 2 atoms.
    assertEquals(Board.SQUARE_PLAYER1 | 2, board.board[1][4]);
    assertEquals(Board.SQUARE_PLAYER1 | 2, board.board[3][1]);
    assertTrue(board.Stable());
  }

  /**
   * No Init is called, and the grid is replaced by a fresh int array, so the cells hold only what
   * a test writes.
   */
  private static Board emptyBoard(int aRows, int aColumns) {
    Board board = new Board(aRows, aColumns);
    board.board = new int[aRows][aColumns];
    return board;
  }

  private AtomicGUI twoHumans() throws Exception {
    return play(Canvas.RIGHT, Canvas.DOWN, Canvas.LEFT, Canvas.LEFT);
  }

  /** Sets the options with the given keys and presses Play. */
  private AtomicGUI play(int... aGameActions) throws Exception {
    options();
    for (int action : aGameActions)
      key(action);
    command("Play");
    return shown(AtomicGUI.class);
  }

  /** Presses FIRE once the last move has settled. */
  private void fire(AtomicGUI aGUI) throws Exception {
    // keyPressed ignores FIRE while iMakingMove is set, so pressing earlier would be lost.
    await(() -> !aGUI.iMakingMove);
    key(Canvas.FIRE);
  }

  private Form options() throws Exception {
    command("Start");
    return shown(Form.class);
  }

  private void command(String aLabel) {
    display().commandAction(new Command(aLabel, Command.SCREEN, 1), display().getCurrent());
  }

  /** Presses a key and waits until the display's event thread has handled it. */
  private void key(int aGameAction) throws Exception {
    // keyPressed only queues the event. callSerially runs after the queued key has been handled,
    // and the latch lets the test wait for it for up to 5 seconds.
    display().keyPressed(iIntro.getKeyCode(aGameAction));
    CountDownLatch handled = new CountDownLatch(1);
    display().getDisplay().callSerially(handled::countDown);
    assertTrue(handled.await(5, TimeUnit.SECONDS));
  }

  private static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  private static Object field(Object aObject, String aName) throws Exception {
    // getDeclaredField finds only fields declared on the object's own class, not inherited ones.
    Field f = aObject.getClass().getDeclaredField(aName);
    f.setAccessible(true);
    return f.get(aObject);
  }

  /** Display.setCurrent is asynchronous: waits for a screen of the given class. */
  private static <T extends Displayable> T shown(Class<T> aClass) throws Exception {
    await(() -> aClass.isInstance(display().getCurrent()));
    return aClass.cast(display().getCurrent());
  }

  private static void await(Callable<Boolean> aCondition) throws Exception {
    // The condition is polled up to 1200 times, 50 ms apart, which is about 60 seconds. It is then
    // checked once more, so a timeout fails the test.
    for (int i = 0; i < 1200 && !aCondition.call(); i++)
      Thread.sleep(50);
    assertTrue(aCondition.call());
  }
}
