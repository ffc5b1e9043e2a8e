/*
 * Carries out a navigate action once the base-class condition passes, branching on the
 * "navigation-type" property. "external" hands tel, http(s) and mailto addresses to other
 * activities through intents, "view" pops the view stack, opens a browser, pushes a new view
 * activity or reloads the current view, and "app" opens an RFML file with optional credentials.
 * Two static flags are shared by every instance: fInNavigation gates entry to execute, and
 * fExecutedNavigation records whether a view-stack change was made. populateForm fills the form
 * shortcode store just before a "view" navigation to a non-empty address.
 */
package com.dalrilio.viz.actions;

import android.content.Intent;
import android.net.Uri;

import com.dalrilio.viz.Config;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.R;
import com.dalrilio.viz.RFMLView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFActivityInterface;
import com.dalrilio.viz.shortcode.RFFormShortcode;
import com.dalrilio.viz.util.Utility;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

// <action type="navigate" on="action" [to="%tfName%"]
//     [navigation-stack-type=("push" | "pop" | "pop-to-root" | "replace")]
// 	   [navigation-type=("view" | "app" | "external")]
//     [if="condition"] />
// Only one navigate action is allowed to execute at a given time.
public class RFNavigateAction extends RFAction 
{
	/**
	 * Shared by all instances. While it is true, execute does nothing except clear it and return
	 * false.
	 */
	protected static boolean fInNavigation = false;
	/**
	 * Cleared at the start of each accepted navigation. Set true after pop, pop-to-root, push and
	 * both replace paths. External, browser and "app" push paths leave it false.
	 */
	protected static boolean fExecutedNavigation = false;
	
	public static void setInNavigation(boolean flag) { fInNavigation = flag; }
	public static boolean inNavigation() { return fInNavigation; }
	
	public static void setExecutedNavigation(boolean flag) { fExecutedNavigation = flag;}
	public static boolean executedNavigation() { return fExecutedNavigation; } 

	public RFNavigateAction(String onOperation, String condition) throws RFActionException 
	{
        super(onOperation, condition);
	}
	
	@Override
	public boolean execute(RFObject callerObject, List<RFObject> objectList) throws RFActionException, RFShortcodeException, Exception 
	{
		// The flag is tested first, so the base condition (super.execute) is not even evaluated
		// while a navigation is marked as running.
		if (inNavigation() == false && super.execute(callerObject, objectList)) {
			setInNavigation(true);
			setExecutedNavigation(false);
			
			RFActivityInterface rfActivity = (RFActivityInterface)callerObject.getActivity();
			LoadView loadView = rfActivity.getLoadView();
			
			// When the property is absent the type is "view".
			String navigationType = getProperties().getStringProperty("navigation-type", "view");
			if (navigationType.equals("external")) {
				// Here "to" is resolved against the caller and object list, while the "app" branch
				// reads it without them.
				String address = getProperties().getStringProperty("to", callerObject, objectList, null);
				if (address == null) {
					setInNavigation(false);
					throw new RFActionException("to not specified " + navigationType);
				} else if (address.startsWith("tel://")) {
					String number = address.substring("tel://".length());
					// A failure to start the call is only logged, and finally clears the flag
					// either way. Every external branch that does not throw then falls through to
					// the final return false.
					try {
						Intent intent = new Intent(Intent.ACTION_CALL); 
			            intent.setData(Uri.parse("tel:" + number));
			            callerObject.getActivity().startActivity(intent);
					} catch (Exception ex) {
						Utility.LogException("RFAction", ex);
					} finally {
						setInNavigation(false);
					}
				} else if (address.startsWith("tel:")) {
					String number = address.substring("tel:".length());
					try {
						Intent intent = new Intent(Intent.ACTION_CALL); 
			            intent.setData(Uri.parse("tel:" + number));
			            callerObject.getActivity().startActivity(intent);
					} catch (Exception ex) {
						Utility.LogException("RFAction", ex);
					} finally {
						setInNavigation(false);
					}
				} else if (address.startsWith("http://") || address.startsWith("https://")) {
					try {
						callerObject.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
					} catch (Exception ex) {
						Utility.LogException("RFAction", ex);
					} finally {
						setInNavigation(false);
					}
				} else if (address.startsWith("mailto:")) {
					try {
						// Everything after "mailto:" becomes the single EXTRA_EMAIL recipient, and
						// the intent is shown through a chooser titled from the send_mail string.
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						String emailAddress = address.substring("mailto:".length());
						String[] emailAddressList = { emailAddress };
						emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddressList);
						emailIntent.setType("text/plain");
						String chooserTitle = callerObject.getActivity().getString(R.string.send_mail);
						callerObject.getActivity().startActivity(Intent.createChooser(emailIntent, chooserTitle));
					} catch (Exception ex) {
						Utility.LogException("RFAction", ex);
					} finally {
						setInNavigation(false);
					}
				} else {
					// Cleared before throwing so later navigations are not blocked. Prefixes other
					// than the ones above end up here.
					setInNavigation(false);
					throw new RFActionException("did not recognize address " + address);
				}
			} else if (navigationType.equals("view")) {
				// When the property is absent the stack type is "push".
				String navigationStackType = getProperties().getStringProperty("navigation-stack-type", "push");
				// Pop and pop-to-root ignore "to", return true and leave fInNavigation set.
				if (navigationStackType.equals("pop")) {
					loadView.popToPreviousRFMLView(callerObject.getActivity());
					setExecutedNavigation(true);
					return true;
				} else if (navigationStackType.equals("pop-to-root")) {
					loadView.popToRoot(callerObject.getActivity());
					setExecutedNavigation(true);
					return true;
				} else {	
					String address = getProperties().getStringProperty("to", callerObject, objectList, null);
					// An empty address is treated the same as a missing one.
					if (address == null || address.length() <= 0) {
						setInNavigation(false);
						throw new RFActionException("to not specified " + navigationStackType);
					} else {
						// The flag is already off before the form is filled or any activity is
						// started.
						setInNavigation(false);
						// The form is filled before the address is classified, so this also
						// happens for web-page addresses and for unknown stack types.
						populateForm(objectList);
						// Web-page addresses open in a browser without touching the view stack or
						// fExecutedNavigation. True is returned even if starting the browser
						// fails, because that exception is only logged.
						if (Config.isWebPage(address)) {
							try {
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
								callerObject.getActivity().startActivity(browserIntent);
							} catch (Exception ex) {
								Utility.LogException("RFAction", ex);
							}
						} else {
							if (navigationStackType.equals("push")) {
								setExecutedNavigation(true);
								// Push resolves the address through getDownloadUrl and starts a
								// fresh view activity, passing the resolved file and the current
								// view path as its root.
								String rfmlPath = LoadView.getDownloadUrl(address);
								
								Intent intent = new Intent(callerObject.getActivity(), LoadView.getActivityClass());
								intent.putExtra("rfml-file", rfmlPath);
								intent.putExtra("rfml-root", LoadView.getCurrentViewPath());
								callerObject.getActivity().startActivity(intent);
							} else if (navigationStackType.equals("replace")) {
								setExecutedNavigation(true);
								setInNavigation(false);
								String rfmlPath = LoadView.getDownloadUrl(address);
								// Replace reuses the current RFMLView: it rewrites the path,
								// resets the index to 0, pops the previous view and loads into the
								// same object. A null resolved path skips all of this but still
								// returns true.
								if (rfmlPath != null) {
									RFMLView rfmlView = LoadView.getCurrentView();
									rfmlView.mRFMLPath = rfmlPath;
									rfmlView.mViewIndex = 0;
		
									try {
										LoadView.popToPreviousView();
										loadView.loadRFML(callerObject.getActivity(), rfmlView);
									} catch (Exception ex) {
										// Only the message of the load failure is kept in the
										// rethrown exception.
										throw new RFActionException(ex.getMessage());
									}
								}
							} else {
								// Reached after the form has already been filled.
								setInNavigation(false);
								throw new RFActionException("unknown navigation-stack-type " + navigationStackType);
							}
						}
						return true;
					}
				}
			} else if (navigationType.equals("app")) {
				String address = getProperties().getStringProperty("to", null);
				String navigationStackType = getProperties().getStringProperty("navigation-stack-type", "push");
				// The flag is cleared before any "app" work, so the throw below and a failing
				// start leave it off.
				setInNavigation(false);
				String rootPath = LoadView.getCurrentViewPath();
				
				if (address != null && address.endsWith(".xml")) {
					if (! address.startsWith("http://")) {
						address = LoadView.getDownloadUrl(address);
					} else {
						// another app's relative paths resolve under its own folder
						rootPath = Utility.getRootPath(address);
					}
				}
				
				// Every stack type except "replace", including "pop", starts a new activity. The
				// credentials are passed even when they are null.
				if (navigationStackType.equals("replace") == false) {
					String userName = getProperties().getStringProperty("auth-username", null);
					String password = getProperties().getStringProperty("auth-password", null);

					if (address == null) {
						throw new RFActionException("to not specified " + navigationType);
					} else {
						Intent intent = new Intent(callerObject.getActivity().getApplicationContext(), LoadView.getActivityClass());
						intent.putExtra("rfml-file", address);
						intent.putExtra("rfml-root", rootPath);
						intent.putExtra("auth-username", userName);
						intent.putExtra("auth-password", password);
						callerObject.getActivity().startActivity(intent);
						return true;
					}
				} else {
                    // After a successful replace this branch does not return, so control reaches
                    // the final return false.
                    setExecutedNavigation(true);
                    setInNavigation(false);
                    
					if (address != null) {
						RFMLView rfmlView = LoadView.getCurrentView();
						rfmlView.mRFMLPath = address;
						rfmlView.mRFMLRoot = rootPath;
						rfmlView.mViewIndex = 0;
						// The replaced address is recorded with LoadView before the view is popped
						// and reloaded.
						LoadView.replaceAddress(address, 0);
						try {
							LoadView.popToPreviousView();
							loadView.loadRFML(callerObject.getActivity(), rfmlView);
						} catch (Exception ex) {
							throw new RFActionException(ex.getMessage());
						}
					}
				}
			} else {
				setInNavigation(false);
				throw new RFActionException("navigationType not specified");
			}
		} 
	
		// Reached when entry was blocked, when the condition failed, and after the external and
		// "app" replace branches finish.
		setInNavigation(false);
		return false;
	}

	/**
	 * Clears the form store, then adds an id/value pair for each object whose id and form value
	 * are both non-null. After that it adds every value of this action, so action values are added
	 * after object values with the same key.
	 */
	protected void populateForm(List<RFObject> objectList) {

		RFFormShortcode.clearForm();
		
        // Locking the list keeps other code that synchronizes on the same list from changing it
        // during iteration.
        synchronized (objectList) {
            Iterator<RFObject> iterObject = objectList.iterator();
            while (iterObject.hasNext()) {
                RFObject object = iterObject.next();
                
                String key = object.getId();
                String value = object.getFormValue();

                if (key != null && value != null) {
                	RFFormShortcode.addFormValue(key, value);
                }
            }
        }
		
		RFPropertiesImpl propertyValues = getValues();
		Iterator<Map.Entry<String, RFPropertiesImpl.Property>> iterValue = propertyValues.entrySet().iterator();
		while (iterValue.hasNext()) {
			Map.Entry<String, RFPropertiesImpl.Property> entry = iterValue.next();
			String key = entry.getKey();
			RFPropertiesImpl.Property property = entry.getValue();
			RFFormShortcode.addFormValue(key, property.stringval);
		}
	}
	
	@Override
	public String getName() {
		return "navigate";
	}

}
