/*
 * Runs a game in which a paddle carries two hands that throw balls, over a grid of cells that
 * break. A background thread runs a fixed-rate loop that, depending on state, advances the splash,
 * loads a board, pauses, runs game logic or steps the high-score screen, and then repaints. Game
 * logic in tick runs on every second 33 ms frame and moves the paddle, the hands and their throws,
 * the breaking cells of Board.grid, and the pooled balls and projectiles; paint draws them with
 * positions extrapolated by subFrame. Key handlers only set flags and state that the next tick or
 * loop pass reads. All state lives in static fields shared with the MIDlet and the other game
 * classes.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends Canvas implements Runnable {
    public static JuggleNoidMIDlet midlet;
    private static Thread thread;
    private static Random random = new Random();
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Pixel size of the logical field: x positions in 0..500 units map to pixels by * scale / 500,
     * and ball Y in 5000 units maps by * scale / 5000.
     */
    public static int scale;
    public static boolean leftPressed;
    public static boolean rightPressed;
    private static boolean oddTick;
    private static boolean paused;
    public static boolean suspended;
    /**
     * Read by run and paint: 0 is the splash, 4 blanks the screen and makes run call
     * midlet.pauseGame, and other values come from JuggleNoidMIDlet constants.
     */
    public static int state = 0;
    private static int splashStep = 0;
    private static int splashTimer = 0;
    /**
     * Non-zero after pause; while it runs, tick freezes balls and projectiles, and paint shows the
     * number over the paddle.
     */
    public static int countdown = 0;
    /**
     * Frame within one logic tick, 0 or 1 during play, used by paint to extrapolate moving pieces.
     */
    public static int subFrame = 0;
    public static Ball[] balls = new Ball[5];
    public static Projectile[] projectiles = new Projectile[8];
    /**
     * Paddle centre in logical units, moved in steps of 15 from 250, so it can reach 55 at the
     * left and 445 at the right.
     */
    public static int paddleX = 250;
    /**
     * Vertical hand offset in logical units, moved 5 per tick while winding up and eased back to 0
     * afterwards; hand 0 moves by +offset and hand 1 by -offset.
     */
    public static int handOffset = 0;
    /**
     * paddleX at the start of the last tick, so paint can extrapolate the paddle by the last move.
     */
    public static int prevPaddleX = paddleX;
    /**
     * 0 before any throw, 1 or 2 while hand 0 or hand 1 winds up, and 3 after a throw; a hand swap
     * turns 4 into 5 and back, and a throw key turns them into 1 and 2.
     */
    public static int throwState = 0;
    public static int throwTimer = 0;
    // Ball slot (index + 1) held by each hand, 0 when the hand is empty
    public static int[] hands = {0, 1};
    /**
     * Frame shown by the cart sprite; a projectile of kind 4 is only spawned while it is 0.
     */
    public static int cartFrame = 0;
    /**
     * While above 0 the replace image is drawn and Down can start a swap; 2 marks a swap in
     * progress, which tick sets back to 1 once the hands have traded.
     */
    public static int replaceState = 0;
    /**
     * Steps of the hand-swap slide, 0 to 2; each step shifts a hand by a quarter of the hand width
     * in paint.
     */
    public static int swapProgress = 0;
    /**
     * 1 when fewer than two balls were active on the last tick, which makes keyPressed ignore
     * throw keys.
     */
    private static int ballShortage = 0;
    public static int lives;
    public static int score;
    /**
     * Right edge of the sliding score panel in pixels, grown one pixel per tick.
     */
    public static int scorePanelX = 0;
    public static Image background;
    private static Image replaceImage;
    private static Image tileImage;
    private static TileSheet tiles;
    private static Image bonusImage;
    private static TileSheet bonusSprites;
    private static Image cartImage;
    private static TileSheet cartSprite;
    private static Image handImage;
    private static Image panelImage;
    private static TileSheet panelSprite;
    private static Image bannerImage;
    /**
     * Index of the current /bgN.png picture; it stays 0 until the first pick.
     */
    private static int bgIndex = 0;
    public static int level;
    /**
     * Ticks left before the banner's action runs; showBanner sets it to 20.
     */
    public static int bannerTimer = 0;
    public static int bannerType;
    public static String bannerText;
    /**
     * Banner top in pixels; -20 is fully hidden.
     */
    public static int bannerY = -20;
    /**
     * Pixel position of the grid's top-left cell, shifted back by half a tile so that the logical
     * point 93,90 is the centre of that cell.
     */
    private static int gridX;
    private static int gridY;
    private static int replaceY;
    private static int cartY;
    private static int halfSpriteWidth;
    private static int halfSpriteHeight;
    private static int halfCartWidth;
    private static int halfHandWidth;
    /**
     * Cell pitch times 500 (35 logical units times scale), so cell positions are computed as index
     * * cellSize / 500 without losing the fraction per cell.
     */
    private static int cellSize;
    private static int livesX;
    private static int spriteWidth;
    private static int spriteHeight;
    /**
     * When true, the next paint draws the whole background and every non-empty cell instead of
     * only the dirty areas.
     */
    private static boolean fullRedraw;
    // Grid cells whose background must be repainted this frame
    public static byte[][] dirty = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};

    /**
     * Fills the ball and projectile pools once; later code only changes their fields. The thread
     * starts with suspended true, so run waits until resume or showScreen.
     */
    GameScreen(JuggleNoidMIDlet owner) {
        this.setFullScreenMode(true);
        Board.init();
        midlet = owner;

        for(int index = 0; index < 5; ++index) {
            balls[index] = new Ball(this, 0);
        }

        for(int index = 0; index < 8; ++index) {
            projectiles[index] = new Projectile(this);
        }

        suspended = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Must run after the MIDlet knows its screen size and before any paint. scale is the smaller
     * dimension, plus 1 on 128-wide screens: 128x160 gives 129 and 176x208 gives 176.
     */
    static final void init() throws IOException {
        paused = false;
        state = JuggleNoidMIDlet.STATE_SHOW_INTERFACE;
        screenWidth = midlet.screenWidth;
        screenHeight = midlet.screenHeight;
        if (screenWidth > screenHeight) {
            scale = screenHeight + (screenWidth == 128 ? 1 : 0);
        } else {
            scale = screenWidth + (screenWidth == 128 ? 1 : 0);
        }

        loadImages();
    }

    /**
     * Rethrows with the path appended, so the error names the missing resource.
     */
    private static Image loadImage(String path) throws IOException {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            throw new IOException(e.getMessage() + ": " + path);
        }
    }

    /**
     * computeLayout has to come last because it reads the frame sizes of the sheets made here; the
     * first background index is picked only while bgIndex is still 0.
     */
    private static void loadImages() throws IOException {
        tileImage = loadImage("/balls01.png");
        bonusImage = loadImage("/bonus01.png");
        cartImage = loadImage("/karetka01.png");
        handImage = loadImage("/karetka02.png");
        bannerImage = loadImage("/plane02.png");
        replaceImage = loadImage("/ballrepl.png");
        panelImage = loadImage("/plane01.png");
        panelSprite = new TileSheet(panelImage, 28, 10);
        tiles = new TileSheet(tileImage, 7, 7);
        bonusSprites = new TileSheet(bonusImage, 7, 9);
        cartSprite = new TileSheet(cartImage, 11, 18);
        if (bgIndex == 0) {
            bgIndex = pickBackgroundIndex();
        }

        computeLayout();
    }

    public static final void loadRandomBackground() {
        background = null;
        background = loadBackground(pickBackgroundIndex());
    }

    /**
     * Draws 1 + randomInt(4) until the result differs from bgIndex, so two consecutive levels get
     * different pictures; while bgIndex is 0 the first draw is accepted.
     */
    private static int pickBackgroundIndex() {
        int index;
        for(index = 1 + randomInt(4); index == bgIndex; index = 1 + randomInt(4)) {
            ;
        }

        return index;
    }

    /**
     * Returns null when loading fails, as the IOException is swallowed.
     */
    private static Image loadBackground(int index) {
        Image image = null;

        try {
            image = Image.createImage("/bg" + index + ".png");
        } catch (IOException e) {
        }

        return image;
    }

    /**
     * Worked example at scale 176: gridX is 32 minus half a tile width (93 * 176 / 500), cartY is
     * 149, and cellSize is 6160, so column 3 starts 36 pixels right of gridX.
     */
    public static final void computeLayout() {
        gridX = -tiles.getFrameWidth() / 2 + 93 * scale / 500;
        gridY = -tiles.getFrameHeight() / 2 + 90 * scale / 500;
        cartY = 425 * scale / 500;
        replaceY = cartY - replaceImage.getHeight();
        halfSpriteWidth = bonusSprites.getFrameWidth() / 2;
        halfSpriteHeight = bonusSprites.getFrameHeight() / 2;
        halfCartWidth = cartSprite.getFrameWidth() / 2;
        halfHandWidth = handImage.getWidth() / 2;
        cellSize = 35 * scale;
        spriteWidth = bonusSprites.getFrameWidth();
        spriteHeight = bonusSprites.getFrameHeight();
    }

    /**
     * Paints fill01.png into a new mutable image of the same size, puts the picture on it with its
     * middle at y 64, and writes the level number near the top; paint later restores all dirty
     * areas from this one image.
     */
    public static final void buildLevelBackground() {
        try {
            background = null;
            Image fill = Image.createImage("/fill01.png");
            background = Image.createImage(fill.getWidth(), fill.getHeight());
            Graphics graphics = background.getGraphics();
            graphics.drawImage(fill, 0, 0, 0);
            Image picture = loadBackground(bgIndex);
            int top = 64 - (picture.getHeight() >> 1);
            // Shift binds looser than minus, so x is (background width - picture width) / 2.
            graphics.drawImage(picture, background.getWidth() - picture.getWidth() >> 1, top, 0);
            // The number's x is half of the width plus lastDigitIndex(level) - 1 glyph advances;
            // wide backgrounds with levels above 10 get one more pixel.
            int numberX = (background.getWidth() + (DigitFont.lastDigitIndex(level) - 1) * (DigitFont.advance + 1)) >> 1;
            if (background.getWidth() >= 176 && level > 10) {
                ++numberX;
            }

            DigitFont.drawNumber(graphics, numberX, 4, level, 0);
        } catch (IOException e) {
        }

    }

    static final int nextRandom() {
        return Math.abs(random.nextInt());
    }

    /**
     * Divides by MAX_VALUE / bound rather than taking a modulus: with bound 4 the divisor is
     * 536870911, so 0 to 536870910 map to 0.
     */
    static final int randomInt(int bound) {
        return nextRandom() / (Integer.MAX_VALUE / bound);
    }

    /**
     * STATE_LEVEL_STARTED makes the run loop load the board on its next frame.
     */
    public static final void startGame(int newLevel) {
        level = newLevel;
        paddleX = 250;
        prevPaddleX = paddleX;
        resetRound();
        // The life-lost banner only appears while lives > 0 and decrements afterwards, so starting
        // at 2 gives three rounds before game over.
        lives = 2;
        score = 0;
        scorePanelX = 0;
        bannerTimer = 0;
        paused = false;
        countdown = 0;
        bannerY = -20;
        state = JuggleNoidMIDlet.STATE_LEVEL_STARTED;
        System.gc();
    }

    public static final void resetRound() {
        resetBalls();
        handOffset = 0;
        cartFrame = 0;
        replaceState = 0;
        swapProgress = 0;
        // Both held balls get kind 2, which paint uses as their sprite frame.
        balls[0].kind = 2;
        balls[1].kind = 2;
    }

    /**
     * Puts balls 0 and 1 back into hands 0 and 1 (states 1 and 2, Y 4150) and clears the other
     * balls and all projectiles; fullRedraw wipes their old images, which markDirty no longer
     * covers.
     */
    public static final void resetBalls() {
        throwState = 0;
        throwTimer = 0;
        balls[0].state = 1;
        balls[1].state = 2;
        balls[0].currentY = 4150;
        balls[1].currentY = 4150;
        subFrame = 0;

        int index;
        for(index = 2; index < 5; ++index) {
            balls[index].state = 0;
        }

        for(index = 0; index < 8; ++index) {
            projectiles[index].state = 0;
        }

        hands[0] = 1;
        hands[1] = 2;
        fullRedraw = true;
    }

    /**
     * Switching to play and forcing a full redraw puts the new board on screen in one frame.
     */
    private static void loadLevel(int number) {
        Board.load(number);
        state = JuggleNoidMIDlet.STATE_PLAY;
        fullRedraw = true;
    }

    /**
     * The type picks the text and sound: type 3 plays 11, and types 0, 1 and 2 play 6, 5 and 4.
     * Tick acts on bannerType when the 20-tick timer ends.
     */
    public static final void showBanner(int type) {
        switch(type) {
        case 0:
            bannerText = Strings.getText(Strings.GAME_OVER);
            break;
        case 1:
            bannerText = Strings.getText(Strings.NEXT_LEVEL);
            break;
        case 3:
            bannerText = Strings.getText(Strings.THE_END);
            break;
        default:
            bannerText = Strings.getText(Strings.LIFE_LOST);
            break;
        }

        Feedback.playSound(type == 3 ? 11 : 6 - type);
        bannerType = type;
        bannerTimer = 20;
        bannerY = -20;
    }

    /**
     * Stops at the first match, so it returns 1 when any active projectile has this kind and 0
     * otherwise; callers only test for zero.
     */
    public static final int countActiveProjectiles(int type) {
        int count = 0;

        for(int index = 0; index < 8; ++index) {
            if (projectiles[index].state > 0 && projectiles[index].kind == type) {
                ++count;
                break;
            }
        }

        return count;
    }

    /**
     * Uses the first free slot. Each kind is tried only when the draws before it failed: 1 in 8
     * for kind 1, then 1 in 6 for kind 5 (only with replaceState 0 and no kind 5 in flight), then
     * 1 in 6 for kind 4 (only with cartFrame 0 and no kind 4 in flight), then 1 in 8, 1 in 5 and 1
     * in 4 for kinds 3, 6 and 2, and otherwise kind 0.
     */
    public static final void spawnProjectile(int x, int y) {
        int slot = 0;

        for(int index = 0; index < 8; ++index) {
            if (projectiles[index].state == 0) {
                slot = index;
                break;
            }
        }

        int kind;
        if (randomInt(8) == 1) {
            kind = 1;
        } else if (randomInt(6) == 1 && replaceState == 0 && countActiveProjectiles(5) == 0) {
            kind = 5;
        } else if (randomInt(6) == 1 && cartFrame == 0 && countActiveProjectiles(4) == 0) {
            kind = 4;
        } else if (randomInt(8) == 1) {
            kind = 3;
        } else if (randomInt(5) == 1) {
            kind = 6;
        } else if (randomInt(4) == 1) {
            kind = 2;
        } else {
            kind = 0;
        }

        // Kind 2 falls back to 0 when all five ball slots are in use.
        if (kind == 2) {
            int activeBalls = 0;

            for(int index = 0; index < 5; ++index) {
                if (balls[index].state != 0) {
                    ++activeBalls;
                }
            }

            if (activeBalls == 5) {
                kind = 0;
            }
        }

        projectiles[slot].launch(x, y, kind);
    }

    /**
     * Places a ball of the given type at x,y in the first free slot, launches it with
     * randomInt(2), and then negates the vertical speed that launch left.
     */
    public static final void spawnBall(int x, int y, int type) {
        int slot = 0;

        for(int index = 0; index < 5; ++index) {
            if (balls[index].state == 0) {
                slot = index;
                break;
            }
        }

        balls[slot].currentX = x;
        balls[slot].currentY = y;
        balls[slot].kind = type;
        balls[slot].launch(randomInt(2));
        balls[slot].speedY = -balls[slot].speedY;
    }

    /**
     * The banner phase runs first, so a finished banner can return before anything moves; then
     * comes either the countdown freeze or a full logic step, and last the score panel slide.
     */
    public final void tick() {
        oddTick = !oddTick;
        prevPaddleX = paddleX;
        if (leftPressed || rightPressed) {
            countdown = 0;
        }

        // The banner slides in by 4 pixels per tick, taking five ticks from -20 to 0, while its
        // timer runs down.
        if (countdown == 0 && bannerTimer > 0) {
            if (bannerY < 0) {
                bannerY += 4;
            }

            --bannerTimer;
            if (bannerTimer == 0) {
                // Game over: paints the blank state-4 screen at once, before the MIDlet starts a
                // new game.
                if (bannerType == 0) {
                    state = 4;
                    repaint();
                    serviceRepaints();
                    midlet.startNewGame();
                    return;
                }

                if (bannerType == 1 || bannerType == 3) {
                    ++level;
                    System.out.println("levNum=" + level);
                    // From level 51 on, the level number keeps rising but each board is drawn as
                    // randomInt(49) + 1; only level 51 itself calls resetProgress instead of
                    // building a new background.
                    if (level == 51) {
                        midlet.resetProgress();
                    } else {
                        bgIndex = pickBackgroundIndex();
                        buildLevelBackground();
                    }

                    midlet.updateUnlockedLevels(level);
                    int boardNumber = level;
                    if (level > 50) {
                        boardNumber = randomInt(49) + 1;
                    }

                    loadLevel(boardNumber);
                    return;
                }

                // A lost life puts the balls back in the hands; the empty-balls check below then
                // sees two balls again.
                if (bannerType == 2) {
                    --lives;
                    resetRound();
                }
            }
        } else if (countdown == 0 && bannerY > -20) {
            bannerY -= 4;
        }

        // Counts down only on odd ticks, so pause's 9 lasts 18 ticks. Copying current to start
        // positions makes paint's extrapolation zero, so frozen pieces don't drift.
        if (countdown > 0) {
            if (oddTick) {
                --countdown;
            }

            int ball = 5;
            while (--ball >= 0) {
                if (balls[ball].state > 0) {
                    balls[ball].startX = balls[ball].currentX;
                    balls[ball].startY = balls[ball].currentY;
                }
            }

            int projectile = 8;
            while (--projectile >= 0) {
                if (projectiles[projectile].state > 0) {
                    projectiles[projectile].startX = projectiles[projectile].currentX;
                    projectiles[projectile].startY = projectiles[projectile].currentY;
                }
            }
        } else {
            if (leftPressed && paddleX > 60) {
                paddleX -= 15;
            }

            if (rightPressed && paddleX < 440) {
                paddleX += 15;
            }

            // swapProgress reaches 2 on the second tick; then the held slots trade hands, each
            // ball's state follows its new hand, and throwState 4 and 5 swap (9 - 4 = 5). Outside
            // a swap the slide eases back to 0.
            if (replaceState == 2) {
                ++swapProgress;
                if (swapProgress > 1) {
                    replaceState = 1;
                    int held = hands[0];
                    hands[0] = hands[1];
                    hands[1] = held;
                    if (hands[0] > 0) {
                        balls[hands[0] - 1].state = 1;
                    }

                    if (hands[1] > 0) {
                        balls[hands[1] - 1].state = 2;
                    }

                    if (throwState == 4 || throwState == 5) {
                        throwState = 9 - throwState;
                    }
                }
            } else if (swapProgress > 0) {
                --swapProgress;
            }

            // While winding up, the active hand moves 5 per tick for three ticks. At the right
            // edge hand 1 (state 2) hands over to hand 0, and at the left edge the reverse
            // happens; throwTimer -2 gives the new hand five more ticks.
            if (throwState > 0 && throwState < 3) {
                ++throwTimer;
                if (throwState == 1) {
                    handOffset -= 5;
                } else {
                    handOffset += 5;
                }

                if (throwTimer > 2) {
                    if (paddleX > 400 && throwState == 2) {
                        throwTimer = -2;
                        throwState = 1;
                        Feedback.vibrate();
                    } else if (paddleX < 100 && throwState == 1) {
                        throwTimer = -2;
                        throwState = 2;
                        Feedback.vibrate();
                    } else {
                        // The hand in state 1 launches with 1 and the one in state 2 with 0 (2 -
                        // throwState); the hand is emptied, so a later throw key picks the other
                        // hand.
                        if (hands[throwState - 1] > 0) {
                            balls[hands[throwState - 1] - 1].launch(2 - throwState);
                            hands[throwState - 1] = 0;
                        }

                        throwTimer = 0;
                        throwState = 3;
                    }
                }
            } else if (handOffset > 0) {
                handOffset -= 5;
            } else if (handOffset < 0) {
                handOffset += 5;
            }

            // Held balls follow their hand's height. handOffset is in 500 units and ball Y in 5000
            // units, hence the factor 10: handOffset -15 puts hand 0's ball at 3970 and hand 1's
            // at 4270.
            for(int hand = 0; hand < 2; ++hand) {
                if (hands[hand] > 0) {
                    balls[hands[hand] - 1].currentY = 4120 + 10 * ((1 - 2 * hand) * handOffset);
                }
            }

            // Counts the cells left for the level and advances breaking cells; every changed cell
            // is flagged for repaint.
            int bricksLeft = 0;
            int column = 10;
            while (--column >= 0) {
                int row = 7;
                while (--row >= 0) {
                    byte cell;
                    if ((cell = Board.grid[row][column]) > 0) {
                        // Cells of value 8 don't count, so a board whose only non-empty cells are
                        // 8 is finished.
                        if (cell != 8) {
                            ++bricksLeft;
                        }

                        // Values above 8 are bricks in the middle of breaking
                        if (cell > 8) {
                            // A breaking cell grows by 8 each tick until it passes 16 and is
                            // cleared: 9 becomes 17 and then 0. Value 13 first spawns a projectile
                            // at the cell's logical centre, and 14 and 16 settle into 7 and 8.
                            if (cell == 13) {
                                spawnProjectile(93 + column * 35, 90 + row * 35);
                            }

                            if (cell == 14) {
                                Board.grid[row][column] = 7;
                            } else if (cell == 16) {
                                Board.grid[row][column] = 8;
                            } else if (cell <= 16) {
                                Board.grid[row][column] += 8;
                            } else {
                                Board.grid[row][column] = 0;
                            }

                            dirty[row][column] = 1;
                        }
                    }
                }
            }

            // Level 50 shows type 3 and others type 1; the bannerTimer check keeps the banner from
            // restarting on every tick.
            if (bannerTimer == 0 && bricksLeft == 0) {
                showBanner(level == 50 ? 3 : 1);
            }

            int activeProjectiles = 0;
            int projectile = 8;
            while (--projectile >= 0) {
                projectiles[projectile].update();
                if (projectiles[projectile].state != 0) {
                    ++activeProjectiles;
                }
            }

            int activeBalls = 0;
            int ball = 5;
            while (--ball >= 0) {
                balls[ball].update(ball);
                if (balls[ball].state != 0) {
                    ++activeBalls;
                }
            }

            // A round ends once fewer than two balls remain and no projectiles are left; the
            // bannerTimer check again fires the banner only once.
            if (activeBalls < 2) {
                ballShortage = 1;
            } else {
                ballShortage = 0;
            }

            if (bannerTimer == 0 && activeBalls < 2 && activeProjectiles == 0) {
                if (lives > 0) {
                    showBanner(2);
                } else {
                    showBanner(0);
                }
            }
        }

        // Once there is a score, the panel slides right one pixel per tick until it is wide enough
        // for the digits plus 12 pixels.
        int digits = DigitFont.lastDigitIndex(score);
        if (scorePanelX < 12 + digits * (DigitFont.advance + 1) && score > 0) {
            ++scorePanelX;
        }

    }

    /**
     * Erases the piece's image from the last paint and flags every grid cell its box covered, so
     * cells cut by the erase are redrawn. With cellSize 6160 and left - gridX = 40 the column is
     * 40 * 500 / 6160 = 3; indexes outside the grid are skipped.
     */
    private void markDirty(Graphics graphics, Piece piece) {
        int left = piece.drawnLeft;
        int top = piece.drawnTop;
        this.restoreBackground(graphics, left, top, spriteWidth, spriteHeight);
        int firstColumn = (left - gridX) * 500 / cellSize;
        int firstRow = (top - gridY) * 500 / cellSize;
        int lastColumn = (left + spriteWidth - gridX) * 500 / cellSize;
        int lastRow = (top + spriteHeight - gridY) * 500 / cellSize;

        for(int column = firstColumn; column <= lastColumn; ++column) {
            for(int row = firstRow; row <= lastRow; ++row) {
                if (column >= 0 && column < 10 && row >= 0 && row < 7) {
                    dirty[row][column] = 1;
                }
            }
        }

    }

    public final void paint(Graphics graphics) {
        // Outside play and state 2 only state 4 (blank fill) and state 0 (centred splash image)
        // draw anything.
        if (state != JuggleNoidMIDlet.STATE_PLAY && state != 2) {
            if (state == 4) {
                graphics.setColor(0xD1BE92);
                graphics.fillRect(0, 0, midlet.screenWidth, midlet.screenHeight);
                return;
            }

            if (state == 0) {
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, midlet.screenWidth, midlet.screenHeight);
                graphics.drawImage(background, (midlet.screenWidth - background.getWidth()) / 2, (midlet.screenHeight - background.getHeight()) / 2, 0);
            }

            return;
        }

        // Paddle position interpolated between logic ticks
        int paddle = paddleX + (paddleX - prevPaddleX) * subFrame / 3;
        // A partial frame first restores the strips above and below the grid, then the area under
        // each piece's previous image, then the flagged cells; all erasing comes before drawing,
        // so nothing drawn this frame gets wiped.
        if (fullRedraw) {
            graphics.drawImage(background, 0, 0, 0);
        } else {
            int top = gridY;
            this.restoreBackground(graphics, 0, 0, background.getWidth(), top);
            int bottom = gridY + 7 * cellSize / 500;
            this.restoreBackground(graphics, 0, bottom, background.getWidth(), background.getHeight() - bottom);

            int ball = 5;
            while (--ball >= 0) {
                if (balls[ball].state > 0) {
                    this.markDirty(graphics, balls[ball]);
                }
            }

            int projectile = 8;
            while (--projectile >= 0) {
                if (projectiles[projectile].state > 0) {
                    this.markDirty(graphics, projectiles[projectile]);
                }
            }

            int column = 10;
            while (--column >= 0) {
                int cellX = gridX + column * cellSize / 500;
                int row = 7;
                while (--row >= 0) {
                    if (dirty[row][column] > 0) {
                        this.restoreBackground(graphics, cellX, gridY + row * cellSize / 500, tiles.getFrameWidth(), tiles.getFrameHeight());
                    }
                }
            }
        }

        // Cells are redrawn only where flagged unless fullRedraw is set; the tile frame is the
        // cell value minus 1.
        int column = 10;
        while (--column >= 0) {
            int cellX = gridX + column * cellSize / 500;
            int row = 7;
            while (--row >= 0) {
                if (Board.grid[row][column] > 0 && (dirty[row][column] > 0 || fullRedraw)) {
                    int cellY = gridY + row * cellSize / 500;
                    tiles.setPosition(cellX, cellY);
                    tiles.selectFrame(Board.grid[row][column] - 1);
                    tiles.draw(graphics);
                }
            }
        }

        // With paddleX 265 after a move from 250 and subFrame 1, the paddle is drawn at 270 units,
        // which at scale 176 is 95 pixels.
        int paddleScreenX = paddle * scale / 500;
        if (replaceState > 0) {
            graphics.drawImage(replaceImage, paddleScreenX - replaceImage.getWidth() / 2, replaceY, 0);
        }

        int ball = 5;
        while (--ball >= 0) {
            if (balls[ball].state > 0) {
                bonusSprites.selectFrame(balls[ball].kind);
                int top;
                int left;
                // Held balls (state 1 or 2) sit beside their hand and slide with swapProgress
                // exactly like the hand images; balls in state 3 use their extrapolated free
                // position.
                if (balls[ball].state != 3) {
                    int handX = paddleScreenX + halfHandWidth - halfSpriteWidth;
                    top = balls[ball].currentY * scale / 5000 - halfSpriteHeight;
                    if (balls[ball].state == 1) {
                        left = handX - (4 - swapProgress) * handImage.getWidth() / 4;
                        bonusSprites.setPosition(left, top);
                    } else {
                        left = handX + 1 - swapProgress * handImage.getWidth() / 4;
                        bonusSprites.setPosition(left, top);
                    }
                } else {
                    int x = balls[ball].currentX + (balls[ball].currentX - balls[ball].startX) * subFrame / 3;
                    int y = balls[ball].currentY + (balls[ball].currentY - balls[ball].startY) * subFrame / 3;
                    left = x * scale / 500 - halfSpriteWidth - 1;
                    top = y * scale / 5000 - halfSpriteHeight - 1;
                    bonusSprites.setPosition(left, top);
                }

                // Kept for markDirty on the next partial frame.
                balls[ball].drawnLeft = left;
                balls[ball].drawnTop = top;
                bonusSprites.draw(graphics);
            }
        }

        cartSprite.setPosition(paddleScreenX - halfCartWidth, cartY);
        cartSprite.selectFrame(cartFrame);
        cartSprite.draw(graphics);
        // Hand 0 starts a full hand width left of the paddle and hand 1 one pixel right of it; at
        // swapProgress 2 both sit half a width left, where they cross.
        graphics.drawImage(handImage, paddleScreenX - ((4 - swapProgress) * handImage.getWidth() >> 2), (420 + handOffset) * scale / 500, 0);
        graphics.drawImage(handImage, paddleScreenX + 1 - (swapProgress * handImage.getWidth() >> 2), (420 - handOffset) * scale / 500, 0);

        int projectile = 8;
        while (--projectile >= 0) {
            if (projectiles[projectile].state > 0) {
                int x = projectiles[projectile].currentX + (projectiles[projectile].currentX - projectiles[projectile].startX) * subFrame / 3;
                int y = projectiles[projectile].currentY + (projectiles[projectile].currentY - projectiles[projectile].startY) * subFrame / 3;
                int left = x * scale / 500 - halfSpriteWidth;
                int top = y * scale / 500 - halfSpriteHeight;
                projectiles[projectile].drawnLeft = left;
                projectiles[projectile].drawnTop = top;
                bonusSprites.drawFrame(graphics, left, top, projectiles[projectile].kind);
            }
        }

        // The lives panel is placed against the right edge, and the score panel hangs left of
        // scorePanelX, so it stays off screen while that is 0.
        int panelX = background.getWidth() - bonusSprites.getFrameWidth() - 8 - DigitFont.advance;
        livesX = background.getWidth() - 3 - DigitFont.advance + 1;
        panelSprite.selectFrame(1);
        panelSprite.setPosition(panelX, 0);
        panelSprite.draw(graphics);
        bonusSprites.selectFrame(1);
        bonusSprites.setPosition(panelX + 3, 0);
        bonusSprites.draw(graphics);
        DigitFont.drawNumber(graphics, livesX, 2, lives, 0);
        panelSprite.drawFrame(graphics, scorePanelX - panelSprite.getFrameWidth(), 0, 0);
        DigitFont.drawNumber(graphics, scorePanelX - 6 - DigitFont.advance, 2, score, 0);
        // The banner is drawn while its timer runs and while it slides back out.
        if (bannerTimer > 0 || bannerY > -20) {
            graphics.drawImage(bannerImage, screenWidth - bannerImage.getWidth() >> 1, bannerY, 0);
            BitmapFont.drawString(graphics, (screenWidth - BitmapFont.CHAR_WIDTH * bannerText.length() + 1) / 2 + 1, bannerY + (bannerImage.getHeight() - BitmapFont.CHAR_HEIGHT) / 2 - 2, bannerText);
        }

        if (countdown > 0) {
            // The countdown number sits above the cart, raised by the replace image's height when
            // that image is shown.
            DigitFont.drawNumber(graphics, paddle * scale / 500 - 1, cartY - (replaceState > 0 ? replaceImage.getHeight() : 0) - DigitFont.glyphHeight * 2, countdown, 0);
        }

        // On a full redraw the flags are kept, so cells marked during that frame are also
        // repainted on the next partial frame.
        if (!fullRedraw) {
            for(int row = 0; row < dirty.length; ++row) {
                for(int cell = 0; cell < dirty[row].length; ++cell) {
                    dirty[row][cell] = 0;
                }
            }
        }

        fullRedraw = false;
    }

    /**
     * Redraws one rectangle of background by clipping a full-image draw at 0,0, so screen and
     * background coordinates match; saving and restoring the clip keeps later drawing unclipped.
     */
    private void restoreBackground(Graphics graphics, int x, int y, int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
        graphics.drawImage(background, 0, 0, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void pause() {
        // paused stops run's state-4 branch from resetting the countdown on every frame.
        paused = true;
        countdown = 9;
    }

    public final void showScreen() {
        // Forces the first frame to paint the whole background, since the screen may hold another
        // display's content.
        fullRedraw = true;
        JuggleNoidMIDlet.display.setCurrent(this);
        resume();
    }

    public final void hideScreen() {
        serviceRepaints();
        suspend();
    }

    public final void resume() {
        // Must hold the same monitor as run's wait, so that notify wakes it.
        synchronized(this) {
            suspended = false;
            notify();
        }
    }

    public final void suspend() {
        synchronized(this) {
            // run finishes the current pass and then waits.
            suspended = true;
        }
    }

    /**
     * Shows /spelless.png in state 0; keyPressed sets splashTimer to 21 so that updateSplash
     * advances.
     */
    public final void startSplash() {
        try {
            background = Image.createImage("/spelless.png");
        } catch (IOException e) {
        }

        state = 0;
        splashStep = 0;
        splashTimer = 0;
    }

    /**
     * Step 1 swaps in /logo01.png and plays sound 7; the next advance sets state 4, which run
     * handles by calling midlet.pauseGame.
     */
    public final void updateSplash() {
        if (splashTimer > 20) {
            splashTimer = 0;
            ++splashStep;
            if (splashStep == 1) {
                background = null;

                try {
                    background = Image.createImage("/logo01.png");
                } catch (IOException e) {
                }

                Feedback.playSound(7);
                return;
            }

            if (splashStep > 1) {
                state = 4;
            }

        }
    }

    /**
     * Each pass aims at 33 ms by sleeping the remainder, and slower passes just run late. A
     * repaint happens when the state is at most 5 and this pass left it unchanged, or when
     * fullRedraw is set, so a pass that switches state is not painted before the next one sets it
     * up.
     */
    public final void run() {
        while(true) {
            if (!suspended) {
                long start = System.currentTimeMillis();
                int previousState = state;
                switch(state) {
                case 0:
                    this.updateSplash();
                    break;
                case JuggleNoidMIDlet.STATE_LEVEL_STARTED:
                    loadLevel(level);
                    fullRedraw = true;
                    break;
                case 4:
                    midlet.pauseGame();
                    if (!paused) {
                        this.pause();
                    }
                    break;
                case JuggleNoidMIDlet.STATE_PLAY:
                    // Game logic runs every second frame
                    ++subFrame;
                    if (subFrame >= 2) {
                        this.tick();
                        subFrame = 0;
                    }
                    break;
                // While a name is entered, this thread drives the high-score screen's tick.
                case JuggleNoidMIDlet.STATE_ENTER_NAME:
                    midlet.highScoreScreen.tick();
                    break;
                default:
                    break;
                }

                if (state <= 5 && previousState == state || fullRedraw) {
                    this.repaint();
                    this.serviceRepaints();
                }

                long elapsed;
                if ((elapsed = System.currentTimeMillis() - start) < 33L) {
                    try {
                        Thread.sleep(33L - elapsed);
                    } catch (InterruptedException e) {
                    }
                }
            }

            if (suspended) {
                try {
                    synchronized(this) {
                        // Checked again under the monitor, so a resume between the check above and
                        // this wait is not lost.
                        if (suspended) {
                            this.wait();
                        }
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Clears only the direction flag of the released key, so holding the other direction keeps
     * working.
     */
    protected final void keyReleased(int keyCode) {
        int action;
        if ((action = this.getGameAction(keyCode)) == Canvas.LEFT) {
            leftPressed = false;
        }

        if (action == Canvas.RIGHT) {
            rightPressed = false;
        }

    }

    /**
     * Key codes -6 and -7 are taken as soft keys.
     */
    protected final void keyPressed(int keyCode) {
        boolean leftSoft = keyCode == -6;
        boolean rightSoft = keyCode == -7;
        int action = 0;
        if (!leftSoft && !rightSoft) {
            action = this.getGameAction(keyCode);
        }

        // On the first splash step the left soft key turns sound on and the right one turns it
        // off; on later steps any key skips ahead, and other keys on step 0 do nothing.
        if (state == 0) {
            if (splashStep != 0) {
                splashTimer = 21;
                return;
            }

            if (leftSoft) {
                Feedback.soundOn = 1;
                splashTimer = 21;
                return;
            }

            if (rightSoft) {
                Feedback.soundOn = 0;
                splashTimer = 21;
                return;
            }
        } else {
            // In every other state either soft key asks for state 4, which run turns into
            // midlet.pauseGame.
            if (leftSoft || rightSoft) {
                state = 4;
                return;
            }

            if (action == Canvas.LEFT) {
                leftPressed = true;
            }

            if (action == Canvas.RIGHT) {
                rightPressed = true;
            }

            // Down starts a swap only while the replace image is shown; it also cancels a pause
            // countdown.
            if (replaceState == 1 && action == Canvas.DOWN) {
                replaceState = 2;
                countdown = 0;
                return;
            }

            // Throw keys are ignored while fewer than two balls are active. From 0 a random hand
            // starts; from 3 the first non-empty hand starts; from 4 or 5 the empty hand is
            // avoided, else 4 becomes 1 and 5 becomes 2; states 1 and 2 are left alone.
            if (ballShortage == 0) {
                if (action != Canvas.FIRE && action != Canvas.UP) {
                    return;
                }

                if (throwState == 0) {
                    throwState = 1 + randomInt(2);
                } else if (throwState != 4 && throwState != 5) {
                    if (throwState == 3) {
                        if (hands[0] > 0) {
                            throwState = 1;
                        } else if (hands[1] > 0) {
                            throwState = 2;
                        }
                    }
                } else if (hands[0] == 0) {
                    throwState = 2;
                } else if (hands[1] == 0) {
                    throwState = 1;
                } else {
                    throwState -= 3;
                }

                countdown = 0;
            }
        }

    }
}
