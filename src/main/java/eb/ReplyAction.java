/*
 * Holds what is needed to answer a conversation later: its title, the notification's reply action,
 * the remote inputs that carry the reply text, and whether the conversation is a group. Every
 * member is a plain getter or setter, and only the remote inputs are copied when set.
 */
package eb;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import java.util.ArrayList;
import java.util.List;

/**
 * A conversation's reply action, kept so that a later notification without one can still be
 * answered.
 */
public class ReplyAction {

    private String conversationTitle;
    private NotificationCompat.Action action;
    /**
     * Starts empty, and the only setter stores a new list, so getRemoteInputs never returns null.
     */
    private List<RemoteInput> remoteInputs = new ArrayList<>();
    private boolean group;

    public String getConversationTitle() {
        return conversationTitle;
    }

    public void setConversationTitle(String conversationTitle) {
        this.conversationTitle = conversationTitle;
    }

    public NotificationCompat.Action getAction() {
        return action;
    }

    public void setAction(NotificationCompat.Action action) {
        this.action = action;
    }

    public List<RemoteInput> getRemoteInputs() {
        // Hands out the held list itself, so a caller's changes to it change this holder.
        return remoteInputs;
    }

    public void setRemoteInputs(List<RemoteInput> remoteInputs) {
        // Copying keeps later changes to the caller's list out of this holder. A null list throws
        // here.
        this.remoteInputs = new ArrayList<>(remoteInputs);
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }
}
