/*
 * Renders every card face once into an off-screen strip so other code can copy a card by its cell.
 * The strip has 53 cells, each 13 px wide: cell suit*13+rank holds one of the 52 faces, and cell
 * 52 (x 677) holds the back. The sprite sheet and the back image are dropped after drawing, so
 * only the strip is kept.
 */
package com.valnezo.spidersolitaire;

import com.valnezo.gameapi.Sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CardImages {

    private Image cardStrip;
	private Image cardBack;
	private int[] suitColors = { 0,1,1,0 };
	private Sprite sprites;
    
	private Solitaire app;

    public Image getCardStrip() {
        return cardStrip;
    }
     
    public CardImages(Solitaire _app) {
        
		app = _app;

    
		try {
			sprites = new Sprite( Image.createImage( "/all7x9.png" ),
					7,9 );
			
			cardBack = Image.createImage( "/back.png" );
		} catch (Exception e) { }
		cardStrip = Image.createImage( 689, 21 );
		Graphics g = cardStrip.getGraphics();
        g.setColor( 0xFFFFFF );
        g.fillRect( 0,0,689,21 );

		for ( int suit = 0 ; suit < 4 ; suit++ ) {
			for ( int num = 0 ; num < 13 ; num++ ) {
				// Suits 0 and 3 use rank glyph frames 0-12 and suits 1 and 2 use frames 13-25. The
				// suit glyph is frame 26+suit.
				if ( (suit == 0) | (suit == 3) ) {
					sprites.setFrame( num );
				} else {
					sprites.setFrame( num+13 );
				}
				// Cell left edge plus 2 px. For example, suit 2, rank 4 gives 4*13 + 2*169 + 2 =
				// 392, which is inside cell 30 (2*13+4, starting at x 390).
				sprites.setPosition( num*13 + suit*13*13 + 2, 2 );
				sprites.paint( g );

				sprites.setFrame( suit + 26 );
				sprites.setPosition( num*13 + suit*13*13 + 2, 11 );
				sprites.paint( g );
			}
		}

		g.drawImage( cardBack, 677, 1, Graphics.TOP|Graphics.LEFT );

		g.setColor( 0 );
		for ( int i = 0 ; i < 53 ; i++ ) {
			g.drawRect( i*13,0,12,20 );
		}

		sprites = null;
        cardBack = null;
    }
}
