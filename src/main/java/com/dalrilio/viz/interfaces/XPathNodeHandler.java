/*
 * Callback receiving one DOM node for a web request, or the whole document on error.
 */
package com.dalrilio.viz.interfaces;

import com.dalrilio.viz.network.WebRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public interface XPathNodeHandler
{
    public abstract void handleMessage(Node aNode, WebRequest aWr);
    public abstract void handleError(Document aDoc, WebRequest aWr);
}
