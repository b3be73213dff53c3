/*
 * Builds a Jena inference model over an existing model from a rule file. The three-argument
 * createRuleReasoner first validates the engine type through setRuleEngineType, which stores it in
 * the ruleEngineType field. It then calls the two-argument overload, which reads that field. That
 * overload loads the rules from a URL, picks backward or forward RETE mode and wraps the model. If
 * the two-argument form is called directly, it uses whatever type was last set, "fw" by default.
 * Every failure path returns null.
 */
package org.selvarix.util;

import com.hp.hpl.jena.rdf.model.InfModel;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.reasoner.rulesys.GenericRuleReasoner;
import com.hp.hpl.jena.reasoner.rulesys.Rule;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class JenaRules {
	
	private String rulesFileName;
	private Logger logger;
	private String ruleEngineType = "fw";

	public JenaRules() {
		logger = Logger.getLogger("org.selvarix.util.JenaRules");		
	}
	
	public InfModel createRuleReasoner (String inputRulesName, 
			String ruleEngineType, 
			Model model) {
		
		// An invalid type returns null here before any rules are read.
		if (setRuleEngineType(ruleEngineType))
			return createRuleReasoner(inputRulesName, model);
		
		return null;
	}	
	
	public InfModel createRuleReasoner (String inputRulesName, Model model) {
		rulesFileName = inputRulesName;
		
        // Read the set of rules from the given url,
        // create a rule reasoner of the configured type
        // and attach it to a new inference model.
		
		try {
			List rules = Rule.rulesFromURL(rulesFileName);
			logger.debug("Rules loaded:");
			System.out.println("Rules loaded:");
			for (Iterator iter = rules.iterator();iter.hasNext();) {
				Object rule = iter.next();
				logger.debug("Rule  : "+rule.toString());
				System.out.println("Rule  : "+rule.toString());
			}
			GenericRuleReasoner reasoner = new GenericRuleReasoner(rules);
			// The case-insensitive check means "bw" or "BW" selects backward chaining. Any other
			// stored value, including the default "fw", selects forward RETE.
			if (ruleEngineType.equalsIgnoreCase("bw"))
				reasoner.setMode(GenericRuleReasoner.BACKWARD);
			else
				reasoner.setMode(GenericRuleReasoner.FORWARD_RETE);
			InfModel infmodel =	ModelFactory.createInfModel(reasoner, model);
			return infmodel;
		}
		catch (Exception e) {
			// Unreachable or unparsable rule files end here, so callers must handle a null result.
			System.out.println("... some error occured: "+e.toString());
			logger.error("Error building inference Model with rulereasoner: "+e.toString());
		}
		return null;
	}
    

    public boolean setRuleEngineType(String type) {
    	// Case is ignored for the check, so "Fw" passes, but the value is stored with its original
    	// case.
    	if (type.toUpperCase().equals("BW") || type.toUpperCase().equals("FW"))
    		ruleEngineType = type;
    	else {
    		System.out.println("Allowed parameters are [bw|fw] for the type of the" +
    				"ruleengine !");
    		logger.debug("Allowed parameters are [bw|fw] for the type of the" +
				"ruleengine !");
    		return false;
    	}
    	return true;
    }

}
