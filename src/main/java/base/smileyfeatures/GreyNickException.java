/*
 * An unchecked exception that carries no message or data of its own.
 */
package base.smileyfeatures;

public class GreyNickException extends RuntimeException {
}
