/*
 * A named channel that text can be sent to.
 */
package base.module;

public interface Channel {
    String getChannelName();

    void sendMsg(String text, boolean echo, boolean fromClick);
}
