/*
 * Holds the fixed help text as six pairs of a topic title and its body, and each body puts one
 * hint per line, separated by newline characters.
 */
package unnamed;

public final class HelpContent {
   /**
    * Each inner array has exactly two strings: index 0 is the topic title and index 1 its body.
    * The outer array keeps the topics in a fixed order.
    */
   public static final String[][] helpTopics = new String[][]{{"In the inbox", "Press Center Button to read the selected message\nPress Left to jump to the top\nPress Right to toggle between viewing email, news, or both\nPress * to multi select the current message"}, {"When reading a message", "Press Left to read the previous message\nPress Right to read the next message\nPress 0 to toggle viewing the full header at any time\nPress 1 to reply to the current message\nPress 2 to reply-all to the current message\nPress 3 to forward the current message\nPress 4 to delete the current message"}, {"Power Tips", "Keypad letters filter the inbox by sender and subject\nUse Select to select multiple messages\nTo delete all messages, use Select All and then Delete\nTo deselect all selected messages and clear the current filter, use Clear\nTo check for new messages, use Check Messages"}, {"Managing brisko account", "To manage your brisko account, log in to mybrisko at http://www.brisko.example\nFrom mybrisko you can change your personal information, add new email accounts, subscribe to news and other RSS feeds, and more!"}, {"Go to Brisko Forum", "Exit brisko and open up http://forum.brisko.example/m in your phone\'s web browser"}, {"Technical Support", "Visit Brisko Forums on your phone at http://forum.brisko.example/m\nVisit the brisko FAQ at http://www.brisko.example/faq.jsp\n"}};
}
