package com.dalrilio.viz;

import android.view.Menu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RFMLMenu {
	/*
	 * Support for the options menu.  The menu item text is a list of the
	 * view or screen names.
	 */
	
	protected List<String> menuText;
	protected List<String> menuIcon;	
	/**
	 * Lists are built only when /rfapp/views/view matches more than one node. Otherwise menuText
	 * and menuIcon stay null and add() would throw.
	 */
	public RFMLMenu(Document doc, XPath xpath) throws XPathExpressionException {
	
		final String VIEW_LIST = "/rfapp/views/view";
		final String VIEW_TITLE = "property[@name=\"title\"]";
		final String VIEW_ICON = "property[@name=\"icon\"]";
				
		XPathExpression xpathViewExpr = xpath.compile(VIEW_LIST);
		NodeList viewNodeList = (NodeList) xpathViewExpr.evaluate(doc, XPathConstants.NODESET);
		/*
		 * We *should* have more than one view, but otherwise this app doesn't use
		 * the default menu.
		 */
		if(viewNodeList.getLength() > 1) {
			menuText = new ArrayList<String>(viewNodeList.getLength());
			menuIcon = new ArrayList<String>(viewNodeList.getLength());
			XPathExpression xpathTitleExpr = xpath.compile(VIEW_TITLE);
			XPathExpression xpathIconExpr  = xpath.compile(VIEW_ICON);
			
			for(int iView = 0; iView < viewNodeList.getLength(); iView++) {
				Node viewNode = viewNodeList.item(iView);
				// A view with no title or icon property adds an empty string, which keeps both
				// lists the same length.
				menuText.add((String)xpathTitleExpr.evaluate(viewNode, XPathConstants.STRING));
				menuIcon.add((String)xpathIconExpr.evaluate(viewNode, XPathConstants.STRING));
			} // end for
		} // end if
	} // end RFMLMenu
	
	/**
	 * Starts with empty lists so add() can be used straight away.
	 */
	public RFMLMenu() {
		menuText = new ArrayList<String>();
		menuIcon = new ArrayList<String>();
	}
	
	public void add(final String TEXT, final String ICON) {
		menuText.add(TEXT);
		menuIcon.add(ICON);
	}
	
	/**
	 * Returns false, and adds no items, when there are fewer than two entries. Item IDs are
	 * 0-based positions in menuText, and icons are not used here.
	 */
	public boolean createMenu(Menu menu) throws XPathExpressionException {
		boolean status = true;
		// No desire for a menu with one entry
		if((menuText == null) || (menuText.size() <= 1)) {
			status = false;
		}
		else {
			int iItem = 0;
			Iterator<String> iter = menuText.iterator();
			while(iter.hasNext()) {
            	String text = iter.next();
            	menu.add(Menu.NONE, iItem, Menu.NONE, text );
                iItem++;
            }
		} // end else

		return(status);
	}

}
