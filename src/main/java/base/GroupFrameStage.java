package base;

/**
 * A channel shown on a stage rather than in a plain window. This client opens none; the
 * features only ask whether their frame is one.
 */
public class GroupFrameStage {
}
