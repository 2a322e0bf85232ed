package com.zalnovio.app.pages;

import android.view.View;

import java.util.List;

import org.json.JSONObject;

/**
 * The environment a page is shown in: the header with the page title, the feed selector, the
 * action buttons, the refresh strip and the back handling. HeaderFragment implements it and
 * registers itself with the Injector.
 */
public interface IPageEnvironment {

    void setHomeClickListener(View.OnClickListener homeClickListener);

    void onNavigationPageDisplaying();

    void onPageChanged(String title);

    /**
     * Shows the feed selector with the given titles; the listener gets the chosen index.
     */
    void setFeedsNavigation(List<String> feedsTitles, OnFeedChangeListener onFeedChangeListener);

    /**
     * The index refers to the titles last given to setFeedsNavigation.
     */
    void displayFeed(int feedIndex);

    void emptyActions();

    void addAction(Action action);

    void addActions(List<Action> actions);

    /**
     * Matches the id given to Action.Builder.setActionId.
     */
    void removeAction(int actionId);

    /**
     * Shows the statement in the refresh strip; null hides the strip.
     */
    void showRefreshState(String statement);

    void addBackButton();

    void removeBackButton();

    void setBackHandler(BackListener backListener);

    /**
     * @return true when the back listener consumed the back press
     */
    boolean handleBackAction();

    /**
     * Told which feed the user chose in the feed selector.
     */
    interface OnFeedChangeListener {
        void onFeedChanged(int feedIndex);
    }

    /**
     * A page part with back steps of its own (e.g. an opened item).
     */
    interface BackListener {
        /**
         * Returns true when it consumed the back press.
         */
        boolean handleBackPressed();

        boolean hasBackAction();
    }

    /**
     * An action button of the header. Two actions are equal when their ids are.
     */
    class Action {

        private ActionResponder mActionResponder;
        private String mActionTitleKey;
        private JSONObject mActionTitleOverride;
        private int mActionIcon;
        private int mId;
        private int mActionPriority;

        /**
         * Actions can only be made through Builder.
         */
        private Action() {
        }

        public int getId() {
            return mId;
        }

        public ActionResponder getActionResponder() {
            return mActionResponder;
        }

        /**
         * The translation key of the title.
         */
        public String getActionTitleKey() {
            return mActionTitleKey;
        }

        /**
         * Translation overrides for the title key; may be null.
         */
        public JSONObject getActionTitleOverride() {
            return mActionTitleOverride;
        }

        public int getActionIcon() {
            return mActionIcon;
        }

        /**
         * Higher priorities are shown first.
         */
        public int getActionPriority() {
            return mActionPriority;
        }

        @Override
        public boolean equals(Object o) {
            // Only the id counts: two actions with the same id but different titles, icons or
            // responders are equal. hashCode returns the id to stay consistent with this.
            return o instanceof Action && ((Action) o).mId == mId;
        }

        @Override
        public int hashCode() {
            return mId;
        }

        /**
         * Called when the action button is pressed.
         */
        public interface ActionResponder {
            void onActionPressed(Action action);
        }

        /**
         * Builds an Action; every setter returns the builder.
         */
        public static class Builder {

            /**
             * build returns this same object, so a setter called after build changes the Action
             * already built. Use each builder for one Action. Unset fields keep Java defaults: id,
             * icon and priority 0, responder and title null.
             */
            private final Action mAction = new Action();

            public Builder setActionResponder(ActionResponder responder) {
                mAction.mActionResponder = responder;
                return this;
            }

            public Builder setActionTitle(String titleKey, JSONObject overrideTranslation) {
                mAction.mActionTitleKey = titleKey;
                mAction.mActionTitleOverride = overrideTranslation;
                return this;
            }

            public Builder setActionIcon(int iconRes) {
                mAction.mActionIcon = iconRes;
                return this;
            }

            public Builder setActionId(int id) {
                mAction.mId = id;
                return this;
            }

            public Builder setActionPriority(int priority) {
                mAction.mActionPriority = priority;
                return this;
            }

            public Action build() {
                return mAction;
            }
        }
    }
}
