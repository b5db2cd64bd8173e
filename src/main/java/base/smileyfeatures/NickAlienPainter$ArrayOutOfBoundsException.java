/*
 * Unchecked exception that NickAlienPainter's setters and getNickChannel catch and discard.
 */
package base.smileyfeatures;

public class NickAlienPainter$ArrayOutOfBoundsException extends RuntimeException {
}
