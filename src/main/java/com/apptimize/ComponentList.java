/*
 * An ArrayList of Segment objects that holds its PopupManager and starts with the root Segment at
 * index 0.
 */
package com.apptimize;

import java.util.ArrayList;

class ComponentList extends ArrayList<Segment> {
    final PopupManager popupManager;
    final Segment rootComponent;
    ComponentList(final PopupManager popupManager, final Segment rootComponent) {
        this.popupManager = popupManager;
        this.rootComponent = rootComponent;
        add(rootComponent);
    }
}
