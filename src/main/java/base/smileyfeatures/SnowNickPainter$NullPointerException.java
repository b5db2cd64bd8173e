/*
 * Unchecked exception type that adds no members to RuntimeException.
 */
package base.smileyfeatures;

public class SnowNickPainter$NullPointerException extends RuntimeException {

}
