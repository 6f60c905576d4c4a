/*
 * Forwards Helpshift Support callbacks to HelpshiftManager. A new unread-message count is passed
 * on unchanged, and both the start and the end of a support session call
 * HelpshiftManager.notification(). The remaining callbacks accept their arguments and do nothing.
 */
package com.norrivik.thirdpartylibs;

import android.net.Uri;

import com.helpshift.HelpshiftUser;
import com.helpshift.conversation.activeconversation.model.ActionType;
import com.helpshift.delegate.AuthenticationFailureReason;
import com.helpshift.support.Support;

import java.io.File;

class HelpshiftDelegate implements Support.Delegate {

    @Override
    public void didReceiveNotification(int newCount) {
        HelpshiftManager.responseUnreadMessageCount(newCount);
    }

    @Override
    public void userRepliedToConversation(String newMessage) {

    }

    @Override
    public void conversationEnded() {

    }

    @Override
    public void userCompletedCustomerSatisfactionSurvey(int rating, String feedback) {

    }

    @Override
    public void newConversationStarted(String newMessage) {

    }

    @Override
    public void sessionBegan() {
        // Begin and end call the same hook with no argument, so HelpshiftManager cannot tell which
        // one happened from this call alone.
        HelpshiftManager.notification();
    }

    @Override
    public void sessionEnded() {
        HelpshiftManager.notification();
    }

    @Override
    public void displayAttachmentFile(Uri path) {

    }

    @Override
    public void userClickOnAction(ActionType actionType, String body) {

    }

    @Override
    public void displayAttachmentFile(File file) {

    }

    @Override
    public void authenticationFailed(HelpshiftUser user, AuthenticationFailureReason reason) {

    }

}
