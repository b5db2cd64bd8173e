package base.event;

public interface IEventObserver {
    /**
     * @return true when the token is consumed, so that nobody else gets it
     */
    boolean treat(IEventToken token);
}
