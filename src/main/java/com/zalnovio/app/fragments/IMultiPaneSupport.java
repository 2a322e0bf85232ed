package com.zalnovio.app.fragments;

/**
 * A fragment that lays itself out differently when it is shown beside another pane. The display
 * mode is set before the fragment creates its view.
 */
public interface IMultiPaneSupport {

    void setMultiPaneDisplay(boolean multiPaneDisplay);

    /**
     * The mode last given to setMultiPaneDisplay.
     */
    boolean isMultiPaneDisplay();
}
