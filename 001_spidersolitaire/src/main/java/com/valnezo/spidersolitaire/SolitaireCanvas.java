/*
 * Runs one Spider Solitaire game on a full-screen canvas: 104 cards dealt into ten columns, a
 * stock and a foundation, with a key-driven cursor that picks up, drags and drops same-suit runs.
 * Key handlers and a timer task that ticks every 30 ms only change state and set screenMode. paint
 * then draws that step onto an off-screen buffer, copies it to the screen and sets screenMode back
 * to -1, and the timer's helpers start a new step only when screenMode is -1, so each step is
 * painted before the next begins. Card moves are queued as (from, to, start index) entries and
 * replayed; the tableau is then searched for complete runs, which fly card by card to the
 * foundation, and stock deals fly one card to each column the same way. Game state is written to
 * and read back from a byte array in a fixed field order.
 */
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
 * Game canvas for Spider Solitaire: draws the tableau, animates card moves
 * on a timer and handles key input for the cursor and dragged cards.
 */
public class SolitaireCanvas extends FullCanvas {
   private Solitaire solitaire;
   private Sprite cardSheet;
   private Sprite cursorSprite;
   /**
    * Selects what paint draws next; -1 means no step is pending. startMoveAnimation,
    * startCompletionCheck and showWin only set a new mode while it is -1, and paint always resets
    * it to -1 at its end.
    */
   int screenMode = -1;
   /**
 * All CardStack objects are stored here, indexed 0..11.
 * Indices 0..9 are the tableau columns.
 * Index 10 is always the Stock; index 11 is always the Foundation.
 */
   CardStack[] piles;
   /**
    * Only alive during dealNewGame, which sets it back to null once dealing is done.
    */
   CardDealer deck;
   boolean soundEnabled = true;
   boolean ready = true;
   /**
    * Cleared by startMove and set again when a completion check finds no run or a stock deal ends;
    * the timer honours an exit request only while it is true.
    */
   boolean dragAllowed = true;
   private int dealCount = 0;
   /**
    * Set once a queued move has been replayed; the next idle tick then runs the completed-run
    * check.
    */
   boolean moveFinished = false;
   /**
    * True from startMove until drawMoveStep has replayed every queued entry.
    */
   boolean animating = false;
   boolean dragging = false;
   boolean gameOver = false;
   /**
    * Index in heldPile of the lowest grabbed card.
    */
   private int dragStart;
   CardStack stock;
   CardStack foundation;
   /**
    * Scratch pile that holds copies of the grabbed cards while they are dragged; its first card is
    * the one canDrop checks.
    */
   CardStack heldCards;
   /**
    * False while the win screen shows; the timer then keeps requesting showWin, and any key
    * restarts.
    */
   boolean idle = true;
   /**
    * Set to 500 by restart and changed through addScore: -1 per drop, +100 per completed run and
    * ±5 in drawPileCards.
    */
   int score;
   int cursorX;
   int cursorY;
   /**
    * Where paint last drew the score, recomputed on each paint.
    */
   int scoreX;
   int scoreY;
   /**
    * Set by the soft keys; the timer acts on it only when no paint step, move, drag or card flight
    * is in progress.
    */
   public boolean exitRequested = false;
   public boolean won = false;
   /**
    * One Sound object is reused for every melody, with init, setGain(volume) and play called
    * before each use.
    */
   public Sound tone = new Sound(1175, 100L);
   private Image winImage;
   private Timer timer = new Timer();
   private TimerTask tickTask;
   private MenuScreen host;
   /**
    * Cursor column: 0..9, or 10 for the stock when not dragging.
    */
   private int column = 0;
   /**
    * Cursor offset among the current column's face-up cards.
    */
   private int cardIndex = 0;
   /**
    * Raised by 5 on each win; above 20, restart and resetSelection show the game-over screen
    * instead of dealing.
    */
   private int stalls = 0;
   /**
    * Tone data passed to tone.init for a win, a pick-up and a drop.
    */
   private byte[] winMelody = new byte[]{2, 74, 58, -128, 64, 2, -118, 35, 66, 84, 39, 66, -108, 43, 66, -44, 47, 67, 20, 51, 67, 84, 55, 67, -108, 89, 26, 16, -94, -114, 65, 100, 96, 0};
   private byte[] pickMelody = new byte[]{2, 74, 58, -128, 64, 0, 73, 39, 0, 0};
   private byte[] dropMelody = new byte[]{2, 74, 58, -128, 64, 0, 73, 35, 0, 0};
   private int volume = 128;
   private int difficulty = 1;
   /**
    * Off-screen board that all drawing targets first; the screen is refreshed by copying it.
    */
   private Image buffer;
   private Graphics bufferGraphics;
   /**
    * Holds the 16x26 background under a flying card so that the next frame can erase it.
    */
   private Image dragImage;
   private Graphics dragGraphics;
   /**
    * Height of the dragged strip; drawDragStrip sets it and drawStrip reuses it.
    */
   private int clipHeight;
   /**
    * Card currently flying from fromX/fromY to toX/toY; animStep counts its frames.
    */
   private int movingCard;
   private int fromX;
   private int fromY;
   private int toX;
   private int toY;
   private int animX;
   private int animY;
   private boolean cardDrawn = false;
   private int animStep;
   /**
    * Which card flight the timer is running: 0 a stock deal to the columns, 1 a completed run to
    * the foundation, 2 none.
    */
   int moveSource = 2;
   /**
    * During a run collection, the column the cards leave; during a stock deal, the column the next
    * card goes to.
    */
   private int sourcePile;
   /**
    * Cards of a completed run still to land on the foundation, starting at 13.
    */
   private int dealRemaining;
   /**
    * Ticks left before restart's automatic first deal from the stock.
    */
   int pendingDeals = 0;
   /**
    * Makes the first paint lay out every pile once.
    */
   private boolean initialDraw = true;
   /**
    * Queued moves as [from, to] pairs, with the start index of each in moveIndices; queueSize
    * counts the entries and queueIndex points at the next one to replay.
    */
   private CardStack[][] moveQueue;
   private int[] moveIndices;
   private int queueIndex;
   private int queueSize;
   /**
    * Column the current drag came from, or null when nothing is held.
    */
   private CardStack heldPile = null;
   /**
    * Column chosen by the drop key, or null to put the cards back.
    */
   private CardStack dropTarget = null;
   /**
    * Image of the dragged cards, copied from the buffer before they were removed from it.
    */
   Image stripImage;
   Graphics stripGraphics;
   /**
    * Bare board under the strip's last drawn position, used to erase the strip before it is drawn
    * again.
    */
   Image backStrip;
   Graphics backStripGraphics;
   private int prevStripX;
   private int prevStripY;
   private int stripX;
   private int stripY;
   /**
    * Cursor position relative to the grabbed card's top-left corner, kept so that the strip
    * follows the cursor.
    */
   private int grabOffsetX;
   private int grabOffsetY;

   /**
    * Registers itself as solitaire.game, builds the buffers and the twelve piles, and starts the
    * timer at once.
    */
   public SolitaireCanvas(Solitaire solitaire, MenuScreen host) {
      this.host = host;
      this.solitaire = solitaire;
      solitaire.game = this;
      this.buffer = Image.createImage(this.getWidth(), this.getHeight() + 55);
      this.bufferGraphics = this.buffer.getGraphics();
      this.stripImage = Image.createImage(16, this.getHeight());
      this.stripGraphics = this.stripImage.getGraphics();
      this.backStrip = Image.createImage(16, this.getHeight());
      this.backStripGraphics = this.backStrip.getGraphics();
      this.dragImage = Image.createImage(16, 26);
      this.dragGraphics = this.dragImage.getGraphics();
      CardImages cardImages = new CardImages(solitaire);
      this.cardSheet = new Sprite(cardImages.getSlotsImage(), 16, 26);
      this.piles = new CardStack[12];

      for(int col = 0; col < 10; ++col) {
         this.piles[col] = new CardStack(this, col, 30);
      }

      this.stock = this.piles[10] = new CardStack(this, 10, 60);
      this.foundation = this.piles[11] = new CardStack(this, 11, 104);
      // Scratch pile for dragged cards. It is not in piles, so saveState and clearBoard's loop
      // skip it.
      this.heldCards = new CardStack(this, 0, 13);
      this.moveQueue = new CardStack[39][2];
      this.moveIndices = new int[39];
      // Each tick runs at most one branch, in priority order: a pending exit, the countdown to the
      // first deal, a run flying to the foundation, a stock deal, and otherwise the queued move,
      // the completion check and the win screen.
      this.tickTask = new TimerTask() {
         private final SolitaireCanvas canvas = SolitaireCanvas.this;

         public void run() {
            // Leaves for the host menu only when nothing is being painted, dragged or flown and
            // input is allowed.
            if(canvas.exitRequested && canvas.screenMode == -1 && canvas.dragAllowed && !canvas.dragging && canvas.moveSource == 2) {
               canvas.exitRequested = false;
               canvas.host.refreshContinueItem();
               canvas.solitaire.setScreen(canvas.host);
            } else if(canvas.pendingDeals > 0) {
               --canvas.pendingDeals;
               if(canvas.pendingDeals == 0) {
                  canvas.dealFromStock();
               }
            } else if(canvas.moveSource == 1) {
               if(canvas.dealRemaining > 0) {
                  // drawCardAnim advances animStep through 0..7, eight frames from the column to
                  // the foundation; at 8 the card lands.
                  if(canvas.animStep <= 7) {
                     canvas.screenMode = 13;
                  } else {
                     // Lands the card, then pops the next one from the same column and restarts
                     // its flight at step 0.
                     canvas.foundation.pushAndDraw(canvas.bufferGraphics, canvas.movingCard, true);
                     --canvas.dealRemaining;
                     canvas.cardDrawn = false;
                     if(canvas.dealRemaining > 0) {
                        canvas.fromX = canvas.piles[canvas.sourcePile].getBaseX();
                        canvas.fromY = canvas.piles[canvas.sourcePile].getTopCardY();
                        canvas.toX = canvas.foundation.getBaseX();
                        canvas.toY = canvas.foundation.getTopCardY();
                        canvas.movingCard = canvas.piles[canvas.sourcePile].popAndDraw(canvas.bufferGraphics);
                        canvas.animStep = 0;
                     } else {
                        // Mode 14 erases the last flying card's image without drawing a new one.
                        canvas.screenMode = 14;
                     }
                  }
               } else {
                  // Runs on the tick after the 13th card landed: the cursor returns to column 0
                  // and the run earns 100 points.
                  canvas.column = 0;
                  canvas.cursorX = canvas.getPileX(canvas.piles[0]);
                  canvas.cursorY = canvas.getTopCardY(canvas.piles[0]);
                  canvas.addScore(100);
                  canvas.cardDrawn = false;
                  canvas.moveSource = 2;
                  // On a win the melody plays, stalls grow by 5 and idle turns false, so later
                  // idle ticks keep calling showWin; moveFinished stays false.
                  if(canvas.isGameWon()) {
                     canvas.idle = false;
                     canvas.tone.init(canvas.winMelody, 1);
                     canvas.tone.setGain(canvas.volume);
                     canvas.tone.play(1);
                     SolitaireCanvas.addStalls(canvas, 5);
                     return;
                  }

                  // Makes the next idle tick run drawCompletedRun again, which also handles
                  // columns left with only face-down cards.
                  canvas.moveFinished = true;
               }

               canvas.repaint();
            } else if(canvas.moveSource == 0) {
               if(canvas.sourcePile < 10) {
                  if(canvas.animStep <= 7) {
                     canvas.screenMode = 13;
                  } else {
                     canvas.piles[canvas.sourcePile].pushAndDraw(canvas.bufferGraphics, canvas.movingCard, true);
                     ++canvas.sourcePile;
                     canvas.cardDrawn = false;
                     if(canvas.sourcePile < 10) {
                        canvas.movingCard = canvas.stock.peekTopCard();
                        canvas.fromX = canvas.stock.getBaseX();
                        canvas.fromY = canvas.stock.getTopCardY();
                        canvas.toX = canvas.piles[canvas.sourcePile].getBaseX();
                        // On a column with face-up cards the card lands 12 pixels below the top
                        // card; on an all-face-down column it lands at the top card's own y.
                        if(canvas.piles[canvas.sourcePile].allFaceDown()) {
                           canvas.toY = canvas.piles[canvas.sourcePile].getTopCardY();
                        } else {
                           canvas.toY = canvas.piles[canvas.sourcePile].getTopCardY() + 12;
                        }

                        canvas.piles[canvas.sourcePile].scrollToIndex(0);
                        canvas.movingCard = canvas.stock.popAndDraw(canvas.bufferGraphics);
                        canvas.animStep = 0;
                     }
                  }
               } else {
                  // All ten cards dealt: the cursor returns to column 0 and input is allowed
                  // again; moveFinished is cleared, so no completion check follows a deal.
                  canvas.column = 0;
                  canvas.cursorX = canvas.getPileX(canvas.piles[0]);
                  canvas.cursorY = canvas.getTopCardY(canvas.piles[0]);
                  canvas.moveFinished = false;
                  canvas.dragAllowed = true;
                  canvas.dragging = false;
                  canvas.cardDrawn = false;
                  canvas.moveSource = 2;
               }

               canvas.repaint();
            } else {
               // No flight running: replay the queued move while animating, otherwise check for
               // completed runs; each starts only when screenMode is -1.
               if(canvas.animating) {
                  canvas.startMoveAnimation();
               } else if(canvas.moveFinished) {
                  canvas.startCompletionCheck();
               }

               if(!canvas.idle) {
                  canvas.showWin();
               }

            }
         }
      };
      // Fires at once and then every 30 ms on the Timer's own thread.
      this.timer.schedule(this.tickTask, 0L, 30L);

      try {
         this.cursorSprite = new Sprite(Image.createImage("/cursor1a.png"), 7, 10);
         this.winImage = Image.createImage("/win.png");
      } catch (Exception e) {
      }

   }

   /**
    * Ignored while a move is animating or awaiting its completion check. Otherwise deals a fresh
    * board, sets the score to 500 and puts the cursor on the stock; the ten face-up cards come
    * from the stock three ticks later through pendingDeals.
    */
   public void restart() {
      if(!this.moveFinished && !this.animating) {
         this.won = false;
         this.idle = true;
         this.dealNewGame();
         this.score = 500;
         this.cursorX = -10;
         this.cursorY = -10;
         this.column = 0;
         this.cursorX = this.getPileX(this.piles[10]);
         this.cursorY = this.getTopCardY(this.piles[10]);
         // Past 20 stalls (for example five wins at 5 each give 25) the game-over screen shows and
         // no deal is scheduled.
         if(this.stalls > 20) {
            this.gameOver = true;
            this.screenMode = 15;
            this.repaint();
         } else {
            this.screenMode = 1;
            this.repaint();
            this.pendingDeals = 3;
         }
      }
   }

   /**
    * Drops any held pile, returns the cursor to column 0 and forces a full redraw, or shows game
    * over past 20 stalls.
    */
   public void resetSelection() {
      this.screenMode = 1;
      this.heldPile = null;
      this.column = 0;
      this.cursorX = this.getPileX(this.piles[0]);
      this.cursorY = this.getTopCardY(this.piles[0]);
      if(this.stalls > 20) {
         this.gameOver = true;
         this.screenMode = 15;
      }

      this.repaint();
   }

   void addScore(int amount) {
      this.score += amount;
   }

   /**
    * Empties all twelve piles, forgets the held pile and clears the move flags; with screenMode at
    * -1, the caller picks the next step.
    */
   private void clearBoard() {
      for(int pile = 0; pile < 12; ++pile) {
         this.piles[pile].reset();
      }

      this.heldPile = null;
      this.clearMoveFlags();
      this.screenMode = -1;
   }

   public void clearMoveFlags() {
      this.animating = false;
      this.moveFinished = false;
      this.dragging = false;
   }

   /**
    * Cursor x for a pile: 8 pixels in from its left edge.
    */
   private int getPileX(CardStack pile) {
      return pile.getX() + 8;
   }

   /**
    * Cursor y, 6 pixels below the top card's y.
    */
   private int getTopCardY(CardStack pile) {
      return pile.cardY(pile.getSize() - 1) + 6;
   }

   /**
    * Cursor y for the face-up card at offset from the first face-up card, or for the top card when
    * none are face up. Example: faceUpFrom 3 and offset 1 give cardY(4) + 6.
    */
   private int getCardY(CardStack pile, int offset) {
      return pile.getFaceUpCount() == 0?pile.cardY(pile.getSize() - 1) + 6:pile.cardY(pile.getFaceUpFrom() + offset) + 6;
   }

   /**
    * Columns 0..3 get 5 face-down cards and columns 4..9 get 4, 44 in all, and the stock gets 60,
    * so 104 cards are in play, which is the count isGameWon checks. difficulty is passed to every
    * takeCard call.
    */
   public void dealNewGame() {
      this.clearBoard();
      this.dealCount = 0;
      this.deck = new CardDealer();
      this.deck.reset();

      int col;
      int count;
      for(col = 0; col < 10; ++col) {
         count = 5;
         if(col >= 4) {
            count = 4;
         }

         for(int dealt = 0; dealt < count; ++dealt) {
            int card = this.deck.takeCard(this.difficulty);
            this.piles[col].push(card, false);
         }
      }

      for(col = 0; col < 60; ++col) {
         this.stock.push(this.deck.takeCard(this.difficulty), false);
      }

      this.deck = null;
      System.gc();
   }

   /**
    * Draws the step chosen by screenMode, then the score and cursor directly on the screen, and
    * sets screenMode back to -1 so that the timer can start the next step.
    */
   public void paint(Graphics g) {
      if(this.initialDraw) {
         for(int pile = 0; pile < 12; ++pile) {
            this.piles[pile].layout(this.bufferGraphics);
         }

         this.initialDraw = false;
      }

      switch(this.screenMode) {
      // Modes -1 and 0 only recopy the buffer.
      case -1:
      case 0:
         g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
         break;
      case 1:
         this.drawBoard(this.bufferGraphics);
         g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
         break;
      case 2:
         this.drawHeld(g);
         break;
      // These modes, and any other number, draw only the score and cursor.
      case 3:
      case 6:
      case 9:
      case 10:
      default:
         break;
      // Draws one queued move step onto the buffer and then shows it.
      case 4:
         this.drawMoveStep(this.bufferGraphics);
         g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
         break;
      case 5:
         this.drawCompletedRun(this.bufferGraphics);
         g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
         break;
      // Buffer first, then the dragged strip straight onto the screen, so the strip never enters
      // the buffer.
      case 7:
         g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
         this.drawStrip(g);
         break;
      // Puts the dragged cards back and either starts the queued move or redraws the source
      // column.
      case 8:
         this.drawDragged(this.bufferGraphics);
         g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
         break;
      case 11:
         g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
         this.drawWin(g);
         break;
      case 12:
         // Redraws only the stock.
         this.stock.draw(this.bufferGraphics);
         g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
         break;
      case 13:
         // Draws the next frame of a flying card.
         this.drawCardAnim(this.bufferGraphics, false);
         g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
         g.setClip(0, 0, this.getWidth(), this.getHeight());
         break;
      case 14:
         this.drawCardAnim(this.bufferGraphics, true);
         g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
         break;
      case 15:
         // Game over: the full board, with two red text lines at the centre.
         this.drawBoard(this.bufferGraphics);
         g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
         g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
         g.setColor(0xFF0000);
         g.drawString(Strings.getText(33), this.getWidth() / 2, this.getHeight() / 2 - 13, Graphics.HCENTER | Graphics.BASELINE);
         g.drawString(Strings.getText(34), this.getWidth() / 2, this.getHeight() / 2 + 13, Graphics.HCENTER | Graphics.BASELINE);
      }

      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
      if(this.idle) {
         g.setColor(0xFFFFFF);
         int shortColumns = 0;
         int col = 0;

         // Score goes below the first five adjacent columns whose top card is high enough
         while(col < 10) {
            // Example: if columns 0 and 1 reach below y 169 and columns 2..6 do not, the count
            // reaches 5 at column 6 and the score goes under column 2; with no run of five such
            // columns, no score is drawn.
            if(this.piles[col].getTopCardY() > 169) {
               shortColumns = 0;
            } else {
               ++shortColumns;
            }

            if(shortColumns >= 5) {
               this.scoreX = 2 + this.piles[col - 4].getX();
               this.scoreY = 194;
               g.drawString("\u5f97\u5206: " + this.score, this.scoreX + 2, this.scoreY + 1, Graphics.TOP | Graphics.LEFT);
               break;
            }

            ++col;
         }
      }

      this.cursorSprite.setFrame(0);
      this.cursorSprite.setPosition(this.cursorX + 3, this.cursorY);
      this.cursorSprite.paint(g);
      this.screenMode = -1;
   }

   /**
    * Every column holding at least 13 face-up cards is examined, each with its own mismatch flag,
    * and the first one that forms a run is collected. The 13th card from the top must have rank
    * 12, and every card above it must be exactly one lower, for example 25 down to 13. Such a run
    * cannot cross a suit, because both ends fall inside one block of 13.
    */
   void drawCompletedRun(Graphics g) {
      int col;
      // First, the top card of each non-empty, all-face-down column goes through drawPileTop with
      // no target; for a pile of layout type 2, that pops the card and pushes it back face up.
      for(col = 0; col < 10; ++col) {
         if(!this.piles[col].isEmpty() && this.piles[col].allFaceDown()) {
            this.drawPileTop(g, this.piles[col], null);
         }
      }

      col = 0;

      while(col < 10) {
         if(!this.piles[col].isEmpty() && this.piles[col].getFaceUpCount() >= 13) {
            boolean mismatch = false;
            int index = this.piles[col].getSize() - 13;
            int card = this.piles[col].getCard(index);
            if(this.rankOf(card) == 12) {
               ++index;

               while(index < this.piles[col].getSize()) {
                  --card;
                  if(this.piles[col].getCard(index) != card) {
                     mismatch = true;
                     break;
                  }

                  ++index;
               }

               // Run found: its 13 cards start flying to the foundation through moveSource 1,
               // beginning with the top card popped here. Only one run is taken per check; the
               // timer asks for another check when it ends.
               if(!mismatch) {
                  this.moveSource = 1;
                  this.animStep = 0;
                  this.sourcePile = col;
                  this.fromX = this.piles[this.sourcePile].getBaseX();
                  this.fromY = this.piles[this.sourcePile].getTopCardY();
                  this.toX = this.foundation.getBaseX();
                  this.toY = this.foundation.getTopCardY();
                  this.movingCard = this.piles[this.sourcePile].popAndDraw(g);
                  this.dealRemaining = 13;
                  this.queueIndex = this.queueSize - 1;
                  return;
               }
            }
         }

         ++col;
      }

      // No run found: the check ends and input may resume.
      this.moveFinished = false;
      this.queueIndex = this.queueSize - 1;
      this.dragAllowed = true;
   }

   /**
    * Applies drawPileCards to the pile's top card at once and also appends the same step to the
    * move queue at queueSize.
    */
   void drawPileTop(Graphics g, CardStack from, CardStack to) {
      this.drawPileCards(g, from, to, from.getSize() - 1);
      this.moveQueue[this.queueSize][0] = from;
      this.moveQueue[this.queueSize][1] = to;
      this.moveIndices[this.queueSize] = from.getSize() - 1;
      ++this.queueSize;
   }

   /**
    * Replays the queue entry at queueIndex and advances. After the last entry it clears animating
    * and sets moveFinished, so the next tick runs the completion check; after startMove the queue
    * holds one entry, so a single call finishes it.
    */
   void drawMoveStep(Graphics g) {
      if(this.animating) {
         this.drawPileCards(g, this.moveQueue[this.queueIndex][0], this.moveQueue[this.queueIndex][1], this.moveIndices[this.queueIndex]);
         ++this.queueIndex;
         if(this.queueIndex >= this.queueSize) {
            this.animating = false;
            this.moveFinished = true;
         }

      }
   }

   /**
    * With a target, every card from startIndex up to the top goes onto it face up and in order:
    * all are copied first, then the same number are popped from the top of from. Example: with 8
    * cards and startIndex 5, cards 5, 6 and 7 are pushed and three are popped. A source of layout
    * type 1 loses 5 points and a target of layout type 1 gains 5.
    */
   void drawPileCards(Graphics g, CardStack from, CardStack to, int startIndex) {
      if(to != null) {
         for(int index = startIndex; index < from.getSize(); ++index) {
            to.pushAndDraw(g, from.getCard(index), true);
         }

         for(int index = from.getSize() - 1; index >= startIndex; --index) {
            from.popAndDraw(g);
         }

         if(from.getLayoutType() == 1) {
            this.addScore(-5);
         }

         if(to.getLayoutType() == 1) {
            this.addScore(5);
         }
      } else if(from.getLayoutType() == 2) {
         from.pushAndDraw(g, from.popAndDraw(g), true);
      } else if(from.getLayoutType() == 0) {
         if(from.isEmpty()) {
            return;
         }

         // Start dealing one card from the stock onto each column
         this.moveSource = 0;
         this.animStep = 0;
         this.sourcePile = 0;
         this.movingCard = this.stock.peekTopCard();
         this.fromX = this.stock.getBaseX();
         this.fromY = this.stock.getTopCardY();
         this.toX = this.piles[this.sourcePile].getBaseX();
         if(this.piles[this.sourcePile].allFaceDown()) {
            this.toY = this.piles[this.sourcePile].getTopCardY();
         } else {
            this.toY = this.piles[this.sourcePile].getTopCardY() + 12;
         }

         this.movingCard = this.stock.popAndDraw(g);
      }

   }

   /**
    * Clears to the green table colour and draws all twelve piles; paint adds the cursor and score
    * afterwards.
    */
   void drawBoard(Graphics g) {
      g.setColor(0, 128, 0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());

      for(int pile = 0; pile < 12; ++pile) {
         this.piles[pile].draw(g);
      }

   }

   /**
    * A face-up, non-negative card draws the sprite frame whose number is the card value. Anything
    * else is a green 16x26 rectangle, outlined in black for layout type 1, and for layout type 0
    * only at position 0.
    */
   void drawCardSlot(Graphics g, boolean faceUp, int x, int y, int card, int layoutType, int position) {
      if(faceUp && card >= 0) {
         this.cardSheet.setFrame(card);
         this.cardSheet.setPosition(x, y);
         this.cardSheet.paint(g);
      } else {
         g.setColor(0, 128, 0);
         g.fillRect(x, y, 16, 26);
         if(layoutType == 1 || layoutType == 0 && position == 0) {
            g.setColor(0);
            g.drawRect(x, y, 15, 25);
         }
      }

   }

   /**
    * Mode 2 lifts the grabbed cards off their column. The strip is 26 pixels for its lowest card
    * plus 12 per card above it; example: dragStart 3 in a 6-card column grabs 3 cards, 2*12 + 26 =
    * 50.
    */
   void drawHeld(Graphics g) {
      if(this.heldPile == null) {
         return;
      }

      this.drawDragStrip(g, this.heldPile.getX(), this.heldPile.cardY(this.dragStart), 16, (this.heldPile.getSize() - this.dragStart - 1) * 12 + 26);
   }

   /**
    * Order matters: the strip image is copied while the cards are still in the buffer; then they
    * move into heldCards, leave heldPile and the column is redrawn, and only then is the
    * background under the strip saved in backStrip.
    */
   void drawDragStrip(Graphics g, int x, int y, int width, int height) {
      this.clipHeight = height;
      this.stripGraphics.drawImage(this.buffer, -x, -y, Graphics.TOP | Graphics.LEFT);
      this.heldCards.reset();

      int index;
      for(index = this.dragStart; index < this.heldPile.getSize(); ++index) {
         this.heldCards.push(this.heldPile.getCard(index), true);
      }

      for(index = this.heldPile.getSize() - 1; index >= this.dragStart; --index) {
         this.heldPile.popAndDraw(this.bufferGraphics);
      }

      this.heldPile.drawEmptySlot(this.bufferGraphics, this.buffer);
      this.heldPile.draw(this.bufferGraphics);
      this.backStripGraphics.drawImage(this.buffer, -x, -y, Graphics.TOP | Graphics.LEFT);
      // The strip is shown 1 pixel right of and below the column, on the screen only.
      g.setClip(x + 1, y + 1, width, height);
      g.drawImage(this.stripImage, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, this.getWidth(), this.getHeight());
   }

   /**
    * Mode 7 moves the strip: the old position is covered with the saved background, the background
    * at the new position is saved, and the strip is drawn there. The buffer never holds the
    * dragged cards, so backStrip always captures bare board.
    */
   private void drawStrip(Graphics g) {
      g.setClip(-this.stripX, -this.stripY, 16, this.clipHeight);
      g.drawImage(this.backStrip, this.prevStripX, this.prevStripY, Graphics.TOP | Graphics.LEFT);
      this.backStripGraphics.drawImage(this.buffer, -this.stripX, -this.stripY, Graphics.TOP | Graphics.LEFT);
      this.prevStripX = this.stripX;
      this.prevStripY = this.stripY;
      g.setClip(this.stripX, this.stripY, 16, this.clipHeight);
      g.drawImage(this.stripImage, this.stripX, this.stripY, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, this.getWidth(), this.getHeight());
   }

   /**
    * Mode 8 ends a drag: the cards go back to heldPile and the strip is erased from the buffer. A
    * different target starts a queued move of the cards from dragStart, which the timer then
    * replays; otherwise the column is redrawn.
    */
   private void drawDragged(Graphics g) {
      for(int index = 0; index < this.heldCards.getSize(); ++index) {
         this.heldPile.push(this.heldCards.getCard(index), true);
      }

      g.drawImage(this.backStrip, this.prevStripX, this.prevStripY, Graphics.TOP | Graphics.LEFT);
      if(this.dropTarget != null && this.dropTarget != this.heldPile) {
         this.startMove(this.heldPile, this.dropTarget, this.dragStart);
      } else {
         this.heldPile.draw(g);
      }

   }

   /**
    * The win image is centred, with the score text 18 pixels below the screen centre.
    */
   private void drawWin(Graphics g) {
      g.drawImage(this.winImage, (this.getWidth() - this.winImage.getWidth()) / 2, (this.getHeight() - this.winImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      g.setColor(150, 200, 61);
      g.drawString("\u5f97\u5206: " + this.score, this.getWidth() / 2, this.getHeight() / 2 + 18, Graphics.HCENTER | Graphics.BASELINE);
   }

   /**
    * Each call first restores the background saved in the previous frame; unless finished, it then
    * saves the background at the new point and draws movingCard there. Example: fromX 100, toX 30
    * and animStep 3 give 100 + 3*(-70)/7 = 70. A finished call only erases.
    */
   private void drawCardAnim(Graphics g, boolean finished) {
      if(this.cardDrawn) {
         g.drawImage(this.dragImage, this.animX, this.animY, Graphics.TOP | Graphics.LEFT);
      }

      if(finished) {
         this.cardDrawn = false;
      } else {
         // Interpolate the card position over 7 steps, saving the background under it first
         this.animX = this.fromX + this.animStep * (this.toX - this.fromX) / 7;
         this.animY = this.fromY + this.animStep * (this.toY - this.fromY) / 7;
         this.dragGraphics.drawImage(this.buffer, -this.animX, -this.animY, Graphics.TOP | Graphics.LEFT);
         this.cardDrawn = true;
         this.cardSheet.setFrame(this.movingCard);
         this.cardSheet.setPosition(this.animX, this.animY);
         this.cardSheet.paint(g);
         ++this.animStep;
      }

   }

   /**
    * Held arrow keys repeat keyPressed's cursor movement, except that a sideways move puts the
    * cursor on the first face-up card (cardIndex 0) and UP is not blocked while dragging.
    */
   public void keyRepeated(int keyCode) {
      int gameAction = this.getGameAction(keyCode);
      if(gameAction == Canvas.RIGHT || gameAction == Canvas.LEFT || gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
         if(gameAction == Canvas.RIGHT) {
            if(this.dragging) {
               if(this.column < 9) {
                  ++this.column;
               }
            } else if(this.column < 10) {
               ++this.column;
            }
         } else if(gameAction == Canvas.LEFT) {
            if(this.column > 0) {
               --this.column;
            }
         } else if(gameAction == Canvas.DOWN) {
            if(this.dragging) {
               return;
            }

            // DOWN steps to the next face-up card only while that card is not below the top card.
            int nextY = this.getCardY(this.piles[this.column], this.cardIndex + 1);
            if(nextY <= this.getTopCardY(this.piles[this.column])) {
               this.cursorY = nextY;
               ++this.cardIndex;
               this.repaint();
            }

            return;
         } else if(gameAction == Canvas.UP) {
            if(this.cardIndex > 0) {
               --this.cardIndex;
               this.cursorY = this.getCardY(this.piles[this.column], this.cardIndex);
               this.repaint();
            }

            return;
         }

         this.cardIndex = 0;
         CardStack pile = this.piles[this.column];
         this.cursorX = this.getPileX(pile);
         if(!this.dragging) {
            this.cursorY = this.getCardY(pile, 0);
         } else {
            // While dragging, the cursor sits 11 pixels below the column's top card, or 11 above
            // it when that would come within 11 pixels of the screen bottom.
            ++this.cursorX;
            this.cursorY = this.getTopCardY(pile);
            this.cursorY += 11;
            if(this.cursorY > this.getHeight() - 11) {
               this.cursorY -= 22;
            }
         }

         // The strip keeps its grab offset from the cursor; the move is scheduled only while no
         // other paint step is pending.
         if(this.dragging && this.screenMode == -1) {
            this.stripX = this.cursorX - this.grabOffsetX;
            this.stripY = this.cursorY - this.grabOffsetY;
            this.screenMode = 7;
         }

         this.repaint();
      }
   }

   /**
    * Walks down from the top card while each card's value is one more than the card above it, then
    * returns the offset, among the face-up cards, of the lowest card of that run. Example: face-up
    * 30, 22, 21, 20 with 20 on top: 21 and 22 match and 30 does not, so runLength is 2 and the
    * result is 4 - 2 - 1 = 1, which points at 22.
    */
   private int countSequence() {
      int card = this.piles[this.column].peekTopCard();
      int runLength = 0;
      int index = this.piles[this.column].getSize() - 2;

      while(index >= this.piles[this.column].getFaceUpFrom()) {
         ++card;
         if(this.piles[this.column].getCard(index) != card) {
            return this.piles[this.column].getFaceUpCount() - runLength - 1;
         }

         ++runLength;
         --index;
      }

      return this.piles[this.column].getFaceUpCount() - runLength - 1;
   }

   /**
    * The soft keys -6 and -7 only request an exit, which the timer carries out once nothing is
    * running. Other keys are ignored after game over, and any key restarts from the win screen.
    */
   public void keyPressed(int keyCode) {
      if(keyCode != -6 && keyCode != -7) {
         if(this.gameOver) {
            return;
         }

         if(!this.idle) {
            this.restart();
            return;
         }

         if(keyCode == Canvas.KEY_NUM1) {
            // Key '1': puts cards 51..40 on column 8 and 39 on column 7
            this.piles[8].popAndDraw(this.bufferGraphics);

            for(int card = 51; card > 39; --card) {
               this.piles[8].pushAndDraw(this.bufferGraphics, card, true);
            }

            this.piles[7].pushAndDraw(this.bufferGraphics, 39, true);
            this.screenMode = 5;
            this.repaint();
            return;
         }

         // Key 3 moves the cursor to the stock and deals; dealFromStock refuses while a column is
         // empty.
         if(keyCode == Canvas.KEY_NUM3 && !this.dragging) {
            this.column = 0;
            this.cursorX = this.getPileX(this.piles[10]);
            this.cursorY = this.getTopCardY(this.piles[10]);
            this.dealFromStock();
            return;
         }

         int gameAction = this.getGameAction(keyCode);
         // Drop: the first column under the cursor that canDrop accepts takes the cards, costs one
         // point and plays the drop tone; cardIndex is set to its face-up count before the move.
         // Otherwise the cards go back.
         if(this.dragging && keyCode == Canvas.KEY_NUM5) {
            for(int col = 0; col < 10; ++col) {
               if(this.piles[col].containsPoint(this.cursorX, this.cursorY) && this.canDrop(this.heldCards, this.piles[col], 0)) {
                  if(col < 10) {
                     this.cardIndex = this.piles[col].getFaceUpCount();
                  }

                  this.tone.init(this.dropMelody, 1);
                  this.tone.setGain(this.volume);
                  this.tone.play(1);
                  this.addScore(-1);
                  this.setDropTarget(this.piles[col]);
                  return;
               }
            }

            this.setDropTarget(null);
            return;
         }

         // While dragging, the cursor stays on columns 0..9; otherwise it may also reach column 10,
         // the stock.
         if(gameAction == Canvas.RIGHT || gameAction == Canvas.LEFT || gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
            if(gameAction == Canvas.RIGHT) {
               if(this.dragging) {
                  if(this.column < 9) {
                     ++this.column;
                  }
               } else if(this.column < 10) {
                  ++this.column;
               }
            } else if(gameAction == Canvas.LEFT) {
               if(this.column > 0) {
                  --this.column;
               }
            } else if(gameAction == Canvas.DOWN) {
               if(this.dragging) {
                  return;
               }

               int nextY = this.getCardY(this.piles[this.column], this.cardIndex + 1);
               if(nextY <= this.getTopCardY(this.piles[this.column])) {
                  this.cursorY = nextY;
                  ++this.cardIndex;
                  this.cursorY = this.getCardY(this.piles[this.column], this.cardIndex);
                  this.repaint();
               }

               return;
            } else if(gameAction == Canvas.UP) {
               if(this.dragging) {
                  return;
               }

               if(this.cardIndex > 0) {
                  --this.cardIndex;
                  this.cursorY = this.getCardY(this.piles[this.column], this.cardIndex);
                  this.repaint();
               }

               return;
            }

            // A sideways move without a drag puts the cursor at the start of the column's top run
            // through countSequence; the stock (column 10) uses its first face-up card.
            CardStack pile = this.piles[this.column];
            this.cursorX = this.getPileX(pile);
            if(!this.dragging) {
               if(this.column < 10) {
                  this.cardIndex = this.countSequence();
                  this.cursorY = this.getCardY(pile, this.cardIndex);
               } else {
                  this.cursorY = this.getCardY(pile, 0);
               }
            } else {
               ++this.cursorX;
               this.cursorY = this.getTopCardY(pile);
               this.cursorY += 11;
               if(this.cursorY > this.getHeight() - 11) {
                  this.cursorY -= 22;
               }
            }

            if(this.dragging && this.screenMode == -1) {
               this.stripX = this.cursorX - this.grabOffsetX;
               this.stripY = this.cursorY - this.grabOffsetY;
               this.screenMode = 7;
            }

            this.repaint();
         } else if(!this.moveFinished && !this.animating) {
            if(this.screenMode != -1) {
               return;
            }

            if(keyCode != 53) {
               return;
            }

            // Searches piles 0..10 for the card under the cursor; a hit on the stock deals instead
            // of grabbing.
            for(int pileIndex = 0; pileIndex < 11; ++pileIndex) {
               int cardAt = this.piles[pileIndex].findCardAt(this.cursorX, this.cursorY);
               switch(cardAt) {
               case -1:
                  break;
               default:
                  if(pileIndex == 10) {
                     this.dealFromStock();
                     return;
                  }

                  this.heldPile = this.piles[pileIndex];
                  this.dragStart = cardAt;
                  if(!this.canGrab(this.heldPile, cardAt)) {
                     return;
                  }

                  this.dragging = true;
                  this.screenMode = 2;
                  // The strip starts at the grabbed card's top-left corner, and the cursor's
                  // offset from it is kept for the drag.
                  this.prevStripX = this.piles[pileIndex].getX();
                  this.prevStripY = this.piles[pileIndex].cardY(cardAt);
                  this.grabOffsetX = this.cursorX - this.prevStripX;
                  this.grabOffsetY = this.cursorY - this.prevStripY;
                  this.tone.init(this.pickMelody, 1);
                  this.tone.setGain(this.volume);
                  this.tone.play(1);
                  this.repaint();
                  return;
               }
            }

         }
      } else {
         this.exitRequested = true;
      }
   }

   public void keyReleased(int keyCode) {
   }

   /**
    * True only when each card from fromIndex to the top is exactly one above the card lying on it
    * and has the same suit (value / 13). Example: 12 under 11 passes, but 13 under 12 fails the
    * suit test even though the values follow.
    */
   private boolean canGrab(CardStack pile, int fromIndex) {
      if(pile.isEmpty()) {
         return false;
      } else {
         int card = pile.peekTopCard();
         int suit = card / 13;

         for(int index = pile.getSize() - 2; index >= fromIndex; --index) {
            ++card;
            if(pile.getCard(index) != card || pile.getCard(index) / 13 != suit) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Ends the drag and schedules mode 8, which carries out or cancels the drop.
    */
   private void setDropTarget(CardStack target) {
      this.dropTarget = target;
      this.dragging = false;
      this.screenMode = 8;
      this.repaint();
   }

   /**
    * Resets the queue to a single (from, to, startIndex) entry and blocks input until it and the
    * completion check finish; the timer replays the entry through mode 4. It returns true in every
    * case.
    */
   boolean startMove(CardStack from, CardStack to, int startIndex) {
      this.won = true;
      this.dragAllowed = false;
      this.moveFinished = false;
      this.animating = true;
      this.queueSize = 0;
      this.queueIndex = 0;
      this.queueMove(from, to, startIndex);
      this.heldPile = null;
      return true;
   }

   /**
    * Appends one entry at queueSize.
    */
   void queueMove(CardStack from, CardStack to, int startIndex) {
      this.moveQueue[this.queueSize][0] = from;
      this.moveQueue[this.queueSize][1] = to;
      this.moveIndices[this.queueSize] = startIndex;
      ++this.queueSize;
   }

   /**
    * Rejects a null, empty or all-face-down moving pile and a drop onto itself. An empty target
    * takes anything; otherwise the moving card at index must be one rank below the target's top
    * card, whatever its suit.
    */
   boolean canDrop(CardStack moving, CardStack target, int index) {
      if(moving != null && moving != target && !moving.isEmpty() && !moving.allFaceDown()) {
         return target.isEmpty()?true:this.isOneBelow(target.peekTopCard(), moving.getCard(index));
      } else {
         return false;
      }
   }

   /**
    * Compares ranks only. A negative card has rank -2, so a negative card on either side never
    * matches.
    */
   boolean isOneBelow(int upper, int lower) {
      return this.rankOf(upper) == this.rankOf(lower) + 1;
   }

   /**
    * Rank 0..12 within a suit of 13; a negative card value gives -2.
    */
   private int rankOf(int card) {
      return card < 0?-2:card % 13;
   }

   /**
    * Schedules one replay step (mode 4) if no other paint step is pending; otherwise the timer
    * tries again on its next tick.
    */
   void startMoveAnimation() {
      if(this.screenMode != -1) {
         return;
      } else {
         this.screenMode = 4;
         this.repaint();
      }
   }

   /**
    * Schedules the completed-run check (mode 5) under the same rule as startMoveAnimation.
    */
   void startCompletionCheck() {
      if(this.screenMode != -1) {
         return;
      } else {
         this.screenMode = 5;
         this.repaint();
      }
   }

   /**
    * Refuses while any column is empty. Otherwise it queues the stock with no target, which
    * drawPileCards turns into a card-by-card deal when mode 4 replays it.
    */
   private void dealFromStock() {
      for(int col = 0; col < 10; ++col) {
         if(this.piles[col].isEmpty()) {
            return;
         }
      }

      this.heldPile = this.stock;
      this.dropTarget = null;
      this.startMove(this.heldPile, this.dropTarget, 0);
   }

   /**
    * True once all 104 cards, eight runs of 13, are on the foundation.
    */
   boolean isGameWon() {
      return this.foundation.getSize() == 104;
   }

   /**
    * Schedules the win screen (mode 11) when no other paint step is pending.
    */
   public void showWin() {
      if(this.screenMode != -1) {
         return;
      } else {
         this.screenMode = 11;
         this.repaint();
      }
   }

   public void setWon(boolean won) {
      this.won = won;
   }

   public boolean isWon() {
      return this.won;
   }

   public void setVolume(int volume) {
      this.volume = volume;
   }

   public int getVolume() {
      return this.volume;
   }

   public void setDifficulty(int difficulty) {
      this.difficulty = difficulty;
   }

   public int getDifficulty() {
      return this.difficulty;
   }

   /**
    * Writes each pile's size, first face-up index, cards and offset, then the flags, volume, sound
    * setting, difficulty and score. loadState reads them in the same order, so the two must change
    * together; the int written as 0 after moveFinished is read back into stalls.
    */
   public byte[] saveState() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      int pile;
      int index;
      for(pile = 0; pile < 12; ++pile) {
         out.writeInt(this.piles[pile].getSize());
         out.writeInt(this.piles[pile].getFaceUpFrom());

         for(index = 0; index < this.piles[pile].getSize(); ++index) {
            out.writeInt(this.piles[pile].getCard(index));
         }

         out.writeInt(this.piles[pile].getOffset());
      }

      out.writeBoolean(this.moveFinished);
      out.writeInt(0);
      out.writeBoolean(this.animating);
      out.writeBoolean(this.dragging);
      out.writeBoolean(this.idle);
      out.writeBoolean(this.won);
      out.writeInt(this.volume);
      out.writeBoolean(this.soundEnabled);
      out.writeInt(this.difficulty);
      out.writeInt(this.score);
      out.flush();
      return bytes.toByteArray();
   }

   /**
    * Restores the twelve piles in place along with the flags and settings; it does not repaint or
    * touch the move queue.
    */
   public void loadState(byte[] data) throws IOException {
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytes);

      for(int pile = 0; pile < 12; ++pile) {
         int size = in.readInt();
         this.piles[pile].setSize(size);
         this.piles[pile].setFaceUpFrom(in.readInt());

         for(int index = 0; index < size; ++index) {
            this.piles[pile].setCard(index, in.readInt());
         }

         this.piles[pile].setOffset(in.readInt());
      }

      this.moveFinished = in.readBoolean();
      this.stalls = in.readInt();
      this.animating = in.readBoolean();
      this.dragging = in.readBoolean();
      this.idle = in.readBoolean();
      this.won = in.readBoolean();
      this.volume = in.readInt();
      this.soundEnabled = in.readBoolean();
      this.difficulty = in.readInt();
      this.score = in.readInt();
   }

   /**
    * Adds to the canvas's stall count and returns the new total; the timer task calls it on a win.
    */
   static int addStalls(SolitaireCanvas canvas, int amount) {
      return canvas.stalls += amount;
   }
}
