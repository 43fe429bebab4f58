/*
 * Deals 104 cards for one suit and then for two, and checks how often each card comes and that the
 * next take gives -1.
 */
package com.valnezo.spidersolitaire;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CardDealerTest {

    @Test
    public void oneSuitDealsThirteenValuesEightTimesAndTwoSuitsTwentySixFourTimes() {
        CardDealer dealer = new CardDealer();
        for (int suits = 1; suits <= 2; suits++) {
            dealer.reset();
            int[] count = new int[52];
            for (int i = 0; i < 104; i++)
                count[dealer.takeCard(suits)]++;
            for (int card = 0; card < 52; card++)
                assertEquals(card >= 52 - 13 * suits ? 8 / suits : 0, count[card]);
            assertEquals(-1, dealer.takeCard(suits));
        }
    }

}
