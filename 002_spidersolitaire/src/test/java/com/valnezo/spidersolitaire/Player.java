/*
 * Drives the board for the tests on top of Host. toMenu starts the MIDlet through both splash
 * stages, press sends keys and waits for each to be handled, and lay, move and win set up a case
 * by rewriting piles inside serially, as the key events are. settled holds only once every
 * animation, move, deal and gather has ended; most tests wait on it before reading piles.
 */
package com.valnezo.spidersolitaire;

import javax.microedition.lcdui.Canvas;

/**
 * Plays the S40 demo part as a person would, on top of Host: the splash, the board's keys, a new
 * game, and columns laid for a case.
 */
class Player extends Host {

    static void toMenu() throws Exception {
        // Tests that need a saved game to outlive a restart pass "file" instead.
        toMenu("memory");
    }

    static void toMenu(String rms) throws Exception {
        start(rms);
        // Two presses, one per splash stage; the second saves the wait the second stage would
        // otherwise end on its own.
        pressSplash();
        pressSplash();
        waitFor(() -> shown() instanceof MainMenu);
    }

    static void pressSplash() throws InterruptedException {
        SplashCanvas splash = (SplashCanvas) shown();
        serially(() -> splash.keyPressed(Canvas.KEY_NUM5));
    }

    static MainMenu menu() {
        return (MainMenu) shown();
    }

    static BoardCanvas board() {
        return ((Solitaire) midlet).board;
    }

    /** Digits and soft keys by code, arrows and fire by game action; waits for the paint. */
    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            BoardCanvas b = board();
            // Game actions, FIRE included, are the small constants up to 8 and go through
            // getKeyCode. Digit codes and negative codes are sent unchanged.
            int code = key > 8 || key < 0 ? key : b.getKeyCode(key);
            serially(() -> b.keyPressed(code));
            // Waits for the requested paint and for any gathering to end, so the next key finds
            // the board at rest.
            waitFor(() -> b.state == -1 && !b.gathering);
        }
    }

    /** Steps to a column with the arrows, from wherever the cursor is. */
    static void to(int column) throws InterruptedException {
        // Ten LEFT presses reach column 0 from anywhere, the stock included; RIGHT then counts up
        // to the target.
        for (int i = 0; i < 10; i++)
            press(Canvas.LEFT);
        for (int i = 0; i < column; i++)
            press(Canvas.RIGHT);
    }

    static boolean settled() {
        BoardCanvas b = board();
        // All of these must hold together; reading piles earlier can catch cards still moving or a
        // deal still queued.
        return b.state == -1 && !b.animating && !b.moveDone && !b.dealPending && !b.runPending
                && !b.moving && !b.gathering && b.dealCount == 0
                && b.dealReady;
    }

    static void leave() throws InterruptedException {
        // Does nothing when a menu is already shown, so it can be called from either place.
        if (shown() == board()) {
            press(SOFT);
            waitFor(() -> shown() instanceof MainMenu);
        }
    }

    /** From the board or the menu: New game, then waits for the first row to be dealt. */
    static BoardCanvas newGame() throws Exception {
        leave();
        choose(LocalizedStrings.getString(0));
        // 50 means the first face-up row has left the stock.
        waitFor(() -> board().stock.size() == 50 && settled());
        return board();
    }

    /** A move, which pauses the board: the Queen on column 1 drops on the King of column 2. */
    static void move() throws InterruptedException {
        // The Queen 24 sits over a face-down 7, and the King 51 is alone on column 2.
        lay(1, 1, 7, 24);
        lay(2, 0, 51);
        to(1);
        // One accepted drop costs a point, so the score becomes 499 and the 7 turns up.
        press(Canvas.KEY_NUM5, Canvas.RIGHT, Canvas.KEY_NUM5);
        waitFor(Player::settled);
    }

    /** Leaves the foundation 13 cards short and K..2 of a suit on column 8, then drops its Ace. */
    static void win() throws InterruptedException {
        serially(() -> {
            board().foundation.reset();
            // 91 cards plus the 13 about to be completed make 104; i % 52 keeps the numbers in
            // range.
            for (int i = 0; i < 91; i++)
                board().foundation.push(i % 52, true);
        });
        lay(8, 0, 51, 50, 49, 48, 47, 46, 45, 44, 43, 42, 41, 40);
        lay(7, 0, 39);
        to(7);
        press(Canvas.KEY_NUM5);
        to(8);
        press(Canvas.KEY_NUM5);
        // A won board no longer allows deals; that is the state the tests then check.
        waitFor(() -> !board().dealAllowed);
    }

    /** Lays a column afresh: the first faceDown cards face down, the rest face up. */
    static void lay(int column, int faceDown, int... cards) throws InterruptedException {
        serially(() -> {
            CardPile pile = board().piles[column];
            pile.reset();
            // Cards from index faceDown on are face up, and passing no cards leaves the column
            // empty.
            for (int i = 0; i < cards.length; i++)
                pile.push(cards[i], i >= faceDown);
        });
    }

    static int[] cards(CardPile pile) {
        // Copies bottom to top, index 0 first.
        int[] cards = new int[pile.size()];
        for (int i = 0; i < cards.length; i++)
            cards[i] = pile.getCard(i);
        return cards;
    }

}
