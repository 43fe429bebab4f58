/*
 * Holds one pile as a fixed-capacity int array with a count, and turns its cards into screen
 * positions, hit tests and drawing through BoardCanvas.drawCardSlot. Cards below movableStart are
 * face down and drawn with value 52; cards from movableStart up are face up. The pile index fixes
 * the layout: 0-9 are tableau columns fanned downward, while 10 and 11 are compact stacks that
 * shift 3 px up every 10 or 13 cards. push and pop keep count and movableStart consistent. setSize
 * and setMovableStart set them directly and leave consistency to the caller.
 */
package com.valnezo.spidersolitaire;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class CardPile {

	static final int LAYOUT_TOP = 0;
	static final int LAYOUT_RIGHT = 1;
	static final int LAYOUT_BOTTOM = 2;
	static final int LAYOUT_LEFT = 3;

	private int layout;

    private BoardCanvas game;

	private int pileIndex;
  /**
   * Index of the first face-up card; push and pop keep it within 0..count.
   */
  private int movableStart;

	private int[] cards;
	private int count;

	private int capacity;
    
	private int baseX = 0;
	private int baseY = 0;

	private int offset;

	public CardPile(BoardCanvas g, int _pileIndex, int _capacity) {
		
        game = g;
		pileIndex = _pileIndex;
		capacity = _capacity;

		if ( pileIndex < 10 ) {
			layout = LAYOUT_BOTTOM;
		} else if ( pileIndex == 10 ) {
			layout = LAYOUT_TOP;
		} else if ( pileIndex == 11 ) {
			layout = LAYOUT_RIGHT;
		} else {
			// Indexes above 11 get LAYOUT_LEFT, which updateBase does not place, so their base
			// stays at 0,0.
			layout = LAYOUT_LEFT;
		}

		cards = new int[capacity];
		reset();
	}

	public void reset() {
    movableStart = 0;
		count = 0;
		offset = 0;

		updateBase();
	}

	public int getTopCard() {
		if ( count < 1 )
			return -1;
		else
			return cards[count-1];
	}
	public boolean isEmpty() {
		return ( count == 0 );
	}

    /**
     * Screen position of the first card in pile.
     */
	public void updateBase() {

		switch ( layout ) {

			case LAYOUT_BOTTOM:
				baseY = 1;
				baseX = pileIndex*12;
				break;

			case LAYOUT_RIGHT:
				baseY = 100;
				baseX = 122;
				break;
			case LAYOUT_TOP:
				baseY = 30;
				baseX = 122;
				break;
		}


	}

	public boolean containsPoint(int x, int y) {

		if ( layout == LAYOUT_BOTTOM ) {
			// A tableau column has no lower bound, so a tap anywhere below its last card still
			// hits the column.
			if ( x < baseX || x > baseX+13 || y < baseY ) {
				return false;
			} else {
				return true;
			}
		} else if ( layout == LAYOUT_RIGHT ) {
			if ( x < baseX || x > baseX+13 || y < baseY || y > baseY+21 ) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}
	public int findCardAt(int x, int y) {
    	if ( count < 1 ) {
  			// -2 reports a hit on an empty top-layout pile; -1 is a miss.
  			if ( layout == LAYOUT_TOP ) {
  				if ( x < baseX || x > baseX+13 || y < baseY || y > baseY+21 ) {
  					return -1;
  				} else {
  					return -2;
  				}
  			} else {
  				return -1;
  			}
    	} else if ( count != movableStart && layout == LAYOUT_BOTTOM ) {


    		// Searches from the top card down, so where face-up cards overlap, the one drawn last
    		// wins; covered cards are never returned.
    		for ( int a = count-1 ; a >= movableStart ; a-- ) {
    			if ( hitsCard( a,x,y ) ) {
    				return a;
    			}
    		}
    		return -1;
    	} else {
    		// Reached by a column with no face-up cards and by the stacked layouts; only the top
    		// card is tested.
    		if ( hitsCard( count-1,x,y ) ) {
    			return count-1;
    		} else {
    			return -1;
    		}
    	}
	}

	private boolean hitsCard(int index, int x, int y) {
		int baseX = getBaseX();
		int baseY = getCardY( index );
		if ( x < baseX || x > baseX+13 || y < baseY || y > baseY+21 ) {
			return false;
		} else {
			return true;
		}
	}

	public int getBaseX() {
		return baseX;
	}
	public int getX() {
		return getBaseX();
	}
	public int getCardY(int index) {

		int b = baseY;

		switch ( layout ) {
			case LAYOUT_BOTTOM:
        if ( count < 1 ) {
          return baseY;
        } else {

  				if(movableStart == 0) {
  				               return ( baseY+index*8 );
  				}
  				else {
  					// covered cards are stacked closer than the movable ones
  					if( index < movableStart ) {
  						return (baseY + index*2 );
  					}
  					// For example, movableStart 3 and index 5 give 1 + 3*2 + 2*8 = 23.
  					return  baseY + movableStart*2  + (index - movableStart)*8;


  				}
				}

			case LAYOUT_RIGHT:
				// Every 13 cards the stack rises 3 px, so index 26 sits at 100 - 6 = 94.
				b = baseY - (index / 13)*3;
			break;

			case LAYOUT_TOP:
				b = baseY - (index / 10)*3;
			break;

		}
		return b;
	}

	public int getTopCardY() {
		// On an empty pile the index is -1, which every layout maps to baseY.
		return getCardY( count-1 );
	}
	public int getMovableCount() {
		return count - movableStart;
	}

  public int getMovableStart(){
    return movableStart;
  }
  public void setMovableStart(int _movableStart){
     movableStart = _movableStart;
  }

  public int getCard(int index) {
		return cards[index];
	}

	public void setCard(int index, int value) {
		cards[index] = value;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int _offset) {
		offset = _offset;
	}

	int getLayout() {
		return layout;
	}

	public void setSize(int size) {
		count = size;
	}
	public int size() {
		return count;
	}
	
	// methods
	void push(int card, boolean movable) {
    // Pushing past capacity throws ArrayIndexOutOfBoundsException.
    count++;
    cards[count-1] = card;

    // A face-down push moves movableStart to the new count, so this card and every card under it
    // count as covered.
    if(!movable)
      movableStart = count;
	}
	
	void pushAndRedraw(Graphics g, int card, boolean movable) {
    push(card, movable);
    drawTop(g);
  }

	int pop(Graphics g) {
		if ( count == 0 ) {
			return -1;
		} else {
			int oldCard = cards[count-1];

			// The old top is painted as a back at its own position before count drops; then the
			// new top is drawn face up.
			drawCard( g, false,count-1 );
			count--;
			cards[count] = -1;
			// Keeps movableStart no larger than count when a face-up run shrinks to nothing.
			if ( movableStart > count )
        movableStart = count;
			drawTop( g );
			return oldCard;
		}
	}

	void drawCard(Graphics g, boolean show, int index) {
		// A card is drawn face up only when show is true and it is at or above movableStart;
		// otherwise the back (52) is drawn.
		if(index >= movableStart && show)
			game.drawCardSlot(g, show, getBaseX(), getCardY(index), cards[index], layout, index);
		else
			game.drawCardSlot(g, show, getBaseX(), getCardY(index), 52, layout, index);

	}

	void drawEmptySlot(Graphics g, Image buffer) {
				// Paints a green strip the full height of the buffer over the column, erasing all
				// of its cards.
				g.setColor( 0,128,0 );
				g.fillRect( baseX,0,13,buffer.getHeight() );
	}

	void drawTop(Graphics g) {
		if ( isEmpty() ) {
			drawCard( g, false, 0 );
		} else {
			drawCard( g, true, count-1 );
		}
	}

	public void draw(Graphics g) {

		if ( isEmpty() ) {

			drawCard( g, false, 0 );

		} else {

          if ( pileIndex < 10 ) {
            int y;

            for ( y = 0 ; y < count ; y++ ) {

              drawCard(g, true, y);
            }
          } else if ( pileIndex == 10 ) {
            int y;

            // One card per group of 10, matching the 3 px steps in getCardY.
            for ( y = 0 ; y < count ; y += 10 ) {
              drawCard(g, true, y);
            }

          } else {
            int y;

            for ( y = 0 ; y < count ; y += 13 ) {
              drawCard(g, true, y);
            }

            // After the step loop, y is the first multiple of 13 at or past count. Stepping back
            // 13 redraws the last group card by card: count 26 draws cards 0 and 13, then 13-25.
            y = y - 13;
            for ( ; y < count ; y++ ) {
              drawCard(g, true, y);
            }
          }
        }
      }

	boolean hasNoMovableCards() {
		// True when the pile has no face-up cards.
		return count <= movableStart;
	}
}
