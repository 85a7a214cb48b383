/**
 * Holds a board position and a score, each zero by default, and prints them as x, y and score.
 */
class Move {
  
  int x, y;
  int score;
  
  Move() {
    x = y = 0;
    score = 0;
  }

  Move(int ax, int ay, int ascore) {
    x = ax;
    y = ay;
    score = ascore;
  }


  
  public String toString() {
    
    return new StringBuffer().append("x=").append(x)
                              .append(" y=").append(y)
                              .append(" score=").append(score).toString();
  }
}
