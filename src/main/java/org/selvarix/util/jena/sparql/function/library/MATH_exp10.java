package org.selvarix.util.jena.sparql.function.library;

import com.hp.hpl.jena.sparql.expr.NodeValue;
import com.hp.hpl.jena.sparql.function.FunctionBase1;

/**
 * This function class implements the math:exp10 function for ARQ.
 */
public class MATH_exp10 extends FunctionBase1 {

	public MATH_exp10() 
	{
	}

	@Override
	public NodeValue exec(final NodeValue arg) {
		return NodeValue.makeDouble(Math.pow(10.0,arg.getDouble()));
	}
}
