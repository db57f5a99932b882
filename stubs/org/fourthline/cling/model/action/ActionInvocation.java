// Stands for cling's ActionInvocation: one command sent to a renderer, its input, and the
// renderer's refusal when it refuses (errorCode 0 when it carried the command out).
package org.fourthline.cling.model.action;

public class ActionInvocation<S> {
    public final String action;
    public final S input;
    public int errorCode;
    public String errorMsg;

    public ActionInvocation(String action, S input) {
        this.action = action;
        this.input = input;
    }

    @Override
    public String toString() {
        return action + (errorCode == 0 ? "" : " " + errorCode + " " + errorMsg);
    }
}
