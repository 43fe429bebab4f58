/*
 * Supplies UI text by numeric key, choosing a row of strings by the device locale. getString reads
 * the microedition.locale property, looks for an exact match in languages, and indexes into the
 * matching row. An unmatched or missing locale uses row 0. Keys are positions within a row, so
 * every row must keep the same order and length.
 */
package com.valnezo.spidersolitaire;

public class LocalizedStrings {
  /**
   * Row i of strings belongs to languages[i].
   */
  private static final String[] languages = {
    "en"
  };
  
  /**
   * Keys used by MainMenu: 0-3 are the main menu items, 4 is Continue, 16-19 are the four volume
   * names, 28 is the instructions text, 29 the about text, 30 the difficulty title, and 31-32 the
   * two difficulty names.
   */
  private static final String[][] strings = {
    {
        "New game",
        "Options",
        "Instructions",
        "About",
        
        "Continue",
        "Back",
        "More",
        "Exit",

        "Level",
        "Sounds",        
        "Shakes",
        "Spider Solitaire",
        
        "Beginner",
        "Intermediate",
        "Expert",
        "On",

        "Off",
        "Quiet",
        "Medium",
        "Loud",
        
        "Choose side",
        "Move first",
        "Move second",
        "Presents",

        "Trial Version", 
        "You have won!", 
        "You have lost!", 
        "Game is drawn", 
        "OBJECTIVE\n" + "The object of the game is to build 8 sequences down in suit within the tableau (King to Ace) and then move them to 8 foundations.\n" + 
         "LAYOUT\n" + "The 10 tableau piles are on the top of the screen. The deck and the foundations are in the right side of the tableau piles.\n" + 
         "RULES\n" + "- At the beginning of the game, 54 cards are dealt to 10 tableau piles with the top card of each pile facing up.\n" + 
         "- Top cards of tableau piles are available to play. You can build tableau piles down regardless of suit, ending at Ace. One card at a time can be moved from pile to pile. Groups of cards in sequence down by following suit may be moved as a unit.\n" + 
         "- When any of tableaus are empty you can fill space with any card or group of cards.\n" + 
         "- All empty piles in the tableau have to be filled before the deal.\n" + 
         "DIFFICULTY LEVELS\n" + "There are two difficulty levels. You can find the option for difficulty level under the menu of Options.\n" + 
         "MOVING CARDS\n" + "To deal the cards, locate the cursor at the deck and then press Key 5. You can also use Key 3 to deal the cards without moving cursor." + 
         "To move the cards, locate the cursor at the cards you desire to move. Then press Key 5 to pick up them and to drag the cards to the desired position using the navigator. finally press Key 5 to drop the cards.\n" + 
         "- Using stylus:\n" +
         "To deal the cards, click at the deck to deal one card or three cards depending on the draw option you have chosen. To move the cards, use stylus to drag the cards.\n" + 
         "SCORING\n" + "You begin each game of Spider Solitaire with 500 points. You can increase or decrease your score based on following rules:\n" + 
         "- Each time you move a card, you lose one point.\n" + 
         "- Each time you line up an entire suit in order from king to ace, the suit is removed from the playing area, and you get 100 points.\n" + 
         "STRATEGIES\n" + "- Turn over the cards as more as possible before dealing the cards.\n" + 
         "- Use empty stacks as temporary storage when rearranging cards.\n" + 
         "- If you still have new rows to deal, avoid creating several empty stacks.", 
        "Spider Solitaire\n" +
        "Version 1.0\n" +
        "(c) Example Games 2003,2004.\n" +
        "examplegames.example",
       
        "Difficulty level",
        "Easy: one suite",
        "Difficult: two suites",
        
        "This demo version",
        "is expired"
    }
  };
  
  public static 
  String getString(int key) {
    
    String language = System.getProperty("microedition.locale");
    // An empty locale matches no language, so it falls through to the default row.
    if ( language == null )
      language = "";
    
    int idx = -1;
    
    for ( int i = 0 ; i < languages.length ; i++ ) {
      String current = languages[i];
      // The comparison is exact, so a locale such as "en-US" does not match "en" and goes to row
      // 0.
      if ( language.equals(current) ) {
        idx = i;
        break;
      }
    }
    
    // A key outside the row throws ArrayIndexOutOfBoundsException.
    if (idx == -1)
      return strings[0][key];
    else
      return strings[idx][key];
  }

}
