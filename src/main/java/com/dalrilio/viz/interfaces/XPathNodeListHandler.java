/*
 * Callback receiving a list of DOM nodes for a web request, or the whole document on error.
 */
package com.dalrilio.viz.interfaces;

import com.dalrilio.viz.network.WebRequest;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public interface XPathNodeListHandler
{
    public abstract void handleMessage(NodeList aNodeList, WebRequest aWr);
    public abstract void handleError(Document aDoc, WebRequest aWr);
}
