//class representing the ball. 

final class Ball extends Piece{

    //power level of the ball; 6 marks the ball with the special effect
    public int powerLevel;

    Ball(GameScreen owner, int initialStyle) {
        this. owner = owner;
        this.count= initialStyle;
    }

    //launches the ball from a paddle; paddleDirection selects the horizontal direction
    public final void launch(int paddleDirection) {
        spread = -300;
        // paddleDirection 0 gives speed +6, 1 gives -6.
        speed = (1 - 2*paddleDirection) * 6;
        count = 3;
    }


    public final void update(int n) {
    	
        //movement
        startX = currentX;
        startY = currentY;

        // count 3 means in flight; 1 and 2 mean held in the paddle's left or right slot; 0 means
        // gone.
        if (count==3) {
        	
            currentX += speed;
            currentY += spread;
            // Gravity adds 15 to the vertical speed each update, so a launch at -300 rises for 20
            // updates.
            spread += 15;
            checkCollisions();

            //bouncing against the walls
            if (currentY < 4050 && ((speed < 0 && currentX < 80) || (speed > 0 && currentX > 420))) {
                speed = -speed;
                Feedback.playSound(2);
            }
            

            //bouncing against paddle/falling down

            if (spread > 0 && currentY > 4150 && currentY < 4500) {
                if (owner.swapProgress == 0 && owner.hands[0]==0 && currentX > owner.paddleX-55 && currentX < owner.paddleX-10) {	
                	//the ball lands in the paddle's left slot
                    owner.hands[0] = n+1;
                    owner.throwTimer = 0;
                    if (owner.cartFrame == 0) owner.throwState = 2;
                    else owner.throwState = 5;
                    currentY = 4150;
                    count = 1;
                    Feedback.playSound(1);
                    Feedback.vibrate();
                }
                else if (owner.swapProgress == 0 && owner.hands[1]==0 && currentX > owner.paddleX+10 && currentX < owner.paddleX+55) {
                    owner.hands[1] = n+1;
                    owner.throwTimer = 0;
                    if (owner.cartFrame == 0) owner.throwState = 1;
                    else owner.throwState = 4;
                    currentY = 4150;
                    count = 2;
                    Feedback.playSound(1);
                    Feedback.vibrate();
                }
                else if (currentX > owner.paddleX - (60 - owner.swapProgress*15) && currentX < owner.paddleX + (60 - owner.swapProgress*15)) {
                    currentY = 4150;
                    // Damps the rebound, e.g. 200 becomes -175.
                    spread = -(spread*7)/8;
                    Feedback.playSound(2);
                    Feedback.vibrate();
                }
            }

            if (currentY > 5500) count = 0;
            
        } else if (count > 0) { //if associated to paddle
            if (count == 1) currentX = owner.paddleX - (32 - owner.swapProgress*15);
            else currentX = owner.paddleX + (32 - owner.swapProgress*15);
        }
    }
    
    //checks if the ball hits a brick at position (x, y)
    private boolean hitBrick(int x, int y) {
    	
        int col = (x - 93 + 15)/35;
        // y is scaled by 10 against x; e.g. x=128, y=1250 gives col 1, row 1.
        int row = ((y/10) - 90 + 15)/35;
        
        if (col<0 || col>9 || row<0 || row>6) return false;
        byte brick;
        // Values above 8 are bricks already hit; 8 always deflects and never changes.
        if (((brick = Board.grid[row][col])==0 || brick>8)) return false;
        if (brick <= 8) {
            if (brick == 8) return true;
            Board.grid[row][col]+=8;
            // A powerLevel 6 ball scores and passes through, deflecting only off brick 6.
            if (powerLevel != 6) {
                if (brick != 6) owner.score++;
                return true;
            }
            owner.score++;
            if (brick == 6) {
            	Board.grid[row][col]++;
            	return true;
            } else return false;
        }
        return false;
    }

    //check bricks ahead of the ball vertically and horizontally, and switch speed accordingly
    
    public final void checkCollisions() {
        boolean hitSomething = false;
        if (spread < 0) {
            if(hitBrick((currentX+speed),(currentY+spread-15))) {
                spread = -spread; hitSomething = true;
            }
        }
        else if(hitBrick((currentX+speed),(currentY+spread+15))) {
            // Hits from above lose a sixth of the speed; hits from below reverse it fully.
            spread = (-spread*5)/6; hitSomething = true;
        }

        if (speed < 0) {
            if(hitBrick((currentX+speed-15),(currentY+spread))) {
                speed=-speed; hitSomething = true;
            }
        }
        else {
            if(hitBrick((currentX+speed+15),(currentY+spread))) {
                speed=-speed; hitSomething = true;
            }
        }
        if (hitSomething) Feedback.playSound(8+owner.randomInt(3));
    }
}
