package com.dalrilio.viz.shortcode;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.exceptions.RFShortcodeException;

import java.util.List;

/**
 * Implements the shortcode that evaluates Javascript.
 * 
 *
 */
public class RFEvalShortcode extends RFShortcode {

    /**
     * Evaluates the arguments as a Javascript expression.
     * 
     * @param arguments The Javascript expression to evaluate.
     */
    @Override
    public String execute(String source, String arguments, RFObject rfObject, List<RFObject> objectList) throws RFShortcodeException {
        try { 
            // The whole arguments string is the expression; source, rfObject and objectList are
            // not used.
            return RFJavascript.evaluateJavascript(arguments, "RFML", 0);
        } catch (Exception ex) {
            // Any failure becomes an RFShortcodeException carrying only the original message.
            throw new RFShortcodeException(ex.getMessage());
        }
    }

}
