//class representing the ball. 

final class Ball extends Piece{

    //kind of the ball, also its frame in the bonus sheet; 6 marks the power ball
    public int kind;

    Ball(GameScreen owner, int initialState) {
        this. owner = owner;
        this.state= initialState;
    }

    //launches the ball from a paddle; paddleDirection selects the horizontal direction
    public final void launch(int paddleDirection) {
        speedY = -300;
        // paddleDirection 0 gives speedX +6, 1 gives -6.
        speedX = (1 - 2*paddleDirection) * 6;
        state = 3;
    }


    public final void update(int slot) {
    	
        //movement
        startX = currentX;
        startY = currentY;

        // state 3 means in flight; 1 and 2 mean held in the paddle's left or right slot; 0 means
        // gone.
        if (state==3) {
        	
            currentX += speedX;
            currentY += speedY;
            // Gravity adds 15 to the vertical speed each update, so a launch at -300 rises for 20
            // updates.
            speedY += 15;
            checkCollisions();

            //bouncing against the walls
            if (currentY < 4050 && ((speedX < 0 && currentX < 80) || (speedX > 0 && currentX > 420))) {
                speedX = -speedX;
                Feedback.playSound(2);
            }
            

            //bouncing against paddle/falling down

            if (speedY > 0 && currentY > 4150 && currentY < 4500) {
                if (owner.swapProgress == 0 && owner.hands[0]==0 && currentX > owner.paddleX-55 && currentX < owner.paddleX-10) {	
                	//the ball lands in the paddle's left slot
                    owner.hands[0] = slot+1;
                    owner.throwTimer = 0;
                    if (owner.cartFrame == 0) owner.throwState = 2;
                    else owner.throwState = 5;
                    currentY = 4150;
                    state = 1;
                    Feedback.playSound(1);
                    Feedback.vibrate();
                }
                else if (owner.swapProgress == 0 && owner.hands[1]==0 && currentX > owner.paddleX+10 && currentX < owner.paddleX+55) {
                    owner.hands[1] = slot+1;
                    owner.throwTimer = 0;
                    if (owner.cartFrame == 0) owner.throwState = 1;
                    else owner.throwState = 4;
                    currentY = 4150;
                    state = 2;
                    Feedback.playSound(1);
                    Feedback.vibrate();
                }
                else if (currentX > owner.paddleX - (60 - owner.swapProgress*15) && currentX < owner.paddleX + (60 - owner.swapProgress*15)) {
                    currentY = 4150;
                    // Damps the rebound, e.g. 200 becomes -175.
                    speedY = -(speedY*7)/8;
                    Feedback.playSound(2);
                    Feedback.vibrate();
                }
            }

            if (currentY > 5500) state = 0;
            
        } else if (state > 0) { //if associated to paddle
            if (state == 1) currentX = owner.paddleX - (32 - owner.swapProgress*15);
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
            // A kind 6 ball scores and passes through, deflecting only off brick 6.
            if (kind != 6) {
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
        if (speedY < 0) {
            if(hitBrick((currentX+speedX),(currentY+speedY-15))) {
                speedY = -speedY; hitSomething = true;
            }
        }
        else if(hitBrick((currentX+speedX),(currentY+speedY+15))) {
            // Hits from above lose a sixth of the speed; hits from below reverse it fully.
            speedY = (-speedY*5)/6; hitSomething = true;
        }

        if (speedX < 0) {
            if(hitBrick((currentX+speedX-15),(currentY+speedY))) {
                speedX=-speedX; hitSomething = true;
            }
        }
        else {
            if(hitBrick((currentX+speedX+15),(currentY+speedY))) {
                speedX=-speedX; hitSomething = true;
            }
        }
        if (hitSomething) Feedback.playSound(8+owner.randomInt(3));
    }
}
