package com.valnezo.spidersolitaire;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import com.valnezo.gameapi.Sprite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * BoardCanvas - Main game board rendering and input handling
 *
 * This is the canvas where all gameplay happens. It manages:
 * - Drawing the card table (10 tableau piles, stock and foundation)
 * - Handling cursor movement via keypad/d-pad
 * - Picking up and dropping card stacks
 * - The animations (dealing, collecting, moving cards)
 *
 * The value of {@code state} selects what the next paint draws; it goes back
 * to -1 after every paint.
 */
public class BoardCanvas extends FullCanvas {

  // Core game components
  CardDealer deck;        // The deck of cards (only used while dealing a new game)
  CardPile[] piles;       // Array holding all piles: piles[0-9] = tableau, piles[10] = stock, piles[11] = foundation

  // Shortcuts to piles[10] and piles[11]
  CardPile stock;         // The face-down pile to deal from
  CardPile foundation;    // The foundation where completed sequences go
  CardPile dragStack;     // Temporary pile for cards being dragged

  // Sprite helpers
  private Sprite cardSprite;          // Card sprite sheet renderer
  private Sprite cursorSprite;        // Cursor sprite renderer

  private Solitaire solitaire;              // Reference to the main MIDlet
  private MainMenu listener;                // Reference to menu for callbacks
  private Timer timer = new Timer();        // Game loop timer
  private TimerTask ticker;                 // The timed task that runs the game logic

  int state = -1;               // What the next paint draws (-1 = just copy the back buffer)
  boolean dealReady = true;             // False while a move is being animated
  private int dealsLeft = 0;

  // Animation and interaction flags
  boolean moveDone = false;     // A move finished; flip cards and look for completed runs
  boolean animating = false;    // Queued slides are waiting to be played
  boolean dragging = false;     // Is the player dragging cards?
  boolean dealPending = false;  // A new row is being dealt from the stock
  boolean runPending = false;   // A completed run is being moved to the foundation

  boolean musicOn = true;
  int animIndex = 0;            // Current index in animation sequence

  boolean dealAllowed = true;   // False once the game has been won
  boolean gameOver = false;     // Play limit reached; input is ignored

  // Score and position tracking
  int score;                    // Player's current score
  int cursorX;                  // Cursor X position on screen (pixels)
  int cursorY;                  // Cursor Y position on screen (pixels)
  int scoreX;                   // X position where score is displayed
  int scoreY;                   // Y position where score is displayed
  public boolean exitRequested = false;   // Set when a soft key is pressed
  public boolean paused = false;          // Set by a move, cleared by a new game

  // Current cursor column and depth
  private int cursorColumn = 0;   // Which column the cursor is in (0-9, 10 = stock)
  private int cursorDepth = 0;    // How deep into the movable cards of the column the cursor is

  // Raised by every save and by every win; above 20 the game can't be played
  public int progress = 0;

  // Sound player (Nokia Sound API)
  public Sound sound = new Sound(1175, 100L);

  // ========== SOUND DATA ARRAYS ==========
  // Nokia tone sequences played with Sound.init(data, 1)

  // Played when the foundation is full
  private byte[] winSound = { 
    2, 74, 58, -128, 64, 2, -118, 35, 66, 84, 39, 66, -108, 43, 66, 
    -44, 47, 67, 20, 51, 67, 84, 55, 67, -108, 89, 26, 16, -94, -114, 65, 100, 96, 0 
  };

  // Unused
  private byte[] moveSound = { 
    2, 74, 58, -128, 64, 0, 106, 35, 2, -80, 0 
  };

  // Unused
  private byte[] slideSound = { 
    2, 74, 58, -128, 64, 0, -119, 35, 4, 28, -128, 0 
  };

  // Played when cards are picked up
  private byte[] pickSound = { 
    2, 74, 58, -128, 64, 0, 104, 113, 58, 0, 0 
  };

  // Played when cards are dropped on a valid pile
  private byte[] dropSound = { 
    2, 74, 58, -128, 64, 0, 104, 113, 26, 0, 0 
  };

  // Thirteen single tones of rising pitch (unused)
  private byte[][] cardSounds = { 
    { 2, 74, 58, -128, 64, 0, 73, 35, 0, 0 }, 
    { 2, 74, 58, -128, 64, 0, 73, 37, 0, 0 }, 
    { 2, 74, 58, -128, 64, 0, 73, 39, 0, 0 }, 
    { 2, 74, 58, -128, 64, 0, 73, 41, 0, 0 }, 
    { 2, 74, 58, -128, 64, 0, 73, 43, 0, 0 }, 
    { 2, 74, 58, -128, 64, 0, 73, 45, 0, 0 }, 
    { 2, 74, 58, -128, 64, 0, 73, 47, 0, 0 }, 
    { 2, 74, 58, -128, 64, 0, 73, 49, 0, 0 }, 
    { 2, 74, 58, -128, 64, 0, 73, 51, 0, 0 }, 
    { 2, 74, 58, -128, 64, 0, 73, 53, 0, 0 }, 
    { 2, 74, 58, -128, 64, 0, 73, 55, 0, 0 }, 
    { 2, 74, 58, -128, 64, 0, 73, 57, 0, 0 }, 
    { 2, 74, 58, -128, 64, 0, 74, 35, 0, 0 } 
  };

  private int volume = 128;       // Sound gain
  private int level = 1;          // Difficulty level, passed to the deck

  private Image backBuffer;       // Off-screen image buffer for flicker-free rendering
  private Graphics backGraphics;  // Graphics context of the back buffer

  Image dragImage;                // Off-screen buffer for the dragged card stack image
  Graphics dragGraphics;          // Graphics context of the drag image
  Image saveImage;                // Off-screen buffer to save the area behind the dragged stack
  Graphics saveGraphics;          // Graphics context of the save image
  private int dragX;              // Current X position of dragged stack (screen pixels)
  private int dragY;              // Current Y position of dragged stack (screen pixels)
  private int dragHeight;         // Height of the dragged stack (variable based on card count)
  int dealCount = 0;              // Timer ticks left before checking whether a row can be dealt

  private int completedColumn;    // Which column has a completed King-to-Ace run

  // ========== ANIMATION VARIABLES ==========

  private CardPile[][] animSteps;   // "from"/"to" pile pairs of the queued slides
  private int[] animCounts;         // Index of the first card to move in each slide
  private int stepIndex;            // Next slide to play
  private int stepCount;            // Number of queued slides

  // Used for animated card movements
  private CardPile movingFrom;      // Which pile we're moving from
  private CardPile movingTo;        // Which pile we're moving to
  private int cardCount;            // How many cards in the moving stack

  // Storage for the cards being animated
  private int[] movingCards = new int[13];  // Card values of moving stack (max 13 cards)

  // Animation state flags
  boolean moving = false;             // Is a card move animation playing?
  boolean gathering = false;          // Is the dragged stack returning to its origin?

  private int movingHeight;         // Height of the moving stack in pixels
  private int frame;                // Current animation frame number (counts up)
  private int savedState;           // Saved state to restore after animation

  // Animation interpolation coordinates
  private int frameX;               // Current X position during animation (screen pixels)
  private int frameY;               // Current Y position during animation (screen pixels)
  private int startX;               // Starting X position of animation
  private int startY;               // Starting Y position of animation
  private int endX;                 // Ending X position of animation
  private int endY;                 // Ending Y position of animation

  // Position to return to after canceling a drag
  private int returnColumn;         // Original column when drag started
  private int returnDepth;          // Original depth when drag started

  private boolean frameDrawn = false; // The background under the moving cards has been saved

  // ========== DRAG AND DROP STATE ==========

  private CardPile selected = null;   // The pile containing the cards being dragged
  private int dragOffset;             // Index of the card in 'selected' pile that we're dragging
  private CardPile hoverTarget = null; // Pile the dragged cards are dropped on

  // Used to make the dragged stack follow the cursor
  private int dragNewX;           // Calculated next X position for dragged stack
  private int dragNewY;           // Calculated next Y position for dragged stack
  private int grabOffsetX;        // X distance between cursor and where card was grabbed
  private int grabOffsetY;        // Y distance between cursor and where card was grabbed 

  /**
   * Constructor for BoardCanvas
   * Sets up all the game components and starts the game loop
   */
  public BoardCanvas(Solitaire solitaire, MainMenu mainMenu) {
    // Save references
    this.listener = mainMenu;
    this.solitaire = solitaire;
    solitaire.board = this;  // Give the main MIDlet a reference back to us

    // Create off-screen buffers for smooth rendering
    backBuffer = Image.createImage(getWidth(), getHeight() + 30);
    backGraphics = backBuffer.getGraphics();
    // The drag and save images are one card wide (13 pixels) and full screen height, enough for
    // any stack shown on screen.
    dragImage = Image.createImage(13, getHeight());  // 13 pixels wide (one card)
    dragGraphics = dragImage.getGraphics();
    saveImage = Image.createImage(13, getHeight());
    saveGraphics = saveImage.getGraphics();

    // Load card sprites
    CardImages cardImages = new CardImages(solitaire);
    // Each card value selects one 13 x 21 frame of the strip.
    cardSprite = new Sprite(cardImages.getCardStrip(), 13, 21);  // Card size: 13x21 pixels

    // Create card piles:
    // - [0-9]: tableau columns where cards are played
    // - [10]: stock pile (remaining cards to deal)
    // - [11]: foundation (completed K-A sequences go here)
    piles = new CardPile[12];
    for (int i = 0; i < 10; i++) {
      piles[i] = new CardPile(this, i, 30);
    }
    piles[10] = new CardPile(this, 10, 60);
    piles[11] = new CardPile(this, 11, 104);
    stock = piles[10];
    foundation = piles[11];
    dragStack = new CardPile(this, 100, 13);

    // Room for 30 queued slides, each with "from" and "to" piles
    animSteps = new CardPile[30][2];
    animCounts = new int[30];

    // ========== GAME LOOP TIMER ==========
    // Runs every 30ms and drives all animations and state changes
    ticker = new TimerTask() {
      // Checks run in priority order, and each early return skips the rest of the tick: leaving,
      // the post-deal countdown, a single card slide, a returning drag, then the queued phases.
      // The moving and gathering branches set state directly, so one animation frame is drawn per
      // tick.
      public void run() {
        // Leave to the menu once nothing is moving
        if (exitRequested && state == -1 && dealReady
            && !dragging && !dealPending && !runPending) {
          // Leaving happens only when no paint is pending and nothing is moving or being dealt.
          // Otherwise the request stays set and is retried on the next tick.
          exitRequested = false;
          listener.updateContinueItem();
          solitaire.showScreen(listener);
          return;
        }

        // Count down after a new game, then check whether a row can be dealt
        if (dealCount > 0) {
          // While the countdown runs, every tick returns here, so no slide, deal, collect or win
          // screen starts until it reaches zero.
          dealCount--;
          if (dealCount == 0)
            dealFromStock();
          return;
        }

        // Card move animation
        if (moving) {
          state = 14;  // ANIM_MOVE
          repaint();
          return;
        }

        // Dragged stack returning to its origin
        if (gathering) {
          state = 13;  // ANIM_GATHER
          repaint();
          return;
        }

        // At most one phase starts per tick, and each start method does nothing until the previous
        // paint has finished (state is -1). Queued slides come first, then the after-move check,
        // then dealing a row, then collecting a run.
        if (animating) {
          startSlideAnim();
        } else if (moveDone) {
          startMoveCheck();
        } else if (dealPending) {
          startDealAnim();
        } else if (runPending) {
          startCollectAnim();
        }

        // Game won - show the win screen
        if (!dealAllowed) {
          // Runs on every tick after a win, so the win screen is redrawn whenever the board is
          // idle.
          startWin();
        }
      }
    };

    // Start the timer to run every 30 milliseconds
    timer.schedule(ticker, 0L, 30L);

    // Load cursor sprite and win image
    try {
      // A load failure is caught and ignored, leaving that image field null.
      cursorSprite = new Sprite(Image.createImage("/cursor2.png"), 8, 10);
      winImage = Image.createImage("/win.png");
    } catch (Exception e) {}
  }

  /**
   * Starts a new game unless a move is still being processed
   */
  public void dealCards() {
    // A new game waits while a finished move is still being checked or slides are queued.
    if (moveDone || animating) return;

    // Reset game state for new game
    paused = false;
    dealAllowed = true;
    newGame();  // Set up a new game with shuffled cards
    score = 500;  // Starting score
    cursorX = -10;
    cursorY = -10;
    cursorColumn = 10;
    cursorX = columnX(piles[10]);  // Move cursor to stock pile
    cursorY = lastCardY(piles[10]);

    // Play limit reached
    if (progress > 20) {
      // The check comes after newGame, so the freshly dealt board is drawn under the limit
      // message.
      gameOver = true;
      state = 15;  // SHOW_MESSAGE state
      repaint();
      return;
    }

    state = 1;  // Full redraw
    repaint();
    // After three ticks the ticker asks for a row from the stock, the same as selecting the stock.
    dealCount = 3;  // Check for a deal after 3 timer ticks
  }

  public void resetRound() {
    state = 1;  // Full redraw
    selected = null;
    cursorColumn = 0;
    cursorX = columnX(piles[0]);
    cursorY = lastCardY(piles[0]);

    if (progress > 20) {
      gameOver = true;
      state = 15;  // SHOW_MESSAGE state
    }
    repaint();
  }

  /**
   * Adds points to the player's score
   */
  void addScore(int points) {
    score += points;
  }

  /**
   * Clears all piles and resets game state
   */
  private void clearBoard() {
    int i = 0;
    // Clear all 12 piles
    while (i < 12) {
      piles[i].reset();
      i++;
    }
    selected = null;
    stopAnimations();
    state = -1;  // Idle
  }

  /**
   * Stops all animations and resets movement flags
   */
  public void stopAnimations() {
    animating = false;
    moveDone = false;
    dragging = false;
    dealPending = false;
    runPending = false;
  }

  /**
   * Gets the screen X position for a pile
   *
   * Adds 6 pixels padding from the base
   */
  private int columnX(CardPile pile) {
    return pile.getBaseX() + 6;
  }

  /**
   * Gets the screen Y position of the bottom (last) card in a pile
   */
  private int lastCardY(CardPile pile) {
    // +4 points inside the card.
    return pile.getCardY(pile.size() - 1) + 4;
  }

  /**
   * Gets the screen Y position of a card at a given depth in a pile
   *
   * Depth is counted from the first movable card
   */
  private int cardY(CardPile pile, int depth) {
    // With no face-up cards, depth is ignored and the last card is used.
    if (pile.getMovableCount() == 0) {
      return pile.getCardY(pile.size() - 1) + 4;
    }
    return pile.getCardY(pile.getMovableStart() + depth) + 4;
  }

  /**
   * Initializes a new game
   * Creates and shuffles the deck, then deals it out
   */
  public void newGame() {
    clearBoard();
    dealsLeft = 0;
    deck = new CardDealer();
    deck.reset();

    // Deal cards to columns: 5 cards to the first 4 columns, 4 cards to the other 6
    for (int col = 0; col < 10; col++) {
      // Four columns of 5 and six of 4 give 44 cards. With the 60 for the stock, the deck supplies
      // 104.
      int cardsInColumn = 5;
      if (col >= 4) {
        cardsInColumn = 4;
      }
      for (int i = 0; i < cardsInColumn; i++) {
        int cardValue = deck.takeCard(level);
        piles[col].push(cardValue, false);
      }
    }

    // The remaining 60 cards go to the stock (6 rows of 10)
    for (int i = 0; i < 60; i++) {
      stock.push(deck.takeCard(level), false);
    }

    // Dispose of the deck to save memory (we don't need it anymore)
    deck = null;
    System.gc();  // Request garbage collection
  }

  /**
   * Main rendering method - called when the canvas needs to be drawn
   * Different states draw different things
   */
  public void paint(Graphics g) {
    switch (state) {
      case -1:  // Idle
      case 0:
        // Just draw the back buffer
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        break;

      case 1:  // Full redraw of the table
        drawBoard(backGraphics);
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        break;

      case 2:  // Lift the selected stack
        drawDragged(g);
        break;

      case 4:  // Play the next queued slide
        stepSlide(backGraphics);
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        break;

      case 5:  // After a move: flip cards and look for completed runs
        drawColumns(backGraphics);
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        break;

      case 7:  // Move the dragged stack to the cursor
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawMoving(g);
        break;

      case 8:  // Drop the dragged stack
        drawDropTarget(backGraphics);
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        break;

      case 9:  // Dealing a row
        animateDeal(backGraphics);
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        break;

      case 10:  // Collecting completed sequence
        animateCollect(backGraphics);
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        break;

      case 11:  // Win screen
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawWin(g);
        break;

      case 12:  // Redraw the stock pile
        stock.draw(backGraphics);
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        break;

      case 13:  // Returning the dragged stack after an invalid drop
        drawReturn(backGraphics);
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        break;

      case 14:  // Card move animation
        drawMove(backGraphics);
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        break;

      case 15:  // Show play limit message
        drawBoard(backGraphics);
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(0xFF0000);
        g.drawString(LocalizedStrings.getString(33), getWidth() / 2, getHeight() / 2 - 13, Graphics.HCENTER | Graphics.BASELINE);
        g.drawString(LocalizedStrings.getString(34), getWidth() / 2, getHeight() / 2 + 13, Graphics.HCENTER | Graphics.BASELINE);
        break;

      default:
        break;
    }

    // Draw score overlay unless the game has been won
    int run;
    if (dealAllowed) {
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.setColor(0xFFFFFF);
      // Put the score below the first five neighbouring columns with at most 12 movable cards
      run = 0;
      for (int col = 0; col < 10; col++) {
        // Columns with more than 12 movable cards reach below the score line and break the window.
        if (piles[col].getMovableCount() > 12) {
          run = 0;
        } else {
          run++;
        }
        // The score goes under the first five neighbouring columns that are all short enough. If
        // only column 2 is too long, the window is columns 3 to 7, found at col 7, so the text
        // starts at column 3 (col - 4). With no such window the score is not drawn.
        if (run >= 5) {
          scoreX = 1 + piles[col - 4].getBaseX();
          scoreY = 117;
          g.drawString("Score:" + score, scoreX + 2, scoreY + 1, Graphics.TOP | Graphics.LEFT);
          break;
        }
      }
    }

    // ========== DRAW CURSOR ==========
    // Frame 0 on the tableau columns, frame 1 on the stock pile
    if (cursorColumn < 10) {
      cursorSprite.setFrame(0);
      cursorSprite.setPosition(cursorX + 2, cursorY - 1);
    } else {
      cursorSprite.setFrame(1);
      cursorSprite.setPosition(cursorX - 9, cursorY - 1);
    }
    cursorSprite.paint(g);  // Draw the cursor

    // Every state draws exactly once. Anything that keeps animating has to set state again, which
    // the ticker does every 30 ms.
    state = -1;
  }

  /**
   * Checks if a column has a complete King-to-Ace sequence
   *
   * A complete sequence means the top 13 cards are in descending order
   * (e.g., K, Q, J, 10, 9, 8, 7, 6, 5, 4, 3, 2, A)
   */
  void findCompletedRun() {
    for (int col = 0; col < 10; col++) {
      // Skip if column is empty or has fewer than 13 movable cards
      if (piles[col].isEmpty() || piles[col].getMovableCount() < 13)
        continue;

      // Start from the 13th card from the top
      int cardIndex = piles[col].size() - 13;
      // Card values are suit * 13 + rank, with rank 0 = Ace and 12 = King, so consecutive values
      // mean the same suit and descending rank. A King of suit 1 is 25, and the complete run below
      // it is 24 down to 13, the Ace of that suit.
      int expectedCard = piles[col].getCard(cardIndex);

      // Check if it's a King
      if (rankOf(expectedCard) != 12)
        continue;

      boolean isComplete = true;

      // Verify the next 12 cards are in descending order
      for (int j = cardIndex + 1; j < piles[col].size(); j++) {
        // Comparing whole values rather than ranks also rejects a change of suit inside the run.
        expectedCard--;  // Next card in sequence (descending)
        if (piles[col].getCard(j) != expectedCard) {
          isComplete = false;
          break;  // Found a break in the sequence
        }
      }

      // If we found a complete sequence
      if (isComplete) {
        // Only the first completed column is handled. Once it has been collected, moveDone makes
        // the after-move check run this search again for further columns.
        runPending = true;  // Collect this column's run
        completedColumn = col;
        return;
      }
    }
  }

  /**
   * Runs after a move: turns up the top card of columns without face-up
   * cards and looks for completed sequences
   */
  void drawColumns(Graphics g) {
    int col = 0;

    // Flip the top card of columns with no movable cards
    while (col < 10) {
      // A column that still has cards but none face up gets its top card turned. animateMove with
      // no destination does only that.
      if (!piles[col].isEmpty() && piles[col].hasNoMovableCards()) {
        animateMove(g, piles[col], null);
      }
      col++;
    }

    moveDone = false;
    stepIndex = stepCount - 1;
    dealReady = true;

    // Check if there are complete sequences
    findCompletedRun();
  }

  /**
   * Animates the dealing of a new row of cards
   */
  void animateDeal(Graphics g) {
    // Each call starts a one-card slide and returns. dealPending stays set, so after the slide
    // the ticker comes back here for the next column. animIndex 0 to 9 are the ten columns, and 10
    // ends the row; the 60-card stock gives six rows.
    if (animIndex < 10) {
      // Move one card from stock to each column
      CardPile stock = piles[10];
      CardPile target = piles[animIndex];
      animateMove(g, stock, target);
      animIndex++;
      return;
    }
    // All cards have been dealt - set up for player action
    animIndex = 0;
    dealPending = false;
    dealReady = true;
    cursorColumn = 0;
    cursorX = columnX(piles[cursorColumn]);
    cursorY = lastCardY(piles[cursorColumn]);
  }

  /**
   * Animates a complete sequence moving to the foundation
   */
  void animateCollect(Graphics g) {
    // Same pattern for the 13 cards of a run, taken one at a time from the top of the completed
    // column.
    if (animIndex < 13) {
      // Move the 13 cards of the complete sequence to the foundation, one per frame
      CardPile sequencePile = piles[completedColumn];
      CardPile foundationPile = piles[11];
      animateMove(g, sequencePile, foundationPile);
      animIndex++;
      return;
    }

    // Sequence collected - score it and find next place to put cursor
    animIndex = 0;
    runPending = false;
    addScore(100);
    dealReady = true;
    cursorColumn = 0;

    // Move cursor to the first column that has cards
    for (int col = 0; col < 10; col++) {
      if (!piles[col].isEmpty()) {
        cursorColumn = col;
        break;
      }
    }

    cursorX = columnX(piles[cursorColumn]);
    cursorY = lastCardY(piles[cursorColumn]);

    // Check if foundation is now complete (player won!)
    if (isFoundationFull()) {
      // The foundation reaches 104 cards (8 runs of 13) only when every card has been collected.
      // No moveDone is set here, so no further after-move pass runs.
      dealAllowed = false;  // Game is won

      // Play completion sound
      sound.init(winSound, 1);
      sound.setGain(volume);
      sound.play(1);
      // A win adds 5 to the play count that dealCards and resetRound compare against 20.
      progress += 5;
      return;
    }

    // Another after-move pass may be needed: the column just collected may need its top card
    // turned, and another column may hold a complete run.
    moveDone = true;  // Check the columns again
  }

  /**
   * Starts the animated move of the top card of one pile to another;
   * with no destination the top card is turned face up instead
   */
  void animateMove(Graphics g, CardPile from, CardPile to) {
    moveStack(g, from, to, from.size() - 1, true);  // true = animate
  }

  /**
   * Plays one queued slide
   */
  void stepSlide(Graphics g) {
    if (!animating) return;

    // Move the next step in the animation
    moveStack(g, animSteps[stepIndex][0],
              animSteps[stepIndex][1],
              animCounts[stepIndex], false);  // false = instant, don't animate

    stepIndex++;

    // If all steps are done
    if (stepIndex >= stepCount) {
      animating = false;
      moveDone = true;
    }
  }

  /**
   * Moves a stack of cards from one pile to another
   *
   * If animate=true, shows an animation; if false, moves instantly
   */
  void moveStack(Graphics g, CardPile from, CardPile to, int startIndex, boolean animate) {
    if (to == null) {
      // No destination: turn the top card face up
      if (from.getLayout() == CardPile.LAYOUT_BOTTOM) {
        // Popping the card and pushing it back face up on the same pile is what turns it. Piles
        // of any other layout are left unchanged.
        int cardToMove = from.pop(g);
        from.pushAndRedraw(g, cardToMove, true);
      }
      return;
    }

    // cardCount and movingCards are shared with drawMove, which places the cards once the slide
    // ends.
    cardCount = 0;  // Count how many cards we're moving

    if (animate) {
      // Setup for animation
      movingFrom = from;
      movingTo = to;
      moving = true;
      frameDrawn = false;
      frame = 0;
      savedState = state;

      // Save starting position
      startX = from.getX();
      startY = from.getTopCardY();

      // Calculate ending position
      endX = to.getX();
      endY = to.getTopCardY();

      // Save the cards being moved
      int cardToMove;
      // Cards are taken from the top, so movingCards[0] is the top card. Moving indices 7 to 9 of
      // a 10-card pile gives [c9, c8, c7]. The array has 13 slots, which limits a move to 13
      // cards.
      for (int i = from.size() - 1; i >= startIndex; i--) {
        cardToMove = from.getCard(from.size() - 1);  // Get top card
        movingCards[cardCount++] = cardToMove;
        from.pop(g);  // Remove from original pile
      }
    } else {
      // Instant move (no animation)

      // Save the cards being moved
      int cardToMove;
      for (int i = from.size() - 1; i >= startIndex; i--) {
        cardToMove = from.getCard(from.size() - 1);
        movingCards[cardCount++] = cardToMove;
        from.pop(g);
      }

      // Place cards in destination pile (in reverse order to maintain stack)
      for (int i = cardCount - 1; i >= 0; i--) {
        // Pushing from the last entry back restores the original order: c7, then c8, then c9.
        cardToMove = movingCards[i];
        to.pushAndRedraw(g, cardToMove, true);
      }

      // Update score based on the layouts of both piles
      if (from.getLayout() == CardPile.LAYOUT_RIGHT) {
        // The score changes only by pile layout. Leaving a LAYOUT_RIGHT pile costs 5 and landing
        // on one earns 5, so a move between two such piles nets zero.
        addScore(-5);
      }
      if (to.getLayout() == CardPile.LAYOUT_RIGHT) {
        addScore(5);
      }
    }
  }

  /**
   * Animates the dragged stack back to the pile it was taken from
   * after an invalid drop
   */
  private void drawReturn(Graphics g) {
    // Frames 0 to 4 draw the stack, and frame 5 only erases the last one. On the next paint (frame
    // 6) the cards are put back, so the return takes seven paints.
    if (frame > 5) {
      // Animation complete - put the cards back on their pile
      int cardToMove;
      for (int i = 0; i < dragStack.size(); i++) {
        cardToMove = dragStack.getCard(i);
        selected.push(cardToMove, true);
      }
      selected.draw(g);
      // Cursor goes back to where the drag started
      cursorColumn = returnColumn;
      cursorX = columnX(selected);
      cursorY = cardY(piles[cursorColumn], returnDepth);
      gathering = false;
      return;
    }

    // Restore the background behind the previous frame
    if (frameDrawn) {
      // The background saved before the previous frame is put back first. Saving must come before
      // drawing at the new spot, or the stack would be copied into its own background.
      g.setClip(frameX, frameY, 13, movingHeight);
      g.drawImage(saveImage, frameX, frameY, Graphics.TOP | Graphics.LEFT);
    }

    if (frame == 5) {
      // Last frame - animation done
      frame++;
      g.setClip(0, 0, getWidth(), getHeight());
      return;
    }

    // Calculate interpolated position between start and end
    frameX = startX + ((frame * (endX - startX)) / 5);
    // Integer interpolation over five steps. From startX 20 to endX 70, frame 2 gives 20 + 2 * 50
    // / 5 = 40. Frame 4 reaches 60, so the drawn stack never sits on the end point; the cards are
    // pushed there instead.
    frameY = startY + ((frame * (endY - startY)) / 5);

    // Save what's behind the moving stack
    saveGraphics.drawImage(backBuffer, -frameX, -frameY, Graphics.TOP | Graphics.LEFT);
    frameDrawn = true;

    // Draw the stack at the new position
    g.setClip(frameX, frameY, 13, movingHeight);
    g.drawImage(dragImage, frameX, frameY, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, getWidth(), getHeight());
    frame++;
  }

  /**
   * Animates a card moving between piles, then places the moved cards
   * on the destination pile
   */
  private void drawMove(Graphics g) {
    // Same frame scheme as drawReturn, for a single card of 13 x 21 pixels.
    if (frame > 5) {
      // Animation complete - place the cards
      int cardToMove;
      for (int i = cardCount - 1; i >= 0; i--) {
        cardToMove = movingCards[i];
        movingTo.pushAndRedraw(g, cardToMove, true);
      }
      moving = false;
      state = savedState;
      return;
    }
    // Restore background behind the moving card
    if (frameDrawn) {
      g.setClip(frameX, frameY, 13, 21);
      g.drawImage(saveImage, frameX, frameY, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, getWidth(), getHeight());
    }

    if (frame == 5) {
      // Last frame
      frame++;
      return;
    }

    // Interpolate position
    frameX = startX + frame * (endX - startX) / 5;
    frameY = startY + frame * (endY - startY) / 5;

    // Save background
    saveGraphics.drawImage(backBuffer, -frameX, -frameY, Graphics.TOP | Graphics.LEFT);
    frameDrawn = true;

    // Draw moving card
    cardSprite.setFrame(movingCards[0]);
    // Only the top card of the move is drawn during the slide. The whole stack appears when it is
    // pushed at the end.
    cardSprite.setPosition(frameX, frameY);
    cardSprite.paint(g);
    frame++;
  }

  /**
   * Draws the entire game board (table, piles, cards)
   */
  void drawBoard(Graphics g) {
    // Green felt background
    g.setColor(0, 128, 0);
    g.fillRect(0, 0, getWidth(), getHeight());

    // Draw all piles
    for (int i = 0; i < 12; i++) {
      piles[i].draw(g);
    }
  }

  /**
   * Draws a single card slot (might show card or empty indicator)
   */
  void drawCardSlot(Graphics g, boolean faceUp, int x, int y, int cardValue, int type, int position) {
    if (faceUp && cardValue >= 0) {
      // Draw the card
      cardSprite.setFrame(cardValue);
      cardSprite.setPosition(x, y);
      cardSprite.paint(g);
    } else {
      // Draw empty card slot
      g.setColor(0, 128, 0);
      g.fillRect(x, y, 13, 21);
      // Draw an outline for these slot types
      if (type == CardPile.LAYOUT_RIGHT || (type == CardPile.LAYOUT_TOP && position == 0)) {
        g.setColor(0);
        // drawRect covers width + 1 by height + 1 pixels, so 12 x 20 outlines the full 13 x 21
        // slot.
        g.drawRect(x, y, 12, 20);
      }
    }
  }

  /**
   * Lifts the selected stack out of its pile
   */
  void drawDragged(Graphics g) {
    if (selected == null) return;

    // The stack height is one full card of 21 pixels plus 8 pixels for each card after it. Three
    // cards from dragOffset give 21 + 2 * 8 = 37.
    drawStackAt(g, selected.getBaseX(),
                (selected.getCardY(dragOffset)),
                13, (21 + ((selected.size() - dragOffset - 1) * 8)));
  }

  /**
   * Captures the stack at a screen location, removes it from its pile and
   * draws it one pixel lower right
   */
  void drawStackAt(Graphics g, int x, int y, int width, int height) {
    // Order matters here. The stack image is copied from the back buffer before the cards are
    // popped, and the pile is redrawn without them. Only then is the background saved, so
    // saveImage holds the table without the stack.
    dragHeight = height;
    // Capture the image of the stack
    dragGraphics.drawImage(backBuffer, -x, -y, Graphics.TOP | Graphics.LEFT);

    // Copy the selected cards to the dragStack
    dragStack.reset();
    // dragStack index 0 is the card at dragOffset, the highest rank of the run. canMove compares
    // this card.
    for (int i = dragOffset; i < selected.size(); i++) {
      dragStack.push(selected.getCard(i), true);
    }

    // Pull the selected cards out of their original pile
    for (int i = selected.size() - 1; i >= dragOffset; i--) {
      selected.pop(backGraphics);
    }

    dragging = true;
    // Redraw the selected pile without the dragged cards
    selected.drawEmptySlot(backGraphics, backBuffer);
    selected.draw(backGraphics);
    // Save backbuffer with dragged cards removed
    saveGraphics.drawImage(backBuffer, -x, -y, Graphics.TOP | Graphics.LEFT);
    // Draw the lifted stack
    g.setClip(x + 1, y + 1, width, height);
    g.drawImage(dragImage, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, getWidth(), getHeight());
  }

  /**
   * Draws the dragged stack at its new position
   */
  private void drawMoving(Graphics g) {
    // Restore background behind old position
    g.setClip(-dragNewX, -dragNewY, 13, dragHeight);
    // The old spot is restored before the new spot is saved. Reversing these steps would leave a
    // copy of the stack behind.
    g.drawImage(saveImage, dragX, dragY, Graphics.TOP | Graphics.LEFT);
    // Save backbuffer at new position
    saveGraphics.drawImage(backBuffer, -dragNewX, -dragNewY, Graphics.TOP | Graphics.LEFT);
    dragX = dragNewX;
    dragY = dragNewY;
    // draw new dragImage
    g.setClip(dragNewX, dragNewY, 13, dragHeight);
    g.drawImage(dragImage, dragNewX, dragNewY, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, getWidth(), getHeight());
  }

  /**
   * Drops the dragged stack
   */
  private void drawDropTarget(Graphics g) {
    // Put dragged cards back into `selected`
    int cardToMove;
    // The cards go back onto their pile first so that beginSlide can take them off again from
    // dragOffset. The slide itself is played by stepSlide on a later tick.
    for (int i = 0; i < dragStack.size(); i++) {
      cardToMove = dragStack.getCard(i);
      selected.push(cardToMove, true);
    }
    // Restore background under drag position
    g.drawImage(saveImage, dragX, dragY, Graphics.TOP | Graphics.LEFT);

    // If `hoverTarget` is another pile, queue the slide from `selected`
    // to the target. Otherwise just draw.
    if (hoverTarget != null && hoverTarget != selected) {
      // Dropping on the pile the cards came from just redraws them.
      beginSlide(selected, hoverTarget, dragOffset);
    } else {
      selected.draw(g);
    }
  }

  private Image winImage;
  private void drawWin(Graphics g) {
    g.drawImage(winImage,
                (getWidth() - winImage.getWidth()) / 2,
                (getHeight() - winImage.getHeight()) / 2,
                Graphics.TOP | Graphics.LEFT);
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    g.setColor(179, 205, 90);
    g.drawString("SCORE: " + score, getWidth() / 2, getHeight() / 2 + 15, Graphics.HCENTER | Graphics.BASELINE);
  }

  /**
   * Handles key repeat events (when held down)
   * Moves the cursor while arrow keys are held
   */
  public void keyRepeated(int key) {
    int action = getGameAction(key);

    // Only handle movement keys
    if (action != Canvas.RIGHT && action != Canvas.LEFT &&
        action != Canvas.UP && action != Canvas.DOWN) {
      return;
    }

    // Move cursor left/right
    if (action == Canvas.RIGHT) {
      if (dragging) {
        // While dragging, the cursor stays on the ten columns (0 to 9). Otherwise column 10 is the
        // stock.
        if (cursorColumn < 9) {
          cursorColumn++;
        }
      } else if (cursorColumn < 10) {
        cursorColumn++;
      }
    } else if (action == Canvas.LEFT) {
      if (cursorColumn > 0) {
        cursorColumn--;
      }
    } else if (action == Canvas.DOWN) {
      if (dragging) {
        return;  // Can't move down while dragging
      }
      int newY = cardY(piles[cursorColumn], cursorDepth + 1);
      if (newY <= lastCardY(piles[cursorColumn])) {
        cursorY = newY;
        cursorDepth++;
        repaint();
      }
      return;
    } else if (action == Canvas.UP) {
      if (cursorDepth <= 0) {
        return;  // Can't move up beyond the start
      }
      cursorDepth--;
      cursorY = cardY(piles[cursorColumn], cursorDepth);
      repaint();
      return;
    }

    cursorDepth = 0;
    CardPile currentPile = piles[cursorColumn];

    // Update cursor X position
    cursorX = columnX(currentPile);

    // Update cursor Y position based on card depth
    if (!dragging) {
      // Cursor on the first movable card
      cursorY = cardY(currentPile, 0);
    } else {
      // Cursor below the last card of the pile
      cursorX++;
      // While dragging, the cursor sits 11 pixels below the last card. If that passes the bottom
      // margin it moves 22 up, ending 11 above. With a last-card Y of 110 on a 128-pixel screen,
      // 121 > 117, so the cursor goes to 99.
      cursorY = lastCardY(currentPile) + 11;
      // Keep cursor on screen
      if (cursorY > getHeight() - 11) {
        cursorY -= 22;
      }
    }

    // If dragging, move the dragged stack too
    if (dragging && state == -1) {
      // The grab offsets keep the stack at the same place relative to the cursor as when it was
      // picked up. This is done only when no paint is pending, so a state already waiting is not
      // replaced.
      dragNewX = cursorX - grabOffsetX;
      dragNewY = cursorY - grabOffsetY;
      state = 7;  // Move the dragged stack
    }
    repaint();
  }

  /**
   * Returns the depth of the first card of the ordered run at the end of
   * the cursor's column
   */
  private int sequenceLength() {
    // Same value rule as findCompletedRun: each card further down must be one value higher. With
    // movable cards [40, 25, 24, 23] and 23 on top, 24 and 25 match and 40 breaks the run. That
    // gives 2 matches and 4 - 2 - 1 = 1, the depth of the 25.
    int expectedCard = piles[cursorColumn].getTopCard();
    int sequenceCount = 0;
    // Check from bottom to top
    for (int i = piles[cursorColumn].size() - 2; i >= piles[cursorColumn].getMovableStart(); i--) {
      expectedCard++;
      if (piles[cursorColumn].getCard(i) == expectedCard) {
        sequenceCount++;
      } else {
        // Sequence ends here
        return (piles[cursorColumn].getMovableCount() - sequenceCount) - 1;
      }
    }
    return (piles[cursorColumn].getMovableCount() - sequenceCount) - 1;
  }

  /**
   * Handles keyboard input (key press events)
   * Main input handler for all gameplay
   */
  public void keyPressed(int key) {
    // -6 and -7 are the soft key codes. They skip every other check, so leaving still works after
    // the play limit or during an animation.
    if (key != -6 && key != -7) {
      // Ignore input once the play limit is reached
      if (gameOver) {
        return;
      }
      // After a win any key starts a new game
      if (!dealAllowed) {
        dealCards();
        return;
      }
      // All other keys are ignored while a slide, return, deal or collect runs, or while a paint
      // is pending.
      if (!moving && !gathering && state == -1 && !dealPending && !runPending) {
        // Key 3 = jump to stock pile and deal
        if (key == KEY_NUM3 && !dragging) {
          cursorX = columnX(piles[10]);
          cursorY = lastCardY(piles[10]);
          // This only puts the cursor over the stock. The deal starts on the ticker once
          // dealFromStock sets dealPending.
          dealFromStock();
          return;
        }

        int action = getGameAction(key);

        // Key 5 while dragging - drop cards
        if (dragging && key == KEY_NUM5) {
          // Check if move is valid
          for (int i = 0; i < 10; i++) {
            // Only the first column under the cursor is tried. If the stack does not fit there,
            // the loop stops and the stack returns to where it was lifted.
            if (piles[i].containsPoint(cursorX, cursorY)) {
              // Suit is ignored here. A destination top of 21 (rank 8) accepts a run starting at
              // 46 (rank 7).
              if (canMove(dragStack, piles[i], 0)) {
                // Valid move found!
                sound.init(dropSound, 1);
                sound.setGain(volume);
                sound.play(1);
                // Each successful drop costs one point.
                addScore(-1);
                setHover(piles[i]);
                cursorColumn = i;
                // The cursor lands on the start of the ordered run at the end of the target
                // column, which will include the dropped cards once they slide there. The run
                // starts at the first dropped card unless it continues the column's own run.
                cursorDepth = sequenceLength();
                if (dragStack.getCard(0) + 1 != piles[i].getTopCard())
                  cursorDepth = piles[i].getMovableCount();
                cursorY = cardY(piles[i], cursorDepth);
                return;
              }
              break;
            }
          }
          // Invalid move - return the stack to its origin
          gathering = true;
          // endX and endY still hold the spot the stack was lifted from, set when it was grabbed.
          // drawReturn therefore slides from the current drag position back to there.
          cardCount = 0;
          movingTo = selected;
          movingFrom = piles[cursorColumn];
          frameDrawn = false;
          // Uses the same height formula as when the stack was lifted.
          movingHeight = 21 + ((dragStack.size() - 1) * 8);
          frame = 0;
          savedState = state;
          startX = dragX;
          startY = dragY;
          dragging = false;
          return;
        }

        if (action != Canvas.RIGHT && action != Canvas.LEFT &&
            action != Canvas.UP && action != Canvas.DOWN) {
          if (!moveDone && !animating) {
            // Only key 5 or fire picks up cards
            if (key != KEY_NUM5 && action != Canvas.FIRE) {
              return;
            }
            // Grabbing cards - find which column the cursor is over
            for (int i = 0; i < 11; i++) {
              // Column 10 is the stock. -1 means the cursor is over no card of that pile.
              int cardIndex = piles[i].findCardAt(cursorX, cursorY);
              if (cardIndex == -1) {
                continue;
              }
              if (i == 10) {
                // Clicked on stock - deal new cards
                dealFromStock();
                return;
              }
              // Clicked on a tableau card - try to drag it
              selected = piles[i];
              dragOffset = cardIndex;
              // Only a same-suit descending run from the chosen card to the top can be lifted.
              if (!isRunFrom(selected, cardIndex)) {
                return;  // Can't drag non-sequential cards
              }
              // Set up drag
              state = 2;  // Lift the stack
              dragX = piles[i].getBaseX();
              dragY = piles[i].getCardY(cardIndex);
              endX = dragX;
              endY = dragY;
              // Remembered so the cursor goes back here if the drop is refused.
              returnColumn = cursorColumn;
              returnDepth = cursorDepth;
              grabOffsetX = cursorX - dragX;
              grabOffsetY = cursorY - dragY;
              sound.init(pickSound, 1);
              sound.setGain(volume);
              sound.play(1);
              repaint();
              return;
            }
          }
          return;
        }

        // Movement keys
        if (action == Canvas.RIGHT) {
          if (dragging) {
            if (cursorColumn < 9) {
              cursorColumn++;
            }
          } else if (cursorColumn < 10) {
            cursorColumn++;
          }
        } else if (action == Canvas.LEFT) {
          if (cursorColumn > 0) {
            cursorColumn--;
          }
        } else if (action == Canvas.DOWN) {
          if (dragging) {
            return;  // Can't move down with cards selected
          }
          int newY = cardY(piles[cursorColumn], cursorDepth + 1);
          if (newY <= lastCardY(piles[cursorColumn])) {
            cursorY = newY;
            cursorDepth++;
            cursorY = cardY(piles[cursorColumn], cursorDepth);
            repaint();
          }
          return;
        } else if (action == Canvas.UP) {
          if (dragging) {
            return;  // Can't move up with cards selected
          }
          if (cursorDepth <= 0) {
            return;
          }
          cursorDepth--;
          cursorY = cardY(piles[cursorColumn], cursorDepth);
          repaint();
          return;
        }

        // Update cursor position after moving
        CardPile currentPile = piles[cursorColumn];

        // Update cursor X position
        cursorX = columnX(currentPile);

        // Update cursor Y position and depth
        if (!dragging) {
          if (cursorColumn < 10) {
            // Move cursor to the start of the ordered run
            cursorDepth = sequenceLength();
            cursorY = cardY(currentPile, cursorDepth);
          } else {
            // On stock pile
            cursorY = cardY(currentPile, 0);
          }
        } else {
          // While dragging, point below the last card of the pile
          cursorX++;
          cursorY = lastCardY(currentPile);
          cursorY += 11;
          // Keep cursor on screen
          if (cursorY > getHeight() - 11) {
            cursorY -= 22;
          }
        }

        // Update dragged stack position to follow cursor
        if (dragging && state == -1) {
          dragNewX = cursorX - grabOffsetX;
          dragNewY = cursorY - grabOffsetY;
          state = 7;
        }
        repaint();
        return;
      }
      return;
    }
    // Soft keys request leaving the game
    exitRequested = true;
  }

  /**
   * Checks if a stack of cards form a movable sequence (same suit, descending order)
   */
  private boolean isRunFrom(CardPile pile, int startIndex) {
    // Walks down from the top card. Each card below must have the next higher value and the same
    // suit (value / 13). A single top card (startIndex = size - 1) is always a run.
    if (pile.isEmpty()) return false;

    int expectedCard = pile.getTopCard();
    int expectedSuit = expectedCard / 13;  // Which suit

    // Check all cards from top to this position
    for (int i = pile.size() - 2; i >= startIndex; i--) {
      expectedCard++;  // Next card down
      int card = pile.getCard(i);
      int cardSuit = card / 13;
      if (card != expectedCard || cardSuit != expectedSuit) {
        return false;  // Sequence broken
      }
    }
    return true;
  }

  /**
   * Handles key release events
   * Key releases are ignored
   */
  public void keyReleased(int key) {
  }

  /**
   * Drops the dragged stack on a pile
   */
  private void setHover(CardPile newHoverTarget) {
    hoverTarget = newHoverTarget;
    dragging = false;
    state = 8;  // Drop
    repaint();
  }

  /**
   * Queues a card slide from one pile to another
   */
  boolean beginSlide(CardPile from, CardPile to, int count) {
    paused = true;
    dealReady = false;
    moveDone = false;
    animating = true;
    // beginSlide empties the queue and then adds one slide. addSlide has room for 30 entries; a
    // 31st before the next beginSlide would run past the arrays.
    stepCount = 0;
    stepIndex = 0;
    // Add the move to the animation sequence
    addSlide(from, to, count);
    selected = null;
    return true;
  }

  /**
   * Adds a move to the animation sequence
   * Stores it for step-by-step playback
   */
  void addSlide(CardPile from, CardPile to, int count) {
    animSteps[stepCount][0] = from;
    animSteps[stepCount][1] = to;
    animCounts[stepCount] = count;
    stepCount++;
  }

  /**
   * Determines if a stack of cards can be moved to a destination pile
   * Rules:
   * - Can move to an empty pile
   * - Can move if the destination's top card is one rank higher than the card at startIndex
   */
  boolean canMove(CardPile stack, CardPile destination, int startIndex) {
    // Invalid if no source or same pile or empty or no movable cards
    if (stack == null || stack == destination || stack.isEmpty() || stack.hasNoMovableCards()) {
      // The pile the stack came from is also refused.
      return false;
    }

    // Anything can be moved to an empty pile
    if (destination.isEmpty()) {
      // Any run, including one headed by a King, may go to an empty column.
      return true;
    }

    // Otherwise, destination card must be one rank higher
    return isOneLower(destination.getTopCard(), stack.getCard(startIndex));
  }

  /**
   * Checks if 'upper' card is exactly one rank higher than 'lower' card
   * Regardless of suit
   */
  boolean isOneLower(int upperCard, int lowerCard) {
    return rankOf(upperCard) == rankOf(lowerCard) + 1;
  }

  /**
   * Extracts the rank from a card value (13 ranks per suit, King = 12)
   */
  private int rankOf(int card) {
    // Negative values map to -2, so a negative card can never pass isOneLower, from either side.
    if (card < 0) {
      return -2;  // Invalid
    }
    return card % 13;
  }

  /**
   * Starts playing the queued slides
   */
  void startSlideAnim() {
    // Each start method waits until the last paint has finished, so it never replaces a state
    // still to be drawn.
    if (state != -1) return;
    state = 4;
    repaint();
  }

  /**
   * Starts the after-move update (flip cards, look for completed runs)
   */
  void startMoveCheck() {
    if (state != -1) return;
    state = 5;
    repaint();
  }

  /**
   * Starts dealing a row from the stock
   */
  void startDealAnim() {
    if (state != -1) return;
    state = 9;
    repaint();
  }

  /**
   * Starts collecting a completed run
   */
  void startCollectAnim() {
    if (state != -1) return;
    state = 10;
    repaint();
  }

  /**
   * Requests a deal from the stock if the stock has cards and no
   * tableau column is empty
   */
  private void dealFromStock() {
    // A row is dealt only if the stock has cards and no column is empty. Otherwise the request is
    // dropped without feedback.
    if (piles[10].isEmpty()) {
      return;
    }
    // Every tableau column needs a card
    for (int i = 0; i < 10; i++) {
      if (piles[i].isEmpty()) {
        return;
      }
    }
    // The deal itself runs through the ticker: startDealAnim, then animateDeal.
    dealPending = true;
  }

  /**
   * Checks if the foundation is complete (all 104 cards collected = 8 complete sequences)
   */
  boolean isFoundationFull() {
    // 44 cards dealt to the columns plus 60 in the stock make 104.
    return foundation.size() == 104;
  }

  /**
   * Triggers the win screen
   */
  public void startWin() {
    if (state != -1) return;
    state = 11;
    repaint();
  }

  /**
   * Sets the paused flag
   */
  public void setPaused(boolean pauseState) {
    paused = pauseState;
  }

  /**
   * Gets pause state
   */
  public boolean isPaused() {
    return paused;
  }

  /**
   * Sets the master volume level
   */
  public void setVolume(int newVolume) {
    volume = newVolume;
  }

  /**
   * Gets the current volume level
   */
  public int getVolume() {
    return volume;
  }

  /**
   * Sets the difficulty level
   */
  public void setLevel(int newLevel) {
    level = newLevel;
  }

  /**
   * Gets the current difficulty level
   */
  public int getLevel() {
    return level;
  }

  /**
   * Saves the current game state to a byte array
   */
  public byte[] saveState() throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);

    // Save all piles
    for (int i = 0; i < 12; i++) {
      // Per-pile record: size, movable start, the cards from index 0 up, then the offset.
      dos.writeInt(piles[i].size());
      dos.writeInt(piles[i].getMovableStart());
      for (int j = 0; j < piles[i].size(); j++) {
        dos.writeInt(piles[i].getCard(j));
      }
      dos.writeInt(piles[i].getOffset());
    }
    // Save game state
    dos.writeBoolean(moveDone);
    // Each save raises the play count by one and writes the new value. Once it passes 20, the next
    // new game or round shows the limit message.
    dos.writeInt(++progress);
    dos.writeBoolean(animating);
    dos.writeBoolean(dragging);
    dos.writeBoolean(dealAllowed);
    dos.writeBoolean(paused);
    dos.writeInt(volume);
    dos.writeBoolean(musicOn);
    dos.writeInt(level);
    dos.writeInt(score);
    dos.flush();
    return baos.toByteArray();
  }

  /**
   * Loads a saved game state from a byte array
   * Restores all piles, score, and settings
   */
  public void loadState(byte[] data) throws IOException {
    // Fields must be read in exactly the order saveState writes them: per pile the size, movable
    // start, cards and offset, then the flags and values. A change to one method needs the same
    // change to the other.
    ByteArrayInputStream bais = new ByteArrayInputStream(data);
    DataInputStream dis = new DataInputStream(bais);
    // Load all piles
    for (int i = 0; i < 12; i++) {
      int cardCount = dis.readInt();
      piles[i].setSize(cardCount);
      piles[i].setMovableStart(dis.readInt());
      for (int j = 0; j < cardCount; j++) {
        piles[i].setCard(j, dis.readInt());
      }
      piles[i].setOffset(dis.readInt());
    }
    // Restore game state
    moveDone = dis.readBoolean();
    progress = dis.readInt();
    animating = dis.readBoolean();
    dragging = dis.readBoolean();
    dealAllowed = dis.readBoolean();
    paused = dis.readBoolean();
    volume = dis.readInt();
    musicOn = dis.readBoolean();
    level = dis.readInt();
    score = dis.readInt();
  }
}
