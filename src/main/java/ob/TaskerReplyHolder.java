package ob;

/**
 * What Tasker answered to one event: the reply and the rule to go to next.
 */
public class TaskerReplyHolder {

    private final int requestId;
    private volatile String reply = "";
    private volatile String goToRule = "";

    public TaskerReplyHolder(int requestId) {
        this.requestId = requestId;
    }

    public int getRequestId() {
        return requestId;
    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply == null ? "" : reply;
    }

    public String getGoToRule() {
        return goToRule;
    }

    public void setGoToRule(String goToRule) {
        this.goToRule = goToRule == null ? "" : goToRule;
    }
}
