/*
 * Deals without replacement from 104 slots, two decks' worth. Each call counts the free slots,
 * picks one at random, marks it used, and maps the slot to a card code. reset makes all slots free
 * again.
 */
package com.valnezo.spidersolitaire;

import java.util.Random;

public class CardDealer {
    
    private boolean[] available;
    
    private Random random = new Random();
    
    public CardDealer() {
        available = new boolean[104];
        reset();
    }
    
    public void reset() {
        for (int i = 0; i < 104; i++) {
            available[i] = true;
        }        
    }

    public int takeCard(int numSuits) {
        if (numSuits == 1)
            return takeLastSuitCard();
        else
            return takeLastTwoSuitsCard();
    }
    
    private int takeLastSuitCard() {
        int n = 0;
        for (int i = 0; i < 104; i++)
            if (available[i])
                n++;
        // Returns -1 once all 104 slots are taken.
        if (n == 0)
            return -1;
        // pos is meant to select the pos-th free slot; with 5 free and pos 2, the third free slot
        // is taken.
        int pos = Math.abs(random.nextInt()) % n;
        for (int i = 0; i < 104; i++) {
            if (available[i]) {
                pos--;
                if (pos < 0) {
                    available[i] = false;
                    // Codes run 39-51, each appearing 8 times across 104 slots; slot 20 gives
                    // 20%13+39 = 46.
                    return i % 13 + 39;
                }
            }
        }
        return -1;
    }
    
    private int takeLastTwoSuitsCard() {
        int n = 0;
        for (int i = 0; i < 104; i++)
            if (available[i])
                n++;
        if (n == 0)
            return -1;
        int pos = Math.abs(random.nextInt()) % n;
        for (int i = 0; i < 104; i++) {
            if (available[i]) {
                pos--;
                if (pos < 0) {
                    available[i] = false;
                    // Codes run 26-51, each appearing 4 times; slot 30 gives 30%26+26 = 30.
                    return i % 26 + 26;
                }
            }
        }
        return -1;
    }

}
