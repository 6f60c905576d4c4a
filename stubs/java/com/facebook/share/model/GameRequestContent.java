// Stand-in for the Facebook SDK's GameRequestContent: what a game request dialog sends.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries only a title, message, action type and suggestions, fewer fields than the SDK's class,
 * which also has recipients, data, an object id and filters.
 */
public final class GameRequestContent {
    public enum ActionType {
        SEND, ASKFOR
    }

    private final String title;
    private final String message;
    private final ActionType actionType;
    private final List<String> suggestions;

    private GameRequestContent(Builder builder) {
        title = builder.title;
        message = builder.message;
        actionType = builder.actionType;
        suggestions = builder.suggestions;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public List<String> getSuggestions() {
        return suggestions;
    }

    public static class Builder {
        private String title;
        private String message;
        private ActionType actionType;
        private List<String> suggestions;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setActionType(ActionType actionType) {
            this.actionType = actionType;
            return this;
        }

        public Builder setSuggestions(List<String> suggestions) {
            this.suggestions = suggestions == null ? null : new ArrayList<>(suggestions);
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
