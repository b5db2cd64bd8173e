package base.event;

/**
 * Something an {@link IEventObserver} can be handed: the client hands on every protocol it receives.
 */
public interface IEventToken {
}
