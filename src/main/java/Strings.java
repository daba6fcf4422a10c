// This class creates and holds various strings used in the game
final class Strings {
        
  // Indices of the game's texts
  static final short ABOUT = 0;
  static final short BACK = 1;
  static final short OK = 2;  
  static final short SELECT = 3;  
  static final short CLEAR = 4;  
  static final short CONTINUE = 5;  
  static final short EXIT = 6;
  static final short INSTRUCTIONS = 7;
  static final short CONGRATULATIONS = 8;  
  static final short NEW_GAME = 9;
  static final short END_GAME = 10;
  static final short HIGH_SCORES = 11;
  static final short SETTINGS = 12;
  static final short OFF = 13;
  static final short ON = 14;
  static final short SOUND = 15;
  static final short VIBRATION = 16;
  static final short SELECT_LEVEL = 17;
  static final short LEVEL = 18;
  static final short RESET = 19;
  static final short GOOD_BYE = 20;
  static final short INSTRUCTIONS_TEXT = 21;
  static final short CREDITS_TEXT = 22;
  static final short HIGH_SCORE = 23;
  static final short SCORE_PREFIX = 24;
  static final short ENTER_NAME = 25;
  static final short GAME_OVER = 26;
  static final short FINISHED_TEXT = 27;    
  static final short LIFE_LOST = 28;
  static final short NEXT_LEVEL = 29;
  static final short THE_END = 30;

  static final short COUNT = 31;
  
  /**
   * The table is filled once during class initialisation, so each getText call only indexes into
   * it and never rebuilds the strings.
   */
  private static String[] texts = createTexts();

  // Creates the texts used by the game
  private static String[] createTexts() {
    // The array is sized by COUNT, so COUNT must stay one above the largest id; adding an id 31
    // needs COUNT raised to 32, or the store into that slot throws. Any slot not assigned below
    // stays null. Every id from ABOUT to THE_END is assigned below, and the order of the
    // assignments does not matter because each uses its named index.
    String[] result = new String[COUNT];
    
    result[ABOUT] = "About";
    result[BACK] = "Back";
    result[OK] = "Ok";
    result[SELECT] = "Select";
    result[CLEAR] = "Clear";
    result[CONTINUE] = "Continue";
    result[HIGH_SCORES] = "High Scores";
    result[EXIT] = "Exit";
    result[INSTRUCTIONS] = "Instructions";
    result[CONGRATULATIONS] = "Congratulations!";
    result[NEW_GAME] = "New game";
    result[END_GAME] = "End game";
    result[OFF] = "off";
    result[ON] = "on";
    result[SETTINGS] = "Settings";
    result[SOUND] = "Sound";
    result[VIBRATION] = "Vibration";
    result[SELECT_LEVEL] = "Select Level";
    result[LEVEL] = "Level";
    result[RESET] = "Reset";
    result[GOOD_BYE] = "Good Bye!";
    result[INSTRUCTIONS_TEXT] =
        "You operate the agile swing, upon which there are balloons."
      + " Operating with button \"0\" (or \"5\"), you can throw"
      + " the balls in the air."
      + " To move swing use standart operating buttons. Balloons"
      + " hang in the air."
      + " Hit them all to enter another level. Some balloons are"
      + " special - they hide surprises. Juggle - you are in the circus!";
    // The credits use newline characters to break lines and end with two of them, so the text
    // closes on a blank line.
    result[CREDITS_TEXT] =
        "JuggleNoid\n"
      + "Version 1.0\n"
      + "\n"
      + "2005 (c) Acme Games\n"
      + "\n"
      + "Producer:\n"
      + "Alex Smith\n"
      + "\n"
      + "Programming\n"
      + " & design by\n"
      + "Chris Jones\n"
      + "\n"
      + "Additional\n"
      + "programming by\n"
      + "Sam Brown\n"
      + "\n"
      + "Music by\n"
      + "Pat Green\n"
      + "\n"
      ;
    result[FINISHED_TEXT] =
        "You have finished the game!\n"
      + "\n"
      + "We hope that you enjoyed the\n"
      + "JuggleNoid\n"
      + "\n"
      + "Now try to get even more points with random levels\n"
      + "Good luck!";
    result[HIGH_SCORE] = "High score!";
    // The trailing space lets a number be appended directly, giving for example "Your score is
    // 120".
    result[SCORE_PREFIX] = "Your score is ";
    result[ENTER_NAME] = "Enter your name:";
    result[GAME_OVER] = "Game Over";
    result[LIFE_LOST] = "Life Lost";
    result[NEXT_LEVEL] = "Next Level";
    result[THE_END] = "The End";

    return result;
  }

  // Returns the text with the given id, or null if the id is out of range
  static final String getText(int textID) {
    // The bound is checked against the real array length rather than COUNT, so getText(30) returns
    // "The End" while getText(31) or getText(-1) returns null instead of throwing.
    if (textID >= 0 && textID < texts.length) {
      return texts[textID];
    }
    return null;
  }
}
