package org.selvarix.util.jena.sparql.function.library;

import com.hp.hpl.jena.sparql.expr.NodeValue;
import com.hp.hpl.jena.sparql.function.FunctionBase1;

/**
 * This function class implements the math:asin function for ARQ.
 */
public class MATH_asin extends FunctionBase1 {

	public MATH_asin() 
	{
	}

	@Override
	public NodeValue exec(final NodeValue arg) {
		return NodeValue.makeDouble(Math.asin(arg.getDouble()));
	}
}
