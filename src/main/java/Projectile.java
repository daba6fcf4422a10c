// Описание подвижных шаров

final class Projectile extends Piece {

  public int kind;
  
  // Initialization creator
  Projectile(GameScreen parent) {    
    owner = parent;
    state = 0;
    speedX = 0;
  }
    
  public final void launch(int x, int y, int kind) {
    this.kind = kind;
    currentX = x;
    currentY = y;
    // A step of -3 makes the piece rise at first, then fall faster each update.
    speedY = -3;
    state = 1;
  }

  // Обновление позиции
  public final void update() {
    // The position from before this move is kept in startX and startY.
    startX = currentX;
    startY = currentY;
    if (state == 1) {
      currentY += speedY;
      // Steps go -3, -2, -1 (up 6 pixels over three updates), then grow to a cap of 6 per update.
      if (speedY < 6) speedY++;
      // Caught by the paddle: apply the bonus of this kind
      if (currentY > 415
        && currentY < 465
        && currentX > GameScreen.paddleX - (55 - GameScreen.swapProgress * 15)
        && currentX < GameScreen.paddleX + (55 - GameScreen.swapProgress * 15)) {
        
        // The catch half-width shrinks by 15 per swapProgress unit, e.g. 55 - 15 = 40 when swapProgress
        // is 1.
        if (kind == 0) {
          GameScreen.score += 10;
        } else if (kind == 1) {
          GameScreen.lives++;
        } else if (kind == 2) {
          GameScreen.spawnBall(currentX, 3850, 2);
        } else if (kind == 3) {
          // If neither slot is above zero, throwState keeps its old value.
          if (GameScreen.hands[0] > 0) {
            GameScreen.throwState = 1;
          } else if (GameScreen.hands[1] > 0) {
            GameScreen.throwState = 2;
          }
          GameScreen.replaceState = 0;
          GameScreen.cartFrame = 0;
        } else if (kind == 4) {
          GameScreen.cartFrame = 1;
        } else if (kind == 5) {
          GameScreen.replaceState = 1;
        } else if (kind == 6) {
          GameScreen.spawnBall(currentX, 3850, 6);
        }
        
        Feedback.vibrate();
        Feedback.playSound(3);
        // Clearing state stops the piece, so one piece is caught only once.
        state = 0;
      }
      if (currentY > 510) state = 0;
    }
  }  
}
