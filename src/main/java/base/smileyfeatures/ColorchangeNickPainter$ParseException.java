/*
 * Unchecked exception type that adds no members to RuntimeException.
 */
package base.smileyfeatures;

public class ColorchangeNickPainter$ParseException extends RuntimeException {
}
