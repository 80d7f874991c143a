/*
 * Bridges check changes from feedback rows into FeedBackActivity's package-visible issues map,
 * keyed by adapter position, then recomputes the submit button state from the current comment;
 * isIssueChecked answers from the same map.
 */
package com.veltazo.secure.activity;

public class IssueCheckedListener {
    final FeedBackActivity activity;

    IssueCheckedListener(FeedBackActivity activity){
        this.activity = activity;
    }
    public void onIssueChecked(boolean isChecked, int position, String content) {
        if(isChecked){
            activity.issues.put(position, content);
        }else{
            if(activity.issues.containsKey(position))
                activity.issues.remove(position);
        }

        String comment = (activity.commentInput.getText() != null? activity.commentInput.getText().toString() : null);
        activity.updateSubmitState(comment);
    }

    public boolean isIssueChecked(int position) {
        return activity.issues.containsKey(position);
    }
}
